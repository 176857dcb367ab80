package pl.com.norveno.android.libs.security.utils;

import java.nio.charset.Charset;

/**
 * Converts a string to its UTF-8 bytes.
 */
public class StringByteConverter {

    private static final Charset CHARSET = Charset.forName("UTF-8");

    public static byte[] toBytes(String value) {
        return value.getBytes(CHARSET);
    }
}
