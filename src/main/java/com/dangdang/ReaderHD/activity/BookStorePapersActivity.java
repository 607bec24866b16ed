/*
 * Shows a paper-book store page as horizontal lists: banner, editor picks, new priority titles,
 * and one shared list that shows either "attention" (unique) books or personalised "like" picks.
 * getBookMultiUrl asks for all sections in one multi-action query, and parseContent splits the
 * JSON result and sends each section string to its own parse method. Command results come back
 * through onCommandResult, and token-change broadcasts trigger new requests for the shared list.
 * Loading indicators are delegated to the hosting BookStorePapersGroupActivity, so this activity
 * only works inside that parent.
 */
package com.dangdang.ReaderHD.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.dangdang.ReaderHD.BaseActivity;
import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.adapter.LoadingAdapter;
import com.dangdang.ReaderHD.domain.BookStoreListModule;
import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.uiframework.HorizontialListView;
import com.dangdang.ReaderHD.umeng.UmengStatistics;
import com.dangdang.ReaderHD.utils.AccountManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BookStorePapersActivity extends BookStoreHomeActivity {
	
	private final String TAG = "BookStoreHomeActivity";
	
	/**
	 * Each HorizontialListView is paired with the LoadingAdapter below it; the attention pair is
	 * shared by the Attention and Like sections.
	 */
	private HorizontialListView mSaleListview;
	private  LoadingAdapter mSaleAdapter;
	
	private HorizontialListView mNewPaperListview;
	private LoadingAdapter mNewPaperAdapter;
	
	private HorizontialListView mAttentionListview;
	private LoadingAdapter mAttentionAdapter;
	
	/**
	 * Stays null until initReceiver runs; onDestroyImpl unregisters only when it is non-null, so
	 * destroy is harmless if registration never happened.
	 */
	private TokenChangedReceiver mTokenChangedReceiver = null;
	
	/**
	 * store: action of token change
	 */
	public static final String ACTION_CHANGE_NEW_TOKEN = "com.dd.ReaderHD_change_new_token";
	public static final String ACTION_CHANGE_DEL_TOKEN = "com.dd.ReaderHD_change_del_token";
	
	@Override
	protected void onCreateImpl(Bundle arg0) {
		
		// Loading is shown before super.initData starts the request, so the indicator is visible
		// while the request runs.
		createBSTileBar(R.layout.hd_book_store_papers, BaseActivity.TabStyle.REFRESH_SEARCH);
		showLoading();
		super.initData();
	}
	
	
	@Override
	public void onCommandResult(Command.CommandResult result) {
		RequestConstant.DangDang_Method action = result.getCommand().getAction();
		// Guessulike and HomeUniqueBookList results are passed on as raw strings without checking
		// the result type. Every other action is handled by the tag check below.
		if (action == Guessulike) {
			String muResult = (String)result.getResult();
			sendMsgSuc(muResult);
		} else if(action == HomeUniqueBookList) {
			String muResult = (String)result.getResult();
			sendMsgAttentionSuc(muResult);
		} else {
			Object[] params = result.getCommand().getParameters();
			// Only commands whose last parameter is "tag_book_load" are processed further; any
			// other such command is reported as a failure.
			if (!((String)params[params.length - 1]).equals("tag_book_load")) {
				sendMsgFailed();
			} else {
				if (result.getResultType() != Command.CommandResult.ResultType.Success) {
					sendMsgFailed();
				} else if(action == MultiActionOfGetArticles)  {
					String muResult = (String)result.getResult();
					try {
						JSONObject jsObject_result = new JSONObject(muResult);
						sendMsgSuc(jsObject_result);
					} catch (Exception e) {
						sendMsgFailed();
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	@Override
	protected void onDestroyImpl() {
		
		if (mTokenChangedReceiver != null) {
			unregisterReceiver(mTokenChangedReceiver);
			mTokenChangedReceiver=null;
		}
		
		// Adapter data is cleared and the references dropped, so the lists hold no items once the
		// activity is gone.
		if (mSaleAdapter != null) {
			mSaleAdapter.clearData();
			mSaleAdapter=null;
		}
		if(mNewPaperAdapter != null) {
			mNewPaperAdapter.clearData();
			mNewPaperAdapter=null;
		}
		if(mAttentionAdapter != null) {
			mAttentionAdapter.clearData();
			mAttentionAdapter=null;
		}
		
		super.onDestroyImpl();
	}

	@Override
	public void onPause() {
		super.onPause();
		UmengStatistics.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		UmengStatistics.onResume(this);
	}
	
	@Override
	public void showLoading() {
		// The cast throws ClassCastException if the parent is any other activity.
		BookStorePapersGroupActivity groupAct = (BookStorePapersGroupActivity)getParentActivity();
		groupAct.showLoading();
	}

	@Override
	public void hideLoading() {
		BookStorePapersGroupActivity groupAct = (BookStorePapersGroupActivity)getParentActivity();
		groupAct.hideLoading();
	}
	@Override
	public String getBookMultiUrl() {
		
		// Each section is written as a name, then the encoded "<<<", then "key,,value" pairs
		// joined by ";;". For example, with mPageIndex 2 this part becomes
		// "@@@Attention%3C%3C%3Caction,,uniqueBookList;;deviceType,,androidpad;;pageNum,,2;;pageSize,,"
		// followed by PAGE_SIZE.
		String last = "@@@Attention"+URLEncoder.encode("<<<")
				+ "action,,uniqueBookList;;"
				+ "deviceType,,androidpad"
				+ ";;pageNum,,"+(mPageIndex)
				+ ";;pageSize,,"+PAGE_SIZE;
		// Sections are separated by "@@@" after the leading "&field=". The Banner block asks for
		// JSON and has no paging, while the other sections share the same page index and size.
		return "&field=Banner" + URLEncoder.encode("<<<")
				+ "action,,block;;"
				+ "returnType,,json;;"
				+ "code,,iPadV2_bookADbanner"
				+ "@@@EditorRecommend" + URLEncoder.encode("<<<")
				+ "action,,editorRecommend;;"
				+ "deviceType,,androidpad"
				+ ";;pageNum,,"+(mPageIndex)
				+ ";;pageSize,,"+PAGE_SIZE
				+ "@@@NewPriority" + URLEncoder.encode("<<<")
				+ "action,,newPriority;;"
				+ "deviceType,,androidpad"
				+ ";;pageNum,,"+(mPageIndex)
				+ ";;pageSize,,"+PAGE_SIZE
				+ last;
	}

	@Override
	protected void parseContent(JSONObject object) {
		
		if (object == null) {
			LogM.e(TAG, "parseContent object==null");
		} else {
			JSONObject result = object.optJSONObject("result");
			if (result == null) {
				LogM.e(TAG, "parseContent result==null");
			} else {
				String bannerstr = null;
				try {
					// A missing key makes getString throw JSONException, so the section string
					// stays null and the matching parse method receives null.
					bannerstr = result.getString("Banner");
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				parseBanner(bannerstr);
				
				String editorRecommend = null;
				try {
					editorRecommend = result.getString("EditorRecommend");
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				parsesEditorRecommenddList(editorRecommend);
				String newPriority = null;
				try {
					newPriority = result.getString("NewPriority");
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				parsesNewPriorityList(newPriority);
				
				String attention = null;
				try {
					attention = result.getString("Attention");
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				
				// Attention is parsed before Like, and both fill the same list. When both keys are
				// present, the Like data replaces the Attention data.
				parsesAttentionList(attention);
				//like
				String like = null;
				try {
					like = result.getString("Like");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				parsesLikeList(like);
			}
		}
	}
	@Override
	public void parsesAttentionList(String attention) {
		if (attention != null) {
			// The title image shows which of the two sections currently fills the shared list.
			ImageView image = (ImageView)findViewById(R.id.image_title);
			image.setImageDrawable(getResources().getDrawable(R.drawable.bs_bookmark_style_attention));
			if (mAttentionListview == null) {
				mAttentionListview = (HorizontialListView)findViewById(R.id.bs_paper_home_guesslist);
			}
			if (mAttentionAdapter == null) {
				mAttentionAdapter = new LoadingAdapter(this, this, mAttentionListview);
			}
			// Clearing first means each parse replaces the list contents instead of adding to
			// them.
			mAttentionAdapter.clearData();
			BookStoreListModule bSHomeHList = new BookStoreListModule();
			bSHomeHList.parsesList(attention, mAttentionAdapter);
			mAttentionListview.setAdapter(mAttentionAdapter);
			mAttentionListview.setOnItemClickListener(mOnItemClickListener);
		}
	}
	
	@Override
	public void parsesLikeList(String attention) {
		if (attention != null) {
			ImageView image = (ImageView)findViewById(R.id.image_title);
			image.setImageDrawable(getResources().getDrawable(R.drawable.bs_bookmark_style_recommed));
			if (mAttentionListview == null) {
				mAttentionListview = (HorizontialListView)findViewById(R.id.bs_paper_home_guesslist);
			}
			if (mAttentionAdapter == null) {
				mAttentionAdapter = new LoadingAdapter(this, this, mAttentionListview);
			}
			mAttentionAdapter.clearData();
			BookStoreListModule bSHomeHList = new BookStoreListModule();
			// If the like data can't be parsed into the adapter, a HomeUniqueBookList request is
			// sent so the shared list can be filled with attention books instead. The adapter is
			// attached only on success.
			boolean suc = bSHomeHList.parsesGuessYLikeList(attention, mAttentionAdapter);
			if(suc==false){
				sendCommand(HomeUniqueBookList, mPageIndex,  mPageCount);
			}else{
				mAttentionListview.setAdapter(mAttentionAdapter);
				mAttentionListview.setOnItemClickListener(mOnItemClickListener);	
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	protected void parsesEditorRecommenddList(String editorRecommend) {
		// The list is built only on the first call, when the view is still null. Later calls are
		// ignored, so this section never refreshes.
		if (mSaleListview == null) {
			mSaleListview = (HorizontialListView)findViewById(R.id.bs_home_sale_list);
			mSaleAdapter = new LoadingAdapter(this, this, mSaleListview);
			BookStoreListModule bSHomeHList = new BookStoreListModule();
			bSHomeHList.parsesList(editorRecommend, mSaleAdapter);
			mSaleListview.setAdapter(mSaleAdapter);
			mSaleListview.setOnItemClickListener(mOnItemClickListener);
		}
	}
	
	protected void parsesNewPriorityList(String newPriority) {
		if (mNewPaperListview == null) {
			mNewPaperListview = (HorizontialListView)findViewById(R.id.bs_home_newbook_list);
			mNewPaperAdapter = new LoadingAdapter(this, this, mNewPaperListview);
			BookStoreListModule bSHomeHList = new BookStoreListModule();
			bSHomeHList.parsesList(newPriority, mNewPaperAdapter);
			mNewPaperListview.setAdapter(mNewPaperAdapter);
			mNewPaperListview.setOnItemClickListener(mOnItemClickListener);
		}
	}
	
	protected AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// One listener serves all three lists and tells them apart by view id.
			switch (parent.getId()) {
			
			case R.id.bs_home_sale_list:
			case R.id.bs_home_newbook_list:
			case R.id.bs_paper_home_guesslist:
			{
				LoadingAdapter apter = (LoadingAdapter)parent.getAdapter();
				// The size check skips clicks on positions beyond the loaded data, such as a
				// loading footer.
				if (apter.getData().size() > position) {
					ArrayList<HashMap<String, Object>> listMap = (ArrayList<HashMap<String, Object>>) apter.getData();
					HashMap<String, Object> hashMap = listMap.get(position);
					// Item maps are expected to hold String values under these keys; a missing key
					// passes null on to the detail screen.
					String pId = (String) hashMap.get("book_productId");
					String cover = (String) hashMap.get("book_image_url");
					startProductDetail(pId,cover);
				}
			}
				break;
			default:
				break;
			}
		}
	};

	private void startProductDetail(String pId, String cover) {
		BookStoreDetailActivity.BookInfoObject obj = new BookStoreDetailActivity.BookInfoObject();
		// The map is keyed "pid" and "cover" and travels inside a serializable BookInfoObject
		// under "book_object".
		HashMap<String, Object> hashMap = new HashMap<String, Object>(3);
		hashMap.put("pid", pId);
		hashMap.put("cover", cover);
		
		obj.mHashMap = hashMap;
		
		Intent intent = new Intent(this, BookStoreDetailActivity.class);
		Bundle  bundle = new Bundle();
		bundle.putSerializable("book_object", obj);
		intent.putExtras(bundle);
		nextActivity(intent);
	}
	
	protected boolean loginRegister() {
		AccountManager amager = new AccountManager(this);
		// The user counts as logged in only when the token is reported valid and is also non-null.
		return amager.checkTokenValid() && amager.getToken() != null;
	}
	
	protected void initReceiver() {
		mTokenChangedReceiver = new TokenChangedReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_CHANGE_NEW_TOKEN);
		filter.addAction(ACTION_CHANGE_DEL_TOKEN);
		// Must be matched by the unregister in onDestroyImpl.
		registerReceiver(mTokenChangedReceiver, filter);	
		
	}
	
	private class TokenChangedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A new token asks for personalised guesses. A deleted token falls back to the unique
			// book list.
			if(ACTION_CHANGE_NEW_TOKEN.equals(action)){
				sendCommand(Guessulike, mPageIndex,  mPageCount);
			}else if(ACTION_CHANGE_DEL_TOKEN.equals(action)){
				sendCommand(HomeUniqueBookList, mPageIndex,  mPageCount);
			}
		}
		
	}

	@Override
	public void onCommandResultForBefore(Command.CommandResult result) {
		// Early results go through the same handling as normal results.
		onCommandResult(result);
	}
}
