/*
 * Robolectric tests of the notification list, checking paging, the unread, read and all filters
 * from the toolbar menu, and what a tap on a row opens. The helpers reopen NotificationActivity
 * with an intent and read rows through the adapter. The activity field tracks the most recent
 * screen, so menu clicks and toolbar checks act on it. Server state is built by posting real
 * orders and calling /cron before the screen is opened.
 */
package id.pritevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.kevinsawicki.http.HttpRequest;
import com.sonicreload.apk.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import shopserver.ShopServer;

public class NotificationActivityTest extends ShopFixture {

    /**
     * Reassigned by every open, so filter always clicks the menu of the screen most recently
     * built.
     */
    private NotificationActivity activity;

    /**
     * A null intent opens the screen with its default filter, which shows every notification.
     */
    private ListView open(Intent intent) {
        signIn();
        activity = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
        finishTasks();
        return (ListView) ((RecyclerView) activity.findViewById(R.id.recycleView)).getChildAt(0);
    }

    private static View row(ListView list, int pos) {
        return list.getAdapter().getView(pos, null, list);
    }

    private static String title(ListView list, int pos) {
        return ((TextView) row(list, pos).findViewById(R.id.tvJudul)).getText().toString();
    }

    /** Picks a filter from the menu and opens the screen it restarts; checks that filter's item is off. */
    private ListView filter(int item, int status) {
        // A filter does not reload in place: it finishes the activity and starts a new one
        // carrying a status extra (unread 0, read 1, all 2). The new screen then disables the menu
        // item of its own filter.
        shadowOf(activity).clickMenuItem(item);
        assertTrue(activity.isFinishing());
        Intent next = nextActivity();
        assertEquals(status, next.getIntExtra("status", -1));
        ListView list = open(next);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertFalse(menu.findItem(item).isEnabled());
        return list;
    }

    /** Six paid orders that /cron completes, each with its own notification. */
    private static void sixOrdersDone() {
        // The phone numbers end in 0 to 5, so each of the six orders uses a distinct number.
        for (int i = 0; i < 6; i++) {
            HttpRequest.post(server.baseUrl() + "/api/main/order").form("auth_username", ShopServer.DEMO_USERNAME)
                    .form("auth_token", ShopServer.DEMO_TOKEN).form("voucher_id", "101")
                    .form("phone", "08121111222" + i).form("payment", ShopServer.PAY_SALDO).ok();
        }
        // Calling /cron completes the pending orders, which creates one notification for each.
        HttpRequest.get(server.baseUrl() + "/cron").ok();
    }

    @Test
    public void showsTheNotificationsPageByPage() {
        sixOrdersDone();
        ListView list = open(null);
        // The six new notifications plus the five seeded ones make 11. The first page holds 10,
        // with the newest "Transaksi berhasil" at row 0 and an older seeded "Info" at row 6.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("Transaksi berhasil", title(list, 0));
        assertEquals("Info", title(list, 6));

        list.setSelection(9);
        idle();
        idleFor(1000);
        finishTasksOffline();
        assertEquals(activity.getString(R.string.error_proses), lastToast());
        sixOrdersDone(); // the restarted server starts from its seed
        idleFor(1000);
        finishTasks();
        // The second page adds only the oldest seeded one, bringing the total from 10 to 11.
        assertEquals(11, list.getAdapter().getCount());
        assertEquals("Selamat datang", title(list, 10));
    }

    @Test
    public void theMenuFiltersUnreadReadAndAll() {
        open(null);
        ListView list = filter(R.id.action_unread, 0);
        // The seed holds 3 unread and 2 read notifications, which is why "all" later shows 5.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Promo akhir pekan", title(list, 2));
        list = filter(R.id.action_readed, 1);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Selamat datang", title(list, 1));
        list = filter(R.id.action_all, 2);
        assertEquals(5, list.getAdapter().getCount());
    }

    @Test
    public void aTapMarksItReadAndOpensTheTransactionOrThePage() {
        ListView list = open(null);
        View info = row(list, 0);
        TextView date = info.findViewById(R.id.tvTanggal);
        // Unread rows show their date in green (#468847). After the tap marks the row read, the
        // date turns grey (#999999).
        assertEquals(Color.parseColor("#468847"), date.getCurrentTextColor());
        info.findViewById(R.id.tvItem).performClick();
        finishTasks();
        assertEquals(Color.parseColor("#999999"), date.getCurrentTextColor());
        // An info notification is only marked read; no other screen is started.
        assertNull(nextActivity());

        row(list, 1).findViewById(R.id.tvItem).performClick();
        finishTasks();
        Intent detail = nextActivity();
        assertEquals(DetailTransaksiActivity.class.getName(), detail.getComponent().getClassName());
        // A transaction notification opens its detail screen with that transaction's id.
        assertEquals("1012", detail.getStringExtra("trxID"));

        row(list, 2).findViewById(R.id.tvItem).performClick();
        finishTasks();
        Intent page = nextActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // A page notification opens a WebView on the server's read URL for that notification, here
        // id 3.
        assertEquals(server.baseUrl() + "/akun/notifikasi/read/3", page.getStringExtra("url"));

        row(list, 3).findViewById(R.id.tvItem).performClick();
        // For this row the detail screen is started without waiting on finishTasks.
        assertEquals("1010", nextActivity().getStringExtra("trxID"));

        // The taps above marked every unread notification read. The unread filter therefore
        // returns nothing, and the screen reports "Tidak ada data".
        Intent unread = new Intent(app, NotificationActivity.class).putExtra("status", 0);
        assertEquals(0, open(unread).getAdapter().getCount());
        assertEquals("Tidak ada data", lastToast());
    }
}
