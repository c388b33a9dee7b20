/*
 * Hosts the app's single WebView page and connects it to native features. onCreate builds the
 * WebView with a Bridge whose JavaScript-callable methods the page uses. The static current and
 * visible fields let other threads redraw the page or show toasts, but only while an activity
 * exists. onResume reschedules alarms and refreshes the page; onPause stops the compass and
 * usually stops playback. A sound import runs through pickSound, onActivityResult and copy, with
 * App.device.picking keeping playback alive while the picker is in front, and permission answers
 * are routed by request code in onRequestPermissionsResult.
 */
package sa.melravex.adhan;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

import sa.melravex.adhan.core.Core;
import sa.melravex.adhan.core.Schedule;
import sa.melravex.adhan.core.Sounds;

/**
 * The one screen of the app. Everything visible is HTML inside this
 * WebView; the Java side handles audio, location, the compass, alarms,
 * notifications and files.
 */
public class MainActivity extends Activity {

    /**
     * Request codes shared by startActivityForResult and requestPermissions; onActivityResult and
     * onRequestPermissionsResult tell the answers apart by them.
     */
    static final int PICK_SOUND = 1;
    static final int ASK_NOTIFICATIONS = 2;
    static final int ASK_LOCATION = 3;
    static final int ASK_QIBLA = 4;

    /**
     * Set in onCreate and onResume, and cleared in onDestroy only if it still points at that
     * instance, so a newer activity created before the old one is destroyed stays reachable; the
     * static helpers read it once into a local before use.
     */
    static MainActivity current;
    /** True only between onResume and onPause. */
    static volatile boolean visible;

    private WebView web;
    /** Which preference the next picked file belongs to. */
    private String soundTarget;
    private boolean qiblaOpen;
    private Compass compass;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        current = this;
        // soundTarget is restored after recreation, so a recreated activity still knows which
        // preference a picked file belongs to when the picker returns.
        if (saved != null) soundTarget = saved.getString("soundTarget");

        web = Web.create(this, new Bridge());
        setContentView(web);
        // The compass is handed the WebView, so it is built only after Web.create.
        compass = new Compass(this, web);

        web.loadUrl(Web.ROOT + "index.html");

        App.device.loadVoices();

