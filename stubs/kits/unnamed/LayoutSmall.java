/*
 * Stand-in for part of the 99bill/Brilavia credit-card payment kit, outside code that no registry
 * serves. The card page BrilaviaCreditCardPayActivity_01 imports the kit's helpers from a package
 * literally named "unnamed" (their real package name was lost).
 * This one builds the card page for small screens (240x320) with LayoutLarge's builder and ids.
 */
package unnamed;

import android.view.View;

import com.brilavia.ui.BrilaviaCreditCardPayActivity_01;

public class LayoutSmall {

	public View build(BrilaviaCreditCardPayActivity_01 page, PictureLoader picture) {
		return LayoutLarge.buildPage(page, picture, 12, 6);
	}
}
