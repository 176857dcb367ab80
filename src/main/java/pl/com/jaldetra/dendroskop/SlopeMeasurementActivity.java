/*
 * Shows a camera preview with a live tilt readout in whole degrees, and returns the last reading
 * to the caller when the confirm button is tapped. GyroscopeManager passes radians to
 * onPositionChanged, which stores the negated, rounded degree value in angle and displays it.
 * onClick puts angle under PARAM_ANGLE in a RESULT_OK intent. The gyroscope is started in onResume
 * and stopped in onPause, and the camera is released in onDestroy. The options menu zooms the
 * preview and is rebuilt after each zoom change.
 */
package pl.com.jaldetra.dendroskop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class SlopeMeasurementActivity extends Activity implements GyroscopeManager.GyroscopeListener, View.OnClickListener {
    /**
     * Extra key under which the result intent carries the angle as an int.
     */
    public static final String PARAM_ANGLE = "ANGLE";

    private TextView value;
    private SlopeMeasurementView cameraView;
    private GyroscopeManager gyroscope;

    /**
     * Last tilt reading in degrees; it stays 0 if no reading arrives, so confirming early returns
     * 0.
     */
    private int angle = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gyroscope = new GyroscopeManager(this);

        setContentView(R.layout.slope_measurement);
        View confirmButton = findViewById(R.id.slopemeasurement_confirm);
        confirmButton.setOnClickListener(this);

        cameraView = (SlopeMeasurementView) findViewById(R.id.slopemeasurement_preview);
        value = (TextView) findViewById(R.id.slopemeasurement_value);

        // Registered after the views are looked up, because onPositionChanged writes into value.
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Cleared and re-inflated each time so items are not duplicated when invalidateOptionsMenu
        // forces a rebuild.
        menu.clear();
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.camera, menu);
        menu.findItem(R.id.action_zoomin).setEnabled(cameraView.isZoomInAvailable());
        menu.findItem(R.id.action_zoomout).setEnabled(cameraView.isZoomOutAvailable());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_zoomin) {
            cameraView.zoomIn();
            // Rebuilds the menu so onPrepareOptionsMenu re-reads zoom availability and enables or
            // disables the zoom items.
            invalidateOptionsMenu();
        } else if (id == R.id.action_zoomout) {
            cameraView.zoomOut();
            invalidateOptionsMenu();
        } else if (id == R.id.action_zoom1) {
            // Resets the preview to zoom index 0.
            cameraView.setZoom(0);
            invalidateOptionsMenu();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(PARAM_ANGLE, angle);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onPositionChanged(float radians, boolean reliable) {
        // Radians become degrees, are rounded, and the sign is flipped; e.g. -0.1745 rad gives
        // -10.0°, rounds to -10, and angle becomes 10.
        angle = -(int) Math.round(Math.toDegrees(radians));
        value.setText(String.format("%d\u00b0", angle));
    }

    /**
     * Invalid positions leave the last angle and its text unchanged.
     */
    @Override
    public void onInvalidPosition() {
    }
}
