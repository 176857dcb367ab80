/*
 * Robolectric tests for the file picker dialog. They host it in an activity that records the file
 * it receives. setUp builds a small tree holding a folder, a zip with an upper-case extension, a
 * text file and a file without extension. It also stores that tree's path in the picker's shared
 * preferences, and the listings below show the dialog opening there. show() passes the picker type
 * and extension filter as fragment arguments. It then flushes fragment transactions and the main
 * looper, so the dialog's views exist before any assertion reads them.
 */
package pl.com.norveno.android.libs.commons.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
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

import pl.com.norveno.android.libs.commons.R;

@RunWith(RobolectricTestRunner.class)
public class NewFilePickerDialogTest {
    /**
     * The rule gives each test a fresh directory and deletes it afterwards, so files made in setUp
     * never leak between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The dialog reports its result through this listener on the hosting activity; picked stays
     * null until a file or folder is actually delivered.
     */
    public static class Host extends Activity implements NewFilePickerDialog.NewOnFilePickedListener {
        File picked;

        @Override
        public void onFilePicked(File file) {
            picked = file;
        }
    }

    private Host host;
    private File root;

    @Before
    public void setUp() throws Exception {
        host = Robolectric.buildActivity(Host.class).setup().get();
        root = tmp.newFolder("root");
        assertTrue(new File(root, "sub").mkdir());
        // 1536 bytes is 1.5 × 1024, which the zip row later shows as a 1.5 KB size; the upper-case
        // extension checks that the "zip" filter still matches it.
        Files.write(new File(root, "a.ZIP").toPath(), new byte[1536]);
        assertTrue(new File(root, "b.txt").createNewFile());
        assertTrue(new File(root, "noext").createNewFile());
        // commit() writes synchronously, so the stored directory is in place before the dialog
        // reads it when shown.
        host.getSharedPreferences("pl.com.norveno.android.libs.commons.filepicker", Context.MODE_PRIVATE)
                .edit().putString("lastDirectory", root.getPath()).commit();
    }

    private NewFilePickerDialog show(int type, String... extensions) {
        NewFilePickerDialog picker = new NewFilePickerDialog();
        Bundle args = new Bundle();
        args.putInt(NewFilePickerDialog.PICKER_TYPE, type);
        args.putStringArray(NewFilePickerDialog.FILTER_EXTENSION, extensions);
        picker.setArguments(args);
        // show() alone only queues the transaction; executing it and idling the looper attaches
        // the fragment and runs any posted view work now.
        picker.show(host.getFragmentManager(), "picker");
        host.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    @Test
    public void fileModeFiltersByExtensionAndReturnsTappedFile() {
        NewFilePickerDialog picker = show(NewFilePickerDialog.PICKER_TYPE_FILE, "zip");
        ListView files = picker.getView().findViewById(R.id.files);
        ListAdapter adapter = files.getAdapter();
        // Two rows remain, the folder first and then a.ZIP; b.txt and noext are dropped by the
        // "zip" filter.
        assertEquals(2, adapter.getCount());
        assertEquals(new File(root, "sub"), adapter.getItem(0));
        assertEquals(new File(root, "a.ZIP"), adapter.getItem(1));
        assertEquals(View.GONE, picker.getView().findViewById(R.id.other).getVisibility());

        View folderRow = adapter.getView(0, null, files);
        // Folder rows hide the size/attributes block, while file rows show it.
        assertEquals(View.GONE, folderRow.findViewById(R.id.item_file_attrs).getVisibility());
        View zipRow = adapter.getView(1, null, files);
        assertEquals("a.ZIP", ((TextView) zipRow.findViewById(R.id.item_name)).getText().toString());
        // Expected text is built with String.format in the default locale, so 1536 / 1024 = 1.5
        // yields "1.5KB" or "1,5KB" to match a locale-dependent format.
        assertEquals(String.format("%.1fKB", 1.5), ((TextView) zipRow.findViewById(R.id.item_size)).getText().toString());
        assertEquals(View.VISIBLE, zipRow.findViewById(R.id.item_file_attrs).getVisibility());

        // Tapping a folder row opens that folder instead of picking it; the folder is empty, so
        // the list drops to zero rows.
        files.performItemClick(null, 0, 0);
        assertEquals("sub", ((TextView) picker.getView().findViewById(R.id.parent_folder)).getText().toString());
        assertEquals(0, files.getAdapter().getCount());
        // Tapping the parent-folder header goes back up, and navigating never delivers a result,
        // so picked is still null.
        picker.getView().findViewById(R.id.parent_folder_container).performClick();
        assertNull(host.picked);

        // Back in root, position 1 is a.ZIP again; tapping a file delivers it and dismisses the
        // dialog, and flushing transactions makes isAdded() false.
        files.performItemClick(null, 1, 1);
        host.getFragmentManager().executePendingTransactions();
        assertEquals(new File(root, "a.ZIP"), host.picked);
        assertFalse(picker.isAdded());
    }

    @Test
    public void folderModeListsFoldersAndReturnsCurrentFolder() {
        // With no extension filter in save-to-folder mode, only directories are listed, so b.txt
        // and noext vanish too.
        NewFilePickerDialog picker = show(NewFilePickerDialog.PICKER_TYPE_SAVE_TO_FOLDER);
        ListView files = picker.getView().findViewById(R.id.files);
        assertEquals(1, files.getAdapter().getCount());
        assertEquals(new File(root, "sub"), files.getAdapter().getItem(0));

        // The extra button, hidden in file mode, is shown here and returns the directory currently
        // open rather than a row.
        Button pick = picker.getView().findViewById(R.id.other);
        assertEquals(View.VISIBLE, pick.getVisibility());
        assertEquals("Pick this folder", pick.getText().toString());
        pick.performClick();
        assertEquals(root, host.picked);
    }
}
