/*
 * A process-wide singleton that loads app properties from an asset XML file, opens the database,
 * and holds the system location manager and the app resources. Nearly every public static method
 * forwards to those objects and returns a fixed fallback (0, null, false, true or a default type)
 * when no instance exists yet. Engine is also its own GPS listener. startMeasurement clears the
 * stored fix and may request GPS updates, and saveMeasurements attaches the latest fix only when
 * the measurement asked for one. getInstance or reinitialize must run first, and getDatabasePath,
 * getLogsPath, getScreenshootsPath and getDatabase assume an instance already exists.
 */
package pl.com.jaldetra.dendroskop;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.com.jaldetra.dendroskop.entity.Address;
import pl.com.jaldetra.dendroskop.entity.Area;
import pl.com.jaldetra.dendroskop.entity.Evaluations;
import pl.com.jaldetra.dendroskop.entity.GompertzFactors;
import pl.com.jaldetra.dendroskop.entity.GrowthsSettings;
import pl.com.jaldetra.dendroskop.entity.IBLFactors;
import pl.com.jaldetra.dendroskop.entity.Measurement;
import pl.com.jaldetra.dendroskop.entity.MeasurementItem;
import pl.com.jaldetra.dendroskop.entity.Measurements;
import pl.com.jaldetra.dendroskop.entity.Species;
import pl.com.jaldetra.dendroskop.entity.SpeciesFactors;
import pl.com.jaldetra.dendroskop.entity.SpeciesSelection;

/**
 * Registered as a listener only through requestLocation; of the four callbacks, only
 * onLocationChanged does any work.
 */
public class Engine implements LocationListener {

	public static final String PROPERTIES_FILENAME = "properties.xml";

	// Location provider parameters
	private static final int LOCATION_MIN_TIME = 1000; // milisecond
	private static final int LOCATION_DISTANCE = 5; // meters

	// Singleton
	private static Engine instance = null;

	// Private instances
	private AppProperties properties = null;

	private Resources resources = null;
	private Database database = null;
	private LocationManager locationManager = null;
	private Location location = null;
	/**
	 * Only ever written, by setFirstRun, which sets it to false; isFirstRun reads the stored
	 * properties instead of this field.
	 */
	public boolean firstRun;

	/**
	 * Static, so it is not tied to an instance and keeps its value across reinitialize.
	 */
	public static boolean fastMeasurement = false;

	/**
	 * Static and passed to each ExportTask; setExportMode changes it only while an instance
	 * exists.
	 */
	private static int exportMode = 0;

	private Engine() {
	}

	/**
	 * Properties must load first because the database path and name come from them. If any step
	 * throws, the caller drops this half-built engine.
	 */
	private void initialize(Context context) throws Exception {

		// Load properties from xml in assets
		properties = AppProperties.load(context, context.getAssets(),
				PROPERTIES_FILENAME);

		// Create database from xml in assets
		database = new Database(context, properties.getDatabasePath(context),
				properties.getPropertyValue(AppProperties.Property.DATABASE_NAME));

		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		resources = context.getResources();
	}

	/**
	 * Always builds a fresh instance and drops the previous one, once the new one is built. The
	 * previous instance's GPS updates are removed first.
	 */
	public static void reinitialize(Context context) throws Exception {
		// Unregisters the old instance's GPS listener but keeps that instance assigned. If
		// initialize then throws, the old instance stays current without location updates.
		stop();
		Engine engine = new Engine();
		engine.initialize(context);
		instance = engine;
	}

	/**
	 * The instance is assigned only after initialize succeeds. If initialize throws, no instance is
	 * kept and a later call tries again.
	 */
	public static Engine getInstance(Context context) throws Exception {
		if (instance == null) {
			// Initialize only once
			Engine engine = new Engine();
			engine.initialize(context);
			instance = engine;
		}

		return instance;
	}

