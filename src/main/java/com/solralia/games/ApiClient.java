package com.solralia.games;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Calls the app's server. Each request runs on a background thread and its callback is posted to
 * the main looper, since every caller touches views from it. The base URL is the system property
 * "api.base.url", by default the app's own server.
 */
public class ApiClient {

    public interface Callback {
        void onSuccess(JSONObject response);

        void onError(String message);
    }

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static void get(String endpoint, Map<String, String> params, Callback cb) {
        String query = encode(params);
        request("GET", endpoint + (query.isEmpty() ? "" : "?" + query), null, cb);
    }

    public static void post(String endpoint, Map<String, String> params, Callback cb) {
        request("POST", endpoint, encode(params), cb);
    }

    /** Null params or null values are left out. */
    private static String encode(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params == null) return "";
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getValue() == null) continue;
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    private static void request(String method, String path, String body, Callback cb) {
        String base = System.getProperty("api.base.url", "https://matka-app.example/api/");
        EXECUTOR.execute(() -> {
            JSONObject json = null;
            String error;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(base + path).openConnection();
                conn.setRequestMethod(method);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(20000);
                conn.setRequestProperty("Accept", "application/json");
                if (body != null) {
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = conn.getResponseCode();
                if (code < 200 || code >= 300) {
                    error = "HTTP " + code;
                } else {
                    try (InputStream in = conn.getInputStream()) {
                        json = new JSONObject(readAll(in));
                    }
                    error = null;
                }
            } catch (org.json.JSONException e) {
                error = "Invalid server response";
            } catch (Exception e) {
                error = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            } finally {
                if (conn != null) conn.disconnect();
            }
            final JSONObject result = json;
            final String message = error;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (result != null) cb.onSuccess(result);
                else cb.onError(message);
            });
        });
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) buf.write(chunk, 0, n);
        return buf.toString(StandardCharsets.UTF_8.name());
    }
}
