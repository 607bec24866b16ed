/*
 * Stand-in for part of the 99bill/Brilavia credit-card payment kit, outside code that no registry
 * serves. The card page BrilaviaCreditCardPayActivity_01 imports the kit's helpers from a package
 * literally named "unnamed" (their real package name was lost).
 * This one lets the ID-number field take digits and X only.
 */
package unnamed;

import android.text.InputType;
import android.text.method.NumberKeyListener;

import com.brilavia.ui.BrilaviaCreditCardPayActivity_01;

public class IdentityKeyListener extends NumberKeyListener {

	private static final char[] ACCEPTED = "0123456789xX".toCharArray();

	public IdentityKeyListener(BrilaviaCreditCardPayActivity_01 page) {
	}

	@Override
	protected char[] getAcceptedChars() {
		return ACCEPTED;
	}

	public int getInputType() {
		return InputType.TYPE_CLASS_TEXT;
	}
}
