/*
 * Pairs an extracted file's full path with whether container.xml marked it encrypted.
 */
package com.dangdang.ReaderHD.epubreader.bookinfo;

public class Resource {
    public String mDir;

    public boolean mIsEncrypted;


    public Resource(String dir, boolean isEncrtyped) {
        mDir = dir;
        mIsEncrypted = isEncrtyped;
    }
}
