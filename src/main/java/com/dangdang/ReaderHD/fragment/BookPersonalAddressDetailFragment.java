/*
 * Lets the user add a new delivery address or edit an existing one by choosing a province, city
 * and area from server-supplied lists and filling in the street, postcode, recipient and phone
 * fields. The constructor's DetailHolder decides ADD or EDIT mode, and in EDIT mode initUI
 * pre-fills the form and marks all three levels as chosen. Each chooser button stores the level in
 * mLevel and requests the children of a parent id. The reply is stored in that level's list and
 * shown in a single-choice dialog whose pick resets the lower levels. Submit runs CheckHandler's
 * checks, sends an add or modify command, and onCommandResult routes each reply, with UI steps
 * posted through handler.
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
import android.widget.EditText;
import android.widget.ListView;

import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.activity.BookPersonalActivity;
import com.dangdang.ReaderHD.adapter.PersonalAreaListAdapter;
import com.dangdang.ReaderHD.domain.Area;
import com.dangdang.ReaderHD.domain.PersonalAddress;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.utils.DROSUtility;
import com.dangdang.ReaderHD.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookPersonalAddressDetailFragment extends
												BookPersonalActivity.BasePersonalFragment {
	/**
	 * Sent as the country id on submit and used as the parent id when the province list is
	 * requested, so the province dialog shows this id's children.
	 */
	private static final int defaultCountryId = 9000;
	// Method
	private static final RequestConstant.DangDang_Method GetAddrList = RequestConstant.DangDang_Method.GetAddressList;
	/**
	 * These method constants, with GetAddrList above, are compared by identity in onCommandResult
	 * and errorCodePrompt to route each reply to its handler.
	 */
	private static final RequestConstant.DangDang_Method GetAddrInfo = RequestConstant.DangDang_Method.GetCustAddressInfo;
	private static final RequestConstant.DangDang_Method AddCustAddr = RequestConstant.DangDang_Method.AddCustAddress;
	private static final RequestConstant.DangDang_Method ModifyCustAddr = RequestConstant.DangDang_Method.ModifyCustAddress;

	// MSG
	private static final int MSG_WHAT_SHOWAREAS = 0;
	/**
	 * What codes for handler: SHOWAREAS opens the dialog for mLevel, 2ADDRLIST leaves the screen
	 * after a successful add or modify, and REFRESHDATA re-runs setData.
	 */
	private static final int MSG_WHAT_2ADDRLIST = 1;
	private static final int MSG_WHAT_REFRESHDATA = 2;

	/**
	 * The province, city and area fields only display names; the ids sent on submit come from the
	 * mCurrent*Id fields.
	 */
	private EditText mDeliverProvince;
	private EditText mDeliverCity;
	private EditText mDeliverArea;
	private EditText mDeliverStreetAddr;
	private EditText mDeliverPostCode;
	private EditText mDeliverPerson;
	private EditText mDeliverMobile;
	private EditText mDeliverTel;

	/**
	 * Chooser buttons; the city and area ones refuse with a toast until the level above is flagged
	 * as selected in mCheckHandler.
	 */
	private View mModifyProvince;
	private View mModifyCity;
	private View mModifyArea;
	private View mSubmit;

	/**
	 * The last dialog built for each level, kept so listDialogClickListener can tick the chosen
	 * row.
	 */
	private AlertDialog mDialogProvince;
	private AlertDialog mDialogCity;
	private AlertDialog mDialogArea;

	/**
	 * Ids of the chosen levels, with -1 meaning none; when the area id is -1 at submit, the city
	 * id is sent as the region id, so city 1234 with no area gives regionId 1234.
	 */
	private int mCurrentProvinceId = -1;
	private int mCurrentCityId = -1;
	private int mCurrentAreaId = -1;

	/**
	 * Level of the latest chooser click; it decides which list a GetAddressList reply is stored
	 * in, which dialog opens and which branch a dialog pick takes.
	 */
	private AreaLevel mLevel = AreaLevel.PROVINCE;

	/**
	 * Each list is replaced by the server reply for its level, and dialog row positions index
	 * straight into it.
	 */
	private List<Area> mProvinceList = new ArrayList<Area>();
	private List<Area> mCityList = new ArrayList<Area>();
	private List<Area> mAreaList = new ArrayList<Area>();

	/**
	 * mAddrInfo is the address being edited and is set only in EDIT mode; mNewAddrInfo starts as
	 * the same object and is replaced on submit by a copy of the form, which is what a PAY caller
	 * receives.
	 */
	private PersonalAddress mAddrInfo;
	private PersonalAddress mNewAddrInfo;

	private PersonalAreaListAdapter mAreaListAdapter;
	/**
	 * Stays null when the constructor gets a null holder, in which case neither the ADD nor the
	 * EDIT branches run.
	 */
	private DetailType mType;
	/**
	 * 其中香港，台湾，澳门都属于省级
	 */

	private final int ID_MACAO = 173;
	/**
	 * These province ids are placed in idFilters; a province among them gets no area row.
	 */
	private final int ID_HONGKONG = 172;
	private final int ID_TAIWAN = 171;

	/**
	 * Built in initUI; setData and hasFilterArea test the current province id against it to hide
	 * the area row.
	 */
	private List<Integer> idFilters;
	
	/**
	 * Row ticked when each dialog opens, starting at the first row; the city position also picks
	 * the fallback entry when an area list comes back empty.
	 */
	private int mCheckedPositionProvince = 0;
	private int mCheckedPositionCity = 0;
	private int mCheckedPositionArea = 0;

	/**
	 * Holds the selection flags that this fragment sets and the text checks run on submit.
	 */
	private CheckHandler mCheckHandler;


	/**
	 * Kept so the area container can be shown or hidden after the view is created.
	 */
	private View mRoot;
	private DetailHolder mDetailHolder;

	/**
	 * The holder is cast straight to DetailHolder, so it must be one; in EDIT mode both address
	 * fields point at the holder's address.
	 */
	public BookPersonalAddressDetailFragment(Object holder) {
		super();
		if(holder != null) {
			mDetailHolder = (DetailHolder) holder;
			mType = mDetailHolder.type;
		
			if (mType == DetailType.EDIT) {
				mAddrInfo = mDetailHolder.addr;
				mNewAddrInfo = mAddrInfo;
			}
		}
	}

	@Override
	public View onCreateViewImpl(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view itself.
		mRoot = inflater.inflate(R.layout.hd_book_personal_address_detail, container, false);
		initUI(mRoot);
		return mRoot;
	}

	/**
	 * Order matters: idFilters and mCheckHandler must exist before setData runs at the end, since
	 * setData reads the first and writes flags into the second.
	 */
	private void initUI(View container) {
		setTitle();
		idFilters = Arrays.asList(ID_MACAO, ID_HONGKONG, ID_TAIWAN);

		mDeliverProvince = (EditText) container.findViewById(R.id.personal_addr_province_cnt);
		mDeliverCity = (EditText) container.findViewById(R.id.personal_addr_city_cnt);
		mDeliverArea = (EditText) container.findViewById(R.id.personal_addr_area_cnt);

		mDeliverStreetAddr = (EditText) container.findViewById(R.id.personal_addr_deliverstreetAddr);
		mDeliverPostCode = (EditText) container.findViewById(R.id.personal_addr_deliverPostcode);
		mDeliverPerson = (EditText) container.findViewById(R.id.personal_addr_deliverperson);

		mDeliverMobile = (EditText) container.findViewById(R.id.personal_addr_deliverphone);
		mDeliverTel = (EditText) container.findViewById(R.id.personal_addr_delivertelephone);

		mModifyProvince = container.findViewById(R.id.personal_addr_provice_btn);
		mModifyCity = container.findViewById(R.id.personal_addr_city_btn);
		mModifyArea = container.findViewById(R.id.personal_addr_area_btn);
		
		
		mSubmit = container.findViewById(R.id.personal_addr_deliversubmit);

		mModifyProvince.setOnClickListener(mClickListener);
		mModifyCity.setOnClickListener(mClickListener);
		mModifyArea.setOnClickListener(mClickListener);
		mSubmit.setOnClickListener(mClickListener);

		// The check handler gets the same EditText references, so its checks read the live form
		// contents.
		mCheckHandler = new CheckHandler();
		mCheckHandler.mDeliverProvince = mDeliverProvince;
		mCheckHandler.mDeliverCity = mDeliverCity;
		mCheckHandler.mDeliverArea = mDeliverArea;
		mCheckHandler.mDeliverStreetAddr = mDeliverStreetAddr;
		mCheckHandler.mDeliverPostCode = mDeliverPostCode;
		mCheckHandler.mDeliverPerson = mDeliverPerson;
		mCheckHandler.mDeliverMobile = mDeliverMobile;
		mCheckHandler.mDeliverTel = mDeliverTel;

		setData();
	}

	private void setTitle() {
		setTitle(R.string.personal_myfavoriteAddr);
	}

	/**
	 * Requests the ids of the edited address; getAddrInfoResultSuccess copies them into mAddrInfo
	 * and posts REFRESHDATA so setData refills the form.
	 */
	private void getData() {
		if (mType == DetailType.EDIT) {
			if (mAddrInfo != null) {
				showLoading();
				int custAddrId = mAddrInfo.getCustAddrId();
				sendCommand(GetAddrInfo,custAddrId);
			}
		}
	}

	/**
	 * Opens the dialog matching mLevel; reached from handler after an area list reply has been
	 * stored.
	 */
	private void showListDialog() {
		switch (mLevel) {
		case PROVINCE:
			showDialogProvince();
			break;
		case CITY:
			showDialogCity();
			break;
		case AREA:
			showDialogArea();
			break;
		default:
			break;
		}
	}

	/**
	 * Each call builds a fresh adapter and dialog filled with the level's list; choice mode, tick
	 * and scroll are applied to the dialog's ListView after show(), restoring the last pick.
	 */
	private void showDialogProvince() {
		AlertDialog.Builder dBuilder = new AlertDialog.Builder(getActivity());
		mAreaListAdapter = new PersonalAreaListAdapter(getActivity());
		dBuilder.setAdapter(mAreaListAdapter, listDialogClickListener);
		mAreaListAdapter.addData(mProvinceList);
		mDialogProvince = dBuilder.create();
		mDialogProvince.show();
		mDialogProvince.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mDialogProvince.getListView().setItemChecked(mCheckedPositionProvince, true);
		mDialogProvince.getListView().setSelection(mCheckedPositionProvince);
	}

	/**
	 * Same steps as the province dialog, using mCityList and the stored city position.
	 */
	private void showDialogCity() {
		AlertDialog.Builder dBuilder = new AlertDialog.Builder(getActivity());
		mAreaListAdapter = new PersonalAreaListAdapter(getActivity());
		dBuilder.setAdapter(mAreaListAdapter, listDialogClickListener);
		mAreaListAdapter.addData(mCityList);
		mDialogCity = dBuilder.create();
		mDialogCity.show();
		mDialogCity.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mDialogCity.getListView().setItemChecked(mCheckedPositionCity, true);
		mDialogCity.getListView().setSelection(mCheckedPositionCity);
	}

	/**
	 * Same steps as the province dialog, using mAreaList and the stored area position.
	 */
	private void showDialogArea() {
		AlertDialog.Builder dBuilder = new AlertDialog.Builder(getActivity());
		mAreaListAdapter = new PersonalAreaListAdapter(getActivity());
		dBuilder.setAdapter(mAreaListAdapter, listDialogClickListener);
		mAreaListAdapter.addData(mAreaList);
		mDialogArea = dBuilder.create();
		mDialogArea.show();
		mDialogArea.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mDialogArea.getListView().setItemChecked(mCheckedPositionArea, true);
		mDialogArea.getListView().setSelection(mCheckedPositionArea);
	}

	/**
	 * The reply reaches getAddrListResultSuccess, which files it by mLevel, so callers set mLevel
	 * before calling this.
	 */
	private void getAreaData(int parentId) {
		printLog("  getAreaData.parentId= " + parentId);
		showLoading();
		sendCommand(GetAddrList,parentId);
	}

	/**
	 * Runs only in EDIT mode with an address; it marks all three levels as selected so submit can
	 * pass without re-choosing, and copies the stored ids for use on submit.
	 */
	private void setData() {
		if (mType == DetailType.EDIT && mAddrInfo != null) {
			mDeliverProvince.setText(mAddrInfo.getProvince());
			mDeliverCity.setText(mAddrInfo.getOnlyCity());
			mDeliverArea.setText(mAddrInfo.getOnlyArea());
			mDeliverStreetAddr.setText(mAddrInfo.getAddrDetail());
			mDeliverPostCode.setText(String.valueOf(mAddrInfo.getShipZip()));
			mDeliverPerson.setText(mAddrInfo.getShipMan());
			mDeliverMobile.setText(mAddrInfo.getShipPhone());
			mDeliverTel.setText(mAddrInfo.getShipTelePhone());

			// 赋值checkHandler中各个成员更新为初始状态
			mCheckHandler.provinceSelected = true;
			mCheckHandler.citySelected = true;
			mCheckHandler.areaSelected = true;

			mCurrentProvinceId = mAddrInfo.getProvinceId();
			mCurrentCityId = mAddrInfo.getCityId();
			mCurrentAreaId = mAddrInfo.getAreaId();

			// For a province in idFilters the area row is hidden; areaSelected is already true, so
			// the check still passes.
			if(idFilters.contains(mCurrentProvinceId)) {
				hideAreaContainer();
			}
			printLog(" ids="
					+ "provinceId["
					+ mCurrentProvinceId
					+ "],cityId=["
					+ mCurrentCityId
					+ "],areaId["
					+ mCurrentAreaId
					+ "]"
					);
		}
	}

	/**
	 * Called after a city pick: when the province is filtered or the city name equals the
	 * other_city string, no area is needed, so the area is flagged done, hidden and reset to -1,
	 * making submit send the city id as region; otherwise an area must be chosen.
	 */
	protected void hasFilterArea(String cityName) {
		String otherCity = getString(R.string.other_city);
		if (idFilters.contains(mCurrentProvinceId) || otherCity.equals(cityName)) {
			mCheckHandler.areaSelected = true;
			hideAreaContainer();
			mCurrentAreaId = -1;
		} else {
			mCheckHandler.areaSelected = false;
			showAreaContainer();
		}
	}

	private void showAreaContainer() {
		mRoot.findViewById(R.id.personal_addr_area_container).setVisibility(View.VISIBLE);
	}

	private void hideAreaContainer() {
		mRoot.findViewById(R.id.personal_addr_area_container).setVisibility(View.GONE);
	}

	/**
	 * Blanks the city, shows a red hint and clears citySelected, so the area button and submit
	 * refuse until a new city is chosen.
	 */
	protected void changeCityReSelect() {
		mDeliverCity.setText("");
		mDeliverCity.setHint(R.string.personal_addr_error_selectHiscity);
		int redColor = getResources().getColor(R.color.red);
		mDeliverCity.setHintTextColor(redColor);
		mCheckHandler.citySelected = false;
	}

	/**
	 * Blanks the area, shows a red hint and clears areaSelected, so submit refuses until a new
	 * area is chosen or hasFilterArea marks it done.
	 */
	protected void changeAreaReSelect() {
		mDeliverArea.setText("");
		mDeliverArea.setHint(R.string.personal_addr_error_selectHisarea);
		int redColor = getResources().getColor(R.color.red);
		mDeliverArea.setHintTextColor(redColor);
		mCheckHandler.areaSelected = false;
	}

	/**
	 * 三个修改按钮和提交按钮的监听器
	 */
	final View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Dispatches by view id to the handler for each of the four buttons set up in initUI.
			switch (v.getId()) {
			case R.id.personal_addr_provice_btn:
				printLog(" click = personal_addr_provice_btn ");
				handleClickForModifyProvice();
				break;
			case R.id.personal_addr_city_btn:
				printLog(" click = personal_addr_city_btn ");
				handleClickForModifyCity();
				break;
			case R.id.personal_addr_area_btn:
				printLog(" click = personal_addr_area_btn ");
				handleClickForModifyArea();
				break;
			case R.id.personal_addr_deliversubmit:
				printLog(" click = personal_addr_deliversubmit ");
				handleClickForSubmit();
				break;
			default:
				break;
			}
		}
	};

	
	
	/**
	 * The province list is fetched fresh on every click, with defaultCountryId as its parent.
	 */
	protected void handleClickForModifyProvice() {
		mLevel = AreaLevel.PROVINCE;
		getAreaData(defaultCountryId);

	}

	/**
	 * provinceSelected is true after setData in EDIT mode or after a province pick; the city list
	 * is fetched for mCurrentProvinceId.
	 */
	protected void handleClickForModifyCity() {
		if (mCheckHandler.provinceSelected) {
			mLevel = AreaLevel.CITY;
			getAreaData(mCurrentProvinceId);
		} else {
			sendMsg2Toast(R.string.personal_addr_error_selectProvince);
		}
	}

	/**
	 * Fetches the children of mCurrentCityId; an empty reply is replaced by the city itself in
	 * getAddrListResultSuccess.
	 */
	protected void handleClickForModifyArea() {
		if (mCheckHandler.citySelected) {
			mLevel = AreaLevel.AREA;
			getAreaData(mCurrentCityId);
		} else {
			sendMsg2Toast(R.string.personal_addr_error_selectCity);
		}
	}

	/**
	 * After validation the form text and the stored ids are sent; ADD passes status 2, while EDIT
	 * passes the stored status, the address id and the channel id as well.
	 */
	protected void handleClickForSubmit() {
		if (checkDeliverInfo()) {
			String streetAddr = mDeliverStreetAddr.getText().toString();
			String postCode = mDeliverPostCode.getText().toString();
			String receiverName = mDeliverPerson.getText().toString();
			String mobile = mDeliverMobile.getText().toString();
			String tel = mDeliverTel.getText().toString();
			int cityId = mCurrentCityId;
			int countryId = defaultCountryId;
			int provinceId = mCurrentProvinceId;
			// 没有区时以城市作为地区
			int regionId = (mCurrentAreaId == -1) ? cityId
					: mCurrentAreaId;
			String deviceID = DROSUtility.getPermanentId();
			String source = mConfigManager.getChannelId();
			String orderSource = "109";
			showLoading();
			if (mType == DetailType.ADD) {
				int status = 2;
				sendCommand(AddCustAddr,streetAddr, cityId, countryId, mobile,
								postCode, provinceId, receiverName, regionId,
								tel, status, deviceID, source, orderSource);
			} else if (mType == DetailType.EDIT) {
				int status = mAddrInfo.getStatus();
				int custAddressId = mAddrInfo.getCustAddrId();
				String channelId = mConfigManager.getChannelId();
				sendCommand(ModifyCustAddr, streetAddr, cityId, countryId,
						mobile, postCode, provinceId, receiverName, regionId,
						tel, status, deviceID, custAddressId, channelId, source, orderSource);
			}
			// The snapshot is built right after sending, so it exists before any success reply
			// posts MSG_WHAT_2ADDRLIST and hands it to a PAY caller.
			mNewAddrInfo = new PersonalAddress();
			mNewAddrInfo.setAddrDetail(streetAddr);
			mNewAddrInfo.setAreaId(regionId);
			mNewAddrInfo.setCityId(cityId);
			mNewAddrInfo.setProvince(mDeliverProvince.getText().toString());
			mNewAddrInfo.setOnlyArea(mDeliverArea.getText().toString());
			mNewAddrInfo.setOnlyCity(mDeliverCity.getText().toString());
			mNewAddrInfo.setProvinceId(provinceId);
			mNewAddrInfo.setShipMan(receiverName);
			mNewAddrInfo.setShipPhone(mobile);
			mNewAddrInfo.setShipTelePhone(tel);
			mNewAddrInfo.setShipZip(postCode);
		}
	}
	
	/**默认为0*/
	private int getStatus() {
		// Returns the edited address's status, or 0 in ADD mode or without an address.
		return (mType == DetailType.EDIT && mAddrInfo != null) ? mAddrInfo.getStatus() : 0;
	}

	/**
	 * checkAll must run before isCheckResult, since the result is only stored by checkAll.
	 */
	private boolean checkDeliverInfo() {
		mCheckHandler.checkAll();
		return mCheckHandler.isCheckResult();
	}

	/**
	 * The three selection flags are written by the fragment, and the text checks here set
	 * isWriteCompleted and promptText as they run.
	 */
	public class CheckHandler {
		EditText mDeliverProvince;
		EditText mDeliverCity;
		EditText mDeliverArea;
		EditText mDeliverStreetAddr;
		EditText mDeliverPostCode;

		EditText mDeliverPerson;
		EditText mDeliverMobile;
		EditText mDeliverTel;
		boolean provinceSelected = false;
		boolean citySelected = false;
		boolean areaSelected = false;
		boolean isWriteCompleted = true;
		boolean checkResult = false;

		/**
		 * Holds -1 for no message; each failing check that has a message overwrites it, so with a
		 * bad postcode and a bad mobile the mobile message is shown.
		 */
		int promptText = -1;

		/**
		 * All four checks run, with no short-circuit, so promptText reflects every field. An
		 * incomplete form or a failure with no message, such as an empty name, shows the
		 * not-completed toast. The telephone field is not checked.
		 */
		public void checkAll() {
			promptText = -1;
			boolean saRet = checkStreetAddr();
			boolean pcRet = checkPostCode();
			boolean pnRet = checkPersonName();
			boolean cmRet = checkMobile();
			if (comleted()) {
				if (saRet && pcRet && pnRet && cmRet) {
					checkResult = true;
				} else {
					checkResult = false;
					if (promptText != -1) {
						sendMsg2Toast(promptText);
					} else {
						sendMsg2Toast(R.string.personal_addr_error_notcompleted);
					}
				}
			} else {
				checkResult = false;
				sendMsg2Toast(R.string.personal_addr_error_notcompleted);
			}
		}

		/**
		 * True only when all three levels are chosen and the last text check saw a non-blank
		 * field.
		 */
		public boolean comleted() {
			return provinceSelected && citySelected && areaSelected
					&& isWriteCompleted;
		}

		/**
		 * Blank text after trimming fails with no message; text that Utils.checkIlleChar flags
		 * fails and sets the illegal-character message.
		 */
		public boolean checkStreetAddr() {
			boolean valid = true;
			String text = mDeliverStreetAddr.getText().toString();
			int len = text.trim().length();
			boolean illeChar = Utils.checkIlleChar(text);
			if (illeChar) {
				promptText = R.string.personal_addr_error_ille1;
			}
			isWriteCompleted = len > 0 ? true : false;

			return (illeChar || len <= 0) ? false : valid;
		}

		/**
		 * Only length is tested: the trimmed text must be exactly 6 characters, so "12345" fails
		 * and sets the postcode message.
		 */
		public boolean checkPostCode() {
			String text = mDeliverPostCode.getText().toString();
			int len = text.trim().length();
			isWriteCompleted = len > 0 ? true : false;

			boolean valid = (len == 6) ? true : false;
			if (!valid) {
				promptText = R.string.personal_addr_error_postcode;
			}
			return valid;
		}

		/**
		 * Fails only on blank text after trimming, and sets no message.
		 */
		public boolean checkPersonName() {
			String text = mDeliverPerson.getText().toString();
			int len = text.trim().length();
			isWriteCompleted = len > 0 ? true : false;

			return len > 0;
		}

		/**
		 * The trimmed number must be 1 followed by ten digits, so "13800000000" passes and a
		 * 10-digit number fails and sets the mobile message.
		 */
		public boolean checkMobile() {
			String str = mDeliverMobile.getText().toString().trim();
			int len = str.trim().length();
			isWriteCompleted = len > 0 ? true : false;

			Pattern p = Pattern.compile("^1[0-9]{10}$");
			Matcher m = p.matcher(str);
			boolean ret = m.matches();
			if (!ret) {
				promptText = R.string.personal_addr_error_mobile;
			}
			return ret;
		}

		public boolean isCheckResult() {
			return checkResult;
		}

		/**
		 * Drops the EditText references; called from onDestroyImpl.
		 */
		public void clear() {
			mDeliverProvince = null;
			mDeliverCity = null;
			mDeliverArea = null;
			mDeliverStreetAddr = null;
			mDeliverPostCode = null;
			mDeliverPerson = null;
			mDeliverMobile = null;
			mDeliverTel = null;
		}
	}

	/**
	 * EDIT pre-fills the form and sends a modify command, while ADD starts empty and sends an add
	 * command.
	 */
	public enum DetailType {
		EDIT, ADD
	}

	/**
	 * Passed to the constructor: inTag picks the exit path after success, and addr is read only in
	 * EDIT mode.
	 */
	public static class DetailHolder {
		BookPersonalAddressListFragment.EntryType inTag;
		AddrDetailCallback detailCallback;
		PersonalAddress addr;
		DetailType type;
	}

	interface AddrDetailCallback {
		/**
		 * 回调函数
		 * */
		void callback(PersonalAddress addr);
	}

	public enum AreaLevel {
		PROVINCE, CITY, AREA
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

	/**
	 * A success reply whose status is true goes to the handler for its action, and a false status
	 * goes to errorCodePrompt. Any other result type shows the mapped error message when a code is
	 * present. Loading is hidden for every reply.
	 */
	@Override
	public void onCommandResult(Command.CommandResult result) {
		super.onCommandResult(result);
		RequestConstant.DangDang_Method action = result.getCommand().getAction();
		if (result.getResultType() == Command.CommandResult.ResultType.Success) {
			printLog(" onCommandResult=" + result.getResult());
			Command.ResultExpCode resultCode = result.getResultCode();
			if (resultCode.getResultStatus()) {
				Object obj = result.getResult();
				if (action == GetAddrList) {
					getAddrListResultSuccess(obj);
				} else if (action == AddCustAddr) {
					addCustAddrResultSuccess(obj);
				} else if (action == ModifyCustAddr) {
					modifyCustAddrResultSuccess(obj);
				} else if (action == GetAddrInfo) {
					getAddrInfoResultSuccess(obj);
				}
			} else {
				errorCodePrompt(action, resultCode);
			}
		} else {
			Command.ResultExpCode resultCode = result.getResultCode();
			if (resultCode != null) {
				sendMsg2Toast(getErrorCodeMsg(resultCode.errorCode));
			}
		}
		hideLoading();
	}

	/**
	 * List and info failures show a general prompt. For add or modify, code "1" also runs token
	 * handling before its message, "2" and "3" have their own messages, and any other code shows
	 * the same fallback.
	 */
	private void errorCodePrompt(RequestConstant.DangDang_Method action, Command.ResultExpCode resultCode) {
		if (action == GetAddrList) {
			sendMsg2Toast(R.string.personal_prompt_0);
		} else if (action == AddCustAddr || action == ModifyCustAddr) {
			if ("1".equals(resultCode.errorCode)) {
				handleTokenBad();
				sendMsg2Toast(R.string.bookinfo_token_bad);
			} else if ("2".equals(resultCode.errorCode)) {
				sendMsg2Toast(R.string.personal_addr_prompt1);
			} else if ("3".equals(resultCode.errorCode)) {
				sendMsg2Toast(R.string.personal_addr_prompt0);
			} else if ("200".equals(resultCode.errorCode)) {
				sendMsg2Toast(R.string.personal_prompt_1);
			} else {
				sendMsg2Toast(R.string.personal_prompt_1);
			}
		} else if (action == GetAddrInfo) {
			sendMsg2Toast(R.string.personal_prompt_0);
		} else {
			sendMsg2Toast(R.string.personal_prompt_0);
		}

	}

	private void handleTokenBad() {
		processTokenBad();
	}

	/**
	 * Only the three ids are copied into mAddrInfo, which getData ensured is non-null; REFRESHDATA
	 * then reruns setData to refill the form and flags.
	 */
	private void getAddrInfoResultSuccess(Object obj) {
		if (obj != null) {
			PersonalAddress addrIdInfo = (PersonalAddress) obj;
			mAddrInfo.setProvinceId(addrIdInfo.getProvinceId());
			mAddrInfo.setCityId(addrIdInfo.getCityId());
			mAddrInfo.setAreaId(addrIdInfo.getAreaId());

			handler.sendEmptyMessage(MSG_WHAT_REFRESHDATA);
		} else {
			sendMsg2Toast(R.string.personal_failed);
		}
	}

	/**
	 * The reply is a Boolean; true shows success and leaves the screen through MSG_WHAT_2ADDRLIST,
	 * while false or null shows the failure message.
	 */
	private void modifyCustAddrResultSuccess(Object obj) {
		if (obj != null) {
			boolean success = (Boolean) obj;
			if (success) {
				sendMsg2Toast(R.string.personal_modifysuccess);
				handler.sendEmptyMessage(MSG_WHAT_2ADDRLIST);
			} else {
				sendMsg2Toast(R.string.personal_modifyfailed);
			}
		} else {
			sendMsg2Toast(R.string.personal_modifyfailed);
		}
	}

	/**
	 * Same as the modify handling, with the add success and failure messages.
	 */
	private void addCustAddrResultSuccess(Object obj) {
		if (obj != null) {
			boolean success = (Boolean) obj;
			if (success) {
				sendMsg2Toast(R.string.personal_addsuccess);
				handler.sendEmptyMessage(MSG_WHAT_2ADDRLIST);
			} else {
				sendMsg2Toast(R.string.personal_addfailed);
			}
		} else {
			sendMsg2Toast(R.string.personal_addfailed);
		}
	}

	/**
	 * The list is filed under mLevel; for AREA, a null or empty reply becomes a one-entry list
	 * holding the chosen city, so picking it sets the area id to the city id. Any exception from
	 * that lookup is printed, and the dialog is still requested.
	 */
	private void getAddrListResultSuccess(Object obj) {
		if (obj != null) {
			if (mLevel == AreaLevel.PROVINCE) {
				mProvinceList = (List<Area>) obj;
			} else if (mLevel == AreaLevel.CITY) {
				mCityList = (List<Area>) obj;
			} else if (mLevel == AreaLevel.AREA) {
				mAreaList = (List<Area>) obj;
				try {
					// 没有下级区时以所选城市作为唯一选项
					if(mAreaList == null || mAreaList.size() == 0) {
						mAreaList = new ArrayList<Area>();
						mAreaList.add(mCityList.get(mCheckedPositionCity));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			handler.sendEmptyMessage(MSG_WHAT_SHOWAREAS);

		} else {
			sendMsg2Toast(R.string.personal_failed);
		}
	}

	/**
	 * which indexes the current level's list. A province pick resets the city and area, and a city
	 * pick resets the area before hasFilterArea decides whether one is needed.
	 */
	final DialogInterface.OnClickListener listDialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			printLog("   ===== listDialogOcl ===which: " + which);
			switch (mLevel) {
			case PROVINCE:
				mCheckedPositionProvince = which;
				Area provinceArea = mProvinceList.get(which);
				mCurrentProvinceId = provinceArea.getId();
				mDeliverProvince.setText(provinceArea.getName());
				mDialogProvince.getListView().setItemChecked(mCheckedPositionProvince, true);
				mCheckHandler.provinceSelected = true;

				changeCityReSelect();
				changeAreaReSelect();
				break;
			case CITY:
				mCheckedPositionCity = which;
				Area cityArea = mCityList.get(which);
				mCurrentCityId = cityArea.getId();
				mDeliverCity.setText(cityArea.getName());
				mDialogCity.getListView().setItemChecked(mCheckedPositionCity, true);
				mCheckHandler.citySelected = true;

				changeAreaReSelect();
				hasFilterArea(cityArea.getName());

				break;
			case AREA:
				mCheckedPositionArea = which;
				Area areaArea = mAreaList.get(which);
				mCurrentAreaId = areaArea.getId();
				mDeliverArea.setText(areaArea.getName());
				mDialogArea.getListView().setItemChecked(mCheckedPositionArea, true);
				mCheckHandler.areaSelected = true;
				break;

			default:
				break;
			}
		}
	};

	/**
	 * For a PAY entry, success returns mNewAddrInfo under "resultdatakey" with result code 10 and
	 * finishes the activity; other entries go back.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_WHAT_SHOWAREAS:
				showListDialog();
				break;

			case MSG_WHAT_2ADDRLIST:
				if(mDetailHolder.inTag == BookPersonalAddressListFragment.EntryType.PAY) {
					Intent data = new Intent();
					data.putExtra("resultdatakey", mNewAddrInfo);
					getActivity().setResult(10, data);
					getActivity().finish();
				} else {
					back();
				}
				break;

			case MSG_WHAT_REFRESHDATA:
				setData();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Cancels pending commands, hides loading and releases the form references and lists; any
	 * exception is printed so teardown goes on.
	 */
	@Override
	public void onDestroyImpl() {
		try {
			cancelCommanding();
			hideLoading();
			mCheckHandler.clear();
			mProvinceList.clear();
			mCityList.clear();
			mAreaList.clear();
			idFilters.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
