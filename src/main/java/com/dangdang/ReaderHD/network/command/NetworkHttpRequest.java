/*
 * Performs one HTTP exchange for a BaseRequest with an Apache DefaultHttpClient. The constructor
 * copies url, post body and mode from the request, takes a per-request timeout from a
 * BaseRequestImpl, and appends public params for TXET data. executeHttp dispatches on the mode and
 * returns an HttpResult holding the status and body, reporting any exception as 408. The
 * connection manager is shut down after the call, and abortRequest may shut it down earlier from
 * another thread while mRequestFinish is still false.
 */
package com.dangdang.ReaderHD.network.command;

import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.network.BaseRequest;
import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.utils.Utils;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/** 底层请求 
 * http request */
public class NetworkHttpRequest {
	private static final LogM logger = LogM.getLog(NetworkHttpRequest.class);
	private DefaultHttpClient mHttpClient;
	/** 请求接口串／方式: 详细参照调用时模块传递地址  */
	public String mUrl;
	
	/**请求方式: POST 、GET*/
	public RequestConstant.HttpMode mHttpMode;
	/**请求参数，post请求*/
	public String mPost;
	public volatile boolean mRequestFinish = false;
	private BaseRequest mRequest;
	/**默认单次请求60*/
	public static int timeOut = 1000 * 60 ;

	/**
	 * 使用默认超时创建请求
	 */
	public NetworkHttpRequest() {
		// The default 60000 ms timeout applies; url, mode and post stay null until set, and
		// executeHttp switches on mHttpMode, so a null mode throws NullPointerException.
		mHttpClient = getHttpClient(timeOut);
	}
	
	/**
	 * 创建请求的实例 
	 * @param request 请求模块提供封装的实例
	 */
	public NetworkHttpRequest(BaseRequest request) {
		if (request == null) {
			throw new NullPointerException("[ request not null ]");
		}
		mRequest = request;
		mUrl = mRequest.getUrl();
		this.mPost = mRequest.getPost();
		this.mHttpMode = mRequest.getHttpMode();
		
		// A plain BaseRequest uses the shared timeOut (60000 ms unless changed); a BaseRequestImpl
		// supplies its own value, used for both connect and read timeouts.
		int tmpTo = timeOut;
		if (request instanceof BaseRequestImpl) {
			BaseRequestImpl rImpl = (BaseRequestImpl) request;
			tmpTo = rImpl.getTimeOut();
		}
		
		mHttpClient = getHttpClient(tmpTo);
		// Must follow the copies above, since it appends to mUrl or mPost.
		initPublicParams();
	}

	/** get apache HttpClient */
	public DefaultHttpClient getHttpClient() {
		return mHttpClient;
	}
	
	/**
	 * get:HttpMode : Get, Post 
	 */
	public RequestManager.HttpResult executeHttp() {
		RequestManager.HttpResult result = null;

		// A mode other than GET or POST returns null.
		switch (this.mHttpMode) {
		case GET:
			result = executeHttpGet();
			break;
		case POST:
			result = executeHttpPost();
			break;
		default:
			break;
		}

		return result;
	}

	/** get */
	private RequestManager.HttpResult executeHttpGet() {
		RequestManager.HttpResult ret = new RequestManager.HttpResult();
		long startTime = 0l;
		long endTime = 0l;
		startTime = System.currentTimeMillis();
		try {
			printLog(this.mUrl);
			printLog( "get Request start time:" + startTime);
			HttpGet httpget = new HttpGet(this.mUrl);
			HttpResponse response = this.mHttpClient.execute(httpget);
			ret.code = response.getStatusLine().getStatusCode();
			ret.rets = EntityUtils.toByteArray(response.getEntity());
			// Set only after the body is fully read, so abortRequest still shuts the connection
			// during the read.
			setRequestFinish();
			printLog( "get ResponseCode: " + ret.code);
		} catch (Exception e) {
			e.printStackTrace();
			// error
			ret.code = HttpStatus.SC_REQUEST_TIMEOUT;
			printLog( " code=[" + ret.code + "]"); // 响应超时
		} finally {
			// Runs on success and failure, so the client's connection manager is shut down after
			// the one call this instance makes.
			closeConnection();
		}
		endTime = System.currentTimeMillis();
		printLog( "get Request end time:" + endTime);
		printLog( "Request time consuming = " + (endTime - startTime));

		return ret;
	}

