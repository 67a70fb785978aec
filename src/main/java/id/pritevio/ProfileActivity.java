/*
 * Shows the signed-in user's account screen. onCreate reads the stored "user" session as JSON and
 * sends the user to LoginActivity when it is missing or cannot be parsed; otherwise it starts
 * ProfileLoadTask. The task posts the session's username and token plus the stored reg_id to the
 * account endpoint off the main thread. Its onPostExecute then caches the results as "profile",
 * fills the toolbar title and text views, and reveals the layout. userSession is the state shared
 * between onCreate and the task. The options menu, which the floating button also opens, leads to
 * other screens, web pages or logout.
 */
package id.pritevio;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.sonicreload.apk.R;

import com.github.kevinsawicki.http.HttpRequest;
import id.pritevio.model.ApiHelper;

import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {

    /**
     * Parsed stored session. It is assigned in onCreate before ProfileLoadTask starts, and the
     * task reads its username and token for the form fields.
     */
    JSONObject userSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // An empty result means no stored session. Both that case and a parse failure below
        // redirect to login and return early, so neither the task nor the button listener is set
        // up.
        String userAuth = ApiHelper.readFile(getApplicationContext(), "user");
        if (!userAuth.isEmpty()) {
            try {
                userSession = new JSONObject(userAuth);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                startActivity(new Intent(ProfileActivity.this, LoginActivity.class));
                finish();
                return;
            }
        } else {
            startActivity(new Intent(ProfileActivity.this, LoginActivity.class));
            finish();
            return;
        }

        // Started only after userSession is assigned, because doInBackground reads it. The
        // progress bar stays visible until onPostExecute hides it.
        new ProfileLoadTask().execute();

        FloatingActionButton btnMenu = findViewById(R.id.menu_btn);
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The floating button opens the same menu that onCreateOptionsMenu inflates from
                // R.menu.profile.
                openOptionsMenu();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each matched id starts its screen or action and returns true, so the later checks are
        // skipped.
        int id = item.getItemId();
        if (id == R.id.action_riwayat) {
            startActivity(new Intent(ProfileActivity.this, RiwayatTransaksiActivity.class));
            return true;
        }

        if (id == R.id.action_deposit) {
            Intent intent = new Intent(this, DepositActivity.class);
            intent.putExtra("depositForm", true);
            startActivity(intent);
            return true;
        }

        if (id == R.id.action_mutasi) {
            startActivity(new Intent(ProfileActivity.this, MutasiSaldoActivity.class));
            return true;
        }

        if (id == R.id.action_notifikasi) {
            startActivity(new Intent(ProfileActivity.this, NotificationActivity.class));
            return true;
        }

        if (id == R.id.action_telegramtrx) {
            // These three items build a URL from an akun path with ApiHelper.buildUrl and show it
            // through ApiHelper.openInWebView instead of a native screen.
            ApiHelper.openInWebView(ProfileActivity.this, ApiHelper.buildUrl("akun/telegramtrx"));
            return true;
        }

        if (id == R.id.action_smstrx) {
            ApiHelper.openInWebView(ProfileActivity.this, ApiHelper.buildUrl("akun/smstrx"));
            return true;
        }

        if (id == R.id.action_verifikasi) {
            ApiHelper.openInWebView(ProfileActivity.this, ApiHelper.buildUrl("akun/verifikasi"));
            return true;
        }

        if (id == R.id.action_pengaturan) {
            startActivity(new Intent(ProfileActivity.this, PengaturanProfileActivity.class));
            return true;
        }

        if (id == R.id.action_logout) {
            // Logout calls ApiHelper.clearCache with its flag set, then finishes this screen so
            // that Back does not return to the profile.
            ApiHelper.clearCache(getApplicationContext(), true);
            startActivity(new Intent(ProfileActivity.this, LoginActivity.class));
            finish();
            return true;
        }

        // Any id not matched above, including the Up arrow enabled in onCreate, falls through to
        // back navigation.
        onBackPressed();


        return true;
    }

    /**
     * A non-static inner task, so it can read userSession and reach this activity's views; the
     * lint suppression covers the activity reference it holds while it runs.
     */
    @SuppressLint("StaticFieldLeak")
    private class ProfileLoadTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... voids)  {
            // A null return tells onPostExecute the call failed. If the response is not OK, data
            // stays empty and new JSONObject("") throws, so a non-OK response also ends up as
            // null.
            JSONObject jsonObject = null;
            String data = "";
            try {
                String apiUrl = ApiHelper.buildUrl("/api/main/account");
                HttpRequest request = HttpRequest.post(apiUrl);
                // getString throws if the session lacks username or token, and that lands in the
                // catch below, which gives a null result.
                request.form("auth_username", userSession.getString("username"));
                request.form("auth_token", userSession.getString("token"));
                request.form("reg_id", ApiHelper.readFile(getApplicationContext(), "reg_id"));
                // In this HttpRequest library, ok() is true only for status 200, and only then is
                // the body read.
                if (request.ok()) {
                    data = request.body();
                }

                jsonObject = new JSONObject(data);
            } catch (Exception e) {
                // any failure yields a null result
            }

            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if (jsonObject != null) { // jika memiliki response berhasil
                try {
                    // A false "success" goes to the else branch. A missing "success" key throws
                    // instead and shows the generic error toast.
                    if (jsonObject.getBoolean("success")) {
                        try {
                            JSONObject dataProfile = jsonObject.getJSONObject("results");
                            // The results object is written to the "profile" file before any view
                            // is filled, so it stays cached even if a later field lookup throws.
                            ApiHelper.writeFile(getApplicationContext(), "profile", dataProfile.toString());

                            FloatingActionButton fabVerify = ProfileActivity.this.findViewById(R.id.fab);
                            // Only a status equal to "Terverifikasi" swaps the icon and adds a
                            // snackbar on click; the button is made visible in either case.
                            if (dataProfile.getString("status").equals("Terverifikasi")) {
                                fabVerify.setImageResource(R.drawable.ic_verified_user_white);
                                fabVerify.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Snackbar.make(v, getString(R.string.akun_sudah_terverifikasi), Snackbar.LENGTH_SHORT)
                                                .show();
                                    }
                                });
                            }
                            fabVerify.setVisibility(View.VISIBLE);

                            String name = dataProfile.getString("name");
                            // The title that onCreate cleared is replaced by the name once it
                            // arrives.
                            if (getSupportActionBar() != null) {
                                getSupportActionBar().setTitle(name);
                            }
                            TextView tvName = ProfileActivity.this.findViewById(R.id.name);
                            tvName.setText(name);

                            TextView tvUsername = ProfileActivity.this.findViewById(R.id.username);
                            tvUsername.setText(dataProfile.getString("username"));

                            TextView tvEmail = ProfileActivity.this.findViewById(R.id.email);
                            tvEmail.setText(dataProfile.getString("email"));

                            TextView tvPhone = ProfileActivity.this.findViewById(R.id.phone);
                            tvPhone.setText(dataProfile.getString("phone"));

                            TextView tvBalance = ProfileActivity.this.findViewById(R.id.balance);
                            tvBalance.setText(dataProfile.getString("balance_str"));

                            // Only the value "Perempuan" changes the toggle's background; any
                            // other value keeps the layout's default.
                            if (dataProfile.getString("gender").equals("Perempuan")) {
                                ToggleButton gender = ProfileActivity.this.findViewById(R.id.gender);
                                // setBackground exists from API 16 (Jelly Bean) on; older devices
                                // use the deprecated setBackgroundDrawable.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    gender.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.female));
                                } else {
                                    gender.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.female));
                                }
                            }

                            TextView tvLocation = ProfileActivity.this.findViewById(R.id.location);
                            tvLocation.setText(dataProfile.getString("address"));

                            View profileLayout = ProfileActivity.this.findViewById(R.id.profileLayout);
                            // The layout becomes visible only after every field has been set. A
                            // missing key jumps to the catch and leaves it hidden.
                            profileLayout.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // A failure message containing "verifikasi" opens the verification page.
                        // Any other failure shows please_login, deletes user.txt and returns to
                        // login, ending this screen.
                        if (jsonObject.getString("message").contains("verifikasi")) {
                            ApiHelper.openInWebView(ProfileActivity.this, ApiHelper.buildUrl("akun/verifikasi"));
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.please_login), Toast.LENGTH_LONG).show();
                            getApplicationContext().deleteFile("user.txt");
                            startActivity(new Intent(ProfileActivity.this, LoginActivity.class));
                            finish();
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_LONG).show();
                }
            } else { // berarti gagal
                Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_LONG).show();
            }

            // Runs after every branch above, so the spinner is hidden whether the load worked or
            // not.
            ProfileActivity.this.findViewById(R.id.progressBar).setVisibility(View.GONE);
        }
    }



}
