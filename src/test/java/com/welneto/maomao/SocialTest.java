/*
 * Drives the social screens under Robolectric against a local test server. Each test logs in,
 * starts an activity, waits for its list to fill, then clicks views and checks which activity is
 * started next, which extras it carries and how the list counts change. Extra server data is
 * seeded straight into server.store() before login, so expected totals such as 22 and 23 are that
 * seeding plus what the store already holds. The userPage, userList and firstMessage helpers are
 * shared across tests. Connectivity is switched off with online or serverReachable and switched
 * back on before the next step.
 */
package com.welneto.maomao;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.GridView;
import android.widget.TextView;

import com.welneto.maomao.common.listener.AbsListViewScrollDetector;
import com.welneto.maomao.common.ui.ImageViewerActivity;
import com.welneto.maomao.model.UserVO;
import com.welneto.maomao.receiver.PushMsgReceiver;
import com.welneto.maomao.ui.AtUserListActivity;
import com.welneto.maomao.ui.CmtUserListActivity;
import com.welneto.maomao.ui.LikeUserListActivity;
import com.welneto.maomao.ui.MsgDetailActivity;
import com.welneto.maomao.ui.PetInfoActivity;
import com.welneto.maomao.ui.UserDetailActivity;
import com.welneto.maomao.ui.UserListActivity;
import com.welneto.maomao.ui.UserPictureActivity;
import com.welneto.maomao.view.BPRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Users and their relations: user pages, follows and fans, pictures, mentions, comments and likes
 * on one's messages, and push messages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class SocialTest extends AppTestBase {

    /**
     * Opens the user page for a nickname and returns once the message list holds more than one
     * row. The tests treat row 0 as the user card, so a count above one means at least one message
     * has loaded at position 1.
     */
    private static UserDetailActivity userPage(String nickName) throws Exception {
        final UserDetailActivity page = start(UserDetailActivity.class, new Intent(app(), UserDetailActivity.class)
                .putExtra("com.welneto.maomao.extra_user_nickname", nickName));
        waitFor(() -> ((BPRecyclerView) page.findViewById(R.id.recyclerview)).getOuterAdapter().getItemCount() > 1);
        return page;
    }

    /**
     * Opens a user list of the given type and waits for at least one row. The tests pass 120 for
     * the people the user follows and 121 for their fans.
     */
    private static UserListActivity userList(int type) throws Exception {
        final UserListActivity list = start(UserListActivity.class, new Intent(app(), UserListActivity.class)
                .putExtra("com.welneto.maomao.extra_user_list_type", type));
        waitFor(() -> ((BPRecyclerView) list.findViewById(R.id.recyclerview)).getOuterAdapter().getItemCount() > 0);
        return list;
    }

    @Test
    public void userPageShowsTheUserAndTheirMessagesAndFollowToggles() throws Exception {
        login("13800000002", "cat12345");
        final UserDetailActivity page = userPage("DoggyDan");
        List<String> texts = texts(page);
        assertTrue(texts.contains("DoggyDan"));
        assertTrue(texts.contains("Too cute! @Whiskers"));
        final BPRecyclerView messages = (BPRecyclerView) page.findViewById(R.id.recyclerview);
        final int rows = messages.getOuterAdapter().getItemCount();
        // A pull to refresh must reload the same rows rather than append them, so the count after
        // it equals the count before.
        pullToRefresh(page.getWindow().getDecorView(), page);
        assertEquals(rows, messages.getOuterAdapter().getItemCount());

        final View follow = page.findViewById(R.id.btn_follow);
        // The logged-in user already follows this page's user, so the button starts selected. Each
        // click waits for the server's answer before the follow list (type 120) is opened again to
        // check that the change was stored.
        assertTrue(follow.isSelected());
        follow.performClick();
        waitFor(() -> !follow.isSelected());
        assertFalse(texts(userList(120)).contains("DoggyDan"));
        follow.performClick();
        waitFor(follow::isSelected);
        assertTrue(texts(userList(120)).contains("DoggyDan"));

        // Row 1 is the first message, and the first ClickableSpan in its text is the mention;
        // clicking it must start a user page for the mentioned nickname.
        TextView mention = messages.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.message_text);
        ((Spanned) mention.getText()).getSpans(0, mention.length(), ClickableSpan.class)[0].onClick(mention);
        assertEquals("Whiskers", shadowOf(page).getNextStartedActivity()
                .getStringExtra("com.welneto.maomao.extra_user_nickname"));

        page.findViewById(R.id.txtview_user_info_pets).performClick();
        assertEquals(PetInfoActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // The fans counter opens the same user list screen, with type 121.
        page.findViewById(R.id.txtview_user_info_fans).performClick();
        Intent fans = shadowOf(page).getNextStartedActivity();
        assertEquals(121, fans.getIntExtra("com.welneto.maomao.extra_user_list_type", 0));
    }

    /**
     * Lets pending UI work settle, then reads the text of adapter position 1, the first row after
     * the user card.
     */
    private static String firstMessage(BPRecyclerView list) {
        idle();
        return ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.message_text)).getText().toString();
    }

    @Test
    public void aMessageDeletedFromMyPageGoesAndMyCardStays() throws Exception {
        // Logs in as the owner of the page, so the message menu offers a delete action.
        login("13800000003", "dog12345");
        final UserDetailActivity page = userPage("DoggyDan");
        final BPRecyclerView list = (BPRecyclerView) page.findViewById(R.id.recyclerview);
        String deleted = firstMessage(list);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imgview_msg_extra_action).performClick();
        // The popup is a Robolectric shadow, so the delete item is passed straight to the
        // activity's menu listener instead of being tapped.
        page.onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.action_delete));
        // Waits for exactly two rows, the card and one remaining message, which the second delete
        // below reads through firstMessage.
        waitFor(() -> list.getOuterAdapter().getItemCount() == 2);
        assertFalse(texts(page).contains(deleted));
        assertTrue(texts(page).contains("DoggyDan"));

        deleted = firstMessage(list);
        // Second route: clicking the row starts the message detail, and a RESULT_OK reply whose
        // deleted flag is the string "true" must remove that row while the card stays.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.message_item_container).performClick();
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivity(), android.app.Activity.RESULT_OK,
                new Intent().putExtra("com.welneto.maomao.extra_msg_deleted", "true"));
        assertFalse(texts(page).contains(deleted));
        assertTrue(texts(page).contains("DoggyDan"));
    }

    @Test
    public void fansAndFollowsListsShowTheirUsersAndFollowFromTheList() throws Exception {
        start(UserListActivity.class).onRefresh(); // logged out: no user, nothing to load
        login("13800000001", "admin123");
        UserListActivity fans = userList(121);
        List<String> texts = texts(fans);
        assertTrue(texts.contains("Whiskers"));
        assertTrue(texts.contains("DoggyDan"));

        // Row 0 of the fans list is a fan that this user does not follow yet, so its button starts
        // unselected. Following from the row must put that nickname on the follow list.
        View row = ((BPRecyclerView) fans.findViewById(R.id.recyclerview)).findViewHolderForAdapterPosition(0).itemView;
        String fan = ((android.widget.TextView) row.findViewById(R.id.txtview_user_nick_name)).getText().toString();
        final View follow = row.findViewById(R.id.btn_follow);
        assertFalse(follow.isSelected());
        follow.performClick();
        waitFor(follow::isSelected);
        assertTrue(texts(userList(120)).contains(fan));
    }

    @Test
    public void aLongFollowListPagesOnAfterAFailureAndARefreshStartsAgain() throws Exception {
        // Each pass registers a third-party user and, as user "2", follows id 1000 + i. The 21
        // passes take that user's follows to 23 in all, which the list shows as a page of 20 and
        // then a page of 3.
        for (int i = 0; i < 21; i++) {
            server.store().call("rest/thirdPartylogin", Map.of("unid", "pal" + i, "loginType", "qq"), Map.of(), null, "");
            server.store().call("rest/user/follow", Map.of("followId", "" + (1000 + i), "isFollow", "true"), Map.of(), "2", "");
        }
        login("13800000002", "cat12345");
        UserVO me = MaoMaoApplication.getInstance().getCurrentUser();
        final UserListActivity follows = userList(120);
        final BPRecyclerView rows = (BPRecyclerView) follows.findViewById(R.id.recyclerview);
        assertEquals(20, rows.getOuterAdapter().getItemCount());
        // The first page holds 20 rows, while the user's follow count already reports the full 23.
        assertEquals(23, me.getFollowCount());

        // A load-more tried offline is followed by a refresh, and the list must come back as
        // exactly the first page of 20.
        online(false);
        follows.onLoadingMore();
        online(true);
        pullToRefresh(follows.getWindow().getDecorView(), follows);
        assertEquals(20, rows.getOuterAdapter().getItemCount());

        // With the server unreachable, load-more ends with the bad-network toast. The next attempt
        // must ask for the same second page again, so the list grows to exactly 23 with nothing
        // skipped or repeated.
        serverReachable(false);
        follows.onLoadingMore();
        waitFor(() -> app().getString(R.string.toast_bad_network).equals(lastToast()));
        serverReachable(true);
        follows.onLoadingMore();
        waitFor(() -> rows.getOuterAdapter().getItemCount() == 23);
        assertEquals(23, me.getFollowCount());
    }

    @Test
    public void picturesOfAUserShowInAGridThatOpensTheViewer() throws Exception {
        start(UserPictureActivity.class).onRefresh(); // logged out: no user, nothing to load
        // One 8 by 8 JPEG is encoded and attached under the keys 1 to 21, so a single message by
        // user "2" carries 21 pictures. Together with the pictures already stored, the grid shows
        // 20 first and 23 in all.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        Map<String, byte[]> album = new HashMap<>();
        for (int i = 1; i <= 21; i++) {
            album.put("" + i, jpeg.toByteArray());
        }
        server.store().call("rest/message/add", Map.of("content", "Album"), album, "2", "");
        login("13800000002", "cat12345");
        final UserPictureActivity pictures = start(UserPictureActivity.class);
        final GridView grid = (GridView) pictures.findViewById(R.id.gridview);
        waitFor(() -> grid.getAdapter().getCount() > 0);
        idle();
        // Clicking the first cell starts the image viewer with the URIs of every picture in the
        // grid, not just the one clicked.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent viewer = shadowOf(pictures).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(grid.getAdapter().getCount(),
                viewer.getStringArrayListExtra("com.welneto.maomao.extra_img_uri_list").size());

        // The scroll listener and the noMoreData flag are private, so reflection reaches them to
        // simulate reaching the bottom and to see when paging has stopped.
        Field listener = UserPictureActivity.class.getDeclaredField("scrollListener");
        final Field noMore = UserPictureActivity.class.getDeclaredField("noMoreData");
        listener.setAccessible(true);
        noMore.setAccessible(true);
        AbsListViewScrollDetector scroll = (AbsListViewScrollDetector) listener.get(pictures);
        scroll.onScrolledToBottom(grid);
        waitFor(() -> grid.getAdapter().getCount() == 23);
        // A second bottom scroll finds no further page and sets noMoreData. The refresh after it
        // resets the grid to its first 20, and paging must then work again up to 23.
        scroll.onScrolledToBottom(grid);
        waitFor(() -> (Boolean) noMore.get(pictures));
        pullToRefresh(pictures.getWindow().getDecorView(), pictures);
        assertEquals(20, grid.getAdapter().getCount());
        scroll.onScrolledToBottom(grid);
        waitFor(() -> grid.getAdapter().getCount() == 23);
    }

    @Test
    public void mentionsCommentsAndLikesOnMeAreListed() throws Exception {
        login("13800000002", "cat12345");
        final AtUserListActivity mentions = start(AtUserListActivity.class);
        // Each of the three screens loads its list on start, so the test waits for a known row
        // rather than a count.
        waitFor(() -> texts(mentions).contains("Too cute! @Whiskers"));

        final CmtUserListActivity comments = start(CmtUserListActivity.class);
        waitFor(() -> texts(comments).contains("What a lovely spot!"));
        BPRecyclerView list = (BPRecyclerView) comments.findViewById(R.id.recyclerview);
        // The forwarded-message part of a comment row opens the message detail.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.fwd_message).performClick();
        assertEquals(MsgDetailActivity.class.getName(),
                shadowOf(comments).getNextStartedActivity().getComponent().getClassName());

        final LikeUserListActivity likes = start(LikeUserListActivity.class);
        // Like rows show a fixed liked-your-message text next to the nickname of the user who
        // liked it.
        waitFor(() -> texts(likes).contains(app().getString(R.string.text_liked_your_message)));
        assertTrue(texts(likes).contains("DoggyDan"));
    }

    @Test
    public void commentsAndLikesOnMeRefreshAfterAnOfflineLoadMoreAndAskAgainForAFailedPage() throws Exception {
        // 22 likes and 22 comments on my messages: a page of 20 and one of 2
        for (int i = 0; i < 10; i++) {
            // Each pass posts a message as user "2" and likes message id 1000 + i as users "1" and
            // "3", so the ten passes add 20 likes.
            server.store().call("rest/message/add", Map.of("content", "Nap " + i), Map.of(), "2", "");
            server.store().call("rest/message/like", Map.of("msgId", "" + (1000 + i), "isLike", "true"), Map.of(), "1", "");
            server.store().call("rest/message/like", Map.of("msgId", "" + (1000 + i), "isLike", "true"), Map.of(), "3", "");
        }
        for (int i = 0; i < 21; i++) {
            // Twenty-one comments by user "3" on message 201 fill the comment list.
            server.store().call("rest/msgComment/add", Map.of("msgId", "201", "content", "Nice " + i), Map.of(), "3", "");
        }
        login("13800000002", "cat12345");
        // Both screens host their list in a fragment that is also the load-more and refresh
        // listener, so the same steps run against each screen.
        for (Class<? extends FragmentActivity> cls : List.of(CmtUserListActivity.class, LikeUserListActivity.class)) {
            FragmentActivity screen = start(cls);
            final BPRecyclerView list = screen.findViewById(R.id.recyclerview);
            final SwipeRefreshLayout refresh = screen.findViewById(R.id.swipe_refresh_layout);
            Fragment fragment = screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            waitFor(() -> list.getOuterAdapter().getItemCount() == 20);
            online(false);
            ((BPRecyclerView.OnLoadingMoreListener) fragment).onLoadingMore();
            online(true);
            // The offline load-more is followed by a refresh that must leave exactly the first 20
            // rows.
            pullToRefresh(screen.getWindow().getDecorView(), (SwipeRefreshLayout.OnRefreshListener) fragment);
            assertEquals(20, list.getOuterAdapter().getItemCount());

            serverReachable(false);
            // The refresh indicator is switched on by hand so the test can see the failed
            // load-more clear it. The following load-more must request the same second page and
            // end at 22.
            refresh.setRefreshing(true);
            ((BPRecyclerView.OnLoadingMoreListener) fragment).onLoadingMore();
            waitFor(() -> !refresh.isRefreshing());
            serverReachable(true);
            ((BPRecyclerView.OnLoadingMoreListener) fragment).onLoadingMore();
            waitFor(() -> list.getOuterAdapter().getItemCount() == 22);
        }
    }

    @Test
    public void pushMessagesOpenTheScreenOfTheirEventOrKeepTheClientId() {
        // Action 10001 carries a JSON payload whose eventType picks the screen: 0 opens the
        // message detail with data as the message id, 4 opens the fans list (type 121), and 7
        // starts nothing.
        PushMsgReceiver receiver = new PushMsgReceiver();
        receiver.onReceive(app(), new Intent().putExtra("action", 10001)
                .putExtra("payload", "{\"eventType\":0,\"data\":\"201\"}".getBytes()));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MsgDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("201", started.getStringExtra("com.welneto.maomao.extra_msg_id"));

        receiver.onReceive(app(), new Intent().putExtra("action", 10001)
                .putExtra("payload", "{\"eventType\":4}".getBytes()));
        assertEquals(121, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getIntExtra("com.welneto.maomao.extra_user_list_type", 0));
        receiver.onReceive(app(), new Intent().putExtra("action", 10001)
                .putExtra("payload", "{\"eventType\":7}".getBytes()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Action 10002 carries the push client id, which is kept in shared preferences under
        // client_id.
        receiver.onReceive(app(), new Intent().putExtra("action", 10002).putExtra("clientid", "cid-1"));
        assertEquals("cid-1", app().getSharedPreferences("maomao_shared_pref", 0).getString("client_id", null));
    }
}
