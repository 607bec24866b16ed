/*
 * One spine chapter: its extracted file path plus cached page counts for the chapter itself, the
 * pages before it and the whole book, all 0 until set.
 */
package com.dangdang.ReaderHD.epubreader.bookinfo;

public class ChapterSpine {

    public String mPath;

    public int mPageNumberCurrentChapter;

    public int mPageNumberBeforeThisChapter;

    public int mPageNumberTotalBook;

    public ChapterSpine(String path) {
        mPath = path;

    }

    @Override
    public String toString() {
        return "ChapterSpine [path=" + mPath + ", \npageNumberCurrentChapter=" + mPageNumberCurrentChapter + ", \npageNumberBeforeThisChapter="
                + mPageNumberBeforeThisChapter + ", \npageNumberTotalBook=" + mPageNumberTotalBook + "]";
    }

    /**
     * Produces the element format read back by unserializeChaptersPageCount, for example
     * {"pnc":12,"pnb":30,"pnt":200}.
     */
    public String toJsonString() {
        return "{\"pnc\":" + mPageNumberCurrentChapter + ",\"pnb\":" + mPageNumberBeforeThisChapter + ",\"pnt\":" + mPageNumberTotalBook + "}";
    }

}
