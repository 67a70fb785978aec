/*
 * Shows the signed-in user's deposit history as a paged list and lets them request a new deposit
 * through a dialog. onCreate loads the stored user, then starts HistoryLoadTask for page 1;
 * scrolling near the end appends a null placeholder, raises page and loads the next page into the
 * shared items list. The floating button, or a launch flag, runs loadDepositTerms, which takes the
 * payment terms from a one-hour file cache or from TermsLoadTask before showDepositForm builds the
 * dialog, whose submit starts DepositSubmitTask. Each task posts the stored username and token,
 * and a refused session sends the user to login.
 */
package id.pritevio;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sonicreload.apk.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.github.kevinsawicki.http.HttpRequest;
import id.pritevio.listener.OnLoadMoreListener;
import id.pritevio.model.ApiHelper;
import id.pritevio.model.Product;

public class DepositActivity extends AppCompatActivity {

	/**
	 * Parsed from the stored user file in onCreate; every task below reads its username and token,
	 * so no task may start before it is set.
	 */
	JSONObject userData;
	/**
	 * Created in onCreate before any task runs; the submit and terms tasks reuse this one dialog
	 * to block input while they post.
	 */
	ProgressDialog progressDialog;
	/**
	 * Holds min, max, multiple and the payments array; set from the cache or by TermsLoadTask, and
	 * showDepositForm reads it, so it must be set first.
	 */
	JSONObject termsData;
	private RecyclerView recyclerView;
	private DepositAdapter adapter;
	/**
	 * One-based page of history last asked for; raised before each later load and stepped back
	 * when that load brings nothing.
	 */
	Integer page = 1;
	/**
	 * Set from the depositForm launch extra; when true the terms load, and so the form, start with
	 * the screen.
	 */
	Boolean openDepositForm = false;
	/**
	 * Cleared once the server's page reaches its page count; after that onLoadMore adds no
	 * placeholder.
	 */
	Boolean hasMore = true;
	/**
	 * Backs the adapter; a null entry is the loading placeholder, kept only as the last item while
	 * a later page loads.
	 */
	private List<Product> items = new ArrayList<>();
	/**
	 * Spinner position, where 0 is the prompt, so payment i of the terms array sits at position i
	 * + 1; kept as a field so a reopened form restores the last choice.
	 */
	Integer selectedPayment = 0;
	final Context context = this;

