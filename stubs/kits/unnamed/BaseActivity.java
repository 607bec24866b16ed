/*
 * Stand-in for part of the 99bill/Brilavia credit-card payment kit, outside code that no registry
 * serves. The card page BrilaviaCreditCardPayActivity_01 imports the kit's helpers from a package
 * literally named "unnamed" (their real package name was lost).
 * This one is the kit's base activity: results come back through the page's MessageHandler, and
 * every gateway request is filled with the payment settings given to MyMainActivity.
 */
package unnamed;

import android.app.Activity;
import android.os.Message;

import com.brilavia.third.InitInfo;
import com.brilavia.ui.MyMainActivity;

public abstract class BaseActivity extends Activity {

	/** The page's MessageHandler; it registers itself here when it is created. */
	MessageHandler messageHandler;

	/** Called on the main thread for each message sent through sendMessage/sendEmptyMessage. */
	public abstract void handlerMessage_(Message msg);

	/** Called by the page's touch listeners; num 0 means "submit". */
	public abstract void requestContent(Object data, int num);

	/** Fills the fields every gateway request carries and points the service at the gateway. */
	public void initAccountRequest(String code, PayRequest req, PayService service) {
		InitInfo info = MyMainActivity.getInfo();
		req.setMessageType(code);
		req.setMerchantCode(MyMainActivity.getMerchantCode());
		req.setOrderId(info.getOrderId());
		req.setAmount(info.getAmount());
		service.setServer(MyMainActivity.getServerUrl(), MyMainActivity.getPort());
	}

	public void sendEmptyMessage(int what) {
		messageHandler.sendEmptyMessage(what);
	}

	public void sendMessage(Message m) {
		messageHandler.sendMessage(m);
	}
}
