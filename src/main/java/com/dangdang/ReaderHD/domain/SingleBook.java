/*
 * Carries the details of one book: title, author and publisher text, prices, full and trial
 * edition sizes, review figures and the raw JSON it came from. The fields are public and also have
 * getters and setters. Four text getters (author, publishDate, bookName, publisher) never return
 * null or empty: they replace such a value with a single space and store it back. The other
 * getters return their field as it is.
 */
package com.dangdang.ReaderHD.domain;

import android.text.TextUtils;

/**
 * 图书实体类
 */
public class SingleBook {

    // 作者名
    public String author = " ";

    // 出版时间
    public String publishDate = " ";

    // 书名
    public String bookName = " ";

    // 图书分类
    public String category;

    // 图书价格
    public String price;

    // 图书封面路径
    public String cover;

    // 是否阅读过图书
    public String isReadBook;

    // 套系图书
    public String categories;

    // 出版者
    public String publisher = " ";

    // 免费图书
    public boolean freeBook;

    // 以下几个字段用于在线阅读字段
    // 产品id
    public String productId;

    // 是否为全本
    public String isFullbook;

    // 全本大小
    public int fullEpubSize;

    // 试读版大小
    public int freeEpubSize;

    // 在线阅读描述
    public String desc;

    /**
     * Price field with no special handling; getIosPrice and setIosPrice read and write it
     * unchanged.
     */
    public String iosPrice;

    // 纸质图书价格
    public String paperBookPrice;

    // 评论得分
    public int score;

    // 原始json
    public String jsonStr;

    // 评论个数
    public int totalReview;

    /**
     * @return 试读版大小
     */
    public int getFreeEpubSize() {
        // Size of the trial edition; it is 0 until set, and setFreeEpubSize accepts any int,
        // negatives included.
        return freeEpubSize;
    }

    /**
     * @param freeEpubSize
     *            试读版大小
     */
    public void setFreeEpubSize(int freeEpubSize) {
        this.freeEpubSize = freeEpubSize;
    }

    public String getIsFullbook() {
        return isFullbook;
    }

    public void setIsFullbook(String IsFullbook) {
        this.isFullbook = IsFullbook;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productid) {
        this.productId = productid;
    }

    public String getPaperBookPrice() {
        return paperBookPrice;
    }

    public void setPaperBookPrice(String paperBookPrice) {
        this.paperBookPrice = paperBookPrice;
    }

    /**
     * @return 作者
     */
    public String getAuthor() {
        // TextUtils.isEmpty is true for null and for "", so after setAuthor(null) this returns " "
        // and also leaves the field as " "; a single space is not empty, so it passes through.
        // Code that reads the public field directly can still see null.
        if (TextUtils.isEmpty(author)) {
            author = " ";
        }
        return author;
    }

    /**
     * @param author
     *            作者
     */
    public void setAuthor(String author) {

        // Stores the value as given, null included; the fallback to a space happens only on the
        // next getAuthor call.
        this.author = author;
    }

    /**
     * @return 图书封面URL
     */
    public String getCover() {
        return cover;
    }

    /**
     * @param cover
     *            图书封面URL
     */
    public void setCover(String cover) {
        this.cover = cover;
    }

    /**
     * @return 图书分类
     */
    public String getCategory() {
        return category;
    }

    /**
     * @param category
     *            图书分类
     */
    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * @return 图书价格
     */
    public String getPrice() {
        return price;
    }

    /**
     * @param price
     *            图书价格
     */
    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * @return 是否阅读过图书
     */
    public String getIsReadBook() {
        return isReadBook;
    }

    /**
     * @param isReadBook
     *            是否阅读过图书
     */
    public void setIsReadBook(String isReadBook) {
        this.isReadBook = isReadBook;
    }

    /**
     * @return 图书IOS价格
     */
    public String getIosPrice() {
        return iosPrice;
    }

    /**
     * @param iosPrice
     *            设置图书IOS价格
     */
    public void setIosPrice(String iosPrice) {
        this.iosPrice = iosPrice;
    }

    /**
     * @return 套系图书
     */
    public String getCategories() {
        return categories;
    }

    public void setCategories(String categories) {
        this.categories = categories;
    }

    /**
     * @return 全本大小
     */
    public int getFullEpubSize() {
        // Sizes are ints, so values above Integer.MAX_VALUE cannot be held; 0 until set.
        return fullEpubSize;
    }

    /**
     * @param FullEpubSize
     *            全本大小
     */
    public void setFullEpubSize(int FullEpubSize) {
        this.fullEpubSize = FullEpubSize;
    }

    /**
     * @return 出版日期
     */
    public String getPublishDate() {
        // Same fallback as getAuthor: null or "" becomes " " and is written back to publishDate.
        if (TextUtils.isEmpty(publishDate)) {
            publishDate = " ";
        }
        return publishDate;
    }

    public void setPublishDate(String publishDate) {
        this.publishDate = publishDate;
    }

    /**
     * @return 图书名
     */
    public String getBookName() {
        // Same fallback for the title, so a missing name returns a single space rather than null.
        if (TextUtils.isEmpty(bookName)) {
            bookName = " ";
        }
        return bookName;
    }

    /**
     * @param bookName
     *            图书名
     */
    public void setBookName(String bookName) {

        this.bookName = bookName;
    }

    /**
     * @return 出版商
     */
    public String getPublisher() {
        // Same fallback for publisher, which also starts as " " by default.
        if (TextUtils.isEmpty(publisher)) {
            publisher = " ";
        }
        return publisher;
    }

    /**
     * @param publisher
     *            出版商
     */
    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    /**
     * Plain boolean, false by default, unlike isReadBook and isFullbook, which are kept as
     * strings.
     */
    public boolean isFreeBook() {
        return freeBook;
    }

    public void setFreeBook(boolean freeBook) {
        this.freeBook = freeBook;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * @return 评分
     */
    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getTotalReview() {
        return totalReview;
    }

    public void setTotalReview(int totalReview) {
        this.totalReview = totalReview;
    }

    public String getJsonStr() {
        // Returns the raw JSON text given to setJsonStr; it is not parsed or checked here.
        return jsonStr;
    }

    public void setJsonStr(String jsonStr) {
        this.jsonStr = jsonStr;
    }

}
