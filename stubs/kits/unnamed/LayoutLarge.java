/*
 * Stand-in for part of the 99bill/Brilavia credit-card payment kit, outside code that no registry
 * serves. The card page BrilaviaCreditCardPayActivity_01 imports the kit's helpers from a package
 * literally named "unnamed" (their real package name was lost).
 * This one builds the card page in code (large screens; LayoutMiddle and LayoutSmall use the same
 * builder with smaller sizes) and holds the view ids the page looks its views up by.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brilavia.ui.BrilaviaCreditCardPayActivity_01;

public class LayoutLarge {

	public static final int NAME_LAYOUT = 1;
	public static final int PAPERS_LAYOUT = 2;
	public static final int PAPERS_NUMBER_LAYOUT = 3;
	public static final int PHONE_NUMBER_LAYOUT = 4;
	public static final int SHOW_SCROLL = 5;
	public static final int SHOW_TEXT = 6;
	public static final int SCROLL_BODY_LAYOUT = 7;
	public static final int CREDIT_CARD_NEXT_BUTTON = 8;
	public static final int ACCEPT_TOGGLE_BUTTON = 9;
	public static final int AGREEMENT_TEXT = 10;
	public static final int SHOW_VIEW = 11;
	public static final int PAPER_TYPE_VIEW = 12;
	public static final int CREDIT_CARD_VIEW = 13;
	public static final int USEFUL_DATE_VIEW = 14;
	public static final int CVV2_VIEW = 15;
	public static final int REAL_NAME_VIEW = 16;
	public static final int IDENTITY_CARD_NUMBER_VIEW = 17;
	public static final int PHONE_NUMBER_VIEW = 18;

	public View build(BrilaviaCreditCardPayActivity_01 page, PictureLoader picture) {
		return buildPage(page, picture, 20, 16);
	}

	/**
	 * Builds the page: title bar with back button, scrolling bank list, and the form in a ScrollView.
	 * @param textSize text size in sp
	 * @param gap spacing in px
	 */
	static View buildPage(BrilaviaCreditCardPayActivity_01 page, PictureLoader picture, float textSize, int gap) {
		String path = page.path;
		LinearLayout root = new LinearLayout(page);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackground(picture.loadDrawable(page, path + "a00000bg"));

		RelativeLayout titleBar = new RelativeLayout(page);
		titleBar.setPadding(gap, gap / 2, gap, gap / 2);
		ImageButton back = new ImageButton(page);
		back.setId(ButtonIds.BACK_BUTTON);
		back.setBackgroundColor(Color.TRANSPARENT);
		back.setImageBitmap(picture.loadBitmap(page, path + "a00000back"));
		RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		backParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		backParams.addRule(RelativeLayout.CENTER_VERTICAL);
		titleBar.addView(back, backParams);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleBar.addView(text(page, "信用卡支付", textSize + 4), titleParams);
		root.addView(titleBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		HorizontalScrollView showScroll = new HorizontalScrollView(page);
		showScroll.setId(SHOW_SCROLL);
		showScroll.setHorizontalScrollBarEnabled(false);
		TextView showText = text(page, "", textSize - 2);
		showText.setId(SHOW_TEXT);
		showText.setSingleLine(true);
		showScroll.addView(showText);
		root.addView(showScroll, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		ScrollView body = new ScrollView(page);
		body.setId(SCROLL_BODY_LAYOUT);
		LinearLayout form = new LinearLayout(page);
		form.setOrientation(LinearLayout.VERTICAL);
		form.setPadding(gap, gap, gap, gap);
		body.addView(form);
		root.addView(body, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		TextView showView = text(page, "", textSize);
		showView.setId(SHOW_VIEW);
		form.addView(showView);
		form.addView(row(page, 0, "信用卡卡号", input(page, CREDIT_CARD_VIEW, "请输入信用卡卡号", InputType.TYPE_CLASS_NUMBER, 19, textSize), textSize, gap));
		form.addView(row(page, 0, "有效期", input(page, USEFUL_DATE_VIEW, "月月年年，如0716", InputType.TYPE_CLASS_NUMBER, 4, textSize), textSize, gap));
		form.addView(row(page, 0, "CVV2", input(page, CVV2_VIEW, "卡背面末三位数字", InputType.TYPE_CLASS_NUMBER, 3, textSize), textSize, gap));
		form.addView(row(page, NAME_LAYOUT, "持卡人姓名", input(page, REAL_NAME_VIEW, "请输入持卡人姓名", InputType.TYPE_CLASS_TEXT, 0, textSize), textSize, gap));
		TextView paperType = text(page, "身份证", textSize);
		paperType.setId(PAPER_TYPE_VIEW);
		form.addView(row(page, PAPERS_LAYOUT, "证件类型", paperType, textSize, gap));
		form.addView(row(page, PAPERS_NUMBER_LAYOUT, "证件号码", input(page, IDENTITY_CARD_NUMBER_VIEW, "身份证号码", InputType.TYPE_CLASS_TEXT, 18, textSize), textSize, gap));
		form.addView(row(page, PHONE_NUMBER_LAYOUT, "手机号码", input(page, PHONE_NUMBER_VIEW, "请输入手机号码", InputType.TYPE_CLASS_PHONE, 11, textSize), textSize, gap));

		LinearLayout agreement = new LinearLayout(page);
		agreement.setGravity(Gravity.CENTER_VERTICAL);
		ToggleButton accept = new ToggleButton(page);
		accept.setId(ACCEPT_TOGGLE_BUTTON);
		accept.setTextOn("已同意");
		accept.setTextOff("未同意");
		accept.setChecked(false);
		agreement.addView(accept);
		TextView agreementText = text(page, "《信用卡快捷支付服务协议》", textSize);
		agreementText.setId(AGREEMENT_TEXT);
		agreementText.setTextColor(0xff2f7fd0);
		agreement.addView(agreementText);
		form.addView(agreement);

		ImageButton next = new ImageButton(page);
		next.setId(CREDIT_CARD_NEXT_BUTTON);
		next.setBackgroundColor(Color.TRANSPARENT);
		next.setImageBitmap(picture.loadBitmap(page, path + "a00000next"));
		LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		nextParams.gravity = Gravity.CENTER_HORIZONTAL;
		nextParams.topMargin = gap;
		form.addView(next, nextParams);
		return root;
	}

	private static TextView text(Context ctx, String text, float textSize) {
		TextView view = new TextView(ctx);
		view.setText(text);
		view.setTextSize(textSize);
		view.setTextColor(Color.BLACK);
		return view;
	}

	/** @param maxLength 0 for no limit */
	private static EditText input(Context ctx, int id, String hint, int inputType, int maxLength, float textSize) {
		EditText field = new EditText(ctx);
		field.setId(id);
		field.setHint(hint);
		field.setInputType(inputType);
		field.setSingleLine(true);
		field.setTextSize(textSize);
		if (maxLength > 0) {
			field.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
		}
		return field;
	}

	/** A form row: the label on the left, the field after it. */
	private static RelativeLayout row(Context ctx, int id, String label, View field, float textSize, int gap) {
		RelativeLayout row = new RelativeLayout(ctx);
		if (id != 0) {
			row.setId(id);
		}
		row.setPadding(0, gap / 2, 0, gap / 2);
		int labelWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize * 6,
				ctx.getResources().getDisplayMetrics());
		RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(labelWidth, LayoutParams.WRAP_CONTENT);
		labelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		labelParams.addRule(RelativeLayout.CENTER_VERTICAL);
		row.addView(text(ctx, label, textSize), labelParams);
		RelativeLayout.LayoutParams fieldParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		fieldParams.leftMargin = labelWidth;
		fieldParams.addRule(RelativeLayout.CENTER_VERTICAL);
		row.addView(field, fieldParams);
		return row;
	}
}
