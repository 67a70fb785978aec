// Stand-in for the Android support library's RecyclerView: a FrameLayout holding a platform
// ListView whose rows come from a RecyclerView.Adapter (view holders, view types, notify calls).
// Scroll listeners hear onScrolled(rv, 0, dy) after each layout and each scroll of the list.
package android.support.v7.widget;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public class RecyclerView extends FrameLayout {
    final ListView list;
    private final RowAdapter rowAdapter = new RowAdapter();
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();
    private final DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rowAdapter.notifyDataSetChanged();
        }
    };
    private Adapter<?> adapter;
    private LayoutManager layoutManager;
    private int lastScrollOffset;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        list = new Rows(context);
        list.setDivider(null);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                dispatchScrolled();
            }
        });
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Only links the manager for its item count and last-visible lookups; the ListView shows rows
     * with or without a manager, while the library lays out nothing until one is set.
     */
    public void setLayoutManager(LayoutManager layout) {
        if (layoutManager != null) {
            layoutManager.recyclerView = null;
        }
        layoutManager = layout;
        if (layout != null) {
            layout.recyclerView = this;
        }
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setAdapter(Adapter<?> adapter) {
        if (this.adapter != null) {
            this.adapter.observable.unregisterObserver(adapterObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.observable.registerObserver(adapterObserver);
        }
        rowAdapter.reportedCount = rowAdapter.getCount();
        list.setAdapter(rowAdapter);
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    private void dispatchScrolled() {
        int offset = 0;
        if (list.getChildCount() > 0) {
            View first = list.getChildAt(0);
            // dy is estimated as if every row were as tall as the first visible one, whereas the
            // library reports the pixels actually scrolled.
            offset = list.getFirstVisiblePosition() * first.getHeight() - first.getTop();
        }
        int dy = offset - lastScrollOffset;
        lastScrollOffset = offset;
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) {
            listener.onScrolled(this, 0, dy);
        }
    }

    /** The list underneath; it tells the adapter bridge about row counts changed without a notify call. */
    private final class Rows extends ListView {
        Rows(Context context) {
            super(context);
        }

        @Override
        protected void layoutChildren() {
            if (rowAdapter.reportedCount != rowAdapter.getCount()) {
                rowAdapter.notifyDataSetChanged();
            }
            super.layoutChildren();
        }
    }

    private final class RowAdapter extends BaseAdapter {
        private final WeakHashMap<View, ViewHolder> holders = new WeakHashMap<>();
        int reportedCount;

        @Override
        public int getCount() {
            return adapter == null ? 0 : adapter.getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void notifyDataSetChanged() {
            reportedCount = getCount();
            super.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = adapter.getItemViewType(position);
            ViewHolder holder = convertView == null ? null : holders.get(convertView);
            if (holder == null || holder.viewType != type) {
                holder = adapter.onCreateViewHolder(parent, type);
                holder.viewType = type;
                holders.put(holder.itemView, holder);
            }
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            if (params != null && !(params instanceof AbsListView.LayoutParams)) {
                holder.itemView.setLayoutParams(new AbsListView.LayoutParams(params.width, params.height));
            }
            adapter.bind(holder, position);
            return holder.itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        final DataSetObservable observable = new DataSetObservable();

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public final void notifyDataSetChanged() {
            observable.notifyChanged();
        }

        /**
         * Inserts and removals redraw every row, as notifyDataSetChanged does, without the
         * library's update and animation of just that item.
         */
        public final void notifyItemInserted(int position) {
            observable.notifyChanged();
        }

        public final void notifyItemRemoved(int position) {
            observable.notifyChanged();
        }

        @SuppressWarnings("unchecked")
        final void bind(ViewHolder holder, int position) {
            onBindViewHolder((VH) holder, position);
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int viewType;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class OnScrollListener {
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        /** The number of items in the adapter of the RecyclerView this manager is set on. */
        public int getItemCount() {
            Adapter<?> adapter = recyclerView == null ? null : recyclerView.adapter;
            return adapter == null ? 0 : adapter.getItemCount();
        }
    }
}
