/*
 * Downloads one URL into a local file on a background AsyncTask and reports progress and the final
 * outcome to an optional callback. execute() creates the inner task and runs it on the thread
 * pool, and cancel() must come after it or it throws. The worker picks the HTTPS or HTTP path from
 * the URL protocol and rejects bodies declared shorter than a minimum length. It then copies the
 * stream in chunks while polling the shared cancelled flag, and maps the stage where it stopped to
 * a DownloadResult. The result is stored on the outer object and passed to the callback from
 * AsyncTask's main-thread hooks.
 */
package pl.com.norveno.android.libs.commons.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import pl.com.norveno.android.libs.commons.Cancellable;

public final class FileDownloadTask implements Cancellable {

    /**
     * Each FAILED value names the stage reached when work stopped; the worker sets the next
     * stage's value before starting it, so an exception leaves that value as the result.
     */
    public enum DownloadResult {
        SUCCESS,
        CANCELLED,
        FAILED_ON_OPEN_CONNECTION_WITH_INPUT_URL,
        FAILED_ON_INVALID_CONTENT_LENGTH,
        FAILED_ON_OPEN_OUTPUT_FILE_STREAM,
        FAILED_ON_STREAM_COPY;
    }

    /**
     * Both methods are invoked from AsyncTask's main-thread hooks; totalBytes is the server's
     * declared length and is -1 when the length is unknown.
     */
    public interface DownloadFeedback {

        void onDownloadFinish(FileDownloadTask task, DownloadResult result);

        void onDownloadProgress(int transferedBytes, int totalBytes);
    }

    private static final int BUFFER_SIZE_DEFAULT = 64000;
    private static final int CONNECT_TIMEOUT_DEFAULT = 10000;
    /**
     * Declared lengths below this fail the download; with the default, a declared 10000 bytes is
     * rejected while an unknown length (-1) passes.
     */
    private static final int MIN_CONTENT_LENGTH_DEFAULT = 16000;
    private static final int RESPONSE_CODE_OK = 200;

    /**
     * Set by cancel() and polled by copyStream between chunks and again after copying, which
     * decides between SUCCESS and CANCELLED.
     */
    private boolean cancelled = false;
    /**
     * Null until the task finishes and onDownloadFinish stores the outcome.
     */
    private DownloadResult downloadResult;
    private final DownloadFeedback downloadFeedback;
    private final URL inputUrl;
    private final File outputFile;

    /**
     * When true, the HTTPS path replaces the connection's socket factory with one from a newly
     * initialised TLS context.
     */
    private boolean sslAllowAll = false;
    private int connectTimeout = CONNECT_TIMEOUT_DEFAULT;
    /**
     * With this true, any outcome other than SUCCESS after the output file is opened deletes that
     * file.
     */
    private boolean deleteOutputFileOnFail = true;

    /**
     * Null until execute(); isExecuted, getTaskState and cancel read it to tell whether the
     * download has started.
     */
    private DownloadTask downloadTask = null;

    private int minContentLength = MIN_CONTENT_LENGTH_DEFAULT;

    /**
     * URL and file are required, but the feedback may be null because both forwarding methods
     * check it before calling.
     */
    public FileDownloadTask(URL inputUrl, File outputFile, DownloadFeedback downloadFeedback) {
        super();

        if (inputUrl == null) {
            throw new IllegalArgumentException("Input URL cannot be a null value.");
        }

        if (outputFile == null) {
            throw new IllegalArgumentException("Output file cannot be a null value.");
        }

        this.inputUrl = inputUrl;
        this.outputFile = outputFile;
        this.downloadFeedback = downloadFeedback;
    }

