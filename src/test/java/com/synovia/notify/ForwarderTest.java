/*
 * Drives Forwarder's send and flush directly against a local PosStandIn server and judges each
 * outcome by just two results: the message of the newest log entry and the count of items still
 * pending. Linking writes the server's URL straight into Forwarder's preferences, with the key
 * optionally swapped, so no screen is involved. Time is moved with ShadowSystemClock to age a
 * queued item. Every test's server is stopped afterwards so its port is released.
 */
package com.synovia.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.time.Duration;

import org.json.JSONArray;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import pos.PosStandIn;

@RunWith(RobolectricTestRunner.class)
// Instrumented so that the app's clock is the one the tests advance.
@Config(instrumentedPackages = "com.synovia.notify")
public class ForwarderTest {

    private final Context c = RuntimeEnvironment.getApplication();
    private PosStandIn pos;

    @After
    public void stop() { if (pos != null) pos.stop(); }

    private void link(boolean screenOpen, String key) throws Exception {
        // Port 0 lets the system pick a free port. The server always holds the 16-character key,
        // so link's key argument alone decides whether the app's token matches it.
        pos = new PosStandIn(0, "0123456789abcdef", screenOpen, null);
        Forwarder.prefs(c).edit().putString(Forwarder.KEY_URL, pos.url().replace("0123456789abcdef", key)).apply();
    }

    private String lastLog() {
        JSONArray log = Forwarder.readLog(c);
        // The newest entry is taken to be the last one in the array. On an empty log optJSONObject
        // gives null and this call throws.
        return log.optJSONObject(log.length() - 1).optString("m");
    }

    @Test
    public void answersOf200LandInTheLog() throws Exception {
        link(false, "0123456789abcdef");
        Forwarder.send(c, "com.phonepe.app", "Paid", "Rs. 1,500.50 received", false);
        // With its screen closed the server answers 200 with delivered 0, so the entry is OK yet
        // names the closed screen. The amount also loses its grouping comma: 1,500.50 is logged as
        // 1500.50.
        assertEquals("OK ₹1500.50 — POS screen not open — Paid Rs. 1,500.50 received", lastLog());
        Forwarder.send(c, "com.phonepe.app", "Hello", "KYC reminder", false);
        // Without a currency marker the server answers 200 with ignored, which still counts as a
        // delivered item and leaves nothing pending.
        assertEquals("OK (not a payment: no amount in the text) — Hello KYC reminder", lastLog());
        assertEquals(0, Forwarder.pendingCount(c));
    }

    @Test
    public void refusedItemIsDroppedNotRetried() throws Exception {
        link(true, "wrongkey-wrongkey");
        Forwarder.send(c, "com.phonepe.app", "Paid", "₹5 received", false);
        // A 401 for the wrong key is final: the item is logged as refused and nothing is left to
        // retry.
        assertEquals("REFUSED: wrong key — scan the POS QR again — Paid ₹5 received", lastLog());
        assertEquals(0, Forwarder.pendingCount(c));
    }

    @Test
    public void unreachableItemIsKeptAndTooOldOneIsDroppedUnsent() throws Exception {
        link(true, "0123456789abcdef");
        // Stopping the server first makes the send fail to connect, so the item is kept.
        pos.stop();
        Forwarder.send(c, "com.phonepe.app", "Paid", "₹5 received", false);
        assertEquals("Will retry (no connection) — Paid ₹5 received", lastLog());
        assertEquals(1, Forwarder.pendingCount(c));

        // The new server gets a fresh port and link saves its URL, so the flush could reach it.
        link(true, "0123456789abcdef");
        ShadowSystemClock.advanceBy(Duration.ofMinutes(16));
        Forwarder.flush(c);
        // After 16 minutes the kept item counts as too old. Flush drops it and logs it, and the
        // empty received list shows no request was made.
        assertEquals("Dropped (too old): Paid ₹5 received", lastLog());
        assertEquals(0, Forwarder.pendingCount(c));
        assertTrue(pos.received.isEmpty());
    }

    @Test
    public void queueKeepsAtMostFiftyItemsWhileNoPosIsLinked() throws Exception {
        // No URL is saved here, so each of the 51 sends is queued; the count stopping at 50 shows
        // the cap.
        for (int i = 0; i < 51; i++) Forwarder.send(c, "com.phonepe.app", "Paid", "₹" + i, false);
        assertEquals(50, Forwarder.pendingCount(c));
    }
}
