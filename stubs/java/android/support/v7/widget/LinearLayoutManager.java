// Stand-in for the Android support library's LinearLayoutManager: a vertical list; reports the
// position of the last (even partly) visible row of the RecyclerView it is set on.
package android.support.v7.widget;

import android.content.Context;
import android.widget.ListView;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    /**
     * The context is ignored, and only a vertical list is offered.
     */
    public LinearLayoutManager(Context context) {
    }

    /** The adapter position of the last row on screen, or -1 when no row is laid out. */
    public int findLastVisibleItemPosition() {
        if (recyclerView == null) {
            return -1;
        }
        ListView list = recyclerView.list;
        if (list.getChildCount() == 0) {
            return -1;
        }
        return list.getLastVisiblePosition();
    }
}
