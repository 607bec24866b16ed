package com.dangdang.ReaderHD.domain;

import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.network.download.DownloadManager;

import java.util.List;

/**
 * A product of a store list, mostly a font: its names and pictures, price, download url, the zip
 * and ttf paths on disk and the download state shown in the font list.
 */
public class ProductDomain {

	public String productId;
	public String productName;
	/** picture of the font name */
	public String productNameUrl;
	public String coverUrl;
	public String author;
	/** formatted size text */
	public String fileSize;
	public float price;
	public String fontDownUrl;
	public String fontZipPath;
	public String fontFtfPath;
	/** the product's JSON as the server sent it */
	public String jsonStr;
	public long progress;
	public long totalSize;
	public DownloadManager.Status status = DownloadManager.Status.UNSTART;

	/** Download progress in percent, 0..100. */
	public int percent() {
		if (totalSize <= 0) {
			return 0;
		}
		long p = progress * 100 / totalSize;
		return (int) Math.max(0, Math.min(100, p));
	}

	/** A parsed product list with its result code. */
	public static class ProductDataHolder {
		public List<ProductDomain> data;
		public Command.ResultExpCode expCode;
	}
}
