/*
 * Combines read-only properties loaded from XML (directory and database names) with persisted
 * state: a private "SETTINGS" SharedPreferences file for confirmations, first-run and log flags
 * and relascope widths, plus the default preferences for user choices. Instances come only from a
 * load call, since the constructor is private. Each relascope method picks its row from
 * RELASCOPE_FACTORS by the 'relascope_factor' preference index.
 */
package pl.com.jaldetra.dendroskop;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import pl.com.norveno.android.libs.commons.content.ContextFileHelper;

/**
 * Aplikacyjne atrybuty (m.in. nazwa katalogu z danymi) oraz ustawienia aplikacji.
 */
public class AppProperties {
  /**
   * App properties enum.
   */
  public static enum Property {
    DATA_DIRECTORY,
    DATABASE_NAME,
    SCREENSHOTS_DIRECTORY
  }

  public static enum MeasurementType {
    MEASUREMENT,
    INDENSITY
  }
  
  private Properties properties;
  private static final String SETTINGS = "SETTINGS";
  private static final String FIRST_RUN = "FIRST_RUN";
  private static final String GROWTHS_INFO_CONFIRMATION = "GROWTHSINFO_CONFIRMATION";
  private static final String HEIGHTMEASUREMENT_INFO_CONFIRMATION = "HEIGHTMEASUREMENT_INFO_CONFIRMATION";
  private static final String LOGS = "LOGS";
  
  /**
   * Indexed by the 'relascope_factor' preference, so the default "2" selects the third row. Each
   * row supplies a factor, a settings key for its stored width, a calibration string parsed as a
   * number and a default width that is multiplied by screen density.
   */
  private static final RelascopeFactor [] RELASCOPE_FACTORS = {
    new RelascopeFactor(1, "RELASCOPE_WIDTH_1", "2", 38),
    new RelascopeFactor(2, "RELASCOPE_WIDTH_2", "2.8", 53),
    new RelascopeFactor(4, "RELASCOPE_WIDTH_4", "4", 76)
  };
  
  private Context context;

  private AppProperties(Context context, Properties properties) {
    this.context = context;
    this.properties = properties;
  }

  public static AppProperties load(Context context, InputStream inputStream) throws Exception {
    Properties properties = new Properties();
    properties.loadFromXML(inputStream);

    return new AppProperties(context, properties);
  }

  /**
   * Closes the asset stream in finally whether loading succeeds or throws; an error on close is
   * swallowed so it cannot replace the result or the original exception.
   */
  public static AppProperties load(final Context context, final AssetManager assetManager, final String assetName) throws Exception {
    InputStream inputStream = null;
    try {
      inputStream = assetManager.open(assetName);
      return load(context, inputStream);
    } finally {
      if (inputStream != null)
        try {
          inputStream.close();
        } catch (Exception e) {/* NOP */}
    }

  }

  public String getPropertyValue(final Property property) {
    return properties.getProperty(property.toString());
  }

  /**
   * Returns defaultValue when the property is missing or not numeric, because Float.valueOf throws
   * on both null and bad text.
   */
  public float getPropertyFloatValue(final Property property, final float defaultValue) {
    float ret = defaultValue;
    try{
       ret = Float.valueOf(getPropertyValue(property));
    }catch(Exception e){
      
    }
    return ret;
  }

  public String getDatabasePath(Context c) {
    return ContextFileHelper.getRootDir(c, true).getAbsolutePath();
  }
  
  /**
   * Joins the external storage root and DATA_DIRECTORY with exactly one slash; for example, root
   * "/storage" and directory "x" give "/storage/x".
   */
  public String getOldDatabasePath() {
    StringBuilder databasePath = new StringBuilder(Environment.getExternalStorageDirectory().toString());
    if (!databasePath.toString().endsWith("/")) // ensure that path ends with '/'
      databasePath.append('/');

    databasePath.append(getPropertyValue(Property.DATA_DIRECTORY));
    return databasePath.toString();
  }
  
  /**
   * Returns null when app-specific external storage is unavailable, so callers must check the
   * result.
   */
  public String getLogsPath(Context c) {
    File dir = c.getExternalFilesDir(null);
    if(dir != null )
      return dir.getPath();
    else
      return null;
  }

  
  public String getScreenshotsPath(Context c) {
    // Like the database, falls back to the internal files directory without external storage.
    File dir = ContextFileHelper.getRootDir(c, true);
    StringBuilder screenshotsPath = new StringBuilder(dir.getPath());

    if (!screenshotsPath.toString().endsWith("/")) // ensure that path ends with '/'
      screenshotsPath.append('/');
    screenshotsPath.append(getPropertyValue(Property.SCREENSHOTS_DIRECTORY));

    return screenshotsPath.toString();
  }

  /**
   * The four private setting helpers all use the "SETTINGS" file, not the default preferences read
   * by the preference getters below; commit writes synchronously.
   */
  private boolean readBooleanSetting(String key, boolean default_value) {
    SharedPreferences sp = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
    return sp.getBoolean(key, default_value);
  }

  private void saveBooleanSetting(String key, boolean value) {
    SharedPreferences sp = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = sp.edit();
    ed.putBoolean(key, value);
    ed.commit();
  }

