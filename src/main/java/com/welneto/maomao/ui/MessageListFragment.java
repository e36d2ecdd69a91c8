/*
 * Shows a paged, pull-to-refresh list of messages fetched from a REST service, optionally filtered
 * by a category id from the fragment arguments, and handles opening, liking, collecting,
 * forwarding, commenting on, sharing, reporting and deleting each message. onCreateView builds the
 * list once and starts the first onRefresh. onRefresh and onLoadingMore share reloadFromTop and
 * startDate to choose between replacing the list and appending an older page. Item clicks record
 * clickedPosition and likeCountView, which the later callbacks read. Each request tags its handler
 * with a code (100 list, 215 like, 210 collect, 115 delete) that onRequestComplete switches on.
 */
package com.welneto.maomao.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.welneto.maomao.model.MessageVO;
import com.welneto.maomao.util.AppUtils;
import com.welneto.maomao.util.DateUtils;
import com.welneto.maomao.view.BPRecyclerView;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class MessageListFragment extends SwipeRefreshFragment implements PopupMenu.OnMenuItemClickListener, MessageListAdapter.ItemChildClickListener, BPRecyclerView.OnLoadingMoreListener {
    /**
     * True means the next onRefresh fetches from the current time and replaces the list; false
     * means it appends messages after startDate. Every list response resets it to true, and so
     * does the no-network path, so only onLoadingMore sets it false, right before it calls
     * onRefresh.
     */
    protected boolean reloadFromTop = true;
    /**
     * Paging cursor sent as the "startDate" parameter: either the current time formatted as
     * "yyyyMMdd HH:mm:ss.SSS", or the posted date of the last loaded message.
     */
    protected String startDate;
    private View rootView;
    /**
     * The adapter is given this same list instance, so every change here must be followed by a
     * notify call on the recycler view's outer adapter.
     */
    private List<MessageVO> messages = new ArrayList<MessageVO>();
    /**
     * Data position of the row whose child view was last clicked; onActivityResult,
     * onMenuItemClick and the 215, 210 and 115 responses all index messages with it.
     */
    private int clickedPosition;
    /**
     * Like counter view of the last clicked row; like results update its text and activated state
     * directly instead of rebinding the row.
     */
    private TextView likeCountView;
    private String typeId; // 分类消息标签
    protected BPRecyclerView recyclerView;
    protected SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Per-instance request code between 100 and 1099 inclusive, passed to startActivityForResult
     * so that onActivityResult handles only results from this fragment's own launches.
     */
    private final int requestCode = new Random().nextInt(1000) + 100;

    /**
     * Stores typeId under "key_typeid"; onCreate reads it back, and a null typeId means no
     * "typeId" parameter is sent with list requests.
     */
    public static MessageListFragment newInstance(String typeId) {
        MessageListFragment fragment = new MessageListFragment();
        Bundle args = new Bundle();
        args.putString("key_typeid", typeId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onLoadingMore() {
        if (messages.size() > 0) {
            startDate = messages.get(messages.size() - 1).getPostedDate();
            reloadFromTop = false;
        } else {
            reloadFromTop = true;
        }
        onRefresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view hierarchy is built only once per fragment instance; if the view is requested
        // again, the cached rootView with its adapter and data is returned and no second initial
        // load is started.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_message_list, container,
                    false);
            // 通过setColorSchemeResources方法设置下拉刷新进度条的颜色,圆圈颜色改变
            swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
            swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_color_1, R.color.swipe_refresh_color_2, R.color.swipe_refresh_color_3);
            // Pull-down calls onRefresh with whatever reloadFromTop holds at that moment, which is
            // normally true.
            swipeRefreshLayout.setOnRefreshListener(this);
            recyclerView = (BPRecyclerView) rootView.findViewById(R.id.recyclerview_msg);

            final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
            recyclerView.setLayoutManager(layoutManager);

            recyclerView.setItemAnimator(new DefaultItemAnimator());

            final MessageListAdapter adapter = new MessageListAdapter(activity, messages);
            adapter.setItemChildClickListener(this);
            recyclerView.setAdapter(adapter);

            // Reaching the end of the list calls onLoadingMore, which fetches the next older page.
            recyclerView.setOnLoadingMoreListener(this);

            // Posting defers showing the spinner and the first load until the runnable runs on the
            // view's message queue, after onCreateView has returned.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                    onRefresh();
                }
            });
        }
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == this.requestCode) {
                String msgDeleted = null;
                String msgCollected = null;
                String msgLiked = null;
                if (data != null) {
                    msgDeleted = data.getStringExtra("com.welneto.maomao.extra_msg_deleted");
                    msgCollected = data.getStringExtra("com.welneto.maomao.extra_msg_collected");
                    msgLiked = data.getStringExtra("com.welneto.maomao.extra_msg_liked");
                }
                if ("true".equals(msgDeleted)) {
                    messages.remove(clickedPosition);
                    recyclerView.getOuterAdapter().notifyItemRemoved(clickedPosition);
                } else {
                    // Collect changes update only the model here; unlike the like branch, no view
                    // or adapter call follows them.
                    MessageVO selectedMsg = messages.get(clickedPosition);
                    if ("true".equals(msgCollected) && !"true".equals(selectedMsg.getCollected())) {
                        selectedMsg.setCollected("true");
                        selectedMsg.setCollectCount(selectedMsg.getCollectCount() + 1);
                    } else if ("false".equals(msgCollected) && "true".equals(selectedMsg.getCollected())) {
                        selectedMsg.setCollected("false");
                        selectedMsg.setCollectCount(selectedMsg.getCollectCount() - 1);
                    }
                    if ("true".equals(msgLiked) && !"true".equals(selectedMsg.getLiked())) {
                        selectedMsg.setLiked("true");
                        selectedMsg.setLikeCount(selectedMsg.getLikeCount() + 1);
                        likeCountView.setText(String.valueOf(selectedMsg.getLikeCount()));
                        likeCountView.setActivated(true);
                    } else if ("false".equals(msgLiked) && "true".equals(selectedMsg.getLiked())) {
                        selectedMsg.setLiked("false");
                        selectedMsg.setLikeCount(selectedMsg.getLikeCount() - 1);
                        likeCountView.setText(String.valueOf(selectedMsg.getLikeCount()));
                        likeCountView.setActivated(false);
                    }
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = this.getArguments();
        if (args != null) {
            typeId = args.getString("key_typeid", null);
        }
    }

    @Override
    public void onItemChildClick(View v, RecyclerView.ViewHolder viewHolder) {
        int viewId = v.getId();
        clickedPosition = recyclerView.getDataPosition(viewHolder);
        likeCountView = ((MessageListAdapter.LikeCountProvider) viewHolder).getLikeCountView();
        MessageVO msg = messages.get(clickedPosition);
        String fwMsgId = msg.getFwMsgId();
        MessageVO fwMsgVO = msg.getFwMsgVO();
        switch (viewId) {
            case R.id.imgview_user_avatar:
            case R.id.txtview_poster_name:
                Intent userDetailsIntent = new Intent(activity, UserDetailActivity.class);
                userDetailsIntent.putExtra("com.welneto.maomao.extra_uservo", msg.getPoster());
                startActivity(userDetailsIntent);
                break;
            case R.id.imgview_msg_extra_action:
                // In the popup, the collect entry reads as cancel when the message is already
                // collected, and the delete entry is removed unless the current user posted it or
                // is an admin. The chosen item comes back to onMenuItemClick, which uses
                // clickedPosition.
                PopupMenu popupMenu = new PopupMenu(activity, v);
                MenuInflater popupMenuInflater = popupMenu.getMenuInflater();
                popupMenuInflater.inflate(R.menu.popup_msg_extra_action, popupMenu.getMenu());
                if ("true".equals(msg.getCollected())) {
                    popupMenu.getMenu().findItem(R.id.action_collect).setTitle(R.string.title_action_cancel_collect);
                }
                if (!AppUtils.isSameUser(msg.getPoster(), MaoMaoApplication.getInstance().getCurrentUser()) && !AppUtils.isAdmin()) {
                    popupMenu.getMenu().removeItem(R.id.action_delete);
                }
                popupMenu.setOnMenuItemClickListener(this);
                popupMenu.show();
                break;
            case R.id.frame_layout_forward:
                if (!MaoMaoApplication.getInstance().isLoggedIn() || MaoMaoApplication.getInstance().getCurrentUser() == null) {
                    AppUtils.showNeedLoginDialog(activity);
                } else {
                    // A forward id with no loaded forwarded message blocks forwarding with a toast
                    // instead of opening the compose screen.
                    if (msg.getFwMsgId() != null && msg.getFwMsgVO() == null) {
                        Toast.makeText(activity, R.string.toast_fwd_del_msg, Toast.LENGTH_SHORT).show();
                    } else {
                        Intent fwdIntent = new Intent(activity, NewMsgActivity.class);
                        fwdIntent.putExtra("com.welneto.maomao.extra_messagevo", msg);
                        // Type 101 is used here for forwarding and 102 below for commenting, both
                        // with the same message extra.
                        fwdIntent.putExtra("com.welneto.maomao.extra_new_msg_type", 101);
                        startActivity(fwdIntent);
                    }
                }
                break;
            case R.id.frame_layout_comment:
                Intent commentIntent;
                // A message that already has comments opens its detail screen scrolled to the
                // list. With no comments, a logged-in user goes straight to writing a comment.
                // Both launches use requestCode, so their results reach onActivityResult.
                if (msg.getCommentCount() > 0) {
                    commentIntent = new Intent(activity,
                            MsgDetailActivity.class);
                    commentIntent.putExtra("com.welneto.maomao.extra_scroll_to_list_pos", true);
                } else {
                    if (!MaoMaoApplication.getInstance().isLoggedIn() || MaoMaoApplication.getInstance().getCurrentUser() == null) {
                        AppUtils.showNeedLoginDialog(activity);
                        // Break leaves the switch before any intent is launched, so a logged-out
                        // user only sees the login dialog.
                        break;
                    }
                    commentIntent = new Intent(activity,
                            NewMsgActivity.class);
                    commentIntent.putExtra("com.welneto.maomao.extra_new_msg_type",
                            102);
                }
                commentIntent.putExtra("com.welneto.maomao.extra_messagevo", msg);
                startActivityForResult(commentIntent, requestCode);
                break;
            case R.id.frame_layout_like:
                if (!MaoMaoApplication.getInstance().isLoggedIn() || MaoMaoApplication.getInstance().getCurrentUser() == null) {
                    AppUtils.showNeedLoginDialog(activity);
                    break;
                }

                if (!AppUtils.isNetworkAvailable(activity)) {
                    Toast.makeText(activity, getString(R.string.toast_no_network_connection), Toast.LENGTH_SHORT).show();
                    // Returning here ends the handler just as break would, because nothing follows
                    // the switch.
                    return;
                }
                // The activated state is toggled before the request is sent and toggled back if
                // the 215 request fails. The count text changes only on success. isLike asks for
                // the opposite of the message's current liked flag.
                likeCountView.setActivated(!likeCountView.isActivated());
                Map<String, String> params = new HashMap<String, String>();
                params.put("msgId", msg.getId());
                params.put("isLike", "true".equals(msg.getLiked()) ? "false"
                        : "true");
                ApiResponseHandler apiResponseHandler = new ApiResponseHandler(activity);
                apiResponseHandler.setListener(this);
                apiResponseHandler.setExtraCode(215);
                MaoMaoApplication.addToRequestQueue(new MultipartJsonRequest(Request.Method.POST,
                        "https://www.petmessages.example/app/rest/message/like", apiResponseHandler,
                        apiResponseHandler, params));
                break;
            case R.id.fwd_message:
                // Opens the forwarded message itself with a plain startActivity, so nothing done
                // on that screen is reconciled back into this list.
                if (fwMsgId != null && fwMsgVO == null) {
                    Toast.makeText(activity, R.string.toast_view_del_fwd_msg, Toast.LENGTH_SHORT).show();
                } else {
                    Intent msgInfoIntent = new Intent(activity, MsgDetailActivity.class);
                    msgInfoIntent.putExtra("com.welneto.maomao.extra_messagevo", fwMsgVO);
                    startActivity(msgInfoIntent);
                }
                break;
            case R.id.message_item_container:
                // Tapping the whole row opens the detail screen for a result, so deletes, likes
                // and collects made there are synced back by onActivityResult.
                Intent msgInfoIntent = new Intent(activity, MsgDetailActivity.class);
                msgInfoIntent.putExtra("com.welneto.maomao.extra_messagevo", msg);
                startActivityForResult(msgInfoIntent, requestCode);
                break;
        }
    }


    @Override
    public void onRequestComplete(boolean result, Object data, ResponseInfo rspInfo) {
        super.onRequestComplete(result, data, rspInfo);
        swipeRefreshLayout.setRefreshing(false);
        int reqCode = rspInfo.getExtraCode();
        if (result) {
            switch (reqCode) {
                case 100:
                    if (data instanceof List) {
                        List<MessageVO> retMsgList = (List<MessageVO>) data;
                        // In reload mode the list is replaced even when the page is empty, which
                        // clears it. In append mode an empty page changes nothing. With 20 items
                        // and 10 returned, the append notifies an inserted range starting at 20
                        // with count 10.
                        if (retMsgList.size() > 0 || reloadFromTop) {
                            if (reloadFromTop) {
                                messages.clear();
                                messages.addAll(0, retMsgList);
                                recyclerView.getOuterAdapter().notifyDataSetChanged();
                                recyclerView.scrollToPosition(0);
                            } else {
                                int positionStart = messages.size();
                                messages.addAll(retMsgList);
                                recyclerView.getOuterAdapter().notifyItemRangeInserted(positionStart, retMsgList.size());
                            }
                        }
                    }
                    // Runs for every successful list response, even when data is not a List.
                    recyclerView.finishLoadingMore(true);
                    break;
                case 215:
                    // The model was left unchanged when the like was sent, so each successful
                    // response flips the flag once and moves the count by one in the same
                    // direction, for example liked "true" with 5 becomes "false" with 4.
                    MessageVO likedMsg = messages.get(clickedPosition);
                    if ("true".equals(likedMsg.getLiked())) {
                        likedMsg.setLiked("false");
                        likedMsg.setLikeCount(likedMsg.getLikeCount() - 1);
                    } else {
                        likedMsg.setLiked("true");
                        likedMsg.setLikeCount(likedMsg.getLikeCount() + 1);
                    }
                    likeCountView.setText(String.valueOf(likedMsg.getLikeCount()));
                    break;
                case 210:
                    // The collect flag and count are flipped from the model's current state,
                    // mirroring the like case; this branch makes no view update.
                    MessageVO collectedMsg = messages.get(clickedPosition);
                    if ("true".equals(collectedMsg.getCollected())) {
                        collectedMsg.setCollected("false");
                        collectedMsg.setCollectCount(collectedMsg.getCollectCount() - 1);
                    } else {
                        collectedMsg.setCollected("true");
                        collectedMsg.setCollectCount(collectedMsg.getCollectCount() + 1);
                    }
                    break;
                case 115:
                    // Removes the row at clickedPosition, which was also the row whose menu sent
                    // the delete.
                    messages.remove(clickedPosition);
                    recyclerView.getOuterAdapter().notifyItemRemoved(clickedPosition);
                    break;
            }
        } else {
            switch (reqCode) {
                case 100:
                    // A failed list request ends the load-more state as unsuccessful. Failed
                    // collect and delete requests get no handling in this switch.
                    recyclerView.finishLoadingMore(false);
                    break;
                case 215:
                    // Undoes the activated toggle that was applied before the like request was
                    // sent.
                    likeCountView.setActivated(!likeCountView.isActivated());
                    break;
            }
        }
        // After any list response, success or failure, reloadFromTop goes back to true, so the
        // next pull-down reloads from the top.
        if (reqCode == 100) {
            reloadFromTop = true;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean actionResult = true;
        switch (item.getItemId()) {
            case R.id.action_search:
                Intent searchIntent = new Intent(activity, SearchableActivity.class);
                searchIntent.putExtra("com.welneto.maomao.extra_search_type", 301);
                startActivity(searchIntent);
                break;
            default:
                actionResult = super.onOptionsItemSelected(item);
        }
        return actionResult;
    }

    @Override
    public void onRefresh() {
        if (AppUtils.isDebug() && AppUtils.getLogLevel() >= 13) {
            Logger.debug(tag, "refreshing");
        }
        if (!AppUtils.isNetworkAvailable(activity)) {
            swipeRefreshLayout.setRefreshing(false);
            recyclerView.finishLoadingMore(false);
            reloadFromTop = true;
            Toast.makeText(activity, getString(R.string.toast_no_network_connection), Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, String> msgListParams = new HashMap<String, String>();
        if (reloadFromTop) {
            startDate = DateUtils
                    .formatNow("yyyyMMdd HH:mm:ss.SSS");
        }
        msgListParams.put("startDate", startDate);
        if (typeId != null) {
            msgListParams.put("typeId", typeId);
        }
        Type retType = new TypeToken<List<MessageVO>>() {
        }.getType();
        ApiResponseHandler apiResponseHandler = new ApiResponseHandler(activity, retType);
        apiResponseHandler.setListener(this);
        apiResponseHandler.setExtraCode(100);
        MaoMaoApplication.addToRequestQueue(new MultipartJsonRequest(
                        Request.Method.GET,
                        "https://www.petmessages.example/app/rest/message/getHomeMessageList", apiResponseHandler,
                        apiResponseHandler, msgListParams)
        );
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the refresh indicator on pause, whether or not a request is still pending.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        boolean result = true;
        int id = menuItem.getItemId();
        MessageVO msg = messages.get(clickedPosition);
        switch (id) {
            case R.id.action_delete:
                if (!AppUtils.isSameUser(msg.getPoster(), MaoMaoApplication.getInstance().getCurrentUser()) && !AppUtils.isAdmin()) {
                    break;
                }
                Map<String, String> params = new HashMap<String, String>();
                params.put("msgId", msg.getId());
                ApiResponseHandler delMsgResponseHandler = new ApiResponseHandler(activity,
                        R.string.toast_del_successful, R.string.toast_del_failed);
                delMsgResponseHandler.setListener(this);
                delMsgResponseHandler.setExtraCode(115);
                MaoMaoApplication.addToRequestQueue(new MultipartJsonRequest(Request.Method.POST,
                        "https://www.petmessages.example/app/rest/message/delete", delMsgResponseHandler,
                        delMsgResponseHandler, params));
                break;
            case R.id.action_share:
                AppUtils.shareMessage(activity, msg);
                break;
            case R.id.action_report:
                Intent intent = new Intent(activity, ReportActivity.class);
                intent.putExtra("com.welneto.maomao.extra_msg_id", msg.getId());
                startActivity(intent);
                break;
            case R.id.action_collect:
                if (!MaoMaoApplication.getInstance().isLoggedIn() || MaoMaoApplication.getInstance().getCurrentUser() == null) {
                    AppUtils.showNeedLoginDialog(activity);
                    break;
                }

                if (!AppUtils.isNetworkAvailable(activity)) {
                    Toast.makeText(activity, getString(R.string.toast_no_network_connection), Toast.LENGTH_SHORT).show();
                    // Returning true marks the click as handled even though no request was sent.
                    return true;
                }

                Map<String, String> collectParams = new HashMap<String, String>();
                collectParams.put("msgId", msg.getId());
                ApiResponseHandler collectionResponseHandler;
                if ("true".equals(msg.getCollected())) {
                    collectParams.put("isCollect", "false");
                    collectionResponseHandler = new ApiResponseHandler(
                            activity, R.string.toast_cancel_collect_successful,
                            R.string.toast_cancel_collect_failed);
                } else {
                    collectParams.put("isCollect", "true");
                    collectionResponseHandler = new ApiResponseHandler(
                            activity, R.string.toast_collect_successful,
                            R.string.toast_collect_failed);
                }
                collectionResponseHandler.setListener(this);
                collectionResponseHandler.setExtraCode(210);
                MaoMaoApplication.addToRequestQueue(new MultipartJsonRequest(Request.Method.POST,
                        "https://www.petmessages.example/app/rest/message/collect", collectionResponseHandler,
                        collectionResponseHandler, collectParams));
                break;
            default:
                result = false;
                break;
        }
        return result;
    }
}
