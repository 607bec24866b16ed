/*
 * Runs Worker tasks on two fixed pools, two threads for common requests and one for images, held
 * by a lazily created singleton. requestCommon and requestImage submit a Worker and block the
 * calling thread until it returns, so parallel work comes from several callers; any failure yields
 * null. A Worker performs its NetworkHttpRequest and packs the HTTP result with the callback and
 * the originating request.
 */
package com.dangdang.ReaderHD.network.command;

import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.network.RequestConstant;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

 /** 
  * excute request 
  */

public class RequestExecutor {
	private static RequestExecutor mExecutor;
	private static final int threadPoolCommon = 2;
	private static final int threadPoolPic = 1;
	private static final LogM logger = LogM.getLog(RequestExecutor.class);
	private ExecutorService mCommonExecutorService;
	private ExecutorService mPicExecutorService;

	private RequestExecutor() {
		mCommonExecutorService = Executors.newFixedThreadPool(threadPoolCommon);
		mPicExecutorService = Executors.newFixedThreadPool(threadPoolPic);
	}
	
	public synchronized static RequestExecutor getExecutor() {
		if (mExecutor == null) {
			mExecutor = new RequestExecutor();
		}
		return mExecutor;
	}
	
	public RequestManager.ResultHolder requestCommon(Worker task) {
		RequestManager.ResultHolder result = null;
		Future<RequestManager.ResultHolder> future = null;
		try {
			future = mCommonExecutorService.submit(task);
			// future.get blocks until the worker finishes; the HTTP timeout bounds the wait.
			result = future.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
			future.cancel(true);
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public RequestManager.ResultHolder requestImage(Worker task) {
		RequestManager.ResultHolder result = null;
		Future<RequestManager.ResultHolder> future = null;
		try {
			future = mPicExecutorService.submit(task);
			result = future.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
			future.cancel(true);
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * shutdownNow interrupts running workers and drops queued ones; shutdown lets them finish. The
	 * singleton keeps the stopped pools, so later requests are rejected.
	 */
	public void shutdown(boolean now) {
		try {
			if (now) {
				mCommonExecutorService.shutdownNow();
				mPicExecutorService.shutdownNow();
			} else {
				mCommonExecutorService.shutdown();
				mPicExecutorService.shutdown();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**debug*/
	private void printLog(String log) {
		logger.d(false, log);
	}
	
	/***
	 * 子线程不能处理ui(不能使用new Handler)和试图
	 * callable result 
	 * */
	static class Worker implements Callable<RequestManager.ResultHolder> {
		public NetworkHttpRequest netRequest;
		private RequestManager.HttpCallBack httpcallBack;

		public Worker(NetworkHttpRequest netRequest, RequestManager.HttpCallBack httpcallBack) {
			this.netRequest = netRequest;
			this.httpcallBack = httpcallBack;
		}

		@Override
		public RequestManager.ResultHolder call() throws Exception {
			RequestManager.ResultHolder resultHolder = new RequestManager.ResultHolder();
			resultHolder.httpcallBack = httpcallBack;
			resultHolder.prequest=netRequest.getRequest();
			
			// executeHttp catches request errors itself, so call normally returns a holder; its
			// result is null only for an unknown HTTP mode.
			RequestManager.HttpResult ret = netRequest.executeHttp();
			resultHolder.result = ret;

			return resultHolder;
		}
		
		public String getUrl(){
			// The url includes any public params appended by NetworkHttpRequest.
			return netRequest.mUrl;
		}
		
		public RequestConstant.DataType getDataType(){
			RequestConstant.DataType dataType = null;
			try {
				dataType = netRequest.getRequest().getDataType();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return dataType;
		}
	}
}
