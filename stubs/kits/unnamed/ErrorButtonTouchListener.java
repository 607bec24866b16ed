/*
 * Stand-in for part of the 99bill/Brilavia credit-card payment kit, outside code that no registry
 * serves. The card page BrilaviaCreditCardPayActivity_01 imports the kit's helpers from a package
 * literally named "unnamed" (their real package name was lost).
 * This one is the OK button of the error popup: it closes the popup.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

import com.brilavia.ui.BrilaviaCreditCardPayActivity_01;

public class ErrorButtonTouchListener implements View.OnTouchListener {

	private final BrilaviaCreditCardPayActivity_01 page;

	public ErrorButtonTouchListener(BrilaviaCreditCardPayActivity_01 page) {
		this.page = page;
	}

	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			page.errorPopup.dismiss();
		}
		return true;
	}
}
