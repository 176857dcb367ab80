/*
 * Abstract SurfaceView that opens a device camera (preferring the back-facing one), sizes itself
 * to the preview's aspect ratio and runs a live preview on its surface, leaving subclasses to
 * adjust parameters and draw over the view. Construction records the display rotation and
 * orientation, opens the camera and registers for surface callbacks. onMeasure picks previewSize,
 * which surfaceChanged later applies, so a measure pass must precede the surface change.
 * surfaceChanged sets orientation, format and focus, lets cameraReady edit the parameters, starts
 * the preview and zooms in one step; surfaceDestroyed releases the camera and surfaceCreated
 * reopens it.
 */
package pl.com.jaldetra.dendroskop.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.List;

@SuppressWarnings("deprecation, WeakerAccess, unused")
abstract public class CameraView extends SurfaceView implements SurfaceHolder.Callback{
    public static final String TAG = CameraView.class.getCanonicalName();

    /**
     * Becomes true once surfaceChanged has configured a camera; releaseCamera does not clear it.
     */
    protected boolean safeToTakePicture = false;
    protected SurfaceHolder holder = null;
    protected Camera camera = null;
    /**
     * Working copy of the camera settings; edits reach the camera only through setParameters, as
     * in surfaceChanged and setZoom, and the object is kept after releaseCamera.
     */
    protected Camera.Parameters cameraParams = null;
    protected Camera.CameraInfo cameraInfo = null;
    protected int rotation;
    /**
     * Configuration orientation read at init; the portrait value switches branches in onMeasure
     * and setDisplayOrientation.
     */
    protected int orientation;
    /**
     * Chosen in onMeasure and applied in surfaceChanged; it is null when no camera is open.
     */
    protected Camera.Size previewSize;

