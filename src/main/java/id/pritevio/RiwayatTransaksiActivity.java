/*
 * Shows the user's transaction history as a paged, searchable list. onCreate checks the stored
 * session, redirecting to login on failure, then wires a RecyclerView to TransactionAdapter and
 * starts TransactionLoadTask for page 1. The fields items, page, hasMore and searchQuery are
 * shared by the search callbacks, the load-more callback and the task. Submitting or closing a
 * search resets them and reloads. Scrolling near the end appends a null placeholder row and, after
 * a one-second delay, raises page and loads again. onPostExecute turns each JSON result into a
 * Payment and removes the placeholder, and the adapter shows Payments and placeholders as two
 * different row types.
 */
package id.pritevio;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sonicreload.apk.R;

import com.github.kevinsawicki.http.HttpRequest;
import id.pritevio.listener.OnLoadMoreListener;
import id.pritevio.model.ApiHelper;
import id.pritevio.model.Payment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RiwayatTransaksiActivity extends AppCompatActivity {

    /**
     * Every TransactionLoadTask reads this for the auth fields, so it must be set before the first
     * task runs.
     */
    JSONObject userSession;
    private RecyclerView recyclerView;
    private TransactionAdapter adapter;
    /**
     * Backing list for the adapter. A null entry is the progress placeholder, kept last while a
     * later page loads.
     */
    private List<Payment> items = new ArrayList<>();
    /**
     * Cleared when the server reports page >= pages. While it is false, onLoadMore adds no
     * placeholder and starts no task.
     */
    Boolean hasMore = true;
    /**
     * Page sent with the next request. The load-more callback raises it, and it is lowered again
     * when a later page comes back empty or fails.
     */
    Integer page = 1;
    /**
     * Sent as the search form field; empty means no filter. onClose reloads only when this is not
     * empty.
     */
    String searchQuery = "";
    SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_riwayat_transaksi);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        String userAuth = ApiHelper.readFile(getApplicationContext(), "user");
        if (!userAuth.isEmpty()) {
            try {
                userSession = new JSONObject(userAuth);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                startActivity(new Intent(RiwayatTransaksiActivity.this, LoginActivity.class));
                finish();
                return;
            }
        } else {
            startActivity(new Intent(RiwayatTransaksiActivity.this, LoginActivity.class));
            finish();
            return;
        }

        recyclerView = findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter constructor reads the layout manager from recyclerView, so setLayoutManager
        // must come first.
        adapter = new TransactionAdapter();
        recyclerView.setAdapter(adapter);
        searchView = findViewById(R.id.search);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // An empty submit is ignored. Otherwise the list is emptied and hidden, the
                // adapter's loading flag is cleared, and paging restarts at page 1 with the new
                // query.
                if (!query.isEmpty()) {
                    items.clear();
                    recyclerView.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                    adapter.resetLoading();
                    searchQuery = query;
                    page = 1;
                    hasMore = true;
                    new TransactionLoadTask().execute();
                }
                // Returning false lets the SearchView also run its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing reloads only when a search was active, which restores the unfiltered
                // list from page 1.
                if (!searchQuery.isEmpty()) {
                    items.clear();
                    recyclerView.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                    adapter.resetLoading();
                    searchQuery = "";
                    page = 1;
                    hasMore = true;
                    new TransactionLoadTask().execute();
                }
                // Returning false keeps the default close behaviour of clearing the text and
                // collapsing the view.
                return false;
            }
        });

        new TransactionLoadTask().execute();
        // The adapter's scroll listener calls this when the last row comes within the threshold.
        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (hasMore) {
                    // The null entry makes getItemViewType return the progress type, so a spinner
                    // row shows at the bottom while the next page is awaited.
                    items.add(null);
                    adapter.notifyItemInserted(items.size() - 1);
                    // page is raised inside the delayed runnable, so the task started here reads
                    // the new value. Example: with page 1 and hasMore true, reaching the end adds
                    // the spinner row and requests page 2 after 1000 ms.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            page++;
                            new TransactionLoadTask().execute();
                        }
                    }, 1000);
                }
            }
        });
    }

    /**
     * A non-static inner task, so it can read and update the activity's fields and views; the
     * suppression covers the activity reference it holds.
     */
    @SuppressLint("StaticFieldLeak")
    private class TransactionLoadTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... voids)  {
            JSONObject jsonObject = null;
            String data = "";
            try {
                String apiUrl = ApiHelper.buildUrl("/api/main/transactions");
                HttpRequest request = HttpRequest.post(apiUrl);
                request.form("auth_username", userSession.getString("username"));
                request.form("auth_token", userSession.getString("token"));
                request.form("reg_id", ApiHelper.readFile(getApplicationContext(), "reg_id"));
                // search and page are read from the activity fields when this background code
                // runs, not when the task was created.
                request.form("search", searchQuery);
                request.form("page", page);
                if (request.ok()) {
                    data = request.body();
                }

                // A non-OK response leaves data empty, which fails to parse. The null result is
                // then reported as a failure in onPostExecute.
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
                    if (jsonObject.getBoolean("success")) {
                        // Example: a reply with page 3 and pages 3 sets hasMore to false, so later
                        // scrolls add no placeholder.
                        if (jsonObject.getInt("page") >= jsonObject.getInt("pages")) {
                            hasMore = false;
                        }

                        JSONArray resultsData = jsonObject.getJSONArray("results");

                        // For page 2 and later, this removes the trailing null placeholder added
                        // by the load-more callback.
                        if (page > 1) {
                            items.remove(items.size() - 1);
                            // After the removal the size equals the removed index. For example, 11
                            // entries with the spinner at index 10 become 10, and index 10 is
                            // reported as removed.
                            adapter.notifyItemRemoved(items.size());
                        }

                        // Each result needs voucher, provider, produk and status objects. A
                        // missing key throws, drops the rest of the page, and is swallowed by the
                        // catch below.
                        for (int i = 0; i < resultsData.length(); i++) {
                            JSONObject jsonObjectItem = resultsData.getJSONObject(i);

                            Payment payment = new Payment();
                            payment.setInvoiceId(jsonObjectItem.getString("id"));
                            payment.setNominal(jsonObjectItem.getJSONObject("voucher").getString("nominal"));
                            payment.setProvider(jsonObjectItem.getJSONObject("provider").getString("nama"));
                            payment.setProduct(jsonObjectItem.getJSONObject("produk").getString("nama"));
                            payment.setAccountNumber(jsonObjectItem.getString("id_plgn"));
                            payment.setPhone(jsonObjectItem.getString("phone"));
                            payment.setPrice(jsonObjectItem.getString("harga"));
                            payment.setDate(jsonObjectItem.getString("tanggal"));
                            payment.setStatus(jsonObjectItem.getJSONObject("status").getString("code"));
                            items.add(payment);
                        }

                        if (page > 1) {
                            // Later pages refresh the whole list and clear the loading flag, so
                            // the next scroll can trigger another page. Page 1 relies on the reset
                            // made before it started.
                            adapter.notifyDataSetChanged();
                            adapter.resetLoading();
                        }

                        if (page == 1) {
                            // On the first page, if the search view is on screen and the server
                            // echoes a different term, that term replaces searchQuery. It is
                            // written into the box without being submitted again, because of the
                            // false argument.
                            if (searchView.isShown() && !jsonObject.getString("search").equals(searchQuery)) {
                                searchQuery = jsonObject.getString("search");
                                searchView.setQuery(jsonObject.getString("search"), false);
                            }

                            // A search reset hides the list; it is shown again only when page 1
                            // returns rows.
                            if (resultsData.length() == 0) {
                                Toast.makeText(getApplicationContext()
                                        , "Tidak ada data"
                                        , Toast.LENGTH_LONG).show();
                            } else {
                                recyclerView.setVisibility(View.VISIBLE);
                            }
                        }
                        // An empty later page rolls page back, so the counter stays at the last
                        // page that had data.
                        if (page > 1 && resultsData.length() == 0) {
                            page--;
                        }
                    } else {
                        // A message containing "verifikasi" opens the verification page. Any other
                        // failure shows please_login, removes user.txt and returns to login.
                        if (jsonObject.getString("message").contains("verifikasi")) {
                            ApiHelper.openInWebView(RiwayatTransaksiActivity.this, ApiHelper.buildUrl("akun/verifikasi"));
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.please_login), Toast.LENGTH_LONG).show();
                            getApplicationContext().deleteFile("user.txt");
                            startActivity(new Intent(RiwayatTransaksiActivity.this, LoginActivity.class));
                            finish();
                        }
                    }
                } catch (Exception e) {
                    // a malformed response is ignored
                }
            } else { // berarti gagal
                Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_LONG).show();
            }

            // A later page that did not arrive leaves its placeholder last: it is taken off and the
            // page stepped back, and loading is allowed again so that a scroll asks for it anew.
            if (page > 1 && items.get(items.size() - 1) == null) {
                items.remove(items.size() - 1);
                adapter.notifyItemRemoved(items.size());
                page--;
                // Without this reset the scroll listener would keep loading true and never ask for
                // the page again.
                adapter.resetLoading();
            }
            // Hidden after every outcome. Later pages rely on their own spinner row instead of
            // this bar.
            RiwayatTransaksiActivity.this.findViewById(R.id.progressBar).setVisibility(View.GONE);
        }
    }

    /**
     * Holds the views of one transaction row, looked up once when the row view is created and
     * reused when the row is rebound.
     */
    private static class TransactionViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout itemLayout;
        private TextView nominalText, phoneText, hargaText, tanggalText, statusText;

        private TransactionViewHolder(View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.tvItem);
            nominalText = itemView.findViewById(R.id.tvNominal);
            phoneText = itemView.findViewById(R.id.tvPhone);
            hargaText = itemView.findViewById(R.id.tvHarga);
            tanggalText = itemView.findViewById(R.id.tvTanggal);
            statusText = itemView.findViewById(R.id.tvStatus);
        }
    }

    /**
     * Row holder for the null placeholder that shows the indeterminate spinner at the end of the
     * list.
     */
    private static class ProgressViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;

        private ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar);
        }
    }

    /**
     * Serves two row types from items: Payments bind to list_riwayat_transaksi and null entries to
     * progress_bar. Its scroll listener triggers the load-more callback.
     */
    private class TransactionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_PROGRESS = 1;
        private OnLoadMoreListener loadMoreListener;
        /**
         * Set once a load-more is triggered, and it stays true until resetLoading. This blocks
         * repeated triggers from the many scroll events that follow.
         */
        private boolean loading;
        private int totalItemCount;
        private int lastVisiblePosition;
        /**
         * How many rows from the end loading starts. With 20 rows (indices 0 to 19), reaching
         * index 19 gives 20 <= 19 + 1, which triggers a load.
         */
        private int loadThreshold = 1;

        private TransactionAdapter() {
            // The cast assumes a LinearLayoutManager, and recyclerView must already have one when
            // the adapter is built.
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = layoutManager.getItemCount();
                    lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                    // Checked on every scroll event. Example: 10 rows with the last visible index
                    // 9 gives 10 <= 10, so one load is triggered and loading blocks further ones
                    // until it is reset.
                    if (!loading && totalItemCount <= (lastVisiblePosition + loadThreshold)) {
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

        @Override
        public int getItemCount() {
            // The count includes the null placeholder, so the spinner row also counts toward
            // totalItemCount in the scroll check.
            return items == null ? 0 : items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Null entries map to VIEW_TYPE_PROGRESS. onCreateViewHolder picks the layout from
            // this, and onBindViewHolder tells the two apart by holder class.
            return items.get(position) == null ? VIEW_TYPE_PROGRESS : VIEW_TYPE_ITEM;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            if (viewHolder instanceof TransactionViewHolder) {
                final Payment payment = items.get(position);

                TransactionViewHolder transactionViewHolder = (TransactionViewHolder) viewHolder;

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) transactionViewHolder.itemLayout.getLayoutParams();
                // Only the first row gets a top margin, so the gap between rows is 12 pixels and
                // not doubled; setMargins takes pixels.
                if (position == 0) {
                    params.setMargins(12, 12, 12, 12);
                } else {
                    params.setMargins(12, 0, 12, 12);
                }

                transactionViewHolder.itemLayout.setLayoutParams(params);
                transactionViewHolder.nominalText.setText(payment.getProvider() + " - " + payment.getNominal());

                String accountNumber = payment.getAccountNumber();
                // An empty account number (id_plgn) falls back to the phone number.
                if (accountNumber.isEmpty()) {
                    transactionViewHolder.phoneText.setText(payment.getPhone());
                } else {
                    transactionViewHolder.phoneText.setText(accountNumber);
                }

                transactionViewHolder.hargaText.setText(payment.getPrice());
                transactionViewHolder.tanggalText.setText(payment.getDate());
                transactionViewHolder.statusText.setText(payment.getStatus());

                // The four listed codes each pick a status background; other codes set none here.
                switch (payment.getStatus()) {
                    case "IP":
                        transactionViewHolder.statusText.setBackgroundResource(R.drawable.bg_status_info);
                        break;
                    case "OK":
                        transactionViewHolder.statusText.setBackgroundResource(R.drawable.bg_status_success);
                        break;
                    case "WP":
                        transactionViewHolder.statusText.setBackgroundResource(R.drawable.bg_status_warning);
                        break;
                    case "CL":
                        transactionViewHolder.statusText.setBackgroundResource(R.drawable.bg_status_danger);
                        break;
                }

                // The id is copied to a final local so the click listener can open
                // DetailTransaksiActivity with this row's "trxID" extra.
                final String invoiceId = payment.getInvoiceId();
                transactionViewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(RiwayatTransaksiActivity.this, DetailTransaksiActivity.class);
                        intent.putExtra("trxID", invoiceId);
                        startActivity(intent);
                    }
                });
            } else if (viewHolder instanceof ProgressViewHolder) {
                ((ProgressViewHolder) viewHolder).progressBar.setIndeterminate(true);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_ITEM) {
                View view = LayoutInflater.from(RiwayatTransaksiActivity.this).inflate(R.layout.list_riwayat_transaksi, parent, false);
                return new TransactionViewHolder(view);
            } else if (viewType == VIEW_TYPE_PROGRESS) {
                View view = LayoutInflater.from(RiwayatTransaksiActivity.this).inflate(R.layout.progress_bar, parent, false);
                return new ProgressViewHolder(view);
            }

            // Reached only for a view type other than the two declared, and getItemViewType
            // returns neither.
            return null;
        }

        private void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener) {
            this.loadMoreListener = loadMoreListener;
        }
    }

}
