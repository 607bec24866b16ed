/*
 * Main personal screen. Token validity decides whether the login/register layout or the user-info
 * layout is shown. It also shows the version name, a new-message marker and a recommendation
 * switch stored in config. Its entries replace the fragment in personal_container with register,
 * login, my-dangdang, messages or feedback screens. Tapping the username opens a dialog offering
 * logout or unbind, and each choice sends a command whose result comes back in onCommandResult. A
 * successful unbind notifies UnbindingService and then sends a logout. A successful logout queues
 * two handler messages: first finish the activity, then clear the account state. onResume
 * refreshes the layout, the message marker and the cart count read from the local user database.
 */
package com.dangdang.ReaderHD.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dangdang.ReaderHD.BaseActivity;
import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.activity.BookPersonalActivity;
import com.dangdang.ReaderHD.database.DbUserService;
import com.dangdang.ReaderHD.network.DangDangParams;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.service.PersonalMsgService;
import com.dangdang.ReaderHD.service.UnbindingService;
import com.dangdang.ReaderHD.uiframework.CommonDialog;
import com.dangdang.ReaderHD.uiframework.SlipPButton;
import com.dangdang.ReaderHD.utils.DROSUtility;
import com.dangdang.ReaderHD.utils.LoginAndBindAfterHandle;
import com.dangdang.ReaderHD.utils.SystemLib;
import com.dangdang.ReaderHD.utils.UpgradeHandle;

/**
 * 个人界面主界面
 */

public class BookPersonalMainFragment extends BookPersonalActivity.BasePersonalFragment{
	
	//Method
	private final static RequestConstant.DangDang_Method Logout = RequestConstant.DangDang_Method.Logout;
	/**
	 * handleSuccessResult and handleResultSuccessAsTrue compare these constants by identity
	 * against result.getCommand().getAction().
	 */
	private final static RequestConstant.DangDang_Method Unbind = RequestConstant.DangDang_Method.Unbind;
	
	//UIVariable
    private View mLoginRegisterLayout;
    private View mUserInfoLayout;
    
    private View mRegisterButton;
    private View mLoginButton;
    
    private TextView mUserNameView;
    private TextView mVersionNum;
    private View myDangDangView;
    
    private View msgView;
    private View mNewMsg;
    private SlipPButton mSwitchButton;
    
    private View mClearCacheView;
    private View mFeedBackView;
    private View mUpgradeView;
    
    //Logic
    private PersonalMsgService msgService;
    /**
     * Created on the first upgrade click and reused afterwards. onDestroyImpl cancels its commands
     * only when it exists.
     */
    private UpgradeHandle mUpgradeHandle;
    
    @Override
    public View onCreateViewImpl(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.hd_book_personal_main, container, false);
    	
    	initUI(view);
    	
