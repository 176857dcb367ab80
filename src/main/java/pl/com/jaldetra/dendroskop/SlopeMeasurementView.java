/*
 * Camera preview that draws a horizontal yellow level guide across the vertical middle of the
 * overlay. Every constructor runs init, which scales the 1-unit stroke by display density so the
 * line keeps the same physical thickness on any screen; drawTop draws it using the canvas size it
 * is given.
 */
package pl.com.jaldetra.dendroskop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.util.AttributeSet;

import pl.com.jaldetra.dendroskop.widget.CameraView;

public class SlopeMeasurementView extends CameraView {
    private Paint levelGuidePaint;
    protected float levelGuideStroke = 1;

    public SlopeMeasurementView(Context context) {
        super(context);
        init(context);
    }

    public SlopeMeasurementView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SlopeMeasurementView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        float scale = context.getResources().getDisplayMetrics().density;
        // E.g. a density of 2.0 gives a 2-pixel stroke.
        levelGuideStroke *= scale;

        levelGuidePaint = new Paint();
        levelGuidePaint.setColor(Color.YELLOW);
        levelGuidePaint.setStrokeWidth(levelGuideStroke);
    }

    @Override
    protected void cameraReady(Camera.Parameters parameters) {
    }

    @Override
    protected void drawTop(Canvas canvas, int canvasWidth, int canvasHeight) {
        // Integer division happens before the float conversion, so a height of 1001 gives a centre
        // of 500.
        float centerY = canvasHeight / 2;
        canvas.drawLine(0, centerY, canvasWidth, centerY, levelGuidePaint);
    }
}
