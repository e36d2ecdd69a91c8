package com.welneto.maomao.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.welneto.maomao.model.BreedVO;

import java.util.List;

/**
 * Breed list of the item picker; rows show and filter by the breed's name (BreedVO.toString).
 */
public class PetBreedAdapter extends ArrayAdapter<BreedVO> {

    /**
     * Changing BreedVO.toString changes both the row label and what the filter matches.
     */
    public PetBreedAdapter(Context context, List<BreedVO> breeds) {
        super(context, android.R.layout.simple_list_item_1, breeds);
    }
}
