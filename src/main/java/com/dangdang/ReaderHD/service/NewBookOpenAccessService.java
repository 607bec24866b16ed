/*
 * A background service that polls the server every 30 seconds for the count of purchased books.
 * When that count passes the purchased count already known to the application, it records the new
 * count and raises new-book tips. PollThread sends the TotalNumOfBuyBook command through
 * HandleNetModule, and the result is posted to handler, which reads "total" and calls
 * saveOpenAccessNewBookNum. The static fields mNum and isresult are shared by the poll thread and
 * handler: isresult stops requests once tips are raised or after DEFAULT_MAX_NUM empty or failed
 * rounds. onStart with ACTION_NEWBOOK_OPEN_ACESS resets both so that polling resumes.
 */
package com.dangdang.ReaderHD.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.dangdang.ReaderHD.DDAplication;
import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.ACommandHandle;
import com.dangdang.ReaderHD.network.command.Command;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开通新书tip提示服务类
 */
public class NewBookOpenAccessService extends Service {

	/**
	 * Because the field is static, onCreate starts a thread only when none exists, and onDestroy
	 * interrupts it and clears the field.
	 */
	public static PollThread thread;
	public static int mNum = 0;
	/**
	 * While this is true, the poll thread keeps waking every 30 seconds but sends no request.
	 */
	public static boolean isresult = false;
	
	public static boolean isRunning = true;
	
	/*最大循环次数*/
	public static final int DEFAULT_MAX_NUM = 6;

	int openAccessNewBookNum;
	int alreadyNum;
	DDAplication mDDAplication;
	
	public static final String ACTION_NEWBOOK_OPEN_ACESS="dangdangHD.service.ACTION_NEWBOOK_OPEN_ACESS";
	
	private final RequestConstant.DangDang_Method TotalNumOfBuyBook = RequestConstant.DangDang_Method.TotalNumOfBuyBook;
	
	private final int MSG_WHAT_GET_SUCCESS = 0;
	private final int MSG_WHAT_GET_FALIED = 1;
	
	private HandleNetModule mHandleNetModule = new HandleNetModule();

	/**
	 * This is true from onCreate until onStart receives an intent with an action; while it is
	 * true, results are only logged, with no tips and no mNum counting.
	 */
	private boolean IsFirstOpenApplication = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public void onCreate() {
		super.onCreate();
		IsFirstOpenApplication  =true;
		LogM.d("NewBookOpenAccessService onCreate() IsFirstOpenApplication:" + IsFirstOpenApplication+  "\n");
		
		mDDAplication = (DDAplication) getApplication();
		if (null == thread) {
			
			thread = new PollThread();
			thread.start();
		}
	}

	@Override
	public void onDestroy() {
		LogM.d("NewBookOpenAccessService onDestroy()\n");

		if (null != thread) {
			thread.interrupt();
			thread = null;
		}

		super.onDestroy();
	}


	public void onStart(Intent intent,int startId) {

		super.onStart(intent, startId);

		// IsFirstOpenApplication is cleared for any non-null action, not only
		// ACTION_NEWBOOK_OPEN_ACESS.
		if (null != intent && null != intent.getAction()) {
			LogM.d("NewBookOpenAccessService onStart()\n");

			//第一次进入程序,不给提示订阅新上架更新书的提示
			IsFirstOpenApplication = false;
			if (ACTION_NEWBOOK_OPEN_ACESS
					.equals(intent.getAction())) {
				if (null != thread) {
					LogM.d("NewBookOpenAccessService onStart() IsFirstOpenApplication:" + IsFirstOpenApplication+  "\n");
					// The counters are reset only while a poll thread exists, so polling resumes
					// on the thread's next wake-up.
					isresult = false;
					mNum = 0;
					LogM.d("NewBookOpenAccessService onStart() on set thread\n");
				}
			}

		}
	}


	public class PollThread extends Thread {
		public void run() {
			try {
				while (isRunning) {
					if(isresult==false){
						doNewBookOpenAccess();
					}
					// An interrupt during sleep throws InterruptedException, which ends the loop;
					// this is how onDestroy stops the thread.
					Thread.sleep(30000);
				}
			} catch (InterruptedException e) {
			}
		}
	}

