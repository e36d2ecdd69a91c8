/*
 * Shows one message in full, with a header holding its text, image grid, poster and any forwarded
 * message, and below it a paged list that switches among the message's comments, forwards and
 * liking users. The message comes serialized in the launching intent; when only an id is given, it
 * is fetched first, and that fetch's completion builds the header and starts the first list load.
 * Every network call goes through an ApiResponseHandler tagged with an extra code, and
 * onRequestComplete switches on that code to update the shared state. That state is the three
 * per-type lists, listItems (which the adapter renders), the paging cursors, the end flags and the
 * reloadFromStart flag. Toolbar, popup and context-menu actions toggle like and collect, delete or
 * report, and open the compose, user, image and nested detail screens.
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
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.android.volley.Request;
import com.welneto.maomao.MaoMaoApplication;
import com.welneto.maomao.R;
import com.welneto.maomao.adapter.MessageAdapter;
import com.welneto.maomao.common.listener.RecyclerViewScrollDetector;
import com.welneto.maomao.common.net.ApiResponseHandler;
import com.welneto.maomao.common.net.MultipartJsonRequest;
import com.welneto.maomao.common.net.ResponseInfo;
import com.welneto.maomao.common.ui.BaseAppCompatActivity;
import com.welneto.maomao.common.ui.ImageViewerActivity;
import com.welneto.maomao.log.Logger;
import com.welneto.maomao.model.ImageInfoVO;
import com.welneto.maomao.model.MessageVO;
import com.welneto.maomao.model.MsgCommentVO;
import com.welneto.maomao.model.UserVO;
import com.welneto.maomao.util.AppUtils;
import com.welneto.maomao.view.BPRecyclerView;
import com.welneto.maomao.view.BPTextView;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own listener for pull-to-refresh, view clicks, popup menu items, adapter
 * item clicks and load-more, so every callback reads and writes the same fields on this one
 * instance.
 */
