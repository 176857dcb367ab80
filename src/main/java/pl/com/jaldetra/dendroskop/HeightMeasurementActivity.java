/*
 * Measures a tree height with the device's tilt in three modes. The user first types the
 * horizontal distance to the tree, then aims at the treetop and confirms, which stores the current
 * angle as `baseAngle`. Finally the user aims at the base while the height is recomputed from each
 * reliable angle reading, and confirming returns it together with the caller's tag.
 * `GyroscopeManager` callbacks keep `currentSensorState` and `lastAngle` current, and each
 * confirmation needs a reliable state. The gyroscope runs only between `onResume` and `onPause`,
 * and the mode, distance, base angle and tag survive recreation.
 */
package pl.com.jaldetra.dendroskop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import pl.com.jaldetra.dendroskop.entity.MeasurementItem;

public class HeightMeasurementActivity extends Activity implements
        GyroscopeManager.GyroscopeListener, View.OnClickListener {

    // BUNDLE PARAMS
    private static final String PARAM_MODE = "MODE";
    private static final String PARAM_DISTANCE = "DISTANCE";
    private static final String PARAM_ANGLE = "ANGLE";

    // PUBLIC PARAMS
    public static final String PARAM_TAG = "TAG";
    public static final String PARAM_HEIGHT = "HEIGHT";

    // MODES
    private static final int MODE_HEIGHT = 0;
    private static final int MODE_TREETOP = 1;
    private static final int MODE_TREEBOTTOM = 2;

    /**
     * Open bounds at ±π/2 (±90°), where the tangent used by `calculateHeight` grows without limit.
     */
    private static final float MIN_ACCEPTED_ANGLE = (float) (-Math.PI / 2f);
    private static final float MAX_ACCEPTED_ANGLE = (float) (Math.PI / 2f);

    private static enum SensorState {
        STATE_OK, STATE_UNRELIABLE, STATE_INVALID_POSITION
    }

    // STATE
    private int mode = MODE_HEIGHT;
    private float baseAngle = 0;
    private float distance;
    /**
     * The last computed height is not saved with the instance state, so after recreation in base
     * mode it stays 0 until a new reading arrives.
     */
    private float height = 0;
    private String tag;
    private float lastAngle = 0;
    private SensorState currentSensorState = SensorState.STATE_OK;

    // VIEWS
    private Button heightButton;
    private Button cameraButton;
    private TextView value;
    private HeightMeasurementView cameraView;

    // UTILITIES
    private GyroscopeManager gyroscope;

    // LOGGING
    private static final String TAG = HeightMeasurementActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gyroscope = new GyroscopeManager(this, true);
        // The tag identifies the caller's height field; after recreation it comes from the saved
        // state instead.
        if (savedInstanceState == null) {
            tag = getIntent().getStringExtra(PARAM_TAG);
        }
        setContentView(R.layout.height_measurement);
        heightButton = (Button) findViewById(R.id.heightmeasurement_confirmheight);
        heightButton.setOnClickListener(this);
        cameraView = (HeightMeasurementView) findViewById(R.id.heightmeasurement_preview);
        cameraButton = (Button) findViewById(R.id.heightmeasurement_confirm);
        cameraButton.setOnClickListener(this);
        value = (TextView) findViewById(R.id.heightmeasurement_value);
        gyroscope.setListener(this);
    }

    @Override
    protected void onResume() {
        gyroscope.start();
        super.onResume();
    }

    @Override
    protected void onPause() {
        gyroscope.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (cameraView != null) {
            cameraView.releaseCamera();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(PARAM_TAG, tag);
        outState.putInt(PARAM_MODE, mode);
        outState.putFloat(PARAM_DISTANCE, distance);
        outState.putFloat(PARAM_ANGLE, baseAngle);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        tag = savedInstanceState.getString(PARAM_TAG);
        mode = savedInstanceState.getInt(PARAM_MODE);
        distance = savedInstanceState.getFloat(PARAM_DISTANCE);
        baseAngle = savedInstanceState.getFloat(PARAM_ANGLE);
        // Re-applies the visibility and hint for the restored mode.
        setMode(mode);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        // Zoom items exist only in the aiming modes; `invalidateOptionsMenu` after each zoom
        // change re-runs this, so their enabled state follows the camera's limits.
        if (mode != MODE_HEIGHT) {
            getMenuInflater().inflate(R.menu.camera, menu);
            menu.findItem(R.id.action_zoomin).setEnabled(
                    cameraView.isZoomInAvailable());
            menu.findItem(R.id.action_zoomout).setEnabled(
                    cameraView.isZoomOutAvailable());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_zoomin) {
            cameraView.zoomIn();
            invalidateOptionsMenu();
        } else if (id == R.id.action_zoomout) {
            cameraView.zoomOut();
            invalidateOptionsMenu();
        } else if (id == R.id.action_zoom1) {
            cameraView.setZoom(0);
            invalidateOptionsMenu();
        }
        return true;
    }

    private void setMode(int newMode) {
        findViewById(R.id.heightmeasurement_distanceeditor).setVisibility(
                newMode == MODE_HEIGHT ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.heightmeasurement_measurement).setVisibility(
                newMode == MODE_HEIGHT ? View.INVISIBLE : View.VISIBLE);
        // The value text is shown only when aiming at the base, although sensor error messages
        // also make it visible.
        value.setVisibility(newMode == MODE_TREEBOTTOM ? View.VISIBLE : View.INVISIBLE);
        if (newMode == MODE_TREETOP) {
            ((TextView) findViewById(R.id.heightmeasurement_hint))
                    .setText(R.string.heightmeasurement_treetop);
        } else if (newMode == MODE_TREEBOTTOM) {
            ((TextView) findViewById(R.id.heightmeasurement_hint))
                    .setText(R.string.heightmeasurement_treebottom);
        }
        mode = newMode;
        invalidateOptionsMenu();
    }

    /**
     * Each sight line rises or falls by |tan(angle)·distance| from eye level. If the two angles
     * lie on opposite sides of horizontal, the parts add; otherwise they subtract. For example, at
     * 20 m, a top at 0.785 rad (tan ≈ 1) and a base at −0.1 rad give 20 + 2.01 ≈ 22.0 m, while a
     * base at 0.1745 rad gives 20 − 3.53 ≈ 16.47 m. An angle of exactly 0 adds a zero term.
     */
    private float calculateHeight(float angle) {
        float bigger = Math.max(baseAngle, angle);
        float smaller = Math.min(baseAngle, angle);
        float hb = Math.abs((float) (Math.tan(bigger) * distance));
        float hs = Math.abs((float) (Math.tan(smaller) * distance));
        return Math.signum(bigger) != Math.signum(smaller) ? hb + hs : (hb > hs ? hb - hs
                : hs - hb);
    }

    @Override
    public void onClick(View v) {
        if (v == heightButton) {
            if (mode == MODE_HEIGHT) {
                try {
                    EditText editText = (EditText) findViewById(R.id.heightmeasurement_distance);
                    // Text that doesn't parse, or a distance that isn't positive, leaves the
                    // screen in distance-entry mode.
                    distance = Float.parseFloat(editText.getText().toString());
                } catch (Exception ex) {
                    distance = 0;
                }
                if (distance > 0) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(
                                getCurrentFocus().getWindowToken(), 0);
                        imm.showSoftInputFromInputMethod(getCurrentFocus()
                                .getWindowToken(), 0);
                    }
                    setMode(MODE_TREETOP);
                }
            }

        } else if (mode == MODE_TREETOP) {
            // The top angle is taken only from a reliable reading inside the accepted range.
            if (currentSensorState == SensorState.STATE_OK && angleAccepted(lastAngle)) {
                Log.i(TAG, "Angle reading: " + lastAngle);
                baseAngle = lastAngle;
                setMode(MODE_TREEBOTTOM);
            }
        } else if (mode == MODE_TREEBOTTOM) {
            // The result uses the height from the latest accepted base reading, so it needs at
            // least one reading that gave a positive height.
            if (currentSensorState == SensorState.STATE_OK && height > 0) {
                Intent result = new Intent();
                result.putExtra(PARAM_TAG, tag);
                result.putExtra(PARAM_HEIGHT, height);
                setResult(RESULT_OK, result);
                finish();
            }
        }
    }

    @Override
    public void onPositionChanged(float angle, boolean reliable) {
        // An unreliable reading shows the warning once when the state changes, and leaves
        // `lastAngle` as it was.
        if (!reliable) {
            if (currentSensorState != SensorState.STATE_UNRELIABLE) {
                currentSensorState = SensorState.STATE_UNRELIABLE;
                value.setVisibility(View.VISIBLE);
                value.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(
                                R.dimen.heightmeasurement_value_error_textsize));
                value.setText(getString(R.string.heightmeasurement_unreliable));
            }
        } else {
            if (currentSensorState != SensorState.STATE_OK) {
                currentSensorState = SensorState.STATE_OK;
                value.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(
                                R.dimen.heightmeasurement_value_textsize));
                // Back to normal: the value text stays visible only in base mode, where it shows
                // the height.
                if (mode != MODE_TREEBOTTOM) {
                    value.setVisibility(View.INVISIBLE);
                }
            }
            lastAngle = angle;
            // In base mode each accepted reading recomputes the height and updates the display.
            if (mode == MODE_TREEBOTTOM && angleAccepted(angle)) {
                height = calculateHeight(lastAngle);
                value.setText(MeasurementItem.format("%.2fm", height));
            }
        }

    }

    @Override
    public void onInvalidPosition() {
        // The invalid-position message is shown once when the state changes. The state returns to
        // OK on the next reliable reading, and confirmations are refused until then.
        if (currentSensorState != SensorState.STATE_INVALID_POSITION) {
            currentSensorState = SensorState.STATE_INVALID_POSITION;
            value.setVisibility(View.VISIBLE);
            value.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(
                            R.dimen.heightmeasurement_value_error_textsize));
            value.setText(getString(R.string.heightmeasurement_invalid_position));
        }
    }

    private static boolean angleAccepted(float angle) {
        return angle > MIN_ACCEPTED_ANGLE && angle < MAX_ACCEPTED_ANGLE;
    }
}
