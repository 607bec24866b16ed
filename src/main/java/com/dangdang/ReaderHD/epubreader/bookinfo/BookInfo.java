/*
 * Holds everything parsed from one opened book: spine chapters in reading order, table-of-contents
 * entries, container.xml resources keyed by lower-cased path, the .epub path, last-read position,
 * version, and whether cached page counts were restored. BookInfoHandler fills it during
 * construction, and fields it could not read stay null or 0.
 */
package com.dangdang.ReaderHD.epubreader.bookinfo;

import java.util.ArrayList;
import java.util.HashMap;

public class BookInfo {

    // 解密后图片名
    private ArrayList<String> mDecryptImages;
    private ArrayList<NavigationPoint> mNavigations;
    /**
     * The key is the lower-cased absolute extracted path, so lookups must lower-case too.
     */
    private HashMap<String, Resource> mResources;
    /**
     * Kept in spine reading order; indexes line up with the entries of the ".cache" page-count
     * array.
     */
    private ArrayList<ChapterSpine> mChapters;
    private String bookDir;// 整本书EPUB的路径（不是解压后EPUB所在路径）


    /**
     * Null, with progress 0, when no saved position could be read.
     */
    public String lastReadChapter = null;
    public float lastReadProgress = 0;

    /**
     * Stays 0 when no version could be read.
     */
    private float epubversion = 0f;// epub 版本

    public void setDecryptImages(ArrayList<String> decryptImages) {
        this.mDecryptImages = decryptImages;
    }

    public ArrayList<String> getDecryptImages() {
        return mDecryptImages;
    }

    public ArrayList<NavigationPoint> getNavigations() {
        return mNavigations;
    }

    public void setNavigations(ArrayList<NavigationPoint> navs) {
        this.mNavigations = navs;
    }

    public HashMap<String, Resource> getResources() {
        return mResources;
    }

    public void setResources(HashMap<String, Resource> resources) {
        this.mResources = resources;
    }

    public ArrayList<ChapterSpine> getChapters() {
        return mChapters;
    }

    public void setChapters(ArrayList<ChapterSpine> chapters) {
        this.mChapters = chapters;
    }

    public String getBookDir() {
        return bookDir;
    }

    public void setBookDir(String bookDir) {
        this.bookDir = bookDir;
    }

    /**
     * True only when the restored cache's last chapter has a total page count above 0.
     */
    private boolean cachedPageCount = false;

    public boolean isCachedPageCount() {
        return cachedPageCount;
    }

    public void setCachedPageCount(boolean cachedPageCount) {
        this.cachedPageCount = cachedPageCount;
    }

    public void setEpubVersion(float version) {
        this.epubversion = version;
    }

    public float getEpubVersion() {
        return epubversion;
    }


}
