/*
 * Hosts the user info screen. onCreate first checks for a logged-in user and adds the info
 * fragment under its class simple name as tag, but only on a first launch. The callbacks from the
 * edit, info and mobile fragments look that fragment up by the same tag and either pass it new
 * real-info data or mark its info as updated. Each callback does nothing when the fragment is not
 * attached.
 */
package com.welneto.maomao.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.welneto.maomao.MaoMaoApplication;
import com.welneto.maomao.R;
import com.welneto.maomao.common.ui.BaseAppCompatActivity;
import com.welneto.maomao.model.UserRealInfoVO;
import com.welneto.maomao.model.UserVO;
import com.welneto.maomao.util.AppUtils;
import com.welneto.maomao.log.Logger;

public class UserInfoActivity extends BaseAppCompatActivity implements
        UserInfoEditFragment.OnUserInfoUpdateListener,
        UserInfoFragment.OnUserInfoUpdListener,
        ModifyMobileFragment.OnMobileUpdListener {

    @Override
    public void onRealInfoUpdated(UserRealInfoVO user) {
        // The tag must match the one used in onCreate. A null result means the fragment was never
        // added, for example when the login check returned early.
        UserInfoFragment fragment = (UserInfoFragment) getSupportFragmentManager().findFragmentByTag(UserInfoFragment.class.getSimpleName());
        if (fragment != null) {
            fragment.setRealInfo(user);
        }
    }

    public void clickHandler(View view) {
        Logger.debug(tag, "Clicked in clickhandler");
    }

    @Override
    public void onUserProfileUpdated() {
        // Profile and mobile changes end in the same markInfoUpdated call on the info fragment.
        UserInfoFragment fragment = (UserInfoFragment) getSupportFragmentManager().findFragmentByTag(UserInfoFragment.class.getSimpleName());
        if (fragment != null) {
            fragment.markInfoUpdated();
        }
    }

    @Override
    public void onMobileUpdated() {
        UserInfoFragment fragment = (UserInfoFragment) getSupportFragmentManager().findFragmentByTag(UserInfoFragment.class.getSimpleName());
        if (fragment != null) {
            fragment.markInfoUpdated();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        MaoMaoApplication app = MaoMaoApplication.getInstance();
        boolean isLoggedIn = app.isLoggedIn();
        UserVO user = app.getCurrentUser();
        // Without a logged-in user the login dialog is shown and no fragment is added, so the
        // callbacks above find nothing to update.
        if (!isLoggedIn || user == null) {
            AppUtils.showNeedLoginDialog(this);
            return;
        }

        // After a recreation the fragment manager has restored the fragments already
        if (savedInstanceState != null) {
            return;
        }

        UserInfoFragment userInfoFrag = UserInfoFragment.newInstance();
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.user_info_container, userInfoFrag, UserInfoFragment.class.getSimpleName())
                .commit();
    }
}
