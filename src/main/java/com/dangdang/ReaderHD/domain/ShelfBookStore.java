/*
 * Defines the bookstore table that records a user's shelf books, and a bean that mirrors one row.
 * The constants name each column, and createTableSql assembles the CREATE TABLE statement from
 * them. The full constructor takes one argument per column after _id, in the order the columns are
 * declared. Getters and setters only copy values, and no database access happens here.
 */
package com.dangdang.ReaderHD.domain;

public class ShelfBookStore {

    public static final String TABLE_NAME = "bookstore";

    // ----------用户阅读记录----------
    public static final String ID = "_id";
    public static final String USER_ID = "user_id";
    public static final String BOOK_ID = "book_id";
    public static final String BOOK_SIZE = "book_size";
    public static final String READ_PROGRESS = "read_progress";
    public static final String BOOK_DOWN_TYPE = "book_down_type";
    public static final String BOOK_DIR = "book_dir";
    public static final String BOOK_COVER_URL = "cover_url";
    public static final String DOWNLOAD_TIME = "download_time";
    public static final String LAST_READ_TIME = "last_read_time";
    public static final String LAST_CLICK_TIME = "last_click_time";
    // 存储这本书的其他信息，json格式
    public static final String BOOK_JSON = "book_json";
    // ----------end----------

    // ----------增加需要排序字段----------
    public static final String BOOK_AUTHOR = "book_author";
    /**
     * The pinyin variants sit beside the author and book name columns as separate text columns;
     * nothing here derives them from the originals, so callers supply both.
     */
    public static final String BOOK_AUTHOR_PINYIN = "book_author_pinyin";
    public static final String BOOK_NAME = "book_name";
    public static final String BOOK_NAME_PINYIN = "book_name_pinyin";
    public static final String BOOK_TYPE_ID = "book_type_id";
    public static final String BOOK_FINISH = "book_finish";
    public static final String BOOK_PUBLISH_DATE = "publish_date";
    // ----------end----------

    /**
     * @return 创建bookstore表的sql
     */
    public static String createTableSql() {
        // book_id is unique and not null, so inserting a second row with the same id fails unless
        // the insert names a conflict clause. _id autoincrements and has no field in this class.
        // SQLite gives the declared type long numeric affinity and float real affinity. Every
        // numeric column defaults to 0 except last_click_time, whose default is a large fixed
        // constant instead.
        return "create table " + TABLE_NAME + " ("
                + ID +" integer primary key autoincrement, "
                + BOOK_ID + "  text unique not null, "
                + BOOK_TYPE_ID + " integer default 0, "
                + USER_ID + " text, "
                + BOOK_SIZE + " long default 0, "
                + READ_PROGRESS + " float default 0, "
                + BOOK_DOWN_TYPE + " integer default 0, "
                + BOOK_FINISH + " integer default 0, "
                + BOOK_DIR + " text, "
                + BOOK_COVER_URL + " text, "
                + BOOK_AUTHOR + " text, "
                + BOOK_AUTHOR_PINYIN + " text, "
                + BOOK_NAME + " text, "
                + BOOK_NAME_PINYIN + " text, "
                + BOOK_PUBLISH_DATE + " text, "
                + BOOK_JSON + " text, "
                + DOWNLOAD_TIME + " long default 0, "
                + LAST_READ_TIME + " long default 0, "
                + LAST_CLICK_TIME + " long default 2524579200000"
                +");";
    }

    /**
     * Leaves strings null and numbers 0; these in-object defaults differ from the column defaults,
     * so mLastClickTime is 0 here rather than the table's default.
     */
    public ShelfBookStore() {}

    /**
     * Parameters follow the column order of createTableSql from book_id through last_click_time,
     * not the field order below. Several neighbouring parameters share a type (String or long), so
     * swapping two of them still compiles and stores the wrong values.
     */
    public ShelfBookStore(String bookId, int bookTypeid, String userId, long bookSize, float readProgress, int bookDownType, int bookFinish, String bookDir, String coverUrl, String bookAuthor, String bookAuthorPinyin, String bookName, String bookNamePinyin, String bookPublishDate, String bookJson, long downLoadTime, long lastReadTime, long lastClickTime) {
        this.mBookId = bookId;
        this.mBookTypeId = bookTypeid;
        this.mUserId = userId;
        this.mBookSize = bookSize;
        this.mReadProgress = readProgress;
        this.mBookDownType = bookDownType;
        this.mBookFinish = bookFinish;
        this.mBookDir = bookDir;
        this.mCoverUrl = coverUrl;
        this.mAuthor = bookAuthor;
        this.mAuthorPinyin = bookAuthorPinyin;
        this.mBookName = bookName;
        this.mBookNamePinyin = bookNamePinyin;
        this.mPublishDate = bookPublishDate;
        this.mBookJson = bookJson;
        this.mDownLoadTime = downLoadTime;
        this.mLastReadTime = lastReadTime;
        this.mLastClickTime = lastClickTime;
    }

