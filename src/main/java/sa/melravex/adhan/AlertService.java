/*
 * Runs one prayer alert at a time as a foreground service, keeping the current alert in static
 * fields that static helpers and AlertActivity share. start packs an event into the service
 * Intent; onStartCommand rebuilds it, decides window, sound and auto-close, posts the foreground
 * note, then plays sound and calls rest when done. rest leaves a detached note with the remaining
 * close time and stops the service; dismiss ends everything at once and is also the auto-close
 * action.
 */
package sa.melravex.adhan;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;

import java.time.LocalDate;
import java.util.Map;

import sa.melravex.adhan.core.Core;
import sa.melravex.adhan.core.Json;
import sa.melravex.adhan.core.Schedule;

// Prayer-time alerts. Start-to-finish driver on the main thread:
// foreground note -> optional full-screen window -> sound -> silent note -> stop.
public class AlertService extends Service {
    /**
     * True only after startForeground succeeded; cleared in onDestroy.
     */
    private static boolean foreground;
    private static boolean withSound;
    private static boolean fullWindow;
    /**
     * elapsedRealtime at alert start; feeds the 900,000 ms (15 minute) window limit and the
     * remaining close time.
     */
    private static long shownAt;
    /**
     * Auto-close delay in milliseconds; 0 means none.
     */
    private static long timeout;
    /**
     * Pending auto-dismiss on App.ui; at most one is kept.
     */
    private static Runnable closer;
    /**
     * Map of the current alert; null means no alert is active, which makes showScreen and
     * toggleMute do nothing.
     */
    static Map<String, Object> info;
    private static Intent screenIntent;
    /**
     * Unlock receiver, registered at most once per process.
     */
    private static BroadcastReceiver unlock;

    // Opens the alert window while one is wanted and at most 15 minutes old.
    static void showScreen(Context context) {
        if (info == null || !fullWindow || SystemClock.elapsedRealtime() - shownAt > 900_000L) return;
        try {
            context.startActivity(screenIntent);
        } catch (Exception error) {
            Core.log("activity: " + error);
        }
    }

