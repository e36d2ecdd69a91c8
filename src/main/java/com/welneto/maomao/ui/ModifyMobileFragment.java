/*
 * Lets the signed-in user change their mobile number in two steps. First the user types the number
 * and a locally drawn captcha. When both pass, an auth-code request is queued and a 60-second
 * countdown runs on the request button. The user then enters the six-digit code and submits. A
 * successful reply is stored as the current user, the host is told through OnMobileUpdListener,
 * and the fragment pops itself off the back stack. The requestType field records which request was
 * sent last, and onRequestComplete reads it to decide how to handle the reply.
 */
package com.welneto.maomao.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.welneto.maomao.MaoMaoApplication;
import com.welneto.maomao.R;
import com.welneto.maomao.common.net.ApiResponseHandler;
import com.welneto.maomao.common.net.MultipartJsonRequest;
import com.welneto.maomao.common.net.ResponseInfo;
import com.welneto.maomao.common.ui.BaseFragment;
import com.welneto.maomao.model.UserVO;
import com.welneto.maomao.util.AppUtils;
import com.welneto.maomao.util.CaptchaGenerator;
import com.welneto.maomao.util.CountDownButton;

import java.util.HashMap;
import java.util.Map;

public class ModifyMobileFragment extends BaseFragment implements View.OnClickListener {
    private EditText mobileInput;
    private EditText authCodeInput;
    private EditText randomCodeInput;
    private ImageView randomCodeImage;
    private Button requestAuthCodeButton;
    /**
     * Draws the captcha images; it is created in onCreateView with its sizes and code length taken
     * from resources.
     */
    private CaptchaGenerator captcha;
    /**
     * Code of the captcha now on screen; the request button compares the user's entry against it.
     */
    private String randomCode;

    /**
     * Host activity, set in onAttach and cleared in onDetach; it is told once the number change
     * succeeds.
     */
    private OnMobileUpdListener listener;
    // 9991: requesting auth code, 120: updating mobile
    private int requestType = 9991;
    /**
     * Created on the first successful send and reused after that, so each later send restarts the
     * same countdown instead of making a new one.
     */
    private CountDownButton countDownTimer;

