/*
 * Hosts the shopping-cart payment flow. On creation it reads the "from_submodle" intent extra and
 * puts one of four payment fragments into shopcart_pay_container, passing a cart id extra to two
 * of them. Fragments extending the nested BasePayFragment call back into this activity to set the
 * title and to show or hide a progress bar, which goes through a Handler message queue. When a
 * fragment has recorded the name "BookShopCartPayCommitInfoFragment" through
 * setCurrentFragmentName, the back key opens a confirmation dialog whose continue button launches
 * the intent stored by setCurrentCommitIntent. The back and close buttons both end the activity.
 */
package com.dangdang.ReaderHD.activity;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dangdang.ReaderHD.BaseActivity;
import com.dangdang.ReaderHD.BaseFragment;
import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.fragment.BookShopCartGetFontPayFragment;
import com.dangdang.ReaderHD.fragment.BookShopCartGetOneKeyPayFragment;
import com.dangdang.ReaderHD.fragment.BookShopCartGetPaperPayFragment;
import com.dangdang.ReaderHD.fragment.BookShopCartGetPayFragment;
import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.uiframework.CommonDialog;
import com.dangdang.ReaderHD.umeng.UmengStatistics;
import com.dangdang.ReaderHD.utils.SystemLib;

/** 购物车支付Activity **/
public class BookStoreShopCartPayActivity extends BaseActivity{
	/**
	 * Message codes that the handler switches on; showLoading and hideLoading only post these,
	 * never touching the view directly.
	 */
	private static final int MSG_SHOW_LOADING = 0;
	private static final int MSG_HIDE_LOADING = 1;
	/** 从哪里来的购买标志 **/
	private int mFromSubmodle = 0;
	private TextView titleView;
	private View backButton;
	private View closeButton;
	/** 当前显示的fragment **/
	private String  mFragmentName="";
	/**
	 * Launched by the dialog's continue button; stays null until a fragment calls
	 * setCurrentCommitIntent.
	 */
	private Intent mIntent=null;
	
	
	@Override
	protected void onCreateImpl(Bundle savedInstanceState) {
		// Must run before setContentView, since Android rejects window feature requests once
		// content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.hd_book_store_shopcart_pay);
	
		
		// Runs after setContentView because initUI looks up views in that layout; before it,
		// findViewById would return null and setting the click listeners would throw.
		init();
		printLog(" onCreateImpl() ");
	}

	
	
	/** 初始化 **/
	private void init() {
		// Defaults to 0 when the extra is absent; 0, 1 or any value outside 2 to 5 leaves the
		// container empty.
		mFromSubmodle = getIntent().getIntExtra("from_submodle", 0);
		initUI();
		FragmentManager fm = getFragmentManager();
		fm.addOnBackStackChangedListener(backChangeListener);
		startMain();
	}
	private void initUI() {
		titleView = (TextView)findViewById(R.id.shopcart_title);
		backButton = findViewById(R.id.shopcart_back_btn);
		closeButton = findViewById(R.id.shopcart_close_btn);
		
		backButton.setOnClickListener(clickListener);
		closeButton.setOnClickListener(clickListener);
	}
	@Override
	public void setTitle(int resid) {
	
		// titleView is assigned in initUI, so this only works once init has run.
		titleView.setText(resid);
	}

	/**  设置当前显示fragment的名字  **/
	public  void setCurrentFragmentName(String name){
		this.mFragmentName = name;
	}
	
	/**  得到当前显示fragment的名字  **/
	public  String getCurrentFragmentName(){
		return mFragmentName;
	}

