/*
 * Shows one row per species evaluation of an area, where the user types an age, and recomputes
 * large timber and growth figures for each row and as totals. populate() rebuilds the rows and
 * tags each row's views with a prefix plus the evaluation key. refresh() then finds those views by
 * tag and fills them with values computed from the selected density, the brutto switch and the IBL
 * factors. The area and evaluations come from the intent on first creation and from the saved
 * bundle after recreation. save() stores the ages, the density position and the brutto flag
 * through Engine.
 */
package pl.com.jaldetra.dendroskop;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;

import pl.com.jaldetra.dendroskop.entity.Area;
import pl.com.jaldetra.dendroskop.entity.Evaluation;
import pl.com.jaldetra.dendroskop.entity.Evaluations;
import pl.com.jaldetra.dendroskop.entity.GompertzFactors;
import pl.com.jaldetra.dendroskop.entity.GrowthsSettings;
import pl.com.jaldetra.dendroskop.entity.IBLFactors;
import pl.com.jaldetra.dendroskop.entity.MeasurementItem;
import pl.com.jaldetra.dendroskop.widget.CustomTextWatcher;

public class GrowthsActivity extends Activity {

    public static final String PARAM_AREA = "AREA";
    public static final String PARAM_EVALUATION = "EVALUATION";
    public static final String PARAM_DENSITY = "DENSITY";

    /**
     * Each prefix joined with an evaluation key gives a row view a tag of its own, which refresh()
     * and the focus listener use to find that view in the container.
     */
    private static final String TAG_AGE = "AGE_";
    private static final String TAG_LARGETIMBER = "LT_";
    private static final String TAG_GROWTH = "GR_";
    private static final String TAG_GROWTH75 = "GR75_";
    private static final String TAG_GROWTH50 = "GR50_";

    private Area area;
    private GompertzFactors factors;
    private IBLFactors iblFactors;
    private Evaluations evaluations;

