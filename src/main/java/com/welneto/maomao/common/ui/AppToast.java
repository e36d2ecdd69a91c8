package com.welneto.maomao.common.ui;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts shown on the application context, so they outlive the screen that raised them.
 */
public final class AppToast {

    private AppToast() {
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        // The toast holds the application context rather than the caller, so it keeps no activity
        // alive.
        return Toast.makeText(context.getApplicationContext(), text, duration);
    }

    public static Toast makeText(Context context, int resId, int duration) {
        return makeText(context, context.getString(resId), duration);
    }
}
