/*
 * Generic adapter for a reorderable grid: items live in an ArrayList, and each add, remove or
 * clear is mirrored in the stable-id map inherited from the parent before notifyDataSetChanged
 * refreshes the view.
 */
package org.askerov.dynamicgid;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDynamicGridAdapter<T> extends AbstractDynamicGridAdapter {

    private ArrayList<T> mItems = new ArrayList<T>();

    private Context mContext;

    protected BaseDynamicGridAdapter(Context context) {
        mContext = context;
    }

    public BaseDynamicGridAdapter(Context context, List<T> items) {
        mContext = context;
        init(items);
    }

    private void init(List<T> items) {
        addAllStableId(items);
        mItems.addAll(items);
    }

    /**
     * Clears the list and the stable-id map before re-adding, so old ids never linger.
     */
    public void set(List<T> items) {
        clear();
        init(items);
        notifyDataSetChanged();
    }

    public void clear() {
        clearStableIdMap();
        mItems.clear();
        notifyDataSetChanged();
    }

    public void add(T item) {
        addStableId(item);
        mItems.add(item);
        notifyDataSetChanged();
    }

    public void add(List<T> items) {
        addAllStableId(items);
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    public void remove(Object t) {
        mItems.remove(t);
        removeStableID(t);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int i) {
        return mItems.get(i);
    }

    @Override
    public void reorderItems(int originalPosition, int newPosition) {
        // Only a target below getCount() is applied; a newPosition equal to or past the size is
        // ignored with no refresh.
        if (newPosition < getCount()) {
            DynamicGridUtils.reorder(mItems, originalPosition, newPosition);
            notifyDataSetChanged();
        }
    }

    @Override
    protected void itemSelected(int position) {
        //on item selected
    }

    /**
     * Returns the live backing list, so edits to it skip the stable-id map and the notifications.
     */
    public List<T> getItems() {
        return mItems;
    }

    protected Context getContext() {
        return mContext;
    }
}
