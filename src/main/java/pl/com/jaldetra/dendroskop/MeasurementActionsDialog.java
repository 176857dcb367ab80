/*
 * Dialog that offers three removals for a measurement item — the whole measurement, its species,
 * or the single item — as radio choices, and reports the chosen code to an observer. The caller
 * must call init before showing, since onCreateDialog reads the item. onStart replaces the
 * positive button's listener, so the dialog stays open until a choice is checked, then reports it
 * and dismisses.
 */
package pl.com.jaldetra.dendroskop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import pl.com.jaldetra.dendroskop.entity.MeasurementItem;

public class MeasurementActionsDialog extends DialogFragment implements View.OnClickListener {

	/**
	 * Codes passed to onActionSelected.
	 */
	public static final int REMOVE_MEASUREMENT = 1;
	public static final int REMOVE_SPECIES = 2;
	public static final int REMOVE_ITEM = 3;
	private static final String PARAM_MEASUREMENT = "MEASUREMENT";

	private MeasurementItem item;
	private View content;
	/**
	 * Not saved with the state; after recreation it is set again only if the hosting activity
	 * implements the interface, and otherwise clicks do nothing.
	 */
	private MeasurementActionObserver observer;

	public interface MeasurementActionObserver {

		public void onActionSelected(int action, MeasurementItem item);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The item is restored after recreation, and the observer is the hosting activity again.
		if (savedInstanceState != null) {
			item = (MeasurementItem) savedInstanceState.getSerializable(PARAM_MEASUREMENT);
			if (getActivity() instanceof MeasurementActionObserver)
				observer = (MeasurementActionObserver) getActivity();
		}
		// item must come from init or from the restored state.
		String speciesCaption = item.species.caption;
		int ordinal = item.ordinal;

		Resources r = getActivity().getResources();

		LayoutInflater inflater = getActivity().getLayoutInflater();
		content = inflater.inflate(R.layout.measurement_actions, null);

		RadioButton rb = (RadioButton) content.findViewById(R.id.measurementaction_remove_measurement);
		// The labels format the ordinal and the species caption into string resources.
		rb.setText(r.getString(R.string.measurementaction_remove_measurement, ordinal));
		rb = (RadioButton) content.findViewById(R.id.measurementaction_remove_species);
		rb.setText(r.getString(R.string.measurementaction_remove_species, speciesCaption));
		rb = (RadioButton) content.findViewById(R.id.measurementaction_remove_item);
		rb.setText(r.getString(R.string.measurementaction_remove_item, ordinal, speciesCaption));

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(r.getString(R.string.measurement_action_title));
		builder.setPositiveButton(R.string.execute, new DialogInterface.OnClickListener() {

			// An empty listener here still creates the button; onStart replaces it, because
			// AlertDialog's own handling would close the dialog on every click.
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				MeasurementActionsDialog.this.dismiss();
			}
		});

		builder.setView(content);
		return builder.create();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The button exists only once the dialog is shown, which is why this runs after
		// super.onStart.
		AlertDialog dialog = (AlertDialog) getDialog();
		if (dialog != null) {
			Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			b.setOnClickListener(this);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The item is serialized so the labels can be rebuilt after recreation.
		outState.putSerializable(PARAM_MEASUREMENT, item);
		super.onSaveInstanceState(outState);
	}

	public MeasurementActionsDialog init(MeasurementItem item, MeasurementActionObserver observer) {
		this.item = item;
		this.observer = observer;
		// Returns this so the call can be chained before show.
		return this;
	}

	@Override
	public void onClick(View v) {
		if (observer != null) {
			RadioGroup radioGroup = (RadioGroup) content.findViewById(R.id.measurement_action);
			int id = radioGroup.getCheckedRadioButtonId();
			// With no choice checked (-1), the dialog stays open.
			if (id != -1) {
				if (id == R.id.measurementaction_remove_measurement)
					observer.onActionSelected(REMOVE_MEASUREMENT, item );
				else if (id == R.id.measurementaction_remove_species)
					observer.onActionSelected(REMOVE_SPECIES, item);
				else if (id == R.id.measurementaction_remove_item)
					observer.onActionSelected(REMOVE_ITEM, item);
				dismiss();
			}
		}
	}
}
