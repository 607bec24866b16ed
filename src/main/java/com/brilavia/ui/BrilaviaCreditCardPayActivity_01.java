/*
 * Collects credit card holder details on a payment form and checks them with the server before
 * moving on to order confirmation. onCreate picks one of three layouts by exact screen size, wires
 * listeners onto the form views and shows a scrolling line naming the supported banks.
 * requestContent with num 0 runs checkBindStatus, which copies the form into a "M006" PayRequest,
 * submits it and reports the outcome as message code 0 or 1. handlerMessage_ turns code 0 into a
 * BrilaviaOrderFromActivity launch carrying the form values, and code 1 into the error popup. The
 * agreement and error popups are built on first use and then reused.
 */
package com.brilavia.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import unnamed.PayService;
import unnamed.ActivityTouchListener;
import unnamed.PictureLoader;
import unnamed.LayoutMiddle;
import unnamed.PayResponse;
import unnamed.BaseActivity;
import unnamed.ErrorButtonTouchListener;
import unnamed.AgreementTouchListener;
import unnamed.KeyboardBoard;
import unnamed.LayoutLarge;
import unnamed.MessageHandler;
import unnamed.ScreenPaths;
import unnamed.TextResources;
import unnamed.LayoutSmall;
import unnamed.ScrollThread;
import unnamed.ButtonIds;
import unnamed.NameTextWatcher;
import unnamed.IdentityKeyListener;
import unnamed.CvvFocusListener;
import unnamed.CvvClickListener;
import unnamed.ScrollTouchListener;
import unnamed.PayRequest;

/**
 * 信用卡支付信息填写页面
 */
public class BrilaviaCreditCardPayActivity_01 extends BaseActivity {
	
	/**
	 * Static, so these views are shared by every instance of the activity; each onCreate
	 * overwrites them with the views of the newest layout.
	 */
	public static RelativeLayout name_layout;
	public static RelativeLayout papers_layout;
	public static RelativeLayout papers_number_layout;
	public static RelativeLayout phone_number_layout;
	private TextView show_text;
	public HorizontalScrollView show_scroll;
	/**
	 * Starts true; nothing in this class reads or changes it.
	 */
	public static boolean isShow = true;
	public static ImageButton creditCardNextButton;
	private TextView paperTypeView;
	public EditText CVV2View;
	public EditText usefulDateeView;
	public EditText creditCardView;
	public EditText phoneNumberView;
	public EditText identityCardNumberView;
	public EditText realNameView;
	public static ToggleButton acceptToggleButton;
	
	/**
	 * Set as a side effect of getlogoTitleCN; true after a bank code matched, false after a full
	 * loop without a match.
	 */
	private boolean recognized = true;
	public boolean isMove = true;
	/**
	 * Paper (ID document) type code sent as the paper type in checkBindStatus; stays 0 until
	 * onActivityResult supplies one.
	 */
	public int number = 0;
	public KeyboardBoard boardcvv2 = new KeyboardBoard();
	private TextView errorTitleView;
	private TextView errorMessageView;
	private ImageView titleImage;
	public static TextView agreementText;
	public RelativeLayout papersLayout;
	/**
	 * Keeps only the phone number from a successful server check, which handlerMessage_ case 0
	 * reads back.
	 */
	private PayRequest request = new PayRequest();
	public ImageButton backButton;
	public int width = 0;
	public int height = 0;
	/**
	 * Prefix for popup image names; onCreate sets it only for the 240x320 and 320x480 screens.
	 */
	public String path = "";
	public int tem = -2;
	public int count = 0;
	public int temp;
	public Handler handler = new MessageHandler(this);
	public int len = 0;
	public int type = -1;
	View.OnTouchListener ontouchListener = new ActivityTouchListener(this);
	
