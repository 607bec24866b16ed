package com.dangdang.ReaderHD.utils;

/**
 * 存储空间检查。
 */
public class MemoryStatus {

	/**
	 * 应用写文件的存储（见 DROSUtility）上是否还能写入 neededBytes 字节并留下 reserveBytes 字节。
	 */
	public static boolean hasAvailable(int neededBytes, int reserveBytes) {
		return DROSUtility.getStorageRoot().getUsableSpace() >= (long) neededBytes + reserveBytes;
	}
}
