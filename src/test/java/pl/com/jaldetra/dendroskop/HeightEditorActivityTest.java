/*
 * Robolectric tests of the height editor. Each test starts from a fresh Engine and a new area,
 * builds a two-item measurement with counted, and opens the editor with it under the "VALUES"
 * extra. It then types heights and slope into views found by tag or id and checks the volumes, the
 * sum, the save outcome and the values returned from the height and slope measuring screens, which
 * are driven by simulated rotation-sensor events. The helpers tagged, text, type and slope all
 * read the editor field, so open must run before them.
 */
package pl.com.jaldetra.dendroskop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.jaldetra.dendroskop.MeasuringFixture.*;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pl.com.jaldetra.dendroskop.entity.Area;
import pl.com.jaldetra.dendroskop.entity.Measurement;

@RunWith(RobolectricTestRunner.class)
public class HeightEditorActivityTest {

	/**
	 * Set in setUp from the freshly reset Engine, so each test sees an area with no saved
	 * measurements.
	 */
	private Area area;
	/**
	 * Assigned by open (or directly in the rotation test); it is null until then, and every view
	 * helper dereferences it.
	 */
	private HeightEditorActivity editor;

	@Before
	public void setUp() throws Exception {
		// Must come before area(...), because the area is added through the Engine that this call
		// resets.
		engine();
		area = area(ADDRESS);
	}

	/** SO1 counted 2 (second count 1), SW1 counted 1. */
	private Measurement counted(Area area) {
		// The tests rely on item 0 being SO and item 1 being SW, since the row tags HEIGTH_0 and
		// HEIGTH_1 are used with the SO and SW form factors.
		Measurement m = measurement(area, "SO", "SW");
		m.getItems().get(0).amount = 2;
		// The second count is what the saved intensity uses when intensity is on, as the intensity
		// test's expected 92 shows.
		m.getItems().get(0).amount2 = 1;
		m.getItems().get(1).amount = 1;
		return m;
	}

	private void open(Measurement m) {
		// setup() takes the activity through create, start and resume, so its rows and menu exist
		// before any helper looks them up.
		editor = Robolectric.buildActivity(HeightEditorActivity.class, intent(HeightEditorActivity.class, "VALUES", m))
				.setup().get();
	}

	private View tagged(String tag) {
		// Searches the whole window, because the per-item rows carry index-suffixed tags rather
		// than fixed ids.
		return editor.getWindow().getDecorView().findViewWithTag(tag);
	}

	private String text(int id) {
		return ((TextView) editor.findViewById(id)).getText().toString();
	}

	private void type(String tag, String text) {
		((EditText) tagged(tag)).setText(text);
	}

	private void slope(String degrees) {
		((EditText) editor.findViewById(R.id.heighteditor_slope)).setText(degrees);
	}

	@Test
	public void volumeFromTypedHeightsAndSlopeValidationAndSaveListedWithAverages() {
		open(counted(area));
		type("HEIGTH_0", "25"); // SO: form factor 0.46 at <= 30 m, factor 4: 0.46 * 4 * 25 * 2 = 92
		type("HEIGTH_1", "15"); // SW: 0.49 * 4 * 15 * 1 = 29.4
		assertEquals("92", ((TextView) tagged("THICKNESS_0")).getText().toString());
		// 92 + 29.4 = 121.4, shown rounded to a whole number.
		assertEquals("121", text(R.id.heighteditor_sum));
		slope("60"); // 1 / cos 60 = 2
		assertEquals("184", ((TextView) tagged("THICKNESS_0")).getText().toString());
		// 92 * 2 + 29.4 * 2 = 242.8, shown as 243.
		assertEquals("243", text(R.id.heighteditor_sum));

		// A height of 61 makes the save refuse; the message and the unchanged maxOrdinal of 0 show
		// that nothing was stored.
		type("HEIGTH_1", "61");
		shadowOf(editor).clickMenuItem(R.id.action_save);
		assertEquals(app().getString(R.string.heighteditor_notcompleted),
				shadowOf(dialog()).getMessage().toString());
		assertEquals(0, Engine.getMeasurements(area).maxOrdinal);

		type("HEIGTH_1", "15");
		// With a valid height again, the save goes through and hands over to the measurements
		// list.
		shadowOf(editor).clickMenuItem(R.id.action_save);
		assertTrue(editor.isFinishing());
		MeasurementsActivity list = started(editor, MeasurementsActivity.class);
		assertEquals("243", ((TextView) list.findViewById(R.id.measurements_sum)).getText().toString());
		LinearLayout values = (LinearLayout) list.findViewById(R.id.measurements_values);
		// First child of the first species row: this measurement's SO cell, whose second text
		// shows amount 2.0 and height 25.0.
		View cell = ((LinearLayout) values.getChildAt(0)).getChildAt(0);
		assertEquals("184", ((TextView) cell.findViewById(R.id.measuremenets_item_text1)).getText().toString());
		assertEquals(String.format(app().getString(R.string.measurements_value), "2.0", "25.0"),
				((TextView) cell.findViewById(R.id.measuremenets_item_text2)).getText().toString());
	}

