/*
 * Reports device pitch in degrees to a single listener by combining the latest accelerometer and
 * magnetometer readings. start() registers for both sensors and stop() unregisters. Each event
 * updates one of the two stored arrays, and once both are present, every later event yields a
 * rotation matrix, remapped axes and an orientation whose pitch is passed on.
 */
package pl.com.jaldetra.dendroskop;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class Gyroscope implements SensorEventListener {

    public interface GyroscopeListener {
        void onPositionChanged(float angle);
    }

    /**
     * These hold the values arrays of the latest event of each type; until both are non-null, no
     * angle is reported.
     */
    float[] gravity;
    float[] geomagnetic;
    private Sensor accelerometer;
    private Sensor magnetometer;
    private SensorManager sensorManager = null;
    private GyroscopeListener listener = null;

    public Gyroscope(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    public void setListener(GyroscopeListener listener){
        this.listener = listener;
    }

    public void start() {
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            gravity = event.values;
        }

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            geomagnetic = event.values;
        }
        if (gravity != null && geomagnetic != null) {

            float rotationMatrix[] = new float[9];
            float remappedMatrix[] = new float[9];

            SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic);

            // The new Y axis is taken from the device's Z axis, which changes which tilt the pitch
            // angle measures.
            SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X,
                    SensorManager.AXIS_Z, remappedMatrix);

            // orientation contains azimut, pitch and roll
            float orientation[] = new float[3];
            SensorManager.getOrientation(remappedMatrix, orientation);

            // Convert radians to degrees
            orientation[0] = (float) (orientation[0] * 180f / Math.PI);
            // Only the pitch, orientation[1], reaches the listener. For example, -0.5236 radians
            // becomes -30 degrees.
            orientation[1] = (float) (orientation[1] * 180f / Math.PI);
            orientation[2] = (float) (orientation[2] * 180f / Math.PI);

            if (listener != null){
                listener.onPositionChanged(orientation[1]);
            }
        }
    }
}
