package com.solralia.games.stub;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A stand-in for the app's server, for runs and tests on 127.0.0.1: the endpoints ApiClient's callers use.
 * Users, wallets, bids, passbook rows, bank details and payment orders live in memory; markets,
 * app settings, rates, notifications and seed users come from a JSON data file read at start.
 * For check-payment-status it also stands in for the payment gateway: an order stays PENDING
 * (unpaid) until test code calls {@link #setOrderPaid(String)}. The admin/... endpoints stand in
 * for the operator's admin panel. Every answer is one JSON object.
 */
public final class StubServer {

    private static final ZoneId IST = ZoneId.of("Asia/Kolkata");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static final DateTimeFormatter CLOCK_12H = DateTimeFormatter.ofPattern("hh:mm a", Locale.US);

    private static final class User {
        int id;
        String name, mobile, email, password, token;
        double wallet;
        final List<JSONObject> passbook = new ArrayList<>();
        JSONObject bank;
    }

    private static final class Order {
        String id;
        User user;
        double amount;
        boolean paid;
    }

    private static final class Bid {
        User user;
        JSONObject json;
    }

    private interface Endpoint {
        JSONObject handle(String method, Map<String, String> p) throws Exception;
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final Map<String, Endpoint> endpoints = new HashMap<>();

    private final JSONObject appDetail;
    private final JSONObject rates;
    private final int bettingOffMinutes;
    private final List<JSONObject> markets = new ArrayList<>();
    private final List<JSONObject> notifications = new ArrayList<>();
    private final Map<String, User> usersByMobile = new LinkedHashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final List<Bid> bids = new ArrayList<>();
    private int nextUserId = 1;
    private int nextBidId = 1;
    private int nextOrderNo = 1;

    private StubServer(int port, File dataFile) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        appDetail = data.optJSONObject("app_detail") != null ? data.optJSONObject("app_detail") : new JSONObject();
        rates = data.optJSONObject("rates") != null ? data.optJSONObject("rates") : new JSONObject();
        bettingOffMinutes = data.optInt("betting_off_minutes", 0);
        JSONArray list = data.optJSONArray("markets");
        for (int i = 0; list != null && i < list.length(); i++) markets.add(list.getJSONObject(i));
        list = data.optJSONArray("notifications");
        for (int i = 0; list != null && i < list.length(); i++) notifications.add(list.getJSONObject(i));
        list = data.optJSONArray("users");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject u = list.getJSONObject(i);
            addUser(u.optString("name"), u.optString("mobile"), u.optString("email", ""),
                    u.optString("password"), u.optDouble("wallet", 0));
        }
        registerEndpoints();

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts a server on 127.0.0.1; port 0 picks any free port. */
    public static StubServer start(int port, File dataFile) {
        try {
            return new StubServer(port, dataFile);
        } catch (Exception e) {
            throw new IllegalStateException("Stub server could not start: " + e, e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base URL the app's requests go to, e.g. http://127.0.0.1:8080/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Args: [port] [dataFile], by default 8080 and stubs/data.json. */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "stubs/data.json");
        System.out.println(start(port, data).baseUrl());
    }

    /**
     * The payment gateway's confirmation, for test code only: marks the order paid and credits
     * its amount to the owner's wallet once, with a "Deposit" passbook row.
     */
    public synchronized void setOrderPaid(String orderId) {
        Order o = orders.get(orderId);
        if (o == null) throw new IllegalArgumentException("Unknown order " + orderId);
        if (o.paid) return;
        o.paid = true;
        move(o.user, o.amount, true, "Deposit");
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
            params.putAll(parseForm(readBody(ex.getRequestBody())));
            Endpoint e = endpoints.get(path);
            if (e == null) {
                status = 404;
                answer = fail("Not found");
            } else {
                synchronized (this) {
                    answer = e.handle(ex.getRequestMethod(), params);
                }
            }
        } catch (Exception e) {
            status = 500;
            answer = fail("Server error: " + e);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) != -1; ) buf.write(chunk, 0, n);
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (form == null || form.isEmpty()) return map;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return map;
    }

    /** Builds a JSON object from key, value pairs; null values are left out. */
    private static JSONObject obj(Object... kv) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) o.put((String) kv[i], kv[i + 1]);
            return o;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject ok(String message, Object data) {
        return obj("success", true, "message", message, "data", data);
    }

    private static JSONObject fail(String message) {
        return obj("success", false, "message", message);
    }

    private static String now() {
        return ZonedDateTime.now(IST).format(STAMP);
    }

    private static String str(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v.trim();
    }

    private static Double number(String s) {
        try {
            double d = Double.parseDouble(s);
            return Double.isNaN(d) || Double.isInfinite(d) ? null : d;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static double round2(double d) {
        return Math.round(d * 100) / 100.0;
    }

    private static String money(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.format(Locale.US, "%.2f", d);
    }

    // ---------------------------------------------------------------- state helpers

    private User addUser(String name, String mobile, String email, String password, double wallet) {
        User u = new User();
        u.id = nextUserId++;
        u.name = name;
        u.mobile = mobile;
        u.email = email;
        u.password = password;
        u.token = UUID.randomUUID().toString();
        u.wallet = wallet;
        u.bank = obj("account_holder_name", "", "bank_name", "", "account_no", "", "ifsc_code", "",
                "upi_id", "", "paytm_number", "");
        usersByMobile.put(mobile, u);
        return u;
    }

    private User userOf(Map<String, String> p) {
        String token = str(p, "api_token").isEmpty() ? str(p, "token") : str(p, "api_token");
        if (token.isEmpty()) return null;
        for (User u : usersByMobile.values()) if (u.token.equals(token)) return u;
        return null;
    }

    private static JSONObject userData(User u) {
        return obj("user_id", u.id, "name", u.name, "mobile", u.mobile, "email", u.email,
                "token", u.token, "wallet", u.wallet);
    }

    /** Moves money in or out of a wallet and records the passbook row. */
    private static void move(User u, double amount, boolean credit, String remark) {
        double before = u.wallet;
        u.wallet = round2(credit ? before + amount : before - amount);
        u.passbook.add(obj("created_at", now(), "remark", remark, "type", credit ? "credit" : "debit",
                "amount", amount, "before_wallet", before, "after_wallet", u.wallet));
    }

    private JSONObject market(String id) {
        for (JSONObject m : markets) if (m.optString("id").equals(id)) return m;
        return null;
    }

    private JSONObject settings() {
        JSONObject s = appDetail.optJSONObject("appdetail");
        return s != null ? s : new JSONObject();
    }

    private static JSONObject copy(JSONObject o) throws Exception {
        return new JSONObject(o.toString());
    }

    // ---------------------------------------------------------------- endpoints

    private interface UserEndpoint {
        JSONObject handle(String method, Map<String, String> p, User u) throws Exception;
    }

    private void withUser(String path, UserEndpoint e) {
        endpoints.put(path, (method, p) -> {
            User u = userOf(p);
            return u == null ? fail("Invalid token") : e.handle(method, p, u);
        });
    }

    private void registerEndpoints() {
        endpoints.put("register", (m, p) -> register(p));
        endpoints.put("login", (m, p) -> login(p));
        endpoints.put("app-detail", (m, p) -> obj("success", true, "data", copy(appDetail)));
        endpoints.put("stores", (m, p) -> stores());
        endpoints.put("notifications", (m, p) -> obj("success", true, "data", notificationList()));
        withUser("wallet", (m, p, u) -> obj("success", true, "wallet", u.wallet, "data", obj("wallet", u.wallet)));
        withUser("edit_profile", (m, p, u) -> editProfile(p, u));
        withUser("bank-details", (m, p, u) -> bankDetails(m, p, u));
        withUser("withdraw", (m, p, u) -> withdraw(p, u));
        withUser("create-payment-order", (m, p, u) -> createPaymentOrder(p, u));
        withUser("check-payment-status", (m, p, u) -> checkPaymentStatus(p, u));
        withUser("place-bid", (m, p, u) -> placeBid(p, u));
        withUser("bids", (m, p, u) -> userBids(u));
        withUser("passbook", (m, p, u) -> {
            List<JSONObject> rows = new ArrayList<>(u.passbook);
            Collections.reverse(rows);
            return obj("success", true, "data", new JSONArray(rows));
        });
        endpoints.put("admin/result", (m, p) -> declareResult(p));
        endpoints.put("admin/notification", (m, p) -> addNotification(p));
    }

    private JSONObject register(Map<String, String> p) {
        String name = str(p, "name"), mobile = str(p, "mobile"), password = str(p, "password");
        if (name.isEmpty() || mobile.isEmpty() || password.isEmpty()) {
            return fail("Name, mobile number and password are required");
        }
        if (usersByMobile.containsKey(mobile)) return fail("Mobile number already registered");
        if (!password.equals(str(p, "c_password"))) return fail("Password and confirm password do not match");
        User u = addUser(name, mobile, str(p, "email"), password, 0);
        return ok("Registration successful", userData(u));
    }

    private JSONObject login(Map<String, String> p) {
        User u = usersByMobile.get(str(p, "mobile"));
        if (u == null || !u.password.equals(str(p, "password"))) {
            return fail("Invalid mobile number or password");
        }
        return ok("Login successful", userData(u));
    }

    private JSONObject stores() throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject m : markets) list.put(copy(m));
        return obj("success", true, "data", obj("betting_off_minutes", bettingOffMinutes, "list", list));
    }

    private JSONArray notificationList() throws Exception {
        List<JSONObject> list = new ArrayList<>(notifications);
        Collections.sort(list, (a, b) -> {
            int byTime = b.optString("created_at").compareTo(a.optString("created_at"));
            return byTime != 0 ? byTime : Long.compare(b.optLong("id", 0), a.optLong("id", 0));
        });
        JSONArray out = new JSONArray();
        for (JSONObject n : list) out.put(copy(n));
        return out;
    }

    private JSONObject editProfile(Map<String, String> p, User u) {
        String newPassword = str(p, "new_password");
        if (!newPassword.isEmpty() && !u.password.equals(str(p, "old_password"))) {
            return fail("Old password is incorrect");
        }
        if (!str(p, "name").isEmpty()) u.name = str(p, "name");
        if (p.containsKey("email")) u.email = str(p, "email");
        if (!newPassword.isEmpty()) u.password = newPassword;
        return ok(newPassword.isEmpty() ? "Profile updated" : "Password updated", userData(u));
    }

    private JSONObject bankDetails(String method, Map<String, String> p, User u) throws Exception {
        if ("POST".equalsIgnoreCase(method)) {
            for (Iterator<String> keys = u.bank.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (p.containsKey(key)) u.bank.put(key, str(p, key));
            }
            return ok("Bank details saved", copy(u.bank));
        }
        return obj("success", true, "data", copy(u.bank));
    }

    private JSONObject withdraw(Map<String, String> p, User u) {
        JSONObject s = settings();
        Double amount = number(str(p, "amount"));
        if (amount == null || amount <= 0) return fail("Enter a valid amount");
        double min = s.optDouble("minimum_withdraw", 0);
        if (amount < min) return fail("Minimum withdraw amount is " + money(min));
        if (amount > u.wallet) return fail("Insufficient wallet balance");
        LocalTime start = LocalTime.parse(s.optString("withdraw_time_start", "00:00:00"));
        LocalTime end = LocalTime.parse(s.optString("withdraw_time_end", "23:59:59"));
        LocalTime t = ZonedDateTime.now(IST).toLocalTime().withNano(0);
        boolean inside = start.isAfter(end)
                ? !t.isBefore(start) || !t.isAfter(end)
                : !t.isBefore(start) && !t.isAfter(end);
        if (!inside) {
            return obj("success", false, "code", "WITHDRAW_TIME_CLOSED", "message",
                    "Withdraw time is between " + start.format(CLOCK_12H) + " to " + end.format(CLOCK_12H));
        }
        move(u, amount, false, "Withdraw request");
        return ok("Withdraw request submitted", obj("wallet", u.wallet));
    }

    private JSONObject createPaymentOrder(Map<String, String> p, User u) throws Exception {
        Double amount = number(str(p, "amount"));
        if (amount == null || amount <= 0) return fail("Enter a valid amount");
        double min = settings().optDouble("min_despoite", 0);
        if (amount < min) return fail("Minimum deposit amount is " + money(min));
        Order o = new Order();
        o.id = String.format(Locale.US, "ORD%s%03d", ZonedDateTime.now(IST).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")), nextOrderNo++);
        o.user = u;
        o.amount = amount;
        orders.put(o.id, o);
        String query = "pa=" + enc(settings().optString("upi_id")) + "&pn=" + enc("Merchant")
                + "&am=" + String.format(Locale.US, "%.2f", amount) + "&tr=" + enc(o.id) + "&cu=INR";
        String bhim = "upi://pay?" + query;
        return obj("success", true, "message", "Order created", "order_id", o.id, "amount", amount,
                "bhim_link", bhim, "paytm_link", "paytmmp://pay?" + query,
                "payment_url", baseUrl() + "pay/" + o.id, "qr_image", qrPngBase64(bhim));
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("%40", "@");
    }

    private static String qrPngBase64(String text) throws Exception {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, 2);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix bits = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300, hints);
        BufferedImage img = new BufferedImage(bits.getWidth(), bits.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < bits.getHeight(); y++) {
            for (int x = 0; x < bits.getWidth(); x++) img.setRGB(x, y, bits.get(x, y) ? 0x000000 : 0xFFFFFF);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    private JSONObject checkPaymentStatus(Map<String, String> p, User u) {
        Order o = orders.get(str(p, "order_id"));
        if (o == null || o.user != u) return fail("Order not found");
        return obj("success", true, "order_id", o.id, "status", o.paid ? "SUCCESS" : "PENDING", "amount", o.amount,
                "message", o.paid ? "Payment received" : "Payment pending");
    }

    private JSONObject placeBid(Map<String, String> p, User u) throws Exception {
        JSONObject market = market(str(p, "market_id"));
        if (market == null) return fail("Market not found");
        JSONArray items;
        try {
            items = new JSONArray(str(p, "bids"));
        } catch (Exception e) {
            return fail("Invalid bids");
        }
        if (items.length() == 0) return fail("Add at least one bid");
        List<String> digits = new ArrayList<>();
        List<Integer> points = new ArrayList<>();
        long total = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject b = items.optJSONObject(i);
            String d = b == null ? "" : b.optString("digits").trim();
            Double pts = b == null ? null : number(b.optString("points").trim());
            if (d.isEmpty()) return fail("Every bid needs digits");
            if (pts == null || pts <= 0 || pts != Math.rint(pts) || pts > Integer.MAX_VALUE) {
                return fail("Points must be a positive whole number");
            }
            digits.add(d);
            points.add(pts.intValue());
            total += pts.intValue();
        }
        if (total > u.wallet) return fail("Insufficient wallet balance");
        String name = market.optString("name");
        String created = now();
        for (int i = 0; i < digits.size(); i++) {
            Bid bid = new Bid();
            bid.user = u;
            bid.json = obj("id", nextBidId++, "market_id", market.opt("id"), "market_name", name,
                    "session", str(p, "session"), "game_mode_id", str(p, "game_mode_id"),
                    "game_type", str(p, "game_type"), "digits", digits.get(i), "points", points.get(i),
                    "status", "PENDING", "created_at", created);
            bids.add(bid);
        }
        move(u, total, false, "Bid (" + name + ": " + String.join(",", digits) + ")");
        return ok("Bid placed successfully", obj("wallet", u.wallet));
    }

    private JSONObject userBids(User u) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = bids.size() - 1; i >= 0; i--) if (bids.get(i).user == u) out.put(copy(bids.get(i).json));
        return obj("success", true, "data", out);
    }

    // ---------------------------------------------------------------- operator side

    private JSONObject declareResult(Map<String, String> p) throws Exception {
        JSONObject market = market(str(p, "market_id"));
        if (market == null) return fail("Market not found");
        String result = str(p, "result");
        if (!result.matches("\\d{3}-\\d|\\d{3}-\\d{2}-\\d{3}")) return fail("Result must look like 123-6 or 123-68-990");
        market.put("result", result);
        String[] r = result.split("-");
        String openPanna = r[0], openAnk = r[1].substring(0, 1);
        boolean full = r.length == 3;
        String closeAnk = full ? r[1].substring(1) : null, closePanna = full ? r[2] : null;
        String name = market.optString("name");
        int won = 0, lost = 0;
        for (Bid bid : bids) {
            JSONObject b = bid.json;
            if (!"PENDING".equals(b.optString("status")) || !b.optString("market_id").equals(market.optString("id"))) continue;
            String session = b.optString("session").toUpperCase(Locale.US), d = b.optString("digits");
            boolean win;
            if ("OPEN".equals(session)) {
                win = d.equals(openAnk) || d.equals(openPanna);
            } else if (!full) {
                continue; // close and jodi bids wait for the full result
            } else if ("CLOSE".equals(session)) {
                win = d.equals(closeAnk) || d.equals(closePanna);
            } else {
                win = d.equals(r[1]) || d.equals(openAnk + "-" + closePanna)
                        || d.equals(openPanna + "-" + closeAnk) || d.equals(openPanna + "-" + closePanna);
            }
            b.put("status", win ? "WIN" : "LOST");
            if (win) {
                won++;
                move(bid.user, b.optInt("points") * rates.optDouble(b.optString("game_mode_id"), 0), true,
                        "Winning (" + name + ")");
            } else {
                lost++;
            }
        }
        return ok("Result declared", obj("market_id", market.opt("id"), "result", result, "won", won, "lost", lost));
    }

    private JSONObject addNotification(Map<String, String> p) {
        String title = str(p, "title"), message = str(p, "message");
        if (title.isEmpty() || message.isEmpty()) return fail("Title and message are required");
        long id = 0;
        for (JSONObject n : notifications) id = Math.max(id, n.optLong("id", 0));
        JSONObject n = obj("id", String.valueOf(id + 1), "title", title, "message", message, "created_at", now());
        notifications.add(n);
        return ok("Notification added", n);
    }
}