    public ModifyMobileFragment() {
    }
    public static ModifyMobileFragment newInstance() {
        return new ModifyMobileFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Binds the input views, draws the first captcha and wires the clicks; the complete button
        // is not kept in a field because only its click is needed.
        View rootView = inflater.inflate(R.layout.frag_user_info_mod_mobile, container, false);
        mobileInput = rootView.findViewById(R.id.edittxt_new_mobile_num);
        authCodeInput = rootView.findViewById(R.id.edittxt_auth_code);
        randomCodeInput = rootView.findViewById(R.id.edittxt_random_code);
        randomCodeImage = rootView.findViewById(R.id.imgview_random_code);
        Resources res = getResources();
        // Arguments are image height, width, font size and code length, in that order, each read
        // from resources.
        captcha = CaptchaGenerator.create(
                res.getDimensionPixelSize(R.dimen.random_code_img_height),
                res.getDimensionPixelSize(R.dimen.random_code_img_width),
                res.getDimensionPixelSize(R.dimen.random_code_font_size),
                res.getInteger(R.integer.random_code_length));
        randomCodeImage.setImageBitmap(captcha.getBitmap());
        // Image and code are read together here and again on every tap of the image, which keeps
        // randomCode in step with what is shown.
        randomCode = captcha.getCode();

        requestAuthCodeButton = rootView.findViewById(R.id.btn_request_auth_code);

        rootView.findViewById(R.id.btn_complete).setOnClickListener(this);
        randomCodeImage.setOnClickListener(this);
        requestAuthCodeButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws if the host does not implement OnMobileUpdListener, so a wrong host fails at
        // attach time rather than at the first successful update.
        try {
            listener = (OnMobileUpdListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnMobileUpdListener");
        }
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        try {
            listener = (OnMobileUpdListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnMobileUpdListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRequestComplete(boolean successful, Object result, ResponseInfo respInfo) {
        // The base class handles the reply first; the switches below only add the steps particular
        // to each request kind.
        super.onRequestComplete(successful, result, respInfo);
        if (successful) {
            switch (requestType) {
                // Number change accepted: the returned user replaces the cached one, the host is
                // notified, the keyboard is hidden, and popping the back stack returns to the
                // screen that opened this one. A reply of any other type is ignored.
                case 120:
                    if (result instanceof UserVO) {
                        UserVO userVO = (UserVO)result;
                        MaoMaoApplication.getInstance().setCurrentUser(userVO);
                        listener.onMobileUpdated();
                        AppUtils.hideKeyboard(activity);
                        getFragmentManager().popBackStack();
                    }
                    break;
                default:
                    break;
            }
        } else {
            switch(requestType) {
                // Auth-code request failed: the countdown started in onClick is stopped and its
                // finish handling runs now instead of at the end of the 60 seconds.
                case 9991:
                    /**
                     * cancel and finish the countdown-timer
                     */
                    countDownTimer.cancel();
                    countDownTimer.onFinish();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    @Override
    public void onClick(View v) {
        // Both fields are read on every click, even a tap on the captcha image, though only the
        // request and complete branches use them.
        String mobile = mobileInput.getText().toString();
        String code = authCodeInput.getText().toString();
        switch(v.getId()) {
            case R.id.btn_request_auth_code:
                // An empty or malformed number is rejected before the captcha is checked at all.
                if (AppUtils.isEmpty(mobile) || !AppUtils.isValidPhone(mobile)) {
                    Toast.makeText(activity, getString(R.string.toast_wrong_mobile_num_format),
                            Toast.LENGTH_SHORT).show();
                } else {
                    /**
                     * compare the user input random code with the generated random code
                     */
                    String inputRandomCode = randomCodeInput.getText().toString();
                    // The comparison ignores case, so an entry of "ab3d" matches a generated
                    // "AB3D".
                    if (!randomCode.equalsIgnoreCase(inputRandomCode)) {
                        Toast.makeText(activity, R.string.toast_random_code_incorrect,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        ApiResponseHandler responseHandler = new ApiResponseHandler(activity,
                                R.string.toast_verification_code_sent, -1);
                        responseHandler.setMessageMode(ApiResponseHandler.MESSAGE_SERVER_ONLY);
                        responseHandler.setListener(this);
                        /**
                         * code request
                         */
                        Map<String, String> codeParams = new HashMap<String, String>();
                        // Sends the number together with a fixed business type value.
                        codeParams.put("mobile", mobile);
                        codeParams.put("businessType", "resetmobile");
                        MultipartJsonRequest codeRequest = new MultipartJsonRequest(Request.Method.GET,
                                "https://www.petcare.example/app/rest/authCode/getAuthCode",
                                responseHandler, responseHandler, codeParams);
                        // Timeout of 15 * 1000 = 15000 ms with zero retries, so Volley sends the
                        // auth-code request once and reports failure if no reply arrives within 15
                        // s.
                        codeRequest.setRetryPolicy(new DefaultRetryPolicy(
                                15 * 1000,
                                0,
                                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        // Set before queueing so the reply is handled in the auth-code branch.
                        requestType = 9991;
                        MaoMaoApplication.addToRequestQueue(codeRequest);
                        // Countdown of 60000 ms in 1000 ms ticks, which is 60 ticks; it starts as
                        // soon as the request is queued, not after the reply.
                        if (countDownTimer == null) {
                            countDownTimer = new CountDownButton(activity, 60000, 1000, requestAuthCodeButton);
                        }
                        countDownTimer.start();
                    }
                }
                break;

            case R.id.imgview_random_code:
                // Tapping the image draws a new captcha and replaces the expected code.
                randomCodeImage.setImageBitmap(captcha.getBitmap());
                randomCode = captcha.getCode();
                break;

            case R.id.btn_complete:
                // Same number check as the request branch. The code field must then hold exactly
                // six digits, so "12345" fails on length and "12a456" fails the digit test.
                if (AppUtils.isEmpty(mobile) || !AppUtils.isValidPhone(mobile)) {
                    Toast.makeText(activity, getString(R.string.toast_wrong_mobile_num_format),
                            Toast.LENGTH_SHORT).show();
                } else if (AppUtils.isEmpty(code)
                        || code.length() != 6
                        || !AppUtils.isDigits(code)) {
                    // The 6 fills the length placeholder in the message.
                    Toast.makeText(activity,
                            getString(R.string.toast_wrong_auth_code_format,
                                    6), Toast.LENGTH_SHORT).show();
                } else {
                    // The reply is parsed as a UserVO, which onRequestComplete stores as the
                    // current user.
                    ApiResponseHandler responseHandler = new ApiResponseHandler(activity, UserVO.class);
                    responseHandler.setMessageMode(ApiResponseHandler.MESSAGE_SERVER_ONLY);
                    responseHandler.setListener(this);
                    Map<String, String> params = new HashMap<String, String>();
                    // Number and code are read again from the inputs; they hold the same text that
                    // was checked above.
                    params.put("newmobile", mobileInput.getText().toString());
                    params.put("code", authCodeInput.getText().toString());
                    // Needs a current user to be set; its id tells the server which account to
                    // change.
                    params.put("userId", MaoMaoApplication.getInstance().getCurrentUser().getId());
                    MultipartJsonRequest userInfoUpdateRequest = new MultipartJsonRequest(Request.Method.POST,
                            "https://www.petcare.example/app/rest/user/modifymobile",
                            responseHandler, responseHandler, params);
                    // The progress dialog is shown before queueing, and requestType is set so the
                    // reply goes to the number-change branch.
                    AppUtils.showProgressDialog(activity, R.string.loading_text_saving, true);
                    requestType = 120;
                    MaoMaoApplication.addToRequestQueue(userInfoUpdateRequest);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The host activity implements this; onMobileUpdated is called after the server accepts the
     * new number.
     */
    public interface OnMobileUpdListener {
        void onMobileUpdated();
    }
}
