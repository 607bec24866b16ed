/*
 * Stand-in for part of the 99bill/Brilavia credit-card payment kit, outside code that no registry
 * serves. The card page BrilaviaCreditCardPayActivity_01 imports the kit's helpers from a package
 * literally named "unnamed" (their real package name was lost).
 * This one is the OK button of the agreement popup: it closes the popup, scrolled back to the top.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.brilavia.ui.BrilaviaCreditCardPayActivity_01;

public class AgreementTouchListener implements View.OnTouchListener {

	private final BrilaviaCreditCardPayActivity_01 page;
	private final ScrollView scroll;

	public AgreementTouchListener(BrilaviaCreditCardPayActivity_01 page, ScrollView scroll) {
		this.page = page;
		this.scroll = scroll;
	}

	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			scroll.scrollTo(0, 0);
			page.agreementPopup.dismiss();
		}
		return true;
	}
}
