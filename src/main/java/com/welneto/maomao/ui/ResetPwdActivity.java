package com.welneto.maomao.ui;

import com.welneto.maomao.R;

/**
 * Sets a new password for a mobile number after checking the SMS code sent to it, then goes back
 * to the login screen.
 */
public class ResetPwdActivity extends RegisterActivity {

    /**
     * Same flow as RegisterActivity. Only the title, the code business type and the submit address
     * differ.
     */
    @Override
    protected int getTitleResId() {
        return R.string.title_activity_reset_pwd;
    }

    @Override
    protected String getBusinessType() {
        return "resetpwd";
    }

    @Override
    protected String getSubmitUrl() {
        return "https://www.petcare.example/app/rest/user/resetPassword";
    }
}
