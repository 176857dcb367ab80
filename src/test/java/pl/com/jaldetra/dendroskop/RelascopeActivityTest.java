/*
 * Drives RelascopeActivity through Robolectric with a Measurement passed in its intent. It taps,
 * holds and releases on the preview view's button rectangles, then checks the counts the view
 * draws and the Measurement it hands on. Each test must call open first, because open fills the
 * shared activity and view fields that tapRow, drawnTexts and finish use. Menu dialogs are
 * answered through the fixture's dialog and answer helpers. finish reads the counted Measurement
 * back out of the intent that starts HeightEditorActivity. Other tests cover the zoom buttons, the
 * GPS preference toggle, adding species mid-count, back discarding, and a preview frame saved as a
 * screenshot.
 */
package pl.com.jaldetra.dendroskop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.jaldetra.dendroskop.MeasuringFixture.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Spinner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.askerov.dynamicgid.DynamicGridView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pl.com.jaldetra.dendroskop.entity.Measurement;
import pl.com.jaldetra.dendroskop.entity.MeasurementItem;

@RunWith(RobolectricTestRunner.class)
public class RelascopeActivityTest {

	/**
	 * The camera parameters from the fixture; the zoom assertions read this same object after the
	 * activity's bar buttons change it.
	 */
	private Camera.Parameters params;
	private RelascopeActivity activity;
	private RelascopeView view;

	@Before
	public void setUp() throws Exception {
		engine();
		params = camera();
	}

	/**
	 * Builds the activity and runs it to its resumed state with m under the "VALUES" extra, then
	 * looks up the preview view and calls surfaceReady on it before any touch is sent.
	 */
	private void open(Measurement m) {
		activity = Robolectric.buildActivity(RelascopeActivity.class, intent(RelascopeActivity.class, "VALUES", m))
				.setup().get();
		view = (RelascopeView) activity.findViewById(R.id.relascope_preview);
		surfaceReady(view);
	}

	/** Default alignment RD: row 0 holds the last item. The view times presses by the wall clock. */
	private void tapRow(RectF[] column, int row, long held) throws InterruptedException {
		touch(view, MotionEvent.ACTION_DOWN, column[row].centerX(), column[row].centerY());
		Thread.sleep(held);
		touch(view, MotionEvent.ACTION_UP, column[row].centerX(), column[row].centerY());
		idle(0);
	}

