/*
 * Shows a screen with a toolbar, up navigation, and one LikeMeFragment in fragment_container. The
 * fragment is added only on a fresh start, not after recreation.
 */
package com.welneto.maomao.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import com.welneto.maomao.R;
import com.welneto.maomao.common.ui.BaseAppCompatActivity;

/**
 * 喜欢用户列表
 */
public class LikeUserListActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_like_user_list);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // After a recreation the fragment manager has restored the fragment already
        if (savedInstanceState != null) {
            return;
        }

        // Tagged with its class simple name so findFragmentByTag can find it after the transaction
        // commits.
        LikeMeFragment fragment = LikeMeFragment.newInstance();
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction()
                .add(R.id.fragment_container, fragment, LikeMeFragment.class.getSimpleName())
                .commit();
    }
}
