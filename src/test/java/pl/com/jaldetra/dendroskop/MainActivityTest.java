/*
 * Robolectric tests of the area list in MainActivity. They cover listing with the splash,
 * filtering by segment, removing selected areas, the back-key confirmation, and opening an address
 * sent with DENDROSKOP_ACTION. They also follow the permission and location-settings path that
 * must pass before SelectSpeciesActivity starts. setUp resets the Engine, so each test adds the
 * areas it needs.
 */
package pl.com.jaldetra.dendroskop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.jaldetra.dendroskop.Fixture.*;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pl.com.jaldetra.dendroskop.entity.Measurement;
import pl.com.jaldetra.dendroskop.provider.DendroContract;
import pl.com.norveno.android.libs.commons.dialogs.PermissionDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() throws Exception {
		freshEngine();
	}

	private static ListView list(MainActivity m) {
		ListView list = (ListView) m.findViewById(R.id.area_list);
		// Makes the ListView create its child rows, so getChildAt and performItemClick have views
		// to work on.
		shadowOf(list).populateItems();
		return list;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * The title carries the number of areas shown after filtering and the total number of areas.
	 */
	private static String title(MainActivity m, int shown, int total) {
		return String.format(m.getString(R.string.arealist_title), shown, total);
	}

	@Test
	public void listShowsTitleRowsAndSplashWithVersion() {
		// Area a gets entries in two measurements, as its "Measurements: 2" row shows, while A2
		// gets none.
		long a = area(A1);
		area(A2);
		measurement(a, 1, SO, "SO1", 8, 25, 100, 0);
		measurement(a, 1, SW, "SW1", 4, 22, 45, 0);
		measurement(a, 2, SO, "SO1", 6, 25, 75, 0);

		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		View splash = m.findViewById(R.id.splash);
		assertEquals(View.VISIBLE, splash.getVisibility());
		assertEquals("1.0", ((TextView) m.findViewById(R.id.version_code_splash)).getText().toString());
		// A click on the splash hides it, leaving the list usable.
		splash.performClick();
		assertEquals(View.INVISIBLE, splash.getVisibility());

		assertEquals(title(m, 2, 2), m.getTitle().toString());
		ListView list = list(m);
		// The area added last comes first, so row 0 is A2 with no measurements and row 1 is A1.
		View newest = list.getChildAt(0), measured = list.getChildAt(1);
		assertEquals("12-35-1-02-0456  -0001-00", text(newest, R.id.arealistitem_address));
		assertEquals("Measurements: 0", text(newest, R.id.arealistitem_stats));
		assertEquals("", text(newest, R.id.arealistitem_thickness));
		assertEquals("Measurements: 2", text(measured, R.id.arealistitem_stats));
		assertEquals("110", text(measured, R.id.arealistitem_thickness)); // (100 + 45 + 75) / 2
	}

	@Test
	public void filterBySegmentThenCancel() {
		area(A1);
		area(A3);
		MainActivity m = main();
		shadowOf(m).clickMenuItem(R.id.action_filtershow);
		Spinner rdlp = (Spinner) m.findViewById(R.id.filter_rdlp);
		assertEquals("13", rdlp.getItemAtPosition(2)); // "", 12, 13
		// Choosing 13 keeps only A3, so after filtering the title reads 1 shown of 2.
		rdlp.setSelection(2);
		idle();
		shadowOf(m).clickMenuItem(R.id.action_filter);
		assertEquals(title(m, 1, 2), m.getTitle().toString());
		assertEquals(A3, ((pl.com.jaldetra.dendroskop.entity.Area) list(m).getItemAtPosition(0)).address.address);

		shadowOf(m).clickMenuItem(R.id.action_filtershow);
		// A new choice that is then cancelled must restore 13 and leave the earlier filter in
		// force.
		rdlp.setSelection(1);
		idle();
		shadowOf(m).clickMenuItem(R.id.action_cancel);
		assertEquals("13", rdlp.getSelectedItem());
		assertEquals(title(m, 1, 2), m.getTitle().toString());
	}

	@Test
	public void removeNothingSelectedAlertsThenRemovesTwo() {
		area(A1);
		area(A2);
		MainActivity m = main();
		m.findViewById(R.id.main_remove).performClick();
		// With no rows checked, the remove action only shows the nothing-selected alert.
		shadowOf(m).clickMenuItem(R.id.action_remove);
		assertEquals(m.getString(R.string.arealist_nothing_selected), message(alert()));
		alert().dismiss();

		ListView list = list(m);
		// Clicking both rows selects them, so the next remove deletes both areas and the empty
		// view appears.
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(1);
		shadowOf(m).clickMenuItem(R.id.action_remove);
		assertEquals(0, Engine.getAreasCount());
		assertEquals(View.VISIBLE, m.findViewById(R.id.arealist_empty).getVisibility());
	}

	@Test
	public void backAsksBeforeClosing() {
		MainActivity m = main();
		// Both the down and the up event are sent, as a real back press produces them.
		m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog d = alert();
		assertEquals(m.getString(R.string.app_close_question), message(d));
		// Only the dialog's positive button closes the activity.
		assertFalse(m.isFinishing());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(m.isFinishing());
	}

	/**
	 * Builds the intent an outside caller sends; the species-age map is optional and is left out
	 * when null.
	 */
	private static Intent openAddress(String address, HashMap<String, Integer> ages) {
		Intent i = new Intent(DendroContract.DENDROSKOP_ACTION).setClass(app(), MainActivity.class);
		i.putExtra(DendroContract.MTAKS_ADDRESS_EXTRA, address);
		if (ages != null)
			i.putExtra(DendroContract.MTAKS_SPECIES_EXTRA, ages);
		return i;
	}

	@Test
	public void openAddressWithSpeciesMapCreatesAreaAndStartsMeasuring() {
		calibrateAndGrant();
		HashMap<String, Integer> ages = new HashMap<>();
		ages.put("SO", 60);
		// SW's age of 0 does not reach area.ages; only SO is stored, under the key SO1.
		ages.put("SW", 0);
		MainActivity m = main(openAddress(A1, ages));

		assertEquals(1, Engine.getAreasCount());
		pl.com.jaldetra.dendroskop.entity.Area area = Engine.getAreas(A1).get(0);
		assertTrue(Engine.getSpeciesAges(area));
		assertEquals(mapOf("SO1", 60), area.ages);
		assertTrue(Engine.getLocationPreference());
		Intent started = next(m);
		assertEquals(SelectSpeciesActivity.class.getName(), started.getComponent().getClassName());
		// The incoming species map is passed on unchanged inside the measurement.
		assertEquals(ages, ((Measurement) started.getSerializableExtra("VALUES")).speciesMTaks);
		// The list closes itself once measuring has started.
		assertTrue(m.isFinishing());
	}

	private static HashMap<String, Integer> mapOf(String k, int v) {
		HashMap<String, Integer> map = new HashMap<>();
		map.put(k, v);
		return map;
	}

	@Test
	public void openAddressWithoutSpeciesMapCreatesArea() {
		// The area is created even without a species map.
		MainActivity m = main(openAddress(A1, null));
		assertEquals(1, Engine.getAreasCount());
		// Not calibrated: calibration is asked for first, behind the permission request.
		assertNotNull(shadowOf(m).getLastRequestedPermission());
	}

	@Test
	public void measuringAsksForPermissionsThenWarns() {
		Engine.setRelascopeWidth(76);
		area(A1);
		MainActivity m = main();
		shadowOf(list(m)).performItemClick(0);
		assertEquals(MainActivity.REQUEST_PERMISSION, shadowOf(m).getLastRequestedPermission().requestCode);
		// -1 is PackageManager.PERMISSION_DENIED for both requested permissions, which brings up
		// the PermissionDialog.
		m.onRequestPermissionsResult(MainActivity.REQUEST_PERMISSION, MainActivity.PERMISSIONS, new int[] { -1, -1 });
		idle();
		assertNotNull(m.getFragmentManager().findFragmentByTag(PermissionDialog.TAG));

		// Once both permissions are granted, the same row click goes straight to species
		// selection.
		shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(list(m)).performItemClick(0);
		assertEquals(SelectSpeciesActivity.class.getName(), next(m).getComponent().getClassName());
	}

	@Test
	public void measuringStartsWhenTheLocationSettingsReturnToARecreatedList() {
		calibrateAndGrant();
		area(A1);
		// Toggling turns the location preference on, as asserted next, so the GPS state is checked
		// before measuring.
		Engine.changeLocationPreference();
		assertTrue(Engine.getLocationPreference());
		// With GPS off, the row click shows the alert that offers the location settings.
		shadowOf((LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		c.get().findViewById(R.id.splash).performClick();
		shadowOf(list(c.get())).performItemClick(0);
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // GPS off: open its settings
		idle();
		Intent settings;
		// Earlier starts, such as the licence screen opened at start-up, are skipped until the
		// settings intent is found.
		do
			settings = shadowOf(c.get()).getNextStartedActivity();
		while (!android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(settings.getAction()));

		c.recreate(); // rotated while in the settings
		// The result reaches the recreated activity; even RESULT_CANCELED must go on to measure
		// area A1, so the pending area has to survive recreation.
		shadowOf(c.get()).callOnActivityResult(LocationActivity.REQUEST_LOCATION_SETTINGS,
				android.app.Activity.RESULT_CANCELED, null);
		Intent started = next(c.get());
		assertEquals(SelectSpeciesActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(A1, ((Measurement) started.getSerializableExtra("VALUES")).area.address.address);
	}
}
