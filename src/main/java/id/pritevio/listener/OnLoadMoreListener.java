/*
 * Single-method callback, onLoadMore, asking its owner to load more items.
 */
package id.pritevio.listener;

public interface OnLoadMoreListener {
    public void onLoadMore();
}
