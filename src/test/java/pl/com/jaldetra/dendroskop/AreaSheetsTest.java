/*
 * Drives the evaluation, growths and intensity sheets of an area through Robolectric and checks
 * the figures each sheet shows and keeps. Each test saves an area with MeasuringFixture helpers
 * and opens a sheet for it with open(), which also sets the activity that the text and typeAge
 * helpers search. Per-species rows are reached by tags built from a prefix and the caption, such
 * as AGE_SO1, and sheet totals by view id. Saving goes through the sheet's save menu item, and
 * reopening the sheet reads the stored values back.
 */
package pl.com.jaldetra.dendroskop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.jaldetra.dendroskop.MeasuringFixture.*;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pl.com.jaldetra.dendroskop.entity.Area;

/** The evaluation, growths and intensity sheets of an area. */
@RunWith(RobolectricTestRunner.class)
public class AreaSheetsTest {

	/**
	 * The sheet most recently opened by open(); the text and typeAge helpers look up views in it,
	 * so they must follow an open() call.
	 */
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		engine();
	}

	/**
	 * Reloads the area from the database before building the activity, so a second open() shows
	 * what the earlier save stored rather than the test's own Area object.
	 */
	private <T extends Activity> T open(Class<T> cls, Area area) {
		T a = Robolectric.buildActivity(cls, intent(cls, "AREA", Engine.getDatabase().getArea(area.id))).setup().get();
		activity = a;
		return a;
	}

	/**
	 * Per-species rows are found by view tag in the whole window, because their fields are built
	 * per caption and have no fixed id.
	 */
	private String text(String tag) {
		return ((TextView) activity.getWindow().getDecorView().findViewWithTag(tag)).getText().toString();
	}

	/**
	 * Sheet-wide fields such as sums have fixed ids and are read directly.
	 */
	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Setting the text is enough to make the sheet recompute; the asserts that follow read the new
	 * figures without any further step.
	 */
	private void typeAge(String tag, String age) {
		((EditText) activity.getWindow().getDecorView().findViewWithTag(tag)).setText(age);
	}

	@Test
	public void evaluationFromTypedAgesIsSaved() {
		Area area = saved(area(ADDRESS), false, "SO", 2, 17, 200);
		open(EvaluationSpecActivity.class, area);
		assertEquals("10", text(R.id.evaluationspec_item_participation));
		assertEquals("17.0", text(R.id.evaluationspec_item_height));
		assertEquals("200", text(R.id.evaluationspec_sum_thickness));
		// Until an age is typed the row has no site class or density; the age drives both of the
		// following results.
		typeAge("AGE_SO1", "60");
		// sample curves: height 17 m at 60 years lies nearest site class II; 200 / V(II, 60) = 200 / 302.2
		assertEquals("II", text("BONITATION_SO1"));
		assertEquals("0.7", text("DENSITY_SO1"));
		assertEquals("0.7", text(R.id.evaluationspec_sum_foliage));
		// The toast text is the only sign the test checks that the save finished.
		shadowOf(activity).clickMenuItem(R.id.action_save);
		assertEquals(app().getString(R.string.saved), ShadowToast.getTextOfLatestToast());

		// The second open must show the typed age and its site class, which proves both were
		// written to the database and not only held in the view.
		open(EvaluationSpecActivity.class, area);
		assertEquals("60", text("AGE_SO1"));
		assertEquals("II", text("BONITATION_SO1"));
	}

	@Test
	public void growthsWithDensityAndBruttoAreSavedAndReopened() {
		Area area = saved(area(ADDRESS), false, "SO", 2, 17, 200);
		GrowthsActivity growths = open(GrowthsActivity.class, area);
		Spinner densities = (Spinner) growths.findViewById(R.id.growths_densities);
		assertEquals(3, densities.getSelectedItemPosition()); // no ages yet: stand density 0, the lowest class
		typeAge("AGE_SO1", "60");
		assertEquals("42.4", text("LT_SO1")); // 200 * 0.212
		assertEquals("41.6", text("GR_SO1"));
		// Moving the density class from the lowest (3) to position 0 raises the large-timber
		// factor, which changes LT_SO1 from 42.4 to 50.0.
		densities.setSelection(0);
		idle(0);
		assertEquals("50.0", text("LT_SO1")); // 200 * 0.25
		((Switch) growths.findViewById(R.id.growths_brutto_netto)).setChecked(true);
		// gross: times 1.25
		assertEquals("62.5", text("LT_SO1"));
		// 52.0 is 41.6 × 1.25, so GR_SO1 did not change with the density class, only with the
		// gross switch; GR75 and GR50 are 0.75 and 0.5 of it (39.0 and 26.0).
		assertEquals("52.0", text("GR_SO1"));
		assertEquals("39.0", text("GR75_SO1"));
		assertEquals("26.0", text("GR50_SO1"));
		// With one species the sheet total equals that species' large-timber figure.
		assertEquals("62.5", text(R.id.growths_largetimber));
		shadowOf(growths).clickMenuItem(R.id.action_save);

		growths = open(GrowthsActivity.class, area);
		// Reopening must restore the density class, the gross switch and the age, and the large
		// timber must again be the gross 62.5.
		assertEquals(0, ((Spinner) growths.findViewById(R.id.growths_densities)).getSelectedItemPosition());
		assertTrue(((Switch) growths.findViewById(R.id.growths_brutto_netto)).isChecked());
		assertEquals("60", text("AGE_SO1"));
		assertEquals("62.5", text("LT_SO1"));
	}

	@Test
	public void intensityPercentagesNettoAndBrutto() {
		// Two species, so the intensity sheet has a sum over both and a row per species.
		Area area = saved(area(ADDRESS), true, "SO", 2, 25, 100, "SW", 1, 15, 42); // second counts 25 and 10
		open(IntensityActivity.class, area);
		// net: 0.8 of the averages; SW 33.6 -> 34 and 8, 8 * 100 / 34 = 23
		assertEquals("114", text(R.id.intensity_thickness));
		// The percent is rounded down: net 28 × 100 / 114 is 24.6 and shows as 24; gross 35 × 100
		// / 142 is also 24.6, so switching to gross changes the sums but not the percent.
		assertEquals("28", text(R.id.intensity_intensity));
		assertEquals("24", text(R.id.intensity_precent));
		((Switch) activity.findViewById(R.id.intensity_brutto_netto)).setChecked(true);
		// Gross thickness is the plain 100 + 42 = 142, where net was 0.8 of each and rounded per
		// species (80 + 34 = 114).
		assertEquals("142", text(R.id.intensity_thickness));
		assertEquals("35", text(R.id.intensity_intensity));
		assertEquals("24", text(R.id.intensity_precent));
		// The second child of the values list is the SW row, whose own percent is asserted
		// separately from the total.
		TextView sw = (TextView) ((android.view.ViewGroup) activity.findViewById(R.id.intensity_values)).getChildAt(1)
				.findViewById(R.id.intensity_item_precent);
		assertEquals("23", sw.getText().toString());
	}

	/** A species group without large-timber factors has none, as a database from elsewhere may hold it. */
	@Test
	public void largeTimberOfAGroupWithoutFactorsIsZero() {
		// An unknown group "XX" must give zero instead of failing, even with a real age and
		// thickness.
		assertEquals(0f, Engine.getIBLFactors().getLargeTimber("0,8", "XX", 60, 200), 0f);
	}
}
