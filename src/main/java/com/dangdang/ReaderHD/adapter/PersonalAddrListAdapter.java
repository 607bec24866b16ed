/*
 * Lists PersonalAddress entries, one text line per address taken from its toString, with a button
 * in each row. Every button shares one click listener and carries its row position as its tag.
 * addData keeps the caller's list itself rather than a copy, so later changes to that list appear
 * on the next refresh.
 */
package com.dangdang.ReaderHD.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.domain.PersonalAddress;

import java.util.List;
import java.util.Vector;

public class PersonalAddrListAdapter extends BaseAdapter {

	private List<PersonalAddress> mDataList;
	private LayoutInflater mFlater;
	private View.OnClickListener mClickListener;

	public PersonalAddrListAdapter(Context context) {
		mFlater = LayoutInflater.from(context);
		mDataList = new Vector<PersonalAddress>();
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
		printLog("  position = " + position + "   convertView = " + convertView);
		ViewHolder holder;
		if (null == convertView) {
			convertView = mFlater.inflate(
					R.layout.hd_book_personal_addresslist_item, null);
			holder = new ViewHolder();
			holder.deliverinfo = (TextView) convertView
					.findViewById(R.id.personal_addrs_deliverinfo);
			holder.deliverButton = (View) convertView
					.findViewById(R.id.personal_addrs_reightbtn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		PersonalAddress po = mDataList.get(position);
		holder.deliverinfo.setText(po.toString());
		holder.deliverButton.setOnClickListener(mClickListener);
		// The position tag lets the shared listener find which row's button was clicked by calling
		// getTag on the clicked view.
		holder.deliverButton.setTag(position);
		return convertView;
	}
	
	public void setClickListener(View.OnClickListener clickListener) {
		mClickListener = clickListener;
	}

	/**
	 * True only for the final index. When the list is empty, getCount() - 1 is -1, so no valid
	 * position matches.
	 */
	public boolean hasLastItem(int position) {
		return position == (getCount() - 1);
	}

	public void addData(List<PersonalAddress> dataList) {
		printLog("  addData.dataList= " + dataList);
		// A null list is ignored and the previous data stays shown.
		if (dataList != null) {
			this.mDataList = dataList;
			notifyDataSetChanged();
		}
	}

	public static class ViewHolder {
		View deliverButton;
		TextView deliverinfo;
	}
	
	private void printLog(String str) {
	}

}
