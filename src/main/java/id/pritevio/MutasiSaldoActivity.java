/*
 * Shows a paged list of balance movements for the stored login. onCreate reads the saved "user"
 * JSON, or sends the user to LoginActivity if it is missing or unreadable, then builds the list
 * and starts HistoryLoader for page 1. When scrolling reaches the end, the adapter calls the
 * load-more listener. The listener appends a null loading row and, one second later, raises page
 * and starts another HistoryLoader. Each response removes that row, appends the new entries and
 * clears the adapter's loading flag, using the shared items, page and hasMore fields.
 */
package id.pritevio;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import id.pritevio.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MutasiSaldoActivity extends AppCompatActivity {

    /**
     * Parsed saved login record; every history request sends its username and token fields, so it
     * must be set before any HistoryLoader runs.
     */
    JSONObject userData;
    private RecyclerView recyclerView;
    private HistoryAdapter adapter;
    /**
     * The 1-based page number sent to the server; lowered again when a later page comes back
     * empty or fails.
     */
    Integer page = 1;
    /**
     * Cleared once the server reports that its page is at least its page count. From then on
     * onLoadMore adds no loading row and starts no request.
     */
    Boolean hasMore = true;
    /**
     * Backing list shared by the adapter and the loader; null entries stand for the loading row,
     * and non-null entries are rendered as transaction rows.
     */
    private List<UserInfo> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mutasi_saldo);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // An empty result means no saved login, which goes to the else branch and opens the login
        // screen.
        String json = ApiHelper.readFile(getApplicationContext(), "user");
        if (!json.isEmpty()) {
            try {
                userData = new JSONObject(json);
            } catch (Exception e) {
                // Unparseable saved data shows the parse error and goes to login; the return keeps
                // the list from being set up without userData.
                Intent loginIntent = new Intent(this, LoginActivity.class);
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                startActivity(loginIntent);
                finish();
                return;
            }

        }
        else {
            Intent loginIntent = new Intent(this, LoginActivity.class);
            startActivity(loginIntent);
            finish();
            return;
        }
        recyclerView = findViewById(R.id.recycleView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new HistoryAdapter();
        recyclerView.setAdapter(adapter);
        new HistoryLoader().execute();
        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (hasMore) {
                    // A null entry is shown as the loading row
                    items.add(null);
                    adapter.notifyItemInserted(items.size() - 1);
                    // The loading row stays visible for this one-second delay before page is
                    // raised and the next request starts.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            page++;
                            new HistoryLoader().execute();
                        }
                    }, 1000);
                }
            }
        });
    }

    /**
     * Holds the card layout and the four text views of one transaction row, looked up once per
     * inflated view.
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout itemLayout;
        private TextView tanggalText;
        private TextView keteranganText;
        private TextView jumlahText;
        private TextView saldoText;

        private ItemViewHolder(View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.tvItem);
            tanggalText = itemView.findViewById(R.id.tvTanggal);
            keteranganText = itemView.findViewById(R.id.tvKeterangan);
            jumlahText = itemView.findViewById(R.id.tvJumlah);
            saldoText = itemView.findViewById(R.id.tvSaldoAkhir);
        }
    }

    private static class ProgressViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;

        private ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar);
        }
    }

    /**
     * Chooses between transaction rows and the loading row by whether the entry is null, and owns
     * the scroll check that asks for more pages.
     */
    private class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;

        /**
         * The loading flag blocks repeat load-more calls until resetLoading runs after a later
         * page arrives or fails.
         */
        private int lastVisibleItem, totalItemCount;
        private boolean loading;
        private OnLoadMoreListener loadMoreListener;
        private int visibleThreshold = 1;

        private HistoryAdapter() {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            // Requests the next page once the end of the list is reached
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // Fires when the item count is at most the last visible position plus the
                    // threshold. For example, with 10 items and last visible position 9, 10 <= 10
                    // triggers. At position 8, 10 <= 9 does not.
                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (loadMoreListener != null) {
                            loadMoreListener.onLoadMore();
                        }
                        // Set even when the listener adds nothing because hasMore is false, so no
                        // further load-more call is made until resetLoading runs.
                        loading = true;
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position) == null? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof ItemViewHolder) {
                UserInfo data = items.get(position);
                ItemViewHolder itemViewHolder = (ItemViewHolder) viewHolder;
                LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) itemViewHolder.itemLayout.getLayoutParams();
                // The first card also gets a top margin, so every card has 12 pixels of space
                // above it; the cards below get their space from the previous card's bottom
                // margin.
                if (position == 0) {
                    layout.setMargins(12, 12, 12, 12);
                } else {
                    layout.setMargins(12, 0, 12, 12);
                }
                itemViewHolder.itemLayout.setLayoutParams(layout);
                itemViewHolder.tanggalText.setText(data.getDate());
                itemViewHolder.keteranganText.setText(data.getDescription());
                String data_str = data.getDebit();
                // A debit of exactly "0" means the row is a credit: for example, debit "0" and
                // credit "5000" shows "-5000" in red. Any other debit string, "0.00" included,
                // shows "+" and the debit in green.
                if (data_str.equals("0")) {
                    data_str = "-" + data.getCredit();
                    itemViewHolder.jumlahText.setText(data_str);
                    itemViewHolder.jumlahText.setTextColor(Color.parseColor("#b94a48"));
                }
                else {
                    data_str = "+" + data.getDebit();
                    itemViewHolder.jumlahText.setText(data_str);
                    itemViewHolder.jumlahText.setTextColor(Color.parseColor("#468847"));
                }
                data_str = data.getClosingBalance();
                // A closing balance of exactly "0" is shown as "-". Otherwise the value gets an
                // "Rp " prefix, so "150000" becomes "Rp 150000".
                if (data_str.equals("0"))
                    itemViewHolder.saldoText.setText("-");
                else {
                    data_str = "Rp " + data_str;
                    itemViewHolder.saldoText.setText(data_str);
                }
            } else if (viewHolder instanceof ProgressViewHolder) {
                ((ProgressViewHolder) viewHolder).progressBar.setIndeterminate(true);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Stays null for any other view type; getItemViewType only returns the two handled
            // ones.
            RecyclerView.ViewHolder vh = null;
            if (viewType == VIEW_TYPE_ITEM) {
                View v = LayoutInflater.from(MutasiSaldoActivity.this).inflate(R.layout.list_mutasi_saldo, parent, false);
                vh = new ItemViewHolder(v);
            } else if (viewType == VIEW_TYPE_LOADING) {
                View v = LayoutInflater.from(MutasiSaldoActivity.this).inflate(R.layout.progress_bar, parent, false);
                vh = new ProgressViewHolder(v);
            }
            return vh;
        }

        private void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener) {
            this.loadMoreListener = loadMoreListener;
        }

        private void resetLoading() {
            this.loading = false;
        }
    }

    /**
     * The HTTP request runs in doInBackground on a worker thread, and onPostExecute applies the
     * result to items and the views on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class HistoryLoader extends AsyncTask<Void, Void, JSONObject> {

        protected JSONObject doInBackground(Void... params) {

            try {
                String response = "";
                HttpRequest request = HttpRequest.post(ApiHelper.buildUrl("/api/main/history-balance"));
                request.form("auth_username", userData.getString("username"));
                request.form("auth_token", userData.getString("token"));
                request.form("reg_id", ApiHelper.readFile(getApplicationContext(), "reg_id"));
                // page is read when the background work runs, after the delayed runnable has
                // already raised it.
                request.form("page", page);
                // On a non-OK status the body stays empty, which is not valid JSON. The
                // constructor then throws, null is returned and onPostExecute shows the error
                // toast.
                if(request.ok())
                    response = request.body();
                return new JSONObject(response);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            if (json != null) {
                try {
                    if (json.getBoolean("success")) {
                        // Reaching or passing the reported page count ends paging, so the entries
                        // added below are the last ones.
                        if (json.getInt("page") >= json.getInt("pages")) {
                            hasMore = false;
                        }
                        JSONArray dataarray = json.getJSONArray("results");
                        // On later pages the last entry is the loading row added by onLoadMore. It
                        // is removed before the results are appended, and items.size() after
                        // removal is its old position.
                        if (page > 1) {
                            items.remove(items.size() - 1);
                            adapter.notifyItemRemoved(items.size());
                        }
                        for (int i=0;i<dataarray.length();i++) {
                            JSONObject data = dataarray.getJSONObject(i);
                            UserInfo dataitem = new UserInfo();
                            dataitem.setId(data.getString("id"));
                            dataitem.setDate(data.getString("tanggal"));
                            dataitem.setDescription(data.getString("keterangan"));
                            dataitem.setDebit(data.getString("debet"));
                            dataitem.setCredit(data.getString("kredit"));
                            dataitem.setClosingBalance(data.getString("saldo_akhir"));
                            items.add(dataitem);
                        }
                        // Later pages clear the loading flag here so that further scrolling can
                        // request the next page.
                        if (page > 1) {
                            adapter.notifyDataSetChanged();
                            adapter.resetLoading();
                        }

                        // The empty-result toast applies only to the first page; a later empty
                        // page just ends with no new rows.
                        if (page == 1) {
                            if (dataarray.length() == 0)
                                Toast.makeText(getApplicationContext(), "Tidak ada data", Toast.LENGTH_LONG).show();
                            else
                                recyclerView.setVisibility(View.VISIBLE);
                        }
                        // An empty later page is stepped back. For example, if page 3 returns
                        // nothing, page becomes 2, and the next scroll asks for page 3 again. The
                        // loading row is already gone, so the check below does not step back a
                        // second time.
                        if (page > 1 && dataarray.length() == 0)
                            page--;
                    }
                    else {
                        // A message containing "verifikasi" opens the verification page. Any other
                        // failure is treated as an invalid session: the "user.txt" file is deleted
                        // and the login screen opens.
                        if (json.getString("message").contains("verifikasi")) {
                            ApiHelper.openInWebView(MutasiSaldoActivity.this, ApiHelper.buildUrl("akun/verifikasi"));
                        }
                        else {
                            Toast.makeText(getApplicationContext(), getString(R.string.please_login), Toast.LENGTH_LONG).show();
                            getApplicationContext().deleteFile("user.txt");
                            Intent loginIntent = new Intent(MutasiSaldoActivity.this, LoginActivity.class);
                            startActivity(loginIntent);
                            finish();
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_LONG).show();
            }
            // A later page that did not arrive leaves its loading row last: the row is taken off and
            // the page stepped back, and loading is allowed again so that a scroll asks for it anew.
            if (page > 1 && items.get(items.size() - 1) == null) {
                items.remove(items.size() - 1);
                adapter.notifyItemRemoved(items.size());
                page--;
                adapter.resetLoading();
            }
            // Hides the progress bar found under this id in the activity's layout after every
            // result, whether it succeeded or failed.
            findViewById(R.id.progressBar).setVisibility(View.GONE);
        }
    }
}
