/*
 * Shows the camera view with a single "+" button at bottom left and a single "–" button at bottom
 * right, both changing the inherited cylarelWidth within minCylarelWidth..maxCylarelWidth.
 * onSizeChanged lays out the buttons and caption anchors, onTouch records the held button and
 * schedules pressedRunnable through handler, and drawTop paints the held button in the opposed
 * colour. A release inside the button applies one step of 1. Holding for a second starts steps of
 * 4 every 100 ms until release or cancel.
 */
package pl.com.jaldetra.dendroskop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

/**
 * Calibration view with one "+" button (left) and one "–" button (right) that change cylarelWidth
 * by one step per tap and repeat after a long press.
 */
public class CalibrationCameraView extends RelascopeCameraView implements View.OnTouchListener {

	private Handler handler;
	private Runnable pressedRunnable;
	/**
	 * Signed step for the held button: +1 for "+" and -1 for "–", raised to ±4 once repeating
	 * starts; each press on a button sets it again.
	 */
	protected float pressedRatio = 0.0f;
	
	public CalibrationCameraView(Context context) {
		super(context);
		init(context);
	}

	public CalibrationCameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public CalibrationCameraView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Caption lift given as 5 dp; init multiplies it by the density and the compound assignment
	 * truncates, so density 2.75 gives 13 pixels.
	 */
	protected int off = 5;
	
	private void init(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		
		off *= density;
		
		buttonCaptionPaint.setTextSize(40.0f * density);

		handler = new Handler();
		
		// Runs first 1000 ms after a press, then reposts itself every 100 ms. Each run moves the
		// width by 4 in the sign of pressedRatio, e.g. 100 becomes 104, 108, … and stops at
		// maxCylarelWidth. Only removeCallbacks in onTouch ends the loop.
		pressedRunnable = new Runnable() {
			
			@Override
			public void run() {
				if (pressedRatio > 0.0f)
					pressedRatio = 4;
				else if (pressedRatio < 0.0f)
					pressedRatio = -4;
				
				// The width always stays within minCylarelWidth..maxCylarelWidth.
				if (pressedRatio > 0.0f) 
					cylarelWidth = (int) Math.min(cylarelWidth + pressedRatio, maxCylarelWidth);
				else
					cylarelWidth = (int) Math.max(cylarelWidth + pressedRatio, minCylarelWidth);
				
				handler.postDelayed(this, 100);
				invalidate();
			}
		};
		
		setOnTouchListener(this);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// A zero width skips layout. The one-element arrays replace the button layout used for
		// both drawing and hit-testing, and put both buttons on one row buttonMargin above the
		// bottom edge.
		if (w > 0) {
			buttonHeight = maxButtonHeight;
			leftButtons = new RectF[1];
			rightButtons = new RectF[1];
			leftTextAnchors = new Point[1];
			rightTextAnchors = new Point[1];

			int y = h - (buttonMargin + buttonHeight);
			
			leftButtons[0] = new RectF(buttonMargin, y, buttonMargin + buttonWidth, y + buttonHeight);
			rightButtons[0] = new RectF(w - buttonWidth - buttonMargin, y, w - buttonMargin, y + buttonHeight);
			
			// ascent() is negative, so subtracting half of it puts the baseline half the text
			// height below the button's middle, which centres the caption vertically; off then
			// lifts it slightly.
			y += buttonHeight / 2 - buttonCaptionPaint.ascent() / 2.0f;

			leftTextAnchors[0] = new Point(buttonMargin + buttonWidth / 2, y - off);
			rightTextAnchors[0] = new Point(w - buttonMargin - buttonWidth / 2, y - off);
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	
	private boolean isOnClick = false;
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean touched = false;
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			isOnClick = true;
			
			int x = (int) event.getX();
			int y = (int) event.getY();
			
			// The repeat is scheduled before hit-testing and withdrawn again when the press lands
			// on neither button.
			handler.postDelayed(pressedRunnable, 1000);
			
			if (leftButtons[0].contains(x, y)) {
				pressed = leftButtons[0];
				pressedRatio = 1.0f;
				touched = true;
			}
			else if (rightButtons[0].contains(x, y)) {
				pressed = rightButtons[0];
				pressedRatio = -1.0f;
				touched = true;
			}
			else {
				handler.removeCallbacks(pressedRunnable);
			}
		}
		// A cancelled touch only ends the press and its repeat.
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			if (pressed != null) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				
				// The step is applied only on ACTION_UP inside the same button, so sliding off
				// before release drops it. After repeats have started, this final step is ±4.
				if (event.getAction() == MotionEvent.ACTION_UP && pressed.contains(x, y)) {
					
					if (pressedRatio > 0.0f)
						cylarelWidth = (int) Math.min(cylarelWidth + pressedRatio, maxCylarelWidth);
					else
						cylarelWidth = (int) Math.max(cylarelWidth + pressedRatio, minCylarelWidth);	
					
					playSoundEffect(SoundEffectConstants.CLICK);
				}
				pressed = null;
				
				handler.removeCallbacks(pressedRunnable);
				touched = true;
			}
		}
		
		if (touched) {
			invalidate();
		}

		// Consumes every event so the view keeps getting the rest of the gesture.
		return true;
	}
	
	/**
	 * Zwraca szerokość relaskopu
	 * 
	 * @return Szerokość relaskopu
	 */
	public int getCylarelWidth() {
		// Scales the stored width by getZoomRatio() relative to the zoomRatio field and truncates,
		// e.g. width 100 with getZoomRatio() 2.0 and zoomRatio 1.0 gives 200.
		return (int) (cylarelWidth * getZoomRatio() / zoomRatio);
	}

	@Override
	protected void drawTop(Canvas canvas, int w, int h) {
		
		// Compares by reference with pressed, so only the held button is filled with the opposed
		// colour.
		buttonPaint.setColor(pressed == leftButtons[0] ? opposedColor(BUTTON_COLOR) : BUTTON_COLOR);
		canvas.drawRoundRect(leftButtons[0], buttonRadius, buttonRadius, buttonPaint);
		canvas.drawRoundRect(leftButtons[0], buttonRadius, buttonRadius, buttonLeftStrokePaint);

		buttonPaint.setColor(pressed == rightButtons[0] ? opposedColor(BUTTON_COLOR) : BUTTON_COLOR);
		canvas.drawRoundRect(rightButtons[0], buttonRadius, buttonRadius, buttonPaint);
		canvas.drawRoundRect(rightButtons[0], buttonRadius, buttonRadius, buttonRightStrokePaint);
		
		canvas.drawText("+", leftTextAnchors[0].x, leftTextAnchors[0].y, buttonCaptionPaint);
		canvas.drawText("–", rightTextAnchors[0].x, rightTextAnchors[0].y, buttonCaptionPaint);
	}

}
