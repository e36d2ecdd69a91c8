/*
 * Scroll listener for AbsListView that turns onScroll calls into three empty hooks for subclasses:
 * onScrollUp, onScrollDown and onScrolledToBottom. onScroll compares the first visible position
 * and its top offset with the values saved on the previous call to pick a direction. It also sets
 * a flag when the last item sits flush with the list's bottom edge, and onScrollStateChanged reads
 * that flag when scrolling stops.
 */
package com.welneto.maomao.common.listener;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.welneto.maomao.log.Logger;
import com.welneto.maomao.util.AppUtils;

public abstract class AbsListViewScrollDetector implements AbsListView.OnScrollListener {

    /**
     * Captured from the first non-null view passed to onScroll, so getFirstChildTop reads offsets
     * from that list afterwards.
     */
    private AbsListView listView;
    private int lastFirstVisibleItem;
    private int lastScrollY;
    private int scrollThreshold = 10;
    private boolean scrolledToBottom = false;

    private int getFirstChildTop() {
        return listView != null && listView.getChildAt(0) != null ? listView.getChildAt(0).getTop() : 0;
    }

    private boolean isSameFirstItem(int firstVisibleItem) {
        return firstVisibleItem == lastFirstVisibleItem;
    }

    public void onScrollUp(View view) {

    }

    public void onScrollDown(View view) {

    }

    public void onScrolledToBottom(View view) {

    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (AppUtils.isDebug() && AppUtils.getLogLevel() >= 14) {
            Logger.debug("AbsListViewScrollDetector", "scrolling ");
        }
        if (listView == null && view != null) {
            listView = view;
        }
        if (totalItemCount == 0) {
            return;
        }

        if (isSameFirstItem(firstVisibleItem)) {
            int newScrollY = getFirstChildTop();
            // Example: the top moves from -20 to -45, a delta of 25, which is above 10, and since
            // -20 > -45 onScrollDown fires; a move from -20 to -28 fires nothing.
            boolean isSignificantDelta = Math.abs(lastScrollY - newScrollY) > scrollThreshold;
            if (isSignificantDelta) {
                if (lastScrollY > newScrollY) {
                    onScrollDown(view);
                } else {
                    onScrollUp(view);
                }
            }
            lastScrollY = newScrollY;
        } else {
            // When the first visible position changes, the direction comes from the position alone
            // with no threshold (3 to 4 is down), and the saved offset restarts from the new first
            // child's top.
            if (firstVisibleItem > lastFirstVisibleItem) {
                onScrollDown(view);
            } else {
                onScrollUp(view);
            }
            lastScrollY = getFirstChildTop();
            lastFirstVisibleItem = firstVisibleItem;
        }

        int lastChildY;
        int listViewY;
        int itemBottomMargin;
        int listPaddingBottom;
        if (view != null && view.getChildCount() > 0) {
            int[] viewLoc = new int[2];
            int[] itemViewLoc = new int[2];
            View lastItemView = view.getChildAt(view.getChildCount() - 1);
            view.getLocationOnScreen(viewLoc);
            lastItemView.getLocationOnScreen(itemViewLoc);
            lastChildY = itemViewLoc[1] + lastItemView.getHeight();
            listViewY = viewLoc[1] + view.getHeight();

            itemBottomMargin = 0;
            ViewGroup.LayoutParams layoutParams = lastItemView.getLayoutParams();
            if (layoutParams != null && layoutParams instanceof ViewGroup.MarginLayoutParams) {
                itemBottomMargin = ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin;
            }

            listPaddingBottom = view.getPaddingBottom();
        } else {
            lastChildY = -100;
            listViewY = -200;
            itemBottomMargin = 0;
            listPaddingBottom = 0;
        }
        // Bottom means the last adapter item is visible and its bottom edge, plus its bottom
        // margin and the list's bottom padding, equals the list's bottom on screen exactly; e.g.
        // list top 100 and height 800 give 900, matched by a child bottom of 880 with margin 4 and
        // padding 16. The -100 and -200 fallbacks never match.
        scrolledToBottom = view != null
                && view.getLastVisiblePosition() == totalItemCount - 1
                && lastChildY + itemBottomMargin + listPaddingBottom == listViewY;
        if (AppUtils.isDebug() && AppUtils.getLogLevel() >= 14) {
            Logger.verbose("AbsListViewScrollDetector", "lastChildY: " + lastChildY);
            Logger.verbose("AbsListViewScrollDetector", "listViewY: " + listViewY);
            Logger.verbose("AbsListViewScrollDetector", "itemBottomMargin: " + itemBottomMargin);
            Logger.verbose("AbsListViewScrollDetector", "scrolledToBottom: " + scrolledToBottom);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (AppUtils.isDebug() && AppUtils.getLogLevel() >= 14) {
            Logger.debug("AbsListViewScrollDetector", "scrolledToBottom: " + scrolledToBottom);
            Logger.debug("AbsListViewScrollDetector", "scrollState: " + scrollState);
        }
        // The flag holds the result of the most recent onScroll call.
        if (scrolledToBottom && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            onScrolledToBottom(view);
        }
    }

}
