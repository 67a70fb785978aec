/*
 * Exercises DetailTransaksiActivity with the transactions seeded in the test server. It covers the
 * tabs and payment details of a pending transfer, how payment and transaction status choose the
 * visible buttons and menu items, receipt printing through the printer app, testimonials and
 * complaints. open(String) signs in, starts the screen for a transaction id and finishes its
 * background tasks so the filled views can be read. setTrx changes a seeded transaction through
 * reflection to reach states that no API call produces. Menu items are read and clicked through
 * the toolbar's menu.
 */
package id.pritevio;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toolbar;

import com.sonicreload.apk.R;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import shopserver.ShopServer;

public class DetailTransaksiActivityTest extends ShopFixture {

    /**
     * Finishing the tasks lets the detail request fill the views before the test reads them.
     */
    private DetailTransaksiActivity open(Intent intent) {
        DetailTransaksiActivity a = Robolectric.buildActivity(DetailTransaksiActivity.class, intent).setup().get();
        finishTasks();
        return a;
    }

    private DetailTransaksiActivity open(String trxId) {
        signIn();
        return open(new Intent(app, DetailTransaksiActivity.class).putExtra("trxID", trxId));
    }

    /**
     * Joins the texts of the given views with "|" in the given order, so one assertion checks
     * several fields.
     */
    private static String texts(Activity a, int... ids) {
        StringBuilder b = new StringBuilder();
        for (int id : ids) b.append(b.length() == 0 ? "" : "|").append(((TextView) a.findViewById(id)).getText());
        return b.toString();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The options menu as the toolbar holds it. */
    private static Menu menu(Activity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    private static boolean item(Activity a, int id) {
        return menu(a).findItem(id).isVisible();
    }

    private static void click(Activity a, int id) {
        // performIdentifierAction runs the item's action as a tap would, with no flags.
        menu(a).performIdentifierAction(id, 0);
    }

    /** Sets a field of the seeded transaction 1001 + index (no call of the API changes it). */
    private static void setTrx(int index, String field, Object value) throws Exception {
        // Reads ShopServer's private trxs list; by the numbering above, index 9 is transaction
        // 1010 and index 11 is 1012.
        Field f = ShopServer.class.getDeclaredField("trxs");
        f.setAccessible(true);
        Object t = ((List<?>) f.get(server)).get(index);
        Field g = t.getClass().getDeclaredField(field);
        g.setAccessible(true);
        g.set(t, value);
    }

    /**
     * Opens the print dialog, enters the resale price and confirms; idle lets the click run
     * through to the started intent.
     */
    private void print(DetailTransaksiActivity a, String price) {
        click(a, R.id.action_print);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.harga)).setText(price);
        d.getButton(BUTTON_POSITIVE).performClick();
        idle();
    }

    private String nextUrl() {
        return nextActivity().getStringExtra("url");
    }

