package sa.melravex.adhan;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;

import sa.melravex.adhan.core.Core;
import sa.melravex.adhan.core.Feed;
import sa.melravex.adhan.core.Json;
import sa.melravex.adhan.core.Text;

/**
 * Self-update: reads the signed feed and, when it offers a newer version,
 * downloads and verifies the file and hands it to the package installer.
 */
final class Updates {

    static final String FEED = "https://updates.example/app/android.json";

    private Updates() {}

    /**
     * checking covers a feed fetch, busy covers a download through commit, and awaiting stays true
     * from commit until the installer answers or the 40-second timer gives up.
     */
    private static volatile boolean checking, busy, awaiting;
    private static volatile Feed.Info available;
    private static volatile String error;
    // When the file was handed to the installer; lets the watchdog tell
    // its own commit apart from a later one.
    private static volatile long committed;

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("update", Context.MODE_PRIVATE);
    }

    static Map<String, Object> state(Context ctx) {
        // Read once, so version and notes come from the same Info even if a check replaces it
        // meanwhile.
        Feed.Info av = available;
        return Json.obj(
                "checking", checking,
                "busy", busy,
                "error", error,
                "lastCheck", prefs(ctx).getLong("lastCheck", 0),
                "available", av == null ? null
                        : Json.obj("version", av.version, "notes", av.notes));
    }

    /** Fetches the feed; the caller sets {@code checking}, this clears it. */
    private static void checkNow(Context c) {
        try {
            // A changing query string keeps caches from answering with an old feed.
            String url = FEED + "?t=" + System.currentTimeMillis();
            byte[] bytes = Core.download(url, 20_000, 100_000);
            // The key the feed is signed with: modulus and exponent.
            Feed.Info info = Feed.read(new String(bytes, StandardCharsets.UTF_8),
                    UpdateKey.MODULUS, UpdateKey.EXPONENT);
            // Only a strictly newer version is offered; an equal or older one clears the offer, so
            // after updating the next check drops it.
            boolean newer = Feed.compare(info.version, App.device.version()) > 0;
            available = newer ? info : null;
            error = null;
            // Written only on success, so a failed check leaves the old time and the next
            // checkIfOld or daily call tries again.
            prefs(c).edit().putLong("lastCheck", System.currentTimeMillis()).apply();
        } catch (Exception e) {
            // An HTTP error means the feed file is not there; a feed that Feed.read refuses
            // (a plain Exception) says why in its own words; anything else
            // is most likely the network.
            error = e.getMessage() != null && e.getMessage().startsWith("HTTP")
                    ? "ما فيه ملف تحديث الآن (" + e.getMessage() + ")"
                    : e.getClass() == Exception.class ? e.getMessage()
                    : "تأكد من الإنترنت وجرّب مرة ثانية.";
            Core.log("update check: " + e);
        } finally {
            checking = false;
        }
    }

    /**
     * Synchronized together with the checking flag, so repeated taps start one thread; the thread
     * gets the application context, not the caller's.
     */
    static synchronized void check(Context ctx) {
        if (checking || busy) return;
        checking = true;
        MainActivity.refresh();
        new Thread(new Runnable() { public void run() {
            checkNow(ctx.getApplicationContext());
            MainActivity.refresh();
        }}).start();
    }

    /** Checks when no update is known and the last check is over a day old. */
    static void checkIfOld(Context ctx) {
        // A known update is not re-checked until it is installed or a later check clears it.
        if (available != null) return;
        long last = prefs(ctx).getLong("lastCheck", 0);
        if (System.currentTimeMillis() - last > 24L * 60 * 60 * 1000) check(ctx);
    }

    /**
     * The background check. Runs at most once every 20 hours and announces
     * each new version once, by a notification that opens the app.
     */
    static void daily(Context ctx) {
        // Tested and set under check's lock, so a tap at the same moment starts no second fetch.
        synchronized (Updates.class) {
            if (checking || busy) return;
            long last = prefs(ctx).getLong("lastCheck", 0);
            if (System.currentTimeMillis() - last < 20L * 60 * 60 * 1000) return;
            // Runs checkNow on the calling thread, so available is final when read below.
            checking = true;                 // checkNow clears it when done
        }
        checkNow(ctx);
        Feed.Info info = available;
        if (info == null) return;
        // Tell one release about itself, not every evening after it.
        if (info.version.equals(prefs(ctx).getString("announced", ""))) return;
        // Stored before posting, so a version is announced at most once even if posting fails.
        prefs(ctx).edit().putString("announced", info.version).apply();
        // Notification id UPDATE_ID is shared with the install prompt in installResult, which
        // replaces this notice.
        PendingIntent p = PendingIntent.getActivity(ctx, 5,
                new Intent(ctx, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ctx.getSystemService(NotificationManager.class).notify(Notes.UPDATE_ID,
                new Notification.Builder(ctx, Notes.UPDATE)
                        .setSmallIcon(R.drawable.ic_stat)
                        .setContentTitle("أذان المثال")
                        .setContentText("فيه تحديث جديد " + Text.digits(info.version) + ". افتح البرنامج وحدّث.")
                        .setContentIntent(p)
                        .setAutoCancel(true)
                        .build());
    }

    static synchronized void install(Context ctx) {
        final Context c = ctx.getApplicationContext();
        final Feed.Info info = available;
        // A second tap while busy does nothing; busy is set only after the permission check
        // passes.
        if (info == null || busy) return;
        // Without the install grant, send the user to its settings page first.
        if (!c.getPackageManager().canRequestPackageInstalls()) {
            error = "اسمح للبرنامج بتثبيت التحديثات من الشاشة اللي بتفتح، ثم اضغط «تحديث الآن» مرة ثانية.";
            App.device.openInstallSettings();
            MainActivity.refresh();
            // Returns before busy is set, so the user can tap again after granting the permission.
            return;
        }
        busy = true;
        error = null;
        MainActivity.notice("بعد التنزيل يطلب الجوال تأكيد التثبيت. "
                + "إذا منعه الحظر التلقائي أو حماية قوقل، اقفلها مؤقتاً وجرّب.");
        MainActivity.refresh();
        new Thread(new Runnable() { public void run() {
            try {
                byte[] apk = Core.download(new URL(new URL(FEED), info.file).toString(),
                        60_000, 100_000_000);
                if (apk.length != info.size) throw new Exception("حجم الملف المنزّل غير مطابق");
                StringBuilder hex = new StringBuilder();
                for (byte d : MessageDigest.getInstance("SHA-256").digest(apk))
                    hex.append(String.format(Locale.US, "%02x", d & 0xff));
                if (!hex.toString().equals(info.sha256))
                    throw new Exception("بصمة الملف المنزّل غير مطابقة");

                PackageInstaller installer = c.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params =
                        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(c.getPackageName());
                int id = installer.createSession(params);
                try (PackageInstaller.Session session = installer.openSession(id)) {
                    try (OutputStream out = session.openWrite("base.apk", 0, apk.length)) {
                        out.write(apk);
                        // Flushes the written bytes to storage before the session is committed.
                        session.fsync(out);
                    } catch (Exception e) {
                        // Abandoned, so a failed write leaves no session or staged data behind.
                        session.abandon();
                        throw e;
                    }
                    // On API 31 and up the installer must add status extras to this intent, which
                    // needs it mutable.
                    int flags = PendingIntent.FLAG_UPDATE_CURRENT
                            | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
                    // Set before commit, so an installer answer that arrives quickly clears
                    // awaiting after it was set, not before.
                    awaiting = true;
                    committed = System.currentTimeMillis();
                    PendingIntent receiver = PendingIntent.getBroadcast(c, 6,
                            new Intent(c, Receiver.class).setAction(Receiver.INSTALL),
                            flags);
                    session.commit(receiver.getIntentSender());
                }

                // If the installer has not answered this commit after 40 seconds,
                // assume the phone blocked the confirmation screen.
                final long mine = committed;
                App.ui.postDelayed(new Runnable() { public void run() {
                    if (awaiting && committed == mine) {
                        awaiting = false;
                        error = Feed.SILENT_BLOCK;
                        MainActivity.notice(Feed.SILENT_BLOCK);
                        MainActivity.refresh();
                    }
                }}, 40_000);
            } catch (Exception e) {
                error = e.getMessage();
                Core.log("update install: " + e);
            } finally {
                // Cleared once the session is committed; the installer's answer is tracked by
                // awaiting, not busy.
                busy = false;
                MainActivity.refresh();
            }
        }}).start();
    }

    /** Installer callback (dispatched from Receiver). */
    static void installResult(Context ctx, Intent intent) {
        // A missing status counts as failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        // Any answer, including a request for confirmation, stops the 40-second timer from
        // reporting.
        awaiting = false;
        if (status == PackageInstaller.STATUS_SUCCESS) return;
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm == null) return;
            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // With the app in the background the activity start may not show, so the same
            // confirmation is also offered as a notification.
            if (!MainActivity.visible) {
                PendingIntent p = PendingIntent.getActivity(ctx, 7, confirm,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                ctx.getSystemService(NotificationManager.class).notify(Notes.UPDATE_ID,
                        new Notification.Builder(ctx, Notes.UPDATE)
                                .setSmallIcon(R.drawable.ic_stat)
                                .setContentTitle("أذان المثال")
                                .setContentText("اضغط هنا لإكمال تثبيت التحديث.")
                                .setContentIntent(p)
                                .setAutoCancel(true)
                                .build());
            }
            try { ctx.startActivity(confirm); } catch (Exception e) { Core.log("confirm: " + e); }
            return;
        }
        String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        Core.log("update status " + status + " " + msg);
        error = Feed.installError(status, msg);
        MainActivity.notice(error);
        MainActivity.refresh();
    }
}
