/*
 * Forwards the transaction id and message from the launching intent to the contact page, opened in
 * a web view, then finishes.
 */
package id.pritevio;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import id.pritevio.model.ApiHelper;

public class ContactUsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String id = intent.getStringExtra("trxID");
		String msg = intent.getStringExtra("pesan");
		// Missing extras become empty values; only the message is URL-encoded.
		ApiHelper.openInWebView(this, ApiHelper.buildUrl("contact_us?trx_id="+( id == null ? "" : id)+"&pesan="+( msg == null ? "" : Uri.encode(msg))));
		finish();
	}
}
