/*
 * Stand-in for org.askerov.dynamicgid.DynamicGridView of the DynamicGrid library, which no registry
 * serves: a small working replacement written from its caller (SelectSpeciesActivity). Outside edit
 * mode a tap on a cell calls the adapter's itemSelected; in edit mode a long press picks a cell up
 * and dragging it over other cells calls the adapter's reorderItems.
 */
package org.askerov.dynamicgid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

public class DynamicGridView extends GridView {

    private boolean mEditable = false;

    // Stable id of the item being dragged, INVALID_ROW_ID when none is.
    private long mMobileItemId = INVALID_ROW_ID;
    private BitmapDrawable mHoverCell;
    private Rect mHoverCellOriginalBounds;
    private int mDownX;
    private int mDownY;
    private int mLastX;
    private int mLastY;

    public DynamicGridView(Context context) {
        super(context);
        init();
    }

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DynamicGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (!mEditable) {
                    return false;
                }
                startDrag(view, position);
                return true;
            }
        });
    }

    public void setEditable(boolean editable) {
        mEditable = editable;
        if (!editable) {
            stopDrag();
        }
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        if (!mEditable && getAdapter() instanceof AbstractDynamicGridAdapter) {
            ((AbstractDynamicGridAdapter) getAdapter()).itemSelected(position);
        }
        return super.performItemClick(view, position, id);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mLastX = (int) event.getX();
        mLastY = (int) event.getY();
        if (mMobileItemId != INVALID_ROW_ID) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    moveHoverCell();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    stopDrag();
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    private void startDrag(View view, int position) {
        mMobileItemId = getAdapter().getItemId(position);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        mHoverCell = new BitmapDrawable(getResources(), bitmap);
        mHoverCellOriginalBounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        mHoverCell.setBounds(mHoverCellOriginalBounds);
        mDownX = mLastX;
        mDownY = mLastY;
        invalidate();
    }

    /**
     * Moves the hover copy with the finger and, when the finger is over another cell, moves the
     * dragged item there. Near the top or bottom edge the grid scrolls.
     */
    private void moveHoverCell() {
        Rect bounds = new Rect(mHoverCellOriginalBounds);
        bounds.offset(mLastX - mDownX, mLastY - mDownY);
        mHoverCell.setBounds(bounds);
        int from = getPositionForId(mMobileItemId);
        int to = pointToPosition(mLastX, mLastY);
        if (from != INVALID_POSITION && to != INVALID_POSITION && from != to) {
            ((AbstractDynamicGridAdapter) getAdapter()).reorderItems(from, to);
        }
        int edge = getHeight() / 8;
        if (mLastY < edge && canScrollList(-1)) {
            scrollListBy(-edge / 4);
        } else if (mLastY > getHeight() - edge && canScrollList(1)) {
            scrollListBy(edge / 4);
        }
        invalidate();
    }

    private void stopDrag() {
        mMobileItemId = INVALID_ROW_ID;
        mHoverCell = null;
        invalidate();
    }

    private int getPositionForId(long itemId) {
        for (int i = 0; getAdapter() != null && i < getAdapter().getCount(); i++) {
            if (getAdapter().getItemId(i) == itemId) {
                return i;
            }
        }
        return INVALID_POSITION;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // The dragged item's own cell stays empty while its hover copy follows the finger.
        if (mMobileItemId != INVALID_ROW_ID
                && getItemIdAtPosition(getFirstVisiblePosition() + indexOfChild(child)) == mMobileItemId) {
            return false;
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHoverCell != null) {
            mHoverCell.draw(canvas);
        }
    }
}
