/*
 * Activity where a signed-in user edits four groups of account settings, each on its own tab:
 * profile, password, transaction PIN and security options. onCreate reads the stored user and
 * profile JSON, fills the form from the profile, builds the tabs and binds one button per tab.
 * Each button runs a method that reads and checks its fields, then either marks the bad fields or
 * starts an AsyncTask. Each task posts a form with the stored username, token and reg_id, shows
 * the shared progress dialog meanwhile, and reports the server's message in a toast. userJson must
 * be set in onCreate before any task runs, because every request reads its credentials from it.
 */
package id.pritevio;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.sonicreload.apk.R;

import com.github.kevinsawicki.http.HttpRequest;
import id.pritevio.model.ApiHelper;

import org.json.JSONObject;

public class PengaturanProfileActivity extends AppCompatActivity {
    /**
     * One dialog shared by all four tasks; each task resets its message and style in onPreExecute
     * before showing it, so changing one task's settings does not carry over to the others.
     */
    ProgressDialog progressDialog;
    /**
     * Stored login record, loaded once in onCreate; each task's background thread reads its
     * "username" and "token" keys on every request.
     */
    JSONObject userJson;

    /**
     * Radio buttons come in groups (gender, OTP method, order verification, login notification);
     * onCreate sets their initial state from the profile, and the save methods read only the
     * checked state.
     */
    RadioButton genderMaleRadio;
    RadioButton genderFemaleRadio;
    RadioButton otpEmailRadio;
    RadioButton otpSmsRadio;
    RadioButton otpNoneRadio;
    RadioButton orderVerifyNoRadio;
    RadioButton orderVerifyYesRadio;
    RadioButton loginNotifyNoRadio;
    RadioButton loginNotifyYesRadio;

    /**
     * Profile text fields, filled from the stored profile in onCreate and read again by
     * saveProfile.
     */
    TextView nameField;
    TextView addressField;
    TextView phoneField;

    TabHost tabHost;

    /**
     * Reads the profile tab, requires name, address and phone to be non-empty, and only then
     * starts UpdateProfileTask; nothing is sent if any check fails.
     */
    private void saveProfile(){
        String name = nameField.getText().toString();

        // Stays empty when neither gender button is checked, and the empty string is sent as is;
        // no check rejects it.
        String gender = "";
        if(genderMaleRadio.isChecked())
            gender = "male";
        else if(genderFemaleRadio.isChecked())
            gender = "female";

        String address = addressField.getText().toString();

        String phone = phoneField.getText().toString();

        // cancel records whether any check failed; focusView holds the field assigned last, which
        // is where focus goes.
        boolean cancel = false;
        View focusView = null;

        // Checks run from phone to address to name, so when several fail the later check wins
        // focus: with phone and name both empty, both show an error but focus lands on name.
        if(phone.isEmpty()){
            phoneField.setError(getString(R.string.error_field_required));
            focusView = phoneField;
            cancel = true;
        }

        if(address.isEmpty()){
            addressField.setError(getString(R.string.error_field_required));
            focusView = addressField;
            cancel = true;
        }

        if(name.isEmpty()){
            nameField.setError(getString(R.string.error_field_required));
            focusView = nameField;
            cancel = true;
        }

        // focusView is non-null whenever cancel is true, because every branch that sets cancel
        // also sets focusView.
        if(cancel){
            focusView.requestFocus();
        } else {
            new UpdateProfileTask(name, gender, address, phone).execute();
        }
    }

