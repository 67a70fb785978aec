/*
 * Shows one transaction's details on a two-tab screen, one tab for the purchase and one for the
 * payment, and offers actions on that transaction. onCreate needs the user text read through
 * ApiHelper.readFile to parse as JSON; if it doesn't, the user is sent to login. Otherwise
 * onCreate builds the tabs and starts LoadDetailsTask. That task fills transactionDetails and the
 * views, and reveals menu items based on fields such as the status code and the batalkan flag.
 * Menu choices start the cancel or testimonial tasks, open the contact screen, or go through the
 * resale-price dialog to printReceipt, which hands a text receipt to an external printer app. All
 * three background tasks post the username, token, reg_id and transaction id, and turn any non-200
 * reply or parse error into a null result.
 */
package id.pritevio;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.sonicreload.apk.R;

import id.pritevio.listener.TabSlideAnimator;
import com.github.kevinsawicki.http.HttpRequest;
import id.pritevio.model.ApiHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailTransaksiActivity extends AppCompatActivity {

    /**
     * Shared by the cancel and testimonial tasks: created once in onCreate, configured and shown
     * in each onPreExecute, and dismissed at the start of each response handler.
     */
    ProgressDialog progressDialog;
    /**
     * Holds whichever of the resale-price or testimonial dialogs was built last. Each onShow
     * listener reads this field to recolor the negative button, so it must be assigned before
     * show() is called.
     */
    AlertDialog dialog;

    /**
     * Price printed on the receipt. It is set from the dialog input just before printReceipt runs,
     * so it stays null until that dialog has been confirmed once.
     */
    String resalePrice;

    CoordinatorLayout coordinatorLayout;
    TabHost tabHost;
    TextView statusText;

    /**
     * Replaced in onCreate by the trxID extra. It is sent as the id or trx_id form field in every
     * request and passed on to the contact and payment pages.
     */
    String trxId = "0";

    /**
     * userData is parsed in onCreate and supplies the credentials for every request.
     * transactionDetails is the results object of the detail response and stays null until
     * LoadDetailsTask succeeds.
     */
    JSONObject userData, transactionDetails;
    /**
     * Captured when the menu is created so showDetails can change item visibility after the load
     * finishes.
     */
    private Menu optionsMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_transaksi);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        // The same trxID key is used when this id is forwarded to ContactUsActivity.
        trxId = intent.getStringExtra("trxID");

        String user = ApiHelper.readFile(getApplicationContext(), "user");

        // An empty user text and one that fails to parse both open login and finish. The early
        // return keeps the views and the detail request from being set up without credentials.
        if (!user.isEmpty()) {
            try {
                userData = new JSONObject(user);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();

                Intent loginIntent = new Intent(this, LoginActivity.class);
                startActivity(loginIntent);

                finish();
                return;
            }
        } else {
            Intent loginIntent = new Intent(this, LoginActivity.class);
            startActivity(loginIntent);

            finish();
            return;
        }

        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        progressDialog = new ProgressDialog(this);

        tabHost = findViewById(R.id.tabHost);
        // setup() must run before addTab because this TabHost is found by id rather than hosted by
        // a TabActivity.
        tabHost.setup();

        // Create purchase tab & add to tabs.
        TabHost.TabSpec spec = tabHost.newTabSpec("pembelian");
        spec.setContent(R.id.pembelian);
        spec.setIndicator(getString(R.string.pembelian));
        tabHost.addTab(spec);

        // Create payment tab & add to tabs.
        spec = tabHost.newTabSpec("pembayaran");
        spec.setContent(R.id.pembayaran);
        spec.setIndicator(getString(R.string.pembayaran));
        tabHost.addTab(spec);

        // Create slide animator.
        final TabSlideAnimator animator = new TabSlideAnimator(tabHost);
        tabHost.setOnTabChangedListener(animator);

        // Kept as a field because showDetails sets both its text and its background from the
        // status code.
        statusText = findViewById(R.id.status);

        // Initiate API request.
        new LoadDetailsTask().execute();
    }

    /**
     * Splits str into pieces of at most strLength characters for the receipt, breaking at the last
     * space inside each window and cutting hard when a window has no space. Each break is followed
     * by 13 spaces, so continuation lines line up under 13-character labels such as "PRODUK     :
     * ". Example with limit 19: "PULSA TELKOMSEL REGULER 10000" (29 chars) breaks at the space at
     * index 15 and emits "PULSA TELKOMSEL". Since 15+19 >= 29, it then appends "REGULER 10000" and
     * stops.
     */
    public static String wrapText(String str, int strLength) {
        // Strings no longer than the limit, including empty ones, are returned unchanged.
        if (str.length() > strLength) {
            int i = 0;
            int j = strLength;

            StringBuilder builder = new StringBuilder();

            // i marks the start of the current piece and j its tentative end. j stays below
            // str.length() because the loop exits before moving j past the last full window.
            while (true) {
                // Move back to the nearest space before the limit.
                while (str.charAt(j) != ' ' && j > i) {
                    --j;
                }

                // No space between i and the limit, so exactly strLength characters are cut. A
                // 40-character serial with no spaces therefore yields pieces of 19, 19 and 2.
                if (j == i) {
                    j = i + strLength;
                }

                // The space the break landed on is at index j and begins the next piece; trim
                // removes it from both sides.
                String temp = str.substring(i, j).trim();
                builder.append(temp)
                        .append("\n             ");

                // If what remains from j fits in one more window, it is appended whole and the
                // loop ends; otherwise the next window starts at j.
                if (j + strLength >= str.length()) {
                    builder.append(str.substring(j).trim());
                    break;
                }

                i = j;
                j += strLength;
            }

            return builder.toString();
        }

        return str;
    }

    /**
     * Asks for a resale price before printing, starting from the transaction's harga. It reads
     * transactionDetails, which is filled by the same successful load that makes the print item
     * visible.
     */
    private void showResalePriceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(DetailTransaksiActivity.this);
        builder.setTitle(R.string.harga);
        builder.setMessage("Jika kamu menjual kembali produk ini ke orang lain silakan masukan harga jual tersebut.");

        View widget = View.inflate(DetailTransaksiActivity.this, R.layout.print_dialog, null);
        final EditText hargaInput = widget.findViewById(R.id.harga);
        hargaInput.setVisibility(View.VISIBLE);

        try {
            // The price is used as both hint and initial text, so clearing the field still shows
            // the original amount.
            hargaInput.setHint(transactionDetails.getString("harga"));
            hargaInput.setText(transactionDetails.getString("harga"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        builder.setView(widget);

        builder.setNegativeButton("Batal", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        builder.setPositiveButton("Lanjutkan", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Whatever was typed, including an empty string, becomes the printed price; no
                // format check is made.
                resalePrice = hargaInput.getText().toString();

                printReceipt();
            }
        });

        dialog = builder.create();
        // The dialog's buttons exist only once it is shown, so the negative button is recolored in
        // onShow rather than right after create().
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button nbutton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                nbutton.setTextColor(Color.parseColor("#999999"));
            }
        });

        dialog.show();
    }

    /**
     * Builds a plain-text receipt from transactionDetails and resalePrice and sends it as the data
     * of a VIEW intent. Long values go through wrapText with a limit of 19, so a wrapped line
     * spans 13 label characters plus 19, which is 32. The date, id, phone and price are appended
     * without wrapping.
     */
    private void printReceipt() {
        try {
            StringBuilder builder = new StringBuilder();

            builder.append(getResources().getString(R.string.app_name))
                    .append("\n")
                    .append(transactionDetails.getString("tanggal"))
                    .append("\n\n")
                    .append("        STRUK PEMBELIAN")
                    .append("\n\n")

                    // ID TRX.
                    .append("ID TRX     : ")
                    .append(transactionDetails.getInt("id"))
                    .append("\n")

                    // Product name.
                    .append("PRODUK     : ")
                    .append(wrapText(transactionDetails.getJSONObject("produk").getString("nama"), 19))
                    .append("\n")

                    // Product provider.
                    .append("PROVIDER   : ")
                    .append(wrapText(transactionDetails.getJSONObject("provider").getString("nama"), 19))
                    .append("\n")

                    // Product voucher
                    .append("NOMINAL    : ")
                    .append(wrapText(transactionDetails.getJSONObject("voucher").getString("nominal"), 19))
                    .append("\n");

            // The customer-id line is added only when id_plgn is non-empty, matching how
            // showDetails shows that row.
            if (!transactionDetails.getString("id_plgn").isEmpty()) {
                builder.append("ID PLGN    : ")
                        .append(wrapText(transactionDetails.getString("id_plgn"), 19))
                        .append("\n");
            }

            // Product phone number.
            builder.append("NO. TUJUAN : ")
                    .append(transactionDetails.getString("phone"))
                    .append("\n")

                    // Product serial number.
                    .append("SN         : ")
                    .append(wrapText(transactionDetails.getString("sn"), 19))
                    .append("\n")

                    // Product price.
                    .append("HARGA      : ")
                    .append(resalePrice)
                    .append("\n\n")

                    // Thank's to customer.
                    .append("          Terima Kasih")
                    .append("\n")
                    .append("     Atas Kepercayaan Anda")
                    .append("\n\n\n\n");

            // The prefix is joined to the whole receipt, newlines included, and passed to
            // Uri.parse as it is; the printer app reads the text from the URI.
            String content = "rawbt:" + builder.toString();

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(content));

            launchPrinterApp(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Initialized to the activity itself during construction. It serves as the context for the
     * testimonial layout and its dialog builder.
     */
    final Context context = this;

    /**
     * Collects a testimonial message and starts SendTestimonialTask with it. The dialog is not
     * cancelable, so back presses and outside touches do not close it; only its two buttons do.
     */
    private void showTestimonialDialog() {
        View testimonialView = View.inflate(context, R.layout.form_testimonial, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(getString(R.string.kirim_testimonial));
        alertDialogBuilder.setView(testimonialView);

        final EditText pesan = testimonialView.findViewById(R.id.pesan);

        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(getString(R.string.kirim), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String userInput = pesan.getText().toString();

                        // Empty text never reaches the server and shows a toast instead. The
                        // dialog still closes, because AlertDialog buttons dismiss on click.
                        if (!userInput.isEmpty()) {
                            new SendTestimonialTask(userInput).execute();
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.error_empty_message, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.batal), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // Reassigns the shared dialog field, so the onShow listener below recolors this dialog's
        // button.
        dialog = alertDialogBuilder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button nbutton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                nbutton.setTextColor(Color.parseColor("#999999"));
            }
        });

        dialog.show();
    }

    /**
     * Posts the testimonial for trxId on a background thread and reports the outcome on the main
     * thread, with progressDialog covering the screen in between.
     */
    @SuppressLint("StaticFieldLeak")
    private class SendTestimonialTask extends AsyncTask<Void, Void, JSONObject> {

        String pesan;
        /**
         * Stays empty when the reply is not HTTP 200. Parsing an empty string then throws, so the
         * task yields null.
         */
        String responseBody = "";

        SendTestimonialTask(String pesan) {
            this.pesan = pesan;
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            return requestTestimonial();
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            handleTestimonialResponse(response);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.dialog_proses));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        /**
         * Called from doInBackground. Any exception, such as a network error, a non-200 reply or a
         * non-JSON body, becomes a null result.
         */
        protected JSONObject requestTestimonial(Void... params) {
            try {
                // Send the testimonial.
                HttpRequest request = HttpRequest.post(ApiHelper.buildUrl("/api/main/send-testimonial"));
                request.form("auth_username", userData.getString("username"));
                request.form("auth_token", userData.getString("token"));
                request.form("reg_id", ApiHelper.readFile(getApplicationContext(), "reg_id"));
                request.form("pesan", pesan);
                request.form("trx_id", trxId);

                // ok() is true only for status 200.
                if (request.ok()) {
                    responseBody = request.body();
                }

                return new JSONObject(responseBody);
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Dismisses the progress dialog first, so it is closed on every path. It then separates a
         * null result, a success flag and a server-side refusal.
         */
        protected void handleTestimonialResponse(JSONObject response) {
            progressDialog.dismiss();

            try {
                if (response != null) {
                    // Request success.
                    if (response.getBoolean("success")) {
                        Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_LONG)
                                .show();

                        // On success the activity finishes and restarts with its own intent. A
                        // fresh LoadDetailsTask then runs for the same trxID and shows the new
                        // testimonial state.
                        finish();
                        startActivity(getIntent());
                    } else {
                        // With success false, the server's message is shown as it is in a
                        // snackbar.
                        Snackbar.make(coordinatorLayout, response.getString("message"), Snackbar.LENGTH_LONG)
                                .show();
                    }
                } else {
                    // Request failed.
                    Snackbar.make(coordinatorLayout, getString(R.string.error_proses), Snackbar.LENGTH_LONG)
                            .show();
                }
            } catch (Exception e) {
                // Also reached when the response lacks the success or message key.
                Snackbar.make(coordinatorLayout, getString(R.string.error_proses), Snackbar.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * Sends the receipt intent to one printer app, identified by its hard-coded package id. If
     * that package is not installed, the user is sent to its store listing and the receipt is
     * dropped. If no app handles the market scheme, a web listing intent replaces the receipt
     * intent.
     */
    protected void launchPrinterApp(Intent intent) {
        PackageManager packageManager = this.getPackageManager();
        PackageInfo info = null;
        if (packageManager != null) {
            try {
                // Throws NameNotFoundException when the package is absent, which leaves info null.
                info = packageManager.getPackageInfo( "ru.a402d.rawbtprinter", 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (info == null){
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.a402d.rawbtprinter")));
                // Returns so that the receipt intent is not started as well.
                return;
            } catch (ActivityNotFoundException anfe) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ru.a402d.rawbtprinter"));
            }
        } else {
            // Pinning the package keeps any other app from being chosen as the handler for the
            // receipt URI.
            intent.setPackage("ru.a402d.rawbtprinter");
        }
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.detail_transaksi, menu);
        // Stored so that showDetails can reveal the print, testimonial and cancel items once the
        // load finishes.
        optionsMenu = menu;

        return true;
    }

    /**
     * Each branch either starts work directly or sets intent, and intent is launched once at the
     * end. Branches that leave intent null start nothing more. The method returns true in every
     * case, so the event counts as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        Intent intent = null;

        if (id == R.id.action_batal) {
            // Cancellation starts at once, with no confirmation dialog.
            new CancelTransactionTask().execute();
        } else if (id == R.id.action_home) {
            intent = new Intent(DetailTransaksiActivity.this, MainActivity.class);
        } else if (id == R.id.action_komplain) {
            // action_komplain starts nothing itself; the komplain ids below are what open the
            // contact screen.
            super.onOptionsItemSelected(item);
        } else if (id == R.id.action_print) {
            showResalePriceDialog();
        } else if (id == R.id.action_testimonial) {
            showTestimonialDialog();
        } else {
            switch (id) {
                // The four preset complaints send the item's title as the prefilled message,
                // together with the transaction id.
                case R.id.komplain1:
                case R.id.komplain2:
                case R.id.komplain3:
                case R.id.komplain4:
                    intent = new Intent(DetailTransaksiActivity.this, ContactUsActivity.class);
                    intent.putExtra("trxID", trxId);
                    intent.putExtra("pesan", item.getTitle().toString());
                    break;
                // The fifth complaint opens the same screen with an empty message.
                case R.id.komplain5:
                    intent = new Intent(DetailTransaksiActivity.this, ContactUsActivity.class);
                    intent.putExtra("trxID", trxId);
                    intent.putExtra("pesan", "");
                    break;
                // Any other id, including the up arrow enabled in onCreate, is treated as back
                // navigation.
                default:
                    super.onBackPressed();
                    break;
            }
        }

        if (intent != null) {
            startActivity(intent);
        }

        return true;
    }

    /**
     * Fetches the details for trxId and fills both tabs. It has no onPreExecute, so the layout's
     * progress bar stands in for progress until showDetails hides it.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadDetailsTask extends AsyncTask<Void, Void, JSONObject> {

        /**
         * Filled only by a 200 reply. Otherwise new JSONObject("") throws and loadDetails returns
         * null.
         */
        private String responseBody = "";

        @Override
        protected JSONObject doInBackground(Void... voids) {
            return loadDetails();
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            showDetails(response);
        }

        protected JSONObject loadDetails(Void... params) {
            try {
                // Get data.
                HttpRequest request = HttpRequest.post(ApiHelper.buildUrl("/api/main/transaction-details"));
                request.form("auth_username", userData.getString("username"));
                request.form("auth_token", userData.getString("token"));
                request.form("reg_id", ApiHelper.readFile(getApplicationContext(), "reg_id"));
                request.form("id", trxId);

                if (request.ok()) {
                    responseBody = request.body();
                }

                // Parsing data.
                return new JSONObject(responseBody);
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Maps the results object onto the views of both tabs and sets menu visibility. A missing
         * key or wrong type aborts the remaining fields and shows the exception message in a
         * toast. The progress bar is hidden and the tabs shown in every case, so fields set before
         * the failure stay visible.
         */
        protected void showDetails(JSONObject response) {
            try {
                if (response != null) {
                    // Response success.
                    if (response.getBoolean("success")) {
                        // Kept in the field because the resale dialog and printReceipt read it
                        // later.
                        transactionDetails = response.getJSONObject("results");

                        if (transactionDetails.getBoolean("batalkan")) {
                            // Addresses the menu by position 1 rather than by id, so the item
                            // order in the detail_transaksi menu decides which item appears when
                            // batalkan is true.
                            optionsMenu.getItem(1).setVisible(true);
                        }

                        // Set "ID TRX" information to the screen.
                        TextView idTrx = findViewById(R.id.id);
                        // Shows the id from the intent extra, while printReceipt prints the id
                        // field of the results.
                        idTrx.setText(trxId);

                        // Set the "Product Name" information to the screen.
                        TextView productName = findViewById(R.id.produk);
                        productName.setText(transactionDetails.getJSONObject("produk").getString("nama"));

                        // Set the "Product Provider" information to the screen.
                        TextView productProviderLabel = findViewById(R.id.providerLabel);
                        // The provider, nominal and customer-id captions come from the product's
                        // labels object, so they vary with the product.
                        productProviderLabel.setText(transactionDetails.getJSONObject("produk").getJSONObject("labels").getString("provider"));

                        TextView productProvider = findViewById(R.id.provider);
                        productProvider.setText(transactionDetails.getJSONObject("provider").getString("nama"));

                        // Set the "Product Nominal" information to the screen.
                        TextView productNominalLabel = findViewById(R.id.nominalLabel);
                        productNominalLabel.setText(transactionDetails.getJSONObject("produk").getJSONObject("labels").getString("voucher"));

                        TextView productNominal = findViewById(R.id.nominal);
                        productNominal.setText(transactionDetails.getJSONObject("voucher").getString("nominal"));

                        // Set the "Customer ID" information to the screen.
                        String idPelanggan = transactionDetails.getString("id_plgn");

                        // The customer-id row is revealed only when id_plgn is non-empty.
                        if (!idPelanggan.isEmpty()) {
                            TextView customerIDLabel = findViewById(R.id.idPlgnLabel);
                            customerIDLabel.setText(transactionDetails.getJSONObject("produk").getJSONObject("labels").getString("id_plgn"));

                            TextView customerID = findViewById(R.id.idPlgn);
                            customerID.setText(idPelanggan);

                            findViewById(R.id.idPlgnContainer).setVisibility(View.VISIBLE);
                        }

                        // Set the "Destination No" information to the screen.
                        TextView nomorTujuan = findViewById(R.id.phone);
                        nomorTujuan.setText(transactionDetails.getString("phone"));

                        // Set the "Product Price" information to the screen.
                        TextView productPrice = findViewById(R.id.harga);
                        productPrice.setText(transactionDetails.getString("harga"));

                        // Set the "Date" information to the screen.
                        TextView productDate = findViewById(R.id.tanggal);
                        productDate.setText(transactionDetails.getString("tanggal"));

                        // Set the "Transaction status" information to the screen.
                        String transactionStatus = transactionDetails.getJSONObject("status").getString("code");
                        statusText.setText(transactionStatus);

                        // Only the codes WP, IP, OK and CL get a background; any other code keeps
                        // the view's default while still showing its text.
                        switch (transactionStatus) {
                            case "WP":
                                statusText.setBackgroundResource(R.drawable.bg_status_warning);
                                break;
                            case "IP":
                                statusText.setBackgroundResource(R.drawable.bg_status_info);
                                break;
                            case "OK":
                                statusText.setBackgroundResource(R.drawable.bg_status_success);
                                break;
                            case "CL":
                                statusText.setBackgroundResource(R.drawable.bg_status_danger);
                                break;
                        }

                        // Set the "Serial Number" information to the screen.
                        String sn = transactionDetails.getString("sn");

                        // The serial-number row is revealed only when sn is non-empty.
                        if (!sn.isEmpty()) {
                            TextView serialNumber = findViewById(R.id.sn);
                            serialNumber.setText(sn);

                            findViewById(R.id.snContaniner).setVisibility(View.VISIBLE);
                        }

                        // Show print receipt menu.
                        if (transactionStatus.equals("OK")) {
                            // Print and testimonial actions are revealed only for status OK. When
                            // a testimonial already exists, its card is filled and shown instead
                            // of the testimonial menu item.
                            optionsMenu.findItem(R.id.action_print).setVisible(true);

                            // isNull is true both when the key is missing and when its value is
                            // JSON null.
                            if (transactionDetails.isNull("testimonial")) {
                                optionsMenu.findItem(R.id.action_testimonial).setVisible(true);
                            } else {
                                // Set "Testimonial.Nama" information to the screen.
                                TextView nama = findViewById(R.id.tvNama);
                                nama.setText(transactionDetails.getJSONObject("testimonial").getString("nama"));

                                // Set "Testimonial.Tanggal" information to the screen.
                                TextView tanggal = findViewById(R.id.tvTanggal);
                                tanggal.setText(transactionDetails.getJSONObject("testimonial").getString("tanggal"));

                                // Set "Testimonial.Phone" information to the screen.
                                TextView phone = findViewById(R.id.tvPhone);
                                phone.setText(transactionDetails.getJSONObject("testimonial").getString("phone"));

                                // Set "Testimonial.Pesan" information to the screen.
                                TextView pesan = findViewById(R.id.tvPesan);
                                pesan.setText(transactionDetails.getJSONObject("testimonial").getString("pesan"));

                                findViewById(R.id.testimonial).setVisibility(View.VISIBLE);
                            }
                        }

                        // Start set payment details information (pembayaran).
                        // Getting required variable.
                        final String paymentId = transactionDetails.getJSONObject("pembayaran").getString("id");
                        // paymentStatus comes from status.pembayaran while expired comes from the
                        // pembayaran object. Together they decide which payment button and status
                        // text appear.
                        String paymentStatus = transactionDetails.getJSONObject("status").getString("pembayaran");
                        boolean paymentExpired = transactionDetails.getJSONObject("pembayaran").getBoolean("expired");

                        // Set "Nama Pembayaran" information to the screen.
                        TextView namaPembayaran = findViewById(R.id.namaPayment);
                        namaPembayaran.setText(transactionDetails.getJSONObject("pembayaran").getString("nama"));

                        // Start set detail payment.
                        if (!transactionDetails.getJSONObject("pembayaran").isNull("rekening")) {
                            // If the payment has an account, show rekening number.
                            TextView nomorRek = findViewById(R.id.nomorRek);
                            // When rekening is present, its number and holder name are shown. The
                            // confirm button then opens a page whose path carries paymentId and
                            // trxId.
                            nomorRek.setText(transactionDetails.getJSONObject("pembayaran").getJSONObject("rekening").getString("nomor"));

                            // Set "Atas Nama / An" information to the screen.
                            TextView atasNama = findViewById(R.id.atasNama);
                            atasNama.setText(transactionDetails.getJSONObject("pembayaran").getJSONObject("rekening").getString("atas_nama"));

                            // Show the confirm payment button.
                            Button btnConfirm = findViewById(R.id.confirmPayment);
                            btnConfirm.setVisibility(View.VISIBLE);

                            btnConfirm.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // paymentId is captured by this listener, which is why it is
                                    // declared final.
                                    String url = ApiHelper.buildUrl("payment/" + paymentId + "/trx/" + trxId);
                                    ApiHelper.openInWebView(DetailTransaksiActivity.this, url);
                                }
                            });
                        } else {
                            // Without rekening the account rows are removed. The detail button
                            // appears only when the payment is Pending and not expired.
                            findViewById(R.id.nomorRekContainer).setVisibility(View.GONE);
                            findViewById(R.id.atasNamaContainer).setVisibility(View.GONE);

                            if (paymentStatus.equals("Pending") && !paymentExpired) {
                                Button btnDetailPayment = findViewById(R.id.detailPayment);
                                btnDetailPayment.setVisibility(View.VISIBLE);

                                btnDetailPayment.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String url = ApiHelper.buildUrl("akun/riwayat-transaksi/view/" + trxId);
                                        ApiHelper.openInWebView(DetailTransaksiActivity.this, url);
                                    }
                                });
                            }
                        }

                        // Set "Tanggal" information to the screen.
                        String paymentDate = transactionDetails.getJSONObject("pembayaran").getString("tanggal");

                        // An empty payment date removes its row instead of showing a blank value.
                        if (paymentDate.isEmpty()) {
                            findViewById(R.id.tanggalPaymentContaniner).setVisibility(View.GONE);
                        } else {
                            TextView tanggalPembayaran = findViewById(R.id.tanggalPayment);
                            tanggalPembayaran.setText(paymentDate);
                        }

                        // Set "Status" information to the screen.
                        if (paymentStatus.equals("Pending") && paymentExpired) {
                            // A Pending payment past expiry shows the tidak_berlaku string instead
                            // of the raw status.
                            TextView statusPayment = findViewById(R.id.statusPayment);
                            statusPayment.setText(R.string.tidak_berlaku);
                        } else {
                            TextView statusPayment = findViewById(R.id.statusPayment);
                            statusPayment.setText(transactionDetails.getJSONObject("status").getString("pembayaran"));
                        }

                        // Hide the expiry container once the payment has expired.
                        if (paymentExpired) {
                            // Once the payment has expired the expiry row is hidden, even though
                            // its text is still set below.
                            findViewById(R.id.expiredPaymentContainer).setVisibility(View.GONE);
                        }

                        // Set the "Jumlah" information to the screen.
                        TextView jumlahPayment = findViewById(R.id.jumlahPayment);
                        jumlahPayment.setText(transactionDetails.getString("harga"));

                        // Set "Expired" information to the screen.
                        TextView expiredPayment = findViewById(R.id.expiredPayment);
                        expiredPayment.setText(transactionDetails.getJSONObject("pembayaran").getString("expired_date"));
                    } else {
                        // A refusal whose message contains verifikasi opens the verification page
                        // in a web view. Any other refusal is treated as a lost session: user.txt
                        // is deleted and login replaces this screen.
                        if (response.getString("message").contains("verifikasi")) {
                            String url = ApiHelper.buildUrl("akun/verifikasi");
                            ApiHelper.openInWebView(DetailTransaksiActivity.this, url);
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.please_login), Toast.LENGTH_LONG)
                                    .show();

                            getApplicationContext().deleteFile("user.txt");

                            Intent logout = new Intent(DetailTransaksiActivity.this, LoginActivity.class);
                            startActivity(logout);
                            finish();
                        }
                    }
                } else {
                    // Request failed.
                    Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_LONG)
                            .show();
                }
            } catch (Exception e) {
                // Reached on any missing key or wrong type in the results; fields already filled
                // stay on screen.
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG)
                        .show();
            }

            // Runs after every outcome, errors included, so the spinner is always replaced by the
            // tabs.
            findViewById(R.id.progressBar).setVisibility(View.GONE);
            tabHost.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the server to cancel trxId, showing the shared progress dialog with a cancelling
     * message. On success it opens the transaction history and finishes this screen; otherwise the
     * user stays here and sees a snackbar.
     */
    @SuppressLint("StaticFieldLeak")
    private class CancelTransactionTask extends AsyncTask<Void, Void, JSONObject> {

        private String responseBody = "";

        @Override
        protected JSONObject doInBackground(Void... voids) {
            return requestCancel();
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            handleCancelResponse(response);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.membatalkan_transaksi));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        protected JSONObject requestCancel(Void... params) {
            try {
                // Send the cancel request.
                HttpRequest request = HttpRequest.post(ApiHelper.buildUrl("/api/main/cancel-transaction"));
                request.form("auth_username", userData.getString("username"));
                request.form("auth_token", userData.getString("token"));
                request.form("reg_id", ApiHelper.readFile(getApplicationContext(), "reg_id"));
                request.form("id", trxId);

                // Non-200 replies leave the body empty, so parsing fails and handleCancelResponse
                // receives null.
                if (request.ok()) {
                    responseBody = request.body();
                }

                // Parsing data.
                return new JSONObject(responseBody);
            } catch (Exception e) {
                return null;
            }
        }

        protected void handleCancelResponse(JSONObject response) {
            // Dismissed before anything else, so the dialog closes on every path, including
            // exceptions.
            progressDialog.dismiss();

            try {
                if (response != null) {
                    // Request success.
                    if (response.getBoolean("success")) {
                        Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_LONG)
                                .show();

                        // The history screen is started and this one finished, so back navigation
                        // does not return to the cancelled transaction's details.
                        Intent refresh = new Intent(DetailTransaksiActivity.this, RiwayatTransaksiActivity.class);
                        startActivity(refresh);

                        finish();
                    } else {
                        Snackbar.make(coordinatorLayout, response.getString("message"), Snackbar.LENGTH_LONG)
                                .show();
                    }
                } else {
                    // Request failed.
                    Snackbar.make(coordinatorLayout, getString(R.string.error_proses), Snackbar.LENGTH_LONG)
                            .show();
                }
            } catch (Exception e) {
                Snackbar.make(coordinatorLayout, getString(R.string.error_proses), Snackbar.LENGTH_LONG)
                        .show();
            }
        }
    }
}
