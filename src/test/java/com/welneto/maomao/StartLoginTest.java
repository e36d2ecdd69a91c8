/*
 * Runs the entry screens under Robolectric against the test server: splash routing, the welcome
 * pager, phone login and its input checks, third-party sign-in, registration and password reset by
 * SMS code, guest mode, and the main screen's tabs. Third-party sign-in is steered by the
 * sharesdk.user and sharesdk.nickname system properties. The After hook clears sharesdk.user so
 * that a signed-in account does not carry into the next test. awaitNext is used wherever the next
 * activity is started only after a delay or a network call.
 */
package com.welneto.maomao;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;

import com.welneto.maomao.ui.AboutActivity;
import com.welneto.maomao.ui.AtUserListActivity;
import com.welneto.maomao.ui.CmtUserListActivity;
import com.welneto.maomao.ui.LikeUserListActivity;
import com.welneto.maomao.ui.LoginActivity;
import com.welneto.maomao.ui.MainActivity;
import com.welneto.maomao.ui.OrderActivity;
import com.welneto.maomao.ui.PetInfoActivity;
import com.welneto.maomao.ui.RegisterActivity;
import com.welneto.maomao.ui.ResetPwdActivity;
import com.welneto.maomao.ui.SplashActivity;
import com.welneto.maomao.ui.UserDetailActivity;
import com.welneto.maomao.ui.UserInfoActivity;
import com.welneto.maomao.ui.UserListActivity;
import com.welneto.maomao.ui.UserPictureActivity;
import com.welneto.maomao.ui.WelcomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start of the app: splash, welcome, login in its forms, register, reset password and the main
 * screen with its personal tab.
 */
@RunWith(RobolectricTestRunner.class)
public class StartLoginTest extends AppTestBase {

    @After
    public void signOutOfThirdParty() {
        System.clearProperty("sharesdk.user");
    }

    /**
     * Polls until a started intent is queued. peek leaves the intent in place, so follow still
     * finds it.
     */
    private static <T extends android.app.Activity> T awaitNext(final android.app.Activity from, Class<T> cls)
            throws Exception {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return follow(from, cls);
    }

    @Test
    public void firstStartShowsWelcomeThenLoginAndALoggedInRestartOpensMain() throws Exception {
        // On a first start, splash leads to the welcome pager, and its start button stays hidden
        // until the last page is shown.
        WelcomeActivity welcome = awaitNext(start(SplashActivity.class), WelcomeActivity.class);
        ViewPager pager = (ViewPager) welcome.findViewById(R.id.viewpager);
        View startButton = welcome.findViewById(R.id.btn_start);
        assertEquals(View.GONE, startButton.getVisibility());
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        idle();
        assertEquals(View.VISIBLE, startButton.getVisibility());
        startButton.performClick();
        follow(welcome, LoginActivity.class);

        login("13800000002", "cat12345");
        // Once a user is logged in, the same splash goes straight to the main screen.
        awaitNext(start(SplashActivity.class), MainActivity.class);
    }

    @Test
    public void loginRefusesBadInputAndShowsTheServersMessage() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        EditText mobile = (EditText) login.findViewById(R.id.mobile_num);
        EditText password = (EditText) login.findViewById(R.id.passwd);
        View loginButton = login.findViewById(R.id.btn_login);

        // Input is checked locally before any request is made: a four-digit number fails the
        // format check, and a three-character password fails the length check with a minimum of 6.
        // Only valid input reaches the server, whose error text then appears as the toast.
        mobile.setText("1234");
        password.setText("cat12345");
        loginButton.performClick();
        assertEquals(app().getString(R.string.toast_wrong_mobile_num_format), lastToast());

        mobile.setText("13800000002");
        password.setText("cat");
        loginButton.performClick();
        assertEquals(app().getString(R.string.toast_passwd_len_too_short, 6), lastToast());

