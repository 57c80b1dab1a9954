/*
 * Keeps a JSON queue of notification items and a rolling status log in one private
 * SharedPreferences file, and posts queued items to the stored endpoint. send appends an item
 * under LOCK and then calls flush. flush posts each fresh item through post and writes back only
 * items whose result was transient. post reduces the HTTP outcome to a short string, and its
 * prefix (OK, REFUSED or anything else) decides whether the item is dropped or kept. cleanPosUrl
 * rebuilds typed or scanned input into a fixed endpoint form, or returns null when it does not
 * fit.
 */
package com.synovia.notify;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends each captured notification to the POS through a store-and-forward queue:
 * an item stays queued until the POS accepts or refuses it, and is dropped once
 * it is older than {@link #MAX_AGE_MS}.
 */
public final class Forwarder {

    static final String PREFS = "zepos_notify";
    static final String KEY_URL = "pos_url";
    private static final String KEY_QUEUE = "queue";
    private static final String KEY_LOG = "log";

    // Queued items older than this are dropped instead of sent.
    private static final long MAX_AGE_MS = 15 * 60 * 1000L;
    /**
     * When the log or queue grows past these caps, entries are removed from the front, so the
     * newest ones survive.
     */
    private static final int MAX_LOG = 20;
    private static final int MAX_QUEUE = 50;

    /**
     * Guards the read-modify-write of the queue string; without it two concurrent callers could
     * read the same array and one write would lose the other's item.
     */
    private static final Object LOCK = new Object();

    private Forwarder() {}

    static SharedPreferences prefs(Context c) {
        // Going through the application context means any Context reaches the same preferences
        // file.
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static String posUrl(Context c) {
        // Returns an empty string when nothing is stored, which flush treats as not configured.
        return prefs(c).getString(KEY_URL, "");
    }

    /** Sanitises whatever was scanned/typed into the one fixed ZEPOS notify endpoint. */
    static String cleanPosUrl(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        try {
            Uri u = Uri.parse(s);
            String token = u.getQueryParameter("token");
            if (!("http".equals(u.getScheme()) || "https".equals(u.getScheme()))) return null;
            if (u.getHost() == null || u.getPath() == null) return null;
            if (!u.getPath().endsWith("/api/soundbox/notify")) return null; // not a ZEPOS notify URL
            // Tokens shorter than 16 characters are rejected.
            if (token == null || token.length() < 16) return null;            // looks like a real key
            int port = u.getPort();
            return u.getScheme() + "://" + u.getHost() + (port > 0 ? ":" + port : "")
                    + "/api/soundbox/notify?token=" + Uri.encode(token);
        } catch (Exception e) {
            return null;
        }
    }

    /** Queue a payment (or test ping) and attempt immediate delivery (serialised). */
    static void send(Context c, String app, String title, String text, boolean isTest) {
        // Any failure while building or storing the item is swallowed; flush still runs, so
        // earlier queued items still get a delivery attempt.
        try {
            JSONObject item = new JSONObject();
            item.put("app", app == null ? "" : app);
            item.put("title", title == null ? "" : title);
            item.put("text", text == null ? "" : text);
            item.put("test", isTest);
            // This timestamp is what flush compares against MAX_AGE_MS.
            item.put("at", System.currentTimeMillis());
            synchronized (LOCK) {
                JSONArray q = new JSONArray(prefs(c).getString(KEY_QUEUE, "[]"));
                // With 51 items after the append, index 0 (the oldest) is removed.
                q.put(item);
                while (q.length() > MAX_QUEUE) q.remove(0);
                prefs(c).edit().putString(KEY_QUEUE, q.toString()).apply();
            }
        } catch (Exception ignored) {}
        // Network calls happen on the caller's thread.
        flush(c);
    }

    /** Drain the queue; keep anything not yet confirmed, drop anything too old. */
    static void flush(Context c) {
        final String endpoint = posUrl(c);
        if (endpoint.isEmpty()) return; // no POS URL set yet → leave the queue as it is
        // The whole drain, network calls included, holds LOCK, so a concurrent send waits. Each
        // item can take up to 6 s to connect plus 8 s to read.
        synchronized (LOCK) {
            try {
                JSONArray q = new JSONArray(prefs(c).getString(KEY_QUEUE, "[]"));
                JSONArray keep = new JSONArray();
                long now = System.currentTimeMillis();
                for (int i = 0; i < q.length(); i++) {
                    JSONObject item = q.getJSONObject(i);
                    // An item without "at" defaults to now and counts as fresh. One queued 15
                    // minutes and 1 ms ago is dropped.
                    if (now - item.optLong("at", now) > MAX_AGE_MS) {
                        log(c, "Dropped (too old): " + shortText(item), false);
                        continue; // stale → never retry, never announce
                    }
                    // Items are posted one by one in queue order.
                    String result = post(endpoint, item);
                    if (result.startsWith("OK")) {
                        log(c, result + " — " + shortText(item), true);
                    } else if (result.startsWith("REFUSED")) {
                        // Permanent (wrong key / not on shop Wi-Fi): drop, don't block the queue.
                        log(c, result + " — " + shortText(item), false);
                    } else {
                        keep.put(item); // transient (offline/timeout) → retry next flush
                        log(c, "Will retry (" + result + ") — " + shortText(item), false);
                    }
                }
                // The stored queue becomes only the kept items. An exception mid-loop skips this
                // write, leaving the queue as it was before the flush.
                prefs(c).edit().putString(KEY_QUEUE, keep.toString()).apply();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Returns 0 if the stored queue cannot be parsed.
     */
    static int pendingCount(Context c) {
        try { return new JSONArray(prefs(c).getString(KEY_QUEUE, "[]")).length(); }
        catch (Exception e) { return 0; }
    }

    private static String post(String endpoint, JSONObject item) {
        HttpURLConnection conn = null;
        try {
            JSONObject body = new JSONObject();
            body.put("title", item.optString("title"));
            body.put("text", item.optString("text"));
            body.put("app", item.optString("app"));
            // The test flag is only sent when true.
            if (item.optBoolean("test")) body.put("test", true);
            conn = (HttpURLConnection) new URL(endpoint).openConnection();
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(8000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = conn.getOutputStream()) { os.write(b); }
            int status = conn.getResponseCode();
            // Statuses of 400 and above carry their body on the error stream, which can be null.
            InputStream is = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            String resp = "";
            if (is != null) {
                try (InputStream in = is) { resp = new String(readAll(in), StandardCharsets.UTF_8); }
            }
            // An empty 200 body parses as {} and yields plain OK. A non-JSON body throws, which
            // turns into "no connection" and keeps the item for retry.
            if (status == 200) {
                JSONObject j = new JSONObject(resp.isEmpty() ? "{}" : resp);
                if (j.has("amount")) {
                    return "OK ₹" + j.optString("amount")
                            + (j.optInt("delivered", 0) > 0 ? " — POS announced" : " — POS screen not open");
                }
                if (j.has("ignored")) return "OK (not a payment: " + j.optString("ignored") + ")";
                return "OK"; // accepted, but neither a payment nor ignored
            } else if (status == 401) {
                return "REFUSED: wrong key — scan the POS QR again";
            } else if (status == 403) {
                return "REFUSED: not on the shop Wi-Fi";
            }
            // Other statuses, e.g. 500 giving "HTTP 500", match neither OK nor REFUSED, so flush
            // keeps the item.
            return "HTTP " + status;
        } catch (Exception e) {
            return "no connection";
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Reads 4 KB chunks until read returns 0 or -1.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String shortText(JSONObject item) {
        String s = (item.optString("title") + " " + item.optString("text")).trim();
        // Joined title and text longer than 80 characters are cut to 80 plus an ellipsis.
        return s.length() > 80 ? s.substring(0, 80) + "…" : s;
    }

    static void log(Context c, String message, boolean success) {
        try {
            JSONArray arr = new JSONArray(prefs(c).getString(KEY_LOG, "[]"));
            // Time is stored as display text in the device locale, not as a sortable value.
            String time = new SimpleDateFormat("dd MMM HH:mm:ss", Locale.getDefault()).format(new Date());
            JSONObject o = new JSONObject();
            o.put("t", time);
            o.put("m", message);
            o.put("ok", success);
            arr.put(o);
            while (arr.length() > MAX_LOG) arr.remove(0);
            prefs(c).edit().putString(KEY_LOG, arr.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Returns an empty array if the stored log cannot be parsed.
     */
    static JSONArray readLog(Context c) {
        try {
            return new JSONArray(prefs(c).getString(KEY_LOG, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }
}
