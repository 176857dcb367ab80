/*
 * Starts `HeightMeasurementActivity` for the given field tag, first showing an `InfoDialog` unless
 * `Engine` reports that the info was already confirmed. This observer is passed to the dialog, and
 * closing it starts the activity, recording the confirmation if "don't show again" was ticked. The
 * result is returned to the passed activity under `HeightEditorActivity.HEIGHT_MEASUREMENT`.
 */
package pl.com.jaldetra.dendroskop;

import android.app.Activity;
import android.content.Intent;

public class HeightMeasurementInfoObserver implements
		InfoDialog.InfoDialogObserver {

	private Activity activity;
	private String tag;
	
	public static void requestInfo(Activity activity, String tag) {
		new HeightMeasurementInfoObserver(activity).requestInfo(tag);
	}
	
	public HeightMeasurementInfoObserver(Activity activity) {
		this.activity = activity;
	}
	
	private void startHeightMeasurementActivity() {
		Intent intent = new Intent(activity,
                HeightMeasurementActivity.class);
        intent.putExtra(HeightMeasurementActivity.PARAM_TAG, tag);
        activity.startActivityForResult(intent, HeightEditorActivity.HEIGHT_MEASUREMENT);
	}
	
	protected void requestInfo(String tag){
		this.tag = tag;
		if (Engine.isHeightMeasurementInfoConfirmed()) {
			startHeightMeasurementActivity();
		} else {
			new InfoDialog().init(R.string.heightmeasurement_title,
					R.string.heightmeasurement_warning, this).show(
					activity.getFragmentManager(), null);
		}
	}
	
	@Override
	public void onClose(boolean dontShowAgain) {
		if (dontShowAgain) {
			Engine.confirmHeightMeasurementInfo();
		}
		// The measurement starts whether or not the box was ticked.
		startHeightMeasurementActivity();

	}

}
