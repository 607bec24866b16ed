/*
 * Runs the account login and registration form and chains the server commands behind it. The
 * Register button first switches a login form to the register form, and on the register form it
 * validates the input and sends Register. A successful Register waits five seconds through
 * mHandler and then runs the same Bind step as the Login button. A successful Bind stores the
 * unbind count and sends Login, and a successful Login saves the token and finishes the screen.
 * Every command result arrives in onCommandResult. Dialogs and the progress dialog are driven by
 * messages to mHandler, and mType, unbindNum, isFromRegister and mProgressDialog are shared across
 * these steps.
 */
package com.dangdang.ReaderHD.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.activity.BookPersonalActivity;
import com.dangdang.ReaderHD.network.DangDangParams;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.utils.LoginAndBindAfterHandle;
import com.dangdang.ReaderHD.utils.Utils;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookRegisterAndLoginFragment extends BookPersonalActivity.BasePersonalFragment{
	
	/**
	 * Result actions are compared by identity against these aliases to route each result to its
	 * per-action handler.
	 */
	private static final RequestConstant.DangDang_Method Register = RequestConstant.DangDang_Method.Register;
	private static final RequestConstant.DangDang_Method Bind = RequestConstant.DangDang_Method.Bind;
	private static final RequestConstant.DangDang_Method Login = RequestConstant.DangDang_Method.Login;
	
	/**
	 * REGISTER shows the confirm-password row and the register button; LOGIN and LOGIN_TOKENBAD
	 * show the login form, and only LOGIN_TOKENBAD sets its own tip text.
	 */
	public static enum Type{
		LOGIN,LOGIN_TOKENBAD, REGISTER
	}
	private Type mType;
	/**
	 * Codes for mHandler, so dialog, progress and delayed-bind work runs as separate handler
	 * passes.
	 */
	private static final int MSG_START_BIND = 2305;
	private static final int MSG_START_LOGIN = 2306;
	private static final int MSG_LOGIN_RESULT = 2307;
	private static final int MSG_START_BIND_DELAY = 2308;
	private static final int MSG_WHAT_MSGDIALOG = 2309;
	private static final int MSG_WHAT_MSGDIALOG2 = 2310;
	private static final int MSG_WHAT_LOGINING = 2311;
	
	/**
	 * Bundle keys for dialog messages; KEY_TITLE holds a String for MSG_WHAT_MSGDIALOG and an int
	 * resource id for MSG_WHAT_MSGDIALOG2.
	 */
	private static final String KEY_RESID = "resid";
	private static final String KEY_TITLE = "title";
	private static final String KEY_GOLOGIN = "gologin";
	
	private EditText mUserNameEdit;
	private EditText mPwdEdit;
	private EditText mPwd2Edit;
	private View mPwd2Layout;
	private View mRegisterBtn;
	private View mLoginBtn;
	private ProgressDialog mProgressDialog;
	private boolean isLogining = false;
	
	/**
	 * Chooses what the dialog's try-again button reruns: processRegister when true, otherwise
	 * processBindDevice.
	 */
	private boolean isFromRegister = false;
	
	/**
	 * Call before the view is created, because initRegisterOrLoginUI reads mType; a null type
	 * falls into the login branch.
	 */
	public void setLoginType(Type type) {
		mType = type;
	}

	@Override
	public View onCreateViewImpl(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mContentView = inflater.inflate(R.layout.hd_book_personal_register_login, container, false);
		initUI(mContentView);
		return mContentView;
	}
	
	private TextView mTipText;
	private void initUI(View parent) {
		mTipText = (TextView) parent.findViewById(R.id.register_login_extra_tip);
		mUserNameEdit = (EditText) parent.findViewById(R.id.register_login_username);
		mPwdEdit = (EditText) parent.findViewById(R.id.register_login_pwd);
		mPwd2Layout = parent.findViewById(R.id.register_login_pwd2_layout);
		mPwd2Edit = (EditText) parent.findViewById(R.id.register_login_pwd2);
		mRegisterBtn = parent.findViewById(R.id.register_button);
		mLoginBtn = parent.findViewById(R.id.login_button);
		
		mRegisterBtn.setOnClickListener(mClickListener);
		mLoginBtn.setOnClickListener(mClickListener);
		initRegisterOrLoginUI();
	}
	
	/**
	 * The register branch clears all three fields. The login branch prefills the stored user name
	 * and leaves mRegisterBtn's visibility unchanged, so the button stays as the layout or an
	 * earlier state set it.
	 */
	private void initRegisterOrLoginUI() {
		if(mType == Type.REGISTER) {
			mPwd2Layout.setVisibility(View.VISIBLE);
			mRegisterBtn.setVisibility(View.VISIBLE);
			mLoginBtn.setVisibility(View.GONE);
			setTitle(R.string.register);
			mUserNameEdit.setText("");
			mPwdEdit.setText("");
			mPwd2Edit.setText("");
			mUserNameEdit.requestFocus();
			mTipText.setText(R.string.need_login);
		} else {
			mPwd2Layout.setVisibility(View.GONE);
			mLoginBtn.setVisibility(View.VISIBLE);
			setTitle(R.string.login);
			
			mUserNameEdit.setText(mAccountManager.getUsername());
			if(mType == Type.LOGIN_TOKENBAD) {
				mTipText.setText(R.string.tokenbad_login);
			}
		}
	}
	
	final View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.register_button:
				processRegister();
				break;
			case R.id.login_button:
				processBindDevice();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Every type other than REGISTER is switched to the register form without sending; only
	 * REGISTER validates and sends.
	 */
	protected void processRegister() {
		if(mType != Type.REGISTER) {
			mType = Type.REGISTER;
			initRegisterOrLoginUI();
			return;
		}
		
		String userName = mUserNameEdit.getText().toString().trim();
		String pwd = mPwdEdit.getText().toString();
		String pwdRepeat = mPwd2Edit.getText().toString();
		
		if(!checkIsInputValid(userName, pwd, pwdRepeat)) {
			return;
		}
		
		// An all-digit name is sent as "phone", anything else as "email"; Bind and Login use the
		// same rule.
		String accountType = Utils.isNumeric(userName) ? "phone" : "email";
		String deviceSerialNo = mConfigManager.getDeviceId();
		
		// The user name must stay the first parameter, since successForLogin reads it back from
		// getParameters()[0].
		sendCommand(Register, userName,pwd,accountType, "androidpad", deviceSerialNo);
	}
	
	/**
	 * The password is URL-encoded before validation, so the length check counts encoded
	 * characters. Invalid input posts MSG_LOGIN_RESULT, which closes any progress dialog left by
	 * the delayed-bind path.
	 */
	private void processBindDevice() {
		String user = mUserNameEdit.getText().toString().trim();
		final String pass = URLEncoder.encode(mPwdEdit.getText().toString()) ;
		if(!checkIsInputValidLogin(user, pass)) {
			dismissProgressDialog();
			mHandler.sendEmptyMessage(MSG_LOGIN_RESULT);
			return;
		}
		showLoading();
		
		try {
			String password = pass;
			String accountType = Utils.isNumeric(user) ? "phone" : "email";
			String deviceSerialNo = mConfigManager.getDeviceId();
			// Unlike Login, Bind also sends the URL-encoded public key from mConfigManager.
			String key = URLEncoder.encode(mConfigManager.getPublicKey());
			sendCommand(Bind, user, password, accountType, "androidpad", deviceSerialNo, key);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs only after a successful Bind and sends Login without the key. On invalid input it shows
	 * a toast and goes no further.
	 */
	protected void processLogin() {
		String user = mUserNameEdit.getText().toString().trim();
		String pass = URLEncoder.encode(mPwdEdit.getText().toString()) ;
		
		if(checkIsInputValidLogin(user, pass)) {
			showLoading();
			String accountType = Utils.isNumeric(user) ? "phone" : "email";
			String deviceSerialNo = mConfigManager.getDeviceId();
			sendCommand(Login, user,pass,accountType, "androidpad", deviceSerialNo);
		}
	}
	
    @Override
	public void onCommandResult(Command.CommandResult result) {		
		RequestConstant.DangDang_Method action = result.getCommand().getAction();
		
		if(result.getResultType() == Command.CommandResult.ResultType.Success) {
			handleSuccessResult(result, action);
		} else {
			handleFailedResult(result, action);
		}
	}

	/**
	 * A transport success can still carry a false result status, which is a server rejection
	 * routed to the failedFor* handlers. A null payload with a true status runs no handler at all,
	 * but hideLoading still runs.
	 */
	private void handleSuccessResult(Command.CommandResult result, RequestConstant.DangDang_Method action) {
		Command.ResultExpCode resultCode = result.getResultCode();
		if(resultCode.getResultStatus()) { //成功
			Object obj = result.getResult();
			if(obj != null) {
				if(action == Register){
					successForRegister(result);
				} else if(action == Bind) {
					successForBind(result);
				} else if(action == Login) {
					successForLogin(result);
				}
			}
		} else { //失败
			if(action == Register){
				failedForRegister(resultCode);
			} else if(action == Bind) {
				failedForBind(resultCode);
			} else if(action == Login) {
				failedForLogin(resultCode);
			}
		}
		hideLoading();
	}

	/**
	 * MSG_WHAT_LOGINING shows the progress dialog at once, while MSG_START_BIND_DELAY posts
	 * MSG_START_BIND 5000 ms later, which binds with the credentials still in the fields.
	 */
	private void successForRegister(Command.CommandResult result) {
		isFromRegister = false;
		sendMsg2Toast(R.string.register_finish);
		mHandler.sendEmptyMessage(MSG_WHAT_LOGINING);
		mHandler.sendEmptyMessage(MSG_START_BIND_DELAY);
	}
	
	private void failedForRegister(Command.ResultExpCode resultCode) {
		isFromRegister = false;
		if("1".equals(resultCode.errorCode)) { //帐号
			// Passing -1 picks the int-title overload, and dialogMsg(int, ...) drops any titleRes
			// of 0 or less, so this dialog has no title.
			sendMsg2Dialog(-1, R.string.register_fail_account_invalid, false);
		}else {
			sendMsg2Dialog(null, R.string.rigister_failed, false);
		}
	}
	
	private void failedForLogin(Command.ResultExpCode resultCode) {
		// errorCode must be numeric text, because Integer.valueOf throws on null or non-numeric
		// input; only codes 1 and 2 get their own messages.
		int error = Integer.valueOf(resultCode.errorCode); 
		switch (error) {
		case 1:
			sendMsg2Dialog(null, R.string.login_failed_info1, false);
			break;
		case 2:
			sendMsg2Dialog(null, R.string.login_failed_info2, false);
			break;
		default:
			sendMsg2Dialog(null, R.string.login_failed_info4, false);
			break;
		}
		mHandler.sendEmptyMessage(MSG_LOGIN_RESULT);
	}
	
	/**
	 * Reached for non-Success result types. The toast appears only when a result code exists, and
	 * the loading state and progress dialog are always reset.
	 */
	private void handleFailedResult(Command.CommandResult result,RequestConstant.DangDang_Method action) {
		if(action == Register){
			isFromRegister = false;
		}
		Command.ResultExpCode resultCode = result.getResultCode();
		if (resultCode != null) {
			sendMsg2Toast(getErrorCodeMsg(resultCode.errorCode));
		}
		hideLoading();
		mHandler.sendEmptyMessage(MSG_LOGIN_RESULT);
	}
	
	/**
	 * Set from the Bind result and read on Login success; a negative value suppresses the
	 * bind-count toast.
	 */
	private int unbindNum;
	private void successForBind(Command.CommandResult result) {
		unbindNum = (Integer)result.getResult();
		processLogin();
	}
	
	private void successForLogin(Command.CommandResult result) {
		final String token = (String) result.getResult();
		final String user = (String)result.getCommand().getParameters()[0];
		handleAfter(user);
		
		DangDangParams.initPublicParams(getActivity().getApplicationContext() , token);
        // Posting queues the save behind the work already waiting on mHandler, instead of running
        // it inside this callback.
        mHandler.post(new Runnable(){
        	@Override
        	public void run() {
        		mAccountManager.saveLoginResult(user, token);
        	}
        });
		
		// For example, unbindNum 3 is formatted into bind_success_info through
		// Utils.formatResourceText before the toast.
		if(unbindNum >= 0) {
			String info = getString(R.string.bind_success_info);
			info = Utils.formatResourceText(info, unbindNum);
			sendMsg2Toast(info);
		}
		printLog(" login success " + result.getResult());
		backOfFinish();
		// The cast requires the host to be BookPersonalActivity, and RESULT_OK is set only when it
		// reports isOnlyLoginOrRegister.
		BookPersonalActivity pAct = (BookPersonalActivity) getActivity();
		if(pAct.isOnlyLoginOrRegister()) {
			pAct.setResult(Activity.RESULT_OK);
		}
		dismissProgressDialog();
		mHandler.sendEmptyMessage(MSG_LOGIN_RESULT);
	}
	
	private void handleAfter(String currentUserName) {
		final Context cxt = getActivity().getApplicationContext();
		LoginAndBindAfterHandle handle = new LoginAndBindAfterHandle(cxt);
		handle.afterLogin(currentUserName);
	}
	
	private void failedForBind(Command.ResultExpCode resultCode) {
		
		// Codes 1 and 200 share one untitled dialog, while code 2 gets a titled dialog; like
		// failedForLogin, this needs a numeric errorCode.
		int error = Integer.valueOf(resultCode.errorCode);
		switch (error) {
		case 1:
		case 200:
			sendMsg2Dialog(null, R.string.bind_failed_info, false);
			break;
		case 2: 	// 账号绑定设备过多
			sendMsg2Dialog(R.string.user_tip_title, R.string.bind_fail_too_many_devices, false);
			break;
		default:
			sendMsg2Dialog(null, R.string.login_failed_info5, false);
			break;
		}
		mHandler.sendEmptyMessage(MSG_LOGIN_RESULT);
	}
	
	@Override
	public void onDestroyImpl() {
		printLog(" onDestroyImpl() ");
		// In-flight commands are cancelled before the dialogs are dismissed, so the teardown ends
		// with no command pending.
		cancelCommanding();
		hideLoading();
		dismissProgressDialog();
	}
	
	/**
	 * Checks run in order and stop at the first failure with its own toast: non-empty name,
	 * non-empty password, matching repeat, email pattern, then 6 to 20 letters or digits. For
	 * example, "abc12" passes the first four checks but fails the length check and shows
	 * personal_error_nameorpwd.
	 */
	private boolean checkIsInputValid(final String userName,final String pwd,final String pwdRepeat) {
		boolean isAccountValid = false;
		
		if (!Utils.checkStr(userName)) {
			showToast(R.string.personal_error_username);
			return false;
		} 
		if (!Utils.checkStr(pwd)) {
			showToast(R.string.personal_error_pwd_empey);
			return false;
		} 
		if(!pwd.equals(pwdRepeat)) {
			showToast(R.string.personal_error_pwd_different);
			return false;
		} 
		
		isAccountValid = checkAccountValid(userName);
		if(!isAccountValid) { //帐号不合法
			showToast(R.string.personal_error_name);
			return false;
		} 
		
		boolean isPasswordValid = true;
		if (pwd.length() >5 && pwd.length()<21) {
			isPasswordValid = checkPasswordValid(pwd);
		} else {
			isPasswordValid = false;
		}
		
		if(!isAccountValid || !isPasswordValid) {
			showToast(R.string.personal_error_nameorpwd);
			return false;
		}
		return true;
	}
	
	/**
	 * The trimmed name needs at least one character and the encoded password more than five;
	 * either failure shows the same combined toast.
	 */
	private boolean checkIsInputValidLogin(String user,final String pass) {
		boolean isAccountValid = true;
		if (user.length()<1) {
			isAccountValid = false;
		}
		
		boolean isPasswordValid = true;
		if (pass.length()>5) {
			isPasswordValid = true;
		} else {
			isPasswordValid = false;
		}
		
		if(!isAccountValid || !isPasswordValid) {
			showToast(R.string.personal_error_nameorpwd);
			return false;
		}
		return true;
	}
	
	private boolean checkPasswordValid(final String password){
		// Accepts only ASCII letters and digits; the empty string would match, but callers reject
		// it earlier.
		return password.matches("[0-9a-zA-Z]*");
	}
	
	private boolean checkAccountValid(final String email){
        String pattern="^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$"; 
        Pattern p=Pattern.compile(pattern); 
        Matcher m=p.matcher(email); 
        return m.matches();
	}
	
	/**
	 * Resolves a positive titleRes to text, otherwise uses a null title, then re-posts through the
	 * String overload, so the dialog appears on a later handler pass.
	 */
	private void dialogMsg(int titleRes, int msgRes, boolean gotoLogin) {
		String title = null;
		Resources reses = getResources();
		if(titleRes > 0) {
			title = reses.getString(titleRes);
		}
		sendMsg2Dialog(title, msgRes, gotoLogin);
	}
	
    private void dialogMsg(String title, int msg, boolean gotoLogin) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        if(title != null) {
        	builder.setTitle(title);
        }
        builder.setMessage(msg);
        // The try-again button is added only when gotoLogin is true, and it reruns register or
        // bind depending on isFromRegister.
        if(gotoLogin) {
	        builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	dialog.dismiss();
	            	try {
						if(isFromRegister) {
							processRegister();
						} else {
							processBindDevice();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
	            }
	        });
        }
        // Cancel also closes the progress dialog and clears isLogining, because a failed command
        // can leave both set.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            	dismissProgressDialog();
            	isLogining = false;
            }
        });
        builder.create().show();
    }
	
	/**
	 * The first call creates an indeterminate, non-cancelable dialog, and later calls reuse it
	 * with a new message.
	 */
	private void showProgressDialog(String message){
		if(mProgressDialog == null){
			mProgressDialog = ProgressDialog.show(getActivity(), null, message, true, false);
		}else{
			mProgressDialog.setMessage(message);
			mProgressDialog.show();
		}
	}
	/**
	 * The reference is cleared only when the dialog is showing, so a hidden dialog is kept and
	 * reused by showProgressDialog.
	 */
	private void dismissProgressDialog() {
		if(mProgressDialog != null && mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}		
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
	 * all dialog work in this class runs through it.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_START_BIND_DELAY:
				// This delay is what spaces a successful Register from the automatic Bind.
				sendEmptyMessageDelayed(MSG_START_BIND, 5000);
				break;
			case MSG_START_BIND:
				try {
					showProgressDialog(getString(R.string.logining));
					processBindDevice();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case MSG_LOGIN_RESULT:
				dismissProgressDialog();
				isLogining = false;
				break;
			case  MSG_WHAT_MSGDIALOG :
				String title = msg.getData().getString(KEY_TITLE);
				int resid = msg.getData().getInt(KEY_RESID);
				boolean goLogin = msg.getData().getBoolean(KEY_GOLOGIN, false);
				dialogMsg( title, resid, goLogin);
				break;
			case  MSG_WHAT_MSGDIALOG2 :
				int intTitle = msg.getData().getInt(KEY_TITLE);
				int intResid = msg.getData().getInt(KEY_RESID);
				boolean intGoLogin = msg.getData().getBoolean(KEY_GOLOGIN, false);
				dialogMsg( intTitle, intResid, intGoLogin);
				break;
			case MSG_WHAT_LOGINING:
				showProgressDialog(getString(R.string.logining));
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * A null or String title goes to MSG_WHAT_MSGDIALOG, and the int overload goes to
	 * MSG_WHAT_MSGDIALOG2; a literal null title always binds to this overload.
	 */
	private void sendMsg2Dialog(String title, int resid, boolean goLogin) {
		Message msg = mHandler.obtainMessage(MSG_WHAT_MSGDIALOG);
		msg.getData().putString(KEY_TITLE, title);
		msg.getData().putInt(KEY_RESID, resid);
		msg.getData().putBoolean(KEY_GOLOGIN, goLogin);
		mHandler.sendMessage(msg);
	}
	private void sendMsg2Dialog(int title, int resid, boolean goLogin) {
		Message msg = mHandler.obtainMessage(MSG_WHAT_MSGDIALOG2);
		msg.getData().putInt(KEY_TITLE, title);
		msg.getData().putInt(KEY_RESID, resid);
		msg.getData().putBoolean(KEY_GOLOGIN, goLogin);
		mHandler.sendMessage(msg);
	}
}