	/**
	 * Uses the cached terms when they are younger than an hour, otherwise fetches them; either way
	 * the form opens only once termsData is set. Example: saved 1000 gives expiry 4600, so at 4600
	 * the cache is still used and at 4601 it is refetched.
	 */
	private void loadDepositTerms() {
		String savedData = ApiHelper.readFile(getApplicationContext(), "deposit_payments");
		// An empty read is treated as no cache and the terms are fetched.
		if (savedData.isEmpty()) {
			new TermsLoadTask().execute();
		} else {
			try {
				JSONObject cachedTerms = new JSONObject(savedData);
				// cached terms are reloaded after one hour
				long now = (int) (System.currentTimeMillis() / 1000);
				// A cache without a numeric saved field throws here, and only the error toast is
				// shown.
				long expired = Integer.parseInt(cachedTerms.getString("saved")) + 3600;
				if (expired < now) {
					// The stale file is dropped before the fetch, which writes a fresh one on
					// success.
					getApplicationContext().deleteFile("deposit_payments.txt");
					new TermsLoadTask().execute();
				} else {
					this.termsData = cachedTerms.getJSONObject("data");
					showDepositForm();
				}
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}

	@SuppressLint("SetTextI18n")
	private void showDepositForm() {
		try {
			View formLayout = View.inflate(context, R.layout.form_deposit, null);
			final AlertDialog.Builder depositDialog = new AlertDialog.Builder(context);
			depositDialog.setTitle(getString(R.string.deposit));
			depositDialog.setView(formLayout);
			final EditText amountField = formLayout.findViewById(R.id.jumlah);
			final int minAmount =  termsData.getInt("min");
			int maxAmount =  termsData.getInt("max");
			int multiple =  termsData.getInt("multiple");
			TextView etTerms = formLayout.findViewById(R.id.terms);
			// The text lists min, max and multiple from the terms as the server sent them.
			etTerms.setText("Minimal "+minAmount+", maksimal "+maxAmount+" dan harus kelipatan "+multiple);

			JSONArray paymentsJSON = termsData.getJSONArray("payments");
			List<String> payments = new ArrayList<>();
			// Position 0 is a prompt, not a payment, which is why submit rejects selectedPayment 0
			// and subtracts one to index the array.
			payments.add("-- Metode Pembayaran --");
			for (int i = 0; i < paymentsJSON.length(); i++) {
				JSONObject payment = paymentsJSON.getJSONObject(i);
				payments.add(payment.getString("nama"));
			}
			final Spinner paymentSpin = formLayout.findViewById(R.id.pembayaran);
			ArrayAdapter<String> paymentAdapter = new ArrayAdapter<>(DepositActivity.this,
					android.R.layout.simple_spinner_dropdown_item, payments);
			paymentSpin.setAdapter(paymentAdapter);
			// Restores the last choice when the form is opened again in the same activity.
			paymentSpin.setSelection(selectedPayment);
			paymentSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
					selectedPayment = i;
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
				}
			});


			// setCancelable(false) makes the dialog non-cancelable, so only the two buttons close it.
			depositDialog.setCancelable(false).setPositiveButton(getString(R.string.kirim), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Non-numeric or empty text fails parsing and stops here with a toast; the
					// bounds are inclusive, so exactly min or max passes. Example: min 10000, max
					// 1000000 accepts 10000 but rejects 9999.
					int amount;
					try {
						amount = Integer.parseInt(amountField.getText().toString());
					} catch (NumberFormatException e) {
						Toast.makeText(getApplicationContext(), "Jumlah deposit tidak benar", Toast.LENGTH_SHORT).show();
						return;
					}
					if (amount < minAmount || amount > maxAmount) {
						Toast.makeText(getApplicationContext(), "Jumlah deposit tidak benar", Toast.LENGTH_SHORT).show();
					} else  if (selectedPayment == 0) {
						Toast.makeText(getApplicationContext(), "Silakan pilih metode pembayaran", Toast.LENGTH_SHORT).show();
					} else {
						try {
							// Maps the spinner position back to the payments array: position 2
							// sends the id of entry 1.
							new DepositSubmitTask(amount,
									termsData.getJSONArray("payments").getJSONObject(selectedPayment - 1).getString("id")).execute();
						} catch (Exception e) {
						}
					}
				}
			}).setNegativeButton(getString(R.string.batal), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			final AlertDialog dialog = depositDialog.create();

			// The button colour is set once the dialog shows, since the buttons are looked up from
			// the created dialog.
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface arg0) {
					int textCancelColor = Color.parseColor("#999999");
					dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
							.setTextColor(textCancelColor);
				}
			});
			dialog.show();
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), e.getMessage(),
					Toast.LENGTH_LONG).show();
		}
	}

	@SuppressLint("StaticFieldLeak")
	private class DepositSubmitTask extends AsyncTask<Void, Void, JSONObject> {

		int amount;
		String paymentId;

		/**
		 * Captures the validated amount and the server id of the chosen payment.
		 */
		DepositSubmitTask(int amount, String paymentId) {
			this.amount = amount;
			this.paymentId = paymentId;
		}

		@Override
		protected void onPreExecute() {
			// Blocks the screen with the shared progress dialog until onPostExecute dismisses it.
			progressDialog.setMessage(getString(R.string.dialog_proses));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}

		@Override
		protected JSONObject doInBackground(Void... voids) {
			JSONObject json = null;
			try {
				HttpRequest req = HttpRequest.post(ApiHelper.
						buildUrl("/api/main/deposit")).
						form("auth_username", userData.getString("username")).
						form("auth_token", userData.getString("token")).
						form("reg_id", ApiHelper.readFile(getApplicationContext(), "reg_id")).
						form("jumlah", amount).
						form("pembayaran", paymentId);
				// A non-OK HTTP status leaves the body empty, which the JSON parser rejects, so
				// the task returns null and the generic error toast follows.
				String resp = "";
				if (req.ok()) {
					resp = req.body();
				}
				json = new JSONObject(resp);
			} catch (Exception e) {
				// a failed request or unparsable response yields null
			}

			return json;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			progressDialog.dismiss();
			Toast toast;
			if (json != null) {
				try {
					if (json.getBoolean("status")) {
						try {
							// The activity is restarted with its own intent so the history reloads
							// from page 1; a launch that carried depositForm therefore loads the
							// terms again as well.
							finish();
							startActivity(getIntent());
							Toast.makeText(getApplicationContext(), "Deposit berhasil ditambahkan", Toast.LENGTH_SHORT).show();
							JSONObject results = json.getJSONObject("results");
							// The new deposit's page opens by the id the server returned in
							// results.
							ApiHelper.openInWebView(DepositActivity.this, ApiHelper.buildUrl("akun/deposit/view/" + results.getInt("id")));
						} catch (Exception e) {
							toast = Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG);
							toast.show();
						}
						return;
					} else {
						if (!json.getBoolean("success")) {
							String message = json.getString("message");
							// A message mentioning verifikasi sends the user to the verification
							// page instead of logging them out.
							if (message.contains("verifikasi")) {
								ApiHelper.openInWebView(DepositActivity.this, ApiHelper.buildUrl("akun/verifikasi"));
								return;
							}
							toast = Toast.makeText(getApplicationContext(), getString(R.string.please_login), Toast.LENGTH_LONG);
							toast.show();
							// Any other refusal is treated as a lost session: the user file is
							// deleted and the login screen opens.
							getApplicationContext().deleteFile("user.txt");
							startActivity(new Intent(context, LoginActivity.class));
							finish();
							return;
						}
						toast = Toast.makeText(getApplicationContext(), json.getString("message"), Toast.LENGTH_LONG);
						toast.show();
						return;
					}
				} catch (Exception e) {
					toast = Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG);
				}
			} else {
				toast = Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_LONG);
			}
			toast.show();
		}
	}

	@SuppressLint("StaticFieldLeak")
	private class TermsLoadTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.dialog_proses));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}

		@Override
		protected JSONObject doInBackground(Void... voids) {
			JSONObject json = null;
			try {
				HttpRequest req = HttpRequest.post(ApiHelper.
						buildUrl("/api/main/get-deposit-terms")).
						form("auth_username", userData.getString("username")).
						form("auth_token", userData.getString("token")).
						form("reg_id", ApiHelper.readFile(getApplicationContext(), "reg_id"));
				String resp = "";
				if (req.ok()) {
					resp = req.body();
				}
				// Same null path as in DepositSubmitTask for a non-OK status or an unparsable
				// body.
				json = new JSONObject(resp);
			} catch (Exception e) {
				// a failed request or unparsable response yields null
			}

			return json;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			progressDialog.dismiss();
			Toast toast;
			if (json != null) {
				try {
					// Only success is checked here; any false answer goes to verification or to
					// login.
					if (json.getBoolean("success")) {
						termsData = json.getJSONObject("results");
						JSONObject cacheTerms = new JSONObject();
						cacheTerms.put("data", termsData);
						// Saved in seconds since the epoch, the unit loadDepositTerms compares
						// against its one-hour window.
						cacheTerms.put("saved", System.currentTimeMillis() / 1000);
						ApiHelper.writeFile(getApplicationContext(), "deposit_payments", cacheTerms.toString());
						showDepositForm();
						return;
					} else {
						String message = json.getString("message");
						if (message.contains("verifikasi")) {
							ApiHelper.openInWebView(DepositActivity.this, ApiHelper.buildUrl("akun/verifikasi"));
							return;
						}
						toast = Toast.makeText(getApplicationContext(), getString(R.string.please_login), Toast.LENGTH_LONG);
						toast.show();
						getApplicationContext().deleteFile("user.txt");
						startActivity(new Intent(context, LoginActivity.class));
						finish();
						return;
					}
				} catch (Exception e) {
					toast = Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG);
				}
			} else {
				toast = Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_LONG);
			}
			toast.show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deposit);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		openDepositForm = getIntent().getBooleanExtra("depositForm", false);
		// Created before any task is started, since the tasks' onPreExecute uses it.
		progressDialog = new ProgressDialog(this);


		boolean gotoLogin = true;
		// A missing or unparsable user record leaves gotoLogin true.
		String jsonUser = ApiHelper.readFile(getApplicationContext(), "user");
		if (!jsonUser.isEmpty()) {
			try {
				userData = new JSONObject(jsonUser);
				gotoLogin = false;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
		// finish() does not stop onCreate, so it returns here and no task starts without userData.
		if (gotoLogin) {
			Intent loginPage = new Intent(context, LoginActivity.class);
			startActivity(loginPage);
			finish();
			return;
		}

		FloatingActionButton fab = findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				loadDepositTerms();
			}
		});

		// Runs before the adapter is built; the terms task is asynchronous, so the list setup
		// below still completes.
		if (openDepositForm) {
			loadDepositTerms();
		}



		recyclerView = findViewById(R.id.recycleView);
		// The layout manager must be set first, as the adapter's constructor reads it to watch
		// scrolling.
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		adapter = new DepositAdapter();
		recyclerView.setAdapter(adapter);

		// Page 1 loads without a placeholder; the layout's own progress bar shows until the first
		// response.
		new HistoryLoadTask().execute();
		adapter.setLoadMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// With no more pages the scroll listener has still set loading, so it stops
				// calling this until resetLoading.
				if (!hasMore) {
					return;
				}
				// The null item shows as a spinner row and marks, for HistoryLoadTask, that a
				// later page is in flight.
				items.add(null);
				adapter.notifyItemInserted(items.size() - 1);

				// The page is raised only after the one-second delay, on the main thread, just
				// before its task starts.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						page += 1;
						new HistoryLoadTask().execute();
					}
				}, 1000);
			}
		});

	}

	@SuppressLint("StaticFieldLeak")
	private class HistoryLoadTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... voids) {
			JSONObject json = null;
			try {
				HttpRequest req = HttpRequest.post(ApiHelper.
						buildUrl("/api/main/history-deposit")).
						form("auth_username", userData.getString("username")).
						form("auth_token", userData.getString("token")).
						form("reg_id", ApiHelper.readFile(getApplicationContext(), "reg_id")).form("page", page);
				String json_str = "";
				if (req.ok()) {
					json_str = req.body();
				}
				json = new JSONObject(json_str);
			} catch (Exception e) {
				// a failed request or unparsable response yields null
			}

			return json;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			if (json != null) {
				try {
					if (json.getBoolean("success")) {
						// Example: page 3 of 3 clears hasMore, so no further placeholder is added.
						if (json.getInt("page") >= json.getInt("pages")) {
							hasMore = false;
						}
						JSONArray results = json.getJSONArray("results");
						// On later pages the last item is the placeholder added by onLoadMore; it
						// is removed before the new rows are appended.
						if (page > 1) {
							items.remove(items.size() - 1);
							adapter.notifyItemRemoved(items.size());
						}
						for (int i = 0; i < results.length(); i++) {
							JSONObject deposit = results.getJSONObject(i);
							Product product = new Product();
							product.setId(deposit.getString("id"));
							product.setAmount(deposit.getString("jumlah"));
							product.setPaymentMethod(deposit.getString("pembayaran"));
							product.setDate(deposit.getString("tanggal"));
							product.setStatus(deposit.getString("status"));
							items.add(product);
						}
						// loading is reset after a later page; a failed fetch is undone below.
						if (page > 1) {
							adapter.notifyDataSetChanged();
							adapter.resetLoading();
						}
						if (page == 1) {
							if (results.length() == 0) {
								Toast.makeText(getApplicationContext(), "Tidak ada data", Toast.LENGTH_LONG).show();
							} else {
								recyclerView.setVisibility(View.VISIBLE);
							}
						}
						// An empty later page steps page back so the same number is asked for
						// again next time.
						if (page > 1 && results.length() == 0) {
							page--;
						}
					} else {
						// A refusal is handled like the other tasks: verification page or logout
						// to login.
						String message = json.getString("message");
						if (message.contains("verifikasi")) {
							ApiHelper.openInWebView(DepositActivity.this, ApiHelper.buildUrl("akun/verifikasi"));
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.please_login), Toast.LENGTH_LONG).show();
							getApplicationContext().deleteFile("user.txt");
							startActivity(new Intent(context, LoginActivity.class));
							finish();
						}
					}
				} catch (Exception e) {
				}
			} else {
				// No response: the toast shows and the block below removes any placeholder.
				Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_LONG).show();
			}
			// A later page that did not arrive leaves its placeholder last: it is taken off and the
			// page stepped back, and loading is allowed again so that a scroll asks for it anew.
			if (page > 1 && items.get(items.size() - 1) == null) {
				items.remove(items.size() - 1);
				adapter.notifyItemRemoved(items.size());
				page--;
				adapter.resetLoading();
			}
			// Hides the layout's initial loading bar after every response, successful or not.
			findViewById(R.id.progressBar).setVisibility(View.GONE);
		}
	}

	/**
	 * Holder for one history row.
	 */
	private static class DepositViewHolder extends RecyclerView.ViewHolder {
		/**
		 * Views of one list_riwayat_deposit row, looked up once per holder.
		 */
		private TextView amountView, paymentView, dateView, statusView;
		private RelativeLayout itemLayout;

		private DepositViewHolder(View v) {
			super(v);
			itemLayout = v.findViewById(R.id.tvItem);
			amountView = v.findViewById(R.id.tvJumlah);
			paymentView = v.findViewById(R.id.tvPembayaran);
			dateView = v.findViewById(R.id.tvTanggal);
			statusView = v.findViewById(R.id.tvStatus);
		}
	}

	/**
	 * Holder for the spinner row that stands in for a null item.
	 */
	private static class ProgressViewHolder extends RecyclerView.ViewHolder {
		private ProgressBar progressBar;

		private ProgressViewHolder(View v) {
			super(v);
			progressBar = v.findViewById(R.id.progressBar);
		}
	}

	private class DepositAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		/**
		 * View types: a null item in items is shown as loadingType, any other as itemType.
		 */
		private final int itemType = 0;
		private final int loadingType = 1;
		/**
		 * Loading starts when the last visible position is within one of the end.
		 */
		private int visibleThreshold = 1;
		private int lastVisibleItem, totalItemCount;
		/**
		 * Set once a load is triggered and cleared only by resetLoading, so one scroll run asks
		 * for one page.
		 */
		private boolean loading;
		private OnLoadMoreListener loadMoreListener;

		private DepositAdapter() {
			// Reads the RecyclerView's layout manager, so it must exist before this adapter is
			// built.
			final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
			recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					super.onScrolled(recyclerView, dx, dy);
					totalItemCount = linearLayoutManager.getItemCount();
					lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
					// Example: 10 items with position 9 visible gives 10 <= 10, so the next page
					// is asked for; loading is set even without a listener.
					if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
						if (loadMoreListener != null) {
							loadMoreListener.onLoadMore();
						}
						loading = true;
					}
				}
			});
		}

		private void resetLoading() {
			loading = false;
		}

		private void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
			this.loadMoreListener = loadMoreListener;
		}

		@Override
		public int getItemCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public int getItemViewType(int position) {
			return items.get(position) == null ? loadingType : itemType;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			if (viewType == itemType) {
				View v = LayoutInflater.from(DepositActivity.this).inflate(R.layout.list_riwayat_deposit, parent, false);
				return new DepositViewHolder(v);
			} else if (viewType == loadingType) {
				View v = LayoutInflater.from(DepositActivity.this).inflate(R.layout.progress_bar, parent, false);
				return new ProgressViewHolder(v);
			}
			// getItemViewType returns only the two types handled above.
			return null;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (holder instanceof DepositViewHolder) {
				final Product product = items.get(position);
				DepositViewHolder depositViewHolder = (DepositViewHolder) holder;
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) depositViewHolder.itemLayout.getLayoutParams();
				// Only the first row gets a top margin, so consecutive rows are spaced by their
				// bottom margins alone; values are in pixels.
				if (position == 0) {
					layoutParams.setMargins(12, 12, 12, 12);
				} else {
					layoutParams.setMargins(12, 0, 12, 12);
				}
				depositViewHolder.itemLayout.setLayoutParams(layoutParams);
				depositViewHolder.amountView.setText(product.getAmount());
				depositViewHolder.paymentView.setText(product.getPaymentMethod());
				depositViewHolder.dateView.setText(product.getDate());
				String status = product.getStatus();
				depositViewHolder.statusView.setText(status);
				// Each of the four known status codes picks a background; any other code leaves
				// the background unchanged.
				switch (status) {
					case "IP":
						depositViewHolder.statusView.setBackgroundResource(R.drawable.bg_status_info);
						break;
					case "OK":
						depositViewHolder.statusView.setBackgroundResource(R.drawable.bg_status_success);
						break;
					case "CL":
						depositViewHolder.statusView.setBackgroundResource(R.drawable.bg_status_danger);
						break;
					case "WP":
						depositViewHolder.statusView.setBackgroundResource(R.drawable.bg_status_warning);
						break;
				}
				final String depositId = product.getId();
				// The listener captures this row's id, so a recycled holder is rebound with the id
				// of its new row.
				depositViewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ApiHelper.openInWebView(DepositActivity.this, ApiHelper.buildUrl("akun/deposit/view/" + depositId));
					}
				});
			} else if (holder instanceof ProgressViewHolder) {
				ProgressViewHolder progressViewHolder = (ProgressViewHolder) holder;
				progressViewHolder.progressBar.setIndeterminate(true);
			}
		}
	}
}
