package com.welneto.maomao.adapter;

import android.util.SparseArray;
import android.view.View;

/**
 * Looks up a child view once per row and keeps it in the row's tag for the next bind.
 */
public final class ViewHolderUtil {

    private ViewHolderUtil() {
    }

    /**
     * The row's tag must be unset or a SparseArray made here, or the cast fails. An id missing
     * from the row stores null and is searched again on every call.
     */
    @SuppressWarnings("unchecked")
    public static View get(View row, int id) {
        SparseArray<View> holder = (SparseArray<View>) row.getTag();
        if (holder == null) {
            holder = new SparseArray<>();
            row.setTag(holder);
        }
        View child = holder.get(id);
        if (child == null) {
            child = row.findViewById(id);
            holder.put(id, child);
        }
        return child;
    }
}