	/**
	 * Only removes the GPS listener; the instance and any stored fix are kept.
	 */
	public static void stop() {
		if (instance != null) {
			if (instance.locationManager != null) {
				instance.locationManager.removeUpdates(instance);
			}
		}
	}

	public static boolean isFirstRun() {
		if (instance != null) {
			return instance.properties.isFirstRun();
		}

		// With no instance yet, the app is treated as running for the first time.
		return true;
	}

	public static void setFirstRun() {
		if (instance != null) {
			instance.firstRun = false;
			// Clears both the in-memory flag and the persisted flag in the properties.
			instance.properties.setFirstRun();
		}
	}

	public static boolean isRelascopeCalibrated() {
		if (instance != null) {
			return instance.properties.isRelascopeCalibrated();
		}

		return false;
	}

	public static AppProperties.MeasurementType getMeasurementType() {
		if (instance != null) {
			return instance.properties.getMeaurementType();
		}

		// Type itself is equal measurement
		return AppProperties.MeasurementType.MEASUREMENT;
	}

	public static int getRelascopeWidth(float density) {
		if (instance != null) {
			// The screen density is passed through unchanged; the result is 0 while no instance
			// exists.
			return instance.properties.getRelascopeWidth(density);
		}

		return 0;
	}

	public static void setRelascopeWidth(int width) {
		if (instance != null) {
			instance.properties.setRelascopeWidth(width);
		}
	}

	public static int getRelascopeFactor() {
		if (instance != null) {
			return instance.properties.getRelascopeFactor();
		}

		return 0;
	}

	public static String getRelascopeCalibration() {
		if (instance != null) {
			return instance.properties.getRelascopeCalibration();
		}

		return null;
	}

	public static int getAreasCount() {

		if (instance != null) {
			return instance.database.getAreasCount();
		}

		return 0;
	}

	public static List<Area> getAreas(String sortString) {

		if (instance != null) {
			return instance.database.getAreas(sortString);
		}

		return null;
	}

	public static Address getLastAddress(String conditions) {

		if (instance != null) {
			return instance.database.getLastAddreess(conditions);
		}

		return null;
	}

	public static int addArea(Address address) {

		if (instance != null) {
			return instance.database.addAddress(address);
		}

		return 0;
	}

	public static int saveArea(Address old, Address update) {

		if (instance != null) {
			return instance.database.saveAddress(old, update);
		}

		return 0;
	}

	public static List<String> getAddressSegment(String field, int level,
			int totalLevel) {

		if (instance != null) {
			return instance.database
					.getAddressSegment(field, level, totalLevel);
		}

		return null;
	}

	/**
	 * Same query as getAddressSegment, but a blank entry is put in front, e.g. ["A", "B"] becomes
	 * ["", "A", "B"]. This changes the list the database returned, and a null result stays null.
	 */
	public static List<String> getAddressSegmentWithEmpty(String field,
			int level, int totalLevel) {
		List<String> result = null;

		if (instance != null) {
			result = instance.database.getAddressSegment(field, level,
					totalLevel);
		}

		// Add blank data at begining
		if (result != null) {
			result.add(0, "");
		}
		return result;
	}

	public static List<Species> getSpecies() {
		if (instance != null) {
			return instance.database.getSpecies();
		}

		return null;
	}

	public static void saveSpeciesOrdinals(List<SpeciesSelection> species) {
		if (instance != null) {
			instance.database.setSpeciesOrdinals(species);
		}
	}

	public static SpeciesFactors getSpeciesFactors() {

		if (instance != null) {
			// Asks for the factors that match the relascope factor currently stored in the
			// properties.
			return instance.database.getSpeciesFactors(getRelascopeFactor());
		}

		return null;
	}

	public static Area saveMeasurements(Measurement data) {

		// The fix is read before resetLocation clears it. With the order reversed, a saved
		// measurement would never get a location.
		Location lastLocation = (instance != null) ? instance.location : null;

		// Stop request for location if was required
		resetLocation();

		if (instance != null) {
			// The location is attached only when the measurement requested one; otherwise null is
			// stored even if a fix exists.
			return instance.database.saveMeasurement(data,
					(data.locationRequested) ? lastLocation : null);
		}

		return null;
	}

