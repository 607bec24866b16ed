/*
 * Routes commands to HTTP requests for the whole process. sendCommand either fails a command at
 * once when there is no network, or builds a BaseRequest by calling the RequestFactory method
 * named in the action through ModuleHolder. It then records the command and its worker in two maps
 * keyed by the request url and queues the request on RequestManager. The callback turns the
 * response into a CommandResult, drops both entries and notifies the command's listeners; the
 * cancel paths drop the entries and withdraw the worker.
 */
package com.dangdang.ReaderHD.network.command;

import android.content.Context;

import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.network.BaseRequest;
import com.dangdang.ReaderHD.network.ModuleHolder;
import com.dangdang.ReaderHD.network.NetUtils;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.RequestFactory;
import com.dangdang.ReaderHD.utils.Utils;

import java.util.Hashtable;
import java.util.Map;

/**
 * 
 * @description: 命令分发类
 */ 
public class CommandManager {
	private static final LogM logger = LogM.getLog(RequestManager.IWorkerManager.class);
	private static CommandManager mInstance = null;
	private Context mContext;
	/**key = url*/
	private Map<String, Command> mCommandMaps = new Hashtable<String, Command>();
	/**key = url*/
	private Map<String, RequestExecutor.Worker> mRequestMaps = new Hashtable<String, RequestExecutor.Worker>();
	private RequestManager mRequestManager;
	private ResponseManager mResponseExecutor;
	private ModuleHolder mModuleHolder;
	

	private CommandManager() {
		init();
	}

	/**
	 * Lazily creates the single instance; synchronized so concurrent first calls share one
	 * manager.
	 */
	public synchronized static CommandManager getManager() {
		if(mInstance==null){
			mInstance = new CommandManager();
		}
		return mInstance;
	}

	private void init() {
		mRequestManager = RequestManager.getInstance();
		mResponseExecutor = ResponseManager.getResponse();
		mModuleHolder = new ModuleHolder(RequestFactory.class);
	}

	/**
	 * Only the first context is kept; clear resets it to null so a new one can be set.
	 */
	public void setContext(Context context) {
		if (mContext == null) {
			mContext = context;
		}
	}

	/***
	 * 初始化底层，发送request请求
	 * @param command
	 */
	public Command sendCommand(final Command command) {
		// Without network the listeners are told at once, on the caller's thread, with a Failed
		// result carrying ERRORCODE_NONET; the command is never tracked and gets no url.
		if (NetUtils.checkNetwork(mContext) == false) {
			
			Command.CommandResult cmdResult = new Command.CommandResult();
			cmdResult.setResultType(Command.CommandResult.ResultType.Failed);
			Command.ResultExpCode resultCode = new Command.ResultExpCode();
			resultCode.errorCode = Command.ResultExpCode.ERRORCODE_NONET;
			cmdResult.setResultCode(resultCode);
			
			cmdResult.setCommand(command);
			for (Command.OnCommandResultListener l : command.getOnCommandResultListeners()) {
				l.onCommandResultForBefore(cmdResult);
			}
		} else {
			BaseRequest request = getRequest(command, command.getParameters());
			final String url = request.getUrl();
			// Tracked before the request is queued, so a fast answer finds its command.
			addCommand(url, command);
			createRequest(url, request);
			printLog( "  sendCommand.command.size= " + mCommandMaps.size());
		}
		return command;
	}
	

