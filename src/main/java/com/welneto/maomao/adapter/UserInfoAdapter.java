/*
 * Lists profile entries in a ListView, where positions named in sectionPositions are section
 * headers and all others are title/value rows. Both getItemViewType and isEnabled consult that
 * list, so headers use their own layout and cannot be clicked. Each row's item is put in its
 * view's tag for click handlers to read.
 */
package com.welneto.maomao.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welneto.maomao.R;

import java.util.List;

/**
 * The user's profile fields as a list: section titles and title/value rows. Each row view carries
 * its item as tag.
 */
public class UserInfoAdapter extends BaseAdapter {

    public static class UserInfoItem {
        private final String title;
        private final String value;
        /**
         * Zero when unset, which is always the case for section titles built with the one-argument
         * constructor.
         */
        private final int titleResId;

        /**
         * A section title.
         */
        public UserInfoItem(String title) {
            this(title, null, 0);
        }

        public UserInfoItem(String title, String value, int titleResId) {
            this.title = title;
            this.value = value;
            this.titleResId = titleResId;
        }

        public int getTitleResId() {
            return titleResId;
        }
    }

    private final Context context;
    private final List<UserInfoItem> items;
    /**
     * Positions are matched with contains, so any position missing from this list is treated as a
     * title/value row.
     */
    private final List<Integer> sectionPositions;

    public UserInfoAdapter(Context context, List<UserInfoItem> items, List<Integer> sectionPositions) {
        this.context = context;
        this.items = items;
        this.sectionPositions = sectionPositions;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two types, 0 for headers and 1 for rows, so the ListView only recycles a header into a
        // header and a row into a row.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return sectionPositions.contains(position) ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        return !sectionPositions.contains(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean section = sectionPositions.contains(position);
        View row = convertView;
        // A recycled view is reused as is, which works because the view types keep header and row
        // layouts apart.
        if (row == null) {
            row = LayoutInflater.from(context).inflate(section ? R.layout.item_user_info_section
                    : R.layout.item_user_info, parent, false);
        }
        UserInfoItem item = items.get(position);
        ((TextView) row.findViewById(R.id.txtview_user_info_title)).setText(item.title);
        // Headers skip the value, so their layout is only asked for the title view.
        if (!section) {
            ((TextView) row.findViewById(R.id.txtview_user_info_value)).setText(item.value);
        }
        row.setTag(item);
        return row;
    }
}
