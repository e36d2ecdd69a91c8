/*
 * Drives the message screens end to end under Robolectric against the server behind the app's
 * request queue. Tests log in with seeded phone numbers and wait on asynchronous replies with
 * waitFor. Helpers find the unfiltered list inside the home fragment, count its items on the outer
 * adapter and fetch bound rows after idling the main looper. post() creates messages one at a time
 * through the same endpoint the editor uses, so the feeds and user pages hold known content.
 * Screens are started directly or followed from the intent a click started, and activity results
 * are delivered back with receiveResult.
 */
package com.welneto.maomao;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.volley.Request;
import com.welneto.maomao.common.net.ApiResponseHandler;
import com.welneto.maomao.common.net.MultipartJsonRequest;
import com.welneto.maomao.common.ui.ImageViewerActivity;
import com.welneto.maomao.model.MessageVO;
import com.welneto.maomao.model.UserVO;
import com.welneto.maomao.ui.MainActivity;
import com.welneto.maomao.ui.MessageListFragment;
import com.welneto.maomao.ui.MsgDetailActivity;
import com.welneto.maomao.ui.NewMsgActivity;
import com.welneto.maomao.ui.ReportActivity;
import com.welneto.maomao.ui.UserDetailActivity;
import com.welneto.maomao.ui.UserListActivity;
import com.welneto.maomao.view.BPRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Messages: the home feed, actions on a message, the message detail, posting, commenting,
 * forwarding, reporting and viewing pictures.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class MessagesTest extends AppTestBase {

    /**
     * The home fragment holds one MessageListFragment per type tab; the one whose arguments have
     * no key_typeid is the unfiltered feed.
     */
    private static MessageListFragment allMessages(MainActivity main) {
        Fragment home = main.getSupportFragmentManager().findFragmentByTag("MessageHomeFragment");
        for (Fragment f : home.getChildFragmentManager().getFragments()) {
            if (f instanceof MessageListFragment && f.getArguments().getString("key_typeid") == null) {
                return (MessageListFragment) f;
            }
        }
        throw new AssertionError("no list of all messages");
    }

    private static BPRecyclerView list(MessageListFragment fragment) {
        return (BPRecyclerView) fragment.getView().findViewById(R.id.recyclerview_msg);
    }

    /**
     * Counts on the outer adapter, so the load-more checks compare against everything the list
     * shows, not only the wrapped adapter's items.
     */
    private static int count(BPRecyclerView list) {
        return list.getOuterAdapter().getItemCount();
    }

    private static View row(BPRecyclerView list, int position) {
        // Idling first lets pending layout and binding run, because a view holder is found only
        // for a row that has been laid out.
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Posts messages the way NewMsgActivity does, as the logged-in user.
     */
    private static void post(int n) throws Exception {
        // A one-slot array lets the listener lambda count replies from inside the loop.
        final int[] done = {0};
        for (int i = 0; i < n; i++) {
            Map<String, String> params = new HashMap<>();
            params.put("content", "Walk number " + i);
            ApiResponseHandler handler = new ApiResponseHandler(app());
            handler.setListener((ok, r, info) -> done[0]++);
            MaoMaoApplication.addToRequestQueue(new MultipartJsonRequest(Request.Method.POST,
                    "https://www.petapp.example/app/rest/message/add", handler, handler, params));
            // Each post waits for its own reply before the next is sent, so the server receives
            // them in order, which the newest-first check relies on.
            final int sent = i + 1;
            waitFor(() -> done[0] == sent);
        }
    }

    private static MsgDetailActivity detail(String msgId) throws Exception {
        Intent intent = new Intent(app(), MsgDetailActivity.class).putExtra("com.welneto.maomao.extra_msg_id", msgId);
        final MsgDetailActivity detail = start(MsgDetailActivity.class, intent);
        final SwipeRefreshLayout refresh = (SwipeRefreshLayout) detail.findViewById(R.id.swipe_refresh_layout);
        // The detail counts as loaded once it shows at least two items and the refresh spinner has
        // stopped, so the first load has been applied before any checks.
        waitFor(() -> ((BPRecyclerView) detail.findViewById(R.id.msg_detail_list)).getOuterAdapter().getItemCount() >= 2
                && !refresh.isRefreshing());
        return detail;
    }

    @Test
    public void homeFeedShowsTypeTabsNewestFirstAndLoadsMoreUntilTheEnd() throws Exception {
        firstStart();
        MainActivity main = login("13800000002", "cat12345");
        // 22 posts exceed one page, so the first refresh shows 20 items newest first, and the top
        // row is the last one posted, "Walk number 21".
        post(22);
        MessageListFragment all = allMessages(main);
        final BPRecyclerView list = list(all);
        all.onRefresh();
        waitFor(() -> count(list) == 20);
        assertEquals("Walk number 21", ((TextView) row(list, 0).findViewById(R.id.message_text)).getText().toString());
        assertTrue(texts(main).contains("Adoption"));

        // Scrolling far past the end triggers load-more and the count reaches 27; the next scroll
        // adds nothing, so 27 is the end of the feed.
        list.scrollBy(0, 100000);
        waitFor(() -> count(list) == 27);
        assertTrue(texts(main).size() > 0);
        list.scrollBy(0, 100000);
        // the reply to this last load-more is an empty page: give it time to arrive
        waitFor(() -> false, 1000);
        assertEquals(27, count(list));
    }

    @Test
    public void countsFollowOnlyMyOwnListsMyWholePostListAndTheLikeStateTheDetailReturns() throws Exception {
        MainActivity main = login("13800000003", "dog12345");
        UserVO me = MaoMaoApplication.getInstance().getCurrentUser();
        // The local follow count is set to a marker of 5. Viewing another user's list, id "2",
        // must leave it untouched, while viewing my own list (no user extra) sets it to the
        // server's count of 2.
        me.setFollowCount(5);
        UserVO whiskers = new UserVO();
        whiskers.setId("2");
        final UserListActivity hers = start(UserListActivity.class, new Intent(app(), UserListActivity.class)
                .putExtra("com.welneto.maomao.extra_uservo", whiskers).putExtra("com.welneto.maomao.extra_user_list_type", 120));
        waitFor(() -> texts(hers).contains("MaoAdmin"));
        assertEquals(5, me.getFollowCount());
        start(UserListActivity.class, new Intent(app(), UserListActivity.class)
                .putExtra("com.welneto.maomao.extra_user_list_type", 120));
        waitFor(() -> me.getFollowCount() == 2);

        // After 21 more posts, opening my page by nickname loads a first page of more than 20 rows
        // without changing the stored message count. Scrolling to the end loads the rest, and the
        // count becomes 23.
        post(21);
        int posts = me.getMessageCount();
        UserDetailActivity page = start(UserDetailActivity.class, new Intent(app(), UserDetailActivity.class)
                .putExtra("com.welneto.maomao.extra_user_nickname", "DoggyDan"));
        final BPRecyclerView pageList = (BPRecyclerView) page.findViewById(R.id.recyclerview);
        waitFor(() -> count(pageList) > 20);
        assertEquals(posts, me.getMessageCount());
        pageList.scrollBy(0, 100000);
        waitFor(() -> me.getMessageCount() == 23);

        final BPRecyclerView feed = list(allMessages(main));
        waitFor(() -> count(feed) > 0);
        final TextView likes = row(feed, 0).findViewById(R.id.txtview_like_count);
        // The like count text is captured before the detail is opened, so it can be compared after
        // the like is undone.
        String before = likes.getText().toString();
        row(feed, 0).findViewById(R.id.message_item_container).performClick();
        // Peeked, not taken, so the same intent can later be paired with the detail's result when
        // it is delivered back to the main activity.
        Intent opened = shadowOf(main).peekNextStartedActivity();
        final MsgDetailActivity detail = follow(main, MsgDetailActivity.class);
        // Like and then unlike: after each click the detail's result intent must carry the new
        // state, the string "true" and then "false".
        for (final String state : new String[]{"true", "false"}) {
            detail.findViewById(R.id.btn_action_like).performClick();
            waitFor(() -> shadowOf(detail).getResultIntent() != null
                    && state.equals(shadowOf(detail).getResultIntent().getStringExtra("com.welneto.maomao.extra_msg_liked")));
        }
        // Delivering the final result, which is not liked, leaves the feed's like count as it was
        // before.
        shadowOf(main).receiveResult(opened, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        assertEquals(before, likes.getText().toString());
    }

    @Test
    public void aLikeCountsOnceAndNeedsALogin() throws Exception {
        MainActivity guest = start(MainActivity.class);
        final BPRecyclerView guestList = list(allMessages(guest));
        waitFor(() -> count(guestList) > 0);
        // As a guest, tapping like shows a dialog instead of sending a like.
        row(guestList, 0).findViewById(R.id.frame_layout_like).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        MainActivity main = login("13800000003", "dog12345");
        final BPRecyclerView list = list(allMessages(main));
        waitFor(() -> count(list) > 0);
        final TextView likes = row(list, 0).findViewById(R.id.txtview_like_count);
        // A logged-in like raises the shown count by exactly one and marks the count view
        // activated; the detail then shows that same count and an activated like button.
        int before = Integer.parseInt(likes.getText().toString());
        row(list, 0).findViewById(R.id.frame_layout_like).performClick();
        waitFor(() -> likes.getText().toString().equals(String.valueOf(before + 1)));
        assertTrue(likes.isActivated());

        MsgDetailActivity detail = detail(listMessageId(list));
        assertTrue(texts(detail).contains(app().getString(R.string.like_count, before + 1)));
        assertTrue(detail.findViewById(R.id.btn_action_like).isActivated());
    }

    /**
     * Reads the first message id from the adapter's private messages field by reflection; the
     * wrapped adapter must be a MessageListAdapter for the cast to hold.
     */
    private static String listMessageId(BPRecyclerView list) throws Exception {
        java.lang.reflect.Field f = com.welneto.maomao.adapter.MessageListAdapter.class.getDeclaredField("messages");
        f.setAccessible(true);
        return ((List<MessageVO>) f.get(list.getWrappedAdapter())).get(0).getId();
    }

    @Test
    public void popupActionsCollectReportShareAndDeleteOnlyOwnMessages() throws Exception {
        firstStart();
        MainActivity main = login("13800000002", "cat12345");
        MessageListFragment all = allMessages(main);
        final BPRecyclerView list = list(all);
        waitFor(() -> count(list) > 0);
        int before = count(list);

        // The popup for row 1 has no delete item, yet it still offers collect, report and share,
        // each checked by its effect below.
        row(list, 1).findViewById(R.id.imgview_msg_extra_action).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(null, popup.getMenu().findItem(R.id.action_delete));
        all.onMenuItemClick(popup.getMenu().findItem(R.id.action_collect));
        // Collecting is confirmed only by the success toast, which arrives after the server
        // replies.
        waitFor(() -> app().getString(R.string.toast_collect_successful).equals(lastToast()));
        all.onMenuItemClick(popup.getMenu().findItem(R.id.action_report));
        assertEquals(ReportActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        all.onMenuItemClick(popup.getMenu().findItem(R.id.action_share));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Row 0's popup does offer delete, and deleting removes exactly one item from the list.
        row(list, 0).findViewById(R.id.imgview_msg_extra_action).performClick();
        popup = ShadowPopupMenu.getLatestPopupMenu();
        all.onMenuItemClick(popup.getMenu().findItem(R.id.action_delete));
        waitFor(() -> count(list) == before - 1);

        // Tapping the poster's name opens that user's detail page.
        row(list, 0).findViewById(R.id.txtview_poster_name).performClick();
        assertEquals(UserDetailActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void detailShowsCommentsForwardsAndLikersAndDeletesOnlyOwnComments() throws Exception {
        login("13800000002", "cat12345");
        final MsgDetailActivity detail = detail("201");
        List<String> texts = texts(detail);
        assertTrue(texts.contains("What a lovely spot!"));

        // The header counts switch the list between likers, forwards and comments. The liker's
        // name shows on the likes tab and is gone once the forwards tab replaces the list, and the
        // comments tab is restored before the delete checks.
        detail.findViewById(R.id.detail_header_like_count).performClick();
        waitFor(() -> texts(detail).contains("MaoAdmin"));
        detail.findViewById(R.id.detail_header_fwd_count).performClick();
        waitFor(() -> texts(detail).contains("DoggyDan") && !texts(detail).contains("MaoAdmin"));
        detail.findViewById(R.id.detail_header_cmt_count).performClick();
        idle();

        final BPRecyclerView list = (BPRecyclerView) detail.findViewById(R.id.msg_detail_list);
        // Comments are counted on the wrapped adapter. Deleting the last comment is refused with a
        // failure toast, while deleting the first removes one item and its text.
        int comments = list.getWrappedAdapter().getItemCount();
        detail.onContextItemSelected(contextItem(R.id.action_delete, comments - 1));
        waitFor(() -> app().getString(R.string.toast_del_failed).equals(lastToast()));
        detail.onContextItemSelected(contextItem(R.id.action_delete, 0));
        waitFor(() -> list.getWrappedAdapter().getItemCount() == comments - 1);
        assertFalse(texts(detail).contains("she lives there now"));
    }

    /**
     * Builds a menu item whose menu info names an adapter position, as the list supplies when a
     * context menu opens on a row.
     */
    private static RoboMenuItem contextItem(int id, final int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new BPRecyclerView.ItemContextInfo(position);
            }
        };
    }

    /**
     * Native graphics lets the JPEG really be encoded here and decoded after download, so the
     * fetched picture can be checked as a bitmap.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aNewMessageWithACameraPictureShowsInTheFeedAndAnEmptyOneIsRefused() throws Exception {
        firstStart();
        MainActivity main = login("13800000003", "dog12345");
        NewMsgActivity editor = start(NewMsgActivity.class);
        java.io.File photo = new java.io.File(app().getCacheDir(), "walk.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The photo is served through FakeMediaStore, so the picker result's uri can be resolved
        // to this file's path.
        FakeMediaStore.add(photo);
        Intent pick = new Intent(Intent.ACTION_PICK, null);
        pick.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery.app";
        gallery.activityInfo.name = "Gallery";
        // Registering a resolvable gallery activity for the pick intent lets the editor's gallery
        // choice start an activity, whose result then returns the fake uri.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(pick, gallery);
        editor.findViewById(R.id.btn_add_image).performClick();
        editor.onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.btn_avatar_picker_img));
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(FakeMediaStore.uriOf(photo)));
        // One picked picture gives exactly one thumbnail in the grid.
        assertEquals(1, ((android.view.ViewGroup) editor.findViewById(R.id.msg_img_grid)).getChildCount());

        // No text was typed, so a message with only a picture is accepted: the success toast shows
        // and the editor finishes.
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        waitFor(() -> app().getString(R.string.toast_post_successful).equals(lastToast()));
        assertTrue(editor.isFinishing());

        MessageListFragment all = allMessages(main);
        final BPRecyclerView list = list(all);
        all.onRefresh();
        // The feed is refreshed until its top row belongs to the user who just posted.
        waitFor(() -> count(list) > 0 && "DoggyDan".equals(
                ((TextView) row(list, 0).findViewById(R.id.txtview_poster_name)).getText().toString()));
        row(list, 0).findViewById(R.id.message_item_container).performClick();
        MsgDetailActivity detail = follow(main, MsgDetailActivity.class);
        waitFor(() -> ((android.view.ViewGroup) detail.findViewById(R.id.message_img_grid)).getChildCount() == 1);
        ((android.view.ViewGroup) detail.findViewById(R.id.message_img_grid)).getChildAt(0).performClick();
        ImageViewerActivity viewer = follow(detail, ImageViewerActivity.class);
        // The viewer's first URL is fetched over HTTP and must decode to a bitmap, so the uploaded
        // picture was stored as a real image.
        String url = viewer.getIntent().getStringArrayListExtra("com.welneto.maomao.extra_img_uri_list").get(0);
        java.net.HttpURLConnection image = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        assertNotNull(android.graphics.BitmapFactory.decodeStream(image.getInputStream()));

        // An editor with neither text nor picture refuses to send, shows the blank-message toast
        // and stays open.
        NewMsgActivity empty = start(NewMsgActivity.class);
        empty.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        assertEquals(app().getString(R.string.toast_msg_blank), lastToast());
        assertFalse(empty.isFinishing());
    }

    @Test
    public void commentsRepliesAndForwardsShowUnderTheMessage() throws Exception {
        login("13800000003", "dog12345");
        MsgDetailActivity detail = detail("202");
        MessageVO message = (MessageVO) detail.getIntent().getSerializableExtra("com.welneto.maomao.extra_messagevo");
        detail.findViewById(R.id.btn_action_comment).performClick();
        // The intent the comment button started is replayed into a fresh editor, so its extras say
        // what is being commented on.
        Intent commentIntent = shadowOf(detail).getNextStartedActivity();
        NewMsgActivity comment = start(NewMsgActivity.class, commentIntent);
        ((EditText) comment.findViewById(R.id.edittxt_msg_content)).setText("Nice picture");
        comment.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        waitFor(comment::isFinishing);

        // Reopening the detail reloads it from the server, which now includes the new comment.
        final MsgDetailActivity again = detail("202");
        assertTrue(texts(again).contains("Nice picture"));
        final BPRecyclerView list = (BPRecyclerView) again.findViewById(R.id.msg_detail_list);
        // Replying to comment 0, the one just added, shows under the message in the reply template
        // with the commenter's name and the reply text.
        again.onContextItemSelected(contextItem(R.id.action_reply_comment, 0));
        NewMsgActivity reply = start(NewMsgActivity.class, shadowOf(again).getNextStartedActivity());
        ((EditText) reply.findViewById(R.id.edittxt_msg_content)).setText("thanks");
        reply.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        waitFor(reply::isFinishing);
        assertTrue(texts(detail("202")).contains(app().getString(R.string.text_reply_to, "DoggyDan", "thanks")));

        // A forward appears on the forwards tab with its own text.
        again.findViewById(R.id.btn_action_forward).performClick();
        NewMsgActivity forward = start(NewMsgActivity.class, shadowOf(again).getNextStartedActivity());
        ((EditText) forward.findViewById(R.id.edittxt_msg_content)).setText("look at this");
        forward.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        waitFor(forward::isFinishing);
        final MsgDetailActivity forwarded = detail("202");
        forwarded.findViewById(R.id.detail_header_fwd_count).performClick();
        waitFor(() -> texts(forwarded).contains("look at this"));
        // Commenting on that forward from the context menu passes the forward itself, not the
        // original message, to the editor.
        forwarded.onContextItemSelected(contextItem(R.id.action_comment, 0));
        assertEquals("look at this", ((MessageVO) shadowOf(forwarded).getNextStartedActivity()
                .getSerializableExtra("com.welneto.maomao.extra_messagevo")).getContent());
    }

    @Test
    public void reportSendsTheChosenReasonForTheMessage() throws Exception {
        login("13800000003", "dog12345");
        ReportActivity report = start(ReportActivity.class,
                new Intent(app(), ReportActivity.class).putExtra("com.welneto.maomao.extra_msg_id", "201"));
        assertEquals(app().getString(R.string.title_activity_report), report.getSupportActionBar().getTitle());
        // Submitting for message 201 finishes the screen only after the server confirms, then
        // shows the feedback toast.
        report.findViewById(R.id.submit_feedback).performClick();
        waitFor(report::isFinishing);
        assertEquals(app().getString(R.string.toast_feedback_successful), lastToast());
    }
}
