/*
 * Exercises SelectSpeciesActivity through real touch events on its DynamicGridView, and tests
 * SpeciesAdapter directly. setUp reinitialises Engine and builds the activity; the grid and
 * activity fields feed the event, touch, adapter and menu helpers. Taps cycle a species'
 * selection, and Next turns the selections into a Measurement for RelascopeActivity. In edit mode,
 * drags reorder species and the order is either saved to Engine or dropped. The last test checks
 * reorderItems, restore, add and remove, and the ids that follow items.
 */
package pl.com.jaldetra.dendroskop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.askerov.dynamicgid.DynamicGridView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.com.jaldetra.dendroskop.entity.Measurement;
import pl.com.jaldetra.dendroskop.entity.Species;
import pl.com.jaldetra.dendroskop.entity.SpeciesSelection;

@RunWith(RobolectricTestRunner.class)
public class SelectSpeciesActivityTest {

    private SelectSpeciesActivity activity;
    private DynamicGridView grid;

    @Before
    public void setUp() throws Exception {
        // Engine is reinitialised with the application before the activity reads species from it.
        Engine.reinitialize(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(SelectSpeciesActivity.class).setup().get();
        grid = (DynamicGridView) activity.findViewById(R.id.grid_view);
        // Runs pending main-looper work so the grid has laid out the child cells that event reads.
        idle(0);
    }

    /**
     * Advances the paused main looper's clock by millis, running tasks due in that span, then runs
     * any still pending at the new time.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MotionEvent event(int action, int position) {
        // getChildAt counts only attached children, so the adapter position is shifted by the
        // first visible position; the event lands at the cell's centre in grid coordinates.
        View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
                cell.getLeft() + cell.getWidth() / 2f, cell.getTop() + cell.getHeight() / 2f, 0);
    }

    /** A tap on a cell (from == to), or a long press on from dragged to to. */
    private void touch(int from, int to) {
        grid.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, from));
        if (from != to) {
            // Holding the finger down for 1000 ms lets the long press fire and start a drag; the
            // move then carries the cell to the centre of cell to.
            idle(1000);
            grid.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, to));
        }
        grid.dispatchTouchEvent(event(MotionEvent.ACTION_UP, to));
        // Idling after the up lets the grid finish the tap or drop before assertions read the
        // adapter.
        idle(1000);
    }

    private SpeciesAdapter adapter() {
        return (SpeciesAdapter) grid.getAdapter();
    }

    /**
     * Accepts a list of Species, as Engine gives, or of SpeciesSelection, as the adapter holds;
     * any other element type fails the cast.
     */
    private static List<String> codes(List<?> items) {
        List<String> codes = new ArrayList<String>();
        for (Object item : items) {
            codes.add(item instanceof Species ? ((Species) item).speciesCode
                    : ((SpeciesSelection) item).species.speciesCode);
        }
        return codes;
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle(100);
    }

    // Taps cycle a species 0, 1, 2, 0; Next opens RelascopeActivity with the chosen items, or alerts.
    @Test
    public void tapsSelectSpeciesAndNextOpensRelascope() {
        // With nothing selected, Next shows an alert and starts nothing.
        menu(R.id.action_next);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.speciesselection_select),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        alert.dismiss();

        List<SpeciesSelection> items = adapter().getItems();
        int[] seen = new int[3];
        // Each tap on cell 0 moves its selection 0→1, 1→2, 2→0.
        for (int i = 0; i < 3; i++) {
            touch(0, 0);
            seen[i] = items.get(0).selection;
        }
        assertEquals("[1, 2, 0]", Arrays.toString(seen));
        // Cell 0 ends at 1 and cell 1 at 2; a selection of 2 yields two captions, so the
        // Measurement holds c0+"1", c1+"1" and c1+"2".
        touch(0, 0);
        touch(1, 1);
        touch(1, 1);

        menu(R.id.action_next);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RelascopeActivity.class.getName(), started.getComponent().getClassName());
        Measurement measurement = (Measurement) started.getSerializableExtra(SelectSpeciesActivity.PARAM_VALUES);
        String c0 = items.get(0).species.speciesCode, c1 = items.get(1).species.speciesCode;
        assertEquals(Arrays.asList(c0 + "1", c1 + "1", c1 + "2"), measurement.getCaptions());
        assertTrue(activity.isFinishing());
    }

    // The edit item opens edit mode; a drag moves a species; Save stores the order, Cancel
    // leaves the stored one, Restore sorts by id.
    @Test
    public void editModeDragSaveCancelRestore() {
        List<String> stored = codes(Engine.getSpecies());
        menu(R.id.action_edit);
        assertEquals(activity.getString(R.string.speciesselection_reorder), activity.getTitle().toString());

        // In edit mode a tap leaves the selection at 0.
        touch(0, 0);
        assertEquals(0, adapter().getItems().get(0).selection);

        // Dragging cell 0 onto position 2 moves it there and shifts the two before it up, which
        // moved rebuilds with remove and add.
        touch(0, 2);
        List<String> moved = new ArrayList<String>(stored);
        moved.add(2, moved.remove(0));
        assertEquals(moved, codes(adapter().getItems()));
        menu(R.id.action_save);
        assertEquals(moved, codes(Engine.getSpecies()));

        menu(R.id.action_edit);
        // Dragging item 1 to 0 changes only the adapter; Cancel brings back the saved order, and
        // Engine still holds it.
        touch(1, 0);
        assertEquals(moved.get(1), codes(adapter().getItems()).get(0));
        menu(R.id.action_cancel);
        assertEquals(moved, codes(adapter().getItems()));
        assertEquals(moved, codes(Engine.getSpecies()));

        menu(R.id.action_edit);
        // Restore asks first; after the positive button the items come back in strictly ascending
        // speciesId.
        menu(R.id.action_restore);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        long last = -1;
        for (SpeciesSelection item : adapter().getItems()) {
            assertTrue(item.species.speciesId > last);
            last = item.species.speciesId;
        }
    }

    // Move (not swap) semantics in both directions, a target past the end ignored, and ids that
    // follow their items through moves and sorts; an item whose id was removed gets no id.
    @Test
    public void reorderMovesItemsAndIdsFollowThem() {
        List<SpeciesSelection> items = new ArrayList<SpeciesSelection>();
        for (int i = 0; i < 5; i++) {
            // Each Species gets 5 - i as its first argument and "S" + i as code, so insertion
            // order S0..S4 has that argument falling from 5 to 1.
            items.add(new SpeciesSelection(new Species(5 - i, "S" + i, "G", 0, i), 0));
        }
        SpeciesAdapter adapter = new SpeciesAdapter(activity, items, true);
        long[] ids = new long[5];
        for (int i = 0; i < 5; i++) {
            ids[i] = adapter.getItemId(i);
        }
        // Moving 0 to 3 takes S0 out and inserts it at index 3, giving S1, S2, S3, S0, S4.
        adapter.reorderItems(0, 3);
        assertEquals(Arrays.asList("S1", "S2", "S3", "S0", "S4"), codes(adapter.getItems()));
        // Moving 4 to 1 inserts S4 at index 1, giving S1, S4, S2, S3, S0; the move to 5, past the
        // last index, leaves the list as it is.
        adapter.reorderItems(4, 1);
        adapter.reorderItems(0, 5);
        assertEquals(Arrays.asList("S1", "S4", "S2", "S3", "S0"), codes(adapter.getItems()));
        // restore(true) orders by that first argument ascending, reversing insertion to S4..S0,
        // and each position then reports the id first given to that code.
        adapter.restore(true);
        assertEquals(Arrays.asList("S4", "S3", "S2", "S1", "S0"), codes(adapter.getItems()));
        for (int i = 0; i < 5; i++) {
            assertEquals(ids[4 - i], adapter.getItemId(i));
        }
        SpeciesSelection twice = adapter.getItems().get(0);
        // Adding S4 again and then removing it drops the first S4, so S3 is at 0 with its own id;
        // the remaining S4 at index 4 has no id, and index 5 is past the end.
        adapter.add(twice);
        adapter.remove(twice);
        assertEquals(ids[3], adapter.getItemId(0));
        assertEquals(AdapterView.INVALID_ROW_ID, adapter.getItemId(4));
        assertEquals(AdapterView.INVALID_ROW_ID, adapter.getItemId(5));
    }
}
