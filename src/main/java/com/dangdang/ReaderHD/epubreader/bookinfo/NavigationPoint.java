/*
 * One table-of-contents entry: its label, the full target path with anchor, and the NCX-relative
 * href without anchor. mIsCatalog starts true and is cleared for repeated pages.
 */
package com.dangdang.ReaderHD.epubreader.bookinfo;

public class NavigationPoint {

    public String mLabel;
    public String mSrc;

    /**
     * 为了目录跳转的方便这里添加一个短的src
     */
    public String mShortSrc;
    public boolean mIsCatalog;

    public NavigationPoint(String label, String src, String shortsrc) {
        mLabel = label;
        mSrc = src;
        mShortSrc = shortsrc;
        mIsCatalog = true;
    }

    @Override
    public String toString() {
        return "NavigationPoint [label=" + mLabel + ", src=" + mSrc + "]";
    }
}
