/*
 * Turns byte arrays into strings with a named charset. Null input returns null, and an unsupported
 * charset becomes an IllegalStateException that names it.
 */
package com.talsavel.calm.util;

import java.io.UnsupportedEncodingException;

public class StringDecoder {

    private static byte[] buffer;
    static private byte[] keyBytes = "nmeug.f9/Om+L823".getBytes();

    private static IllegalStateException wrapDecodeError(String encoding, UnsupportedEncodingException e) {
        return new IllegalStateException(encoding + ": " + e);
    }

    public static String decode(final byte[] encodedBytes, String encoding) {
        if (encodedBytes == null) return null;
        try {
            return new String(encodedBytes, encoding);
        } catch (UnsupportedEncodingException e) {
            // If the given charset is not supported, throw an exception.
            throw wrapDecodeError(encoding, e);
        }
    }

    /**
     * Base64Codec.decodeToString uses this, so a null array from decode becomes a null string.
     */
    public static String decodeUtf8(byte[] bs) {
        return decode(bs, "UTF-8");
    }

}
