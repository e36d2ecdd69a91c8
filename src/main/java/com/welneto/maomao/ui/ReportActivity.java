/*
 * Hosts FeedbackFragment as a report form for one message and closes when the fragment says the
 * feedback was sent. On first creation it builds the fragment with the report type, copies the
 * message id from the launching intent into the fragment's arguments, and adds it to the
 * container.
 */
package com.welneto.maomao.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import com.welneto.maomao.R;
import com.welneto.maomao.common.ui.BaseAppCompatActivity;

/**
 * Reports a message: FeedbackFragment in its report form, with the message id it is about.
 */
public class ReportActivity extends BaseAppCompatActivity implements FeedbackFragment.OnFeedbackSentListener {
    /**
     * Feedback type passed to FeedbackFragment.newInstance to select the report form.
     */
    private static final int FEEDBACK_TYPE_REPORT = 1;

    @Override
    public void onFeedbackSent() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Only on first creation: after a recreate the fragment manager restores the fragment, and
        // adding it again would put two forms in the container.
        if (savedInstanceState == null) {
            FeedbackFragment fragment = FeedbackFragment.newInstance(FEEDBACK_TYPE_REPORT);
            // Relies on newInstance having set an arguments bundle; if the intent has no message
            // id, null is stored under the key.
            fragment.getArguments().putString("com.welneto.maomao.extra_msg_id",
                    getIntent().getStringExtra("com.welneto.maomao.extra_msg_id"));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment, FeedbackFragment.class.getSimpleName())
                    .commit();
        }
    }
}