	/** What the view draws as text: "+caption" and the count of each button. */
	private List<String> drawnTexts() {
		final List<String> out = new ArrayList<String>();
		// A Canvas subclass whose drawText only records the string, so drawing the view yields its
		// texts in draw order without rendering them; the bitmap only gives the canvas the view's
		// size.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				out.add(text);
			}
		});
		return out;
	}

	/**
	 * Clicking the finish item must start HeightEditorActivity and finish this one; the
	 * Measurement is read from that intent's "VALUES" extra, so counts are checked as the next
	 * screen receives them.
	 */
	private Measurement finish() {
		shadowOf(activity).clickMenuItem(R.id.action_finish);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(HeightEditorActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		return (Measurement) next.getSerializableExtra("VALUES");
	}

	@Test
	public void countsTapsHeldPressesTheIntensityColumnAndZooms() throws Exception {
		// Written before open so the activity starts in the two-column mode that m.intensity
		// reports at the end.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("measurement_type", "INDENSITY").commit();
		open(measurement(area(ADDRESS), "SO", "SW"));
		tapRow(view.rightButtons, 0, 10); // SW1 +1
		tapRow(view.rightButtons, 0, 1100); // held: +0.5
		tapRow(view.leftButtons, 0, 10); // intensity column: SW1 second count +1
		tapRow(view.rightButtons, 1, 10); // SO1 +1
		// The down lands on SO1's button but the up lands at (1, 1), outside it, so nothing is
		// added and SO1 stays at 1.
		touch(view, MotionEvent.ACTION_DOWN, view.rightButtons[1].centerX(), view.rightButtons[1].centerY());
		touch(view, MotionEvent.ACTION_UP, 1, 1); // released outside: not counted
		// In this mode both columns are drawn: SW1's right count shows 1.5, and SW1's left count
		// and SO1's right count show 1.0.
		List<String> texts = drawnTexts();
		assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("+SO", "+SW", "1.5", "1.0")));
		assertEquals(8, texts.size()); // caption and count in both columns of both rows

		// best zoom for a 15 deg view is index 3; the bar buttons step it and reset it
		assertEquals(3, params.getZoom());
		// Zoom in steps 3 to 4, two zoom-outs go to 2, and zoom1 returns to the best index 3
		// rather than to 0.
		activity.findViewById(R.id.action_zoomin).performClick();
		assertEquals(4, params.getZoom());
		activity.findViewById(R.id.action_zoomout).performClick();
		activity.findViewById(R.id.action_zoomout).performClick();
		assertEquals(2, params.getZoom());
		activity.findViewById(R.id.action_zoom1).performClick();
		assertEquals(3, params.getZoom());

		Measurement m = finish();
		assertTrue(m.intensity);
		assertEquals(2.5f, m.getItems().get(1).amount, 0); // SW1: 1.5 + 1 from the second column
		// amount2 holds only the left-column count; items keep the measurement's order, SO at
		// index 0 and SW at 1.
		assertEquals(1f, m.getItems().get(1).amount2, 0);
		assertEquals(1f, m.getItems().get(0).amount, 0);
	}

	@Test
	public void gpsButtonTogglesTheLocationPreference() throws Exception {
		open(measurement(area(ADDRESS), "SO"));
		LocationManager lm = (LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		activity.findViewById(R.id.action_gps_status).performClick();
		// With the GPS provider on, each click flips the stored preference and no prompt appears.
		assertTrue(Engine.getLocationPreference());
		activity.findViewById(R.id.action_gps_status).performClick();
		assertFalse(Engine.getLocationPreference());

		// turned on while GPS is off: the prompt's "no" turns it back off
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		activity.findViewById(R.id.action_gps_status).performClick();
		assertTrue(Engine.getLocationPreference());
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(Engine.getLocationPreference());

		// A long click shows a toast with the custom GPS layout; idle(600) advances the main
		// looper far enough for it to be the latest toast.
		activity.findViewById(R.id.action_gps_status).performLongClick();
		idle(600);
		assertNotNull(ShadowToast.getLatestToast().getView().findViewById(R.id.gps_custom_toast_layout));
	}

	@Test
	public void resetsAllResetsOneSpeciesAndDecreasesOne() throws Exception {
		open(measurement(area(ADDRESS), "SO", "SW"));
		// Row 0 holds SW1, the last item, so SW1 ends at 3 and SO1 at 1.
		for (int i = 0; i < 3; i++) tapRow(view.rightButtons, 0, 10); // SW1 = 3
		tapRow(view.rightButtons, 1, 10); // SO1 = 1

		// Decreasing index 1 (SW1) takes it from 3 to 2, and resetting the default choice clears
		// SO1 to 0, hence the drawn "2.0" and "0.0".
		shadowOf(activity).clickMenuItem(R.id.action_decreaseone);
		((Spinner) dialog().findViewById(R.id.species_list)).setSelection(1); // SW1
		answer(DialogInterface.BUTTON_POSITIVE);
		shadowOf(activity).clickMenuItem(R.id.action_resetspecies);
		answer(DialogInterface.BUTTON_POSITIVE); // first item with values: SO1
		List<String> texts = drawnTexts();
		assertTrue(texts.toString(), texts.contains("2.0") && texts.contains("0.0"));

		shadowOf(activity).clickMenuItem(R.id.action_resetall);
		answer(DialogInterface.BUTTON_POSITIVE);
		texts = drawnTexts();
		// After reset all, no row still shows SW1's 2.0.
		assertFalse(texts.toString(), texts.contains("2.0"));
	}

	@Test
	public void decreasingOneKeepsAnEmptyCountAtZero() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("measurement_type", "INDENSITY").commit();
		open(measurement(area(ADDRESS), "SO", "SW"));
		// Each round adds one to SO1's right count and one to SW1's left count, ending with SO1
		// amount 2 and SW1 amount2 2.
		for (int i = 0; i < 2; i++) {
			tapRow(view.rightButtons, 1, 10); // SO1 first count
			tapRow(view.leftButtons, 0, 10); // SW1 second count
		}
		// Round 0 decreases SO1 (spinner index 0), round 1 decreases SW1 (index 1).
		for (int i = 0; i < 2; i++) {
			shadowOf(activity).clickMenuItem(R.id.action_decreaseone);
			((Spinner) dialog().findViewById(R.id.species_list)).setSelection(i);
			answer(DialogInterface.BUTTON_POSITIVE);
		}
		List<MeasurementItem> items = finish().getItems();
		// SO1 drops from 2 to 1 and its empty second count stays at 0.
		assertEquals(1f, items.get(0).amount, 0);
		assertEquals(0f, items.get(0).amount2, 0);
		// SW1 had a first count of 0 and a second of 2; the decrease takes the second to 1 instead
		// of the first below 0, and amount still includes the second count.
		assertEquals(1f, items.get(1).amount2, 0);
		assertEquals(1f, items.get(1).amount, 0); // 0 + the second count
	}

	/** In normal mode the left buttons are not drawn, so a tap where they would be counts nothing. */
	@Test
	public void onlyTheDrawnButtonsCountInNormalMode() throws Exception {
		open(measurement(area(ADDRESS), "SO"));
		// In normal mode the left-column tap adds nothing, so only the right tap counts toward
		// SO1's amount.
		tapRow(view.leftButtons, 0, 10);
		tapRow(view.rightButtons, 0, 10);
		assertEquals(1f, finish().getItems().get(0).amount, 0);
	}

	@Test
	public void addsSpeciesWhileCounting() throws Exception {
		open(measurement(area(ADDRESS), "SO"));
		tapRow(view.rightButtons, 0, 10);
		shadowOf(activity).clickMenuItem(R.id.action_addspecies);
		// The menu starts SelectSpeciesActivity with TOP set; the test builds that activity from
		// the same intent and passes its result back through receiveResult, as the system would.
		Intent select = shadowOf(activity).getNextStartedActivity();
		assertEquals(SelectSpeciesActivity.class.getName(), select.getComponent().getClassName());
		assertTrue(select.getBooleanExtra("TOP", false));
		SelectSpeciesActivity species = Robolectric.buildActivity(SelectSpeciesActivity.class, select).setup().get();
		DynamicGridView grid = (DynamicGridView) species.findViewById(R.id.grid_view);
		// Idling lets the grid lay out its children before getChildAt is used.
		idle(0);
		grid.performItemClick(grid.getChildAt(3), 3, 3); // DB, after SO (already chosen), MD and SW
		shadowOf(species).clickMenuItem(R.id.action_next);
		shadowOf(activity).receiveResult(select, shadowOf(species).getResultCode(), shadowOf(species).getResultIntent());
		assertTrue(drawnTexts().contains("+DB"));
		Measurement m = finish();
		assertEquals(2, m.size());
		assertEquals(1f, m.getItems().get(0).amount, 0); // the SO1 count survives
	}

	@Test
	public void finishOpensTheHeightEditorAndBackDiscards() throws Exception {
		open(measurement(area(ADDRESS), "SO"));
		tapRow(view.rightButtons, 0, 10);
		assertEquals(1f, finish().getItems().get(0).amount, 0);

		// A new activity on another area address gets one tap and then back.
		open(measurement(area(ADDRESS + "9"), "SO"));
		tapRow(view.rightButtons, 0, 10);
		// Back finishes without starting the height editor, so this count is not passed on.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void savesAScreenshotOfTheAreaFromThePreviewFrame() throws Exception {
		// AsyncTask work runs on the calling thread, so the screenshot file is written before the
		// assertions run.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		open(measurement(area(ADDRESS), "SO"));
		tapRow(view.rightButtons, 0, 10); // arms the capture
		// The camera is read from the view's private field so its preview callback can be invoked
		// directly.
		Camera camera = ReflectionHelpers.getField(view, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The buffer is width × height × 3 / 2 bytes, the size of an NV21 (YUV 4:2:0) frame at the
		// preview size; its bytes are all zero.
		shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		idle(0);
		assertEquals(1, view.getScreensootNames().size());
		File shot = new File(view.getScreenshotDestinationPath(), view.getScreensootNames().get(0));
		assertTrue(shot.getPath(), shot.length() > 0);
		assertTrue(shot.getParentFile().getName().startsWith("11-22-3-44"));

		// Back discards the measurement and also deletes the saved screenshot.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(shot.exists());
	}
}
