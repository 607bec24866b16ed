/*
 * Stand-in for part of the 99bill/Brilavia credit-card payment kit, outside code that no registry
 * serves. The card page BrilaviaCreditCardPayActivity_01 imports the kit's helpers from a package
 * literally named "unnamed" (their real package name was lost).
 * This one opens the CVV2 keypad when the CVV2 field gains focus.
 */
package unnamed;

import android.view.View;

import com.brilavia.ui.BrilaviaCreditCardPayActivity_01;

public class CvvFocusListener implements View.OnFocusChangeListener {

	private final BrilaviaCreditCardPayActivity_01 page;

	public CvvFocusListener(BrilaviaCreditCardPayActivity_01 page) {
		this.page = page;
	}

	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			page.boardcvv2.show(page, page.CVV2View);
		}
	}
}
