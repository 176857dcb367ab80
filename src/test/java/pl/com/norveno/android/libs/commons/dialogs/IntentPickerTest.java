/*
 * Robolectric tests of IntentPicker, which offers a file either for saving on the device or for
 * sending to apps that take ACTION_SEND of its type. The setup writes a zip file, registers one
 * send target and stores a last folder in the file picker's preferences so the folder picker opens
 * there. Saving goes through a nested folder picker and moves the file. Sending starts the chosen
 * activity with the file as a stream extra.
 */
package pl.com.norveno.android.libs.commons.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pl.com.norveno.android.libs.commons.R;

@RunWith(RobolectricTestRunner.class)
public class IntentPickerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;
    private File source;
    private File target;

    /** Registers one app that takes ACTION_SEND of the given type; shared with the mlas picker's test. */
    public static void addSendTarget(Activity activity, String mimeType) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.mail";
        info.activityInfo.name = "org.example.mail.Send";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = "org.example.mail";
        info.nonLocalizedLabel = "Mail";
        // Only queries for ACTION_SEND with this MIME type return this entry; nonLocalizedLabel
        // supplies the row text Mail.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType(mimeType), info);
    }

    /**
     * Depth-first search of the view tree; returns the first ListView it meets, or null when there
     * is none.
     */
    public static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Runs pending fragment transactions before draining the main looper, so fragments shown or
     * removed by the last step exist, or are gone, when the test looks.
     */
    public static void idle(Activity activity) {
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        source = new File(tmp.newFolder("a"), "export.zip");
        Files.write(source.toPath(), "zip".getBytes());
        target = tmp.newFolder("b");
        // Points the folder picker's last directory at target, so confirming without navigating
        // saves there; commit writes the value before the picker is shown.
        activity.getSharedPreferences("pl.com.norveno.android.libs.commons.filepicker", Context.MODE_PRIVATE)
                .edit().putString("lastDirectory", target.getPath()).commit();
        addSendTarget(activity, "application/zip");
    }

    private ListView show() {
        IntentPicker picker = new IntentPicker();
        Bundle args = new Bundle();
        // The file is passed as a plain path under FILE_URI_KEY.
        args.putString(IntentPicker.FILE_URI_KEY, source.getPath());
        picker.setArguments(args);
        // Under this tag the folder picker reports back to the IntentPicker.
        picker.show(activity.getFragmentManager(), NewFilePickerDialog.FILE_PICKER_DIALOG_FRAGMENT);
        idle(activity);
        return findList(picker.getDialog().getWindow().getDecorView());
    }

    @Test
    public void savesFileIntoPickedFolder() throws Exception {
        ListView list = show();
        assertEquals("Save on the device",
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1)).getText().toString());
        // Row 0 is the save row; clicking it opens the folder picker under the tag pickerDialog.
        list.performItemClick(null, 0, 0);
        idle(activity);

        NewFilePickerDialog folderPicker = (NewFilePickerDialog) activity.getFragmentManager().findFragmentByTag("pickerDialog");
        // The other button confirms the folder on show, which is target.
        folderPicker.getView().findViewById(R.id.other).performClick();
        idle(activity);

        // The file was moved: its bytes are in target, the source is gone, a toast reports it and
        // the IntentPicker has been removed.
        File saved = new File(target, "export.zip");
        assertEquals("zip", new String(Files.readAllBytes(saved.toPath())));
        assertFalse(source.exists());
        assertEquals("File saved", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getFragmentManager().findFragmentByTag(NewFilePickerDialog.FILE_PICKER_DIALOG_FRAGMENT) == null);
    }

    @Test
    public void listsSendTargetsAndSendsTheFile() {
        ListView list = show();
        // One save row plus the single registered send target.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Mail",
                ((TextView) list.getAdapter().getView(1, null, list).findViewById(android.R.id.text1)).getText().toString());

        // Picking the target starts ACTION_SEND aimed at its activity, with the zip type and a
        // file Uri of the source as EXTRA_STREAM.
        list.performItemClick(null, 1, 1);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("org.example.mail.Send", sent.getComponent().getClassName());
        assertEquals("application/zip", sent.getType());
        assertEquals(Uri.fromFile(source), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
