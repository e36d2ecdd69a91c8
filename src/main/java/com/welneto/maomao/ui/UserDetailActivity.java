/*
 * Shows one user's profile card as the header of a list of that user's posts, loaded page by page,
 * and handles follow, like, collect, delete, forward and comment actions on it. onCreate takes the
 * user from the intent, or looks it up by nickname first, then fills the card with bindUserInfo
 * and loads the first page through onRefresh. Each network request carries an extra code on its
 * ApiResponseHandler, and its reply comes back to onRequestComplete, which switches on that code.
 * The fields position and likeView record the post last acted on. Replies and results from
 * launched screens are applied to that index, so they rely on it staying the same until they
 * arrive.
 */
package com.welneto.maomao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.welneto.maomao.MaoMaoApplication;
import com.welneto.maomao.R;
import com.welneto.maomao.adapter.MessageListAdapter;
import com.welneto.maomao.log.Logger;
import com.welneto.maomao.common.net.ApiResponseHandler;
import com.welneto.maomao.common.net.MultipartJsonRequest;
import com.welneto.maomao.common.net.ResponseInfo;
import com.welneto.maomao.common.ui.BaseAppCompatActivity;
import com.welneto.maomao.model.MessageVO;
import com.welneto.maomao.model.UserVO;
import com.welneto.maomao.util.AppUtils;
import com.welneto.maomao.util.DateUtils;
import com.welneto.maomao.view.BPRecyclerView;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户详情Activity，显示用户信息及其发布的帖子
 */
