/*
 * Shows the app's home screen: a navigation drawer whose header holds the stored user, a grid of
 * products and an optional banner carousel. onCreate reads stored "user", "produk" and "banners"
 * data, fills the views from it, and starts background tasks when the account or product list must
 * come from the server. AccountTask and ProductTask post form requests with the username and token
 * from userData, then update the views on the main thread. Product responses are written back to
 * storage with a timestamp, so later launches can skip the request for two hours. Any rejected
 * login deletes the stored user and sends the user to LoginActivity.
 */
package id.pritevio;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.sonicreload.apk.R;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ImageClickListener;
import com.synnapps.carouselview.ImageListener;

import com.github.kevinsawicki.http.HttpRequest;
import id.pritevio.library.ProductAdapter;
import id.pritevio.model.ApiHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Parsed from the stored "user" string; stays null when nothing is stored or parsing fails, in
     * which case both tasks fail when they read the username and token.
     */
    JSONObject userData;
    TextView navHeaderName;
    RelativeLayout progressBar;
    /**
     * Tracks whether the header is showing the user menu group; flipped by each tap on the header
     * action.
     */
    Boolean headerExpanded = false;
    /**
     * Set by showProducts and read by the grid's click listener, so a clicked position maps back
     * to the full product object, including its "id".
     */
    JSONArray products = null;
    NavigationView navigationView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        progressBar = findViewById(R.id.progressBar);
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Declared final so the header click listener can look up the arrow view inside it.
        final View navHeader = navigationView.getHeaderView(0);
        String userDataStr = ApiHelper.readFile(getApplicationContext(), "user");
        if (!userDataStr.isEmpty()) {
            navHeaderName = navHeader.findViewById(R.id.navHeaderName);
            try {
                userData = new JSONObject(userDataStr);
                // The task runs in the background and its result is applied only after onCreate
                // returns, so the name set just below is shown first and later replaced by the
                // server's value.
                new AccountTask().execute();
                navHeaderName.setText(userData.getString("name"));
                navHeaderName.setVisibility(View.VISIBLE);
                navHeader.findViewById(R.id.navUserAction).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap flips between the two states, swapping the arrow icon and the
                        // visible menu groups together so they stay in step.
                        if (!headerExpanded) {
                            headerExpanded = true;
                            ((ImageView) navHeader.findViewById(R.id.navHeaderArrow)).setImageResource(R.drawable.ic_arrow_drop_up_white_24dp);
                            setUserMenuVisible(true);
                        } else {
                            headerExpanded = false;
                            ((ImageView) navHeader.findViewById(R.id.navHeaderArrow)).setImageResource(R.drawable.ic_arrow_drop_down_white_24dp);
                            setUserMenuVisible(false);
                        }
                    }
                });
            } catch (Exception e) {
                // If the stored user is not valid JSON, only a toast is shown: the header keeps
                // its default look and userData stays null.
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }

        }
        String productsDataStr = ApiHelper.readFile(getApplicationContext(), "produk");
        if (!productsDataStr.isEmpty()) {
            try {
                JSONObject productsData = new JSONObject(productsDataStr);
                // cached product list expires after two hours
                int delta_time = (int) (System.currentTimeMillis() / 1000) - 7200;
                // The saved value is in seconds. For example, saved 1000000 and now 1007300 give a
                // cutoff of 1000100, and 1000000 < 1000100 marks the cache stale. Any saved time
                // within the last 7200 seconds is shown from storage.
                if (Integer.parseInt(productsData.getString("saved")) < delta_time) {
                    // The stale copy is dropped before refetching, and ProductTask writes a fresh
                    // copy with a new timestamp on success.
                    getApplicationContext().deleteFile("produk.txt");
                    new ProductTask().execute();
                } else {
                    // "data" holds the whole earlier server response as a string, written by
                    // handleProductsResponse, so it is parsed again into an object.
                    showProducts(new JSONObject(productsData.getString("data")));
                    progressBar.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                // A malformed cache only raises a toast, and the progress bar stays visible
                // because no fetch is started.
                Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_LONG).show();
            }
        } else {
            // With no cached products, a stored token means the user is logged in, so products are
            // fetched; otherwise, stored user or not, the user is sent to login.
            try {
                if (!userData.getString("token").isEmpty())
                    new ProductTask().execute();
                else
                    startActivity(new Intent(this, LoginActivity.class));
            } catch (Exception ei) {
                startActivity(new Intent(this, LoginActivity.class));
            }
        }
        // Banners are shown only from storage; nothing here requests them from the server.
        String bannersDataStr = ApiHelper.readFile(getApplicationContext(), "banners");
        if (!bannersDataStr.isEmpty()) {
            try {
                JSONObject bannersData = new JSONObject(bannersDataStr);
                showBanners(new JSONObject(bannersData.getString("data")));
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_LONG).show();
            }
        }
        findViewById(R.id.btnDeposit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent depositActivity = new Intent(MainActivity.this, DepositActivity.class);
                // The extra tells DepositActivity to open with its form; the drawer's deposit
                // entry starts it without this extra.
                depositActivity.putExtra("depositForm", true);
                startActivity(depositActivity);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Ids other than the three pages are consumed by returning true without starting anything.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent pageIntent;
        int id = item.getItemId();
        if (id == R.id.action_faq) {
            pageIntent = new Intent(MainActivity.this, FaqActivity.class);
        } else if (id == R.id.action_tos) {
            pageIntent = new Intent(MainActivity.this, TosActivity.class);
        } else if (id == R.id.action_contact_us) {
            pageIntent = new Intent(MainActivity.this, ContactUsActivity.class);
        } else
            return true;
        startActivity(pageIntent);
        return true;
    }

    /**
     * Each branch closes the drawer before returning, whether it starts an activity, opens a web
     * page, logs out or matches nothing.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        Intent pageIntent;
        int id = item.getItemId();
        if (id == R.id.nav_profile) {
            pageIntent = new Intent(MainActivity.this, ProfileActivity.class);
        } else if (id == R.id.nav_riwayat_transaksi) {
            pageIntent = new Intent(MainActivity.this, RiwayatTransaksiActivity.class);
        } else if (id == R.id.nav_mutasi_saldo) {
            pageIntent = new Intent(MainActivity.this, MutasiSaldoActivity.class);
        } else if (id == R.id.nav_notification) {
            pageIntent = new Intent(MainActivity.this, NotificationActivity.class);
        } else if (id == R.id.nav_deposit) {
            pageIntent = new Intent(MainActivity.this, DepositActivity.class);
        } else if (id == R.id.nav_faq) {
            pageIntent = new Intent(MainActivity.this, FaqActivity.class);
        } else if (id == R.id.nav_tos) {
            pageIntent = new Intent(MainActivity.this, TosActivity.class);
        } else if (id == R.id.nav_blog) {
            // Blog and price pages open through ApiHelper's web view from a built URL instead of a
            // separate activity.
            ApiHelper.openInWebView(MainActivity.this, ApiHelper.buildUrl("blog"));
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
            return true;
        } else if (id == R.id.nav_harga) {
            ApiHelper.openInWebView(MainActivity.this, ApiHelper.buildUrl("harga"));
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
            return true;
        } else if (id == R.id.nav_testimonial) {
            pageIntent = new Intent(MainActivity.this, TestimonialActivity.class);
        } else if (id == R.id.nav_contact_us) {
            pageIntent = new Intent(MainActivity.this, ContactUsActivity.class);
        } else if (id == R.id.nav_logout) {
            // Logout clears stored data, with the flag set to true, then opens login; finish()
            // removes this screen so back does not return to the logged-in home.
            ApiHelper.clearCache(getApplicationContext(), true);
            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
            return true;
        } else {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
            return true;
        }
        startActivity(pageIntent);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Back first closes an open drawer; only a second press with the drawer closed leaves the
     * activity.
     */
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The user group and the general and about groups are always shown opposite to each other, so
     * the drawer lists one set at a time.
     */
    public void setUserMenuVisible(boolean userMenuVisible) {
        Menu menu = navigationView.getMenu();
        menu.setGroupVisible(R.id.general_group, !userMenuVisible);
        menu.setGroupVisible(R.id.about_group, !userMenuVisible);
        menu.setGroupVisible(R.id.user_group, userMenuVisible);
    }

    /**
     * Turns a response with a "results" array into grid rows. It is used both for a fresh server
     * response and for a cached one.
     */
    public void showProducts(JSONObject response) {
        try {
            ArrayList<HashMap<String, String>> productsList = new ArrayList<HashMap<String, String>>();
            products = response.getJSONArray("results");
            JSONObject product;
            HashMap<String, String> productMap;
            // One map is added per array entry in order, so a grid position equals the index into
            // products.
            for (int i = 0; i < products.length(); i++) {
                product = products.getJSONObject(i);
                productMap = new HashMap<String, String>();
                // Only "nama" and "image" go to the adapter, bound to R.id.nama and R.id.image in
                // list_produk.
                productMap.put("nama", product.getString("nama"));
                productMap.put("image", product.getString("image"));
                productsList.add(productMap);
            }
            ProductAdapter adapter = new ProductAdapter(MainActivity.this, productsList, R.layout.list_produk, new String[]{"nama", "image"}, new int[]{R.id.nama, R.id.image});
            GridView listProduk = findViewById(R.id.listProduk);
            listProduk.setAdapter(adapter);
            listProduk.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // If the entry lacks "id" or "nama", OrderActivity still starts, with empty
                    // strings for the missing values.
                    String productID = "";
                    String productName = "";
                    try {
                        JSONObject product = products.getJSONObject(position);
                        productID = product.getString("id");
                        productName = product.getString("nama");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Intent order = new Intent(MainActivity.this, OrderActivity.class);
                    order.putExtra("productID", productID);
                    order.putExtra("productName", productName);
                    startActivity(order);
                }
            });
            // The main content becomes visible only after the adapter is set; any parsing error
            // before this keeps it hidden and shows a toast.
            View mainContent = findViewById(R.id.mainContent);
            mainContent.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_LONG).show();
        }
    }

    public void showBanners(JSONObject response) {
        try {
            final JSONArray banners = response.getJSONArray("results");
            // An empty "results" array leaves the carousel hidden, and a missing array falls to
            // the short toast below.
            if (banners.length() > 0) {
                CarouselView carouselView = findViewById(R.id.carouselView);
                // The page count equals the array length, so every position passed to the
                // listeners below is a valid index into banners.
                carouselView.setPageCount(banners.length());
                carouselView.setImageListener(new ImageListener() {
                    @Override
                    public void setImageForPosition(int position, ImageView imageView) {
                        try {
                            JSONObject banner = banners.getJSONObject(position);
                            // Picasso loads each banner's "image" into the page's ImageView as the
                            // carousel asks for that position.
                            Picasso.with(getApplicationContext())
                                    .load(banner.getString("image"))
                                    .into(imageView);
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                carouselView.setImageClickListener(new ImageClickListener() {
                    @Override
                    public void onClick(int position) {
                        try {
                            JSONObject banner = banners.getJSONObject(position);
                            // A banner's "url" value is passed through buildUrl before it is
                            // opened in the web view.
                            ApiHelper.openInWebView(MainActivity.this, ApiHelper.buildUrl(banner.getString("url")));
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                carouselView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches account details in the background to show the balance and refresh the name, or to
     * handle a rejected login.
     */
    @SuppressLint("StaticFieldLeak")
    private class AccountTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            return requestAccount(params);
        }


        /**
         * When the request is not OK, the body stays empty, so building the JSONObject throws and
         * the method returns null. Missing user data or a network error also returns null.
         */
        protected JSONObject requestAccount(Void[] params) {
            String responseBody = "";
            JSONObject account;
            try {
                String url = ApiHelper.buildUrl("/api/main/account");
                HttpRequest request = HttpRequest.post(url);
                request.form("auth_username", userData.getString("username"));
                request.form("auth_token", userData.getString("token"));
                // The stored "reg_id" value is sent with the credentials in both tasks.
                request.form("reg_id", ApiHelper.readFile(getApplicationContext(), "reg_id"));
                if (request.ok()) {
                    responseBody = request.body();
                }
                account = new JSONObject(responseBody);
            } catch (Exception e) {
                account = null;
            }
            return account;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            handleAccountResponse(response);
        }

        /**
         * A null response is ignored without any message, so the balance view keeps whatever it
         * showed before.
         */
        protected void handleAccountResponse(JSONObject response) {
            if (response != null) {
                try {
                    boolean success = response.getBoolean("success");

                    if (success) {
                        TextView tvSaldo = findViewById(R.id.saldo);
                        JSONObject results = response.getJSONObject("results");
                        tvSaldo.setText(results.getString("balance_str"));
                        // The name from the server replaces the one read from storage in onCreate.
                        navHeaderName.setText(response.getJSONObject("results").getString("name"));
                    } else {
                        String message = response.getString("message");
                        // A message containing "verifikasi" opens the verification page and keeps
                        // this screen. Any other failure deletes the stored user file, opens login
                        // and finishes this activity.
                        if (message.contains("verifikasi")) {
                            ApiHelper.openInWebView(MainActivity.this, ApiHelper.buildUrl("akun/verifikasi"));
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.please_login), Toast.LENGTH_LONG).show();
                            getApplicationContext().deleteFile("user.txt");
                            startActivity(new Intent(MainActivity.this, LoginActivity.class));
                            finish();
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Fetches the product list in the background, shows it and stores it with a timestamp for the
     * two-hour cache check in onCreate.
     */
    @SuppressLint("StaticFieldLeak")
    private class ProductTask extends AsyncTask<Void, Void, JSONObject> {

        /**
         * Starts empty; it is replaced only when the request succeeds, so a failed request parses
         * "" and yields null.
         */
        private String responseBody = "";
        @Override
        protected JSONObject doInBackground(Void... params) {
            return requestProducts(params);
        }


        /**
         * Builds the request the same way as AccountTask, posting the stored username, token and
         * reg_id to the products endpoint.
         */
        protected JSONObject requestProducts(Void[] params) {
            JSONObject response;
            try {
                String url = ApiHelper.buildUrl("/api/main/get-products");
                HttpRequest request = HttpRequest.post(url);
                request.form("auth_username", userData.getString("username"));
                request.form("auth_token", userData.getString("token"));
                request.form("reg_id", ApiHelper.readFile(getApplicationContext(), "reg_id"));
                if (request.ok()) {
                    responseBody = request.body();
                }
                response = new JSONObject(responseBody);
            } catch (Exception e) {
                response = null;
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            handleProductsResponse(response);
        }

        protected void handleProductsResponse(JSONObject response) {

            if (response != null) {
                try {
                    boolean success = response.getBoolean("success");
                    if (success) {
                        // The list is displayed before it is cached, so a failure while writing
                        // the cache still leaves the products on screen.
                        showProducts(response);
                        progressBar.setVisibility(View.GONE);
                        try {
                            JSONObject productsData = new JSONObject();
                            // The full response is stored as a string under "data", which onCreate
                            // parses again on a cache hit.
                            productsData.put("data", response.toString());
                            // Seconds since the epoch, matching the cutoff computed in onCreate.
                            productsData.put("saved", System.currentTimeMillis() / 1000);
                            ApiHelper.writeFile(getApplicationContext(), "produk", productsData.toString());
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String message = response.getString("message");
                        if (message.contains("verifikasi")) {
                            // Only this branch hides the progress bar before leaving; the login
                            // branch finishes the activity instead.
                            progressBar.setVisibility(View.GONE);
                            ApiHelper.openInWebView(MainActivity.this, ApiHelper.buildUrl("akun/verifikasi"));
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.please_login), Toast.LENGTH_LONG).show();
                            getApplicationContext().deleteFile("user.txt");
                            startActivity(new Intent(MainActivity.this, LoginActivity.class));
                            finish();
                        }
                    }
                    // Every branch that parsed "success" returns here, so the generic error below
                    // is skipped.
                    return;
                } catch (Exception e) {
                }
            }
            // Reached only for a null response or a parsing error, such as a missing "success" or
            // "message"; the spinner is hidden and a generic error is shown.
            progressBar.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_LONG).show();
        }

    }

}
