/*
 * Stand-in for part of the 99bill/Brilavia credit-card payment kit, outside code that no registry
 * serves. The card page BrilaviaCreditCardPayActivity_01 imports the kit's helpers from a package
 * literally named "unnamed" (their real package name was lost).
 * This one holds the image-name prefixes for small and medium screens (large screens use none).
 */
package unnamed;

public class ScreenPaths {
	public static final String SMALL_SCREEN_PATH = "small_";
	public static final String MEDIUM_SCREEN_PATH = "middle_";
}
