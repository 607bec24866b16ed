/*
 * Stand-in for part of the 99bill/Brilavia credit-card payment kit, outside code that no registry
 * serves. The card page BrilaviaCreditCardPayActivity_01 imports the kit's helpers from a package
 * literally named "unnamed" (their real package name was lost).
 * This one handles the card page's taps: back closes the page, the agreement text opens the
 * agreement, the ID type opens a choice list, "next" checks the fields and submits (requestContent
 * with 0), and a touch on the form hides the CVV2 keypad.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brilavia.ui.BrilaviaCreditCardPayActivity_01;

public class ActivityTouchListener implements View.OnTouchListener {

	/** ID types; the index is the number sent as the paper type. */
	private static final String[] PAPER_TYPES = {"身份证", "护照", "军官证", "士兵证", "港澳居民来往内地通行证",
			"台湾同胞来往内地通行证", "其他证件"};

	private final BrilaviaCreditCardPayActivity_01 page;

	public ActivityTouchListener(BrilaviaCreditCardPayActivity_01 page) {
		this.page = page;
	}

	public boolean onTouch(View v, MotionEvent event) {
		if (v == page.scroll_body_layout) {
			if (event.getAction() == MotionEvent.ACTION_DOWN && KeyboardBoard.popupShowing) {
				KeyboardBoard.hide(page);
			}
			return false;
		}
		if (event.getAction() != MotionEvent.ACTION_UP) {
			return true;
		}
		if (v == page.backButton) {
			page.finish();
		} else if (v == BrilaviaCreditCardPayActivity_01.creditCardNextButton) {
			String error = checkFields();
			if (error == null) {
				page.requestContent(v, 0);
			} else {
				page.showPopup(v, error);
			}
		} else if (v == BrilaviaCreditCardPayActivity_01.agreementText) {
			page.showAgreementPopupWindow(page, v);
		} else {
			choosePaperType();
		}
		return true;
	}

	/** @return what is wrong with the form, or null when it can be submitted */
	private String checkFields() {
		String date = text(page.usefulDateeView);
		if (text(page.creditCardView).length() < 13) {
			return "请输入正确的信用卡卡号";
		}
		if (!date.matches("\\d{4}") || !page.isUsed(date)) {
			return "请输入正确的有效期（月月年年）";
		}
		if (text(page.CVV2View).length() != 3) {
			return "请输入卡背面的三位CVV2码";
		}
		if (text(page.realNameView).length() == 0) {
			return "请输入持卡人姓名";
		}
		if (text(page.identityCardNumberView).length() == 0) {
			return "请输入证件号码";
		}
		if (text(page.phoneNumberView).length() != 11) {
			return "请输入11位手机号码";
		}
		return null;
	}

	private static String text(EditText field) {
		return field.getText().toString().trim();
	}

	private void choosePaperType() {
		new AlertDialog.Builder(page)
				.setTitle("证件类型")
				.setItems(PAPER_TYPES, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						((TextView) page.findViewById(LayoutLarge.PAPER_TYPE_VIEW)).setText(PAPER_TYPES[which]);
						page.identityCardNumberView.setHint(PAPER_TYPES[which] + "号码");
						page.number = which;
					}
				})
				.show();
	}
}
