/*
 * Tests the login screen against the test server. It covers the launch choice between the form and
 * MainActivity, a good sign-in that stores the session and the banner cache, and the refusal of a
 * wrong password or an empty field. submit builds a fresh activity each call, fills both fields,
 * taps login and runs the background task to completion before the assertions read the result.
 */
package id.pritevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.sonicreload.apk.R;

import id.pritevio.model.ApiHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import shopserver.ShopServer;

public class LoginActivityTest extends ShopFixture {

    private LoginActivity submit(String username, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login).performClick();
        finishTasks();
        return activity;
    }

    @Test
    public void launcherShowsTheFormWithoutASessionAndTheMainScreenWithOne() {
        LoginActivity form = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(form.findViewById(R.id.login).isShown());
        // Without a stored session the form stays and nothing else starts.
        assertNull(nextActivity());

        signIn();
        LoginActivity forwarded = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(forwarded.isFinishing());
    }

    @Test
    public void goodCredentialsStoreTheSessionAndBannersAndOpenTheMainScreen() throws Exception {
        LoginActivity activity = submit(ShopServer.DEMO_USERNAME, ShopServer.DEMO_PASSWORD);

        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        JSONObject user = new JSONObject(ApiHelper.readFile(app, "user"));
        assertEquals(ShopServer.DEMO_USERNAME, user.getString("username"));
        assertEquals("Budi Santoso", user.getString("name"));
        // The banner cache keeps the response text as a string under "data", so it is parsed
        // twice.
        JSONObject banners = new JSONObject(new JSONObject(ApiHelper.readFile(app, "banners")).getString("data"));
        assertEquals("promo", banners.getJSONArray("results").getJSONObject(0).getString("url"));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndAnEmptyFieldIsRefused() {
        LoginActivity activity = submit(ShopServer.DEMO_USERNAME, "salah123");
        assertEquals("Username atau password salah", lastToast());
        // A refused login leaves the user file empty.
        assertEquals("", ApiHelper.readFile(app, "user"));

        activity = submit(ShopServer.DEMO_USERNAME, "");
        assertEquals(activity.getString(R.string.error_field_required),
                ((EditText) activity.findViewById(R.id.password)).getError());
        // An empty password stops login() before any task starts.
        assertNull(nextActivity());
    }
}
