/*
 * Shows PersonalMsg entries using one of two row layouts chosen by message type. getView reuses a
 * recycled view only when its holder's type matches the row's type; otherwise switchItemView
 * inflates the layout for that type. addData appends and removeData removes by equality, and both
 * notify the list; clear does not.
 */
package com.dangdang.ReaderHD.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.domain.PersonalMsg;

import java.util.ArrayList;
import java.util.List;

public class PersonalMsgsAdapter extends BaseAdapter {
	private List<PersonalMsg> mDataList;
	private LayoutInflater mFlater;

	public PersonalMsgsAdapter(Context context) {
		mFlater = LayoutInflater.from(context);
		mDataList = new ArrayList<PersonalMsg>();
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
		PersonalMsg pm = mDataList.get(position);
		if (null == convertView) {
			holder = switchItemView(pm.getMsgType());
			convertView = holder.convertView;
			convertView.setTag(holder);
		} else {
			ViewHolder tmpHolder = (ViewHolder)convertView.getTag();
			// Reusing a row of the other type would give the wrong layout, so a mismatched type
			// forces a new view.
			if(pm.getMsgType() == tmpHolder.msgType) {
				holder = tmpHolder;
			} else {
				holder = switchItemView(pm.getMsgType());
				convertView = holder.convertView;
				convertView.setTag(holder);
			}			
		}
		holder.msgContent.setText(pm.getMsgContent());
		return convertView;
	}

	private ViewHolder switchItemView(PersonalMsg.PMsgType msgType) {
		ViewHolder holder = null;
		// Only COMMON and DYNAMIC_MORE are handled. For any other type holder stays null, and the
		// assignment after the switch throws, so messages must carry one of these two types.
		switch (msgType) {
		case COMMON:
			holder = new ViewHolder();
			holder.convertView = mFlater.inflate(
					R.layout.hd_book_personal_msglist_item, null);
			// In the COMMON layout the inflated root is the TextView itself.
			holder.msgContent = (TextView) holder.convertView;
			break;

		case DYNAMIC_MORE:
			holder = new ViewHolder();
			holder.convertView = mFlater.inflate(
					R.layout.hd_book_personal_msglist_item1, null);
			holder.msgContent = (TextView) holder.convertView
					.findViewById(R.id.personal_msglist_item_txt);
			break;
		}
		holder.msgType = msgType;
		return holder;
	}
	
	public void addData(List<PersonalMsg> msgs) {
		if(msgs != null) {
			mDataList.addAll(msgs);
			notifyDataSetChanged();
		}		
	}
	
	public void removeData(PersonalMsg msg) {
		if(msg != null && mDataList != null) {
			// Removes only the first entry equal to msg, and notifies even when nothing matched.
			mDataList.remove(msg);
			notifyDataSetChanged();
		}
	}
	
	public PersonalMsg getData(int index) {
		// An index outside the list throws IndexOutOfBoundsException rather than returning null.
		return mDataList != null ? mDataList.get(index) : null;
	}

	public void clear() {
		// Does not notify, so the caller must refresh the list view afterwards.
		mDataList.clear();
	}

	static class ViewHolder {
		PersonalMsg.PMsgType msgType;
		View convertView;
		TextView msgContent;
	}
}
