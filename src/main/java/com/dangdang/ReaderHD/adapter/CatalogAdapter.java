/*
 * Shows a book's navigation points as a list of labels, one TextView per row at a fixed 20sp. The
 * list passed in is read directly, so its current size and order decide the rows.
 */
package com.dangdang.ReaderHD.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.epubreader.bookinfo.NavigationPoint;

import java.util.ArrayList;

public class CatalogAdapter extends BaseAdapter {

	private ArrayList<NavigationPoint> navs;
	private Context context;
	private LayoutInflater inflater;

	public CatalogAdapter(Context context, ArrayList<NavigationPoint> navs) {
		this.context = context;
		this.navs = navs;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return navs.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions give null instead of throwing; getView only asks for positions
		// below getCount.
		return position < navs.size() ? navs.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_catalog, null);

		}
		// TextView.setTextSize(float) uses scaled pixels, so this is 20sp; it is applied again on
		// every bind, including recycled rows.
		float fontSize = 20f;
		TextView txtData = (TextView) convertView.findViewById(R.id.txt_bookmark_content);
		NavigationPoint currentNav = (NavigationPoint) getItem(position);
		txtData.setText(currentNav.mLabel);
		txtData.setTextSize(fontSize);
		return convertView;
	}

}
