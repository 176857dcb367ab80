package pl.com.norveno.android.libs.security.utils;

/**
 * Converts bytes to a hex string and back.
 */
public class HexStringByteConverter {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static String fromBytes(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            result.append(DIGITS[(b >> 4) & 0x0f]).append(DIGITS[b & 0x0f]);
        }
        return result.toString();
    }

    /**
     * Accepts upper and lower case digits; an odd length or a non-hex character throws
     * IllegalArgumentException.
     */
    public static byte[] toBytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd length of hex string");
        }
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex string");
            }
            result[i] = (byte) ((high << 4) | low);
        }
        return result;
    }
}
