/*
 * Scroll listener for RecyclerView that maps onScrolled deltas to empty onScrollUp and
 * onScrollDown hooks and, for linear layouts only, tracks whether the last item is flush with the
 * view's bottom edge. onScrolled sets that flag, and onScrollStateChanged reads it when scrolling
 * stops to call onScrolledToBottom. The layout manager's kind is detected on the first scroll with
 * items and then kept in layoutManagerType for the life of the detector.
 */
package com.welneto.maomao.common.listener;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import com.welneto.maomao.log.Logger;
import com.welneto.maomao.util.AppUtils;

public abstract class RecyclerViewScrollDetector extends RecyclerView.OnScrollListener {

    private int scrollThreshold = 10;
    /**
     * Only the linear branch ever sets this, so grid and staggered layouts keep it false and never
     * reach onScrolledToBottom.
     */
    private boolean scrolledToBottom = false;
    // 601: linear, 602: grid, 603: staggered grid
    private int layoutManagerType = -1;

    public void onScrollUp(View view) {

    }

    public void onScrollDown(View view) {

    }

    public void onScrolledToBottom(View view) {

    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // The bottom event fires only once scrolling has come to rest at the bottom.
        if (scrolledToBottom && newState == RecyclerView.SCROLL_STATE_IDLE) {
            onScrolledToBottom(recyclerView);
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Empty adapters return before any hook runs or any type is detected.
        if (layoutManager.getItemCount() == 0) {
            return;
        }

        // dy of at least 10 calls onScrollDown, dy of -10 or less calls onScrollUp;
        // smaller moves call neither.
        if (dy >= scrollThreshold) {
            onScrollDown(recyclerView);
        } else if (dy <= scrollThreshold * -1) {
            onScrollUp(recyclerView);
        }

        if (layoutManagerType == -1) {
            // GridLayoutManager is tested before LinearLayoutManager because it is a subclass of
            // it and would otherwise be classed as linear.
            if (layoutManager instanceof GridLayoutManager) {
                layoutManagerType = 602;
            } else if (layoutManager instanceof LinearLayoutManager) {
                layoutManagerType = 601;
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                layoutManagerType = 603;
            } else {
                // Only reached on the first scroll with some other LayoutManager; the exception
                // propagates out of the scroll callback.
                throw new RuntimeException("Unsupported LayoutManager used. Valid ones are LinearLayoutManager, GridLayoutManager and StaggeredGridLayoutManager");
            }
        }

        switch (layoutManagerType) {
            case 601:
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();

                int[] recyclerLoc = new int[2];
                int[] itemViewLoc = new int[2];
                // findViewByPosition returns null when the position is not laid out, including the
                // -1 that findLastVisibleItemPosition gives when no item is visible; both null
                // checks below then force the flag false.
                View lastItemView = layoutManager.findViewByPosition(lastVisibleItemPosition);
                recyclerView.getLocationOnScreen(recyclerLoc);

                int lastChildY;
                if (lastItemView != null) {
                    lastItemView.getLocationOnScreen(itemViewLoc);
                    lastChildY = itemViewLoc[1] + lastItemView.getHeight();
                } else {
                    lastChildY = -100;
                }
                int recyclerViewY = recyclerLoc[1] + recyclerView.getHeight();

                int itemBottomMargin = 0;
                int itemDecorBottom = 0;
                if (lastItemView != null) {
                    itemDecorBottom = layoutManager.getBottomDecorationHeight(lastItemView);
                    ViewGroup.LayoutParams itemMarginParams = lastItemView.getLayoutParams();
                    if (itemMarginParams != null && itemMarginParams instanceof ViewGroup.MarginLayoutParams) {
                        itemBottomMargin = ((ViewGroup.MarginLayoutParams) itemMarginParams).bottomMargin;
                    }
                }

                int paddingBottom = recyclerView.getPaddingBottom();
                // Bottom means the last adapter item is the last visible one and its bottom edge,
                // plus bottom decoration, bottom margin and the view's bottom padding, equals the
                // view's bottom on screen exactly; e.g. top 200 and height 1000 give 1200, matched
                // by 1180 + 8 + 4 + 8.
                scrolledToBottom = lastItemView != null
                        && lastVisibleItemPosition == layoutManager.getItemCount() - 1
                        && lastChildY + itemDecorBottom + itemBottomMargin + paddingBottom == recyclerViewY;
                if (AppUtils.isDebug() && AppUtils.getLogLevel() >= 14) {
                    Logger.verbose("RecyclerViewScrollDetector", "itemDecorBottom: " + itemDecorBottom);
                    Logger.verbose("RecyclerViewScrollDetector", "lastChildY: " + lastChildY);
                    Logger.verbose("RecyclerViewScrollDetector", "recyclerViewY: " + recyclerViewY);
                    Logger.verbose("RecyclerViewScrollDetector", "itemBottomMargin: " + itemBottomMargin);
                    Logger.verbose("RecyclerViewScrollDetector", "scrolledToBottom: " + scrolledToBottom);
                }
                break;
            case 602:
            // Grid and staggered layouts fall through here without any bottom check.
            case 603:
                break;
            default:
                // Unreachable while the detection above assigns only 601, 602 or 603.
                throw new RuntimeException("Invalid layoutManagerType");
        }
    }
}
