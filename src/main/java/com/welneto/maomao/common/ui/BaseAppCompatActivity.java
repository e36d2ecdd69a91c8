package com.welneto.maomao.common.ui;

import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.welneto.maomao.common.net.ApiResponseHandler;
import com.welneto.maomao.common.net.ResponseInfo;
import com.welneto.maomao.util.AppUtils;

/**
 * Base activity: log tag, request result hook and back navigation through the fragment back stack.
 */
public class BaseAppCompatActivity extends AppCompatActivity implements ApiResponseHandler.OnRequestCompleteListener {
    /**
     * This is the simple name of the runtime subclass, so each screen logs under its own name.
     */
    protected final String tag = this.getClass().getSimpleName();
    /**
     * When false, back leaves the app to the background instead of closing this screen.
     */
    private boolean backClosesScreen = true;

    public void setBackClosesScreen(boolean enabled) {
        backClosesScreen = enabled;
    }

    /**
     * Subclasses override this to handle request results; the shared loading dialog is closed here.
     */
    @Override
    public void onRequestComplete(boolean success, Object result, ResponseInfo responseInfo) {
        // A subclass that overrides this must call super, or the loading dialog stays up.
        AppUtils.dismissLoadingDialog();
    }

    public boolean hasBackStack() {
        return getSupportFragmentManager().getBackStackEntryCount() > 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow takes the same path as the back key, including the move to
        // background.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // A back stack entry is always popped first, even when back does not close the screen.
        if (backClosesScreen || hasBackStack()) {
            super.onBackPressed();
        } else {
            // true moves the task even when this activity is not its root.
            moveTaskToBack(true);
        }
    }
}
