/*
 * Shows the user's order history as a paged list inside the personal-center activity. Creating the
 * view requests the first page, and the reply arrives in onCommandResult. On success, that page's
 * row maps are appended to mListMap, mPageIndex advances, and loading is marked finished once the
 * list reaches the reported total. Screen updates go through the handler, which refreshes an
 * adapter that reads mListMap directly. The "more" footer asks for the next page until loading is
 * finished, and tapping a row rebuilds a map from that row's text views to open a detail fragment.
 */
package com.dangdang.ReaderHD.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.activity.BookPersonalActivity;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BookPersonalOrderListFragment extends BookPersonalActivity.BasePersonalFragment {

    /**
     * Handler message codes; each one is dispatched in handleMessage.
     */
    private static final int MSG_P_WHAT_TOAST1 = 1;// 提示

    private static final int MSG_WHAT_REFRESH = 0;// 更新

    /**
     * Handled the same way as MSG_WHAT_REFRESH: it refreshes the adapter, which removes the
     * loading state after a failed or empty reply.
     */
    private static final int MSG_HIDE_PROGRESS_VIEW = 2;

    /**
     * Keys of each row map in mListMap; getView reads the same key strings literally, so renaming
     * one means changing both places.
     */
    public static final String ORDER_NO = "order_no";// 订单号

    public static final String ORDER_PRICE = "order_price";// 订单价格

    public static final String ORDER_STATE = "order_state";// 订单状态

    public static final String ORDER_DATE = "order_date";// 订单日期

    // 订单信息
    public static final String JSON_ORDER_NO = "order_id";// 订单号

    /**
     * Field names of an order in the server response.
     */
    public static final String JSON_ORDER_PRICE = "total";// 订单价格

    public static final String JSON_ORDER_STATE = "order_status";// 订单状态

    public static final String JSON_ORDER_DATE = "order_creation_date";// 订单日期

    public static final RequestConstant.DangDang_Method GETORDERLIST = RequestConstant.DangDang_Method.GetOrderList;

    private ListView mListView;

    private TextView mMore;

    private OrderListAdapter mOrderListAdapter;

    /**
     * Set once the loaded rows reach the server's total; after that the footer shows a toast
     * instead of sending another request.
     */
    private boolean mLoadFinish = false;// 数据全部加载完毕

    /**
     * Sent as the page size with every order-list request.
     */
    public static final int PAGE_SIZE = 10;// 分页

    /**
     * Page to request next. It starts at 1 and is incremented only after a successful, non-null
     * reply, so a failed page is requested again on the next footer click.
     */
    protected int mPageIndex = 1;// 当前页

    protected int mNo = 0;// 开始位置

    // URL参数
    public static final String URL_PARAM1 = "&pageNum=";

    public static final String URL_PARAM2 = "&pageSize=";

    /**
     * Holds every order loaded so far, across all pages; the adapter counts and binds directly
     * from this list.
     */
    private ArrayList<HashMap<String, Object>> mListMap = new ArrayList<HashMap<String, Object>>();

    @Override
    public View onCreateViewImpl(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ll = inflater.inflate(R.layout.hd_book_personal_orderlist, container, false);
        initView(ll);
        // mListMap outlives the view, so when the view is rebuilt (for example after returning
        // from the detail screen) the loaded rows are reused rather than fetched again.
        if (mListMap.size() == 0) {
            getData();// 调接口
        }
        printLog("[ onCreateViewImpl = " + this + "]");
        return ll;
    }

    public void update(){
        setTitle(R.string.personal_myorder);
    }

    public void initView(View v) {
        update();
        mListView = (ListView) v.findViewById(R.id.personal_myorderlist_lv);
        View footer = LayoutInflater.from(getActivity()).inflate(R.layout.hd_book_personal_more, null);
        mMore = (TextView) footer.findViewById(R.id.personal_footer_view);
        mMore.setText(R.string.personal_more);
        v.setPadding(3, 3, 3, 3);

        // Older Android versions only accept addFooterView before setAdapter, so this call must
        // stay ahead of the adapter setup below.
        mListView.addFooterView(footer);
        mMore.setOnClickListener(mClickListener);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer sits at position mListMap.size(); with 10 orders loaded it is
                // position 10, so its clicks are ignored here and handled by mClickListener.
                if (position >= mListMap.size()) {
                    return;
                }
                // The detail fragment gets the strings shown in the row, not the raw data, so the
                // price carries the price-flag prefix and the state is the display text rather
                // than the numeric code.
                BookPersonalOrderDetailFragment f = new BookPersonalOrderDetailFragment(getMapFormView(view));
                replaceFragment(f,R.id.personal_container,"PersonalOrderDetail");

            }
        });
        // The loading layout becomes the adapter's mLayout and is only used by getPendingView.
        mOrderListAdapter = new OrderListAdapter(getActivity(), R.layout.hd_book_list_loading);
        mListView.setAdapter(mOrderListAdapter);
    }

    /**
     * 从view上得到map
     *
     * @param view
     * @return HashMap<String, Object>
     */
    public HashMap<String, Object> getMapFormView(View view) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        TextView mOrderNo = (TextView) view.findViewById(R.id.personal_order_no);
        TextView mOrderPrice = (TextView) view.findViewById(R.id.personal_order_price);
        TextView mOrderState = (TextView) view.findViewById(R.id.personal_order_state);
        TextView mOrderDate = (TextView) view.findViewById(R.id.personal_order_date);
        map.put(ORDER_NO, mOrderNo.getText().toString());
        map.put(ORDER_PRICE, mOrderPrice.getText().toString());
        map.put(ORDER_STATE, mOrderState.getText().toString());
        map.put(ORDER_DATE, mOrderDate.getText().toString());
        return map;
    }

    /**
     * 向服务器发送请求，得到数据
     */
    private void getData() {
        // The loading indicator stays up until onCommandResult calls hideLoading.
        showLoading();
        sendCommand(GETORDERLIST, mPageIndex, PAGE_SIZE);
    }

    @Override
    public void showToast(int resid) {
        Toast.makeText(getActivity(), resid, Toast.LENGTH_SHORT).show();
    }



    @Override
    protected void sendMsg2Toast(int res) {
        // The string resource id travels in arg1 and is shown by handleMessage on the handler's
        // thread.
        Message msg = handler.obtainMessage(MSG_P_WHAT_TOAST1);
        msg.arg1 = res;
        handler.sendMessage(msg);
    }

    @Override
    public void onCommandResult(Command.CommandResult result) {
        // The loading indicator is hidden before the reply is examined, whatever the outcome.
        hideLoading();
        RequestConstant.DangDang_Method action = result.getCommand().getAction();
        if (result.getResultType()== Command.CommandResult.ResultType.Success){
            handleSuccessResult(result,action);
        }else{
            // The list is refreshed first so that no pending row remains, and then the error is
            // reported.
            handleMsgForRefreshOrder();
            handleFailedResult(result,action);
        }
    }

    private void handleFailedResult(Command.CommandResult result, RequestConstant.DangDang_Method action){
        Command.ResultExpCode rec = result.getResultCode();
        // A failure may have no result code, in which case no toast is shown.
        if (rec != null){
            sendMsg2Toast(getErrorCodeMsg(rec.errorCode));
        }
        // For the order-list call, this sends a hide message that triggers one more adapter
        // refresh on the handler.
        if (action==GETORDERLIST){
            handler.sendEmptyMessage(MSG_HIDE_PROGRESS_VIEW);
        }
    }

    @Override
    public int getErrorCodeMsg(String errorCode){
        // Only the no-network code gets its own prompt; "9999" and every other code fall back to
        // the generic prompt.
        int res = R.string.personal_prompt_0;
        if (Command.ResultExpCode.ERRORCODE_NONET.equals(errorCode)) {
            res = R.string.personal_prompt_nonet;
        } else if ("9999".equals(errorCode)) {
            res = R.string.personal_prompt_0;
        }
        return res;
    }

    private void handleSuccessResult(Command.CommandResult result, RequestConstant.DangDang_Method action){
        Command.ResultExpCode rec = result.getResultCode();
        // A status of true means the reply was parsed. A null payload, or a false status, only
        // clears the loading state, and a false status also shows a prompt chosen from the error
        // code.
        if (rec.getResultStatus()==true){// 解析成功
            Object obj = result.getResult();
            if (obj != null){
                getOrderListResultSuccess(obj);
            }else{
                handler.sendEmptyMessage(MSG_HIDE_PROGRESS_VIEW);
            }
        }else{
            handler.sendEmptyMessage(MSG_HIDE_PROGRESS_VIEW);
            errorCodePrompt(result.getResultCode());
        }
    }

    private void errorCodePrompt(Command.ResultExpCode rec){
        // "100" maps to the no-orders message and "3" to the address prompt; "1", "200" and any
        // other code show the generic prompt.
        if ("1".equals(rec.errorCode)) {
            sendMsg2Toast(R.string.personal_prompt_0);
        } else if ("3".equals(rec.errorCode)){
            sendMsg2Toast(R.string.personal_addr_prompt0);
        } else if ("200".equals(rec.errorCode)) {
            sendMsg2Toast(R.string.personal_prompt_0);
        } else if ("100".equals(rec.errorCode)){
            sendMsg2Toast(R.string.personal_myorder_nothing);
        } else {
            sendMsg2Toast(R.string.personal_prompt_0);
        }
    }

    private void getOrderListResultSuccess(Object obj){
        // The index is advanced first, so the next footer click asks for the following page.
        mPageIndex ++;
        Map<String, Object> map = (HashMap<String, Object>) obj;
        // The new page is appended, never replacing earlier rows.
        mListMap.addAll((ArrayList<HashMap<String, Object>>) map.get("orderList"));
        String totalNumber = map.get("orderTotalNum").toString();
        int tatalnum = 0;
        try {
            // An unparsable total becomes 0, which makes the check below true and marks loading
            // finished. With a total of 25, pages of 10, 10 and 5 give 25 >= 25 after the third
            // page.
            tatalnum = Integer.parseInt(totalNumber);
        } catch (Exception e) {
            tatalnum = 0;
        }
        if (mListMap.size() >= tatalnum){// 数据全部加载完毕
            mLoadFinish = true;
        }
        handler.sendEmptyMessage(MSG_WHAT_REFRESH);
    }

    /**
     * The handler is bound to the thread that creates the fragment, normally the UI thread, so
     * toasts and adapter refreshes run there.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WHAT_REFRESH: {
                    handleMsgForRefreshOrder();
                    break;
                }
                case MSG_P_WHAT_TOAST1:
                    showToast(msg.arg1);
                    break;
                case MSG_HIDE_PROGRESS_VIEW:
                    handleMsgForRefreshOrder();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * MSG_WHAT_REFRESH信息的处理
     */
    private void handleMsgForRefreshOrder() {
        // Clearing mPendingView and notifying the adapter switches the rows back to the normal
        // layout.
        Runnable runnableUi = new Runnable() {
            @Override
            public void run() {
                mOrderListAdapter.mPendingView = null;// 切换成正常显示的布局
                if (mOrderListAdapter != null) {
                    mOrderListAdapter.notifyDataSetChanged();
                }
            }
        };
        // The thread only posts the runnable back to the handler, so the adapter change itself
        // still runs on the handler's thread.
        new Thread() {
            @Override
            public void run() {
                handler.post(runnableUi);
            }
        }.start();
    }


    /**
     * 设置接口名称
     */
    public String getOrderList() {
        return "action=getOrderList";
    }

    final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.personal_footer_view: {
                    // Further pages are requested only while mLoadFinish is false; once it is set,
                    // the user is told there is nothing more.
                    if (mLoadFinish == false) {
                        getData();
                    } else {
                        showToast(R.string.personal_msgs_empty_more);
                    }
                }
                break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onDestroyImpl() {
        // Makes sure the loading indicator does not outlive the fragment.
        hideLoading();
    }

    // ListView Adapter
    class OrderListAdapter extends BaseAdapter {

        protected Context mContext;

        private LayoutInflater mLayoutInflater;

        protected int mLayout;

        protected JSONObject mLoadJSONObject;

        /**
         * Cleared by handleMsgForRefreshOrder whenever the list is refreshed.
         */
        private View mPendingView;

        /**
         * A single shared holder field, reassigned on every getView call to the holder of the row
         * being bound.
         */
        private OrderItemHolder mOrderHolder;

        public OrderListAdapter(Context context, int layout) {
            mContext = context;
            mLayout = layout;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // The footer is not counted here; the ListView adds it after these rows.
            return mListMap.size();
        }

        @Override
        public Object getItem(int position) {
            return mListMap.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled view is reused only if it carries a holder tag; any other view is
            // replaced by a freshly inflated row.
            if (view != null && view.getTag() != null) {
                mOrderHolder = (OrderItemHolder) view.getTag();
            } else {
                view = mLayoutInflater.inflate(R.layout.hd_book_personal_orderlist_item, null);
                mOrderHolder = new OrderItemHolder();
                mOrderHolder.mOrderNo = (TextView) view.findViewById(R.id.personal_order_no);
                mOrderHolder.mOrderPrice = (TextView) view.findViewById(R.id.personal_order_price);
                mOrderHolder.mOrderState = (TextView) view.findViewById(R.id.personal_order_state);
                mOrderHolder.mOrderDate = (TextView) view.findViewById(R.id.personal_order_date);
                view.setTag(mOrderHolder);
            }

            // Values are read with the same literal keys as the ORDER_* constants.
            mOrderHolder.mOrderNo.setText((String) mListMap.get(position).get("order_no"));
            mOrderHolder.mOrderDate.setText((String) mListMap.get(position).get("order_date"));
            mOrderHolder.mOrderPrice.setText(getString(R.string.personal_myorder_price_flag) + (String) mListMap.get(position).get("order_price"));
            // The "unknown" text is passed in as the default and is returned unchanged for any
            // status code that getStatusText does not list.
            String orderState = getString(R.string.personal_myorder_state_unknown);

            // The stored state must be a numeric string, because Integer.parseInt throws on
            // anything else.
            int statusNum = Integer.parseInt((String) mListMap.get(position).get("order_state"));
            orderState = getStatusText(statusNum, orderState);
            mOrderHolder.mOrderState.setText(orderState);
            return view;
        }

        /**
         * Maps a status code to its label. For example, 300 gives the in-delivery text and -100
         * the cancelled text, while an unlisted code such as 50 returns orderStatus unchanged.
         */
        public String getStatusText(int statusNum, String orderStatus) {
            switch (statusNum) {
                case -100:
                    orderStatus = getString(R.string.personal_myorder_state_cancel); // 已撤销
                    break;
                case 0:
                    orderStatus = getString(R.string.personal_myorder_state_unchecked); // 未审单
                    break;
                case 100:
                    orderStatus = getString(R.string.personal_myorder_state_checked); // 已审单
                    break;
                case 200:
                    orderStatus = getString(R.string.personal_myorder_state_ready); // 库房备货中
                    break;
                case 300:
                    orderStatus = getString(R.string.personal_myorder_state_send); // 配送中
                    break;
                case 400:
                    orderStatus = getString(R.string.personal_myorder_state_arrived); // 订单完成
                    break;
                case 1000:
                    orderStatus = getString(R.string.personal_myorder_state_succeed); // 交易成功
                    break;
                case 1100:
                    orderStatus = getString(R.string.personal_myorder_state_stoped); // 暂停服务
                    break;
                default:
                    break;
            }
            return orderStatus;
        }

        /**
         * 返回正在加载的布局
         *
         * @param parent
         * @return View
         */
        protected View getPendingView(ViewGroup parent) {
            // Returns null when the adapter has no context.
            View view = null;
            if (mContext != null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(mLayout, parent, false);
            }
            return view;
        }

        /**
         * Caches a row's four text views so that recycled rows skip findViewById.
         */
        private class OrderItemHolder {
            private TextView mOrderNo;// 订单号

            private TextView mOrderPrice;// 价格

            private TextView mOrderState;// 状态

            private TextView mOrderDate;// 日期

        }

    }

}
