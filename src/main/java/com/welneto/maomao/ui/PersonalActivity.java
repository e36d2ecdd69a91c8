package com.welneto.maomao.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.welneto.maomao.R;
import com.welneto.maomao.common.ui.BaseAppCompatActivity;

public class PersonalActivity extends BaseAppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar must be installed before getSupportActionBar is read below; otherwise that
        // call has no toolbar-backed bar to return.
        setSupportActionBar(toolbar);

        ProfileFragment profileFragment = ProfileFragment.newInstance();
        // The fragment is tagged with its simple class name, so it can later be found by that tag.
        // After a recreation the fragment manager has restored the fragment already
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, profileFragment, ProfileFragment.class.getSimpleName()).commit();
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with nothing inflated leaves the options menu empty.
        return true;
    }
}