  private int readIntSetting(String key, int default_value) {
    SharedPreferences sp = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
    return sp.getInt(key, default_value);
  }

  private void saveIntSetting(String key, int value) {
    SharedPreferences sp = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = sp.edit();
    ed.putInt(key, value);
    ed.commit();

  }

  
  // Preferences
  public MeasurementType getMeaurementType(){
    // Any stored value other than exactly "MEASUREMENT" maps to INDENSITY.
    String mtType = PreferenceManager.getDefaultSharedPreferences(context).getString("measurement_type", "MEASUREMENT");
    return mtType.equals("MEASUREMENT") ? MeasurementType.MEASUREMENT : MeasurementType.INDENSITY;
  }
  
  /**
   * Methodo zwracajaca status preferencji mowiacy o tym czy powinny byc rejestrowane polozenia
   * 
   * @return true w przypadku gdy polozenia powinny byc rejestrowane
   */
  public boolean getLocationPreference(){
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    return settings.getBoolean("measurement_location", false);
  }
  
  /**
   * The preference holds seconds as text and the result is milliseconds: "10" gives 10000, and
   * unparsable text gives 0.
   */
  public int getCaptureDelay() {
    int result = 0;
    String captureInterval = PreferenceManager.getDefaultSharedPreferences(context).getString("capture_interval", "10");
    try{
      result = Integer.parseInt(captureInterval)*1000;
    }catch(Exception e){
      
    }
    return result;
  }
  
  /**
   * Flips the stored flag; a missing value counts as false, so the first call stores true.
   */
  public void changeLocationPreference(){
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    boolean pos = settings.getBoolean("measurement_location", false);
    SharedPreferences.Editor edit = settings.edit();
    if(pos)
      edit.putBoolean("measurement_location", false);
    else
      edit.putBoolean("measurement_location", true);
    
    edit.commit();
    
  }
  
  /**
   * The list preference stores its choice as a string; unparsable text falls back to index 0.
   */
  private int getRelascopeFactorIndex(){
    String factorIndex = PreferenceManager.getDefaultSharedPreferences(context).getString("relascope_factor", "2");
    int id = 0;
    try{
      id = Integer.parseInt(factorIndex);
    }catch(Exception e){
      
    }
    return id;
  }
  
  public int getRelascopeFactor(){
    return RELASCOPE_FACTORS[getRelascopeFactorIndex()].factor;    
  }

  public boolean isRelascopeCalibrated(){
    int widthCal = readIntSetting(RELASCOPE_FACTORS[getRelascopeFactorIndex()].preference, 0);
    return widthCal > 0;
  }

  public String getRelascopeCalibration(){
    return RELASCOPE_FACTORS[getRelascopeFactorIndex()].calibration;    
  }
  
  /**
   * One measured width rescales every row: ratio = width / calibration of the current row. For
   * example, width 100 on the default row (calibration 4) gives ratio 25, storing 50 for
   * calibration 2, 100 for 4 and about 70 for 2.8 before truncation to int.
   */
  public void setRelascopeWidth(int width){
    double widthCal = width;
    double calibration = Double.parseDouble(RELASCOPE_FACTORS[getRelascopeFactorIndex()].calibration);
    double ratio = widthCal / calibration;
    for(int K = 0; K < RELASCOPE_FACTORS.length; K++) {
       saveIntSetting(RELASCOPE_FACTORS[K].preference, (int)(Double.parseDouble(RELASCOPE_FACTORS[K].calibration)*ratio));
    }
  }
  
  /**
   * A stored calibrated width wins; zero means uncalibrated, and then the row's default width is
   * scaled by density.
   */
  public int getRelascopeWidth(float density){
    RelascopeFactor f = RELASCOPE_FACTORS[getRelascopeFactorIndex()];
    int widthCal = readIntSetting(f.preference, 0);
    if(widthCal ==0 )
      return (int)(f.defaultWidth * density);
    else
      return widthCal;
  }
  
  public boolean isGrowthsInfoConfirmed()
  {
    return readBooleanSetting(GROWTHS_INFO_CONFIRMATION, false);
  }
  
  public void confirmGrowthsInfo()
  {
    saveBooleanSetting(GROWTHS_INFO_CONFIRMATION, true);
  }
  
  public boolean isHeightMeasurementInfoConfirmed()
  {
    return readBooleanSetting(HEIGHTMEASUREMENT_INFO_CONFIRMATION, false);
  }

  public void confirmHeightMeasurementInfo()
  {
    saveBooleanSetting(HEIGHTMEASUREMENT_INFO_CONFIRMATION, true);
  }

  /**
   * A missing key reads as true, so first run is reported until setFirstRun stores false.
   */
  public boolean isFirstRun()
  {
    return readBooleanSetting(FIRST_RUN, true);
  }
  
  public void setFirstRun()
  {
    saveBooleanSetting(FIRST_RUN, false);
  }
  
  public void setLogsToSend(boolean state){
    saveBooleanSetting(LOGS, state);
  }
  
  public boolean areLogsToSend(){
    return readBooleanSetting(LOGS, false);
  }

}
