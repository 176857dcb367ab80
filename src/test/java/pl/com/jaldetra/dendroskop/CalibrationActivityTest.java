/*
 * Calibrates the relascope on the calibration screen and checks that the measured width is scaled
 * and stored for each basal-area factor. The test opens the screen with a Robolectric camera,
 * makes the surface ready, presses the plus and minus buttons drawn on the view, and then finishes
 * through the menu. Finishing must return RESULT_OK, close the screen, write one width per factor
 * to the SETTINGS preferences and mark the engine as calibrated.
 */
package pl.com.jaldetra.dendroskop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.jaldetra.dendroskop.MeasuringFixture.*;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalibrationActivityTest {

	@Test
	public void plusMinusHoldAndFinishStoreTheWidthForEveryFactor() throws Exception {
		engine();
		// The camera parameters are kept so the zoom menu item's effect can be read from them.
		Camera.Parameters params = camera();
		CalibrationActivity activity = Robolectric.buildActivity(CalibrationActivity.class).setup().get();
		CalibrationCameraView view = (CalibrationCameraView) activity.findViewById(R.id.calibration_camera_view);
		// The view draws its buttons and answers touches only once its surface is ready, so the
		// taps below depend on this call.
		surfaceReady(view);
		// default factor 4: target distance 25 m
		assertTrue(((TextView) activity.findViewById(R.id.calibration_manual)).getText().toString().contains("25.0 m"));
		assertEquals(76, view.getRelascopeOrginalWidth()); // uncalibrated default at density 1

		// Both taps on "+" use the centre of the first left button; the "-" tap uses the first
		// right button.
		float px = view.leftButtons[0].centerX(), py = view.leftButtons[0].centerY();
		tap(view, px, py, 1050); // "+" held: one repeat of 4 after 1 s, then 4 on release
		tap(view, px, py, 100); // "+" tap: 1
		tap(view, view.rightButtons[0].centerX(), view.rightButtons[0].centerY(), 100); // "-" tap: -1
		// 76 + 4 + 4 + 1 − 1 = 84: the held press adds 8 in all, and the short taps cancel each
		// other out.
		assertEquals(84, view.getRelascopeOrginalWidth());

		shadowOf(activity).clickMenuItem(R.id.action_zoomin);
		// The zoom-in menu item sets the camera's zoom through the same parameters object.
		assertEquals(4, params.getZoom());

		shadowOf(activity).clickMenuItem(R.id.action_finish);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
		SharedPreferences settings = app().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
		// 84 px at calibration 4 is 21 px per unit: factor 1 (2) 42, factor 2 (2.8) 58, factor 4 (4) 84
		assertEquals(42, settings.getInt("RELASCOPE_WIDTH_1", 0));
		assertEquals(58, settings.getInt("RELASCOPE_WIDTH_2", 0));
		assertEquals(84, settings.getInt("RELASCOPE_WIDTH_4", 0));
		// The engine reports calibration from the stored widths, so this holds only after finish
		// has written them.
		assertTrue(Engine.isRelascopeCalibrated());
	}
}
