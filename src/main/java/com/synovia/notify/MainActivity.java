/*
 * Drives the app's setup screen. From it the user grants notification-listener access, links a POS
 * address by QR scan or typed text, asks to be exempt from battery optimization, and sends a test
 * message. Every action ends in refresh(), which rebuilds the status lines and the log from system
 * settings and from what Forwarder stores. Test sends and pending flushes run on worker threads,
 * and their follow-up refresh() is posted back through the main-thread handler.
 */
package com.synovia.notify;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private TextView accessStatus, posStatus, batteryStatus, logView;
    private EditText urlInput;
    /**
     * Worker threads post refresh() through this handler, because views may only be changed on the
     * main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Registered as a field initializer so that registration happens before the activity starts,
     * which the Activity Result API requires. A cancelled scan gives null contents and is ignored.
     */
    private final ActivityResultLauncher<ScanOptions> scanner =
            registerForActivityResult(new ScanContract(), result -> {
                if (result != null && result.getContents() != null) saveUrl(result.getContents());
            });

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);

        accessStatus  = findViewById(R.id.accessStatus);
        posStatus     = findViewById(R.id.posStatus);
        batteryStatus = findViewById(R.id.batteryStatus);
        logView       = findViewById(R.id.log);
        urlInput      = findViewById(R.id.urlInput);
        TextView versionTv = findViewById(R.id.version);
        versionTv.setText("Version " + appVersion());

        // The user switches access on in system settings, and the change shows up when onResume
        // calls refresh() on return.
        findViewById(R.id.btnAccess).setOnClickListener(v ->
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)));

        findViewById(R.id.btnScan).setOnClickListener(v -> {
            ScanOptions o = new ScanOptions();
            o.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
            o.setPrompt("POS › Settings › Smart Soundbox › Phone link QR-ஐ scan செய்யுங்கள்");
            o.setBeepEnabled(false);
            o.setOrientationLocked(false);
            scanner.launch(o);
        });

        findViewById(R.id.btnSave).setOnClickListener(v -> saveUrl(urlInput.getText().toString()));

        findViewById(R.id.btnBattery).setOnClickListener(v -> {
            // Some devices cannot start the direct per-app request. If starting it throws, the
            // general battery-optimization list is opened instead.
            try {
                Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                i.setData(Uri.parse("package:" + getPackageName()));
                startActivity(i);
            } catch (Exception e) {
                startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            }
        });

        findViewById(R.id.btnTest).setOnClickListener(v -> {
            // posUrl returns an empty string, not null, when no POS is linked, so the test is
            // refused before any thread starts.
            if (Forwarder.posUrl(this).isEmpty()) {
                toast("முதலில் POS QR-ஐ scan செய்யுங்கள்.");
                return;
            }
            toast("சோதனை அனுப்பப்படுகிறது…");
            // The send runs off the main thread, and the refresh posted afterwards shows its log
            // entry and the pending count.
            new Thread(() -> {
                Forwarder.send(this, "test", "SynoVia Notify test", "₹1 received from TEST", true);
                ui.post(this::refresh);
            }).start();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
        // Send anything still pending in the background, then update the status
        new Thread(() -> { Forwarder.flush(this); ui.post(this::refresh); }).start();
    }

    /**
     * The scanner result and the Save button both come here. cleanPosUrl normalises the raw text,
     * and null means it was rejected, so nothing is stored and the input field keeps its text.
     */
    private void saveUrl(String raw) {
        String url = Forwarder.cleanPosUrl(raw);
        if (url == null) {
            toast("இது POS Phone link address இல்லை. POS Settings-ல் உள்ள QR-ஐ scan செய்யுங்கள்.");
            return;
        }
        Forwarder.prefs(this).edit().putString(Forwarder.KEY_URL, url).apply();
        urlInput.setText("");
        toast("POS இணைக்கப்பட்டது ✓ — இப்போது சோதனை அனுப்புங்கள்.");
        Forwarder.log(this, "POS address saved", true);
        refresh();
    }

    private void refresh() {
        boolean access = hasNotificationAccess();
        accessStatus.setText(access
                ? "✓ அனுமதி உள்ளது"
                : "✗ அனுமதி இல்லை — கீழே உள்ள பொத்தானை அழுத்தி \"SynoVia Notify\"-ஐ ON செய்யுங்கள்.");
        accessStatus.setTextColor(ContextCompat.getColor(this, access ? R.color.ok : R.color.warn));

        String url = Forwarder.posUrl(this);
        if (url.isEmpty()) {
            posStatus.setText("✗ இன்னும் இணைக்கவில்லை");
            posStatus.setTextColor(ContextCompat.getColor(this, R.color.warn));
        } else {
            Uri u = Uri.parse(url);
            int pending = Forwarder.pendingCount(this);
            posStatus.setText("✓ POS: " + u.getHost() + (u.getPort() > 0 ? ":" + u.getPort() : "")
                    + (pending > 0 ? "\n" + pending + " செய்தி(கள்) அனுப்பக் காத்திருக்கின்றன" : ""));
            // The line turns to the warning colour while any messages are still waiting to be
            // delivered.
            posStatus.setTextColor(ContextCompat.getColor(this, pending > 0 ? R.color.warn : R.color.ok));
        }

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as not exempt, so the warning is shown.
        boolean ignoring = pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
        batteryStatus.setText(ignoring
                ? "✓ Battery optimization நிறுத்தப்பட்டது"
                : "✗ Android இந்த app-ஐ நிறுத்திவிடலாம் — கீழே உள்ள பொத்தானை அழுத்தி \"Allow\" செய்யுங்கள்.");
        batteryStatus.setTextColor(ContextCompat.getColor(this, ignoring ? R.color.ok : R.color.warn));

        // Recent log, newest first
        JSONArray arr = Forwarder.readLog(this);
        StringBuilder sb = new StringBuilder();
        // Entries that are not JSON objects are skipped. The "ok" flag picks a tick or a bullet,
        // followed by the "t" and "m" fields.
        for (int i = arr.length() - 1; i >= 0; i--) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            sb.append(o.optBoolean("ok") ? "✓ " : "• ")
              .append(o.optString("t")).append("  ")
              .append(o.optString("m")).append("\n");
        }
        // trim() drops the trailing newline, and an empty log shows a placeholder line.
        logView.setText(sb.length() == 0 ? "இன்னும் எதுவும் இல்லை." : sb.toString().trim());
    }

    private boolean hasNotificationAccess() {
        // The setting holds colon-separated flattened component names. Each one is parsed and
        // compared with this app's NotificationService. A malformed entry parses to null and never
        // matches.
        String enabled = Settings.Secure.getString(getContentResolver(),
                "enabled_notification_listeners");
        if (TextUtils.isEmpty(enabled)) return false;
        ComponentName me = new ComponentName(this, NotificationService.class);
        for (String c : enabled.split(":")) {
            if (me.equals(ComponentName.unflattenFromString(c))) return true;
        }
        return false;
    }

    private String appVersion() {
        // If the lookup fails, the label reads just "Version ".
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { return ""; }
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }
}
