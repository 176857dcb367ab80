/*
 * Camera preview that draws a yellow horizontal aiming line across its vertical centre. The line
 * is 1 dp wide, scaled by display density, and camera setup adds nothing beyond `CameraView`.
 */
package pl.com.jaldetra.dendroskop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.util.AttributeSet;

import pl.com.jaldetra.dendroskop.widget.CameraView;

public class HeightMeasurementView extends CameraView {

    private Paint levelGuidePaint;
    protected float levelGuideStroke = 1f;

    public HeightMeasurementView(Context context) {
        super(context);
        init(context);
    }

    public HeightMeasurementView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HeightMeasurementView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Converts the 1 dp width to pixels; for example, density 2 gives a 2 px line.
        levelGuideStroke *= density;
        levelGuidePaint = new Paint();
        levelGuidePaint.setColor(Color.YELLOW);
        levelGuidePaint.setStrokeWidth(levelGuideStroke);
    }

    @Override
    protected void cameraReady(Camera.Parameters parameters) {
    }

    @Override
    protected void drawTop(Canvas canvas, int width, int height) {
        // Integer division: an odd height such as 1081 puts the line at 540.
        float y = height / 2;
        canvas.drawLine(0, y, width, y, levelGuidePaint);
    }

}