public class UserDetailActivity extends BaseAppCompatActivity implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, PopupMenu.OnMenuItemClickListener, BPRecyclerView.OnLoadingMoreListener,
        MessageListAdapter.OnItemLongClickListener, MessageListAdapter.ItemChildClickListener {
    /**
     * 下拉刷新(Swipe Refresh)控件对象
     */
    private SwipeRefreshLayout swipeRefresh;
    /**
     * List with the user card added as a header view. The card at row 0 and whole-list changes are
     * notified through getOuterAdapter, while single removals by data index go through
     * getWrappedAdapter.
     */
    private BPRecyclerView recyclerView;
    /**
     * The same list object is given to MessageListAdapter, so additions and removals made here are
     * what the list shows once an adapter is notified.
     */
    private List<MessageVO> messages = new ArrayList<>();
    /**
     * Profile being shown. It stays null until the nickname lookup succeeds, and onRefresh does
     * nothing while it is null.
     */
    private UserVO user;
    private View userInfoView;
    /**
     * Paging cursor sent as the "startDate" request parameter. A refresh sets it to the current
     * moment, and onLoadingMore moves it to the posted date of the last loaded message.
     */
    private String startDate = DateUtils.formatNow("yyyyMMdd HH:mm:ss.SSS");
    /**
     * True from onLoadingMore until the next-page reply arrives, or until onRefresh gives up for
     * lack of network. It decides whether onRefresh resets the cursor and whether a reply replaces
     * the list or is appended to it.
     */
    private boolean loadingMore = false;
    /**
     * Data index into messages of the post last long-pressed or clicked. Delete, collect and like
     * replies and request 17 results all apply to this index.
     */
    private int position;
    /**
     * Like-count view in the holder of the post at position. The like reply and the detail-screen
     * result update it.
     */
    private TextView likeView;
    /**
     * Set in onClick from the pressed follow button, so the follow reply (code 220) can show the
     * new state.
     */
    private ImageButton followButton;

    /**
     * 上下文操作菜单回调接口
     */
    ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            // onItemLongClick starts this mode only for the post's poster or an admin, so the
            // delete item is offered only to them.
            inflater.inflate(R.menu.context_menu_user_item_action, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after
        // onCreateActionMode, but may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed after creation.
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_delete:
                    // Deletes the post at position, which onItemLongClick stored before starting
                    // this mode.
                    deleteMessage();
                    // The bar closes at once, but the row is removed only when the delete reply
                    // with code 115 arrives.
                    mode.finish(); // Action picked, so close the CAB
                    return true;
                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.swipe_refresh_color_1,
                R.color.swipe_refresh_color_2, R.color.swipe_refresh_color_3);
        // A pull calls onRefresh while loadingMore is false, so the list reloads from the current
        // moment.
        swipeRefresh.setOnRefreshListener(this);

        recyclerView = (BPRecyclerView) findViewById(R.id.recyclerview);

        // This extra may be absent. The branch below then falls back to a lookup by nickname.
        user = (UserVO) getIntent().getSerializableExtra(
                "com.welneto.maomao.extra_uservo");
        MessageListAdapter adapter = new MessageListAdapter(this, messages);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter.setItemChildClickListener(this);
        adapter.setOnItemLongClickListener(this);
        // Scrolling to the end calls onLoadingMore, which fetches the page after the last loaded
        // post.
        recyclerView.setOnLoadingMoreListener(this);

        // The list is passed as parent only so layout params fit it. attachToRoot is false because
        // addHeaderView inserts the card.
        userInfoView = getLayoutInflater().inflate(R.layout.user_info_cardview, recyclerView, false);
        recyclerView.setAdapter(adapter);
        recyclerView.addHeaderView(userInfoView);

        // With a null user this shows the default avatar and zero counts until the lookup reply
        // binds real data. notifyItemChanged(0) redraws the header row.
        bindUserInfo(user);
        recyclerView.getOuterAdapter().notifyItemChanged(0);

        if (user == null) {
            // 由昵称获取user对象
            String nickName = getIntent().getStringExtra("com.welneto.maomao.extra_user_nickname");
            // With no user and no nickname, only a toast is shown. The list stays empty and no
            // request is made.
            if (AppUtils.isEmpty(nickName)) {
                Toast.makeText(this, R.string.user_not_exist, Toast.LENGTH_SHORT).show();
            } else {
                if (! AppUtils.isNetworkAvailable(this)) {
                    Toast.makeText(this, getString(R.string.toast_no_network_connection),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Map<String, String> params = new HashMap<>();
                    params.put("nickName", nickName);
                    ApiResponseHandler responseHandler = new ApiResponseHandler(this,
                            UserVO.class);
                    // Reply code 125 leads onRequestComplete to bind the found user and start the
                    // first page load.
                    responseHandler.setMessageMode(ApiResponseHandler.MESSAGE_SERVER_ONLY);
                    responseHandler.setListener(this);
                    responseHandler.setExtraCode(125);
                    MultipartJsonRequest request = new MultipartJsonRequest(
                            Request.Method.GET,
                            "https://www.petcommunity.example/app/rest/user/getUserByNickName",
                            responseHandler, responseHandler, params);
                    MaoMaoApplication.addToRequestQueue(request);
                }
            }
        } else {
            // 只在首次添加时显示进度条并启动网络访问处理
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                    onRefresh();
                }
            });
        }
    }

    /**
     * Fills the header card from the given user, or with defaults when it is null. Counter and
     * follow listeners are attached only when a user exists.
     */
    private void bindUserInfo(UserVO user) {
        TextView postsView, followsView, petsView, fansView;
        ImageView avatarView;
        TextView nickNameView, descView;

        postsView = userInfoView.findViewById(R.id.txtview_user_info_posts);
        followsView = userInfoView.findViewById(R.id.txtview_user_info_follows);
        petsView = userInfoView.findViewById(R.id.txtview_user_info_pets);
        fansView = userInfoView.findViewById(R.id.txtview_user_info_fans);
        avatarView = userInfoView.findViewById(R.id.imgview_user_avatar);

        nickNameView = userInfoView.findViewById(R.id.txtview_user_nick_name);
        descView = userInfoView.findViewById(R.id.txtview_user_desc);
        // Local lookup only. The pressed button is stored in followButton by onClick.
        ImageButton followBtn = userInfoView.findViewById(R.id.btn_follow);

        if (user != null) {
            AppUtils.showAvatar(user, avatarView);

            // 帖子数，关注数，粉丝数，宠物数
            postsView.setText(getString(R.string.user_info_posts, user.getMessageCount()));
            followsView.setText(getString(R.string.user_info_follows, user.getFollowCount()));
            fansView.setText(getString(R.string.user_info_fans, user.getFansCount()));
            petsView.setText(getString(R.string.user_info_pets, user.getPetCount()));

            // 昵称
            nickNameView.setText(user.getNickname());

            // 简介
            descView.setText(user.getDesc());

            // The follow button is made visible and clickable here only when the profile is not
            // the current user's. With nobody logged in, the compared id is null, so another
            // user's profile still gets the button.
            if (! user.getId().equals(MaoMaoApplication.getInstance().getCurrentUser() == null ? null :
                    MaoMaoApplication.getInstance().getCurrentUser().getId())) {
                // 添加关注按钮
                followBtn.setSelected("true".equals(user.getIsFollowed()));
                followBtn.setVisibility(View.VISIBLE);
                followBtn.setOnClickListener(this);
            }

            postsView.setOnClickListener(this);
            followsView.setOnClickListener(this);
            fansView.setOnClickListener(this);
            petsView.setOnClickListener(this);
        } else {
            // 处理user为null的情况
            avatarView.setImageResource(R.drawable.img_avatar_male_default);
            postsView.setText(getString(R.string.user_info_posts, 0));
            followsView.setText(getString(R.string.user_info_follows, 0));
            fansView.setText(getString(R.string.user_info_fans, 0));
            petsView.setText(getString(R.string.user_info_pets, 0));
        }
    }

    /**
     * Serves both a full refresh and a next-page request; loadingMore tells which. The reply comes
     * back with code 100.
     */
    @Override
    public void onRefresh() {
        if (AppUtils.isDebug() && AppUtils.getLogLevel() >= 13)
            Logger.debug(tag, "refreshing");

        // Without network, the spinner and loading footer are stopped with a failure flag, and
        // loadingMore is cleared so a later scroll can try again.
        if (!AppUtils.isNetworkAvailable(this)) {
            swipeRefresh.setRefreshing(false);
            Toast.makeText(this, getString(R.string.toast_no_network_connection),
                    Toast.LENGTH_SHORT).show();
            recyclerView.finishLoadingMore(false);
            loadingMore = false;
            return;
        }

        // 如果当前没有查询出UserVO对象，则不执行下一步操作
        if (user == null) {
            // The nickname lookup has not produced a user yet, so there is nothing to load. The
            // 125 reply calls this method again once it does.
            swipeRefresh.setRefreshing(false);
            return;
        }

        // Only a full refresh moves the cursor to now. During a next-page load the cursor set by
        // onLoadingMore is kept.
        if (!loadingMore) {
            startDate = DateUtils.formatNow("yyyyMMdd HH:mm:ss.SSS");
        }
        Map<String, String> params = new HashMap<>();
        params.put("startDate", startDate);

        params.put("userId", user.getId());
        // Page size 20. onRequestComplete compares reply sizes with the same number to tell a
        // last, shorter page.
        params.put("count", "20");

        // The anonymous TypeToken subclass keeps the generic type, so the handler can deserialize
        // the reply as List<MessageVO>.
        Type type = new TypeToken<List<MessageVO>>() {
        }.getType();
        ApiResponseHandler responseHandler = new ApiResponseHandler(
                this, type);
        responseHandler.setListener(this);
        responseHandler.setExtraCode(100);
        MultipartJsonRequest request = new MultipartJsonRequest(Request.Method.GET,
                "https://www.petcommunity.example/app/rest/message/getMsgListByUser", responseHandler, responseHandler,
                params);
        MaoMaoApplication.addToRequestQueue(request);
    }

    /**
     * Single entry point for every reply from this screen. It runs the base handling, then
     * switches on the extra code each request set on its handler.
     */
    @Override
    public void onRequestComplete(boolean succeed, Object result, ResponseInfo responseInfo) {
        super.onRequestComplete(succeed, result, responseInfo);
        // The spinner is stopped for every reply, not only for list loads. Case 125 turns it back
        // on when it starts the first load.
        swipeRefresh.setRefreshing(false);

        switch (responseInfo.getExtraCode()) {
            case 100:
                if (succeed) {
                    // A successful reply that is not a List leaves the list unchanged, yet the
                    // footer is still finished as a success.
                    if (result instanceof List) {
                        List loadedMessages = (List) result;
                        // A refresh replaces the list, a further page is appended to it.
                        if (!loadingMore) {
                            // A full refresh clears and notifies before adding, so rows from an
                            // earlier load are not kept.
                            messages.clear();
                            recyclerView.getOuterAdapter().notifyDataSetChanged();
                        }
                        if (loadedMessages.size() > 0) {
                            messages.addAll((List<MessageVO>) loadedMessages);
                            recyclerView.getOuterAdapter().notifyDataSetChanged();
                        }
                        // merge用户messageCount
                        boolean authed = MaoMaoApplication.getInstance().isLoggedIn();
                        UserVO loggedInUser = MaoMaoApplication.getInstance().getCurrentUser();
                        if (authed && loggedInUser != null) {
                            // On the user's own profile, a page shorter than 20 means everything
                            // is loaded. For example, pages of 20, 20 and 7 give 47 posts, so the
                            // stored count becomes 47. With exactly 40 posts, the third page is
                            // empty, 0 is less than 20, and the count becomes 40.
                            if (user.getId().equals(loggedInUser.getId()) && loadedMessages.size() < 20) {
                                // Once a reply shorter than a full page shows the whole list is
                                // loaded, the logged-in user's post count is the number loaded.
                                loggedInUser.setMessageCount(messages.size());
                                MaoMaoApplication.getInstance().saveCurrentUser();
                            }
                        }
                    }
                    // Signals the footer that loading ended, with true on success and false on
                    // failure.
                    recyclerView.finishLoadingMore(true);
                } else {
                    recyclerView.finishLoadingMore(false);
                }
                loadingMore = false;
                break;
            case 115:
                // 删除成功后使数据集移除删除项
                if (succeed) {
                    // The removed index is the one stored when the delete was chosen. The wrapped
                    // adapter is notified because position is a data index, not a row that counts
                    // the header.
                    messages.remove(position);
                    recyclerView.getWrappedAdapter().notifyItemRemoved(position);

                    // merge用户messageCount
                    boolean authed = MaoMaoApplication.getInstance().isLoggedIn();
                    UserVO loggedInUser = MaoMaoApplication.getInstance().getCurrentUser();
                    if (authed && loggedInUser != null) {
                        if (user.getId().equals(loggedInUser.getId())) {
                            // Deleting one of the current user's own posts lowers that user's
                            // stored post count by one.
                            loggedInUser.setMessageCount(loggedInUser.getMessageCount() - 1);
                            MaoMaoApplication.getInstance().saveCurrentUser();
                        }
                    }
                }
                break;
            case 210:
                // 收藏操作成功后,将该条帖文的isCollected状态切换一下
                if (succeed) {
                    // Collect toggles the local state of the post at position from its current
                    // value. The count moves by one in the same direction, e.g. 5 collected
                    // becomes 4 when un-collecting.
                    MessageVO msg = messages.get(position);
                    if ("true".equals(msg.getCollected())) {
                        msg.setCollected("false");
                        msg.setCollectCount(msg.getCollectCount() - 1);
                    } else {
                        msg.setCollected("true");
                        msg.setCollectCount(msg.getCollectCount() + 1);
                    }
                }
                break;
            case 125:
                if (succeed) {
                    if (result instanceof UserVO) {
                        // The nickname lookup succeeded. The user is kept, the card is filled, and
                        // the first page load starts with the spinner shown.
                        user = (UserVO) result;
                        bindUserInfo(user);
                        swipeRefresh.setRefreshing(true);
                        onRefresh();
                    }
                }
                break;
            case 220:
                // The follow state flips. The current user's follow count moves by one to match
                // and is saved, and the button stored by onClick shows the new state.
                if (succeed && user != null) {
                    if ("true".equals(user.getIsFollowed())) {
                        user.setIsFollowed("false");
                        MaoMaoApplication.getInstance().getCurrentUser().setFollowCount(
                                MaoMaoApplication.getInstance().getCurrentUser().getFollowCount() - 1);
                        followButton.setSelected(false);
                    } else {
                        user.setIsFollowed("true");
                        MaoMaoApplication.getInstance().getCurrentUser().setFollowCount(
                                MaoMaoApplication.getInstance().getCurrentUser().getFollowCount() + 1);
                        followButton.setSelected(true);
                    }
                    MaoMaoApplication.getInstance().saveCurrentUser();
                }
                break;
            case 215:
                // At the click the like view was already flipped. On success the flags and count
                // are updated and the count text redrawn. On failure the view is flipped back.
                if (succeed) {
                    MessageVO msg = messages.get(position);
                    if ("true".equals(msg.getLiked())) {
                        msg.setLiked("false");
                        msg.setLikeCount(msg.getLikeCount() - 1);
                    } else {
                        msg.setLiked("true");
                        msg.setLikeCount(msg.getLikeCount() + 1);
                    }
                    likeView.setText(String.valueOf(msg.getLikeCount()));
                } else {
                    likeView.setActivated(!likeView.isActivated());
                }
                break;
        }// end switch
    }

    /**
     * Returning true without inflating anything leaves the action bar with no menu items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 不显示ActionBar上的menu
        return true;
    }

    @Override
    protected void onDestroy() {
        // Scroll listeners are removed before the base teardown, so none of them runs on a
        // finished screen.
        recyclerView.clearOnScrollListeners();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The up arrow closes this screen.
            case android.R.id.home:
                this.finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * 处理CardView内的点击事件
     */
    @Override
    public void onClick(View v) {
        // Handles clicks inside the header card: the follow button and the posts, follows, fans
        // and pets counters.
        Intent intent;
        switch (v.getId()) {
            case R.id.btn_follow:
                // 未登录时提示登录；否则将被关注用户的id发送到服务，执行关注或取消关注操作

                if (MaoMaoApplication.getInstance().isLoggedIn()) {
                    if (!AppUtils.isNetworkAvailable(this)) {
                        Toast.makeText(this, getString(R.string.toast_no_network_connection),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Kept so the 220 reply can update this button's selected state.
                    followButton = (ImageButton) v; // 记录下来，以便请求完成后更新按钮状态

                    // Without a loaded user there is no one to follow, so the button is hidden.
                    if (user == null) {
                        followButton.setVisibility(View.GONE);
                        return;
                    }

                    Map<String, String> params = new HashMap<>();
                    params.put("followId", user.getId());
                    // Asks for the opposite of the current state: "false" when already following,
                    // otherwise "true".
                    params.put("isFollow", "true".equals(user.getIsFollowed()) ?
                            "false" : "true");
                    ApiResponseHandler responseHandler = new ApiResponseHandler(this,
                            -1, R.string.toast_operation_failed);
                    responseHandler.setListener(this);
                    responseHandler.setExtraCode(220);
                    MultipartJsonRequest request = new MultipartJsonRequest(
                            Request.Method.POST,
                            "https://www.petcommunity.example/app/rest/user/follow",
                            responseHandler, responseHandler, params);
                    MaoMaoApplication.addToRequestQueue(request);
                } else {
                    Toast.makeText(this, getString(R.string.toast_need_login_to_continue),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.txtview_user_info_posts:
                // Posts are already listed on this screen, so only a hint is shown.
                Toast.makeText(this, R.string.toast_already_in_user_detail, Toast.LENGTH_SHORT)
                        .show();
                break;
            case R.id.txtview_user_info_follows: // 关注*
            case R.id.txtview_user_info_fans: // 粉丝*
                intent = new Intent(this, UserListActivity.class);
                intent.putExtra("com.welneto.maomao.extra_user_list_type",
                        v.getId() == R.id.txtview_user_info_follows ? 120 : 121);
                intent.putExtra("com.welneto.maomao.extra_uservo", user);
                startActivity(intent);
                break;
            case R.id.txtview_user_info_pets: // 拥有宠*
                intent = new Intent(this, PetInfoActivity.class);
                intent.putExtra("com.welneto.maomao.extra_uservo", user);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * 处理item长按事件,添加系统菜单
     */
    @Override
    public boolean onItemLongClick(View v, RecyclerView.ViewHolder holder) {
        // 当登录用户是本帖的作者或管理员时，显示上下文菜单
        position = recyclerView.getDataPosition(holder);
        // Position is stored before any check, so the contextual delete uses this post. Only a
        // logged-in poster or an admin gets the action mode.
        MessageVO msg = messages.get(position);
        if (msg != null) {
            boolean authed = MaoMaoApplication.getInstance().isLoggedIn();
            if (authed) {
                UserVO poster = msg.getPoster();
                if ((poster != null && AppUtils.isSameUser(poster, MaoMaoApplication.getInstance().getCurrentUser()))
                        || AppUtils.isAdmin()) {
                    // Start the CAB using the ActionMode.Callback defined above
                    startActionMode(actionModeCallback);
                    return true;
                } else {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * 删除指定item
     */
    private void deleteMessage() {
        // Sends a delete for the post at position. The reply with code 115 removes it from the
        // list and lowers the user's count when it is their own.
        Map<String, String> params = new HashMap<>();
        params.put("msgId", messages.get(position).getId());
        ApiResponseHandler responseHandler = new ApiResponseHandler(this,
                R.string.toast_del_successful, R.string.toast_del_failed);
        responseHandler.setListener(this);
        responseHandler.setExtraCode(115);
        MultipartJsonRequest request =
                new MultipartJsonRequest(Request.Method.POST,
                        "https://www.petcommunity.example/app/rest/message/delete",
                        responseHandler, responseHandler, params);
        MaoMaoApplication.addToRequestQueue(request);
    }

    /**
     * 当下拉至最底部时触发,用户请求下一页数据
     */
    @Override
    public void onLoadingMore() {
        // The cursor moves to the posted date of the last loaded post, so the next request
        // continues from there. With an empty list the previous cursor is kept.
        if (messages.size() > 0) {
            startDate = messages.get(messages.size() - 1).getPostedDate();
        }
        // Set before onRefresh, so it keeps the cursor and the reply is appended instead of
        // replacing the list.
        loadingMore = true;
        onRefresh();
    }

    /**
     * 附加的CardView中控件的监听器,参见{@link com.welneto.maomao.adapter
     * .MessageListAdapter.ItemChildClickListener
     * }.
     */
    @Override
    public void onItemChildClick(View v, RecyclerView.ViewHolder holder) {
        Intent intent;
        // Records which post and which like view later replies and results refer to.
        position = recyclerView.getDataPosition(holder);
        // The holder must implement LikeCountProvider, or this cast throws.
        likeView = ((MessageListAdapter.LikeCountProvider) holder).getLikeCountView();
        MessageVO msg = messages.get(position);
        switch (v.getId()) {
            case R.id.message_item_container:
                intent = new Intent(this, MsgDetailActivity.class);
                intent.putExtra("com.welneto.maomao.extra_messagevo", msg);
                // Request 17 is handled by onActivityResult, which applies deletion, collect and
                // like changes from the detail screen.
                startActivityForResult(intent, 17);
                break;
            case R.id.imgview_msg_extra_action:
                PopupMenu popup = new PopupMenu(this, v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.popup_msg_extra_action, popup.getMenu());
                // For an already collected post, the same item is retitled so it reads as cancel.
                if ("true".equals(msg.getCollected())) {
                    popup.getMenu().findItem(R.id.action_collect).setTitle(R.string.title_action_cancel_collect);
                }
                // The empty branch keeps the delete item for the poster or an admin. Everyone else
                // has it removed.
                if (AppUtils.isSameUser(msg.getPoster(), MaoMaoApplication.getInstance().getCurrentUser())
                        || AppUtils.isAdmin()) {
                } else {
                    popup.getMenu().removeItem(R.id.action_delete);
                }
                popup.setOnMenuItemClickListener(this);
                popup.show();
                break;
            case R.id.fwd_message:
                // A forward whose original is gone has fwMsgId set but fwMsgVO null, so only a
                // toast is shown.
                if (msg.getFwMsgId() != null && msg.getFwMsgVO() == null) {
                    Toast.makeText(this, R.string.toast_view_del_fwd_msg, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    intent = new Intent(this, MsgDetailActivity.class);
                    intent.putExtra("com.welneto.maomao.extra_messagevo", msg.getFwMsgVO());
                    startActivity(intent);
                }
                break;
            case R.id.frame_layout_comment:
                // With comments, the detail screen opens scrolled to them. With none, a logged-in
                // user goes straight to composing a reply (type 102).
                if (msg.getCommentCount() > 0) {
                    intent = new Intent(this, MsgDetailActivity.class);
                    intent.putExtra("com.welneto.maomao.extra_messagevo", msg);
                    intent.putExtra("com.welneto.maomao.extra_scroll_to_list_pos", true);
                    startActivityForResult(intent, 17);
                } else {
                    if (MaoMaoApplication.getInstance().isLoggedIn()
                            && MaoMaoApplication.getInstance().getCurrentUser() != null) {
                        intent = new Intent(this, NewMsgActivity.class);
                        intent.putExtra("com.welneto.maomao.extra_messagevo", msg);
                        intent.putExtra("com.welneto.maomao.extra_new_msg_type", 102);
                        startActivityForResult(intent, 17);
                    } else {
                        AppUtils.showNeedLoginDialog(this);
                    }
                }
                break;
            case R.id.frame_layout_forward:
                if (MaoMaoApplication.getInstance().isLoggedIn()
                        && MaoMaoApplication.getInstance().getCurrentUser() != null) {
                    if (msg.getFwMsgId() != null && msg.getFwMsgVO() == null) {
                        Toast.makeText(this, R.string.toast_fwd_del_msg, Toast.LENGTH_SHORT).show();
                    } else {
                        intent = new Intent(this, NewMsgActivity.class);
                        intent.putExtra("com.welneto.maomao.extra_messagevo", msg);
                        // Type 101 opens the composer as a forward of this post. No result is
                        // requested.
                        intent.putExtra("com.welneto.maomao.extra_new_msg_type", 101);
                        startActivity(intent);
                    }
                } else {
                    AppUtils.showNeedLoginDialog(this);
                }
                break;
            case R.id.frame_layout_like:
                if (MaoMaoApplication.getInstance().isLoggedIn()
                        && MaoMaoApplication.getInstance().getCurrentUser() != null) {
                    if (!AppUtils.isNetworkAvailable(this)) {
                        Toast.makeText(this, getString(R.string.toast_no_network_connection),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Flipped before the request so the tap shows at once. The 215 reply confirms
                    // it or flips it back.
                    likeView.setActivated(!likeView.isActivated());
                    Map<String, String> params = new HashMap<>();
                    params.put("msgId", msg.getId()); // 当前消息id
                    // Requests the opposite of the current liked state.
                    params.put("isLike", "true".equals(msg.getLiked()) ? "false" : "true");
                    ApiResponseHandler responseHandler = new ApiResponseHandler(this);
                    responseHandler.setListener(this);
                    responseHandler.setExtraCode(215);
                    MultipartJsonRequest request =
                            new MultipartJsonRequest(Request.Method.POST,
                                    "https://www.petcommunity.example/app/rest/message/like",
                                    responseHandler, responseHandler, params);
                    MaoMaoApplication.addToRequestQueue(request);
                } else {
                    AppUtils.showNeedLoginDialog(this);
                }
                break;
        }
    }

    /**
     * {@link #onItemChildClick}处理需要回传请求结果的请求
     * Process activityResult
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The detail screen reports changes as "true" or "false" string extras. A missing extra
        // means no change, so neither branch runs for it.
        if (resultCode == RESULT_OK) {
            String deleted = null, collected = null, liked = null;
            switch (requestCode) {
                case 17:
                    if (data != null) {
                        deleted = data.getStringExtra("com.welneto.maomao.extra_msg_deleted");
                        collected = data.getStringExtra("com.welneto.maomao.extra_msg_collected");
                        liked = data.getStringExtra("com.welneto.maomao.extra_msg_liked");
                    }

                    if ("true".equals(deleted)) {
                        // A post deleted in the detail screen is removed here at the stored index.
                        messages.remove(position);
                        recyclerView.getWrappedAdapter().notifyItemRemoved(position);
                    } else {
                        MessageVO msg = messages.get(position);
                        // A collect change from the detail screen moves the count by one, just as
                        // case 210 does.
                        if ("true".equals(collected)) {
                            msg.setCollected("true");
                            msg.setCollectCount(msg.getCollectCount() + 1);
                        } else if ("false".equals(collected)) {
                            msg.setCollected("false");
                            msg.setCollectCount(msg.getCollectCount() - 1);
                        }
                        // A like change updates the post and also the stored like view, so the row
                        // shows the new count and state.
                        if ("true".equals(liked)) {
                            msg.setLiked("true");
                            msg.setLikeCount(msg.getLikeCount() + 1);
                            likeView.setText(String.valueOf(msg.getLikeCount()));
                            likeView.setActivated(true);
                        } else if ("false".equals(liked)) {
                            msg.setLiked("false");
                            msg.setLikeCount(msg.getLikeCount() - 1);
                            likeView.setText(String.valueOf(msg.getLikeCount()));
                            likeView.setActivated(false);
                        }
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 注册上下文菜单项回调
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Handles the popup opened from the extra-action icon, acting on the post at position.
        MessageVO msg = messages.get(position);
        switch (item.getItemId()) {
            case R.id.action_delete:
                // The permission check is repeated before sending the delete. Either way the click
                // counts as handled.
                if (AppUtils.isSameUser(msg.getPoster(), MaoMaoApplication.getInstance().getCurrentUser())
                        || AppUtils.isAdmin()) {
                    Map<String, String> params = new HashMap<>();
                    params.put("msgId", msg.getId());
                    ApiResponseHandler responseHandler = new ApiResponseHandler(this,
                            R.string.toast_del_successful, R.string.toast_del_failed);
                    responseHandler.setListener(this);
                    responseHandler.setExtraCode(115);
                    MultipartJsonRequest request =
                            new MultipartJsonRequest(Request.Method.POST,
                                    "https://www.petcommunity.example/app/rest/message/delete",
                                    responseHandler, responseHandler, params);
                    MaoMaoApplication.addToRequestQueue(request);
                }
                return true;
            case R.id.action_share:
                // Sharing is left to AppUtils.shareMessage, with no request or reply code.
                AppUtils.shareMessage(this, msg);
                return true;
            case R.id.action_collect:
                if (MaoMaoApplication.getInstance().isLoggedIn()
                        && MaoMaoApplication.getInstance().getCurrentUser() != null) {
                    if (!AppUtils.isNetworkAvailable(this)) {
                        Toast.makeText(this, getString(R.string.toast_no_network_connection),
                                Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    Map<String, String> params = new HashMap<>();
                    params.put("msgId", msg.getId());
                    ApiResponseHandler responseHandler = null;
                    // The request and toasts depend on the current state: un-collecting when
                    // already collected, collecting otherwise.
                    if ("true".equals(msg.getCollected())) {
                        params.put("isCollect", "false");
                        responseHandler = new ApiResponseHandler(this,
                                R.string.toast_cancel_collect_successful,
                                R.string.toast_cancel_collect_failed);

                    } else {
                        params.put("isCollect", "true");
                        responseHandler = new ApiResponseHandler(this,
                                R.string.toast_collect_successful,
                                R.string.toast_collect_failed);
                    }
                    responseHandler.setListener(this);
                    // The reply with code 210 toggles the collected flag and count of the post at
                    // position.
                    responseHandler.setExtraCode(210);
                    MultipartJsonRequest request =
                            new MultipartJsonRequest(Request.Method.POST,
                                    "https://www.petcommunity.example/app/rest/message/collect",
                                    responseHandler, responseHandler, params);
                    MaoMaoApplication.addToRequestQueue(request);
                } else {
                    AppUtils.showNeedLoginDialog(this);
                }
                return true;
            // Returning false leaves unknown items to the system.
            default:
                // 将事件交由系统处理
                return false;
        }
    }
}
