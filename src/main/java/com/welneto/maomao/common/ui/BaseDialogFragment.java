package com.welneto.maomao.common.ui;

import android.support.v4.app.DialogFragment;

/**
 * Base class of the app's dialog fragments.
 */
public class BaseDialogFragment extends DialogFragment {
    /**
     * This is the simple name of the runtime subclass.
     */
    protected final String tag = this.getClass().getSimpleName();
}
