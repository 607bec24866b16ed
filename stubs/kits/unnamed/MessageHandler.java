/*
 * Stand-in for part of the 99bill/Brilavia credit-card payment kit, outside code that no registry
 * serves. The card page BrilaviaCreditCardPayActivity_01 imports the kit's helpers from a package
 * literally named "unnamed" (their real package name was lost).
 * This one is the page's Handler: it hands every message to the page's handlerMessage_.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class MessageHandler extends Handler {

	private final BaseActivity activity;

	public MessageHandler(BaseActivity activity) {
		super(Looper.getMainLooper());
		this.activity = activity;
		activity.messageHandler = this;
	}

	@Override
	public void handleMessage(Message msg) {
		activity.handlerMessage_(msg);
	}
}
