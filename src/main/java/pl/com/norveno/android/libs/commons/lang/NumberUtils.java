/*
 * Null-tolerant equality checks for boxed Float and Integer values, plus lenient parsing of a
 * string into a Double that yields null instead of throwing.
 */
package pl.com.norveno.android.libs.commons.lang;

public final class NumberUtils {

    public static boolean equals(Float firstValue, Float secondValue) {
        // Reference identity covers two nulls and the same instance, so both give true before any
        // unboxing.
        if (firstValue == secondValue) {
            return true;
        }

        if ((firstValue == null) || (secondValue == null)) {
            return false;
        }

        // Float.equals compares bit patterns, so NaN equals NaN while 0.0f and -0.0f differ.
        return firstValue.equals(secondValue);
    }

    public static boolean equals(Integer firstValue, Integer secondValue) {
        if (firstValue == secondValue) {
            return true;
        }

        if ((firstValue == null) || (secondValue == null)) {
            return false;
        }

        return firstValue.equals(secondValue);
    }

    public static boolean isDoubleNumber(String value) {
        return parseDouble(value) != null;
    }

    public static Double parseDouble(String value) {
        if (StringUtils.isNullOrEmpty(value)) {
            return null;
        }
        try {
            // Input such as "abc" throws NumberFormatException, which is turned into null below.
            return Double.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

}
