/*
 * Feeds a single-choice list of areas: each row is the platform's single-choice list item showing
 * the area's name, and addData swaps in a new list and redraws.
 */
package com.dangdang.ReaderHD.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dangdang.ReaderHD.domain.Area;

import java.util.List;
import java.util.Vector;

/**
 * Rows of the province / city / district pick dialogs: one checkable row per area showing its
 * name.
 */
public class PersonalAreaListAdapter extends BaseAdapter {

	private List<Area> mDataList;
	private LayoutInflater mFlater;

	public PersonalAreaListAdapter(Activity activity) {
		mFlater = LayoutInflater.from(activity);
		// Starts empty so getCount is 0 until addData gives rows.
		mDataList = new Vector<Area>();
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
		if (null == convertView) {
			// That layout's root is a text view, which is why getView casts the row straight to
			// TextView.
			convertView = mFlater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);
		}
		((TextView) convertView).setText(mDataList.get(position).getName());
		return convertView;
	}

	public void addData(List<Area> dataList) {
		if (dataList != null) {
			// Keeps the caller's list itself, not a copy; a null list leaves the current rows.
			this.mDataList = dataList;
			notifyDataSetChanged();
		}
	}
}
