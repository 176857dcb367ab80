/*
 * Robolectric tests of the file picker dialog over a temporary tree holding sub/, a.csv, b.txt and
 * sub/c.CSV, where only csv files are searched, shown in red. The start folder comes from
 * FilePickerLocationPersister. A click on a list row opens a folder or picks a file through the
 * listener, and the up button returns to the parent. A long press leads through a menu and a
 * confirmation to deleting the file.
 */
package pl.com.norveno.android.libs.commons.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.com.norveno.android.libs.commons.R;
import pl.com.norveno.android.libs.commons.util.FilePickerLocationPersister;

@RunWith(RobolectricTestRunner.class)
public class FilePickerDialogTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;
    private File root;
    /**
     * Files handed to the pick listener, in order.
     */
    private final List<File> picked = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = tmp.newFolder("root");
        assertTrue(new File(root, "sub").mkdir());
        assertTrue(new File(root, "a.csv").createNewFile());
        assertTrue(new File(root, "b.txt").createNewFile());
        assertTrue(new File(root, "sub/c.CSV").createNewFile());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the pending transactions and drains the main looper so the dialog exists and its
     * listing is done before the test reads it.
     */
    private FilePickerDialog show() {
        FilePickerDialog picker = new FilePickerDialog();
        picker.setSearchFileTypes(Collections.singletonList(new FilePickerDialog.FileType("csv", Color.RED)));
        picker.setOnFilePickedListener(picked::add);
        picker.show(activity.getFragmentManager(), FilePickerDialog.TAG);
        activity.getFragmentManager().executePendingTransactions();
        idle();
        return picker;
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Rows are the adapter's String items: names, with a trailing slash for folders.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add((String) list.getAdapter().getItem(i));
        return rows;
    }

    @Test
    public void listsOpensSubfolderGoesUpAndPicksFile() {
        FilePickerLocationPersister.setLastLocation(activity, root.getPath());
        FilePickerDialog picker = show();
        Dialog dialog = picker.getDialog();
        ListView list = dialog.findViewById(R.id.file_picker_directory_file_list);
        TextView path = dialog.findViewById(R.id.file_picker_current_path);

        assertEquals(root.getAbsolutePath(), path.getText().toString());
        // Folders come first even though sub sorts after a.csv, and b.txt is left out because only
        // csv is searched.
        assertEquals(List.of("sub/", "a.csv"), rows(list));
        TextView fileRow = (TextView) list.getAdapter().getView(1, null, list);
        // A file row takes the color given with its file type.
        assertEquals(Color.RED, fileRow.getCurrentTextColor());

        // Opening a folder lists it, matches the extension regardless of case (c.CSV) and stores
        // the folder as the last location.
        list.performItemClick(null, 0, 0);
        assertEquals(new File(root, "sub").getAbsolutePath(), path.getText().toString());
        assertEquals(List.of("c.CSV"), rows(list));
        assertEquals(new File(root, "sub").getAbsolutePath(), FilePickerLocationPersister.getLastLocation(activity));

        dialog.findViewById(R.id.file_picker_dir_up).performClick();
        assertEquals(root.getAbsolutePath(), path.getText().toString());

        // Row 1 is a.csv again; picking it calls the listener and dismisses the dialog once the
        // pending removal runs.
        list.performItemClick(null, 1, 1);
        activity.getFragmentManager().executePendingTransactions();
        assertEquals(List.of(new File(root, "a.csv")), picked);
        assertFalse(picker.isAdded());
    }

    @Test
    public void removesFileAfterConfirmation() {
        FilePickerLocationPersister.setLastLocation(activity, root.getPath());
        ListView list = show().getDialog().findViewById(R.id.file_picker_directory_file_list);

        // A long press on a.csv opens a menu whose first item asks to remove the file; confirming
        // deletes it, refreshes the list and shows a toast.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove the file a.csv?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(new File(root, "a.csv").exists());
        assertEquals(List.of("sub/"), rows(list));
        assertEquals("File removed", ShadowToast.getTextOfLatestToast());
    }
}
