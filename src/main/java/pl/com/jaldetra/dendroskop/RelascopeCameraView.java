/*
 * Draws the relascope gauge over the camera preview. The gauge has two vertical yellow guides
 * spaced by the gauge width, a horizontal yellow line out to the side margins, and a red bracket
 * centred on the screen that turns cyan while a button is pressed. Every constructor calls init,
 * which scales the sizes given in dp by display density once. The gauge width follows the current
 * zoom, so each zoom method invalidates to redraw it, and drawTop finishes each frame.
 */
package pl.com.jaldetra.dendroskop;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;

public abstract class RelascopeCameraView extends BaseCameraView {

    public static final String TAG = RelascopeCameraView.class.getName();

    /**
     * Action bar height in pixels, or 0 when the theme gives none; subtracted from the height
     * passed to drawTop.
     */
    protected int actionBarHeight;
    /**
     * These sizes are in dp until init multiplies them by density.
     */
    protected int maxButtonHeight = 75;
    protected int buttonMargin = 15;
    protected int buttonWidth = 75;
    protected int buttonHeight = 50;
    protected int buttonRadius = 8;
    protected int captionTextSize = 16;

    protected int maxCylarelWidth = 400;
    protected int minCylarelWidth = 10;
    protected float cylarelGuidesStroke = 1;
    /**
     * Gauge width in pixels at the base zoom, read from the engine for this display density.
     */
    protected int cylarelWidth;
    protected int cylarelOffset = 0;
    protected static final int BUTTON_COLOR = 0xFFAAAAAA;
    private int cylarelHeight = 30;
    private int cylarelStroke = 3;

    /**
     * Non-null while a button is pressed; the bracket is then drawn in the cyan paint.
     */
    protected RectF pressed = null;

    protected RectF leftButtons[];
    protected RectF rightButtons[];
    protected Point leftTextAnchors[];
    protected Point rightTextAnchors[];

    protected Paint buttonPaint;
    protected Paint buttonRightStrokePaint;
    protected Paint buttonLeftStrokePaint;
    protected Paint buttonCaptionPaint;
    protected Paint cylarelGuidesPaint;
    protected Paint cylarelPressedPaint;
    protected Paint cylarelPaint;

    public RelascopeCameraView(Context context) {
        super(context);
        init(context);
    }

