/*
 * Stand-in for part of the 99bill/Brilavia credit-card payment kit, outside code that no registry
 * serves. The card page BrilaviaCreditCardPayActivity_01 imports the kit's helpers from a package
 * literally named "unnamed" (their real package name was lost).
 * This one stops the scrolling bank list while a finger is on it.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

import com.brilavia.ui.BrilaviaCreditCardPayActivity_01;

public class ScrollTouchListener implements View.OnTouchListener {

	private final BrilaviaCreditCardPayActivity_01 page;

	public ScrollTouchListener(BrilaviaCreditCardPayActivity_01 page) {
		this.page = page;
	}

	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			page.isMove = false;
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			page.count = v.getScrollX();
			page.isMove = true;
		}
		return false;
	}
}
