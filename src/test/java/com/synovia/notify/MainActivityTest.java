/*
 * Runs MainActivity through Robolectric next to a live PosStandIn server and checks what the
 * screen shows after each user action: typing or scanning the POS address, sending a test, and
 * granting notification access or battery exemption. Every click is followed by AppStart.settle,
 * which waits for the app's background threads and runs what they post to the main thread, so
 * assertions see finished results. System screens are never really opened. The tests read the
 * intent the activity started, change the setting themselves through shadows, then cycle the
 * activity through pause, stop, start and resume so that it reads the new state.
 */
package com.synovia.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import phone.AppStart;
import pos.PosStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private PosStandIn pos;
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    @Before
    public void start() throws Exception {
        // Started before the activity in every test, with its screen open, even where a test never
        // saves its address.
        pos = new PosStandIn(0, "0123456789abcdef", true, null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
    }

    @After
    public void stop() { pos.stop(); }

    @Test
    public void freshInstallShowsVersionWarningsAndEmptyLog() {
        assertEquals("Version 1.0.2", text(R.id.version));
        // On a fresh install access, POS link and battery exemption are all missing, so all three
        // lines use the warn colour.
        for (int id : new int[] {R.id.accessStatus, R.id.posStatus, R.id.batteryStatus}) {
            assertEquals(color(R.color.warn), ((TextView) a.findViewById(id)).getCurrentTextColor());
        }
        // The log view holds its fixed Tamil text because nothing has been logged yet.
        assertEquals("இன்னும் எதுவும் இல்லை.", text(R.id.log));
    }

    @Test
    public void typedAddressIsCleanedAndSavedAndBadOnesStayInTheField() throws Exception {
        String port = pos.url().split("[:/]")[4];
        // Three addresses that must be refused: a different path on the right host and port, a key
        // shorter than the 16-character one, and an ftp scheme.
        for (String bad : new String[] {"http://127.0.0.1:" + port + "/api/other?token=0123456789abcdef",
                pos.url().replace("0123456789abcdef", "short"), pos.url().replace("http:", "ftp:")}) {
            type(bad);
            click(R.id.btnSave);
            // A refused address stays in the field for correction, and a toast with the fixed
            // Tamil prefix is shown.
            assertEquals(bad, text(R.id.urlInput));
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("இது POS Phone link address இல்லை"));
        }
        // None of the three refused addresses reached the preferences.
        assertEquals("", Forwarder.posUrl(a));

        // Surrounding spaces, an extra query parameter and a fragment must all be stripped, so the
        // saved URL equals pos.url() exactly.
        type("  " + pos.url() + "&extra=1#top ");
        click(R.id.btnSave);
        assertEquals(pos.url(), Forwarder.posUrl(a));
        // The field is emptied only after a successful save.
        assertEquals("", text(R.id.urlInput));
        assertTrue(text(R.id.log).endsWith("POS address saved"));
        // The status line shows host and port only, never the path or key.
        assertEquals("✓ POS: 127.0.0.1:" + port, text(R.id.posStatus));
    }

    @Test
    public void sendTestNeedsAnAddressThenReachesThePos() throws Exception {
        click(R.id.btnTest);
        // Without a saved address the test button only shows a toast and sends nothing.
        assertEquals("முதலில் POS QR-ஐ scan செய்யுங்கள்.", ShadowToast.getTextOfLatestToast());

        type(pos.url());
        click(R.id.btnSave);
        click(R.id.btnTest);
        assertEquals(1, pos.received.size());
        assertEquals("₹1 received from TEST", pos.received.get(0).getString("text"));
        // The test item carries a fixed ₹1 text and a test flag, so the server counts it as a
        // payment of 1.
        assertTrue(pos.received.get(0).getBoolean("test"));
        assertTrue(text(R.id.log).split("\n")[0].endsWith("OK ₹1 — POS announced — SynoVia Notify test ₹1 received from TEST"));
    }

    @Test
    public void itemQueuedWhilePosWasDownIsDeliveredOnResume() throws Exception {
        // Kept as a number so that a second server can be started on the very port the saved URL
        // points to.
        int port = Integer.parseInt(pos.url().split("[:/]")[4]);
        type(pos.url());
        click(R.id.btnSave);
        // With the server down the test send fails to connect and is queued, and the status line
        // reports one waiting message.
        pos.stop();
        click(R.id.btnTest);
        assertTrue(text(R.id.posStatus).contains("1 செய்தி(கள்)"));

        pos = new PosStandIn(port, "0123456789abcdef", true, null);
        // Resuming the activity is what triggers the queued item to be sent again; settle then
        // waits for that background send.
        controller.pause().stop().start().resume();
        AppStart.settle();
        assertEquals(1, pos.received.size());
        assertEquals(0, Forwarder.pendingCount(a));
        assertEquals(color(R.color.ok), ((TextView) a.findViewById(R.id.posStatus)).getCurrentTextColor());
    }

    @Test
    public void accessButtonOpensListenerSettingsAndLineTurnsOkOnceEnabled() throws Exception {
        click(R.id.btnAccess);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        // The setting is a colon-separated list of component names. Placing another listener
        // first, and this one in its short form, checks that the app finds itself within the list.
        Settings.Secure.putString(a.getContentResolver(), "enabled_notification_listeners",
                "com.other/.Listener:" + new ComponentName(a, NotificationService.class).flattenToShortString());
        controller.pause().stop().start().resume();
        assertEquals("✓ அனுமதி உள்ளது", text(R.id.accessStatus));
        assertEquals(color(R.color.ok), ((TextView) a.findViewById(R.id.accessStatus)).getCurrentTextColor());
    }

    @Test
    public void scannedAddressIsSavedAndCancelledScanSavesNothing() throws Exception {
        click(R.id.btnScan);
        Intent scan = shadowOf(a).getNextStartedActivity();
        // The scanner is started by class name and limited to QR codes through the SCAN_FORMATS
        // extra.
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.getComponent().getClassName());
        assertEquals("QR_CODE", scan.getStringExtra("SCAN_FORMATS"));
        // A cancelled scan returns no data and must leave the saved address empty.
        shadowOf(a).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals("", Forwarder.posUrl(a));

        click(R.id.btnScan);
        scan = shadowOf(a).getNextStartedActivity();
        // On success the scanned text arrives in the SCAN_RESULT extra and is saved like a typed
        // address.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", pos.url()));
        assertEquals(pos.url(), Forwarder.posUrl(a));
        assertTrue(text(R.id.log).endsWith("POS address saved"));
    }

    @Test
    public void batteryButtonAsksForThisPackageAndLineTurnsOkOnceExempt() throws Exception {
        click(R.id.btnBattery);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, i.getAction());
        // The request names this package as a package: URI, as the system screen requires.
        assertEquals("package:com.synovia.notify", i.getDataString());
        // Robolectric's PowerManager shadow marks the package exempt, standing in for the user's
        // answer on that screen.
        shadowOf((PowerManager) a.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations("com.synovia.notify", true);
        controller.pause().stop().start().resume();
        assertEquals(color(R.color.ok), ((TextView) a.findViewById(R.id.batteryStatus)).getCurrentTextColor());
    }

    private void type(String s) { ((EditText) a.findViewById(R.id.urlInput)).setText(s); }

    private void click(int id) throws InterruptedException {
        a.findViewById(id).performClick();
        // Without settling, assertions could run before the app's background work and its
        // main-thread callbacks finish.
        AppStart.settle();
    }

    private String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private int color(int id) { return ContextCompat.getColor(a, id); }
}