	@Test
	public void slopeChangeAlsoRecomputesTheSavedIntensity() {
		Measurement m = counted(area);
		// Turning intensity on makes the saved item carry an intensity computed from the second
		// count and the current slope.
		m.intensity = true;
		open(m);
		type("HEIGTH_0", "25");
		type("HEIGTH_1", "15");
		slope("60");
		shadowOf(editor).clickMenuItem(R.id.action_save);
		// second count 1 of SO1: 0.46 * 4 * 25 * 1 * 2 = 92
		assertEquals(92, Engine.getMeasurements(area).getItem("SO1", 1).intensity);
	}

	@Test
	public void treeHeightFromSensorEventsForTopAndBottomGoesToTheRow() {
		Sensor sensor = rotationSensor();
		camera();
		// Marks the height info as seen, so the button opens the measuring screen directly instead
		// of the info dialog that the rotation test expects.
		Engine.confirmHeightMeasurementInfo();
		open(counted(area));
		((View) tagged("HEIGTH_0").getParent()).findViewById(R.id.heighteditoritem_measureheight).performClick();
		Intent request = shadowOf(editor).getNextStartedActivity();
		// Built from the intent the editor started, so its result can be handed back to the editor
		// under the same request.
		HeightMeasurementActivity hm = Robolectric.buildActivity(HeightMeasurementActivity.class, request).setup().get();

		EditText distance = (EditText) hm.findViewById(R.id.heightmeasurement_distance);
		distance.requestFocus(); // the user taps the field to type
		shadowOf(hm).setCurrentFocus(distance); // the host's record of it
		distance.setText("20");
		// Confirming the distance reveals the panel that reacts to tilt and takes the top and
		// bottom confirmations.
		hm.findViewById(R.id.heightmeasurement_confirmheight).performClick();
		assertEquals(View.VISIBLE, hm.findViewById(R.id.heightmeasurement_measurement).getVisibility());
		tilt(sensor, 0.5, 0);
		hm.findViewById(R.id.heightmeasurement_confirm).performClick(); // top
		tilt(sensor, -0.1, 0);
		// 20 * (tan 0.5 + tan 0.1) = 12.93
		assertEquals("12.93m", ((TextView) hm.findViewById(R.id.heightmeasurement_value)).getText().toString());
		tilt(sensor, -0.1, 1.2); // leaning sideways
		assertEquals(app().getString(R.string.heightmeasurement_invalid_position),
				((TextView) hm.findViewById(R.id.heightmeasurement_value)).getText().toString());
		hm.findViewById(R.id.heightmeasurement_confirm).performClick(); // refused in that state
		assertTrue(!hm.isFinishing());
		tilt(sensor, -0.1, 0);
		hm.findViewById(R.id.heightmeasurement_confirm).performClick(); // bottom
		// The second accepted confirm records the bottom and ends the screen with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(hm).getResultCode());

		// Delivering the result writes the height into the tagged row, rounded to one decimal:
		// 12.93 becomes 12.9.
		shadowOf(editor).receiveResult(request, Activity.RESULT_OK, shadowOf(hm).getResultIntent());
		assertEquals("12.9", ((EditText) tagged("HEIGTH_0")).getText().toString());
		// 12.9 m: form factor 0.49 (<= 20 m), 0.49 * 4 * 12.9 * 2 = 50.6
		assertEquals("51", ((TextView) tagged("THICKNESS_0")).getText().toString());
	}

