/*
 * Robolectric tests of the preferences screen. They check that values chosen through the
 * fragment's preferences are read back by the Engine, and that a database picked by the user
 * replaces the data or leaves it unchanged when the file is not a database. They also check that
 * the About screen shows the version and opens its links. setUp builds the activity and takes the
 * fragment hosted in android.R.id.content.
 */
package pl.com.jaldetra.dendroskop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.jaldetra.dendroskop.Fixture.*;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pl.com.norveno.android.libs.applicenseclient.activities.AppLicenseActivity;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	private PreferencesActivity activity;
	private PreferencesFragment fragment;

	@Before
	public void setUp() throws Exception {
		freshEngine();
		activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		fragment = (PreferencesFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	private void click(String key) {
		Preference p = fragment.findPreference(key);
		// Invokes the preference's click listener directly instead of going through the list view.
		p.getOnPreferenceClickListener().onPreferenceClick(p);
	}

	@Test
	public void valuesChosenOnTheScreenAreThoseTheCodeReads() {
		((CheckBoxPreference) fragment.findPreference("measurement_location")).setChecked(true);
		assertTrue(Engine.getLocationPreference());

		ListPreference type = (ListPreference) fragment.findPreference("measurement_type");
		// Entry 1 must read back as INDENSITY and entry 0 as MEASUREMENT.
		type.setValue(type.getEntryValues()[1].toString());
		assertEquals(AppProperties.MeasurementType.INDENSITY, Engine.getMeasurementType());
		type.setValue(type.getEntryValues()[0].toString());
		assertEquals(AppProperties.MeasurementType.MEASUREMENT, Engine.getMeasurementType());

		ListPreference interval = (ListPreference) fragment.findPreference("capture_interval");
		interval.setValue("30");
		// The stored value is read as seconds and turned into milliseconds: 30 gives 30000.
		assertEquals(30000, Engine.getCaptureDelay());

		// Each offered factor is an index the code maps to 1, 2 or 4.
		ListPreference factor = (ListPreference) fragment.findPreference("relascope_factor");
		HashSet<Integer> factors = new HashSet<>();
		// Each offered value is set in turn, and the set of factors read back must be exactly 1, 2
		// and 4.
		for (CharSequence v : factor.getEntryValues()) {
			factor.setValue(v.toString());
			factors.add(Engine.getRelascopeFactor());
		}
		assertEquals(new HashSet<>(Arrays.asList(1, 2, 4)), factors);

		ListPreference alignment = (ListPreference) fragment.findPreference("alignment_type");
		assertEquals(Arrays.asList("RD", "RU", "LD", "LU"), Arrays.asList(alignment.getEntryValues()));
		alignment.setValue("LU");
		// The chosen code is stored under the same key, so it reads back as LU rather than the
		// default RD.
		assertEquals("LU", PreferenceManager.getDefaultSharedPreferences(app()).getString("alignment_type", "RD"));
	}

	@Test
	public void importDatabaseReplacesTheData() throws Exception {
		area(A1);
		File picked = new File(app().getCacheDir(), "picked.db");
		// Copies the bundled database and adds area A3, so the imported data can be told apart
		// from the current A1.
		try (InputStream in = app().getAssets().open("db/dendroskop.db")) {
			Files.copy(in, picked.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		SQLiteDatabase db = SQLiteDatabase.openDatabase(picked.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		ContentValues v = new ContentValues();
		v.put("address", A3);
		v.put("created", "20250101120000");
		db.insert("areas", null, v);
		db.close();

		click("action_import_database");
		// Confirming the warning starts the system document picker; its result is then delivered
		// directly below.
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
		fragment.onActivityResult(PreferencesFragment.REQUEST_IMPORT_DATABASE, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picked)));

		assertEquals(activity.getString(R.string.prefrences_import_database_success_message),
				ShadowToast.getTextOfLatestToast());
		// One area, and that area is A3, which shows A1's data was replaced rather than merged.
		assertEquals(1, Engine.getAreasCount());
		assertEquals(A3, Engine.getAreas("").get(0).address.address);
	}

	@Test
	public void importOfAFileThatIsNoDatabaseKeepsTheData() throws Exception {
		area(A1);
		File picked = new File(app().getCacheDir(), "picked.csv");
		// 100 repeated CSV lines form a file that is not a database.
		Files.write(picked.toPath(), new String(new char[100]).replace("\0", "address;count;thickness\n").getBytes());
		fragment.onActivityResult(PreferencesFragment.REQUEST_IMPORT_DATABASE, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picked)));

		assertEquals(activity.getString(R.string.prefrences_import_database_failure_message),
				ShadowToast.getTextOfLatestToast());
		// After the failed import, the existing area A1 is still there.
		assertEquals(A1, Engine.getAreas("").get(0).address.address);
	}

	@Test
	public void aboutShowsVersionAndLinks() {
		click("about_activity");
		Intent i = shadowOf(activity).getNextStartedActivity();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, i).setup().get();
		assertEquals("1.0", ((TextView) about.findViewById(R.id.version_code)).getText().toString());
		View license = about.findViewById(R.id.checkLicense);
		((ViewGroup) license.getParent()).getChildAt(2).performClick(); // the producer link
		assertEquals(Intent.ACTION_VIEW, shadowOf(about).getNextStartedActivity().getAction());
		// The licence button opens the licence screen from the library.
		license.performClick();
		assertEquals(AppLicenseActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent()
				.getClassName());
	}
}
