/*
 * Reads a file fully into memory and, when decryption applies, decrypts it with the given key
 * through Aes. Overloads without a key never decrypt, load(Resource, key) follows the resource's
 * encrypted flag, and load(String, key) always decrypts. Setting mEncrypted to false turns
 * decryption off for every overload. An unreadable file yields null, and a failed decryption
 * returns the raw bytes.
 */
package com.dangdang.ReaderHD.epubreader.bookinfo;

import com.dangdang.ReaderHD.drm.Aes;
import com.dangdang.ReaderHD.log.LogM;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ResourceLoader implements IResourceLoader {
    /**
     * When false, every file is read raw, whatever the flag or overload.
     */
    public boolean mEncrypted = true;

    @Override
    public byte[] load(Resource res) {
        return loadResource(res.mDir, false, null);
    }

    @Override
    public byte[] load(Resource res, byte[] keyBytes) {
        return loadResource(res.mDir, res.mIsEncrypted, keyBytes);
    }

    @Override
    public byte[] load(String resourceDir) {
        return loadResource(resourceDir, false, null);
    }

    @Override
    public byte[] load(String resourceDir, byte[] keyBytes) {
        return loadResource(resourceDir, true, keyBytes);
    }

    private byte[] loadResource(String dir, boolean isEncrypted, byte[] keyBytes) {
        // Equivalent to isEncrypted && mEncrypted.
        isEncrypted = false == mEncrypted ? false : isEncrypted;
        LogM.d("loadResource().." + dir + "(" + isEncrypted + ")");
        byte[] resBytes = null;
        try {
            FileInputStream fis = new FileInputStream(dir);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];

            try {
                int br = fis.read(buf);
                while (br != -1) {
                    baos.write(buf, 0, br);
                    br = fis.read(buf);
                }
            } finally {
                fis.close();
            }

            baos.flush();
            baos.close();
            resBytes = baos.toByteArray();
        } catch (FileNotFoundException e1) {
            LogM.e("ERROR", getClass().getSimpleName() + "\t loadResource()\n" + e1.toString());
        } catch (IOException e) {
            LogM.e("ERROR", getClass().getSimpleName() + "\t loadResource()\n" + e.toString());
        }

        // Decryption is tried only on bytes actually read; if it throws, resBytes keeps the
        // undecrypted content.
        if (resBytes != null && isEncrypted) {
            Aes aes = new Aes();
            try {
                resBytes = aes.decrypt(keyBytes, resBytes);
            } catch (Exception e) {
                LogM.e("ERROR", getClass().getSimpleName() + "\t aes.decrypt()\n" + e.toString());
            }
        }

        return resBytes;
    }
}