    /**
     * Looks up the three password fields on each call rather than caching them, checks each one,
     * and only starts ChangePasswordTask when all checks pass; the confirmation value itself is
     * never sent.
     */
    private void changePassword(){
        TextView newPasswordField = findViewById(R.id.newPassword);
        TextView newPasswordConfirmField = findViewById(R.id.confirmNewPassword);
        TextView currentPasswordField = findViewById(R.id.currentPassword);

        String newPassword = newPasswordField.getText().toString();
        String newPasswordConfirm = newPasswordConfirmField.getText().toString();
        String currentPassword = currentPasswordField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // The current password must be non-empty and at least 6 characters; "abc" fails with the
        // length error, "abcdef" passes.
        if(currentPassword.isEmpty()){
            currentPasswordField.setError(getString(R.string.error_field_required));
            focusView = currentPasswordField;
            cancel = true;
        } else if(currentPassword.length() < 6) {
            currentPasswordField.setError(getString(R.string.error_password_length));
            focusView = currentPasswordField;
            cancel = true;
        }

        // The confirmation is compared with the new password only when it is at least 6 characters
        // long; for example, new "abcdef" with confirm "abcdeg" sets the mismatch error on the
        // confirmation field.
        if(newPasswordConfirm.isEmpty()){
            newPasswordConfirmField.setError(getString(R.string.error_field_required));
            focusView = newPasswordConfirmField;
            cancel = true;
        } else if(newPasswordConfirm.length() < 6) {
            newPasswordConfirmField.setError(getString(R.string.error_password_length));
            focusView = newPasswordConfirmField;
            cancel = true;
        } else {
            if(!newPasswordConfirm.equals(newPassword)){
                newPasswordConfirmField.setError(getString(R.string.error_repassword));
                focusView = newPasswordConfirmField;
                cancel = true;
            }
        }

        // Checked last, so a failure here takes focus even if the current-password or confirmation
        // checks also failed.
        if(newPassword.isEmpty()){
            newPasswordField.setError(getString(R.string.error_field_required));
            focusView = newPasswordField;
            cancel = true;
        } else if(newPassword.length() < 6) {
            newPasswordField.setError(getString(R.string.error_password_length));
            focusView = newPasswordField;
            cancel = true;
        }

        // Only the new and current passwords are passed to the task.
        if(cancel){
            focusView.requestFocus();
        } else {
            new ChangePasswordTask(newPassword, currentPassword).execute();
        }
    }

    /**
     * Accepts only a PIN of exactly four digits: "" gets the required error, "12a4" the
     * digits-only error, "123" the length error, and "1234" starts ChangePinTask.
     */
    private void changePin(){
        TextView pinField = findViewById(R.id.pinSMS);
        String pin = pinField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // The empty case has to be tested first, since TextUtils.isDigitsOnly returns true for an
        // empty string and would let it reach the length check instead.
        if(pin.isEmpty()){
            pinField.setError(getString(R.string.error_field_required));
            focusView = pinField;
            cancel = true;
        } else if(!TextUtils.isDigitsOnly(pin)) {
            pinField.setError("Hanya digit yang diperbolehkan");
            focusView = pinField;
            cancel = true;
        } else {
            if(pin.length() != 4){
                pinField.setError("Panjang PIN harus 4 digit");
                focusView = pinField;
                cancel = true;
            }
        }

        if(cancel){
            focusView.requestFocus();
        } else {
            new ChangePinTask(pin).execute();
        }

    }


    /**
     * Turns the security tab's radio buttons into the string codes the server receives, with no
     * validation, and starts UpdateSecurityTask at once.
     */
    private void saveSecurity(){
        String otp;
        String loginNotify;
        String passwordVerify;

        // Any state other than email or SMS checked, including no button checked at all, is sent
        // as "none".
        if(otpEmailRadio.isChecked())
            otp = "email";
        else if(otpSmsRadio.isChecked())
            otp = "sms";
        else
            otp = "none";

        // Login notification goes out as "1" or "0", while order verification below goes out as
        // "yes" or "no"; each field uses its own encoding.
        if(loginNotifyYesRadio.isChecked())
            loginNotify = "1";
        else
            loginNotify = "0";

        if(orderVerifyYesRadio.isChecked())
            passwordVerify = "yes";
        else
            passwordVerify = "no";

        new UpdateSecurityTask(otp, loginNotify, passwordVerify).execute();
    }

