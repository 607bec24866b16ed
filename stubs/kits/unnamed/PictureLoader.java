/*
 * Stand-in for part of the 99bill/Brilavia credit-card payment kit, outside code that no registry
 * serves. The card page BrilaviaCreditCardPayActivity_01 imports the kit's helpers from a package
 * literally named "unnamed" (their real package name was lost).
 * This one loads the kit's pictures by name. No image files are shipped: names with "bg" give a
 * light panel colour, all others (buttons, title images) a plain blue block.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public class PictureLoader {

	private static final int PANEL_COLOR = 0xfff2f2f2;
	private static final int BUTTON_COLOR = 0xff2f7fd0;

	public Bitmap loadBitmap(Context ctx, String name) {
		Bitmap bitmap = Bitmap.createBitmap(120, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colorOf(name));
		return bitmap;
	}

	public Drawable loadDrawable(Context ctx, String name) {
		return new ColorDrawable(colorOf(name));
	}

	private static int colorOf(String name) {
		return name.contains("bg") ? PANEL_COLOR : BUTTON_COLOR;
	}
}
