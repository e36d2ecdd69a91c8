/*
 * Robolectric tests that drive whole screens against the local server set up by AppTestBase, with
 * server.store() changing what it serves. They cover the update check on the About screen and at
 * start, including a declined optional update and a forced update whose download fails. Further
 * tests check that recreated screens do not duplicate their fragment, and they exercise feedback,
 * search by type with stale replies, and sharing through the system chooser. Each test waits on
 * the main looper and network threads with waitFor and reads outcomes from toasts, dialogs and
 * started intents.
 */
package com.welneto.maomao;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.welneto.maomao.model.MessageVO;
import com.welneto.maomao.ui.AboutActivity;
import com.welneto.maomao.ui.AtUserListActivity;
import com.welneto.maomao.ui.CmtUserListActivity;
import com.welneto.maomao.ui.FeedbackFragment;
import com.welneto.maomao.ui.LikeUserListActivity;
import com.welneto.maomao.ui.MsgDetailActivity;
import com.welneto.maomao.ui.PersonalActivity;
import com.welneto.maomao.ui.PetInfoActivity;
import com.welneto.maomao.ui.PetshopDetailActivity;
import com.welneto.maomao.ui.SearchableActivity;
import com.welneto.maomao.ui.SplashActivity;
import com.welneto.maomao.ui.UserDetailActivity;
import com.welneto.maomao.ui.WelcomeActivity;
import com.welneto.maomao.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * About with the update check and download, feedback, search and sharing.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutSearchShareTest extends AppTestBase {

    /**
     * Marks the active network as a connected Wi-Fi link for the tests that run the start-up
     * update check.
     */
    private static void onWifi() {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Takes, and removes, the next intent recorded as started on the application.
     */
    private static Intent nextStarted() {
        return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aboutShowsTheVersionAndTheUpdateCheckDownloadsANewerOne() throws Exception {
        AboutActivity about = start(AboutActivity.class);
        // The about item is formatted from the platform name "android" and version "1.0".
        assertTrue(texts(about).contains(app().getString(R.string.about_item_appinfo, "android", "1.0")));
        about.findViewById(R.id.txtview_check_update).performClick();
        waitFor(() -> app().getString(R.string.no_update_available).equals(lastToast()));

        // Raising the served version to 2 with no force flag turns the second check into an update
        // offer.
        server.store().setVersion(2, "2.0", false, "Faster feed");
        about.findViewById(R.id.txtview_check_update).performClick();
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // A one-element array lets the lambda store the intent it found, since a local variable it
        // captures must stay unassigned.
        final Intent[] install = {null};
        waitFor(() -> (install[0] = nextStarted()) != null);
        // The download must end in an install intent for an APK file that is not empty.
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertTrue(new java.io.File(install[0].getData().getPath()).length() > 0);
    }

    @Test
    public void startOffersAnOptionalUpdateAndGoesOnWhenItIsDeclined() throws Exception {
        onWifi();
        server.store().setVersion(2, "2.0", false, "Faster feed");
        final SplashActivity splash = start(SplashActivity.class);
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        // Declining the optional offer must let the start continue to the welcome screen.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        follow(splash, WelcomeActivity.class);
    }

    @Test
    public void aForcedUpdateThatFailsClosesTheApp() throws Exception {
        onWifi();
        server.store().setVersion(2, "2.0", true, "Security fix");
        final SplashActivity splash = start(SplashActivity.class);
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        // Stopping the server before confirming makes the forced download fail, and the app must
        // then finish and show download_failed.
        server.stop();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(splash::isFinishing);
        assertEquals(app().getString(R.string.download_failed), lastToast());
    }

    @Test
    public void aRecreatedScreenShowsItsPageOnce() throws Exception {
        login("13800000002", "cat12345");
        for (Class<? extends Activity> cls : Arrays.asList(AboutActivity.class, AtUserListActivity.class,
                CmtUserListActivity.class, LikeUserListActivity.class, PersonalActivity.class, PetInfoActivity.class)) {
            // setup() then recreate() builds each screen twice; a container with exactly one child
            // shows the fragment was not added again, and the class name labels any failure.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls).setup();
            controller.recreate();
            assertEquals(cls.getSimpleName(), 1, ((ViewGroup) controller.get().findViewById(R.id.fragment_container)).getChildCount());
        }
    }

    @Test
    public void feedbackNeedsATextAndIsSent() throws Exception {
        AboutActivity about = start(AboutActivity.class);
        about.findViewById(R.id.txtview_feedback).performClick();
        idle();
        Fragment feedback = about.getSupportFragmentManager().findFragmentByTag(FeedbackFragment.class.getSimpleName());
        // An empty submission is refused locally with a toast.
        feedback.getView().findViewById(R.id.submit_feedback).performClick();
        assertEquals(app().getString(R.string.toast_feedback_content_blank), lastToast());
        ((EditText) feedback.getView().findViewById(R.id.feedback_text)).setText("Please add a dark theme");
        feedback.getView().findViewById(R.id.submit_feedback).performClick();
        // After a successful send the feedback fragment pops off the back stack.
        waitFor(() -> about.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertEquals(app().getString(R.string.toast_feedback_successful), lastToast());
    }

    private static void search(final SearchableActivity search, int typeId, String words) throws Exception {
        search.findViewById(typeId).performClick();
        // The query is submitted directly rather than typed into the search view.
        search.onQueryTextSubmit(words);
        final ListView results = (ListView) search.findViewById(R.id.listview);
        waitFor(() -> results.getAdapter().getCount() > 0);
        // Rows must be laid out before getChildAt(0) returns one to click.
        idle();
        results.performItemClick(results.getChildAt(0), 0, 0);
    }

    @Test
    public void searchFindsUsersShopsAndMessagesAndOpensThem() throws Exception {
        SearchableActivity search = start(SearchableActivity.class);
        search(search, R.id.search_type_user, "whisk");
        assertEquals(UserDetailActivity.class.getName(), nextStarted().getComponent().getClassName());
        search(search, R.id.search_type_petshop, "bund");
        assertEquals(PetshopDetailActivity.class.getName(), nextStarted().getComponent().getClassName());
        search(search, R.id.search_type_message, "windowsill");
        Intent message = nextStarted();
        assertEquals(MsgDetailActivity.class.getName(), message.getComponent().getClassName());
        // The message screen receives the clicked MessageVO, whose content holds the search word.
        assertTrue(((MessageVO) message.getSerializableExtra("com.welneto.maomao.extra_messagevo"))
                .getContent().contains("windowsill"));

        // another type clears the rows, and a reply to the type picked before is not shown
        final ListView results = (ListView) search.findViewById(R.id.listview);
        search.findViewById(R.id.search_type_user).performClick();
        assertEquals(0, results.getAdapter().getCount());
        search.onQueryTextSubmit("whisk");
        search.findViewById(R.id.search_type_petshop).performClick();
        // A condition that never holds turns waitFor into a one-second pump that lets the user
        // search's late reply arrive.
        waitFor(() -> false, 1000);
        // That late reply for the earlier type must not fill the petshop list.
        assertEquals(0, results.getAdapter().getCount());
    }

    @Test
    public void sharingOffersTheSystemShareSheet() throws Exception {
        AboutActivity about = start(AboutActivity.class);
        MessageVO message = new MessageVO();
        message.setId("201");
        message.setContent("Mimi found the sunny windowsill again today.");
        AppUtils.shareMessage(about, message);
        // The share dialog's positive button leads to the no-app toast while nothing handles
        // ACTION_SEND for text/plain.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.no_app_to_perform_this_action), lastToast());

        ResolveInfo shareApp = new ResolveInfo();
        shareApp.activityInfo = new ActivityInfo();
        shareApp.activityInfo.packageName = "chat.app";
        shareApp.activityInfo.name = "Share";
        // Registers one app for plain-text ACTION_SEND so that the share can resolve.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), shareApp);
        AppUtils.shareMessage(about, message);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps a send intent whose text starts with the message content.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(message.getContent()));
    }
}
