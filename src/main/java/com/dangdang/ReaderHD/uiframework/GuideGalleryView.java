/*
 * Inflates the guide layout and wraps its GuideGallery and the row of indicator dots. Gallery
 * calls are passed through behind a null check, while setImageSize fills the dot row and
 * changePointView moves the highlight between dots.
 */
package com.dangdang.ReaderHD.uiframework;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;

import com.dangdang.ReaderHD.R;

public class GuideGalleryView {
	private View mRootView = null;	
	private GuideGallery mImages_ga = null;
	
	private LinearLayout mPointLinear = null;
	
	/**
	 * Index of the highlighted dot; it starts at the first dot, which setImageSize highlights.
	 */
	int m_Positon = 0;

	public GuideGalleryView(Context context)
	{
        // The context must be an Activity, because its layout inflater is used.
        mRootView = ((Activity) context).getLayoutInflater().inflate(R.layout.image_swithcer_item, null);
        
        mImages_ga =(GuideGallery)mRootView.findViewById(R.id.image_wall_gallery);
        
        mPointLinear = (LinearLayout)mRootView.findViewById(R.id.gallery_point_linear);
	}
	
	public void SetTimerOb(GuideGallery.TimerStatus ob) 
	{
		if(mImages_ga != null){
			mImages_ga.SetTimerOb(ob);
		}
	}
	
	public GuideGallery getGuideGallery()
	{
		return mImages_ga;
	}
	
	public View getGuideGalleryView()
	{
		return mRootView;
	}
	
	
	public LinearLayout getPointLinear()
	{
		return mPointLinear;
	}
	
	/**
	 * Starts the timed auto-advance through GuideGallery.init.
	 */
	public void startSwitchTask() {
		if(mImages_ga != null){
			mImages_ga.init();
		} 
	}
	
	//暂停图片切换
	public void pause()
	{
		if(mImages_ga != null){
			mImages_ga.pause();
		}
	}
	
	public void resume()
	{
		if(mImages_ga != null){
			mImages_ga.resume();
		}
	}
	 
	public void cancel() 
	{
		if(mImages_ga != null){
			mImages_ga.cancel();
		}
	}
	
	public void setAdapter(SpinnerAdapter adapter) 
	{
		if(mImages_ga != null){
			mImages_ga.setAdapter(adapter);
		}
	}

	public SpinnerAdapter getAdapter() 
	{
		if(mImages_ga != null){

			return mImages_ga.getAdapter();
		}
		return null;
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		if(mImages_ga != null){

			mImages_ga.setOnItemClickListener(listener);
		}
	}
	
	public void setViewTag(Object obj) {
		if(mImages_ga != null){
			mImages_ga.setTag(obj);
		}
	}
	
	public void setViewId(int id) {
		if(mImages_ga != null){
			mImages_ga.setId(id);
		}
	}
	
	
	/**
	 * Each call appends pos dots with the first in the current style, so calling it twice doubles
	 * the row.
	 */
	public void setImageSize(int pos) {
		if(mImages_ga != null){
			mImages_ga.setImageSize(pos);
		}
		
		//添加小点
		for(int i = 0 ; i < pos ; i++){
			ImageView imageView = new ImageView(mRootView.getContext());
			if(i == 0){
				imageView.setBackgroundResource(R.drawable.feature_point_cur);
			}else{
				imageView.setBackgroundResource(R.drawable.feature_point);
			}
			mPointLinear.addView(imageView);
			
		}
	}
	
	
	/**
	 * Swaps the highlight from m_Positon to imageselectNum, e.g. from 0 to 2. If either index has
	 * no child, getChildAt returns null and nothing changes, m_Positon included.
	 */
	public void changePointView(int imageselectNum) {
		if(mPointLinear != null){
			View prePointLinear = mPointLinear.getChildAt(m_Positon);
			View preSelectPointLinear = mPointLinear.getChildAt(imageselectNum);
			
			if(prePointLinear != null && preSelectPointLinear != null){
				ImageView preImage = null;
				preImage = (ImageView)prePointLinear;
				
				ImageView curImage = null;
				curImage = (ImageView)preSelectPointLinear;
				
				preImage.setBackgroundResource(R.drawable.feature_point);
				curImage.setBackgroundResource(R.drawable.feature_point_cur);     
				m_Positon = imageselectNum;  
			}
			
		}
	}
}
