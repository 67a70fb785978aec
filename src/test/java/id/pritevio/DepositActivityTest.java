/*
 * Drives DepositActivity through Robolectric against the test server from ShopFixture. It covers
 * the paged deposit history, the form that creates a deposit, the one-hour cache of the deposit
 * terms and the refusal of bad input. Each test signs in, builds the activity, runs the pending
 * background tasks, and then reads views, toasts and the next started intent. openForm clicks the
 * button and reads the terms line; submit fills in the amount and payment method and presses the
 * positive button.
 */
package id.pritevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.kevinsawicki.http.HttpRequest;
import com.sonicreload.apk.R;

import id.pritevio.model.ApiHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import shopserver.ShopServer;

public class DepositActivityTest extends ShopFixture {

    /**
     * This terms line reflects the server's current limits: minimum 10000, maximum 1000000,
     * multiple of 1000.
     */
    private static final String TERMS = "Minimal 10000, maksimal 1000000 dan harus kelipatan 1000";
    private DepositActivity activity;

    /**
     * finishTasks lets the history request complete first; the RecyclerView's first child is the
     * ListView that holds the history rows.
     */
    private ListView open(Intent intent) {
        signIn();
        activity = Robolectric.buildActivity(DepositActivity.class, intent).setup().get();
        finishTasks();
        return (ListView) ((RecyclerView) activity.findViewById(R.id.recycleView)).getChildAt(0);
    }

    /**
     * The row view is built fresh through the adapter rather than read from the screen, so rows
     * below the visible ones can be read too.
     */
    private static String text(ListView list, int pos, int id) {
        return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(id)).getText().toString();
    }

    /**
     * The newest dialog is the deposit form, which holds the terms text.
     */
    private static String terms() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.terms)).getText().toString();
    }

    /** Opens the form with the button and returns its terms line. */
    private String openForm() {
        activity.findViewById(R.id.fab).performClick();
        finishTasks();
        return terms();
    }

    /** Fills the open form (method: spinner position, 0 = none) and sends it. */
    private void submit(String amount, int method) {
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.jumlah)).setText(amount);
        ((Spinner) form.findViewById(R.id.pembayaran)).setSelection(method);
        // idle lets the spinner's selection settle before the positive button is pressed.
        idle();
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        finishTasks();
    }

    private String url() {
        Intent page = nextActivity();
        // Checks that the intent targets WebViewActivity before reading its url extra.
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        return page.getStringExtra("url");
    }

    @Test
    public void showsTheHistoryPageByPageAndARowOpensItsPage() {
        // Eight more deposits, 10000 up to 80000, are posted straight to the server, so the newest
        // row is Rp 80.000 and the history runs past one page.
        for (int i = 1; i <= 8; i++) {
            HttpRequest.post(server.baseUrl() + "/api/main/deposit").form("auth_username", ShopServer.DEMO_USERNAME)
                    .form("auth_token", ShopServer.DEMO_TOKEN).form("jumlah", i * 10000).form("pembayaran", "1").ok();
        }
        ListView list = open(null);
        // Ten rows show on the first page out of eleven deposits: three seeded plus the eight just
        // posted.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("Rp 80.000", text(list, 0, R.id.tvJumlah));
        assertEquals("WP", text(list, 0, R.id.tvStatus));
        list.getAdapter().getView(0, null, list).findViewById(R.id.tvItem).performClick();
        // The newest deposit has id 11, and tapping its row opens its page in the web view screen.
        assertEquals(server.baseUrl() + "/akun/deposit/view/11", url());

        // Selecting the last row reaches the end of the list, which loads the next page; the idle
        // steps let that load start before finishTasks completes it.
        list.setSelection(9);
        idle();
        idleFor(1000);
        finishTasks();
        // The second page holds only the oldest seeded deposit.
        assertEquals(11, list.getAdapter().getCount());
        assertEquals("Rp 250.000", text(list, 10, R.id.tvJumlah));
        assertEquals("Transfer Bank Mandiri", text(list, 10, R.id.tvPembayaran));
        assertEquals("OK", text(list, 10, R.id.tvStatus));
    }

    @Test
    public void aGoodDepositIsCreatedItsPageOpenedAndTheHistoryReloaded() {
        // The depositForm extra opens the form at start, without a click.
        open(new Intent(app, DepositActivity.class).putExtra("depositForm", true));
        assertEquals(TERMS, terms());
        submit("20000", 2);

        assertEquals("Deposit berhasil ditambahkan", lastToast());
        // The new deposit gets id 4, after the three seeded ones, and its page opens first.
        assertEquals(server.baseUrl() + "/akun/deposit/view/4", url());
        // Next the activity starts itself again to reload the history, and finishes.
        Intent restart = nextActivity();
        assertEquals(DepositActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        ListView list = open(restart);
        assertEquals("Rp 20.000", text(list, 0, R.id.tvJumlah));
        assertEquals("Transfer Bank Mandiri", text(list, 0, R.id.tvPembayaran));
    }

    @Test
    public void theTermsAreKeptForAnHour() throws Exception {
        open(null);
        // Cache ages are in seconds: 3500 is under the hour of 3600, and 3700 is over it.
        long now = System.currentTimeMillis() / 1000;
        // The cache holds the terms under "data" and the save time in seconds under "saved"; a
        // minimum of 5000 tells the cached terms apart from the server's 10000.
        String cached = "{\"data\":{\"min\":5000,\"max\":1000000,\"multiple\":1000,\"payments\":[]},\"saved\":";
        ApiHelper.writeFile(app, "deposit_payments", cached + (now - 3500) + "}");
        assertEquals("Minimal 5000, maksimal 1000000 dan harus kelipatan 1000", openForm());

        // Past an hour the terms are fetched again, so the server's terms show and the file is
        // rewritten with a new save time.
        ApiHelper.writeFile(app, "deposit_payments", cached + (now - 3700) + "}");
        assertEquals(TERMS, openForm());
        JSONObject stored = new JSONObject(ApiHelper.readFile(app, "deposit_payments"));
        assertTrue(stored.getLong("saved") >= now);
        assertEquals(10000, stored.getJSONObject("data").getInt("min"));
    }

    @Test
    public void aWrongAmountOrNoMethodIsRefusedAndTheServersRefusalShown() {
        open(null);
        openForm();
        // Spinner position 0 means no payment method is chosen.
        submit("20000", 0);
        assertEquals("Silakan pilih metode pembayaran", lastToast());
        openForm();
        // 9000 is below the minimum of 10000, and 1001000 below is above the maximum of 1000000.
        submit("9000", 1);
        assertEquals("Jumlah deposit tidak benar", lastToast());
        openForm();
        submit("1001000", 1);
        assertEquals("Jumlah deposit tidak benar", lastToast());
        openForm();
        // 20500 is within range but not a multiple of 1000.
        submit("20500", 1);
        assertEquals("Jumlah harus kelipatan 1000", lastToast());
        assertNull(nextActivity());
    }
}
