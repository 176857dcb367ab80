package pl.com.jaldetra.dendroskop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import pl.com.jaldetra.dendroskop.entity.Address;
import pl.com.jaldetra.dendroskop.entity.Area;
import pl.com.jaldetra.dendroskop.entity.Measurement;
import pl.com.jaldetra.dendroskop.entity.Species;
import pl.com.jaldetra.dendroskop.entity.SpeciesSelection;

/** Host set-up shared by the measuring tests: a fresh Engine, areas, a camera with zoom, a rotation sensor. */
final class MeasuringFixture {

	static final String ADDRESS = "11-22-3-44-0555-66-0777-88";

	private MeasuringFixture() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A fresh Engine over a fresh copy of the bundled database (the Engine singleton outlives one test). */
	static void engine() throws Exception {
		Engine.reinitialize(app());
	}

	static Area area(String address) {
		int id = Engine.addArea(new Address(address));
		return Engine.getDatabase().getArea(id);
	}

	/** A measurement of the area with one item for each given species code (SO, SW, DB, ...). */
	static Measurement measurement(Area area, String... codes) {
		List<SpeciesSelection> selection = new ArrayList<SpeciesSelection>();
		for (Species species : Engine.getSpecies()) {
			int n = 0;
			for (String code : codes) {
				if (code.equals(species.speciesCode)) n++;
			}
			selection.add(new SpeciesSelection(species, n));
		}
		Measurement m = new Measurement(area);
		m.setSelection(selection, null);
		return m;
	}

	/** A measurement saved to the area as the height editor saves it: per species code amount, height, volume. */
	static Area saved(Area area, boolean intensity, Object... codeAmountHeightVolume) {
		String[] codes = new String[codeAmountHeightVolume.length / 4];
		for (int i = 0; i < codes.length; i++) codes[i] = (String) codeAmountHeightVolume[4 * i];
		Measurement m = measurement(area, codes);
		m.intensity = intensity;
		List<pl.com.jaldetra.dendroskop.entity.MeasurementItem> items = m.getItems();
		for (int i = 0; i < codes.length; i++) {
			pl.com.jaldetra.dendroskop.entity.MeasurementItem item = items.get(i);
			item.amount = ((Number) codeAmountHeightVolume[4 * i + 1]).floatValue();
			item.height = ((Number) codeAmountHeightVolume[4 * i + 2]).floatValue();
			item.thickness = ((Number) codeAmountHeightVolume[4 * i + 3]).intValue();
			item.intensity = item.thickness / 4;
		}
		return Engine.saveMeasurements(m);
	}

	static Intent intent(Class<?> cls, String key, java.io.Serializable value) {
		return new Intent(app(), cls).putExtra(key, value);
	}

	/**
	 * A back camera whose zoom ratios 1.0 to 4.0 (vertical angle 50 deg) make index 3 (3.5x, about 15 deg) the best
	 * zoom.
	 */
	static Camera.Parameters camera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		Camera camera = Camera.open(0);
		Camera.Parameters p = camera.getParameters();
		p.set("zoom-supported", "true");
		p.set("max-zoom", "4");
		p.set("zoom-ratios", "100,200,300,350,400");
		p.set("vertical-view-angle", "50");
		p.set("zoom", "0");
		camera.release();
		return p;
	}

	/** What the host does once the preview surface exists. */
	static void surfaceReady(pl.com.jaldetra.dendroskop.widget.CameraView view) {
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), 0, view.getWidth(), view.getHeight());
	}

	static Sensor rotationSensor() {
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
		shadowOf(sensorManager()).addSensor(sensor);
		return sensor;
	}

	static SensorManager sensorManager() {
		return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
	}

	/** A device held upright and tilted up by the given angle (radians), with the given sideways roll. */
	static void tilt(Sensor sensor, double up, double roll) {
		// rotation about X by (90 deg + up), then about the device's Y axis by roll
		double a = (Math.PI / 2 + up) / 2, b = roll / 2;
		float[] q = { (float) (Math.sin(a) * Math.cos(b)), (float) (Math.cos(a) * Math.sin(b)),
				(float) (-Math.sin(a) * Math.sin(b)), (float) (Math.cos(a) * Math.cos(b)) };
		shadowOf(sensorManager()).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(q).setTimestamp(1).build());
		idle(0);
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static void touch(View view, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A press on the view at the point, held for the given time. */
	static void tap(View view, float x, float y, long heldMillis) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		idle(heldMillis);
		touch(view, MotionEvent.ACTION_UP, x, y);
		idle(0);
	}

	static AlertDialog dialog() {
		idle(0);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void answer(int button) {
		dialog().getButton(button).performClick();
		idle(0);
	}

	static <T extends Activity> T started(Activity from, Class<T> cls) {
		Intent next = shadowOf(from).getNextStartedActivity();
		org.junit.Assert.assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}
}