    	return view;
    }
    
    /**
     * Only views and listeners are set up here. Which layout is visible is decided in onResume
     * through changeLayout, so a login or logout made on another screen shows when the user
     * returns.
     */
    private void initUI(View view){
    	((BookPersonalActivity)getActivity()).setTitle(R.string.personal_title);
    		
    	mLoginRegisterLayout =view.findViewById(R.id.personal_notlogin_layout);
    	mUserInfoLayout =view.findViewById(R.id.personal_userinfo_layout);
    	
        mRegisterButton = view.findViewById(R.id.personal_register_btn);
        mLoginButton = view.findViewById(R.id.personal_login_btn);
        mUserNameView = (TextView) view.findViewById(R.id.personal_username);
        mVersionNum = (TextView) view.findViewById(R.id.personal_version_num);
        myDangDangView = view.findViewById(R.id.personal_my_dangdang);
        
        msgView = view.findViewById(R.id.personal_msg_layout);
        mNewMsg = view.findViewById(R.id.personal_msg_num);
        
        mClearCacheView = view.findViewById(R.id.personal_clear_cache);
        mFeedBackView = view.findViewById(R.id.personal_opinion);
        mUpgradeView = view.findViewById(R.id.personal_upgrade);
        
        mRegisterButton.setOnClickListener(mClickListener);
        mLoginButton.setOnClickListener(mClickListener);
        mUserNameView.setOnClickListener(mClickListener);
        myDangDangView.setOnClickListener(mClickListener);
        msgView.setOnClickListener(mClickListener);
        mClearCacheView.setOnClickListener(mClickListener);
        mFeedBackView.setOnClickListener(mClickListener);
        mUpgradeView.setOnClickListener(mClickListener);
        
        initSwitchButtonView(view);
		
        setUserName();
        // The version name is looked up under a fixed package name. If the lookup fails, the
        // string stays empty and the view shows just "V".
        String clientVersionNo = "";
		try {
			clientVersionNo = getActivity().getPackageManager().getPackageInfo("com.dangdang.ReaderHD", 0).versionName;
		} catch (Exception e) {
		}
        mVersionNum.setText("V"+clientVersionNo);
    }

	/**
	 * The bitmaps are set before refreshView so the redraw uses them. The starting state is read
	 * from config, and each toggle writes the new state back and shows an open or close tip.
	 */
	private void initSwitchButtonView(View view) {
		mSwitchButton = (SlipPButton)view.findViewById(R.id.slipbutton_switch_recommendview);
		
		mSwitchButton.setBg_on(getBitmapFromResource(R.drawable.recommend_open_btn));
		mSwitchButton.setBg_off(getBitmapFromResource(R.drawable.recommend_close_btn));
		mSwitchButton.setSlip_btn(getBitmapFromResource(R.drawable.recommend_switch_btn));
		mSwitchButton.refreshView();
		
	    mSwitchButton.setCheck(mConfigManager.isOpenBookRecommend());
		mSwitchButton.SetOnChangedListener(new SlipPButton.OnChangedListener(){
			@Override
			public void OnChanged(boolean CheckState) {
				mConfigManager.setBookRecommendSwitch(CheckState);
				showOpenOrCloseRecommendViewTip(CheckState);
			}
		});
	}

	private void showOpenOrCloseRecommendViewTip(boolean state) {
		if(state) {
			SystemLib.showTip(getActivity(), R.string.personal_recommend_open);
		} else {
			SystemLib.showTip(getActivity(), R.string.personal_recommend_close);
		}
	}

	private Bitmap getBitmapFromResource(int resId) {
		return BitmapFactory.decodeResource(getResources(), resId);
	}
    
	private void setUserName(){
		mUserNameView.setText(mAccountManager.getUsername());
    }
    
    /**
     * Only checkTokenValid decides the layout. The my-dangdang entry is shown and hidden together
     * with the user-info layout.
     */
    private void changeLayout(View view){
        if(mAccountManager.checkTokenValid()){
        	mLoginRegisterLayout.setVisibility(View.GONE);
        	myDangDangView.setVisibility(View.VISIBLE);
        	mUserInfoLayout.setVisibility(View.VISIBLE);
        }else{
        	mUserInfoLayout.setVisibility(View.GONE);
        	myDangDangView.setVisibility(View.GONE);
        	mLoginRegisterLayout.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * The message service is created once with the application context. It is asked for a count
     * against the stored previous query time. A positive count shows the marker; zero or less
     * hides it.
     */
    private void hasNewMsg(){
		long preQueryDate = mConfigManager.getMsgPreQueryDate();
		
		if(msgService == null)
			msgService = new PersonalMsgService(getActivity().getApplicationContext());
			
		int count = msgService.getMostNewCount(preQueryDate);
		if(count > 0){
			showNewMsg();
		}else{
			hideNewMsg();
		}
    }
    
    /**
     * Hiding the marker also broadcasts the reset action. This happens on every resume that finds
     * no new messages, as well as after opening the message list.
     */
    private void hideNewMsg(){
    	mNewMsg.setVisibility(View.INVISIBLE);
    	
    	//重置新消息提示的广播
        Intent intent = new Intent("ddReaderHD.intent.action.newprompt.reset");
        getActivity().sendBroadcast(intent);
    }
    
    private void showNewMsg(){
    	mNewMsg.setVisibility(View.VISIBLE);
    }
    
    final View.OnClickListener mClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.personal_register_btn:
				startRigister();
				break;
			case R.id.personal_login_btn:
				startLogin();
				break;
			case R.id.personal_username:
				handleClickForAccout();
				break;
			case R.id.personal_my_dangdang:
				handleClickForMyDangDang();
				break;
			case R.id.personal_msg_layout:
				handleClickForMsg();
				break;
			case R.id.personal_clear_cache:
				DROSUtility.deleteImageCache();
				break;
			case R.id.personal_opinion:
				handleClickForFeedBack();
				break;
			case R.id.personal_upgrade:
				handleClickForUpgrade();
				break;
			default:
				break;
			}
		}
	};
	
	//注册
	private void startRigister(){
		// Register and login differ only in the Type they set. Both go through the activity's
		// replaceFragment with the tag BookPersonalActivity's simple name. The other entries use
		// this fragment's replaceFragment with their own tags.
		BaseActivity act  = (BaseActivity) getActivity();
		BookRegisterAndLoginFragment f = new BookRegisterAndLoginFragment();
		f.setLoginType(BookRegisterAndLoginFragment.Type.REGISTER);
		act.replaceFragment(f, R.id.personal_container, BookPersonalActivity.class.getSimpleName());
	}
	
	//登陆
	private void startLogin(){
		BaseActivity act  = (BaseActivity) getActivity();
		BookRegisterAndLoginFragment f = new BookRegisterAndLoginFragment();
		f.setLoginType(BookRegisterAndLoginFragment.Type.LOGIN);
		act.replaceFragment(f, R.id.personal_container, BookPersonalActivity.class.getSimpleName());
	}
	
	//点击我的当当 
	private void handleClickForMyDangDang(){
		BookPersonalMyDangDangFragment f = new BookPersonalMyDangDangFragment();
		replaceFragment(f,R.id.personal_container ,"BookPersonalMyDangDang");
	}
	
	//点击账号
	private void handleClickForAccout(){
		// The sure button triggers logout and the cancel button triggers unbind. Each button sends
		// its command and then dismisses the dialog.
		final CommonDialog promptDialog = new CommonDialog(getActivity(), R.style.dialog_commonbg);
		promptDialog.setTitleInfo(getString(R.string.personal_selectoption));
		promptDialog.setInfo(getString(R.string.personal_logout_prompt));
		promptDialog.setSureButtonText(getString(R.string.personal_logout));
		promptDialog.setCancleButtonText(getString(R.string.personal_unbind));
		promptDialog.setOnSureClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				logout();
				promptDialog.dismiss();
			}
		});
		
		promptDialog.setOnCancleClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				unbind();
				promptDialog.dismiss();
			}
		});
		
		promptDialog.show();
	}
	
	//点击消息条
	private void handleClickForMsg(){
    	BookPersonalMsgsFragment f = new BookPersonalMsgsFragment();
		replaceFragment(f, R.id.personal_container, "BookPersonalMsgs");
    	// The marker is hidden once the user opens the message list.
    	hideNewMsg();
    }
	
	//点击意见反馈
	private void handleClickForFeedBack(){
		BookPersonalFeedbackFragment f = new BookPersonalFeedbackFragment();
		replaceFragment(f, R.id.personal_container, "BookPersonalFeedback");
	}
	
	//点击检查更新
	private void handleClickForUpgrade(){
		if(mUpgradeHandle == null){
			mUpgradeHandle = new UpgradeHandle(getActivity(),UpgradeHandle.Entry.Default);
		}
		
		mUpgradeHandle.checkUpgrade(true);
	}
	
	/**
	 * 退出
	 */
	private void logout(){
		// showLoading is paired with the hideLoading call that starts onCommandResult.
		showLoading();
		sendCommand(Logout);
	}
	
	/**
	 * 解绑
	 */
	private void unbind(){
		showLoading();
		sendCommand(Unbind);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		printLog("[ onResume() ]"+ mAccountManager.getUsername());
		setUserName();
		changeLayout(getView());
		hasNewMsg();
		
		// The cart count is read only while the token is valid. Single quotes are doubled in the
		// username, so O'Neil becomes user_name='O''Neil'. Only the first matching row's cart_num
		// is stored with DROSUtility and broadcast.
		Cursor cursor = null;
		if (mAccountManager.checkTokenValid()) {
			DbUserService dbUserData = new DbUserService(getActivity().getApplicationContext());
			try {
				dbUserData.open();
				String login_name = mAccountManager.getUsername();
				// 转义单引号，避免用户名破坏查询条件
				cursor = dbUserData.fetchData("user_name='" + String.valueOf(login_name).replace("'", "''") + "' ");
				if (cursor != null && cursor.moveToFirst()) {
					int num = cursor.getInt(cursor.getColumnIndex("cart_num"));
					DROSUtility.setBroughtPrompt(num);
					
				    sendBroadcastForPromptNum(num);
				}
				dbUserData.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs whether or not the query threw, so the cursor and the database are closed
				// on every path.
				if (null != cursor) {
					cursor.close();
				} 
				dbUserData.close();	
			}
		}
	}
	
	@Override
	public void onDestroyImpl() {
		if(mUpgradeHandle != null){
			mUpgradeHandle.cancelCommanding();
		}
		
		hideLoading();
		
	}
	
	@Override
	public void onCommandResult(Command.CommandResult result) {
		// Loading is hidden before branching, so it is hidden for every result, including actions
		// this fragment does not handle.
		hideLoading();
		RequestConstant.DangDang_Method action = result.getCommand().getAction();
		
		if (result.getResultType() == Command.CommandResult.ResultType.Success) {
			handleSuccessResult(result, action);
		}else{
			handleFailedResult(result, action);
		}
	}
	
	private void handleFailedResult(Command.CommandResult result, RequestConstant.DangDang_Method action) {
		Command.ResultExpCode resultCode = result.getResultCode();
		if(resultCode != null)
			sendMsg2Toast(getErrorCodeMsg(resultCode.errorCode));
	}
	
	private void handleSuccessResult(Command.CommandResult result, RequestConstant.DangDang_Method action) {
		Command.ResultExpCode resultCode = result.getResultCode();
		
		// When the status is false, a logout gives a failure toast. For unbind, errorCode "1"
		// shows the token message and schedules processTokenBad; any other code shows
		// unbind_failed.
		if (resultCode.getResultStatus()) {
			handleResultSuccessAsTrue(result,action);
		}else{
			if (action == Logout) {
				sendMsg2Toast(R.string.logout_failed);
			}else if(action == Unbind){
				int resid = R.string.unbind_failed;
				if("1".equals(resultCode.errorCode)){
					resid = R.string.bookinfo_token_bad;
					handleTokenBad();
				}
				
				sendMsg2Toast(resid);
			}
		}
	}
	
	private void handleTokenBad(){
		// Posting defers processTokenBad to the handler's thread, after the current result
		// handling returns.
		handler.post(new Runnable() {
			@Override
			public void run() {
				processTokenBad();
			}
		});
	}
	
	//resultStatus 为 true
	private void handleResultSuccessAsTrue(Command.CommandResult result, RequestConstant.DangDang_Method action){
		// A null result is ignored with no toast. For both actions the result is cast to Boolean.
		// A successful unbind sends a second command, Logout, whose result comes back through this
		// same path.
		Object obj = result.getResult();
		
		if(obj != null){
			if(action == Logout){
				boolean success = (Boolean)obj;
				if(success){
					// MSG_WHAT_2HOME is queued before MSG_WHAT_LOGOUTAFTER. The handler therefore
					// asks the activity to finish before the account state is cleared.
					toHome();
	    			handler.sendEmptyMessage(MSG_WHAT_LOGOUTAFTER);
				}else{
					sendMsg2Toast(R.string.logout_failed);
				}
			}else if(action == Unbind){
				boolean success = (Boolean)obj;
				if(success){
					notifyUnbind(mAccountManager.getUsername());
					logout();
				}else{
					sendMsg2Toast(R.string.unbind_failed);
				}
			}
		}
	}
	
	private void sendBroadcastForPromptNum(int num){
		Intent promptNumBroad=new Intent("dangdangHD.broadcast.ACTION.NOTIFY_SHOPCART_PROMPT_NUM");
		promptNumBroad.putExtra("action_prompt_num", num);
    	getActivity().sendBroadcast(promptNumBroad);
	}
	
	/**
	 * Clears the stored login, marks the account logged out and resets the public request params.
	 * It then sets the cart prompt to 0, broadcasts that 0, and runs afterLogout with the
	 * application context.
	 */
	private void processLogoutAfter(){
    	mAccountManager.removeLoginResult();
    	mAccountManager.markLogout();
    						
    	DangDangParams.initPublicParams(getActivity());
    	
    	DROSUtility.setBroughtPrompt(0);
    	sendBroadcastForPromptNum(0);
    	
    	Context context = getActivity().getApplicationContext();
    	
    	LoginAndBindAfterHandle lbHandle = new LoginAndBindAfterHandle(context);
    	lbHandle.afterLogout();
	}
	
	/**
	 * The username goes to UnbindingService as the extra action_username.
	 */
	private void notifyUnbind(String username){
		//解绑成功,通知后台服务
    	Intent unbindNofityIntent = new Intent(getActivity(), UnbindingService.class); 
    	unbindNofityIntent.putExtra("action_username", username);
    	getActivity().startService(unbindNofityIntent);
	}
	
	private void toHome(){
    	handler.sendEmptyMessage(MSG_WHAT_2HOME);
	}
	
	/**
	 * These codes are read only by this fragment's handler.
	 */
	private static final int MSG_WHAT_2HOME = 0;
	private static final int MSG_WHAT_LOGOUTAFTER = 1;
	
    /**
     * Tied to the thread that creates the fragment. MSG_WHAT_2HOME finishes the hosting activity,
     * and MSG_WHAT_LOGOUTAFTER runs processLogoutAfter.
     */
    final Handler handler = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
    		case MSG_WHAT_LOGOUTAFTER:
    			processLogoutAfter();
    			break;
    		case MSG_WHAT_2HOME:
    			getActivity().finish();
    			break;
    		default:
    			break;
    		}
    	}
    };
    
}
