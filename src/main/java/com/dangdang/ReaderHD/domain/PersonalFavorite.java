/*
 * Plain holder for one favorites entry. Each field keeps Java's default (null, false or 0) until
 * the parser sets it. Prices stay as server text, so any number formatting or comparison is left
 * to the caller.
 */
package com.dangdang.ReaderHD.domain;

/**
 * 个人收藏夹中的一件商品，由收藏列表请求解析得到。价格保持服务器给出的文本。
 */
public class PersonalFavorite {

	private String productId;

	// 商品名（方法名沿用调用方的拼写 Produce）
	private String produceName;

	private String originalPrice;

	private String salePrice;

	private String coverUrl;

	private boolean freeBook;

	// 库存数量
	private int stockQuantity;

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProduceName() {
		return produceName;
	}

	public void setProduceName(String produceName) {
		this.produceName = produceName;
	}

	public String getOriginalPrice() {
		return originalPrice;
	}

	public void setOriginalPrice(String originalPrice) {
		this.originalPrice = originalPrice;
	}

	public String getSalePrice() {
		return salePrice;
	}

	public void setSalePrice(String salePrice) {
		this.salePrice = salePrice;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	/**
	 * freeBook defaults to false, so an entry whose flag was never set reads as not free.
	 */
	public boolean isFreeBook() {
		return freeBook;
	}

	public void setFreeBook(boolean freeBook) {
		this.freeBook = freeBook;
	}

	/**
	 * 0 is also the value before the parser sets it, so on its own it does not tell an
	 * out-of-stock item from an unset one.
	 */
	public int getStockQuantity() {
		return stockQuantity;
	}

	public void setStockQuantity(int stockQuantity) {
		this.stockQuantity = stockQuantity;
	}
}
