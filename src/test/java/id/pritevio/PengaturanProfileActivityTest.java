/*
 * Robolectric tests of the profile settings screen, which holds forms for the profile, password,
 * transaction PIN and security options. settings opens ProfileActivity first, so the profile is
 * loaded before the settings screen is built. Each form is filled through its views and submitted,
 * and the result is judged by field errors, the last toast and the demo user's fields on the shop
 * server.
 */
package id.pritevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sonicreload.apk.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import shopserver.ShopServer;

public class PengaturanProfileActivityTest extends ShopFixture {

    /**
     * The profile screen runs and finishes its tasks first; without a saved profile the settings
     * screen starts ProfileActivity instead.
     */
    private PengaturanProfileActivity settings() {
        signIn();
        Robolectric.buildActivity(ProfileActivity.class).setup();
        finishTasks();
        return Robolectric.buildActivity(PengaturanProfileActivity.class).setup().get();
    }

    private static TextView field(Activity a, int id) {
        return a.findViewById(id);
    }

    private static String error(Activity a, int id) {
        // String.valueOf turns a missing error into "null" instead of throwing, so the comparison
        // simply fails.
        return String.valueOf(field(a, id).getError());
    }

    private static void type(Activity a, int id, String text) {
        field(a, id).setText(text);
    }

    /**
     * The toast is read only after the request tasks finish, so server replies are included.
     */
    private String submit(Activity a, int button) {
        a.findViewById(button).performClick();
        finishTasks();
        return lastToast();
    }

    private static void check(Activity a, int... ids) {
        for (int id : ids) ((RadioButton) a.findViewById(id)).setChecked(true);
    }

    @Test
    public void savedProfileShowsInTheAccountAndBothScreens() {
        ShopServer.User user = server.user(ShopServer.DEMO_USERNAME);
        PengaturanProfileActivity s = settings();
        assertEquals("Budi Santoso", field(s, R.id.nama).getText().toString());
        assertEquals("081234567890", field(s, R.id.nomorHP).getText().toString());

        type(s, R.id.nama, "Siti Aminah");
        check(s, R.id.gender_female);
        // Saving the profile changes the server's user, with the female button sent as
        // "Perempuan".
        assertEquals("Profil berhasil diperbarui", submit(s, R.id.buttonProfile));
        assertEquals("Siti Aminah", user.name);
        assertEquals("Perempuan", user.gender);

        // A rebuilt ProfileActivity shows the new name and the female drawable. A rebuilt settings
        // screen shows the female button checked.
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        finishTasks();
        assertEquals("Siti Aminah", ((TextView) p.findViewById(R.id.name)).getText().toString());
        assertEquals(R.drawable.female, shadowOf(p.findViewById(R.id.gender).getBackground()).getCreatedFromResId());
        s = Robolectric.buildActivity(PengaturanProfileActivity.class).setup().get();
        assertTrue(((RadioButton) s.findViewById(R.id.gender_female)).isChecked());

        // With the profile file deleted, opening the settings starts ProfileActivity.
        app.deleteFile("profile.txt");
        Robolectric.buildActivity(PengaturanProfileActivity.class).setup();
        assertEquals(ProfileActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void formsRefuseBadInputAndSendGoodInputShowingTheServersMessage() {
        ShopServer.User user = server.user(ShopServer.DEMO_USERNAME);
        PengaturanProfileActivity s = settings();
        String required = s.getString(R.string.error_field_required);

        type(s, R.id.nama, "");
        type(s, R.id.alamat, "");
        submit(s, R.id.buttonProfile);
        // Both empty required fields are flagged after a single submit.
        assertEquals(required, error(s, R.id.nama));
        assertEquals(required, error(s, R.id.alamat));
        type(s, R.id.nama, "Budi");
        type(s, R.id.alamat, "Bandung");
        type(s, R.id.nomorHP, "12");
        assertEquals("Nomor HP tidak valid", submit(s, R.id.buttonProfile));

        submit(s, R.id.buttonPassword);
        assertEquals(required, error(s, R.id.currentPassword));
        assertEquals(required, error(s, R.id.newPassword));
        // The current password "abc" is too short and the confirmation does not match, so both
        // errors appear together.
        type(s, R.id.currentPassword, "abc");
        type(s, R.id.newPassword, "rahasia2");
        type(s, R.id.confirmNewPassword, "rahasia3");
        submit(s, R.id.buttonPassword);
        assertEquals(s.getString(R.string.error_password_length), error(s, R.id.currentPassword));
        assertEquals(s.getString(R.string.error_repassword), error(s, R.id.confirmNewPassword));
        type(s, R.id.currentPassword, "salah123");
        type(s, R.id.confirmNewPassword, "rahasia2");
        // The password "salah123" passes the local checks, so the rejection arrives as a toast.
        // Only the correct current password changes the server's password to rahasia2.
        assertEquals("Kata sandi saat ini salah", submit(s, R.id.buttonPassword));
        type(s, R.id.currentPassword, ShopServer.DEMO_PASSWORD);
        assertEquals("Kata sandi berhasil diubah", submit(s, R.id.buttonPassword));
        assertEquals("rahasia2", user.password);

        // Each pair is an input and its expected field error: empty, a non-digit, then only three
        // digits. None of them reaches the server, as the unchanged PIN after the loop shows.
        String[][] pins = {{"", required}, {"12a4", "Hanya digit yang diperbolehkan"}, {"123", "Panjang PIN harus 4 digit"}};
        for (String[] pin : pins) {
            type(s, R.id.pinSMS, pin[0]);
            submit(s, R.id.buttonPinTransaksi);
            assertEquals(pin[1], error(s, R.id.pinSMS));
        }
        assertEquals(ShopServer.DEMO_PIN, user.pin);
        type(s, R.id.pinSMS, "4321");
        assertEquals("PIN transaksi berhasil diubah", submit(s, R.id.buttonPinTransaksi));
        assertEquals("4321", user.pin);

        // Login notification starts as yes. Saving security sends SMS for OTP, password
        // verification for orders and no login notification.
        assertTrue(((RadioButton) s.findViewById(R.id.loginNotifyYes)).isChecked());
        check(s, R.id.otpSMS, R.id.orderVerifyYes, R.id.loginNotifyNo);
        assertEquals("Pengaturan keamanan berhasil disimpan", submit(s, R.id.buttonKeamanan));
        assertEquals("sms", user.otp);
        assertTrue(user.orderVerifyPassword);
        assertEquals(false, user.loginNotify);
        // The name stays "Budi Santoso" because the profile submit with "Budi" was refused, and
        // the security form does not send profile fields.
        assertEquals("Budi Santoso", user.name);
    }
}
