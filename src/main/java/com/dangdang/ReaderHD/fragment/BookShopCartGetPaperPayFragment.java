/*
 * Runs the cash-on-delivery checkout screen for a paper-book cart. Each resume sends GetOrderFlow,
 * and the reply fills the product list (grouped into numbered packages when the order is split),
 * totals, consignee, delivery time and invoice fields. Requests go out through sendCommand, and
 * replies come back in onCommandResultMain. handleSuccessResult and handleFailedResult turn each
 * reply into a handler message, and the handler updates the UI or starts the next request.
 * Submitting is a fixed chain: SaveShipment, then SavePayment, then SubmitInvoice, then
 * SubmitOrder, where each step starts only from the previous step's success message. The m* fields
 * are written by the order-flow reply, the dialogs and the address picker, and are read by the
 * request senders.
 */
package com.dangdang.ReaderHD.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.activity.BookPersonalActivity;
import com.dangdang.ReaderHD.activity.BookStoreDetailActivity;
import com.dangdang.ReaderHD.activity.BookStoreShopCartPayActivity;
import com.dangdang.ReaderHD.domain.PersonalAddress;
import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.uiframework.CommonDialog;
import com.dangdang.ReaderHD.utils.DROSUtility;
import com.dangdang.ReaderHD.utils.DRUiUtility;
import com.dangdang.ReaderHD.utils.DangdangConfig;
import com.dangdang.ReaderHD.utils.SystemLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 纸书购物车  提交订单Fragment实现类
 */
public class BookShopCartGetPaperPayFragment extends BookStoreShopCartPayActivity.BasePayFragment{

    private static final String TAG = "BookShopCartGetPaperPayFragment";

    protected View mContentView;

    /**
     * Rows for the order list; the adapter keeps a reference to this same list object, so rows are
     * added or cleared in place and the adapter is then notified.
     */
    protected ArrayList<HashMap<String, Object>> mListMap = new ArrayList<HashMap<String, Object>>();

    protected BookShopCartGetPaperPayListAdapter mSimpleAdapter;

    private Activity mContext = null;

    /**
     * Holds a 1-based index into express_time_items, as text. It is set by the reply's
     * ship_date_type or by the time picker, and it is sent with SaveShipment.
     */
    protected String mShipDateType = "";
    protected String mShipType = "";

    protected String mToken;
    protected String mCartId = "";
    protected String mPayId = "";
    protected String mPayType = "";
    protected String mPayTypeName = "";
    /**
     * "1" when an invoice is wanted and "0" when not. It is set by the checkbox listener or by the
     * reply's invoice_need.
     */
    protected String mInvoiceNeed = ""; //发票开关状态
    protected String mInvoiceTitle = "";
    protected String mInvoiceContent = "";
    /**
     * Shop id sent with GetInvoice. It stays "0" until an order-flow reply supplies shop_id.
     */
    protected String mShopId = "0";

    protected int mIsvalidAddress = 1;
    /**
     * cart_count from the last order-flow reply. After a successful submit it is subtracted from
     * the stored unpaid count.
     */
    protected int mTotalNum= 0;

    //送货地址信息
    protected String mShipName = "";
    protected String mShipAddress = "";
    protected String mShipZip = "";
    protected String mCountryId = "";	//国家id
    protected String mProvinceId = "";	//省id
    protected String mCityId = "";		//市id
    protected String mTownId = "";		//地区id
    protected String mAddrId = "";		//地址id
    protected String mShipTel = "";
    protected String mShipMb = "";
    
    //收货地址为空时只自动跳转地址列表一次
    private boolean is_address_valid_first=false;

    //UI控键
    protected TextView mProductConsigneeTip; //收货人改变信息
    protected TextView mExpressTimeTip;//送货时间
    protected CheckBox mCheckReceiptInfo;//发票信息 开关
    protected TextView mInvoiceContentTip;//发票内容
    protected EditText mInvoiceTitleTip;//发票抬头
    protected ImageView mPayCommit;//缴费
    protected TextView mPayTypeNameTip;//货到付款
    protected LinearLayout mReceiptContentLayout;//发票内容
    
	/**
	 * Message codes for the handler. Each request has a success and a failure code, and the values
	 * only need to be distinct from each other.
	 */
	private final int MSG_WHAT_SAVE_SHIPMENT_SUCCESS = 0;
	private final int MSG_WHAT_SAVE_SHIPMENT_FALIED = 1;
	private final int MSG_WHAT_GET_SUCCESS = 2;
	private final int MSG_WHAT_GET_FALIED = 3;
	private final int MSG_WHAT_GET_INVOICE_SUCCESS = 4;
	private final int MSG_WHAT_GET_INVOICE_FALIED = 5;
	private final int MSG_WHAT_GET_DATA_NULL = 6;
	private final int MSG_WHAT_SUBMIT_INVOICE_SUCCESS = 7;
	private final int MSG_WHAT_SUBMIT_INVOICE_FALIED = 8;
	private final int MSG_WHAT_SUBMIT_ORDER_SUCCESS = 9;
	private final int MSG_WHAT_SUBMIT_ORDER_FALIED = 16;

	private final int MSG_WHAT_SAVE_PAYMENT_SUCCESS = 17;
	private final int MSG_WHAT_SAVE_PAYMENT_FALIED = 18;
	private final int MSG_WHAT_SAVE_SHIP_ADDRESS_SUCCESS = 19;
	private final int MSG_WHAT_SAVE_SHIP_ADDRESS_FALIED = 20;
	
