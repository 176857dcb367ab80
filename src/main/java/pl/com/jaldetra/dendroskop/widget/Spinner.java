package pl.com.jaldetra.dendroskop.widget;

import android.content.Context;
import android.util.AttributeSet;

import java.lang.reflect.Field;

/**
 * Makes onItemSelected fire even when the same position is selected
 * again. The original spinner compares the selected position with the
 * previous one and fires this event only when they differ. This just
 * resets the previous position, thus onItemSelected is always fired.
 */

@SuppressWarnings({"JavaReflectionMemberAccess", "WeakerAccess"})
public class Spinner extends android.widget.Spinner {
    public Spinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Spinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Spinner(Context context) {
        super(context);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        ignoreOldSelectionByReflection();
        super.setSelection(position, animate);
    }

    // Setting the remembered position to -1 makes the next selection always count as a change. The
    // lookup climbs three superclasses from the runtime class, which reaches AdapterView only for
    // this exact class; a subclass shifts it one level. Any failure is swallowed and setSelection
    // behaves as usual.
    private void ignoreOldSelectionByReflection() {
        try {
            Field field = Spinner.this.getClass().getSuperclass().getSuperclass().getSuperclass().getDeclaredField("mOldSelectedPosition");
            field.setAccessible(true);
            field.setInt(this,  -1);
        } catch(Exception e)
        {

        }
    }

    @Override
    public void setSelection(int position) {
        ignoreOldSelectionByReflection();
        super.setSelection(position);
    }
}
