/*
 * EditText that shows a clear icon at its right edge while it holds text and is enabled. A tap on
 * that icon empties the field, hides the icon and drops focus. onTextChanged and setError put the
 * icon back when text is present.
 */
package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import pl.com.norveno.android.libs.commons.R;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class ClearableEditText extends EditText {

	protected Drawable mX;
	private boolean mClearVisible = true;

	public ClearableEditText(Context context) {
		super(context);
		createClearDrawable();
	}

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		createClearDrawable();
	}

	public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createClearDrawable();
	}

	private void createClearDrawable() {
		mX = getResources().getDrawable(R.drawable.ic_clear);
		mX.setAlpha(getResources().getInteger(R.integer.default_icon_opacity));
		// Bounds come from a dimension resource, while the tap test below uses the drawable's
		// intrinsic width.
		mX.setBounds(
				0, 
				0, 
				(int)getResources().getDimension(R.dimen.button_size_drop_down), 
				(int)getResources().getDimension(R.dimen.button_size_drop_down));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (mClearVisible) {
				// Hit zone: the rightmost intrinsic-width strip inside the right padding. With
				// width 400, padding 10 and icon 48, taps at x > 342 clear.
				if (event.getX() > getWidth() - getPaddingRight()
						- mX.getIntrinsicWidth()) {
					this.setText("");
					this.setCompoundDrawables(null, null, null, null);
					this.mClearVisible = false;
					this.clearFocus();
					// Returning true consumes the press, so the base EditText does not move the
					// cursor or open the keyboard for it.
					return true;
				}
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void setError(CharSequence error) {
		super.setError(error);
		// Reattaches the icon after an error is cleared, but only when there is text to clear.
		if (error == null && !StringUtils.isNullOrEmpty(getText())) {
			this.setCompoundDrawables(null, null, mX, null);
			mClearVisible = true;
			invalidate();
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		if (!this.getText().toString().equals("") && this.isEnabled()) {
			this.setCompoundDrawables(null, null, mX, null);
			this.mClearVisible = true;
		} else {
			this.setCompoundDrawables(null, null, null, null);
			this.mClearVisible = false;
		}
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
	}
}