	private BaseRequest getRequest(Command command, Object... params) {
		BaseRequest request = null;
		// The reflective method name is the text after the first '=' of the action's method
		// string, e.g. "a=getX" gives "getX"; a string with no '=' throws
		// ArrayIndexOutOfBoundsException here, outside the try.
		String methodName = command.getAction().getMethod().split("=")[1];
		try {
			request = (BaseRequest) mModuleHolder.mInvoke(methodName, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return request;
	}

	private void createRequest(String url, BaseRequest request) {
		IResultCallback retCallBack = new IResultCallback() {
			@Override
			public void callback(byte[] result, int responseCode, String url) {
				// The url passed back selects the command; because the map is keyed by url, a
				// later command with the same url replaces an earlier one and only one of them
				// gets this result.
				Command cmd = mCommandMaps.get(url);
				if (cmd != null) {
					Command.CommandResult cmdResult = null;
					Command.OnCommandResultListener[] listeners = cmd.getOnCommandResultListeners();
					cmdResult = new Command.CommandResult();
					// Only status 200 counts as success. Codes of 400 and up, including the 408
					// NetworkHttpRequest reports for any exception, are tagged ERRORCODE_NONET,
					// while e.g. 304 fails with a null errorCode.
					if (responseCode == 200) { // 200
						cmdResult.setCommand(cmd);
						Object respone;
						Command.ResultExpCode rec;
						// The result code comes from the shared ResponseManager after parse and is
						// attached only if the parser produced one. Callbacks run on several pool
						// threads, so parse and the read of its code hold the manager together.
						synchronized (mResponseExecutor) {
							respone = mResponseExecutor.parse(result, cmd.getAction());
							rec = mResponseExecutor.getResultExp();
						}

						cmdResult.setResult(respone);
						if (rec != null) {
							rec.responseCode = responseCode;
							cmdResult.setResultCode(rec);
						}
						
						cmdResult.setResultType(Command.CommandResult.ResultType.Success);
					} else {
						cmdResult.setCommand(cmd);
						cmdResult.setResult(null);
						cmdResult.setResultType(Command.CommandResult.ResultType.Failed);
						
						Command.ResultExpCode rec = new Command.ResultExpCode();
						rec.responseCode = responseCode;
						if (responseCode >= 400) {
							rec.errorCode = Command.ResultExpCode.ERRORCODE_NONET;
						}
						cmdResult.setResultCode(rec);
					}
					
					// remove command & request;
					removeCommand(url);
					// Both map entries are dropped before listeners run, so a listener that sends
					// a new command for the same url is not removed afterwards.
					removeRequest2Map(url);
					for (Command.OnCommandResultListener l : listeners) {
						l.onCommandResultForBefore(cmdResult);
					}
					printLog( "   callback.command.size= " + mCommandMaps.size());
				} else {
					printLog( "[IResultCallback.callback cmd == null] [url:"+url+"]");
				}
			}
		};

		RequestExecutor.Worker worker = mRequestManager.addRequest(request, retCallBack);
		addRequest2Map(url, worker);
	}

	private void addCommand(String url, Command command) {
		command.setUrl(url);
		mCommandMaps.put(url, command);
	}

	private void removeCommand(String url) {
		mCommandMaps.remove(url);
	}

	private void addRequest2Map(String url, RequestExecutor.Worker worker) {
		mRequestMaps.put(url, worker);
	}

	private RequestExecutor.Worker removeRequest2Map(String url) {
		return mRequestMaps.remove(url);
	}

	/** 取消指定命令的执行 */
	public void cancelCommand(Command command) {
		try {
			if (command == null) {
				return;
			}
			String url = command.getUrl();
			// Only commands sent through the network branch have a url; others are ignored.
			if (Utils.checkStr(url)) {
				removeCommand(url);
				RequestExecutor.Worker callable = removeRequest2Map(url);
				mRequestManager.removeRequest(callable);
				printLog("cancelCommand[" + url + "]");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 取消所有正在执行的命令 */
	public void cancelAllCommand() {
		// Clearing the maps first means responses still in flight find no command and are only
		// logged.
		mCommandMaps.clear();
		mRequestMaps.clear();
		mRequestManager.clear();
	}
	
	/**
	 * Besides cancelling, stops RequestManager's work and clears the module holder; the singleton
	 * itself stays, so later use goes through the same instance.
	 */
	public void clear() {
		printLog(" clear() ");
		cancelAllCommand();
		mRequestManager.stopWork();
		mModuleHolder.clear();
		mContext = null;
	}

	private void printLog(String log) {
		logger.i(false, log);
	}
	
	public interface ICommandHandle {
		/**
		 * 发送请求命令
		 * @param action
		 * @param params
		 */
		public abstract Command sendCommand(RequestConstant.DangDang_Method action, Object... params);
		/** 取消指定命令的执行 */
		public abstract void cancelCommand(Command command);
		/** 取消指定页面所有正在执行的命令*/
		public abstract void cancelCommanding();
	}

	public interface IResultCallback {
		void callback(byte[] data, int responseCode, String url);
	}
}
