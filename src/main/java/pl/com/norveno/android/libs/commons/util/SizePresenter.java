package pl.com.norveno.android.libs.commons.util;

import java.util.Locale;

public class SizePresenter {

    private final static int UNIT = 1024;

    /**
     * Values below UNIT print as plain bytes. Otherwise exp picks the prefix from "kMGTPE", e.g.
     * 1023 prints "1023 B" and 2048 prints "2.0 kB" (2048 / 1024). The default locale may change
     * the decimal separator.
     */
    public static String humanReadableByteCount(long bytes, boolean isEnglishLocale) {
        String format = "%.1f %sB";
        if (bytes < UNIT) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(UNIT));
        String pre = "kMGTPE".charAt(exp - 1) + "";
        Locale locale = isEnglishLocale ? Locale.ENGLISH : Locale.getDefault();
        double value = bytes / Math.pow(UNIT, exp);
        return String.format(locale, format, value, pre);
    }

    public static String humanReadableByteCount(long bytes) {
        return humanReadableByteCount(bytes, false);
    }


}
