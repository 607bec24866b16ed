/*
 * Stand-in for part of the 99bill/Brilavia credit-card payment kit, outside code that no registry
 * serves. The card page BrilaviaCreditCardPayActivity_01 imports the kit's helpers from a package
 * literally named "unnamed" (their real package name was lost).
 * This one scrolls the bank list (show_scroll) marquee style while the page's isMove is set,
 * until the page finishes.
 */
package unnamed;

import android.widget.HorizontalScrollView;

import com.brilavia.ui.BrilaviaCreditCardPayActivity_01;

public class ScrollThread extends Thread {

	private static final int STEP = 2;
	private static final long DELAY = 50;

	private final BrilaviaCreditCardPayActivity_01 page;

	public ScrollThread(BrilaviaCreditCardPayActivity_01 page) {
		this.page = page;
		setDaemon(true);
	}

	@Override
	public void run() {
		Runnable step = new Runnable() {
			public void run() {
				HorizontalScrollView scroll = page.show_scroll;
				int end = scroll.getChildAt(0).getWidth() - scroll.getWidth();
				page.count = page.count >= end ? 0 : page.count + STEP;
				scroll.scrollTo(page.count, 0);
			}
		};
		while (!page.isFinishing() && !page.isDestroyed()) {
			if (page.isMove) {
				page.runOnUiThread(step);
			}
			try {
				Thread.sleep(DELAY);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
