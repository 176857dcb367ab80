/*
 * Runs the relascope counting screen: it takes a Measurement from the launching intent or from
 * saved state and hands its items to the RelascopeView preview. From there the user can zoom,
 * toggle location, reset or decrease counts, and add species. The view and the SpeciesPopup
 * callbacks work on the same Measurement, so count edits made here show up on the next redraw.
 * Finishing adds each item's second count into its first and passes the Measurement on to
 * HeightEditorActivity, while Back deletes the screenshots taken in the session. After each state
 * change, invalidateOptionsMenu rebuilds the menu and the action bar.
 */
package pl.com.jaldetra.dendroskop;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;

import pl.com.jaldetra.dendroskop.entity.Measurement;
import pl.com.jaldetra.dendroskop.entity.MeasurementItem;
import pl.com.jaldetra.dendroskop.util.ScreenshotUtil;

public class RelascopeActivity extends Activity implements View.OnClickListener, View.OnLongClickListener,
        RelascopeView.CylarelCameraObserver, SpeciesPopup.SpeciesPopupObserver {

    /**
     * Extra and saved-state key under which the Measurement travels between this screen,
     * SelectSpeciesActivity and HeightEditorActivity.
     */
    public static final String PARAM_VALUES = "VALUES";
    /**
     * Length in milliseconds of the countdown that keeps re-showing the location toast after a
     * long press.
     */
    public static final long START_DELAY_TIME = 5000;
    /**
     * Request code that identifies the species-selection result in onActivityResult.
     */
    private static final int SELECT_SPECIES = 1000;

    /**
     * Working measurement; replaced as a whole when SelectSpeciesActivity returns, so the view
     * must be given the new item list at that point.
     */
    private Measurement measurements;
    private int gpsStatus;
    private RelascopeView cameraView;
    private Resources res;
    /**
     * Non-null only while the long-press location toast countdown runs; a non-null value stops a
     * second countdown from starting, and both the timer and onDestroy clear it.
     */
    Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start reads the intent; after recreation the copy stored by onSaveInstanceState
        // is used, so counts made before recreation are kept.
        if (savedInstanceState == null) {
            measurements = (Measurement) getIntent().getSerializableExtra(PARAM_VALUES);
        } else {
            measurements = (Measurement) savedInstanceState.getSerializable(PARAM_VALUES);
        }
        // Intensity mode is on only when the engine is set to that measurement type and the
        // measurement has an area.
        measurements.intensity = Engine.getMeasurementType() == AppProperties.MeasurementType.INDENSITY &&
                measurements != null && measurements.area != null;
        setContentView(R.layout.relascope);
        cameraView = (RelascopeView) findViewById(R.id.relascope_preview);
        // The view draws from this same item list, so later count changes need only an invalidate,
        // not another setValues.
        cameraView.setValues(measurements.getItems(), measurements.intensity);
        cameraView.setObserver(this);
        res = Engine.getResources();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Engine.getCaptureDelay();
        String appScreenshootsDirPath = Engine.getScreenshootsPath(this);
        // Screenshots go into a subfolder named after the area address, inside the app's
        // screenshot directory; without an address no capture path is set and the view is not
        // added as a surface callback.
        if (measurements != null && measurements.area != null && measurements.area.address != null) {
            String formattedScreenshotFolderName = ScreenshotUtil.getFormattedScreenshotFolderName(measurements.area.address
                    .toString());
            File screenshootsDir = new File(appScreenshootsDirPath, formattedScreenshotFolderName);
            String absolutePath = screenshootsDir.getAbsolutePath();
            SurfaceHolder holder = cameraView.getHolder();
            holder.addCallback(cameraView);

            cameraView.setCapturingPath(absolutePath);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (cameraView != null) {
            cameraView.releaseCamera();
        }
        // Clearing the toast also ends a running countdown, because its next tick sees null and
        // cancels itself.
        if (toast != null) {
            toast.setGravity(Gravity.END | Gravity.BOTTOM, 0, 0);
            toast.cancel();
            toast = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the live measurement, with counts edited since launch, so onCreate can restore it
        // after recreation.
        outState.putSerializable(PARAM_VALUES, measurements);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear(); // make sure existing menu items are removed
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Screens narrower than 600 px without a hardware menu key get the xrelaskop menu and an
        // action bar with the finish button hidden; all others get the cylarel menu with the
        // finish button shown.
        if (size.x<600 && !ViewConfiguration.get(getApplicationContext()).hasPermanentMenuKey()) {
            getMenuInflater().inflate(R.menu.xrelaskop, menu);
            prepareActionBar(false);
        } else {
            getMenuInflater().inflate(R.menu.cylarel, menu);
            prepareActionBar(true);
        }
        // Reset and decrease actions need at least one item holding a value, so they stay disabled
        // until one does.
        boolean hasItemsWithValues = measurements.hasItemsWithValues();
        menu.findItem(R.id.action_resetall).setEnabled(hasItemsWithValues);
        menu.findItem(R.id.action_resetspecies).setEnabled(hasItemsWithValues);
        menu.findItem(R.id.action_decreaseone).setEnabled(hasItemsWithValues);
        return true;
    }

    /**
     * Runs on every menu preparation, so the zoom buttons' enabled state and the location icon
     * follow the view after each invalidateOptionsMenu call.
     */
    private void prepareActionBar(boolean isRightAligned) {
        LayoutInflater inflator = (LayoutInflater) this.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.camera_activity, null);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        actionBar.setCustomView(v);
        ImageButton button = (ImageButton) findViewById(R.id.action_zoomin);
        button.setEnabled(cameraView.isZoomInAvailable());
        button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.action_zoomout);
        button.setEnabled(cameraView.isZoomOutAvailable());
        button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.action_zoom1);
        button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.action_gps_status);
        button.setOnClickListener(this);
        button.setOnLongClickListener(this);
        // The location icon is only replaced when location is preferred; otherwise the layout's
        // own image stays.
        if (Engine.getLocationPreference()) {
            if (Engine.isLocationReady()) {
                button.setImageDrawable(res.getDrawable(R.drawable.gps_enabled_1));
            } else {
                button.setImageDrawable(res.getDrawable(R.drawable.gps_disabled_4));
            }
        }
        Button finishButton = (Button) findViewById(R.id.action_finish);
        finishButton.setOnClickListener(this);

        // With false, as on narrow screens, finishing is left to the menu item handled in
        // onOptionsItemSelected.
        if (!isRightAligned) {
            finishButton.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the custom action bar buttons; zoom actions re-run menu preparation so the zoom
     * buttons are re-enabled or disabled at the new zoom level.
     */
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.action_zoomin) {
            cameraView.zoomIn();
            invalidateOptionsMenu();
        } else if (id == R.id.action_zoomout) {
            cameraView.zoomOut();
            invalidateOptionsMenu();
        } else if (id == R.id.action_zoom1) {
            cameraView.resetZoom();
            invalidateOptionsMenu();
        } else if (id == R.id.action_finish) {
            checkGpsStatusAndMeasurment(id);
        } else if (id == R.id.action_gps_status) {
            // The preference is toggled first; if that turned location on while the provider is
            // off, the dialog either opens the system location settings or toggles the preference
            // back and refreshes the menu.
            Engine.changeLocationPreference();
            if (Engine.getLocationPreference() && !Engine.isProviderEnabled()) {
                Alert.yesNoAlert(this, R.string.gps_locations, R.string.gps_not_enabled, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
                    }
                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Engine.changeLocationPreference();
                        RelascopeActivity.this.invalidateOptionsMenu();
                    }
                });
            }

            invalidateOptionsMenu();
        }
    }

    /**
     * A long press on the location button builds a toast placed just below the action bar and
     * re-shows it every 500 ms until START_DELAY_TIME runs out, so a short toast stays up about 5
     * seconds; a long press while one is running only returns true.
     */
    @Override
    public boolean onLongClick(View v) {
        int id = v.getId();
        if (id == R.id.action_gps_status) {
            if (toast == null) {
                LayoutInflater inflator = getLayoutInflater();
                View layout = inflator.inflate(R.layout.gps_toas_layout, (ViewGroup) findViewById(R.id.gps_custom_toast_layout));

                toast = new Toast(this);
                toast.setView(layout);
                int[] attrs = new int[]{android.R.attr.actionBarSize};
                TypedArray ta = getTheme().obtainStyledAttributes(attrs);
                // Action bar height from the theme, in pixels, used as the toast's vertical
                // offset.
                int actionBarSize = (int) ta.getDimension(0, 0);
                ta.recycle();
                toast.setGravity(Gravity.TOP | Gravity.LEFT, 20, actionBarSize);
                toast.setDuration(Toast.LENGTH_SHORT);


                new CountDownTimer(START_DELAY_TIME, 500) {
                    public void onTick(long millisUntilFinished) {
                        if (toast != null) {
                            toast.show();
                        } else {
                            this.cancel();
                        }
                        Log.d("mililis", millisUntilFinished + "");
                    }

                    // The toast is dropped at the end so a later long press can build a new one.
                    public void onFinish() {
                        if (toast != null) {
                            toast.cancel();
                            toast = null;
                        }
                    }
                }.start();


            }
            return true;
        } else
            return false;
    }

    /**
     * Repeats onClick for zoom and finish when those appear as menu items, and adds reset-all,
     * species selection and the per-species popup.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_zoomin) {
            cameraView.zoomIn();
            invalidateOptionsMenu();
        } else if (id == R.id.action_zoomout) {
            cameraView.zoomOut();
            invalidateOptionsMenu();
        } else if (id == R.id.action_zoom1) {
            cameraView.resetZoom();
            invalidateOptionsMenu();
        } else if (id == R.id.action_finish) {
            checkGpsStatusAndMeasurment(id);
        } else if (id == R.id.action_resetall) {
            // A confirmed reset clears all items and redraws; declining leaves the counts as they
            // are.
            Alert.yesNoAlert(this, R.string.cylarel_resetall, R.string.areyousure, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    measurements.resetAll();
                    cameraView.invalidate();
                }
            }, null);
        } else if (id == R.id.action_addspecies) {
            // The species screen gets the measurement and returns an updated one, which
            // onActivityResult takes in.
            Intent i = new Intent(RelascopeActivity.this, SelectSpeciesActivity.class);
            i.putExtra(PARAM_VALUES, measurements);
            i.putExtra("TOP", true);
            startActivityForResult(i, SELECT_SPECIES);
        } else {
            // 1 resets the selected species, 2 decreases it by one
            new SpeciesPopup().init(id == R.id.action_resetspecies ? SpeciesPopup.MODE_RESET : SpeciesPopup.MODE_DECREASE,
                    measurements.getItemsWithValues(), this).show(getFragmentManager(), null);
        }
        return true;
    }

    private void checkGpsStatusAndMeasurment(int id) {
        // An empty measurement can only be finished after the user confirms; otherwise the
        // measurement is finished at once.
        if (!measurements.hasItemsWithValues()) {
            Alert.yesNoAlert(this, R.string.problem, R.string.cylarel_emptyset, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finishMeasurement();
                }
            }, null);
        } else {
            finishMeasurement();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SELECT_SPECIES) {
            // A cancelled result leaves the current measurement and view unchanged.
            if (resultCode == RESULT_OK) {
                measurements = (Measurement) data.getSerializableExtra(PARAM_VALUES);
                cameraView.setValues(measurements.getItems(), measurements.intensity);
                cameraView.invalidate();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A selection in the view only changes which menu actions apply, so only the menu is
     * refreshed.
     */
    public void itemSelected(MeasurementItem item) {
        invalidateOptionsMenu();
    }

    @Override
    public void onSpeciesSelected(int action, MeasurementItem item) {
        // Action 1 clears both counts. Otherwise each count above 0 drops by 1 when above 0.5, and
        // by 0.5 otherwise. For example, 3 becomes 2, and 0.5 becomes 0. A count at 0 stays at 0.
        if (action == SpeciesPopup.MODE_RESET) {
            item.amount = 0;
            item.amount2 = 0;
        } else {
            if (item.amount > 0)
                item.amount -= item.amount > 0.5 ? 1 : 0.5;
            if (item.amount2 > 0)
                item.amount2 -= item.amount2 > 0.5 ? 1 : 0.5;
        }
        cameraView.invalidate();
    }

    /**
     * Location requests stop before leaving, then each item's second count is added into the
     * first, e.g. amount 3 and amount2 1.5 give amount 4.5. The measurement then goes to the
     * height editor and this screen closes.
     */
    private void finishMeasurement() {
        Engine.stopAnyLocationRequest();
        for (MeasurementItem item : measurements.getItems()) {
            item.amount += item.amount2;
        }
        Intent i = new Intent(this, HeightEditorActivity.class);
        i.putExtra(PARAM_VALUES, measurements);
        startActivity(i);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back discards the session: location requests stop and the view's screenshots are deleted
        // before closing, while the key event still goes on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Engine.stopAnyLocationRequest();
            ScreenshotUtil.deleteScreenshoots(cameraView.getScreenshotDestinationPath(),
                    cameraView.getScreensootNames());
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
