/*
 * Supplies cover-only cells for a BookShelfRecommendLayout from a list of SingleBook items. Each
 * cover is tagged with its url. A cache hit is drawn at once; otherwise the default cover is shown
 * and a network fetch is requested. The fetch listener posts the url and drawable in a HashMap to
 * mHandler, which finds the matching view inside the layout by tag. setmBookList must be called
 * before the adapter is used.
 */
package com.dangdang.ReaderHD.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.domain.SingleBook;
import com.dangdang.ReaderHD.network.command.ResourceManager;
import com.dangdang.ReaderHD.uiframework.BookShelfRecommendLayout;

import java.util.HashMap;
import java.util.List;

public class BookShelfRecommendBookAdapter extends BaseAdapter {
	private List<SingleBook> mBookList;
	private Context mContext;
	private BookShelfRecommendLayout mLayout;
	private LayoutInflater mInflater;
	private ResourceManager resourceM = ResourceManager.getManager();
	/** 缓存图标规格 */
	public static final String IMGWH = "150*200";
	/** 刷新实体 */
	private static final int MSG_WHAT_REFRESH = 0;
	/** 设置图片 */
	private static final int MSG_WHAT_SETIMAGE = 1;

	public BookShelfRecommendBookAdapter(Context context, BookShelfRecommendLayout layout) {
		mContext = context;
		mLayout = layout;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// There is no padding here: the count is exactly the list size, so the list must be set
		// first.
		return mBookList.size();
	}

	@Override
	public Object getItem(int position) {
		return mBookList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.hd_book_shelf_content_recommend_item, null);
			holder = new ViewHolder();
			holder.mCoverView = (ImageView) convertView
					.findViewById(R.id.bookshelf_content_recommend_item_coverview);
			holder.mCoverUrl = (TextView) convertView
					.findViewById(R.id.bookshelf_content_recommend_item_coverurl);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 显示数据
		SingleBook item = (SingleBook) getItem(position);

		// String concatenation turns a null cover into the text "null". That text is then used as
		// the label, the tag and the request url alike.
		holder.mCoverUrl.setText(item.getCover() + "");
		// 图片资源
		String coverUrl = item.getCover() + "";
		// Tagging before the lookup lets a late network result find this view, and a recycled cell
		// is retagged so old results no longer match it.
		holder.mCoverView.setTag(coverUrl);
		Drawable drawable = resourceM.getImageFromCacheAsClip(coverUrl,
				IMGWH);
		if (drawable != null) {
			setCover(holder.mCoverView, drawable, coverUrl);
		} else {
			holder.mCoverView.setImageResource(R.drawable.book_cover_default);
			// A network request is made only when checkExistAsClip reports no clip for this url.
			if (!resourceM.checkExistAsClip(coverUrl)) {
				resourceM.getImageFromNetAsClip(coverUrl, IMGWH, 0,
						null, mDrawableL);
			}
		}
		return convertView;
	}

	public final ResourceManager.DrawableListener mDrawableL = new ResourceManager.DrawableListener() {
		public void onFinish(String url, Drawable drawable) {
			if (drawable != null) {
				refreshImage(url, drawable);
			}
		}

		/**
		 * 刷新图片
		 * 
		 * @param url
		 * @param drawable
		 */
		private void refreshImage(String url, Drawable drawable) {
			// The keys "imgurl" and "imgcover" must match the ones mHandler reads back.
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("imgurl", url);
			map.put("imgcover", drawable);
			// 发送消息
			Message msg = mHandler.obtainMessage(MSG_WHAT_SETIMAGE);
			msg.obj = map;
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
					HashMap<String, Object> data = (HashMap<String, Object>) msg.obj;
					// The search runs over the whole layout, so a view retagged since the request
					// is not found and the image is dropped. Unlike setCover, this path sets the
					// drawable without a fallback.
					ImageView cover = (ImageView) mLayout.findViewWithTag(data.get("imgurl"));
					if (cover != null) {
						cover.setImageDrawable((Drawable) data.get("imgcover"));
					}
					break;
			}
		}
	};

	private class ViewHolder {
		ImageView mCoverView;
		TextView mCoverUrl;
	}

	public void setmBookList(List<SingleBook> mBookList) {
		this.mBookList = mBookList;
	}
	
	
	private void setCover(ImageView coverView, Drawable drawable, String url) {
		try {
			coverView.setImageDrawable(drawable);
		} catch (Exception e) {
			e.printStackTrace();
			// If setImageDrawable throws, the default cover resource is shown instead.
			coverView.setImageResource(R.drawable.book_cover_default);
		}
	}
}
