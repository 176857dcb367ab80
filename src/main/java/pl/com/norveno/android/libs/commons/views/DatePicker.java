/*
 * TextView that holds a year, a zero-based month and a day, and shows them formatted with the
 * date_format string. Touching the view opens a DatePickerDialog at the stored date. A pick stores
 * it, rewrites the text and notifies an optional listener. Unless disabled, a clear icon shows
 * while text is present, and tapping it empties the text without touching the stored date. With
 * yearOnly set, the dialog hides its day and month fields when it starts.
 */
package pl.com.norveno.android.libs.commons.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.GregorianCalendar;

import pl.com.norveno.android.libs.commons.R;

public class DatePicker extends TextView implements DatePickerDialog.OnDateSetListener {
	public final static String YEAR_ONLY_KEY = "yearOnlyKey";

	/**
	 * Month uses Calendar's zero-based numbering (0 is January), matching DatePickerDialog and
	 * GregorianCalendar.
	 */
	protected int day, month, year;
	protected Drawable x;

	FixedDatePickerDialog datePickerDialog;

	protected OnDateSetListener onDateSetListener = null;

	/**
	 * Read in the dialog's onStart, so a change applies the next time the dialog is shown.
	 */
	private boolean yearOnly = false;

	public void setYearOnly(boolean yearOnly) {
		this.yearOnly = yearOnly;
	}

	public OnDateSetListener getOnDateSetListener() {
		return onDateSetListener;
	}

	public void setOnDateSetListener(OnDateSetListener onDateSetListener) {
		this.onDateSetListener = onDateSetListener;
	}

	private boolean withOutClearControl = false;
	private boolean setNow = false;

	public DatePicker(Context context, AttributeSet attrs, boolean withOutClearControl) {
		super(context, attrs);

		this.withOutClearControl = withOutClearControl;
		this.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
		this.setFocusable(false);
		// Runs before the dialog is built so the dialog starts at today's date.
		this.setToday();
		datePickerDialog = new FixedDatePickerDialog(this.getContext(), this, year, month, day);
		createDrawable();
		// Comes after createDrawable because setDateNow calls updateText, whose onTextChanged
		// attaches x.
		readAttributes(context, attrs);
	}

	public DatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
		this.setFocusable(false);
		this.setToday();
		datePickerDialog = new FixedDatePickerDialog(this.getContext(), this, year, month, day);
		createDrawable();
		readAttributes(context, attrs);
	}

	public DatePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
		this.setFocusable(false);
		this.setToday();
		datePickerDialog = new FixedDatePickerDialog(this.getContext(), this, year, month, day);
		createDrawable();
		readAttributes(context, attrs);
	}

	public DatePicker(Context context) {
		this(context, null);
	}

	private void createDrawable() {
		x = getResources().getDrawable(R.drawable.ic_clear);
		x.setAlpha(getResources().getInteger(R.integer.default_icon_opacity));
		x.setBounds(0, 0,
				(int) getResources().getDimension(R.dimen.button_size_drop_down),
				(int) getResources().getDimension(R.dimen.button_size_drop_down));
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray arr = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.DatePicker, 0, 0);
		try {
			setNow = arr.getBoolean(R.styleable.DatePicker_setDateNow, false);
		} finally {
			arr.recycle();
		}
		// Without setDateNow the text stays empty even though the stored date is already today.
		if (setNow) {
			Calendar c = Calendar.getInstance();
			setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			updateText();
		}
	}

	/**
	 * Only stores the values; updateText must be called to show them.
	 */
	public void setDate(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Tested on every action, not only ACTION_DOWN, so a tap in the icon strip clears the text
		// and never opens the dialog. The stored date is kept, and the dialog reopens at it. With
		// no clear icon shown (empty text), the strip opens the dialog like the rest.
		if (!withOutClearControl && this.getCompoundDrawables()[2] != null) {
			if (event.getX() > getWidth() - getPaddingRight()
					- x.getIntrinsicWidth()) {
				this.setText("");
				this.setCompoundDrawables(null, null, null, null);
				return super.onTouchEvent(event);
			}
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			showDatePicker();
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		if (!withOutClearControl) {
			this.setCompoundDrawables(null, null,
					this.getText().toString().equals("") ? null : x, null);
		}
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
	}

	public void setToday() {
		Calendar c = Calendar.getInstance();
		setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	protected void showDatePicker() {
		// updateDate first so the dialog opens at the stored date, which may have changed since it
		// was last shown.
		if (!datePickerDialog.isShowing()) {
			datePickerDialog.updateDate(year, month, day);
			datePickerDialog.show();
		}
	}

	public class FixedDatePickerDialog extends DatePickerDialog {
		private final String TAG = FixedDatePickerDialog.class.getSimpleName();

		public FixedDatePickerDialog(Context context, DatePickerDialog.OnDateSetListener callBack, int year, int month,
				int day) {
			super(context, callBack, year, month, day);
		}

		// Intentionally does not call super.onStop().
		@Override
		protected void onStop() {

		}

		@Override
		protected void onStart() {
			// Disables the calendar view, then hides the day and month fields reached through
			// reflection by their field names.
			if (yearOnly) {
				this.getDatePicker().setCalendarViewShown(false);
				try {
					Field[] fs = getDatePicker().getClass().getDeclaredFields();

					// Hides the day and month pickers so only the year can be chosen.
					for (Field f : fs) {
						if (f.getName().equals("mDayPicker")
								|| f.getName().equals("mDaySpinner")
								|| f.getName().equals("mMonthPicker")
								|| f.getName().equals("mMonthSpinner")) {
							f.setAccessible(true);
							((View) f.get(getDatePicker())).setVisibility(View.GONE);
						}
					}
				} catch (SecurityException e) {
					Log.e(TAG, e.getMessage());
				} catch (IllegalArgumentException e) {
					Log.e(TAG, e.getMessage());
				} catch (IllegalAccessException e) {
					Log.e(TAG, e.getMessage());
				}
			}

			super.onStart();
		}
	}

	@Override
	public void onDateSet(android.widget.DatePicker view, int year, int month, int day) {
		// Stores the date before updateText, which formats from the fields, and only then notifies
		// the listener.
		setDate(year, month, day);
		updateText();
		this.clearFocus();
		if (onDateSetListener != null) {
			onDateSetListener.onDateSet(this, year, month, day);
		}
	}

	public void updateText() {
		// Example: year 2000, month 0, day 15 is 15 January 2000, formatted with the date_format
		// string.
		Calendar cal = new GregorianCalendar(year, month, day);
		this.setText(DateFormat.format(this.getResources().getString(R.string.date_format),
				cal.getTime()));
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
	}

	public interface OnDateSetListener {
		void onDateSet(DatePicker view, int year, int month, int day);
	}

}
