/*
 * Robolectric tests of the account screen, covering the details and badges shown from the server's
 * demo user, the toolbar menu leading to other screens, and logout. Each test changes the server's
 * user first, then signs in and opens ProfileActivity with its tasks finished. The outcome is read
 * from views, drawable resource ids, the next started intent and the files ApiHelper reads.
 */
package id.pritevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sonicreload.apk.R;

import id.pritevio.model.ApiHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import shopserver.ShopServer;

public class ProfileActivityTest extends ShopFixture {

    private ProfileActivity open() {
        signIn();
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        finishTasks();
        return activity;
    }

    private static String text(ProfileActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int resId(android.graphics.drawable.Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }

    @Test
    public void showsTheAccountWithBadgeAndGenderThatFollowIt() {
        // Set on the server before opening, so the gender badge comes from the fetched profile.
        server.user(ShopServer.DEMO_USERNAME).gender = "Perempuan";
        ProfileActivity a = open();

        assertEquals("Budi Santoso", text(a, R.id.name));
        assertEquals("Budi Santoso", a.getSupportActionBar().getTitle());
        assertEquals("demo", text(a, R.id.username));
        assertEquals("demo@pulsa.example", text(a, R.id.email));
        assertEquals("081234567890", text(a, R.id.phone));
        // The balance 172400 is shown with a dot as thousands separator: "Rp 172.400".
        assertEquals("Rp 172.400", text(a, R.id.balance));
        assertEquals("Jl. Merdeka No. 1, Jakarta", text(a, R.id.location));
        assertTrue(a.findViewById(R.id.profileLayout).isShown());
        ImageButton fab = a.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        // The verified account shows the verified icon, and tapping it only toasts
        // akun_sudah_terverifikasi.
        assertEquals(R.drawable.ic_verified_user_white, resId(fab.getDrawable()));
        assertEquals(R.drawable.female, resId(a.findViewById(R.id.gender).getBackground()));
        fab.performClick();
        assertEquals(a.getString(R.string.akun_sudah_terverifikasi), lastToast());

        // An account with status "Belum Terverifikasi" still shows the button, with the unverified
        // icon. The gender "Laki-laki" shows the male drawable.
        server.user(ShopServer.DEMO_USERNAME).status = "Belum Terverifikasi";
        server.user(ShopServer.DEMO_USERNAME).gender = "Laki-laki";
        a = open();
        fab = a.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertEquals(R.drawable.ic_unverified, resId(fab.getDrawable()));
        assertEquals(R.drawable.male, resId(a.findViewById(R.id.gender).getBackground()));
    }

    @Test
    public void theMenuOpensEachScreenOrPage() {
        ProfileActivity a = open();
        // Each row holds a menu id, the activity it must start, and the server path of the web
        // page, or null for a native screen.
        Object[][] table = {
                {R.id.action_riwayat, RiwayatTransaksiActivity.class, null},
                {R.id.action_deposit, DepositActivity.class, null},
                {R.id.action_mutasi, MutasiSaldoActivity.class, null},
                {R.id.action_notifikasi, NotificationActivity.class, null},
                {R.id.action_telegramtrx, WebViewActivity.class, "/akun/telegramtrx"},
                {R.id.action_smstrx, WebViewActivity.class, "/akun/smstrx"},
                {R.id.action_verifikasi, WebViewActivity.class, "/akun/verifikasi"},
                {R.id.action_pengaturan, PengaturanProfileActivity.class, null},
        };
        for (Object[] row : table) {
            // clickMenuItem returns true when the activity handled the item.
            assertTrue(shadowOf(a).clickMenuItem((Integer) row[0]));
            Intent next = nextActivity();
            assertEquals(((Class<?>) row[1]).getName(), next.getComponent().getClassName());
            if (row[2] != null) assertEquals(server.baseUrl() + row[2], next.getStringExtra("url"));
            // Only DepositActivity is started with depositForm true; every other intent lacks it
            // or has it false.
            assertEquals(row[1] == DepositActivity.class, next.getBooleanExtra("depositForm", false));
        }
        // Opening screens from the menu leaves the profile screen running.
        assertFalse(a.isFinishing());
    }

    @Test
    public void logoutClearsTheSessionAndOpensLogin() {
        ProfileActivity a = open();
        // Opening the profile saved it to disk, so the emptied file below shows logout cleared it.
        assertFalse(ApiHelper.readFile(app, "profile").isEmpty());

        shadowOf(a).clickMenuItem(R.id.action_logout);

        // Logout empties both the user and profile files, starts LoginActivity and finishes the
        // profile screen.
        assertEquals("", ApiHelper.readFile(app, "user"));
        assertEquals("", ApiHelper.readFile(app, "profile"));
        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
