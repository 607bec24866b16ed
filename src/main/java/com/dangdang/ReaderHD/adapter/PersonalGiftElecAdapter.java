/*
 * Lists GiftElec entries, showing code, amount after a currency sign, name and expiry date. Each
 * row has a radio button that is visible only when the entry value passed to the constructor is
 * non-zero. setData hands the new list to mHandler, which swaps mDatas and notifies in one step.
 * Each radio carries its row position as its tag and reports to one shared checked listener.
 */
package com.dangdang.ReaderHD.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.domain.GiftElec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PersonalGiftElecAdapter extends BaseAdapter {
	private List<GiftElec> mDatas;
	private LayoutInflater mFlater;
	private CompoundButton.OnCheckedChangeListener mCheckedListener;
	private int mEntry;
	
	public PersonalGiftElecAdapter(Context context, int entry) {
		mFlater = LayoutInflater.from(context);
		mDatas = new ArrayList<GiftElec>();
		mEntry = entry;
	}

	@Override
	public int getCount() {		
		// Guards against a null mDatas by reporting zero rows.
		int count = 0;
		if(mDatas != null) {
			count = mDatas.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		// No holder is cached, so each of the five child views is looked up again on every call.
		View cacheView;
		if(convertView == null) {
			cacheView = mFlater.inflate(R.layout.hd_book_personal_giftelec_item, null);
		} else {
			cacheView = convertView;
		}
		GiftElec vo = mDatas.get(pos);
		TextView elecNum = (TextView)cacheView.findViewById(R.id.personal_giftelec_item_num_v);		
		TextView elecAmount = (TextView)cacheView.findViewById(R.id.personal_giftelec_item_amount_v);
		TextView elecName = (TextView)cacheView.findViewById(R.id.personal_giftelec_item_name_v);
		TextView elecExpireDate = (TextView)cacheView.findViewById(R.id.personal_giftelec_item_expiredate_v);
		RadioButton elecRadio = (RadioButton)cacheView.findViewById(R.id.personal_giftelec_item_radio);
		// Entry value 0 hides the radio, and any other value, including negative ones, shows it.
		if(mEntry != 0) {
			elecRadio.setVisibility(View.VISIBLE);
		} else {
			elecRadio.setVisibility(View.GONE);
		}
		elecRadio.setOnCheckedChangeListener(mCheckedListener);
		// The position tag lets the shared checked listener tell which row's radio changed.
		elecRadio.setTag(pos);
		elecNum.setText(vo.elecCode);
		elecAmount.setText("¥"+String.valueOf(vo.elecAmount));
		elecName.setText(vo.elecName);
		elecExpireDate.setText(vo.elecExpireDate);
		return cacheView;
	}

	public void setCheckChangeListener(CompoundButton.OnCheckedChangeListener l) {
		mCheckedListener = l;
	}
	
	public void setData(GiftElec... elecs) {
		if(elecs != null) {
			// Arrays.asList wraps the array as a fixed-size list. An empty argument list therefore
			// replaces the shown data with nothing.
			List<GiftElec> datas = Arrays.asList(elecs);
			setData(datas);
		}
	}	
	
	public void setData(List<GiftElec> datas) {
		if(datas != null) {
			// mDatas is replaced together with the notify, both posted through mHandler. This way they
			// run on the handler's thread even when setData is called from another thread.
			mHandler.obtainMessage(MSG_WHAT_REFRESH, datas).sendToTarget();
		}
	}
	
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_WHAT_REFRESH:
				// msg.obj is always the List<GiftElec> passed through setData, so the cast holds
				// for messages sent by this class.
				mDatas = (List<GiftElec>) msg.obj;
				notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};
	private static final int MSG_WHAT_REFRESH = 0;
}
