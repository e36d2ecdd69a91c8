package com.welneto.maomao.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * City list of the item picker, filtered by the typed text.
 */
public class CityAdapter extends ArrayAdapter<String> {

    /**
     * ArrayAdapter's own filter matches the typed text against each city string.
     */
    public CityAdapter(Context context, List<String> cities) {
        super(context, android.R.layout.simple_list_item_1, cities);
    }
}
