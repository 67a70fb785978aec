/*
 * Checks how screens react to the session kept in the app's user file. With an expired token, each
 * of eight screens empties that file, starts LoginActivity with the please-login toast and
 * finishes. For an unverified account, a deposit instead opens the shop's verification page in
 * WebViewActivity and leaves both the session and the screen in place.
 */
package id.pritevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.sonicreload.apk.R;

import id.pritevio.model.ApiHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import shopserver.ShopServer;

public class SessionTest extends ShopFixture {

    /** Class names of the activities started since the last call. */
    private String started() {
        StringBuilder names = new StringBuilder();
        // Each call takes one recorded start, so the loop drains them and a later call sees only
        // newer ones; ComponentName's text includes the class name.
        for (Intent i = nextActivity(); i != null; i = nextActivity()) names.append(i.getComponent()).append(' ');
        return names.toString();
    }

    @Test
    public void anExpiredSessionOnAnyScreenDeletesItAndOpensLogin() {
        Class<?>[] screens = {MainActivity.class, ProfileActivity.class, DepositActivity.class,
                MutasiSaldoActivity.class, NotificationActivity.class, RiwayatTransaksiActivity.class,
                DetailTransaksiActivity.class, OrderActivity.class};
        for (Class<?> screen : screens) {
            // Stored anew each turn, since the previous screen emptied the file.
            ApiHelper.writeFile(app, "user", "{\"username\":\"demo\",\"token\":\"expired\",\"name\":\"Budi\"}");
            // The same extras go to every screen, whether or not it reads them.
            Intent intent = new Intent(app, screen).putExtra("trxID", "1001").putExtra("productID", "1")
                    .putExtra("depositForm", true);
            Activity a = Robolectric.buildActivity((Class<Activity>) screen, intent).setup().get();
            finishTasks();
            // An empty read means the session file was cleared.
            assertEquals(screen.getName(), "", ApiHelper.readFile(app, "user"));
            assertTrue(screen.getName(), started().contains(LoginActivity.class.getName()));
            assertTrue(screen.getName(), a.isFinishing());
            assertEquals(a.getString(R.string.please_login), lastToast());
        }
    }

    @Test
    public void aVerificationMessageOpensTheVerificationPageAndKeepsTheSession() {
        server.user(ShopServer.DEMO_USERNAME).status = "Belum Terverifikasi";
        signIn();
        Intent intent = new Intent(app, DepositActivity.class).putExtra("depositForm", true);
        DepositActivity a = Robolectric.buildActivity(DepositActivity.class, intent).setup().get();
        finishTasks();
        // The deposit form is the latest AlertDialog. An amount and the second payment option are
        // filled in, and idle lets the spinner report its selection before the click.
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) form.findViewById(R.id.jumlah)).setText("50000");
        ((Spinner) form.findViewById(R.id.pembayaran)).setSelection(1);
        idle();
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        finishTasks();

        Intent page = nextActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/akun/verifikasi", page.getStringExtra("url"));
        // started() also drains the remaining starts, so any login screen opened alongside the
        // page would show here.
        assertFalse(started().contains(LoginActivity.class.getName()));
        assertTrue(ApiHelper.readFile(app, "user").contains(ShopServer.DEMO_TOKEN));
        assertFalse(a.isFinishing());
    }
}
