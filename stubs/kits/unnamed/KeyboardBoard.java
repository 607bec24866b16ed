/*
 * Stand-in for part of the 99bill/Brilavia credit-card payment kit, outside code that no registry
 * serves. The card page BrilaviaCreditCardPayActivity_01 imports the kit's helpers from a package
 * literally named "unnamed" (their real package name was lost).
 * This one is the CVV2 keypad: a LinearLayout with id 73 laid over the bottom of the page (the
 * page's back key looks it up by that id to hide it). popupShowing says whether it is shown.
 */
package unnamed;

import android.app.Activity;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class KeyboardBoard {

	public static final int KEYBOARD_LAYOUT = 73;
	public static boolean popupShowing = false;

	private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "删除", "0", "完成"};
	private static final int DELETE = 9;
	private static final int DONE = 11;
	private static final int MAX_LENGTH = 3;

	/** Shows the keypad over the bottom of the page; its keys type into target. */
	public void show(Activity page, EditText target) {
		View board = page.findViewById(KEYBOARD_LAYOUT);
		if (board == null) {
			board = build(page, target);
			page.addContentView(board, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		}
		board.setVisibility(View.VISIBLE);
		popupShowing = true;
	}

	/** Hides the keypad if the page has one. */
	public static void hide(Activity page) {
		View board = page.findViewById(KEYBOARD_LAYOUT);
		if (board != null) {
			board.setVisibility(View.GONE);
		}
		popupShowing = false;
	}

	private LinearLayout build(final Activity page, final EditText target) {
		LinearLayout board = new LinearLayout(page);
		board.setId(KEYBOARD_LAYOUT);
		board.setOrientation(LinearLayout.VERTICAL);
		board.setBackgroundColor(0xff333333);
		LinearLayout row = null;
		for (int i = 0; i < KEYS.length; i++) {
			if (i % 3 == 0) {
				row = new LinearLayout(page);
				board.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
			final int key = i;
			Button button = new Button(page);
			button.setText(KEYS[i]);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					press(page, target, key);
				}
			});
			row.addView(button, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		return board;
	}

	private void press(Activity page, EditText target, int key) {
		Editable text = target.getText();
		if (key == DONE) {
			hide(page);
		} else if (key == DELETE) {
			if (text.length() > 0) {
				text.delete(text.length() - 1, text.length());
			}
		} else if (text.length() < MAX_LENGTH) {
			text.append(KEYS[key]);
		}
	}
}