    @Override
    public synchronized void cancel() {
        // Calls after the first are ignored; cancel(true) may interrupt the worker thread, and
        // AsyncTask then finishes through onCancelled instead of onPostExecute.
        if (downloadTask == null) {
            throw new IllegalStateException("Download cannot be cancelled before it was started.");
        } else if (!cancelled) {
            cancelled = true;
            downloadTask.cancel(true);
        }
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Each call builds a new DownloadTask and replaces the field, so cancel() and getTaskState
     * afterwards see only the newest task.
     */
    public synchronized void execute() {
        downloadTask = new DownloadTask();
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public File getOutputFile() {
        return outputFile;
    }

    public boolean isSslAllowAll() {
        return sslAllowAll;
    }

    public void sslAllowAll(boolean sslAllowAll) {
        this.sslAllowAll = sslAllowAll;
    }

    public boolean isExecuted() {
        return downloadTask != null;
    }

    public AsyncTask.Status getTaskState() {
        // Stays null when execute() has not been called.
        AsyncTask.Status state = null;
        if (downloadTask != null) {
            state = downloadTask.getStatus();
        }
        return state;
    }

    public DownloadResult getDownloadResult() {
        return downloadResult;
    }

    /**
     * The result is stored before the callback runs, so getDownloadResult already returns it
     * inside onDownloadFinish.
     */
    private void onDownloadFinish(DownloadResult downloadResult) {
        this.downloadResult = downloadResult;
        if (downloadFeedback != null) {
            downloadFeedback.onDownloadFinish(this, downloadResult);
        }
    }

    private void onDownloadProgress(int transferedBytes, int totalBytes) {
        if (downloadFeedback != null) {
            downloadFeedback.onDownloadProgress(transferedBytes, totalBytes);
        }
    }

    private class DownloadTask extends AsyncTask<Void, Integer, DownloadResult> {

        private final String TAG = DownloadTask.class.getSimpleName();

        /**
         * Runs on the worker thread; only the exact protocol "https" takes the secure path, and
         * any other protocol goes through the plain HttpURLConnection path.
         */
        @Override
        protected DownloadResult doInBackground(Void... params) {
            // <0> Decide what to use http or https:
            if (inputUrl.getProtocol().equals("https")) {
                return useHttps();
            } else {
                return useHttp();
            }
        }

        private DownloadResult useHttp() {
            // Stays as the result if opening or connecting throws IOException, or if the response
            // code is not 200.
            DownloadResult result = DownloadResult.FAILED_ON_OPEN_CONNECTION_WITH_INPUT_URL;
            try {
                // <1> Open connection with input URL:
                HttpURLConnection connection = (HttpURLConnection) inputUrl.openConnection();
                // Only the connection phase is bounded; reads during copying use no timeout set
                // here.
                connection.setConnectTimeout(connectTimeout);
                connection.connect();
                // <2> Check content length:
                int contentLength = connection.getContentLength();
                // -1 means the server sent no length, so the check is skipped and the copy runs
                // with total -1 in progress reports.
                if ((contentLength != -1) && (contentLength < minContentLength)) {
                    return DownloadResult.FAILED_ON_INVALID_CONTENT_LENGTH;
                }
                // <3> Check response code:
                if (connection.getResponseCode() == RESPONSE_CODE_OK) {
                    // A response code other than 200 skips copying entirely and the method returns
                    // the initial failure value.
                    try {
                        // <4> Copy input stream to output file:
                        InputStream in = connection.getInputStream();
                        try {
                            // If the FileOutputStream constructor throws, the IOException is
                            // caught below with this value still set.
                            result = DownloadResult.FAILED_ON_OPEN_OUTPUT_FILE_STREAM;
                            // Opening with append false truncates any existing file at that path.
                            FileOutputStream out = new FileOutputStream(outputFile, false);
                            try {
                                result = DownloadResult.FAILED_ON_STREAM_COPY;
                                copyStream(in, out, contentLength);
                                // copyStream breaks out quietly on cancellation instead of
                                // throwing, so the flag is checked again here to tell a complete
                                // copy from a cancelled one.
                                if (!isCancelled()) {
                                    result = DownloadResult.SUCCESS;
                                } else {
                                    result = DownloadResult.CANCELLED;
                                }
                            } finally {
                                out.close();
                                // Runs even when copying throws, since result then still holds
                                // FAILED_ON_STREAM_COPY, so partial files are removed on both
                                // failure and cancel.
                                if ((result != DownloadResult.SUCCESS) && (deleteOutputFileOnFail)) {
                                    outputFile.delete();
                                }
                            }
                        } finally {
                            in.close();
                        }
                    } finally {
                        // <5> Close the connection:
                        connection.disconnect();
                    }
                }
            } catch (IOException e) {
                // The exception is logged and swallowed; the method returns whichever stage value
                // was set last.
                Log.e(TAG, "doInBackground() - IOException: " + e.getMessage());
                e.printStackTrace();
            }

            return result;
        }

        private DownloadResult useHttps() {
            DownloadResult result = DownloadResult.FAILED_ON_OPEN_CONNECTION_WITH_INPUT_URL;
            try {
                // <1> Open secure connection with input URL:
                HttpsURLConnection connection = (HttpsURLConnection) inputUrl.openConnection();
                if (sslAllowAll) {
                    SSLContext context = SSLContext.getInstance("TLS");
                    // Null arguments make the context use the default key managers, trust managers
                    // and random source.
                    context.init(null, null, null);
                    connection.setSSLSocketFactory(context.getSocketFactory());
                }
                connection.setConnectTimeout(connectTimeout);
                connection.connect();
                // <2> Check content length
                int contentLength = connection.getContentLength();
                if ((contentLength != -1) && (contentLength < minContentLength)) {
                    return DownloadResult.FAILED_ON_INVALID_CONTENT_LENGTH;
                }
                // <3> Check response code:
                if (connection.getResponseCode() == RESPONSE_CODE_OK) {
                    try {
                        // <4> Copy input stream to output file:
                        InputStream in = connection.getInputStream();
                        try {
                            result = DownloadResult.FAILED_ON_OPEN_OUTPUT_FILE_STREAM;
                            FileOutputStream out = new FileOutputStream(outputFile, false);
                            try {
                                result = DownloadResult.FAILED_ON_STREAM_COPY;
                                copyStream(in, out, contentLength);
                                if (!isCancelled()) {
                                    result = DownloadResult.SUCCESS;
                                } else {
                                    result = DownloadResult.CANCELLED;
                                }
                            } finally {
                                out.close();
                                if ((result != DownloadResult.SUCCESS) && (deleteOutputFileOnFail)) {
                                    outputFile.delete();
                                }
                            }
                        } finally {
                            in.close();
                        }
                    } finally {
                        // <5> Close the connection:
                        connection.disconnect();
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "doInBackground() - IOException: " + e.getMessage());
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                // Either TLS setup exception maps to the same result as a failed connection.
                result = DownloadResult.FAILED_ON_OPEN_CONNECTION_WITH_INPUT_URL;
                Log.e(TAG, "SSLContext - NoSuchAlgorithmException: " + e.getMessage());
                e.printStackTrace();
            } catch (KeyManagementException e) {
                result = DownloadResult.FAILED_ON_OPEN_CONNECTION_WITH_INPUT_URL;
                Log.e(TAG, "SSL initialization - KeyManagementException: " + e.getMessage());
                e.printStackTrace();
            }

            return result;
        }

        /**
         * Copies until read returns -1 (or 0); for example a 100000-byte body read as 64000 then
         * 36000 publishes (64000, total) then (100000, total). Cancellation is checked after each
         * read, so the chunk read at that moment is not written.
         */
        private void copyStream(InputStream in, OutputStream out, int contentLength) throws IOException {
            byte[] buffer = new byte[BUFFER_SIZE_DEFAULT];
            int total = 0;
            int count = 0;
            while ((count = in.read(buffer)) > 0) {
                if (isCancelled()) {
                    break;
                }
                out.write(buffer, 0, count);
                total += count;
                // publishProgress hands the pair to onProgressUpdate on the main thread.
                publishProgress(total, contentLength);
            }
        }

        @Override
        protected void onCancelled() {
            // After cancel(true) this replaces onPostExecute, so whatever doInBackground returned
            // is dropped and CANCELLED is reported instead.
            super.onCancelled();
            FileDownloadTask.this.onDownloadFinish(DownloadResult.CANCELLED);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // values[0] is bytes written so far and values[1] the declared length, in the order
            // passed to publishProgress.
            FileDownloadTask.this.onDownloadProgress(values[0], values[1]);
        }

        @Override
        protected void onPostExecute(DownloadResult result) {
            super.onPostExecute(result);
            // Delivers the stage-based result computed in doInBackground when the task was not
            // cancelled.
            FileDownloadTask.this.onDownloadFinish(result);
        }

    }

}
