/*
 * Runs a fast measurement from the main screen without an area and checks that nothing is saved at
 * the end. Control passes along a chain of screens: fast measurement starts calibration, whose
 * result goes back to MainActivity by hand, then species selection, the relascope and the height
 * editor. Each screen is built from the intent the one before it started, so the steps must run in
 * this order. With no area, the editor offers finish but not save, and finishing starts no further
 * screen and adds no area.
 */
package pl.com.jaldetra.dendroskop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.jaldetra.dendroskop.MeasuringFixture.*;

import android.Manifest;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;

import org.askerov.dynamicgid.DynamicGridView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** The main screen's fast measurement, calibrated first, counted and finished without an area. */
@RunWith(RobolectricTestRunner.class)
public class FastMeasurementTest {

	@Test
	public void fastMeasurementCalibratesCountsAndFinishesWithoutSaving() throws Exception {
		engine();
		camera();
		// Camera and location permissions are granted up front, so no permission request comes
		// between the screens.
		shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).getNextStartedActivity(); // the licence screen opened by the gate

		// Fast measurement first opens calibration, even though the engine has just been set up.
		main.findViewById(R.id.main_fastmeasurment).performClick();
		Intent calibrate = shadowOf(main).getNextStartedActivity();
		CalibrationActivity calibration = Robolectric.buildActivity(CalibrationActivity.class, calibrate).setup().get();
		shadowOf(calibration).clickMenuItem(R.id.action_finish);
		// Calibration's own result code is handed back by hand, which lets MainActivity go on to
		// species selection.
		shadowOf(main).receiveResult(calibrate, shadowOf(calibration).getResultCode(), null);

		SelectSpeciesActivity select = started(main, SelectSpeciesActivity.class);
		DynamicGridView grid = (DynamicGridView) select.findViewById(R.id.grid_view);
		idle(0);
		// Clicking once selects the first species; a second click is avoided.
		grid.performItemClick(grid.getChildAt(0), 0, 0); // the first species, once
		shadowOf(select).clickMenuItem(R.id.action_next);

		RelascopeActivity relascope = started(select, RelascopeActivity.class);
		RelascopeView view = (RelascopeView) relascope.findViewById(R.id.relascope_preview);
		// The relascope view answers touches only once its surface is ready.
		surfaceReady(view);
		// A press and release on the first right-hand button counts a tree for the selected
		// species.
		touch(view, MotionEvent.ACTION_DOWN, view.rightButtons[0].centerX(), view.rightButtons[0].centerY());
		touch(view, MotionEvent.ACTION_UP, view.rightButtons[0].centerX(), view.rightButtons[0].centerY());
		shadowOf(relascope).clickMenuItem(R.id.action_finish);

		HeightEditorActivity editor = started(relascope, HeightEditorActivity.class);
		RoboMenu menu = new RoboMenu(editor);
		editor.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(R.id.action_save)); // nothing to save to: finish only
		assertNotNull(menu.findItem(R.id.action_finish));
		((EditText) editor.getWindow().getDecorView().findViewWithTag("HEIGTH_0")).setText("20");
		shadowOf(editor).clickMenuItem(R.id.action_finish);
		assertTrue(editor.isFinishing());
		// Finishing closes the editor and starts no further screen.
		assertNull(shadowOf(editor).getNextStartedActivity());
		// No area exists after the run, so the fast measurement saved nothing.
		assertEquals(0, Engine.getAreasCount());
	}
}