    private static void watchUnlock(Context context) {
        if (unlock != null) return;
        unlock = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reopen the window on unlock only when overlays are allowed.
                if (Settings.canDrawOverlays(context)) showScreen(context);
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        // API 33 added the export flag; the system's unlock broadcast still reaches a not-exported
        // receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(unlock, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(unlock, filter);
        }
    }

    /**
     * Event fields go in as primitives, the date as epoch days; onStartCommand reads the same keys
     * back, so names must match.
     */
    private static Intent serviceIntent(Context context, Schedule.Event event, boolean full) {
        return new Intent(context, AlertService.class)
                .putExtra("at", event.at).putExtra("prayerAt", event.prayerAt)
                .putExtra("date", event.date.toEpochDay())
                .putExtra("prayer", event.prayer).putExtra("kind", event.kind)
                .putExtra("preview", full);
    }

    /**
     * If starting the service throws, a silent note is posted so the alert still appears.
     */
    static void start(Context context, Schedule.Event event, boolean full) {
        try {
            context.startForegroundService(serviceIntent(context, event, full));
        } catch (Exception error) {
            Core.log("service: " + error);
            // Without a foreground service there is no sound; surface the event only.
            Map<String, Object> alert = Schedule.describe(event, false);
            // The notification id ALERT_ID is shared with the foreground note, so dismiss and
            // later alerts replace or cancel it.
            context.getSystemService(NotificationManager.class).notify(Notes.ALERT_ID,
                    Notes.alert(context, alert, AlertActivity.intent(context, alert),
                            false, false, false, 0));
        }
    }

    /**
     * Run before a new alert or a dismiss so an older timer cannot dismiss a later alert.
     */
    private static void cancelCloser() {
        if (closer != null) App.ui.removeCallbacks(closer);
        closer = null;
    }

    /**
     * Clearing info first turns toggleMute and showScreen into no-ops; stopService ends with
     * onDestroy resetting foreground.
     */
    static void dismiss(Context context) {
        cancelCloser();
        info = null;
        Player.stop(context);
        context.getSystemService(NotificationManager.class).cancel(Notes.ALERT_ID);
        context.stopService(new Intent(context, AlertService.class));
        AlertActivity.closeCurrent();
    }

    /**
     * Reposts the note under the same id with the new muted state and refreshes the open window.
     */
    static void toggleMute(Context context) {
        if (info == null) return;
        Player.mute(!Player.muted());
        context.getSystemService(NotificationManager.class).notify(Notes.ALERT_ID,
                Notes.alert(context, info, screenIntent, false, withSound, Player.muted(), 0));
        AlertActivity.refresh();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        foreground = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent there is no event to rebuild, so the service stops.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        Schedule.Event event = new Schedule.Event();
        event.at = intent.getLongExtra("at", 0);
        event.prayerAt = intent.getLongExtra("prayerAt", 0);
        // Missing extras default to 0; a date of 0 reads as 1970-01-01.
        event.date = LocalDate.ofEpochDay(intent.getLongExtra("date", 0));
        event.prayer = intent.getIntExtra("prayer", 0);
        event.kind = intent.getIntExtra("kind", 0);
        boolean preview = intent.getBooleanExtra("preview", false);

        // Stops any earlier alert's sound before this one replaces it.
        Player.stop(this);
        sa.melravex.adhan.core.Settings settings = Core.s();
        // The preview flag only affects ADHAN.
        Map<String, Object> alert = Schedule.describe(event, preview && event.kind == Schedule.ADHAN);
        boolean screen = Json.bool(alert, "screen", false);
        // A window needs both the screen flag from describe and the window alert style.
        boolean window = screen && settings.alertStyle.equals("window");
        boolean sound = canSound(preview);
        // The settings hold seconds, so 90 becomes 90000 ms. IQAMA uses iqamaClose, PRE uses
        // preClose, and any other kind uses adhanClose. A value of 0 means no auto-close.
        long closeAfter = 1000L * (event.kind == Schedule.IQAMA ? settings.iqamaClose
                : event.kind == Schedule.PRE ? settings.preClose : settings.adhanClose);

        // Old timer is cancelled before the shared state is overwritten.
        cancelCloser();
        info = alert;
        withSound = sound;
        timeout = closeAfter;
        screenIntent = AlertActivity.intent(this, alert);
        fullWindow = window;
        shownAt = SystemClock.elapsedRealtime(); // immune to wall-clock changes
        NotificationManager manager = getSystemService(NotificationManager.class);
        boolean overlay = Settings.canDrawOverlays(this);
        Core.log("alert " + event.kind + " " + event.prayer
                + (screen ? " screen" : "") + (sound ? "" : " silent")
                + (window ? " overlay=" + overlay
                + (Build.VERSION.SDK_INT >= 34 ? " fullscreen=" + manager.canUseFullScreenIntent() : "") : ""));

        // A new alert during an old one removes the old foreground note before posting its own.
        if (foreground) stopForeground(Service.STOP_FOREGROUND_REMOVE);
        foreground = false;
        // Also clears a detached note left by rest.
        manager.cancel(Notes.ALERT_ID);
        try {
            Notification note = Notes.alert(this, alert, screenIntent, window, sound, false, 0);
            if (Build.VERSION.SDK_INT >= 29) {
                // API 29 and later require a declared type; media playback matches the sound this
                // service plays.
                startForeground(Notes.ALERT_ID, note,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(Notes.ALERT_ID, note);
            }
            // Set only on success; on failure the alert continues without foreground status.
            foreground = true;
        } catch (Exception error) {
            Core.log("foreground: " + error);
        }

        if (window) {
            watchUnlock(getApplicationContext());
            // Launch now for a preview, with overlays allowed, or before Android 10;
            // otherwise wait for the next unlock.
            if (preview || overlay || Build.VERSION.SDK_INT < 29) showScreen(this);
        }
        if (closeAfter > 0) {
            Context app = getApplicationContext();
            // Captures the application context because the service may be stopped when the timer
            // fires.
            closer = () -> dismiss(app);
            // Example: adhanClose 90 gives closeAfter 90,000, so dismiss runs 90 seconds after
            // start unless cancelled.
            App.ui.postDelayed(closer, closeAfter);
        }

        // Playback may call done off the main thread, so rest is always posted to App.ui.
        Runnable done = () -> App.ui.post(() -> rest(startId));
        if (!sound) {
            // Silent alerts keep the foreground note for 4,000 ms before rest.
            App.ui.postDelayed(done, 4_000);
        } else if (screen) {
            Player.adhan(this, settings.prayers[event.prayer].sound, event.prayer,
                    settings.adhanVolume, done);
        } else {
            Player.say(this, event.kind == Schedule.IQAMA
                            ? settings.prayers[event.prayer].iqamaVoice
                            : settings.prayers[event.prayer].preVoice,
                    Json.str(alert, "phrase", ""), settings.notifyVolume,
                    settings.speechRate, done);
        }
        // Not recreated after the process is killed; the alarms start it again.
        return START_NOT_STICKY;
    }

    private boolean canSound(boolean preview) {
        AudioManager audio = getSystemService(AudioManager.class);
        int mode = audio.getMode();
        boolean call = mode == AudioManager.MODE_IN_CALL
                || mode == AudioManager.MODE_IN_COMMUNICATION
                || mode == AudioManager.MODE_RINGTONE;
        // Calls, communication and ringing block sound even for a preview.
        if (call) return false;
        // Example: vibrate ringer, silentPlay false, not a preview gives false.
        return preview || Core.s().silentPlay
                || audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }

    // Playback finished: drop the foreground note, park an auto-dismissing note.
    private void rest(int startId) {
        // While Player reports playback, rest returns and the service keeps running.
        if (Player.playing()) return;   // still playing
        if (info != null) {
            // DETACH leaves the note visible but unbound from the service, so stopSelf does not
            // remove it.
            stopForeground(Service.STOP_FOREGROUND_DETACH);
            foreground = false;
            // Example: timeout 90,000 and 30,000 elapsed gives 60,000; at 89,500 elapsed the 500
            // is raised to 1,000; timeout 0 stays 0.
            long remaining = timeout > 0
                    ? Math.max(1_000, timeout - (SystemClock.elapsedRealtime() - shownAt)) : 0;
            getSystemService(NotificationManager.class).notify(Notes.ALERT_ID,
                    Notes.alert(this, info, screenIntent, false, false, false, remaining));
            withSound = false;
            AlertActivity.refresh();
        }
        // stopSelf(startId) stops only if no later start arrived, so an older rest cannot end a
        // newer alert.
        stopSelf(startId);
    }
}
