/*
 * Unit tests for the string and number helpers. They cover counting, simplifying, splitting and
 * joining, normalising, and null-safe comparing and parsing. Null or empty input gives a neutral
 * result such as 0, an empty list, an empty string or null instead of throwing.
 */
package pl.com.norveno.android.libs.commons.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LangUtilsTest {

    @Test
    public void countsOccurrencesAndGuardsEmptyInput() {
        // Null text, an empty pattern or a null pattern all count as zero matches.
        assertEquals(0, StringUtils.countOccurrences(null, "a"));
        assertEquals(0, StringUtils.countOccurrences("abc", ""));
        assertEquals(0, StringUtils.countOccurrences("", null));
        // Matches do not overlap: "aaaa" holds "aa" twice, not three times.
        assertEquals(2, StringUtils.countOccurrences("aaaa", "aa"));
        // The pattern is a regular expression: "\\." matches a literal dot, found three times
        // here.
        assertEquals(3, StringUtils.countOccurrences("a.b.c.", "\\."));
        assertEquals(2, StringUtils.countOccurrences("a,b,", ','));
        assertEquals(0, StringUtils.countOccurrences((String) null, ','));
        assertEquals(2, StringUtils.countMatches("abab", "ab"));
    }

    @Test
    public void simplifiesSplitsMergesAndNormalises() {
        // simplifyString maps Polish letters, Ł included, to plain ASCII, while
        // removeDiacriticalMarks strips only combining marks and leaves ł as it is.
        assertEquals("Lodz Zolc ZAZOLC", StringUtils.simplifyString("Łódź Żółć ZAŻÓŁĆ"));
        assertEquals("racksmorgas łodz", StringUtils.removeDiacriticalMarks("räcksmörgås łódź"));
        // The whole input is trimmed before splitting, empty items are dropped, and the items
        // themselves are not trimmed, so " b" keeps its space.
        assertEquals(Arrays.asList("a", " b"), StringUtils.splitStringByChar(" a,, b ", ','));
        assertTrue(StringUtils.splitStringByChar(null, ',').isEmpty());
        assertTrue(StringUtils.splitStringByChar("   ", ',').isEmpty());
        assertEquals("a,b", StringUtils.mergeItemsWithChar(new ArrayList<>(Arrays.asList("a", "b")), ','));
        assertEquals("", StringUtils.mergeItemsWithChar(new ArrayList<String>(), ','));
        assertEquals("", StringUtils.mergeItemsWithChar(null, ','));
        // The result is lower-cased, the run of spaces becomes one underscore, and the dot also
        // becomes an underscore.
        assertEquals("my_file_v2", StringUtils.normalizeWhitespaceAndCapitalization("My  File.v2"));
        assertEquals("x", StringUtils.trimIfNotNull(" x "));
        assertNull(StringUtils.trimIfNotNull(null));
    }

    @Test
    public void comparesStringsAndNumbersNullSafely() {
        // The boolean argument selects case-insensitive comparison.
        assertTrue(StringUtils.endsWith("Photo.JPG", ".jpg", true));
        assertFalse(StringUtils.endsWith("Photo.JPG", ".jpg", false));
        assertTrue(StringUtils.equals(null, null));
        assertFalse(StringUtils.equals("a", null));
        assertFalse(StringUtils.equals(null, "a"));
        assertTrue(StringUtils.equals("A", "a", true));
        assertFalse(StringUtils.equals("A", "a"));

        assertTrue(NumberUtils.equals((Float) null, null));
        assertFalse(NumberUtils.equals(1f, null));
        // 1000 is outside the Integer cache (-128 to 127), so the two boxes are distinct objects
        // and only a value comparison returns true.
        assertTrue(NumberUtils.equals(Integer.valueOf(1000), Integer.valueOf(1000)));
        assertFalse(NumberUtils.equals((Integer) null, 5));
        assertEquals(Double.valueOf(1.5), NumberUtils.parseDouble("1.5"));
        // A comma decimal separator and null both give null rather than an exception.
        assertNull(NumberUtils.parseDouble("1,5"));
        assertNull(NumberUtils.parseDouble(null));
        assertFalse(NumberUtils.isDoubleNumber(""));
        // Exponent notation counts as a number; the empty string does not.
        assertTrue(NumberUtils.isDoubleNumber("-2e3"));
    }
}