	/** post */
	private RequestManager.HttpResult executeHttpPost() {
		RequestManager.HttpResult ret = new RequestManager.HttpResult();
		long startTime = 0l;
		long endTime = 0l;
		startTime = System.currentTimeMillis();
		try {
			printLog(this.mUrl);
			printLog(this.mPost);
			printLog( "post Request start time:" + startTime);
			HttpPost httppost = new HttpPost(this.mUrl);
			// The body is mPost unchanged, encoded as UTF-8 under a form-urlencoded header.
			httppost.addHeader("Content-Type", "application/x-www-form-urlencoded");
			HttpEntity reqEntity = buildPostEntity();
			httppost.setEntity(reqEntity);
			HttpResponse response = this.mHttpClient.execute(httppost);
			ret.code = response.getStatusLine().getStatusCode();
			ret.rets = EntityUtils.toByteArray(response.getEntity());
			setRequestFinish();
			printLog( "post ResponseCode: " + ret.code);
		} catch (Exception e) {
			e.printStackTrace();
			// error
			ret.code = HttpStatus.SC_REQUEST_TIMEOUT;
			printLog( " code=[" + ret.code + "]"); // 响应超时

		} finally {
			closeConnection();
		}
		endTime = System.currentTimeMillis();
		printLog( "post Request end time:" + endTime);
		printLog( "post Request time consuming = " + (endTime - startTime));
		return ret;
	}
	
	/**
	 * 目前只支持UTF-8格式的请求 设置post请求参数
	 * 
	 * @throws UnsupportedEncodingException
	 */
	private HttpEntity buildPostEntity() throws UnsupportedEncodingException {
		return new StringEntity(mPost, "UTF-8");
	}
	
	/** 将post参数写入client的HttpParams */
	private HttpParams buildPostParams(DefaultHttpClient client) throws UnsupportedEncodingException {
		HttpParams params = client.getParams();
		try {
			if (Utils.checkStr(mPost)) {
				String[] tmps = mPost.split("&");
				for (String tp : tmps) {
					if (Utils.checkStr(tp) && tp.contains("=")) {
						params.setParameter(tp.split("=")[0], tp.split("=")[1]);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return params;
	}

	/**
	 * 创建请求的httpClient
	 * @param defaultTimeOut
	 * @return
	 */
	private DefaultHttpClient getHttpClient(int defaultTimeOut) {
		HttpParams params = new BasicHttpParams();
		// Connect and socket read timeouts share one value in milliseconds.
		HttpConnectionParams.setConnectionTimeout(params, defaultTimeOut);
		HttpConnectionParams.setSoTimeout(params, defaultTimeOut);
		DefaultHttpClient client = new DefaultHttpClient(params);
		return client;
	}

	/**
	 * 中断尚未完成的请求
	 */
	public boolean abortRequest() {
		boolean ret = false;
		// 请求已结束则返回false
		if (!this.mRequestFinish) {
			closeConnection();
			printLog("abortRequest.url[" + mUrl + "]");
			ret = true;
		}
		return ret;
	}
	
	/**
	 * 关闭连接
	 */
	private void closeConnection() {
		try {
			// Can run twice, once from abortRequest and once from the finally block; failures are
			// only printed.
			mHttpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置请求完成状态 flag
	 */
	private void setRequestFinish() {
		this.mRequestFinish = true;
	}

	/**
	 * @return the mRequest
	 */
	public BaseRequest getRequest() {
		return mRequest;
	}

	/** debug */
	private void printLog(String log) {
		logger.v(false, log);
	}

	/** 写入公共参数 */
	private void initPublicParams() {
		try {
			// Public params are appended only for TXET data: to the url for GET, to the post body
			// for POST.
			if(mRequest.getDataType()== RequestConstant.DataType.TXET){
				String publicParams = BaseRequestImpl.getPublicParam();
				if (this.mHttpMode == RequestConstant.HttpMode.GET) {
					mUrl = mUrl + publicParams;
				} else if (this.mHttpMode == RequestConstant.HttpMode.POST) {
					mPost = mPost + publicParams;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
