/*
 * Builds a screen frame as a RelativeLayout: a search/title bar from bs_title_bg on top, caller
 * content below it, and for some TabStyle values a separate title bar and a full-size progress
 * layer. The init overloads do the stacking. initView calls initBarView to bind the bar's widgets
 * and then adjusts the left button for the style. All button clicks go to the hosting
 * BaseActivity, so the Context passed in must be a BaseActivity. Text typed in the search field is
 * copied into BaseActivity.mKeyGlobal on every change, and Enter in the field clicks the search
 * button.
 */
package com.dangdang.ReaderHD.uiframework;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dangdang.ReaderHD.BaseActivity;
import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.utils.DRUiUtility;

public class BSSearcBgLayout extends RelativeLayout {
	protected EditText mSearchEdit;
	protected ImageView mSearch;
	protected RelativeLayout mLayout;
	protected ImageView mLeftClick;
	/**
	 * Margins and heights in this group are density-independent units, multiplied by
	 * DRUiUtility.getDensity() where used. For example, -12 at density 1.5 gives a -18 px top
	 * margin, which pulls the content up over the bar's lower edge.
	 */
	protected int mMarginTop = -12;
	protected int mExternalMarginTop = -18;
	protected int mTopTitleBarHeight = 44;
	/**
	 * Passed straight to LayoutParams as pixels, unlike the fields above, so the bar is 68 px high
	 * at every density.
	 */
	protected int mBackHeight = 68;
	protected ImageView mBookTypeClick;
	protected ImageView mOtherType;
	protected TextView mCenterText;
	
	public BSSearcBgLayout(Context context,int resid, BaseActivity.TabStyle type) {
		super(context);
		init(context, resid, type);
	}
	
	public BSSearcBgLayout(Context context,ViewGroup viewgroup, BaseActivity.TabStyle type) {
		super(context);
		init(context, viewgroup, type);
	}

	/**
	 * Inflates the content layout resid and stacks it under the bar. Children are added in order
	 * (bar, content, progress layer), and RelativeLayout draws later children on top. So the
	 * negatively margined content overlaps the bar, and the progress layer covers both.
	 */
	protected void init(Context context, int resid, BaseActivity.TabStyle type) {// 初始化ui
		View tabbar;
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Only the two EXTERNAL styles take this branch, which hides the three main navigation
		// buttons of the title bar.
		if (type == BaseActivity.TabStyle.EXTERNAL_BACK || type == BaseActivity.TabStyle.EXTERNAL_BACK_DETAIL) {
			View titlebar = inflater.inflate(R.layout.title_bar, null);
			titlebar.findViewById(R.id.main_button_bookshelf).setVisibility(View.GONE);
			titlebar.findViewById(R.id.main_button_bookstore).setVisibility(View.GONE);
			titlebar.findViewById(R.id.main_button_person).setVisibility(View.GONE);
			
			// Only EXTERNAL_BACK attaches the title bar, 44 units high (66 px at density 1.5).
			// EXTERNAL_BACK_DETAIL inflates it but never adds it.
			if(type == BaseActivity.TabStyle.EXTERNAL_BACK){
				RelativeLayout.LayoutParams titlebarlp = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, (int)(mTopTitleBarHeight*DRUiUtility.getDensity()));
				titlebarlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				addView(titlebar, titlebarlp);
			}
			
			tabbar = inflater.inflate(R.layout.bs_title_bg, null);
			RelativeLayout.LayoutParams tabbarlp = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, mBackHeight);
			// The bar is anchored below the view with id title_bar_top rather than to the parent
			// top, because a title bar may sit above it.
			tabbarlp.addRule(RelativeLayout.BELOW, R.id.title_bar_top);
			initView(context, tabbar, type);
			addView(tabbar, tabbarlp);
			
			View contentView = inflater.inflate(resid, null);
			RelativeLayout.LayoutParams contentlp = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			// Uses the larger -18 unit overlap: -36 px at density 2.0.
			contentlp.topMargin = (int)(mExternalMarginTop*DRUiUtility.getDensity());
			contentlp.addRule(RelativeLayout.BELOW, R.id.bs_title_bg);
			addView(contentView, contentlp);
			
			View progressFrameLayout = inflater
					.inflate(R.layout.book_store_whole_progress_loading, null);
			RelativeLayout.LayoutParams tabFramelp = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			// The progress layer starts below title_bar_top, so whatever is above that view stays
			// uncovered.
			tabFramelp.addRule(RelativeLayout.BELOW, R.id.title_bar_top);

