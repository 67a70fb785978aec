/*
 * Robolectric tests of the balance-ledger screen against the shop test server. Each test signs in,
 * builds MutasiSaldoActivity, lets its requests finish, then reads rows through the list's
 * adapter. The first test pages through the ledger, including one failed page load. The second
 * test places an order paid from the balance before opening the screen.
 */
package id.pritevio;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.kevinsawicki.http.HttpRequest;
import com.sonicreload.apk.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import shopserver.ShopServer;

public class MutasiSaldoActivityTest extends ShopFixture {

    private ListView open() {
        signIn();
        MutasiSaldoActivity activity = Robolectric.buildActivity(MutasiSaldoActivity.class).setup().get();
        finishTasks();
        // The ListView is taken as the first child of the RecyclerView, so this cast depends on
        // that layout.
        return (ListView) ((RecyclerView) activity.findViewById(R.id.recycleView)).getChildAt(0);
    }

    /** Asserts row pos shows the amount in its colour and the closing balance. */
    private static void assertRow(ListView list, int pos, String amount, String colour, String saldo) {
        // Building the row through the adapter with a null convertView gives a fresh view,
        // whatever is laid out on screen.
        View row = list.getAdapter().getView(pos, null, list);
        TextView jumlah = row.findViewById(R.id.tvJumlah);
        assertEquals(amount, jumlah.getText().toString());
        assertEquals(Color.parseColor(colour), jumlah.getCurrentTextColor());
        assertEquals(saldo, ((TextView) row.findViewById(R.id.tvSaldoAkhir)).getText().toString());
    }

    @Test
    public void showsTheLedgerPageByPageWithInGreenAndOutInRed() {
        ListView list = open();
        assertEquals(10, list.getAdapter().getCount());
        // Money going out shows a minus sign in red (#b94a48). Money coming in shows a plus sign
        // in green (#468847).
        assertRow(list, 0, "-25300", "#b94a48", "Rp 172400");
        assertRow(list, 5, "+100000", "#468847", "Rp 287200");

        // Selecting the last of the ten rows asks for the next page. The first attempt runs
        // offline and must end in the error_proses toast. A later attempt succeeds and grows the
        // list from 10 to 12 rows.
        list.setSelection(9);
        idle();
        idleFor(1000);
        finishTasksOffline();
        assertEquals(app.getString(R.string.error_proses), lastToast());
        idleFor(1000);
        finishTasks();
        assertEquals(12, list.getAdapter().getCount());
        assertRow(list, 11, "+250000", "#468847", "Rp 250000");
    }

    @Test
    public void aPurchaseThatEmptiesTheBalanceShowsItAsADash() {
        // With the balance set to 6200, the voucher 101 order paid from the balance takes all of
        // it. The ledger row then shows -6200 with "-" as the closing balance rather than an
        // amount.
        server.user(ShopServer.DEMO_USERNAME).balance = 6200;
        HttpRequest.post(server.baseUrl() + "/api/main/order").form("auth_username", ShopServer.DEMO_USERNAME)
                .form("auth_token", ShopServer.DEMO_TOKEN).form("voucher_id", "101")
                .form("phone", "081211112222").form("payment", ShopServer.PAY_SALDO).ok();

        assertRow(open(), 0, "-6200", "#b94a48", "-");
    }
}
