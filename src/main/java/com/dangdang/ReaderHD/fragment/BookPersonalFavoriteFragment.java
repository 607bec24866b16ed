/*
 * Shows the user's favorites list and lets each entry be opened or removed. Creating the view
 * sends a GetFavList command. onCommandResult routes the reply by action, stores the list in mData
 * and posts MSG_WHAT_REFRESH, so the handler hands the list to the adapter. Tapping a row records
 * mSelectPosition and opens an option dialog: one choice starts BookStoreDetailActivity for that
 * entry, the other sends DeleteFavorite with its product id. A successful delete removes the entry
 * at mSelectPosition from mData and posts the same refresh, so mSelectPosition must still name the
 * deleted row when the reply arrives.
 */
package com.dangdang.ReaderHD.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.activity.BookPersonalActivity;
import com.dangdang.ReaderHD.activity.BookStoreDetailActivity;
import com.dangdang.ReaderHD.adapter.PersonalFavoritesAdapter;
import com.dangdang.ReaderHD.domain.PersonalFavorite;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.utils.DangdangConfig;

import java.util.HashMap;
import java.util.List;

public class BookPersonalFavoriteFragment extends BookPersonalActivity.BasePersonalFragment{
	private static final int MSG_WHAT_REFRESH = 0;
	private static final RequestConstant.DangDang_Method Del_Favorite = RequestConstant.DangDang_Method.DeleteFavorite;

	/**
	 * Dialog item indexes. They must follow the order of entries in the personal_favro_option
	 * array, because the dialog passes the tapped item's index as which.
	 */
	private final int OPTION_ENTER_DETAIL = 0;
	private final int OPTION_REMOVE = 1;

	private ListView mListView;

	/**
	 * Index into mData of the row last chosen. Both click listeners set it; the option handlers
	 * and the delete reply read it later.
	 */
	private int mSelectPosition;
	private AlertDialog mOptionDialog;

	private PersonalFavoritesAdapter mFavoritesAdapter;
	private List<PersonalFavorite> mData;

	final AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			mSelectPosition = position;
			showOptionDialog();
		}
	};

	final View.OnClickListener mOptionClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The option view's tag must hold the row index as an Integer, or the cast fails.
			mSelectPosition = (Integer) v.getTag();
			showOptionDialog();
		}
	};

	@Override
	public View onCreateViewImpl(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.hd_book_personal_favorites, container, false);
		initUI(view);
		getData();
		return view;
	}

	private void initUI(View view) {
		setTitle();
		mListView = (ListView) view.findViewById(R.id.personal_myfavorite_lv);
		mListView.setOnItemClickListener(mItemClickListener);
		mFavoritesAdapter = new PersonalFavoritesAdapter(getActivity(), mListView);
		mListView.setAdapter(mFavoritesAdapter);
	}

	private void setTitle() {
		setTitle(R.string.personal_myfavorite);
	}

	private void getData() {
		showLoading();
		sendCommand(RequestConstant.DangDang_Method.GetFavList);
	}

	private void showOptionDialog() {
		AlertDialog.Builder dBuilder = new AlertDialog.Builder(getActivity());
		dBuilder.setTitle(R.string.personal_option);
		int items = R.array.personal_favro_option;

		dBuilder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case OPTION_ENTER_DETAIL:
					hanaleOptionOclEnterDetail();
					break;
				case OPTION_REMOVE:
					handleOptionOclRemoveFav();
					break;
				default:
					break;
				}
			}
		});
		mOptionDialog = dBuilder.create();
		mOptionDialog.show();
	}

	protected void handleOptionOclRemoveFav() {
		// Does nothing when the list was never loaded or is empty, so no request is sent.
		if (null != mData && mData.size() > 0) {
			showLoading();
			String productId = mData.get(mSelectPosition).getProductId();
			sendCommand(Del_Favorite, productId);
		}
	}

	protected void hanaleOptionOclEnterDetail() {
		PersonalFavorite pf = mData.get(mSelectPosition);
		BookStoreDetailActivity.BookInfoObject obj = new BookStoreDetailActivity.BookInfoObject();
		// Extras for BookStoreDetailActivity: the book goes as a serialized BookInfoObject under
		// the key book_object, carrying the chosen favorite's product id and cover URL.
		HashMap<String, Object> hashMap = new HashMap<String, Object>(3);
		hashMap.put("fromModle", DangdangConfig.FromStyle.EXTERNAL);
		hashMap.put("productId", pf.getProductId());
		hashMap.put("pid", "");
		hashMap.put("cover", pf.getCoverUrl());
		obj.mHashMap = hashMap;

		Intent intent = new Intent(getActivity(), BookStoreDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("book_object", obj);
		intent.putExtras(bundle);
		getActivity().startActivity(intent);
	}

	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_WHAT_REFRESH:
				handleMsgForRefreshOrder();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Runs on the handler's thread. The list stays as it is when no list has been loaded.
	 */
	private void handleMsgForRefreshOrder() {
		if (null != mData) {
			mListView.setVisibility(View.VISIBLE);
			mFavoritesAdapter.addData(mData);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		printLog("  onPause()  ");
	}

	@Override
	public void onResume() {
		super.onResume();
		printLog("  onResume()  ");
	}

	@Override
	public void onCommandResult(Command.CommandResult result) {
		// Only a Success result whose status is true reaches the per-action handlers. Any other
		// outcome only shows a toast, and hideLoading runs on every path.
		if (result.getResultType() == Command.CommandResult.ResultType.Success) {
			Object obj = result.getResult();
			Command.ResultExpCode resultCode = result.getResultCode();
			if (resultCode.getResultStatus()) {
				switch (result.getCommand().getAction()) {
				case GetFavList:
					getFavListResultSuccess(obj);
					break;
				case DeleteFavorite:
					delFavoriteResultSuccess(obj);
					break;
				default:
					break;
				}
			} else if ("10".equals(resultCode.errorCode)) {
				// errorCode:10 按无收藏处理
				sendMsg2Toast(R.string.personal_favovite_nodata);
			} else {
				sendMsg2Toast(R.string.personal_failed);
			}
		} else {
			Command.ResultExpCode resultCode = result.getResultCode();
			if (null != resultCode) {
				sendMsg2Toast(getErrorCodeMsg(resultCode.errorCode));
			}
		}
		hideLoading();
	}

	private void delFavoriteResultSuccess(Object obj) {
		if (null != obj) {
			boolean ret = (Boolean) obj;
			if (ret) {
				// Removes the row that was chosen when the delete was sent, then redraws through
				// the handler.
				mData.remove(mSelectPosition);
				handler.sendEmptyMessage(MSG_WHAT_REFRESH);
				sendMsg2Toast(R.string.personal_delsuccess);
			} else {
				sendMsg2Toast(R.string.personal_delfailed);
			}
		}
	}

	// 解析获取收藏列表的结果
	@SuppressWarnings("unchecked")
	private void getFavListResultSuccess(Object obj) {
		if (null != obj) {
			mData = (List<PersonalFavorite>) obj;
			// An empty list posts no refresh and only shows the no-data toast.
			if (mData.size() > 0) {
				handler.sendEmptyMessage(MSG_WHAT_REFRESH);
			} else {
				sendMsg2Toast(R.string.personal_favovite_nodata);
			}
		} else {
			sendMsg2Toast(R.string.personal_failed);
		}
	}

	@Override
	public void onDestroyImpl() {
		// Teardown failures are printed instead of thrown.
		try {
			cancelCommanding();
			hideLoading();
			if (null != mData) {
				mData.clear();
			}
			mFavoritesAdapter.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
