/*
 * Stand-in for org.askerov.dynamicgid.AbstractDynamicGridAdapter of the DynamicGrid library, which no
 * registry serves: a small working replacement written from its callers (BaseDynamicGridAdapter,
 * SpeciesAdapter, DynamicGridView), with only the members they use.
 */
package org.askerov.dynamicgid;

import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * A BaseAdapter whose items keep the same id while they move, so that the grid finds a dragged
 * item again after each reorder.
 */
public abstract class AbstractDynamicGridAdapter extends BaseAdapter {

    private int nextStableId = 0;

    private HashMap<Object, Integer> mIdMap = new HashMap<Object, Integer>();

    protected void addStableId(Object item) {
        mIdMap.put(item, nextStableId++);
    }

    protected void addAllStableId(List<?> items) {
        for (Object item : items) {
            addStableId(item);
        }
    }

    /**
     * Returns INVALID_ROW_ID for a position outside the list or an item without an id.
     */
    @Override
    public final long getItemId(int position) {
        if (position < 0 || position >= getCount()) {
            return AdapterView.INVALID_ROW_ID;
        }
        Integer id = mIdMap.get(getItem(position));
        return id == null ? AdapterView.INVALID_ROW_ID : id;
    }

    @Override
    public final boolean hasStableIds() {
        return true;
    }

    protected void clearStableIdMap() {
        mIdMap.clear();
    }

    protected void removeStableID(Object item) {
        mIdMap.remove(item);
    }

    /**
     * Moves the item at originalPosition to newPosition; called by DynamicGridView while dragging.
     */
    public abstract void reorderItems(int originalPosition, int newPosition);

    /**
     * Called by DynamicGridView for a tap on a cell outside edit mode.
     */
    protected abstract void itemSelected(int position);
}
