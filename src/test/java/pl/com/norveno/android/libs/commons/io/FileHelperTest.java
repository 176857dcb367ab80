/*
 * Tests the file and stream helpers against real files in a temporary folder. It covers copy,
 * move, recursive copy and delete, zip validation, extension handling and stream copying,
 * including their refusals of bad input. write() and read() encode and decode with the platform
 * default charset, so contents compare as written.
 */
package pl.com.norveno.android.libs.commons.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileHelperTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creating the parent folders lets tests write nested paths such as "tree/a/b/c.txt" in one
     * call.
     */
    private File write(String path, String text) throws Exception {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    @Test
    public void copiesMovesAndDeletes() throws Exception {
        File src = write("src.txt", "hello");
        File dst = new File(tmp.getRoot(), "new/dir/dst.txt");
        // The destination's folders "new/dir" do not exist yet; copy creates them.
        FileHelper.copy(src, dst);
        assertEquals("hello", read(dst));
        // Copying shorter content over an existing file truncates it, giving "hi" rather than
        // "hillo".
        FileHelper.copy(write("short.txt", "hi"), dst);
        assertEquals("hi", read(dst));
        try {
            // A missing source is refused with IllegalArgumentException, not silently skipped.
            FileHelper.copy(new File(tmp.getRoot(), "none"), dst);
            throw new AssertionError("a missing source must be refused");
        } catch (IllegalArgumentException expected) {
        }

        // Moving a file onto its own path leaves it in place instead of deleting it.
        FileHelper.move(src, new File(src.getPath()));
        assertTrue(src.exists());
        File moved = new File(tmp.getRoot(), "moved/src.txt");
        // The target folder "moved" does not exist; move creates it and removes the source.
        FileHelper.move(src, moved);
        assertFalse(src.exists());
        assertEquals("hello", read(moved));

        write("tree/a/b/c.txt", "c");
        write("tree/d.txt", "d");
        File copy = new File(tmp.getRoot(), "copy");
        // The copy keeps the nested layout, so "a/b/c.txt" is found at the same relative path.
        FileHelper.copyDirectoryWithContent(new File(tmp.getRoot(), "tree"), copy);
        assertEquals("c", read(new File(copy, "a/b/c.txt")));
        assertEquals("d", read(new File(copy, "d.txt")));
        assertTrue(FileHelper.deleteDirectoryWithContent(new File(tmp.getRoot(), "tree")));
        assertFalse(new File(tmp.getRoot(), "tree").exists());
    }

    @Test
    public void validatesZipFiles() throws Exception {
        File zip = new File(tmp.getRoot(), "a.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("x.txt"));
            out.closeEntry();
        }
        // An archive with a single empty entry counts as valid; text content and a missing file
        // return false instead of throwing.
        assertTrue(FileHelper.isValidZipFile(zip));
        assertFalse(FileHelper.isValidZipFile(write("b.zip", "text")));
        assertFalse(FileHelper.isValidZipFile(new File(tmp.getRoot(), "none.zip")));
    }

    @Test
    public void extensionIsTakenFromTheFileNameOnly() {
        // Only the last path element is examined, so the dot in "dir.v1" is ignored and a
        // leading-dot name like ".hidden" keeps its whole name.
        assertEquals(new File("a/b"), FileHelper.getFileWithoutExtension(new File("a/b.txt")));
        assertEquals(new File("dir.v1/file"), FileHelper.getFileWithoutExtension(new File("dir.v1/file")));
        assertEquals(new File("a/.hidden"), FileHelper.getFileWithoutExtension(new File("a/.hidden")));
        assertEquals("txt", FileHelper.getExtensionOfFile(new File("a/b.txt")));
        // Only the final extension is returned: "a.tar.gz" gives "gz".
        assertEquals("gz", FileHelper.getExtensionOfFile(new File("a.tar.gz")));
        assertEquals("", FileHelper.getExtensionOfFile(new File("dir.v1/file")));
        assertEquals("", FileHelper.getExtensionOfFile(new File("a/b")));
        // A trailing dot gives an empty extension, just like no dot at all.
        assertEquals("", FileHelper.getExtensionOfFile(new File("a/b.")));
        try {
            FileHelper.getExtensionOfFile(null);
            throw new AssertionError("null must be refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void streamCopyReadsUntilEndWithAnyBuffer() throws Exception {
        // The length is odd, so it is no multiple of any power-of-two buffer size and the last
        // read is partial; the i*7 byte pattern makes lost or reordered chunks show up.
        byte[] data = new byte[200001];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamHelper.copyStream(new ByteArrayInputStream(data), out);
        assertArrayEquals(data, out.toByteArray());
        out.reset();
        // A 3-byte buffer forces tens of thousands of reads and still yields the same bytes.
        StreamHelper.copyStream(new ByteArrayInputStream(data), out, 3);
        assertArrayEquals(data, out.toByteArray());
        try {
            // A zero-size buffer could never make progress and is rejected.
            StreamHelper.copyStream(new ByteArrayInputStream(data), out, 0);
            throw new AssertionError("an empty buffer must be refused");
        } catch (IllegalArgumentException expected) {
        }
    }
}