	/**
	 * References to the request methods; result dispatch compares the incoming action against
	 * these with ==.
	 */
	protected final RequestConstant.DangDang_Method SaveShipment = RequestConstant.DangDang_Method.SaveShipment; //保存送货时间
	protected final RequestConstant.DangDang_Method GetOrderFlow = RequestConstant.DangDang_Method.GetOrderFlow; //获取订单流水
	protected final RequestConstant.DangDang_Method GetInvoice = RequestConstant.DangDang_Method.GetInvoice; //获取发票内容
	protected final RequestConstant.DangDang_Method SavePayment = RequestConstant.DangDang_Method.SavePayment; //支付方式
	protected final RequestConstant.DangDang_Method SubmitInvoice = RequestConstant.DangDang_Method.SubmitInvoice; //提交发票
	protected final RequestConstant.DangDang_Method SubmitOrder = RequestConstant.DangDang_Method.SubmitOrder; //提交订单
	protected final RequestConstant.DangDang_Method SaveShipAddress = RequestConstant.DangDang_Method.SaveShipAddress; //地址更改
	
	protected AdapterView.OnItemClickListener mItemOnClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Package title rows carry no productId, so a click on them is ignored; the size check
			// guards against a position past the list.
			if(position < mListMap.size() && mListMap.get(position).get("productId") != null) {
				startProductDetail(position);
			}
		}
	};
	
	View.OnClickListener ProductConsigneeinfo = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			
			// Opens the address list with request code 10. The chosen address returns through
			// onActivityResult.
			Intent intent = new Intent(mContext, BookPersonalActivity.class);
			intent.putExtra("key_personal", "addrList");
			startActivityForResult(intent, 10);
		}
	};
	
	View.OnClickListener expressTimeModify = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {

			// Uses two dialogs: a list of delivery times, then a confirmation dialog showing the
			// picked item.
			final int id = R.array.express_time_items;
			
			new AlertDialog.Builder(mContext).setItems(id, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, final int id2) {
					final String[] arraystr = getResources().getStringArray(R.array.express_time_items);
					final CommonDialog changeDialog=new CommonDialog(mContext, R.style.dialog_commonbg);
					changeDialog.setInfo(arraystr[id2]);
					changeDialog.setOnSureClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Stores the list position as a 1-based value. For example, the third
							// item gives "3", which fillMoreData later maps back to index 2.
							mShipDateType = ""+(1+id2);
							mExpressTimeTip.setText(arraystr[id2]);
							SystemLib.showTip(mContext, arraystr[id2]);
							changeDialog.dismiss();
						}
					});
					changeDialog.setOnCancleClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							changeDialog.dismiss();
							
						}
					});
					changeDialog.show();
				}
			}).show();
			
		}
	};
	
	View.OnClickListener receiptInfoListener = new View.OnClickListener() { 
		
		@Override
		public void onClick(View v) { 
			// The checkbox has already toggled by the time the click arrives, so isChecked gives
			// the new state.
			if(mCheckReceiptInfo.isChecked()) {
				mInvoiceNeed = "1";
				mReceiptContentLayout.setVisibility(View.VISIBLE);
			}
			else {
				mInvoiceNeed = "0";
				mReceiptContentLayout.setVisibility(View.GONE);
			}
			
		}
	};
	
	View.OnClickListener receiptContentModify = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			getInvoiceContentString();
		}
	};
	
	View.OnClickListener mBtnPayCommit = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Ignores taps while the consignee line shows the "please edit" placeholder or is
			// empty, so the chain never starts without an address.
			if(mProductConsigneeTip.getText().toString().equals("请编辑") ||
					mProductConsigneeTip.getText().toString().equals(""))return;
			handleBroughtPayCommit();
		}
	};
	
	//拆单说明
	View.OnClickListener whyOrderHelp = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Explains split orders. Both buttons only dismiss the dialog.
			final CommonDialog dialog=new CommonDialog(mContext, R.style.dialog_commonbg);
			dialog.setTitleIcon(R.drawable.tip_waring);
			dialog.setInfo("您购买的商品在不同的仓库中，为了让您更快的收到商品，订单将分为多个包裹发送。是否享受免运费将依据整个订单的金额。");
			dialog.setOnSureClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setOnCancleClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateViewImpl(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.hd_book_store_shopcart_get_paper_pay, container, false);
		// Must run before initUI, because the cart-id lookup and the listeners use mContext.
		mContext = getActivity();
		initUI(mContentView);
		return mContentView;
	}
	
	private void initUI(View parent) {
	
		mToken = mAccountManager.getToken();
		// An absent token is kept as an empty string rather than null.
		if(mToken == null)mToken = "";
		
		SharedPreferences sp = mConfigManager.getPreferences();
		// The cart id comes from preferences, but a non-empty cart id from the database that
		// differs wins and is written back. For example, a preference of "A" and a database value
		// of "B" give "B" and update the preference; a database value of "" keeps "A".
		mCartId = sp.getString("init_cartId", "");
		/* 首次登陆后，获取到本地数据中的cartId与与cart扫描出来的cartId不一致的问题 */
		if(!DROSUtility.getDataBaseCartId(mContext).equals(mCartId) && !DROSUtility.getDataBaseCartId(mContext).equals("")) {
			mCartId = DROSUtility.getDataBaseCartId(mContext);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("init_cartId", mCartId);
			editor.commit();
		}
		
		loadResListModule(parent);
	}
	
	/**
	 * 跳转到商品详情
	 * @param position
	 */
	private void startProductDetail(final int position) {
		
		// Builds the detail request from the row's productId and cover. The pid key is sent empty,
		// and the request is marked as coming from an external source.
		BookStoreDetailActivity.BookInfoObject moduleDetail = new BookStoreDetailActivity.BookInfoObject();
		HashMap<String, Object> hashMap = new HashMap<String, Object>(3);
		String eBookProductId = (String)mListMap.get(position).get("productId");
		String coverUrl = (String)mListMap.get(position).get("cover");
		hashMap.put("productId", eBookProductId);
		hashMap.put("pid", "");
		hashMap.put("cover", coverUrl);
		hashMap.put("fromModle", DangdangConfig.FromStyle.EXTERNAL);
		moduleDetail.mHashMap = hashMap;
			
		Intent intent = new Intent(mContext, BookStoreDetailActivity.class);
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("book_object", moduleDetail);
		intent.putExtras(mBundle);
		startActivity(intent);
	}
	
	protected void initList(View parent){
		if(mListMap.size() > 0)
			mListMap.clear();
		// Creates a fresh list before building the adapter, so the adapter and mListMap share one
		// object from here on.
		mListMap = new ArrayList<HashMap<String, Object>>();
		
		mSimpleAdapter = new BookShopCartGetPaperPayListAdapter(mContext,
				mListMap, R.layout.bs_shopcart_order_item, new String[] {
						"bookName", "price" }, new int[] {
						R.id.bs_order_item_book_name,
						R.id.bs_order_item_book_price });
		// Removing the divider lets each row's own background mark the boundaries between package
		// titles and products.
		ListView listView = (ListView) parent.findViewById(R.id.jw_book_brought_pay_list);
		listView.setDividerHeight(0);
		listView.setAdapter(mSimpleAdapter);
		listView.setOnItemClickListener(mItemOnClick);
	}
	
	private void getInvoiceContentString(){
		// The loading indicator stays up until the handler receives the invoice success or failure
		// message.
		showLoading();
		sendCommand(GetInvoice,mShopId);

	}
	
	private void handleInvoiceContent(JSONObject invoiceContentObject){
		JSONArray invoiceList = invoiceContentObject.optJSONArray("invoice");
		// A missing or empty "invoice" array shows a tip and opens no dialog.
		if(invoiceList == null || invoiceList.length() == 0 ) {
			SystemLib.showTip(mContext, "获取发票内容为空");
			return;
		}
		
		ArrayList<String> list = new ArrayList<String>();
		// Entries that are not JSON objects are skipped. An object without invoice_content adds an
		// empty choice.
		for(int i = 0; i< invoiceList.length(); i++){
			JSONObject object = (JSONObject)invoiceList.optJSONObject(i);
			if(object != null){
				list.add(object.optString("invoice_content", ""));
			}
		}
		final String[] invoiceArray = new String[list.size()];
		list.toArray(invoiceArray);
		
		new AlertDialog.Builder(mContext).setItems(invoiceArray, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, final int which) {
				final CommonDialog changeDialog=new CommonDialog(mContext, R.style.dialog_commonbg);
				changeDialog.setInfo(invoiceArray[which]);
				changeDialog.setOnSureClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The chosen text takes effect only after confirmation; cancelling leaves
						// both the field and the label unchanged.
						mInvoiceContent = invoiceArray[which];
						mInvoiceContentTip.setText(invoiceArray[which]);
						SystemLib.showTip(mContext, invoiceArray[which]);
						changeDialog.dismiss();
					}
				});
				changeDialog.setOnCancleClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						changeDialog.dismiss();
						
					}
				});
				changeDialog.show();
			}
		}).show();
		
	}
	
	public void loadResListModule(View parent) {
		// Must run first, because it creates the list and adapter that the later order-flow
		// replies fill.
		initList(parent);
		
		mProductConsigneeTip = (TextView) mContentView.findViewById(R.id.product_consignee_info);
		LinearLayout productConsigneeTipLayout = (LinearLayout)mContentView.findViewById(R.id.product_consignee_info_tip);
		productConsigneeTipLayout.setOnClickListener(ProductConsigneeinfo);
		
		LinearLayout expressTimeLayout = (LinearLayout)mContentView.findViewById(R.id.express_time_layout);
		mExpressTimeTip = (TextView)mContentView.findViewById(R.id.express_time_layout_tip);
		expressTimeLayout.setOnClickListener(expressTimeModify);
		ImageView expressTimeButton = (ImageView)mContentView.findViewById(R.id.express_time_button);
		expressTimeButton.setOnClickListener(expressTimeModify);
		
		mCheckReceiptInfo = (CheckBox)mContentView.findViewById(R.id.receipt_info_check);
		mReceiptContentLayout = (LinearLayout)mContentView.findViewById(R.id.brought_receipt_info);
		// getTextSize returns pixels while setTextSize(float) reads the value as scaled pixels, so
		// dividing by density keeps the size from growing. For example, 28 px at density 2 becomes
		// 14 sp, which is about 28 px again.
		mCheckReceiptInfo.setTextSize(mCheckReceiptInfo.getTextSize()/DRUiUtility.getDensity());
		mCheckReceiptInfo.setOnClickListener(receiptInfoListener);
		
		mInvoiceContentTip = (TextView)mContentView.findViewById(R.id.receipt_info_content_tip); 
		
		mPayTypeNameTip = (TextView)mContentView.findViewById(R.id.brought_pay_onget_text);
		
		//发票抬头输入框
		mInvoiceTitleTip = (EditText)mContentView.findViewById(R.id.receipt_info_title_edit);
    	// Picks up any initial text in the title field; the watcher below keeps mInvoiceTitle in
    	// step with later edits.
    	mInvoiceTitle = mInvoiceTitleTip.getText().toString();
		mInvoiceTitleTip.addTextChangedListener(new TextWatcher(){
			
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				Log.v("actv4=", mInvoiceTitleTip.getText().toString());
					
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				Log.v("actv3=", mInvoiceTitleTip.getText().toString());
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				Log.v("actv2=", mInvoiceTitleTip.getText().toString());
				// Only afterTextChanged updates the field; the other two callbacks only log.
				mInvoiceTitle = mInvoiceTitleTip.getText().toString();
			}
		});
		
		ImageView receiptModify = (ImageView)mContentView.findViewById(R.id.btn_receipt_modify);
		receiptModify.setOnClickListener(receiptContentModify);
		
		mPayCommit = (ImageView)mContentView.findViewById(R.id.btn_action_commit);
		mPayCommit.setOnClickListener(mBtnPayCommit);
	}
	
	/***命令通道**/
	protected void handleGetPaperOrderFlow(String cartId){  //获取订单流水
		showLoading();
		// The reply reaches the handler as MSG_WHAT_GET_SUCCESS or MSG_WHAT_GET_FALIED, and either
		// one hides the loading indicator.
		sendCommand(GetOrderFlow, cartId,mConfigManager.getChannelId(),"109",DROSUtility.getPermanentId());
	}
	
	protected void handleBroughtPayCommit(){
		//提交订单，需要三个步骤保存送货时间、支付类型、提交发票，最后提交订单
		showLoading();
		// The first step of the chain. Loading is shown once here and is hidden only by a failure
		// message or by the final order-success or order-failure message.
		sendCommand(SaveShipment, mCartId, mShipType, mShipDateType);
	}
	
	protected void handleSavePayment(){
		// The second step, started by MSG_WHAT_SAVE_SHIPMENT_SUCCESS. It sends fixed values after
		// the channel id.
		sendCommand(SavePayment, mCartId, mConfigManager.getChannelId(),"109","1","0");
	}
	
	protected void handleSubmitInvoice(){
		// The third step. It sends the current title and content even when mInvoiceNeed is "0".
		sendCommand(SubmitInvoice, mCartId, mConfigManager.getChannelId(),"109",mInvoiceTitle,mInvoiceContent);
	}
	
	protected void handleSubmitOrder(){
		// The last step. Its success opens the commit-info screen, and its failure carries the
		// server's error code.
		sendCommand(SubmitOrder, mCartId, mConfigManager.getChannelId(),"109",DROSUtility.getPermanentId());
	}
	
	protected void handleSaveShipAddress(String cartId,String shipName,String shipAddress,String shipZip,
			String cuntryId,String provinceId,String cityId,String townId,String addrId,String shipTel,
			String ShipMb,String isValidAddress,String orderSource,String from_url){
		// Runs outside the submit chain. The reply only shows a saved or failed tip.
		showLoading();
		sendCommand(SaveShipAddress, cartId,  shipName,  shipAddress,  shipZip, 
				 cuntryId,  provinceId,  cityId,  townId,  addrId,  shipTel, 
				 ShipMb,  isValidAddress,  orderSource,  from_url);
	}
	
    private void handleSuccessResult(Command.CommandResult result, RequestConstant.DangDang_Method action) {
    	// The body's "result" member holds a JSON string, which is parsed again for GetOrderFlow
    	// and SubmitOrder.
    	JSONObject resultObj = (JSONObject)result.getResult();
    	Command.ResultExpCode resultCode =  result.getResultCode();
    	
    	// A reply that arrives but has a false status uses the failure messages. Only SubmitOrder
    	// passes the server error code on.
    	if(resultCode.getResultStatus()) {
    		if(action == GetOrderFlow) {
				JSONObject jsonObject = null;
				String productList = resultObj.optString("result");
				if(!(productList.equals("")||productList==null)){
				        try{
				        	// If parsing fails, jsonObject stays null and is still posted.
				        	// handlePaperOrderFlow then skips it, but the handler still hides the
				        	// loading indicator.
				        	jsonObject = new JSONObject(productList);
				        }catch (JSONException e){
				            e.printStackTrace();
				        }
				        postOrderFlow(jsonObject);
				}else{
					handler.sendEmptyMessage(MSG_WHAT_GET_FALIED);
				}
    		}else if(action == GetInvoice){
    			if (resultObj != null) {
    				postInvoiceSuccess(resultObj);
				}
    		}else if(action == SaveShipAddress){
    			handler.sendEmptyMessage(MSG_WHAT_SAVE_SHIP_ADDRESS_SUCCESS);
    		}else if(action == SaveShipment){
    			handler.sendEmptyMessage(MSG_WHAT_SAVE_SHIPMENT_SUCCESS);
    		}else if(action == SavePayment){
    			handler.sendEmptyMessage(MSG_WHAT_SAVE_PAYMENT_SUCCESS);
    		}else if(action == SubmitInvoice){
    			handler.sendEmptyMessage(MSG_WHAT_SUBMIT_INVOICE_SUCCESS);
    		}else if(action == SubmitOrder){
    			// The parsed object is handed to the commit-info fragment. If parsing fails, null
    			// is passed on.
    			String OrderResult = resultObj.optString("result");
				JSONObject jsObject_result = null;
			    try{
			    	jsObject_result = new JSONObject(OrderResult);
			    }catch (JSONException e){
			    	e.printStackTrace();
			    }
			    sendMsgToast(jsObject_result);
    		}
    	} else {
    		if(action == GetOrderFlow) {
    			handler.sendEmptyMessage(MSG_WHAT_GET_FALIED);
    		}else if(action == GetInvoice){
    			handler.sendEmptyMessage(MSG_WHAT_GET_INVOICE_FALIED);
    		}else if(action == SaveShipAddress){
    			handler.sendEmptyMessage(MSG_WHAT_SAVE_SHIP_ADDRESS_FALIED);
    		}else if(action == SaveShipment){
    			handler.sendEmptyMessage(MSG_WHAT_SAVE_SHIPMENT_FALIED);
    		}else if(action == SavePayment){
    			handler.sendEmptyMessage(MSG_WHAT_SAVE_PAYMENT_FALIED);
    		}else if(action == SubmitInvoice){
    			handler.sendEmptyMessage(MSG_WHAT_SUBMIT_INVOICE_FALIED);
    		}else if(action == SubmitOrder){
    			String error_Code = resultCode.getResultErrorCode();
    			postSubmitOrderFailed(error_Code);
    		}
    	}
    }
    
    private void handleFailedResult(Command.CommandResult result, RequestConstant.DangDang_Method action) {
    	
    	// Covers replies that did not succeed as a type. SubmitOrder and SaveShipAddress show the
    	// generic no-network tip instead of step-specific text.
    	if(action == GetOrderFlow) {
    		handler.sendEmptyMessage(MSG_WHAT_GET_FALIED);
    	}else if(action == GetInvoice){
    		handler.sendEmptyMessage(MSG_WHAT_GET_INVOICE_FALIED);
    	}else if(action == SaveShipment){
    		handler.sendEmptyMessage(MSG_WHAT_SAVE_SHIPMENT_FALIED);
    	}else if(action == SavePayment){
    		handler.sendEmptyMessage(MSG_WHAT_SAVE_PAYMENT_FALIED);
    	}else if(action == SubmitInvoice){
    		handler.sendEmptyMessage(MSG_WHAT_SUBMIT_INVOICE_FALIED);
    	}else if(action == SubmitOrder || action == SaveShipAddress){
    		handler.sendEmptyMessage(MSG_WHAT_GET_DATA_NULL);
    	}
    }
	
	@Override
	public void onCommandResultMain(Command.CommandResult result) {
		LogM.v(" onCommandResultMain=", result.getCommand().getAction().getMethod());
        // The action identifies which request this reply answers, and both handlers branch on it.
        RequestConstant.DangDang_Method action = result.getCommand().getAction();

        if (result.getResultType() == Command.CommandResult.ResultType.Success) {
        	printLog(" onCommandResult=" + result.getResult());
        	handleSuccessResult(result, action);
        } else {
        	handleFailedResult(result, action);
        }
	}
	
	/**
	 * Copies the whole order-flow reply into the fields and the summary views. optString turns
	 * missing keys into "", so the fields are never null here.
	 */
	public void fillMoreData(JSONObject jsonObject){
		//还有一些信息的填充
		String totalMoney = jsonObject.optString("total"); //缴费总额
		mTotalNum = jsonObject.optInt("cart_count"); //商品总数
		String barginMoney = jsonObject.optString("bargin_total"); //商品总额
		String shipFee = jsonObject.optString("shipping_fee"); //运费
		
		TextView barginMoneyTip = (TextView)mContentView.findViewById(R.id.product_all_money_num);
		barginMoneyTip.setText("¥" + barginMoney);
		
		TextView shipFeeTip = (TextView)mContentView.findViewById(R.id.product_all_portage_num);
		shipFeeTip.setText("¥" + shipFee);
		
		TextView payAllMoney = (TextView)mContentView.findViewById(R.id.product_all_amount);
		payAllMoney.setText("¥" + totalMoney);
		
		mShipType = jsonObject.optString("ship_type");
		mShipDateType = jsonObject.optString("ship_date_type");
		mPayId = jsonObject.optString("pay_id");
		mPayType = jsonObject.optString("pay_type");
		mPayTypeName = jsonObject.optString("pay_type_name");
		if(mPayTypeName != null && !mPayTypeName.equals(""))
			mPayTypeNameTip.setText(mPayTypeName);
		
		mInvoiceNeed = jsonObject.optString("invoice_need");
		mInvoiceTitle = jsonObject.optString("invoice_title");
		mInvoiceContent = jsonObject.optString("invoice_content");
		mShopId = jsonObject.optString("shop_id");
		
		mShipName = jsonObject.optString("ship_name");
		mShipAddress = jsonObject.optString("ship_address");
		mShipZip = jsonObject.optString("ship_zip");
		mCountryId = jsonObject.optString("country_id"); //国家id
		mProvinceId = jsonObject.optString("province_id");//省id
		mCityId = jsonObject.optString("city_id");//市id
		mTownId = jsonObject.optString("town_id");//区id
		mAddrId = jsonObject.optString("addr_id");//地址id
		mShipTel = jsonObject.optString("ship_tel");
		mShipMb = jsonObject.optString("ship_mb");
		
		// Builds the consignee line as name, province, city, address, zip, tel, mobile, joined by
		// commas, and drops tel when it is empty. For example, N,P,C,S,Z,T,M becomes N,P,C,S,Z,M
		// when tel is "".
		StringBuilder buff = new StringBuilder(mShipName);
		buff.append(",");
		buff.append(jsonObject.optString("province_name"));
		buff.append(",");
		buff.append(jsonObject.optString("city_name"));
		buff.append(",");
		buff.append(mShipAddress);//地址
		buff.append(",");
		buff.append(mShipZip);
		buff.append(",");
		if(!mShipTel.equals("") && mShipTel != null){
			buff.append(mShipTel);
			buff.append(",");
		}
		buff.append(mShipMb);
		
		// On the first reply with an empty address, the address list opens, and the rest of this
		// method (button state, delivery time, invoice views) is skipped.
		if(mShipAddress.equals("") && is_address_valid_first==false )//如果获取地址为空，则转向地址列表
		{
			is_address_valid_first=true;
			Intent intent = new Intent(mContext, BookPersonalActivity.class);
			intent.putExtra("key_personal", "addrList");
			startActivityForResult(intent, 10);
		}else{
			mProductConsigneeTip.setText(buff.toString());

			// A missing city_is_cod reads as false, which disables the commit button and offers
			// the address list.
			boolean city_is_valid = jsonObject.optBoolean("city_is_cod"); //城市是否支持货到付款
			if(!city_is_valid)
			{
				mPayCommit.setBackgroundResource(R.drawable.submit_order_btn_gray);
				mPayCommit.setEnabled(false);
				final CommonDialog dialog=new CommonDialog(mContext, R.style.dialog_commonbg);
				dialog.setInfo("您填写的收货地址暂不支持货到付款，请选择其他收货地址或者登录PC选择其他支付方式");
				dialog.setOnSureClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext, BookPersonalActivity.class);
						intent.putExtra("key_personal", "addrList");
						startActivityForResult(intent, 10);
						dialog.dismiss();
					}
				});
				dialog.setOnCancleClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}
			else{
				mPayCommit.setBackgroundResource(R.drawable.submit_order_btn);
				mPayCommit.setEnabled(true);
			}

			// A missing or non-numeric ship_date_type, a value of 0 or below, or a value greater
			// than the number of items in express_time_items falls back to the third item and
			// stores "3".
			int dateType = 0;
			try {
				dateType = Integer.parseInt(mShipDateType);
			} catch (NumberFormatException e) {
				dateType = 0;
			}
			final String[] arraystr = getResources().getStringArray(R.array.express_time_items);
			if(dateType > 0 && dateType <= arraystr.length) {
				mExpressTimeTip.setText(arraystr[dateType-1]);
			}
			else {
				mShipDateType = "3";
				mExpressTimeTip.setText(arraystr[2]);
			}
			
			// Any invoice_need other than "1" unchecks the box and hides the invoice section.
			if(mInvoiceNeed.equals("1")) {
				mCheckReceiptInfo.setChecked(true);
				mReceiptContentLayout.setVisibility(View.VISIBLE);
			}else{
				mCheckReceiptInfo.setChecked(false);
				mReceiptContentLayout.setVisibility(View.GONE);
			}
			
			if(!mInvoiceTitle.equals("")) {
				
				mInvoiceTitleTip.setText(mInvoiceTitle);
			}else {
				// An empty server title falls back to the field's hint text, so the hint is what
				// gets submitted.
				mInvoiceTitle = mInvoiceTitleTip.getHint().toString();
			}
			
			if(!mInvoiceContent.equals("")) {
				mInvoiceContentTip.setText(mInvoiceContent);
			}else {
				// An empty server content falls back to the label's current text.
				mInvoiceContent = mInvoiceContentTip.getText().toString();
			}
			
		}
	}
	
	public void fillOrderDataTitle(int count) {  // 添加包裹标题
		// A title row holds only bookName, so the adapter renders its price as empty and styles it
		// as a header, and clicks on it are ignored.
		HashMap<String, Object> hashMap = new HashMap<String, Object>(9);
		hashMap.put("bookName", "包裹" + count + ":");
		mListMap.add(hashMap);
	}
	
	public void fillListData(JSONObject object){
		HashMap<String, Object> hashMap = new HashMap<String, Object>(9);
		// Each product row keeps productId and cover for the detail screen, plus price, count and
		// bookName for display.
		hashMap.put("productId", object.optString("product_id", ""));
		String productId = object.optString("product_id", "");
		// Joins the price and count. For example, sale_price "25.00" with product_count "2" gives
		// "¥25.00*2".
		hashMap.put("price", "¥"+object.optString("sale_price","")+
				 "*"+ object.optString("product_count", ""));  //价格和数量
		hashMap.put("count", object.optString("product_count", "")); 
		String tempBookName = object.optString("product_name", "");
		String bookName;
		// Cuts the name at the last e-book marker. For example, "Title(电子书)" becomes "Title", and
		// a name without the marker stays as it is.
		int pos = tempBookName.lastIndexOf("(电子书)");
		if(pos != -1)
		{
			bookName = tempBookName.substring(0, pos);
		}else 
			bookName = tempBookName;
		hashMap.put("bookName", bookName);
		// The cover URL is built from the product id and the raw cover value, which defaults to
		// null when absent.
		hashMap.put("cover", DROSUtility.getPicUrl(productId,object.optString("cover", null)));
		mListMap.add(hashMap);
	}
	
	protected void handlePaperOrderFlow(JSONObject jsonObject) { //填充订单列表
		
		if(jsonObject != null) {

			// Runs before the list rebuild, so the address redirect can start even while the list
			// is still being filled.
			fillMoreData(jsonObject);
			// Clears the list in place instead of replacing it, because the adapter holds this
			// same list object.
			if(mListMap.size() > 0)
				mListMap.clear();	
			if(jsonObject.optBoolean("have_part_order"))   //拆单
			{
				((TextView)mContentView.findViewById(R.id.product_all_money_pay_tip)).setText(R.string.product_all_money_order_pay); 
				((LinearLayout)mContentView.findViewById(R.id.product_why_order_Layout)).setVisibility(View.VISIBLE);
				//显示拆单说明按钮
				ImageView product_why_order_image=(ImageView)mContentView.findViewById(R.id.product_why_order_image);
				product_why_order_image.setOnClickListener(whyOrderHelp);
				
				JSONArray orderList = jsonObject.optJSONArray("part_order_items");
				if(orderList != null)
					for(int i = 0; i< orderList.length(); i++){
						JSONObject object = (JSONObject)orderList.optJSONObject(i);
						if(object != null){
							JSONArray bookList = object.optJSONArray("order_part_cart_items");
							if(bookList != null) {
								fillOrderDataTitle(i + 1);
								for(int j = 0; j< bookList.length(); j++){
									JSONObject bookObject = (JSONObject)bookList.optJSONObject(j);
									if(bookObject != null){
										fillListData(bookObject);
									}
								}
							}
						}
					}
				
			}
			else
			{
					((TextView)mContentView.findViewById(R.id.product_all_money_pay_tip)).setText(R.string.product_all_money_pay); 
					((LinearLayout)mContentView.findViewById(R.id.product_why_order_Layout)).setVisibility(View.GONE);
				// An order that is not split lists cart_items directly, with no package titles.
				JSONArray bookList = jsonObject.optJSONArray("cart_items");
				if(bookList != null)
					for(int i = 0; i< bookList.length(); i++){
						JSONObject object = (JSONObject)bookList.optJSONObject(i);
						if(object != null){
							fillListData(object);
						}
					}
			}
			

			if(mSimpleAdapter != null)
				mSimpleAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * A Handler built with no arguments uses the looper of the thread that constructs the
	 * fragment, so the message cases below run there.
	 */
	final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
	            case MSG_WHAT_GET_SUCCESS:
					hideLoading();
		            JSONObject jsonObject = (JSONObject) msg.obj;
		            handlePaperOrderFlow(jsonObject);
		            break;
		        case MSG_WHAT_GET_FALIED:
					hideLoading();
			        SystemLib.showTip(mContext, "获取结算信息失败");
			        break;
		        case MSG_WHAT_GET_INVOICE_SUCCESS:
				 	hideLoading();
				 	JSONObject invoiceObject = (JSONObject) msg.obj;
		            handleInvoiceContent(invoiceObject);
		            break;
		        case MSG_WHAT_GET_INVOICE_FALIED:
				 	hideLoading();
				 	SystemLib.showTip(mContext, "获取发票内容失败");
				 	break;
				 case MSG_WHAT_GET_DATA_NULL:
				 	hideLoading();
				 	SystemLib.showTip(mContext, getString(R.string.personal_prompt_nonet));
				 	break;
		        // Each chain step's success starts the next request without hiding loading, so the
		        // indicator stays up through all four requests.
		        case MSG_WHAT_SAVE_SHIPMENT_SUCCESS:
		        	handleSavePayment();
		        	break;
		        case MSG_WHAT_SAVE_SHIPMENT_FALIED:
				 	hideLoading();
				 	SystemLib.showTip(mContext, "保存送货时间失败");
				 	break;
		        case MSG_WHAT_SAVE_PAYMENT_SUCCESS:
		        	handleSubmitInvoice();
		        	break;
		        case MSG_WHAT_SAVE_PAYMENT_FALIED:
		        	hideLoading();
		        	SystemLib.showTip(mContext, "保存支付方式失败");
		        	break;
		        case MSG_WHAT_SUBMIT_INVOICE_SUCCESS:
		        	handleSubmitOrder();
		        	break;
		        case MSG_WHAT_SUBMIT_INVOICE_FALIED:
		        	hideLoading();
		        	SystemLib.showTip(mContext, "保存发票信息失败");
	            	break;
		        case MSG_WHAT_SUBMIT_ORDER_SUCCESS:
		    		hideLoading();
		    		int broughtNum = DROSUtility.getBroughtPrompt();
		    		// Subtracts the submitted count from the stored unpaid count. For example, a
		    		// stored value of 5 and cart_count 3 store and broadcast 2.
		    		int promptNum = broughtNum - mTotalNum;  //未付款商品数量减少
		    		DROSUtility.setBroughtPrompt(promptNum); //保存
		    		mAccountManager.saveRemoveLoginData(); //需要消除本地的登录信息
		    		
		    		sendBroadcastForPromptNum(promptNum);  
		    		
		    		SystemLib.showTip(mContext, "订单已提交成功");
		    		JSONObject jsObject_result = (JSONObject)msg.obj;
		    		BookShopCartPayCommitInfoFragment fragment = new BookShopCartPayCommitInfoFragment();
		    		// Swaps this screen for the commit-info fragment in the same container,
		    		// passing the submit reply.
		    		fragment.initRegister(1, jsObject_result);
		    		replaceFragment(fragment, R.id.shopcart_pay_container, "BookShopCartPayCommitInfoFragment");
	            	break;
		        case MSG_WHAT_SUBMIT_ORDER_FALIED:
		        {
		        	hideLoading();
			        String showtip = "订单提交失败";
		        	// Maps known server codes to specific messages, and any other code keeps the
		        	// generic failure text. Code "4" also opens a dialog on top of the tip.
		        	String errorcode = (String)msg.obj;
		        	if(errorcode.equals("2"))
		        		showtip = "记录不存在或者应收写入失败或者地址薄不存在";
		        	else if(errorcode.equals("4"))
		        	{
		        		showtip = "该地区暂不支持货到付款，请更换其他收货地址";
		        		final CommonDialog dialog=new CommonDialog(mContext, R.style.dialog_commonbg);
						dialog.setInfo("该地区暂不支持货到付款,继续购买,请登陆www.dangdang.com");
						dialog.setTitleIcon(R.drawable.tip_waring);
						dialog.setOnSureClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						dialog.setOnCancleClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								
							}
						});
						dialog.show();
		        	}
		        	else if(errorcode.equals("3"))
		        		showtip = "插入记录失败";
		        	else if(errorcode.equals("5"))
		        		showtip = "订单号有问题 限购 运费异常";
		        	else if(errorcode.equals("7"))
		        		showtip = "城市冲突或者购物车无记录";
		        	else if(errorcode.equals("13"))
		        		showtip = "限制发送方式错误";
		        	else if(errorcode.equals("14"))
		        		showtip = "限制cod支付方式的错误 ";
		        	SystemLib.showTip(mContext, showtip);
		            break;
		        }
		        case MSG_WHAT_SAVE_SHIP_ADDRESS_SUCCESS:
		        	hideLoading();
		        	SystemLib.showTip(mContext, "已保存收货人信息");
		        	break;
		        case MSG_WHAT_SAVE_SHIP_ADDRESS_FALIED:
		        	hideLoading();
		        	SystemLib.showTip(mContext, "保存收货人信息失败");
		        	break;
		        default:
		            break;
            }
        }
    };
    private void sendBroadcastForPromptNum( int num){
    	
    	//剩余条数
        Intent mIntent_update = new Intent("dangdangHD.broadcast.ACTION.NOTIFY_SHOPCART_PROMPT_NUM");
        mIntent_update.putExtra("action_prompt_num",num); 
        mContext.sendBroadcast(mIntent_update);
    }
    /**
     * Despite its name, this posts the order-success message that carries the parsed submit reply.
     */
    protected void sendMsgToast(JSONObject jsObject) {

        Message msg = handler.obtainMessage(MSG_WHAT_SUBMIT_ORDER_SUCCESS);
        msg.obj = jsObject;
        handler.sendMessage(msg);
    }
    
    protected void postOrderFlow(JSONObject jsObject) {

        Message msg = handler.obtainMessage(MSG_WHAT_GET_SUCCESS);
        msg.obj = jsObject;
        handler.sendMessage(msg);
    }
    
    protected void postInvoiceSuccess(JSONObject jsObject) {

        Message msg = handler.obtainMessage(MSG_WHAT_GET_INVOICE_SUCCESS);
        msg.obj = jsObject;
        handler.sendMessage(msg);
    }
    
    protected void postSubmitOrderFailed(String errorcode) {

        Message msg = handler.obtainMessage(MSG_WHAT_SUBMIT_ORDER_FALIED);
        msg.obj = errorcode;
        handler.sendMessage(msg);
    }
	@Override
	public void onResume() {
		super.onResume();
		// Reloads the order data every time the fragment resumes, such as after returning from the
		// address list, so totals and COD status stay current.
		handleGetPaperOrderFlow(mCartId);
	}

	@Override
	public void onDestroyImpl() {
		printLog(" onDestroyImpl() ");
        cancelCommanding();
	}
	
	class BookShopCartGetPaperPayListAdapter extends SimpleAdapter {
		/**
		 * The same list object as the fragment's mListMap, cast from the constructor's data
		 * argument.
		 */
		ArrayList<HashMap<String, Object>> mBookList;

		public BookShopCartGetPaperPayListAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			mBookList = (ArrayList<HashMap<String, Object>>) data;
		}

		@Override
		public int getCount() {
			return mBookList.size();
		}
		
		@Override
		public HashMap<String, Object> getItem(int position) {
			// Returns null for a position past the end instead of throwing.
			return position < mBookList.size() ? mBookList.get(position):null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			// SimpleAdapter sets the bound text to "" when a row lacks a key. So title rows, which
			// have no price, get white text on dark grey, and product rows get dark text on the
			// item box background.
			if(view != null && position < mBookList.size()) {
				TextView bookPrice = (TextView)view.findViewById(R.id.bs_order_item_book_price);
				TextView bookName = (TextView)view.findViewById(R.id.bs_order_item_book_name);
				LinearLayout boxLayout = (LinearLayout)view.findViewById(R.id.bs_item_box_layout);
				if(bookPrice != null) {
					String price = bookPrice.getText().toString();
					LogM.d(TAG, "price="+price);
					if(price != null && !price.equals("")){
						bookName.setTextColor(0xff212121);
						boxLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.personal_item_box_bg));
					}else{
						bookName.setTextColor(0xffffffff);
						boxLayout.setBackgroundColor(0xff5a5a5a);
					}
				}
			}
			return view;
		}
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode and resultCode are not checked; any non-null data is treated as an address
		// returned from the list.
		if(data!=null ) {
			
			PersonalAddress mToPaperPayAddr=(PersonalAddress) data.getParcelableExtra("resultdatakey");//得到新Activity 关闭后返回的数据
			mShipName = mToPaperPayAddr.getShipMan();
			mShipAddress = mToPaperPayAddr.getAddrDetail();
			mShipZip = mToPaperPayAddr.getShipZip();
			// The country id is fixed, and the other ids are turned into strings from the returned
			// address.
			mCountryId = "9000";
			mProvinceId = ""+mToPaperPayAddr.getProvinceId();
			mCityId = ""+mToPaperPayAddr.getCityId();
			mTownId = ""+mToPaperPayAddr.getAreaId();
			mAddrId = ""+mToPaperPayAddr.getCustAddrId();
			mShipTel = mToPaperPayAddr.getShipTelePhone();
			mShipMb = mToPaperPayAddr.getShipPhone();
			mIsvalidAddress = 1;
			
			mProductConsigneeTip.setText(mToPaperPayAddr.toString());
			if(mShipTel == null)mShipTel = "";
			
			// The commit button is enabled only when the consignee line is neither the placeholder
			// nor empty, which matches the guard in mBtnPayCommit.
			if(mProductConsigneeTip.getText().toString().equals("请编辑") ||mProductConsigneeTip.getText().toString().equals("")){
				mPayCommit.setBackgroundResource(R.drawable.submit_order_btn_gray);
				mPayCommit.setEnabled(false);
			}
			else{
				mPayCommit.setBackgroundResource(R.drawable.submit_order_btn);
				mPayCommit.setEnabled(true);
			}		
			
				// Sends the chosen address to the server for this cart, with the address flag "1",
				// the channel id as the source, and a fixed last value.
				handleSaveShipAddress(mCartId,mShipName,mShipAddress,mShipZip,
					 mCountryId,mProvinceId,mCityId,mTownId,mAddrId,mShipTel,
					 mShipMb,""+mIsvalidAddress,mConfigManager.getChannelId(),"109");
		}
	}
}
