package pl.com.norveno.android.libs.mlas.commons;

import android.content.Context;
import android.os.Process;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.content.DeviceInfoHelper;

/**
 * Writes each uncaught exception to a plain-text .dendroLog file in {external files dir}/logs/,
 * sets the LOGS flag in the private "SETTINGS" preferences so that the next start offers to send
 * the log (CrashReportDialog), then hands the exception on to the previous handler.
 */
public class AppUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String LOGS_DIRECTORY = "logs";
    private static final String LOG_EXTENSION = ".dendroLog";
    private static final String SETTINGS = "SETTINGS";
    private static final String LOGS = "LOGS";

    private final Context context;
    private final Thread.UncaughtExceptionHandler previousHandler;

    public AppUncaughtExceptionHandler(Context context, Thread.UncaughtExceptionHandler previousHandler) {
        this.context = context;
        this.previousHandler = previousHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            if (writeLog(thread, ex)) {
                // commit() rather than apply(): the process is about to die.
                context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).edit().putBoolean(LOGS, true).commit();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        } else {
            Process.killProcess(Process.myPid());
            System.exit(10);
        }
    }

    /**
     * Returns false when there is no external files directory to write to.
     */
    private boolean writeLog(Thread thread, Throwable ex) throws Exception {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            return false;
        }
        File logDir = new File(dir, LOGS_DIRECTORY);
        logDir.mkdirs();
        Date now = new Date();
        String name = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.ENGLISH).format(now) + LOG_EXTENSION;
        PrintWriter writer = new PrintWriter(new File(logDir, name), "UTF-8");
        try {
            writer.println("Time: " + now);
            writer.println("Thread: " + thread.getName());
            writer.println("Application:");
            writer.println(DeviceInfoHelper.prepareAppInfo(context));
            writer.println("Device:");
            writer.println(DeviceInfoHelper.prepareDeviceInfo(context));
            writer.println("Stack trace:");
            ex.printStackTrace(writer);
        } finally {
            writer.close();
        }
        return true;
    }
}
