/*
 * Round-trips a project's EPSG code through a file and checks how reading and writing fail. The
 * file holds the code as bare decimal digits. A missing file and an unwritable path both raise
 * IllegalStateException, while text that is not a plain integer raises NumberFormatException.
 */
package pl.com.norveno.android.libs.commons.epsg;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EPSGProjectHelperTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesAndReadsProjectEpsg() throws Exception {
        File prj = new File(tmp.getRoot(), EPSGProjectHelper.PROJECT_CRS_FILE);
        EPSGProjectHelper.writeProjectEpsg(4326, prj);
        // A second write replaces the first value rather than appending, so the file holds exactly
        // "2180".
        EPSGProjectHelper.writeProjectEpsg(2180, prj);
        assertEquals("2180", new String(Files.readAllBytes(prj.toPath())));
        assertEquals(2180, EPSGProjectHelper.readProjectEpsg(prj));

        try {
            EPSGProjectHelper.readProjectEpsg(new File(tmp.getRoot(), "missing"));
            throw new AssertionError("a missing file must fail");
        } catch (IllegalStateException expected) {
        }
        // A prefixed code such as "EPSG:2180" is not accepted; only the bare number parses.
        Files.write(prj.toPath(), "EPSG:2180".getBytes());
        try {
            EPSGProjectHelper.readProjectEpsg(prj);
            throw new AssertionError("a non-numeric code must fail");
        } catch (NumberFormatException expected) {
        }
        try {
            // The parent folders do not exist, and the write does not create them.
            EPSGProjectHelper.writeProjectEpsg(2180, new File(tmp.getRoot(), "no/dir/prj"));
            throw new AssertionError("an unwritable path must fail");
        } catch (IllegalStateException expected) {
        }
    }
}
