/*
 * Stand-in for org.askerov.dynamicgid.DynamicGridUtils of the DynamicGrid library, which no registry
 * serves: a small working replacement with the one member its caller (BaseDynamicGridAdapter) uses.
 */
package org.askerov.dynamicgid;

import java.util.List;

public final class DynamicGridUtils {

    private DynamicGridUtils() {
    }

    /**
     * Moves the item at from to position to; the items between shift by one.
     */
    @SuppressWarnings("unchecked")
    public static void reorder(List list, int from, int to) {
        list.add(to, list.remove(from));
    }
}
