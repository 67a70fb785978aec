/*
 * Stand-in for the shop's server (the JSON API under /api/main/ that ApiHelper calls), for the
 * tests and the start command. The real server cannot be had, so this is a small working replacement that keeps real in-memory state: users with
 * passwords, tokens, PINs and settings; a catalogue of products, providers, vouchers, validators
 * and payment methods; transactions that orders create and that /cron, cancel and testimonials
 * change; deposits; a balance ledger; notifications with a read flag. Nothing is canned: every
 * answer is built from that state.
 *
 * It is a JDK com.sun.net.httpserver.HttpServer bound to 127.0.0.1, using only the JDK and
 * org.json (the Android flavour), so it can run inside Robolectric's sandbox in the test JVM.
 *
 * Start it with:
 *     ShopServer server = ShopServer.start(0);      // 0 = any free port
 *     System.setProperty("api.base.url", server.baseUrl());   // before the app's ApiHelper loads
 *     ...
 *     server.reset();                              // re-seed everything between tests
 *     server.stop();
 * The seeded account is DEMO_USERNAME / DEMO_PASSWORD, already holding the session DEMO_TOKEN, so
 * a test may write the app's `user` file directly instead of logging in.
 *
 * Every /api/main/* path answers HTTP 200 with a JSON object (also for logical failures). Form
 * fields are read from the url-encoded POST body and from the query string. Images are solid
 * colour PNGs at /img/<name>.png; any other GET path is a tiny HTML page titled with the path.
 */
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class ShopServer {
    public static final String DEMO_USERNAME = "demo";
    public static final String DEMO_PASSWORD = "rahasia1";
    /** A session of the demo user that is valid from the start (a login adds further tokens). */
    public static final String DEMO_TOKEN = "demo-token-0123456789";
    public static final String DEMO_PIN = "1234";
    public static final String INVALID_TOKEN_MESSAGE = "Token tidak valid";
    /** Rows per page for transactions, history-balance, history-deposit and notifications. */
    public static final int PAGE_SIZE = 10;
    /** Order payment ids: Saldo (from the balance), BCA (disabled, second), Mandiri (bank transfer). */
    public static final String PAY_SALDO = "1", PAY_BCA = "2", PAY_MANDIRI = "3";
    public static final int DEPOSIT_MIN = 10000, DEPOSIT_MAX = 1000000, DEPOSIT_MULTIPLE = 1000;
    static final long HOUR = 3600_000L, DAY = 24 * HOUR;

    /** A customer account. Fields are public so a test can change state directly (see user()). */
    public static final class User {
        public String username, password, name, email, phone, address;
        public String gender;              // "Laki-laki" or "Perempuan"
        public String status;              // "Terverifikasi" or "Belum Terverifikasi"
        public String pin, otp;            // otp: "email", "sms" or "none"
        public boolean orderVerifyPassword, loginNotify;
        public long balance;
    }

    record Product(String id, String nama, String image, String[] labels) {}
    record Provider(String id, String nama, Product product) {}
    record Voucher(String id, Provider provider, String nominal, long harga, String keterangan) {}
    record Validator(String regex, String... operators) {}
    record Payment(String id, String nama, boolean disabled, String rekNomor, String rekNama) {}

    static final class Trx {
        int id; String username; Voucher voucher; Payment payment;
        String phone, idPlgn, sn = ""; long harga, time, paidAt, expiresAt;
        String status, payStatus;          // status WP/IP/OK/CL; payStatus Lunas/Pending/Refund/Dibatalkan
        JSONObject testimonial;
    }
    static final class Deposit { int id; String username, pembayaran, status; long jumlah, time; }
    static final class Ledger { int id; String username, keterangan; long time, debet, kredit, saldo; }
    static final class Notif { int id; String username, judul, pesan, link; long time; boolean read; }

    // ---- the catalogue (fixed) ----
    static final Product PULSA = new Product("1", "Pulsa", "pulsa", new String[]{"Operator", "Nominal"});
    static final Product PLN = new Product("2", "Token PLN", "token-pln", new String[]{"Jenis", "Nominal", "ID Pelanggan"});
    static final Product DATA = new Product("3", "Paket Data", "paket-data", new String[]{"Operator", "Paket"});
    static final List<Product> PRODUCTS = List.of(PULSA, PLN, DATA);
    static final Provider TSEL = new Provider("1", "Telkomsel", PULSA), ISAT = new Provider("2", "Indosat", PULSA),
            XL = new Provider("3", "XL", PULSA), PLN_PRA = new Provider("4", "PLN Prabayar", PLN),
            TSEL_DATA = new Provider("5", "Telkomsel", DATA), ISAT_DATA = new Provider("6", "Indosat", DATA);
    static final List<Voucher> VOUCHERS = List.of(
            pulsa("101", TSEL, 5000, 6200), pulsa("102", TSEL, 10000, 10500), pulsa("103", TSEL, 25000, 25300),
            pulsa("111", ISAT, 5000, 5900), pulsa("112", ISAT, 10000, 10800), pulsa("121", XL, 10000, 10900),
            new Voucher("201", PLN_PRA, "20.000", 20500, "<p>Token listrik PLN <b>20.000</b>. Token dikirim sebagai SN.</p>"),
            new Voucher("202", PLN_PRA, "50.000", 50500, "<p>Token listrik PLN <b>50.000</b>. Token dikirim sebagai SN.</p>"),
            new Voucher("301", TSEL_DATA, "1 GB / 30 hari", 15000, "<ul><li>Kuota 1 GB</li><li>Masa aktif 30 hari</li></ul>"),
            new Voucher("302", TSEL_DATA, "3 GB / 30 hari", 35000, "<ul><li>Kuota 3 GB</li><li>Masa aktif 30 hari</li></ul>"),
            new Voucher("311", ISAT_DATA, "2 GB / 30 hari", 22000, "<ul><li>Kuota 2 GB</li><li>Masa aktif 30 hari</li></ul>"));
    static final List<Validator> VALIDATORS = List.of(
            new Validator("/^08(1[1-3]|5[2-3])/", TSEL.id, TSEL_DATA.id),
            new Validator("/^08(1[4-6]|5[5-8])/", ISAT.id, ISAT_DATA.id),
            new Validator("/^08(1[7-9]|59|7[7-8])/", XL.id));
    static final List<Payment> ORDER_PAYMENTS = List.of(
            new Payment(PAY_SALDO, "Saldo", false, null, null),
            new Payment(PAY_BCA, "Transfer Bank BCA", true, "0987654321", "PT Toko Pulsa"),
            new Payment(PAY_MANDIRI, "Transfer Bank Mandiri", false, "1230004567890", "PT Toko Pulsa"));
    static final List<Payment> DEPOSIT_PAYMENTS = List.of(
            new Payment("1", "Transfer Bank BCA", false, "0987654321", "PT Toko Pulsa"),
            new Payment("2", "Transfer Bank Mandiri", false, "1230004567890", "PT Toko Pulsa"));
    static final String[] BANNERS = {"banner-promo", "promo", "banner-blog", "blog"};

    static Voucher pulsa(String id, Provider p, long nominal, long harga) {
        return new Voucher(id, p, rupiahDigits(nominal), harga,
                "<p>Pulsa " + p.nama + " <b>" + rupiahDigits(nominal) + "</b>, masa aktif bertambah.</p>");
    }

    // ---- state ----
    private final HttpServer http;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();   // token -> username
    private final List<Trx> trxs = new ArrayList<>();
    private final List<Deposit> deposits = new ArrayList<>();
    private final List<Ledger> ledger = new ArrayList<>();
    private final List<Notif> notifs = new ArrayList<>();
    private int nextTrx, nextDeposit, nextLedger, nextNotif;
    /** The reg_id (push token) sent with the last /api/main/* call, so a test can see it arrive. */
    public volatile String lastRegId;

    private ShopServer(HttpServer http) {
        this.http = http;
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "shop-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        reset();
    }

    /** Starts a server on 127.0.0.1:port (0 = a free port), seeded with the demo state. */
    public static ShopServer start(int port) {
        try {
            ShopServer s = new ShopServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the shop server on port " + port, e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The live account (null if unknown); a test may change its public fields. */
    public synchronized User user(String username) {
        return users.get(username);
    }

    private void confirm(Deposit d, long time) {
        d.status = "OK";
        credit(users.get(d.username), d.jumlah, 0, "Deposit #" + d.id + " via " + d.pembayaran, time);
    }

    /** Throws away all state and seeds it again, so every test starts from the same data. */
    public synchronized void reset() {
        users.clear(); tokens.clear(); trxs.clear(); deposits.clear(); ledger.clear(); notifs.clear(); lastRegId = null;
        nextTrx = 1001; nextDeposit = 1; nextLedger = 1; nextNotif = 1;
        User u = new User();
        u.username = DEMO_USERNAME; u.password = DEMO_PASSWORD; u.name = "Budi Santoso";
        u.email = "demo@pulsa.example"; u.phone = "081234567890"; u.address = "Jl. Merdeka No. 1, Jakarta";
        u.gender = "Laki-laki"; u.status = "Terverifikasi"; u.pin = DEMO_PIN; u.otp = "email";
        u.orderVerifyPassword = false; u.loginNotify = true; u.balance = 0;
        users.put(u.username, u);
        tokens.put(DEMO_TOKEN, u.username);

        long now = System.currentTimeMillis();
        confirm(addDeposit(u, 250000, "Transfer Bank Mandiri", now - 20 * DAY), now - 20 * DAY);
        int[] picks = {1, 3, 6, 8, 5, 0, 10, 4, 7, 2};   // indexes into VOUCHERS
        Map<String, String> phones = Map.of("Telkomsel", "081211110001", "Indosat", "085711110002", "XL", "087811110003");
        for (int i = 0; i < picks.length; i++) {
            if (i == 5) confirm(addDeposit(u, 100000, "Transfer Bank BCA", now - 14 * DAY), now - 14 * DAY);
            Voucher v = VOUCHERS.get(picks[i]);
            boolean pln = v.provider.product == PLN;
            Trx t = addTrx(u, v, pln ? u.phone : phones.get(v.provider.nama), pln ? "5412345678" + i : "",
                    ORDER_PAYMENTS.get(0), now - (19 - i) * DAY);
            complete(t, t.time + 60_000);
        }
        trxs.get(2).testimonial = testimonial(u, trxs.get(2), "Cepat dan murah, terima kasih!", now - 16 * DAY);
        Trx expired = addTrx(u, VOUCHERS.get(2), "081299990001", "", ORDER_PAYMENTS.get(2), now - 3 * DAY);
        expired.status = "CL";
        addDeposit(u, 50000, "Transfer Bank Mandiri", now - DAY);
        Trx waiting = addTrx(u, VOUCHERS.get(4), "085699990002", "", ORDER_PAYMENTS.get(2), now - 2 * HOUR);

        addNotif(u, "Selamat datang", "Terima kasih telah bergabung.", "", now - 20 * DAY, true);
        addNotif(u, "Transaksi berhasil", "Transaksi #1010 telah berhasil.", "akun/riwayat-transaksi/view/1010", now - 9 * DAY, true);
        addNotif(u, "Promo akhir pekan", "Diskon pulsa semua operator akhir pekan ini.", "promo", now - DAY, false);
        addNotif(u, "Menunggu pembayaran", "Transaksi #" + waiting.id + " menunggu transfer ke Bank Mandiri.",
                "akun/riwayat-transaksi/view/" + waiting.id, now - 2 * HOUR, false);
        addNotif(u, "Info", "Layanan sedang berjalan normal.", "", now - 60_000, false);
    }

    // ---- state changes ----
    private Deposit addDeposit(User u, long jumlah, String pembayaran, long time) {
        Deposit d = new Deposit();
        d.id = nextDeposit++; d.username = u.username; d.jumlah = jumlah; d.pembayaran = pembayaran;
        d.status = "WP"; d.time = time;
        deposits.add(d);
        return d;
    }

    /** Adds a ledger row: debet is money in, kredit money out. */
    private void credit(User u, long debet, long kredit, String keterangan, long time) {
        u.balance += debet - kredit;
        Ledger l = new Ledger();
        l.id = nextLedger++; l.username = u.username; l.keterangan = keterangan; l.time = time;
        l.debet = debet; l.kredit = kredit; l.saldo = u.balance;
        ledger.add(l);
    }

    /** Creates a transaction in status WP; a Saldo one is paid at once, a bank one waits 24 hours. */
    private Trx addTrx(User u, Voucher v, String phone, String idPlgn, Payment p, long time) {
        Trx t = new Trx();
        t.id = nextTrx++; t.username = u.username; t.voucher = v; t.payment = p; t.phone = phone;
        t.idPlgn = idPlgn; t.harga = v.harga; t.time = time; t.status = "WP";
        if (p.rekNomor == null) {
            credit(u, 0, v.harga, "Pembelian " + v.provider.product.nama + " " + v.provider.nama + " " + v.nominal
                    + " ke " + phone + " (#" + t.id + ")", time);
            t.payStatus = "Lunas"; t.paidAt = time;
        } else {
            t.payStatus = "Pending"; t.expiresAt = time + DAY;
        }
        trxs.add(t);
        return t;
    }

    private void complete(Trx t, long time) {
        t.status = "OK";
        long n = Math.floorMod(t.id * 2654435761L + t.time / 1000, 10_000_000_000L);
        t.sn = t.voucher.provider.product == PLN
                ? String.format("%04d-%04d-%04d-%04d-%04d", n % 10000, t.id, (n / 10000) % 10000, n / 100_000_000, t.id % 97)
                : String.format("SN%010d", n);
        t.paidAt = t.paidAt == 0 ? time : t.paidAt;
    }

    private JSONObject testimonial(User u, Trx t, String pesan, long time) {
        return obj("nama", u.name, "tanggal", date(time), "phone", t.phone, "pesan", pesan);
    }

    private void addNotif(User u, String judul, String pesan, String link, long time, boolean read) {
        Notif n = new Notif();
        n.id = nextNotif++; n.username = u.username; n.judul = judul; n.pesan = pesan; n.link = link;
        n.time = time; n.read = read;
        notifs.add(n);
    }

    /** What /cron does: paid orders get their serial number and OK; unpaid ones past expiry are cancelled. */
    private synchronized void cron() {
        long now = System.currentTimeMillis();
        for (Trx t : trxs) {
            if (t.status.equals("WP") || t.status.equals("IP")) {
                if (t.payStatus.equals("Lunas")) {
                    complete(t, now);
                    addNotif(users.get(t.username), "Transaksi berhasil", "Transaksi #" + t.id + " "
                            + t.voucher.provider.nama + " " + t.voucher.nominal + " telah berhasil. SN: " + t.sn,
                            "akun/riwayat-transaksi/view/" + t.id, now, false);
                } else if (t.payStatus.equals("Pending") && now > t.expiresAt) {
                    t.status = "CL";
                }
            }
        }
    }

    // ---- HTTP ----
    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> f = form(ex);
            if (path.startsWith("/img/") && path.endsWith(".png")) {
                send(ex, 200, "image/png", png(path.substring(5, path.length() - 4)));
            } else if (path.equals("/cron")) {
                cron();
                sendJson(ex, 200, obj("success", true));
            } else if (path.equals("/api/main/autologin")) {
                String redirect = f.getOrDefault("redirect", "");
                if (authorised(f) && !redirect.isEmpty()) {
                    ex.getResponseHeaders().set("Location", redirect);
                    send(ex, 302, "text/html; charset=utf-8", new byte[0]);
                } else {
                    sendHtml(ex, path);
                }
            } else if (path.startsWith("/api/main/")) {
                JSONObject answer;
                synchronized (this) {
                    answer = api(path.substring("/api/main/".length()), f);
                }
                sendJson(ex, answer == null ? 404 : 200, answer == null ? fail("Tidak ditemukan: " + path) : answer);
            } else {
                sendHtml(ex, path);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> f = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), f);
        try (InputStream in = ex.getRequestBody()) {
            parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), f);
        }
        return f;
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static void sendJson(HttpExchange ex, int code, JSONObject o) throws IOException {
        send(ex, code, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendHtml(HttpExchange ex, String path) throws IOException {
        String t = path.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        send(ex, 200, "text/html; charset=utf-8", ("<html><head><title>" + t + "</title></head><body><h1>" + t
                + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    // ---- the JSON API ----
    private synchronized boolean authorised(Map<String, String> f) {
        String owner = tokens.get(f.getOrDefault("auth_token", ""));
        return owner != null && owner.equals(f.get("auth_username")) && users.containsKey(owner);
    }

    private JSONObject api(String name, Map<String, String> f) {
        lastRegId = f.get("reg_id");
        if (name.equals("login")) return login(f);
        if (!authorised(f)) return fail(INVALID_TOKEN_MESSAGE);
        User u = users.get(f.get("auth_username"));
        switch (name) {
            case "get-banners": {
                JSONArray a = new JSONArray();
                for (int i = 0; i < BANNERS.length; i += 2) a.put(obj("image", img(BANNERS[i]), "url", BANNERS[i + 1]));
                return ok(a);
            }
            case "account": return ok(account(u));
            case "get-products": {
                JSONArray a = new JSONArray();
                for (Product p : PRODUCTS) a.put(obj("id", p.id, "nama", p.nama, "image", img(p.image)));
                return ok(a);
            }
            case "get-deposit-terms": {
                JSONArray pays = new JSONArray();
                for (Payment p : DEPOSIT_PAYMENTS) pays.put(obj("id", p.id, "nama", p.nama));
                return ok(obj("min", DEPOSIT_MIN, "max", DEPOSIT_MAX, "multiple", DEPOSIT_MULTIPLE, "payments", pays));
            }
            case "deposit": return deposit(u, f);
            case "history-deposit":
                return page(f, deposits, d -> d.username.equals(u.username), d -> obj("id", String.valueOf(d.id),
                        "jumlah", rupiah(d.jumlah), "pembayaran", d.pembayaran, "tanggal", date(d.time), "status", d.status));
            case "history-balance":
                return page(f, ledger, l -> l.username.equals(u.username), l -> obj("id", String.valueOf(l.id),
                        "tanggal", date(l.time), "keterangan", l.keterangan, "debet", String.valueOf(l.debet),
                        "kredit", String.valueOf(l.kredit), "saldo_akhir", String.valueOf(l.saldo)));
            case "get-notifications": {
                int status = intParam(f, "status", 2);
                return page(f, notifs, n -> n.username.equals(u.username)
                        && (status == 0 ? !n.read : status == 1 ? n.read : true), n -> obj("id", String.valueOf(n.id),
                        "judul", n.judul, "pesan", n.pesan, "link", n.link.isEmpty() ? "" : baseUrl() + "/" + n.link,
                        "is_readed", n.read, "is_feedback", false, "is_admin", true, "tanggal", date(n.time)));
            }
            case "notifications-mark-read": {
                for (Notif n : notifs) {
                    if (String.valueOf(n.id).equals(f.get("id")) && n.username.equals(u.username)) {
                        n.read = true;
                        return result(true, "Notifikasi ditandai sudah dibaca");
                    }
                }
                return result(false, "Notifikasi tidak ditemukan");
            }
            case "transactions": {
                String search = f.getOrDefault("search", "").trim();
                String q = search.toLowerCase(Locale.ROOT);
                JSONObject r = page(f, trxs, t -> t.username.equals(u.username) && matches(t, q), this::trxRow);
                return put(r, "search", search);
            }
            case "transaction-details": {
                Trx t = findTrx(u, f.get("id"));
                return t == null ? fail("Transaksi tidak ditemukan") : ok(trxDetail(t));
            }
            case "cancel-transaction": return cancel(u, f);
            case "send-testimonial": {
                Trx t = findTrx(u, f.get("trx_id"));
                String pesan = f.getOrDefault("pesan", "").trim();
                if (t == null) return result(false, "Transaksi tidak ditemukan");
                if (!t.status.equals("OK")) return result(false, "Testimonial hanya untuk transaksi yang sukses");
                if (t.testimonial != null) return result(false, "Testimonial untuk transaksi ini sudah dikirim");
                if (pesan.isEmpty()) return result(false, "Pesan testimonial harus diisi");
                t.testimonial = testimonial(u, t, pesan, System.currentTimeMillis());
                return result(true, "Terima kasih, testimonial telah dikirim");
            }
            case "get-validators": {
                JSONArray a = new JSONArray();
                for (Validator v : VALIDATORS) a.put(obj("regex", v.regex, "operator", new JSONArray(List.of(v.operators))));
                return ok(a);
            }
            case "get-vouchers": {
                JSONArray a = new JSONArray();
                for (Voucher v : VOUCHERS) {
                    a.put(obj("id", v.id, "nominal", v.nominal, "keterangan", v.keterangan, "harga", v.harga,
                            "harga_str", rupiah(v.harga), "produk", obj("id", v.provider.product.id, "nama",
                                    v.provider.product.nama, "labels", labels(v.provider.product)),
                            "provider", obj("id", v.provider.id, "nama", v.provider.nama)));
                }
                return ok(a);
            }
            case "get-order-payments": {
                JSONArray a = new JSONArray();
                for (Payment p : ORDER_PAYMENTS) a.put(obj("id", p.id, "nama", p.nama, "disabled", p.disabled));
                return ok(a);
            }
            case "order": return order(u, f);
            case "update-profile": {
                String nama = f.getOrDefault("nama", "").trim(), alamat = f.getOrDefault("alamat", "").trim();
                String hp = f.getOrDefault("nomor_hp", "").trim(), jk = f.getOrDefault("jenis_kelamin", "");
                if (nama.isEmpty() || alamat.isEmpty()) return result(false, "Nama dan alamat harus diisi");
                if (!hp.matches("[0-9]{8,13}")) return result(false, "Nomor HP tidak valid");
                if (!jk.isEmpty() && !jk.equals("male") && !jk.equals("female")) return result(false, "Jenis kelamin tidak valid");
                u.name = nama; u.address = alamat; u.phone = hp;
                if (!jk.isEmpty()) u.gender = jk.equals("female") ? "Perempuan" : "Laki-laki";
                return result(true, "Profil berhasil diperbarui");
            }
            case "change-password": {
                String now = f.getOrDefault("current_password", ""), neu = f.getOrDefault("new_password", "");
                if (!now.equals(u.password)) return result(false, "Kata sandi saat ini salah");
                if (neu.length() < 6) return result(false, "Kata sandi baru minimal 6 karakter");
                u.password = neu;
                return result(true, "Kata sandi berhasil diubah");
            }
            case "change-pin": {
                String pin = f.getOrDefault("pin_sms", "");
                if (!pin.matches("[0-9]{4}")) return result(false, "PIN harus 4 digit angka");
                u.pin = pin;
                return result(true, "PIN transaksi berhasil diubah");
            }
            case "update-security": {
                String otp = f.getOrDefault("otp", ""), ln = f.getOrDefault("login_notify", ""),
                        pv = f.getOrDefault("password_verify", "");
                if (!List.of("email", "sms", "none").contains(otp) || !List.of("0", "1").contains(ln)
                        || !List.of("yes", "no").contains(pv)) return result(false, "Pengaturan keamanan tidak valid");
                u.otp = otp; u.loginNotify = ln.equals("1"); u.orderVerifyPassword = pv.equals("yes");
                return result(true, "Pengaturan keamanan berhasil disimpan");
            }
            default: return null;
        }
    }

    private JSONObject login(Map<String, String> f) {
        String name = f.getOrDefault("username", "").trim(), password = f.getOrDefault("password", "");
        for (User u : users.values()) {
            if (u.username.equals(name) && u.password.equals(password)) {
                byte[] b = new byte[16];
                random.nextBytes(b);
                StringBuilder token = new StringBuilder();
                for (byte x : b) token.append(String.format("%02x", x));
                tokens.put(token.toString(), u.username);
                return ok(obj("username", u.username, "token", token.toString(), "name", u.name));
            }
        }
        return result(false, "Username atau password salah");
    }

    private JSONObject account(User u) {
        return obj("username", u.username, "name", u.name, "email", u.email, "phone", u.phone,
                "address", u.address, "gender", u.gender, "status", u.status, "balance", u.balance,
                "balance_str", rupiah(u.balance), "data", obj("otp", u.otp,
                        "order_verify_password", u.orderVerifyPassword, "login_notify", u.loginNotify));
    }

    private JSONObject deposit(User u, Map<String, String> f) {
        if (!u.status.equals("Terverifikasi")) return fail("Akun belum terverifikasi, silakan verifikasi akun untuk deposit");
        long jumlah;
        try {
            jumlah = Long.parseLong(f.getOrDefault("jumlah", "").trim());
        } catch (NumberFormatException e) {
            return rejected("Jumlah tidak valid");
        }
        if (jumlah < DEPOSIT_MIN) return rejected("Minimal deposit " + rupiah(DEPOSIT_MIN));
        if (jumlah > DEPOSIT_MAX) return rejected("Maksimal deposit " + rupiah(DEPOSIT_MAX));
        if (jumlah % DEPOSIT_MULTIPLE != 0) return rejected("Jumlah harus kelipatan " + DEPOSIT_MULTIPLE);
        Payment p = payment(DEPOSIT_PAYMENTS, f.get("pembayaran"));
        if (p == null) return rejected("Metode pembayaran tidak valid");
        Deposit d = addDeposit(u, jumlah, p.nama, System.currentTimeMillis());
        return obj("status", true, "success", true, "message", "Deposit berhasil ditambahkan",
                "results", obj("id", d.id));
    }

    private JSONObject order(User u, Map<String, String> f) {
        Voucher v = null;
        for (Voucher x : VOUCHERS) if (x.id.equals(f.get("voucher_id"))) v = x;
        if (v == null) return rejected("Voucher tidak valid");
        String phone = f.getOrDefault("phone", "").trim(), idPlgn = f.getOrDefault("id_plgn", "").trim();
        if (!phone.matches("[0-9.]{8,13}")) return rejected("Nomor HP harus 8-13 angka");
        boolean needsIdPlgn = v.provider.product.labels.length > 2;
        if (needsIdPlgn && idPlgn.isEmpty()) return rejected(v.provider.product.labels[2] + " harus diisi");
        Payment p = payment(ORDER_PAYMENTS, f.get("payment"));
        if (p == null) return rejected("Metode pembayaran tidak valid");
        if (p.disabled) return rejected("Metode pembayaran " + p.nama + " sedang tidak tersedia");
        if (p.rekNomor == null && u.balance < v.harga) return rejected("Saldo tidak mencukupi");
        Trx t = addTrx(u, v, phone, needsIdPlgn ? idPlgn : "", p, System.currentTimeMillis());
        return obj("status", true, "success", true, "message", "Transaksi berhasil dibuat",
                "results", obj("id", String.valueOf(t.id)));
    }

    private JSONObject cancel(User u, Map<String, String> f) {
        Trx t = findTrx(u, f.get("id"));
        if (t == null) return result(false, "Transaksi tidak ditemukan");
        if (!cancellable(t)) return result(false, "Transaksi tidak dapat dibatalkan");
        t.status = "CL";
        if (t.payStatus.equals("Lunas")) {
            credit(u, t.harga, 0, "Refund pembatalan transaksi #" + t.id, System.currentTimeMillis());
            t.payStatus = "Refund";
            return result(true, "Transaksi dibatalkan, saldo " + rupiah(t.harga) + " dikembalikan");
        }
        t.payStatus = "Dibatalkan";
        return result(true, "Transaksi dibatalkan");
    }

    private static boolean cancellable(Trx t) {
        return t.status.equals("WP") || t.status.equals("IP");
    }

    private static boolean matches(Trx t, String q) {
        return q.isEmpty() || t.phone.toLowerCase(Locale.ROOT).contains(q) || String.valueOf(t.id).contains(q)
                || t.voucher.provider.nama.toLowerCase(Locale.ROOT).contains(q)
                || t.voucher.nominal.toLowerCase(Locale.ROOT).contains(q)
                || t.voucher.provider.product.nama.toLowerCase(Locale.ROOT).contains(q)
                || t.idPlgn.contains(q);
    }

    private JSONObject trxRow(Trx t) {
        return obj("id", String.valueOf(t.id), "voucher", obj("id", t.voucher.id, "nominal", t.voucher.nominal),
                "provider", obj("id", t.voucher.provider.id, "nama", t.voucher.provider.nama),
                "produk", obj("id", t.voucher.provider.product.id, "nama", t.voucher.provider.product.nama),
                "id_plgn", t.idPlgn, "phone", t.phone, "harga", rupiah(t.harga), "tanggal", date(t.time),
                "status", obj("code", t.status, "pembayaran", t.payStatus));
    }

    private JSONObject trxDetail(Trx t) {
        boolean bank = t.payment.rekNomor != null;
        JSONObject pay = obj("id", t.payment.id, "nama", t.payment.nama,
                "expired", bank && t.payStatus.equals("Pending") && System.currentTimeMillis() > t.expiresAt,
                "tanggal", t.paidAt == 0 ? "" : date(t.paidAt), "expired_date", bank ? date(t.expiresAt) : "");
        if (bank) put(pay, "rekening", obj("nomor", t.payment.rekNomor, "atas_nama", t.payment.rekNama));
        JSONObject r = trxRow(t);
        put(r, "id", t.id);
        put(r, "produk", obj("id", t.voucher.provider.product.id, "nama", t.voucher.provider.product.nama,
                "labels", labels(t.voucher.provider.product)));
        put(r, "batalkan", cancellable(t));
        put(r, "sn", t.sn);
        put(r, "pembayaran", pay);
        if (t.testimonial != null) put(r, "testimonial", t.testimonial);
        return r;
    }

    private Trx findTrx(User u, String id) {
        for (Trx t : trxs) if (String.valueOf(t.id).equals(id) && t.username.equals(u.username)) return t;
        return null;
    }

    private static Payment payment(List<Payment> list, String id) {
        for (Payment p : list) if (p.id.equals(id)) return p;
        return null;
    }

    private static JSONObject labels(Product p) {
        JSONObject l = obj("provider", p.labels[0], "voucher", p.labels[1]);
        return p.labels.length > 2 ? put(l, "id_plgn", p.labels[2]) : l;
    }

    /** PAGING: newest first, PAGE_SIZE rows, echoes page and pages. */
    private <T> JSONObject page(Map<String, String> f, List<T> all, Predicate<T> keep,
                                Function<T, JSONObject> row) {
        List<T> rows = new ArrayList<>();
        for (int i = all.size() - 1; i >= 0; i--) if (keep.test(all.get(i))) rows.add(all.get(i));
        int page = Math.max(1, intParam(f, "page", 1));
        int pages = Math.max(1, (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        JSONArray a = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(rows.size(), page * PAGE_SIZE); i++) a.put(row.apply(rows.get(i)));
        return obj("success", true, "page", page, "pages", pages, "results", a);
    }

    private static int intParam(Map<String, String> f, String name, int fallback) {
        try {
            return Integer.parseInt(f.getOrDefault(name, "").trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private String img(String name) {
        return baseUrl() + "/img/" + name + ".png";
    }

    // ---- JSON helpers ----
    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    static JSONObject put(JSONObject o, String k, Object v) {
        try {
            return o.put(k, v);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject ok(Object results) {
        return obj("success", true, "results", results);
    }

    /** A refused call. "status" is included because order and deposit read it before "success". */
    static JSONObject fail(String message) {
        return obj("status", false, "success", false, "message", message);
    }

    /** A business rejection of order/deposit: the app shows the message. */
    static JSONObject rejected(String message) {
        return obj("status", false, "success", true, "message", message);
    }

    static JSONObject result(boolean success, String message) {
        return obj("success", success, "message", message);
    }

    /** "Rp 1.234.567" */
    static String rupiah(long n) {
        return "Rp " + rupiahDigits(n);
    }

    static String rupiahDigits(long n) {
        return String.format(Locale.ROOT, "%,d", n).replace(',', '.');
    }

    /** "dd/MM/yyyy HH:mm": NotificationActivity splits on the space and compares the date with today. */
    static String date(long millis) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date(millis));
    }

    // ---- placeholder images ----
    /** A 48x48 PNG of one colour derived from the name, so every image differs. */
    static byte[] png(String name) {
        int w = 48, h = 48, rgb = (name.hashCode() * 0x9E3779B1) >>> 8;
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < h; y++) {
                    z.write(0);
                    for (int x = 0; x < w; x++) { z.write(rgb >> 16); z.write(rgb >> 8); z.write(rgb); }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[]{(byte) (data.length >>> 24), (byte) (data.length >>> 16), (byte) (data.length >>> 8), (byte) data.length});
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }
}