        password.setText("wrong-password");
        loginButton.performClick();
        waitFor(() -> lastToast().contains("Wrong mobile number or password"));
        assertFalse(MaoMaoApplication.getInstance().isLoggedIn());
    }

    @Test
    public void loginStoresTheUserAcrossARestart() throws Exception {
        login("13800000003", "dog12345");
        MaoMaoApplication app = MaoMaoApplication.getInstance();
        // Clearing the in-memory user and running onCreate again simulates a restart; the user
        // must be restored from storage.
        app.setCurrentUser(null);
        app.onCreate();
        assertTrue(app.isLoggedIn());
        assertEquals("DoggyDan", app.getCurrentUser().getNickname());
    }

    @Test
    public void thirdPartySignInUsesTheSignedInAccountOrFails() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        login.findViewById(R.id.qq_login).performClick();
        // With no third-party account set, QQ sign-in fails with its own toast.
        waitFor(() -> app().getString(R.string.toast_thirdparty_login_qq_failed).equals(lastToast()));

        // With an account set, WeChat sign-in logs in and takes the nickname from the third-party
        // profile.
        System.setProperty("sharesdk.user", "wx-4711");
        System.setProperty("sharesdk.nickname", "WeChatCat");
        login.findViewById(R.id.wechet_login).performClick();
        awaitNext(login, MainActivity.class);
        assertEquals("WeChatCat", MaoMaoApplication.getInstance().getCurrentUser().getNickname());
        // Cleared here because the After hook clears only sharesdk.user.
        System.clearProperty("sharesdk.nickname");
    }

    @Test
    public void aGuestIsSentToLoginWhereTheScreenNeedsAUser() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        // A guest enters the main screen without a user. The orders entry on the personal tab asks
        // them to log in, and confirming opens login and finishes the main screen.
        login.findViewById(R.id.btn_check_without_login).performClick();
        MainActivity main = follow(login, MainActivity.class);
        tab(main, 2);
        main.findViewById(R.id.profile_orders).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        follow(main, LoginActivity.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void registerWithTheSmsCodeThenLogIn() throws Exception {
        RegisterActivity register = start(RegisterActivity.class);
        ((EditText) register.findViewById(R.id.mobile_num)).setText("13900000009");
        register.findViewById(R.id.btn_request_auth_code).performClick();
        waitFor(() -> server.store().lastAuthCode("13900000009") != null);
        // The request button stays disabled once a code has been sent.
        assertFalse(register.findViewById(R.id.btn_request_auth_code).isEnabled());

        ((EditText) register.findViewById(R.id.edittxt_auth_code)).setText("000000".equals(
                server.store().lastAuthCode("13900000009")) ? "111111" : "000000");
        ((EditText) register.findViewById(R.id.passwd)).setText("newpass1");
        // The code typed above is chosen to differ from the one the server stored, so this first
        // completion is always rejected and the screen stays open.
        register.findViewById(R.id.btn_complete).performClick();
        waitFor(() -> "Wrong or expired verification code".equals(lastToast()));
        assertFalse(register.isFinishing());

        ((EditText) register.findViewById(R.id.edittxt_auth_code)).setText(server.store().lastAuthCode("13900000009"));
        register.findViewById(R.id.btn_complete).performClick();
        waitFor(register::isFinishing);
        // Logging in with the new account and its chosen password shows that registration stored
        // both.
        login("13900000009", "newpass1");
    }

    @Test
    public void resetPasswordReplacesTheOldOne() throws Exception {
        ResetPwdActivity reset = start(ResetPwdActivity.class);
        ((EditText) reset.findViewById(R.id.mobile_num)).setText("13800000003");
        reset.findViewById(R.id.btn_request_auth_code).performClick();
        waitFor(() -> server.store().lastAuthCode("13800000003") != null);
        ((EditText) reset.findViewById(R.id.edittxt_auth_code)).setText(server.store().lastAuthCode("13800000003"));
        ((EditText) reset.findViewById(R.id.passwd)).setText("another1");
        reset.findViewById(R.id.btn_complete).performClick();
        waitFor(reset::isFinishing);
        // Logging in with the new password shows that it replaced the old one.
        login("13800000003", "another1");
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void mainTabsAreTitledAndThePersonalTabStartsTheUsersScreens() throws Exception {
        MainActivity main = login("13800000002", "cat12345");
        View tabLabel = ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(0);
        // The first tab label's text size must match the home_tab_text_size dimension in pixels,
        // within half a pixel.
        assertEquals(app().getResources().getDimensionPixelSize(R.dimen.home_tab_text_size),
                ((android.widget.TextView) tabLabel).getTextSize(), 0.5f);
        tab(main, 1);
        assertEquals(app().getString(R.string.petshop), main.getSupportActionBar().getTitle());
        tab(main, 2);
        assertEquals(app().getString(R.string.personal), main.getSupportActionBar().getTitle());

        // Maps each personal-tab entry to the activity its click must start; LinkedHashMap keeps
        // the clicks in insertion order.
        Map<Integer, Class<?>> entries = new LinkedHashMap<>();
        entries.put(R.id.profile_user_info, UserInfoActivity.class);
        entries.put(R.id.txtview_user_info_posts, UserDetailActivity.class);
        entries.put(R.id.txtview_user_info_fans, UserListActivity.class);
        entries.put(R.id.txtview_user_info_pets, PetInfoActivity.class);
        entries.put(R.id.profile_orders, OrderActivity.class);
        entries.put(R.id.profile_pictures, UserPictureActivity.class);
        entries.put(R.id.profile_at_me, AtUserListActivity.class);
        entries.put(R.id.profile_comments, CmtUserListActivity.class);
        entries.put(R.id.profile_likes, LikeUserListActivity.class);
        entries.put(R.id.profile_about, AboutActivity.class);
        for (Map.Entry<Integer, Class<?>> entry : entries.entrySet()) {
            main.findViewById(entry.getKey()).performClick();
            assertEquals(entry.getValue().getName(),
                    shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        // Back on the main screen must not finish it.
        main.onBackPressed();
        assertFalse(main.isFinishing());
    }
}
