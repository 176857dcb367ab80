/*
 * Asks the user to turn on location when GPS is off, then opens the screen that matches the given
 * Measurement. The measurement is kept in a field and in saved state, so it is still there when
 * the location settings screen returns.
 */
package pl.com.jaldetra.dendroskop;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import pl.com.jaldetra.dendroskop.entity.Measurement;

public class LocationActivity extends Activity {

	private Measurement measurement;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept across recreation, for the settings screen may return to a new instance.
		if (savedInstanceState != null)
			measurement = (Measurement) savedInstanceState.getSerializable(PARAM_MEASUREMENT);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(PARAM_MEASUREMENT, measurement);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Yes opens the location settings for a result. No clears locationRequested and starts the
	 * measurement at once.
	 */
	public void gpsNotEnabled(final Measurement areaMeasurement) {
		// Problem z lokalizacją pomiaru

		this.measurement = areaMeasurement;

		Alert.yesNoAlert(this, R.string.gps_locations,
				R.string.gps_not_enabled,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						startActivityForResult(
								new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS),
								REQUEST_LOCATION_SETTINGS);
					}
				}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						measurement.locationRequested = false;
						startMeasurement(measurement);
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not checked, so returning from settings in any way starts the
		// measurement, whether or not location was turned on.
		if (requestCode == LocationActivity.REQUEST_LOCATION_SETTINGS) {
			// rozpocznij pomiar
			startMeasurement(measurement);
		}
	}

	public void startMeasurement(final Measurement values) {
		Intent intent = null;
		// An empty measurement goes first to species selection, and any other goes to the
		// relascope screen. Both receive it under the "VALUES" extra.
		if (values.size() == 0) {
			intent = new Intent(this, SelectSpeciesActivity.class);
			intent.putExtra("VALUES", values);
			startActivity(intent);
		} else {
			intent = new Intent(this, RelascopeActivity.class);
			intent.putExtra("VALUES", values);
			startActivity(intent);
		}
	}

	/**
	 * Request code that onActivityResult matches to recognise the return from location settings.
	 */
	public final static int REQUEST_LOCATION_SETTINGS = 99;
	private static final String PARAM_MEASUREMENT = "LOCATION_MEASUREMENT";

}
