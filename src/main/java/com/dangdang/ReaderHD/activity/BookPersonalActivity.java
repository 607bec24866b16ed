/*
 * Hosts the personal-center fragments: login, register, address list, favorites and the main page.
 * The "key_personal" intent extra decides which fragment is placed into personal_container first.
 * The title bar's back and close buttons, and the Back key, either step back through the fragments
 * or close the screen. Fragments that extend BasePersonalFragment call back into this activity to
 * show or hide a shared progress bar and to set the title.
 */
package com.dangdang.ReaderHD.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dangdang.ReaderHD.BaseActivity;
import com.dangdang.ReaderHD.BaseFragment;
import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.fragment.BookPersonalAddressListFragment;
import com.dangdang.ReaderHD.fragment.BookPersonalFavoriteFragment;
import com.dangdang.ReaderHD.fragment.BookPersonalMainFragment;
import com.dangdang.ReaderHD.fragment.BookRegisterAndLoginFragment;
import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.umeng.UmengStatistics;

public class BookPersonalActivity extends BaseActivity{
	public static final String Action_ChangeUser = "dangdangHD.action.personal.changeuser";
	public static final String Action_Login = "dangdangHD.action.personal.login";
	public static final String Action_Logout = "dangdangHD.action.personal.logout";
	/** 传递一些参数 */
	public static final String P_Key_Name = "key_personal";
	public static final String P_ResultData_PayKey = "resultdatakey";
	public static final String P_Value_Personal = "personal";
	/**
	 * Selects the LOGIN_TOKENBAD login fragment, which opens whether or not the stored token is
	 * still valid.
	 */
	public static final String P_Value_Login_TokenBad = "login_tokenbad";//这是当token失效了，会重新登录
	public static final String P_Value_Login = "login";
	public static final String P_Value_Register = "register";
	public static final String P_Value_AddrList = "addrList";
	public static final String P_Value_FavList = "favList";
	
	private static final int MSG_SHOW_LOADING = 0;
	private static final int MSG_HIDE_LOADING = 1;
	
	private TextView mTitleView;
	private View mBackButton;
	private View mCloseButton;
	private String mEntryValue;
	/**
	 * Not checked in onActivityResult, which reacts only to request code 11.
	 */
	public static final int requestCodePay = 10;
	
