/*
 * Draws a horizontal row of image tabs and tracks which one is selected. initTabOne decodes each
 * tab's resource ids into bitmaps and builds one rectangle per tab, laid left to right with mGap
 * between them. onMeasure sizes the view from the first tab's default bitmap, and onDraw paints
 * the selected bitmap for the tab at mSelectTab and the default bitmap for the rest. onTouchEvent
 * claims a press inside any rectangle; on release it selects the tab under the finger, redraws and
 * notifies the listener. onDraw reads mTabOnes without a null check, so initTabOne must run before
 * the view first draws.
 */
package com.dangdang.ReaderHD.uiframework;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dangdang.ReaderHD.log.LogM;

public class TopSecondTab extends View
{
	/**
	 * One tab's images: a resource id of -1 means unset, and the bitmap fields are filled from the
	 * ids by initTabOne.
	 */
	public static class TabOne
	{
		public int resOfDefault;
		public int resOfSelected;
		public int resOfPress;
		public Bitmap bmpOfDefault;
		public Bitmap bmpOfSelected;
		public Bitmap bmpOfPress;
		
		/**
		 * The -1 ids are the markers initTabOne checks before decoding, so an unset id leaves its
		 * bitmap null.
		 */
		public TabOne()
		{
			super();
			resOfDefault = -1;
			resOfSelected = -1;
			resOfPress = -1;
			bmpOfDefault = null;
			bmpOfSelected = null;
			bmpOfPress = null;
		}
	}
	
	/**
	 * tab之间的间距
	 * */
	private int mGap = 10;
	/**
	 * 当前被选中的tab的位置
	 * */
	private int mSelectTab = 0;
	/**
	 * 各个tab的位置的矩形
	 * */
	private Rect[] mRects;
	private TabOne[] mTabOnes;
	private Paint mPaint;
	private onSelectTabListener mSelectTabListener;
	
	
	public TopSecondTab(Context context)
	{
		super(context);

		init();
	}

	public TopSecondTab(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		init();
	}
	
	public TopSecondTab(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		init();
	}
	
	/**
	 * 需要在实例化该view时调用
	 * */
	private void init()
	{
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		int len = mTabOnes.length;
		for (int i = 0; i < len; ++i)
		{
			TabOne tab = mTabOnes[i];
			// Each bitmap is drawn unscaled at its rectangle's top-left corner. A selection index
			// outside the array matches no tab, so all tabs are drawn with their default bitmap.
			if (mSelectTab == i)
			{
				//被选中
				canvas.drawBitmap(tab.bmpOfSelected, mRects[i].left, mRects[i].top, mPaint);
			}
			else
			{
				//未被选中
				canvas.drawBitmap(tab.bmpOfDefault, mRects[i].left, mRects[i].top, mPaint);
			}
		}
	}
	
	
	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		printLog("[ onTouchEvent x=" + event.getX() + " ,y=" + event.getY() + "  ]");

		boolean ret = false;

		int x = (int)event.getX();
		int y = (int)event.getY();

		switch(event.getAction())
		{
		// Returning true only when the press lands inside a tab is what makes Android deliver the
		// later release to this view; a press outside every tab gets false and the rest of that
		// gesture is not seen here.
		case MotionEvent.ACTION_DOWN:
			if(mRects != null)
			{
				int len = mRects.length;
				for(int i = 0; i < len; ++i)
				{
					Rect r = mRects[i];
					if(r.contains(x, y))
					{
						ret = true;
					}
				}
			}
			break;
		// The release point alone picks the tab, so pressing one tab and releasing on another
		// selects the second. Releasing on the already selected tab still redraws and calls the
		// listener.
		case MotionEvent.ACTION_UP:
			if(mRects != null)
			{
				int len = mRects.length;
				for(int i = 0; i < len; ++i)
				{
					Rect r = mRects[i];
					if(r.contains(x, y))
					{
						setSelectTab(i);
						ret = true;
						
						invalidate();
						
						if(mSelectTabListener != null)
						{
							mSelectTabListener.onSelectTab(i);
						}
					}
				}
			}
			break;
		default:
			break;
		}
		
		return ret;
	}
	
	/**
	 * Only rectangles built by a later initTabOne call, and the next measure, use the new gap.
	 */
	public void setGap(int gap)
	{
		mGap = gap;
	}
	
	/**
	 * 设置各个tab的项
	 * */
	public void initTabOne(final TabOne ... tos)
	{
		// A null argument is ignored and the previous tabs and rectangles stay in place.
		if (tos != null)
		{
			// The passed array is kept as is, and its TabOne objects receive the decoded bitmaps.
			mTabOnes = tos;
			Resources ress = getResources();
			mRects = new Rect[tos.length];
			int i = 0;
			
			for (TabOne tab : tos)
			{
				//转换成bmp
				if (tab.resOfDefault != -1)
					tab.bmpOfDefault = BitmapFactory.decodeResource(ress, tab.resOfDefault);

				if (tab.resOfSelected != -1)
					tab.bmpOfSelected = BitmapFactory.decodeResource(ress, tab.resOfSelected);
				
				if (tab.resOfPress != -1)
					tab.bmpOfPress = BitmapFactory.decodeResource(ress, tab.resOfPress);
				
				//设置大小
				int left = 0;
				int right;
				// Each rectangle starts mGap after the previous one's right edge and is as wide as
				// its default bitmap; for widths 100 and 80 with gap 10, tab 0 spans 0 to 100 and
				// tab 1 spans 110 to 190, each with top 0 and its own bitmap's height.
				if (i > 0)
				{
					left = mRects[i - 1].right + mGap;
					right = left + tab.bmpOfDefault.getWidth();
				}
				else
					right = tab.bmpOfDefault.getWidth();
				mRects[i] = new Rect(left, 0, right, tab.bmpOfDefault.getHeight());
				++i;
			}
			
			invalidate();
		}
	}
	
	/**
	 * 设置被选中的位置
	 * */
	public void setSelectTab(int i)
	{
		// Only stores the index; it neither redraws nor calls the listener, which is why the touch
		// path calls invalidate itself.
		mSelectTab = i;
		printLog("[ setSelectPos = " + i + " ]");
	}
	
	/**
	 * 获取被选中的位置
	 * */
	public int getSelectTab()
	{
		return mSelectTab;
	}
	
	public void setOnSelectTabListener(onSelectTabListener l)
	{
		mSelectTabListener = l;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
	}
	
	/**
	 * The measure specs are ignored. Width is (first default width + gap) times the tab count,
	 * e.g. three tabs 100 wide with gap 10 give 330. If the first tab has no default bitmap, the
	 * exception is caught and the view measures 0 by 0.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = 0;
		int height = 0;
		try 
		{
			
			if(mTabOnes != null)
			{
				int size = mTabOnes.length;
				if(size > 0)
				{
					height = mTabOnes[0].bmpOfDefault.getHeight();
					width = (mTabOnes[0].bmpOfDefault.getWidth() + mGap) * size;
				}
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		setMeasuredDimension(width, height);
	}
	
	private void printLog(final String msg)
	{
		LogM.d(getClass().getSimpleName(), msg);
	}
	
	public interface onSelectTabListener
	{
		void onSelectTab(final int position);
	}
}