    private Switch brutto, bruttoBackground;
    private LinearLayout container;
    private Spinner densities;
    /**
     * True while populate() is filling rows, so the text watchers fired by setText do not call
     * refresh() once per row; populate() calls refresh() once at the end instead.
     */
    private boolean populating;
    private String[] densityLabels;
    /**
     * While false, the first row's age is copied to the other rows when that field loses focus. It
     * starts from Engine.getSpeciesAges and becomes true after any age field first loses focus.
     */
    private boolean ageHasSet = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.growths);

        densityLabels = getResources().getStringArray(R.array.growths_densities);
        densities = (Spinner) findViewById(R.id.growths_densities);

        brutto = (Switch) findViewById(R.id.growths_brutto_netto);
        bruttoBackground = (Switch) findViewById(R.id.growths_brutto_netto_background);

        // Toggling brutto rebuilds the rows, which ends in refresh(), and flips the background
        // switch each time, so the two switches change together.
        brutto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                populate();
                bruttoBackground.setChecked(!bruttoBackground.isChecked());
            }
        });

        container = (LinearLayout) findViewById(R.id.growths_values);
        // A density change only recomputes the figures; the rows themselves are kept.
        densities.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                refresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        try {
            // Load gompertz and IBL factors
            Engine.getInstance(getApplicationContext());
            factors = Engine.getGompertzFactors();
            iblFactors = Engine.getIBLFactors();

            // On recreation the intent and Engine are not read again; area and evaluations come
            // from onRestoreInstanceState instead.
            if (savedInstanceState == null) {
                area = (Area) getIntent().getSerializableExtra(PARAM_AREA);

                ageHasSet = Engine.getSpeciesAges(area);
                // Execute evaluation check
                evaluations = Engine.getMeasurements(area).getEvaluations(area, factors);

                GrowthsSettings gs = Engine.getGrowthsSettings(area);

                if (gs != null) {
                    // The saved brutto flag is restored; densityIndex is the spinner position
                    // stored by save(), mapped back to its label here.
                    brutto.setChecked(gs.brutto);
                    setDensity(densityLabels[gs.densityIndex]);
                }else{
                    setDefaultDensity();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        // populate() returns the first age field left empty, which then gets focus and a visible
        // keyboard; if every age is filled, focus is left as it is.
        EditText inRow = populate();
        if (inRow != null) {
            // Set focus
            inRow.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        area = (Area) savedInstanceState.getSerializable(PARAM_AREA);
        evaluations = (Evaluations) savedInstanceState.getSerializable(PARAM_EVALUATION);

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(PARAM_AREA, area);
        outState.putSerializable(PARAM_EVALUATION, evaluations);

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.growths_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            save();
        }
        return true;
    }

    private void save() {
        hideKeyboard();
        // Database save
        Engine.saveSpeciesAges(area, evaluations);
        // The spinner position is stored rather than its label, and onCreate maps it back through
        // densityLabels, so the spinner entries and the growths_densities array must keep the same
        // order.
        Engine.setGrowthsSettings(area, densities.getSelectedItemPosition(), brutto.isChecked());
        // Show toast
        Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
    }

    /**
     * Picks a density label from the summed stand density. For example, a sum of 0.75 is below
     * 0.90 but at least 0.70, so label index 1 is chosen, while anything below 0.50 gives index 3.
     * With null evaluations nothing is selected.
     */
    private void setDefaultDensity() {
        if (evaluations != null){
            float density = evaluations.getStandDensitySum();
            if (density >= 0.90f)
                setDensity(densityLabels[0]);
            else if (density >= 0.70f)
                setDensity(densityLabels[1]);
            else if (density >= 0.50f)
                setDensity(densityLabels[2]);
            else
                setDensity(densityLabels[3]);
        }
    }

    /**
     * Selects the first adapter item equal to the label; if none matches, the selection is left
     * unchanged.
     */
    private void setDensity(String density) {
        SpinnerAdapter adapter = densities.getAdapter();
        int len = adapter.getCount();
        for (int i=0; i<len; i++) {
            String item = (String)adapter.getItem(i);
            if (item.equals(density)) {
                densities.setSelection(i);
                break;
            }
        }
    }

    /**
     * Clears the container and inflates one row per evaluation key in key order, attaching
     * watchers and tags, then runs refresh() once. It returns the first row whose age is 0, or
     * null if there is none.
     */
    private EditText populate() {
        populating = true;
        container.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        EditText topAge = null;
        for (final String key : evaluations.getKeys()) {
            Evaluation item = evaluations.get(key);
            View row = inflater.inflate(R.layout.growth_item, null);
            container.addView(row);
            ((TextView) row.findViewById(R.id.growths_item_species)).setText(item.species.caption);
            EditText age = (EditText) row.findViewById(R.id.growths_item_age);
            age.setTag(TAG_AGE + key);
            // Each edit parses the text as the age, taking empty or non-numeric text as 0, stores
            // it on the evaluation found by key, and then recomputes unless the rows are still
            // being built.
            age.addTextChangedListener(new CustomTextWatcher(age, key) {
                @Override
                public void onTextChanged(EditText view, String key, Editable editable) {
                    int value = 0;
                    try {
                        value = Integer.parseInt(editable.toString());
                    } catch (Exception e) {
                    }
                    evaluations.get(key).setAge(value, factors);
                    if(!populating)
                    	refresh();
                }
            });
            // Setting the text here fires the watcher above, which only stores the age because
            // populating is still true.
            if (item.age != 0) {
                age.setText(Integer.toString(item.age));
                age.setSelection(age.length());
            } else {
                if (topAge == null)
                    topAge = age;
            }

            // The first time any age field loses focus while ageHasSet is false, and that field is
            // the first row, its text is copied into every other row's age field, with each copy
            // passing through that row's own watcher.
            age.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if(!ageHasSet && !hasFocus){
                        EditText edit = (EditText) view;

                        Iterator<String> iterator = evaluations.getKeys().iterator();

                        boolean firstRow = false;
                        String firstKey;
                        if(iterator.hasNext()){
                            firstKey = iterator.next();
                            // A row counts as the first one when its tag matches the first key of
                            // a new iteration over getKeys().
                            firstRow = view.getTag().equals(TAG_AGE + firstKey);
                        }

                        if(firstRow){
                            String value = edit.getText().toString();
                            while(iterator.hasNext()) {
                                EditText inView = (EditText) container.findViewWithTag(TAG_AGE + iterator.next());

                                if(inView != null) {
                                    inView.setText(value);
                                    inView.setSelection(value.length());
                                }
                            }
                        }
                        // This is set whichever row lost focus, so later focus changes never copy.
                        ageHasSet = true;
                    }
                }
            });
            row.findViewById(R.id.growths_item_largetimber).setTag(TAG_LARGETIMBER + key);
            row.findViewById(R.id.growths_item_growth).setTag(TAG_GROWTH + key);
            row.findViewById(R.id.growths_item_growth75).setTag(TAG_GROWTH75 + key);
            row.findViewById(R.id.growths_item_growth50).setTag(TAG_GROWTH50 + key);
        }
        populating = false;
        refresh();
        return topAge;
    }

    /**
     * Rounds to steps of 1/round. With round 10, 12.345 gives Math.round(123.45) = 123, which
     * divided by 10 is 12.3.
     */
    private float round10(float value, int round){
        return ((float)Math.round(value * round)) / round;
    }

    private void refresh() {
        // Brutto raises every figure by a quarter; for example, a growth of 4.0 shows as 5.0.
        float mul = brutto.isChecked()? 1.25f : 1;
        float lt;
        float gr;
        float gr75;
        float gr50;
        float sumLt = 0;
        float sumGr = 0;
        float sumGr75 = 0;
        float sumGr50 = 0;
        String density = (String) densities.getSelectedItem();
        Evaluation item;

        for (String key : evaluations.getKeys()) {
            item = evaluations.get(key);
            // Rows with age 0 are skipped, so their views are not updated and they add nothing to
            // the totals.
            if (item.age > 0) {
                // largeTimber is stored on the evaluation with the brutto multiplier already
                // applied.
                lt = iblFactors.getLargeTimber(density, item.species.speciesGroup, item.age, item.thickness) * mul;
                // Growth columns are rounded per row before summing, so their totals are sums of
                // the displayed values, whereas large timber is summed unrounded and rounded only
                // in the total.
                gr = round10(item.growth * mul, 10);
                gr75 = round10(item.growth * 0.75f * mul, 10);
                gr50 = round10(item.growth * 0.5f * mul, 10);
                item.largeTimber = lt;

                sumLt += item.largeTimber;
                sumGr += gr;
                sumGr75 += gr75;
                sumGr50 += gr50;

                ((TextView) container.findViewWithTag(TAG_LARGETIMBER + key)).setText(MeasurementItem.format("%.1f", lt));
                ((TextView) container.findViewWithTag(TAG_GROWTH + key)).setText(MeasurementItem.format("%.1f", gr));
                ((TextView) container.findViewWithTag(TAG_GROWTH75 + key)).setText(MeasurementItem.format("%.1f", gr75));
                ((TextView) container.findViewWithTag(TAG_GROWTH50 + key)).setText(MeasurementItem.format("%.1f", gr50));
            }
        }
        // Each total is set only if its view exists in the current layout.
        TextView lvLt = (TextView) findViewById(R.id.growths_largetimber);
        if (lvLt != null) lvLt.setText(MeasurementItem.format("%.1f", round10(sumLt, 10)));
        TextView lvGr = (TextView) findViewById(R.id.growths_growth);
        if (lvGr != null) lvGr.setText(MeasurementItem.format("%.1f", round10(sumGr, 10)));
        TextView lvGr75 = (TextView) findViewById(R.id.growths_growth75);
        if (lvGr75 != null) lvGr75.setText(MeasurementItem.format("%.1f", round10(sumGr75, 10)));
        TextView lvGr50 = (TextView) findViewById(R.id.growths_growth50);
        if (lvGr50 != null) lvGr50.setText(MeasurementItem.format("%.1f", round10(sumGr50, 10)));
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null)
            return;
        View focusedView = getCurrentFocus();
        if (focusedView != null) {
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            imm.showSoftInputFromInputMethod(focusedView.getWindowToken(), 0);
        }
    }
}
