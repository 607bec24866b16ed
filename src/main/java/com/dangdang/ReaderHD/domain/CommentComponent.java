/*
 * Mutable layout record for one drawn comment: its text, the split lines, and measured positions
 * and sizes for the stars, title, lines, content, date and source. All fields are public and are
 * set directly.
 */
package com.dangdang.ReaderHD.domain;

import java.util.ArrayList;

public class CommentComponent {
	public int mStarTop;
	public int mStarLeft;
	
	public String mTitle;
	public String mContent;
	//日期
	public String mPublishDate;
	
	public ArrayList<String> mLineList;
	public int mTitleTop;
	public float mLineTop;
	
	public int mContentTop;
	public int mPublishDateTop;
	
	public int mFromTop;
	public int mFromLeft;
	
	public int mMeasureHeight;
	public int mMeasureWidth;
	
	public int mHonor;
	
	/**
	 * mLineList starts empty, so callers can add lines without a null check.
	 */
	public CommentComponent() {
		mLineList = new ArrayList<String>();
	}
}
