/*
 * Collects feedback text plus an optional email and mobile number and sends them as a UserFeedback
 * command. initUI wires up the fields and a watcher that caps the text at MAX_WORDNUM characters
 * and updates the remaining-count label. It also shows the activity's shared submit button and
 * hides the close button. Submitting runs CheckHander over all three fields; only when all pass
 * does it send the command with device and build details and disable the button. Button state
 * changes go through the handler. A successful reply shows a toast and leaves via back(), and
 * teardown restores the close button and re-enables submit.
 */
package com.dangdang.ReaderHD.fragment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.activity.BookPersonalActivity;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.utils.ConfigManager;
import com.dangdang.ReaderHD.utils.Utils;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookPersonalFeedbackFragment extends BookPersonalActivity.BasePersonalFragment {
	private static final int MSG_WHAT_BACK = 0;
	private static final int MSG_WHAT_SENDBTN_ENABLE = 1;
	private static final RequestConstant.DangDang_Method UFeedback = RequestConstant.DangDang_Method.UserFeedback;
	private static final int MAX_WORDNUM = 500;

	private EditText mFeedbackContent;
	private TextView mFeedbackContentTip;
	private EditText mFeedbackEmail;
	private EditText mFeedbackMobile;
	private CheckHander mCheckHandler;
	/**
	 * Taken from the activity's layout, not this fragment's view, so its visibility and enabled
	 * state outlive the fragment until onDestroyImpl resets them.
	 */
	private View mSubmit;
	
	
	private final int ENABLE_TRUE = 1;
	private final int ENABLE_FALSE = 0;

	@Override
	public View onCreateViewImpl(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.hd_book_personal_feedback, container, false);
		initUI(view);
		return view;
	}

	private void initUI(View view) {
		setTitle();
		mFeedbackContent = (EditText) view.findViewById(R.id.personal_feedback_content);
		mFeedbackContentTip = (TextView) view.findViewById(R.id.personal_feedback_content_tip);
		mFeedbackEmail = (EditText) view.findViewById(R.id.personal_feedback_email);
		mFeedbackMobile = (EditText) view.findViewById(R.id.personal_feedback_mobile);
		mSubmit = getActivity().findViewById(R.id.personal_submit_btn);

		// 为提交反馈内容的文本添加改变监听器
		DDTextWatcher watcher = new DDTextWatcher(getActivity().getApplicationContext(), mFeedbackContent,
				mFeedbackContentTip);
		mFeedbackContent.addTextChangedListener(watcher);

		showSubmitView();

		mSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitFeedBack();
			}
		});

		String tip = getActivity().getString(R.string.personal_surplus_wordnum);
		// Starts the label at the full MAX_WORDNUM allowance before any typing.
		mFeedbackContentTip.setText(Utils.formatResourceText(tip, MAX_WORDNUM));

		// The checker reads the fields directly, so it must be given them before checkFeedbackInfo
		// first runs.
		mCheckHandler = new CheckHander();
		mCheckHandler.mFeedbackContent = mFeedbackContent;
		mCheckHandler.mFeedbackEmail = mFeedbackEmail;
		mCheckHandler.mFeedbackMobile = mFeedbackMobile;
	}

	private void showSubmitView() {
		mSubmit.setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.personal_close_btn).setVisibility(View.GONE);

	}

	private void showCloseView() {
		getActivity().findViewById(R.id.personal_close_btn).setVisibility(View.VISIBLE);
		mSubmit.setVisibility(View.GONE);
	}

	private void setTitle() {
		setTitle(R.string.personal_feedbackContent);
	}

	private void submitFeedBack() {
		if (checkFeedbackInfo()) {
			int type = 1;
			ConfigManager cfm = new ConfigManager(getActivity());
			String deviceSerialNo = cfm.getDeviceId();
			// The device id is URL-encoded with the platform default encoding before being sent.
			deviceSerialNo = URLEncoder.encode(deviceSerialNo);
			String deviceType = "androidpad";
			String clientVersionNo = "";
			try {
				// If the package lookup fails, the version stays an empty string and the feedback
				// is still sent.
				clientVersionNo = getActivity().getPackageManager().getPackageInfo("com.dangdang.ReaderHD", 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			String content = mFeedbackContent.getText().toString();
			String mobileType = Build.MODEL;
			String osVersionNo = Build.VERSION.RELEASE;
			String mobile = mFeedbackMobile.getText().toString();
			String email = mFeedbackEmail.getText().toString();

			showLoading();
			sendCommand(UFeedback, type, deviceSerialNo, deviceType, clientVersionNo, content, mobileType,
					osVersionNo, mobile, email, "");
			// The button stays disabled until onCommandResult re-enables it, so further taps
			// cannot resend while the request is pending.
			changeSubmitEnableStatus(ENABLE_FALSE);
		}
	}

	private void changeSubmitEnableStatus(int s) {
		// Routes the change through the handler, so the button is changed on the handler's thread
		// whatever thread the caller runs on. s is ENABLE_TRUE or ENABLE_FALSE.
		Message msg = handler.obtainMessage(MSG_WHAT_SENDBTN_ENABLE);
		msg.arg1 = s;
		handler.sendMessage(msg);
	}

	private boolean checkFeedbackInfo() {
		boolean passed = true;
		mCheckHandler.checkAll();
		// promptRes is only read on failure, and in that case this call has set it.
		if (!mCheckHandler.result) {
			sendMsg2Toast(mCheckHandler.promptRes);
			passed = false;
		}
		return passed;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCommandResult(Command.CommandResult result) {
		// The button is re-enabled before any result check, so a failed send can be retried.
		changeSubmitEnableStatus(ENABLE_TRUE);
		if (result.getResultType() == Command.CommandResult.ResultType.Success) {
			Command.ResultExpCode resultCode = result.getResultCode();
			if (resultCode.getResultStatus()) {
				sendMsg2Toast(R.string.personal_feedbacksuccess);
				// Success leaves the screen via MSG_WHAT_BACK, which disables the button first.
				handler.sendEmptyMessage(MSG_WHAT_BACK);
			} else {
				sendMsg2Toast(R.string.personal_feedbackfailed);
			}
		} else {
			Command.ResultExpCode resultCode = result.getResultCode();
			if (null != resultCode) {
				sendMsg2Toast(getErrorCodeMsg(resultCode.errorCode));
			}
		}
		hideLoading();
	}

	@Override
	public void onDestroyImpl() {
		showCloseView();
		hideLoading();
		// 恢复提交按钮可用
		changeSubmitEnableStatus(1);
	}

	/**
	 * 检测输入信息是否合法
	 */
	class CheckHander {
		/**
		 * result and promptRes carry the outcome of the last checkAll to checkFeedbackInfo.
		 * promptRes names the string shown for the failing check.
		 */
		boolean result = false;
		boolean isWriteCompleted = true;
		EditText mFeedbackContent;
		EditText mFeedbackEmail;
		EditText mFeedbackMobile;
		int promptRes = -1;

		public void checkAll() {
			// All three checks run every time, so when several fail, promptRes holds the last
			// failing one: empty content with a bad mobile number reports the mobile message.
			boolean ccRet = checkContent();
			boolean ceRet = checkEmail();
			boolean cmRet = checkMobile();
			if (ccRet && ceRet && cmRet) {
				result = true;
			} else {
				result = false;
			}
		}

		private boolean checkContent() {
			boolean valid = false;
			String content = mFeedbackContent.getText().toString().trim();
			int len = content.length();
			// Length is counted after trimming, so text of only spaces counts as empty. Text over
			// MAX_WORDNUM gets its own prompt.
			if (len == 0) {
				promptRes = R.string.personal_feedback_tip3;
			} else if (len > MAX_WORDNUM) {
				promptRes = R.string.personal_feedback_tip1;
			} else {
				valid = true;
			}
			return valid;
		}

		private boolean checkEmail() {
			boolean ret;
			String email = mFeedbackEmail.getText().toString().trim();
			int len = email.length();
			isWriteCompleted = email.length() > 0;
			// Email is optional: a blank field passes.
			if (len == 0) {
				ret = true;
			} else {
				Pattern pattern = Pattern
						.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
				Matcher matcher = pattern.matcher(email);
				ret = matcher.matches();
				if (!ret) {
					promptRes = R.string.personal_feedback_tip2;
				}
			}
			return ret;
		}

		private boolean checkMobile() {
			boolean ret;
			String str = mFeedbackMobile.getText().toString().trim();
			int len = str.trim().length();
			isWriteCompleted = len > 0;
			if (len == 0) {
				ret = true;
			} else {
				// Mobile is optional too. When given, it must be exactly 11 digits starting with
				// 1, after trimming.
				Pattern p = Pattern.compile("^1[0-9]{10}$");
				Matcher m = p.matcher(str);
				ret = m.matches();
				if (!ret) {
					promptRes = R.string.personal_addr_error_mobile;
				}
			}
			return ret;
		}
	}

	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_WHAT_SENDBTN_ENABLE:
				int enable = msg.arg1;
				mSubmit.setEnabled(enable == ENABLE_TRUE);
				break;
			case MSG_WHAT_BACK:
				mSubmit.setEnabled(false);
				back();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 提交反馈内容的文本改变监听器
	 */
	static class DDTextWatcher implements TextWatcher {
		private int maxWordNum = MAX_WORDNUM;
		private EditText editText;
		private TextView statisTxt;
		private Context context;
		private Toast toast;
		private int preSelStart;
		private int preSelEnd;
		private CharSequence temp;
		private String res;

		public DDTextWatcher(Context context, EditText editText, TextView statisTxt) {
			this.editText = editText;
			this.statisTxt = statisTxt;
			this.context = context;
			this.res = context.getString(R.string.personal_surplus_wordnum_tip);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			temp = s;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			try {
				int selectionStart = editText.getSelectionStart();
				int selectionEnd = editText.getSelectionEnd();
				// Keeps the last positive cursor positions; a cursor at 0 leaves the old value.
				preSelStart = ((selectionStart > 0) ? selectionStart : preSelStart);
				preSelEnd = ((selectionEnd > 0) ? selectionEnd : preSelEnd);
				int tempSelection;
				if (temp.length() > maxWordNum) {
					// 截取前500个字符
					s.delete(selectionEnd - (s.length() - maxWordNum), selectionEnd);
					tempSelection = preSelStart;
					// Calling setText here fires this watcher again with the shortened text.
					editText.setText(s);
					// 恢复光标位置
					editText.setSelection(tempSelection);
					showToast(R.string.personal_surplus_wordnum);
				}
				int surplus = maxWordNum - temp.length();
				statisTxt.setText(Utils.formatResourceText(res, String.valueOf(surplus)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void setMaxWordNum(int maxWordNum) {
			this.maxWordNum = maxWordNum;
		}

		public void showToast(int resid) {
			// One Toast is reused: an existing one is cancelled and given the new text, so
			// repeated overflow does not stack toasts.
			if (toast == null) {
				toast = Toast.makeText(context, resid, Toast.LENGTH_LONG);
			} else {
				toast.cancel();
				toast.setText(resid);
			}
			toast.show();
		}
	}
}
