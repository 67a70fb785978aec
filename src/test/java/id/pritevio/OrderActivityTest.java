/*
 * Robolectric tests of the order screen, covering operator detection from the number prefix, the
 * voucher and payment choice, the confirmation dialog and placing the order against the shop
 * server. They also check the on-disk caches of vouchers, payment methods and validators: how
 * their saved time decides reuse or refetch, and how refresh clears them. Other cases cover
 * filling the number from a picked contact and sending the push token. The helpers build the
 * activity without finishing its requests, so each test decides when responses arrive with
 * finishTasks or finishTasksOffline.
 */
package id.pritevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.Toolbar;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.sonicreload.apk.R;

import id.pritevio.model.ApiHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class OrderActivityTest extends ShopFixture {

    /**
     * Set by confirmPulsa so a test can inspect the activity behind the dialog it returns.
     */
    private OrderActivity screen;

    private OrderActivity open(String productId, String productName) {
        // The permission is granted before the activity is built, so the screen sees it from
        // creation.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        OrderActivity a = Robolectric.buildActivity(OrderActivity.class, new Intent(app, OrderActivity.class)
                .putExtra("productID", productId).putExtra("productName", productName)).setup().get();
        // Network tasks are deliberately left pending here, so callers can check the screen before
        // any response arrives.
        idle();
        return a;
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
        // Idling after setText lets the screen react to the typed number, for example by detecting
        // the operator, before the caller asserts.
        idle();
    }

    private static Object selected(Activity a, int spinnerId) {
        return ((Spinner) a.findViewById(spinnerId)).getSelectedItem();
    }

    private static void pick(Spinner spinner, int position) {
        spinner.setSelection(position);
        idle();
    }

    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    /** A Telkomsel pulsa order up to its confirmation dialog: 102, "10.000" for Rp 10.500. */
    private AlertDialog confirmPulsa() {
        signIn();
        OrderActivity a = screen = open("1", "Pulsa");
        finishTasks();
        type(a, R.id.phone, "081234567890");
        // The prefix 0812 is detected as Telkomsel.
        assertEquals("Telkomsel", selected(a, R.id.provider));
        pick(a.findViewById(R.id.voucher), 2);
        a.findViewById(R.id.submit).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String orderAndOpenDetail(AlertDialog dialog) {
        // The positive button sends the order. finishTasks lets the response arrive before the
        // started detail screen is looked up.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        finishTasks();
        Intent detail = nextActivity();
        // The last toast is used as the failure message, so a refused order shows the screen's
        // reason instead of a bare null.
        assertNotNull(lastToast(), detail);
        assertEquals(DetailTransaksiActivity.class.getName(), detail.getComponent().getClassName());
        return detail.getStringExtra("trxID");
    }

    private JSONObject cache(String name) throws Exception {
        // The name is used without an extension; deleteFile below shows these caches live on disk
        // as name plus ".txt".
        return new JSONObject(ApiHelper.readFile(app, name));
    }

    @Test
    public void aVoucherPaidFromTheBalanceShowsItsPriceAndIsOrdered() throws Exception {
        AlertDialog dialog = confirmPulsa();
        // The balance is read after the dialog is built but before ordering, so the drop must
        // equal the price exactly: 10500.
        long balance = server.user("demo").balance;
        OrderActivity a = screen;
        assertEquals("Rp 10.500", text(a.findViewById(R.id.harga)));
        WebView keterangan = a.findViewById(R.id.keterangan);
        assertTrue(keterangan.isShown());
        // The description WebView gets HTML naming the voucher with its nominal in bold.
        assertTrue(shadowOf(keterangan).getLastLoadDataWithBaseURL().data.contains("Pulsa Telkomsel <b>10.000</b>"));
        assertEquals("081234567890", text(dialog.findViewById(R.id.phone)));
        assertEquals("10.000", text(dialog.findViewById(R.id.nominal)));
        assertEquals("Rp 10.500", text(dialog.findViewById(R.id.harga)));
        assertEquals("Saldo", ((Spinner) dialog.findViewById(R.id.payment)).getSelectedItem());

        // 1013 is the transaction id the server gives the order placed here.
        assertEquals("1013", orderAndOpenDetail(dialog));
        assertEquals(balance - 10500, server.user("demo").balance);
    }

    @Test
    public void bankMandiriListedAfterTheDisabledBcaIsTheMethodSent() {
        AlertDialog dialog = confirmPulsa();
        long balance = server.user("demo").balance;
        Spinner payment = dialog.findViewById(R.id.payment);
        // Only two payment methods are offered, with Mandiri at position 1. The balance staying
        // unchanged below shows Mandiri, not the balance, was the method sent.
        assertEquals(2, payment.getCount());
        pick(payment, 1);
        assertEquals("Transfer Bank Mandiri", payment.getSelectedItem());

        assertEquals("1013", orderAndOpenDetail(dialog));
        assertEquals(balance, server.user("demo").balance); // waits for the transfer instead
    }

    @Test
    public void theNumberPrefixPicksTheOperatorAndShorteningItResetsTheChoice() {
        signIn();
        OrderActivity a = open("1", "Pulsa");
        finishTasks();
        // The prefix 0857 gives Indosat and shows the voucher list. Cutting the number to "08"
        // returns the provider to position 0 and hides the vouchers. The prefix 0878 then gives
        // XL.
        type(a, R.id.phone, "0857");
        assertEquals("Indosat", selected(a, R.id.provider));
        assertTrue(a.findViewById(R.id.voucherLayout).isShown());
        type(a, R.id.phone, "08");
        assertEquals(0, ((Spinner) a.findViewById(R.id.provider)).getSelectedItemPosition());
        assertFalse(a.findViewById(R.id.voucherLayout).isShown());
        type(a, R.id.phone, "0878");
        assertEquals("XL", selected(a, R.id.provider));
    }

    @Test
    public void aTooShortOrLongNumberOrAMissingCustomerIdIsRefused() {
        signIn();
        OrderActivity a = open("2", "Token PLN");
        finishTasks();
        // Product 2 preselects PLN Prabayar and shows a customer-id field hinted "ID Pelanggan".
        assertEquals("PLN Prabayar", selected(a, R.id.provider));
        TextView idPlgn = a.findViewById(R.id.idplgn);
        assertTrue(idPlgn.isShown());
        assertEquals("ID Pelanggan", idPlgn.getHint().toString());
        // The number "0812345" (7 digits) is too short and "08123456789012" (14 digits) too long,
        // both refused with error_hp_length. "081234567890" (12 digits) passes, so the missing
        // customer id is reported next.
        type(a, R.id.phone, "0812345");
        pick(a.findViewById(R.id.voucher), 1);
        View submit = a.findViewById(R.id.submit);
        submit.performClick();
        assertEquals(a.getString(R.string.error_hp_length), lastToast());
        type(a, R.id.phone, "08123456789012");
        submit.performClick();
        assertEquals(a.getString(R.string.error_hp_length), lastToast());
        type(a, R.id.phone, "081234567890");
        submit.performClick();
        assertEquals("ID Pelanggan dibutuhkan", lastToast());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() instanceof android.support.v7.app.AlertDialog);

        type(a, R.id.idplgn, "54123456789");
        submit.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation repeats the customer id and shows its container.
        assertEquals("54123456789", text(dialog.findViewById(R.id.idPlgn)));
        assertTrue(dialog.findViewById(R.id.idPlgnContainer).isShown());
    }

    @Test
    public void theListsAreKeptForAnHourThenAllRefetchedAndRefreshClearsThem() throws Exception {
        signIn();
        open("1", "Pulsa");
        finishTasks();
        // The saved stamps are epoch seconds. Freshly written caches must be at most 60 seconds
        // old.
        long now = System.currentTimeMillis() / 1000;
        for (String name : new String[]{"vouchers", "order_payments", "validators"})
            assertTrue(cache(name).getLong("saved") >= now - 60);
        JSONObject vouchers = cache("vouchers");
        // Vouchers set to 3500 seconds old are still under an hour (3600 seconds). Validators are
        // set to the ancient stamp 1.
        ApiHelper.writeFile(app, "vouchers", vouchers.put("saved", now - 3500).toString());
        ApiHelper.writeFile(app, "validators", cache("validators").put("saved", 1).toString());

        // The order layout is visible before any request ends, so the screen was filled from the
        // cache.
        OrderActivity fresh = open("1", "Pulsa"); // from the cache, before any request ends
        assertTrue(fresh.findViewById(R.id.orderLayout).isShown());
        finishTasks();
        // Validators still hold stamp 1 after the requests finish. The old validators file alone
        // does not cause a refetch while the vouchers are fresh.
        assertEquals(1, cache("validators").getLong("saved"));

        // At 3700 seconds the vouchers are over an hour old. The layout stays hidden,
        // order_payments is emptied at once, and once the requests finish all three lists are
        // saved again with a current stamp.
        ApiHelper.writeFile(app, "vouchers", vouchers.put("saved", now - 3700).toString());
        OrderActivity stale = open("1", "Pulsa");
        assertFalse(stale.findViewById(R.id.orderLayout).isShown());
        assertEquals("", ApiHelper.readFile(app, "order_payments"));
        finishTasks();
        assertTrue(stale.findViewById(R.id.orderLayout).isShown());
        for (String name : new String[]{"vouchers", "order_payments", "validators"})
            assertTrue(cache(name).getLong("saved") >= now);

        Menu menu = ((Toolbar) stale.findViewById(R.id.toolbar)).getMenu();
        assertEquals("Refresh", menu.getItem(0).getTitle().toString());
        // Refresh empties all three caches, finishes the screen and restarts OrderActivity with
        // the same productID.
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        assertTrue(stale.isFinishing());
        for (String name : new String[]{"vouchers", "order_payments", "validators"})
            assertEquals("", ApiHelper.readFile(app, name));
        Intent restart = nextActivity();
        assertEquals(OrderActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("1", restart.getStringExtra("productID"));
    }

    @Test
    public void aCacheMissingItsValidatorsOrItsVouchersIsCompletedFromTheServer() throws Exception {
        signIn();
        open("1", "Pulsa");
        finishTasks();
        // Only the validators file is removed. Reopening fetches it again (saved above 0), and
        // operator detection then works from the new copy.
        app.deleteFile("validators.txt");
        OrderActivity a = open("1", "Pulsa");
        finishTasks();
        assertTrue(cache("validators").getLong("saved") > 0);
        type(a, R.id.phone, "0857");
        assertEquals("Indosat", selected(a, R.id.provider));

        app.deleteFile("vouchers.txt"); // the payments stay on disk
        a = open("1", "Pulsa");
        finishTasks();
        // Even with the vouchers fetched again, the progress dialog closes and the three payment
        // methods kept on disk are loaded.
        assertFalse(a.progressDialog.isShowing());
        assertEquals(3, a.orderPayments.length());
        type(a, R.id.phone, "0878");
        assertEquals("XL", selected(a, R.id.provider));
    }

    @Test
    public void aNumberTypedAfterTheListsFailedToLoadIsTakenWithoutACrash() {
        signIn();
        OrderActivity a = open("1", "Pulsa");
        // The offline run makes the list requests fail. Typing a number afterwards then gives the
        // error_proses toast while the screen stays open.
        finishTasksOffline();
        assertFalse(a.progressDialog.isShowing());
        type(a, R.id.phone, "0812");
        assertEquals(a.getString(R.string.error_proses), lastToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void aContactPickedFromThePhoneFillsTheNumberWith62MadeLocal() {
        // Registers the fake provider under the contacts authority, so resolving the picked URI
        // reaches Contacts.query.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        signIn();
        OrderActivity a = open("1", "Pulsa");
        finishTasks();
        assertTrue(a.findViewById(R.id.pilihKontak).isShown());
        a.findViewById(R.id.pilihKontak).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(Phone.CONTENT_TYPE, pick.getType());

        // The result URI ends in 7, which the provider answers with "+62 812-3456-7890". The
        // screen turns it into 081234567890 by replacing +62 with 0 and dropping spaces and
        // dashes, so Telkomsel is detected.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "7")));
        idle();
        assertEquals("081234567890", text(a.findViewById(R.id.phone)));
        assertEquals("Telkomsel", selected(a, R.id.provider));
    }

    @Test
    public void thePushTokenIsStoredAndSentWithLaterRequests() {
        // One start of the instance-ID service writes the current token to the reg_id file.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, ApiHelper.readFile(app, "reg_id"));

        signIn();
        open("1", "Pulsa");
        finishTasks();
        // After a normal order-screen load, the server has received that same token.
        assertEquals(token, server.lastRegId);
    }

    /** The phone's contacts: phone-data row 7 holds an international number. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor takes the caller's projection. It holds a single one-value row only for
            // Phone.CONTENT_URI queried with "_id=?" and argument "7", and is empty for every
            // other query.
            MatrixCursor rows = new MatrixCursor(projection);
            if (uri.equals(Phone.CONTENT_URI) && "_id=?".equals(selection) && "7".equals(args[0]))
                rows.addRow(new Object[]{"+62 812-3456-7890"});
            return rows;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded. The write methods are never used by
            // the tests and report nothing changed.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
