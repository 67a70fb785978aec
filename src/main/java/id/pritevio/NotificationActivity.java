/*
 * Shows the signed-in user's notifications as a paged list filtered by a read status taken from
 * the launch intent, and marks entries read when they are tapped. onCreate parses the stored user,
 * then NotificationsLoadTask posts the credentials, status and page number and appends the parsed
 * results to the shared notifications list that NotificationAdapter renders. Scrolling near the
 * end makes the adapter call the load-more listener, which appends a null footer row, waits a
 * second, raises page and starts another load. When that load finishes, it takes the footer off
 * and calls resetLoading so the next scroll can trigger again. Tapping an unread row, or a row
 * whose link is not a transaction one, runs MarkReadTask, which greys the date and then may open
 * the transaction detail screen or a web page.
 */
package id.pritevio;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sonicreload.apk.R;

import id.pritevio.listener.OnLoadMoreListener;
import com.github.kevinsawicki.http.HttpRequest;
import id.pritevio.model.AccountDetail;
import id.pritevio.model.ApiHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationActivity extends AppCompatActivity {
    /**
     * Parsed stored user, set in onCreate before any task starts; both tasks read its username and
     * token for every request.
     */
    JSONObject userJson;

    private RecyclerView recyclerView;
    private NotificationAdapter adapter;

    /**
     * Read-status filter sent with every load and also used as the index of the menu item to
     * disable; the menu handler sends 0 for unread, 1 for read and 2 for all.
     */
    Integer status = 2;
    /**
     * One-based page sent with each load; raised before a load-more and stepped back when a later
     * page fails or comes back empty.
     */
    Integer page = 1;
    /**
     * Cleared once the server reports its last page; after that the load-more listener adds no
     * footer and starts no load.
     */
    Boolean hasMore = true;

    /**
     * Shared by the load task and the adapter; while a later page loads it ends with one null
     * entry that the adapter draws as a progress row.
     */
    private List<AccountDetail> notifications = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // A missing or unparsable stored user sends the user to login, and onCreate returns there
        // so no load task starts without userJson.
        String userData = ApiHelper.readFile(getApplicationContext(), "user");
        if (!userData.isEmpty()) {
            try {
                userJson = new JSONObject(userData);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                return;
            }
        } else {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        // Without the extra the screen shows all notifications (2).
        status = getIntent().getIntExtra("status", 2);

        recyclerView = findViewById(R.id.recycleView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        // The adapter's constructor reads the layout manager from recyclerView, so it must be
        // created after the manager is set above.
        adapter = new NotificationAdapter();
        recyclerView.setAdapter(adapter);

        // First load runs with page 1, so no footer handling applies to its result.
        new NotificationsLoadTask().execute();

        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if(hasMore) {
                    // A null entry is shown as the loading footer until the next page arrives
                    notifications.add(null);
                    adapter.notifyItemInserted(notifications.size() - 1);
                    // The footer stays visible for one second before page is raised and the next
                    // load starts.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            page++;
                            new NotificationsLoadTask().execute();
                        }
                    }, 1000);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.notification, menu);
        // Disables the item at position status, e.g. status 2 disables the third item, so the
        // filter already in use can't be picked again.
        menu.getItem(status).setEnabled(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        int i = item.getItemId();
        // Each filter item finishes this screen and restarts it from a copy of the launch intent
        // with a new status, so onCreate runs again and loading restarts from page 1.
        if (i == R.id.action_unread) {
            finish();
            intent = new Intent(getIntent());
            intent.putExtra("status", 0);
            startActivity(intent);
            return true;
        }
        if (i == R.id.action_readed) {
            finish();
            intent = new Intent(getIntent());
            intent.putExtra("status", 1);
            startActivity(intent);
            return true;
        }
        if (i == R.id.action_all) {
            finish();
            intent = new Intent(getIntent());
            intent.putExtra("status", 2);
            startActivity(intent);
            return true;
        }
        // Any other item, including the toolbar's up arrow, acts as back.
        super.onBackPressed();
        return true;
    }

    @SuppressLint("StaticFieldLeak")
    private class NotificationsLoadTask extends AsyncTask<Void, Void, JSONObject> {
        /**
         * Any failure, including a non-OK response whose empty result then fails JSONObject
         * parsing, returns null so onPostExecute shows the error toast.
         */
        protected JSONObject doInBackground(Void... params) {
            String result = "";
            JSONObject json;
            try {
                HttpRequest request = HttpRequest.post(ApiHelper.buildUrl("/api/main/get-notifications"));
                request.form("auth_username", userJson.getString("username"));
                request.form("auth_token", userJson.getString("token"));
                // The registration id is read from storage on every call rather than kept in a
                // field.
                request.form("reg_id", ApiHelper.readFile(getApplicationContext(), "reg_id"));
                request.form("status", status);
                request.form("page", page);
                if (request.ok()) {
                    result = request.body();
                }
                json = new JSONObject(result);
            } catch (Exception e) {
                json = null;
            }
            return json;
        }

        /**
         * Runs on the main thread, so it can change notifications and notify the adapter without
         * racing the scroll listener.
         */
        protected void onPostExecute(JSONObject json) {
            if (json != null) {
                try {
                    if (json.getBoolean("success")) {
                        // For example page 3 of 3 clears hasMore, so the next scroll to the end
                        // adds no footer.
                        if(json.getInt("page") >= json.getInt("pages")) hasMore = false;
                        JSONArray jsonArray = json.getJSONArray("results");
                        // On later pages the null footer added by the load-more listener is
                        // removed before new rows are appended; after removal the size equals the
                        // removed index, which is what notifyItemRemoved receives.
                        if(page > 1) {
                            notifications.remove(notifications.size() - 1);
                            adapter.notifyItemRemoved(notifications.size());
                        }
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject notificationJson = jsonArray.getJSONObject(i);
                            AccountDetail notification = new AccountDetail();
                            notification.setId(notificationJson.getString("id"));
                            notification.setTitle(notificationJson.getString("judul"));
                            notification.setDescription(notificationJson.getString("pesan"));
                            notification.setLink(notificationJson.getString("link"));
                            // getString and getBoolean throw when a key is missing, which ends the
                            // loop in the catch below with the rows added so far kept.
                            notification.setRead(notificationJson.getBoolean("is_readed"));
                            notification.setFeedback(notificationJson.getBoolean("is_feedback"));
                            notification.setFromAdmin(notificationJson.getBoolean("is_admin"));
                            notification.setDate(notificationJson.getString("tanggal"));

                            notifications.add(notification);
                        }
                        // Only later pages reset the loading flag here, since the first load is
                        // not started by the scroll trigger.
                        if(page > 1) {
                            adapter.notifyDataSetChanged();
                            adapter.resetLoading();
                        }
                        // On the first page, the list is made visible only when there are rows;
                        // otherwise a toast reports that there is no data.
                        if(page == 1) {
                            if(jsonArray.length() == 0) {
                                Toast.makeText(getApplicationContext(), "Tidak ada data", Toast.LENGTH_LONG).show();
                            } else {
                                recyclerView.setVisibility(View.VISIBLE);
                            }
                        }
                        // An empty later page is undone here so the next scroll asks for the same
                        // page again instead of skipping ahead.
                        if(page > 1 && jsonArray.length() == 0) page--;
                    } else {
                        // A failure message containing this word opens the verification page in a
                        // web view; any other failure deletes the stored user file and sends the
                        // user back to login.
                        if(json.getString("message").contains("verifikasi")) {
                            ApiHelper.openInWebView(NotificationActivity.this, ApiHelper.buildUrl("/akun/verifikasi"));
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.please_login), Toast.LENGTH_LONG).show();
                            getApplicationContext().deleteFile("user.txt");
                            startActivity(new Intent(NotificationActivity.this, LoginActivity.class));
                            finish();
                        }
                    }
                } catch (Exception ignored) {

                }
            } else {
                // A null result means the request or parsing failed in the background.
                Toast.makeText(getApplicationContext(), getString(R.string.error_proses), Toast.LENGTH_LONG).show();
            }
            // A later page that did not arrive leaves its loading footer last: the footer is taken
            // off and the page stepped back, and loading is allowed again so that a scroll asks for
            // it anew.
            if(page > 1 && notifications.get(notifications.size() - 1) == null) {
                notifications.remove(notifications.size() - 1);
                adapter.notifyItemRemoved(notifications.size());
                page--;
                adapter.resetLoading();
            }
            // The progress bar is hidden after every load, whatever the outcome.
            findViewById(R.id.progressBar).setVisibility(View.GONE);
        }
    }

    /**
     * Renders notifications as item rows and null entries as progress rows, and fires the
     * load-more listener when the user scrolls near the end.
     */
    private class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int TYPE_ITEM = 0;
        private final int TYPE_PROGRESS = 1;

        private OnLoadMoreListener listener;

        /**
         * How close to the end the last visible row must be before more rows are requested.
         */
        private int visibleThreshold = 1;
        private int lastVisiblePosition, itemCount;
        /**
         * True from a load-more trigger until resetLoading; when hasMore is false nothing resets
         * it, so the listener is not called again.
         */
        private boolean loading;

        private NotificationAdapter() {
            final LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    itemCount = layoutManager.getItemCount();
                    lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                    // For example with 10 items and row 9 last visible, 10 <= 9 + 1 triggers;
                    // loading is set even without a listener so the check does not repeat on every
                    // scroll event.
                    if (!loading && (itemCount <= (lastVisiblePosition + visibleThreshold))) {
                        if(listener != null) listener.onLoadMore();
                        loading = true;
                    }
                }
            });
        }

        private void resetLoading() {
            loading = false;
        }

        private void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
            this.listener = onLoadMoreListener;
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty rather than failing.
            return NotificationActivity.this.notifications == null ? 0
                    : NotificationActivity.this.notifications.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Null entries are the loading footer and get the progress layout.
            return NotificationActivity.this.notifications.get(position) == null ? TYPE_PROGRESS : TYPE_ITEM;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof NotificationViewHolder) {
                final AccountDetail item = NotificationActivity.this.notifications.get(position);
                final NotificationViewHolder newHolder = (NotificationViewHolder) holder;
                newHolder.titleView.setText(item.getTitle());
                newHolder.messageView.setText(item.getDescription());
                String shownDate = item.getDate();
                Calendar c = Calendar.getInstance();
                // Today's date uses the same dd/MM/yyyy pattern that the first space-separated
                // part of each item's date is compared with.
                SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                String today = df.format(c.getTime());
                // Notifications from today show only the time part
                String[] arrayDate = item.getDate().split(" ");
                if(today.equals(arrayDate[0])) {
                    shownDate = arrayDate[1];
                }
                // Captured for the click handler below; unread dates are drawn in the success
                // colour and bold, read ones grey and normal.
                final Boolean wasRead = item.getRead();
                if(!wasRead) {
                    newHolder.dateView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.success));
                    newHolder.dateView.setTypeface(null, Typeface.BOLD);
                } else {
                    newHolder.dateView.setTextColor(Color.parseColor("#999999"));
                    newHolder.dateView.setTypeface(null, Typeface.NORMAL);
                }
                newHolder.dateView.setText(shownDate);

                newHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String link = item.getLink();
                        // The last path segment of the link is used as the transaction id, e.g. a
                        // link ending in /view/57 gives 57.
                        String[] arr = link.split("/");
                        // Without a link, clicking only marks the entry read, and does nothing if
                        // it is already read. The captured wasRead value reflects the state when
                        // the row was bound; the item is marked read below, for later binds.
                        if(link.isEmpty()) {
                            if(item.getRead() || wasRead) {
                                return;
                            }
                            new MarkReadTask(newHolder, item.getId(), 0, null).execute();
                        } else {
                            // A transaction link on a row that was already read opens the detail
                            // screen directly with no request; an unread one first marks it read
                            // with action 1, which then opens the same screen.
                            if(link.contains("akun/riwayat-transaksi/view")) {
                                if(wasRead) {
                                    Intent intent = new Intent(NotificationActivity.this, DetailTransaksiActivity.class);
                                    intent.putExtra("trxID", arr[arr.length - 1]);
                                    startActivity(intent);
                                } else {
                                    new MarkReadTask(newHolder, item.getId(), 1, arr[arr.length - 1]).execute();
                                }
                            } else {
                                // Any other link is marked read with action 2, which then opens
                                // the notification's page in a web view.
                                new MarkReadTask(newHolder, item.getId(), 2, null).execute();
                            }
                        }
                        // The entry is marked read locally whatever the request returns, so a
                        // later bind draws it grey.
                        item.setRead(true);
                    }
                });
            } else if (holder instanceof ProgressViewHolder) {
                ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The view type from getItemViewType picks between the notification row layout and the
            // progress footer layout.
            if (viewType == TYPE_ITEM) {
                View itemView = LayoutInflater.from(NotificationActivity.this)
                        .inflate(R.layout.list_notifikasi, parent, false);
                return new NotificationViewHolder(itemView);
            } else if (viewType == TYPE_PROGRESS) {
                View itemView = LayoutInflater.from(NotificationActivity.this)
                        .inflate(R.layout.progress_bar, parent, false);
                return new ProgressViewHolder(itemView);
            }
            return null;
        }
    }

    /**
     * Holds the row's views; MarkReadTask restyles the dateView of the holder it was given.
     */
    private static class NotificationViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout itemLayout;
        private TextView titleView;
        private TextView messageView;
        private TextView dateView;

        private NotificationViewHolder(View view) {
            super(view);
            itemLayout = view.findViewById(R.id.tvItem);
            titleView = view.findViewById(R.id.tvJudul);
            messageView = view.findViewById(R.id.tvPesan);
            dateView = view.findViewById(R.id.tvTanggal);
        }
    }

    /**
     * Footer row shown while a later page loads.
     */
    private static class ProgressViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;

        private ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar);
        }
    }

    /**
     * Posts the notification id to mark it read, then restyles the row's date and performs the
     * follow-up chosen by actionType.
     */
    @SuppressLint("StaticFieldLeak")
    private class MarkReadTask extends AsyncTask<Void, Void, JSONObject> {
        private String notificationId, trxId;
        private NotificationViewHolder holder;
        /**
         * 0 only restyles the date, 1 opens the transaction detail screen with trxId, and 2 opens
         * the notification's web page.
         */
        private Integer actionType;

        MarkReadTask(NotificationViewHolder holder, String notificationId, Integer actionType, String trxId) {
            this.holder = holder;
            this.notificationId = notificationId;
            this.actionType = actionType;
            this.trxId = trxId;
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Same request pattern as the list load, with the notification id in place of status and
         * page; any failure returns null.
         */
        protected JSONObject doInBackground(Void... params) {
            String result = "";
            JSONObject json;
            try {
                HttpRequest request = HttpRequest.post(ApiHelper.buildUrl("/api/main/notifications-mark-read"));
                request.form("auth_username", userJson.getString("username"));
                request.form("auth_token", userJson.getString("token"));
                request.form("reg_id", ApiHelper.readFile(getApplicationContext(), "reg_id"));
                request.form("id", notificationId);
                if (request.ok()) {
                    result = request.body();
                }
                json = new JSONObject(result);
            } catch (Exception e) {
                json = null;
            }
            return json;
        }

        /**
         * The response is not examined: the date is greyed and the follow-up runs even when json
         * is null.
         */
        protected void onPostExecute(JSONObject json) {
            holder.dateView.setTextColor(Color.parseColor("#999999"));
            holder.dateView.setTypeface(null, Typeface.NORMAL);
            switch (actionType) {
                case 1:
                    Intent intent = new Intent(NotificationActivity.this, DetailTransaksiActivity.class);
                    intent.putExtra("trxID", trxId);
                    startActivity(intent);
                    break;
                case 2:
                    // The web page path ends with the notification id.
                    ApiHelper.openInWebView(NotificationActivity.this, ApiHelper.buildUrl("/akun/notifikasi/read/" + notificationId));
                    break;
            }
        }
    }
}
