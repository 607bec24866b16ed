/*
 * Lists favorite products with name, original price, sale price or a free label, and a cover
 * loaded asynchronously. The constructor reads the price format and the free label once, and
 * scales a 100x100 size by screen density. getView tags each cover with its picture url and
 * requests that url from ResourceManager. mDrawableL then posts the result to mHandler, which
 * finds the ImageView in mListView by that tag, sets the drawable and fades it in. addData copies
 * the caller's entries into the adapter's own list.
 */
package com.dangdang.ReaderHD.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.domain.PersonalFavorite;
import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.network.command.ResourceManager;
import com.dangdang.ReaderHD.utils.DROSUtility;
import com.dangdang.ReaderHD.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class PersonalFavoritesAdapter extends BaseAdapter {

	private List<PersonalFavorite> mDataList;
	private LayoutInflater mFlater;
	private ListView mListView;
	private static final LogM logger = LogM
			.getLog(PersonalFavoritesAdapter.class);
	private String cAmountSource;
	private String cFreeSource;
	private float density = 1;
	private int imgWidth = 100;
	private int imgHeight = 100;

	public PersonalFavoritesAdapter(Context context, ListView listView) {
		mListView = listView;
		mFlater = LayoutInflater.from(context);
		mDataList = new ArrayList<PersonalFavorite>();
		cAmountSource = context.getResources()
				.getString(R.string.personal_yuan);
		cFreeSource = context.getResources().getString(R.string.free);
		// The context must be an Activity, because the cast throws ClassCastException otherwise.
		density = Utils.getDensity((Activity)context);
		// A compound int-by-float multiply truncates the result: density 1.5 gives 150, and 1.33
		// gives 133.
		imgWidth *= density;
		imgHeight *= density;
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (null == convertView) {
			convertView = mFlater.inflate(
					R.layout.hd_book_personal_favorite_item, null);
			holder = new ViewHolder();
			holder.commdityCover = (ImageView) convertView
					.findViewById(R.id.personal_favorite_commoditycover);
			holder.commodityName = (TextView) convertView
					.findViewById(R.id.personal_favorite_commodityname);
			holder.commodityOriginalPrice = (TextView) convertView
					.findViewById(R.id.personal_favorite_originalPrice);
			holder.commoditySalePrice = (TextView) convertView
					.findViewById(R.id.personal_favorite_salePrice);
			holder.rightBtn = (View) convertView
					.findViewById(R.id.personal_favorite_reightbtn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		PersonalFavorite po = mDataList.get(position);
		holder.commodityName.setText(po.getProduceName());
		holder.commodityOriginalPrice.setText(Utils.formatResourceText(
				cAmountSource, po.getOriginalPrice()));
		// The original price is always shown, while a free item shows the free label in place of
		// the sale price.
		if (po.isFreeBook()) {
			holder.commoditySalePrice.setText(cFreeSource);
		} else {
			holder.commoditySalePrice.setText(Utils.formatResourceText(
					cAmountSource, po.getSalePrice()));
		}

		String url = DROSUtility.getPicUrl(po.getProductId(), po.getCoverUrl());
		// The tag must be set before the request, so the handler can find this view when the image
		// arrives. Unlike a check on the content description, the cover is requested again on
		// every getView call.
		holder.commdityCover.setTag(url);
		ResourceManager resourceM = ResourceManager.getManager();
		resourceM.getImageFromAsyc(url, mDrawableL);
		return convertView;
	}

	public static class ViewHolder {
		ImageView commdityCover;
		TextView commodityName;
		TextView commodityOriginalPrice;
		TextView commoditySalePrice;
		View rightBtn;
	}

	/**
	 * Replaces the contents of the adapter's own list instead of keeping the caller's reference. A
	 * null list is ignored.
	 */
	public void addData(List<PersonalFavorite> dataList) {
		if (dataList != null) {
			this.mDataList.clear();
			this.mDataList.addAll(dataList);
			notifyDataSetChanged();
		}
	}

	/**
	 * Does not notify, so the caller must call notifyDataSetChanged before the list view reflects
	 * the empty data.
	 */
	public void clear() {
		if (mDataList != null) {
			mDataList.clear();
		}
	}
	private void printLog(String log) {
		logger.i(false, log);
	}
	
	final ResourceManager.DrawableListener mDrawableL = new ResourceManager.DrawableListener() {
		@Override
		public void onFinish(String url, Drawable drawable) {
			if (drawable != null) {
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

	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_WHAT_REFRESH:
				notifyDataSetChanged();
				break;
			case MSG_WHAT_SETIMAGE:
				ImageHolder h = (ImageHolder) msg.obj;
				// If the row holding this url has been recycled to another url, no view matches
				// and the image is dropped.
				ImageView commdityCover = (ImageView) mListView
						.findViewWithTag(h.url);
				if (commdityCover != null) {
					commdityCover.setImageDrawable(h.drawable);
					// Fades the cover from 10% to full opacity over 500 ms, speeding up toward the
					// end.
					AlphaAnimation alpha= new AlphaAnimation(0.1f, 1.0f);
					alpha.setInterpolator(new AccelerateInterpolator());
					alpha.setDuration(500);
					commdityCover.startAnimation(alpha);
				}
				break;
			}
		}
	};

	static class ImageHolder {
		String url;
		Drawable drawable;
	}

	private static final int MSG_WHAT_REFRESH = 0;
	private static final int MSG_WHAT_SETIMAGE = 1;
}
