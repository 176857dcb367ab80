/*
 * Shows one row per species evaluation of an area, lets the user enter a stand age for each row,
 * and saves those ages. onCreate makes sure the Engine exists and loads the Gompertz factors. On a
 * fresh start it also loads the area from the intent, whether ages were already set, and
 * evaluations computed from the area's measurements; after recreation those three come from saved
 * state instead. onResume rebuilds all rows through populate and wires each age field to recompute
 * its row's bonitation and stand density and the total. While ages are unset, leaving the first
 * row's age field once copies its value into every other row. The save menu item hands the
 * evaluations to Engine.saveSpeciesAges.
 */
package pl.com.jaldetra.dendroskop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;

import pl.com.jaldetra.dendroskop.entity.Area;
import pl.com.jaldetra.dendroskop.entity.Evaluation;
import pl.com.jaldetra.dendroskop.entity.Evaluations;
import pl.com.jaldetra.dendroskop.entity.GompertzFactors;
import pl.com.jaldetra.dendroskop.entity.MeasurementItem;
import pl.com.jaldetra.dendroskop.widget.CustomTextWatcher;

public class EvaluationSpecActivity extends Activity {

	public static final String PARAM_AREA = "AREA";
	public static final String PARAM_AGE_HASSET = "AGE_SET";

	/**
	 * Each tag prefix is joined with an evaluation key to find that row's views, e.g. key "3"
	 * gives "AGE_3".
	 */
	private static final String TAG_AGE = "AGE_";
	private static final String TAG_BONITATION = "BONITATION_";
	private static final String TAG_STANDDENSITY = "DENSITY_";

	public static final String PARAM_EVALUATION = "EVALUATION";

	private Area area = null;
	private Evaluations evaluations;
	private GompertzFactors factors;
	/**
	 * False means the next blur of an age field may copy the first row's age into the others;
	 * after that blur it is true.
	 */
	private boolean ageHasSet = false;

