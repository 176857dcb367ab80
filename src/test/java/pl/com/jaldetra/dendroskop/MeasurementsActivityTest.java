/*
 * Robolectric tests of the measurements screen for an area with two saved measurements. They check
 * species averages, per-measurement cells and the sum, and the buttons that open the evaluation,
 * intensity and new-measurement screens. They also cover the long-press dialog that removes an
 * item, a measurement or a species. Finally they check the info dialogs that can be silenced with
 * a checkbox, including the height editor's warning that returns when left unticked.
 */
package pl.com.jaldetra.dendroskop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.jaldetra.dendroskop.MeasuringFixture.*;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.com.jaldetra.dendroskop.entity.Area;
import pl.com.jaldetra.dendroskop.entity.Measurement;

@RunWith(RobolectricTestRunner.class)
public class MeasurementsActivityTest {

	private Area area;
	private MeasurementsActivity activity;

	@Before
	public void setUp() throws Exception {
		engine();
		area = area(ADDRESS);
		// The first measurement holds SO (amount 2, height 25, volume 100) and SW (1, 15, 40).
		saved(area, true, "SO", 2, 25, 100, "SW", 1, 15, 40);
		// The second measurement holds only SO (1, 24, 60); area is replaced with the returned
		// area so it reflects both saves.
		area = saved(area, true, "SO", 1, 24, 60);
	}

	private void open() {
		activity = Robolectric.buildActivity(MeasurementsActivity.class, intent(MeasurementsActivity.class, "AREA", area))
				.setup().get();
	}

	private LinearLayout row(int container, int index) {
		return (LinearLayout) ((LinearLayout) activity.findViewById(container)).getChildAt(index);
	}

	private String text(View v, int id) {
		// An id of 0 means the given view is itself the TextView.
		return ((TextView) (id == 0 ? v : v.findViewById(id))).getText().toString();
	}

	private int speciesRows() {
		// Each species takes two children in this container, so the species count is half the
		// child count.
		return ((LinearLayout) activity.findViewById(R.id.measurements_species)).getChildCount() / 2;
	}

	@Test
	public void listsAveragesCellsAndSumAndOpensTheAreaScreens() {
		// The intensity type is set before the screen opens, so it takes effect when the screen
		// builds its values.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("measurement_type", "INDENSITY").commit();
		open();
		assertEquals(String.format(app().getString(R.string.measurements_title), area.address.address_),
				activity.getTitle().toString());
		// averages over the 2 measurements: SO (100 + 60) / 2 = 80, SW 40 / 2 = 20
		assertEquals("SO", text(row(R.id.measurements_species, 0).getChildAt(0), 0));
		assertEquals("80", text(row(R.id.measurements_species, 0).getChildAt(1), 0));
		assertEquals("20", text(row(R.id.measurements_species, 2).getChildAt(1), 0));
		// The sum adds the species averages: 80 + 20 = 100.
		assertEquals("100", text(activity.findViewById(R.id.measurements_sum), 0));
		// Value rows sit at the same even indexes as the species rows, and child 1 of a row is
		// measurement 2.
		LinearLayout so = row(R.id.measurements_values, 0), sw = row(R.id.measurements_values, 2);
		assertEquals("60", text(so.getChildAt(1), R.id.measuremenets_item_text1));
		assertEquals(String.format(app().getString(R.string.measurements_value), "1.0", "24.0"),
				text(so.getChildAt(1), R.id.measuremenets_item_text2));
		assertEquals("", text(sw.getChildAt(1), R.id.measuremenets_item_text1)); // SW not in measurement 2

		activity.findViewById(R.id.action_evaluation).performClick();
		assertEquals(EvaluationSpecActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.action_intensity).performClick();
		assertEquals(IntensityActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// With both permissions granted, the measurement button starts RelascopeActivity directly.
		shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
		activity.findViewById(R.id.action_measurement).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(RelascopeActivity.class.getName(), next.getComponent().getClassName());
		Measurement m = (Measurement) next.getSerializableExtra("VALUES");
		assertEquals(2, m.size());
		// The new measurement reuses SO1's height from the latest measurement, 24 rather than 25.
		assertEquals(24f, m.getItems().get(0).height, 0); // last height of SO1
	}

	private void longPressAndExecute(int species, int ordinal, int choice) {
		// The species index is doubled to reach its value row, and the 1-based ordinal picks child
		// ordinal - 1.
		row(R.id.measurements_values, 2 * species).getChildAt(ordinal - 1).performLongClick();
		AlertDialog d = dialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // nothing chosen: stays open
		assertTrue(d.isShowing());
		((RadioGroup) d.findViewById(R.id.measurement_action)).check(choice);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper so the chosen action is carried out and the dialog closes.
		idle(0);
		assertFalse(d.isShowing());
	}

	@Test
	public void removesAnItemAMeasurementAndASpecies() {
		open();
		longPressAndExecute(1, 1, R.id.measurementaction_remove_item); // SW1 of measurement 1
		// SW had an entry only in measurement 1, so removing it leaves one species row.
		assertEquals(1, speciesRows());
		assertEquals(2, Engine.getMeasurements(area).maxOrdinal);
		longPressAndExecute(0, 2, R.id.measurementaction_remove_measurement);
		assertEquals(1, Engine.getMeasurements(area).maxOrdinal);
		// Only measurement 1 is left, so SO's average is 100 / 1 = 100.
		assertEquals("100", text(activity.findViewById(R.id.measurements_sum), 0));
		longPressAndExecute(0, 1, R.id.measurementaction_remove_species);
		assertEquals(0, speciesRows());
		// With the last species removed, no rows remain and the sum is 0.
		assertEquals("0", text(activity.findViewById(R.id.measurements_sum), 0));
	}

	@Test
	public void infoDialogsOpenTheirScreenAndCanBeSilenced() {
		open();
		activity.findViewById(R.id.action_increments).performClick();
		AlertDialog d = dialog();
		((CheckBox) d.findViewById(R.id.info_checkbox)).setChecked(true);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(GrowthsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(Engine.isGrowthsInfoConfirmed());
		activity.findViewById(R.id.action_increments).performClick();
		// The latest dialog is still the first one, which shows the second click opened the screen
		// with no dialog.
		assertSame(d, dialog()); // no new dialog
		assertEquals(GrowthsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// the height warning, closed without ticking, comes back next time
		HeightEditorActivity editor = Robolectric.buildActivity(HeightEditorActivity.class,
				intent(HeightEditorActivity.class, "VALUES", Engine.getMeasurements(area).getMeasurementSpecies(null))).setup().get();
		// findViewById returns the first row's measure button, the row tagged HEIGTH_0.
		View button = editor.findViewById(R.id.heighteditoritem_measureheight);
		button.performClick();
		AlertDialog warning = dialog();
		assertEquals(app().getString(R.string.heightmeasurement_warning),
				text(warning.findViewById(R.id.info_text), 0));
		answer(DialogInterface.BUTTON_POSITIVE);
		Intent next = shadowOf(editor).getNextStartedActivity();
		assertEquals(HeightMeasurementActivity.class.getName(), next.getComponent().getClassName());
		// The TAG extra names the editor row that the measured height will be written back to.
		assertEquals("HEIGTH_0", next.getStringExtra("TAG"));
		button.performClick();
		// Because the box was left unticked, a new warning dialog appears on the next click.
		assertTrue(dialog() != warning && dialog().isShowing());
	}
}
