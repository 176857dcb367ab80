/*
 * Shows one editable row per measurement item, where the user enters tree heights and a slope
 * angle, and keeps each row's thickness and the total current. Every height or slope change
 * recomputes thickness from `amount` and intensity from `amount2` through `SpeciesFactors`, using
 * a slope factor. It then updates the tagged thickness views and the sum. Heights can also come
 * from `HeightMeasurementActivity` (behind an info dialog) and the slope from
 * `SlopeMeasurementActivity`; their results are written into the matching `EditText`, whose
 * watcher updates the item. `populate` needs `measurements` and `values` set first, and saving
 * checks the heights of rows with a positive amount before handing the measurement to `Engine`.
 */
package pl.com.jaldetra.dendroskop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.com.jaldetra.dendroskop.entity.Area;
import pl.com.jaldetra.dendroskop.entity.Measurement;
import pl.com.jaldetra.dendroskop.entity.MeasurementItem;
import pl.com.jaldetra.dendroskop.entity.SpeciesFactors;
import pl.com.jaldetra.dendroskop.widget.CustomTextWatcher;

public class HeightEditorActivity extends Activity {

    // REQUEST CODES
    public static final int HEIGHT_MEASUREMENT = 1000;
    /**
     * Request code for the slope result handled in `onActivityResult`; `HEIGHT_MEASUREMENT` is
     * public because `HeightMeasurementInfoObserver` starts that activity on this activity's
     * behalf.
     */
    private static final int SLOPE_MEASUREMENT = 1001;

    // BUNDLE PARAMS
    public static final String PARAM_VALUES = "VALUES";
    public static final String PARAM_MODIFIED = "MODIFIED";
    public static final String PARAM_SLOPE = "SLOPE";

    // TAGS
    private static final String TAG_HEIGHT = "HEIGTH_";
    /**
     * Prefix plus row index tags each row's thickness view, so recalculation can find it with
     * `findViewWithTag`.
     */
    private static final String TAG_THICKNESS = "THICKNESS_";

    // DICT LIMITS
    private static final float MAX_HEIGHT = 60f;

    // STATE
    private boolean populating = false;
    private Measurement measurements;
    private List<MeasurementItem> values;
    private SpeciesFactors factors;
    private boolean modified = false;
    private int slope = 0;
    /**
     * Secant of the slope in degrees: slope 0 gives 1, and 30° gives 1/cos(30°) ≈ 1.155, which is
     * passed to every thickness calculation.
     */
    private float slopeFactor = (float) (1.0 / Math.cos(Math.toRadians(slope)));

    // VIEWS
    private LayoutInflater inflater;
    private LinearLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = LayoutInflater.from(this);

