/*
 * Base adapter for lists that can end in a loading row. getCount adds one extra position while
 * getIsLoading is true and records that in mLoading. getView answers that last position by calling
 * loadMore and returning the shared loading view. Subclasses draw normal rows in getViewImpl and
 * fetch more data in loadMore.
 */
package com.dangdang.ReaderHD.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dangdang.ReaderHD.R;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 新BaseAdapter，带有loading
 * 
 * mData需要手动设置！
 * 
 * 
 */

public abstract class LoadMoreAdapter<T> extends BaseAdapter{
	
	private LayoutInflater mInflater;
	private View mLoadingView = null;
	private AtomicBoolean mLoading = new AtomicBoolean(false);
	protected List<T> mData;
	protected Context mContext;
	
	public LoadMoreAdapter(Context co){
		mContext = co;
		mInflater = LayoutInflater.from(co);
		mLoadingView = mInflater.inflate(R.layout.bs_loading_item, null);
	}
	
	public LoadMoreAdapter(Context co,int ResId){
		mInflater = LayoutInflater.from(co);
		mLoadingView = LayoutInflater.from(co).inflate(ResId, null);
	}
	
	public LayoutInflater getInflater(){
		return mInflater;
	}
	
	/**
	 * Returns false here, so getCount adds the loading row only in subclasses that override this.
	 */
	public boolean getIsLoading(){
		return false;
	}
	
	public List<T> getData() {
		return mData;
	}
	
	public void setData(List<T> data){
		this.mData = data;
		this.notifyDataSetChanged();
	}
	
	/**
	 * mData must already be set through setData, since addAll is called on it.
	 */
	public void appendData(List<T> data){
		if(data != null){
			mData.addAll(data);
		}
		this.notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * getView relies on the flag set here, so getCount must run before getView for the current
	 * data. For example, 10 items while loading gives 11 rows, and position 10 is the loading row.
	 */
	@Override
	public int getCount() {
		if(mData == null){
			mLoading.set( false);
			return 0;
		}
		else if(getIsLoading()){
			mLoading.set( true);
			return mData.size()+1;
		}
		else {
			mLoading.set( false);
			return mData.size();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(position == mData.size() && mLoading.get()){
			loadMore();
			return getPendingView(parent);
		}
		else {
			return getViewImpl(position, convertView, parent);
		}
	}
	
	/**
	 * Every call returns the same inflated instance; subclasses can override this to supply
	 * another view.
	 */
	protected View getPendingView(ViewGroup parent){
		return mLoadingView;
	}
	
	public abstract View getViewImpl(int position, View convertView, ViewGroup parent);

	public abstract void loadMore();
}
