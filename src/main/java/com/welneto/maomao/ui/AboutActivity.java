/*
 * Shows the about screen, with a toolbar that has up navigation and an AboutFragment in
 * fragment_container. When the feedback fragment reports that feedback was sent, the activity pops
 * the back stack.
 */
package com.welneto.maomao.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.welneto.maomao.R;
import com.welneto.maomao.common.ui.BaseAppCompatActivity;

public class AboutActivity extends BaseAppCompatActivity implements FeedbackFragment.OnFeedbackSentListener {
    @Override
    public void onFeedbackSent() {
        // Reverses the most recent back-stack transaction. With the back stack empty this does
        // nothing.
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            AboutFragment fragment = AboutFragment.newInstance();
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction()
                    .add(R.id.fragment_container, fragment, AboutFragment.class.getSimpleName())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated and super is not called, so no menu items are added here.
        return true;
    }
}