	/**
	 * View ids for the agreement popup; SV lets the OK button be placed below the scroll view.
	 */
	private static final int ID_TITLEIMAGE = 1;
	private static final int ID_CONTENT_TEXTVIEW = 2;
	private static final int ID_BUTTON = 3;
	private static final int SV = 4;
	/**
	 * Ids for the error popup repeat the values 1 to 3, which works because they live in a
	 * separate view tree from the agreement popup.
	 */
	private static final int ID_ERROR_TITLEVIEW = 1;
	private static final int ID_ERROR_MESSAGE = 2;
	private static final int ID_Ok_BUTTON = 3;
	private static final String TAG = "BrilaviaCreditCardPayActivity_01";
	public ScrollView scroll_body_layout;
	public PopupWindow agreementPopup;
	public PopupWindow errorPopup;
	public PictureLoader picture;
	public ImageButton agreementButton;
	public ImageButton errorButton;
	public TextView agreementContentView;
	private TextView showView;
	
	/**
	 * Parallel to logoTitle: both arrays hold 30 entries, and the name at index i belongs to the
	 * code at index i, so entries must be added or removed in pairs.
	 */
	private String[] logoTitleCN = {"农业银行","大连银行", "交通银行", "东亚银行", "北京银行", "北京农村商业银行", "中国银行",
			"浙商银行", "渤海银行","徽商银行","中国建设银行","杭州银行","中国光大银行","兴业银行",
			"宁波银行","中信银行","平安银行","招商银行","MAS系统","中国邮政储蓄","中国民生银行","预付费卡","广东发展银行",
			"农信银中心","华夏银行","中国工商银行","南京银行","深圳发展银行","上海银行","上海浦东发展银行"};
			private String[] logoTitle = {"ABC", "BDL", "BCOM", "BEA", "BOB","BJRCB",
	        "BOC","CZB", "CBHB", "HSB", "CCB", "HZB", "CEB", "CIB", "NBCB",
			"CITIC", "PAB", "CMB", "MAS", "POST", "CMBC","PPC", "GDB","RCB","HXB",
			"ICBC","NJCB","SDB","SHB","SPDB"};
	
	/**
	 * 和服务器交互的方法
	 */
	private void checkBindStatus(Object object) {
		// Builds a fresh request for every check instead of reusing the request field, so values
		// from an earlier attempt never carry over.
		PayService service = new PayService();
		PayRequest mRequest = new PayRequest();
		// The custom id is sent only when MyMainActivity marks the user as custom and actually has
		// an id.
		initAccountRequest("M006", mRequest, service);
		if (MyMainActivity.customID != null && MyMainActivity.isCustom)
			mRequest.setCustomId(MyMainActivity.customID);
		mRequest.setCreditCardNumber(creditCardView.getText().toString().trim());
		mRequest.setNote("");
		mRequest.setPhoneNumber(phoneNumberView.getText().toString().trim());
		mRequest.setPaperType(number);
		mRequest.setIdentityNumber(identityCardNumberView.getText().toString().trim());
		mRequest.setRealName(realNameView.getText().toString().trim());
		mRequest.setExpiryDate(usefulDateeView.getText().toString().trim());
		mRequest.setCvv2(CVV2View.getText().toString().trim());
		// A checked toggle (agreement accepted) is sent as status 0 and an unchecked one as status
		// 1.
		if (acceptToggleButton.isChecked()) {
			mRequest.setAcceptStatus(0);
		} else {
			mRequest.setAcceptStatus(1);
		}
		// Server code "00" means success; "00".equals also treats a null code as failure. On
		// failure the server message travels in the Message as what 1, matching case 1 of
		// handlerMessage_.
		PayResponse response = service.submit(mRequest, this);
		if("00".equals(response.getCode())){
			// The phone number is saved before signalling success because handlerMessage_ case 0
			// takes it from this field.
			request.setPhoneNumber(mRequest.getPhoneNumber());
			sendEmptyMessage(0);
		}else{
			Message m = new Message();
			m.obj = response.getMessage();
			m.what = 1;
			sendMessage(m);
		}
		
	}

	/**
	 * 把收到的银行代码转化为汉语
	 * 
	 * @param logo 银行代码
	 * @return 银行中文名称，无法识别时返回"信息未识别"
	 */
	private String getlogoTitleCN(String logo) {
		// Scans logoTitle for an exact, case-sensitive match and returns the Chinese name at the
		// same index, e.g. "CMB" is found at index 17 and gives 招商银行. Because recognized is
		// rewritten on every pass, it ends true only when the loop breaks on a match. With no
		// match the default text is returned.
		String CN = "信息未识别";
		for (int i = 0; i < logoTitle.length; i++) {
			if (logoTitle[i].equals(logo)) {
				recognized = true;
				CN = logoTitleCN[i];
				break;
			} else {
				recognized = false;
			}
		}
		return CN;
	}
	
