/*
 * Fragment version of BaseActivity, with the same pending-command list, result hand-off through
 * pHandler, toast helpers and fragment transactions. The final onCreateView creates the managers
 * before onCreateViewImpl. The final onDestroy drops queued toasts and cancels pending commands
 * before onDestroyImpl. processTokenBad either shows a login fragment inside the hosting
 * BookPersonalActivity or hands off to the activity's own token handling. The navigation helpers
 * cast getActivity() to BaseActivity.
 */
package com.dangdang.ReaderHD;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Toast;

import com.dangdang.ReaderHD.activity.BookPersonalActivity;
import com.dangdang.ReaderHD.fragment.BookRegisterAndLoginFragment;
import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.network.command.CommandManager;
import com.dangdang.ReaderHD.network.command.ResourceManager;
import com.dangdang.ReaderHD.utils.AccountManager;
import com.dangdang.ReaderHD.utils.ConfigManager;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BaseFragment extends Fragment implements CommandManager.ICommandHandle, Command.OnCommandResultListener
{
	private static final LogM logger = LogM.getLog(BaseFragment.class);
	
	/**
	 * 阅读器模块发起的命令，会随着本Activity。
	 * callback()未返回前，会常驻命令集合。<br> 
	 */
	private List<Command> mCommands = new CopyOnWriteArrayList<Command>();
	protected ConfigManager mConfigManager;
	protected AccountManager mAccountManager;
	
	protected static final int MSG_P_WHAT_TOAST0 = 0;
	protected static final int MSG_P_WHAT_TOAST1 = 1;
	protected static final int MSG_P_WHAT_ONCOMMANDRESULT = 4;
	protected static final int MSG_P_WHAT_INNER_LOGIN = 5;
	
	/**
	 * The handler is built when the fragment is constructed, on the main thread, so these cases
	 * run there.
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
				// The host is cast to BaseActivity, and its personal_container is replaced with a
				// login fragment of type LOGIN_TOKENBAD, added to the back stack under the
				// BookPersonalActivity name.
				case MSG_P_WHAT_INNER_LOGIN:
				{
					BaseActivity baseAct = (BaseActivity) BaseFragment.this.getActivity();
					BookRegisterAndLoginFragment f = new BookRegisterAndLoginFragment();
					f.setLoginType(BookRegisterAndLoginFragment.Type.LOGIN_TOKENBAD);
					String stackName = BookPersonalActivity.class.getSimpleName();
					baseAct.replaceFragment(f, R.id.personal_container,stackName);
				}
				break;
			}
		}
	};

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// The managers use getActivity(), so the fragment must be attached; onCreateView is only
		// called after onAttach.
		parentInit();
		View view = onCreateViewImpl(inflater,container,savedInstanceState);
		return view;
	}
	private void parentInit()
	{
		 mConfigManager = new ConfigManager(this.getActivity().getApplicationContext());
		 mAccountManager = new AccountManager(this.getActivity().getApplicationContext());
	}
	
	public abstract View onCreateViewImpl(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState);
	
	
	@Override
	public final void onCommandResultForBefore(Command.CommandResult result)
	{
		//清除command
		Command command = result.getCommand();
		if(command != null)
		{
			try{
				mCommands.remove(command);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		onCommandResult(result);
	}

	@Override
	public void onCommandResult(Command.CommandResult result)
	{
		Message msg = pHandler.obtainMessage();
		msg.what = MSG_P_WHAT_ONCOMMANDRESULT;
		msg.obj = result;
		pHandler.sendMessage(msg);
	}

	public void onCommandResultMain(Command.CommandResult result)
	{
		printLog("[onCommandResultMain thread=" + Thread.currentThread() + "]");
	}
	
	
	@Override
	public Command sendCommand(RequestConstant.DangDang_Method action, Object... params)
	{
		if(params == null)
		{
			printLog("  please check params[params == null]");
			return null;
		}
		Command command = Command.create(action, params);
		command.addOnCommandResultListener(this);
		
		try{
			mCommands.add(command);
		}catch(Exception e){
			e.printStackTrace();
		}
		command = CommandManager.getManager().sendCommand(command);
		 return command;	
	}

	@Override
	public void cancelCommand(Command command)
	{
		CommandManager.getManager().cancelCommand(command);
	}

	
	@Override
	public void cancelCommanding()
	{
		try{
			printLog(" cancelCommanding()[" + mCommands.size() +  mCommands + "]");
			// mCommands is a CopyOnWriteArrayList, so the iterator is a snapshot and concurrent
			// removals by results are harmless.
			Iterator<Command> iCommands = mCommands.iterator();

			while (iCommands.hasNext()) {
				cancelCommand(iCommands.next());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		ResourceManager.getManager().cancelCommanding();
	}
	
	
	//================================================
	public void showToast(String msg)
	{
		if(mToast == null){
			mToast = Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
		}else{
			mToast.setDuration(Toast.LENGTH_LONG);
			mToast.setText(msg);
		}
		mToast.show();
	}
	
	public void showToast(int resid)
	{
		try{
			if(mToast == null){
				mToast = Toast.makeText(getActivity(), resid, Toast.LENGTH_LONG);
			}else{
				mToast.setDuration(Toast.LENGTH_LONG);
				mToast.setText(resid);
			}
			mToast.show();	
		}catch(Exception e){e.printStackTrace();}
		
	}
	private Toast mToast;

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
	
	//=================== Fragment ===================
			
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		printLog("[ onActivityCreated() ]");
		super.onActivityCreated(savedInstanceState);		
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		printLog("[ onAttach() activity= "+ activity+"]");
	}

	@Override
	public final void onDestroy()
	{
		super.onDestroy();
		printLog("[ onDestroy() ]");
		// Queued toast messages are dropped so nothing is shown through a destroyed fragment's
		// getActivity().
		pHandler.removeMessages(MSG_P_WHAT_TOAST0);
		pHandler.removeMessages(MSG_P_WHAT_TOAST1);
		
		try{
			cancelCommanding();
		}catch(Exception e){
			e.printStackTrace();
		}		
		onDestroyImpl();
	}
	
	public abstract void onDestroyImpl();


	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		printLog("[ onDestroyView() ]");		
	}


	@Override
	public void onPause()
	{
		super.onPause();
		printLog(	"[ onPause() ]");
	}


	@Override
	public void onResume()
	{
		super.onResume();
		printLog("[ onResume() ]");
		
	}


	@Override
	public void onStart()
	{
		super.onStart();
		printLog("[ onStart() ]");
	}


	//===========================================
	//================= back stack
	public void back()
	{
		FragmentManager fm = getFragmentManager();
		// With one entry left this does nothing, unlike backOfFinish, which finishes the activity
		// in that case.
		if (fm.getBackStackEntryCount() > 1) {
			fm.popBackStack();
		}
	}
	
	public void backOfFinish()
	{
		FragmentManager fm = getFragmentManager();
		if (fm.getBackStackEntryCount() > 1) {
			fm.popBackStack();
		} else {
			getActivity().finish();
		}
	}
	
	//===========================================
	//================= Activity  通用调用
	
	public final void nextActivity(Intent intent, int inAnim, int outAnim)
	{
		// Each nextActivity overload casts the host to BaseActivity, which then hands off to its
		// parent group if it has one.
		BaseActivity bAct = (BaseActivity) this.getActivity();
		bAct.nextActivity(intent, inAnim, outAnim);
	}
		
	public final void nextActivity(Intent intent, Animation inAnim,
			Animation outAnim)
	{
		BaseActivity bAct = (BaseActivity) this.getActivity();
		bAct.nextActivity(intent, inAnim, outAnim);
	}

	public final void nextActivity(Intent intent)
	{
		BaseActivity bAct = (BaseActivity) this.getActivity();
		bAct.nextActivity(intent);
	}
	
	//===========================================
	//================= Fragment replace...   
	public void replaceFragment(Fragment f,int containerId,String stackName)
	{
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

	public void printLog(String log)
	{
		logger.i(false, "["+ getClass().getSimpleName()+ "]" + log);
	}
	
	protected void processTokenBad()
	{
		BaseActivity baseAct = (BaseActivity) this.getActivity();
		// Inside BookPersonalActivity, the fragment queues its own login message first and then
		// asks the activity for logout only. Both handlers use the main looper, so the login
		// fragment is shown before the logout runs. Any other host performs both steps itself.
		if(baseAct instanceof BookPersonalActivity)
		{
			//personal
			pHandler.sendEmptyMessage(MSG_P_WHAT_INNER_LOGIN);
			baseAct.processTokenBadNoLogin();
		}else{
			baseAct.processTokenBad();	
		}
	}
}
