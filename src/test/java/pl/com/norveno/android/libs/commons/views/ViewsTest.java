/*
 * Robolectric tests for the custom views: the clearable text field, the date picker field and the
 * gradient adapter. tap() lays a view out at a fixed size and sends a down/up pair at a chosen x.
 * This tells a tap on the right-hand icon from a tap on the text area. Each test builds its views
 * in a fresh activity from setUp.
 */
package pl.com.norveno.android.libs.commons.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pl.com.norveno.android.libs.commons.R;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The 400×60 layout puts the right-hand drawable near x = 400; y = 30 is the vertical middle.
     * Idling runs any click handling posted to the looper.
     */
    private static void tap(TextView view, float x) {
        view.layout(0, 0, 400, 60);
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 30, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 30, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void clearableEditTextClearsOnIconTapOnly() {
        ClearableEditText edit = new ClearableEditText(activity);
        edit.setText("abc");
        // Index 2 is the right compound drawable (left, top, right, bottom); the clear icon
        // appears once there is text.
        assertNotNull(edit.getCompoundDrawables()[2]);

        // x = 10 is over the text and leaves it, while x = 390 hits the icon, clears the text and
        // removes the icon.
        tap(edit, 10);
        assertEquals("abc", edit.getText().toString());
        tap(edit, 390);
        assertEquals("", edit.getText().toString());
        assertNull(edit.getCompoundDrawables()[2]);

        // A disabled field shows no clear icon even with text.
        edit.setEnabled(false);
        edit.setText("disabled");
        assertNull(edit.getCompoundDrawables()[2]);
    }

    @Test
    public void datePickerTakesDateFromItsDialogAndClears() {
        DatePicker picker = new DatePicker(activity);
        int[] reported = new int[3];
        // Packs the date as yyyymmdd; the listener's month is zero-based, so it adds 1. Month 4 is
        // May, and 2020×10000 + 5×100 + 17 = 20200517.
        picker.setOnDateSetListener((view, y, m, d) -> reported[0] = y * 10000 + (m + 1) * 100 + d);

        // Tapping the text area opens a date dialog instead of clearing.
        tap(picker, 10);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.updateDate(2020, 4, 17);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The chosen date is shown as dd.MM.yyyy, and the clear icon appears.
        assertEquals("17.05.2020", picker.getText().toString());
        assertEquals(20200517, reported[0]);
        assertNotNull(picker.getCompoundDrawables()[2]);

        tap(picker, 390);
        assertEquals("", picker.getText().toString());
        assertNull(picker.getCompoundDrawables()[2]);
    }

    @Test
    public void datePickerSetDateNowAttributeFillsToday() {
        DatePicker picker = new DatePicker(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.setDateNow, "true").build(), 0);
        assertEquals(DateFormat.format("dd.MM.yyyy", new Date()).toString(), picker.getText().toString());
        tap(picker, 10);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void gradientAdapterGivesGradientRows() {
        GradientArrayAdapter adapter = new GradientArrayAdapter(activity);
        FrameLayout parent = new FrameLayout(activity);
        // The adapter holds 24 gradients, and the first runs from blue to red.
        assertEquals(24, adapter.getCount());
        assertArrayEquals(new int[] {Color.BLUE, Color.RED}, adapter.getColorAtPosition(0));
        assertArrayEquals(adapter.getColorAtPosition(1), adapter.getItem(1).getColors());

        View row = adapter.getView(0, null, parent);
        ImageView image = row.findViewById(R.id.ivTest);
        // The row's image uses the very drawable instance of the item as its background.
        assertSame(adapter.getItem(0), image.getBackground());
        // A recycled row is returned as-is and rebound, so the same image view now shows item 5's
        // drawable.
        assertSame(row, adapter.getView(5, row, parent));
        assertSame(adapter.getItem(5), image.getBackground());
        // Drop-down rows are plain TextViews, unlike the image rows from getView.
        assertTrue(adapter.getDropDownView(3, null, parent) instanceof TextView);
        assertTrue(adapter.getItem(3) instanceof GradientDrawable);
    }
}