    public CameraView(Context context) {
        super(context);
        init(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The orientation must be read before measuring, and the camera opened before the surface
     * callbacks can arrive, which is why the holder callback is added last.
     */
    private void init(Context context){
        Log.d("CameraView", "init");
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        rotation = windowManager.getDefaultDisplay().getRotation();
        orientation = getResources().getConfiguration().orientation;
        // SurfaceView skips onDraw by default; clearing this flag lets drawTop run.
        setWillNotDraw(false);
        selectCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        holder = getHolder();
        holder.addCallback(this);
    }

    /**
     * With one camera, the default camera opens whatever its facing; with several, the first one
     * matching facing opens; if none match, or there are no cameras, camera stays null and
     * cameraParams stays unset.
     */
    private void selectCamera(int facing){
        int numberOfCameras = Camera.getNumberOfCameras();
        if(numberOfCameras != 0){
            if(numberOfCameras != 1){
                for(int i = 0; i < numberOfCameras; i++){
                    Camera.CameraInfo cameraInfoLocal = new Camera.CameraInfo();
                    Camera.getCameraInfo(i, cameraInfoLocal);
                    if(cameraInfoLocal.facing == facing) {
                        camera = Camera.open(i);
                        cameraInfo = cameraInfoLocal;
                        break;
                    }
                }
            }
            else {
                camera = Camera.open();
                cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(0, cameraInfo);
            }
            if(camera != null)
                cameraParams = camera.getParameters();
        }
    }

    /**
     * Unregisters this view from the holder so no further surface callbacks arrive, then nulls
     * camera so surfaceCreated knows to reopen; refreshCallback re-registers it.
     */
    public void releaseCamera(){
        if (camera != null){
            camera.stopPreview();
            camera.setPreviewCallback(null);
            getHolder().removeCallback(this);
            camera.release();
            camera = null;
        }
    }

    /**
     * Only in portrait: it calls the camera's setDisplayOrientation through reflection and sets
     * the picture rotation on the given parameters; in landscape nothing changes, and any
     * exception skips both quietly.
     */
    private void setDisplayOrientation(Camera.Parameters parameters, int degrees) {
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            try {
                Method mtd = camera.getClass().getMethod("setDisplayOrientation", int.class);
                if(mtd != null) mtd.invoke(camera, degrees);
                parameters.setRotation(degrees);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Example: w=1920, h=1080 gives a target of 1.777; of the sizes 640x480 (1.333), 1280x720 and
     * 1920x1080, the first is outside the 0.05 tolerance, and 1920x1080 wins with a height
     * difference of 0 against 360. Ties keep the earlier size because the comparison is strict.
     */
    private Camera.Size getOptimalPreviewSize(int w, int h) {
        Log.d("CameraView", "getOptimalPreviewSize");
        final double ASPECT_TOLERANCE = 0.05;
        double targetRatio = (double) w / h;

        if (camera != null) {
            if(cameraParams == null) cameraParams = camera.getParameters();

            List<Camera.Size> sizes = cameraParams.getSupportedPreviewSizes();

            Camera.Size optimalSize = null;
            double minDiff = Double.MAX_VALUE;

            // Try to find an size match aspect ratio and size
            for (Camera.Size size : sizes) {
                double ratio = (double) size.width / size.height;
                if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
                if (Math.abs(size.height - h) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - h);
                }
            }

            // Cannot find the one match the aspect ratio, ignore the requirement
            if (optimalSize == null) {
                // The fallback ignores the aspect ratio and takes the supported size whose height
                // is closest to h.
                minDiff = Double.MAX_VALUE;
                for (Camera.Size size : sizes) {
                    if (Math.abs(size.height - h) < minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - h);
                    }
                }
            }
            return optimalSize;
        }
        return null;
    }

    /**
     * Camera sizes are landscape, so portrait swaps the arguments and uses height/width as the
     * ratio. Example: a portrait 1080x2000 space with a 1920x1080 preview gives ratio 0.5625; 1080
     * is not above 2000*0.5625=1125, so the height becomes (int)(1080/0.5625+0.5)=1920. With no
     * preview size, the ratio 0.5 is used.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.d("CameraView", "onMeasure");
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width  = MeasureSpec.getSize(widthMeasureSpec);

        float ratio = 0;
        if( orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            previewSize = getOptimalPreviewSize(height, width);
            ratio = (previewSize == null) ? 0.5f : (float)previewSize.height / (float)previewSize.width;
        }
        else
        {
            previewSize = getOptimalPreviewSize(width, height);
            ratio = (previewSize == null) ? 0.5f : (float)previewSize.width / (float)previewSize.height;
        }

        if (width > height * ratio) {
            width = (int) (height * ratio + 0.5);
        } else {
            height = (int) (width / ratio + 0.5);
        }

        setMeasuredDimension(width, height);
    }

    /**
     * Called after the defaults are set and before setParameters, so any change a subclass makes
     * to params takes effect.
     */
    abstract protected void cameraReady(Camera.Parameters params);

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (camera == null) selectCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
            if (camera != null) {
                camera.setPreviewDisplay(holder);
            }
        } catch (Exception e) {
            if (camera != null) camera.release();
            camera = null;
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (camera != null) {
            safeToTakePicture = true;
            setDisplayOrientation(cameraParams, 90);
            cameraParams.setPreviewSize(previewSize.width, previewSize.height);
            cameraParams.setPreviewFormat(ImageFormat.NV21);
            List<String> focusModes = cameraParams.getSupportedFocusModes();
            if(focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            else if(focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

            cameraReady(cameraParams);
            camera.setParameters(cameraParams);
            camera.startPreview();
            // Runs after startPreview, so the preview opens one zoom step in when zoom is
            // supported.
            zoomIn();
        }
    }

    /**
     * Reruns init: it re-reads the rotation and orientation, selects the camera again and re-adds
     * the holder callback that releaseCamera removed.
     */
    public void refreshCallback(){
        init (getContext());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    /**
     * Needs cameraParams to be set. Values outside 0..maxZoom are ignored, so zoomIn at the
     * maximum and zoomOut at 0 change nothing.
     */
    public void setZoom(int zoom){
        if(cameraParams.isZoomSupported()) {
            int maxZoom = cameraParams.getMaxZoom();
            if (zoom >= 0 && zoom <= maxZoom) {
                cameraParams.setZoom(zoom);
                camera.setParameters(cameraParams);
            }
            Log.d(TAG, "maxZoom: " + cameraParams.getMaxZoom() + " zoom " + zoom);
        }
    }

    /**
     * These read the cached parameters, which reflect the last zoom that setZoom accepted.
     */
    public boolean isZoomInAvailable(){
        return cameraParams.getZoom() < cameraParams.getMaxZoom();
    }

    public boolean isZoomOutAvailable(){
        return cameraParams.getZoom() > 0;
    }

    public void zoomIn(){
        int zoom = cameraParams.getZoom();
        setZoom(zoom + 1);
    }

    public void zoomOut(){
        int zoom = cameraParams.getZoom();
        setZoom(zoom - 1);
    }

    /**
     * Passes the current view size to the subclass's drawing over the preview.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        drawTop(canvas, width, height);
    }

    abstract protected void drawTop(Canvas canvas, int width, int height);
}
