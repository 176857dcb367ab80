package pl.com.jaldetra.dendroskop;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.com.jaldetra.dendroskop.entity.Address;
import pl.com.norveno.android.libs.applicenseclient.activities.AppLicenseActivity;

/** A fresh engine over the bundled database, and the rows the tests put in it. */
public final class Fixture {
	public static final String A1 = "12-34-5-67-0123-  -0012-00";
	public static final String A2 = "12-35-1-02-0456-  -0001-00";
	public static final String A3 = "13-01-2-03-0789-  -0002-00";
	/** Species of the bundled sample data: _id 1 SO (group SO), 3 SW (group SW). */
	public static final long SO = 1, SW = 3;

	private Fixture() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The singleton outlives a test; each test opens its own database file. */
	public static void freshEngine() throws Exception {
		Engine.getInstance(app()); // an earlier test's, or a new one
		Engine.getDatabase().close();
		Engine.reinitialize(app());
	}

	public static long area(String address) {
		return Engine.addArea(new Address(address));
	}

	/** Thickness and intensity are ints, as the app stores them. */
	public static void measurement(long areaId, int ordinal, long speciesId, String caption, float amount, float height,
			int thickness, int intensity) {
		Engine.getDatabase().getDb().execSQL("INSERT INTO measurements (area_id, ordinal, species_id, caption, amount,"
				+ " height, thickness, intensity, created) VALUES (?,?,?,?,?,?,?,?,?)", new Object[] { areaId, ordinal,
				speciesId, caption, amount, height, thickness, intensity, "20260101120000" });
	}

	public static void age(long areaId, String caption, int age) {
		Engine.getDatabase().getDb().execSQL("INSERT INTO species_ages (area_id, caption, age, created) VALUES (?,?,?,?)",
				new Object[] { areaId, caption, age, "20260101120000" });
	}

	public static void calibrateAndGrant() {
		Engine.setRelascopeWidth(76);
		shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/** MainActivity as a user sees it once the splash is gone; the licence screen it opens is left aside. */
	public static MainActivity main(Intent intent) {
		MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		a.findViewById(R.id.splash).performClick();
		idle();
		return a;
	}

	public static MainActivity main() {
		return main(new Intent(app(), MainActivity.class));
	}

	/** The next started activity of the app other than the licence screen (no permission requests). */
	public static Intent next(Activity a) {
		Intent i;
		do {
			i = shadowOf(a).getNextStartedActivity();
		} while (i != null && (i.getComponent() == null
				|| i.getComponent().getClassName().equals(AppLicenseActivity.class.getName())));
		return i;
	}

	public static AlertDialog alert() {
		idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	public static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
