/*
 * Tests the export path from the preferences screen through MainActivity's export mode to
 * IntentPicker, along with a few Engine cases where there is no instance or no external storage.
 * Tests seed areas with Fixture helpers, drive activities with Robolectric shadows, and pass
 * results between activities by hand with receiveResult. The CSV written by ExportTask is found
 * through the file path in the picker intent and read as windows-1250, split on ";". export()
 * stores the MainActivity it drove in the static pickerOf, so a test can later hand that activity
 * the picker's result. setUp runs AsyncTask work inline unless a test swaps the executor.
 */
package pl.com.jaldetra.dendroskop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.jaldetra.dendroskop.Fixture.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import pl.com.jaldetra.dendroskop.entity.Measurement;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {

	@Before
	public void setUp() throws Exception {
		freshEngine();
		// With this executor an export task runs on the calling thread, so its file exists and its
		// follow-up is queued before idle() returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void exportTypeChosenInPreferencesOpensExportMode() {
		MainActivity m = main();
		shadowOf(m).clickMenuItem(R.id.action_settings);
		Intent settings = next(m);
		PreferencesActivity p = Robolectric.buildActivity(PreferencesActivity.class, settings).setup().get();
		Preference pref = ((PreferencesFragment) p.getFragmentManager().findFragmentById(android.R.id.content))
				.findPreference("action_export");
		pref.getOnPreferenceClickListener().onPreferenceClick(pref);
		AlertDialog d = alert();
		// The export-type dialog offers two choices; item 1 is picked here.
		assertEquals(2, shadowOf(d).getItems().length);
		shadowOf(d).clickOnItem(1);
		// The preferences screen answers with RESULT_EXPORT and closes; the choice does not reach
		// MainActivity without the next step.
		assertEquals(MainActivity.RESULT_EXPORT, shadowOf(p).getResultCode());
		assertTrue(p.isFinishing());

		// The result is handed to MainActivity by hand because separately built Robolectric
		// activities do not pass results to each other.
		shadowOf(m).receiveResult(settings, MainActivity.RESULT_EXPORT, null);
		idle();
		// Export mode shows the select-all row and hides the normal button bar.
		assertEquals(View.VISIBLE, m.findViewById(R.id.layout_set_everything).getVisibility());
		assertEquals(View.INVISIBLE, m.findViewById(R.id.main_buttonbar).getVisibility());
	}

	/** Two measured areas; in A1 the larger share (SW) has the higher species id. */
	private static void twoMeasuredAreas() {
		// A1 has one measurement with two species items (thickness 40 and 160), and both captions
		// have an age.
		long a = area(A1);
		measurement(a, 1, SO, "SO1", 4, 20, 40, 10);
		measurement(a, 1, SW, "SW1", 8, 25, 160, 30);
		age(a, "SO1", 60);
		age(a, "SW1", 80);
		long b = area(A2);
		measurement(b, 1, 5, "BRZ1", 5, 22, 50, 0);
	}

	/** Selects every area in export mode, answers the question, and returns the picker's intent. */
	private static Intent export(int mode, int answer) {
		// The mode is set before MainActivity is built, so the export that follows writes the file
		// for this mode.
		Engine.setExportMode(mode);
		MainActivity m = main();
		shadowOf(m).clickMenuItem(R.id.action_settings);
		Intent settings = next(m);
		shadowOf(m).receiveResult(settings, MainActivity.RESULT_EXPORT, null);
		idle();
		// The select-all checkbox marks every area for export.
		m.findViewById(R.id.cb_set_everything).performClick();
		shadowOf(m).clickMenuItem(R.id.action_export);
		// The answer decides removal: BUTTON_POSITIVE makes the picker intent carry DELETE_FILES,
		// and BUTTON_NEGATIVE leaves it out.
		alert().getButton(answer).performClick();
		idle();
		Intent picker = next(m);
		assertEquals(IntentPicker.class.getName(), picker.getComponent().getClassName());
		assertEquals("text/csv", picker.getStringExtra(IntentPicker.FILE_MIME_TYPE));
		pickerOf = m;
		return picker;
	}

	/**
	 * Set by each export() call and read after it; tests that use it must call export() first.
	 */
	private static MainActivity pickerOf;

	private static List<String[]> csv(Intent picker) throws Exception {
		File f = new File(picker.getStringExtra(IntentPicker.FILE_URI_KEY));
		List<String[]> rows = new ArrayList<>();
		// The limit −1 keeps trailing empty fields, so a line that ends in ";" gives a final ""
		// column, as the raw row's expected list shows.
		for (String line : new String(Files.readAllBytes(f.toPath()), Charset.forName("windows-1250")).split("\n"))
			rows.add(line.split(";", -1));
		return rows;
	}

	/**
	 * Returns the first row whose first two columns match; lines with fewer than two columns are
	 * skipped.
	 */
	private static String[] row(List<String[]> rows, String first, String second) {
		for (String[] r : rows)
			if (r.length > 1 && r[0].equals(first) && r[1].equals(second))
				return r;
		// The error names the missing key, so a failed lookup shows which row the CSV lacked.
		throw new AssertionError("no row " + first + ";" + second);
	}

	@Test
	public void processedExportPairsEachSpeciesWithItsOwnFigures() throws Exception {
		twoMeasuredAreas();
		Intent picker = export(0, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(new File(picker.getStringExtra(IntentPicker.FILE_URI_KEY)).getName().startsWith("Dendro_desc_"));
		assertFalse(picker.hasExtra(IntentPicker.DELETE_FILES));
		List<String[]> rows = csv(picker);
		// address; measurements; mean thickness
		assertEquals(200f, Float.parseFloat(row(rows, "12-34-5-67-0123  -0012-00", "1")[2]), 0f);
		assertEquals(50f, Float.parseFloat(row(rows, "12-35-1-02-0456  -0001-00", "1")[2]), 0f);
		String[] sw = row(rows, "", "SW1");
		// caption; thickness; age; ""; 80% intensity; intensity; percent; ""; share (tenths); height
		assertEquals(Arrays.asList("160", "80", "", "24", "30", "18", "", "8", "25,0"),
				Arrays.asList(sw).subList(2, 11));
		// Column 3 is the age, so SO1 must carry its own 60 and not SW1's 80.
		assertEquals("60", row(rows, "", "SO1")[3]);
		// The negative answer removes nothing, so both areas remain.
		assertEquals(2, Engine.getAreasCount());
	}

	@Test
	public void rawExportWithRemovalDeletesExportedAreas() throws Exception {
		twoMeasuredAreas();
		Intent picker = export(1, DialogInterface.BUTTON_POSITIVE);
		assertTrue(new File(picker.getStringExtra(IntentPicker.FILE_URI_KEY)).getName().startsWith("Dendro_data_"));
		assertTrue(picker.getBooleanExtra(IntentPicker.DELETE_FILES, false));
		List<String[]> rows = csv(picker);
		// "", caption, mean thickness, "", then amount; height; thickness per measurement
		assertEquals(Arrays.asList("", "SW1", "160", "", "8,0", "25,0", "160,0", ""), Arrays.asList(row(rows, "", "SW1")));
		// Column 4 of the header row heads the per-measurement values.
		assertEquals("Measurement", row(rows, "Area", "")[4]);

		// RESULT_DELETE given back to the activity that started the picker removes every exported
		// area.
		shadowOf(pickerOf).receiveResult(picker, MainActivity.RESULT_DELETE, null);
		assertEquals(0, Engine.getAreasCount());
	}

	private static File csvFile() throws Exception {
		// The name follows the raw export's prefix; the trailing ";" and newline let the tests
		// check that the bytes are copied unchanged.
		File f = new File(app().getFilesDir(), "Dendro_data_x.csv");
		Files.write(f.toPath(), "a;b;\n".getBytes("windows-1250"));
		return f;
	}

	private static IntentPicker picker(File f) {
		// DELETE_FILES is set, so a successful save should answer with RESULT_DELETE.
		Intent i = new Intent(app(), IntentPicker.class).putExtra(IntentPicker.FILE_URI_KEY, f.getAbsolutePath())
				.putExtra(IntentPicker.FILE_MIME_TYPE, "text/csv").putExtra(IntentPicker.DELETE_FILES, true);
		return Robolectric.buildActivity(IntentPicker.class, i).setup().get();
	}

	@Test
	public void pickerSavesOnDeviceThroughCreateDocument() throws Exception {
		File f = csvFile();
		IntentPicker p = picker(f);
		ListView list = p.getListView();
		// List items exist only after populating, so the click below needs this step.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(0);
		Intent create = shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
		assertEquals(f.getName(), create.getStringExtra(Intent.EXTRA_TITLE));

		File dest = new File(app().getCacheDir(), "chosen.csv");
		// A file Uri is returned as the created document, so the copied bytes can be read back
		// from disk.
		shadowOf(p).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(dest)));
		assertEquals("a;b;\n", new String(Files.readAllBytes(dest.toPath()), "windows-1250"));
		// After the copy the picker answers RESULT_DELETE, as export removal expects, and closes.
		assertEquals(MainActivity.RESULT_DELETE, shadowOf(p).getResultCode());
		assertTrue(p.isFinishing());
	}

	@Test
	public void pickerSendsToAnApp() throws Exception {
		ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Send");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/csv");
		// A component with an ACTION_SEND filter for text/csv makes the picker list a second entry
		// after the save-on-device one.
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(mail);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(mail, filter);
		// FileProvider keeps the roots it first read in a static cache, which outlives a test's folders.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		// The provider must be created for the app's authority, or the content Uri sent below
		// could not be opened for reading.
		Robolectric.buildContentProvider(FileProvider.class).create(app().getPackageManager()
				.resolveContentProvider("pl.com.jaldetra.dendroskop.provider", PackageManager.GET_META_DATA));
		File f = csvFile();
		IntentPicker p = picker(f);
		ListView list = p.getListView();
		assertEquals(2, list.getCount());
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(1);
		Intent send = shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(mail, send.getComponent());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
		// The receiving app gets read permission on the content Uri, without which it could not
		// open the file.
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertEquals("a;b;\n", new String(app().getContentResolver().openInputStream(stream).readAllBytes(), "windows-1250"));
		assertTrue(p.isFinishing());
	}

	/** Runs each task on a thread of its own, as on a device, and waits for it. */
	private static void onBackgroundThread(Runnable r) {
		Thread t = new Thread(() -> {
			try {
				r.run();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		});
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void exportWithNoPickerSaysSo() throws Exception {
		twoMeasuredAreas();
		MainActivity m = main();
		// With IntentPicker removed and activity checking on, starting the picker fails because
		// nothing matches the intent.
		shadowOf(app().getPackageManager()).removeActivity(new ComponentName(app(), IntentPicker.class));
		shadowOf(app()).checkActivities(true);
		// The task body runs on its own thread, and idle() then runs what it queued on the main
		// looper, such as the toast.
		ShadowPausedAsyncTask.overrideExecutor(ExportTest::onBackgroundThread);
		new ExportTask(Engine.getDatabase(), Engine.getDatabasePath(m), m, false, 0).execute(1L);
		idle();
		assertEquals(app().getString(R.string.export_no_matching_apps), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void engineWithoutInstanceOrExternalStorage() throws Exception {
		Context noExternal = new ContextWrapper(app()) {
			@Override
			public File getExternalFilesDir(String type) {
				return null;
			}
		};
		// With no external files dir, the screenshots path falls back to the app's internal files
		// dir.
		assertTrue(Engine.getScreenshootsPath(noExternal).startsWith(app().getFilesDir().getPath()));

		// The measurement is built while the engine still exists, since it needs an area read from
		// the database.
		Measurement data = new Measurement(Engine.getDatabase().getArea(area(A1)));
		Field instance = Engine.class.getDeclaredField("instance");
		instance.setAccessible(true);
		Object engine = instance.get(null);
		// With the singleton cleared, both calls below must cope with a missing engine: one must
		// not throw, and the other returns null.
		instance.set(null, null);
		try {
			Engine.stopAnyLocationRequest();
			assertNull(Engine.saveMeasurements(data));
		} finally {
			// The engine is restored in finally, because later tests pick it up through
			// getInstance.
			instance.set(null, engine);
		}
	}

	@Test
	public void locationUpdatesEndAfterReinitialize() throws Exception {
		calibrateAndGrant();
		// The preference turns on location recording, so starting a measurement registers one
		// location listener.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("measurement_location", true).commit();
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		LocationActivity a = Robolectric.buildActivity(LocationActivity.class).setup().get();
		Engine.startMeasurement(a, new Measurement(Engine.getDatabase().getArea(area(A1))));
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
		Engine.reinitialize(app());
		Engine.stop();
		// The listener started before reinitialize must be gone after stop, so reinitialize does
		// not leave it registered.
		assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
	}
}
