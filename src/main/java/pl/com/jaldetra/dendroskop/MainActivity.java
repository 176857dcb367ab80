/*
 * Main screen that lists areas from Engine, filtered by an address, and switches between browsing,
 * editing the filter in the filter fragment, and multi-selecting areas for removal or export.
 * onStart checks the app licence registration first, onCreate wires the views, and onResume
 * rebuilds the list adapter from Engine on every return and reapplies the current mode. The mode
 * field is the shared state: setMode compares the target with the previous mode before storing it,
 * and the options menu is rebuilt from it. Measurements pass through calibration and runtime
 * permission checks and resume through request codes in onActivityResult.
 */
package pl.com.jaldetra.dendroskop;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.com.jaldetra.dendroskop.entity.Address;
import pl.com.jaldetra.dendroskop.entity.Area;
import pl.com.jaldetra.dendroskop.entity.Measurement;
import pl.com.norveno.android.libs.applicenseclient.modules.AppLicenseRegistrationModule;
import pl.com.norveno.android.libs.applicenseclient.modules.AppLicenseRegistrationSafeException;
import pl.com.norveno.android.libs.applicenseclient.modules.AppRegistrationStatus;
import pl.com.norveno.android.libs.commons.dialogs.PermissionDialog;
import pl.com.norveno.android.libs.mlas.dialogs.CrashReportDialog;

import cylarel.commands.StartAppLicenseActivityCommand;