public class MsgDetailActivity extends BaseAppCompatActivity
        implements SwipeRefreshLayout.OnRefreshListener,
        OnClickListener,
        PopupMenu.OnMenuItemClickListener,
        MessageAdapter.ItemClickListener,
        BPRecyclerView.OnLoadingMoreListener {
    /**
     * listType holds one of these three values; the code only compares them with each other.
     */
    private static final int LIST_TYPE_COMMENTS = 341;
    private static final int LIST_TYPE_FORWARDS = 342;
    private static final int LIST_TYPE_LIKES = 343;
    /**
     * messageItem is not set, we should request message via provided msg id.
     */
    private String mMsgID;
    /**
     * messageItem related to this activity.
     */
    private MessageVO messageItem;
    /**
     * The collect count shown in the options menu title. onCreateOptionsMenu seeds it from the
     * message, and each successful collect toggle moves it by one and writes it back to the
     * message.
     */
    private int collectCount;
    /**
     * Set in onCreateOptionsMenu; the collect completion in onRequestComplete changes its icon and
     * title, so that path relies on the menu having been created.
     */
    private MenuItem collectMenuItem;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * The list with header views; onItemClick turns a view holder into a data index with
     * getDataPosition before indexing the per-type lists.
     */
    private BPRecyclerView detailList;
    /**
     * The header which will stick to top.
     */
    private View stickyHeader;
    /**
     * The in-list copy of the count bar, added as a header after the message header. stickyHeader
     * is the separate copy in the activity layout that the scroll listener shows once the list has
     * scrolled; updateCounts writes to both.
     */
    private View stickyHeaderView;

    /**
     * The list the MessageAdapter renders. It is rebuilt from whichever per-type list is active,
     * so an index into it equals an index into that list, which the delete completion depends on.
     */
    private List<Object> listItems = new ArrayList<>();
    /**
     * Created up front because comments are the default list. forwardMsgs and likeUsers stay null
     * until their count is first tapped, and that null check in onClick is what triggers their
     * first load.
     */
    private List<MsgCommentVO> comments = new ArrayList<>();
    private List<MessageVO> forwardMsgs;
    private List<UserVO> likeUsers;

    /**
     * Paging cursors: the date of the last loaded comment or forward, set by onLoadingMore and
     * sent as startDate when a further page is requested.
     */
    private String commentStartDate;
    private String forwardStartDate;
    /**
     * should load from start.
     */
    private boolean reloadFromStart = true;
    /**
     * Page index for the likes list, which has no date cursor. A reload resets it to 0 and each
     * appended page adds one; paging requests send likeIndex + 1. Example: after a reload it is 0,
     * so load-more asks for index 1; when that page arrives with items it becomes 1, so the next
     * load-more asks for 2.
     */
    private int likeIndex = 0;

    /**
     * The list currently shown; page responses are stored into whichever list this names when they
     * arrive.
     */
    private int listType = LIST_TYPE_COMMENTS;

    /**
     * Set when a page request for that list fails and cleared on each successful page response;
     * switching back to a list reads its flag to decide whether load-more stays enabled.
     */
    private boolean commentsEnd = false;
    private boolean forwardsEnd = false;
    private boolean likesEnd = false;

    /**
     * The current selected position, used only to delete an item.
     */
    private int selectedPosition = -1;

    /**
     * Computes the square cell size for an image grid through AppUtils.getItemWidth, with no
     * spacing between cells and the horizontal margin counted once on each side.
     */
    private int calcImageSize(GridLayout grid, int gridCols) {
        // A zero or negative column count is passed on as 0.
        int spanCount = gridCols <= 0 ? 0 : gridCols;
        int gridItemSpacing = 0;
        int horizontalPadding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        // The margin applies on both the left and the right, so the offset is twice the dimension.
        int horizontalOffset = horizontalPadding + horizontalPadding;

        return AppUtils.getItemWidth(this, grid, spanCount, gridItemSpacing, horizontalOffset);
    }

    /**
     * Opens the user screen with the UserVO as an extra; used for the poster, commenters,
     * forwarders and likers.
     */
    private void openUserDetail(UserVO user) {
        Intent i = new Intent(this, UserDetailActivity.class);

        i.putExtra("com.welneto.maomao.extra_uservo", user);
        startActivity(i);
    }

    /**
     * Fills a GridLayout with one square ImageView per image and sizes the grid to hold them all.
     * A null or empty list collapses the grid to height 0, which is how setupHeader hides the grid
     * of a deleted forwarded message. It passes null and 0 columns there, and that call never
     * reaches the division below.
     */
    private void showImageGrid(List<ImageInfoVO> imgInfos, final GridLayout grid, int gridColCount, int gridPadding) {
        if (AppUtils.isListEmpty(imgInfos)) {
            LinearLayout.LayoutParams gridLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            grid.setLayoutParams(gridLp);
        } else {
            int imgCnt = imgInfos.size();

            int imgSize = calcImageSize(grid, gridColCount);
            LinearLayout.LayoutParams imgLp = new LinearLayout.LayoutParams(imgSize, imgSize);
            // Rows are the image count divided by columns, rounded up by the next line. Example: 7
            // images in 3 columns gives 7 / 3 = 2 with remainder 1, so 3 rows and a grid height of
            // 3 × imgSize.
            int gridRows = imgCnt / gridColCount;

            gridRows = imgCnt % gridColCount > 0 ? gridRows + 1 : gridRows;

            // re-set the layout params.
            LinearLayout.LayoutParams gridLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, gridRows * imgSize);
            // The height is set explicitly from rows × cell size rather than left to wrap the
            // content.
            grid.setLayoutParams(gridLp);
            // Drops views from any earlier fill of this grid before adding the new images.
            grid.removeAllViews();

            // The absolute full-size URLs are collected once and shared by every click listener,
            // so the viewer gets the whole set and starts at the tapped image.
            final ArrayList<String> imgLocUrls = new ArrayList<>();

            for (ImageInfoVO imgInfo : imgInfos) {
                imgLocUrls.add(AppUtils.toAbsoluteUrl(imgInfo.getUri()));
            }

            for (int i = 0; i < imgCnt; ++i) {
                ImageView iv = (ImageView) getLayoutInflater().inflate(R.layout.simple_imgview, grid, false);

                iv.setScaleType(ImageView.ScaleType.FIT_XY);

                // Every image gets right and bottom padding; only the first row adds top padding
                // and only the first column adds left padding, so neighbouring images are
                // separated by a single gridPadding. Example with 3 columns: index 0 is padded on
                // all four sides, index 1 has no left padding, and index 3 has no top padding.
                if (i < gridColCount) {
                    // first row.
                    if (i % gridColCount == 0) {
                        // first column.
                        iv.setPadding(gridPadding, gridPadding, gridPadding, gridPadding);
                    } else {
                        iv.setPadding(0, gridPadding, gridPadding, gridPadding);
                    }
                } else {
                    if (i % gridColCount == 0) {
                        iv.setPadding(gridPadding, 0, gridPadding, gridPadding);
                    } else {
                        iv.setPadding(0, 0, gridPadding, gridPadding);
                    }
                }

                // A final copy of the loop index, captured as the viewer's starting position.
                final int finalI = i;
                iv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent viewerIntent = new Intent(MsgDetailActivity.this, ImageViewerActivity.class);
                        viewerIntent.putStringArrayListExtra("com.welneto.maomao.extra_img_uri_list", imgLocUrls);
                        viewerIntent.putExtra("com.welneto.maomao.extra_img_uri_list_cur_pos", finalI);
                        startActivity(viewerIntent);
                    }
                });
                grid.addView(iv, imgLp);

                // The thumbnail request asks for an image resized to the cell size, and Universal
                // Image Loader loads it into the view asynchronously.
                String imgUrl = AppUtils.getResizedImageUrl(imgInfos.get(i).getUri(), imgSize, imgSize);

                ImageLoader.getInstance().displayImage(imgUrl, iv);
            }
        }
    }

    /**
     * Fetches the message by mMsgID. The response, tagged 105, is handled in onRequestComplete,
     * which stores it, builds the header and loads the first page of comments.
     */
    private void requestMessage() {
        // Debug logging only, gated on a debug build and the configured log level.
        if (AppUtils.isDebug() && AppUtils.getLogLevel() >= 13) {
            Logger.debug(tag, "refreshing");
        }

        // Without a network the spinner is stopped and no request is sent; messageItem stays null,
        // so the next pull-to-refresh goes through onRefresh and tries the fetch again.
        if (!AppUtils.isNetworkAvailable(this)) {
            mSwipeRefreshLayout.setRefreshing(false);
            Toast.makeText(this, getString(R.string.toast_no_network_connection), Toast.LENGTH_SHORT).show();
        } else {
            Map<String, String> formData = new HashMap<>();

            formData.put("msgId", mMsgID);
            // Passing MessageVO.class makes the handler deliver the parsed message as bizObj; the
            // handler is given to the request as both its success and its error listener.
            ApiResponseHandler apiResponseHandler = new ApiResponseHandler(this, MessageVO.class);
            apiResponseHandler.setListener(this);

            // GET request.
            MultipartJsonRequest req = new MultipartJsonRequest(Request.Method.GET,
                    "https://www.petapp.example/app/rest/message/getMsgById", apiResponseHandler, apiResponseHandler, formData);

            // The extra code must be set before queueing; onRequestComplete reads it back from
            // ResponseInfo to route the response.
            apiResponseHandler.setExtraCode(105);
            MaoMaoApplication.addToRequestQueue(req);
        }
    }

    /**
     * Fill the initial content of the header.
     */
    private void setupHeader() {
        // Requires messageItem to be non-null. It inflates the message header, fills it, then adds
        // it and the in-list count bar as header views of the list.
        View headerView = getLayoutInflater().inflate(R.layout.message_detail_header, detailList, false);
        BPTextView contentView = (BPTextView) headerView.findViewById(R.id.message_text);
        GridLayout grid = (GridLayout) headerView.findViewById(R.id.message_img_grid);
        TextView posterNameView = (TextView) headerView.findViewById(R.id.txtview_poster_name);
        TextView postDatetimeView = (TextView) headerView.findViewById(R.id.txtview_post_datetime);
        ImageView avatarView = (ImageView) headerView.findViewById(R.id.imgview_user_avatar);
        LinearLayout fwMsgView = (LinearLayout) headerView.findViewById(R.id.fwd_message);
        TextView fwPosterNameView = (TextView) headerView.findViewById(R.id.fwd_txtview_poster_name);
        TextView fwMsgContentView = (TextView) headerView.findViewById(R.id.fwd_message_text);
        GridLayout fwMsgGridView = (GridLayout) headerView.findViewById(R.id.fwd_message_img_grid);

        contentView.setText(messageItem.getContent());
        List<ImageInfoVO> imgInfos = messageItem.getImages();

        // One column count and one padding, read from resources, are shared by the message grid
        // and the forwarded-message grid.
        int gridCols = getResources().getInteger(R.integer.grid_col_nums);
        int gridPadding = getResources().getDimensionPixelSize(R.dimen.img_grid_spacing);

        showImageGrid(imgInfos, grid, gridCols, gridPadding);
        posterNameView.setText(messageItem.getPoster().getNickname());
        postDatetimeView.setText(AppUtils.formatPostTime(this, messageItem.getPostedDate()));

        AppUtils.showAvatar(messageItem.getPoster(), avatarView);

        // There are three cases. No forwarded id hides the forwarded block. An id with a loaded
        // message shows that message. An id without a loaded message shows the deleted-message
        // text with an empty grid.
        String fwMsgId = messageItem.getFwMsgId();

        MessageVO fwMsg = messageItem.getFwMsgVO();

        if (fwMsgId != null) {
            // setup forwarded message.
            if (fwMsg != null) {
                // show detailed forwarded message.
                fwPosterNameView.setText(fwMsg.getPoster().getNickname());
                fwMsgContentView.setText(fwMsg.getContent());
                List<ImageInfoVO> fwImgInfos = fwMsg.getImages();
                showImageGrid(fwImgInfos, fwMsgGridView, gridCols, gridPadding);
            } else {
                // show illegal message.
                fwPosterNameView.setText("");
                // A null list with zero columns takes the empty branch of showImageGrid, which
                // collapses the grid to height 0.
                showImageGrid(null, fwMsgGridView, 0, 0);
                fwMsgContentView.setText(getString(R.string.text_fwd_msg_deleted));
            }
            fwMsgView.setVisibility(View.VISIBLE);
        } else {
            // no forwarded message.
            fwMsgView.setVisibility(View.GONE);
        }

        avatarView.setOnClickListener(this);
        // The forwarded block is clickable only when there is a forwarded id; onClick checks again
        // whether that message is present before opening it.
        if (fwMsgId != null) {
            fwMsgView.setOnClickListener(this);
        }

        View extraActionView = headerView.findViewById(R.id.imgview_msg_extra_action);

        // The extra-action button opens the popup with the delete and report actions handled in
        // onMenuItemClick.
        extraActionView.setVisibility(View.VISIBLE);
        extraActionView.setOnClickListener(this);

        // The message header is added before the in-list count bar. The scroll listener shows the
        // floating bar once the first visible position is 1 or more, that is once the message
        // header has scrolled out of view.
        detailList.addHeaderView(headerView);

        stickyHeader = findViewById(R.id.detail_sticky_header);
        stickyHeaderView = getLayoutInflater().inflate(R.layout.detail_sticky_header, detailList, false);
        detailList.addHeaderView(stickyHeaderView);

        // Fills the counts right away from messageItem; this needs stickyHeaderView, which is
        // assigned just above.
        updateCounts();
    }

    /**
     * Writes the forward, comment and like counts into two copies of the count bar, one found
     * through the activity and one inside stickyHeaderView, and makes each count clickable so
     * onClick can switch lists. onRequestComplete calls it after every successful response, so a
     * changed count appears in both bars.
     */
    private void updateCounts() {
        TextView txtViewFwdCnt = (TextView) findViewById(R.id.detail_header_fwd_count);
        TextView txtViewCmtCnt = (TextView) findViewById(R.id.detail_header_cmt_count);
        TextView txtViewLikeCnt = (TextView) findViewById(R.id.detail_header_like_count);

        TextView txtViewStickyFwdCnt = (TextView) stickyHeaderView.findViewById(R.id.detail_header_fwd_count);
        TextView txtViewStickyCmtCnt = (TextView) stickyHeaderView.findViewById(R.id.detail_header_cmt_count);
        TextView txtViewStickyLikeCnt = (TextView) stickyHeaderView.findViewById(R.id.detail_header_like_count);

        String strFwdCount = getString(R.string.forward_count, messageItem.getForwardCount());
        String strCmtCount = getString(R.string.comment_count, messageItem.getCommentCount());
        String strLikeCount = getString(R.string.like_count, messageItem.getLikeCount());

        txtViewFwdCnt.setText(strFwdCount);
        txtViewCmtCnt.setText(strCmtCount);
        txtViewLikeCnt.setText(strLikeCount);

        txtViewStickyFwdCnt.setText(strFwdCount);
        txtViewStickyCmtCnt.setText(strCmtCount);
        txtViewStickyLikeCnt.setText(strLikeCount);

        txtViewFwdCnt.setOnClickListener(this);
        txtViewCmtCnt.setOnClickListener(this);
        txtViewLikeCnt.setOnClickListener(this);

        txtViewStickyFwdCnt.setOnClickListener(this);
        txtViewStickyCmtCnt.setOnClickListener(this);
        txtViewStickyLikeCnt.setOnClickListener(this);
    }

    /**
     * Shows the floating count bar while the first visible row is past the message header and
     * hides it otherwise; it does nothing until setupHeader has assigned stickyHeader.
     */
    private RecyclerViewScrollDetector scrollListener = new RecyclerViewScrollDetector() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            if (stickyHeader != null) {
                LinearLayoutManager lm = (LinearLayoutManager) detailList.getLayoutManager();

                if (lm != null && lm.findFirstVisibleItemPosition() >= 1)
                    stickyHeader.setVisibility(View.VISIBLE);
                else
                    stickyHeader.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Deletes the forward or the comment at selectedPosition, depending on the active list, by
     * sending its id in a POST tagged 115. The completion removes the same index from listItems
     * and from the active list, so selectedPosition must be set just before this call, as
     * onContextItemSelected does.
     */
    private void deleteSelected() {
        if (selectedPosition == -1 && listType != LIST_TYPE_FORWARDS && listType != LIST_TYPE_COMMENTS) {
            Logger.error(tag, "Invalid selected position");
        } else {

            Map<String, String> formData = new HashMap<>();

            if (listType == LIST_TYPE_FORWARDS) {
                formData.put("msgId", forwardMsgs.get(selectedPosition).getId());
            } else {
                formData.put("commentId", comments.get(selectedPosition).getId());
            }
            // This handler form takes the success and failure toast strings for the delete.
            ApiResponseHandler apiResponseHandler = new ApiResponseHandler(this, R.string.toast_del_successful, R.string.toast_del_failed);

            apiResponseHandler.setListener(this);
            apiResponseHandler.setExtraCode(115);

            // POST request.
            MultipartJsonRequest mr = new MultipartJsonRequest(Request.Method.POST,
                    listType == LIST_TYPE_FORWARDS ?
                            "https://www.petapp.example/app/rest/message/delete"
                            : "https://www.petapp.example/app/rest/msgComment/deleteComment",
                    apiResponseHandler, apiResponseHandler, formData);

            MaoMaoApplication.addToRequestQueue(mr);
        }
    }

    /**
     * Empties the rendered list and notifies the adapter only when there was something to remove.
     */
    private void clearItems() {
        if (listItems.size() > 0) {
            listItems.clear();
            detailList.getOuterAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Called when the list is scrolled to its end. It records where the next page starts and then
     * sends the request through onRefresh. A non-empty list pages onward from its last item; an
     * empty list sets reloadFromStart so the first page is requested instead.
     */
    @Override
    public void onLoadingMore() {
        switch (listType) {
            case LIST_TYPE_COMMENTS:
                if (comments.size() > 0) {
                    // The last loaded comment's date becomes the startDate for the next request.
                    commentStartDate = comments.get(comments.size() - 1).getCommentDate();
                    reloadFromStart = false;
                } else {
                    reloadFromStart = true;
                }

                break;
            case LIST_TYPE_FORWARDS:
                if (forwardMsgs.size() > 0) {
                    forwardStartDate = forwardMsgs.get(forwardMsgs.size() - 1).getPostedDate();
                    reloadFromStart = false;
                } else {
                    reloadFromStart = true;
                }
                break;
            case LIST_TYPE_LIKES:
                // Likes page by likeIndex, which onRefresh reads, so only the reload flag is set
                // here.
                if (likeUsers.size() > 0) {
                    reloadFromStart = false;
                } else {
                    reloadFromStart = true;
                }
                break;
        }

        onRefresh();
    }

    @Override
    public void onItemClick(View view, RecyclerView.ViewHolder viewHolder) {
        // Converts the holder to an index into the active data list.
        int position = detailList.getDataPosition(viewHolder);

        switch (view.getId()) {
            case R.id.comment_item:
                // A context menu is offered only to a logged-in user with a current user object.
                // Registration lasts only around showContextMenuForChild, so the menu opens from
                // this click and the list is not left registered afterwards.
                if (MaoMaoApplication.getInstance().isLoggedIn() && MaoMaoApplication.getInstance().getCurrentUser() != null) {
                    // Register the view for context menu.
                    registerForContextMenu(detailList);
                    detailList.showContextMenuForChild(view);
                    unregisterForContextMenu(detailList);
                }
                break;
            case R.id.imgview_user_avatar:
            case R.id.txtview_poster_name:
                // The row's view type tells which per-type list holds the tapped item; any other
                // type leaves the switch without opening a user screen.
                int viewType = detailList.getWrappedAdapter().getItemViewType(position);

                UserVO user = null;

                if (viewType == 401) {
                    user = comments.get(position).getCommenter();
                } else if (viewType == 402) {
                    user = forwardMsgs.get(position).getPoster();
                } else if (viewType == 403) {
                    user = likeUsers.get(position);
                } else {
                    break;
                }

                openUserDetail(user);

                break;
            case R.id.like_item:
                // A tap on a whole like row opens that liker.
                openUserDetail(likeUsers.get(position));
                break;
        }
    }


    @Override
    public void onRequestComplete(boolean success, Object bizObj, ResponseInfo info) {
        super.onRequestComplete(success, bizObj, info);
        mSwipeRefreshLayout.setRefreshing(false);
        int requestCode = info.getExtraCode();
        if (success) {
            switch (requestCode) {
                case 210:
                    // The request asked for the opposite of the current collected flag, so on
                    // success the flag, the star icon and the count are flipped to match. Example:
                    // collected "true" with count 5 becomes "false" with 4.
                    if ("true".equals(messageItem.getCollected())) {
                        // handle un-collect operation.
                        collectMenuItem.setIcon(R.drawable.ic_star_outline);
                        messageItem.setCollected("false");
                        --collectCount;
                    } else {
                        // handle collect operation.
                        collectMenuItem.setIcon(R.drawable.ic_star_fill);
                        messageItem.setCollected("true");
                        ++collectCount;
                    }

                    // The result carries both the collected and the liked flags so the calling
                    // screen can update its copy of the message.
                    Intent it = new Intent().putExtra("com.welneto.maomao.extra_msg_collected", messageItem.getCollected())
                            .putExtra("com.welneto.maomao.extra_msg_liked", messageItem.getLiked());

                    setResult(RESULT_OK, it);

                    messageItem.setCollectCount(collectCount);
                    collectMenuItem.setTitle(getString(R.string.collect_count, collectCount));
                    updateCounts();
                    break;
                case 215:
                    // The like state and count are flipped here only after success; the button was
                    // already toggled when it was tapped.
                    if ("true".equals(messageItem.getLiked())) {
                        // handle unlike operation.
                        messageItem.setLiked("false");
                        messageItem.setLikeCount(messageItem.getLikeCount() - 1);
                    } else {
                        // handle like operation.
                        messageItem.setLiked("true");
                        messageItem.setLikeCount(messageItem.getLikeCount() + 1);
                    }

                    Intent intent = new Intent().putExtra("com.welneto.maomao.extra_msg_liked", messageItem.getLiked())
                            .putExtra("com.welneto.maomao.extra_msg_collected", messageItem.getCollected());

                    setResult(RESULT_OK, intent);
                    break;
                case 105:
                    // The fetched message replaces the null one. invalidateOptionsMenu makes
                    // onCreateOptionsMenu run again and reseed the collect count and icon.
                    // setupHeader and onRefresh then build the header and load the first comment
                    // page, since reloadFromStart is still true.
                    if (bizObj instanceof MessageVO) {
                        messageItem = (MessageVO) bizObj;
                        // the menu's collect count and icon and the like button now show the message
                        invalidateOptionsMenu();
                        findViewById(R.id.btn_action_like).setActivated("true".equals(messageItem.getLiked()));
                        mSwipeRefreshLayout.setRefreshing(true);
                        setupHeader();
                        onRefresh();
                    }
                    break;
                case 100:
                    // A page for the active list. Each branch clears that list's end flag and
                    // stores the page into the list named by listType at the time the response
                    // arrives.
                    if (bizObj instanceof List<?>) {
                        switch (listType) {
                            case LIST_TYPE_COMMENTS:
                                commentsEnd = false;
                                List<MsgCommentVO> newComments = (List<MsgCommentVO>) bizObj;

                                // An empty page while paging changes nothing, but an empty page on
                                // a reload empties the list. Example: a reload that returns 0
                                // comments clears the old ones, and the count then becomes 0.
                                if (newComments.size() > 0 || reloadFromStart) {
                                    // has new comments, or a refresh replaces them.
                                    if (reloadFromStart) {
                                        // It is pull-to-refresh operation.
                                        comments.clear();
                                        comments.addAll(0, newComments);
                                    } else {
                                        // It is pull-up-to-get-more operation.
                                        comments.addAll(newComments);
                                    }

                                    // listItems is rebuilt from the whole per-type list rather
                                    // than extended with the new page.
                                    if (listItems.size() > 0) {
                                        listItems.clear();
                                    }

                                    listItems.addAll(comments);
                                    detailList.getOuterAdapter().notifyDataSetChanged();

                                    // When the caller asked for it through the intent extra, the
                                    // list scrolls once to the outer adapter's last position;
                                    // scrollToPosDone stops later pages from scrolling again.
                                    if (!scrollToPosDone && getIntent().getBooleanExtra("com.welneto.maomao.extra_scroll_to_list_pos", false)) {
                                        LinearLayoutManager llm = (LinearLayoutManager) detailList.getLayoutManager();

                                        if (llm != null) {
                                            llm.scrollToPositionWithOffset(detailList.getOuterAdapter().getTotalItemCount() - 1, 0);
                                        }
                                        scrollToPosDone = true;
                                    }

                                    // The displayed comment count follows the number of comments
                                    // loaded so far.
                                    messageItem.setCommentCount(comments.size());
                                }
                                break;
                            case LIST_TYPE_FORWARDS:
                                forwardsEnd = false;
                                List<MessageVO> newForwards = (List<MessageVO>) bizObj;

                                if (newForwards.size() > 0 || reloadFromStart) {
                                    // has new forward messages, or a refresh replaces them.
                                    if (reloadFromStart) {
                                        forwardMsgs.clear();
                                        forwardMsgs.addAll(0, newForwards);
                                    } else {
                                        forwardMsgs.addAll(newForwards);
                                    }

                                    if (listItems.size() > 0) {
                                        listItems.clear();
                                    }

                                    listItems.addAll(forwardMsgs);
                                    detailList.getOuterAdapter().notifyDataSetChanged();
                                    // The forward count likewise follows the number of forwards
                                    // loaded.
                                    messageItem.setForwardCount(forwardMsgs.size());
                                }
                                break;
                            case LIST_TYPE_LIKES:
                                likesEnd = false;
                                List<UserVO> newLikeUsers = (List<UserVO>) bizObj;

                                if (newLikeUsers.size() > 0 || reloadFromStart) {
                                    // has new like users, or a refresh replaces them.
                                    if (reloadFromStart) {
                                        likeUsers.clear();
                                        likeUsers.addAll(0, newLikeUsers);
                                        // A reload resets the page index, and an appended page
                                        // advances it, so the next request in onRefresh asks for
                                        // the following page.
                                        likeIndex = 0;
                                    } else {
                                        likeUsers.addAll(newLikeUsers);
                                        ++likeIndex;
                                    }

                                    if (listItems.size() > 0) {
                                        listItems.clear();
                                    }

                                    listItems.addAll(likeUsers);
                                    detailList.getOuterAdapter().notifyDataSetChanged();
                                    // The like count follows the number of likers loaded.
                                    messageItem.setLikeCount(likeUsers.size());
                                }
                                break;
                        }
                    }

                    // Load-more is turned back on after any successful page response, including an
                    // empty page.
                    detailList.setLoadingMoreEnabled(true);
                    break;

                case 115:
                    // Removes the same index from listItems and the active list, keeping the two
                    // aligned, and lowers that count by one. The likes list has no delete.
                    switch (listType) {
                        case LIST_TYPE_COMMENTS:
                            listItems.remove(selectedPosition);
                            comments.remove(selectedPosition);
                            detailList.getWrappedAdapter().notifyItemRemoved(selectedPosition);
                            messageItem.setCommentCount(messageItem.getCommentCount() - 1);
                            break;
                        case LIST_TYPE_FORWARDS:
                            listItems.remove(selectedPosition);
                            forwardMsgs.remove(selectedPosition);
                            detailList.getWrappedAdapter().notifyItemRemoved(selectedPosition);
                            messageItem.setForwardCount(messageItem.getForwardCount() - 1);
                            break;
                    }
                    detailList.setLoadingMoreEnabled(true);

                    break;
                case 116:
                    // The whole message was deleted. The result tells the caller, and the screen
                    // closes.
                    setResult(RESULT_OK, new Intent().putExtra("com.welneto.maomao.extra_msg_deleted", "true"));
                    finish();
                    break;
                default:
                    break;
            }

            // Refreshes both count bars from messageItem after every successful response.
            updateCounts();
        } else {
            switch (requestCode) {
                // A failed page request marks the active list as ended and disables load-more;
                // switching back to that list keeps load-more off until a page request succeeds
                // again.
                case 100:
                    // request failed.
                    switch (listType) {
                        case LIST_TYPE_COMMENTS:
                            commentsEnd = true;
                            break;
                        case LIST_TYPE_FORWARDS:
                            forwardsEnd = true;
                            break;
                        case LIST_TYPE_LIKES:
                            likesEnd = true;
                            break;
                    }

                    detailList.setLoadingMoreEnabled(false);
                    break;
                case 215:
                    // Puts the like button back to the unchanged liked flag, undoing the toggle
                    // made when it was tapped.
                    findViewById(R.id.btn_action_like).setActivated("true".equals(messageItem.getLiked()));
                    break;
                default:
                    break;
            }
        }

        // After any page response, success or failure, the next refresh starts from the first page
        // again. onLoadingMore sets the flag to false just before it pages.
        if (requestCode == 100) {
            reloadFromStart = true;
        }
    }

    @Override
    public void onRefresh() {
        if (messageItem == null) {
            // messageItem not set, should request it first.
            if (!AppUtils.isEmpty(mMsgID)) {
                Logger.error(tag, "messageVO is null!");
                if (!mSwipeRefreshLayout.isRefreshing())
                    mSwipeRefreshLayout.setRefreshing(true);
                requestMessage();
            } else {
                Logger.error(tag, "mMsgID is null!");
                mSwipeRefreshLayout.setRefreshing(false);
            }
        } else {
            if (AppUtils.isDebug() && AppUtils.getLogLevel() >= 13) {
                Logger.debug(tag, "refreshing");
            }

            // Without a network both indicators are stopped and the next attempt starts from the
            // first page.
            if (!AppUtils.isNetworkAvailable(this)) {
                mSwipeRefreshLayout.setRefreshing(false);
                detailList.finishLoadingMore(false);
                reloadFromStart = true;
                Toast.makeText(this, getString(R.string.toast_no_network_connection), Toast.LENGTH_SHORT).show();
            } else {
                Map<String, String> listParams = new HashMap<>();
                String reqUrl;

                Type resType;

                // Each branch picks the list URL, the paging parameter and a Gson type token for
                // the element type, so the handler delivers bizObj as a typed list; any unknown
                // listType falls back to comments.
                switch (listType) {
                    case LIST_TYPE_COMMENTS:
                    default:
                        reqUrl = "https://www.petapp.example/app/rest/msgComment/getCommentsByMsgId";
                        // startDate is sent only when paging onward with a known cursor; otherwise
                        // the first page is requested.
                        if (!reloadFromStart && commentStartDate != null) {
                            listParams.put("startDate", commentStartDate);
                        }
                        resType = new TypeToken<List<MsgCommentVO>>() {
                        }.getType();
                        break;
                    case LIST_TYPE_FORWARDS:
                        reqUrl = "https://www.petapp.example/app/rest/message/getForwardsByMsgId";
                        if (!reloadFromStart && forwardStartDate != null) {
                            listParams.put("startDate", forwardStartDate);
                        }
                        resType = new TypeToken<List<MessageVO>>() {
                        }.getType();
                        break;
                    case LIST_TYPE_LIKES:
                        reqUrl = "https://www.petapp.example/app/rest/user/getMsglikeUsers";
                        // the page index moves only when its page arrives
                        if (!reloadFromStart) {
                            // Example: with likeIndex 0 this sends index "1".
                            listParams.put("index", "" + (likeIndex + 1));
                        }
                        resType = new TypeToken<List<UserVO>>() {
                        }.getType();
                        break;
                }
                // Each request asks for up to 50 items of this message's list.
                listParams.put("count", "50");
                listParams.put("msgId", messageItem.getId());
                ApiResponseHandler apiResponseHandler = new ApiResponseHandler(this, resType);

                apiResponseHandler.setListener(this);

                // GET request.
                MultipartJsonRequest req = new MultipartJsonRequest(Request.Method.GET,
                        reqUrl, apiResponseHandler, apiResponseHandler, listParams);

                // Tag 100 routes the response to the page-handling branch of onRequestComplete.
                apiResponseHandler.setExtraCode(100);
                MaoMaoApplication.addToRequestQueue(req);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgview_user_avatar:
                openUserDetail(messageItem.getPoster());
                break;
            // Opens the forwarded message in another instance of this activity, or shows a toast
            // if it was deleted.
            case R.id.fwd_message:
                // Open the forwarded message.
                String fwMsgId = messageItem.getFwMsgId();

                if (fwMsgId != null) {
                    // There exists forwarded message.
                    MessageVO fwMsg = messageItem.getFwMsgVO();

                    if (fwMsg != null) {
                        // Open the forwarded message.
                        Intent fwdMsgIntent = new Intent(this, MsgDetailActivity.class);
                        fwdMsgIntent.putExtra("com.welneto.maomao.extra_messagevo", fwMsg);
                        startActivity(fwdMsgIntent);
                    } else {
                        // The forwarded message has been deleted.
                        Toast.makeText(this, R.string.toast_view_del_fwd_msg, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.imgview_msg_extra_action:
                // The delete item is removed from the popup unless the viewer posted the message
                // or is an admin; onMenuItemClick checks the same condition again before deleting.
                PopupMenu popup = new PopupMenu(this, v);
                MenuInflater inflater = popup.getMenuInflater();

                inflater.inflate(R.menu.popup_msg_detail_extra_action, popup.getMenu());

                if (!AppUtils.isSameUser(messageItem.getPoster(), MaoMaoApplication.getInstance().getCurrentUser())
                        && !AppUtils.isAdmin()) {
                    popup.getMenu().removeItem(R.id.action_delete);
                }

                popup.setOnMenuItemClickListener(this);

                popup.show();
                break;
            case R.id.btn_action_comment:
                if (MaoMaoApplication.getInstance().isLoggedIn() && MaoMaoApplication.getInstance().getCurrentUser() != null) {
                    // Opens the compose screen with type 102 and this message; replies from the
                    // context menu use the same type and also attach the comment.
                    Intent commentIntent = new Intent(this, NewMsgActivity.class);

                    commentIntent.putExtra("com.welneto.maomao.extra_new_msg_type", 102);
                    commentIntent.putExtra("com.welneto.maomao.extra_messagevo", messageItem);
                    startActivity(commentIntent);
                } else {
                    AppUtils.showNeedLoginDialog(this);
                }
                break;
            case R.id.btn_action_forward:
                if (MaoMaoApplication.getInstance().isLoggedIn() && MaoMaoApplication.getInstance().getCurrentUser() != null) {
                    // A forward of a message whose original is gone cannot be forwarded again;
                    // otherwise compose opens with type 101 and this message.
                    String fwdMsgId = messageItem.getFwMsgId();

                    MessageVO fwdMsg = messageItem.getFwMsgVO();

                    if (fwdMsgId != null && fwdMsg == null) {
                        // The original msg has been deleted.
                        Toast.makeText(this, R.string.toast_view_del_fwd_msg, Toast.LENGTH_SHORT).show();
                    } else {
                        Intent forwardIntent = new Intent(this, NewMsgActivity.class);
                        forwardIntent.putExtra("com.welneto.maomao.extra_messagevo", messageItem);
                        forwardIntent.putExtra("com.welneto.maomao.extra_new_msg_type", 101);
                        startActivity(forwardIntent);
                    }
                } else {
                    AppUtils.showNeedLoginDialog(this);
                }
                break;
            case R.id.detail_header_fwd_count:
                Logger.debug(tag, "LIST_TYPE_FORWARDS clicked");
                // The first switch to forwards creates the list and loads it with the spinner
                // showing. Later switches restore the cached forwards and set load-more from
                // forwardsEnd without reloading.
                if (listType != LIST_TYPE_FORWARDS) {
                    listType = LIST_TYPE_FORWARDS;

                    if (forwardMsgs == null) {
                        forwardMsgs = new ArrayList<>();
                        clearItems();
                        mSwipeRefreshLayout.setRefreshing(true);
                        onRefresh();
                    } else {
                        clearItems();
                        if (forwardMsgs.size() > 0) {
                            listItems.addAll(forwardMsgs);
                            detailList.getOuterAdapter().notifyDataSetChanged();
                        }

                        if (forwardsEnd) {
                            // reach the end.
                            detailList.setLoadingMoreEnabled(false);
                        } else {
                            detailList.setLoadingMoreEnabled(true);
                        }
                    }
                }
                break;
            case R.id.detail_header_cmt_count:
                Logger.debug(tag, "LIST_TYPE_COMMENTS clicked");
                // The comment list always exists, so switching back only restores the cached items
                // and the load-more state.
                if (listType != LIST_TYPE_COMMENTS) {
                    listType = LIST_TYPE_COMMENTS;
                    clearItems();

                    if (comments.size() > 0) {
                        listItems.addAll(comments);
                        detailList.getOuterAdapter().notifyDataSetChanged();
                    }

                    if (commentsEnd) {
                        // reach the end.
                        detailList.setLoadingMoreEnabled(false);
                    } else {
                        detailList.setLoadingMoreEnabled(true);
                    }
                }
                break;
            case R.id.detail_header_like_count:
                Logger.debug(tag, "LIST_TYPE_LIKES clicked");
                if (listType != LIST_TYPE_LIKES) {
                    listType = LIST_TYPE_LIKES;

                    // The first switch to likes creates the list and loads it; later switches
                    // restore the cached likers and their end state.
                    if (likeUsers == null) {
                        likeUsers = new ArrayList<>();
                        listItems.clear();
                        detailList.getOuterAdapter().notifyDataSetChanged();
                        mSwipeRefreshLayout.setRefreshing(true);
                        onRefresh();
                    } else {
                        clearItems();
                        if (likeUsers.size() > 0) {
                            listItems.addAll(likeUsers);
                            detailList.getOuterAdapter().notifyDataSetChanged();
                        }
                        if (likesEnd) {
                            // reach the end.
                            detailList.setLoadingMoreEnabled(false);
                        } else {
                            detailList.setLoadingMoreEnabled(true);
                        }
                    }
                }
                break;
            case R.id.btn_action_like:
                if (MaoMaoApplication.getInstance().isLoggedIn() && MaoMaoApplication.getInstance().getCurrentUser() != null) {
                    if (!AppUtils.isNetworkAvailable(this)) {
                        Toast.makeText(this, getString(R.string.toast_no_network_connection), Toast.LENGTH_SHORT).show();
                    } else {
                        // The button is toggled before the request so the tap shows at once;
                        // messageItem changes only in the 215 success branch, and a failure
                        // restores the button.
                        v.setActivated(!v.isActivated());

                        Map<String, String> formData = new HashMap<>();
                        formData.put("msgId", messageItem.getId());
                        // Asks for the opposite of the current flag. Example: liked "true" sends
                        // isLike "false".
                        formData.put("isLike", "true".equals(messageItem.getLiked()) ? "false" : "true");

                        ApiResponseHandler likeResponseHandler = new ApiResponseHandler(this);
                        likeResponseHandler.setListener(this);
                        likeResponseHandler.setExtraCode(215);

                        // POST request.
                        MultipartJsonRequest likeRequest = new MultipartJsonRequest(Request.Method.POST,
                                "https://www.petapp.example/app/rest/message/like", likeResponseHandler,
                                likeResponseHandler, formData);

                        MaoMaoApplication.addToRequestQueue(likeRequest);
                    }
                } else {
                    AppUtils.showNeedLoginDialog(this);
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (MaoMaoApplication.getInstance().isLoggedIn() && MaoMaoApplication.getInstance().getCurrentUser() != null) {
            boolean result;
            BPRecyclerView.ItemContextInfo info = (BPRecyclerView.ItemContextInfo) item.getMenuInfo();
            int id = item.getItemId();

            // Deal with the result.
            switch (listType) {
                case LIST_TYPE_COMMENTS:
                    final MsgCommentVO currentComment = comments.get(info.position);

                    switch (id) {
                        // Reply opens compose with this message and the chosen comment attached.
                        case R.id.action_reply_comment:
                            Intent replyIntent = new Intent(this, NewMsgActivity.class);

                            replyIntent.putExtra("com.welneto.maomao.extra_new_msg_type", 102);
                            replyIntent.putExtra("com.welneto.maomao.extra_messagevo", messageItem);
                            replyIntent.putExtra("com.welneto.maomao.extra_msg_commentvo", currentComment);
                            startActivity(replyIntent);
                            result = true;
                            break;
                        case R.id.action_show_user_detail:
                            openUserDetail(currentComment.getCommenter());
                            result = true;
                            break;
                        case R.id.action_delete:
                            // The position is stored before deleteSelected because both that
                            // method and the 115 completion index the lists with it.
                            selectedPosition = info.position;
                            deleteSelected();
                            result = true;
                            break;
                        default:
                            result = super.onContextItemSelected(item);
                            break;
                    }
                    break;

                case LIST_TYPE_FORWARDS:
                    MessageVO messageVO = forwardMsgs.get(info.position);
                    switch (id) {
                        case R.id.action_show_user_detail:
                            openUserDetail(messageVO.getPoster());
                            result = true;
                            break;
                        case R.id.action_delete:
                            selectedPosition = info.position;
                            deleteSelected();
                            result = true;
                            break;
                        case R.id.action_show_msg_detail:
                            // The forward row's forwarded-message field is set to this message
                            // before it is passed on, so the opened screen can show this message
                            // as the forwarded one; the forward and comment actions below do the
                            // same.
                            messageVO.setFwMsgVO(messageItem);

                            Intent fwdMsgIntent = new Intent(this, MsgDetailActivity.class);

                            fwdMsgIntent.putExtra("com.welneto.maomao.extra_messagevo", messageVO);
                            startActivity(fwdMsgIntent);
                            result = true;
                            break;
                        case R.id.action_forward:
                            // Forwarding a forward checks the login again and shows the login
                            // dialog if it fails; the menu item counts as handled either way.
                            if (MaoMaoApplication.getInstance().isLoggedIn() && MaoMaoApplication.getInstance().getCurrentUser() != null) {
                                messageVO.setFwMsgVO(messageItem);

                                Intent forwardIntent = new Intent(this, NewMsgActivity.class);

                                forwardIntent.putExtra("com.welneto.maomao.extra_messagevo", messageVO);
                                forwardIntent.putExtra("com.welneto.maomao.extra_new_msg_type", 101);
                                startActivity(forwardIntent);
                            } else {
                                AppUtils.showNeedLoginDialog(this);
                            }
                            result = true;
                            break;
                        case R.id.action_comment:
                            if (MaoMaoApplication.getInstance().isLoggedIn() && MaoMaoApplication.getInstance().getCurrentUser() != null) {
                                Intent commentIntent = new Intent(this, NewMsgActivity.class);

                                messageVO.setFwMsgVO(messageItem);
                                commentIntent.putExtra("com.welneto.maomao.extra_new_msg_type", 102);
                                commentIntent.putExtra("com.welneto.maomao.extra_messagevo", messageVO);
                                startActivity(commentIntent);
                            } else {
                                AppUtils.showNeedLoginDialog(this);
                            }

                            result = true;
                            break;
                        default:
                            result = super.onContextItemSelected(item);
                            break;
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
            return result;
        } else {
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // A serialized message takes precedence; the id is used only when no message was passed.
        messageItem = (MessageVO) getIntent().getSerializableExtra("com.welneto.maomao.extra_messagevo");
        mMsgID = getIntent().getStringExtra("com.welneto.maomao.extra_msg_id");

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_color_1, R.color.swipe_refresh_color_2, R.color.swipe_refresh_color_3);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // setup the comment list.
        detailList = (BPRecyclerView) findViewById(R.id.msg_detail_list);
        detailList.addOnScrollListener(scrollListener);
        detailList.setOnLoadingMoreListener(this);

        // setup adapter and listener.
        MessageAdapter msgAdapter = new MessageAdapter(this, listItems);
        msgAdapter.setItemClickListener(this);
        detailList.setAdapter(msgAdapter);

        // setup layout manager.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        detailList.setLayoutManager(layoutManager);
        detailList.setItemAnimator(new DefaultItemAnimator());

        findViewById(R.id.btn_action_comment).setOnClickListener(this);
        findViewById(R.id.btn_action_forward).setOnClickListener(this);
        View likeButton = findViewById(R.id.btn_action_like);
        // Off when no message is loaded yet; the 105 completion sets it again from the fetched
        // message.
        likeButton.setActivated(messageItem != null && "true".equals(messageItem.getLiked()));
        likeButton.setOnClickListener(this);

        if (messageItem != null) {
            setupHeader();

            // Posted so the spinner and the first load run from the view's message queue rather
            // than during onCreate.
            mSwipeRefreshLayout.post(new Runnable() {
                     @Override
                     public void run() {
                         mSwipeRefreshLayout.setRefreshing(true);
                         onRefresh();
                     }
                 }
            );
        } else if (!AppUtils.isEmpty(mMsgID)) {
            // With only an id, the header is built later, in the 105 branch of onRequestComplete.
            mSwipeRefreshLayout.setRefreshing(true);
            requestMessage();
        } else {
            // With neither a message nor an id there is nothing to show.
            Toast.makeText(this, R.string.data_error, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        BPRecyclerView.ItemContextInfo info = (BPRecyclerView.ItemContextInfo) menuInfo;

        switch (listType) {
            case LIST_TYPE_COMMENTS:
                MenuInflater commentMenuInflater = getMenuInflater();

                commentMenuInflater.inflate(R.menu.context_menu_cmt_item_action, menu);

                if (!AppUtils.isSameUser(comments.get(info.position).getCommenter(), MaoMaoApplication.getInstance().getCurrentUser())
                        && !AppUtils.isAdmin()) {
                    menu.removeItem(R.id.action_delete);
                }
                break;
            case LIST_TYPE_FORWARDS:
                MenuInflater forwardMenuInflater = getMenuInflater();
                forwardMenuInflater.inflate(R.menu.context_menu_fwd_item_action, menu);

                if (!AppUtils.isSameUser(forwardMsgs.get(info.position).getPoster(), MaoMaoApplication.getInstance().getCurrentUser())
                        && !AppUtils.isAdmin()) {
                    menu.removeItem(R.id.action_delete);
                }
                break;
            default:
                break;
        }
        menu.setHeaderTitle(R.string.context_menu_title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_msg_detail, menu);
        collectMenuItem = menu.findItem(R.id.post_detail_action_collect);
        collectCount = messageItem != null ? messageItem.getCollectCount() : 0;
        collectMenuItem.setTitle(getString(R.string.collect_count, collectCount));
        collectMenuItem.setIcon(messageItem != null && "true".equals(messageItem.getCollected()) ? R.drawable.ic_star_fill : R.drawable.ic_star_outline);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the scroll listener that this activity attached in onCreate.
        detailList.removeOnScrollListener(scrollListener);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete:
                if (AppUtils.isSameUser(messageItem.getPoster(), MaoMaoApplication.getInstance().getCurrentUser())
                        || AppUtils.isAdmin()) {
                    Map<String, String> formData = new HashMap<>();
                    formData.put("msgId", messageItem.getId());
                    ApiResponseHandler apiResponseHandler = new ApiResponseHandler(this,
                            R.string.toast_del_successful,
                            R.string.toast_del_failed);

                    apiResponseHandler.setListener(this);
                    apiResponseHandler.setExtraCode(116);

                    // POST request.
                    MultipartJsonRequest mr = new MultipartJsonRequest(Request.Method.POST,
                            "https://www.petapp.example/app/rest/message/delete", apiResponseHandler, apiResponseHandler, formData);
                    MaoMaoApplication.addToRequestQueue(mr);
                }
                break;

            case R.id.action_report:
                Intent reportIntent = new Intent(this, ReportActivity.class);

                reportIntent.putExtra("com.welneto.maomao.extra_msg_id", messageItem.getId());
                startActivity(reportIntent);
                break;

            default:
                return false;
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.post_detail_action_share:
                AppUtils.shareMessage(this, messageItem);
                break;
            case R.id.post_detail_action_collect:
                if (MaoMaoApplication.getInstance().isLoggedIn() && MaoMaoApplication.getInstance().getCurrentUser() != null) {
                    if (!AppUtils.isNetworkAvailable(this)) {
                        Toast.makeText(this, getString(R.string.toast_no_network_connection), Toast.LENGTH_SHORT).show();
                    } else {
                        // The menu can exist before a fetched message arrives, so a tap then only
                        // logs.
                        if (messageItem == null) {
                            Logger.error(tag, "messageItem is null!");
                            return true;
                        }
                        Map<String, String> formData = new HashMap<>();
                        formData.put("msgId", messageItem.getId());

                        ApiResponseHandler apiResHandler;

                        // Asks for the opposite of the current collected flag, with toasts that
                        // match that direction.
                        if ("true".equals(messageItem.getCollected())) {
                            formData.put("isCollect", "false");
                            apiResHandler = new ApiResponseHandler(this, R.string.toast_cancel_collect_successful, R.string.toast_cancel_collect_failed);
                        } else {
                            formData.put("isCollect", "true");
                            apiResHandler = new ApiResponseHandler(this, R.string.toast_collect_successful, R.string.toast_collect_failed);
                        }

                        apiResHandler.setListener(this);
                        apiResHandler.setExtraCode(210);
                        // POST request.
                        MultipartJsonRequest req = new MultipartJsonRequest(Request.Method.POST,
                                "https://www.petapp.example/app/rest/message/collect", apiResHandler, apiResHandler,
                                formData);
                        MaoMaoApplication.addToRequestQueue(req);
                    }
                } else {
                    AppUtils.showNeedLoginDialog(this);
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * should we scroll to a specific position? only do once.
     */
    private boolean scrollToPosDone = false;

    @Override
    protected void onResume() {
        super.onResume();
    }
}
