/*
 * Once the camera reports its parameters, picks the zoom step whose vertical field of view is
 * closest to 15 degrees and stores it as the step that resetZoom returns to. If zoom is not
 * supported, nothing is set and zoomRatios stays null.
 */
package pl.com.jaldetra.dendroskop;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;

import java.util.List;

import pl.com.jaldetra.dendroskop.widget.CameraView;

public abstract class BaseCameraView extends CameraView {

	private static final String TAG =
			BaseCameraView.class.getCanonicalName();
	private static final float VERTICAL_ANGLE = 15;
	protected boolean isZoomSupported = false;
	protected List<Integer> zoomRatios = null;
	protected int maxZoomIndex = 0;
	protected int zoomIndex = 0;
	protected float zoomRatio = 0;

	public BaseCameraView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BaseCameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseCameraView(Context context) {
		super(context);
	}

	public float getZoomRatio() {
		// Valid only when zoom is supported, because otherwise zoomRatios is null.
		return zoomRatios.get(cameraParams.getZoom());
	}
	
	public void resetZoom() {
		setZoom(zoomIndex);
	}
	
	@Override
	public void zoomIn() {
		super.zoomIn();
	}

	@Override
	public void zoomOut() {
		super.zoomOut();
	}

	private static double zoomAngle(double angle, int zoom) {
		// The ratio is in hundredths: angle 60 and zoom 200 give tan 30° × 100 = 57.7, then
		// 57.7/200 = 0.289, and 2·atan of that is about 32.2 degrees, returned in radians.
		double b = Math.tan(Math.toRadians(angle)/2) * 100;
		return 2 * Math.atan(b / zoom); 
	}

	@Override
	protected void cameraReady(Camera.Parameters cameraParams) {
		isZoomSupported = cameraParams.isZoomSupported();

		if (isZoomSupported) {
			maxZoomIndex = cameraParams.getMaxZoom();
			zoomRatios = cameraParams.getZoomRatios();
			float verticalViewAngle = cameraParams.getVerticalViewAngle();

			Log.d(TAG, "maxZoomIndex: " + maxZoomIndex);

			// pick the zoom level whose vertical view angle is closest to VERTICAL_ANGLE
			double diff = Float.MAX_VALUE;
			int bestZoom = 0;
			// The loop runs up to and including maxZoomIndex, because getZoomRatios has one entry
			// per zoom step from 0 to the maximum.
			for (int i = 0; i < maxZoomIndex + 1; i++) {
				double diff_ = Math.abs(VERTICAL_ANGLE -
						Math.toDegrees(
								zoomAngle(verticalViewAngle,
										zoomRatios.get(i))));
				if (diff_ < diff) {
					diff = diff_;
					bestZoom = i;
				}
			}

			zoomIndex = bestZoom;

			Log.d(TAG, "bestZoom: " + bestZoom);
			zoomRatio = zoomRatios.get(zoomIndex);

			cameraParams.setZoom(zoomIndex - 1);
			setZoom(zoomIndex - 1);
		}
	}
}
