/*
 * Builds comment rows for a book-detail list from SingleBook records in the inherited mData list,
 * and reuses row views through a holder kept in each view's tag. The loading state is a plain flag
 * that the caller sets with setLoadingStatus and that getIsLoading reports. loadMore forwards to
 * the listener passed in the constructor or set later with setMoreListener.
 */
package com.dangdang.ReaderHD.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.domain.SingleBook;
import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.uiframework.StarRate;

public class BSDetailCommentListAdapter extends LoadMoreAdapter<SingleBook>{

	private LoadingAdapter.LoadMoreListener mLoadMoreListener;
	private View mView;
	private boolean mLoading = false;
	
	public BSDetailCommentListAdapter(Context context, View view) {
		super(context);
		init(view);
	}

	public BSDetailCommentListAdapter(Context context, LoadingAdapter.LoadMoreListener loadMoreListener,View view) {
		super(context);
		mLoadMoreListener = loadMoreListener;
		init(view);
	}

	protected void init(View view) {
		this.mView = view;
	}

	public void setMoreListener(LoadingAdapter.LoadMoreListener loadMoreListener) {
		mLoadMoreListener = loadMoreListener;
	}

	@Override
	public View getViewImpl(int position, View convertView, ViewGroup parent) {
		ViewHodler holder;
		// A recycled view without a tag is treated as new and inflated again, so a row built
		// elsewhere is never cast to ViewHodler.
		if (convertView == null || convertView.getTag() == null) {
			convertView = getInflater().inflate(R.layout.bs_detail_commentlist_item, null);
			holder = new ViewHodler();
			holder.name = (TextView) convertView.findViewById(R.id.title_text);
			holder.content = (TextView) convertView.findViewById(R.id.content_text);
			holder.stars = (StarRate) convertView.findViewById(R.id.bs_item_book_stars);
			holder.time = (TextView) convertView.findViewById(R.id.time_text);
			holder.from = (TextView) convertView.findViewById(R.id.from_text);
			convertView.setTag(holder);
		} 
		else{
			holder = (ViewHodler)convertView.getTag();
		}

		// Position must be below mData.size(); otherwise the list throws IndexOutOfBoundsException
		// before any text is set.
		SingleBook sbook = mData.get(position);
		if(holder ==null){
			LogM.e("BSDetailCommentListAdapter", "mData"+mData.size()+"position"+position);
		}
		holder.name.setText(sbook.bookName);
		
		LogM.e(BSDetailCommentListAdapter.class.getSimpleName(), "holder.content.setTextfront");
		holder.content.setText(sbook.desc);
		LogM.e(BSDetailCommentListAdapter.class.getSimpleName(), "holder.content.setTextbehind");
		holder.stars.setStar(sbook.score);
		holder.time.setText(sbook.publishDate);
		// The source label is the same string resource on every row and is not read from the
		// record.
		holder.from.setText(mContext.getString(R.string.jw_string_comment_form));
		return convertView;
	}

	/**
	 * Nothing in this class clears the flag, so the caller must set it back to false when a load
	 * ends.
	 */
	public void setLoadingStatus(boolean loadingStatus) {
		mLoading = loadingStatus;
	}

	@Override
	public boolean getIsLoading() {
		return mLoading;
	}

	@Override
	public void loadMore() {
		// With no listener set, a request to load more is silently ignored.
		if(mLoadMoreListener!=null){
			mLoadMoreListener.onLoadMore();
		}
	}
    class ViewHodler {
    	TextView name;
    	TextView content;
    	StarRate stars;
    	TextView time;
    	TextView from;
    }
}
