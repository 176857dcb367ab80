/*
 * Holds a LocationActivity and a Measurement given at construction as public fields, and serves as
 * a dialog click listener whose click handler has an empty body.
 */
package pl.com.jaldetra.dendroskop;

import android.content.DialogInterface;

import pl.com.jaldetra.dendroskop.entity.Measurement;

public class LocationRequester implements android.content.DialogInterface.OnClickListener {

	public Measurement measurement;
	public LocationActivity context;

	public LocationRequester(LocationActivity context, Measurement measurement) {
		this.context = context;
		this.measurement = measurement;
	}

	public void onClick(DialogInterface dialogInterface, int which) {

	}

}
