/*
 * A ProgressDialog whose static show builds, configures and displays one instance in a single
 * call. It returns the dialog so the caller can dismiss it later.
 */
package com.welneto.maomao.common.ui;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Spinner dialog shown while a request runs.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
    }

    public static LoadingDialog show(Context context, CharSequence title, CharSequence message,
                                     boolean indeterminate, boolean cancelable) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        // With cancelable false, back and outside taps do not close the dialog while the request
        // runs.
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }
}