	/**
	 * 判断有效期的月份是否在1到12之间
	 * @param dateText 有效期文本，前两位为月份
	 * @return 月份有效时返回true
	 */
	public final boolean isUsed(String dateText)
    {      
		// The first two characters must be digits or parseInt throws, and a string shorter than
		// two characters makes substring throw. For example "07/25" gives 7 and returns true,
		// while "13/25" and "00/25" return false.
		int len = Integer.parseInt(dateText.substring(0, 2));
		if(len >12||len<=0){
			return false;
		}
		return true;
    }
	
	private void moveMessage() {
		// Puts 35 spaces before and 75 after the bank list, so the text begins and ends with blank
		// space, and then starts a ScrollThread for this activity.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 35; i++) {
			sb.append(" ");
		}
		sb.append(show_text.getText());
		for (int i = 0; i < 75; i++) {
			sb.append(" ");
		}
		show_text.setText(sb.toString());
		ScrollThread thread = new ScrollThread(this);
		thread.start();
	}
	
	
	/**
	 * 用于显示协议内容的弹窗
	 * @param context
	 * @param createActivity
	 */
	@SuppressWarnings("deprecation")
	public final void showAgreementPopupWindow(Context context, final View createActivity) {
		//创建弹窗视图
		if (agreementPopup == null) {
			// The popup is built only on the first call; later calls just show the stored
			// agreementPopup again. The layout therefore reflects the width and height that were
			// known the first time.
			RelativeLayout popupLayout = new RelativeLayout(context);
			// A semi-transparent black backdrop (alpha 0xaa) fills the whole window behind the
			// centred body.
			popupLayout.setBackgroundColor(0xaa000000);
			popupLayout.setGravity(Gravity.CENTER);

			RelativeLayout bodyLayout = new RelativeLayout(context);
			bodyLayout.setGravity(Gravity.CENTER);
			bodyLayout.setBackgroundDrawable(picture.loadDrawable(this,path + "a00000popupbg3"));
			titleImage = new ImageView(context);
			titleImage.setId(ID_TITLEIMAGE);
			titleImage.setImageBitmap(picture.loadBitmap(this,path + "a00000title_04"));
			RelativeLayout.LayoutParams titleImageParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// The margin depends on the exact screen size. For example a 320x480 screen uses 78,
			// and any size not listed keeps 130, the same as 480x800.
			titleImageParams.topMargin = 130;
			if (width == 240 && height == 320) {
				//小分辨率
				titleImageParams.topMargin = 60;
			} else if (width == 320 && height == 480) {
				//中分辨率
				titleImageParams.topMargin = 78;
			} else if (width == 480 && height == 800) {
				//大分辨率
				titleImageParams.topMargin = 130;
			}
			titleImageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			titleImageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			bodyLayout.addView(titleImage, titleImageParams);

			ScrollView bodyScrollView = new ScrollView(context);
			bodyScrollView.setId(SV);
			bodyScrollView.setVerticalScrollBarEnabled(false);
			agreementContentView = new TextView(context);
			agreementContentView.setId(ID_CONTENT_TEXTVIEW);
			// The agreement text comes from TextResources, and any links found by Linkify.ALL can
			// be tapped.
			agreementContentView.setText(new TextResources().textThirtyTwo);
			agreementContentView.setMovementMethod(ScrollingMovementMethod.getInstance());
			agreementContentView.setAutoLinkMask(Linkify.ALL);
			agreementContentView.setTextSize(16);
			agreementContentView.setTextColor(Color.WHITE);
			agreementContentView.setLinksClickable(true);
			agreementContentView.setVerticalScrollBarEnabled(true);
			RelativeLayout.LayoutParams agreementContentViewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			agreementContentViewParams.topMargin = 30;
			agreementContentViewParams.leftMargin = 30;
			agreementContentViewParams.rightMargin = 30;
			if (width == 240 && height == 320) {
				//小分辨率
				agreementContentViewParams.topMargin = 15;
				agreementContentViewParams.leftMargin = 20;
				agreementContentViewParams.rightMargin = 20;
			} else if (width == 320 && height == 480) {
				//中分辨率
				agreementContentViewParams.topMargin = 20;
				agreementContentViewParams.leftMargin = 20;
				agreementContentViewParams.rightMargin = 20;
			} else if (width == 480 && height == 800) {
				//大分辨率
				agreementContentViewParams.topMargin = 30;
			}
			agreementContentViewParams.addRule(RelativeLayout.BELOW, ID_TITLEIMAGE);
			
			// Only on 320x480 screens is the text wrapped in a ScrollView; on other sizes the text
			// view sits directly in the body and scrolls through its movement method.
			if (width == 320 && height == 480) {
				bodyScrollView.addView(agreementContentView);
				bodyLayout.addView(bodyScrollView, agreementContentViewParams);
			} else {
				bodyLayout.addView(agreementContentView, agreementContentViewParams);
			}

			agreementButton = new ImageButton(context);
			agreementButton.setId(ID_BUTTON);
			agreementButton.setBackgroundColor(Color.TRANSPARENT);
			agreementButton.setImageBitmap(picture.loadBitmap(this,path + "a00000ok2"));
			// The scroll view is handed to the button listener even on sizes where it was never
			// added to the layout.
			agreementButton.setOnTouchListener(new AgreementTouchListener(this,bodyScrollView));
			RelativeLayout.LayoutParams agreementButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			agreementButtonParams.bottomMargin = 100;
			agreementButtonParams.topMargin = 20;
			if (width == 240 && height == 320) {
				//小分辨率
				agreementButtonParams.bottomMargin = 50;
				agreementButtonParams.topMargin = 10;
			} else if (width == 320 && height == 480) {
				//中分辨率
				agreementButtonParams.bottomMargin = 60;
				agreementButtonParams.topMargin = 10;
			} else if (width == 480 && height == 800) {
				//大分辨率
				agreementButtonParams.bottomMargin = 100;
			}
			// The button must be anchored to whichever view was actually added (the scroll view or
			// the text view), otherwise the BELOW rule would point at a view missing from
			// bodyLayout.
			if (width == 320 && height == 480)
				agreementButtonParams.addRule(RelativeLayout.BELOW, SV);
			else
				agreementButtonParams.addRule(RelativeLayout.BELOW, ID_CONTENT_TEXTVIEW);
			agreementButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			bodyLayout.addView(agreementButton, agreementButtonParams);

			// Fixed pixel size for the body box. Sizes not listed keep 430x600, the same as the
			// large screen.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(430, 600);
			if (width == 240 && height == 320) {
				//小分辨率
				layoutParams = new RelativeLayout.LayoutParams(200, 250);
			} else if (width == 320 && height == 480) {
				//中分辨率
				layoutParams = new RelativeLayout.LayoutParams(280, 380);
			} else if (width == 480 && height == 800) {
				//大分辨率
				layoutParams = new RelativeLayout.LayoutParams(430, 600);
			}
			popupLayout.addView(bodyLayout, layoutParams);
			// The popup covers the full screen size recorded in onCreate.
			agreementPopup = new PopupWindow(popupLayout, width, height);
		}
		agreementPopup.showAtLocation(createActivity, Gravity.CENTER, 0, 0);
	}
	

	/**
	 * 弹出错误提示的方法
	 * 
	 * @param message
	 */
	public final void showPopup(View view, String message) {
		// The popup must be shown first because on the first call showErrorPopupWindow creates
		// errorTitleView and errorMessageView, which are null until then.
		showErrorPopupWindow(this, view);
		errorTitleView.setText("鉴权失败");
		errorMessageView.setText(message);
	}

	@Override
	public void handlerMessage_(Message msg) {
		
		switch (msg.what) {
		case 0:
			// Passes every form value to the order screen as extras. price is sent as an empty
			// string, and boolean carries whether the agreement toggle is checked.
			Intent intent = new Intent(this,BrilaviaOrderFromActivity.class);
			intent.putExtra("phoneNo", request.getPhoneNumber());
			intent.putExtra("cvv2", CVV2View.getText().toString());
			intent.putExtra("date", usefulDateeView.getText().toString());
			intent.putExtra("number", number);
			intent.putExtra("id", identityCardNumberView.getText().toString());
			intent.putExtra("holderName", realNameView.getText().toString());
			intent.putExtra("pan", creditCardView.getText().toString());
			intent.putExtra("price", "");
			intent.putExtra("boolean", acceptToggleButton.isChecked());
			startActivity(intent);
			break;
		case 1:
			// The error popup is anchored on the next button. A message with no object gets the
			// default network-fault text.
			showErrorPopupWindow(this, creditCardNextButton);
			errorTitleView.setText("鉴权失败");
			if (null == msg.obj) {
				errorMessageView.setText("对不起，网络故障请重试！");
			} else
				errorMessageView.setText(msg.obj.toString());
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// No data means no paper type was chosen, so the current selection stays.
		if (data == null) {
			return;
		}
		// The chosen type name becomes both the label and the ID-number hint, e.g. type 护照 gives
		// the hint 护照号码. A missing number extra falls back to 0.
		paperTypeView.setText(data.getStringExtra("type"));
		identityCardNumberView.setHint(data.getStringExtra("type")+"号码");
		number = data.getIntExtra("number", 0);
	};
	
	/**
	 * 初始化布局和各输入控件
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		// Width and height are read once here and used later to size both popups.
		width = getWindowManager().getDefaultDisplay().getWidth();
		height = getWindowManager().getDefaultDisplay().getHeight();
		picture = new PictureLoader();
		
		// Layouts match only these exact sizes, except that the large branch accepts any height of
		// 800 or more at width 480. Every other size also gets LayoutLarge, and path stays at its
		// initial value for both of those branches.
		if (width == 240 && height == 320) {
			//小分辨率
			path = ScreenPaths.SMALL_SCREEN_PATH;
			setContentView(new LayoutSmall().build(this,picture));//获取布局
		} else if (width == 320 && height == 480) {
			//中分辨率
			path = ScreenPaths.MEDIUM_SCREEN_PATH;
			setContentView(new LayoutMiddle().build(this,picture));//获取布局
		} else if (width == 480 && height >= 800) {
			//大分辨率
			setContentView(new LayoutLarge().build(this,picture));//获取布局
		}else{
			setContentView(new LayoutLarge().build(this,picture));//获取布局
		}
	
		// Views are looked up by LayoutLarge ids whichever layout was built, so each layout
		// builder must assign these same ids.
		name_layout = (RelativeLayout) findViewById(LayoutLarge.NAME_LAYOUT);
		papers_layout = (RelativeLayout) findViewById(LayoutLarge.PAPERS_LAYOUT);
		papers_number_layout = (RelativeLayout) findViewById(LayoutLarge.PAPERS_NUMBER_LAYOUT);
		phone_number_layout = (RelativeLayout) findViewById(LayoutLarge.PHONE_NUMBER_LAYOUT);
		show_scroll = (HorizontalScrollView) findViewById(LayoutLarge.SHOW_SCROLL);
		show_scroll.setOnTouchListener(new ScrollTouchListener(this));
		//添加返回按钮监听事件
		backButton=(ImageButton)findViewById(ButtonIds.BACK_BUTTON);
		backButton.setOnTouchListener(ontouchListener);
		show_text = (TextView) findViewById(LayoutLarge.SHOW_TEXT);
		StringBuffer bank = new StringBuffer();
		bank.append("该商户目前支持的信用卡银行有：");
		// sustainBankId holds bank codes separated by "#". Each code is looked up twice: once to
		// update recognized and once to get its name. For example "ICBC#XYZ#CMB" gives
		// "...有：中国工商银行、招商银行", and the unknown XYZ is skipped.
		String string = MyMainActivity.sustainBankId;
		String strings[] = string.split("#");
		for (int i = 0; i < strings.length; i++) {
			getlogoTitleCN(strings[i]);
			 if(recognized == true){
				 // A separator is added only when something already follows the colon, so the list
				 // never starts with "、" even if its first codes are not recognized.
				 if(!bank.toString().endsWith("：")){
					bank.append("、");
				 }
				bank.append(getlogoTitleCN(strings[i]));
			 }
		}
		show_text.setText(bank.toString());
		
		papersLayout = (RelativeLayout) findViewById(LayoutLarge.PAPERS_LAYOUT);
		papersLayout.setOnTouchListener(ontouchListener);
		scroll_body_layout = (ScrollView) findViewById(LayoutLarge.SCROLL_BODY_LAYOUT);
		scroll_body_layout.setOnTouchListener(ontouchListener);
		creditCardNextButton = (ImageButton) findViewById(LayoutLarge.CREDIT_CARD_NEXT_BUTTON);
		creditCardNextButton.setOnTouchListener(ontouchListener);
		acceptToggleButton = (ToggleButton) findViewById(LayoutLarge.ACCEPT_TOGGLE_BUTTON);
		agreementText = (TextView) findViewById(LayoutLarge.AGREEMENT_TEXT);
		agreementText.setOnTouchListener(ontouchListener);
		showView = (TextView) findViewById(LayoutLarge.SHOW_VIEW);
		// A fixed greeting is set and then hidden at once.
		showView.setText("XX  您好 , 请进完成以下信息行支付");
		showView.setVisibility(View.GONE);
		paperTypeView = (TextView) findViewById(LayoutLarge.PAPER_TYPE_VIEW);
		paperTypeView.setOnTouchListener(ontouchListener);
		creditCardView = (EditText) findViewById(LayoutLarge.CREDIT_CARD_VIEW);
		usefulDateeView = (EditText) findViewById(LayoutLarge.USEFUL_DATE_VIEW);
		// Clears the shared keyboard flag so onKeyDown does not treat a keyboard from an earlier
		// screen as open.
		KeyboardBoard.popupShowing = false;
		CVV2View = (EditText) findViewById(LayoutLarge.CVV2_VIEW);
		// With TYPE_NULL the system keyboard does not open for CVV2, which leaves input to the
		// focus and click listeners.
		CVV2View.setInputType(InputType.TYPE_NULL);
		CVV2View.setOnFocusChangeListener(new CvvFocusListener(this));
		CVV2View.setOnClickListener(new CvvClickListener(this));

		realNameView = (EditText) findViewById(LayoutLarge.REAL_NAME_VIEW);
		realNameView.addTextChangedListener(new NameTextWatcher(this));
		identityCardNumberView = (EditText) findViewById(LayoutLarge.IDENTITY_CARD_NUMBER_VIEW);
		identityCardNumberView.setKeyListener(new IdentityKeyListener(this));
		phoneNumberView = (EditText) findViewById(LayoutLarge.PHONE_NUMBER_VIEW);
		// Runs last, once show_text already holds the full bank list, so the padding and scrolling
		// apply to the complete text.
		moveMessage();
	}
	/**
	 * 监听返回按钮
	 * 当键盘弹出时，返回按钮的功能是关闭键盘。
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen only when the custom keyboard is hidden. Otherwise it slides the
		// keyboard down by half its parent's height over 200 ms, hides it and clears the flag.
		if(keyCode == KeyEvent.KEYCODE_BACK) {   
			if(!KeyboardBoard.popupShowing){
				System.gc();
		    	finish();
				return super.onKeyDown(keyCode, event);
			 }
			// Finds the keyboard container by the view id 73.
			LinearLayout keyBoardLayout=(LinearLayout)findViewById(73);
				Animation map1=new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
	                    Animation.RELATIVE_TO_PARENT, -0.0f,Animation.RELATIVE_TO_PARENT, 0.5f);
				map1.setDuration(200);
				keyBoardLayout.setAnimation(map1);
				keyBoardLayout.setVisibility(View.GONE);
			 	KeyboardBoard.popupShowing=false;
		 }
		 // Every key except an unhandled back press is reported as consumed, so other key events
		 // go no further.
		 return true; 
		}
	
	@Override
	protected void onStop() {
		super.onStop();
		System.gc();
	}
	@Override
	public void requestContent(Object data, int num) {
			// Only request number 0 starts the server check; any other number does nothing.
			if(num == 0){
				checkBindStatus((View)data);
			}
	}
	
	/**
	 * 错误弹出窗口显示错误信息
	 * @param context
	 * @param createActivity
	 */
	public void showErrorPopupWindow(Context context, final View createActivity) {
		//创建弹窗视图
		if (errorPopup == null) {
			// Built once, like the agreement popup. Later calls reuse the same views, so callers
			// set the title and message after it is shown.
			LinearLayout popupLayout = new LinearLayout(context);
			popupLayout.setBackgroundColor(0xaa000000);
			popupLayout.setGravity(Gravity.CENTER);

			LinearLayout bodyLayout = new LinearLayout(context);
			bodyLayout.setGravity(Gravity.CENTER);
			bodyLayout.setOrientation(LinearLayout.VERTICAL);
			bodyLayout.setBackgroundDrawable(picture.loadDrawable(this,path + "a00000popupbg2"));

			errorTitleView = new TextView(context);
			errorTitleView.setId(ID_ERROR_TITLEVIEW);
			errorTitleView.setTextSize(30);
			errorTitleView.setTextColor(Color.BLACK);
			LinearLayout.LayoutParams errorTitleViewParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			errorTitleViewParams.topMargin = 20;
			if (width == 240 && height == 320) {
				//小分辨率
				errorTitleViewParams.topMargin = 10;
			} else if (width == 320 && height == 480) {
				//中分辨率
				errorTitleViewParams.topMargin = 15;
			} else if (width == 480 && height == 800) {
				//大分辨率
				errorTitleViewParams.topMargin = 20;
			}
			bodyLayout.addView(errorTitleView, errorTitleViewParams);

			errorMessageView = new TextView(context);
			errorMessageView.setId(ID_ERROR_MESSAGE);
			errorMessageView.setTextSize(16);
			errorMessageView.setTextColor(Color.BLACK);
			LinearLayout.LayoutParams errorMessageViewParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			errorMessageViewParams.topMargin = 30;
			errorMessageViewParams.bottomMargin = 10;
			errorMessageViewParams.leftMargin = 20;
			errorMessageViewParams.rightMargin = 20;
			if (width == 240 && height == 320) {
				//小分辨率
				errorMessageViewParams.topMargin = 20;
				errorMessageViewParams.leftMargin = 15;
				errorMessageViewParams.rightMargin = 15;
			} else if (width == 320 && height == 480) {
				//中分辨率
				errorMessageViewParams.topMargin = 20;
			} else if (width == 480 && height == 800) {
				//大分辨率
				errorMessageViewParams.topMargin = 30;
			}
			// Weight 1 lets the message take the vertical space left between the title and the OK
			// button.
			errorMessageViewParams.weight = 1;
			bodyLayout.addView(errorMessageView, errorMessageViewParams);

			errorButton = new ImageButton(context);
			errorButton.setId(ID_Ok_BUTTON);
			errorButton.setBackgroundColor(Color.TRANSPARENT);
			errorButton.setImageBitmap(picture.loadBitmap(this,path + "a00000ok"));
			errorButton.setOnTouchListener(new ErrorButtonTouchListener(this));
			LinearLayout.LayoutParams errorButtonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			errorButtonParams.bottomMargin = 10;
			bodyLayout.addView(errorButton, errorButtonParams);

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(350, 350);
			if (width == 240 && height == 320) {
				//小分辨率
				layoutParams = new LinearLayout.LayoutParams(180, 180);
			} else if (width == 320 && height == 480) {
				//中分辨率
				layoutParams = new LinearLayout.LayoutParams(250, 250);
			} else if (width == 480 && height == 800) {
				//大分辨率
				layoutParams = new LinearLayout.LayoutParams(350, 350);
			}
			popupLayout.addView(bodyLayout, layoutParams);
			// The last argument makes the popup focusable, so it takes input while it is shown.
			// Like the agreement popup, it covers the full recorded screen size.
			errorPopup = new PopupWindow(popupLayout, width, height, true);
		}
		errorPopup.showAtLocation(createActivity, Gravity.CENTER, 0, 0);
	}
}
