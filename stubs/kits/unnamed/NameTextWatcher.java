/*
 * Stand-in for part of the 99bill/Brilavia credit-card payment kit, outside code that no registry
 * serves. The card page BrilaviaCreditCardPayActivity_01 imports the kit's helpers from a package
 * literally named "unnamed" (their real package name was lost).
 * This one keeps the card-holder name at most 20 characters; the page's len holds its length.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import com.brilavia.ui.BrilaviaCreditCardPayActivity_01;

public class NameTextWatcher implements TextWatcher {

	private static final int MAX_LENGTH = 20;

	private final BrilaviaCreditCardPayActivity_01 page;

	public NameTextWatcher(BrilaviaCreditCardPayActivity_01 page) {
		this.page = page;
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void afterTextChanged(Editable s) {
		if (s.length() > MAX_LENGTH) {
			s.delete(MAX_LENGTH, s.length());
		}
		page.len = s.length();
	}
}