	public static Measurements getMeasurements(Area head) {

		if (instance != null) {
			return instance.database.getMeasurements(head);
		}

		return null;
	}

	public static void removeAreas(long[] ids) {

		if (instance != null) {
			instance.database.removeAreas(ids);
		}
	}

	public static void removeMeasurement(long areaId, int measurementId) {
		if (instance != null) {
			instance.database.removeMeasurement(areaId, measurementId);
		}
	}

	public static void removeMeasureSpecies(long areaId, String speciesCaption) {
		if (instance != null) {
			instance.database.removeMeasureSpecies(areaId, speciesCaption);
		}
	}

	public static void removeMeasureItem(long areaId, MeasurementItem item) {
		if (instance != null) {
			instance.database.removeMeasureItem(areaId, item);
		}
	}

	/**
	 * Exactly one activity callback runs. It is gpsNotEnabled when the location preference is on
	 * and GPS is disabled, and startMeasurement otherwise. The old fix is cleared first so that
	 * only a fix from this measurement can be saved.
	 */
	private void _startMeasurement(LocationActivity activity, Measurement data) {
		boolean toContinue = true;

		// Reset pool measurement location first
		resetLocation();

		if (instance.properties.getLocationPreference()) {

			// Call request for location on GPS
			boolean gpsAvailable = instance.requestLocation();
			// Set before the GPS check, so the data handed to gpsNotEnabled also carries the
			// request flag.
			data.locationRequested = true;

			// Check if gps is enabled
			if (!gpsAvailable) {
				toContinue = false;
				activity.gpsNotEnabled(data);
			}
		}

		if (toContinue) {
			activity.startMeasurement(data);
		}
	}

	public static void startMeasurement(LocationActivity activity,
			Measurement data) {
		if (instance != null) {
			instance._startMeasurement(activity, data);
		}
	}

