/*
 * Lets a logged-in user order a voucher for the product named in the launching intent. It loads
 * voucher, payment-method and phone-validator lists either from cache files under an hour old or
 * from the server, then builds a provider spinner and a voucher spinner from them. Server fetches
 * are chained: the voucher task shows the progress dialog, payments are fetched next unless
 * cached, then validators, whose task dismisses the dialog. Typing or picking a phone number
 * narrows the provider choice by matching validator patterns. Submitting checks the input, shows a
 * confirmation dialog with a payment spinner, posts the order and opens the transaction detail
 * screen.
 */
package id.pritevio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sonicreload.apk.R;

import com.github.kevinsawicki.http.HttpRequest;
import id.pritevio.model.ApiHelper;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderActivity extends AppCompatActivity {
    /**
     * Saved login record read in onCreate. Its username and token are sent as auth fields with
     * every API request, so it must be set before any task starts.
     */
    JSONObject user;
    RelativeLayout voucherLayout;
    RelativeLayout priceLayout;
    WebView descriptionView;
    TextView priceView;
    LinearLayout orderLayout;
    CoordinatorLayout coordinatorLayout;
    ProgressDialog progressDialog;
    /**
     * Each array holds the results list of its endpoint, taken from a fresh response or from the
     * data field of a cache file. orderPayments entries carry id, nama and disabled; voucher
     * entries nest produk and provider objects.
     */
    JSONArray orderPayments,validators,vouchers;
    EditText phoneInput;
    TextView idPlgnView;
    Button submitButton;
    /**
     * Used as the inflater and dialog-builder context in showConfirmationDialog.
     */
    Context context = this;
    /**
     * Selection and form state. productId and productName come from the intent, the label and name
     * fields are filled while the spinners are built and changed, and phone and idPlgn are copied
     * from the inputs in submitOrder. An empty voucherId means no voucher is chosen.
     */
    String productId = "", productName = "", phone = "", idPlgnLabel = "", idPlgn = "", providerLabel = "",
            operatorName = "", voucherId = "", voucherLabel = "", nominal = "", price = "";
    /**
     * Position in the payment spinner, which lists only enabled methods, so it is not an index
     * into orderPayments. It starts at the first enabled method and keeps its value between
     * confirmation dialogs.
     */
    Integer paymentIndex = 0;
    /**
     * Latch for the phone TextWatcher, so operator detection runs once per entered number.
     */
    Boolean operatorDetected = false;

    @SuppressLint("StaticFieldLeak")
    private class ValidatorsTask extends AsyncTask {
        protected JSONObject fetchValidators(Void... params) {
            String responseBody;
            try {
                // A non-OK status leaves the body empty, and new JSONObject("") throws. So network
                // failures and bad statuses both end as a null result, here and in the other
                // tasks.
                HttpRequest req = HttpRequest.post(ApiHelper.buildUrl("/api/main/get-validators"));
                req.form("auth_username", user.getString("username"));
                req.form("auth_token", user.getString("token"));
                req.form("reg_id", ApiHelper.readFile(OrderActivity.this.getApplicationContext(), "reg_id"));
                if (req.ok()) {
                    responseBody = req.body();
                } else {
                    responseBody = "";
                }
                return new JSONObject(responseBody);
            }
            catch (Exception e){
                return null;
            }
        }

        @Override
        protected Object doInBackground(Object[] voids) {
            // The raw AsyncTask passes an Object[]; every execute call in this class passes a
            // Void[], so the cast holds.
            return fetchValidators((Void[]) voids);
        }

        @Override
        protected void onPostExecute (Object json) {
            handleValidators((JSONObject) json);
        }

        protected void handleValidators(JSONObject result) {
            // Dismissed first, so the dialog closes on every branch, the error toast included.
            progressDialog.dismiss();
            if (result != null) {
                try {
                    // Response protocol shared by the tasks. When success is true, the response
                    // carries results. Otherwise, a message mentioning verification opens the
                    // account verification page, and any other failure logs the user out by
                    // deleting the user file and going to LoginActivity.
                    if (result.getBoolean("success")) {
                        validators = result.getJSONArray("results");
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("data", validators);
                        // Saved time in whole seconds; loadCachedData compares it with the current
                        // time to expire the cache after an hour.
                        jsonObj.put("saved", System.currentTimeMillis()/1000);
                        ApiHelper.writeFile(getApplicationContext(), "validators", jsonObj.toString());
                    } else if(result.getString("message").contains("verifikasi")){
                        ApiHelper.openInWebView(OrderActivity.this, ApiHelper.buildUrl("akun/verifikasi"));
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.please_login),
                                Toast.LENGTH_LONG).show();
                        getApplicationContext().deleteFile("user.txt"); // logout
                        startActivity(new Intent(OrderActivity.this, LoginActivity.class));
                        finish();
                    }
                    return;
                } catch (Exception ignored){ }
            }
            // Reached for a null result and for any missing key or wrong type in the response,
            // which the catch above swallows.
            Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_LONG).show();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class OrderPaymentsTask extends AsyncTask {
        protected JSONObject fetchOrderPayments(Void... params) {
            String responseBody;
            try {
                HttpRequest req = HttpRequest.post(ApiHelper.buildUrl("/api/main/get-order-payments"));
                req.form("auth_username", user.getString("username"));
                req.form("auth_token", user.getString("token"));
                req.form("reg_id", ApiHelper.readFile(OrderActivity.this.getApplicationContext(), "reg_id"));
                if (req.ok()) {
                    responseBody = req.body();
                } else {
                    responseBody = "";
                }
                return new JSONObject(responseBody);
            }
            catch (Exception e){
                return null;
            }
        }

        @Override
        protected Object doInBackground(Object[] voids) {
            return fetchOrderPayments((Void[]) voids);
        }

        @Override
        protected void onPostExecute (Object json) {
            handleOrderPayments((JSONObject) json);
        }

        protected void handleOrderPayments(JSONObject result) {
            if (result != null) {
                try {
                    if (result.getBoolean("success")) {
                        orderPayments = result.getJSONArray("results");
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("data", orderPayments);
                        jsonObj.put("saved", System.currentTimeMillis()/1000);
                        ApiHelper.writeFile(getApplicationContext(), "order_payments", jsonObj.toString());
                        // Started from onPostExecute, on the main thread, where AsyncTask.execute
                        // must be called.
                        new ValidatorsTask().execute(new Void[0]);
                    } else if(result.getString("message").contains("verifikasi")){
                        // Each failure branch dismisses the dialog itself, because no later task
                        // will run.
                        progressDialog.dismiss();
                        ApiHelper.openInWebView(OrderActivity.this, ApiHelper.buildUrl("akun/verifikasi"));
                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), getString(R.string.please_login),
                                Toast.LENGTH_LONG).show();
                        getApplicationContext().deleteFile("user.txt"); // logout
                        startActivity(new Intent(OrderActivity.this, LoginActivity.class));
                        finish();
                    }
                    return;
                } catch (Exception ignored){ }
            }
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_LONG).show();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class VouchersTask extends AsyncTask {
        protected JSONObject fetchVouchers(Void... params) {
            String responseBody;
            try {
                HttpRequest req = HttpRequest.post(ApiHelper.buildUrl("/api/main/get-vouchers"));
                req.form("auth_username", user.getString("username"));
                req.form("auth_token", user.getString("token"));
                req.form("reg_id", ApiHelper.readFile(OrderActivity.this.getApplicationContext(), "reg_id"));
                if (req.ok()) {
                    responseBody = req.body();
                } else {
                    responseBody = "";
                }
                return new JSONObject(responseBody);
            }
            catch (Exception e){
                return null;
            }
        }

        @Override
        protected Object doInBackground(Object[] voids) {
            return fetchVouchers((Void[]) voids);
        }

        @Override
        protected void onPreExecute () {
            // Runs on the main thread before the request. The dialog is not cancelable, and
            // onBackPressed also refuses to leave while it shows.
            progressDialog.setMessage(getString(R.string.dialog_proses));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute (Object json) {
            handleVouchers((JSONObject) json);
        }

        protected void handleVouchers(JSONObject result) {
            if (result != null) {
                try {
                    if (result.getBoolean("success")) {
                        vouchers = result.getJSONArray("results");
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("data", vouchers);
                        jsonObj.put("saved", System.currentTimeMillis()/1000);
                        ApiHelper.writeFile(getApplicationContext(), "vouchers", jsonObj.toString());
                        // Providers are built as soon as vouchers arrive, with no detected
                        // operators, so the order form appears before payments and validators
                        // finish loading.
                        populateProviders(new ArrayList());
                        // If order_payments is already on disk, the payments are read from it and
                        // only the validators are fetched.
                        String cachedPayments = ApiHelper.readFile(getApplicationContext(), "order_payments");
                        if(cachedPayments.isEmpty())
                            new OrderPaymentsTask().execute(new Void[0]);
                        else {
                            // The payments cache file wraps the list under data, the same shape
                            // that OrderPaymentsTask writes.
                            orderPayments = new JSONObject(cachedPayments).getJSONArray("data");
                            new ValidatorsTask().execute(new Void[0]);
                        }
                    } else if(result.getString("message").contains("verifikasi")){
                        progressDialog.dismiss();
                        ApiHelper.openInWebView(OrderActivity.this, ApiHelper.buildUrl("akun/verifikasi"));
                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), getString(R.string.please_login),
                                Toast.LENGTH_LONG).show();
                        getApplicationContext().deleteFile("user.txt"); // logout
                        startActivity(new Intent(OrderActivity.this, LoginActivity.class));
                        finish();
                    }
                    return;
                } catch (Exception ignored){ }
            }
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_LONG).show();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class OrderSubmitTask extends AsyncTask {
        String paymentId = "";

        /**
         * Example lookup: disabled flags [false, true, false] with paymentIndex 1. shown becomes 0
         * at entry 0, entry 1 is skipped, and shown becomes 1 at entry 2. So the third entry's id
         * is sent and the loop stops.
         */
        protected JSONObject sendOrder(Void... params) {
            String responseBody;
            try {
                // paymentIndex is a position in the spinner list, which leaves out disabled
                // methods, so it counts only the enabled entries of orderPayments. If the lookup
                // fails, paymentId stays empty and is sent that way.
                for (int i = 0, shown = -1; shown < paymentIndex; i++)
                    if (!orderPayments.getJSONObject(i).getBoolean("disabled") && ++shown == paymentIndex)
                        paymentId = orderPayments.getJSONObject(i).getString("id");
            } catch (Exception ignored){ }
            try {
                HttpRequest req = HttpRequest.post(ApiHelper.buildUrl("/api/main/order"));
                req.form("auth_username", user.getString("username"));
                req.form("auth_token", user.getString("token"));
                req.form("reg_id", ApiHelper.readFile(getApplicationContext(), "reg_id"));
                req.form("voucher_id", voucherId);
                req.form("phone", phone);
                req.form("payment", paymentId);
                // id_plgn is sent only when filled, so products without a customer-id field post
                // no such key.
                if(!idPlgn.isEmpty())
                    req.form("id_plgn", idPlgn);
                if (req.ok()) {
                    responseBody = req.body();
                } else {
                    responseBody = "";
                }
                return new JSONObject(responseBody);
            }
            catch (Exception e){
                return null;
            }
        }

        @Override
        protected Object doInBackground(Object[] voids) {
            return sendOrder((Void[]) voids);
        }

        @Override
        protected void onPreExecute () {
            progressDialog.setMessage(getString(R.string.dialog_proses));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected void onCancelled () {
            progressDialog.dismiss();
        }

        @Override
        protected void onPostExecute (Object json) {
            handleOrderResult((JSONObject) json);
        }

        protected void handleOrderResult(JSONObject result) {
            // Dismissed before branching. A placed order then starts TransactionDetailTask without
            // showing the dialog again.
            progressDialog.dismiss();
            if (result != null) {
                try {
                    // status true means the order was placed and results.id names the transaction.
                    // status false with success true is a rejected order whose message is shown in
                    // a snackbar. Both false leads to the verification or logout branches. A
                    // missing status key throws and ends in the error toast.
                    if (result.getBoolean("status")){
                        try {
                            JSONObject results = result.getJSONObject("results");
                            new TransactionDetailTask(results.getString("id")).execute(new Void[0]);
                        } catch (Exception ignored){
                            Toast.makeText(getApplicationContext(), getString(R.string.error_proses),
                                    Toast.LENGTH_LONG).show();
                        }
                        return;
                    } else if (result.getBoolean("success"))
                        Snackbar.make(coordinatorLayout,
                                result.getString("message"),
                                Snackbar.LENGTH_LONG).show();
                    else if(result.getString("message").contains("verifikasi"))
                        ApiHelper.openInWebView(OrderActivity.this, ApiHelper.buildUrl("akun/verifikasi"));
                    else {
                        Toast.makeText(getApplicationContext(), getString(R.string.please_login),
                                Toast.LENGTH_LONG).show();
                        getApplicationContext().deleteFile("user.txt"); // logout
                        startActivity(new Intent(OrderActivity.this, LoginActivity.class));
                        finish();
                    }
                    return;
                } catch (Exception ignored){
                }
            }
            Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_LONG).show();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class TransactionDetailTask extends AsyncTask {
        String trxId;

        TransactionDetailTask(String id){
            trxId = id;
        }

        protected JSONObject fetchCron(Void... params) {
            String responseBody;
            try {
                HttpRequest req = HttpRequest.get(ApiHelper.buildUrl("/cron"));
                if (req.ok()) {
                    responseBody = req.body();
                } else {
                    responseBody = "";
                }
            }
            catch (HttpRequest.HttpRequestException e){
                // Only request exceptions are caught here. A body that fails to parse is caught
                // separately below, and both cases give null.
                return null;
            }
            try {
                return new JSONObject(responseBody);
            }
            catch (Exception e){
                return null;
            }
        }

        @Override
        protected Object doInBackground(Object[] voids) {
            return fetchCron((Void[]) voids);
        }

        @Override
        protected void onPostExecute (Object json) {
            openTransactionDetail((JSONObject) json);
        }

        /**
         * The cron response is not read. The detail screen opens with trxID whether the request
         * returned JSON or null.
         */
        protected void openTransactionDetail(JSONObject result) {
            progressDialog.dismiss();
            Intent intent = new Intent(OrderActivity.this, DetailTransaksiActivity.class);
            intent.putExtra("trxID", trxId);
            startActivity(intent);
            // Finishing removes the order form, so going back from the detail screen does not
            // return here.
            finish();
        }
    }

    /**
     * Copies the inputs into phone and idPlgn and hides the keyboard. It then shows a snackbar
     * with the first validation error, or opens the confirmation dialog.
     */
    private void submitOrder() {
        String message;

        phone = phoneInput.getText().toString();
        idPlgn = idPlgnView.getText().toString();

        if (this.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }

        // Only the character count is checked, not digits. For example, 0812345 (7) fails,
        // 081234567890 (12) passes and 08123456789012 (14) fails.
        if (phone.length() < 8 || phone.length() > 13) {
            message = getString(R.string.error_hp_length);
        } else if (!idPlgnLabel.isEmpty() && idPlgn.length() == 0) {
            message = idPlgnLabel + " dibutuhkan";
        } else {
            showConfirmationDialog();
            return;
        }
        Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Fills the konfirmasi_order layout from the current selection fields. Any exception while
     * building it, such as a JSON error in orderPayments, is shown as a toast with its message and
     * no dialog appears.
     */
    private void showConfirmationDialog() {
        AlertDialog dialog;
        try {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.konfirmasi_order, coordinatorLayout, false);

        AlertDialog.Builder build = new AlertDialog.Builder(context);
        build.setTitle(R.string.konfirmasi_order);
        build.setView(view);

        ((TextView) view.findViewById(R.id.produk)).setText(productName);

        ((TextView) view.findViewById(R.id.operatorLabel)).setText(providerLabel);
        ((TextView) view.findViewById(R.id.operator)).setText(operatorName);

        ((TextView) view.findViewById(R.id.nominalLabel)).setText(voucherLabel);
        ((TextView) view.findViewById(R.id.nominal)).setText(nominal);

        // Only a non-empty customer id fills and reveals its row.
        if(!idPlgn.isEmpty()) {
            ((TextView) view.findViewById(R.id.idPlgn)).setText(idPlgn);
            ((TextView) view.findViewById(R.id.idPlgnLabel)).setText(idPlgnLabel);
            view.findViewById(R.id.idPlgnContainer).setVisibility(View.VISIBLE);
        }

        ((TextView) view.findViewById(R.id.phone)).setText(phone);

        ((TextView) view.findViewById(R.id.harga)).setText(price);

            // Names of enabled methods only, in orderPayments order. paymentIndex and the lookup
            // in sendOrder both refer to positions in this list.
            ArrayList payments = new ArrayList();
            for (int i = 0; i < orderPayments.length(); i++) {
                JSONObject jsonObject = orderPayments.getJSONObject(i);
                if(!jsonObject.getBoolean("disabled"))
                    payments.add(jsonObject.getString("nama"));
            }
            Spinner spinner = view.findViewById(R.id.payment);
            spinner.setAdapter(
                    new ArrayAdapter(
                            this,
                            android.R.layout.simple_spinner_dropdown_item,
                            payments));
            // Restores the earlier choice. The listener writes each new choice back into
            // paymentIndex, which keeps its value even if the dialog is cancelled.
            spinner.setSelection(paymentIndex);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View arg1, int pos, long id) {
                    paymentIndex = pos;
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

        // Not cancelable, so only the two buttons close the dialog. Confirm starts the order task
        // with the selection as it stands.
        build.setCancelable(false).setPositiveButton(R.string.konfirmasi, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                new OrderSubmitTask().execute(new Void[0]);
            }
        }).setNegativeButton(getString(R.string.batal), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

         dialog = build.create();

        // getButton returns a button only once the dialog is shown, so the negative button is
        // recolored in the show listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#999999"));
            }
        });

        dialog.show();
        }catch (Exception e){
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Builds the provider spinner from the vouchers of productId, with a placeholder at position
     * 0, and wires its listener to rebuild the voucher spinner. providerIds holds operator ids
     * detected from the phone number; when it is empty, only the single-provider case preselects.
     * Each call replaces the adapter and listener.
     */
    private void populateProviders(ArrayList providerIds) {
        try{
        JSONObject voucher;
        JSONObject provider;
        JSONObject product;
        // index stores the chosen position plus one, so 0 means no preselection. matchCount marks
        // that a first match was seen.
        Integer index = 0, matchCount = 0;
        ArrayList productVouchers = new ArrayList();
        ArrayList providers = new ArrayList();
        providers.add("-- "+getString(R.string.pilih)+" --");

        for (int i = 0; i < vouchers.length(); i++) {
            voucher = vouchers.getJSONObject(i);
            product = voucher.getJSONObject("produk");
            provider = voucher.getJSONObject("provider");
            if(product.getString("id").equals(productId)){
                productVouchers.add(voucher.toString());
                // Each provider name is added once, but every voucher of the product is kept for
                // the voucher spinner.
                if(!providers.contains(provider.getString("nama"))){
                    // providerLabel is taken from each newly added provider's product labels and
                    // also renames the placeholder, so the last one read wins.
                    providerLabel = product.getJSONObject("labels").getString("provider");
                    providers.add(provider.getString("nama"));
                    providers.set(0, "-- "+getString(R.string.pilih)+" "+providerLabel+" --");
                    // Preselects only on a unique match. The first match records its position; a
                    // second one resets index to 0, and since matchCount stays 1, so does any
                    // later one. Example: providers p1 then p2 with detected [p2] gives index 3,
                    // which selects position 2.
                    if(providerIds.contains(provider.getString("id"))) {
                        if(matchCount == 0) {
                            matchCount++;
                            index = providers.size();
                        }else index = 0;
                    }
                    // The customer-id input is revealed by the first product labels carrying
                    // id_plgn. idPlgnLabel is never cleared here, so it stays set on later
                    // rebuilds.
                    if(product.getJSONObject("labels").has("id_plgn") && idPlgnLabel.isEmpty()){
                        idPlgnLabel = product.getJSONObject("labels").getString("id_plgn");
                        idPlgnView.setHint(idPlgnLabel);
                        idPlgnView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        Spinner spinner = findViewById(R.id.provider);
        spinner.setAdapter(
                new ArrayAdapter(
                        this,
                        android.R.layout.simple_spinner_dropdown_item,
                        providers));
        // A placeholder plus one provider selects that provider directly. Otherwise a unique
        // detected match is selected; with none, the placeholder stays at position 0.
        if(providers.size() == 2)
            spinner.setSelection(1);
        else if (index != 0){
            spinner.setSelection(index - 1);
        }
        findViewById(R.id.providerLayout).setVisibility(View.VISIBLE);
        orderLayout.setVisibility(View.VISIBLE);
        // Position 0 clears the voucher choice, hides the voucher, description and price views,
        // and disables submit. Any other position sets operatorName and rebuilds the voucher
        // spinner from this product's vouchers.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View arg1, int pos, long id) {
                if(pos == 0) {
                    voucherId = "";
                    voucherLayout.setVisibility(View.GONE);
                    descriptionView.setVisibility(View.GONE);
                    priceLayout.setVisibility(View.GONE);
                    submitButton.setEnabled(false);
                    return;
                }
                operatorName = providers.get(pos).toString();
                populateVouchers(productVouchers, operatorName);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        } catch (Exception e){
            // An error while scanning the vouchers, such as a missing key or no voucher list yet,
            // shows this toast before the adapter is replaced.
            Toast.makeText(getApplicationContext(), getString(R.string.error_proses),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lists the nominal of each given voucher whose provider name equals provider, below a
     * placeholder. It also maps each spinner position to that voucher's JSON. Vouchers arrive as
     * JSON strings and are parsed again; a voucher that fails to parse is skipped.
     */
    private void populateVouchers(ArrayList vouchers, String provider) {
        // Keys are spinner positions. Each voucher is stored under the list size before its
        // nominal is added, so the first match gets key 1, its row under the placeholder.
        final SparseArray<String> vouchersByPosition = new SparseArray<>();
        ArrayList nominalArray = new ArrayList();
        nominalArray.add("-- "+getString(R.string.pilih)+" --");

        for (int i = 0; i < vouchers.size(); i++) {
            Object p = vouchers.get(i);
            try {
                JSONObject v = new JSONObject(p.toString());
                if(v.getJSONObject("provider").getString("nama").equals(provider)) {
                    voucherLabel = v.getJSONObject("produk").getJSONObject("labels").getString("voucher");
                    vouchersByPosition.put(nominalArray.size(), v.toString());
                    nominalArray.add(v.getString("nominal"));
                    // The placeholder is relabeled with the voucher label of the latest match.
                    nominalArray.set(0, "-- "+getString(R.string.pilih)+" "+voucherLabel+" --");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Spinner spinner = findViewById(R.id.voucher);
        spinner.setAdapter(
                new ArrayAdapter(
                        this,
                        android.R.layout.simple_spinner_dropdown_item,
                        nominalArray));
        voucherLayout.setVisibility(View.VISIBLE);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View arg1, int pos, long id) {
                // Every selection first resets voucherId, the description, the price and submit.
                // So the placeholder or a JSON error leaves nothing selected and submit disabled.
                voucherId = "";
                descriptionView.setVisibility(View.GONE);
                priceLayout.setVisibility(View.GONE);
                submitButton.setEnabled(false);
                if(pos > 0) {
                    JSONObject voucher;
                    try {
                        voucher = new JSONObject(vouchersByPosition.get(pos));
                        voucherId = voucher.getString("id");
                        nominal = voucher.getString("nominal");

                        String keterangan = voucher.getString("keterangan");
                        // Descriptions of one character or fewer count as empty and keep the
                        // description view hidden.
                        if(keterangan.length() > 1){
                            String data = "<html><head><link rel=\"stylesheet\" href=\"keterangan.css?r=\" type=\"text/css\"/></head><body><div><h1>" + nominal + "</h1>" + keterangan + "</div></body></html>";
                            // The asset base URL lets the relative stylesheet link load
                            // keterangan.css from the app's assets.
                            descriptionView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null);
                            descriptionView.setVisibility(View.VISIBLE);
                        }

                        price = voucher.getString("harga_str");
                        priceView.setText(price);
                        priceLayout.setVisibility(View.VISIBLE);

                        // Submit is enabled only after id, nominal and price were all read, since
                        // a thrown JSONException skips this line.
                        submitButton.setEnabled(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
        });
    }

    /**
     * Opens the phone-number picker with request code 1, the code onActivityResult handles.
     */
    public void doLaunchContactPicker(View view) {
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
                Phone.CONTENT_URI);
        contactPickerIntent.setType(Phone.CONTENT_TYPE);
        startActivityForResult(contactPickerIntent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Stays empty when the pick is cancelled or no matching row is found, and then the input
        // is left unchanged.
        String final_phone = "";
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    Uri contactData = data.getData();
                    if(contactData != null) {
                        String id = contactData.getLastPathSegment();
                        // The picked URI points at a phone data row, so its last segment is
                        // matched against _id. The projection data1 is the column that
                        // Phone.NUMBER names.
                        Cursor cursor = getContentResolver().query(Phone.CONTENT_URI,
                                new String[]{ "data1" }, "_id=?", new String[] { id }, null);
                        if(cursor != null) {
                            if (cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                final_phone = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                            }
                            cursor.close();
                        }
                    }
                    // Example: "+62 812-3456-789" keeps only digits as "628123456789", which then
                    // becomes "08123456789".
                    if(!final_phone.isEmpty()) {
                        // Keep only digits and dots
                        final_phone = final_phone.replaceAll("[^\\d.]", "");
                        // Replace the Indonesian country code 62 with a leading 0
                        if(final_phone.startsWith("62"))
                            final_phone = "0" + final_phone.substring(2);

                        // Reset before setText, so the TextWatcher reruns operator detection for
                        // the new number even if it had already latched.
                        operatorDetected = false;
                        phoneInput.setText(final_phone);
                    }
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is refused while any progress dialog shows, which covers the fetch chain and the
        // order submission.
        if(progressDialog.isShowing())
            Snackbar.make(coordinatorLayout, "Mohon tunggu!, proses sedang berjalan.", Snackbar.LENGTH_SHORT).show();
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        // READ_CONTACTS is requested only when it is not granted and no rationale is due. The
        // answer arrives in onRequestPermissionsResult under code 1; the picker's code 1 goes to
        // onActivityResult instead.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 1);
            }
        }

        Intent intent = getIntent();
        // getStringExtra returns null for a missing extra, and a null productId matches no voucher
        // in populateProviders.
        productId = intent.getStringExtra("productID");
        productName = intent.getStringExtra("productName");

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(productName);
        }

        String savedUser = ApiHelper.readFile(getApplicationContext(), "user");
        // A missing or unparsable user file sends the user to login, and onCreate returns there
        // so no task starts with user left null.
        if(!savedUser.isEmpty()){
            try {
                user = new JSONObject(savedUser);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                startActivity(new Intent(OrderActivity.this, LoginActivity.class));
                finish();
                return;
            }
        } else {
            startActivity(new Intent(OrderActivity.this, LoginActivity.class));
            finish();
            return;
        }

        // Views and the progress dialog are bound only after the user check and before
        // loadCachedData, which may start tasks that use them.
        orderLayout = findViewById(R.id.orderLayout);
        progressDialog = new ProgressDialog(OrderActivity.this);
        phoneInput = findViewById(R.id.phone);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        voucherLayout = findViewById(R.id.voucherLayout);
        descriptionView = findViewById(R.id.keterangan);
        priceLayout = findViewById(R.id.hargaLayout);
        priceView = findViewById(R.id.harga);
        idPlgnView = findViewById(R.id.idplgn);
        submitButton = findViewById(R.id.submit);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitOrder();
            }
        });

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String phone = s.toString();
                ArrayList providers = new ArrayList();

                // Operator detection runs once, when the typed number first reaches 4 characters.
                // operatorDetected latches it so later keystrokes do not rebuild the provider
                // spinner. Dropping back under 4 characters resets the latch and shows every
                // provider again.
                if(phone.length() >= 4 && !operatorDetected) {
                    operatorDetected = true;
                    // validators is only assigned by ValidatorsTask or by loadCachedData. If the
                    // user types before either has run, every provider is shown.
                    if (validators != null && validators.length() > 0) {
                        try {
                            for (int i = 0; i < validators.length(); i++) {
                                JSONObject validator = validators.getJSONObject(i);
                                String regex = validator.getString("regex");
                                // The first and last characters are dropped before compiling, e.g.
                                // "/^0812/" becomes "^0812". find then matches anywhere unless the
                                // pattern anchors itself.
                                regex = regex.substring(1, regex.length() - 1);
                                Pattern p = Pattern.compile(regex);
                                Matcher m = p.matcher(phone);
                                if (m.find()) { // parsing operator berdasarkan nomor HP
                                    // Every matching validator adds its operators. Several matches
                                    // can therefore give several ids, and then populateProviders
                                    // makes no unique preselection.
                                    JSONArray operators = validator.getJSONArray("operator");
                                    for (int j = 0; j < operators.length(); j++) {
                                        providers.add(operators.getString(j));
                                    }
                                }
                            }
                        } catch (Exception e){
                            // A bad pattern or missing key shows its message, and providers are
                            // still rebuilt from the ids gathered so far.
                            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                        populateProviders(providers);
                    } else
                        populateProviders(new ArrayList());
                } else if(phone.length() < 4 && operatorDetected){
                    operatorDetected = false;
                    populateProviders(new ArrayList());
                }
            }

        });

        loadCachedData();
    }

    /**
     * Uses the three cache files when all exist and the vouchers file is under an hour old.
     * Otherwise it starts the fetch chain with VouchersTask.
     */
    private void loadCachedData(){
        String cachedVouchers = ApiHelper.readFile(getApplicationContext(), "vouchers");
        String cachedPayments = ApiHelper.readFile(getApplicationContext(), "order_payments");
        String cachedValidators = ApiHelper.readFile(getApplicationContext(), "validators");

        // All three files must be on disk for the cache to be used. If payments or validators is
        // missing, for example because its fetch failed, the lists are fetched again.
        if(!cachedVouchers.isEmpty() && !cachedPayments.isEmpty() && !cachedValidators.isEmpty()){
            try {
                JSONObject vouchersJson = new JSONObject(cachedVouchers);
                JSONObject paymentsJson = new JSONObject(cachedPayments);
                JSONObject validatorsJson = new JSONObject(cachedValidators);

                // Example: saved 10000 and now 13700 gives 10000 < 10100, so the cache is stale;
                // at now 13500, 10000 < 9900 is false and the cache is used.
                int expire = 60 * 60; // 1 jam (dalam satuan detik)
                int system_time = (int) (System.currentTimeMillis() / 1000);

                // Only the vouchers timestamp is checked, and the three files are deleted and
                // fetched again together. saved is written as a number; getString returns it as
                // text for parseInt.
                if(Integer.parseInt(vouchersJson.getString("saved")) < system_time - expire){
                    getApplicationContext().deleteFile("vouchers.txt");
                    getApplicationContext().deleteFile("order_payments.txt");
                    getApplicationContext().deleteFile("validators.txt");
                    new VouchersTask().execute(new Void[0]);
                }else{
                    vouchers = vouchersJson.getJSONArray("data");
                    orderPayments = paymentsJson.getJSONArray("data");
                    validators = validatorsJson.getJSONArray("data");
                    // Fresh cache: providers are built directly and no dialog is shown.
                    populateProviders(new ArrayList());
                }
            } catch (Exception e) {
                // A cache file that fails to parse shows the error toast, and no fetch starts from
                // here.
                Toast.makeText(getApplicationContext(), getString(R.string.error_proses),
                        Toast.LENGTH_LONG).show();
            }
        }else
            new VouchersTask().execute(new Void[0]);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // The item is added after the inflated menu, and getItem(0) below configures it: menu/main
        // gives its items orderInCategory 100, so the added item (order 0) sorts first.
        menu.add("Refresh"); // Add a new menu option
        MenuItem actionMenuItem = menu.getItem(0); // First item of the menu
        actionMenuItem.setIcon(R.drawable.ic_refresh_white_24dp); // Set an icon for the option
        actionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM); // Set when the icon appears
        // Refresh deletes all three cache files and restarts the activity with its own intent.
        // productID and productName are kept, and loadCachedData then has to fetch again.
        actionMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                //Remove order cache
                getApplicationContext().deleteFile("vouchers.txt");
                getApplicationContext().deleteFile("order_payments.txt");
                getApplicationContext().deleteFile("validators.txt");
                //Restart activity to load new data
                finish();
                startActivity(getIntent());
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each of these ids opens its screen, and every selection, these included, is still passed
        // to super.
        if (id == R.id.action_faq) {
            Intent intent = new Intent(this, FaqActivity.class);
            startActivity(intent);
        }
        if (id == R.id.action_tos) {
            Intent intent = new Intent(this, TosActivity.class);
            startActivity(intent);
        }
        if (id == R.id.action_contact_us) {
            Intent intent = new Intent(this, ContactUsActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the READ_CONTACTS request from onCreate. The pick-contact view is shown when
        // it is granted and hidden when it is denied.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    findViewById(R.id.pilihKontak).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.pilihKontak).setVisibility(View.GONE);
                }
                return;
            }
        }
    }
}
