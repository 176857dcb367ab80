/*
 * Formats floats with exactly two decimals and a point separator regardless of device locale, so
 * 3.456f becomes "3.46".
 */
package pl.com.jaldetra.dendroskop;

import java.text.DecimalFormatSymbols;

/**
 * Class to provide default format for float values.
 */
public class DecimalFormat {
    private static java.text.DecimalFormat df;
    static {
        DecimalFormatSymbols dfSymbols = new DecimalFormatSymbols();
        dfSymbols.setDecimalSeparator('.');
        dfSymbols.setGroupingSeparator(' ');
        df = new java.text.DecimalFormat("0.00", dfSymbols);
    }

    public static String format(float value) {
        return df.format(value);
    }
}