	@Test
	public void slopeFromSensorEventsGoesToTheEditor() {
		Sensor sensor = rotationSensor();
		camera();
		open(counted(area));
		type("HEIGTH_0", "25");
		editor.findViewById(R.id.heighteditor_measureslope).performClick();
		Intent request = shadowOf(editor).getNextStartedActivity();
		SlopeMeasurementActivity sm = Robolectric.buildActivity(SlopeMeasurementActivity.class, request).setup().get();
		// The shown sign depends on the tilt direction, so the check below accepts both 60° and
		// -60°.
		tilt(sensor, Math.toRadians(60), 0);
		String shown = ((TextView) sm.findViewById(R.id.slopemeasurement_value)).getText().toString();
		assertTrue(shown, shown.matches("-?60\u00b0"));
		sm.findViewById(R.id.slopemeasurement_confirm).performClick();
		shadowOf(editor).receiveResult(request, Activity.RESULT_OK, shadowOf(sm).getResultIntent());
		// The editor's slope field receives the shown value without the degree sign.
		assertEquals(shown.replace("\u00b0", ""), ((EditText) editor.findViewById(R.id.heighteditor_slope)).getText().toString());
		assertEquals("184", ((TextView) tagged("THICKNESS_0")).getText().toString()); // 1 / cos(+-60) = 2
	}

	@Test
	public void heightInfoShownAgainAfterRotation() {
		// The controller is kept so that recreate() can imitate a rotation of the running editor.
		ActivityController<HeightEditorActivity> c = Robolectric.buildActivity(HeightEditorActivity.class,
				intent(HeightEditorActivity.class, "VALUES", counted(area))).setup();
		editor = c.get();
		((View) tagged("HEIGTH_0").getParent()).findViewById(R.id.heighteditoritem_measureheight).performClick();
		// Without the info being confirmed, the measure button shows the height-measurement info
		// dialog.
		assertEquals(app().getString(R.string.heightmeasurement_title), shadowOf(dialog()).getTitle().toString());
		// recreate() destroys and rebuilds the editor; the same titled dialog must be shown again.
		c.recreate();
		assertEquals(app().getString(R.string.heightmeasurement_title), shadowOf(dialog()).getTitle().toString());
	}

	@Test
	public void saveAfterTheAreaWasRemovedFinishesWithoutTheList() {
		open(counted(area));
		type("HEIGTH_0", "25");
		type("HEIGTH_1", "15");
		Engine.removeAreas(new long[] { area.id }); // e.g. by another app through the area provider
		shadowOf(editor).clickMenuItem(R.id.action_save);
		assertTrue(editor.isFinishing());
		// No activity is started, so the list is not opened for an area that no longer exists.
		assertNull(shadowOf(editor).getNextStartedActivity());
	}

	@Test
	public void clearedGyroscopeListenerGetsNoMoreEvents() {
		Sensor sensor = rotationSensor();
		// A one-element array, so the anonymous listener can count events through a captured final
		// reference.
		final float[] seen = { 0 };
		GyroscopeManager gyroscope = new GyroscopeManager(app());
		gyroscope.setListener(new GyroscopeManager.GyroscopeListener() {
			@Override
			public void onPositionChanged(float angle, boolean valid) {
				seen[0]++;
			}

			@Override
			public void onInvalidPosition() {
			}
		});
		gyroscope.start();
		tilt(sensor, 0.5, 0);
		// After this, the second tilt event must reach nobody, which leaves the count at 1.
		gyroscope.setListener(null);
		tilt(sensor, 0.5, 0);
		assertEquals(1, seen[0], 0);
	}
}