	private void doNewBookOpenAccess(){
		mHandleNetModule.sendCommand(TotalNumOfBuyBook);
		
	}
	
	/**
	 * Posting through handler moves result processing onto the thread that created the service
	 * instance, where saveOpenAccessNewBookNum runs.
	 */
	protected void sendMsgToast(JSONObject jsObject) 
	{
		Message msg = handler.obtainMessage(MSG_WHAT_GET_SUCCESS);
		msg.obj = jsObject;
		handler.sendMessage(msg);
	}
	
	
	public class HandleNetModule extends ACommandHandle
	{
		@Override
		public void onCommandResult(Command.CommandResult result) 
		{
			printLog(" onCommandResult=" + result.getCommand().getAction().getMethod());
			super.onCommandResult(result);
			RequestConstant.DangDang_Method action = result.getCommand().getAction();
			// A transport failure and a server status of false both post MSG_WHAT_GET_FALIED and
			// count toward the retry limit.
			if (result.getResultType() == Command.CommandResult.ResultType.Success) 
			{
				printLog(" onCommandResult=" + result.getResult());
				
				// 解析结果码
				Command.ResultExpCode resultCode = result.getResultCode();

				if(action == TotalNumOfBuyBook){
					if(resultCode.getResultStatus()){
						JSONObject jsonObj = (JSONObject)result.getResult();
						sendMsgToast(jsonObj);
						} else {
							handler.sendEmptyMessage(MSG_WHAT_GET_FALIED);
						}
				}	
			}
			else 
			{
				if(action == TotalNumOfBuyBook){
					handler.sendEmptyMessage(MSG_WHAT_GET_FALIED);
				}
			}
		}
	}
	
	
	private void saveOpenAccessNewBookNum(int num) {
		if (IsFirstOpenApplication) {
			LogM.d("IsFirstOpenApplication:" + IsFirstOpenApplication+  "\n");
		} else {
			
			alreadyNum = mDDAplication.getAlreadyBuySuccessNum();
			openAccessNewBookNum = mDDAplication.getOpenAccessNewBookNum();
			
			LogM.d("NewBookOpenAccessService alreadyNum:" + alreadyNum);
			LogM.d("NewBookOpenAccessService openAccessNewBookNum:" + openAccessNewBookNum);
			
			LogM.d("NewBookOpenAccessService saveOpenAccessNewBookNum:" + num);
			/*已开通数量超过已购数量*/
			if(num > alreadyNum){
				mDDAplication.setIsOwnNewBookOpenAccess(true);
				
				
				/*有新开通的书籍*/
				if(num > openAccessNewBookNum){
					mDDAplication.setOpenAccessNewBookNum(num);
					mDDAplication.setPromptNewBookNum(num - alreadyNum);
					
					for(int i = 0;i < num-alreadyNum; i++){
						mDDAplication.openAccessNewBookTip();
					}
					
					LogM.d("NewBookOpenAccessService mpromptNewBookNum:" + mDDAplication.getPromptNewBookNum());
					
					mNum = 0;
					isresult = true;
				}
			}else{
				/*避免在没有订阅任何新书的前提下反复请求接口*/
				mNum++;
				if (isresult == false) {
					if (mNum >= DEFAULT_MAX_NUM) {
						isresult = true;
					}
				}
			}
			
		}
		
	}

	/**
	 * Created during field initialization with no Looper argument, this Handler is bound to the
	 * looper of the thread constructing the service.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_WHAT_GET_SUCCESS:
				JSONObject jsonObj = (JSONObject) msg.obj;
				int num = 0;
				try {
					// If "total" is missing or not an int, num stays 0 and goes through the same
					// comparison as any other total.
					num = jsonObj.getInt("total");
				} catch (JSONException e) {
					e.printStackTrace();
				}  
				
				saveOpenAccessNewBookNum(num);
				break;
			case MSG_WHAT_GET_FALIED:
				// Failures share the counter with empty rounds, so any mix of six stops polling
				// until the next onStart reset.
				mNum++;
				if (isresult == false) {
					if (mNum >= DEFAULT_MAX_NUM) {
						isresult = true;
					}
				}
				LogM.e("ERROR", getClass().getSimpleName());
				break;
			default:
				break;
			}
		};
	};
	
}
