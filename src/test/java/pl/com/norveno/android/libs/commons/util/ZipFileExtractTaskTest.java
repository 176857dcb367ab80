/*
 * Tests the zip extraction task end to end on archives built in a temporary folder. extract()
 * makes a new task for each run, sets the overwrite flag and starts it with feedback that records
 * progress percentages and the result. It then idles the main looper until the result arrives. The
 * tests check extracted content and the list of created paths, and that the archive is closed
 * afterwards. They also check refusal to overwrite, entries escaping the target, missing archives
 * and non-zip input.
 */
package pl.com.norveno.android.libs.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.com.norveno.android.libs.commons.util.ZipFileExtractTask.ExtractResult;

@RunWith(RobolectricTestRunner.class)
public class ZipFileExtractTaskTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final List<Integer> progress = new ArrayList<>();
    private ExtractResult result;

    /**
     * Arguments alternate between entry name and content; null content writes an entry with no
     * data, used for folder entries ending in "/".
     */
    private File zip(String name, String... entries) throws Exception {
        File f = new File(tmp.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                if (entries[i + 1] != null) out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return f;
    }

    private ZipFileExtractTask task;

    /**
     * The task is kept in a field so tests can inspect its created paths and state after the run;
     * the method returns null if no result came within 15 seconds.
     */
    private ExtractResult extract(File zip, File target, boolean overwrite) throws Exception {
        result = null;
        task = new ZipFileExtractTask(zip.getPath(), target.getPath());
        task.setCanOverwriteExistingFiles(overwrite);
        task.execute(new ZipFileExtractTask.ExtractFeedback() {
            @Override public void onExtractProgress(int p) { progress.add(p); }
            @Override public void onExtractFinish(ZipFileExtractTask t, ExtractResult r) { result = r; }
        });
        long end = System.currentTimeMillis() + 15000;
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result;
    }

    /** Whether this process holds f open (/proc/self/fd, on the Linux hosts here). */
    private static boolean isOpen(File f) throws Exception {
        File[] fds = new File("/proc/self/fd").listFiles();
        for (File fd : fds) {
            try {
                // Descriptor links point at resolved absolute paths, so f is canonicalised before
                // comparing.
                if (Files.readSymbolicLink(fd.toPath()).toString().equals(f.getCanonicalPath())) return true;
            } catch (java.io.IOException closedMeanwhile) {
            }
        }
        return false;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void extractsWithAndWithoutOverwrite() throws Exception {
        File target = new File(tmp.getRoot(), "out");
        // One folder entry, one file inside it and one top-level file.
        File first = zip("a.zip", "dir/", null, "dir/b.txt", "bee", "a.txt", "one");
        assertEquals(ExtractResult.SUCCESS, extract(first, target, true));
        // Created paths only, in order of creation: the target, the folder and the two files.
        assertEquals(4, task.getExtractedDirsAndFiles().size());
        assertTrue(task.getExtractedDirsAndFiles().contains(target.getAbsolutePath()));
        assertTrue(task.isFinished());
        assertEquals("one", read(new File(target, "a.txt")));
        assertEquals("bee", read(new File(target, "dir/b.txt")));
        // The last progress report is 100.
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        assertFalse("the zip must be closed after extraction", isOpen(first));

        File second = zip("b.zip", "a.txt", "two");
        // With overwriting off, the existing a.txt fails the whole run, and the earlier content
        // "one" stays intact.
        assertEquals(ExtractResult.FAILED_ON_OVERWRITE_SETTING, extract(second, target, false));
        assertEquals("one", read(new File(target, "a.txt")));
        assertEquals(ExtractResult.SUCCESS, extract(second, target, true));
        assertEquals("two", read(new File(target, "a.txt")));
        // An existing target is not listed again.
        assertEquals(1, task.getExtractedDirsAndFiles().size());
        // A task runs only once; a second execute throws IllegalStateException.
        try {
            task.execute(null);
            throw new AssertionError("second execute must throw");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void refusesEntryOutsideTargetAndMissingZip() throws Exception {
        File target = new File(tmp.getRoot(), "deep/out");
        // "../evil.txt" would resolve to deep/evil.txt, outside the target; the run fails with
        // FAILED_ON_OUTPUT and nothing is written there.
        File evil = zip("evil.zip", "../evil.txt", "x");
        assertEquals(ExtractResult.FAILED_ON_OUTPUT, extract(evil, target, true));
        assertFalse(new File(tmp.getRoot(), "deep/evil.txt").exists());

        // A missing archive gives FAILED_ON_ZIP_FILE, while an existing file that is not a zip
        // gives FAILED_ON_ZIP_EXCEPTION.
        assertEquals(ExtractResult.FAILED_ON_ZIP_FILE, extract(new File(tmp.getRoot(), "none.zip"), target, true));
        File notZip = new File(tmp.getRoot(), "text.zip");
        Files.write(notZip.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        assertEquals(ExtractResult.FAILED_ON_ZIP_EXCEPTION, extract(notZip, target, true));
    }
}
