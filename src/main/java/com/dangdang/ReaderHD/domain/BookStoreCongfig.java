/*
 * Shared string constants: query fragments for paging, and the map keys under which book-store
 * list entries are stored, so the code that fills those maps and the code that reads them use the
 * same names.
 */
package com.dangdang.ReaderHD.domain;

public class BookStoreCongfig {
    
	public static final String M_URL_PARAM1 = "pageNum";
    public static final String M_URL_PARAM2 = "pageSize";
    /**
     * This gives "&pageNum=", so URL_PARAM1 + 3 yields "&pageNum=3". It must be appended after an
     * existing query string.
     */
    public static final String URL_PARAM1 = "&" +M_URL_PARAM1+"=";
    public static final String URL_PARAM2 = "&"+M_URL_PARAM2+"=";
	
	public static final String KEY_BOOK_JSONOBJ="book_json";
	
	/**
	 * 存放电子推荐图书的商品编号
	 */
	public static final String KEY_BOOK_PRODUCTID="book_productId";
	/**
	 * 存放纸书的商品编号
	 */
	public static final String KEY_PAPER_BOOK_PRODUCTID="book_pid";
	
	/**
	 * 存放电子推荐图书的作者
	 */
	public static final String KEY_BOOK_AUTHOR = "book_author";
	/**
	 * 存放电子推荐图书的价格
	 */
	public static final String KEY_BOOK_PRICE="book_price";
	/**
	 * 存放电子推荐图书的名称
	 */
	public static final String KEY_BOOK_NAME="book_name";
	/**
	 * 存放电子推荐图书的图片
	 */
	public static final String KEY_BOOK_COVER="book_cover";
	
	/**
	 * 存放图书封面的链接地址
	 */
	public static final String KEY_BOOK_IMAGE_URL="book_image_url";
	
	/**
	 * 存放电子推荐图书的评分
	 */
	public static final String KEY_BOOK_STARS = "book_stars";
	
	/**
	 * 存放电子推荐中指定分类的图书数量
	 */
	public static final String KEY_BOOK_COUNT = "book_count";
	
	/**
	 * Key for a paper book's price, kept apart from KEY_BOOK_PRICE.
	 */
	public static final String KEY_PAPER_BOOK_PRICE = "paper_book_price";
}
