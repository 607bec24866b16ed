/*
 * Describes a byte download of a book file. getUrl builds a GET query from productId and version
 * plus the shared public parameters. setDownloadParamater records the resume position, the total
 * size and the target file in the fields inherited from IDownloadRequest. setParamater must run
 * before getUrl so the query carries real values.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.IDownloadRequest;
import com.dangdang.ReaderHD.network.RequestConstant;

import java.io.File;

/**
 * desc 作为电子书的方式下载书籍文件
 * @see IDownloadRequest
 */

public class DownloadAsGetBookFileRequest extends IDownloadRequest {

	private static final String action = RequestConstant.DangDang_Method.GetBookFile.getMethod();

	private String version;
	private String productId;
	private String channelId;
	private String clientVersionNo;
	private String serverVersionNo;
	private String activityId;
	private String token;

	/**
	 * For productId "1" and version "2" the URL ends with action + "&productId=1&version=2",
	 * followed by whatever getPublicParam returns; a null value is appended as "null".
	 */
	@Override
	public String getUrl() {
		StringBuilder buff = new StringBuilder(URL);
		buff.append(action);
		buff.append("&productId=");
		buff.append(productId);
		buff.append("&version=");
		buff.append(version);
		buff.append(getPublicParam());
		return buff.toString();
	}

	@Override
	public String getPost() {
		return null;
	}

	@Override
	public RequestConstant.HttpMode getHttpMode() {
		return RequestConstant.HttpMode.GET;
	}

	@Override
	public RequestConstant.Priority getPriority() {
		return RequestConstant.Priority.LOW;
	}

	@Override
	public RequestConstant.DataType getDataType() {
		return RequestConstant.DataType.BYTE;
	}

	public void setParamater(String productId, String version, String channelId, String clientVersionNo, String serverVersionNo, String activityId){
		this.productId = productId;
		this.version = version;
		this.channelId = channelId;
		this.clientVersionNo = clientVersionNo;
		this.serverVersionNo = serverVersionNo;
		this.activityId = activityId;
	}

	/**
	 * A null dest throws before any field is written, so the earlier start position, size and file
	 * stay unchanged.
	 */
	@Override
	public void setDownloadParamater(long startPosition, long totalSize, File dest) {
		if (dest == null)	throw new NullPointerException("[File dest not null]");

		this.startPosition = startPosition;
		this.totalSize = totalSize;
		this.dest = dest;
	}

}
