/*
 * Signs a user in with a username and password form, or skips the form when a session is already
 * stored. login() checks both fields on the UI thread and starts LoginTask. That task posts the
 * credentials with the stored reg_id, stores the "results" object as the "user" file on success,
 * and then tries to cache the banners. onPostExecute, back on the UI thread, dismisses the shared
 * progress dialog and either opens MainActivity and finishes, or shows the server's message or a
 * generic error toast. The stored "user" file is what later launches check in onCreate.
 */
package id.pritevio;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.sonicreload.apk.R;

import id.pritevio.model.ApiHelper;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    /**
     * Created once in onCreate and reused by every login attempt's task.
     */
    ProgressDialog progressDialog;

    EditText usernameField;
    EditText passwordField;

    private void login(){
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();

        // The password is checked before the username, so when both are empty the username check
        // runs last and its field gets the focus.
        boolean cancel = false;
        View focusView = null;

        if(password.isEmpty()){
            passwordField.setError(getString(R.string.error_field_required));
            focusView = passwordField;
            cancel = true;
        }

        if(username.isEmpty()){
            usernameField.setError(getString(R.string.error_field_required));
            focusView = usernameField;
            cancel = true;
        }

        // focusView is non-null here, because cancel is only ever set together with it.
        if(cancel){
            focusView.requestFocus();
        } else {
            // Each attempt builds a new task, since an AsyncTask instance can be executed only
            // once.
            new LoginTask(username, password).execute();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A stored session goes straight to the main screen.
        if (!ApiHelper.readFile(getApplicationContext(), "user").isEmpty()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            // Returning keeps the rest of onCreate from inflating the form for an activity that is
            // already finishing.
            return;
        }

        setContentView(R.layout.activity_login);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        progressDialog = new ProgressDialog(this);

        usernameField = findViewById(R.id.username);
        passwordField = findViewById(R.id.password);

        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    /**
     * The task is an inner class so it can use the activity's dialog, context and strings
     * directly.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoginTask extends AsyncTask<Void, Void, JSONObject> {
        private final String username;
        private final String password;

        LoginTask(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        protected void onPreExecute(){
            progressDialog.setMessage(getString(R.string.dialog_proses));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            // Neither back nor an outside touch closes the dialog, so it stays up until
            // onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                String url = ApiHelper.buildUrl("/api/main/login");

                String response = "";

                HttpRequest httpRequest = HttpRequest.post(url);
                httpRequest.form("username", username);
                httpRequest.form("password", password);
                httpRequest.form("reg_id", ApiHelper.readFile(getApplicationContext(), "reg_id"));

                // A non-OK status leaves the response empty, so the JSONObject constructor below
                // throws and the task returns null, which shows as the generic error.
                if(httpRequest.ok())
                    response = httpRequest.body();

                JSONObject result = new JSONObject(response);
                if (result.getBoolean("success")) {
                    // "results" (username, token, name) is the stored session.
                    JSONObject user = result.getJSONObject("results");
                    ApiHelper.writeFile(getApplicationContext(), "user", user.toString());
                    // The banners are cached the way MainActivity reads them: the response text
                    // under "data". A failed banner request leaves them out.
                    try {
                        HttpRequest bannersRequest = HttpRequest.post(ApiHelper.buildUrl("/api/main/get-banners"));
                        bannersRequest.form("auth_username", user.getString("username"));
                        bannersRequest.form("auth_token", user.getString("token"));
                        bannersRequest.form("reg_id", ApiHelper.readFile(getApplicationContext(), "reg_id"));
                        if(bannersRequest.ok())
                            ApiHelper.writeFile(getApplicationContext(), "banners", new JSONObject().put("data", bannersRequest.body()).toString());
                    } catch (Exception ignored){ }
                }
                // The result is returned on a failed login too, so onPostExecute can show the
                // server's "message".
                return result;
            } catch (Exception e) {
                // Null stands for any network or parsing failure, and onPostExecute turns it into
                // the generic error toast.
                return null;
            }
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            // The dialog is dismissed before branching, so no outcome below leaves the spinner
            // showing.
            progressDialog.dismiss();
            if (result != null){
                try {
                    // This is the same "success" flag that doInBackground read; a failure reply
                    // without "message" throws into the catch below.
                    if (result.getBoolean("success")) {
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                        finish();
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