    /**
     * Sets up the toolbar, binds the views, pre-fills them from stored JSON, builds the four tabs
     * and attaches the button handlers; the fields must be bound before the try block writes to
     * them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pengaturan_profile);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The action bar can be null, so the up button is enabled only when it exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Created here so the dialog exists before any button can start a task.
        progressDialog = new ProgressDialog(this);

        nameField = findViewById(R.id.nama);
        genderMaleRadio = findViewById(R.id.gender_male);
        genderFemaleRadio = findViewById(R.id.gender_female);
        addressField = findViewById(R.id.alamat);
        phoneField = findViewById(R.id.nomorHP);

        otpEmailRadio = findViewById(R.id.otpEmail);
        otpSmsRadio = findViewById(R.id.otpSMS);
        otpNoneRadio = findViewById(R.id.otpNone);
        orderVerifyNoRadio = findViewById(R.id.orderVerifyNo);
        orderVerifyYesRadio = findViewById(R.id.orderVerifyYes);
        loginNotifyNoRadio = findViewById(R.id.loginNotifyNo);
        loginNotifyYesRadio = findViewById(R.id.loginNotifyYes);

        // Any missing key or unreadable stored data throws into the catch below, and the fields
        // after the failing step keep their layout values.
        try {
            userJson = new JSONObject(ApiHelper.readFile(getApplicationContext(), "user"));

            JSONObject profileJson = new JSONObject(ApiHelper.readFile(getApplicationContext(), "profile"));

            nameField.setText(profileJson.getString("name"));

            // Only "Perempuan" switches the selection to female; any other stored gender leaves
            // the gender buttons as the layout sets them.
            if(profileJson.getString("gender").equals("Perempuan")){
                genderMaleRadio.setChecked(false);
                genderFemaleRadio.setChecked(true);
            }

            addressField.setText(profileJson.getString("address"));
            phoneField.setText(profileJson.getString("phone"));

            // OTP, order verification and login notification are read from the nested "data"
            // object; an OTP value other than "email" or "sms" leaves the OTP buttons unchanged.
            String otpMethod = profileJson.getJSONObject("data").getString("otp");
            if(otpMethod.equals("email")){
                otpEmailRadio.setChecked(true);
                otpSmsRadio.setChecked(false);
                otpNoneRadio.setChecked(false);
            } else if(otpMethod.equals("sms")){
                otpEmailRadio.setChecked(false);
                otpSmsRadio.setChecked(true);
                otpNoneRadio.setChecked(false);
            }

            // Only a true value changes the buttons; false leaves the layout's selection in place.
            if(profileJson.getJSONObject("data").getBoolean("order_verify_password")){
                orderVerifyYesRadio.setChecked(true);
                orderVerifyNoRadio.setChecked(false);
            }

            if(profileJson.getJSONObject("data").getBoolean("login_notify")){
                loginNotifyYesRadio.setChecked(true);
                loginNotifyNoRadio.setChecked(false);
            }
        } catch (Exception e){
            // Stored user or profile data is missing or invalid; go back to the profile screen.
            startActivity(new Intent(this, ProfileActivity.class));
            finish();
        }

        // setup() must be called before tabs are added, because the TabHost here is found by id
        // and not hosted by a TabActivity.
        tabHost = findViewById(R.id.tabHost);
        tabHost.setup();

        TabHost.TabSpec profileTab;
        TabHost.TabSpec passwordTab;
        TabHost.TabSpec pinTab;
        TabHost.TabSpec keamananTab;

        // Each spec pairs a tag with the content view already in the layout; the order of addTab
        // calls sets the left-to-right order of the tabs.
        profileTab = tabHost.newTabSpec("profile");
        profileTab.setContent(R.id.profile);
        profileTab.setIndicator(getString(R.string.profile));
        tabHost.addTab(profileTab);

        passwordTab = tabHost.newTabSpec("password");
        passwordTab.setContent(R.id.password);
        passwordTab.setIndicator(getString(R.string.kata_sandi));
        tabHost.addTab(passwordTab);

        pinTab = tabHost.newTabSpec("pin");
        pinTab.setContent(R.id.pin);
        pinTab.setIndicator(getString(R.string.pin_transaksi));
        tabHost.addTab(pinTab);

        keamananTab = tabHost.newTabSpec("keamanan");
        keamananTab.setContent(R.id.keamanan);
        keamananTab.setIndicator(getString(R.string.keamanan));
        tabHost.addTab(keamananTab);

        // The loading bar is hidden and the tabs are shown only after all four tabs exist.
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        tabHost.setVisibility(View.VISIBLE);

        // Every tab switch is passed to TabSlideAnimator, which receives the same TabHost.
        tabHost.setOnTabChangedListener(new id.pritevio.listener.TabSlideAnimator(tabHost));

        // Each of the four buttons calls only its own tab's method, and each method reads only its
        // own tab's fields.
        findViewById(R.id.buttonProfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });

        findViewById(R.id.buttonPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });

        findViewById(R.id.buttonPinTransaksi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePin();
            }
        });

        findViewById(R.id.buttonKeamanan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSecurity();
            }
        });
    }



    /**
     * Sends the profile form to the update-profile endpoint and shows the server's message; all
     * four tasks share this structure and differ only in endpoint and payload.
     */
    @SuppressLint("StaticFieldLeak")
    private class UpdateProfileTask extends AsyncTask<Void, Void, JSONObject> {
        private final String name;
        private final String gender;
        private final String address;
        private final String phone;

