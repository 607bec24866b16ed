/*
 * Downloads bytes over GET from a full URL supplied by the caller. getUrl returns it unchanged,
 * with no action or public parameters added, and setDownloadParamater records the resume position,
 * total size and target file.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.IDownloadRequest;
import com.dangdang.ReaderHD.network.RequestConstant;

import java.io.File;

public class DownloadAsUrlRequest extends IDownloadRequest {

	private String url;

	@Override
	public String getUrl() {
		return url;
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

	/**
	 * Takes the complete address; getUrl returns null until this is called.
	 */
	public void setParamater(String url){
		this.url = url;
	}

	/**
	 * When dest is null this throws and no field changes.
	 */
	@Override
	public void setDownloadParamater(long startPosition, long totalSize, File dest) {
		if (dest == null)	throw new NullPointerException("[File dest not null]");

		this.startPosition = startPosition;
		this.totalSize = totalSize;
		this.dest = dest;
	}

}
