/*
 * Extends Gallery to advance one image every five seconds and to pause and resume that advance.
 * init schedules an ImageTimerTask on a Timer and starts a helper thread. Each task run blocks
 * while timeCondition is false, then posts the next position to autoGalleryHandler, which selects
 * it and calls the TimerStatus callback. pause and scrolling clear timeCondition, while resume
 * only clears mTimeFlag; the helper thread polls every 1.5 seconds and turns that into
 * timeCondition true plus a notifyAll that wakes the task. cancel ends the thread, the task and
 * the Timer.
 */
package com.dangdang.ReaderHD.uiframework;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 介绍：引导页滚动面板 
 */
public class GuideGallery  extends Gallery {
	 
	private Thread mTimeThread = null;
	private volatile boolean mIsExit = false;
	private Timer mAutoGallery = new Timer(); 
	public ImageTimerTask mTimeTaks = null;
    public static final int IMAGE_POLLING = 100;   
    /**
     * Cleared to request a resume; the helper thread sets it back once it has woken the task.
     */
    public volatile boolean mTimeFlag = true;
    
    //图片数目
    private int mImageSize = 0;

    public interface TimerStatus
    {
    	void onProgress() ;
    }
    
    private TimerStatus mTimerStatus = null;

    /**
     * Built with the default constructor, so it runs on the looper of the thread that created the
     * view, which is where setSelection is called.
     */
    final Handler autoGalleryHandler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case IMAGE_POLLING:
                    GuideGallery.this.setSelection(msg.getData().getInt("pos"));
                    break;
                default:
                    break;
            }
            if(mTimerStatus != null){
            	mTimerStatus.onProgress() ;
            }
        }
    };

    public GuideGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public GuideGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GuideGallery(Context context) {
        super(context);
    }
    
	
    public void SetTimerOb(TimerStatus ob) 
	{
		mTimerStatus = ob;
	}
    
    public void init() {
    	mTimeTaks = new ImageTimerTask();
 	    if(mAutoGallery == null){		
 	    	mAutoGallery =  new Timer();
 	    }
        // The first advance comes after five seconds and then every five seconds. init() must run
        // before onScroll, which uses mTimeTaks without a null check.
        mAutoGallery.scheduleAtFixedRate(mTimeTaks, 5000, 5000);
        
        mTimeThread = new Thread() {
    		public void run() {
    			while (!mIsExit) {
    				  
    				    try {
    					   Thread.sleep(1500);
    				    } catch (InterruptedException e) {
    					   e.printStackTrace();
    				    }
    				    // notifyAll needs the task's monitor, which is also the lock the task
    				    // waits under.
    				    synchronized (mTimeTaks) {
    					     if (!mTimeFlag) {
    					    	 mTimeFlag = true;
    					    	 mTimeTaks.timeCondition = true;
    					    	 mTimeTaks.notifyAll();
    					     }
    				    }
    				    // The flag is reset only when a resume request is taken.
    		    }
    		};
	    };
	    mTimeThread.start();
    }
    
    public void cancel() 
    {
    	if(mTimeThread != null && mTimeThread.isAlive()){
    		mIsExit = true;
    	}
    	
    	if(mTimeTaks != null){
	    	mTimeTaks.cancel(); 
	    	// Setting timeCondition and notifying releases a run that is waiting, so the Timer
	    	// thread is not left blocked.
	    	synchronized (mTimeTaks) {
	    		mTimeTaks.timeCondition = true;
	    		mTimeTaks.notifyAll();
	    	}
    	}
    	
    	if(mAutoGallery != null){
    		mAutoGallery.cancel();
    	}
    }
    
    public void pause() 
    {
    	if(mTimeTaks != null){
    		mTimeTaks.timeCondition = false;
    	}
    }
    
    public void resume() 
    {
    	mTimeFlag = false;
    }
    
    public void setImageSize(int pos) {
    	mImageSize = pos;
    }
    /**
	 * 重写onMeasure
	 * 
	 */

    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer.MAX_VALUE >> 2 is the largest size a measure spec can carry; with AT_MOST the
		// gallery may take its full content height.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,  MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

    

	/**
	 * 重写onFling
	 * 
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		 Timer singletimer = new Timer();
		 singletimer.schedule(new TimerTask() {
	            @Override
	            public void run() {
	            	// cancel() here resolves to this one-shot TimerTask's own cancel, not the
	            	// gallery's; the net effect is a resume request five seconds after the fling.
	            	mTimeFlag = false;
		            cancel();
	            }
	        }, 5000);
		
		 // A drag toward the right counts as scrolling left and is sent as DPAD_LEFT, which
		 // selects the previous item.
		 int kEvent;
		 
		 //判断左|右滑
		 if (isScrollingLeft(e1, e2)) {
		    kEvent = KeyEvent.KEYCODE_DPAD_LEFT;
		 } else {
			kEvent = KeyEvent.KEYCODE_DPAD_RIGHT;
		 }
		 
		 onKeyDown(kEvent, null);
		 
		 // Landing on position 0 jumps the selection to mImageSize.
		 if(getSelectedItemPosition() == 0){
			setSelection(mImageSize) ;
		 }
		 
		 return true;
	}
	
	private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
		if(e2.getX() > e1.getX()){
			return true;
		}
		return false;
	}
	
	/**
	 * 重写onScroll
	 * 
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		boolean bO = true;
		// With one image or none, scroll events are swallowed; otherwise auto-advance is paused
		// before scrolling.
		if(mImageSize > 1){
			mTimeTaks.timeCondition = false ;
			bO = super.onScroll(e1, e2, distanceX, distanceY);
		}
		return bO;
	}

	public class ImageTimerTask extends TimerTask {
        public volatile boolean timeCondition = true;

        int gallerypisition = 0;

        @Override
        public void run() {
           // Waits under the task's own monitor; an interrupt clears the interrupt flag and the
           // loop re-checks timeCondition.
           synchronized(this) {
        	   while(!timeCondition) {
		            try {
		                Thread.sleep(100);
		                this.wait(); 
		            } catch (InterruptedException e) {
		                Thread.interrupted();
		            } 
           }
       }
   
           try {
            // Asks for the item after the current one; the selection itself happens on the
            // handler's thread.
            gallerypisition = GuideGallery.this.getSelectedItemPosition() + 1;
            Message msg = new Message();
            Bundle date = new Bundle();
            date.putInt("pos", gallerypisition);
            msg.setData(date);
            msg.what = IMAGE_POLLING;
            autoGalleryHandler.sendMessage(msg);
           } catch (Exception e) {
            e.printStackTrace();
           }
       }
    }

}