			addView(progressFrameLayout, tabFramelp);
		} else {

			// Every other style has no title bar, so the bar is pinned to the parent top.
			tabbar = inflater.inflate(R.layout.bs_title_bg, null);
			RelativeLayout.LayoutParams tabbarlp = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, mBackHeight);
			tabbarlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			initView(context, tabbar, type);
			addView(tabbar, tabbarlp);
			View contentView = inflater.inflate(resid, null);
			RelativeLayout.LayoutParams contentlp = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			contentlp.topMargin = (int)(mMarginTop * DRUiUtility.getDensity());
			contentlp.addRule(RelativeLayout.BELOW, R.id.bs_title_bg);
			addView(contentView, contentlp);
			
			// Only EXTERNAL_BACK_BOTTOM gets the progress layer here, and it covers the whole
			// frame including the bar.
			if (type == BaseActivity.TabStyle.EXTERNAL_BACK_BOTTOM) {
				View progressFrameLayout = inflater
						.inflate(R.layout.book_store_whole_progress_loading, null);
				RelativeLayout.LayoutParams tabFramelp = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				tabFramelp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

				addView(progressFrameLayout, tabFramelp);
			}
			
		}
	}
	
	/**
	 * Same bar setup as the resid overload, but the caller's ready-made ViewGroup becomes the
	 * content, and no progress layer or title bar is added.
	 */
	protected void init(Context context, ViewGroup viewgroup, BaseActivity.TabStyle type){
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View tabbar = inflater.inflate(R.layout.bs_title_bg, null);
		RelativeLayout.LayoutParams tabbarlp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, mBackHeight);
		tabbarlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		initView(context, tabbar, type);
		addView(tabbar, tabbarlp);
		RelativeLayout.LayoutParams contentlp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		contentlp.addRule(RelativeLayout.BELOW, R.id.bs_title_bg);
		contentlp.topMargin = (int)(mMarginTop * DRUiUtility.getDensity());
		addView(viewgroup, contentlp);
	}
	
	/**
	 * Binds the widgets by id inside tabbar, which must be an inflated bs_title_bg, and attaches
	 * the Enter-key listener and text watcher to the search field. Every field set here is used
	 * later without null checks.
	 */
	protected void initBarView(View  tabbar){
		mLayout = (RelativeLayout) tabbar.findViewById(R.id.layout_action_bar_search);
		mSearch = (ImageView) tabbar.findViewById(R.id.btn_action_bar_search);
		mSearchEdit = (EditText) tabbar.findViewById(R.id.edit_action_bar_search);
		mSearchEdit.setOnKeyListener(mOnKeyListener);
		mSearchEdit.addTextChangedListener(mSearchWatcher);
		mLeftClick = (ImageView) tabbar.findViewById(R.id.btn_action_bar_back);

		mBookTypeClick = (ImageView)tabbar.findViewById(R.id.btn_type_action_bar_img);
		mOtherType = (ImageView)tabbar.findViewById(R.id.other_search_type);
		
		TextView tv = (TextView) tabbar.findViewById(R.id.hide_soft_input_text);
		// Gives initial focus to this text view, so the search field does not hold focus when the
		// screen opens.
		tv.requestFocus();
		mCenterText = (TextView) tabbar.findViewById(R.id.center_texttip);
		
		mBookTypeClick.setClickable(true);
		mLeftClick.setClickable(true);
		mOtherType.setClickable(true);
	
	}
	
	/**
	 * Must run before the bar is added, because the constructors depend on it to set up every
	 * field. The left button's tag is the only per-style marker a shared click listener can read
	 * from the view.
	 */
	protected void initView(Context context,View  tabbar,BaseActivity.TabStyle type ){
		initBarView(tabbar);
		
		switch (type) {
			case REFRESH_SEARCH:
				mLeftClick.setTag("Refresh");
				mLeftClick.setImageDrawable(context.getResources().getDrawable(R.drawable.bookstore_refresh_button_selected));
				break;
			case SEARCH:
				// INVISIBLE, not GONE, so the button still takes up its space and the bar layout
				// does not shift.
				mLeftClick.setVisibility(View.INVISIBLE);
				break;
			case BACK_SEARCH:
				mLeftClick.setTag("Back");
				mLeftClick.setImageDrawable(context.getResources().getDrawable(R.drawable.bookstore_back_button_selected));
				break;
			// The three back styles swap the search box for a centered text tip. A style with no
			// case, such as EXTERNAL_BACK_BOTTOM, keeps the layout's defaults.
			case BACK:
			case EXTERNAL_BACK:
			case EXTERNAL_BACK_DETAIL:
				mLeftClick.setTag("Back");
				mLeftClick.setImageDrawable(context.getResources().getDrawable(R.drawable.bookstore_back_button_selected));
				mLayout.setVisibility(View.GONE);
				mCenterText.setVisibility(View.VISIBLE);

				break;
			case CATEGORY_SEARCH:
				mLeftClick.setTag("Category");
				mLeftClick.setImageDrawable(context.getResources().getDrawable(R.drawable.category_button_selector));
				break;
			default:
				break;
		}
		
		// This cast throws ClassCastException if the Context is not a BaseActivity.
		mLeftClick.setOnClickListener((BaseActivity)context);
		mBookTypeClick.setOnClickListener((BaseActivity)context);
		mOtherType.setOnClickListener((BaseActivity)context);
		mSearch.setOnClickListener((BaseActivity)context);
	}
	
	/**
	 * Consumes both the down and up events of Enter, so the field never handles that key itself.
	 * It clicks the search button only on the down event, so one key press starts exactly one
	 * search.
	 */
	private OnKeyListener mOnKeyListener = new OnKeyListener() {
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if ((keyCode == KeyEvent.KEYCODE_ENTER)) {// enter键出发
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					mSearch.performClick();
				}
				return true;
			}
			return false;
		}
	};
	
	/**
	 * Only afterTextChanged does work: it copies the whole field text into a static on
	 * BaseActivity, so the latest query is available outside this view.
	 */
	private TextWatcher mSearchWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		@Override
		public void afterTextChanged(Editable s) {
			BaseActivity.mKeyGlobal = mSearchEdit.getText().toString();
		}
	};
	
	/**
	 * Returns an empty string instead of null when the field has no Editable.
	 */
	public String getSearchEditText(){
		return mSearchEdit.getText() == null ? "" : mSearchEdit.getText().toString();
	}
	
	public void setSearchEditText(String str){
		mSearchEdit.setText(str);
	}
	
	public void setSearchEditHint(int id){
		mSearchEdit.setHint(id);
	}
	
	public void clearEditTextFocus(){
		mSearchEdit.clearFocus();
	}
}
