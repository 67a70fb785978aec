/*
 * Checks that the FAQ screen and its three subclasses each load their own path under the server's
 * base URL. For every screen, the web view's client must not take over a link, so navigation stays
 * inside the web view and starts no activity. The home menu item must finish the screen.
 */
package id.pritevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.sonicreload.apk.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class FaqActivityTest extends ShopFixture {

    @Test
    public void eachScreenShowsItsPageInItsOwnWebView() {
        // Pairs each screen class with the path its page() returns.
        Object[][] screens = {{FaqActivity.class, "faq"}, {TosActivity.class, "tos"},
                {TestimonialActivity.class, "testimonial"}, {LupaSandiActivity.class, "user/forgot-password"}};
        for (Object[] s : screens) {
            @SuppressWarnings("unchecked")
            Activity a = Robolectric.buildActivity((Class<? extends Activity>) s[0]).setup().get();
            WebView web = a.findViewById(R.id.webView);
            ShadowWebView shadow = shadowOf(web);
            assertEquals(server.baseUrl() + "/" + s[1], shadow.getLastLoadedUrl());
            // A false return means the web view loads the link itself.
            assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, server.baseUrl() + "/user/login"));
            assertNull(nextActivity());
            shadowOf(a).clickMenuItem(android.R.id.home);
            assertTrue(a.isFinishing());
        }
    }
}
