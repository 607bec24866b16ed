/*
 * Binds book rows (name, price, star rating and cover) from the inherited mData maps into list
 * items, and fetches covers asynchronously through ResourceManager. getViewImpl starts a cover
 * load only when the cover's content description differs from the row's url. A finished load goes
 * through mDrawableL, which posts an ImageHolder to mHandler, and the handler finds the ImageView
 * inside mView by its url tag. While mLoading is set, every row is freshly inflated, and loadMore
 * forwards to the optional LoadMoreListener.
 */
package com.dangdang.ReaderHD.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.network.command.ResourceManager;
import com.dangdang.ReaderHD.uiframework.StarRate;

import java.util.HashMap;

public class LoadingAdapter extends LoadingBaseAdapter {
	protected boolean mLoading = false;
	protected ResourceManager mResource;
	protected LoadMoreListener mLoadMoreListener;
	protected View mView;
	/**
	 * Receives finished cover loads. A null drawable is dropped, so the default cover stays.
	 * Otherwise it pauses the calling thread for 30 ms and then posts the image to mHandler.
	 */
	final ResourceManager.DrawableListener mDrawableL = new ResourceManager.DrawableListener() {
		@Override
		public void onFinish(String url, Drawable drawable) {
			if (drawable != null) {
				try {
					Thread.sleep(30);
				} catch (Exception e) {
					e.printStackTrace();
				}
				refreshImage(url, drawable);
			}
		}

		private void refreshImage(String url, Drawable drawable) {
			ImageHolder h = new ImageHolder();
			h.url = url;
			h.drawable = drawable;
			Message msg = mHandler.obtainMessage(MSG_WHAT_SETIMAGE);
			msg.obj = h;
			mHandler.sendMessage(msg);
		}
	};
	/**
	 * Built with the no-argument constructor, so it handles messages on the looper of the thread
	 * that created the adapter, where view updates are made.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_WHAT_REFRESH:
				notifyDataSetChanged();
				break;
			case MSG_WHAT_SETIMAGE:
				ImageHolder h = (ImageHolder) msg.obj;
				// Matches the url tag set at the end of getViewImpl. If that row has since been
				// rebound to another url, nothing matches and the image is dropped.
				ImageView commdityCover = (ImageView) mView
						.findViewWithTag(h.url);
				if (commdityCover != null) {
					commdityCover.setImageDrawable(h.drawable);
					// Storing the url as the content description marks the cover as loaded, so a
					// later getViewImpl for the same url skips the request.
					commdityCover.setContentDescription(h.url);
				}
				break;
			}
		}
	};

	public LoadingAdapter(Context c, View v) {
		super(c);
		init(v);
	}

	public LoadingAdapter(Context c, LoadMoreListener l, View v) {
		super(c);
		mLoadMoreListener = l;
		init(v);
	}

	protected void init(View v) {
		mView = v;
		mResource = ResourceManager.getManager();
	}

	public void setMoreListener(LoadMoreListener l) {
		mLoadMoreListener = l;
	}

	@Override
	public View getViewImpl(int index, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHodler viewHodler;
		// While loading is flagged, a recycled convertView is ignored and a new row is inflated.
		if (view == null || mLoading == true) {
			view = getInflater().inflate(R.layout.bs_list_item, null);
			viewHodler = new ViewHodler();
			viewHodler.coverView = (ImageView) view
					.findViewById(R.id.bs_book_cover);
			viewHodler.name = (TextView) view.findViewById(R.id.bs_book_name);
			viewHodler.price = (TextView) view.findViewById(R.id.bs_book_price);
			viewHodler.stars = (StarRate) view.findViewById(R.id.bs_item_book_stars);
			view.setTag(viewHodler);
		} else {
			viewHodler = (ViewHodler) view.getTag();
		}
		HashMap<String, Object> map = mData.get(index);
		String bookName = (String) map.get("book_name");
		// Cuts the name at the last occurrence of the marker text, so "Title" followed by the
		// marker becomes "Title". Names without the marker stay unchanged.
		int bookNameEnd = bookName.lastIndexOf("(电子书)");
		if(bookNameEnd != -1) {
			bookName = bookName.substring(0, bookNameEnd);
		}
		viewHodler.name.setText(bookName);		
		viewHodler.price.setText((String) map.get("book_price"));
		String url = (String) map.get("book_image_url");
		
		String bookStars = (String) map.get("book_stars");
		// book_stars must hold a numeric string, because parseInt throws on null or non-digits.
		viewHodler.stars.setStar(Integer.parseInt(bookStars));
		
		String ctd = (String) viewHodler.coverView.getContentDescription();
		// The cover is reset and reloaded only when it does not already show this url. A null
		// content description always differs, which triggers a load.
		if (!url.equals(ctd)) {
			viewHodler.coverView.setImageResource(R.drawable.default_cover);
			viewHodler.coverView.setContentDescription(null);
			mResource.getImageFromAsyc(url, mDrawableL);
		}
		// The tag is set for every row, including ones whose image is already shown, so the
		// handler can locate the view by url.
		viewHodler.coverView.setTag(url);
		return view;
	}

	static class ImageHolder {
		String url;
		Drawable drawable;
	}

	class ViewHodler {
		ImageView coverView;
		TextView name;
		TextView price;
		StarRate stars;
	}

	public void loadMore() {
		if (mLoadMoreListener != null) {
			mLoadMoreListener.onLoadMore();
		}
	}

	public void setLoadingStatus(boolean status) {
		mLoading = status;
	}

	public boolean getIsLoading() {
		return mLoading;
	}	

	public static interface LoadMoreListener {
		void onLoadMore();
	}

	private static final int MSG_WHAT_REFRESH = 0;
	private static final int MSG_WHAT_SETIMAGE = 1;

}