        // Android 13+: ask for the notification permission once, on the
        // first launch that lacks it.
        if (Build.VERSION.SDK_INT >= 33
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
            // The askedNotifications flag is written before the request is made, so a dismissed
            // dialog is not shown again on later launches.
            var prefs = getSharedPreferences("app", MODE_PRIVATE);
            if (!prefs.getBoolean("askedNotifications", false)) {
                prefs.edit().putBoolean("askedNotifications", true).apply();
                requestPermissions(
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        ASK_NOTIFICATIONS);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("soundTarget", soundTarget);
    }

    @Override
    protected void onResume() {
        super.onResume();
        current = this;
        visible = true;
        // Runs on every return to the screen: Schedule.reset comes before Alarms.schedule and the
        // page redraw.
        Schedule.reset();
        Alarms.schedule(this);
        App.device.fetchOfficial();
        Updates.checkIfOld(this);
        refresh();
        AlertService.showScreen(this);
        // Only listen to the sensor while the compass page is open.
        if (qiblaOpen) compass.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        visible = false;
        // The sensor is released on every pause; onResume restarts it only if the qibla page is
        // still open.
        compass.stop();

        // Leaving the screen stops playback, unless an alert is on, the
        // activity is only being recreated, or a sound file is being picked.
        if (AlertService.info == null
                && !isChangingConfigurations()
                && !App.device.picking) {
            Player.stop(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Leaves current alone if a newer instance has already replaced it.
        if (current == this) current = null;
        web.destroy();
        super.onDestroy();
    }

    // ────────────────────────────────────────────────────────── page side

    /** Called from other threads to redraw whatever is on screen. */
    static void refresh() {
        var a = current;
        if (a == null) return;
        // The page function is called only if it is defined, so a call that arrives before
        // index.html has loaded does nothing; evaluateJavascript must run on the UI thread, hence
        // runOnUiThread.
        a.runOnUiThread(() -> a.web.evaluateJavascript(
                "window.refresh && refresh()", null));
    }

    static void notice(String text) {
        var a = current;
        if (a == null) return;
        a.runOnUiThread(() -> Toast
                .makeText(a, text, Toast.LENGTH_LONG).show());
    }

    /** The page decides whether Back means "go back" or "leave". */
    @Override
    public void onBackPressed() {
        // The result arrives as a JSON string; only the literal true keeps the app in front.
        // Anything else, including false or a missing back function, moves the task to the
        // background instead of finishing the activity.
        web.evaluateJavascript("window.back ? back() : false", result -> {
            if (!"true".equals(result)) moveTaskToBack(true);
        });
    }

    // ──────────────────────────────────────────────── files, permissions

    void pickSound(String target) {
        // The target is saved before the picker launches, and picking is set first so that
        // onPause, which runs as the picker opens, does not stop playback.
        soundTarget = target;
        var intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("audio/*");
        try {
            App.device.picking = true;
            startActivityForResult(intent, PICK_SOUND);
        } catch (Exception e) {
            // When no app can handle the intent, the flag is reset and the user gets a toast.
            App.device.picking = false;
            Core.log("pick: " + e);
            notice("ما قدرت أفتح اختيار الملفات في جوالك.");
        }
    }

    @Override
    protected void onActivityResult(int req, int code, Intent data) {
        super.onActivityResult(req, code, data);
        if (req != PICK_SOUND) return;
        // picking is cleared for every result of this request, including a cancel.
        App.device.picking = false;
        Uri uri = code == RESULT_OK && data != null ? data.getData() : null;
        // A cancel, an empty result or a lost target only redraws the page.
        if (uri == null || soundTarget == null) { refresh(); return; }

        // Copied into a local for the worker thread, which reads it after this method returns.
        var target = soundTarget;
        // Copying a large file takes a moment; never block the UI thread.
        new Thread(() -> {
            var stored = copy(uri);
            // The target add only imports the file into the sound folder; any other target also
            // assigns the stored file to that preference through App.api.soundPicked.
            if (stored != null && !target.equals("add"))
                App.api.soundPicked(target, stored);
            if (stored != null) notice("انضاف الملف: " + Sounds.label(stored));
            refresh();
        }).start();
    }

    /** Copies the picked file into our own folder and returns its stored
     *  name, or null if the copy failed. */
    private String copy(Uri uri) {
        // 40 × 1024 × 1024 = 41,943,040 bytes. The limit is checked while reading, so an oversized
        // file is never copied in full.
        final long MAX = 40L * 1024 * 1024;             // 40 MiB
        File tmp = null;
        try {
            // The file's own display name, if the provider gives one.
            String display = null;
            // try-with-resources closes the cursor. A null cursor or an empty result leaves
            // display null, and it is passed to Sounds.safeName as is.
            try (var c = getContentResolver().query(uri,
                    new String[]{android.provider.OpenableColumns.DISPLAY_NAME},
                    null, null, null)) {
                if (c != null && c.moveToFirst())
                    display = c.getString(0);
            }
            // The extension comes from the content type.
            String type = getContentResolver().getType(uri);
            // The checks run in order. For example, audio/x-wav gives .wav, audio/mp4 or audio/aac
            // gives .m4a, and audio/ogg gives .ogg. Any other or unknown type, including
            // audio/mpeg, falls back to .mp3.
            String suffix =
                    type != null && type.contains("wav") ? ".wav" :
                    type != null && (type.contains("mp4") || type.contains("aac")) ? ".m4a" :
                    type != null && type.contains("ogg") ? ".ogg" : ".mp3";
            String stored = Sounds.safeName(display, suffix);

            var dir = Sounds.folder();
            if (!dir.exists() && !dir.mkdirs()) throw new Exception("folder");

            // Write to a temp file first, then rename it into place.
            tmp = new File(dir, "import.tmp");
            // Streaming into import.tmp first means a failed or oversized copy never touches an
            // existing sound of the same name.
            try (var in = getContentResolver().openInputStream(uri);
                 var out = new FileOutputStream(tmp)) {
                var buf = new byte[64 << 10];
                long total = 0; int n;
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    // The check fails as soon as the running total passes 41,943,040 bytes, before
                    // that chunk is written.
                    if (total > MAX) {
                        notice("الملف أكبر من ٤٠ ميجا.");
                        throw new Exception("too large");
                    }
                    out.write(buf, 0, n);
                }
            }
            var file = new File(dir, stored);
            // A file with the same stored name is deleted first so the rename can take its place.
            if (file.exists() && !file.delete()) throw new Exception("replace");
            if (!tmp.renameTo(file)) throw new Exception("rename");
            return stored;
        } catch (Exception e) {
            Core.log("import: " + e);
            notice("ما قدرت أضيف الملف.");
            return null;
        } finally {
            // After a successful rename tmp no longer exists, so this only removes what a failed
            // copy left behind.
            if (tmp != null && tmp.exists() && !tmp.delete()) Core.log("temp left");
        }
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] grants) {
        super.onRequestPermissionsResult(req, perms, grants);
        boolean granted = false;
        // granted is true if any single permission was granted, so coarse location alone counts.
        for (int g : grants) granted |= g == PackageManager.PERMISSION_GRANTED;

        // For the compass request the answer is not checked; start is retried only if the qibla
        // page is still open.
        if (req == ASK_QIBLA) {
            if (qiblaOpen) compass.start();
            return;
        }

        if (req == ASK_LOCATION) {
            if (granted) App.device.locate();
            else {
                App.api.gpsResult(null, null,
                        "ما أعطيت إذن الموقع. تقدر تختار المدينة أو تحدد من الخريطة.");
                refresh();
            }
            return;
        }

        // Notifications were asked for by the user but refused: open the
        // notification settings instead.
        if (req == ASK_NOTIFICATIONS && !granted && App.device.askedByUser) {
            App.device.openNotificationSettings();
        }
        // Alarms are rescheduled and the page redrawn for this path whether or not anything was
        // granted.
        Alarms.schedule(this);
        refresh();
    }

    private void askLocation() {
        // Both location permissions are requested together under the ASK_QIBLA code, so their
        // answer goes to the compass branch of onRequestPermissionsResult.
        requestPermissions(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
        }, ASK_QIBLA);
    }

