/*
 * W2Button subclass with public fields for visibility, text position, font offset, text size and
 * background colour; it is visible by default.
 */
package com.dangdang.ReaderHD.domain;

public class MoreAction extends W2Button {
	public boolean mVisible = true;
	public int mTextTop;
	public int mTextLeft;
	public int mFontOffY;
	public int mTxtSize;
	public int mBgColor;
	
	public MoreAction(String name, int id) {
		super(name, id);
	}
}
