/*
 * Backs the home view pager with two parallel lists: position i builds a message list for
 * typeIds[i] and shows titles[i] as its tab title.
 */
package com.welneto.maomao.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.welneto.maomao.ui.MessageListFragment;

import java.util.List;

/**
 * Home tabs: one message list per message type id (null = all types), titled by the type's name.
 */
public class HomePagerAdapter extends FragmentPagerAdapter {
    private final List<String> typeIds;
    private final List<String> titles;

    /**
     * Both lists are kept by reference. The page count follows typeIds, so titles needs an entry
     * at every index typeIds has.
     */
    public HomePagerAdapter(FragmentManager fm, List<String> typeIds, List<String> titles) {
        super(fm);
        this.typeIds = typeIds;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return MessageListFragment.newInstance(typeIds.get(position));
    }

    @Override
    public int getCount() {
        return typeIds.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
