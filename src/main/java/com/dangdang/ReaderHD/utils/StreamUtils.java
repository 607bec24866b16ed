/*
 * Static stream and string helpers: read a whole stream into bytes, close quietly, parse an int,
 * and split text on a delimiter. Failures are printed and turned into null, 0 or an empty result
 * instead of being thrown.
 */
package com.dangdang.ReaderHD.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class StreamUtils {
    public static byte[] getBytesFromStream(InputStream is) {
        return getBytesFromStream(is, 2048);
    }

    /**
     * Reads chunks of up to length bytes until read returns -1. Returns null for a null stream or
     * any read error. The input stream is always closed, so the caller cannot use it afterwards.
     */
    public static byte[] getBytesFromStream(final InputStream is, final int length) {
        
        if (is == null) {
            return null;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] data = new byte[length];
        int count = -1;
        try {
            while ((count = is.read(data)) > -1) {
                baos.write(data, 0, count);
            }
            return baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            closeStream(is);
            closeStream(baos);
        }
    }

    public static void closeStream(final Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Trims the text before parsing. Null or non-numeric input gives 0, so " 42 " gives 42 and
     * "4x" gives 0, which cannot be told apart from a real "0".
     */
    public static int stringToInt(final String text) {
        if (text == null)
            return 0;

        String s = text.trim();

        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            return 0;
        }
    }

    /**
     * Pieces are trimmed and blank ones are dropped. For example, "a, ,b,,c" with ',' gives
     * ["a","b","c"], and null gives an empty array.
     */
    public static String[] convertStringToArray(final String textArray, final char delim) {

        if (textArray == null)
            return new String[0];

        ArrayList<String> list = new ArrayList<String>();

        int length = textArray.length();

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < length; i++) {

            char ch = textArray.charAt(i);
        
            if (delim == ch) {

                String text = sb.toString();

                text = text.trim();

                if (text.length() > 0)
                    list.add(text);

                sb.delete(0, sb.length());

            } else {
                sb.append(ch);
            }
        }

        // The loop only saves a piece when it meets a delimiter, so the text after the last
        // delimiter is added here.
        String text = sb.toString();

        text = text.trim();

        if (text.length() > 0)
            list.add(text);

        String[] array = new String[list.size()];
        list.toArray(array);

        return array;
    }
}