public class MainActivity extends LocationActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
	AdapterView.OnItemLongClickListener {

	/**
	 * UNKNOWN is only the field's starting value; onCreate without saved state sets BROWSE.
	 */
	public enum Mode {
		UNKNOWN, BROWSE, FILTER, REMOVE, EXPORT,
	}

	/**
	 * Result codes sent back by other activities: RESULT_DELETE for REQUEST_EXPORT removes the
	 * selected areas, and RESULT_EXPORT for REQUEST_SETTINGS enters export mode.
	 */
	public static final int RESULT_DELETE = 200;
	public static final int RESULT_EXPORT = 106;

	private AreaFilterFragment filter;
	private ListView list;
	private AreaListAdapter adapter;
	/**
	 * True until onMTaksIntentReceived runs; it is saved and restored so a recreated activity does
	 * not handle the launch intent again.
	 */
	private boolean openAddr = true;
	private Button btnAdd, btnRemove, btnFastMeasurement;
	private View buttonBar;
	private Mode mode = Mode.UNKNOWN;
	private Area area;
	/**
	 * Address text passed to Engine.getAreas; refreshListItems dereferences it, so it must be set
	 * before onResume runs.
	 */
	private Address filterAddress = null;
	/**
	 * Area ids restored from saved state and reapplied when onResume rebuilds the adapter.
	 */
	long[] selection = null;
	public static final String PARAM_MODE = "MODE";
	private static final String PARAM_FILTER = "FILTER";
	private static final String PARAM_SELECTION = "SELECTION";
	private static final String PARAM_OPEN_ADDR = "OPEN_ADDR";
	private static final int REQUEST_AREAADD = 101;
	private static final int REQUEST_FASTCALIBRATE = 102;
	private static final int REQUEST_CALIBRATE = 103;
	public static final int REQUEST_EXPORT = 104;
	public static final int REQUEST_SETTINGS = 105;
	private static final boolean SHOW_SPLASH = true;
	private static final boolean DISABLE_REGISTRATION = false;
	LinearLayout layoutSetEverything;
	CheckBox cbSetEverything;
	private static final String TAG = "MainActivity";

	@Override
	protected void onStart() {
		AppLicenseRegistrationModule module = AppLicenseRegistrationModule.getInstance();
		try {
			// Registration is needed if the flag is set, if the status is not registered, or if
			// the licence has an expiration date and a refresh does not return registered;
			// short-circuiting means the refresh runs only when an expiration date exists.
			boolean registrationNeeded = DISABLE_REGISTRATION
					|| module.getRegistrationStatus() != AppRegistrationStatus.APP_WAS_REGISTERED
					|| ( module.getAppLicenseExpirationDate() != null
					&& module.refreshAppRegistrationStatus() != AppRegistrationStatus.APP_WAS_REGISTERED);
			if (registrationNeeded) {
				new StartAppLicenseActivityCommand(this).executeCommand();
			} else {
				// The old database is copied only when no registration is needed, and Engine is
				// reinitialized only when the copy reports success.
				if (Database.shouldTryToCopyOldDatabase()) {
					if (Database.copyOldDatabase(this)) {
						Engine.reinitialize(this);
					}
				}
			}
		} catch(AppLicenseRegistrationSafeException ex) {
			// On this exception the message is shown and the task is sent to the background
			// instead of the activity finishing.
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
			moveTaskToBack(true);
		} catch(Exception e) {
			e.printStackTrace();
		}
		// super.onStart runs last on every path, including both catch blocks.
		super.onStart();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Engine is initialized before the layout because the rest of the activity calls its
			// static methods.
			Engine.getInstance(getApplicationContext());
			setContentView(R.layout.main);
			// Defaults and the splash apply only to a first creation; after recreation, mode,
			// filter and selection come from onRestoreInstanceState.
			if (savedInstanceState == null) {
				filterAddress = new Address("");
				mode = Mode.BROWSE;
				View splash = findViewById(R.id.splash);
				// Pending crash logs take precedence: the report dialog is shown and the splash is
				// not.
				if (Engine.areLogsToSend())
					showCrashReportDialog();
				else if (SHOW_SPLASH) {
					TextView version = (TextView) findViewById(R.id.version_code_splash);
					PackageManager pm = getPackageManager();
					if (pm != null) {
						try {
							PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
							// If the package lookup fails, the version label keeps its layout
							// text.
							version.setText(pi.versionName);
						} catch (PackageManager.NameNotFoundException e) {
						}
					}
					splash.setVisibility(View.VISIBLE);
					// The splash hides itself after 3000 ms, or earlier when tapped; while it is
					// visible, menu items and keys are swallowed.
					splash.postDelayed(new Runnable() {
						@Override
						public void run() {
							findViewById(R.id.splash).setVisibility(View.INVISIBLE);
						}
					}, 3000);
				}
			}
			filter = (AreaFilterFragment) getFragmentManager().findFragmentById(R.id.area_filter_fragment);
			list = (ListView) findViewById(R.id.area_list);
			list.setEmptyView(findViewById(R.id.arealist_empty));
			list.setOnItemClickListener(this);
			list.setOnItemLongClickListener(this);

			layoutSetEverything = (LinearLayout) findViewById(R.id.layout_set_everything);
			layoutSetEverything.setOnClickListener(this);
			cbSetEverything = (CheckBox) findViewById(R.id.cb_set_everything);
			cbSetEverything.setOnClickListener(this);
			buttonBar = findViewById(R.id.main_buttonbar);
			btnAdd = (Button) findViewById(R.id.main_add);
			btnAdd.setOnClickListener(this);
			btnRemove = (Button) findViewById(R.id.main_remove);
			btnRemove.setOnClickListener(this);
			btnFastMeasurement = (Button) findViewById(R.id.main_fastmeasurment);
			btnFastMeasurement.setOnClickListener(this);
			findViewById(R.id.splash).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					findViewById(R.id.splash).setVisibility(View.INVISIBLE);
				}
			});
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		// The adapter is rebuilt on each resume, so the list reflects changes made in other
		// activities; setMode with the current mode then reapplies view state to the new adapter.
		refreshListItems(selection);
		setMode(mode);
		Engine.clearFastMeasurement();
		if (openAddr) {
			// Handled only while openAddr is still true.
			onMTaksIntentReceived(getIntent());
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		// switchFilterVisibility toggles, so hiding the filter here lets onResume's
		// setMode(FILTER) show it again rather than toggle it off.
		if (filter.isFilterVisible()) {
			filter.switchFilterVisibility();
		}
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// onSaveInstanceState always writes this key; any text other than BROWSE, FILTER or
		// EXPORT, including UNKNOWN, restores REMOVE.
		String modeText = savedInstanceState.getString(PARAM_MODE);
		if (modeText.equals(Mode.BROWSE.toString())) {
			mode = Mode.BROWSE;
		} else if (modeText.equals(Mode.FILTER.toString())) {
			mode = Mode.FILTER;
		} else if (modeText.equals(Mode.EXPORT.toString())) {
			mode = Mode.EXPORT;
		} else
			mode = Mode.REMOVE;
		filterAddress = new Address(savedInstanceState.getString(PARAM_FILTER));
		selection = savedInstanceState.getLongArray(PARAM_SELECTION);
		openAddr = savedInstanceState.getBoolean(PARAM_OPEN_ADDR);
		if (Engine.areLogsToSend())
			showCrashReportDialog();
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void showCrashReportDialog() {
		new CrashReportDialog().show(getFragmentManager(), CrashReportDialog.TAG);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved by enum name and matched by the same text in onRestoreInstanceState.
		outState.putString(PARAM_MODE, mode.toString());
		if (filterAddress != null)
			outState.putString(PARAM_FILTER, filterAddress.address);
		if (adapter != null)
			outState.putLongArray(PARAM_SELECTION, adapter.getSelection());
		outState.putBoolean(PARAM_OPEN_ADDR, openAddr);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu depends on mode; setMode calls invalidateOptionsMenu, so this runs again after
		// every switch.
		if (mode == Mode.REMOVE)
			getMenuInflater().inflate(R.menu.area_remove, menu);
		else if (mode == Mode.EXPORT)
			getMenuInflater().inflate(R.menu.area_export, menu);
		else if (mode == Mode.FILTER)
			getMenuInflater().inflate(R.menu.area_filter, menu);
		else {
			// Devices with a hardware menu key get the xmain layout.
			if (ViewConfiguration.get(getApplicationContext()).hasPermanentMenuKey())
				getMenuInflater().inflate(R.menu.xmain, menu);
			else
				getMenuInflater().inflate(R.menu.main, menu);
		}
		return true;
	}

	private Mode getModeFromString(String modeText) {

		if (modeText.equals(Mode.EXPORT.toString()))
			return Mode.EXPORT;
		else
			return Mode.BROWSE;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// While the splash is visible, every item is consumed without action.
		if (isSplashVisible())
			return true;
		if (item.getItemId() == R.id.action_settings) {
			openPreferences();
		} else if (item.getItemId() == R.id.action_filtershow) {
			setMode(Mode.FILTER);
		} else if (item.getItemId() == R.id.action_filter) {
			// Applying the filter rebuilds the list with no selection, then BROWSE, coming from
			// FILTER, re-enables the list and hides the fragment.
			filterAddress = filter.getFilter();
			refreshListItems(null);
			setMode(Mode.BROWSE);
		} else if (item.getItemId() == R.id.action_remove) {
			removeAreas();
		} else if (item.getItemId() == R.id.action_cancel) {
			// Cancelling in FILTER resets the fragment fields to the applied filter, discarding
			// unapplied edits.
			if (mode == Mode.FILTER)
				filter.setFilter(filterAddress);
			setMode(Mode.BROWSE);
		} else if (item.getItemId() == R.id.action_export)
			exportData();
		return true;
	}

	private boolean isSplashVisible() {
		return findViewById(R.id.splash).getVisibility() == View.VISIBLE;
	}

	@Override
	public void onClick(View view) {
		if (view == btnAdd) {
			addArea();
			return;
		} else if (view == btnRemove) {
			setMode(Mode.REMOVE);
			return;
		} else if (view == btnFastMeasurement) {
			// Without calibration, the calibration activity starts only if no permission request
			// was made; its result, REQUEST_FASTCALIBRATE, resumes fastMeasurement.
			if (Engine.isRelascopeCalibrated())
				fastMeasurement();
			else if (!requestPermissionsIfRequired()) {
				startActivityForResult(new Intent(this, CalibrationActivity.class), REQUEST_FASTCALIBRATE);
			}
		} else if (view == layoutSetEverything) {
			// performClick toggles the checkbox and runs the checkbox branch below.
			cbSetEverything.performClick();
		} else if (view == cbSetEverything) {
			// The checkbox state is already toggled when the click arrives, so it decides between
			// select all and unselect all.
			if (cbSetEverything.isChecked())
				adapter.selectAll();
			else
				adapter.unselectAll();
		}
	}

	/**
	 * this.mode is assigned only at the end, so each branch sees the previous mode; for example
	 * BROWSE from FILTER re-enables the list and hides the filter, while BROWSE from REMOVE makes
	 * the adapter non-selectable.
	 */
	private void setMode(Mode mode) {
		if (mode == Mode.REMOVE || mode == Mode.EXPORT) {
			// With no adapter, only the mode is recorded; the views are set on the next onResume
			// through setMode(mode).
			if (adapter != null) {
				layoutSetEverything.setVisibility(View.VISIBLE);
				buttonBar.setVisibility(View.INVISIBLE);
				// The second argument is true only when entering from BROWSE.
				adapter.setSelectable(true, this.mode == Mode.BROWSE);
				adapter.notifyDataSetChanged();
			}
		} else if (mode == Mode.FILTER) {
			buttonBar.setVisibility(View.INVISIBLE);
			if (list != null)
				list.setEnabled(false);
			// This toggles rather than sets, so it relies on the filter being hidden on entry.
			filter.switchFilterVisibility();
		} else if (mode == Mode.BROWSE) {
			cbSetEverything.setChecked(false);
			layoutSetEverything.setVisibility(View.GONE);
			buttonBar.setVisibility(View.VISIBLE);
			if (this.mode == Mode.FILTER) {
				if (list != null)
					list.setEnabled(true);
				if (filter.isFilterVisible())
					filter.switchFilterVisibility();
			} else if (adapter != null) {
				adapter.setSelectable(false, false);
				adapter.notifyDataSetChanged();
			}
		}
		this.mode = mode;
		invalidateOptionsMenu();
	}

	/**
	 * The title formats the filtered count and the total count, for example 3 and 10; each call
	 * makes a new adapter, so a selection survives only if passed in.
	 */
	private void refreshListItems(long[] selection) {
		List<Area> areas = Engine.getAreas(filterAddress.address);
		Resources r = getResources();
		String title = String.format(r.getString(R.string.arealist_title), areas.size(), Engine.getAreasCount());
		setTitle(title);
		adapter = new AreaListAdapter(this, areas);
		if (selection != null)
			adapter.setSelection(selection);
		list.setAdapter(adapter);
	}

	private void addArea() {
		Intent i = new Intent(this, AreaEditor.class);
		// A new area is pre-filled with the current filter address.
		i.putExtra("MODE", AreaEditor.MODE_ADD);
		if (filterAddress != null)
			i.putExtra("ADDRESS", filterAddress.address);
		startActivityForResult(i, REQUEST_AREAADD);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (adapter == null)
			return;
		if (mode == Mode.REMOVE || mode == Mode.EXPORT) {
			// In selection modes a row tap toggles that row's checkbox, and the select-all box
			// mirrors the boolean setCheckBox returns.
			if (adapter.setCheckBox(view))
				cbSetEverything.setChecked(true);
			else
				cbSetEverything.setChecked(false);
		} else {
			final Area area = adapter.getItem(position);
			if (area != null) {
				// The tapped area is stored so measurement() can use it now, or after calibration
				// returns with REQUEST_CALIBRATE.
				this.area = area;
				if (Engine.isRelascopeCalibrated())
					measurement();
				else if (!requestPermissionsIfRequired()) {
					startActivityForResult(new Intent(this, CalibrationActivity.class), REQUEST_CALIBRATE);
				}
			}
		}
	}

	private void removeAreas() {
		long[] selection = adapter.getSelection();
		// An empty selection only shows an alert and leaves the mode unchanged.
		if (selection.length == 0) {
			Alert.okAlert(this, R.string.problem, R.string.arealist_nothing_selected, null);
		} else {
			// After removal the screen returns to BROWSE and the list is rebuilt with no
			// selection.
			Engine.removeAreas(selection);
			setMode(Mode.BROWSE);
			refreshListItems(null);
			invalidateOptionsMenu();
		}
	}

	private void exportData() {
		long[] selection = adapter.getSelection();
		if (selection.length == 0) {
			Alert.okAlert(this, R.string.problem, R.string.arealist_nothing_selected, null);
		} else
			Alert.yesNoAlert(this, R.string.export_question, R.string.export_question_info, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Engine.exportData(selection, MainActivity.this, true);
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Engine.exportData(selection, MainActivity.this, false);
				}
			});
	}

	private void fastMeasurement() {
		// If a permission request or warning was shown, nothing starts; the user has to tap again.
		if (requestPermissionsIfRequired()) {
			return;
		}
		Intent i = new Intent(this, SelectSpeciesActivity.class);
		// The fast-measurement flag is set before species selection starts and is cleared by
		// onResume when this screen returns.
		Engine.setFastMeasurement();
		startActivity(i);
	}

	private void measurement() {
		if (requestPermissionsIfRequired()) {
			return;
		}
		// An area with no measurements starts a new one through Engine; otherwise its list of
		// measurements is opened.
		if (area.measurements == 0) {
			Measurement m = new Measurement(area);
			Engine.startMeasurement(this, m);
		} else {
			Intent i = new Intent(this, MeasurementsActivity.class);
			i.putExtra("AREA", area);
			startActivity(i);
		}
	}

	/**
	 * A non-null species map is attached only to a new measurement; for an area that already has
	 * measurements it is not passed on, and a null map falls back to measurement().
	 */
	private void measurement(HashMap<String, Integer> speciesMTaks) {
		if (requestPermissionsIfRequired()) {
			return;
		}
		if (speciesMTaks == null)
			measurement();
		else {
			if (area.measurements == 0) {
				Measurement m = new Measurement(area);
				m.speciesMTaks = speciesMTaks;
				Engine.startMeasurement(this, m);
			} else {
				Intent i = new Intent(this, MeasurementsActivity.class);
				i.putExtra("AREA", area);
				startActivity(i);
			}
		}
	}

	public void onMTaksIntentReceived(Intent intent) {
		// Cleared first, so the intent is handled once even when the method returns early.
		openAddr = false;

		String address = intent.getStringExtra("mtaks_address_extra");
		HashMap<String, Integer> speciesMTaks = null;
		if (intent.hasExtra("mtaks_species_extra"))
			speciesMTaks = readSpeciesExtra(intent);

		// Location use is switched on whenever this runs, even when the intent carries no address.
		if (!Engine.getLocationPreference())
			Engine.changeLocationPreference();

		if (address == null) {
			return;
		}

		// An existing area is opened directly; otherwise one is created (Engine.addArea returns -1
		// on failure), given the species ages, and the list is rebuilt so openAddress can find it.
		if (openAddress(address, speciesMTaks)) {
			return;
		}

		if (Engine.addArea(new Address(address)) == -1)
			Alert.okAlert(this, getString(R.string.problem), getString(R.string.save_error), null);
		else {
			if (speciesMTaks != null)
				Engine.addSpeciesAgesToArea(address, speciesMTaks);
			refreshListItems(null);
			openAddress(address, speciesMTaks);
		}
	}

	/**
	 * Returns null if the extra cannot be deserialized, is not a Map, or has any entry that is not
	 * a String key with an Integer value, so a partial map is never returned; for example a map
	 * holding "a"→1 and "b"→"2" yields null.
	 */
	private static HashMap<String, Integer> readSpeciesExtra(Intent intent) {
		Object value;
		try {
			value = intent.getSerializableExtra("mtaks_species_extra");
		} catch (RuntimeException e) {
			Log.e(TAG, "Unreadable species extra", e);
			return null;
		}
		if (!(value instanceof Map))
			return null;
		HashMap<String, Integer> result = new HashMap<>();
		for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
			if (!(entry.getKey() instanceof String) || !(entry.getValue() instanceof Integer))
				return null;
			result.put((String) entry.getKey(), (Integer) entry.getValue());
		}
		return result;
	}

	/**
	 * Returns true whenever the address is in the adapter, even if calibration or a permission
	 * request follows, and false tells the caller to create the area; when calibrated, the
	 * measurement starts and this activity finishes.
	 */
	private boolean openAddress(String address, HashMap<String, Integer> speciesMTaks) {
		if (adapter == null)
			return false;
		int position = adapter.getPosition(address);
		if (position >= 0) {
			final Area area = adapter.getItem(position);
			if (area != null) {
				this.area = area;
				if (Engine.isRelascopeCalibrated()) {
					measurement(speciesMTaks);
					finish();
				} else if (!requestPermissionsIfRequired()) {
					startActivityForResult(new Intent(this, CalibrationActivity.class), REQUEST_CALIBRATE);
				}
			}
		} else
			return false;
		return true;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// A long press opens the editor in edit mode, except in REMOVE mode; reusing
		// REQUEST_AREAADD means the return clears the filter.
		if (adapter != null && mode != Mode.REMOVE) {
			Area area = adapter.getItem(position);
			if (area != null && area.address != null) {
				Intent i = new Intent(this, AreaEditor.class);
				i.putExtra("MODE", AreaEditor.MODE_EDIT);
				if (filterAddress != null)
					i.putExtra("ADDRESS", area.address.address);
				startActivityForResult(i, REQUEST_AREAADD);
			}
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		if (resultCode == RESULT_OK) {
			// After adding or editing, the filter is cleared, the list rebuilt, and the list
			// scrolled to the returned address if it is found.
			if (requestCode == REQUEST_AREAADD) {
				filterAddress = new Address("");
				filter.setFilter(filterAddress);
				refreshListItems(null);
				if (resultData != null) {
					int position = adapter.getPosition(resultData.getStringExtra("ADDRESS"));
					if (position != -1)
						list.setSelection(position);
				}
			} else if (requestCode == REQUEST_FASTCALIBRATE) {
				fastMeasurement();
			} else if (requestCode == REQUEST_CALIBRATE) {
				measurement();
			}
		}
		// These checks apply whatever the result code, outside the RESULT_OK branch.
		if (requestCode == REQUEST_SETTINGS && resultCode == RESULT_EXPORT)
			setMode(Mode.EXPORT);
		// Any return from export goes back to BROWSE; RESULT_DELETE first removes the selected
		// areas.
		if (requestCode == REQUEST_EXPORT) {
			if (resultCode == RESULT_DELETE)
				removeAreas();
			setMode(Mode.BROWSE);
		}
		super.onActivityResult(requestCode, resultCode, resultData);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// While the splash is visible, all keys are consumed.
		if (isSplashVisible())
			return true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back leaves the filter and selection modes for BROWSE instead of asking to close.
			if (mode == Mode.FILTER || mode == Mode.REMOVE || mode == Mode.EXPORT) {
				setMode(Mode.BROWSE);
				return true;
			}

			Alert.questionAlert(this, R.string.app_name, R.string.app_close_question, R.string.close, R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}, null);
			// Consumed, as in the other modes: passed on, the key's release would close the app at once.
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The menu key opens preferences and is still passed to super.
			startActivityForResult(new Intent(this, PreferencesActivity.class), REQUEST_SETTINGS);
		}
		return super.onKeyDown(keyCode, event);
	}

	public void openPreferences() {
		startActivityForResult(new Intent(this, PreferencesActivity.class), REQUEST_SETTINGS);
	}

	// Permissions

	public final static int REQUEST_PERMISSION = 300;
	public static final String[] PERMISSIONS = new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION};

	/**
	 * @return true if permissions are requested
	 */
	private boolean requestPermissionsIfRequired() {
		// On API 23 and above the system dialog is requested and answered in
		// onRequestPermissionsResult; older versions only show a warning, since missing
		// permissions there cannot be requested at runtime.
		String[] requiredPermissions = getRequiredPermissions();
		if (requiredPermissions.length != 0) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				requestPermissions(requiredPermissions, REQUEST_PERMISSION);
			} else {
				PermissionDialog.showInstance(getFragmentManager(), getString(R.string.measurement_insufficient_permissions_warning));
				Log.e(TAG, "Permissions: " + Arrays.toString(requiredPermissions) + " have not been granted or have been revoked by the user.");
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns the entries of PERMISSIONS that are not granted, or an empty array when all are
	 * granted.
	 */
	private String[] getRequiredPermissions() {
		List<String> permissionsRequiredList = new ArrayList<>();
		for (String permission : PERMISSIONS) {
			if (!(ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED)) {
				permissionsRequiredList.add(permission);
			}
		}
		return permissionsRequiredList.toArray(new String[0]);
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_PERMISSION) {
			// The current permission state is checked again instead of grantResults, and a warning
			// is shown if any permission is still missing; the blocked action is not retried.
			if (getRequiredPermissions().length != 0) {
				PermissionDialog.showInstance(getFragmentManager(), getString(R.string.measurement_insufficient_permissions_warning));
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

}
