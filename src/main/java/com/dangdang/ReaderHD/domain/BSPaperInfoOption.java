/*
 * Sets up the paper-book form of the book detail panel. It looks up the one-key, try-read, buy and
 * tip views in the hosting Activity, hides the buy button, and sets images, tip text and
 * clickability from the stock state. The Context passed in must be an Activity, because every view
 * lookup casts it. init runs from the constructor right after the superclass constructor has run.
 */
package com.dangdang.ReaderHD.domain;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.utils.DangdangConfig;

public class BSPaperInfoOption extends BSEBookDetailOption {
	public BSPaperInfoOption(Context context, boolean hasProduct, int presale, String productID,DangdangConfig.FromStyle style) {
		super(context, productID,style);
		init(hasProduct, presale);
	}

	protected void init(boolean hasProduct, int presale) {
		mOneKeyButton = (ImageView)((Activity) mContext).findViewById(R.id.one_key_buy);
		mOneKeyButton.setVisibility(View.VISIBLE);
		// The button is tagged with 2 and given the inherited mClickListener; whether it can be
		// clicked is decided below by the stock branch.
		mOneKeyButton.setTag(Integer.valueOf(2));
		mOneKeyButton.setOnClickListener(mClickListener);
		mTryReadButton = (ImageView)((Activity) mContext).findViewById(R.id.tip_button);
		mTryReadButton.setVisibility(View.VISIBLE);
		// The try-read view only shows a stock image here and does not respond to taps.
		mTryReadButton.setClickable(false);

		mBuyButton = (ImageView)((Activity) mContext).findViewById(R.id.buy_button);
		mBuyButton.setVisibility(View.GONE);

		mTipText = (TextView)((Activity) mContext).findViewById(R.id.tip_text);
		mTipText.setVisibility(View.VISIBLE);

		if (hasProduct) {
			mTipText.setText(mContext.getString(R.string.bs_detail_paper_have));
			mOneKeyButton.setClickable(true);
			
			mOneKeyButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.add_to_cart_paper_btn));
			mTryReadButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.in_stock_));
		} else {
			mTryReadButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.book_without_icon));
			mTipText.setText(mContext.getString(R.string.bs_detail_paper_no));
			mOneKeyButton.setClickable(false);
			mOneKeyButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.add_to_cart_n_btn));
		}

		// Presale overrides the stock branch. Even when hasProduct is true, the out-of-stock image
		// and text are shown and the one-key button is hidden, not just disabled.
		if (presale == 1) {
			mTryReadButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.book_without_icon));
			mTipText.setText(mContext.getString(R.string.bs_detail_paper_no));
			mOneKeyButton.setVisibility(View.GONE);
		}
	}
}
