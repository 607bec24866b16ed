/*
 * Stand-in for part of the 99bill/Brilavia credit-card payment kit, outside code that no registry
 * serves. The card page BrilaviaCreditCardPayActivity_01 imports the kit's helpers from a package
 * literally named "unnamed" (their real package name was lost).
 * This one holds the view id of the card page's back button.
 */
package unnamed;

public class ButtonIds {
	/** Differs from every LayoutLarge id and from the keypad's 73. */
	public static final int BACK_BUTTON = 19;
}
