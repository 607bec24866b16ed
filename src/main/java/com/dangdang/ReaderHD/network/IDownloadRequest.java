/*
 * Adds download state to a request: a start offset, a total size and a destination file, which
 * subclasses fill through setDownloadParamater and callers read through the getters.
 */
package com.dangdang.ReaderHD.network;

import java.io.File;

public abstract class IDownloadRequest extends BaseRequestImpl {

	protected long startPosition;
	protected long totalSize;
	protected File dest;

	public long getStartPosition() {
		return startPosition;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public File getDest() {
		return dest;
	}

	/**
	 * 初始化基本下载参数
	 * @param startPosition
	 * @param totalSize
	 * @param dest
	 */
	public abstract void setDownloadParamater(long startPosition,
			long totalSize, File dest);

}
