/*
 * Opens one web page inside the app and keeps the user inside the app's own site. onCreate reads
 * the target URL from the "url" intent extra and the saved user JSON, and for the API's own host
 * it wraps the URL in an auto-login request. A WebViewClient then drives each load: it hides the
 * page and spins the refresh indicator on start, injects CSS when the page finishes, and reveals
 * the page after a short delay. It also answers HTTP auth for the app host, shows load errors in a
 * dialog, and sends some app paths to native screens and foreign links to other apps. The options
 * menu either loads more site pages here or starts native activities.
 */
package id.pritevio;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sonicreload.apk.R;

import id.pritevio.model.ApiHelper;

import org.json.JSONObject;

public class WebViewActivity extends AppCompatActivity {

    private WebView webView;
    /**
     * Its spinner state also acts as a flag: onPageStarted skips hiding the page when a swipe has
     * already turned the spinner on.
     */
    SwipeRefreshLayout swipeRefresh;

    /**
     * username and token stay "" when no user is saved or the JSON lacks them; they serve as both
     * the auto-login query values and the HTTP auth credentials.
     */
    String username = "", token = "", url = "";
    boolean styleInjected = false;

    /**
     * The CSS is added by running a javascript: URL that appends a style element to the head, so
     * JavaScript must be enabled. It runs on every finished page because each navigation builds a
     * new document without the earlier style. The CSS adds top padding and hides the site's
     * navbar, footer and similar blocks.
     */
    private void injectStyle() {
        styleInjected = true;
        try {
            webView.loadUrl("javascript:(function() {" +
                    "var parent = document.getElementsByTagName('head').item(0);" +
                    "var style = document.createElement('style');" +
                    "style.type = 'text/css';" +
                    // Tampilkan nilai css yang ingin dibubuhkan
                    "style.innerHTML = 'body{padding-top:15px;}body>.section.home{margin-top:-15px}body>.navbar,body>.subnavbar,body>.extra,body>.footer,body>.section#produk,body>.section#clients,.login-extra,header.navigation,footer.footer{display: none !important;}';" +
                    "parent.appendChild(style)" +
                    "})()"
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Steps back through the WebView's page history first and leaves the activity only when there
     * is no earlier page.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The lint warning is suppressed because JavaScript is turned on below for style injection.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        url = getIntent().getStringExtra("url");

        // get user data
        String _userData = ApiHelper.readFile(getApplicationContext(), "user");
        // Auto-login is attempted only when a user file exists. Any JSON error, such as a missing
        // "token" key, is swallowed and the original URL is kept; username may already be set by
        // then.
        if (!_userData.isEmpty()) {
            try {
                JSONObject user = new JSONObject(_userData);
                username = user.getString("username");
                token = user.getString("token");

                if (Uri.parse(url).getHost().equals(Uri.parse(ApiHelper.getBaseUrl()).getHost())) {
                    url = ApiHelper.buildUrl("api/main/autologin?redirect=" + Uri.encode(url) + "&auth_username=" + Uri.encode(username) + "&auth_token=" + Uri.encode(token));
                }
            } catch (Exception e) {
            }
        }
        String appHost = Uri.parse(ApiHelper.getBaseUrl()).getHost();
        String appSite = Uri.parse(ApiHelper.getBaseUrl()).getAuthority(); // host and port, as links carry them


        webView = findViewById(R.id.webView);
        swipeRefresh = findViewById(R.id.swipeContainer);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                injectStyle();
                super.onPageFinished(view, url);
                // The Handler is created on the UI thread, where WebView callbacks run, so the
                // Runnable can touch views. The page stays hidden until 100 ms after the style
                // injection is queued.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
                        webView.setVisibility(View.VISIBLE);
                    }
                }, 100);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The page is hidden during a load, so a half-built document is never shown.
                if (!swipeRefresh.isRefreshing()) {
                    webView.setVisibility(View.GONE);
                    swipeRefresh.setRefreshing(true);
                }
            }

            // Each error builds and shows a new dialog, with the error code in the title and the
            // WebView's description as the message.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                AlertDialog.Builder alt_bld = new AlertDialog.Builder(WebViewActivity.this);
                alt_bld.setTitle("Error " + errorCode);
                alt_bld.setMessage(description);
                alt_bld.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alert = alt_bld.create();
                alert.show();
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Only the app host gets the stored username and token, and the host match ignores
                // case. Other hosts fall to the default WebViewClient handling, which cancels the
                // request.
                if (appHost != null && appHost.equalsIgnoreCase(host)) {
                    handler.proceed(username, token);
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }

            // Returning true means the app handled the link, and returning false lets the WebView
            // load it. Links without a host have a null getHost(), so they fail the equals check
            // and go to ACTION_VIEW.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // links without a host (tel:, mailto:) are opened externally
                if (appHost.equals(Uri.parse(url).getHost())) {
                    // contains() matches anywhere in the URL, so for example "…/faq/topup" also
                    // opens FaqActivity. Same-host URLs that match none of these three fall
                    // through and load in the WebView.
                    if (url.contains(appSite + "/user/login")) {
                        Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(i);
                        return true;
                    } else if (url.contains(appSite + "/user/forgot-password")) {
                        Intent i = new Intent(getApplicationContext(), LupaSandiActivity.class);
                        startActivity(i);
                        return true;
                    } else if (url.contains(appSite + "/faq")) {
                        Intent i = new Intent(getApplicationContext(), FaqActivity.class);
                        startActivity(i);
                        return true;
                    }
                } else {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                    return true;
                }

                return false;
            }
        });

        // The user agent is replaced entirely by the literal "WebView", not extended.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUserAgentString("WebView");

        // A missing target falls back to the site root.
        if (url.isEmpty()) {
            webView.loadUrl(ApiHelper.getBaseUrl());
        } else {
            webView.loadUrl(url);
        }

        // A swipe only reloads. Because the spinner is already on, onPageStarted leaves the
        // current page visible during the reload.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview, menu);
        return true;
    }

    /**
     * Each item either starts a native activity or loads a site path into this WebView through
     * buildUrl, for example "history" becoming base + "/history". Every branch reports the item as
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent i;

        switch (item.getItemId()) {
            case R.id.action_home:
                i = new Intent(this, MainActivity.class);
                startActivity(i);
                return true;

            case R.id.action_riwayat:
                webView.loadUrl(ApiHelper.buildUrl("history"));
                return true;

            case R.id.action_harga:
                webView.loadUrl(ApiHelper.buildUrl("harga"));
                return true;

            case R.id.action_testimonial:
                i = new Intent(this, TestimonialActivity.class);
                startActivity(i);
                return true;

            case R.id.profil:
                i = new Intent(this, ProfileActivity.class);
                startActivity(i);
                return true;

            case R.id.riwayat_transaksi:
                i = new Intent(this, RiwayatTransaksiActivity.class);
                startActivity(i);
                return true;

            case R.id.deposit:
                i = new Intent(this, DepositActivity.class);
                // Passes the "depositForm" flag to DepositActivity.
                i.putExtra("depositForm", true);
                startActivity(i);
                return true;

            case R.id.mutasi_saldo:
                i = new Intent(this, MutasiSaldoActivity.class);
                startActivity(i);
                return true;

            case R.id.notifikasi:
                i = new Intent(this, NotificationActivity.class);
                startActivity(i);
                return true;

            case R.id.telegramtrx:
                webView.loadUrl(ApiHelper.buildUrl("akun/telegramtrx"));
                return true;

            case R.id.smstrx:
                webView.loadUrl(ApiHelper.buildUrl("akun/smstrx"));
                return true;

            case R.id.verifikasi:
                webView.loadUrl(ApiHelper.buildUrl("akun/verifikasi"));
                return true;

            case R.id.pengaturan:
                i = new Intent(this, PengaturanProfileActivity.class);
                startActivity(i);
                return true;

            // The result of the superclass handler is ignored, and the item is still reported as
            // handled.
            case R.id.action_akun:
                super.onOptionsItemSelected(item);
                return true;

            // Unlisted ids, including the toolbar's up arrow, call super.onBackPressed, which
            // leaves the screen without walking back through WebView history.
            default:
                super.onBackPressed();
                return true;
        }
    }
}
