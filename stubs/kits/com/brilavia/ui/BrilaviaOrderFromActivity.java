/*
 * Stand-in for the order page of the 99bill/Brilavia credit-card payment kit
 * (com.brilavia.ui.BrilaviaOrderFromActivity), outside code that no registry serves. It shows the
 * order and the card the card page passed in its extras; "确认支付" submits the payment through
 * PayService (declined unless a test approved it), records the outcome for
 * MyMainActivity.getResultState() and returns to the page given to MyMainActivity.
 */
package com.brilavia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavia.third.InitInfo;

import unnamed.BaseActivity;
import unnamed.MessageHandler;
import unnamed.PayRequest;
import unnamed.PayResponse;
import unnamed.PayService;

public class BrilaviaOrderFromActivity extends BaseActivity {

	/** Message type of the purchase request in this stand-in. */
	private static final String PURCHASE = "M007";

	public Handler handler = new MessageHandler(this);
	public Button payButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InitInfo info = MyMainActivity.getInfo();
		String pan = getIntent().getStringExtra("pan");
		TextView summary = new TextView(this);
		summary.setTextSize(20);
		summary.setText(info.getMerchantName() + "\n订单号：" + info.getOrderId() + "\n金额：" + info.getAmount()
				+ " 元\n卡号：**** " + pan.substring(Math.max(0, pan.length() - 4))
				+ "\n持卡人：" + getIntent().getStringExtra("holderName"));
		payButton = new Button(this);
		payButton.setText("确认支付");
		payButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				requestContent(v, 0);
			}
		});
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(24, 24, 24, 24);
		root.addView(summary);
		root.addView(payButton);
		setContentView(root);
	}

	@Override
	public void requestContent(Object data, int num) {
		if (num != 0) {
			return;
		}
		Intent in = getIntent();
		PayService service = new PayService();
		PayRequest req = new PayRequest();
		initAccountRequest(PURCHASE, req, service);
		req.setCreditCardNumber(in.getStringExtra("pan"));
		req.setExpiryDate(in.getStringExtra("date"));
		req.setCvv2(in.getStringExtra("cvv2"));
		req.setPaperType(in.getIntExtra("number", 0));
		req.setIdentityNumber(in.getStringExtra("id"));
		req.setRealName(in.getStringExtra("holderName"));
		req.setPhoneNumber(in.getStringExtra("phoneNo"));
		req.setAcceptStatus(in.getBooleanExtra("boolean", false) ? 0 : 1);
		PayResponse response = service.submit(req, this);
		Message m = new Message();
		m.what = "00".equals(response.getCode()) ? 0 : 1;
		m.obj = response.getMessage();
		sendMessage(m);
	}

	/** what 0: paid; what 1: declined, obj is the gateway's message. */
	@Override
	public void handlerMessage_(Message msg) {
		MyMainActivity.resultState = msg.what == 0;
		if (msg.what != 0) {
			Toast.makeText(this, String.valueOf(msg.obj), Toast.LENGTH_LONG).show();
		}
		Intent back = new Intent(this, MyMainActivity.backTo);
		back.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(back);
		finish();
	}
}