    // ───────────────────────────────────────────────── JavaScript bridge

    private class Bridge {

        /** App data calls: string arguments, string result. See Api. */
        @JavascriptInterface
        public String call(String method, String arg) {
            // JavaScript-interface methods are called on a WebView background thread, not the UI
            // thread; the call is passed straight to App.api.call.
            return App.api.call(method, arg);
        }

        // ---------------------------------------------------------- compass

        @JavascriptInterface
        public void qibla(boolean on) {
            // Window flags and compass state must change on the UI thread, so the work is posted
            // there.
            runOnUiThread(new Runnable() { public void run() {
                qiblaOpen = on;
                if (!on) {
                    compass.stop();
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    // The screen stays on while the compass page is open; closing the page clears
                    // the flag.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    compass.start();
                    // The location permission is asked for here only once.
                    var prefs = getSharedPreferences("app", MODE_PRIVATE);
                    // allowed is checked after start, and the askedQibla flag limits the automatic
                    // request to the first time the page opens.
                    if (!compass.allowed()
                            && !prefs.getBoolean("askedQibla", false)) {
                        prefs.edit().putBoolean("askedQibla", true).apply();
                        askLocation();
                    }
                }
            }});
        }

        @JavascriptInterface
        public void qiblaSet(String key, String value) {
            runOnUiThread(new Runnable() { public void run() {
                compass.set(key, value);
            }});
        }

        @JavascriptInterface
        public void qiblaCalibrate(String method) {
            runOnUiThread(new Runnable() { public void run() {
                compass.calibrate(method);
            }});
        }

        @JavascriptInterface
        public void qiblaAction(String what) {
            runOnUiThread(new Runnable() { public void run() {
                try {
                    if (what.equals("settings")) {
                        startActivity(new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        return;
                    }
                    // Once asked and Android no longer shows the dialog,
                    // only the app's own settings page can grant it.
                    boolean asked = getSharedPreferences("app", MODE_PRIVATE)
                            .getBoolean("askedQibla", false);
                    // shouldShowRequestPermissionRationale is false both before any request and
                    // after a permanent refusal, so the askedQibla flag tells the two apart.
                    boolean stuck = asked && !shouldShowRequestPermissionRationale(
                            Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (stuck)
                        startActivity(new Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName())));
                    else askLocation();
                } catch (Exception e) { Core.log("qibla action: " + e); }
            }});
        }

        // ------------------------------------------------- share and copy

        @JavascriptInterface
        public void copy(String text) {
            var cm = getSystemService(ClipboardManager.class);
            if (cm != null)
                cm.setPrimaryClip(ClipData.newPlainText("date", text));
        }

        @JavascriptInterface
        public void share(String text) {
            var send = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
            // A null chooser title leaves the system's default title; a failure to start is only
            // logged.
            try { startActivity(Intent.createChooser(send, null)); }
            catch (Exception e) { Core.log("share: " + e); }
        }

        // --------------------------------------------------- system clock

        /** True if the clock is set automatically; true as well when the
         *  setting cannot be found. */
        @JavascriptInterface
        public boolean autoTime() {
            return Settings.Global.getInt(getContentResolver(),
                    Settings.Global.AUTO_TIME, 1) == 1;
        }

        /** Opens the system date and time settings. */
        @JavascriptInterface
        public void openDateSettings() {
            try { startActivity(new Intent(Settings.ACTION_DATE_SETTINGS)); }
            catch (Exception e) { Core.log("date settings: " + e); }
        }

        // --------------------------------------------------- screen power

        @JavascriptInterface
        public void keepOn(boolean on) {
            runOnUiThread(new Runnable() { public void run() {
                if (on) getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }});
        }

        // ---------------------------------------------------- system bars

        @JavascriptInterface
        public void bars(String top, String bottom, boolean light) {
            runOnUiThread(new Runnable() { public void run() {
                Bars.set(MainActivity.this, top, bottom, light);
            }});
        }

    }

}
