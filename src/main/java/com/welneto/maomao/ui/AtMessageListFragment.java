/*
 * Lists messages that mention the current user, 20 per request. Refresh and paging state come from
 * MessageListFragment: reloadFromTop chooses between the first page and the next one. This
 * subclass only builds the request and tracks which page was last loaded.
 */
package com.welneto.maomao.ui;

import android.widget.Toast;

import com.android.volley.Request;
import com.welneto.maomao.MaoMaoApplication;
import com.welneto.maomao.R;
import com.welneto.maomao.log.Logger;
import com.welneto.maomao.common.net.ApiResponseHandler;
import com.welneto.maomao.common.net.MultipartJsonRequest;
import com.welneto.maomao.common.net.ResponseInfo;
import com.welneto.maomao.model.MessageVO;
import com.welneto.maomao.model.UserVO;
import com.welneto.maomao.util.AppUtils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AtMessageListFragment extends MessageListFragment {
    /**
     * Index of the last page that arrived. The next load-more asks for this value plus one.
     */
    private int pageIndex = 0;

    public static AtMessageListFragment newInstance() {
        return new AtMessageListFragment();
    }

    @Override
    public void onRefresh() {
        if (AppUtils.isDebug() && (AppUtils.getLogLevel() >= 13)) {
            Logger.info(tag, "refreshing");
        }

        // Without a network or a logged-in user, both the refresh and load-more indicators are
        // stopped and reloadFromTop is set back to true, so the next attempt starts from the first
        // page.
        if (!AppUtils.isNetworkAvailable(activity)) {
            swipeRefreshLayout.setRefreshing(false);
            recyclerView.finishLoadingMore(false);
            reloadFromTop = true;
            Toast.makeText(activity, getString(R.string.toast_no_network_connection), Toast.LENGTH_SHORT).show();
            return;
        }

        MaoMaoApplication mma = MaoMaoApplication.getInstance();
        UserVO userVO = mma.getCurrentUser();

        if (!(mma.isLoggedIn() && userVO != null)) {
            swipeRefreshLayout.setRefreshing(false);
            recyclerView.finishLoadingMore(false);
            reloadFromTop = true;
            AppUtils.showNeedLoginDialog(activity);
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", userVO.getId());
        // the page index moves only when its page arrives, in onRequestComplete
        if (reloadFromTop) {
            params.put("index", "0");
        } else {
            params.put("index", String.valueOf(pageIndex + 1));
        }
        params.put("count", "20");

        Type listType = new TypeToken<List<MessageVO>>(){}.getType();
        ApiResponseHandler responseHandler = new ApiResponseHandler(activity, listType);
        responseHandler.setListener(this);
        // Extra code 100 tags the response so that onRequestComplete only counts pages from this
        // request.
        responseHandler.setExtraCode(100);
        MultipartJsonRequest jsonRequest = new MultipartJsonRequest(Request.Method.GET,
                "https://www.pets.example/app/rest/message/getAtUserMessages",
                responseHandler,
                responseHandler,
                params);
        MaoMaoApplication.addToRequestQueue(jsonRequest);
    }

    @Override
    public void onRequestComplete(boolean result, Object data, ResponseInfo rspInfo) {
        // pageIndex is updated before the superclass runs, while reloadFromTop still describes the
        // request that was sent. Example: with pageIndex 2, a load-more asks for index 3; 20 items
        // move it to 3, while an empty page leaves it at 2 so the same index is asked again. A
        // refresh sets it to 0.
        if (result && rspInfo.getExtraCode() == 100 && data instanceof List
                && (reloadFromTop || ((List<?>) data).size() > 0)) {
            pageIndex = reloadFromTop ? 0 : pageIndex + 1;
        }
        super.onRequestComplete(result, data, rspInfo);
    }
}
