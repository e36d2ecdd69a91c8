/*
 * Shows the logged-in user's list of message-user relations, fetched from the server 20 at a time,
 * with pull-to-refresh and load-more paging. Pull-to-refresh and the first load request page 0 and
 * replace the list; load-more requests pageIndex + 1 and appends. The reloadFromStart flag links
 * the three steps: onLoadingMore clears it before calling onRefresh, onRefresh reads it to pick
 * the page, and onRequestComplete uses it to choose replace or append, then sets it back to true,
 * as do the early returns in onRefresh. Tapping an avatar or name opens the user's detail; tapping
 * the forwarded message opens the message detail.
 */
package com.welneto.maomao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Request;
import com.welneto.maomao.MaoMaoApplication;
import com.welneto.maomao.R;
import com.welneto.maomao.adapter.MessageUserAdapter;
import com.welneto.maomao.common.net.ApiResponseHandler;
import com.welneto.maomao.common.net.MultipartJsonRequest;
import com.welneto.maomao.common.net.ResponseInfo;
import com.welneto.maomao.common.ui.BaseFragment;
import com.welneto.maomao.log.Logger;
import com.welneto.maomao.model.MessageUserRelnVO;
import com.welneto.maomao.model.MessageVO;
import com.welneto.maomao.model.UserVO;
import com.welneto.maomao.util.AppUtils;
import com.welneto.maomao.view.BPRecyclerView;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LikeMeFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener,
        MessageUserAdapter.OnMessageUserClickListener,
        BPRecyclerView.OnLoadingMoreListener {
    public static LikeMeFragment newInstance() {
        return new LikeMeFragment();
    }

    // UI component references
    private SwipeRefreshLayout swipeRefresh;
    private BPRecyclerView recyclerView;
    private View rootView;

    // Member variables
    private List<MessageUserRelnVO> likes = new ArrayList<>();
    /**
     * False only while a load-more request is outstanding; every response or aborted request
     * resets it to true.
     */
    private boolean reloadFromStart = true;
    /**
     * Index of the last page in the list; 0 after a full reload.
     */
    private int pageIndex = 0;

    // Private methods
    private void openUserDetail(UserVO selectedUser) {
        Intent intent = new Intent(activity, UserDetailActivity.class);
        intent.putExtra("com.welneto.maomao.extra_uservo", selectedUser);
        startActivity(intent);
    }

    // Implements BPRecyclerView.OnLoadingMoreListener
    @Override
    public void onLoadingMore() {
        // Must be cleared before onRefresh reads it to choose the page index.
        reloadFromStart = false;
        onRefresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_cmt_user_list, container, false);

            swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
            swipeRefresh.setColorSchemeResources(
                    R.color.swipe_refresh_color_1,
                    R.color.swipe_refresh_color_2,
                    R.color.swipe_refresh_color_3
            );
            swipeRefresh.setOnRefreshListener(this);

            recyclerView = (BPRecyclerView) rootView.findViewById(R.id.recyclerview);
            MessageUserAdapter adapter = new MessageUserAdapter(activity, likes);
            adapter.setOnMessageUserClickListener(this);
            recyclerView.setAdapter(adapter);
            recyclerView.setOnLoadingMoreListener(this);

            LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
            recyclerView.setLayoutManager(layoutManager);

            recyclerView.setItemAnimator(new DefaultItemAnimator());
            // Posted so the spinner and the first load start once the view is attached, loading
            // page 0 when the screen is created.
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                    onRefresh();
                }
            });
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // Implements MessageUserAdapter.OnMessageUserClickListener
    @Override
    public void onItemChildClick(View v, RecyclerView.ViewHolder holder) {
        // The recycler view maps the holder to its index in likes, which the cases below use.
        int pos = recyclerView.getDataPosition(holder);
        switch(v.getId()) {
            case R.id.imgview_user_avatar:
            case R.id.txtview_poster_name:
                openUserDetail(likes.get(pos).getUser());
                break;
            case R.id.fwd_message:
                MessageUserRelnVO relnVO = likes.get(recyclerView.getDataPosition(holder));
                MessageVO messageVO = relnVO.getMessage();
                // A toast appears only when the item has a message id but no message; otherwise
                // the detail screen opens with whatever message the item holds.
                if (relnVO.getMsgId() != null) {
                    if (messageVO == null) {
                        Toast.makeText(activity, R.string.toast_view_del_fwd_msg, Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
                Intent intent = new Intent(activity, MsgDetailActivity.class);
                intent.putExtra("com.welneto.maomao.extra_messagevo", messageVO);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onRequestComplete(boolean success, Object response, ResponseInfo info) {
        super.onRequestComplete(success, response, info);
        // Stops the pull spinner for every response, successful or not.
        swipeRefresh.setRefreshing(false);

        // Extra code 100 marks the list request set up in onRefresh; any other code only resets
        // the flag below.
        int extraCode = info.getExtraCode();
        switch (extraCode) {
            case 100:
                if (success) {
                    if (response instanceof List<?>) {
                        List<MessageUserRelnVO> responseList = (List<MessageUserRelnVO>) response;
                        // An empty load-more page changes nothing and keeps pageIndex, so the next
                        // load-more asks for the same index again; an empty reload still clears
                        // the list. Example: pageIndex 1 and a load-more returning 20 items gives
                        // pageIndex 2.
                        if (responseList.size() > 0 || reloadFromStart) {
                            if (reloadFromStart) {
                                likes.clear();
                                likes.addAll(0, responseList);
                                pageIndex = 0;
                            } else {
                                likes.addAll(responseList);
                                pageIndex++;
                            }
                            recyclerView.getOuterAdapter().notifyDataSetChanged();
                        }
                    }
                    // Reports load-more as finished whenever the request succeeded, even if the
                    // response was not a list.
                    recyclerView.finishLoadingMore(true);
                } else {
                    recyclerView.finishLoadingMore(false);
                }
                break;
        }

        // Reset so the next pull-to-refresh starts from page 0 whatever this response was.
        reloadFromStart = true;
    }

    // Implements SwipeRefreshLayout.OnRefreshListener
    @Override
    public void onRefresh() {
        if (AppUtils.isDebug() && AppUtils.getLogLevel() >= 13) {
            Logger.debug(tag, "refreshing");
        }
        // Each early return resets the spinner, load-more state and flag just as a response would,
        // so a failed load-more does not turn the next refresh into an append.
        if (!AppUtils.isNetworkAvailable(activity)) {
            swipeRefresh.setRefreshing(false);
            recyclerView.finishLoadingMore(false);
            reloadFromStart = true;
            Toast.makeText(activity, getString(R.string.toast_no_network_connection), Toast.LENGTH_SHORT).show();
            return;
        }
        MaoMaoApplication maomao = MaoMaoApplication.getInstance();
        UserVO loginUserVO = maomao.getCurrentUser();
        boolean loggedIn = maomao.isLoggedIn();
        if (!loggedIn || loginUserVO == null) {
            swipeRefresh.setRefreshing(false);
            recyclerView.finishLoadingMore(false);
            reloadFromStart = true;
            AppUtils.showNeedLoginDialog(activity);
            return;
        }

        Map<String, String> textMap = new HashMap<>();
        textMap.put("userId", loginUserVO.getId());
        // the page index moves only when its page arrives
        if (reloadFromStart) {
            textMap.put("index", "0");
        } else {
            // Example: after a reload pageIndex is 0, so load-more asks for index 1; once that
            // page arrives pageIndex becomes 1 and the next request asks for 2.
            textMap.put("index", String.valueOf(pageIndex + 1));
        }
        Type contentType = new TypeToken<List<MessageUserRelnVO>>(){}.getType();
        textMap.put("count", "20");
        ApiResponseHandler listHandler = new ApiResponseHandler(activity, contentType);
        listHandler.setListener(this);
        MultipartJsonRequest request = new MultipartJsonRequest(
                        Request.Method.POST,
                        "https://www.service.example/app/rest/user/getLikeMeList",
                        listHandler, listHandler, textMap);
        // Set before the request is queued so the response carries code 100 back to
        // onRequestComplete.
        listHandler.setExtraCode(100);
        MaoMaoApplication.addToRequestQueue(request);
    }
}
