/*
 * Feeds NotificationService notifications built by AppStart.notification and checks which of them
 * reach a local PosStandIn server. The service is created, then connected by calling
 * onListenerConnected directly, as the system would after binding it. AppStart.settle after each
 * call waits for the background send and its main-thread callbacks. ShadowSystemClock moves time
 * to check how long a repeated notification is held back.
 */
package com.synovia.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import phone.AppStart;
import pos.PosStandIn;

@RunWith(RobolectricTestRunner.class)
// Instrumented so that the app's clock is the one the tests advance.
@Config(instrumentedPackages = "com.synovia.notify")
public class NotificationServiceTest {

    private PosStandIn pos;
    private NotificationService service;

    @Before
    public void start() throws Exception {
        pos = new PosStandIn(0, "0123456789abcdef", true, null);
        service = Robolectric.buildService(NotificationService.class).create().get();
    }

    @After
    public void stop() { pos.stop(); }

    @Test
    public void connectingLogsAccessAndSendsWhatIsPending() throws Exception {
        // Sent before any URL is saved, so it can only be queued.
        Forwarder.send(service, "com.phonepe.app", "Paid", "₹7 received", false);
        Forwarder.prefs(service).edit().putString(Forwarder.KEY_URL, pos.url()).apply();
        // Connecting is expected both to log that access is on and to send what is queued,
        // emptying the queue.
        service.onListenerConnected();
        AppStart.settle();
        assertEquals("Notification access is on — listening for UPI payments",
                Forwarder.readLog(service).getJSONObject(0).getString("m"));
        assertEquals(1, pos.received.size());
        assertEquals(0, Forwarder.pendingCount(service));
    }

    @Test
    public void onlyIncomingUpiPaymentsAreForwardedOnceWithinTwoMinutes() throws Exception {
        Forwarder.prefs(service).edit().putString(Forwarder.KEY_URL, pos.url()).apply();
        // Five notifications that must not be forwarded: another package, a group summary, an
        // outgoing payment, a debit, and a text with no amount.
        post("com.whatsapp", "Ravi", "₹500 received", null, false);
        post("com.phonepe.app", "2 payments", "₹500 received", null, true);
        post("com.phonepe.app", "Paid", "You paid ₹50 to Kumar", null, false);
        post("net.one97.paytm", "Bank", "Rs 90 debited from a/c", null, false);
        post("net.one97.paytm", "Offer", "Cashback waiting for you", null, false);
        assertTrue(pos.received.isEmpty());

        // The short text is cut off. The item the POS receives holds the full big text instead, as
        // the text assertion below checks.
        post("com.phonepe.app", "Payment", "₹500 recei…", "₹500 received from Ravi", false);
        // An identical notification right after the first is not forwarded again.
        post("com.phonepe.app", "Payment", "₹500 recei…", "₹500 received from Ravi", false);
        assertEquals(1, pos.received.size());
        JSONObject item = pos.received.get(0);
        assertEquals("com.phonepe.app", item.getString("app"));
        assertEquals("Payment", item.getString("title"));
        assertEquals("₹500 received from Ravi", item.getString("text"));
        assertTrue(Forwarder.readLog(service).getJSONObject(0).getString("m").startsWith("OK ₹500 — POS announced"));

        // Two minutes later the same notification counts as new and is forwarded a second time.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        post("com.phonepe.app", "Payment", "₹500 recei…", "₹500 received from Ravi", false);
        assertEquals(2, pos.received.size());
    }

    private void post(String pkg, String title, String text, String big, boolean summary) throws Exception {
        // Settling after each post makes any forward complete before the next notification
        // arrives, so duplicate detection sees them in order.
        service.onNotificationPosted(AppStart.notification(service, pkg, title, text, big, summary));
        AppStart.settle();
    }
}
