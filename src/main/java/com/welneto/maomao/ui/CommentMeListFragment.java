/*
 * Shows comments that other users left on the current user's messages, with pull-to-refresh and
 * load-more paging over a BPRecyclerView. onRefresh builds a request for 20 items at a page index.
 * onLoadingMore clears reloadFromStart and then calls onRefresh. onRequestComplete replaces or
 * extends the comments list and then sets reloadFromStart back to true. Taps on an item open the
 * commenter's profile or the commented message, or, for logged-in users, a context menu whose
 * choices are handled in onContextItemSelected.
 */
package com.welneto.maomao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Request;
import com.welneto.maomao.MaoMaoApplication;
import com.welneto.maomao.R;
import com.welneto.maomao.adapter.MsgCommentAdapter;
import com.welneto.maomao.log.Logger;
import com.welneto.maomao.common.net.ApiResponseHandler;
import com.welneto.maomao.common.net.MultipartJsonRequest;
import com.welneto.maomao.common.net.ResponseInfo;
import com.welneto.maomao.common.ui.BaseFragment;
import com.welneto.maomao.model.MessageVO;
import com.welneto.maomao.model.MsgCommentVO;
import com.welneto.maomao.model.UserVO;
import com.welneto.maomao.util.AppUtils;
import com.welneto.maomao.view.BPRecyclerView;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentMeListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        MsgCommentAdapter.OnItemClickListener, BPRecyclerView.OnLoadingMoreListener {
    private View rootView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private BPRecyclerView recyclerView;
    /**
     * The data behind the adapter. It is only changed in onRequestComplete, followed by
     * notifyDataSetChanged.
     */
    private List<MsgCommentVO> comments = new ArrayList<MsgCommentVO>();
    /**
     * When true, the next request asks for index 0 and replaces the list. It is false only for the
     * single request started by onLoadingMore.
     */
    private boolean reloadFromStart = true;
    /**
     * Index of the last page loaded; a load-more asks for this value plus one.
     */
    private int pageIndex = 0;

    public static CommentMeListFragment newInstance() {
        return new CommentMeListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and reused, so recreating the view does not rebuild the adapter
        // or start another first load.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_cmt_user_list, container, false);
            swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
            swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_color_1, R.color.swipe_refresh_color_2, R.color.swipe_refresh_color_3);
            swipeRefreshLayout.setOnRefreshListener(this);

            recyclerView = (BPRecyclerView) rootView.findViewById(R.id.recyclerview);
            MsgCommentAdapter adapter = new MsgCommentAdapter(
                    activity,
                    comments);
            adapter.setOnItemClickListener(this);
            recyclerView.setAdapter(adapter);
            recyclerView.setOnLoadingMoreListener(this);

            LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());

            //This is the way to show SwipeRefreshLayout indicator when the activity is started.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                    // The first load runs with reloadFromStart still at its initial true, so it
                    // asks for index 0.
                    onRefresh();
                }
            });
        }
        return rootView;
    }

    @Override
    public void onLoadingMore() {
        // Clearing the flag makes onRefresh ask for the next page and makes onRequestComplete
        // append instead of replace.
        reloadFromStart = false;
        onRefresh();
    }

    @Override
    public void onItemClick(View v, RecyclerView.ViewHolder viewHolder) {
        // Converts the view holder into an index into comments, as returned by the list's
        // getDataPosition.
        int position = recyclerView.getDataPosition(viewHolder);
        MaoMaoApplication mma;
        switch (v.getId()) {
            case R.id.imgview_user_avatar:
            case R.id.txtview_poster_name: {
                MsgCommentVO commentVO = comments.get(position);
                openUserDetail(commentVO.getCommenter());
            }
                break;
            case R.id.fwd_message: {
                MsgCommentVO commentVO = comments.get(recyclerView.getDataPosition(viewHolder));
                String msgId = commentVO.getMsgId();
                MessageVO messageVO = commentVO.getMessage();
                // A comment whose msgId is set but whose message object is null gets a toast;
                // otherwise the message detail screen opens with that message.
                if (msgId != null && messageVO == null) {
                    Toast.makeText(activity, R.string.toast_view_del_fwd_msg, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(activity, MsgDetailActivity.class);
                    intent.putExtra("com.welneto.maomao.extra_messagevo", messageVO);
                    startActivity(intent);
                }
            }
                break;
            case R.id.comment_item:
                mma = MaoMaoApplication.getInstance();
                // The context menu is offered only to a logged-in user with a current user object;
                // other taps on the item do nothing.
                if (mma.isLoggedIn() && mma.getCurrentUser() != null) {
                    // register the list only while the item's context menu is opened
                    registerForContextMenu(recyclerView);
                    // Showing the menu for the child view calls onCreateContextMenu. The menu info
                    // it creates is later cast to ItemContextInfo in onContextItemSelected.
                    recyclerView.showContextMenuForChild(v);
                    unregisterForContextMenu(recyclerView);
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returns true for the two actions handled here and false for any other item. If the user
        // is no longer logged in, it returns true without acting.
        boolean selected = true;
        MaoMaoApplication mma = MaoMaoApplication.getInstance();
        if (mma.isLoggedIn() && mma.getCurrentUser() != null) {
            BPRecyclerView.ItemContextInfo itemContextInfo = (BPRecyclerView.ItemContextInfo) item.getMenuInfo();
            final int menuId = item.getItemId();
            final MsgCommentVO itemVO = comments.get(itemContextInfo.position);

            switch (menuId) {
                case R.id.action_reply_comment: {
                    Intent intent = new Intent(activity, NewMsgActivity.class);
                    intent.putExtra("com.welneto.maomao.extra_new_msg_type", 102);
                    // The composer receives both the commented message and the comment itself.
                    intent.putExtra("com.welneto.maomao.extra_messagevo", itemVO.getMessage());
                    intent.putExtra("com.welneto.maomao.extra_msg_commentvo", itemVO);
                    startActivity(intent);
                }
                break;
                case R.id.action_show_user_detail:
                    openUserDetail(itemVO.getCommenter());
                    break;
                default:
                    selected = false;
            }
        }
        return selected;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = activity.getMenuInflater();
        inflater.inflate(R.menu.context_menu_cmt_item_action, menu);
        //there is no delete item in ContextMenu for this fragment
        menu.removeItem(R.id.action_delete);
        menu.setHeaderTitle(R.string.context_menu_title);
    }

    @Override
    public void onRequestComplete(boolean success, Object result, ResponseInfo responseInfo) {
        super.onRequestComplete(success, result, responseInfo);

        // The refresh spinner is stopped for every response, whatever its code or outcome.
        swipeRefreshLayout.setRefreshing(false);
        int extraCode = responseInfo.getExtraCode();
        if (success) {
            switch (extraCode) {
                case 100:
                    if (result instanceof List<?>) {
                        List<MsgCommentVO> tempComments = (List<MsgCommentVO>) result;
                        // An empty page is ignored during load-more but accepted during a refresh.
                        // Example: with pageIndex 1, a load-more asks for index 2; 20 items are
                        // appended and pageIndex becomes 2, while 0 items change nothing. A
                        // refresh returning 0 items empties the list and sets pageIndex to 0.
                        if (tempComments.size() > 0 || reloadFromStart) {
                            if (reloadFromStart) {
                                comments.clear();
                                comments.addAll(0, tempComments);
                                pageIndex = 0;
                            } else {
                                comments.addAll(tempComments);
                                pageIndex++;
                            }
                            recyclerView.getOuterAdapter().notifyDataSetChanged();
                        }
                    }
                    // Load-more is ended as successful for any successful code-100 response, even
                    // when the result is not a list.
                    recyclerView.finishLoadingMore(true);
                    break;
                default:
                    break;
            }
        } else {
            switch (extraCode) {
                case 100:
                    recyclerView.finishLoadingMore(false);
                    break;
                default:
                    break;
            }
        }
        //reset refresh flag
        reloadFromStart = true;
    }

    @Override
    public void onRefresh() {
        if (AppUtils.isDebug() && (AppUtils.getLogLevel() >= 13)) {
            Logger.info(tag, "refreshing");
        }

        // Without a network or a logged-in user, both indicators are stopped and the flag is reset
        // here, because no response will arrive to reset it.
        if (!AppUtils.isNetworkAvailable(activity)) {
            swipeRefreshLayout.setRefreshing(false);
            recyclerView.finishLoadingMore(false);
            reloadFromStart = true;
            Toast.makeText(activity, getString(R.string.toast_no_network_connection), Toast.LENGTH_SHORT).show();
            return;
        }

        UserVO userVO = MaoMaoApplication.getInstance().getCurrentUser();
        if (!(MaoMaoApplication.getInstance().isLoggedIn() && userVO != null)) {
            swipeRefreshLayout.setRefreshing(false);
            recyclerView.finishLoadingMore(false);
            reloadFromStart = true;
            AppUtils.showNeedLoginDialog(activity);
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", userVO.getId());
        // the page index moves only when its page arrives
        if (reloadFromStart) {
            params.put("index", "0");
        } else {
            params.put("index", String.valueOf(pageIndex + 1));
        }
        // The type token keeps the generic element type, so the handler can turn the JSON array
        // into MsgCommentVO objects.
        Type listType = new TypeToken<List<MsgCommentVO>>() {
        }.getType();
        params.put("count", "20");
        ApiResponseHandler responseHandler = new ApiResponseHandler(activity, listType);
        responseHandler.setListener(this);
        MultipartJsonRequest jsonRequest = new MultipartJsonRequest(Request.Method.GET,
                "https://www.pets.example/app/rest/msgComment/getCommentMeList",
                responseHandler,
                responseHandler,
                params);
        // The code is set before the request is queued, so the response reports 100 and reaches
        // the list-handling branch.
        responseHandler.setExtraCode(100);
        MaoMaoApplication.addToRequestQueue(jsonRequest);
    }

    private void openUserDetail(UserVO userVO) {
        Intent intent = new Intent(activity, UserDetailActivity.class);
        intent.putExtra("com.welneto.maomao.extra_uservo", userVO);
        startActivity(intent);
    }
}
