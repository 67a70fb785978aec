/*
 * Tests the main screen after login: the product grid, balance, drawer header and banner carousel.
 * It also covers the two-hour product cache, the drawer's two swappable item groups with the
 * screen each item opens, and logout. The product cache file holds the response text under "data"
 * and the save time in seconds under "saved"; cacheProducts writes one of a chosen age. opened()
 * turns the next started intent into its URL when the target is WebViewActivity, and otherwise
 * into its class name, so one map of expected values covers both kinds of destination.
 */
package id.pritevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.sonicreload.apk.R;

import id.pritevio.model.ApiHelper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import shopserver.ShopServer;

public class MainActivityTest extends ShopFixture {

    /**
     * Finishing the tasks lets the product and user requests complete before the views are read.
     */
    private MainActivity open() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        finishTasks();
        return activity;
    }

    private void cacheProducts(long ageSeconds) {
        // The inner JSON is escaped twice, once as a Java string and once as a JSON string nested
        // in "data"; the one cached product, id 9, is named Dari Cache.
        ApiHelper.writeFile(app, "produk", "{\"data\":\"{\\\"success\\\":true,\\\"results\\\":[{\\\"id\\\":\\\"9\\\","
                + "\\\"nama\\\":\\\"Dari Cache\\\",\\\"image\\\":\\\"" + server.baseUrl() + "/img/pulsa.png\\\"}]}\",\"saved\":"
                + (System.currentTimeMillis() / 1000 - ageSeconds) + "}");
    }

    private static String gridItem(MainActivity activity, int position) {
        GridView grid = activity.findViewById(R.id.listProduk);
        // This reads an on-screen child, so the position must be one the grid has laid out.
        return ((TextView) grid.getChildAt(position).findViewById(R.id.nama)).getText().toString();
    }

    private String opened() {
        Intent intent = nextActivity();
        String name = intent.getComponent().getClassName();
        return name.equals(WebViewActivity.class.getName()) ? intent.getStringExtra("url") : name;
    }

    @Test
    public void afterLoginTheGridHeaderAndCarouselFillAndTheirTapsOpenTheirScreens() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(ShopServer.DEMO_USERNAME);
        ((EditText) login.findViewById(R.id.password)).setText(ShopServer.DEMO_PASSWORD);
        login.findViewById(R.id.login).performClick();
        finishTasks();
        Intent toMain = nextActivity();
        // The name changes on the server after login, so a header showing the new name proves the
        // main screen fetches the user again rather than only reading the stored session.
        server.user(ShopServer.DEMO_USERNAME).name = "Budi Santoso Baru";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        finishTasks();

        assertTrue(activity.findViewById(R.id.mainContent).isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        GridView grid = activity.findViewById(R.id.listProduk);
        // The server returns three products, with Token PLN second and Paket Data third.
        assertEquals(3, grid.getCount());
        assertEquals("Token PLN", gridItem(activity, 1));
        assertEquals("Rp 172.400", ((TextView) activity.findViewById(R.id.saldo)).getText().toString());
        TextView name = activity.findViewById(R.id.navHeaderName);
        assertEquals("Budi Santoso Baru", name.getText().toString());
        assertEquals(View.VISIBLE, name.getVisibility());
        JSONObject cache = new JSONObject(ApiHelper.readFile(app, "produk"));
        assertEquals("Paket Data", new JSONObject(cache.getString("data")).getJSONArray("results")
                .getJSONObject(2).getString("nama"));
        // The cache was written within the last minute.
        assertTrue(cache.getLong("saved") >= System.currentTimeMillis() / 1000 - 60);

        View carousel = activity.findViewById(R.id.carouselView);
        assertTrue(carousel.isShown());
        ViewGroup pages = (ViewGroup) ((ViewGroup) carousel).getChildAt(0);
        // There are two banners, and the second links to the blog page.
        assertEquals(2, pages.getChildCount());
        pages.getChildAt(1).performClick();
        assertEquals(server.baseUrl() + "/blog", opened());

        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        Intent order = nextActivity();
        assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
        // Tapping grid position 1 passes that product's id and name to the order screen.
        assertEquals("2", order.getStringExtra("productID"));
        assertEquals("Token PLN", order.getStringExtra("productName"));

        activity.findViewById(R.id.btnDeposit).performClick();
        Intent deposit = nextActivity();
        assertEquals(DepositActivity.class.getName(), deposit.getComponent().getClassName());
        // The deposit button opens the deposit screen with its form already open.
        assertTrue(deposit.getBooleanExtra("depositForm", false));
    }

    @Test
    public void withNoStoredUserAndNoCachedProductsLoginOpens() {
        // With no session, the screen sends the user to login.
        open();
        assertEquals(LoginActivity.class.getName(), opened());
    }

    @Test
    public void aCacheUnderTwoHoursOldIsShownAndAnOlderOneIsRefetched() throws Exception {
        signIn();
        // 7000 seconds is under two hours (7200), so the cache is shown without a request.
        cacheProducts(7000);
        MainActivity fresh = open();
        assertEquals(1, ((GridView) fresh.findViewById(R.id.listProduk)).getCount());
        assertEquals("Dari Cache", gridItem(fresh, 0));
        assertEquals(View.GONE, fresh.findViewById(R.id.progressBar).getVisibility());

        // 7300 is over 7200, so the server's three products replace the cache and it is rewritten.
        cacheProducts(7300);
        MainActivity stale = open();
        assertEquals(3, ((GridView) stale.findViewById(R.id.listProduk)).getCount());
        assertEquals("Pulsa", gridItem(stale, 0));
        JSONObject cache = new JSONObject(ApiHelper.readFile(app, "produk"));
        assertTrue(cache.getLong("saved") >= System.currentTimeMillis() / 1000 - 60);
    }

    @Test
    public void headerTogglesTheUserGroupAndEachMenuItemOpensItsPage() {
        signIn();
        MainActivity activity = open();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        View nav = activity.findViewById(R.id.nav_view);
        View header = nav.findViewById(R.id.navUserAction);
        // The drawer starts with the general group shown, and each tap on the header swaps it for
        // the user group.
        drawer.openDrawer(GravityCompat.START);
        idle();
        assertTrue(nav.findViewById(R.id.nav_harga).isShown());
        assertFalse(nav.findViewById(R.id.nav_profile).isShown());
        header.performClick();
        assertTrue(nav.findViewById(R.id.nav_profile).isShown());
        assertFalse(nav.findViewById(R.id.nav_harga).isShown());
        assertFalse(nav.findViewById(R.id.nav_faq).isShown());
        header.performClick();
        assertTrue(nav.findViewById(R.id.nav_faq).isShown());
        assertFalse(nav.findViewById(R.id.nav_logout).isShown());

        String base = server.baseUrl();
        // Expected destination of each drawer item in insertion order, as a URL or a class name.
        Map<Integer, String> drawerItems = new LinkedHashMap<>();
        drawerItems.put(R.id.nav_harga, base + "/harga");
        drawerItems.put(R.id.nav_blog, base + "/blog");
        drawerItems.put(R.id.nav_testimonial, TestimonialActivity.class.getName());
        drawerItems.put(R.id.nav_faq, FaqActivity.class.getName());
        drawerItems.put(R.id.nav_tos, TosActivity.class.getName());
        drawerItems.put(R.id.nav_contact_us, ContactUsActivity.class.getName());
        drawerItems.put(R.id.nav_profile, ProfileActivity.class.getName());
        drawerItems.put(R.id.nav_riwayat_transaksi, RiwayatTransaksiActivity.class.getName());
        drawerItems.put(R.id.nav_mutasi_saldo, MutasiSaldoActivity.class.getName());
        drawerItems.put(R.id.nav_notification, NotificationActivity.class.getName());
        drawerItems.put(R.id.nav_deposit, DepositActivity.class.getName());
        for (Map.Entry<Integer, String> item : drawerItems.entrySet()) {
            drawer.openDrawer(GravityCompat.START);
            View row = nav.findViewById(item.getKey());
            // Items in the hidden group are reached by toggling the header first.
            if (!row.isShown()) {
                header.performClick();
            }
            assertTrue(row.isShown());
            row.performClick();
            assertEquals(item.getValue(), opened());
            // Every item tap also closes the drawer.
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        }

        Map<Integer, Class<?>> optionItems = new LinkedHashMap<>();
        optionItems.put(R.id.action_faq, FaqActivity.class);
        optionItems.put(R.id.action_tos, TosActivity.class);
        optionItems.put(R.id.action_contact_us, ContactUsActivity.class);
        for (Map.Entry<Integer, Class<?>> item : optionItems.entrySet()) {
            // clickMenuItem returns true when the options item was handled.
            assertTrue(shadowOf(activity).clickMenuItem(item.getKey()));
            assertEquals(item.getValue().getName(), opened());
        }
    }

    @Test
    public void logoutClearsTheSessionAndCacheAndOpensLogin() {
        signIn();
        MainActivity activity = open();
        // The product cache exists before logout, so its removal can be checked.
        assertFalse(ApiHelper.readFile(app, "produk").isEmpty());
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        activity.findViewById(R.id.navUserAction).performClick();
        activity.findViewById(R.id.nav_logout).performClick();

        assertEquals(LoginActivity.class.getName(), opened());
        assertTrue(activity.isFinishing());
        // Logout empties both the session and the product cache.
        assertEquals("", ApiHelper.readFile(app, "user"));
        assertEquals("", ApiHelper.readFile(app, "produk"));
    }
}
