/*
 * Shows the About screen with the app's version and four tappable rows, and routes each tap in
 * onClick. Feedback swaps in a FeedbackFragment. Recommend and rate hand off to other apps through
 * intents. Check update sends a request through the application's Volley queue, using an
 * ApiResponseHandler whose listener is this fragment, so the answer returns in onRequestComplete.
 * That method compares version codes and may call showUpdateDialog, whose OK button starts an
 * ApkDownloadTask that reports back to this fragment as its DownloadListener.
 */
package com.welneto.maomao.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.welneto.maomao.MaoMaoApplication;
import com.welneto.maomao.R;
import com.welneto.maomao.log.Logger;
import com.welneto.maomao.download.ApkDownloadTask;
import com.welneto.maomao.common.net.ApiResponseHandler;
import com.welneto.maomao.common.net.MultipartJsonRequest;
import com.welneto.maomao.common.net.ResponseInfo;
import com.welneto.maomao.common.ui.BaseFragment;
import com.welneto.maomao.model.CheckUpdateResult;
import com.welneto.maomao.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

public class AboutFragment extends BaseFragment implements View.OnClickListener, ApkDownloadTask.DownloadListener {

    private View rootView;

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in rootView and returned as is on later calls, so the layout,
        // the version text and the four click listeners are set up only once per fragment
        // instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_about, container, false);
            ((TextView)rootView.findViewById(R.id.txtview_app_info))
                    .setText(getString(R.string.about_item_appinfo, "android", AppUtils.getVersionName(activity)));
            rootView.findViewById(R.id.txtview_feedback).setOnClickListener(this);
            rootView.findViewById(R.id.txtview_recommend).setOnClickListener(this);
            rootView.findViewById(R.id.txtview_rate).setOnClickListener(this);
            rootView.findViewById(R.id.txtview_check_update).setOnClickListener(this);
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txtview_feedback: {
                FeedbackFragment fragment = FeedbackFragment.newInstance(999);
                // The four animations are enter, exit, pop-enter and pop-exit. Adding to the back
                // stack under the class name lets Back reverse the slide and return to this
                // screen.
                getFragmentManager().beginTransaction()
                    .setCustomAnimations(
                            R.anim.slide_in_from_right,
                            R.anim.slide_out_to_left,
                            R.anim.slide_in_from_left,
                            R.anim.slide_out_to_right)
                    .replace(R.id.fragment_container, fragment, FeedbackFragment.class.getSimpleName())
                    .addToBackStack(FeedbackFragment.class.getSimpleName())
                    .commit();
            }
            break;
            case R.id.txtview_recommend: {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.about_recommend_text, "http://www.pets.example"));
                // The share intent is checked before launch. With no handler, a toast is shown and
                // onClick returns at once.
                if (!AppUtils.canResolveIntent(shareIntent)) {
                    Toast.makeText(activity, getString(R.string.no_app_to_perform_this_action),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // Wrapping in a chooser makes the system ask the user which app to share with,
                // using the recommend title.
                startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.recommend_chooser_title)));
            }
            break;
            case R.id.txtview_rate: {
                // The market URI is built from this app's own package name, so the store opens
                // this app's page.
                Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                if (!AppUtils.canResolveIntent(goToMarket)) {
                    Toast.makeText(activity, getString(R.string.no_app_to_perform_this_action),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // startActivity can still throw even after the resolve check. The catch turns that
                // into a different toast rather than a crash.
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, R.string.unable_to_launch_market,
                            Toast.LENGTH_SHORT).show();
                }
            }
                break;
            case R.id.txtview_check_update:
                checkForUpdate();
                break;
            default:
                break;
        }
    }

    /**
     * Builds a GET with one parameter, platform=android. The handler is passed twice, as both
     * success listener and error listener, so every outcome reaches onRequestComplete.
     */
    private void checkForUpdate() {
        // Logging happens only in debug builds whose log level is at least 13.
        if (AppUtils.isDebug() && (AppUtils.getLogLevel() >= 13)) {
            Logger.info(tag, "checking update");
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("platform", "android");

        ApiResponseHandler responseHandler = new ApiResponseHandler(activity, CheckUpdateResult.class);
        responseHandler.setListener(this);
        MultipartJsonRequest jsonRequest = new MultipartJsonRequest(Request.Method.GET,
                "https://www.pets.example/app/rest/versioncheck",
                responseHandler,
                responseHandler,
                params);
        // The arguments are timeout, retry count and backoff multiplier. A one-second timeout,
        // zero retries and no backoff mean a single attempt that fails after about one second.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(1000, 0, 0.0f));
        MaoMaoApplication.addToRequestQueue(jsonRequest);
    }

    @Override
    public void onRequestComplete(boolean success, Object result, ResponseInfo responseInfo) {
        super.onRequestComplete(success, result, responseInfo);
        // Failed calls and other result types are left to the superclass. The check time is saved
        // before parsing, so a reply with an unreadable version code still counts as a check.
        if (success && (result instanceof CheckUpdateResult)) {
            activity.getSharedPreferences("maomao_shared_pref", Context.MODE_PRIVATE)
                    .edit().putLong("last_check", System.currentTimeMillis()).apply();

            CheckUpdateResult checkUpdateResult = (CheckUpdateResult) result;
            try {
                // Example: if the server sends "42" and the installed code is 41, the update
                // dialog opens; if the installed code is 42 or more, a no-update toast appears. A
                // value such as "4.2" throws and lands in the catch block.
                int newVersionCode = Integer.parseInt(checkUpdateResult.getVersionCode());

                int currentVersionCode = AppUtils.getVersionCode(activity);

                if (newVersionCode > currentVersionCode) {
                    showUpdateDialog(checkUpdateResult);
                } else {
                    Toast.makeText(activity, R.string.no_update_available, Toast.LENGTH_SHORT).show();
                }
            } catch (NumberFormatException e) {
                if (AppUtils.getLogLevel() >= 10) {
                    Logger.error(tag, e.getMessage());
                }
                Toast.makeText(activity, R.string.check_update_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The dialog cannot be cancelled by Back or by an outside touch, so only its buttons close it.
     * Any force-update value other than the exact string "false", null included, is treated as
     * forced: the dialog then shows the forced message and offers only OK.
     */
    private void showUpdateDialog(final CheckUpdateResult result) {
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Only the positive button acts. Cancel, which exists only when the update is
                    // not forced, just lets the dialog close.
                    case AlertDialog.BUTTON_POSITIVE:
                        // The second argument is the same forced test used below, so the download
                        // task learns whether the update was forced.
                        new ApkDownloadTask(activity, !"false".equals(result.getForceUpdate()), AboutFragment.this)
                                .execute("https://www.pets.example/app/download/version/app_new.apk");
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setCancelable(false);

        if ("false".equals(result.getForceUpdate())) {
            builder.setMessage(getString(R.string.found_new_version, result.getVersionName(), result.getUpdateDetails()))
                    .setNegativeButton(android.R.string.cancel, buttonListener);
        } else {
            builder.setMessage(getString(R.string.found_new_version_force_update, result.getVersionName(), result.getUpdateDetails()));
        }

        builder.show();
    }

    /**
     * This fragment is registered as the download listener, but both callbacks do nothing here.
     */
    @Override
    public void onDownloadCancelled() {}

    @Override
    public void onDownloadFinished(boolean success, boolean forceUpdate) {}
}