    @Test
    public void pendingTransferShowsBothTabsConfirmsPaymentAndCancelsToTheHistory() {
        // 1012 is a pending bank transfer: Indosat 10.000 credit, price Rp 10.800, status WP.
        DetailTransaksiActivity a = open("1012");
        TabHost tabs = a.findViewById(R.id.tabHost);
        assertTrue(tabs.isShown());
        assertFalse(a.findViewById(R.id.progressBar).isShown());
        assertEquals("1012|Pulsa|Indosat|10.000|085699990002|Rp 10.800|WP",
                texts(a, R.id.id, R.id.produk, R.id.provider, R.id.nominal, R.id.phone, R.id.harga, R.id.status));
        // Tab 1 holds the payment details.
        tabs.setCurrentTab(1);
        assertTrue(a.findViewById(R.id.pembayaran).isShown());
        assertEquals("Transfer Bank Mandiri|1230004567890|PT Toko Pulsa|Pending|Rp 10.800", texts(a,
                R.id.namaPayment, R.id.nomorRek, R.id.atasNama, R.id.statusPayment, R.id.jumlahPayment));

        a.findViewById(R.id.confirmPayment).performClick();
        // Confirming opens the page of payment 3 for transaction 1012 in the web view screen.
        assertEquals(server.baseUrl() + "/payment/3/trx/1012", nextUrl());

        assertTrue(item(a, R.id.action_batal));
        // Cancel is offered while the transfer is pending; after the server cancels it, the screen
        // opens the history and finishes, and 1012 reopened reads CL.
        click(a, R.id.action_batal);
        finishTasks();
        assertEquals("Transaksi dibatalkan", lastToast());
        assertEquals(RiwayatTransaksiActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertEquals("CL", texts(open("1012"), R.id.status));
    }

    @Test
    public void paymentStateDecidesButtonsMenuAndStatus() throws Exception {
        // 1010 is paid: no account number, confirm button, detail link or cancel item, but print,
        // testimonial and the serial number are shown.
        DetailTransaksiActivity a = open("1010");
        assertFalse(shown(a, R.id.nomorRekContainer) || shown(a, R.id.confirmPayment)
                || shown(a, R.id.detailPayment) || item(a, R.id.action_batal));
        assertTrue(item(a, R.id.action_print) && item(a, R.id.action_testimonial) && shown(a, R.id.snContaniner));
        assertEquals("Lunas", texts(a, R.id.statusPayment));

        // 1011 shows the not-applicable payment status and offers neither cancel nor print.
        a = open("1011");
        assertEquals(a.getString(R.string.tidak_berlaku), texts(a, R.id.statusPayment));
        assertFalse(shown(a, R.id.expiredPaymentContainer) || item(a, R.id.action_batal) || item(a, R.id.action_print));

        // Index 9 is 1010; marking its payment Pending brings back the detail link, which opens
        // the transaction's own page.
        setTrx(9, "payStatus", "Pending");
        a = open("1010");
        a.findViewById(R.id.detailPayment).performClick();
        assertEquals(server.baseUrl() + "/akun/riwayat-transaksi/view/1010", nextUrl());

        a = open("1012");
        // The status changes on the server after the screen has loaded 1012, so the menu still
        // offers cancel, and the server's refusal is shown while the screen stays.
        setTrx(11, "status", "OK");
        click(a, R.id.action_batal);
        finishTasks();
        assertEquals("Transaksi tidak dapat dibatalkan", lastToast());
        assertNull(nextActivity());
        assertFalse(a.isFinishing());
    }

    @Test
    public void printAsksTheResalePriceAndSendsTheReceiptToThePrinterAppOrItsStorePage() {
        // 1003 is a prepaid electricity token with a customer id and a serial number.
        DetailTransaksiActivity a = open("1003");
        assertEquals("ID Pelanggan|54123456782", texts(a, R.id.idPlgnLabel, R.id.idPlgn));
        String sn = texts(a, R.id.sn);
        print(a, "Rp 22.000");
        // With no printer app installed, printing opens its store page instead.
        assertEquals("market://details?id=ru.a402d.rawbtprinter", nextActivity().getDataString());

        PackageInfo printer = new PackageInfo();
        printer.packageName = "ru.a402d.rawbtprinter";
        // Once the package manager knows the package, the receipt goes to that app as a rawbt:
        // view intent.
        shadowOf(app.getPackageManager()).installPackage(printer);
        print(a, "Rp 22.000");
        Intent intent = nextActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(printer.packageName, intent.getPackage());
        String receipt = intent.getDataString();
        assertTrue(receipt, receipt.startsWith("rawbt:" + a.getString(R.string.app_name) + "\n"));
        // Labels are padded to one width; the serial number breaks after 19 characters and the
        // rest continues under a 13-space indent, the width of "SN         : ".
        assertTrue(receipt, receipt.contains("STRUK PEMBELIAN\n\nID TRX     : 1003\nPRODUK     : Token PLN\n"
                + "PROVIDER   : PLN Prabayar\nNOMINAL    : 20.000\nID PLGN    : 54123456782\n"
                + "NO. TUJUAN : 081234567890\nSN         : " + sn.substring(0, 19) + "\n             "
                + sn.substring(19) + "\nHARGA      : Rp 22.000\n\n"));
    }

    @Test
    public void aTestimonialIsSentAndThenShownButAnEmptyOneIsRefused() {
        DetailTransaksiActivity a = open("1010");
        click(a, R.id.action_testimonial);
        // Sending an empty message is refused with a toast, and the screen stays open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        finishTasks();
        assertEquals(a.getString(R.string.error_empty_message), lastToast());
        assertFalse(a.isFinishing());

        click(a, R.id.action_testimonial);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.pesan)).setText("Mantap, cepat masuk");
        d.getButton(BUTTON_POSITIVE).performClick();
        finishTasks();
        assertEquals("Terima kasih, testimonial telah dikirim", lastToast());
        // A sent testimonial finishes the screen, and the next intent reopens the same
        // transaction.
        assertTrue(a.isFinishing());

        a = open(nextActivity());
        assertTrue(shown(a, R.id.testimonial));
        assertFalse(item(a, R.id.action_testimonial));
        // The reopened screen shows the testimonial with the signed-in user's name and no longer
        // offers the menu item.
        assertEquals("Budi Santoso|Mantap, cepat masuk", texts(a, R.id.tvNama, R.id.tvPesan));
    }

    @Test
    public void aComplaintOpensTheContactPageWithTheTransactionAndMessage() {
        DetailTransaksiActivity a = open("1010");
        // komplain2 carries a preset message; ContactUsActivity puts trx_id and that message,
        // percent-encoded, into the contact page URL.
        click(a, R.id.komplain2);
        Intent contact = nextActivity();
        assertEquals(ContactUsActivity.class.getName(), contact.getComponent().getClassName());
        Robolectric.buildActivity(ContactUsActivity.class, contact).create();
        assertEquals(server.baseUrl() + "/contact_us?trx_id=1010&pesan=Transaksi%20gagal%20tapi%20saldo%20terpotong",
                nextUrl());

        // komplain5 passes the transaction id with an empty message.
        click(a, R.id.komplain5);
        contact = nextActivity();
        assertEquals("1010", contact.getStringExtra("trxID"));
        assertEquals("", contact.getStringExtra("pesan"));
    }
}
