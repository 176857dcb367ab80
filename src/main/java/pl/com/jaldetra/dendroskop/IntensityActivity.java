/*
 * Shows, for one Area, per-species averages of thickness and symptom intensity with the intensity
 * as a percentage of thickness, then column totals below the rows. The Area comes from the
 * launching intent on first creation and from saved state after recreation. The rows are rebuilt
 * by populate on every onResume and on every toggle of the brutto switch. Engine.getInstance runs
 * in onCreate before any of those populate calls.
 */
package pl.com.jaldetra.dendroskop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import pl.com.jaldetra.dendroskop.entity.Area;
import pl.com.jaldetra.dendroskop.entity.Measurements;

public class IntensityActivity extends Activity {

	public static final String PARAM_AREA = "AREA";

	private Area area = null;

	private Switch brutto;

	private Switch bruttoBackground;

	private LinearLayout container;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intensity);

		brutto = (Switch) findViewById(R.id.intensity_brutto_netto);
		bruttoBackground = (Switch) findViewById(R.id.intensity_brutto_netto_background);
		brutto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				populate();
				// populate has already read the new brutto state, and the background switch is
				// then flipped, so each toggle of the front switch toggles it too.
				bruttoBackground.setChecked(!bruttoBackground.isChecked());
			}
		});

		container = (LinearLayout) findViewById(R.id.intensity_values);

		try {
			Engine.getInstance(getApplicationContext());

			// After recreation the area is left null here, because onRestoreInstanceState fills it
			// after onCreate and before onResume calls populate.
			if (savedInstanceState == null) {
				Intent intent = getIntent();
				area = (Area) intent.getSerializableExtra(PARAM_AREA);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		populate();
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		area = (Area) savedInstanceState.getSerializable(PARAM_AREA);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(PARAM_AREA, area);
		super.onSaveInstanceState(outState);
	}

	private void populate() {

		Measurements measurements = Engine.getMeasurements(area);

		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				getResources().getDimensionPixelSize(
						R.dimen.intensity_item_height));

		// Clearing first keeps repeated populate calls from stacking a second set of rows under
		// the old ones.
		container.removeAllViews();

		int sumNetThickness = 0;
		int sumBruttoSymptoms = 0;

		// Netto values are 80% of brutto. For example, an average thickness of 25 gives
		// Math.round(25 * 0.8) = 20.
		float coefficient = brutto.isChecked() ? 1f : 0.8f;

		for (String key : measurements.getKeys()) {
			int thickness = Math.round((measurements.getAverageThickness(key) * coefficient));
			int bruttoSymptoms = Math.round(measurements.getAverageIntensity(key)
					* coefficient);
			// Integer division truncates. For example, 7 symptoms on thickness 20 gives 700 / 20 =
			// 35. A zero thickness shows 0 instead of throwing ArithmeticException.
			int precent = thickness != 0 ? bruttoSymptoms * 100 / thickness
					: 0;
			// The totals add up the already rounded row values, so the total percentage comes from
			// these sums and is not an average of the row percentages.
			sumNetThickness += thickness;
			sumBruttoSymptoms += bruttoSymptoms;

			View item = inflater.inflate(R.layout.intensity_item, null);
			container.addView(item, layoutParams);
			((TextView) item.findViewById(R.id.intensity_item_species))
					.setText(measurements.getSpecies(key).caption);
			((TextView) item.findViewById(R.id.intensity_item_thickness))
					.setText(Integer.toString(thickness));
			((TextView) item.findViewById(R.id.intensity_item_intensity))
					.setText(Integer.toString(bruttoSymptoms));
			((TextView) item.findViewById(R.id.intensity_item_precent))
					.setText(Integer.toString(precent));
		}

		// With no species, both sums stay 0 and the total percentage is 0.
		int sumPrecent = sumNetThickness != 0 ? sumBruttoSymptoms * 100
				/ sumNetThickness : 0;

		((TextView) findViewById(R.id.intensity_thickness)).setText(Integer
				.toString(sumNetThickness));
		((TextView) findViewById(R.id.intensity_intensity)).setText(Integer
				.toString(sumBruttoSymptoms));
		((TextView) findViewById(R.id.intensity_precent)).setText(Html
				.fromHtml(String.format("<u>%d</u>", sumPrecent)));
	}
}