        try {
            Engine.getInstance(getApplicationContext());
            factors = Engine.getSpeciesFactors();
            setContentView(R.layout.height_editor);
            container = (LinearLayout) findViewById(R.id.heighteditor_container);

            // On first start the measurement arrives in the intent. After recreation it is
            // restored, and the rows are built, in `onRestoreInstanceState`, which runs after
            // `onCreate`.
            if (savedInstanceState == null) {
                measurements = (Measurement) getIntent().getSerializableExtra(
                        PARAM_VALUES);

                values = measurements.getItems();
                populate();

            }
            findViewById(R.id.heighteditor_measureslope).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivityForResult(new Intent(
                                            HeightEditorActivity.this,
                                            SlopeMeasurementActivity.class),
                                    SLOPE_MEASUREMENT);
                        }
                    });
        } catch (Exception e) {

        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        measurements = (Measurement) savedInstanceState
                .getSerializable(PARAM_VALUES);
        modified = savedInstanceState.getBoolean(PARAM_MODIFIED);
        slope = savedInstanceState.getInt(PARAM_SLOPE);
        slopeFactor = (float) (1.0 / Math.cos(Math.toRadians(slope)));
        values = measurements.getItems();
        populate();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(PARAM_VALUES, measurements);
        outState.putBoolean(PARAM_MODIFIED, modified);
        outState.putInt(PARAM_SLOPE, slope);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A measurement tied to an area gets the save menu; otherwise only the finish menu is
        // shown.
        if (measurements != null && measurements.area != null) {
            getMenuInflater().inflate(R.menu.heighteditor_save, menu);
        } else {
            getMenuInflater().inflate(R.menu.heighteditor_finish, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            save();
        } else if (item.getItemId() == R.id.action_finish
                || item.getItemId() == R.id.action_cancel) {
            // Finish or cancel leaves without saving, stopping any pending location request first.
            Engine.stopAnyLocationRequest();
            finish();
        }
        return true;
    }

    private void populate() {
        // While true, height watchers ignore the `setText` calls made while rows are built,
        // because a row's thickness view isn't in the container until that row is added.
        populating = true;
        EditText slopeEdit = (EditText) findViewById(R.id.heighteditor_slope);
        // The text is set before the watcher is attached, so this initial value doesn't trigger a
        // recalculation.
        slopeEdit.setText(Integer.toString(slope));
        slopeEdit.setSelection(slopeEdit.length());
        // Empty or non-numeric slope text counts as 0 (factor 1), and any change recomputes all
        // rows.
        slopeEdit.addTextChangedListener(new CustomTextWatcher(slopeEdit, PARAM_SLOPE) {

            @Override
            public void onTextChanged(EditText view, String id, Editable s) {
                try {
                    slope = Integer.parseInt(s.toString());
                } catch (Exception ex) {
                    slope = 0;
                }
                reaclaculateThickness();

            }
        });

        EditText firstEmpty = null;
        int count = values.size();

        for (int i = 0; i < count; i++) {
            MeasurementItem item = values.get(i);
            // The tag links this row's height field to a height measurement: the tag travels to
            // `HeightMeasurementActivity` and back, and `onActivityResult` finds the field by it.
            String heightTag = TAG_HEIGHT + Integer.toString(i);

            // Both values are computed before the row view is built, so the thickness shown and
            // the sum match the current height and slope.
            item.thickness = factors.getThickness(
                    item.species.speciesGroup, item.height, item.amount, slopeFactor);
            item.intensity = factors.getThickness(
                    item.species.speciesGroup, item.height, item.amount2, slopeFactor);

            View root = inflater.inflate(R.layout.heighteditor_item,
                    null);
            ((TextView) root.findViewById(R.id.treesheights_item_species))
                    .setText(item.species.caption);
            ((TextView) root.findViewById(R.id.treesheights_item_amount))
                    .setText(DecimalFormat.format(item.amount));

            View measureHeight = root
                    .findViewById(R.id.heighteditoritem_measureheight);
            measureHeight.setOnClickListener(new MeasureHeightClickListener(
                    heightTag));
            // Rows with a zero amount hide both the measure button and the height field;
            // `INVISIBLE` keeps their space in the layout.
            measureHeight.setVisibility(item.amount > 0 ? View.VISIBLE
                    : View.INVISIBLE);

            final EditText editText = (EditText) root
                    .findViewById(R.id.treesheights_item_height);
            editText.setTag(heightTag);
            editText.setVisibility(item.amount > 0 ? View.VISIBLE : View.INVISIBLE);
            // The watcher's id is the row index as a string, which the callback parses back to
            // find the item.
            editText.addTextChangedListener(new CustomTextWatcher(editText, Integer
                    .toString(i)) {

                @Override
                public void onTextChanged(EditText view, String id,
                                          Editable s) {
                    if (!populating) {
                        int index = Integer.parseInt(id);
                        MeasurementItem item = values.get(index);

                        try {
                            item.height = Float.parseFloat(s.toString());
                        } catch (Exception e) {
                            // Text that doesn't parse as a number, such as an empty field, sets
                            // the height to 0.
                            item.height = 0;
                        }
                        item.thickness = factors.getThickness(
                                item.species.speciesGroup, item.height, item.amount, slopeFactor);
                        item.intensity = factors.getThickness(
                                item.species.speciesGroup, item.height, item.amount2, slopeFactor);
                        TextView t = (TextView) container
                                .findViewWithTag(TAG_THICKNESS + id);
                        if (t != null) {
                            t.setText(Integer.toString(item.thickness));
                        }
                        refreshSum();
                    }
                }
            });
            // When the field loses focus, its text is rewritten with one decimal, for example
            // "12.34" becomes "12.3", and bad text becomes 0. The `setText` call fires the
            // watcher, so the item keeps the rounded value.
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        EditText text = (EditText) v;
                        float height = 0;
                        try {
                            height = Float.parseFloat(text.getText().toString());
                        } catch (Exception e) {
                        }
                        text.setText(MeasurementItem.format("%.1f", height));
                    }
                }
            });

            // Only rows with a positive amount get a thickness tag, so lookups for other rows
            // return null and are skipped.
            if (item.amount > 0) {
                TextView thickness = (TextView) root
                        .findViewById(R.id.treesheights_item_thickness);
                thickness.setText(Integer.toString(item.thickness));
                thickness.setTag(TAG_THICKNESS + Integer.toString(i));
            }
            // Stored heights are shown; the first row without one receives focus once all rows
            // exist.
            if (item.height > 0) {
                editText.setText(MeasurementItem.format("%.1f", item.height));
                editText.setSelection(editText.getText().length());
            } else if (firstEmpty == null) {
                firstEmpty = editText;
            }

            // Inserting at index i keeps the row order the same as the order of `values`.
            container.addView(root, i);
        }
        refreshSum();
        populating = false;
        // Focus is requested after `populating` is cleared, so any typing afterwards goes through
        // the height watchers.
        if (firstEmpty != null) {
            firstEmpty.requestFocus();
        }

    }

    private void refreshSum() {
        // Shows the measurement's own thickness total, and does nothing if the sum view isn't
        // found.
        TextView thicknessSum = ((TextView) findViewById(R.id.heighteditor_sum));
        if (thicknessSum != null) {
            thicknessSum.setText(Integer.toString(measurements
                    .getThicknessSum()));
        }
    }

    /**
     * Recomputes the slope factor and every row's thickness and intensity after a slope change,
     * then refreshes the sum.
     */
    private void reaclaculateThickness() {
        slopeFactor = (float) (1.0 / Math.cos(Math.toRadians(slope)));
        for (int i = 0, count = values.size(); i < count; i++) {
            MeasurementItem item = values.get(i);
            item.thickness = factors.getThickness(
                    item.species.speciesGroup, item.height, item.amount, slopeFactor);
            item.intensity = factors.getThickness(
                    item.species.speciesGroup, item.height, item.amount2, slopeFactor);

            // Rows with a zero amount have no tagged thickness view, so null is skipped here.
            TextView t = (TextView) container.findViewWithTag(TAG_THICKNESS
                    + Integer.toString(i));
            if (t != null) {
                t.setText(Integer.toString(item.thickness));
            }
        }
        refreshSum();
    }

    private void save() {
        // Reads the items from the measurement itself; this local list hides the `values` field.
        ArrayList<MeasurementItem> values = measurements.getItems();
        boolean ok = true;
        for (int i = 0, count = values.size(); i < count; i++) {
            MeasurementItem item = values.get(i);
            if (item.amount > 0) {
                // Every row with a positive amount needs a height in (0, 60]. For example, 0 or
                // 61.5 stops the save with an alert, while rows with a zero amount are not
                // checked.
                if (!(item.height > 0 && item.height <= MAX_HEIGHT)) {
                    ok = false;
                    break;
                }
            }
        }
        if (!ok) {
            Alert.okAlert(this, R.string.problem, R.string.heighteditor_notcompleted,
                    null);
        } else {
            Area area = Engine.saveMeasurements(measurements);

            Log.d("area.measurments", "" + (area != null ? area.measurements : null));
            // When the saved area now holds exactly one measurement, that area's measurement list
            // is opened before this screen closes; otherwise the screen just closes.
            if (area != null && area.measurements == 1) {
                Intent intent = new Intent(getApplicationContext(),
                        MeasurementsActivity.class);
                intent.putExtra("AREA", area);
                startActivity(intent);
            }
            finish();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == HEIGHT_MEASUREMENT) {
                // The returned tag picks the row's height field. Setting its text fires that row's
                // watcher, which stores the height and updates the thickness and sum.
                EditText editText = (EditText) container.findViewWithTag(intent
                        .getStringExtra(HeightMeasurementActivity.PARAM_TAG));
                editText.setText(MeasurementItem.format("%.1f",
                        intent.getFloatExtra(HeightMeasurementActivity.PARAM_HEIGHT, 0)));
                editText.setSelection(editText.length());
                editText.requestFocus();
            } else if (requestCode == SLOPE_MEASUREMENT) {
                EditText editText = (EditText) findViewById(R.id.heighteditor_slope);
                // Writing the returned angle into the slope field fires the slope watcher, which
                // recomputes every row. A missing extra gives 0.
                editText.setText(Integer.toString(
                        intent.getIntExtra("ANGLE", 0)));
                editText.setSelection(editText.length());
                editText.requestFocus();
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back also stops location requests and finishes, then the key still goes to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Engine.stopAnyLocationRequest();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Holds the row's height tag so the measured height can be routed back to the right field.
     */
    private class MeasureHeightClickListener implements View.OnClickListener {

        private String tag;

        public MeasureHeightClickListener(String tag) {
            this.tag = tag;
        }

        @Override
        public void onClick(View view) {
            HeightMeasurementInfoObserver.requestInfo(HeightEditorActivity.this, tag);
        }

    }

}
