/*
 * Shows a camera view for relascope calibration above instructions that include a scale chosen
 * from Engine's relascope factor. The menu zooms the camera and refreshes which zoom items are
 * enabled. Finishing stores the view's relascope width through Engine.setRelascopeWidth and
 * returns RESULT_OK.
 */
package pl.com.jaldetra.dendroskop;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public class CalibrationActivity extends Activity {
	private CalibrationCameraView cameraView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Any exception from initialization is ignored, and the layout is still shown.
			Engine.getInstance(getApplicationContext());
		} catch (Exception e) { }

		setContentView(R.layout.calibration);

		TextView tv = (TextView) findViewById(R.id.calibration_manual);
		tv.setText(Html.fromHtml(getResources().getString(
				R.string.calibration_manual, getCalibrationScale())));

		cameraView = (CalibrationCameraView) findViewById(R.id.calibration_camera_view);
	}
	
	private String getCalibrationScale() {
		String scale;

		// Factor 1 gives "50.0", factor 2 gives "35.3" and any other value gives "25.0". The
		// string is formatted into the HTML manual text.
		switch (Engine.getRelascopeFactor()) {
		case 1:
			scale = "50.0";
			break;
		case 2:
			scale = "35.3";
			break;
		default:
			scale = "25.0";
		}

		return scale;
	}

	@Override
	protected void onDestroy() {
		// The camera is released when the activity is destroyed, but only if the view was found.
		if (cameraView != null)
			cameraView.releaseCamera();
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt after each zoom through invalidateOptionsMenu, so the enabled state
		// of the zoom items follows the camera.
		menu.clear();
		getMenuInflater().inflate(R.menu.calibration, menu);
		menu.findItem(R.id.action_zoomin).setEnabled(cameraView.isZoomInAvailable());
		menu.findItem(R.id.action_zoomout).setEnabled(cameraView.isZoomOutAvailable());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_zoomin) {
			cameraView.zoomIn();
			invalidateOptionsMenu();
		} else if (item.getItemId() == R.id.action_zoomout) {
			cameraView.zoomOut();
			invalidateOptionsMenu();
		} else if (item.getItemId() == R.id.action_zoom1) {
			cameraView.resetZoom();
			invalidateOptionsMenu();
		} else if (item.getItemId() == R.id.action_finish) {
			save();
		}
		return true;
	}

	public void save() {
		// The width is read from the camera view at its current zoom when the user finishes.
		Engine.setRelascopeWidth(cameraView.getRelascopeOrginalWidth());
		Log.d("re", "" + cameraView.getRelascopeOrginalWidth());

		setResult(RESULT_OK);
		finish();
	}
}
