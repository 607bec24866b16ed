/*
 * Loads a resource file's bytes, by path or Resource, optionally decrypting with a key.
 */
package com.dangdang.ReaderHD.epubreader.bookinfo;

public interface IResourceLoader {
    public byte[] load(String resourceDir);

    public byte[] load(Resource res);

    public byte[] load(String resourceDir, byte[] keyBytes);

    public byte[] load(Resource res, byte[] keyBytes);
}
