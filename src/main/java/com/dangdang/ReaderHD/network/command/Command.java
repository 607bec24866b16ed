package com.dangdang.ReaderHD.network.command;

import com.dangdang.ReaderHD.execption.DDException;
import com.dangdang.ReaderHD.network.RequestConstant;

import java.util.Vector;

/**
 * The action to invoke by the Worker
 */
public class Command {

	/** ResultCode封装  */
	public static class ResultExpCode {
		/** http:返回状态码 http result status code */  
		public int responseCode;
		/** 本结构请求结果状态码 current result status code */
		public String statusCode;
		/** 本结构请求结果错误码 */
		public String errorCode;
		
		/**
		 * ERRORCODE_NONET is set by CommandManager both when there is no network and when the HTTP
		 * status is 400 or above.
		 */
		public static final String ERRORCODE_NONET ="9998";
		public static final String ERRORCODE_0 ="9999";
		public static final String ERRORCODE_1 ="-1001";
		public static final String ERRORCODE_2 ="-1003";
		public static final String ERRORCODE_3 ="10";
		 
		/** 请求结果 STATUS=0 true,else false*/
		public boolean getResultStatus() {
			// Only the exact string "0" counts as success; a null or any other status is false.
			return "0".equals(statusCode);
		}
		/** 请求结果 错误码 */
		public String getResultErrorCode(){
			return errorCode;
		}
		
		@Override
		public String toString() {
			return "  responseCode["+responseCode+"], statusCode["+statusCode+"], errorCode["+errorCode+"]";
		}
	}

	/**
	 * Represents the result of the {@link Command} when it has completed.
	 */
	public static class CommandResult {
		private Object mResult;
		private DDException mError;
		private Command mCommand;
		private ResultType mResultType;
		private ResultExpCode resultCode;

		/** Sets result of the {@link Command} */
		public void setResult(Object result) {
			mResult = result;
		}

		/** Returns result of the {@link Command} */
		public Object getResult() {
			return mResult;
		}

		/** Sets error of the {@link Command} */
		public void setError(DDException error) {
			mError = error;
		}

		/** Returns Error of the {@link Command} */
		public DDException getError() {
			return mError;
		}

		public void setCommand(Command command) {
			mCommand = command;
		}

		public Command getCommand() {
			return mCommand;
		}
		/** Sets The resultType of the {@link Command} */
		public void setResultType(ResultType resultType) {
			mResultType = resultType;
		}

		/** Returns The resultType of the {@link Command} */
		public ResultType getResultType() {
			return mResultType;
		}

		/** Returns The ResultCode of the {@link Command} */
		public ResultExpCode getResultCode() {
			return resultCode;
		}

		/** set:The ResultCode of the {@link Command} */
		public void setResultCode(ResultExpCode resultCode) {
			this.resultCode = resultCode;
		}

		public String toString() {
			// Expects setCommand to have been called first, since the action is read from the
			// command.
			return "CommandResult: resultType=" + mResultType + "; action=" + mCommand.getAction();
		}

		/** The type of result for the Worker **/
		public enum ResultType {
			/** The worker completed the task successfully **/
			Success,
			/** The worker encountered an error **/
			Failed
		}
	}

	/**
	 * A listener to receive a callback when the {@link Command} completes.
	 */
	public interface OnCommandResultListener {
		/** Called when the {@link Command} completes. */
		public void onCommandResultForBefore(CommandResult result);
		/**
		 * The dispatcher calls only onCommandResultForBefore; ACommandHandle does its bookkeeping
		 * there and then forwards to this method.
		 */
		public void onCommandResult(CommandResult result);
	}

	private Object[] params;
	/**
	 * Every command starts at LOW unless setPriority is called.
	 */
	private RequestConstant.Priority priority = RequestConstant.Priority.LOW;
	private RequestConstant.DangDang_Method action;
	/**
	 * Vector is synchronized, because listeners are added on the caller's thread and read from
	 * worker callback threads.
	 */
	private Vector<OnCommandResultListener> listeners = new Vector<OnCommandResultListener>();
	private String url;

	/**
	 * Instances come only from create().
	 */
	private Command() {
	}

	/**
	 * Creates and returns a new {@link Command} instance with the given action.
	 * 
	 * @param action
	 * @param objects
	 * @return
	 */
	public static Command create(RequestConstant.DangDang_Method action, Object... objects) {
		Command command = new Command();
		// Keeps the caller's varargs array itself; later changes to that array show through
		// getParameters().
		command.params = objects;
		command.action = action;
		return command;
	}

	/**
	 * Adds a {@link OnCommandResultListener} to receive a callback when
	 * {@link Command} is finished.
	 * 
	 * @param listener
	 */
	public void addOnCommandResultListener(OnCommandResultListener listener) {
		listeners.add(listener);
	}

	/**
	 * Removes a {@link OnCommandResultListener} that has been previously
	 * registered with {@link #addOnCommandResultListener(OnCommandResultListener)}.
	 * 
	 * @param listener
	 * @return true if the listener was removed. false if the listener was not
	 *         removed because it was not previously added.
	 */
	public boolean removeOnCommandResultListener(OnCommandResultListener listener) {
		return listeners.remove(listener);
	}

	/** Remove all previously added Listeners */
	public void clearOnCommandResultListeners() {
		listeners.clear();
	}

	/**
	 * @return An array of the registered {@link OnCommandResultListener}s.
	 */
	public OnCommandResultListener[] getOnCommandResultListeners() {
		// Returns a snapshot, so callers can iterate while listeners are added or removed. A
		// listener removed during dispatch is still called from an earlier snapshot.
		OnCommandResultListener[] ls = new OnCommandResultListener[listeners.size()];
		listeners.toArray(ls);
		return ls;
	}

	/**
	 * Set parameters for the {@link Command}
	 */
	public void setParameters(Object[] parameters) {
		params = parameters;
	}

	/**
	 * Returns parameters for the {@link Command}
	 */
	public Object[] getParameters() {
		return params;
	}

	/**
	 * @return The action for the Command
	 */
	public RequestConstant.DangDang_Method getAction() {
		return action;
	}

	/** Sets the action for the Command */
	public void setAction(RequestConstant.DangDang_Method action) {
		this.action = action;
	}

	/** The priority for the command. */
	public RequestConstant.Priority getPriority() {
		return priority;
	}

	/** Set the priority for the Command */
	public void setPriority(RequestConstant.Priority priority) {
		this.priority = priority;
	}

	/*
	 * 获取command的请求url
	 */
	public String getUrl() {
		// Set by CommandManager only when a request is dispatched. It stays null for commands that
		// failed for lack of network, and cancelCommand ignores those.
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String toString() {
		return " Command action=" + getAction();
	}
}
