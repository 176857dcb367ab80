/*
 * Lets the user pick species for a measurement from a draggable grid and, in edit mode, reorder
 * them and save that order through Engine. The Measurement comes from the launching intent or from
 * saved state, its selection built against Engine.getSpecies, and next validates the selection
 * before handing the measurement to RelascopeActivity. editMode decides which menu is inflated,
 * whether the grid can be dragged and how Back behaves.
 */
package pl.com.jaldetra.dendroskop;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import org.askerov.dynamicgid.DynamicGridView;

import pl.com.jaldetra.dendroskop.entity.Measurement;
import pl.com.jaldetra.dendroskop.entity.SpeciesSelection;

public class SelectSpeciesActivity extends Activity {

	/**
	 * Bundle keys for saved state only; PARAM_VALUES and PARAM_TOP are also used as intent extras.
	 */
	private static final String SELECTION = "SPECIES";
	private static final String MODE = "MODE";
	public static final String PARAM_VALUES = "VALUES";
	public static final String PARAM_TOP = "TOP";

	private DynamicGridView grid;
	private SpeciesAdapter adapter;

	private Measurement measurement;

	private boolean editMode = false;

	/**
	 * Taken from PARAM_TOP; when true, next returns the measurement as this activity's result
	 * instead of starting a new one.
	 */
	private boolean isOnTop = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.species_grid);
		grid = (DynamicGridView) findViewById(R.id.grid_view);
		try {
			// Any exception here is only printed and leaves the grid without an adapter, which the
			// null checks below allow for.
			Engine.getInstance(getApplicationContext());
			// With saved state the adapter is rebuilt in onRestoreInstanceState instead.
			if (savedInstanceState == null) {
				Intent intent = getIntent();
				measurement = (Measurement) intent.getSerializableExtra(PARAM_VALUES);
				isOnTop = intent.getBooleanExtra(PARAM_TOP, false);
				if (measurement == null) {
					measurement = new Measurement(null);
				}
				List<SpeciesSelection> selection = measurement.getSelection(Engine.getSpecies());
				setAdapter(selection);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
			

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Reads back what onSaveInstanceState stored; setEditMode is applied again so grid,
		// adapter, title and menu match the restored flag.
		measurement = ((Measurement) savedInstanceState
				.getSerializable(PARAM_VALUES));
		isOnTop = savedInstanceState.getBoolean(PARAM_TOP);
		editMode = savedInstanceState.getBoolean(MODE);
		@SuppressWarnings("unchecked")
		List<SpeciesSelection> species = (List<SpeciesSelection>) savedInstanceState.getSerializable(SELECTION);
		if (species != null) 
			setAdapter(species);
		setEditMode(editMode);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(PARAM_VALUES, measurement);
		outState.putBoolean(PARAM_TOP, isOnTop);
		outState.putBoolean(MODE, editMode);
		// The cast to ArrayList lets the adapter's list go into the Bundle as a Serializable.
		if (adapter != null)
			outState.putSerializable(SELECTION,
					(ArrayList<SpeciesSelection>) adapter.getItems());
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (editMode) {
			getMenuInflater().inflate(R.menu.species_reorder, menu);
		} else {
			getMenuInflater().inflate(R.menu.species_selection, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// action_next and action_edit work in either mode; cancel, save and restore act only in
		// edit mode, and cancel from the menu discards without asking, unlike Back.
		if (item.getItemId() == R.id.action_next) {
			next();
		} else if (item.getItemId() == R.id.action_edit) {
			setEditMode(true);
		} else if (editMode) {
			if (item.getItemId() == R.id.action_cancel) {
				adapter.restore(false);
				setEditMode(false);
			} else if (item.getItemId() == R.id.action_save) {
				saveSpeciesOrdinals();
			} else if (item.getItemId() == R.id.action_restore) {
				restoreOrder();
			}
		}

		return true;
	}

	private void setAdapter(List<SpeciesSelection> selection) {
		adapter = new SpeciesAdapter(SelectSpeciesActivity.this,
				selection, editMode);
		grid.setAdapter(adapter);

	}

	/**
	 * Applies the flag to grid, adapter and title; the menu is rebuilt 3 ms later through
	 * invalidateOptionsMenu, which calls onCreateOptionsMenu with the new flag.
	 */
	private void setEditMode(boolean edit) {
		editMode = edit;
		if (grid != null)
			grid.setEditable(edit);
		if (adapter != null)
			adapter.setEditMode(edit);
		setTitle(edit ? R.string.speciesselection_reorder
				: R.string.speciesselection_title);
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				invalidateOptionsMenu();
			}
		}, 3);
	}

	/**
	 * Persists the current grid order through Engine, then leaves edit mode.
	 */
	private void saveSpeciesOrdinals() {
		if (adapter != null) {
			List<SpeciesSelection> items = adapter.getItems();
			Engine.saveSpeciesOrdinals(items);
			setEditMode(false);

		}
	}

	/**
	 * Used by Back in edit mode: asks first, then calls restore(false) and leaves edit mode; the
	 * No button has no action.
	 */
	private void cancelOrder() {
		if (adapter != null) {
			Alert.yesNoAlert(this, R.string.speciesselection_reorder,
					R.string.speciesselection_cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							adapter.restore(false);
							setEditMode(false);
						}
					}, null);
		}
	}
	/**
	 * Asks before calling restore(true); edit mode stays on afterwards.
	 */
	private void restoreOrder() {
			Alert.yesNoAlert(this, R.string.speciesselection_restore,
					R.string.areyousure,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							adapter.restore(true);
						}
					}, null);
	}

	/**
	 * When setSelection, given the species heights for the measurement's area, returns false, an
	 * alert is shown and the activity stays open. On success it either sets a RESULT_OK result or
	 * starts RelascopeActivity, and finishes in both cases.
	 */
	private void next() {
		if (adapter != null) {
			List<SpeciesSelection> items = adapter.getItems();
			if (!measurement.setSelection(items,
					Engine.getSpeciesHeights(measurement.area))) {
				Alert.okAlert(this, R.string.problem,
						R.string.speciesselection_select, null);
			} else {
				Intent intent = new Intent(this, RelascopeActivity.class);
				intent.putExtra(SelectSpeciesActivity.PARAM_VALUES,
						measurement);
				if (isOnTop) {
					setResult(RESULT_OK, intent);
				} else {
					startActivity(intent);
					}
				finish();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always stops Engine's location request first; in edit mode the key is consumed
		// after the confirmation dialog, otherwise the activity finishes and default handling
		// follows.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Engine.stopAnyLocationRequest();
			if (editMode) {
				cancelOrder();
				return true;
			} else {
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

}
