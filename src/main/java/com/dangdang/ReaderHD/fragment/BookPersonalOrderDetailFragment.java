/*
 * Shows the details of one order: summary fields come from the map handed to the constructor (or
 * restored from saved state), and the rest come from an order-detail request sent when the view is
 * built. onCreateViewImpl fills the summary fields and calls getData, which shows a loading
 * indicator and sends the GetOrderDetail command. onCommandResult stores a successful result in
 * mOrderDetailMap and posts a refresh through handler; failures post toasts and a refresh that
 * mainly hides loading. setViewResult copies the product list into the adapter's backing list and
 * fills the receiver, shipping, payment and invoice fields from the nested map.
 */
package com.dangdang.ReaderHD.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.activity.BookPersonalActivity;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.uiframework.ExpandListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * description: 我的订单 详细信息页面
 */
public class BookPersonalOrderDetailFragment extends BookPersonalActivity.BasePersonalFragment{

	
    /**
     * Message codes for handler; MSG_HIDE_PROGRESS_VIEW is handled exactly like MSG_WHAT_REFRESH,
     * since a refresh with no detail data just hides the loading indicator.
     */
    private  final static int MSG_WHAT_REFRESH= 0x00;
    private  final static int MSG_P_WHAT_TOAST1= 0x01;
    private  final static int MSG_HIDE_PROGRESS_VIEW= 0x02;

	/**
	 * Summary map read with the keys order_no, order_price, order_state and order_date; it must be
	 * non-null by onCreateViewImpl, and it is saved in onSaveInstanceState so the no-argument
	 * constructor path can get it back.
	 */
	private HashMap<String, Object> mapDatas;
    /**
     * Reset to an empty map on each view creation, so a refresh before any result arrives leaves
     * the fields untouched.
     */
    private HashMap<String, Object> mOrderDetailMap;
    private String mOrderId;
    
    public static final String PRODUCT_NAME = "product_name";
    public static final String PRODUCT_PRICE = "product_price";
    public static final String PRODUCT_QUANTITY = "product_quantity";
    
    public static final String PAYTYPE = "paytype";
    public static final String ISINVOICENEED = "isinvoiceneed";
    public static final String INVOICECONTENT = "invoicecontent";
    public static final String INVOICETITLE = "invoicetitle";
    public static final String PRODUCTID = "productid";
    public static final String SHIPTYPE = "shiptype";
    public static final String RECEIVERPHONE = "receiverphone";
    public static final String RECEIVERADDRESS = "receiveraddress";
    public static final String RECEIVERNAME = "receivername";
    public static final String SHIPPINGFEE = "shippingfee";
    public static final String TOTALBARGINPRICE = "totalbarginprice";
    public static final String INCLUDE_LIST = "include_list";
    public static final String EXCLUDE_LIST = "exclude_list";
    /**
     * Threshold for the first product id in the detail data; an id above it hides the receiver,
     * shipping and invoice sections.
     */
    public static final int PRODUCTID_CONSTANTS = 1900000000;

    public static final RequestConstant.DangDang_Method  GETORDERDETAIL= RequestConstant.DangDang_Method.GetOrderDetail;

 	private TextView mAllMoney,mTCharge,mPayMoney,mPersonName,mPersonAddr,
								mPersonPhone,mSendWay,mSendTime,mPayWay, mReceiptHeader,mReceiptContent,
								mOrderNo,mOrderPrice,mOrderState,mOrderDate,mSendWayAndTimeHeader,
								mPersonInfoHeader,mReceiptInfoheader;
	private LinearLayout mOutestLayout,mPersonInfoLayout,
	mSendWayAndTimeLayout,mReceiptInfoLayout;
	private ExpandListView mListView;
	private BookAdapter adapter ;
	/**
	 * Backing list for adapter, filled by setProductList and read by every adapter method.
	 */
	private List<HashMap<String, String>> mList;
	/**
	 * Set only by a successful result with a non-null payload; it gates making the outer layout
	 * visible.
	 */
	private boolean mOrderLoaded;
	
    public BookPersonalOrderDetailFragment(HashMap<String, Object> mapDatas) {
 		this.mapDatas=mapDatas;
	}

    private final static String KEY_ORDER_MAP = "order_map";