	/**当前确认界面中继续支付时启动的intent**/
	public  void  setCurrentCommitIntent(Intent intent){
		mIntent = intent;
	}
	
	
	final View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			
			case R.id.shopcart_back_btn:
				 back();
				 break;
			case R.id.shopcart_close_btn:
				 BookStoreShopCartPayActivity.this.finish();
				 break;
			default:
				break;
			}
		}
	};
	
	FragmentManager.OnBackStackChangedListener backChangeListener = new FragmentManager.OnBackStackChangedListener() {
		
		@Override
		public void onBackStackChanged() {
			printLog(" onBackStackChanged() ");
		}
	};
	
	/** 启动默认页  **/
	private void startMain(){
		// Example: from_submodle = 3 creates the one-key fragment and registers it with the
		// "one_key_cartId" extra before it is attached.
		if(mFromSubmodle==2){
			//获取支付方式
			BookShopCartGetPayFragment f=new BookShopCartGetPayFragment(); 
			replaceFragment(f, R.id.shopcart_pay_container,"BookShopCartGetPayFragment");
		}else if(mFromSubmodle==3){
			BookShopCartGetOneKeyPayFragment f=new BookShopCartGetOneKeyPayFragment();
			String cartId=getIntent().getStringExtra("one_key_cartId");
			f.register(cartId);
			replaceFragment(f, R.id.shopcart_pay_container,"BookShopCartGetOneKeyPayFragment");
		}
		
		else if(mFromSubmodle==4){
			BookShopCartGetFontPayFragment f=new BookShopCartGetFontPayFragment();
			String cartId=getIntent().getStringExtra("font_cartId");
			f.register(cartId);
			replaceFragment(f, R.id.shopcart_pay_container,"BookShopCartGetFontPayFragment");
		}else{
			//获取支付方式
			if (mFromSubmodle == 5){
			// Reached only when from_submodle is 5; other leftover values fall through without a
			// fragment.
			BookShopCartGetPaperPayFragment f=  new BookShopCartGetPaperPayFragment();
			replaceFragment(f, R.id.shopcart_pay_container,"BookShopCartGetPaperPayFragment");
		}
		}
		
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		printLog(" onKeyDown()  keyCode="+keyCode+", fragmentcount="+getFragmentManager().getBackStackEntryCount());
		// The dialog is built on every key press but shown only for back on the commit screen.
		final CommonDialog dialog=new CommonDialog(BookStoreShopCartPayActivity.this,R.style.dialog_commonbg);
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// mFragmentName starts as "", so until a fragment sets a name, back simply closes the
			// activity.
			if(getCurrentFragmentName().equals("BookShopCartPayCommitInfoFragment")){
			    
				dialog.setInfo("您的订单已生成，点击确定将不能继续支付，完成支付请登陆www.shop.example");
				dialog.setSureButtonText("继续支付");
				dialog.setTitleIcon(R.drawable.tip_waring);
				dialog.setCancleButtonText(getApplicationContext().getResources().getString(R.string.Ensure));
				dialog.setOnSureClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						  //判断是否登录
						if(!mAccountManager.checkTokenValid()){
							SystemLib.showTip(getApplicationContext(), R.string.jw_string_no_login);
						}else{
						//跳转到支付页面
						dialog.dismiss();
						BookStoreShopCartPayActivity.this.startActivity(mIntent);
						}
						
					}
				});
				
				dialog.setOnCancleClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// Dismiss first so the dialog does not outlive the finishing activity.
						back();
					}
				 });
				 
				dialog.show();
			}else{
				 back();
			}
			
			// Returning true consumes the back key so the default handling does not also run.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/** 返回事件 **/
	private void back(){
		this.finish();
	}
	
	@Override
	protected void onDestroyImpl() {
		printLog(" onDestroyImpl() ");
		// The hide message may be handled after destroy; the null check on the progress bar in the
		// handler covers a missing view.
		hideLoading();
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		UmengStatistics.onPause(this);
		printLog(" onPause() ");
	}

	@Override
	protected void onResume() {
		super.onResume();
		UmengStatistics.onResume(this);
		printLog(" onResume() ");
	}

	@Override
	protected void onStart() {
		super.onStart();
		printLog(" onStart() ");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		printLog(" onStop() ");		
	}
	//---------------------------------------对宿主提供的方法
	public void showLoading(){
		// Queued rather than applied at once, so show and hide calls take effect in the order they
		// were posted.
		handler.sendEmptyMessage(MSG_SHOW_LOADING);
	}
	public void hideLoading(){
		handler.sendEmptyMessage(MSG_HIDE_LOADING);
	}
	
	final Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_SHOW_LOADING:
				// The progress bar may be absent from the layout, so it is looked up each time and
				// skipped when null.
				View progressbar = BookStoreShopCartPayActivity.this.findViewById(R.id.shopcart_progressbar);
				if(progressbar!=null){
					progressbar.setVisibility(View.VISIBLE);
				}
				break;
			case MSG_HIDE_LOADING:
				progressbar = BookStoreShopCartPayActivity.this.findViewById(R.id.shopcart_progressbar);
				if(progressbar!=null){
					progressbar.setVisibility(View.GONE);
				}
				break;
			}
		};
	};
	/***
	 * 给fragment提供的访问宿主的基类
	 *
	 */
	public static abstract class BasePayFragment extends BaseFragment{
		/**---------------------对宿主Activity的一些操作------------------------*/
		
		/** 显示加载动画 **/
		public void showLoading(){
			// getActivity returns null once the fragment is detached, and casting null is allowed,
			// so the call is then a no-op.
			BookStoreShopCartPayActivity pAct = (BookStoreShopCartPayActivity)getActivity();
			if(pAct!=null) pAct.showLoading();
		}
		/** 隐藏加载动画 **/
		public void hideLoading(){
			BookStoreShopCartPayActivity pAct = (BookStoreShopCartPayActivity)getActivity();
			if(pAct!=null) pAct.hideLoading();
		}
		/**
		 * Maps an error code to a string resource: the no-network code gives
		 * personal_prompt_nonet; "9999", null or any other code gives personal_prompt_0.
		 */
		public  int  getErrorCodeMsg(String errorCode){			
			int resid = R.string.personal_prompt_0;
			if(Command.ResultExpCode.ERRORCODE_NONET.equals(errorCode)){
				resid = R.string.personal_prompt_nonet;
			}else if("9999".equals(errorCode)){
				resid = R.string.personal_prompt_0;
			}
			return resid;
		}

		
		/** 设置主标题 **/
		public void setTitle(int resTitle){
			// The instanceof check lets this fragment sit in another activity without a
			// ClassCastException; there the title is left unchanged.
			if(getActivity()  instanceof BookStoreShopCartPayActivity){
				BookStoreShopCartPayActivity pAct = (BookStoreShopCartPayActivity)getActivity();
				if(pAct!=null) pAct.setTitle(resTitle);
			}
			
		}
	}
	
	

}
