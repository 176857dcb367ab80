/*
 * A Robolectric test of the action list adapter: with an empty list it shows one loading row built
 * from the given label resource. Once items are supplied, it shows one TextView per item, with the
 * icon as a left compound drawable scaled to the given dimension. The test also checks that item
 * rows recycle each other's views and that a row without an icon clears the icon it inherited.
 */
package pl.com.norveno.android.libs.commons.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.com.norveno.android.libs.commons.R;

@RunWith(RobolectricTestRunner.class)
public class ActionItemAdapterTest {

    @Test
    public void showsLoadingRowUntilItemsThenIconRows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        ActionItemAdapter adapter = new ActionItemAdapter(activity, new ArrayList<ActionItem>(),
                R.dimen.button_size_forced_small, R.string.choose_file_label);
        // An empty list still yields one row, the loading row, whose label is the second child of
        // its layout.
        assertEquals(1, adapter.getCount());
        View loading = adapter.getView(0, null, parent);
        assertEquals("Choose a file", ((TextView) ((ViewGroup) loading).getChildAt(1)).getText().toString());

        List<ActionItem> items = new ArrayList<>();
        items.add(new ActionItem(R.drawable.file_icon_zip, "Zip"));
        items.add(new ActionItem(R.drawable.file_icon_folder, R.string.choose_folder_label));
        adapter.updateActionItems(items);
        assertEquals(2, adapter.getCount());

        // The loading row is passed as convertView but is not a TextView, so a new row comes back;
        // the icon's width equals the dimension resource in pixels.
        TextView first = (TextView) adapter.getView(0, loading, parent);
        assertEquals("Zip", first.getText().toString());
        Drawable icon = first.getCompoundDrawables()[0];
        assertNotNull(icon);
        int size = (int) activity.getResources().getDimension(R.dimen.button_size_forced_small);
        assertEquals(size, icon.getBounds().width());
        // A row of the same kind is reused: the same TextView comes back with the second item's
        // text, which was given as a string resource.
        TextView second = (TextView) adapter.getView(1, first, parent);
        assertTrue(second == first);
        assertEquals("Choose a folder", second.getText().toString());

        // A recycled row given an item without an icon loses the previous item's icon.
        items.add(new ActionItem(-1, "Plain"));
        adapter.updateActionItems(items);
        TextView third = (TextView) adapter.getView(2, second, parent);
        assertEquals("Plain", third.getText().toString());
        assertNull(third.getCompoundDrawables()[0]);
    }
}
