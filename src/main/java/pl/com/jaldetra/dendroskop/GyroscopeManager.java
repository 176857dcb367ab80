/*
 * Reports device pitch in radians from a single rotation-vector sensor, preferring the game
 * rotation vector and falling back to the standard one. The constructor picks the sensor type,
 * start() registers it at UI rate, and each event is turned into a rotation matrix, remapped, and
 * converted to orientation angles. Accuracy callbacks can mark readings unreliable, and then the
 * listener gets angle 0 with valid false. With limitAngles, rotation-vector readings whose roll
 * lies outside (-1, 1) radians are reported through onInvalidPosition instead.
 */
package pl.com.jaldetra.dendroskop;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GyroscopeManager implements SensorEventListener {

    private static final String TAG = GyroscopeManager.class.getSimpleName();
    private static final int INVALID_SENSOR = -1;

    /**
     * The types are checked in list order, so the first one the device has a sensor for is used.
     */
    private static List<Integer> SENSOR_LIST = new ArrayList<>();
    static {
        SENSOR_LIST.add(Sensor.TYPE_GAME_ROTATION_VECTOR);
        SENSOR_LIST.add(Sensor.TYPE_ROTATION_VECTOR);
    }

    private final boolean limitAngles;

    private boolean sensorUnreliable = false;
    private Sensor sensor = null;
    private SensorManager sensorManager = null;
    private GyroscopeListener listener = null;
    /**
     * These matrices use the 16-element 4x4 form accepted by getRotationMatrixFromVector,
     * remapCoordinateSystem and getOrientation, and the arrays are reused on every event.
     */
    private float[] rotationMatrix = new float[16];
    private float[] adjustedMatrix = new float[16];
    private float[] orientation = new float[3];
    private int sensorUsed = INVALID_SENSOR;

    public GyroscopeManager(Context context) {
        this(context, false);
    }

    public GyroscopeManager(Context context, boolean limitAngles) {
        this.limitAngles = limitAngles;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        // If neither type has a sensor, sensorUsed keeps INVALID_SENSOR.
        for (int sensorType : SENSOR_LIST) {
            if (sensorManager.getSensorList(sensorType) == null
                    || sensorManager.getSensorList(sensorType).isEmpty()) {
                continue;
            } else {
                sensorUsed = sensorType;
                break;
            }
        }

        this.sensor = sensorManager.getDefaultSensor(sensorUsed);

        Log.d(TAG, "Using sensor: " + sensorUsed);
    }

    public void start() {
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    /**
     * Setting a listener, or clearing it with null, first unregisters this object from the sensor
     * manager, so start() must be called again to get events.
     */
    public boolean setListener(GyroscopeListener listenerIn) {
        this.unregisterListener();
        this.listener = listenerIn;
        return true;
    }

    public void unregisterListener() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Any accuracy below HIGH, including MEDIUM, marks readings unreliable until a later HIGH
        // report. The flag starts false, so events that arrive before any accuracy callback are
        // passed on.
        sensorUnreliable = accuracy != SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events from any other sensor type are ignored.
        if (event.sensor.getType() == this.sensorUsed) {
            if (sensorUnreliable) {
                listener.onPositionChanged(0, false);
                return;
            }

            // Convert quaternion to rotation matrix
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);

            // Remap the matrix to match with required coordinate system
            SensorManager.remapCoordinateSystem(rotationMatrix, // input
                    SensorManager.AXIS_X, SensorManager.AXIS_Z, // x and y axis
                    // in new
                    // canonical
                    // system
                    adjustedMatrix); // output

            // Convert matrix to usable orientations
            SensorManager.getOrientation(adjustedMatrix, orientation);

            if (limitAngles) {
                // Filter out positions with roll outside (-1, 1) for the rotation vector sensor
                float roll = orientation[2];
                // For example, a roll of 1.2 radians (about 69 degrees) is rejected, while with
                // the game rotation vector the roll is not checked at all.
                if (sensorUsed == Sensor.TYPE_ROTATION_VECTOR
                        && !(roll > -1f && roll < 1f)) {
                    listener.onInvalidPosition();
                } else {
                    // Pass position changed event
                    listener.onPositionChanged(orientation[1], true);
                }
            } else {
                // Pass position changed event
                listener.onPositionChanged(orientation[1], true);
            }
        }
    }

    public interface GyroscopeListener {
        void onPositionChanged(float angle, boolean valid);

        void onInvalidPosition();
    }
}
