/*
 * The app's start here: Robolectric plays the phone. It launches the manifest's launcher activity through
 * its whole start-up, prints the screen, then plays the steps in the file named by -Dsteps (one a line),
 * each the part of the user, the system or another app, and prints the screen after each once the app's
 * own background sends are done. It adds no behaviour to the app. Steps:
 *   type TEXT | tap ID | scan [TEXT] | allow access | allow battery | post PACKAGE | TITLE | TEXT | resume
 * Start: mvn -q test-compile exec:exec@start -Dsteps=FILE
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        System.exit(new JUnitCore().run(AppStart.class).wasSuccessful() ? 0 : 1);
    }

    private ActivityController<? extends Activity> screen;
    private NotificationListenerService listener;
    private Intent scanner;
    private int toasts;

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        settle();
        print();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            step(line.trim());
            settle();
            print();
        }
    }

    private void step(String line) throws Exception {
        Activity a = screen.get();
        String[] w = line.split(" ", 2);
        String arg = w.length > 1 ? w[1].trim() : "";
        switch (w[0]) {
            case "type":
                ((EditText) view("urlInput")).setText(arg);
                break;
            case "tap":
                view(arg).performClick();
                Intent opened = shadowOf(a).getNextStartedActivity();
                if (opened != null) {
                    System.out.println("system screen: " + (opened.getAction() != null ? opened.getAction()
                            : opened.getComponent().getClassName()) + (opened.getData() != null ? " " + opened.getData() : ""));
                    if (opened.getComponent() != null) scanner = opened;
                }
                break;
            case "scan":
                if (scanner == null) { System.out.println("no scanner is open"); break; }
                Intent result = new Intent().putExtra("SCAN_RESULT", arg).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
                shadowOf(a).receiveResult(scanner, arg.isEmpty() ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                        arg.isEmpty() ? null : result);
                scanner = null;
                break;
            case "allow":
                if (arg.equals("battery")) {
                    shadowOf((PowerManager) a.getSystemService(Context.POWER_SERVICE))
                            .setIgnoringBatteryOptimizations(a.getPackageName(), true);
                } else if (arg.equals("access")) {
                    Intent bind = new Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(a.getPackageName());
                    ComponentName c = a.getPackageManager().queryIntentServices(bind, 0).get(0).serviceInfo.getComponentName();
                    // The setting is overwritten with this one component, whereas the system adds
                    // an enabled listener to the colon-separated list already held there.
                    Settings.Secure.putString(a.getContentResolver(), "enabled_notification_listeners", c.flattenToString());
                    listener = Robolectric.buildService(
                            Class.forName(c.getClassName()).asSubclass(NotificationListenerService.class)).create().get();
                    // Called right after create with no bind, whereas the system binds the
                    // listener service first and calls this only once connected.
                    listener.onListenerConnected();
                }
                break;
            case "post":
                String[] p = arg.split("\\|", 3);
                if (listener == null) { System.out.println("no listener: notification access is off"); break; }
                listener.onNotificationPosted(notification(a, p[0].trim(), p.length > 1 ? p[1].trim() : "",
                        p.length > 2 ? p[2].trim() : "", null, false));
                break;
            case "resume":
                screen.pause().stop().start().resume();
                break;
            default:
                System.out.println("unknown step");
        }
    }

    /** A notification as the system hands it to listeners. */
    public static StatusBarNotification notification(Context c, String pkg, String title, String text,
                                                     String bigText, boolean groupSummary) {
        Notification.Builder b = new Notification.Builder(c, "payments").setContentTitle(title).setContentText(text)
                .setGroup(groupSummary ? "g" : null).setGroupSummary(groupSummary);
        if (bigText != null) b.setStyle(new Notification.BigTextStyle().bigText(bigText));
        // Every notification gets id 1, no tag, pid 0 and this process's uid. The system would
        // instead pass the posting app's own id, tag, process and uid.
        return new StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0, b.build(),
                Process.myUserHandle(), null, System.currentTimeMillis());
    }

    /** Waits for the app's own background threads, running what they post to the main thread. */
    public static void settle() throws InterruptedException {
        boolean busy = true;
        while (busy) {
            busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().matches("Thread-\\d+") && t.isAlive()) { t.join(20000); busy = true; }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private android.view.View view(String idName) {
        Activity a = screen.get();
        return a.findViewById(a.getResources().getIdentifier(idName, "id", a.getPackageName()));
    }

    private void print() {
        Activity a = screen.get();
        System.out.println("+---- " + text("version"));
        for (String id : new String[] {"accessStatus", "posStatus", "batteryStatus"}) {
            int color = ((TextView) view(id)).getCurrentTextColor();
            String tone = color == a.getColor(a.getResources().getIdentifier("ok", "color", a.getPackageName())) ? "ok" : "warn";
            System.out.println("| [" + tone + "] " + text(id).replace("\n", "\n|        "));
        }
        System.out.println("| log:\n|   " + text("log").replace("\n", "\n|   "));
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("| toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println("+----");
    }

    private String text(String idName) { return ((TextView) view(idName)).getText().toString(); }
}
