package pl.com.norveno.android.libs.commons.lang;

import android.text.TextUtils;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtils {

    public static final String EMPTY = "";

    public static final String NEW_LINE = System.getProperty("line.separator");

    /**
     * Lowercases with the English locale so the result does not depend on the device locale.
     */
    public static boolean endsWith(String testedString, String testedEnds, boolean ignoreCase) {
        return endsWith(testedString, testedEnds, ignoreCase, Locale.ENGLISH);
    }

    /**
     * testedString must not be null. When ignoreCase is set, testedEnds must not be null either.
     */
    public static boolean endsWith(String testedString, String testedEnds, boolean ignoreCase, Locale locale) {
        if (testedString == null) {
            throw new NullPointerException("Test string cannot be a null reference.");
        }

        if (!ignoreCase) {
            return testedString.endsWith(testedEnds);
        }

        return testedString.toLowerCase(locale).endsWith(testedEnds.toLowerCase(locale));
    }

    public static boolean equals(String firstValue, String secondValue) {
        return equals(firstValue, secondValue, false);
    }

    /**
     * Only firstValue needs a null check: a non-null first value compared with a null second falls
     * through to equals or equalsIgnoreCase, which return false.
     */
    public static boolean equals(String firstValue, String secondValue, boolean ignoreCase) {
        if (firstValue == secondValue) {
            return true;
        }

        if (firstValue == null) {
            return false;
        }

        if (ignoreCase) {
            return firstValue.equalsIgnoreCase(secondValue);
        }

        return firstValue.equals(secondValue);
    }

    public static boolean isNullOrEmpty(CharSequence value) {
        return (value == null) || (value.length() == 0);
    }

    /**
     * Returns 0 for null or empty input. Otherwise it copies the characters once and scans them.
     */
    public static int countOccurrences(String value, char c) {
        if (isNullOrEmpty(value)) {
            return 0;
        }
        int count = 0;
        int length = value.length();
        char[] buffer = new char[length];
        value.getChars(0, value.length(), buffer, 0);

        for (int i = 0; i < length; i++) {
            if (buffer[i] == c) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns 0 when text or pattern is null or empty. Otherwise pattern is compiled as a regular expression, so its metacharacters are not literal. Matches
     * do not overlap, e.g. "aa" in "aaaa" counts 2.
     */
    public static int countOccurrences(String text, String pattern) {
        if (isNullOrEmpty(text) || isNullOrEmpty(pattern)) {
            return 0;
        }
        int count = 0;
        Matcher matcher = Pattern.compile(pattern).matcher(text);
        while (matcher.find())
            count++;
        return count;
    }

    /**
     * Ł and ł must be listed because NFD does not split them into a base letter and a mark.
     * Without this map the ASCII filter in simplifyString would drop them.
     */
    private static final HashMap<Character, Character> accents = new HashMap<Character, Character>() {
        {
            // CAPITALS
            put('\u0104', 'A');
            put('\u0118', 'E');
            put('\u0106', 'C');
            put('\u0141', 'L');
            put('\u0143', 'N');
            put('\u00d3', 'O');
            put('\u015a', 'S');
            put('\u017b', 'Z');
            put('\u0179', 'Z');
            // SMALL
            put('\u0105', 'a');
            put('\u0119', 'e');
            put('\u0107', 'c');
            put('\u0142', 'l');
            put('\u0144', 'n');
            put('\u00f3', 'o');
            put('\u015b', 's');
            put('\u017c', 'z');
            put('\u017a', 'z');
        }
    };

    /**
     * Input must not be null. Mapped letters are replaced first. The rest are NFD-decomposed, then
     * every non-ASCII char is deleted, so letters with no ASCII base vanish, e.g. "Łódź" gives
     * "Lodz".
     */
    public static String simplifyString(String string) {
        char[] charArray = string.toCharArray();
        Character replacement;
        for (int i = 0; i < charArray.length; i++) {
            replacement = accents.get(charArray[i]);
            if (replacement != null) {
                charArray[i] = replacement;
            }
        }
        string = new String(charArray);
        // Splits other accented letters into a base letter plus combining marks, so the next step
        // keeps the base letter.
        string = Normalizer.normalize(string, Normalizer.Form.NFD);
        string = string.replaceAll("[^\\p{ASCII}]", "");
        return string;
    }

    /**
     * Splits string by given delimiter.
     *
     * @param line      line that needs to be splitted
     * @param separator delimiter
     * @return ArrayList of non empty tekst
     */
    public static ArrayList<String> splitStringByChar(String line, char separator) {
        // Null or blank input gives an empty list, never null.
        if (line == null) {
            return new ArrayList<>();
        }

        if (isNullOrEmpty(line.trim())) {
            return new ArrayList<>();
        }

        ArrayList<String> tokens = new ArrayList<>();
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(separator);
        // Only the whole line is trimmed. Kept tokens keep their own surrounding whitespace, and
        // blank tokens are skipped.
        splitter.setString(line.trim());

        for (String token : splitter) {
            if (!isNullOrEmpty(token.trim())) {
                tokens.add(token);
            }
        }

        return tokens;
    }

    /**
     * @param input text
     * @return trimmed string or same null or empty input.
     */
    public static String trimIfNotNull(String input) {
        return isNullOrEmpty(input) ? input : input.trim();
    }

    /**
     * Merges text items in ArrayList according to given separator character
     * @param arr Arraylist
     * @param delimiter separator
     * @return merged text
     */
    public static String mergeItemsWithChar(ArrayList<String> arr, char delimiter) {
        StringBuilder strBuilder = new StringBuilder();

        if (arr == null) {
            return EMPTY;
        }

        for(String item : arr)
        {
            strBuilder.append(item);
            strBuilder.append(delimiter);
        }
        String tmp = strBuilder.toString();
        if (!isNullOrEmpty(tmp)) {
            // Drops the delimiter appended after the last item: [a, b] with ',' builds "a,b," and
            // returns "a,b". An empty list gives "".
            return tmp.substring(0, tmp.length() - 1);
        }
        return "";
    }

    /**
     * Removes all combining diacritical marks from a string.
     * Example:
     *  räcksmörgås -> racksmorgas
     *
     * @param input input string
     * @return input without diacritical marks
     */
    public static String removeDiacriticalMarks(String input) {
        // Input must not be null. Unlike simplifyString, letters with no decomposition, such as ł,
        // are kept.
        return Normalizer.normalize(input, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /**
     * Replaces multiple whitespaces between words with single underscore
     * (also one or more dashes or dots are replaced)
     * Also make text lowercase (english lowercase - Turkish dotted i excluded)
     * @param input input text
     * @return fixed text
     */
    public static String normalizeWhitespaceAndCapitalization(String input) {

        // Input must not be null. Each run of one kind becomes a single underscore, e.g. "My
        // File.v2" gives "my_file_v2". Mixed runs are not merged: "a - b" gives "a___b".
        return input.replaceAll("\\s+|\\-+|\\.+", "_").toLowerCase(Locale.ENGLISH);

    }

    /**
     * Counts how many times substring appears in text.
     * @param text text to be searched
     * @param substring substring that is used to search
     * @return occurrence count
     */
    public static int countMatches(String text, String substring) {
        // Counts non-overlapping occurrences from the length removed: "abab" with "ab" loses 4
        // chars, and 4 / 2 = 2. substring must be non-null and non-empty.
        String textWithoutSubstring = text.replace(substring,"");
        return (text.length() - textWithoutSubstring.length()) / substring.length();
    }

}
