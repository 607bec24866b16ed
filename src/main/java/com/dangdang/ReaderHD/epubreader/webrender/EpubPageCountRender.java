/*
 * JavaScript-enabled WebView that counts pages. After each page load it runs the page's
 * countPage() script. Any alert or console message that contains "countdone" is forwarded to the
 * given Handler as MSG_ID_COUNT_NEXT_CHAPTER, with the full message text as obj. The one-argument
 * constructor installs neither the clients nor a handler.
 */
package com.dangdang.ReaderHD.epubreader.webrender;

import android.content.Context;
import android.os.Handler;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class EpubPageCountRender extends WebView{
	private WebViewClient mWebViewClient = new WebViewClient(){
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// countPage must be defined by the loaded content.
			loadUrl("javascript:countPage();");
		}
		
	};
	private WebChromeClient mWebChromeClient = new WebChromeClient() {
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			// Alerts are turned into console messages so both reporting paths share the
			// "countdone" check; confirm() lets the script continue.
			ConsoleMessage conMsg = new ConsoleMessage(message, message, 0,
					ConsoleMessage.MessageLevel.DEBUG);
			onConsoleMessage(conMsg);
			result.confirm();
			return true;
		}

		// 处理console message
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			String msg = consoleMessage.message();
			if(msg.contains("countdone")){
				mHandler.obtainMessage(EpubEbookRender.MSG_ID_COUNT_NEXT_CHAPTER,msg).sendToTarget();
			}
			
			return true;
		}

	};
	private Handler mHandler;
	
	public EpubPageCountRender(Context context) {
		super(context);
	}
	
	
	public EpubPageCountRender(Context context,Handler mHandler){
		super(context);
		this.mHandler=mHandler;
		
		// Loads at 100% scale.
		setInitialScale(100);
        WebSettings sets = getSettings();
        
        sets.setJavaScriptEnabled(true);
        sets.setLoadWithOverviewMode(false);
        
        
        setHorizontalScrollBarEnabled(false);  
        
        setWebViewClient(mWebViewClient);
        setWebChromeClient(mWebChromeClient);
	}
}
