/*
 * Robolectric tests that follow a crash from a worker thread to the report sent from the next
 * start. The crash helper installs a recording handler and then calls the Application's onCreate,
 * which puts the app's own handler over it. The tests then check four things: the single log under
 * the external files "logs" folder, the "LOGS" flag in the "SETTINGS" preferences, that the
 * exception is handed on, and the report dialog MainActivity shows. setUp and tearDown save and
 * restore the process-wide default handler.
 */
package pl.com.norveno.android.libs.mlas.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pl.com.jaldetra.dendroskop.Engine;
import pl.com.jaldetra.dendroskop.MainActivity;
import pl.com.jaldetra.dendroskop.R;
import pl.com.norveno.android.libs.mlas.dialogs.CrashReportDialog;

@RunWith(RobolectricTestRunner.class)
public class AppUncaughtExceptionHandlerTest {

    /**
     * onCreate replaces the default handler for the whole process, so it is saved here and put
     * back after each test to keep the change from leaking into later tests.
     */
    private Thread.UncaughtExceptionHandler original;
    /**
     * Filled on the worker thread but read only after join, which makes the writes visible to the
     * test thread.
     */
    private final List<Throwable> handedOn = new ArrayList<Throwable>();
    private Application app;

    @Before
    public void setUp() throws Exception {
        original = Thread.getDefaultUncaughtExceptionHandler();
        app = RuntimeEnvironment.getApplication();
        Engine.reinitialize(app);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    /** The Application installs its handler over a recording one; a thread then dies of "boom". */
    private File crash() throws Exception {
        // Set before onCreate so the app's handler finds this one as the previous default;
        // handedOn then receives "boom" only if the app passes the exception on.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                handedOn.add(e);
            }
        });
        app.onCreate();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("boom");
            }
        }, "worker");
        thread.start();
        // join returns after the thread has died and its uncaught-exception handler has finished,
        // so the log file exists before the folder is listed.
        thread.join();
        File[] logs = new File(app.getExternalFilesDir(null), "logs").listFiles();
        // Exactly one crash must give exactly one log file.
        assertEquals(1, logs.length);
        return logs[0];
    }

    private static CrashReportDialog reportDialog(MainActivity activity) {
        // Idling the main looper runs pending fragment transactions, so a dialog committed by the
        // activity is attached before the lookup; findFragmentByTag returns null when no report is
        // open.
        shadowOf(Looper.getMainLooper()).idle();
        return (CrashReportDialog) activity.getFragmentManager().findFragmentByTag(CrashReportDialog.TAG);
    }

    // The crash leaves a log and the flag; the next start shows it; Send mails content:// URIs.
    @Test
    public void crashIsLoggedShownAndSent() throws Exception {
        File log = crash();
        assertEquals("boom", handedOn.get(0).getMessage());
        assertTrue(log.getName().endsWith(".dendroLog"));
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("worker") && text.contains("IllegalStateException: boom"));
        // The flag makes the next start show the report.
        assertTrue(app.getSharedPreferences("SETTINGS", 0).getBoolean("LOGS", false));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) reportDialog(activity).getDialog();
        assertTrue(dialog.isShowing());
        // The dialog shows the log file's full text unchanged.
        assertEquals(text, ((TextView) dialog.findViewById(R.id.crash_report_content)).getText().toString());
        dialog.findViewById(R.id.crash_report_expand).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.crash_report_scrollView).getVisibility());

        // Drains every activity started so far, so the next getNextStartedActivity returns only
        // what the Send button starts.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the licence screen started by onStart
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's work runs on the main looper, so it is idled before the started chooser is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.report_email_address), send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The log is shared through a content provider with authority package name plus
        // ".provider", not as a file path.
        assertEquals(activity.getPackageName() + ".provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith(log.getName()));
    }

    // Recreating the screen under the open report keeps it and its copied log (no second report
    // empties logs/temp); Don't send then closes it.
    @Test
    public void recreationKeepsTheReportAndDontSendClosesIt() throws Exception {
        File log = crash();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Called only for its idle, so the dialog is open before recreate destroys the activity.
        reportDialog(controller.get());
        controller.recreate();
        AlertDialog dialog = (AlertDialog) reportDialog(controller.get()).getDialog();
        assertTrue(dialog.isShowing());
        // The copy in logs/temp must still exist after recreation, which shows no second report
        // was opened over it.
        assertTrue(new File(new File(log.getParentFile(), "temp"), log.getName()).exists());

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // After Don't send the fragment is removed, so recreating or looking up by tag finds
        // nothing.
        assertNull(reportDialog(controller.get()));
    }
}
