/*
 * Shows a user's pictures in a grid, loads them 20 at a time, and opens a full-screen viewer when
 * one is tapped. onRefresh sends a GET request for page 0 or for the next page, depending on
 * isRefresh. The scroll detector clears isRefresh when the grid reaches the bottom, unless an
 * earlier empty page set noMoreData. onRequestComplete merges the results into pictureUrls, which
 * backs the adapter, shows a hint when nothing is loaded, and resets isRefresh to true.
 */
package com.welneto.maomao.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.android.volley.Request;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welneto.maomao.MaoMaoApplication;
import com.welneto.maomao.R;
import com.welneto.maomao.adapter.ViewHolderUtil;
import com.welneto.maomao.log.Logger;
import com.welneto.maomao.common.listener.AbsListViewScrollDetector;
import com.welneto.maomao.common.net.ApiResponseHandler;
import com.welneto.maomao.common.net.MultipartJsonRequest;
import com.welneto.maomao.common.net.ResponseInfo;
import com.welneto.maomao.common.ui.BaseAppCompatActivity;
import com.welneto.maomao.common.ui.ImageViewerActivity;
import com.welneto.maomao.model.UserVO;
import com.welneto.maomao.util.AppUtils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserPictureActivity extends BaseAppCompatActivity
        implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Hint shown only when the grid is empty: child 0 after an empty successful load, child 1
     * after a failed one.
     */
    private ViewAnimator contentAnimator;

    private UserVO user;
    private PictureGridAdapter adapter;
    /**
     * When true, the next onRefresh loads page 0. The bottom-scroll handler clears it for one
     * request.
     */
    private boolean isRefresh = true;
    /**
     * Shared with the adapter and changed in place, then announced with notifyDataSetChanged.
     */
    private ArrayList<String> pictureUrls = new ArrayList<>();
    private int pageIndex = 0;
    /**
     * Set when a load-more returns no pictures. It stops further bottom-scroll loads until a
     * refresh clears it.
     */
    private boolean noMoreData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_picture);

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

        GridView picGridview = (GridView) findViewById(R.id.gridview);
        picGridview.setOnScrollListener(scrollListener);
        picGridview.setOnItemClickListener(this);
        adapter = new PictureGridAdapter(this, R.layout.simple_imgview, pictureUrls);
        picGridview.setAdapter(adapter);

        contentAnimator = (ViewAnimator) findViewById(R.id.viewanimator_no_content_hint);
        // Stays hidden until a reply shows the grid is empty.
        contentAnimator.setVisibility(View.GONE);
        TextView noContentTxt = (TextView) findViewById(R.id.txtview_no_content_hint);
        noContentTxt.setText(getString(R.string.no_picture_hint));
        TextView errorTxt = (TextView) findViewById(R.id.txtview_loading_error);
        errorTxt.setText(getString(R.string.loading_error_pull_to_retry));

        // The intent's user is used first, with the current app user as fallback. If neither
        // exists, only a toast is shown and nothing loads.
        user = (UserVO) getIntent().getSerializableExtra("com.welneto.maomao.extra_uservo");
        if (user == null) {
            user = MaoMaoApplication.getInstance().getCurrentUser();
        }

        if (user == null) {
            Toast.makeText(this, R.string.data_error, Toast.LENGTH_SHORT).show();
        } else {
            mRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mRefreshLayout.setRefreshing(true);
                    onRefresh();
                }
            });
        }
    }

    /**
     * Shows each URL as a square image. The size is computed once so the configured number of
     * columns fills the screen width between the side margins.
     */
    private static class PictureGridAdapter extends ArrayAdapter<String> {
        private final Context context;
        private final int layoutResId;
        private AbsListView.LayoutParams itemLayoutParams;
        private int itemSize;

        public PictureGridAdapter(Context context, int layoutResId, List<String> dataList) {
            super(context, layoutResId, dataList);
            this.context = context;
            this.layoutResId = layoutResId;
            initItemSize();
        }

        private void initItemSize() {
            int spacingPx = (int)context.getResources().getDimension(R.dimen.img_grid_spacing);
            int columnCount = context.getResources().getInteger(R.integer.user_pic_gridview_col_nums);
            int leftMarginPx = (int) context.getResources().getDimension(R.dimen.activity_horizontal_margin);
            int rightMarginPx = (int) context.getResources().getDimension(R.dimen.activity_horizontal_margin);

            WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Point screenSize = new Point();
            windowManager.getDefaultDisplay().getSize(screenSize);

            int screenWidth = screenSize.x;
            // Example: a 1080 px wide screen with 48 px margins on each side, 8 px spacing and 3
            // columns gives (1080 - 96 - 16) / 3 = 322 px. Integer division drops the remainder.
            itemSize = (screenWidth  - leftMarginPx - rightMarginPx - spacingPx * (columnCount - 1)) / columnCount;
            itemLayoutParams = new AbsListView.LayoutParams(itemSize, itemSize);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // Reuses the recycled view when there is one and inflates the layout otherwise.
            if(rowView == null) {
                rowView = LayoutInflater.from(context).inflate(layoutResId, parent, false);
            }

            ImageView iconImg = (ImageView) ViewHolderUtil.get(rowView, R.id.simple_imgview);
            // Every cell gets the same square layout params, so the grid stays uniform.
            iconImg.setLayoutParams(itemLayoutParams);
            iconImg.setScaleType(ImageView.ScaleType.FIT_XY);

            // Asks for an image resized to the cell size instead of the full picture.
            String url = AppUtils.getResizedImageUrl(getItem(position), itemSize, itemSize);
            ImageLoader.getInstance().displayImage(url, iconImg);
            return rowView;
        }
    }

    /**
     * Turns each stored URL into an absolute one for the viewer. A list that AppUtils treats as
     * empty gives an empty result.
     */
    private ArrayList<String> toImageUrls(List<String> picUrls) {
        ArrayList<String> urlList = new ArrayList<String>();
        if (!AppUtils.isListEmpty(picUrls)) {
            for (String url : picUrls) {
                urlList.add(AppUtils.toAbsoluteUrl(url));
            }
        }
        return urlList;
    }

    @Override
    public void onRequestComplete(boolean isOk, Object result, ResponseInfo responseInfo) {
        super.onRequestComplete(isOk, result, responseInfo);
        mRefreshLayout.setRefreshing(false);
        if (isOk) {
            if (result instanceof List) {
                List<String> resultList = (List<String>) result;
                // An empty load-more leaves the grid unchanged and sets noMoreData. An empty
                // refresh still clears the grid.
                if (resultList.size() > 0 || isRefresh) {
                    if (isRefresh) {
                        pictureUrls.clear();
                        pictureUrls.addAll(0, resultList);
                    } else {
                        pictureUrls.addAll(resultList);
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    if(!noMoreData) {
                        noMoreData = true;
                    }
                }
            }

            // After any successful reply the hint follows the list: it shows the no-picture child
            // when the list is empty and is hidden otherwise.
            if(pictureUrls.size() == 0) {
                contentAnimator.setVisibility(View.VISIBLE);
                contentAnimator.setDisplayedChild(0);
            } else {
                contentAnimator.setVisibility(View.GONE);
            }
        } else {
            // A failed load-more gives back its page index. The error hint appears only when there
            // is nothing to show, so pictures already loaded stay on screen.
            if (!isRefresh) {
                pageIndex--;
            }
            if(pictureUrls.size() == 0) {
                contentAnimator.setVisibility(View.VISIBLE);
                contentAnimator.setDisplayedChild(1);
            }
        }

        // Returns to refresh mode after every reply.
        isRefresh = true;
    }

    @Override
    public void onRefresh() {
        if (AppUtils.isDebug() && AppUtils.getLogLevel() >= 13) {
            Logger.debug(tag, "refreshing");
        }

        // Offline: stop the spinner, show a toast and return to refresh mode. pageIndex is
        // untouched because it is only changed further down.
        if (!AppUtils.isNetworkAvailable(this)) {
            mRefreshLayout.setRefreshing(false);
            Toast.makeText(this, getString(R.string.toast_no_network_connection), Toast.LENGTH_SHORT).show();
            isRefresh = true;
            return;
        }

        if (user == null) {
            mRefreshLayout.setRefreshing(false);
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("userId", user.getId());
        params.put("count", "20");
        Type listType = new TypeToken<List<String>>() {}.getType();
        String url = "https://www.petservice.example/app/rest/user/getUserPics";

        params.put("count", "20");
        // A refresh sends index 0 and clears noMoreData. A load-more pre-increments, so a
        // pageIndex of 1 sends index 2.
        if(isRefresh) {
            params.put("index", "0");
            pageIndex = 0;
            noMoreData = false;
        }
        else {
            params.put("index", String.valueOf(++pageIndex));
        }

        // Parsed as a list of strings. No extra code is set, so every reply is handled as a
        // picture page.
        ApiResponseHandler responseHandler = new ApiResponseHandler(this, listType);
        responseHandler.setListener(this);

        MultipartJsonRequest request = new MultipartJsonRequest(Request.Method.GET,
                url,
                responseHandler, responseHandler, params);

        MaoMaoApplication.addToRequestQueue(request);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, ImageViewerActivity.class);
        // Passes the full list of absolute URLs and the tapped position, so the viewer opens at
        // that picture.
        intent.putStringArrayListExtra("com.welneto.maomao.extra_img_uri_list", toImageUrls(pictureUrls));
        intent.putExtra("com.welneto.maomao.extra_img_uri_list_cur_pos", position);
        startActivity(intent);
    }

    AbsListViewScrollDetector scrollListener = new AbsListViewScrollDetector() {
        @Override
        public void onScrolledToBottom(View v) {
            super.onScrolledToBottom(v);
            // Each bottom hit starts one load-more, unless the last one came back empty.
            if(!noMoreData) {
                isRefresh = false;
                onRefresh();
            }
        }
    };
}
