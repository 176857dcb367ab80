/*
 * Runs the download task against an in-process HTTP server on a loopback ephemeral port. "/file"
 * serves the whole body, "/small" sends 100 bytes, and "/slow" stalls halfway until released. The
 * feedback object records each progress pair and the final result. waitFor polls while idling the
 * main looper, so results and progress that the task posts to the main thread reach the test
 * fields. The tests cover success with progress, cancelling mid-transfer, a content-length failure
 * and an unreachable server.
 */
package pl.com.norveno.android.libs.commons.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.com.norveno.android.libs.commons.util.FileDownloadTask.DownloadResult;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadTaskTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Filled with (byte) i in startServer; the same array is served by the handlers and compared
     * against the downloaded file.
     */
    private static final byte[] BODY = new byte[100000];
    private HttpServer server;
    /**
     * Holds the second half of "/slow"; stopServer also counts it down, so a blocked handler never
     * waits out its 10 seconds after a test.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    /**
     * Each entry is {transferred, total} as reported by one progress callback.
     */
    private final List<int[]> progress = new ArrayList<>();
    private DownloadResult finished;

    private final FileDownloadTask.DownloadFeedback feedback = new FileDownloadTask.DownloadFeedback() {
        @Override public void onDownloadFinish(FileDownloadTask task, DownloadResult result) { finished = result; }
        @Override public void onDownloadProgress(int transfered, int total) { progress.add(new int[] {transfered, total}); }
    };

    @Before
    public void startServer() throws Exception {
        for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) i;
        // Port 0 lets the system pick a free port, read back through getAddress() in url().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/file", ex -> {
            ex.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(BODY); }
        });
        // The test below expects this response to finish as FAILED_ON_INVALID_CONTENT_LENGTH.
        server.createContext("/small", ex -> {
            ex.sendResponseHeaders(200, 100);
            try (OutputStream out = ex.getResponseBody()) { out.write(new byte[100]); }
        });
        // Sends half, then waits until the test has cancelled.
        server.createContext("/slow", ex -> {
            ex.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(BODY, 0, BODY.length / 2);
                out.flush();
                // Ignored exceptions include the failed write once the client has cancelled and
                // closed the connection.
                release.await(10, TimeUnit.SECONDS);
                out.write(BODY, BODY.length / 2, BODY.length / 2);
            } catch (Exception ignored) {
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        release.countDown();
        // A zero delay stops the server at once instead of waiting for open exchanges.
        server.stop(0);
    }

    private URL url(String path) throws Exception {
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    /**
     * The 15-second deadline only ends the wait; on timeout the caller's assertions report the
     * failure. The last idle delivers anything posted just as the condition became true.
     */
    private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadsFileWithProgress() throws Exception {
        File out = new File(tmp.getRoot(), "file.bin");
        FileDownloadTask task = new FileDownloadTask(url("/file"), out, feedback);
        task.execute();
        waitFor(() -> finished != null);

        assertEquals(DownloadResult.SUCCESS, finished);
        assertEquals(DownloadResult.SUCCESS, task.getDownloadResult());
        assertArrayEquals(BODY, Files.readAllBytes(out.toPath()));
        assertFalse(progress.isEmpty());
        // The last progress event reports the full length both as transferred and as total.
        int[] last = progress.get(progress.size() - 1);
        assertEquals(BODY.length, last[0]);
        assertEquals(BODY.length, last[1]);
    }

    @Test
    public void cancelledDownloadReportsCancelledAndRemovesFile() throws Exception {
        File out = new File(tmp.getRoot(), "slow.bin");
        FileDownloadTask task = new FileDownloadTask(url("/slow"), out, feedback);
        try {
            // A task that has not started cannot be cancelled and throws IllegalStateException.
            task.cancel();
            throw new AssertionError("cancel before execute must throw");
        } catch (IllegalStateException expected) {
        }
        task.execute();
        // The first progress event shows the transfer is under way, so the cancel lands
        // mid-download.
        waitFor(() -> !progress.isEmpty());
        assertFalse(progress.isEmpty());
        task.cancel();
        // Releasing the server lets the handler finish, so the task's next read returns instead of
        // blocking.
        release.countDown();
        waitFor(() -> finished != null);

        assertTrue(task.isCancelled());
        assertEquals(DownloadResult.CANCELLED, finished);
        // The background copy sees the cancel at its next read and drops the partial file.
        waitFor(() -> !out.exists());
        assertFalse(out.exists());
    }

    @Test
    public void tooShortContentAndBadHostFail() throws Exception {
        FileDownloadTask small = new FileDownloadTask(url("/small"), new File(tmp.getRoot(), "s"), feedback);
        small.execute();
        waitFor(() -> finished != null);
        assertEquals(DownloadResult.FAILED_ON_INVALID_CONTENT_LENGTH, finished);

        // Reset so that waitFor waits for the second task's result and not the first.
        finished = null;
        // With the server stopped, the connection is refused and is reported as
        // FAILED_ON_OPEN_CONNECTION_WITH_INPUT_URL.
        server.stop(0);
        FileDownloadTask gone = new FileDownloadTask(url("/file"), new File(tmp.getRoot(), "g"), feedback);
        gone.execute();
        waitFor(() -> finished != null);
        assertEquals(DownloadResult.FAILED_ON_OPEN_CONNECTION_WITH_INPUT_URL, finished);
    }
}
