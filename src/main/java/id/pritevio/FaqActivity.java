/*
 * Loads one site page into the layout's web view under a toolbar whose up arrow closes the screen.
 * onCreate sets the content view, the toolbar, the web view client and JavaScript in turn, and
 * only then loads the URL that ApiHelper.buildUrl makes from page().
 */
package id.pritevio;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sonicreload.apk.R;

import id.pritevio.model.ApiHelper;

/**
 * Shows one page of the site in its own web view; the subclasses only choose another page.
 */
public class FaqActivity extends AppCompatActivity {

    /**
     * This path goes to ApiHelper.buildUrl, so overriding it is all a subclass needs to show
     * another page.
     */
    protected String page() {
        return "faq";
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        WebView webView = findViewById(R.id.webView);
        // A plain client keeps every link inside this web view.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(ApiHelper.buildUrl(page()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home and finishing returns to the screen
        // below; any other item goes to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
