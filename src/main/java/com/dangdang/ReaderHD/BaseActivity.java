/*
 * Base class for the app's screens. The final onCreate and onDestroy wrap the subclass hooks
 * onCreateImpl and onDestroyImpl: config and account managers are created first, and pending
 * commands are cancelled before teardown. sendCommand adds each network command to a pending list.
 * onCommandResultForBefore removes it when its result arrives and posts the result through
 * pHandler, so onCommandResultMain runs on the handler's thread. The same handler shows toasts and
 * handles token failures, while the navigation helpers hand off to the enclosing BaseGroupActivity
 * when one exists.
 */
package com.dangdang.ReaderHD;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Toast;

import com.dangdang.ReaderHD.activity.BookPersonalActivity;
import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.network.DangDangParams;
import com.dangdang.ReaderHD.network.NetUtils;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.network.command.CommandManager;
import com.dangdang.ReaderHD.network.command.ResourceManager;
import com.dangdang.ReaderHD.uiframework.BSSearcBgLayout;
import com.dangdang.ReaderHD.utils.AccountManager;
import com.dangdang.ReaderHD.utils.ConfigManager;
import com.dangdang.ReaderHD.utils.DROSUtility;
import com.dangdang.ReaderHD.utils.LoginAndBindAfterHandle;
import com.dangdang.ReaderHD.utils.MemoryStatus;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BaseActivity
		extends Activity
		implements CommandManager.ICommandHandle, Command.OnCommandResultListener, View.OnClickListener, BaseGroupActivity.IAnimationStatus
{
	/**
	 * These fields are static, so every instance and subclass shares them; nothing else in this
	 * class reads or writes them.
	 */
	public static int mBookTypeFlag = 0;
	public static int mBarCodeFlag = 0;
	
	public static String mKeyGlobal = "";
	
	private static final LogM logger = LogM.getLog(BaseActivity.class);

	/**
	 * 阅读器模块发起的命令，会随着本Activity。
	 * callback()未返回前，会常驻命令集合。
	 */
	private List<Command> commands = new CopyOnWriteArrayList<Command>();
	
	protected ConfigManager mConfigManager;
	protected AccountManager mAccountManager;
	
	protected static final int MSG_P_WHAT_TOAST0 = 0;
	protected static final int MSG_P_WHAT_TOAST1 = 1;
	
	protected static final int MSG_P_WHAT_ONCOMMANDRESULT = 4;
	protected static final int MSG_P_WHAT_TOKEN_BAD = 5;
	protected static final int MSG_P_WHAT_LOGIN = 6;
	protected static final int MSG_P_WHAT_TOKEN_BAD_NOLOGIN = 7;

	/**
	 * With no Looper argument, the Handler binds to the looper of the thread that constructs the
	 * activity, which is the main thread. Every case below runs there, so results and toasts from
	 * other threads are routed through it.
	 */
	protected final Handler pHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
				case MSG_P_WHAT_TOAST0: {
					showToast(msg.arg1);
				}
					break;
				case MSG_P_WHAT_TOAST1: {
					showToast(msg.obj.toString());
				}
					break;
				case MSG_P_WHAT_ONCOMMANDRESULT: {
					Command.CommandResult r = (Command.CommandResult) msg.obj;
					onCommandResultMain(r);
				}

					break;
				// This queues LOGIN ahead of TOKEN_BAD_NOLOGIN, so the login screen is started
				// first and the local logout runs on a later pass of the message queue.
				case MSG_P_WHAT_TOKEN_BAD: {
					sendEmptyMessage(MSG_P_WHAT_LOGIN);
					sendEmptyMessage(MSG_P_WHAT_TOKEN_BAD_NOLOGIN);
				}
					break;
				case MSG_P_WHAT_LOGIN:
				{
					startLoginTokenBad();
				}
				break;
				// This is a local logout: it drops the stored login result, marks the account
				// logged out, re-initialises the shared request parameters, sets the prompt count
				// to 0 and broadcasts that 0 to listeners.
				case MSG_P_WHAT_TOKEN_BAD_NOLOGIN:
				{
					mAccountManager.removeLoginResult();
					mAccountManager.markLogout();
					DangDangParams.initPublicParams(BaseActivity.this);
					DROSUtility.setBroughtPrompt(0);			
					sendBroadcastForPromptNum(0);	
					Context context = getApplicationContext();
					LoginAndBindAfterHandle lbHandle = new LoginAndBindAfterHandle(context);
					lbHandle.afterLogout();
				}
				break;
			}
		}
	};

	/**
	 * onCreate is final so subclasses cannot skip parentInit. mConfigManager and mAccountManager
	 * therefore already exist when onCreateImpl runs.
	 */
	@Override
	protected final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		parentInit();
		onCreateImpl(savedInstanceState);
		printLog("[ TaskId = " + getTaskId()+ "]");
	}
	
	private void parentInit()
	{
		 mConfigManager = new ConfigManager(getApplicationContext());
		 mAccountManager = new AccountManager(getApplicationContext());
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}

	protected abstract void onCreateImpl(Bundle savedInstanceState);

	/**
	 * Any exception from cancelCommanding is caught, so onDestroyImpl still runs.
	 */
	@Override
	protected final void onDestroy()
	{
		super.onDestroy();
		printLog(" onDestroy() ");

		try{
			cancelCommanding();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		onDestroyImpl();
	}

	protected abstract void onDestroyImpl();

	/**
	 * This runs before onCommandResult. Removing the command here keeps the list limited to
	 * commands that have no result yet, so cancelCommanding never cancels a finished one.
	 */
	@Override
	public void onCommandResultForBefore(Command.CommandResult result)
	{
		// Remove the finished command from the pending set.
		Command command = result.getCommand();
		if (command != null) {
			try {
				commands.remove(command);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		onCommandResult(result);
	}

	/**
	 * This may be called off the main thread. The result is handed to pHandler so that
	 * onCommandResultMain runs on the handler's thread.
	 */
	@Override
	public void onCommandResult(Command.CommandResult result)
	{
		Message msg = pHandler.obtainMessage();
		msg.what = MSG_P_WHAT_ONCOMMANDRESULT;
		msg.obj = result;
		pHandler.sendMessage(msg);
	}

	/**
	 * The default does nothing. Subclasses override it to consume results on the handler's thread.
	 */
	public void onCommandResultMain(Command.CommandResult result)
	{
	}

	@Override
	public Command sendCommand(RequestConstant.DangDang_Method action, Object... params)
	{
		// This is only reached when a caller passes an explicit null array. Calling with no extra
		// arguments gives an empty array and still sends.
		if (params == null) {
			printLog("  please check params[params == null]");
			return null;
		}
		Command command = Command.create(action, params);
		command.addOnCommandResultListener(this);

		// Tracked before sending, because with no network the result is reported, and the command
		// untracked, before sendCommand returns.
		try {
			commands.add(command);
		} catch (Exception e) {
			e.printStackTrace();
		}
		command = CommandManager.getManager().sendCommand(command);
		return command;
	}

	@Override
	public void cancelCommand(Command command) {
		CommandManager.getManager().cancelCommand(command);
	}

	@Override
	public void cancelCommanding()
	{
		// context 中清除
		try {
			printLog(" cancelCommanding()[" + commands.size()
					+ commands
					+ "]");
			// The list is a CopyOnWriteArrayList, so this iterator walks a snapshot, and results
			// that remove commands during the loop do not disturb it. ResourceManager is cancelled
			// afterwards even if the loop throws.
			Iterator<Command> iCommands = commands.iterator();

			while (iCommands.hasNext()) {
				cancelCommand(iCommands.next());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		ResourceManager.getManager().cancelCommanding();
	}

	public void printLog(String log)
	{
		logger.d(false, "["+ getClass().getSimpleName()+ "]" + log);
	}

	// ======================================================tools

	public boolean isNet()
	{
		return NetUtils.checkNetwork(getApplicationContext());		
	}

	/**
	 * The literals evaluate to 10,485,760 and 1,048,576.
	 */
	public boolean hasAvailable()
	{
		return MemoryStatus.hasAvailable(10 * 1024 * 1024,
				1 * 1024 * 1024);
	}

	/**
	 * A single Toast is reused, so a new message updates the existing toast instead of creating
	 * another.
	 */
	private Toast mToast;

	public void showToast(String msg)
	{
		if (mToast == null) {
			mToast = Toast.makeText(this, msg,
					Toast.LENGTH_LONG);
		} else {
			mToast.setDuration(Toast.LENGTH_LONG);
			mToast.setText(msg);
		}
		mToast.show();
	}

	public void showToast(int resid)
	{
		// setText(int) and makeText with a resource id throw when the id is unknown; the catch
		// keeps that from crashing the caller.
		try {
			if (mToast == null) {
				mToast = Toast.makeText(this, resid,
						Toast.LENGTH_LONG);
			} else {
				mToast.setDuration(Toast.LENGTH_LONG);
				mToast.setText(resid);
			}
			mToast.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Both sendMsg2Toast overloads can be called from any thread, because the toast is shown from
	 * pHandler's thread.
	 */
	protected void sendMsg2Toast(String txt)
	{
		Message msg = pHandler.obtainMessage(MSG_P_WHAT_TOAST1);
		msg.obj = txt;
		pHandler.sendMessage(msg);
	}

	protected void sendMsg2Toast(int res)
	{
		Message msg = pHandler.obtainMessage(MSG_P_WHAT_TOAST0);
		msg.arg1 = res;
		pHandler.sendMessage(msg);
	}

	private void sendBroadcastForPromptNum(int num)
	{
		Intent promptNumBroad = new Intent("dangdangHD.broadcast.ACTION.NOTIFY_SHOPCART_PROMPT_NUM");
		promptNumBroad.putExtra("action_prompt_num", num);
		sendBroadcast(promptNumBroad);
	}
	
	protected void startLoginTokenBad()
	{
		Intent intent = new Intent(this, BookPersonalActivity.class);
		intent.putExtra("key_personal", "login_tokenbad");
		BaseActivity.this.startActivity(intent);
	}

	/**
	 * Posts to the main-thread handler to process an invalid token
	 * (login again, then log out locally).
	 */
	public void processTokenBad()
	{
		// The login screen opens and the local logout follows, both handled on pHandler's thread.
		pHandler.sendEmptyMessage(MSG_P_WHAT_TOKEN_BAD);
	}
	
	public void processTokenBadNoLogin()
	{
		// This does the local logout only, without opening the login screen.
		pHandler.sendEmptyMessage(MSG_P_WHAT_TOKEN_BAD_NOLOGIN);
	}

	// ==========Fragment==========
	
	public void replaceFragment(Fragment f,int containerId,String stackName)
	{
		// commitAllowingStateLoss does not throw when called after onSaveInstanceState. The
		// transaction can then be lost if the state is restored.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(containerId, f);
		ft.addToBackStack(stackName);
		ft.commitAllowingStateLoss();
	}
	public void addFragment(Fragment f,int containerId,String stackName)
	{
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.add(containerId, f);
		ft.addToBackStack(stackName);
		ft.commitAllowingStateLoss();
	}
	public void backForFragment()
	{
		FragmentManager fm = getFragmentManager();
		// With two or more back-stack entries this pops one. With one or none it finishes the
		// activity, so the first fragment is never popped off and left as an empty container.
		if (fm.getBackStackEntryCount() > 1) {
			fm.popBackStack();
		} else {
			finish();
		}
	}

	// =========Parent Activity==========

	public BaseGroupActivity getParentActivity()
	{
		// This returns null when there is no parent, and the cast throws if the parent is not a
		// BaseGroupActivity.
		BaseGroupActivity baseGroupAct = (BaseGroupActivity) this.getParent();
		printLog("[getParentActivity()=" + baseGroupAct + "]");
		return baseGroupAct;
	}

	public BaseGroupActivity getMainActivity()
	{
		// This walks getParent() up to the topmost ancestor. For an activity in group G inside
		// group M: the walk starts at G, finds M and records it, then finds null and stops,
		// returning M. It returns null when there is no parent.
		Activity baseGroupAct = this.getParent();
		Activity tempAct = baseGroupAct;
		while(tempAct != null)
		{
			tempAct = tempAct.getParent();
			if (tempAct != null) {
				baseGroupAct = tempAct;
			}
		}
		printLog("[getMainActivity()=" + baseGroupAct + "]");
		return (BaseGroupActivity) baseGroupAct;
	}
	
	public final void nextActivity(Intent intent, int inAnim, int outAnim)
	{
		// All nextActivity overloads, prevActivity and hasPrev do nothing, or return false, when
		// there is no parent group.
		BaseGroupActivity baseGroupAct = this.getParentActivity();
		if (baseGroupAct != null)
			baseGroupAct.nextActivity(intent, inAnim, outAnim);
	}
	
	public int getCurrentStackSize()
	{
		// This stays 0 when there is no parent group.
		int size = 0;
		BaseGroupActivity baseGroupAct = this.getParentActivity();
		if(baseGroupAct != null)
		{
			LogM.e("mStack.size=" + baseGroupAct.mStack.size());
			size = baseGroupAct.mStack.size();
		}
		return size;
		
	}

	public final void nextActivity(Intent intent, Animation inAnim,
			Animation outAnim)
	{
		BaseGroupActivity baseGroupAct = this.getParentActivity();
		if (baseGroupAct != null)
			baseGroupAct.nextActivity(intent, inAnim, outAnim);
	}

	public final void nextActivity(Intent intent)
	{
		BaseGroupActivity baseGroupAct = this.getParentActivity();
		if (baseGroupAct != null)
			baseGroupAct.nextActivity(intent);
	}

	public final void prevActivity()
	{
		BaseGroupActivity baseGroupAct = this.getParentActivity();
		if (baseGroupAct != null)
		{			
			baseGroupAct.prevActivity();
		}
	}

	public boolean hasPrev()
	{
		boolean ret = false;
		BaseGroupActivity baseGroupAct = this.getParentActivity();
		if (baseGroupAct != null)
			ret = baseGroupAct.hasPrev();
		return ret;
	}

	@Override
	public void onReady()
	{
	}

	// ===========================================
	// ================= normal UI================
	// ===========================================
	protected BSSearcBgLayout mBSSearcBgLayout;

	public enum TabStyle
	{				
		BACK, SEARCH, REFRESH, CATEGORY_SEARCH, BACK_SEARCH, REFRESH_SEARCH, EXTERNAL_BACK, EXTERNAL_BACK_DETAIL, EXTERNAL_BACK_BOTTOM
	}

	protected final void createBSTileBar(int resId)
	{
		// Each createBSTileBar replaces the whole content view with a BSSearcBgLayout wrapping the
		// given content; these two overloads use TabStyle.BACK_SEARCH. clearSearchEditFocus needs
		// mBSSearcBgLayout set by one of these.
		mBSSearcBgLayout = new BSSearcBgLayout(this, resId,
				TabStyle.BACK_SEARCH);
		setContentView(mBSSearcBgLayout);
	}

	protected final void createBSTileBar(ViewGroup viewgroup)
	{
		mBSSearcBgLayout = new BSSearcBgLayout(this, viewgroup,
				TabStyle.BACK_SEARCH);
		setContentView(mBSSearcBgLayout);
	}
	
	protected final void createBSTileBar(int resId ,TabStyle style)
	{
		mBSSearcBgLayout = new BSSearcBgLayout(this, resId,
				style);
		setContentView(mBSSearcBgLayout);
	}
	protected final void createBSTileBar(ViewGroup viewgroup, TabStyle style)
	{
		mBSSearcBgLayout = new BSSearcBgLayout(this, viewgroup,
				style);
		setContentView(mBSSearcBgLayout);
	}


	/**
	 * @param v
	 *            Back
	 */
	public void onBackEvent(View v) {
		BaseGroupActivity bAct = getParentActivity();
		if(bAct != null){
			bAct.back();
		}
	}

	public void clearSearchEditFocus()
	{
		mBSSearcBgLayout.clearEditTextFocus();
	}

	/**
	 * @param v
	 *            Search
	 * @param search
	 *            search info.
	 */
	public  void onSearchEvent(View v, String search)
	{
	}

	public void onRefreshEvent(View v) {
	}
	
	public void onCategoryBtEvent(View v) {
		//分类
	}
	

	@Override
	public void onClick(View v)
	{
		// Only the action-bar button is handled. Its tag must be a non-null String and picks the
		// action, case-insensitively: "Back", "Category" or "Refresh". Any other tag is ignored.
		switch (v.getId())
		{
			case R.id.btn_action_bar_back:
				String tag = (String) v.getTag();

				if (tag.equalsIgnoreCase("Back"))
				{
					onBackEvent(v);
				} else if (tag.equalsIgnoreCase("Category"))
				{
					onCategoryBtEvent(v);
				} else if (tag.equalsIgnoreCase("Refresh"))
				{
					onRefreshEvent(v);
				}
				break;
		}
	}
}
