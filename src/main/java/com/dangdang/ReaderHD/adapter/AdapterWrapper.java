/*
 * Forwards every ListAdapter query it overrides (count, items, ids, view types, enabled state and
 * row views) to the wrapped adapter. It re-raises the wrapped adapter's change and invalidation
 * events as its own, so a list bound to the wrapper refreshes when the inner data changes.
 * Subclasses reach the inner adapter through getWrappedAdapter.
 */
package com.dangdang.ReaderHD.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * 包装另一个ListAdapter，并转发其数据变化通知
 */
public class AdapterWrapper extends BaseAdapter {
	private ListAdapter mWrapped = null;

	public AdapterWrapper(ListAdapter wrapped) {
		mWrapped = wrapped;
		// The observer is registered once, at construction; a null wrapped adapter throws a
		// NullPointerException here.
		mWrapped.registerDataSetObserver(new DataSetObserver() {

			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}

		});
	}

	public Object getItem(int position) {
		return (mWrapped.getItem(position));
	}

	public int getCount() {
		return mWrapped.getCount();
	}

	@Override
	public int getViewTypeCount() {
		return mWrapped.getViewTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		return mWrapped.getItemViewType(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return mWrapped.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		return mWrapped.isEnabled(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return mWrapped.getView(position, convertView, parent);
	}

	public long getItemId(int position) {
		return mWrapped.getItemId(position);
	}

	protected ListAdapter getWrappedAdapter() {
		return mWrapped;
	}
}