    /**
     * Field names differ from the column constants (mAuthor for book_author, mBookName for
     * book_name), and mReadProgress is a float here while ShelfBook keeps progress as a String.
     */
    private String mUserId;
    private String mBookId;
    /**
     * A long that matches the book_size column's long type, and it defaults to 0 in both the table
     * and the object.
     */
    private long mBookSize;
    private float mReadProgress;
    private int mBookDownType;
    private int mBookFinish;
    private String mBookDir;
    private String mBookJson;
    private long mLastReadTime;
    private long mDownLoadTime;

    private int mBookTypeId;
    private String mPublishDate;
    private String mBookName;
    private String mAuthor;
    private String mAuthorPinyin;
    private String mBookNamePinyin;
    private String mCoverUrl;
    private long mLastClickTime;

    public String getmUserId() {
        return mUserId;
    }

    public void setmUserId(String mUserId) {
        this.mUserId = mUserId;
    }

    public String getmBookId() {
        return mBookId;
    }

    public void setmBookId(String mBookId) {
        this.mBookId = mBookId;
    }

    public long getmBookSize() {
        return mBookSize;
    }

    public void setmBookSize(long mBookSize) {
        this.mBookSize = mBookSize;
    }

    public float getmReadProgress() {
        return mReadProgress;
    }

    public void setmReadProgress(float mReadProgress) {
        this.mReadProgress = mReadProgress;
    }

    public int getmBookDownType() {
        return mBookDownType;
    }

    public void setmBookDownType(int mBookDownType) {
        this.mBookDownType = mBookDownType;
    }

    public int getmBookFinish() {
        return mBookFinish;
    }

    public void setmBookFinish(int mBookFinish) {
        this.mBookFinish = mBookFinish;
    }

    public String getmBookDir() {
        return mBookDir;
    }

    public void setmBookDir(String mBookDir) {
        this.mBookDir = mBookDir;
    }

    public String getmBookJson() {
        return mBookJson;
    }

    public void setmBookJson(String mBookJson) {
        this.mBookJson = mBookJson;
    }

    public long getmLastReadTime() {
        return mLastReadTime;
    }

    public void setmLastReadTime(long mLastReadTime) {
        this.mLastReadTime = mLastReadTime;
    }

    public long getmDownLoadTime() {
        return mDownLoadTime;
    }

    public void setmDownLoadTime(long mDownLoadTime) {
        this.mDownLoadTime = mDownLoadTime;
    }

    public int getmBookTypeId() {
        return mBookTypeId;
    }

    public void setmBookTypeId(int mBookTypeId) {
        this.mBookTypeId = mBookTypeId;
    }

    public String getmPublishDate() {
        return mPublishDate;
    }

    public void setmPublishDate(String mPublishDate) {
        this.mPublishDate = mPublishDate;
    }

    public String getmBookName() {
        return mBookName;
    }

    public void setmBookName(String mBookName) {
        this.mBookName = mBookName;
    }

    public String getmCoverUrl() {
        return mCoverUrl;
    }

    public void setmCoverUrl(String mCoverUrl) {
        this.mCoverUrl = mCoverUrl;
    }

    public String getmAuthor() {
        return mAuthor;
    }

    public void setmAuthor(String mAuthor) {
        this.mAuthor = mAuthor;
    }

    public String getmAuthorPinyin() {
        return mAuthorPinyin;
    }

    public void setmAuthorPinyin(String mAuthorPinyin) {
        this.mAuthorPinyin = mAuthorPinyin;
    }

    public String getmBookNamePinyin() {
        return mBookNamePinyin;
    }

    public void setmBookNamePinyin(String mBookNamePinyin) {
        this.mBookNamePinyin = mBookNamePinyin;
    }

    public long getmLastClickTime() {
        return mLastClickTime;
    }

    public void setmLastClickTime(long mLastClickTime) {
        this.mLastClickTime = mLastClickTime;
    }
}
