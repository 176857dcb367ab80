/*
 * Checks binary-unit formatting: values below 1024 print as whole bytes, and larger values are
 * divided by powers of 1024 with one decimal, so 1536 / 1024 gives "1.5 kB" and 2L << 30 (two GiB)
 * gives "2.0 GB".
 */
package pl.com.norveno.android.libs.commons.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SizePresenterTest {
    @Test
    public void printsBinaryUnits() {
        assertEquals("1023 B", SizePresenter.humanReadableByteCount(1023, true));
        assertEquals("1.0 kB", SizePresenter.humanReadableByteCount(1024, true));
        assertEquals("1.5 kB", SizePresenter.humanReadableByteCount(1536, true));
        assertEquals("1.0 MB", SizePresenter.humanReadableByteCount(1024 * 1024, true));
        assertEquals("2.0 GB", SizePresenter.humanReadableByteCount(2L << 30, true));
    }
}
