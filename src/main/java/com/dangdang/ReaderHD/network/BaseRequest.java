/*
 * Declares what each request must give the network layer: a URL, its POST parameters, a priority,
 * an HTTP mode and a data type, plus a nested response contract that parses the raw reply bytes
 * into a result.
 */
package com.dangdang.ReaderHD.network;

import com.dangdang.ReaderHD.network.command.Command;

public interface BaseRequest {
	public static final String ENCODING = "UTF-8";

	public interface BaseResponse {
		public static final String ENCODING = "UTF-8";

		public Command.ResultExpCode getExpCode();

		public boolean isSuccess();

		/**
		 * 解析返回数据成Result 数据类型
		 */
		public Object parse(byte[] result);
	}

	/**
	 * 返回通信路径
	 * 
	 * @return url 路径
	 */
	public String getUrl();

	/**
	 * 返回post 中的参数
	 */
	public String getPost();
	/**
	 * 驱动类实现实现request请求优先级别
	 */
	public RequestConstant.Priority getPriority();

	/**
	 *  触发请求方式
	 */
	public RequestConstant.HttpMode getHttpMode();
	
	/**
	 * 请求参数类型
	 */
	public RequestConstant.DataType getDataType();

}
