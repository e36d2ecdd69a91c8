/*
 * Shows a paged list of users that a given user follows, or that follow that user, and lets the
 * viewer follow or unfollow each one. onRefresh sends one GET request per page of 20. It uses
 * isRefresh and pageIndex to choose between reloading from page 0 and fetching the next page, and
 * onLoadingMore clears isRefresh before calling it. Replies come back through onRequestComplete,
 * which tells list loads (extra code 100) from follow toggles (220) and then sets isRefresh back
 * to true. A follow toggle keeps the clicked position and button in fields so the reply can update
 * that row and the current user's follow count.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.volley.Request;
import com.welneto.maomao.MaoMaoApplication;
import com.welneto.maomao.R;
import com.welneto.maomao.adapter.UserListAdapter;
import com.welneto.maomao.common.net.ApiResponseHandler;
import com.welneto.maomao.common.net.MultipartJsonRequest;
import com.welneto.maomao.common.net.ResponseInfo;
import com.welneto.maomao.common.ui.BaseAppCompatActivity;
import com.welneto.maomao.model.UserVO;
import com.welneto.maomao.util.AppUtils;
import com.welneto.maomao.log.Logger;
import com.welneto.maomao.view.BPRecyclerView;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserListActivity extends BaseAppCompatActivity
        implements SwipeRefreshLayout.OnRefreshListener, UserListAdapter.OnItemChildClickListener,
        BPRecyclerView.OnLoadingMoreListener {

    private SwipeRefreshLayout mRefreshLayout;
    private BPRecyclerView recyclerView;

    /**
     * Backing list shared with the adapter. Replies change it in place and then notify the outer
     * adapter, so replacing the object would detach it from the adapter.
     */
    private List<UserVO> users = new ArrayList<>();
    /**
     * 120 loads the follow list and any other value loads the fan list. 121 also marks which
     * stored count is updated.
     */
    private int listType;
    /**
     * User whose list is shown: the one passed in the intent, or else the current app user. If it
     * stays null, nothing is loaded.
     */
    private UserVO user;
    /**
     * Button of the row whose follow request is in flight. It is set in onItemChildClick and its
     * selected state is flipped when the reply arrives.
     */
    private ImageButton followButton;

    /**
     * When true, the next onRefresh reloads page 0. onLoadingMore sets it to false for one request
     * and onRequestComplete resets it.
     */
    private boolean isRefresh = true;
    /**
     * Last page index requested. A load-more increments it before sending, and a failed load-more
     * decrements it back.
     */
    private int pageIndex = 0;
    /**
     * Data position of the row last clicked, read again by the follow reply to find the user to
     * toggle.
     */
    private int clickedPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        mRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_color_1, R.color.swipe_refresh_color_2,
                R.color.swipe_refresh_color_3);
        mRefreshLayout.setOnRefreshListener(this);

        // A missing extra defaults to 120, the follow list.
        listType = getIntent().getIntExtra("com.welneto.maomao.extra_user_list_type", 120);
        user = (UserVO) getIntent().getSerializableExtra("com.welneto.maomao.extra_uservo");
        if (user == null) {
            user = MaoMaoApplication.getInstance().getCurrentUser();
        }

        recyclerView = (BPRecyclerView) findViewById(R.id.recyclerview);
        UserListAdapter listAdapter = new UserListAdapter(UserListActivity.this, users, user);
        listAdapter.setOnItemChildClickListener(this);
        recyclerView.setAdapter(listAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setOnLoadingMoreListener(this);

        // With no user known at all, nothing is requested and the list stays empty.
        if (user != null) {
            MaoMaoApplication app = MaoMaoApplication.getInstance();
            if(app.isLoggedIn()) {
                AppUtils.rebuildSession();
            }

            // Start loading immediately
            mRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    // Runs once the view is posted to. onRefresh then sees isRefresh still true
                    // and loads page 0.
                    mRefreshLayout.setRefreshing(true);
                    onRefresh();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onDestroy() {
        recyclerView.clearOnScrollListeners();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow simply closes this screen.
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onRefresh() {
        // Debug logging happens only at log level 13 or higher.
        if (AppUtils.isDebug() && AppUtils.getLogLevel() >= 13) {
            Logger.debug(tag, "refreshing");
        }

        // Offline: stop the pull spinner, end the pending load-more as unsuccessful, and reset
        // isRefresh so the next attempt starts from page 0.
        if (!AppUtils.isNetworkAvailable(this)) {
            mRefreshLayout.setRefreshing(false);
            Toast.makeText(this, getString(R.string.toast_no_network_connection), Toast.LENGTH_SHORT).show();
            recyclerView.finishLoadingMore(false);
            isRefresh = true;
            return;
        }

        // With no user, only the spinner is stopped and isRefresh is left as it is.
        if (user == null) {
            mRefreshLayout.setRefreshing(false);
            return;
        }

        Type resultType = new TypeToken<List<UserVO>>() {}.getType();
        // The handler parses the reply as a list of UserVO and tags it with extra code 100, so
        // onRequestComplete can tell it apart from follow replies.
        ApiResponseHandler responseHandler = new ApiResponseHandler(this, resultType);
        responseHandler.setListener(this);
        responseHandler.setExtraCode(100);

        Map<String, String> params = new HashMap<>();
        params.put("userId", user.getId());

        // Example: after two load-mores pageIndex is 2. Another load-more sends index 3, while a
        // refresh sends 0 and sets pageIndex back to 0.
        if(isRefresh) {
            params.put("index", "0");
            pageIndex = 0;
        }
        else {
            pageIndex += 1;
            params.put("index", String.valueOf(pageIndex));
        }

        params.put("count", "20");
        String url;
        // Type 120 asks for the users this user follows. Every other value, including 121, asks
        // for the users who follow them.
        switch (listType) {
            case 120:
                url = "https://www.petservice.example/app/rest/user/getUserFollowById";
                break;
            default:
                url = "https://www.petservice.example/app/rest/user/getUserFansById";
                break;
        }

        MultipartJsonRequest usersRequest = new MultipartJsonRequest(
                Request.Method.GET, url,
                responseHandler, responseHandler, params);

        // The handler's listener is this activity, so the reply arrives in onRequestComplete.
        MaoMaoApplication.addToRequestQueue(usersRequest);
    }

    @Override
    public void onLoadingMore() {
        isRefresh = false;
        onRefresh();
    }

    @Override
    public void onRequestComplete(boolean isOk, Object result, ResponseInfo responseInfo) {
        super.onRequestComplete(isOk, result, responseInfo);
        // Any reply, including a follow reply and a failed one, stops the pull spinner.
        mRefreshLayout.setRefreshing(false);

        int requestCode = responseInfo.getExtraCode();
        if (isOk) {
            switch (requestCode) {
                case 100:
                    if (result instanceof List) {
                        List<UserVO> resultList = (List<UserVO>) result;
                        // An empty page on a load-more changes nothing, while an empty refresh
                        // still clears the list.
                        if (resultList.size() > 0 || isRefresh) {
                            // A refresh replaces every row, so the whole data set is redrawn.
                            if (isRefresh) {
                                users.clear();
                                users.addAll(0, resultList);

                                recyclerView.getOuterAdapter().notifyDataSetChanged();
                            } else {
                                // Example: 20 users are shown and a page of 15 arrives. The list
                                // grows to 35, and rows 20 to 34 are announced as inserted.
                                users.addAll(resultList);
                                recyclerView.getOuterAdapter()
                                        .notifyItemRangeInserted(users.size() - resultList.size(),
                                                resultList.size());
                            }

                            MaoMaoApplication app = MaoMaoApplication.getInstance();
                            boolean isLoggedIn = app.isLoggedIn();
                            UserVO currentUser = app.getCurrentUser();
                            // Only a reply shorter than a full page shows my whole list is loaded
                            if (isLoggedIn && currentUser != null && currentUser.getId().equals(user.getId())
                                    && resultList.size() < 20) {
                                // The loaded total becomes the stored count: the follow count for
                                // 120, the fan count for 121, and nothing for other types. A page
                                // of exactly 20 leaves the counts alone until a shorter page
                                // arrives.
                                switch (listType) {
                                    case 120:
                                        currentUser.setFollowCount(users.size());
                                        break;
                                    case 121:
                                        currentUser.setFansCount(users.size());
                                        break;
                                }

                                app.saveCurrentUser();
                            }
                        }
                    }

                    // Tells the recycler view the load finished, even when the page was empty or
                    // not a list.
                    recyclerView.finishLoadingMore(true);
                    break;
                case 220:
                    // The row is found again by the position saved at click time, which relies on
                    // the list not having changed between the click and the reply.
                    UserVO clickedUser = users.get(clickedPosition);
                    if (clickedUser != null) {
                        MaoMaoApplication app = MaoMaoApplication.getInstance();
                        int count = app.getCurrentUser().getFollowCount();
                        // Flips the row's follow flag, moves the current user's follow count by
                        // one, and selects the button to match. Example: with a count of 10 and
                        // the row already followed, the flag becomes false, the count becomes 9
                        // and the button is unselected.
                        if("true".equals(clickedUser.getIsFollowed())) {
                            clickedUser.setIsFollowed("false");
                            app.getCurrentUser().setFollowCount(count - 1);
                            followButton.setSelected(false);
                        }
                        else {
                            clickedUser.setIsFollowed("true");
                            app.getCurrentUser().setFollowCount(count + 1);
                            followButton.setSelected(true);
                        }

                        app.saveCurrentUser();
                    }
                    break;
            }
        } else {
            switch (requestCode) {
                case 100:
                    // A failed load-more gives back the page index it used, so the next attempt
                    // asks for the same page again.
                    recyclerView.finishLoadingMore(false);
                    if (!isRefresh) {
                        pageIndex -= 1;
                    }
                    break;
            }
        }
        // Returns to refresh mode after every reply, so each load-more has to be started again by
        // onLoadingMore.
        isRefresh = true;
    }

    @Override
    public void onItemChildClick(View v, RecyclerView.ViewHolder holder) {
        final int viewId = v.getId();
        // getDataPosition maps the holder to its index in users. The index is stored so the follow
        // reply can use it.
        clickedPosition = recyclerView.getDataPosition(holder);
        final UserVO clickedUser = users.get(clickedPosition);
        switch (viewId) {
            case R.id.btn_follow: {  // 关注之人
                MaoMaoApplication app = MaoMaoApplication.getInstance();
                // Following needs a logged-in user with a loaded profile. Otherwise a toast is
                // shown and nothing is sent.
                if (!app.isLoggedIn() || app.getCurrentUser() == null) {
                    Toast.makeText(this, getString(R.string.toast_need_login_to_continue),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!AppUtils.isNetworkAvailable(this)) {
                    Toast.makeText(this, getString(R.string.toast_no_network_connection), Toast.LENGTH_SHORT).show();
                    break;
                }

                // Kept so the reply can change this button's selected state.
                this.followButton = (ImageButton)v;

                Map<String, String> params = new HashMap<>();
                params.put("followId", clickedUser.getId());
                // isFollow asks for the opposite of the row's current state: a followed user is
                // sent false and anyone else true.
                params.put("isFollow", "true".equals(clickedUser.getIsFollowed()) ? "false" : "true");

                // Tagged 220 so the reply is handled by the follow branch of onRequestComplete.
                ApiResponseHandler responseHandler = new ApiResponseHandler(this, -1, R.string.toast_operation_failed);
                responseHandler.setListener(this);
                responseHandler.setExtraCode(220);

                MultipartJsonRequest followRequest = new MultipartJsonRequest(
                        Request.Method.POST, "https://www.petservice.example/app/rest/user/follow",
                        responseHandler, responseHandler, params);
                MaoMaoApplication.addToRequestQueue(followRequest);
            }
                break;
            case R.id.txtview_user_info_posts: { // 帖子
                Intent intent = new Intent(this, UserDetailActivity.class);
                intent.putExtra("com.welneto.maomao.extra_uservo", clickedUser);
                startActivity(intent);
            }
                break;
            case R.id.txtview_user_info_pets: { // 宠物
                Intent intent = new Intent(this, PetInfoActivity.class);
                intent.putExtra("com.welneto.maomao.extra_uservo", clickedUser);
                startActivity(intent);
            }
                break;
            case R.id.txtview_user_info_follows: // 关注
            case R.id.txtview_user_info_fans: { // 粉丝
                // Opens another instance of this screen for the clicked user, with type 120 for
                // follows and 121 for fans.
                int extraUserListType = viewId == R.id.txtview_user_info_follows ? 120 : 121;
                Intent intent = new Intent(this, UserListActivity.class);
                intent.putExtra("com.welneto.maomao.extra_user_list_type", extraUserListType);
                intent.putExtra("com.welneto.maomao.extra_uservo", clickedUser);
                startActivity(intent);
            }
                break;
        }
    }
}
