/*
 * Renders time-limited free books as cover-and-price rows, relying on LoadingAdapter for the data,
 * inflater, loading flag and image fetching.
 */
package com.dangdang.ReaderHD.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.uiframework.StarRate;

import java.util.HashMap;

/**
 * 限时免费Adapter
 * 
 *
 */
public class LimitTimeAdapter extends LoadingAdapter {
	
	public LimitTimeAdapter(Context co,View layout){
		super(co, layout);
	}
	
	public LimitTimeAdapter(Context co,LoadMoreListener l,View layout){
		super(co,l, layout);
	}
	
	@Override
	public View getViewImpl(int position, View convertView, ViewGroup parent) {
		ViewHodler holder;
		// A recycled row is reused only while mLoading is false; otherwise a fresh row is
		// inflated.
		if (convertView != null && mLoading==false) {
			holder = (ViewHodler) convertView.getTag();
		} else { 
			 convertView = getInflater().inflate(R.layout.bs_list_item, null);
			 holder = new ViewHodler();
			 holder.coverView = (ImageView) convertView.findViewById(R.id.bs_book_cover);
			 holder.name = (TextView) convertView.findViewById(R.id.bs_book_name);
			 holder.price = (TextView) convertView.findViewById(R.id.bs_book_price);
			 holder.stars = (StarRate) convertView.findViewById(R.id.bs_item_book_stars);
			 convertView.setTag(holder);
		}
        
		HashMap<String, Object> hashMap = mData.get(position);
        // Name and rating are hidden, so these rows show only the cover and price.
        holder.name.setVisibility(View.GONE);
		holder.stars.setVisibility(View.GONE);
        holder.price.setText((String) hashMap.get("book_price"));
        
		String url = (String) hashMap.get("book_image_url");
		
		// The content description records which url the cover currently shows. When it differs
		// from this row's url, the default cover is shown, the record is cleared and an async
		// fetch is started.
		final String ctd = (String) holder.coverView.getContentDescription();
		
		if(!url.equals(ctd)){
			holder.coverView.setImageResource(R.drawable.default_cover);
			holder.coverView.setContentDescription(null);
			mResource.getImageFromAsyc(url, mDrawableL);
		}
		
		// Links the cover view to the url just requested.
		holder.coverView.setTag(url);
		return convertView;
	}
}