	// Request location from gps
	private boolean requestLocation() {

		// Drops any earlier registration of this listener before registering again. Updates are
		// requested even when the provider is off, and the returned flag only reports whether GPS
		// is enabled.
		locationManager.removeUpdates(this);
		locationManager.requestLocationUpdates(
				LocationManager.GPS_PROVIDER, LOCATION_MIN_TIME,
				LOCATION_DISTANCE, this);

		return locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public static boolean isProviderEnabled() {

		if (instance != null) {
			return instance.locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}

		return false;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Writes into the current singleton rather than into this object, so the fix is always
		// stored where getLocation reads it.
		if (instance != null) {
			instance.location = location;
		}

		Log.d("-----", "-----");
		Log.d("Location:", location.getLatitude() + " " + location.getLongitude());
		Log.d("Accurracy", "" + location.getAccuracy());
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public static Location getLocation() {
		if (instance != null) {
			return instance.location;
		}

		return null;
	}

	public static boolean isLocationReady() {
		// Becomes true once a fix has arrived after the last resetLocation.
		if (instance != null && instance.location != null) {
			return true;
		}

		return false;
	}

	public static void resetLocation() {
		if (instance != null) {
			instance.location = null;
		}
	}

	public static void stopAnyLocationRequest() {
		// Does the same as stop, and also skips when there is no location manager.
		if (instance != null && instance.locationManager != null) {
			instance.locationManager.removeUpdates(instance);
		}
	}

	public static GompertzFactors getGompertzFactors() {
		if (instance != null) {
			return instance.database.getGompertzFactors();
		}

		return null;
	}

	public static IBLFactors getIBLFactors() {
		if (instance != null) {
			return instance.database.getIBLFactors();
		}

		return null;
	}

	public static Map<String, Float> getSpeciesHeights(Area head) {
		// A null area also yields null.
		if (instance != null && head != null) {
			return instance.database.getSpeciesHeights(head);
		}

		return null;
	}

	public static boolean getSpeciesAges(Area head) {
		if (instance != null) {
			return instance.database.getSpeciesAges(head);
		}

		return false;
	}

	public static void saveSpeciesAges(Area head, Evaluations evaluations) {
		if (instance != null) {
			instance.database.saveSpeciesAges(head, evaluations);
		}
	}

	public static boolean isGrowthsInfoConfirmed() {
		if (instance != null) {
			return instance.properties.isGrowthsInfoConfirmed();
		}

		return false;
	}

	public static void confirmGrowthsInfo() {
		if (instance != null) {
			instance.properties.confirmGrowthsInfo();
		}
	}

	public static boolean isHeightMeasurementInfoConfirmed() {
		if (instance != null) {
			return instance.properties.isHeightMeasurementInfoConfirmed();
		}

		return false;
	}

	public static void confirmHeightMeasurementInfo() {
		if (instance != null) {
			instance.properties.confirmHeightMeasurementInfo();
		}
	}

	public static void setGrowthsSettings(Area head, int manualAge,
			boolean isSiteManager) {
		if (instance != null) {
			instance.database
					.saveGrowthsSettings(head, manualAge, isSiteManager);
		}
	}

	public static GrowthsSettings getGrowthsSettings(Area head) {
		if (instance != null) {
			// head.id is read directly, so head must be non-null whenever an instance exists.
			return instance.database.getGrowthsSettings(head.id);
		}

		return null;
	}

	public static void exportData(long[] ids, Activity activity, boolean delete) {
		// The primitive ids are boxed because the task's execute takes Long objects. This runs
		// even without an instance, so ids must be non-null.
		Long[] locIds = new Long[ids.length];
		for (int i = 0; i < locIds.length; i++) {
			locIds[i] = Long.valueOf(ids[i]);
		}

		if (instance != null) {
			// The export uses the export mode currently stored in the static field.
			ExportTask task = new ExportTask(instance.database,
					instance.properties.getDatabasePath(activity), activity,
					delete, exportMode);
			task.execute(locIds);
		}
	}

	/**
	 * This accessor and the next two dereference the instance, so getInstance must have succeeded
	 * first.
	 */
	public static String getDatabasePath(Context context) {
		return instance.properties.getDatabasePath(context);
	}

	public static String getLogsPath(Context context) {
		return instance.properties.getLogsPath(context);
	}

	public static String getScreenshootsPath(Context context) {
		return instance.properties.getScreenshotsPath(context);
	}

	public static Resources getResources() {
		if (instance != null) {
			return instance.resources;
		}

		return null;
	}

	public static boolean getLocationPreference() {
		if (instance != null) {
			return instance.properties.getLocationPreference();
		}

		// The location preference defaults to on while no instance exists.
		return true;
	}

	public static int getCaptureDelay() {
		if (instance != null) {
			return instance.properties.getCaptureDelay();
		}

		return 0;
	}

	public static void changeLocationPreference() {
		if (instance != null) {
			instance.properties.changeLocationPreference();
		}
	}

	public static void setLogsToSend(boolean yesno) {
		if (instance != null) {
			instance.properties.setLogsToSend(yesno);
		}
	}

	public static void setFastMeasurement() {
		fastMeasurement = true;
	}

	public static void clearFastMeasurement() {
		fastMeasurement = false;
	}

	public static boolean isFastMeasurement() {
		return fastMeasurement;
	}

	public static boolean areLogsToSend() {
		if (instance != null) {
			return instance.properties.areLogsToSend();
		}

		return false;
	}

	public static void setExportMode(int mode) {
		if (instance != null) {
			exportMode = mode;
		}
	}

	public static Database getDatabase() {
		// Requires an existing instance, like the path accessors.
		return instance.database;
	}

	public static void addSpeciesAgesToArea(String areaUUID,
			HashMap<String, Integer> ages) {
		if (instance != null) {
			instance.database.addSpeciesAgesToArea(areaUUID, ages);
		}
	}

}
