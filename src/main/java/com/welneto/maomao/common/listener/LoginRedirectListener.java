/*
 * Dialog click handler that, only for the positive button, marks the application as logged out,
 * starts LoginActivity and finishes the calling activity; other buttons do nothing.
 */
package com.welneto.maomao.common.listener;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.welneto.maomao.MaoMaoApplication;
import com.welneto.maomao.ui.LoginActivity;

public class LoginRedirectListener implements DialogInterface.OnClickListener {

    private Activity activity;

    public LoginRedirectListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Intent intent = new Intent(activity, LoginActivity.class);
            MaoMaoApplication.getInstance().setLoggedIn(false);
            activity.startActivity(intent);
            // Finishing after starting the login screen takes this activity off the back stack.
            activity.finish();
        }
    }
}
