/*
 * Holds the in-memory state of one shelf book. This covers display metadata, a decoded cover
 * Bitmap, the book's JSON object, and download status with its progress. There is no behaviour
 * beyond getters and setters; callers set and read every value.
 */
package com.dangdang.ReaderHD.domain;

import android.graphics.Bitmap;

import com.dangdang.ReaderHD.network.download.DownloadManager;

import org.json.JSONObject;

public class ShelfBook {
    private String mTitle;
    private String mAuthor;
    private String mPublishDate;
    private String mBookId;
    private String mBookDir;
    private int mBookTypeId;
    /**
     * Flag kept as text with the string default "false" rather than a boolean, so comparisons need
     * string equality.
     */
    private String mIsBook = "false";
    /**
     * Progress is a String here, while ShelfBookStore keeps read progress as a float.
     */
    private String mReadProgress;
    /**
     * Sort key held as a long, separate from the text mLastReadDate; the two are not kept in step
     * by this class.
     */
    private long mDateSort;
    private String mLastReadDate;
    /**
     * Holds the decoded cover image itself, so each instance keeps its bitmap in memory for as
     * long as the instance is referenced.
     */
    private Bitmap mCover;
    /**
     * Also a text flag, starting as "false".
     */
    private String mIsDLCover = "false";
    private String mCoverUrl;
    private JSONObject mJSONObject;
    /**
     * Starts as UNSTART, so a new instance reports no download until a caller sets another
     * DownloadManager.Status.
     */
    private DownloadManager.Status mStatus = DownloadManager.Status.UNSTART;
    /**
     * Download progress value; it is 0 until set, and the setter enforces no range.
     */
    private float mDownProgress;
    private int mBookFinish;


    public String getmTitle() {
        return mTitle;
    }

    public void setmTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getmAuthor() {
        return mAuthor;
    }

    public void setmAuthor(String mAuthor) {
        this.mAuthor = mAuthor;
    }

    public String getmPublishDate() {
        return mPublishDate;
    }

    public void setmPublishDate(String mPublishDate) {
        this.mPublishDate = mPublishDate;
    }

    public String getmBookId() {
        return mBookId;
    }

    public void setmBookId(String mBookId) {
        this.mBookId = mBookId;
    }

    public String getmBookDir() {
        return mBookDir;
    }


    public void setmBookDir(String mBookDir) {
        this.mBookDir = mBookDir;
    }

    public int getmBookTypeId() {
        return mBookTypeId;
    }

    public void setmBookTypeId(int mBookTypeId) {
        this.mBookTypeId = mBookTypeId;
    }

    public String getmIsBook() {
        return mIsBook;
    }

    public void setmIsBook(String mIsBook) {
        this.mIsBook = mIsBook;
    }

    public String getmReadProgress() {
        return mReadProgress;
    }

    public void setmReadProgress(String mReadProgress) {
        this.mReadProgress = mReadProgress;
    }

    public long getmDateSort() {
        return mDateSort;
    }

    public void setmDateSort(long mDateSort) {
        this.mDateSort = mDateSort;
    }

    public String getmLastReadDate() {
        return mLastReadDate;
    }

    public void setmLastReadDate(String mLastReadDate) {
        this.mLastReadDate = mLastReadDate;
    }

    public Bitmap getmCover() {
        return mCover;
    }

    public void setmCover(Bitmap mCover) {
        this.mCover = mCover;
    }

    public String getmIsDLCover() {
        return mIsDLCover;
    }

    public void setmIsDLCover(String mIsDLCover) {
        this.mIsDLCover = mIsDLCover;
    }

    public String getmCoverUrl() {
        return mCoverUrl;
    }

    public void setmCoverUrl(String mCoverUrl) {
        this.mCoverUrl = mCoverUrl;
    }

    public JSONObject getmJSONObject() {
        return mJSONObject;
    }

    public void setmJSONObject(JSONObject mJSONObject) {
        this.mJSONObject = mJSONObject;
    }

    public DownloadManager.Status getmStatus() {
        return mStatus;
    }

    public void setmStatus(DownloadManager.Status mStatus) {
        this.mStatus = mStatus;
    }

    public int getmBookFinish() {
        return mBookFinish;
    }

    public void setmBookFinish(int mBookFinish) {
        this.mBookFinish = mBookFinish;
    }

    public float getmDownProgress() {
        return mDownProgress;
    }

    public void setmDownProgress(float mDownProgress) {
        this.mDownProgress = mDownProgress;
    }
}