    public RelascopeCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RelascopeCameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        Resources r = getResources();
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, r.getDisplayMetrics());
        }
        float density = context.getResources().getDisplayMetrics().density;
        // Each compound multiply truncates to int, e.g. 15 dp at density 1.5 gives 22 px.
        maxButtonHeight *= density;
        buttonMargin *= density;
        buttonWidth *= density;
        buttonHeight *= density;
        buttonRadius *= density;
        captionTextSize *= density;

        buttonPaint = new Paint();
        buttonPaint.setColor(BUTTON_COLOR);

        buttonRightStrokePaint = new Paint();
        buttonRightStrokePaint.setStyle(Paint.Style.STROKE);
        buttonRightStrokePaint.setColor(Color.BLACK);
        // Stroke width is in raw pixels and is not scaled by density.
        buttonRightStrokePaint.setStrokeWidth(8);

        // The left stroke paint starts as a copy of the right one, so both have the same style,
        // colour and width.
        buttonLeftStrokePaint = new Paint(buttonRightStrokePaint);
        buttonCaptionPaint = new Paint();
        buttonCaptionPaint.setTextSize(captionTextSize);
        buttonCaptionPaint.setColor(Color.BLACK);
        buttonCaptionPaint.setAntiAlias(true);
        buttonCaptionPaint.setTextAlign(Paint.Align.CENTER);
        cylarelWidth = Engine.getRelascopeWidth(density);
        cylarelGuidesStroke *= density;
        cylarelStroke *= density;
        cylarelHeight *= density;
        // The gauge marks run from halfHeight + offset to halfHeight + offset + cylarelHeight, so
        // they are centred on the middle. For example, 30 dp at density 2 gives 60 px, an offset
        // of -30, and marks from centre-30 to centre+30.
        cylarelOffset = -cylarelHeight / 2;

        cylarelGuidesPaint = new Paint();
        cylarelGuidesPaint.setColor(Color.YELLOW);
        cylarelGuidesPaint.setStrokeWidth(cylarelGuidesStroke);
        cylarelPressedPaint = new Paint();
        cylarelPressedPaint.setColor(Color.CYAN);
        cylarelPressedPaint.setStrokeWidth(cylarelGuidesStroke);
        cylarelPaint = new Paint();
        cylarelPaint.setColor(Color.RED);
        cylarelPaint.setStrokeWidth(cylarelStroke);
    }

    /**
     * Keeps hue and saturation and lowers the HSV value by 20%, giving a darker shade: a value of
     * 1.0 becomes 0.8.
     */
    public static int opposedColor(int color) {
        float[] hsvColor = new float[3];
        Color.colorToHSV(color, hsvColor);
        hsvColor[2] *= 0.8f;
        return Color.HSVToColor(hsvColor);
    }

    @Override
    public void zoomIn() {
        super.zoomIn();
        Log.d(TAG, "zoomIn. getZoom: " + cameraParams.getZoom());
        invalidate();
    }

    @Override
    public void zoomOut() {
        super.zoomOut();
        Log.d(TAG, "zoomOut. getZoom: " + cameraParams.getZoom());
        invalidate();
    }

    @Override
    public void resetZoom() {
        super.resetZoom();
        Log.d(TAG, "zoom1. getZoom: " + cameraParams.getZoom());
        invalidate();
    }

    /**
     * Scales the base width by the current zoom ratio against the stored zoomRatio, e.g. 200 px at
     * ratio 2 against a stored 1 gives 400 px.
     */
    public int getRelascopeWidth() {
        return (int) (cylarelWidth * getZoomRatio() / zoomRatio);
    }

    /**
     * Width before any zoom scaling.
     */
    public int getRelascopeOrginalWidth() {
        return cylarelWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        int halfWidth = width / 2;
        int halfHeight = height / 2;
        int halfCylarel = getRelascopeWidth() / 2;
        // The guides span 80% of the view height, 40% on each side of the middle.
        int halfLineHeight = (int) (height * 0.4);
        canvas.drawLine(halfWidth - halfCylarel, halfHeight - halfLineHeight, halfWidth - halfCylarel, halfHeight + halfLineHeight,
                cylarelGuidesPaint);
        canvas.drawLine(halfWidth + halfCylarel, halfHeight - halfLineHeight, halfWidth + halfCylarel, halfHeight + halfLineHeight,
                cylarelGuidesPaint);
        // Top line of the bracket, drawn from each side margin to its guide so the gap between the
        // guides stays open.
        canvas.drawLine(buttonMargin, halfHeight + cylarelOffset, halfWidth - halfCylarel, halfHeight + cylarelOffset, cylarelGuidesPaint);
        canvas.drawLine(halfWidth + halfCylarel, halfHeight + cylarelOffset, width - buttonMargin, halfHeight + cylarelOffset,
                cylarelGuidesPaint);
        // Bracket sides, cylarelHeight long, lie on the guide positions.
        canvas.drawLine(halfWidth - halfCylarel, halfHeight + cylarelOffset, halfWidth - halfCylarel, halfHeight + cylarelOffset
                + cylarelHeight, pressed != null ? cylarelPressedPaint : cylarelPaint);
        canvas.drawLine(halfWidth + halfCylarel, halfHeight + cylarelOffset, halfWidth + halfCylarel, halfHeight + cylarelOffset
                + cylarelHeight, pressed != null ? cylarelPressedPaint : cylarelPaint);

        // Bracket bottom joins the two sides.
        canvas.drawLine(halfWidth - halfCylarel, halfHeight + cylarelOffset + cylarelHeight, halfWidth + halfCylarel, halfHeight + cylarelOffset
                + cylarelHeight, pressed != null ? cylarelPressedPaint : cylarelPaint);
        // The height passed leaves out the action bar.
        drawTop(canvas, width, height - actionBarHeight);
    }

}
