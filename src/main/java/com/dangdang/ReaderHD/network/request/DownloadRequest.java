/*
 * Describes a byte download of a product over GET. getUrl joins the action, productId and the
 * shared public parameters, and setDownloadParamater fills the inherited resume position, total
 * size and target file. Call setParamater first so that productId is not appended as "null".
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.IDownloadRequest;
import com.dangdang.ReaderHD.network.RequestConstant;

import java.io.File;

public class DownloadRequest extends IDownloadRequest {

	private static final String action = RequestConstant.DangDang_Method.Download.getMethod();

	private String productId;

	@Override
	public String getUrl() {
		StringBuilder buff = new StringBuilder(URL);
		buff.append(action);
		buff.append("&productId=");
		buff.append(productId);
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

	public void setParamater(String productId){
		this.productId = productId;
	}

	/**
	 * A null dest throws before the start position and size are stored, so a failed call changes
	 * nothing.
	 */
	@Override
	public void setDownloadParamater(long startPosition, long totalSize, File dest) {
		if (dest == null)	throw new NullPointerException("[File dest not null]");

		this.startPosition = startPosition;
		this.totalSize = totalSize;
		this.dest = dest;
	}

}
