package com.welneto.maomao.common.ui;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.welneto.maomao.common.net.ApiResponseHandler;
import com.welneto.maomao.common.net.ResponseInfo;
import com.welneto.maomao.util.AppUtils;

/**
 * Base fragment: log tag, the host activity and the request result hook.
 */
public class BaseFragment extends Fragment implements ApiResponseHandler.OnRequestCompleteListener {
    protected final String tag = this.getClass().getSimpleName();
    /**
     * This is null until attached, then set by whichever onAttach overload runs first.
     */
    protected Activity activity;

    /**
     * The host is kept before the framework calls onAttach(Activity), so both overloads can use it.
     */
    @Override
    public void onAttach(Context context) {
        // A context that is not an Activity leaves the field unchanged.
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {
        this.activity = activity;
        super.onAttach(activity);
    }

    /**
     * Subclasses override this to handle request results; the shared loading dialog is closed here.
     */
    @Override
    public void onRequestComplete(boolean success, Object result, ResponseInfo responseInfo) {
        // A subclass that overrides this must call super, or the loading dialog stays up.
        AppUtils.dismissLoadingDialog();
    }
}
