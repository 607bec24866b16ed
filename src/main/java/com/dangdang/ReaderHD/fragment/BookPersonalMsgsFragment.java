/*
 * Shows the user's personal messages as a paged list and lets them delete one message or all of
 * them. onCreateViewImpl creates the service, wires the list and its footer, then loads the first
 * page. getData fetches a page from PersonalMsgService and posts MSG_WHAT_REFRESH, and the handler
 * then appends that page to the adapter and moves mPageStart to the adapter's row count. Tapping
 * the footer loads the next page, tapping a row opens a dialog for removing that one message, and
 * the activity's delete button removes every message.
 */
package com.dangdang.ReaderHD.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.activity.BookPersonalActivity;
import com.dangdang.ReaderHD.adapter.PersonalMsgsAdapter;
import com.dangdang.ReaderHD.domain.PersonalMsg;
import com.dangdang.ReaderHD.service.PersonalMsgService;

import java.util.Date;
import java.util.List;

public class BookPersonalMsgsFragment extends BookPersonalActivity.BasePersonalFragment {
    private static final int MSG_WHAT_REFRESH = 0;
    private final int OPTION_REMOVE = 0;
    private ListView mListView;
    private PersonalMsgsAdapter mMsgsAdapter;
    private View mDeleteView;
    private TextView mMore;
    private AlertDialog mOptionDialog;
    private List<PersonalMsg> mDatas;
    private PersonalMsgService msgService;
    /**
     * Offset of the next page to fetch; it is set to the adapter's row count after each load or
     * single removal, and reset to 0 after deleting all.
     */
    private int mPageStart = 0;
    /**
     * Rows fetched per query: if a first load returns five messages, mPageStart becomes 5, so the
     * footer's next query starts at offset 5.
     */
    private int mPageNum = 5;
    private int mSelectPosition = 0;

    @Override
    public View onCreateViewImpl(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created before initUI because showDeleteView already asks it for the message count.
        msgService = new PersonalMsgService(getActivity().getApplicationContext());
        View view = inflater.inflate(R.layout.hd_book_personal_msglist, container, false);
        initUI(view);
        getData(false);// 默认不查询更多
        return view;
    }

