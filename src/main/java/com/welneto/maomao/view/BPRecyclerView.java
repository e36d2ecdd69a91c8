/*
 * Wraps the caller's adapter in an OuterAdapter that puts header views before the data items and
 * shifts every position by the header count in both directions. The wrapped adapter's change
 * notices are forwarded with that shift, so callers keep working in data positions. While
 * scrolling down, it calls the load-more listener once the last item shows, then waits for
 * finishLoadingMore or setLoadingMoreEnabled before calling again. Context menu requests on a
 * child store the data position of its item, which the menu reads through getContextMenuInfo.
 */
package com.welneto.maomao.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView with header views above the data items, a load-more callback when the last item
 * scrolls into sight, and context menus that report the data position of the pressed item.
 * Positions given to and taken from callers are data positions unless said otherwise.
 */
public class BPRecyclerView extends RecyclerView {

    public interface OnLoadingMoreListener {
        void onLoadingMore();
    }

    /**
     * Menu info handed to context menu callbacks; position is the data position, never a header.
     */
    public static class ItemContextInfo implements ContextMenu.ContextMenuInfo {
        public final int position;

        public ItemContextInfo(int position) {
            this.position = position;
        }
    }

    /**
     * Header i gets view type -1000 - i, so the wrapped adapter's own view types must stay out of
     * the range -1000 down to -1000 minus the header count plus one.
     */
    private static final int HEADER_TYPE_BASE = -1000;

    private final List<View> headers = new ArrayList<>();
    private Adapter wrappedAdapter;
    private OuterAdapter outerAdapter;
    private OnLoadingMoreListener loadingMoreListener;
    private boolean loadingMore = false;
    private boolean loadingMoreEnabled = true;
    private ItemContextInfo contextInfo;

    public BPRecyclerView(Context context) {
        super(context);
    }

    public BPRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BPRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The RecyclerView only ever sees outerAdapter; the observer keeps it in step with the
        // wrapped adapter by adding headers.size() to each range start.
        wrappedAdapter = adapter;
        outerAdapter = new OuterAdapter();
        adapter.registerAdapterDataObserver(new AdapterDataObserver() {
            @Override
            public void onChanged() {
                outerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                outerAdapter.notifyItemRangeChanged(positionStart + headers.size(), itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                outerAdapter.notifyItemRangeInserted(positionStart + headers.size(), itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                outerAdapter.notifyItemRangeRemoved(positionStart + headers.size(), itemCount);
            }
        });
        super.setAdapter(outerAdapter);
    }

    /**
     * The new header goes after the existing ones; before setAdapter nothing is shown, so no
     * notice is sent.
     */
    public void addHeaderView(View header) {
        headers.add(header);
        if (outerAdapter != null) {
            outerAdapter.notifyItemInserted(headers.size() - 1);
        }
    }

    /**
     * The adapter the RecyclerView shows: headers first, then the wrapped adapter's items.
     */
    public OuterAdapter getOuterAdapter() {
        return outerAdapter;
    }

    public Adapter getWrappedAdapter() {
        return wrappedAdapter;
    }

    /**
     * Adapter position minus header count: with two headers, adapter position 5 gives 3, a header
     * at position 1 gives -1, and RecyclerView.NO_POSITION also gives a negative value.
     */
    public int getDataPosition(ViewHolder holder) {
        return holder.getAdapterPosition() - headers.size();
    }

    public void setOnLoadingMoreListener(OnLoadingMoreListener listener) {
        loadingMoreListener = listener;
    }

    /**
     * Ends the current load-more round, whatever its outcome, so that the next scroll to the end
     * can ask again.
     */
    public void finishLoadingMore(boolean success) {
        loadingMore = false;
    }

    /**
     * Clearing loadingMore here lets a load-more call fire again as soon as loading is re-enabled.
     */
    public void setLoadingMoreEnabled(boolean enabled) {
        loadingMore = false;
        loadingMoreEnabled = enabled;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // With two headers and ten items the outer count is 12, so the call fires when position 11
        // is visible during a downward scroll; loadingMore is set before the callback to suppress
        // repeats until finishLoadingMore.
        if (dy > 0 && loadingMoreListener != null && loadingMoreEnabled && !loadingMore
                && getLayoutManager() instanceof LinearLayoutManager
                && ((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition()
                >= outerAdapter.getItemCount() - 1) {
            loadingMore = true;
            loadingMoreListener.onLoadingMore();
        }
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        ViewHolder holder = findContainingViewHolder(originalView);
        // Headers, with their negative data position, get no context menu.
        if (holder == null || getDataPosition(holder) < 0) {
            return false;
        }
        // Stored before showContextMenu, which reads it back through getContextMenuInfo.
        contextInfo = new ItemContextInfo(getDataPosition(holder));
        return showContextMenu();
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return contextInfo;
    }

    /**
     * Lays out headers at outer positions 0 to headers.size() - 1, followed by the wrapped items.
     */
    public class OuterAdapter extends Adapter<ViewHolder> {

        @Override
        public int getItemCount() {
            return headers.size() + wrappedAdapter.getItemCount();
        }

        /**
         * Counts headers too, the same as getItemCount.
         */
        public int getTotalItemCount() {
            return getItemCount();
        }

        @Override
        public int getItemViewType(int position) {
            if (position < headers.size()) {
                // Position 0 becomes -1000, and position 1 becomes -1001.
                return HEADER_TYPE_BASE - position;
            }
            return wrappedAdapter.getItemViewType(position - headers.size());
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Reverses the header type: -1001 gives index 1, and the bound check sends any type
            // outside the header range to the wrapped adapter.
            if (viewType <= HEADER_TYPE_BASE && HEADER_TYPE_BASE - viewType < headers.size()) {
                // ViewHolder is abstract, so an empty anonymous subclass wraps the header's own
                // view.
                return new ViewHolder(headers.get(HEADER_TYPE_BASE - viewType)) {
                };
            }
            return wrappedAdapter.onCreateViewHolder(parent, viewType);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Header views are shown as they are, with nothing to bind.
            if (position >= headers.size()) {
                wrappedAdapter.onBindViewHolder(holder, position - headers.size());
            }
        }

        /**
         * Takes a data position and notifies the outer position, headers.size() further on.
         */
        public void notifyDataItemChanged(int dataPosition) {
            notifyItemChanged(dataPosition + headers.size());
        }

        public void notifyDataItemRemoved(int dataPosition) {
            notifyItemRemoved(dataPosition + headers.size());
        }
    }
}
