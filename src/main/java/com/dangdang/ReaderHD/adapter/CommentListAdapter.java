/*
 * Binds comment rows for a list whose data, inflater and load-more support come from
 * LoadMoreAdapter. getViewImpl fills a row from one SingleBook in mData and reuses the row's
 * ViewHolder tag when there is one. A LoadingAdapter.LoadMoreListener may be given at construction
 * or later, and loadMore forwards to it. The mLoading flag is only stored and read through its
 * setter and getter; nothing here changes it on its own.
 */
package com.dangdang.ReaderHD.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.domain.SingleBook;
import com.dangdang.ReaderHD.uiframework.StarRate;

//评论列表的适配器
public class CommentListAdapter extends LoadMoreAdapter<SingleBook>  {
	private View mView;
	private boolean mLoading = false;
	private LoadingAdapter.LoadMoreListener mLoadMoreListener;
	
	public CommentListAdapter(Context co, View view)
	{
		super(co);
		init(view);
	}

	public CommentListAdapter(Context co, LoadingAdapter.LoadMoreListener l, View view)
	{
		super(co);
		mLoadMoreListener = l;
		init(view);
	}

	protected void init(View view) {
		mView = view;
	}
	
	public void setMoreListener(LoadingAdapter.LoadMoreListener l) {
		mLoadMoreListener = l;
	}
	
	//将数据填充到列表项中
	 public View getViewImpl(int position, View convertView, ViewGroup parent) {
		CommentListAdapter.ViewHodler holder;
	        // A recycled row is reused only when it carries a tag; otherwise a new comment row is
	        // inflated and given a fresh holder.
	        if (convertView != null && convertView.getTag() != null){
	        	holder = (CommentListAdapter.ViewHodler) convertView.getTag();
	        } else {
	        	convertView = getInflater().inflate(R.layout.comment_list_item, null);
	        	
	            holder = new CommentListAdapter.ViewHodler();
	            holder.name = (TextView) convertView.findViewById(R.id.title_text);
	            holder.content = (TextView) convertView.findViewById(R.id.content_text);
	            holder.stars = (StarRate) convertView.findViewById(R.id.bs_item_book_stars);
	            holder.time = (TextView) convertView.findViewById(R.id.time_text);
	            convertView.setTag(holder);
	        }

	        // Each comment is carried in a SingleBook: bookName is shown as the title, desc as the
	        // body, score as the star rating and publishDate as the time.
	        SingleBook sbook = mData.get(position);
	        holder.name.setText(sbook.bookName);
	        holder.content.setText(sbook.desc);
	        holder.stars.setStar(sbook.score);
	        holder.time.setText(sbook.publishDate);
	        return convertView;
	 }
	
	public void setLoadingStatus(boolean status) {
		mLoading = status;
	}
	
	public boolean getIsLoading() {
		return mLoading;
	}
	
	public void loadMore(){
		// Without a listener the call does nothing.
		if(mLoadMoreListener != null) {
			mLoadMoreListener.onLoadMore();
		}
	}
	
	//列表项中的控件
    class ViewHodler {
        TextView name, content;
        StarRate stars;
        TextView time;
    }

}
