/*
 * Robolectric tests for IntentPicker opened on a file path passed in its arguments. setUp writes
 * "new" to export.csv in folder a, makes folder b the last remembered picker location, and
 * registers one app that accepts text/csv sends. The picker's list has two rows: position 0 opens
 * a folder picker that saves the file, and position 1 sends it to the registered app. Saving over
 * an existing file first asks a question and writes only after it is confirmed.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.libs.commons.dialogs.IntentPickerTest.addSendTarget;
import static pl.com.norveno.android.libs.commons.dialogs.IntentPickerTest.findList;
import static pl.com.norveno.android.libs.commons.dialogs.IntentPickerTest.idle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.com.norveno.android.libs.commons.dialogs.FilePickerDialog;
import pl.com.norveno.android.libs.commons.util.FilePickerLocationPersister;

@RunWith(RobolectricTestRunner.class)
public class IntentPickerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;
    private File source;
    private File target;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        source = new File(tmp.newFolder("a"), "export.csv");
        Files.write(source.toPath(), "new".getBytes());
        target = tmp.newFolder("b");
        // The folder picker opens at the last location, so its OK button picks folder b without
        // navigating.
        FilePickerLocationPersister.setLastLocation(activity, target.getPath());
        addSendTarget(activity, "text/csv");
    }

    private ListView show() {
        IntentPicker picker = new IntentPicker();
        Bundle args = new Bundle();
        args.putString(IntentPicker.FILE_URI_KEY, source.getPath());
        picker.setArguments(args);
        picker.show(activity.getFragmentManager(), IntentPicker.TAG);
        // Runs the pending fragment transaction so getDialog and its list exist.
        idle(activity);
        return findList(picker.getDialog().getWindow().getDecorView());
    }

    @Test
    public void savesIntoPickedFolderOverwritingAfterQuestion() throws Exception {
        File existing = new File(target, "export.csv");
        Files.write(existing.toPath(), "old".getBytes());
        // Position 0 opens the folder picker rather than sending.
        show().performItemClick(null, 0, 0);
        idle(activity);

        FilePickerDialog folderPicker = (FilePickerDialog) activity.getFragmentManager().findFragmentByTag(FilePickerDialog.TAG);
        ((AlertDialog) folderPicker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(activity);
        // Choosing the folder alone must not overwrite; the old content stays until the question
        // is answered.
        assertEquals("old", new String(Files.readAllBytes(existing.toPath())));

        // The latest alert dialog is the overwrite question; yes replaces "old" with "new",
        // removes the source and shows the toast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(activity);
        assertEquals("new", new String(Files.readAllBytes(existing.toPath())));
        assertFalse(source.exists());
        assertEquals("File saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listsSendTargetsAndSendsCsv() {
        ListView list = show();
        // One send target plus the save row gives two rows.
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 starts the registered app's activity directly with the csv type.
        list.performItemClick(null, 1, 1);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.example.mail.Send", sent.getComponent().getClassName());
        assertEquals("text/csv", sent.getType());
    }
}
