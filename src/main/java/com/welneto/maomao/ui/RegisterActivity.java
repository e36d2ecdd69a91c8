/*
 * Creates an account from a mobile number, an SMS code and a password, with subclasses changing
 * only the title, the business type and the submit address through the three hooks below. Both
 * buttons share onClick, which checks the mobile number first and then builds one of two requests:
 * a GET for the SMS code, or a POST with the code and the hashed password. Each request's handler
 * is tagged with an extra code, and onRequestComplete reads that tag back to tell the two replies
 * apart. A successful submission closes the screen, and a failed code request stops the countdown
 * early.
 */
package com.welneto.maomao.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.welneto.maomao.MaoMaoApplication;
import com.welneto.maomao.R;
import com.welneto.maomao.common.net.ApiResponseHandler;
import com.welneto.maomao.common.net.MultipartJsonRequest;
import com.welneto.maomao.common.net.ResponseInfo;
import com.welneto.maomao.common.ui.BaseAppCompatActivity;
import com.welneto.maomao.util.AppUtils;
import com.welneto.maomao.util.CountDownButton;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates an account from a mobile number, the SMS code sent to it and a password, then goes back
 * to the login screen.
 */
public class RegisterActivity extends BaseAppCompatActivity implements View.OnClickListener {
    private EditText mobileInput;
    private EditText authCodeInput;
    private EditText passwordInput;
    private Button requestAuthCodeButton;
    /**
     * Created on the first code request and reused on later ones; it is always set before a code
     * request is queued, so onRequestComplete can use it on a failed code reply.
     */
    private CountDownButton countDownTimer;

    /**
     * Hook for subclasses; its string resource becomes the toolbar title in onCreate.
     */
    protected int getTitleResId() {
        return R.string.title_activity_register;
    }

    /**
     * Sent as the businessType parameter of the code request; ResetPwdActivity overrides it.
     */
    protected String getBusinessType() {
        return "register";
    }

    /**
     * Address the completed form is posted to; subclasses override it to reuse the whole flow.
     */
    protected String getSubmitUrl() {
        return "https://www.petcare.example/app/rest/user/register";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title is set on the toolbar before it becomes the action bar.
        toolbar.setTitle(getTitleResId());
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mobileInput = (EditText) findViewById(R.id.mobile_num);
        authCodeInput = (EditText) findViewById(R.id.edittxt_auth_code);
        passwordInput = (EditText) findViewById(R.id.passwd);
        requestAuthCodeButton = (Button) findViewById(R.id.btn_request_auth_code);
        requestAuthCodeButton.setOnClickListener(this);
        findViewById(R.id.btn_complete).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String mobile = mobileInput.getText().toString();
        // This check runs before the switch, so a missing or badly formed number blocks both
        // requesting a code and submitting.
        if (AppUtils.isEmpty(mobile) || !AppUtils.isValidPhone(mobile)) {
            Toast.makeText(this, R.string.toast_wrong_mobile_num_format, Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        ApiResponseHandler responseHandler = new ApiResponseHandler(this);
        // The same handler serves as both the success and the error listener of the request, and
        // setListener(this) routes its outcome to onRequestComplete.
        responseHandler.setMessageMode(ApiResponseHandler.MESSAGE_SERVER_ONLY);
        responseHandler.setListener(this);
        MultipartJsonRequest request;
        switch (v.getId()) {
            case R.id.btn_request_auth_code:
                params.put("businessType", getBusinessType());
                request = new MultipartJsonRequest(Request.Method.GET,
                        "https://www.petcare.example/app/rest/authCode/getAuthCode",
                        responseHandler, responseHandler, params);
                // A 15 s timeout with zero retries means Volley sends the code request once and
                // does not resend it on a timeout.
                request.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                responseHandler.setExtraCode(9991);
                if (countDownTimer == null) {
                    // Counts down 60 s in 1 s ticks on the request button; the countdown starts as
                    // the request is queued, before any reply.
                    countDownTimer = new CountDownButton(this, 60000, 1000, requestAuthCodeButton);
                }
                countDownTimer.start();
                break;
            case R.id.btn_complete:
                String code = authCodeInput.getText().toString();
                String password = passwordInput.getText().toString();
                // The code must be exactly six digits: "12345" fails the length check and "12a456"
                // fails the digit check.
                if (AppUtils.isEmpty(code) || code.length() != 6 || !AppUtils.isDigits(code)) {
                    Toast.makeText(this, getString(R.string.toast_wrong_auth_code_format, 6), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only the length is checked, and spaces count toward it.
                if (password.length() < 6) {
                    Toast.makeText(this, getString(R.string.toast_passwd_len_too_short, 6), Toast.LENGTH_SHORT).show();
                    return;
                }
                params.put("code", code);
                // The password goes out as its MD5 hash, never as the typed text.
                params.put("password", AppUtils.md5(password));
                request = new MultipartJsonRequest(Request.Method.POST, getSubmitUrl(),
                        responseHandler, responseHandler, params);
                responseHandler.setExtraCode(110);
                AppUtils.hideKeyboard(this);
                // The progress dialog is shown only for the submission; the code request runs
                // without one.
                AppUtils.showProgressDialog(this, R.string.loading_text_saving, true);
                break;
            default:
                // Clicks from any other view send nothing.
                return;
        }
        MaoMaoApplication.addToRequestQueue(request);
    }

    @Override
    public void onRequestComplete(boolean success, Object result, ResponseInfo responseInfo) {
        // The base class handles the reply first; only the two tagged cases are added here.
        super.onRequestComplete(success, result, responseInfo);
        // 9991: the auth code request, 110: the submission
        if (responseInfo.getExtraCode() == 110 && success) {
            finish();
        } else if (responseInfo.getExtraCode() == 9991 && !success) {
            // cancel stops the ticks, and the direct onFinish call puts the button in its
            // end-of-countdown state at once, so a new code can be requested without waiting out
            // the 60 s.
            countDownTimer.cancel();
            countDownTimer.onFinish();
        }
    }
}
