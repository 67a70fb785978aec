/*
 * Tests the transaction history screen against the seeded server: each test stores the demo
 * session, builds the activity and runs its queued requests, then reads rows from the ListView
 * held in the screen's recycleView container. One test checks a row's fields, the detail screen a
 * row opens, and paging at the end of the list, including a page request that fails with an error
 * toast and later succeeds. The other checks searching, the no-data case and closing the search.
 */
package id.pritevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.sonicreload.apk.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RiwayatTransaksiActivityTest extends ShopFixture {

    private RiwayatTransaksiActivity activity;

    private void open() {
        signIn();
        activity = Robolectric.buildActivity(RiwayatTransaksiActivity.class).setup().get();
        finishTasks();
    }

    private ListView list() {
        // recycleView is a container; the ListView is its first child.
        return (ListView) ((ViewGroup) activity.findViewById(R.id.recycleView)).getChildAt(0);
    }

    private int rows() {
        return list().getAdapter().getCount();
    }

    /** Scrolls to the row and gives its texts: nominal, phone, price, date and status. */
    private String row(int position) {
        ListView list = list();
        list.setSelection(position);
        idle();
        // Child views exist only for visible rows, so the row is scrolled into view first and its
        // index is counted from the first visible position.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        StringBuilder b = new StringBuilder();
        for (int id : new int[]{R.id.tvNominal, R.id.tvPhone, R.id.tvHarga, R.id.tvTanggal, R.id.tvStatus}) {
            b.append(b.length() == 0 ? "" : "|").append(((TextView) row.findViewById(id)).getText());
        }
        return b.toString();
    }

    @Test
    public void rowsShowTheirFieldsTheNextPageLoadsAtTheEndAndARowOpensItsDetail() {
        open();
        assertEquals(10, rows());
        // Dates are matched by shape: two digits for day, month, hour and minute, four for the
        // year.
        String date = "\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d";
        assertTrue(row(0), row(0).matches("Indosat - 10\\.000\\|085699990002\\|Rp 10\\.800\\|" + date + "\\|WP"));
        list().getChildAt(0).findViewById(R.id.tvItem).performClick();
        Intent detail = nextActivity();
        assertEquals(DetailTransaksiActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1012", detail.getStringExtra("trxID"));

        // Showing row 9, the last of the first page, queues the next page; it brings one row,
        // giving 11.
        assertTrue(row(9), row(9).matches("PLN Prabayar - 20\\.000\\|54123456782\\|Rp 20\\.500\\|" + date + "\\|OK"));
        finishTasks();
        assertEquals(11, rows());
        // After a second of main-looper time another page request is waiting; run with the server
        // stopped, it fails and shows the error toast.
        idleFor(1000);
        finishTasksOffline();
        assertEquals(activity.getString(R.string.error_proses), lastToast());
        // A second later the request is sent again and adds row 12; the try after that adds
        // nothing.
        idleFor(1000);
        finishTasks();
        assertEquals(12, rows());
        assertTrue(row(11).startsWith("Telkomsel - 10.000|081211110001|Rp 10.500|"));

        idleFor(1000);
        finishTasks();
        assertEquals(12, rows());
    }

    @Test
    public void searchFiltersAndClosingItShowsAllAgain() {
        open();
        SearchView search = activity.findViewById(R.id.search);
        // Submitting the query runs a filtered request; five Telkomsel rows come back.
        search.setQuery("telkomsel", true);
        finishTasks();
        assertEquals(5, rows());
        assertTrue(row(4).startsWith("Telkomsel - 10.000|081211110001|"));

        search.setQuery("tidak ada", true);
        finishTasks();
        assertEquals("Tidak ada data", lastToast());
        assertEquals(0, rows());
        assertFalse(activity.findViewById(R.id.recycleView).isShown());

        // Clearing the query without submitting, then collapsing the SearchView, brings back the
        // unfiltered first page.
        search.setQuery("", false);
        search.setIconified(true);
        finishTasks();
        assertEquals(10, rows());
        assertTrue(activity.findViewById(R.id.recycleView).isShown());
        assertTrue(row(0).startsWith("Indosat - 10.000|085699990002|"));
    }
}
