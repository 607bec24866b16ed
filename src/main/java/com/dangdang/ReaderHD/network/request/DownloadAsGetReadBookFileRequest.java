/*
 * Describes a byte download of a readable book file over GET. setParamater stores the book and
 * device values, and getUrl joins productId, deviceSerialNo and version with the shared public
 * parameters. setDownloadParamater fills the inherited resume position, total size and target
 * file. Both setters feed state that getUrl and the download layer read later, so they must be
 * called before the request is sent.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.IDownloadRequest;
import com.dangdang.ReaderHD.network.RequestConstant;

import java.io.File;

/**
 * desc 以电子书的方式下载阅读书籍文件
 * @see IDownloadRequest
 */

public class DownloadAsGetReadBookFileRequest extends IDownloadRequest {

	private static final String action = RequestConstant.DangDang_Method.GetReadBookFile.getMethod();

	private String productId;
	private String deviceType;
	private String deviceSerialNo;
	private String version;
	private String channelId;
	private String clientVersionNo;
	private String serverVersionNo;
	private String activityId;

	/**
	 * Parameters go in the order productId, deviceSerialNo, version, then the getPublicParam text;
	 * for "7", "SN1" and "3" the tail reads "&productId=7&deviceSerialNo=SN1&version=3". A null
	 * value is appended as "null".
	 */
	@Override
	public String getUrl() {
		StringBuilder buff = new StringBuilder(URL);
		buff.append(action);
		buff.append("&productId=");
		buff.append(productId);
		buff.append("&deviceSerialNo=");
		buff.append(deviceSerialNo);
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

	public void setParamater(String productId, String deviceType, String deviceSerialNo, String version, String channelId, String clientVersionNo, String serverVersionNo, String activityId){
		this.productId = productId;
		this.deviceType = deviceType;
		this.deviceSerialNo = deviceSerialNo;
		this.version = version;
		this.channelId = channelId;
		this.clientVersionNo = clientVersionNo;
		this.serverVersionNo = serverVersionNo;
		this.activityId = activityId;
	}

	/**
	 * Rejects a null dest with a NullPointerException before touching any state, leaving the
	 * previous resume position, size and file in place.
	 */
	@Override
	public void setDownloadParamater(long startPosition, long totalSize, File dest) {
		if (dest == null)	throw new NullPointerException("[File dest not null]");

		this.startPosition = startPosition;
		this.totalSize = totalSize;
		this.dest = dest;
	}

}
