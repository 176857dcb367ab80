/*
 * Draws a column of per-species counter buttons over the camera preview, turns touches on them
 * into count increments, and captures screenshots of the preview together with that overlay.
 * setValues and onSizeChanged both feed recalculateButtons, which fills the button rectangles and
 * text anchors that drawTop paints and onTouch hit-tests; all three share the lock. Every
 * ACTION_DOWN calls takePicture, which arms previewCallback. The next preview frame is
 * JPEG-encoded, rotated, scaled to the view, overlaid with the view's drawing cache and written to
 * disk on an AsyncTask, after which the take flags are reset for the next capture. Row order
 * follows the alignment_type preference, whose D variants list values from the bottom up.
 */
package pl.com.jaldetra.dendroskop;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.com.jaldetra.dendroskop.entity.MeasurementItem;
import pl.com.jaldetra.dendroskop.util.ScreenshotUtil;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class RelascopeView extends RelascopeCameraView implements View.OnTouchListener {

	private static final String BUTTON_CAPTION1 = "+%s";
	private static final String BUTTON_CAPTION2 = "%s";

	private Paint captionPaintBold;

AudioManager audioManager;
	/**
	 * Vertical distance in pixels from a text anchor to each of its two caption lines; the 10 is
	 * in dp and is multiplied by density in init, e.g. 10 × 2.0 gives 20 px.
	 */
	private int captionOff = 10;

	/**
	 * View height minus actionBarHeight, set in onSizeChanged; while width or height is still
	 * zero, recalculateButtons does nothing.
	 */
	private int height;
	private int width;

	private List<MeasurementItem> values;

	/**
	 * Cached size of values that sizes every button and anchor array, so it changes only together
	 * with them, under lock.
	 */
	private int valuesCount = 0;

	private CylarelCameraObserver observer;

	/**
	 * Set on an ACTION_DOWN that hits a button; on ACTION_UP a hold longer than 1000 ms adds 0.5
	 * instead of 1.
	 */
	protected long pressedTime;

	/**
	 * Row index into the button arrays, not into values: in D alignments onTouch maps it to the
	 * reversed values index.
	 */
	protected int pressedIdx = -1;

	/**
	 * True when the hit was a leftButtons entry, which increments amount2 instead of amount.
	 */
	protected boolean pressedIntensity = false;

	private boolean intensity;

	/**
	 * clicked item marked
	 */
	private RectF clicked = null;
	private Handler handler = new Handler();
	
	/**
	 * Guards values, valuesCount, intensity and the button state shared by setValues, onTouch and
	 * drawTop.
	 */
	private Object lock = new Object();


	public RelascopeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public RelascopeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RelascopeView(Context context) {
		super(context);
		init(context);
	}
	private String screenshotDestinationPath;
	
	/**
	 * Built from the current date, plus Engine's location only when the location preference is on;
	 * saveScreenShoot uses it as the JPEG file name.
	 */
	public String getScreenshotFileName() {
		return ScreenshotUtil.getFormattedScreenshotName(
				Engine.getLocationPreference() ? Engine.getLocation() : null, new Date());
	}
	
	
	public void setCapturingPath(String destination){
		this.screenshotDestinationPath = destination;
	}
	
	/**
	 * Runs saveScreenShoot off the calling thread; data must be an encoded image that
	 * BitmapFactory can decode.
	 */
	public void saveDataInWorkingThread(byte[] data){ 

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				saveScreenShoot(data);
				return null;
			}
			
		};
		task.execute();
	}
	
	/**
	 * Compression and file writing run on the AsyncTask background thread, away from the thread
	 * that handled the preview frame.
	 */
	private void saveBitmapInWorkingThread(Bitmap bitmap, String path){
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				saveToInternalStorage(bitmap, path);

				return null;
			}
			
		};
		task.execute();
	}
	/**
	 * Decodes and rotates the frame, scales it to the view's current size, then draws the view's
	 * own drawing cache (buttons and captions) over it on a new ARGB_8888 bitmap. Writing is
	 * handed to a background task and the flags are reset at once, so a new capture can be armed
	 * before the file exists.
	 */
	public void saveScreenShoot(byte[] data) {
		Bitmap realImg = rotatePictureAndTakeBitmap(data);
		realImg = getResizedBitmap(realImg, getWidth(), getHeight());
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(),Bitmap.Config.ARGB_8888);
		Canvas cs = new Canvas(bitmap);
		cs.drawBitmap(realImg, 0f, 0f, null);
		// The drawing cache is enabled only for this one read and disabled straight after.
		setDrawingCacheEnabled(true);
		cs.drawBitmap(getDrawingCache(), 0f, 0f, null);
		setDrawingCacheEnabled(false);

		saveBitmapInWorkingThread(bitmap, getScreenshotFileName());
		
		// Reopening these flags lets the next ACTION_DOWN arm another capture; until then
		// onPreviewFrame returns at once because take is false.
		safeToTakePicture = true;
		take = false;
		actualTaking = false;
	}

	/**
	 * Scales x and y by separate factors, so aspect ratio is not kept: 480×640 into 1080×1920 uses
	 * 2.25 and 3.0. bm is recycled, so callers must not use it afterwards.
	 */
	public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		
		Matrix matrix = new Matrix();
		matrix.postScale((float) newWidth / width, (float) newHeight / height);
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
				matrix, false);
		bm.recycle();
		return resizedBitmap;
	}

	/**
	 * Rotates 90 degrees about the centre; with this matrix createBitmap swaps the sides, e.g.
	 * 640×480 becomes 480×640. opt sets no sampling, so outWidth and outHeight equal the decoded
	 * size, and the decoded source is recycled.
	 */
	private Bitmap rotatePictureAndTakeBitmap(byte[] data) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		Bitmap realImg = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
		Bitmap rotatedImage = null;
		Matrix matrix = new Matrix();
		matrix.setRotate(90, realImg.getWidth() / 2.0f, realImg.getHeight() / 2.0f);
		rotatedImage = Bitmap.createBitmap(realImg, 0, 0, opt.outWidth,
				opt.outHeight, matrix, true);
		realImg.recycle();

		return rotatedImage;
	}
	
	/**
	 * Writes nothing when no destination path was set. The directory is created if needed, a file
	 * of the same name is overwritten, and the name is added to screensootNames only after
	 * compress returns without throwing.
	 */
	private void saveToInternalStorage(Bitmap bitmapImage, String name) {

		if (StringUtils.isNullOrEmpty(screenshotDestinationPath)) {
			return;
		}
		FileOutputStream fos = null;
		File directory = new File(screenshotDestinationPath);
		directory.mkdirs();
		File mypath = new File(directory, name);

		try {
			fos = new FileOutputStream(mypath, false);
			
			// Use the compress method on the BitMap object to write 
	// image to the OutputStream
	bitmapImage.compress(Bitmap.CompressFormat.JPEG, 80, fos);
	screensootNames.add(name);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
		/**
		 * take is set by takePicture and checked on every frame; actualTaking is true from the
		 * first handled frame until saveScreenShoot ends, and blocks takePicture meanwhile.
		 */
		boolean take = false;
	boolean actualTaking = false;
	/**
	 * Names of the files written, in the order their writes finished; getScreensootNames hands out
	 * this same list.
	 */
	private List<String> screensootNames = new ArrayList<String>();
	// Grabs the next preview frame after takePicture() and saves it as a screenshot
	private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		  
	        @Override
	        public void onPreviewFrame(byte[] data, Camera camera) { 
	        	// Frames that arrive while no capture is armed are dropped here.
	        	if (!take)
	        		return;
	        	actualTaking = true;
	    		// The preview size is read from the camera on each frame so the YuvImage matches
	    		// the layout of data.
	    		Camera.Size size = camera.getParameters().getPreviewSize();
	    		YuvImage image = new YuvImage(data, ImageFormat.NV21, size.width,
	    				size.height, null);

	    		
	    		Rect rectangle = new Rect();
	    		rectangle.bottom = size.height;
	    		rectangle.top = 0;
	    		rectangle.left = 0;
	    		rectangle.right = size.width;
	    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    		// The whole preview frame is encoded at JPEG quality 100 before being decoded
	    		// again in saveScreenShoot.
	    		image.compressToJpeg(rectangle, 100, baos);
	    		saveScreenShoot(baos.toByteArray());
	        }
	    };

	
	/**
	 * Arms a capture only when safeToTakePicture is set and no frame is being processed; calls
	 * while already armed just set take again.
	 */
	public void takePicture(){
	
		if (safeToTakePicture && !actualTaking) {

				if (camera!=null){
					camera.setPreviewCallback(previewCallback); 
				}
	    		take = true;
    	}
	}
	private void init(Context context) {

		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		Resources res = getResources();
		float density = res.getDisplayMetrics().density;

		captionPaintBold = new Paint(buttonCaptionPaint);
		captionPaintBold.setFakeBoldText(true);
		// The bold paint copies buttonCaptionPaint and is 2 dp larger, e.g. a 28 px base at
		// density 2 gives 32 px.
		captionPaintBold.setTextSize(captionTextSize+2*density);
		captionOff *= density;
		
		setOnTouchListener(this);
	}

	public void setObserver(CylarelCameraObserver observer) {
		this.observer = observer;

	}

	/**
	 * Swaps the list and rebuilds the layout under lock so a draw or touch never meets arrays
	 * sized for another count. The stroke colours are changed only when intensity is true.
	 */
	public void setValues(List<MeasurementItem> valuesList, boolean intensity) {
		synchronized (lock) {
			this.intensity = intensity;
			values = valuesList;
			valuesCount = values.size();
			if (intensity) {
				buttonLeftStrokePaint.setColor(0xff4cbb17);
				buttonRightStrokePaint.setColor(0xffffa500);
			}
			recalculateButtons();
		}
	}

	/**
	 * Lays out one row per value. RU and RD put leftButtons at the left edge and rightButtons at
	 * the right; LU and LD mirror them. U variants stack down from below the action bar; any other
	 * value, including the default RD, stacks up from the bottom.
	 */
	private void recalculateButtons() {
		if (width > 0) {
			if (height > 0) {
		
				// Example: height 900, 4 values, margin 10 gives (900 - 50) / 4 = 212, then capped
				// at maxButtonHeight.
				int mbh = (height - (valuesCount + 1) * buttonMargin) / valuesCount;
				buttonHeight = mbh > maxButtonHeight ? maxButtonHeight : mbh;

				leftButtons = new RectF[valuesCount];
				rightButtons = new RectF[valuesCount];
				leftTextAnchors = new Point[valuesCount];
				rightTextAnchors = new Point[valuesCount];

				SharedPreferences sharedPrefs = PreferenceManager
						.getDefaultSharedPreferences(getContext());
				String alignment = sharedPrefs.getString("alignment_type", "RD");
				int offset = 0;
					for (int i = 0; i < valuesCount; i++, offset++) {

						if (alignment.equals("RU")) {
							// Example: actionBarHeight 100, margin 10, buttonHeight 200 gives row
							// 0 at top 110 and row 1 at top 320.
							int top = actionBarHeight + buttonMargin + (buttonHeight + buttonMargin) * offset;
							leftButtons[i] = new RectF(buttonMargin, top, buttonMargin
									+ buttonWidth, top + buttonHeight);
							rightButtons[i] = new RectF( width - buttonMargin - buttonWidth,
									top, width - buttonMargin, top
											+ buttonHeight);
							// ascent is negative, so subtracting half of it moves the baseline
							// down by half the text height, centring the anchor on the row.
							int textY = (int) (top + (buttonHeight / 2)- (buttonCaptionPaint.ascent() / 2));
							leftTextAnchors[i] = new Point(buttonMargin + buttonWidth / 2, textY);
							rightTextAnchors[i] = new Point( width - buttonMargin - buttonWidth / 2,
									textY);

						} else {
							if (alignment.equals("LU") ) {
								int top = actionBarHeight + buttonMargin + (buttonHeight + buttonMargin) * offset;
								rightButtons[i] = new RectF(buttonMargin, top, buttonMargin
										+ buttonWidth, top + buttonHeight);
								leftButtons[i] = new RectF( width - buttonMargin - buttonWidth,
										top, width - buttonMargin, top
												+ buttonHeight);
								int textY = (int) (top + (buttonHeight / 2)- (buttonCaptionPaint.ascent() / 2));
								rightTextAnchors[i] = new Point(buttonMargin + buttonWidth / 2, textY);
								leftTextAnchors[i] = new Point( width - buttonMargin - buttonWidth / 2,
										textY);
							}else{
								if(alignment.equals("LD")){
									// height plus actionBarHeight is the full view height, so the
									// last row ends one margin above the bottom: full height 1000,
									// 4 rows, buttonHeight 200, margin 10 give row 0 at top 160
									// and row 3 at top 790, ending at 990.
									int top = height + 
											actionBarHeight - (valuesCount - offset)
											* (buttonHeight + buttonMargin);
									rightButtons[i] = new RectF( buttonMargin, top, buttonMargin + buttonWidth, top + buttonHeight);
									leftButtons[i] = new RectF( width - buttonMargin - buttonWidth, top, width - buttonMargin, top
											+ buttonHeight);
									int textY = (int) (top + (buttonHeight / 2)- (buttonCaptionPaint.ascent() / 2));
									rightTextAnchors[i] = new Point(buttonMargin + buttonWidth / 2, textY);
									leftTextAnchors[i] = new Point( width - buttonMargin - buttonWidth / 2,
											textY);
								}else {
									int top = height + 
										actionBarHeight - (valuesCount - offset)
											* (buttonHeight + buttonMargin);
									leftButtons[i] = new RectF( buttonMargin, top, buttonMargin + buttonWidth, top + buttonHeight);
									rightButtons[i] = new RectF( width - buttonMargin - buttonWidth, top, width - buttonMargin, top
											+ buttonHeight);
									int textY = (int) (top + (buttonHeight / 2)- (buttonCaptionPaint.ascent() / 2));
									leftTextAnchors[i] = new Point(buttonMargin + buttonWidth / 2, textY);
									rightTextAnchors[i] = new Point( width - buttonMargin - buttonWidth / 2,
											textY);
								}
							}
							
						}

					}

			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// A zero width keeps the old sizes; the action bar is taken out of height because row tops
		// add actionBarHeight back.
		if (w > 0) {
			width = w;
			height = h;
			
			height -= actionBarHeight;
			recalculateButtons();
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		synchronized (lock) {
			boolean redraw = false;
			// Any touch, on a button or not, arms a screenshot. leftButtons, drawn only in
			// intensity mode, is tested there before rightButtons for each row.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				takePicture();
				boolean enabled = false;
				for (int i = 0; i < valuesCount; i++) {
					if (intensity && leftButtons[i].contains((int) event.getX(), (int) event.getY())) {
						pressedIdx = i;
						enabled = true;
						pressed = leftButtons[i];
						pressedIntensity = true;
						break;
					} else if (rightButtons[i].contains((int) event.getX(), (int) event.getY())) {
						pressedIdx = i;
						enabled = true;
						pressed = rightButtons[i];
						pressedIntensity = false;
						break;
					}
				}
				if (enabled) {
					pressedTime = System.currentTimeMillis();
					redraw = true;
				}

			} else if (event.getAction() == MotionEvent.ACTION_UP
					&& pressed != null) {
				redraw = true;
				// Example: a 1.2 s hold adds 0.5, a quick tap adds 1.
				float add= ((System.currentTimeMillis() - pressedTime) > 1000) ? 0.5f
						: 1f;
				boolean enabled;
				// Releasing outside the pressed button skips the increment but the button still
				// flashes as clicked.
				if (pressed.contains((int) event.getX(), (int) event.getY())) {
					enabled = true;

				} else {

					enabled = false;

				}
				if (enabled) {
					SharedPreferences sharedPrefs = PreferenceManager
							.getDefaultSharedPreferences(getContext());
					String alignment = sharedPrefs.getString("alignment_type", "RD");
					// In D alignments rows were drawn bottom-up, so with 4 values row 0 maps to
					// item 3; a negative result is clamped to the first item.
					int i = alignment.contains("D") ? valuesCount - 1
							- pressedIdx : pressedIdx;
					if (i < 0)
						i = 0;
					MeasurementItem item = values.get(i);
					if (!pressedIntensity)
						item.amount += add;
					else
						item.amount2 += add;
					if (observer != null)
						observer.itemSelected(item);
					audioManager.playSoundEffect (AudioManager.FX_KEY_CLICK,-1);
				}
				clicked = pressed;
				pressed = null;
				// Clears the clicked highlight after 200 ms and redraws, giving a short flash on
				// release.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						RelascopeView.this.clicked = null;
						invalidate();
					}
				
				}, 200);
				
			}

			if (redraw) {
				invalidate();
			}
		}	
		return true;
	}

	@Override
	protected void drawTop(Canvas canvas, int width, int height) {
		synchronized (lock) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			String alignment = sharedPrefs.getString("alignment_type", "RD");
			if (values != null) {
				// Returns before the first layout, while the button arrays are still null.
				if (leftButtons == null)
					return;
				for (int i = 0; i < valuesCount; i++) {
					MeasurementItem item;
					if (alignment.contains("U")){
				
					 item = values.get(i);
					}else{
						 item = values.get(valuesCount-1 - i);
					}	
					int color;
					if (rightButtons[i] == pressed) {
						color = opposedColor(item.species.color);
					} else if (rightButtons[i] == clicked) {
						color = 0x88ff0000;
					} else {
						color = item.species.color;
					}
					buttonPaint.setColor(color);
					canvas.drawRoundRect(rightButtons[i], buttonRadius,
							buttonRadius, buttonPaint);
					canvas.drawRoundRect(rightButtons[i], buttonRadius,
							buttonRadius, buttonLeftStrokePaint);
					
					if(intensity){
						if (leftButtons[i] == pressed) {
							color = opposedColor(item.species.color);
						} else if (leftButtons[i] == clicked) {
							color = 0x88003153;
						} else {
							color = item.species.color;
						}
						buttonPaint.setColor(color);
						canvas.drawRoundRect(leftButtons[i], buttonRadius,
								buttonRadius, buttonPaint);
						canvas.drawRoundRect(leftButtons[i], buttonRadius,
								buttonRadius, buttonRightStrokePaint);
					}

					// Species caption sits above the anchor and the count below it in bold;
					// Float.toString shows counts such as 3.5 or 4.0.
					canvas.drawText(String.format(BUTTON_CAPTION1,
							item.species.caption), rightTextAnchors[i].x,
							rightTextAnchors[i].y - captionOff, buttonCaptionPaint);
					canvas.drawText(
							String.format(BUTTON_CAPTION2,
									Float.toString(	item.amount)), rightTextAnchors[i].x,
							rightTextAnchors[i].y + captionOff, captionPaintBold);
					if(intensity){
						canvas.drawText(String.format(BUTTON_CAPTION1,
								item.species.caption), leftTextAnchors[i].x,
								leftTextAnchors[i].y - captionOff, buttonCaptionPaint);
						canvas.drawText(
								String.format(BUTTON_CAPTION2,
										Float.toString(item.amount2)), leftTextAnchors[i].x,
								leftTextAnchors[i].y + captionOff, captionPaintBold);
					}
				}
			}
		}	
	}

	public List<String> getScreensootNames(){
		return screensootNames;
	}
	
	public String getScreenshotDestinationPath(){
		return this.screenshotDestinationPath;
	}
	
	public interface CylarelCameraObserver {
		void itemSelected(MeasurementItem item);
	}
}