    /**
     * Used on re-creation; mapDatas is then recovered from the saved Bundle in onCreate.
     */
    public BookPersonalOrderDetailFragment() {
        super();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A map given to the constructor takes priority; the saved copy is used only when none was
        // given.
        if (mapDatas == null && savedInstanceState != null) {
            mapDatas = (HashMap<String, Object>) savedInstanceState.getSerializable(KEY_ORDER_MAP);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_ORDER_MAP, mapDatas);
    }

    @Override
    public View onCreateViewImpl(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hd_book_personal_orderdetail, container, false);
       // initView assigns all view fields, so it must run before the setText calls below.
       initView(view);
 		mOrderNo.setText(mapDatas.get("order_no").toString());
 		mOrderPrice.setText(mapDatas.get("order_price").toString());
 		mOrderState.setText(mapDatas.get("order_state").toString());
 		mOrderDate.setText(mapDatas.get("order_date").toString());
 		mPayMoney.setText(mapDatas.get("order_price").toString());
        // The order number doubles as the id passed to the detail request.
        mOrderId = mapDatas.get("order_no").toString();
        mOrderDetailMap = new HashMap<String, Object>();
        getData();


        return view;
    }

    public void update(){
        setTitle();
    }

    public void setTitle(){
        setTitle(R.string.personal_myorder);
    }
    
    private void getData() {
    	 // The reply arrives in onCommandResult, which in every branch leads to a refresh that
    	 // calls hideLoading.
    	 showLoading();
		 sendCommand(GETORDERDETAIL,mOrderId); 
	}

	public void initView(View view){
		update();
		mAllMoney=(TextView)view.findViewById(R.id.personal_orderdetail_allmoney);
		mTCharge=(TextView)view.findViewById(R.id.personal_orderdetail_tcharge);
		mPayMoney=(TextView)view.findViewById(R.id.personal_orderdetail_paymoney);
		mPersonName=(TextView)view.findViewById(R.id.personal_orderdetail_personname);
		mPersonAddr=(TextView)view.findViewById(R.id.personal_orderdetail_personaddr);
		mPersonPhone=(TextView)view.findViewById(R.id.personal_orderdetail_personphone);
		mSendWay=(TextView)view.findViewById(R.id.personal_orderdetail_sendway);
		mSendTime=(TextView)view.findViewById(R.id.personal_orderdetail_sendtime);
		mPayWay=(TextView)view.findViewById(R.id.personal_orderdetail_payway);
		mReceiptHeader=(TextView)view.findViewById(R.id.personal_orderdetail_receiptheader);
		mReceiptContent=(TextView)view.findViewById(R.id.personal_orderdetail_receiptcontent);
		mOrderNo=(TextView)view.findViewById(R.id.personal_orderdetail_no);
		mOrderPrice=(TextView)view.findViewById(R.id.personal_orderdetail_price);
		mOrderState=(TextView)view.findViewById(R.id.personal_orderdetail_state);
		mOrderDate=(TextView)view.findViewById(R.id.personal_orderdetail_date);
		mPersonInfoHeader=(TextView)view.findViewById(R.id.personal_myorder_detail_personinfo_text);
		mSendWayAndTimeHeader=(TextView)view.findViewById(R.id.personal_myorder_detail_sendwayandtime_text);
		mReceiptInfoheader=(TextView)view.findViewById(R.id.personal_myorder_detail_receiptinfo_text);
		mPersonInfoLayout=(LinearLayout)view.findViewById(R.id.personal_orderdetail_personinfo_layout);
		mSendWayAndTimeLayout=(LinearLayout)view.findViewById(R.id.personal_orderdetail_sendwayandtime_layout);
		mReceiptInfoLayout=(LinearLayout)view.findViewById(R.id.personal_orderdetail_receiptinfo_layout);
		mOutestLayout=(LinearLayout)view.findViewById(R.id.personal_orderdetail_outest_layout);
		mListView=(ExpandListView)view.findViewById(R.id.personal_orderdetail_booklist);
		adapter=new BookAdapter(getActivity());
		mList=new ArrayList<HashMap<String, String>>();
		mListView.setAdapter(adapter);
	}

    @Override
    public void onCommandResult(Command.CommandResult result) {
    	super.onCommandResult(result);
    	RequestConstant.DangDang_Method action = result.getCommand().getAction();
 
    	// On failure the refresh runs once directly and, for the detail request, again via
    	// MSG_HIDE_PROGRESS_VIEW from handleFailedResult.
    	if(result.getResultType()== Command.CommandResult.ResultType.Success){//调用后成功
    		    handleSuccessResult(result, action);
        }else{
        	handleMsgForRefreshOrder(); 
        	handleFailedResult(result, action);
        }
    }
    
    private void handleFailedResult(Command.CommandResult result,RequestConstant.DangDang_Method action) {
    	 Command.ResultExpCode resultCode = result.getResultCode();
         if (resultCode != null) {            
        	 sendMsg2Toast(this.getErrorCodeMsg(resultCode.errorCode)); 
         }
    	 if (action == GETORDERDETAIL)
    		 handler.sendEmptyMessage(MSG_HIDE_PROGRESS_VIEW);
	}
    
    /**
     * Only the no-network code gets its own message; every other code, "9999" included, maps to
     * personal_prompt_0.
     */
    public int getErrorCodeMsg(String errorCode) {
		int resid = R.string.personal_prompt_0;
		if (Command.ResultExpCode.ERRORCODE_NONET.equals(errorCode)) {
			resid = R.string.personal_prompt_nonet;
		} else if ("9999".equals(errorCode)) {		 	
			resid = R.string.personal_prompt_0;
		}
		return resid;
	}
    private void handleSuccessResult(Command.CommandResult result, RequestConstant.DangDang_Method action) {
    	Command.ResultExpCode resultCode = result.getResultCode();
        // A status of false means the server rejected the request: loading is hidden and the error
        // code picks a toast.
        if (resultCode.getResultStatus()) {
            Object obj = result.getResult();
            if (obj != null) {
            	mOrderLoaded=true;
            	getOrderListResultSuccess(obj);
                 
			}else {
				 handler.sendEmptyMessage(MSG_HIDE_PROGRESS_VIEW);
			}
        }else{       	
        	handler.sendEmptyMessage(MSG_HIDE_PROGRESS_VIEW);
        	errorCodePrompt(result.getResultCode());
        	
        }
	}
  
    /**
     * Only code "3" gets a distinct message (personal_addr_prompt0); "1", "200" and any other code
     * all show personal_prompt_0.
     */
    private void errorCodePrompt(Command.ResultExpCode resultCode) {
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
    
    public void showToast(int resid) {
    	Toast.makeText(getActivity(), resid, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * The string resource id travels in arg1 so the toast is shown on handler's thread.
     */
    protected void sendMsg2Toast(int res){
 		Message msg =handler.obtainMessage(MSG_P_WHAT_TOAST1);
 		msg.arg1=res;
		handler.sendMessage(msg);
 	}
    /**
     * Created on the thread that constructs the fragment, so its messages and posted runnables run
     * there.
     */
    final Handler handler = new Handler() {
       @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WHAT_REFRESH:   //刷新页面上的数据
                	handleMsgForRefreshOrder();
                    break;
                case MSG_P_WHAT_TOAST1:
                	showToast( msg.arg1);
                	break;
                case MSG_HIDE_PROGRESS_VIEW:
                	handleMsgForRefreshOrder();
                	break;
            }
        }
    };
    
    /**
     * The payload is cast unchecked; it must be a HashMap holding an include_list list of product
     * maps and an exclude_list map.
     */
    private void getOrderListResultSuccess(Object obj) {
    	mOrderDetailMap=(HashMap<String, Object>)obj;
    	handler.sendEmptyMessage(MSG_WHAT_REFRESH);
	}

    /**
     * The UI work is posted to handler, which runs it on the thread that created the fragment. The
     * extra thread only does the post. The outer layout becomes visible only after a successful,
     * non-null result has set mOrderLoaded.
     */
    private void handleMsgForRefreshOrder() {
    	Runnable runnableUi=new Runnable(){
    		@Override
    		public void run() {
    			setViewResult();
    			hideLoading();
            	if (mOrderLoaded) {
            		mOutestLayout.setVisibility(View.VISIBLE);
    			}
    		}
    	};
    	new Thread(){
            public void run(){               
                handler.post(runnableUi); //在主线程中刷新ui
            }
        }.start();
	}

	/**
	 * Appends to mList without clearing it, so each call on a non-empty detail map adds the
	 * products again.
	 */
	private void setProductList() {
    	List<HashMap<String, String>> list=(List<HashMap<String, String>>)mOrderDetailMap.get(INCLUDE_LIST);
    	for (int i = 0; i < list.size(); i++) {
    		mList.add(list.get(i));
		}
    	adapter.notifyDataSetChanged();
    }
	private void setViewResult() {
		// An empty detail map (no successful result yet) leaves every field as the layout set it.
		if (mOrderDetailMap.size()>0) {
			setProductList();
			HashMap<String, Object> exmap=(HashMap<String, Object>)mOrderDetailMap.get(EXCLUDE_LIST);
			// The total is prefixed with the price flag string; the shipping fee is shown bare.
			mAllMoney.setText(getString(R.string.personal_myorder_price_flag)+exmap.get(TOTALBARGINPRICE).toString());
			mTCharge.setText(exmap.get(SHIPPINGFEE).toString());
			mPersonName.setText(exmap.get(RECEIVERNAME).toString());
			mPersonAddr.setText(exmap.get(RECEIVERADDRESS).toString());
			mPersonPhone.setText(exmap.get(RECEIVERPHONE).toString());
			// The ship type is split on the full-width comma: "A，B" gives send way "A" and send
			// time "B"; with no such comma only the send way is set.
			String [] str=exmap.get(SHIPTYPE).toString().split("，");
			mSendWay.setText(str[0]);
			if (str.length>1) {
				mSendTime.setText(str[1]);
			}
			mPayWay.setText(exmap.get(PAYTYPE).toString());
			// Invoice fields are filled for any value other than exactly "False", so "True" and
			// even "false" both fill them.
			if (!exmap.get(ISINVOICENEED).toString().equals("False")) {
				mReceiptHeader.setText(exmap.get(INVOICETITLE).toString());
			    mReceiptContent.setText(exmap.get(INVOICECONTENT).toString());
			}
			
			// Only the first of the comma-separated ids is parsed: "1900000001,42" gives
			// 1900000001, which exceeds 1900000000, so all six section views are hidden. A
			// non-numeric or out-of-int-range first id makes parseInt throw.
			String [] plist=exmap.get(PRODUCTID).toString().split(",");
			if (Integer.parseInt(plist[0])>PRODUCTID_CONSTANTS) {
				mPersonInfoLayout.setVisibility(View.GONE);
				mSendWayAndTimeLayout.setVisibility(View.GONE);
				mReceiptInfoLayout.setVisibility(View.GONE);
				mPersonInfoHeader.setVisibility(View.GONE);
				mSendWayAndTimeHeader.setVisibility(View.GONE);
				mReceiptInfoheader.setVisibility(View.GONE);
			}
		}

	}

	@Override
	public void onDestroyImpl() {
		// Keeps the loading indicator from staying up after the view is destroyed mid-request.
		hideLoading();
	}
	
	/**
	 * Lists the order's products from mList; each row shows the name and a "price * quantity"
	 * line.
	 */
	public class BookAdapter  extends BaseAdapter {
 		private  Context context;
 		public BookAdapter(Context context) {
 			this.context=context;
 			
 		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Map<String, String> getItem(int location) {
			return mList.get(location);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int location, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call; convertView is not reused.
			View view =LayoutInflater.from(context).inflate(R.layout.hd_book_personal_orderdetail_item, null);
			TextView bookname=(TextView)view.findViewById(R.id.personal_orderdetail_bookname);
			TextView priceandnum=(TextView)view.findViewById(R.id.personal_orderdetail_priceandnum);
			Map<String, String> map=getItem(location);
			bookname.setText(map.get(PRODUCT_NAME));
			// For price "12.5" and quantity "2" the row reads the price flag followed by "12.5 *
			// 2".
			priceandnum.setText(getString(R.string.personal_myorder_price_flag)+map.get(PRODUCT_PRICE)
									+" * "+map.get(PRODUCT_QUANTITY));
			return view;
		}
 	}

}
