/*
 * Lists the user's delivery addresses and lets them add, edit or delete one, or pick one when
 * entered from payment. onCreateViewImpl builds the list and requests the addresses.
 * onCommandResult routes each result by its request method, and the outcomes are posted to the
 * handler, which changes mData and refreshes the adapter. Row clicks and option-button clicks
 * store mSelectPosition, and the option dialog's handlers then read it. In PAY mode the menu gains
 * a select entry, detail screens report back into mToPaperPayAddr, and selecting an address
 * returns it to the calling activity and finishes it.
 */
package com.dangdang.ReaderHD.fragment;

import android.app.Activity;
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
import com.dangdang.ReaderHD.adapter.PersonalAddrListAdapter;
import com.dangdang.ReaderHD.domain.PersonalAddress;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.utils.DROSUtility;

import java.util.List;
import java.util.Vector;

public class BookPersonalAddressListFragment extends
		BookPersonalActivity.BasePersonalFragment {

	/**
	 * PAY switches the option menu to the three-entry array and makes the add and edit screens
	 * report the saved address back through a callback.
	 */
	public enum EntryType {
		DEFAULT, // 默认
		PAY//从购买入口进入
	}

	private EntryType mType;

	private final static String KEY_ENTRY_TYPE = "entry_type";

	public BookPersonalAddressListFragment() {
		super();
	}

	public BookPersonalAddressListFragment(EntryType in) {
		super();
		mType = in;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A type set by the constructor wins; the saved value is only used when the fragment is
		// recreated through the no-argument constructor.
		if (mType == null && savedInstanceState != null) {
			mType = (EntryType) savedInstanceState.getSerializable(KEY_ENTRY_TYPE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that onCreate can restore it after recreation.
		outState.putSerializable(KEY_ENTRY_TYPE, mType);
	}
	private ListView mListView;
	private PersonalAddrListAdapter mAddrsAdapter;
	private List<PersonalAddress> mData;

	/**
	 * These are compared by identity with the action of each command result to decide which
	 * handler runs.
	 */
	final static private RequestConstant.DangDang_Method GetCustAddr = RequestConstant.DangDang_Method.GetCustAddress;
	final static private RequestConstant.DangDang_Method DelCustAddr = RequestConstant.DangDang_Method.DeleteCustAddress;
	final static private RequestConstant.DangDang_Method GetAddrInfo = RequestConstant.DangDang_Method.GetCustAddressInfo;

	/**
	 * 收货人地址详细选项
	 */
	private final static int OPTION_EDITADDR = 0;
	/**
	 * The dialog's which is the index of the tapped item, so these values must follow the item
	 * order of R.array.personal_addrs_option.
	 */
	private final static int OPTION_DELADDR = 1;
	/***
	 * 收货人地址详细选项(从购买入口进入)
	 */
	private final static int OPTION_SELECTADDR_1 = 0;
	/**
	 * Same rule for R.array.personal_addrs_option1, where the select entry comes first and shifts
	 * edit and delete down by one.
	 */
	private final static int OPTION_EDITADDR_1 = 1;
	private final static int OPTION_DELADDR_1 = 2;

	/***
	 * 付款的收货人
	 */
	private PersonalAddress mToPaperPayAddr;

	/**
	 * 正在删除的收货人地址
	 */
	private PersonalAddress mDelAddr;

	/**
	 * Message codes for the handler; the result callbacks only post these, and the list and
	 * adapter change when the handler runs them.
	 */
	private final static int MSG_WHAT_REFRESH = 0;
	private final static int MSG_WHAR_TOPAPERPAY = 1;
	private final static int MSG_WHAT_SHOWLISTVIEW = 2;
	private final static int MSG_WHAT_DELETE = 3;

	final View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.personal_footer_view:// 点击footerview
				printLog("  click = personal_footer_view ");
				handleClickForAddNewAddr();
				break;
			}
		}
	};

	/**
	 * 当前点击listview Item
	 */
	private int mSelectPosition;

	/**
	 * The footer row is added after the data rows, so its position equals mData.size() and is
	 * rejected here; with 3 addresses, position 3 is the footer and returns early.
	 */
	final AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (mData == null || position >= mData.size()) {
				return;
			}
			mSelectPosition = position;
			showOptionDialog();
		}
	};

	/***
	 * 点击每个item的option按钮
	 */
	final View.OnClickListener mListOptionClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The option button's tag must be an Integer row position, or the cast fails.
			mSelectPosition = (Integer) v.getTag();
			showOptionDialog();
		}
	};

	final Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_WHAT_REFRESH:
				handleMsgForRefreshOrder();
				break;
			case MSG_WHAT_SHOWLISTVIEW://从服务器上查询收货地址出现错误时显示listview
				showListView();
				break;
			case MSG_WHAR_TOPAPERPAY:
				// msg.obj is the address object posted by getAddrInfoResultSuccess.
				backToPaperPay((PersonalAddress) msg.obj);
				break;
			case MSG_WHAT_DELETE:
				// This message is always sent just before MSG_WHAT_REFRESH. The row is removed
				// first, so the refresh shows the list without it. It removes the address that
				// was chosen when the delete request was sent.
				mData.remove(mDelAddr);
				break;
			}
		};
	};

	private AlertDialog mOptionDialog;

	@Override
	public View onCreateViewImpl(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.hd_book_personal_addresslist,
				container, false);
		// initUI runs before getData so that the list and adapter exist when results are handled.
		initUI(view);
		getData();
		return view;
	}

	/**
	 * 初始化布局
	 * 
	 * @param container
	 */
	private void initUI(View container) {
		setTitle();
		mListView = (ListView) container
				.findViewById(R.id.personal_myaddrlist_lv);
		// The footer is inflated with no parent, and only its inner personal_footer_view gets the
		// click listener.
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.hd_book_personal_more, null);
		View footView = view.findViewById(R.id.personal_footer_view);
		// The footer is added before setAdapter, which older Android versions require for list
		// footers.
		mListView.addFooterView(view);
		footView.setOnClickListener(mClickListener);
		mListView.setOnItemClickListener(mItemClickListener);

		mAddrsAdapter = new PersonalAddrListAdapter(getActivity());
		mAddrsAdapter.setClickListener(mListOptionClickListener);
		mListView.setAdapter(mAddrsAdapter);
	}

	private void setTitle() {
		setTitle(R.string.personal_myfavoriteAddr);
	}

	private void getData() {
		showLoading();
		// The result arrives later through onCommandResult, which also hides the loading view
		// shown here.
		String parmanentid = DROSUtility.getPermanentId();
		sendCommand(GetCustAddr, parmanentid);
	}

	/**
	 * 收货人地址选项对话框
	 */
	private void showOptionDialog() {
		AlertDialog.Builder dBuilder = new AlertDialog.Builder(getActivity());
		dBuilder.setTitle(R.string.personal_option);
		// The array is chosen by entry type, so the same which value means different actions in
		// the two modes.
		dBuilder.setItems(
				isFromBuyModule() ? R.array.personal_addrs_option1
						: R.array.personal_addrs_option,
				new AlertDialog.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						printLog("   mOptionDialog.click.which  "+which);
						if (isFromBuyModule()) {
							switch (which) {
							case OPTION_SELECTADDR_1:
								hanaleOptionOclSelectAddr();
								break;
							case OPTION_EDITADDR_1:
								handleOptionOclEditAddr();
								break;
							case OPTION_DELADDR_1:
								handleOptionOclDelAddr();
								break;
							}
						} else {
							switch (which) {
							case OPTION_EDITADDR:
								handleOptionOclEditAddr();
								break;
							case OPTION_DELADDR:
								handleOptionOclDelAddr();
								break;
							}
						}
					}
				});
		mOptionDialog = dBuilder.create();
		mOptionDialog.show();
	}

	/**
	 * 选择这个收货地址，作为付款时的收货地址
	 */
	private void hanaleOptionOclSelectAddr() {
		// The chosen row becomes mToPaperPayAddr and is also the argument, so the id copy in
		// backToPaperPay copies the row onto itself.
		mToPaperPayAddr = mData.get(mSelectPosition);
		backToPaperPay(mToPaperPayAddr);
	}

	/**
	 * 选择这个收货地址，作为付款时的收货地址
	 */
	private void backToPaperPay(PersonalAddress addrIdsInfo) {
		// Area, city and province ids are copied from the given address onto mToPaperPayAddr; on
		// the MSG_WHAR_TOPAPERPAY path the fetched address info supplies them.
		mToPaperPayAddr.setAreaId(addrIdsInfo.getAreaId());
		mToPaperPayAddr.setCityId(addrIdsInfo.getCityId());
		mToPaperPayAddr.setProvinceId(addrIdsInfo.getProvinceId());
		Activity act = getActivity();
		Intent data = new Intent();
		data.putExtra("resultdatakey", mToPaperPayAddr);
		// The calling activity gets result code 10, with the address under "resultdatakey".
		act.setResult(10, data);
		act.finish();
	}

	private void handleOptionOclDelAddr() {
		showLoading();
		String permanentId = DROSUtility.getPermanentId();
		// The server id is taken now, and the same address is removed locally later, in
		// MSG_WHAT_DELETE.
		mDelAddr = mData.get(mSelectPosition);
		// Only the numeric id is sent; a successful reply makes delCustAddrResultSuccess post the
		// delete and refresh messages.
		int custAddressId = mDelAddr.getCustAddrId();
		sendCommand(DelCustAddr, permanentId, custAddressId);
	}

	private void handleOptionOclEditAddr() {
		editAddrInfo(mSelectPosition);
	}

	private void showListView() {
		mListView.setVisibility(View.VISIBLE);
	}

	/**
	 * 获取从服务器拿到的收货地址，显示在界面上
	 */
	private void handleMsgForRefreshOrder() {
		showListView();
		// The adapter is given the mData Vector itself, so rows removed by MSG_WHAT_DELETE vanish
		// on this refresh.
		mAddrsAdapter.addData(mData);// 刷新
	}

	/**
	 * 编辑收货人地址，跳转到地址详细页面
	 * 
	 * @param position
	 */
	private void editAddrInfo(int position) {
		BookPersonalAddressDetailFragment.DetailHolder holder = new BookPersonalAddressDetailFragment.DetailHolder();
		// position indexes mData directly and was checked against mData.size() on row clicks.
		holder.addr = this.mData.get(position);
		holder.type = BookPersonalAddressDetailFragment.DetailType.EDIT;
		holder.inTag = this.mType;
		if (isFromBuyModule()) {
			// In PAY mode an edited address replaces mToPaperPayAddr through this callback;
			// nothing is returned to the caller until an address is selected.
			holder.detailCallback = new BookPersonalAddressDetailFragment.AddrDetailCallback() {

				@Override
				public void callback(PersonalAddress newAddr) {
					mToPaperPayAddr = newAddr;
				}
			};
		}
		BookPersonalAddressDetailFragment f = new BookPersonalAddressDetailFragment(
				holder);
		replaceFragment(f, R.id.personal_container,
				"PersonalAddressDetail");
	}
	/**
	 * 是否是从付款入口进来的
	 * @return
	 */
	private boolean isFromBuyModule() {
		// True only for PAY; DEFAULT gives false.
		return this.mType.equals(EntryType.PAY);
	}

	/****
	 * 处理点击底部添加新地址的View的事件
	 */
	protected void handleClickForAddNewAddr() {
		// With five loaded addresses a toast is shown instead of opening the add screen; a list
		// that has not loaded counts as not full.
		if (!hasMaxAddrs()) {
			// 只有收货人地址个数没有到达5个的时候，才可以添加新地址
			BookPersonalAddressDetailFragment.DetailHolder holder = new BookPersonalAddressDetailFragment.DetailHolder();
			holder.type = BookPersonalAddressDetailFragment.DetailType.ADD;
			holder.inTag = this.mType;
			if (isFromBuyModule()) {
				holder.detailCallback = new BookPersonalAddressDetailFragment.AddrDetailCallback() {

					@Override
					public void callback(PersonalAddress newAddr) {
						mToPaperPayAddr = newAddr;
					}
				};
			}
			BookPersonalAddressDetailFragment f = new BookPersonalAddressDetailFragment(
					holder);
			replaceFragment(f, R.id.personal_container,
					"PersonalAddressDetail");
		} else {// 当前收货人地址等于5个，不可以再增加
			showToast(R.string.personal_addr_prompt1);
		}
	}

	private boolean hasMaxAddrs() {
		return mData != null && mData.size() >= 5;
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
		// The action is read once and used to route both success and failure handling.
		final RequestConstant.DangDang_Method action = result.getCommand().getAction();
		if (result.getResultType() == Command.CommandResult.ResultType.Success) {
			handleSuccessResult(result, action);
		} else {
			handleFailedResult(result, action);
		}
		// Runs after either branch, so the loading view from getData or a delete is hidden once
		// per result.
		hideLoading();
	}

	private void handleFailedResult(Command.CommandResult result, final RequestConstant.DangDang_Method action) {
		Command.ResultExpCode resultCode = result.getResultCode();
		// With no result code no toast is shown, but a failed address request still reveals the
		// list.
		if (resultCode != null) {
			sendMsg2Toast(getErrorCodeMsg(resultCode.errorCode));
		}

		if(action == GetCustAddr){
			handler.sendEmptyMessage(MSG_WHAT_SHOWLISTVIEW);
		}
	}

	private void handleSuccessResult(Command.CommandResult result, final RequestConstant.DangDang_Method action) {
		Command.ResultExpCode resultCode = result.getResultCode();
		// A true status with a non-null result is routed by action; a null result only matters for
		// the address request, which then just shows the list.
		if (resultCode.getResultStatus()) {
			Object obj = result.getResult();
			if (obj != null) {
				if (action == GetCustAddr) {
					getCustAdddrResultSuccess(obj);
				} else if (action == DelCustAddr) {
					delCustAddrResultSuccess(obj);
				} else if (action == GetAddrInfo) {
					getAddrInfoResultSuccess(obj);
				}
			} else if (action == GetCustAddr) {
				getCustAdddrResultFailed();
			}
		} else {// command.resultcode.false
			if (action == GetCustAddr) {
				getCustAdddrResultFailed();
			}
			errorCodePrompt(resultCode);
		}
	}

	private void getCustAdddrResultFailed() {
		handler.sendEmptyMessage(MSG_WHAT_SHOWLISTVIEW);
	}

	private void errorCodePrompt(Command.ResultExpCode resultCode) {
		// Only code "3" gets the address-specific message; every other code, including "1" and
		// "200", shows the general prompt.
		if ("1".equals(resultCode.errorCode)) {
			sendMsg2Toast(R.string.personal_prompt_0);
		} else if ("3".equals(resultCode.errorCode)) {
			sendMsg2Toast(R.string.personal_addr_prompt0);
		} else if ("200".equals(resultCode.errorCode)) {
			sendMsg2Toast(R.string.personal_prompt_0);
		} else {
			sendMsg2Toast(R.string.personal_prompt_0);
		}
	}

	private void getAddrInfoResultSuccess(Object obj) {
		Message msg = handler.obtainMessage(MSG_WHAR_TOPAPERPAY);
		msg.obj = obj;
		handler.sendMessage(msg);
	}

	private void delCustAddrResultSuccess(Object obj) {
		// The result must be a Boolean; on true the delete message is posted before the refresh,
		// so the handler runs them in that order.
		boolean success = (Boolean) obj;
		if (success) {
			handler.sendEmptyMessage(MSG_WHAT_DELETE);
			handler.sendEmptyMessage(MSG_WHAT_REFRESH);// 刷新
			sendMsg2Toast(R.string.personal_delsuccess);
		} else {
			sendMsg2Toast(R.string.personal_delfailed);
		}
	}

	private void getCustAdddrResultSuccess(Object obj) {
		// Copying into a new Vector gives the fragment its own list, so later removals and clears
		// do not change the result's list.
		mData = new Vector<PersonalAddress>((List<PersonalAddress>) obj);
		handler.sendEmptyMessage(MSG_WHAT_REFRESH);// 刷新
	}

	@Override
	public void onDestroyImpl() {
		try {
			// Clears the list, cancels pending commands and hides the loading view; any exception
			// is printed so teardown goes on.
			if (mData != null) {
				mData.clear();
			}
			cancelCommanding();
			hideLoading();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
