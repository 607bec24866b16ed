/*
 * Shows the user's account amount and lets them activate a gift card with an account and password
 * entered in a collapsible form. On creation it inflates the layout, wires the click listener,
 * shows loading and queries the amount. onCommandResult handles both the amount query and the
 * activation and always ends by hiding loading. View updates go through the handler, which redraws
 * the amount or clears both inputs. A successful activation is followed by a new query, so the
 * shown amount is refreshed through the same result path.
 */
package com.dangdang.ReaderHD.fragment;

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
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.utils.Utils;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class BookPersonalGiftCardFragment extends BookPersonalActivity.BasePersonalFragment {

	/**
	 * onCommandResult switches on the enum names GetAccountOfDdMoney and ActivateDdMoney directly,
	 * so these constants must stay in step with those cases.
	 */
	private final static RequestConstant.DangDang_Method Get_Balance = RequestConstant.DangDang_Method.GetAccountOfDdMoney;
	private final static RequestConstant.DangDang_Method Activate_Giftcard = RequestConstant.DangDang_Method.ActivateDdMoney;
	
	private TextView mBalanceView;
	private EditText mAccoutView;
	private EditText mPwdView;
	private View mSubmit;
	
	private View mArrowDown;
	private View mArrowUp;
	private View mBottomLayout;
	
	private static final int MSG_WHAT_UPDATEBALANCE = 0;
	private static final int MSG_WHAT_CLEAR_CONTENT = 1;
	
	/**
	 * Written by onCommandResult when the query succeeds, and read by the handler when
	 * MSG_WHAT_UPDATEBALANCE arrives.
	 */
	private float mBalance;
	
	/**
	 * Activation error codes that activateGiftCardFailed compares with String.equals against
	 * resultCode.errorCode.
	 */
	private static final String PROMPT_2 = "2";
	private static final String PROMPT_3 = "3";
	private static final String PROMPT_4 = "4";
	private static final String PROMPT_5 = "5";
	private static final String PROMPT_6 = "6";
	private static final String PROMPT_7 = "7";
	private static final String PROMPT_8 = "8";
	private static final String PROMPT_9 = "9";
	private static final String PROMPT_10 = "10";
	
	@Override
	public View onCreateViewImpl(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.hd_book_personal_giftcard,container , false);
		initUI(view);
		// Loading stays up until onCommandResult receives the query result and calls hideLoading.
		showLoading();
		
		getBalance();
		
		return view;
	}

	private void getBalance(){
		sendCommand(Get_Balance);
	}
	
	private void initUI(View view){
		setTitle();
		mBalanceView = (TextView) view.findViewById(R.id.personal_giftcard_balance);
		mAccoutView = (EditText) view.findViewById(R.id.personal_giftcard_account_text);
		mPwdView = (EditText) view.findViewById(R.id.personal_giftcard_password_text);
		mSubmit = view.findViewById(R.id.personal_giftcard_activate);
		mArrowDown = view.findViewById(R.id.personal_giftcardactivate_arrowdown);
		mArrowUp = view.findViewById(R.id.personal_giftcardactivate_arrowup);
		mBottomLayout = view.findViewById(R.id.personal_giftcard_bottomlayout);
		
		mSubmit.setOnClickListener(mClickListener);
		mArrowDown.setOnClickListener(mClickListener);
		mArrowUp.setOnClickListener(mClickListener);
		// The form starts collapsed: the down arrow is shown and the bottom layout is gone. The up
		// arrow's starting visibility comes from the layout.
		handleClickForArrowUp();
	}
	
	private void setTitle(){
		setTitle(R.string.personal_mygiftcard);
	}
	
	final View.OnClickListener mClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.personal_giftcard_activate:
				handleClickForActivateGiftcard();
				break;
			case R.id.personal_giftcardactivate_arrowdown:
				handleClickForArrowDown();
				break;
			case R.id.personal_giftcardactivate_arrowup:
				handleClickForArrowUp();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * An account that is blank after trimming only shows a toast and sends nothing. The password
	 * is not checked, so an empty password is still sent.
	 */
	protected void handleClickForActivateGiftcard() {
		//手机号或者账号
		String accout = mAccoutView.getText().toString().trim();
		
		if(!Utils.checkStr(accout)){
			sendMsg2Toast(R.string.giftcard_accout_null);
		}else{
			String pwd = mPwdView.getText().toString().trim();
			
			showLoading();
			
			// Both values are URL-encoded with the single-argument URLEncoder.encode. They are
			// sent together with the channel id and the fixed string "109".
			accout = URLEncoder.encode(accout);
			pwd = URLEncoder.encode(pwd);
			sendCommand(Activate_Giftcard,mConfigManager.getChannelId(),"109",accout,pwd);
		}
	}
	
	protected void handleClickForArrowDown(){
		mArrowDown.setVisibility(View.GONE);
		mBottomLayout.setVisibility(View.VISIBLE);
	}
	
	protected void handleClickForArrowUp(){
		mArrowDown.setVisibility(View.VISIBLE);
		mBottomLayout.setVisibility(View.GONE);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Tied to the thread that creates the fragment. The two text fields are changed only here.
	 * Example: when mBalance is 12.5, String.valueOf gives "12.5", which is put into the
	 * personal_yuan template.
	 */
	final Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_WHAT_UPDATEBALANCE:
				String resStr = getString(R.string.personal_yuan);
				mBalanceView.setText(Utils.formatResourceText(resStr, String.valueOf(mBalance)));
				break;
			case MSG_WHAT_CLEAR_CONTENT:
				mAccoutView.setText("");
				mPwdView.setText("");
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void onCommandResult(Command.CommandResult result) {
		super.onCommandResult(result);
		
		// A success result whose status is true gets per-action handling. A status of false gets a
		// failure toast for its action. Any other result shows a generic message, but only when an
		// error code exists.
		if (result.getResultType() == Command.CommandResult.ResultType.Success) {
			
			Command.ResultExpCode resultCode = result.getResultCode();
			if (resultCode.getResultStatus()) {
	    		switch (result.getCommand().getAction()) {
				case GetAccountOfDdMoney:
					Object obj = result.getResult();
					if(obj != null){
						// The result text must parse as a float. For example, "30.00" becomes 30.0
						// before the redraw is queued.
						mBalance = Float.valueOf(obj.toString());
						handler.sendEmptyMessage(MSG_WHAT_UPDATEBALANCE);
					}else{
						sendMsg2Toast(R.string.personal_prompt_0);
					}
					break;
				case ActivateDdMoney:
					JSONObject jsobj = (JSONObject) result.getResult();
					if(jsobj != null){
						try {
							// If faceValue is missing, the JSONException is printed and no success
							// toast appears. The amount is still queried again below.
							activateGiftCardSuccess(jsobj.get("faceValue"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						getBalance();
					}else{
						sendMsg2Toast(R.string.giftcard_activatefail_4);
					}
					break;
				default:
					break;
				}
	    	}else{
	    		switch (result.getCommand().getAction()) {
				case GetAccountOfDdMoney:
					sendMsg2Toast(R.string.personal_prompt_0);
					break;
				case ActivateDdMoney:
					activateGiftCardFailed(resultCode);
					break;
				default:
					break;
				}
	    	}
		}else{
			Command.ResultExpCode resultCode = result.getResultCode();
			if(resultCode != null)
				sendMsg2Toast(getErrorCodeMsg(resultCode.errorCode));
		}
		
		hideLoading();
	}

	/**
	 * Puts the face value into the personal_activate_success template, shows it, then has the
	 * handler clear both inputs.
	 */
	private void activateGiftCardSuccess(Object obj){
		String str = getString(R.string.personal_activate_success);
		str = Utils.formatResourceText(str, obj.toString());
		sendMsg2Toast(str);
		handler.sendEmptyMessage(MSG_WHAT_CLEAR_CONTENT);
	}
	
	private void activateGiftCardFailed(Command.ResultExpCode resultCode){
		// This is the fallback for any code not listed, including a null errorCode. For example,
		// "5" gives giftcard_activatefail_5, while "11" keeps giftcard_activatefail_8.
		int resid = R.string.giftcard_activatefail_8;
		if(PROMPT_2.equals(resultCode.errorCode))
			resid = R.string.giftcard_activatefail_2;
		else if(PROMPT_3.equals(resultCode.errorCode))
			resid = R.string.giftcard_activatefail_3;
		else if(PROMPT_4.equals(resultCode.errorCode))
			resid = R.string.giftcard_activatefail_4;
		else if(PROMPT_5.equals(resultCode.errorCode))
			resid = R.string.giftcard_activatefail_5;
		else if(PROMPT_6.equals(resultCode.errorCode))
			resid = R.string.giftcard_activatefail_6;
		else if(PROMPT_7.equals(resultCode.errorCode))
			resid = R.string.giftcard_activatefail_7;
		else if(PROMPT_8.equals(resultCode.errorCode))
			resid = R.string.giftcard_activatefail_8;
		else if(PROMPT_9.equals(resultCode.errorCode))
			resid = R.string.giftcard_activatefail_9;
		else if(PROMPT_10.equals(resultCode.errorCode))
			resid = R.string.giftcard_activatefail_10;
		
		sendMsg2Toast(resid);
	}
	
	@Override
	public void onDestroyImpl() {
		// Cancels pending commands so that no result is handled after destroy. Exceptions are only
		// printed.
		try {
			cancelCommanding();
			hideLoading();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
