/*
 * Watches every posted notification and keeps only those from a fixed list of UPI app packages.
 * From each one it takes the title and the longer of the normal and expanded text, and forwards it
 * only if it shows a currency amount without outgoing-payment wording. Repeats within two minutes
 * are dropped using a map guarded by its own lock, because callbacks can overlap. Each accepted
 * payment is handed to Forwarder.send on a new thread, and on connect any pending messages are
 * flushed.
 */
package com.synovia.notify;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Reads notifications from UPI apps and forwards those that look like incoming payments.
 */
public class NotificationService extends NotificationListenerService {

    // Packages of the UPI apps whose notifications are forwarded.
    private static final String[] UPI_APPS = {
            "com.phonepe.app", "com.phonepe.app.business",
            "com.google.android.apps.nbu.paisa.user", "com.google.android.apps.nbu.paisa.merchant",
            "net.one97.paytm", "com.paytm.business",
            "in.org.npci.upiapp",
            "com.bharatpe.app", "com.bharatpe.merchant",
    };

    /**
     * Needs a currency marker followed, after optional spaces, by a digit, as in "₹250", "Rs. 250"
     * or "INR 250". The word boundary keeps "hours 5" from matching.
     */
    private static final Pattern MONEY = Pattern.compile(
            "(₹|\\brs\\.?|\\binr)\\s*[0-9]", Pattern.CASE_INSENSITIVE);
    /**
     * Wording such as "You paid", "You've sent" or "debited" vetoes a message even when an amount
     * is present.
     */
    private static final Pattern OBVIOUS_DEBIT = Pattern.compile(
            "\\byou(?:'ve| have)?\\s+(?:sent|paid|transferred)\\b|\\bdebited\\b",
            Pattern.CASE_INSENSITIVE);

    static boolean isUpiApp(String pkg) {
        if (pkg == null) return false;
        for (String a : UPI_APPS) if (a.equals(pkg)) return true;
        return false;
    }

    /**
     * For example, "Received ₹100" passes, "You paid ₹100" is rejected, and "Payment of 100" fails
     * because it has no currency marker.
     */
    static boolean looksLikeMoneyReceived(String text) {
        return MONEY.matcher(text).find() && !OBVIOUS_DEBIT.matcher(text).find();
    }

    @Override
    public void onListenerConnected() {
        Forwarder.log(this, "Notification access is on — listening for UPI payments", true);
        // Deliver anything still pending
        new Thread(() -> Forwarder.flush(this)).start();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (sbn == null || !isUpiApp(sbn.getPackageName())) return;

        Notification n = sbn.getNotification();
        // Group summaries are skipped, so only the individual notifications of a group are
        // checked.
        if (n == null || (n.flags & Notification.FLAG_GROUP_SUMMARY) != 0) return;
        Bundle e = n.extras;
        if (e == null) return;

        String title = s(e.getCharSequence(Notification.EXTRA_TITLE));
        String text = s(e.getCharSequence(Notification.EXTRA_TEXT));
        String big = s(e.getCharSequence(Notification.EXTRA_BIG_TEXT));
        // The expanded text is used when it is longer, because the collapsed text may be cut
        // short.
        if (big.length() > text.length()) text = big;

        String full = (title + " " + text).trim();
        if (full.isEmpty() || !looksLikeMoneyReceived(full)) return;

        // The same notification can be updated or re-posted many times
        String key = (sbn.getPackageName() + "|" + full).toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        synchronized (recent) {
            Long prev = recent.get(key);
            // 120000 ms is two minutes. A dropped repeat does not refresh the timestamp, so the
            // same text seen three minutes after the first is sent again.
            if (prev != null && now - prev < 120000) return;
            recent.put(key, now);
            // LinkedHashMap keeps insertion order, so removing the first key evicts the earliest
            // inserted entry and keeps the map at 100 entries.
            if (recent.size() > 100) recent.remove(recent.keySet().iterator().next());
        }

        final String pkg = sbn.getPackageName();
        // Only the message text is sent as the body, with the title passed separately.
        final String body = text;
        new Thread(() -> Forwarder.send(this, pkg, title, body, false)).start();
    }

    private static String s(CharSequence cs) { return cs == null ? "" : cs.toString().trim(); }

    // Recently forwarded messages, so the same payment is not sent twice within two minutes
    private final Map<String, Long> recent = new LinkedHashMap<>();
}
