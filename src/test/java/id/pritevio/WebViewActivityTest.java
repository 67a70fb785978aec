/*
 * Exercises WebViewActivity and ContactUsActivity through Robolectric's shadow WebView, which
 * records the last loaded URL, the WebViewClient and reload calls instead of rendering pages. The
 * tests cover a signed-in shop page going through the server's autologin redirect, and links
 * routed to app screens or to other apps. They also cover HTTP auth answered with the session only
 * for the shop host, the error dialog, pull-to-refresh, the options menu, and the contact page URL
 * built from extras.
 */
package id.pritevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sonicreload.apk.R;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import shopserver.ShopServer;

public class WebViewActivityTest extends ShopFixture {

    private WebViewActivity open(String url) {
        // The url extra is the page the screen loads; buildActivity supplies the intent's
        // component.
        return Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("url", url)).setup().get();
    }

    private static WebView web(WebViewActivity a) {
        return a.findViewById(R.id.webView);
    }

    private static String loaded(WebViewActivity a) {
        return shadowOf(web(a)).getLastLoadedUrl();
    }

    @Test
    public void shopPagesOpenThroughAutologinWhenSignedIn() throws Exception {
        String page = server.baseUrl() + "/akun/verifikasi";
        // Without a session the page is loaded as given.
        assertEquals(page, loaded(open(page)));

        signIn();
        // With a session the screen loads autologin instead, carrying the target page URI-encoded
        // as redirect plus the stored username and token.
        String login = loaded(open(page));
        assertEquals(server.baseUrl() + "/api/main/autologin?redirect=" + Uri.encode(page) + "&auth_username=demo&auth_token="
                + ShopServer.DEMO_TOKEN, login);
        // A real HTTP request to that URL, with redirects not followed, shows the server answers
        // 302 back to the page.
        HttpURLConnection c = (HttpURLConnection) new URL(login).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        assertEquals(page, c.getHeaderField("Location"));

        // A page off the shop's host is loaded as given even when signed in.
        assertEquals("https://t.me/pulsa", loaded(open("https://t.me/pulsa")));
    }

    @Test
    public void linksOpenTheirScreensOrLeaveTheApp() {
        WebViewActivity a = open(server.baseUrl());
        WebViewClient client = shadowOf(web(a)).getWebViewClient();
        // Each pair is a link and the screen it should start; null means an ACTION_VIEW intent for
        // the link itself.
        Object[][] links = {{"/user/login?next=x", LoginActivity.class}, {"/user/forgot-password", LupaSandiActivity.class},
                {"/faq", FaqActivity.class}, {"https://t.me/pulsa", null}, {"tel:0811", null}};
        for (Object[] l : links) {
            String url = (String) l[0];
            // abs turns shop paths into full URLs; true means the app took the link away from the
            // WebView.
            assertTrue(url, client.shouldOverrideUrlLoading(web(a), abs(url)));
            Intent i = nextActivity();
            if (l[1] == null) {
                assertEquals(Intent.ACTION_VIEW, i.getAction());
                assertEquals(url, i.getDataString());
            } else {
                assertEquals(((Class<?>) l[1]).getName(), i.getComponent().getClassName());
            }
        }
        // Other shop pages stay in the WebView: false, and no activity started.
        assertFalse(client.shouldOverrideUrlLoading(web(a), server.baseUrl() + "/harga"));
        assertNull(nextActivity());
    }

    private static String abs(String url) {
        return url.startsWith("/") ? server.baseUrl() + url : url;
    }

    @Test
    public void authIsAnsweredWithTheSessionOnlyForTheShopAndErrorsShowADialog() {
        signIn();
        WebViewActivity a = open(server.baseUrl());
        WebViewClient client = shadowOf(web(a)).getWebViewClient();
        // One-element array so the anonymous handler can record which method ran.
        String[] answer = new String[1];
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answer[0] = username + ":" + password;
            }

            @Override
            public void cancel() {
                answer[0] = "cancel";
            }
        };
        client.onReceivedHttpAuthRequest(web(a), handler, "127.0.0.1", "shop");
        assertEquals("demo:" + ShopServer.DEMO_TOKEN, answer[0]);
        client.onReceivedHttpAuthRequest(web(a), handler, "evil.example", "shop");
        assertEquals("cancel", answer[0]);

        // -2 is WebViewClient's host lookup error code; the dialog title shows it as Error -2.
        client.onReceivedError(web(a), -2, "net::ERR_NAME_NOT_RESOLVED", server.baseUrl());
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Error -2", dialog.getTitle().toString());
        assertEquals("net::ERR_NAME_NOT_RESOLVED", dialog.getMessage().toString());
    }

    @Test
    public void pullingThePageDownReloadsIt() {
        WebViewActivity a = open(server.baseUrl());
        View swipe = a.findViewById(R.id.swipeContainer);
        // 80dp in pixels. The gesture moves down by that much in two steps from y=10; at density 1
        // it passes 50 and ends at 90.
        float pull = 80 * a.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] ys = {10, 10 + pull / 2, 10 + pull};
        for (int k = 0; k < 3; k++) {
            // Event times advance 1 ms per step; x stays at 50.
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + k, actions[k], 50, ys[k], 0));
        }
        assertEquals(1, shadowOf(web(a)).getReloadInvocations());
    }

    @Test
    public void menuOpensEachScreenOrPage() {
        signIn();
        WebViewActivity a = open(server.baseUrl());
        // A Class target must be started as an activity; a String is a path on the shop site,
        // loaded into the same WebView.
        Object[][] items = {{R.id.action_home, MainActivity.class}, {R.id.action_riwayat, "history"},
                {R.id.action_harga, "harga"}, {R.id.action_testimonial, TestimonialActivity.class},
                {R.id.profil, ProfileActivity.class}, {R.id.riwayat_transaksi, RiwayatTransaksiActivity.class},
                {R.id.deposit, DepositActivity.class}, {R.id.mutasi_saldo, MutasiSaldoActivity.class},
                {R.id.notifikasi, NotificationActivity.class}, {R.id.telegramtrx, "akun/telegramtrx"},
                {R.id.smstrx, "akun/smstrx"}, {R.id.verifikasi, "akun/verifikasi"},
                {R.id.pengaturan, PengaturanProfileActivity.class}};
        for (Object[] item : items) {
            // clickMenuItem returns true when the activity handled the item.
            assertTrue(shadowOf(a).clickMenuItem((Integer) item[0]));
            if (item[1] instanceof String) {
                assertEquals(server.baseUrl() + "/" + item[1], loaded(a));
                assertNull(nextActivity());
            } else {
                Intent i = nextActivity();
                assertEquals(((Class<?>) item[1]).getName(), i.getComponent().getClassName());
                // Only the deposit item adds depositForm=true.
                assertEquals(item[0].equals(R.id.deposit), i.getBooleanExtra("depositForm", false));
            }
        }
        assertFalse(a.isFinishing());
        // The up (home) item finishes the screen.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());
    }

    @Test
    public void contactUsOpensTheContactPageWithTheTransactionAndEncodedMessage() {
        String msg = "Pulsa belum masuk & saldo?";
        // The message holds a space, & and ?, so the expected URL carries it encoded as Uri.encode
        // does.
        ContactUsActivity a = Robolectric.buildActivity(ContactUsActivity.class,
                new Intent().putExtra("trxID", "1003").putExtra("pesan", msg)).setup().get();
        Intent i = nextActivity();
        assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/contact_us?trx_id=1003&pesan=" + Uri.encode(msg), i.getStringExtra("url"));
        // ContactUsActivity only forwards: it finishes right after starting the page.
        assertTrue(a.isFinishing());

        // With no extras both query values are empty rather than left out.
        Robolectric.buildActivity(ContactUsActivity.class).setup();
        assertEquals(server.baseUrl() + "/contact_us?trx_id=&pesan=", nextActivity().getStringExtra("url"));
    }
}
