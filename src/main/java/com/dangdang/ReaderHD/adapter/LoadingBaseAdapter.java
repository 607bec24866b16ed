package com.dangdang.ReaderHD.adapter;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Load-more adapter over book-store rows, each row a HashMap of its fields.
 */
public abstract class LoadingBaseAdapter extends LoadMoreAdapter<HashMap<String, Object>> {

	public LoadingBaseAdapter(Context context) {
		super(context);
	}

	/**
	 * Empties the adapter. mData may be the caller's own list (see setData), so it is replaced by a
	 * new list rather than cleared.
	 */
	public void clearData() {
		mData = new ArrayList<HashMap<String, Object>>();
		notifyDataSetChanged();
	}
}