	@Override
	protected void onCreateImpl(Bundle savedInstanceState) {
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hd_book_personal);
		init();
		printLog(" onCreateImpl() ");
	}
	
	private void init() {
		initUI();
		mEntryValue = getIntent().getStringExtra(P_Key_Name);
		// A login entry opens the login fragment only while the token is invalid. With a valid
		// token the value "login" matches none of the later branches, so the main fragment opens
		// instead.
		if (P_Value_Login.equals(mEntryValue) && !mAccountManager.checkTokenValid()) {
			startLogin();
		} else if (P_Value_Login_TokenBad.equals(mEntryValue)) {
			startLoginInner();
		} else if (P_Value_Register.equals(mEntryValue)) {
			startRigister();
		} else if (P_Value_AddrList.equals(mEntryValue)) {
			startAddrList();
		} else if (P_Value_FavList.equals(mEntryValue)) {
			startFavList();
		} else {
			startMain();
		}
	}
	
	private void initUI() {
		mTitleView = (TextView)findViewById(R.id.personal_title);
		mBackButton = findViewById(R.id.personal_back_btn);
		mCloseButton = findViewById(R.id.personal_close_btn);
		mBackButton.setOnClickListener(clickListener);
		mCloseButton.setOnClickListener(clickListener);
	}
	
	@Override
	public void setTitle(int resid) {
		mTitleView.setText(resid);
	}
	
	private void startLoginInner() {
		BookRegisterAndLoginFragment f = new BookRegisterAndLoginFragment();
		f.setLoginType(BookRegisterAndLoginFragment.Type.LOGIN_TOKENBAD);
		replaceFragment(f, R.id.personal_container, "loginFragment");
	}
	
	private void startLogin() {
		BookRegisterAndLoginFragment f = new BookRegisterAndLoginFragment();
		f.setLoginType(BookRegisterAndLoginFragment.Type.LOGIN);
		replaceFragment(f, R.id.personal_container, "loginFragment");
	}
	
	private void startRigister() {
		BookRegisterAndLoginFragment f = new BookRegisterAndLoginFragment();
		f.setLoginType(BookRegisterAndLoginFragment.Type.REGISTER);
		replaceFragment(f, R.id.personal_container, "registerFragment");
	}
	
	private void startAddrList() {
		BookPersonalAddressListFragment f = new BookPersonalAddressListFragment(BookPersonalAddressListFragment.EntryType.PAY);
		replaceFragment(f, R.id.personal_container, "PersonalAddressList");
	}
	
	private void startFavList() {
		BookPersonalFavoriteFragment f = new BookPersonalFavoriteFragment();
		replaceFragment(f, R.id.personal_container, "PersonalFavorite");
	}
	
	private void startMain() {
		BookPersonalMainFragment f = new BookPersonalMainFragment();
		replaceFragment(f, R.id.personal_container, "pMainFragment");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// Back always steps back through the fragments and reports the key as handled, so it never
		// reaches the default handler directly.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backForFragment();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	/**
	 * True only for plain login or register entries; the token-expired login entry gives false.
	 */
	public boolean isOnlyLoginOrRegister() {
		return (P_Value_Login.equals(mEntryValue) || P_Value_Register.equals(mEntryValue));
	}
	
	@Override
	protected void onDestroyImpl() {
		printLog(" onDestroyImpl() ");
		// Hides the progress bar on destroy, in case a fragment is still showing it.
		hideLoading();
	}
	
    @Override
    protected void onPause() {
        super.onPause();
        printLog(" onPause() ");
        UmengStatistics.onPause(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        printLog(" onResume() ");
        UmengStatistics.onResume(this);
    }
    
	@Override
	protected void onStart() {
		super.onStart();
		printLog(" onStart() ");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		printLog(" onStop() ");
	}
	
	final View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.personal_back_btn:
				backForFragment();
				break;
			case R.id.personal_close_btn:
				finish();
				break;
			}
		}
	};
	/**
	 * Created on the main thread when the activity is built, so showLoading and hideLoading change
	 * the progress bar's visibility on the UI thread whichever thread calls them.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_LOADING:
				findViewById(R.id.personal_progressbar).setVisibility(View.VISIBLE);
				break;
			case MSG_HIDE_LOADING:
				findViewById(R.id.personal_progressbar).setVisibility(View.GONE);
				break;
			} 
		}};
		
	public void showLoading() {
		handler.sendEmptyMessage(MSG_SHOW_LOADING);
	}
	
	public void hideLoading() {
		handler.sendEmptyMessage(MSG_HIDE_LOADING);
	}
	

	/**
	 * Base class for the personal fragments. showLoading and hideLoading cast the host to
	 * BookPersonalActivity, so they require that host. setTitle checks the host type first and
	 * does nothing under any other activity.
	 */
	public abstract static class BasePersonalFragment extends BaseFragment{
		
	    public void showLoading() {
	    	BookPersonalActivity pAct = (BookPersonalActivity)getActivity();
	    	pAct.showLoading();
	    }
	    
	    public void hideLoading() {
	    	BookPersonalActivity pAct = (BookPersonalActivity)getActivity();
	    	pAct.hideLoading();
	    }
	    
	    public int getErrorCodeMsg( String errorCode) {
	    	// The no-network code maps to personal_prompt_nonet; every other code, "9999"
	    	// included, maps to personal_prompt_0.
	    	int resid = R.string.personal_prompt_0;
	        if (Command.ResultExpCode.ERRORCODE_NONET.equals(errorCode)) {
	            resid = R.string.personal_prompt_nonet;
	        } else if ("9999".equals(errorCode)) {
	            resid = R.string.personal_prompt_0;
	        }
	        return resid;
	    }
	    
	    public void setTitle(int resTitle) {
	    	if (getActivity() instanceof BookPersonalActivity) {
	    		BookPersonalActivity pAct = (BookPersonalActivity)getActivity();
	    		pAct.setTitle(resTitle);
	    	}
	    }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Closes this screen only when the activity started with request code 11 returns
		// RESULT_OK; all other results are ignored.
		if (resultCode==Activity.RESULT_OK && requestCode==11) {
			finish();
		}
		
	}
}
