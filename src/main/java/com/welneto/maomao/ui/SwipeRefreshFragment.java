/*
 * Provides a base fragment that inflates the shared content layout, colours its SwipeRefreshLayout
 * and registers itself as the refresh listener. The default onRefresh only logs. In debug builds
 * with log level 13 or higher, it also clears the spinner after three seconds, so a pull never
 * leaves the indicator spinning.
 */
package com.welneto.maomao.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welneto.maomao.R;
import com.welneto.maomao.log.Logger;
import com.welneto.maomao.common.ui.BaseFragment;
import com.welneto.maomao.util.AppUtils;

public class SwipeRefreshFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Null until onCreateView has run; the delayed task checks for that.
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_content, container, false);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_color_1, R.color.swipe_refresh_color_2, R.color.swipe_refresh_color_3);
        swipeRefreshLayout.setOnRefreshListener(this);
        return view;
    }

    @Override
    public void onRefresh() {
        //This is a dummy implementation; subclasses are expected to override it
        Logger.debug(tag, "onRefresh():This is dummy implements!!!, this method must be overrided");
        if (AppUtils.isDebug() && (AppUtils.getLogLevel() >= 13)) {
            Logger.info(tag, "refreshing");
            // The Handler is bound to the thread that calls onRefresh, and the task runs there
            // after 3000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    } else {
                        try {
                            throw new Exception("child class must override onRefresh() method");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, 3000);
        }
    }
}
