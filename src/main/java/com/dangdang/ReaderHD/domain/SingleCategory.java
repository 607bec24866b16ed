package com.dangdang.ReaderHD.domain;

/**
 * 图书分类：分类编码、名称和该分类下的图书数量。
 */
public class SingleCategory {

	// 分类编码
	public String code;

	// 分类名称
	public String name;

	// 图书数量
	public int count;

	/**
	 * 推荐分类：分类本身加上一本代表书（封面、书名、简介），用于分类推荐网格。
	 */
	public static class SingleCategoryBook extends SingleCategory {

		// 代表书的封面地址
		public String cover;

		// 代表书的书名
		public String bookName;

		// 代表书的简介
		public String desc;
	}
}