    private void initUI(View v) {
        setTitle();
        mDeleteView = getActivity().findViewById(R.id.personal_delete_btn);
        mListView = (ListView) v.findViewById(R.id.personal_msglist_lv);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.hd_book_personal_more, null);
        mMore = (TextView) view.findViewById(R.id.personal_footer_view);
        mMore.setText(R.string.personal_more);
        mMore.setBackgroundColor(Color.WHITE);
        view.setPadding(3, 3, 3, 3);
        // The footer comes after the data rows, so its position equals the adapter count; the item
        // click listener relies on this to ignore it.
        mListView.addFooterView(view);
        mDeleteView.setOnClickListener(mClickListener);
        mMore.setOnClickListener(mClickListener);
        showDeleteView();
        mMsgsAdapter = new PersonalMsgsAdapter(getActivity().getApplicationContext());
        mListView.setAdapter(mMsgsAdapter);
        mListView.setOnItemClickListener(mItemClickListener);

    }

    /**
     * The activity's delete button is shown only when stored messages exist, and its close button
     * is hidden while this fragment is up; onDestroyImpl reverses both.
     */
    private void showDeleteView() {
        int count = msgService.getCount();
        if (count > 0) {
            mDeleteView.setVisibility(View.VISIBLE);
        }
        getActivity().findViewById(R.id.personal_close_btn).setVisibility(View.GONE);
    }

    private void showCloseView() {
        getActivity().findViewById(R.id.personal_close_btn).setVisibility(View.VISIBLE);
        mDeleteView.setVisibility(View.GONE);
    }
    
    private void setTitle() {
        setTitle(R.string.personal_msg);
    }

    private void getData(boolean isMore) {
        clearData();

        showLoading();// 显示进度
        // Each query passes the time of the previous query. That time is overwritten with now at
        // the end, whether or not messages came back.
        long preQueryDate = mConfigManager.getMsgPreQueryDate();
        mDatas = msgService.getMsgs(preQueryDate, mPageStart, mPageNum);
        hideLoading();// 隐藏进度条
        if (mDatas != null && mDatas.size() > 0) {
            // The adapter is updated through the handler; an empty or null result shows a toast
            // instead, with different text for a 'more' request and a first load.
            handler.sendEmptyMessage(MSG_WHAT_REFRESH);
        } else {
            if (isMore) {
                sendMsg2Toast(R.string.personal_msgs_empty_more);
            } else {
                sendMsg2Toast(R.string.personal_msgs_empty);
            }
        }
        mConfigManager.setMsgPreQueryDate(new Date().getTime());
    }

    private void clearData(){
        if (mDatas != null) {
            mDatas.clear();
        }
    }
    
    private void reSetPageStart() {
        mPageStart = 0;
    }

    @Override
    public void onDestroyImpl() {
        showCloseView();
    }

    private void showOptionDialog() {
        AlertDialog.Builder dBuilder = new AlertDialog.Builder(getActivity());
        int items = R.array.personal_msg_option;
        dBuilder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                // OPTION_REMOVE is 0, so it matches the first entry of the personal_msg_option
                // array.
                case OPTION_REMOVE:
                    handleOptionOclRemoveMsg();
                    break;

                default:
                    break;
                }
            }
        });
        mOptionDialog = dBuilder.create();
        mOptionDialog.show();
    }

    protected void handleOptionOclRemoveMsg() {
        PersonalMsg msg = mMsgsAdapter.getData(mSelectPosition);
        boolean result = msgService.deleteMsgById(msg.getMsgId());
        if (result) {
            sendMsg2Toast(R.string.personal_delmsg_success);
            mMsgsAdapter.removeData(msg);
            // After a removal the offset shrinks with the adapter, for example from 10 rows to 9,
            // so the next page does not skip the row that moved up.
            mPageStart = mMsgsAdapter.getCount();
        } else {
            sendMsg2Toast(R.string.personal_delmsg_failed);
        }
    }

    protected void handleClickForDeleteMsgs() {
        // Does nothing when the list is empty. On success it empties the result list and the
        // adapter, resets the offset to 0 and hides the delete button.
        if(mMsgsAdapter.getCount() > 0) {
            boolean result = msgService.deleteAllMsg();
            if (result) {
                clearData();// 清除数据
                mMsgsAdapter.clear();
                mMsgsAdapter.notifyDataSetChanged();
                reSetPageStart();
                mDeleteView.setVisibility(View.GONE);
                // If mDatas is an empty list here, the refresh hides the list and adds nothing; if
                // it is null, it hides the list and shows the empty-messages toast.
                handler.sendEmptyMessage(MSG_WHAT_REFRESH);
                sendMsg2Toast(R.string.personal_delmsg_success);
            } else {
                sendMsg2Toast(R.string.personal_delmsg_failed);
            }
        }
    }

    final View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.personal_delete_btn:
                handleClickForDeleteMsgs();
                break;
            case R.id.personal_footer_view:
                getData(true);// 查询更多
                break;
            default:
                break;
            }
        }
    };

    final AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions at or past the adapter count belong to the footer row, which handles its
            // own click.
            if (position >= mMsgsAdapter.getCount()) {
                return;
            }
            mSelectPosition = position;
            showOptionDialog();
        }
    };

    final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_WHAT_REFRESH:
                if (mDatas != null) {
                    if (mDatas.size() > 0) {
                        mListView.setVisibility(View.VISIBLE);
                    } else {
                        mListView.setVisibility(View.GONE);
                    }
                    mMsgsAdapter.addData(mDatas);
                    // Keeping mPageStart equal to the adapter's row count makes the next 'more'
                    // query start right after the rows already shown.
                    mPageStart = mMsgsAdapter.getCount();
                } else {
                    mListView.setVisibility(View.GONE);
                    sendMsg2Toast(R.string.personal_msgs_empty);
                }
                break;
            default:
                break;
            }
        }

    };

}
