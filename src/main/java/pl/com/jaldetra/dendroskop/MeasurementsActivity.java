/*
 * Shows the measurements of one area as a grid grouped by species. From here the user can start a
 * new measurement, open the evaluation, intensity and increment views, or delete entries by long
 * press. The area arrives as an intent extra and is kept across recreation through the saved
 * state. onResume rebuilds the grid from Engine through refresh, which also stores the
 * Measurements that newMeasurement later passes to Engine. Starting a measurement first checks the
 * permissions listed in MainActivity; a missing one blocks the start and triggers a runtime
 * request or a warning dialog.
 */
package pl.com.jaldetra.dendroskop;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.com.jaldetra.dendroskop.entity.Area;
import pl.com.jaldetra.dendroskop.entity.MeasurementItem;
import pl.com.jaldetra.dendroskop.entity.Measurements;
import pl.com.norveno.android.libs.commons.dialogs.PermissionDialog;

public class MeasurementsActivity extends LocationActivity implements
		View.OnLongClickListener, MeasurementActionsDialog.MeasurementActionObserver
{
	public static final String PARAM_AREA = "AREA";
	public static final int REQUEST_PERMISSION = 300;
	public static final String TAG = "MeasurementsActivity";

	private Area area;
	private Measurements measurements;

	private LinearLayout speciesContainer;
	private LinearLayout valuesContainer;
	private GrowthsInfoObserver growthsInfoObserver;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		growthsInfoObserver = new GrowthsInfoObserver(this);

		try
		{
			AppProperties.MeasurementType measurementType;

			Engine.getInstance(getApplicationContext());

			measurementType = Engine.getMeasurementType();

			// The layout, and whether the intensity button is wired, depend on the measurement
			// type Engine reports. Both layouts must contain the species and values containers and
			// the shared action buttons.
			boolean isIntensityMode = measurementType == AppProperties.MeasurementType.INDENSITY;

			if (!isIntensityMode)
				setContentView(R.layout.measurements);
			else
				setContentView(R.layout.measurements_intensity);

			speciesContainer = (LinearLayout) findViewById(R.id.measurements_species);
			valuesContainer = (LinearLayout) findViewById(R.id.measurements_values);

			// On recreation the area comes from onRestoreInstanceState instead, which the platform
			// calls after onCreate and before onResume, so refresh sees it set.
			if (savedInstanceState == null)
			{
				area = (Area) getIntent().getSerializableExtra(PARAM_AREA);
			}

			findViewById(R.id.action_measurement).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// A true return means a permission was missing and a request or warning was
					// shown, so no measurement starts; the user must tap again once permissions
					// are granted.
					if (!requestPermissionsIfRequired())
						newMeasurement();
				}
			});
			findViewById(R.id.action_evaluation).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent;

					intent = new Intent(MeasurementsActivity.this, EvaluationSpecActivity.class);
					intent.putExtra(PARAM_AREA, area);
					startActivity(intent);
				}
			});
			// The intensity button is wired only in intensity mode, matching the layout chosen
			// above.
			if (isIntensityMode)
			{
				findViewById(R.id.action_intensity).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent intent;

						intent = new Intent(MeasurementsActivity.this, IntensityActivity.class);
						intent.putExtra(PARAM_AREA, area);
						startActivity(intent);
					}
				});
			}
			findViewById(R.id.action_increments).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					growthsInfoObserver.requestInfo(area);
				}
			});

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume()
	{
		// Stops any pending location request and rebuilds the grid on every resume, so changes
		// made on other screens show up here.
		Engine.stopAnyLocationRequest();
		refresh();

		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Reads the same "AREA" key that onSaveInstanceState writes.
		area = (Area) savedInstanceState.getSerializable("AREA");

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putSerializable("AREA", area);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Builds two side-by-side columns. speciesContainer gets one row per species with its caption
	 * and average thickness, and valuesContainer gets a matching row of maxOrdinal cells. Both add
	 * a row of itemHeight and a separator of separatorHeight per species, which keeps their rows
	 * aligned. The sum of the per-species averages goes to measurements_sum.
	 */
	private void refresh()
	{
		MeasurementItem item;
		LayoutInflater inflater;
		Resources resources;
		View valuesSeparator;
		View speciesSeparator;
		LinearLayout.LayoutParams params;
		LinearLayout rowView;

		speciesContainer.removeAllViews();
		valuesContainer.removeAllViews();

		inflater = LayoutInflater.from(this);

		resources = getResources();

		setTitle(String.format(resources.getString(R.string.measurements_title),
				area.address.address_));

		final String measurementFormat = resources.getString(R.string.measurements_value);
		final int speciesWidth = (int) resources.getDimension(R.dimen.measurements_caption_width);
		final int valueWidth = (int) resources.getDimension(R.dimen.measurements_value_width);
		final int valuePadding = (int) resources.getDimension(R.dimen.measurements_value_padding);
		final int itemHeight = (int) resources.getDimension(R.dimen.measurements_item_height);
		final int measurementWidth = (int) resources.getDimension(R.dimen.measurements_measurement_width);
		final int speciesTextSize = resources.getDimensionPixelSize(R.dimen.measurements_caption_textsize);
		final int valueTextSize = resources.getDimensionPixelSize(R.dimen.measurements_value_textsize);
		final int separatorHeight = (int) resources.getDimension(R.dimen.measurements_separator_height);

		// Example: species averages of 24 and 31 give a total of 55.
		int total = 0;

		// Kept in the field so newMeasurement uses the data from the last refresh.
		measurements = Engine.getMeasurements(area);

		List<String> keys = measurements.getKeys();

		int speciesCount = keys.size();

		for (int i = 0; i < speciesCount; i++)
		{
			String key = keys.get(i);

			int thicknessAvg = measurements.getAverageThickness(key);
			total += thicknessAvg;

			rowView = new LinearLayout(this);
			rowView.setOrientation(LinearLayout.HORIZONTAL);

			TextView speciesText = new TextView(this);
			speciesText.setText(measurements.getSpecies(key).caption);
			speciesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, speciesTextSize);
			speciesText.setGravity(Gravity.CENTER);
			rowView.addView(speciesText, new LinearLayout.LayoutParams(speciesWidth, itemHeight));

			TextView thicknessAvgText = new TextView(this);
			thicknessAvgText.setText(Integer.toString(thicknessAvg));
			thicknessAvgText.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueTextSize);
			thicknessAvgText.setGravity(Gravity.RIGHT);
			thicknessAvgText.setPadding(valuePadding, valuePadding, valuePadding, valuePadding);
			rowView.addView(thicknessAvgText, new LinearLayout.LayoutParams(valueWidth, itemHeight));

			speciesContainer.addView(rowView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, itemHeight));

			speciesSeparator = new View(this);
			speciesSeparator.setBackgroundColor(resources.getColor(R.color.measurements_itemseparator_background));
			speciesContainer.addView(speciesSeparator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, separatorHeight));

			rowView = new LinearLayout(this);

			// Every species row gets exactly maxOrdinal cells so columns line up across species,
			// and ordinals start at 1, hence j + 1. Example: with maxOrdinal 3 and items only at
			// ordinals 1 and 3, the middle cell stays an empty inflated view with no tag and no
			// long-click listener.
			for (int j = 0; j < measurements.maxOrdinal; j++)
			{
				View view = inflater.inflate(R.layout.measurement_item, null);

				item = measurements.getItem(key, j + 1);
				if (item != null)
				{
					// The second text fills the measurements_value pattern with amount and height,
					// each formatted to one decimal.
					String valueText = String.format(measurementFormat,
							MeasurementItem.format("%.1f", item.amount),
							MeasurementItem.format("%.1f", item.height));

					TextView text1 = (TextView) view.findViewById(R.id.measuremenets_item_text1);
					text1.setText(Integer.toString(item.thickness));

					TextView text2 = (TextView) view.findViewById(R.id.measuremenets_item_text2);
					text2.setText(valueText);

					// onLongClick reads this tag back, so only cells holding an item react to a
					// long press.
					view.setTag(item);
					view.setOnLongClickListener(this);
				}

				params = new LinearLayout.LayoutParams(measurementWidth, LinearLayout.LayoutParams.MATCH_PARENT);
				rowView.addView(view, params);
			}

			valuesContainer.addView(rowView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));

			valuesSeparator = new View(this);
			valuesSeparator.setBackgroundColor(resources.getColor(R.color.measurements_itemseparator_background));
			valuesContainer.addView(valuesSeparator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, separatorHeight, 1));
		}

		((TextView) findViewById(R.id.measurements_sum)).setText(Integer.toString(total));
	}

	@Override
	public boolean onLongClick(View view)
	{
		MeasurementActionsDialog dialog;
		MeasurementItem item;

		// Only cells with an item get this listener, so the tag here is a MeasurementItem.
		item = (MeasurementItem) view.getTag();

		dialog = new MeasurementActionsDialog();
		dialog.init(item, this).show(getFragmentManager(), null);

		return true;
	}

	/**
	 * Called by MeasurementActionsDialog with the chosen action. A null item does nothing;
	 * otherwise the grid is rebuilt after the matching removal so deleted cells or rows disappear.
	 */
	@Override
	public void onActionSelected(int action, MeasurementItem item)
	{
		if (item != null)
		{
			// 1: remove measurement, 2: remove species, 3: remove single item
			if (action == MeasurementActionsDialog.REMOVE_MEASUREMENT)
				Engine.removeMeasurement(area.id, item.ordinal);
			else if (action == MeasurementActionsDialog.REMOVE_SPECIES)
				Engine.removeMeasureSpecies(area.id, item.species.caption);
			else if (action == MeasurementActionsDialog.REMOVE_ITEM)
				Engine.removeMeasureItem(area.id, item);

			refresh();
		}
	}

	private void newMeasurement()
	{
		// Engine receives the species from the last refresh together with the area's species
		// heights.
		Engine.startMeasurement(this, measurements.getMeasurementSpecies(Engine.getSpeciesHeights(area)));
	}

	/**
	 * Returns true when at least one permission is missing. On API 23 and later it asks the
	 * system, whose answer arrives in onRequestPermissionsResult. Older versions cannot request at
	 * runtime, so it shows a warning dialog and logs the missing ones.
	 */
	private boolean requestPermissionsIfRequired()
	{
		boolean ret;
		String[] permissions;

		permissions = getRequiredPermissions();
		ret = permissions.length != 0;
		if (ret)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				requestPermissions(permissions, REQUEST_PERMISSION);
			}
			else
			{
				PermissionDialog.showInstance(getFragmentManager(),
						getString(R.string.measurement_insufficient_permissions_warning));
				Log.e(TAG, "Permissions: " + Arrays.toString(permissions) + " have not been granted or have been revoked by the user.");
			}
		}

		return ret;
	}

	/**
	 * Filters MainActivity.PERMISSIONS down to those not yet granted; an empty array means all are
	 * granted.
	 */
	private String[] getRequiredPermissions()
	{
		List<String> ret;

		ret = new ArrayList<>();

		for (String permission : MainActivity.PERMISSIONS)
		{
			if (ContextCompat.checkSelfPermission(this, permission) !=
					PackageManager.PERMISSION_GRANTED)
			{
				ret.add(permission);
			}
		}

		return ret.toArray(new String[0]);
	}

	/**
	 * Ignores grantResults, re-checks the actual state and warns if anything is still missing. It
	 * does not start the measurement, so the user must tap again. Other request codes go to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode == REQUEST_PERMISSION)
		{
			permissions = getRequiredPermissions();

			if (permissions.length != 0)
			{
				PermissionDialog.showInstance(getFragmentManager(),
						getString(R.string.measurement_insufficient_permissions_warning));
			}
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
