/*
 * Drives an alarm from Receiver through AlertService and checks what reaches the user: the
 * notification and its two actions, the AlertActivity window and its page bridge, the sources
 * handed to the media player, speech for reminders, and the mute, close and auto-close paths. Each
 * test sets Core.fakeNow through alarm(), which broadcasts Alarms.ALARM, takes the service intent
 * Robolectric recorded instead of starting it, and runs that service by hand. The day's times
 * stored in asr() pick the moment, and nextAlarm() reads the shadow AlarmManager to check
 * rescheduling after system broadcasts and the refresh.
 */
package sa.melravex.adhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.File;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import sa.melravex.adhan.core.Cities;
import sa.melravex.adhan.core.Core;
import sa.melravex.adhan.core.Json;
import sa.melravex.adhan.core.Planner;
import sa.melravex.adhan.core.Schedule;

/** From the alarm to the alert: notification, window, sound, mute, close and auto-close. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest extends Harness {
    /**
     * Epoch milliseconds of the six times of 13 March 2026, the day Harness fixes the clock to,
     * indexed like Text.PRAYERS, so 3 is Asr, 4 Maghrib and 5 Isha.
     */
    long[] today;

    @Before
    public void asr() {
        today = Schedule.times(LocalDate.of(2026, 3, 13));
        // Overlay drawing is granted before every test, so the alerts here run with that
        // permission in place when they open AlertActivity.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Sends an alarm to Receiver and runs the alert service it asks for; null when none. */
    AlertService alarm(long at) {
        // The receiver reads the faked clock, so the alarm is handled as if it fired exactly at
        // the given moment.
        Core.fakeNow = at;
        app().sendBroadcast(new Intent(app(), Receiver.class).setAction(Alarms.ALARM));
        idle();
        // Robolectric records a started service rather than running it; the recorded intent is
        // built and started by hand, and no intent means the receiver chose no alert, as for a
        // second alarm at the same moment.
        Intent started = shadowOf(app()).getNextStartedService();
        if (started == null) return null;
        AlertService service = Robolectric.buildService(AlertService.class, started).create().get();
        // Flags 0 and start id 1; the idle after it lets the notification, window start and player
        // work queued on the main looper run before the caller asserts.
        service.onStartCommand(started, 0, 1);
        idle();
        return service;
    }

    static Notification posted() {
        List<Notification> all = shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
        // Only the first posted notification counts; null once the manager holds none, which is
        // how a close is checked.
        return all.isEmpty() ? null : all.get(0);
    }

    @Test
    public void alarmAtTheAdhanOpensTheAlertAndPlaysTheRecording() throws Exception {
        // Asr's recording is changed and saved before the alarm, and the played list below shows
        // the name resolving to the asset adhan/makka2.mp3.
        Core.s().prayers[3].sound = "makka2";
        Core.save();
        assertNotNull(alarm(today[3]));
        Notification note = posted();
        assertEquals("حان الآن وقت أذان العصر", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("إغلاق", note.actions[0].title.toString());
        assertEquals("كتم الصوت", note.actions[1].title.toString());
        Intent window = shadowOf(app()).getNextStartedActivity();
        assertEquals(AlertActivity.class.getName(), window.getComponent().getClassName());
        // The window gets the alert as a JSON info extra, carrying the same title as the
        // notification.
        assertEquals("حان الآن وقت أذان العصر", Json.map(Json.parse(window.getStringExtra("info"))).get("title"));
        // Harness's descriptor transform tags each asset by its offset in the apk, so this
        // equality means exactly that file was played and nothing else.
        assertEquals(List.of(asset("adhan/makka2.mp3")), played);
        assertTrue(Player.playing());
        // Fired once: the same moment again starts nothing.
        assertNull(alarm(today[3]));
    }

    @Test
    public void reminderSpeaksOrChimesWithoutAWindow() {
        // Ten minutes before Asr the reminder fires: a different title and no window started.
        assertNotNull(alarm(today[3] - 10 * 60_000L));
        assertEquals("اقترب وقت أذان صلاة العصر", posted().extras.getString(Notification.EXTRA_TITLE));
        assertNull(shadowOf(app()).getNextStartedActivity());
        speechEngineReady();
        assertEquals("اقترب وقت أذان صلاة العصر", spoken());

        Core.s().prayers[4].preVoice = "chime";
        Core.save();
        assertNotNull(alarm(today[4] - 10 * 60_000L));
        // The list holds only the chime, so the spoken Asr reminder above handed nothing to the
        // media player.
        assertEquals(List.of(DataSource.toDataSource(new File(Core.dataDir(), "chime.wav").getAbsolutePath())), played);

        // Muted while speaking: the stopped engine reports onStop alone, and the reminder ends.
        assertNotNull(alarm(today[5] - 10 * 60_000L));
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).runOneTask();
        UtteranceProgressListener progress = shadowOf(engine).getUtteranceProgressListener();
        // The listener is kept and detached from the engine, so the only progress callback is the
        // onStop the test delivers after the mute; until then Player still reports playing.
        engine.setOnUtteranceProgressListener(null);
        app().sendBroadcast(new Intent(app(), Receiver.class).setAction(Receiver.MUTE));
        idle();
        assertTrue(Player.playing());
        progress.onStop("adhan", true);
        idle();
        assertFalse(Player.playing());
    }

    @Test
    public void muteCloseAndAutoClose() {
        assertNotNull(alarm(today[3]));
        app().sendBroadcast(new Intent(app(), Receiver.class).setAction(Receiver.MUTE));
        idle();
        assertTrue(Player.muted());
        // Mute flips the second action to its unmute title; the window is built from the recorded
        // intent so CLOSE can be seen finishing it.
        assertEquals("تشغيل الصوت", posted().actions[1].title.toString());
        ActivityController<AlertActivity> window =
                Robolectric.buildActivity(AlertActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
        app().sendBroadcast(new Intent(app(), Receiver.class).setAction(Receiver.CLOSE));
        idle();
        assertFalse(Player.playing());
        assertNull(posted());
        assertTrue(window.get().isFinishing());

        // After adhanClose seconds the alert closes by itself …
        Core.s().adhanClose = 120;
        assertNotNull(alarm(today[4]));
        // With 120 seconds set the alert is still up at 119 and gone by 121; AlertService.info is
        // non-null while the alert is shown and null after it closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertNotNull(AlertService.info);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(AlertService.info);
        // … and with 0 it stays.
        Core.s().adhanClose = 0;
        assertNotNull(alarm(today[5]));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        assertNotNull(AlertService.info);
    }

    @Test
    public void alertPageBridge() {
        // A preview for prayer 2, Dhuhr, on the faked Friday, so the page's title uses the Jumuah
        // name, and nothing is playing or muted.
        Map<String, Object> info = Schedule.describe(Planner.preview(1, 2), true);
        ActivityController<AlertActivity> window =
                Robolectric.buildActivity(AlertActivity.class, AlertActivity.intent(app(), info)).setup();
        android.webkit.WebView page = web(window.get());
        assertEquals("https://appassets.androidplatform.net/ui/alert.html", shadowOf(page).getLastLoadedUrl());
        Map<String, Object> seen = Json.map(Json.parse((String) bridge(page, "info")));
        assertEquals("حان الآن وقت أذان الجمعة", seen.get("title"));
        assertEquals("dark", seen.get("theme"));
        assertEquals(false, seen.get("playing"));
        assertEquals(false, seen.get("muted"));
        assertFalse(((String) seen.get("dua")).isEmpty());
        bridge(page, "close");
        assertTrue(window.get().isFinishing());
    }

    @Test
    public void systemEventsAndTheRefreshReschedule() throws Exception {
        // The alarms App set at start, from the real clock.
        long before = nextAlarm();
        // Just after Maghrib in Makkah: the map point below has its Isha reminder next.
        Core.fakeNow = today[4] + 60_000L;
        app().sendBroadcast(new Intent("android.intent.action.SCREEN_ON").setClass(app(), SystemReceiver.class));
        idle();
        // SCREEN_ON leaves the alarms set at start alone, while BOOT_COMPLETED sets them again
        // from the faked clock, making the earliest alarm the first of Planner.nextTimes.
        assertEquals(before, nextAlarm());
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app(), SystemReceiver.class));
        idle();
        assertEquals((long) Planner.nextTimes(Core.fakeNow, 1).get(0), nextAlarm());

        // The refresh reschedules and fetches the official year for a Saudi map point.
        Cities.applyPoint(26.0, 44.0, "", "map");
        Core.save();
        long reminder = nextAlarm();
        // Changed in memory only; the refresh's reschedule reads the live settings, so the Isha
        // reminder drops out and the next alarm moves later.
        Core.s().prayers[5].preOn = false;   // not saved: only a reschedule sees it
        app().sendBroadcast(new Intent(app(), Receiver.class).setAction(Alarms.REFRESH));
        idle();
        assertTrue(nextAlarm() > reminder);
        assertEquals((long) Planner.nextTimes(Core.fakeNow, 1).get(0), nextAlarm());
        File year = new File(Core.dataDir(), "official/26.000_44.000_2026.txt");
        // The year file is written in the background; the loop waits up to 200 × 50 ms, ten
        // seconds.
        for (int i = 0; i < 200 && !year.isFile(); i++) Thread.sleep(50);
        assertTrue(year.isFile());
    }

    /** The earliest alert alarm, leaving out the refresh. */
    static long nextAlarm() {
        // Long.MAX_VALUE stands for no ALARM scheduled, which ScreenTest's alertSettings expects
        // after alerts are turned off.
        long next = Long.MAX_VALUE;
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (Alarms.ALARM.equals(shadowOf(a.operation).getSavedIntent().getAction())) next = Math.min(next, a.triggerAtTime);
        return next;
    }

    @Test
    public void silentPhonePostsButPlaysNothing() {
        // With the ringer silent the alert still posts its notification but hands no source to the
        // player.
        app().getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertNotNull(alarm(today[3]));
        assertNotNull(posted());
        assertTrue(played.isEmpty());
    }
}