        /**
         * Values are captured on the UI thread when the task is built, so doInBackground works
         * with plain strings and never reads the views.
         */
        UpdateProfileTask(String name, String gender, String address, String phone) {
            this.name = name;
            this.gender = gender;
            this.address = address;
            this.phone = phone;
        }

        /**
         * Runs on the UI thread before the request; the dialog cannot be dismissed by the user, so
         * it stays up until onPostExecute closes it.
         */
        @Override
        protected void onPreExecute(){
            progressDialog.setMessage(getString(R.string.dialog_proses));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        /**
         * Any failure, whether a network error, a missing userJson key or a response body that is
         * not JSON, is caught and returned as null.
         */
        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                String url = ApiHelper.buildUrl("/api/main/update-profile");

                String response = "";

                HttpRequest httpRequest = HttpRequest.post(url);
                // Every task sends the same three authentication fields; the stored username and
                // token come from userJson.
                httpRequest.form("auth_username", userJson.getString("username"));
                httpRequest.form("auth_token", userJson.getString("token"));
                // reg_id is read from storage again on each request rather than cached.
                httpRequest.form("reg_id", ApiHelper.readFile(getApplicationContext(), "reg_id"));

                httpRequest.form("nama", name);
                httpRequest.form("jenis_kelamin", gender);
                httpRequest.form("alamat", address);
                httpRequest.form("nomor_hp", phone);

                // A non-OK status leaves response as "", and new JSONObject("") then throws, so
                // the method returns null without a separate status check.
                if(httpRequest.ok())
                    response = httpRequest.body();

                return new JSONObject(response);
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Runs on the UI thread and always dismisses the dialog first; a null result or a reply
         * without "success" or "message" falls back to the short error_proses toast.
         */
        @Override
        protected void onPostExecute(final JSONObject result) {
            progressDialog.dismiss();
            if (result != null){
                try {
                    // Both outcomes show the server's "message" as a long toast, so the reply must
                    // carry "message" even when "success" is false.
                    if (result.getBoolean("success")) {
                        Toast.makeText(getApplicationContext(), result.getString("message"), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), result.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts the new and current passwords to the change-password endpoint; the dialog and result
     * handling match UpdateProfileTask.
     */
    @SuppressLint("StaticFieldLeak")
    private class ChangePasswordTask extends AsyncTask<Void, Void, JSONObject> {
        private final String newPassword;
        private final String currentPassword;

        ChangePasswordTask(String newPassword, String currentPassword) {
            this.newPassword = newPassword;
            this.currentPassword = currentPassword;
        }

        @Override
        protected void onPreExecute(){
            progressDialog.setMessage(getString(R.string.dialog_proses));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                String url = ApiHelper.buildUrl("/api/main/change-password");

                String response = "";

                HttpRequest httpRequest = HttpRequest.post(url);
                httpRequest.form("auth_username", userJson.getString("username"));
                httpRequest.form("auth_token", userJson.getString("token"));
                httpRequest.form("reg_id", ApiHelper.readFile(getApplicationContext(), "reg_id"));

                // Only values that passed the length and match checks in changePassword reach
                // here.
                httpRequest.form("new_password", newPassword);
                httpRequest.form("current_password", currentPassword);

                if(httpRequest.ok())
                    response = httpRequest.body();

                return new JSONObject(response);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            progressDialog.dismiss();
            if (result != null){
                try {
                    if (result.getBoolean("success")) {
                        Toast.makeText(getApplicationContext(), result.getString("message"), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), result.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts the four-digit PIN checked in changePin to the change-pin endpoint and reports the
     * reply as the other tasks do.
     */
    @SuppressLint("StaticFieldLeak")
    private class ChangePinTask extends AsyncTask<Void, Void, JSONObject> {
        private final String pin;

        ChangePinTask(String pin) {
            this.pin = pin;
        }

        @Override
        protected void onPreExecute(){
            progressDialog.setMessage(getString(R.string.dialog_proses));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                String url = ApiHelper.buildUrl("/api/main/change-pin");

                String response = "";

                HttpRequest httpRequest = HttpRequest.post(url);
                httpRequest.form("auth_username", userJson.getString("username"));
                httpRequest.form("auth_token", userJson.getString("token"));
                httpRequest.form("reg_id", ApiHelper.readFile(getApplicationContext(), "reg_id"));

                // The form key is "pin_sms", matching the pinSMS field the value was read from.
                httpRequest.form("pin_sms", pin);

                if(httpRequest.ok())
                    response = httpRequest.body();

                return new JSONObject(response);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            progressDialog.dismiss();
            if (result != null){
                try {
                    if (result.getBoolean("success")) {
                        Toast.makeText(getApplicationContext(), result.getString("message"), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), result.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts the three security codes built by saveSecurity to the update-security endpoint.
     */
    @SuppressLint("StaticFieldLeak")
    private class UpdateSecurityTask extends AsyncTask<Void, Void, JSONObject> {
        private final String otp;
        private final String loginNotify;
        private final String passwordVerify;

        UpdateSecurityTask(String otp, String loginNotify, String passwordVerify) {
            this.otp = otp;
            this.loginNotify = loginNotify;
            this.passwordVerify = passwordVerify;
        }

        @Override
        protected void onPreExecute(){
            progressDialog.setMessage(getString(R.string.dialog_proses));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                String url = ApiHelper.buildUrl("/api/main/update-security");

                String response = "";

                HttpRequest httpRequest = HttpRequest.post(url);
                httpRequest.form("auth_username", userJson.getString("username"));
                httpRequest.form("auth_token", userJson.getString("token"));
                httpRequest.form("reg_id", ApiHelper.readFile(getApplicationContext(), "reg_id"));

                httpRequest.form("otp", otp);
                // Sent exactly as saveSecurity encoded them: "1" or "0" here, and "yes" or "no"
                // for password_verify.
                httpRequest.form("login_notify", this.loginNotify);
                httpRequest.form("password_verify", this.passwordVerify);

                if(httpRequest.ok())
                    response = httpRequest.body();

                // Same parse rule as the other tasks: an empty or non-JSON body ends up as a null
                // result.
                return new JSONObject(response);
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Shows the reply's message on success and failure alike, or error_proses when the result
         * is null or lacks the expected keys.
         */
        @Override
        protected void onPostExecute(final JSONObject result) {
            progressDialog.dismiss();
            if (result != null){
                try {
                    if (result.getBoolean("success")) {
                        Toast.makeText(getApplicationContext(), result.getString("message"), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), result.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_SHORT).show();
            }
        }
    }


}