	private LinearLayout container;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.evaluation_spec);

		container = (LinearLayout) findViewById(R.id.evaluation_values);

		try {
			// The result is ignored; the call only ensures the singleton exists so the static
			// Engine accessors below return data instead of fallbacks.
			Engine.getInstance(getApplicationContext());

			factors = Engine.getGompertzFactors();

			// Only on a fresh start; after recreation onRestoreInstanceState fills these fields
			// before onResume runs.
			if (savedInstanceState == null) {
				Intent intent = getIntent();

				area = (Area) intent.getSerializableExtra(PARAM_AREA);
				ageHasSet = Engine.getSpeciesAges(area);
				// Any exception here is only printed, and area and evaluations stay as they were.
				evaluations = Engine.getMeasurements(area).getEvaluations(area,
						factors);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {

		// Rows are rebuilt on every resume, and the returned field is the first age field that is
		// still empty, if any.
		EditText editText = populate();
		
		//Set keypad auto show
		if (editText != null) {
			editText.requestFocus();
			// Shows the soft keyboard for the focused empty age field and pans the window instead
			// of resizing it.
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | 
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}

		
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		area = (Area) savedInstanceState.getSerializable(PARAM_AREA);
		// The restored evaluations keep ages already typed, so populate shows them again.
		evaluations = (Evaluations) savedInstanceState
				.getSerializable(PARAM_EVALUATION);
		ageHasSet = savedInstanceState.getBoolean(PARAM_AGE_HASSET);

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(PARAM_AREA, area);
		outState.putSerializable(PARAM_EVALUATION, evaluations);
		outState.putBoolean(PARAM_AGE_HASSET, ageHasSet);

		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present
		getMenuInflater().inflate(R.menu.evaluationspec_save, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.action_save) {
			save();
		}
		return true;
	}

	
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			View focusedView = getCurrentFocus();
			if (focusedView != null) {
				// Nothing happens when no view has focus.
				imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
				imm.showSoftInputFromInputMethod(focusedView.getWindowToken(), 0);
			} 
		} 
	}
	
	private void save() {
		hideKeyboard();
		// Persists the ages for the area; the toast appears whatever the save does.
		Engine.saveSpeciesAges(area, evaluations);
		
		Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
	}

	private EditText populate() {

		View row;
		TextView textView;

		// Needed because populate runs on every resume; without it, rows would pile up.
		container.removeAllViews();

		String participationLabel0 = getResources().getString(
				R.string.evaluationspec_participation0);

		LayoutInflater inflater = LayoutInflater.from(this);

		// Running total of row thicknesses, e.g. rows of 12 and 8 give 20.
		int thicknessSum = 0;
		EditText firstUnset = null;

		for (String index : evaluations.getKeys()) {

			Evaluation evaluation = evaluations.get(index);
			thicknessSum += evaluation.thickness;

			row = inflater.inflate(R.layout.evaluationspec_item, null);
			container.addView(row);

			String participationShow;
			// A participation of 0 is shown as the label string rather than the digit.
			if (evaluation.participation == 0) {
				participationShow = participationLabel0;
			} else {
				participationShow = Integer.toString(evaluation.participation);
			}

			textView = (TextView) row
					.findViewById(R.id.evaluationspec_item_participation);
			textView.setText(participationShow);

			textView = (TextView) row
					.findViewById(R.id.evaluationspec_item_species);
			textView.setText(evaluation.species.caption);

			// Height is written only when positive; otherwise the field keeps its layout default.
			if (evaluation.height > 0) {
				textView = (TextView) row
						.findViewById(R.id.evaluationspec_item_height);
				textView.setText(MeasurementItem.format("%.1f",
						evaluation.height));
			}

			textView = (TextView) row
					.findViewById(R.id.evaluationspec_item_thickness);
			textView.setText(Integer.toString(evaluation.thickness));
			
			textView = (TextView) row
					.findViewById(R.id.evaluationspec_item_thickness);
			textView.setText(Integer.toString(evaluation.thickness));

			textView = (TextView) row
					.findViewById(R.id.evaluationspec_item_bonitation);
			// The tags let the age watcher find this row's bonitation and density views through
			// findViewWithTag on the container.
			textView.setTag(TAG_BONITATION + index);

			textView = (TextView) row
					.findViewById(R.id.evaluationspec_item_foliage);
			textView.setTag(TAG_STANDDENSITY + index);

			EditText editText = (EditText) row
					.findViewById(R.id.evaluationspec_item_age);
			editText.setTag(TAG_AGE + index);
			editText.addTextChangedListener(new CustomTextWatcher(editText,
					index) {

				@Override
				public void onTextChanged(EditText editText, String index,
						Editable s) {

					/*
					 * Intercept changing and compute other dependencies
					 */

					int age = 0;

					try {
						// Empty or non-numeric text fails to parse and leaves age at 0, e.g. ""
						// gives 0 and "45" gives 45.
						age = Integer.parseInt(s.toString());
					} catch (Exception e) {
					}

					/* Set new age for evaluation item */
					Evaluation item = evaluations.get(index);
					// The factors are passed to setAge, and the row then shows item.bonitation and
					// item.standDensity as read after the call.
					item.setAge(age, factors);

					/* Update bonitation for this item */
					TextView textView = (TextView) container
							.findViewWithTag(TAG_BONITATION + index);
					textView.setText(item.bonitation);

					/* Update stand density for this item */
					textView = (TextView) container.findViewWithTag(TAG_STANDDENSITY
							+ index);
					textView.setText(MeasurementItem.format("%.1f",
							item.standDensity));
					
					/* Update total stand density */
					refreshSum();
				}
			});

			// An existing age is shown with the cursor at its end; among empty fields, only the
			// first is remembered for focus.
			if (evaluation.age != 0) {
				editText.setText(Integer.toString(evaluation.age));
				editText.setSelection(editText.length());
			} else if (firstUnset == null) {
				firstUnset = editText;
			}

			editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {

					/* If age handle as single field */
					if (!ageHasSet && !hasFocus) {
						EditText age0 = (EditText) v;

						Iterator<String> iterator = evaluations.getKeys()
								.iterator();

						if (iterator.hasNext()) {

							/* Test for first field/item */
							String interestIndex = TAG_AGE
									+ iterator.next();

							if (v.getTag().equals(interestIndex)) {

								/* Copy first field to all others */
								String value = age0.getText().toString();
								// The iterator already passed the first key, so only the remaining
								// rows get the value, e.g. typing 60 in the first row fills 60
								// into every other row.
								while (iterator.hasNext()) {
									EditText age1 = (EditText) container
											.findViewWithTag(TAG_AGE
													+ iterator.next());
									if (age1 != null) {
										age1.setText(value);
										age1.setSelection(value.length());
									}
								}
							}
						}

						ageHasSet = true;
					}

				}

			});
		}

		/* Set sums */
		textView = (TextView) findViewById(R.id.evaluationspec_sum_thickness);
		// The thickness total is set once per populate; only the stand density total is refreshed
		// on edits.
		textView.setText(Integer.toString(thicknessSum));

		return firstUnset;
	}

	private void refreshSum() {
		// Recomputes the total from all evaluations rather than adding the changed row, and skips
		// it when the layout has no such view.
		TextView textView = (TextView) findViewById(R.id.evaluationspec_sum_foliage);
		if (textView != null) {
			textView.setText(MeasurementItem.format("%.1f",
					evaluations.getStandDensitySum()));
		}		
	}

}
