/*
 * Exercises the main screen's jobs the way its page does, through MainActivity's Native object:
 * call answers are JSON maps checked field by field, and act changes a setting and answers with
 * the page. Each test starts from launch(), with Harness's clock at Friday 13 March 2026 noon, so
 * Dhuhr is named Jumuah and Schedule.times(FRIDAY) gives the epoch-millisecond times to compare.
 * Besides answers, tests look at Core settings, started intents, requested permissions, the
 * player, speech, and the JavaScript the qibla sends back to the page.
 */
package sa.melravex.adhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;

import sa.melravex.adhan.core.Core;
import sa.melravex.adhan.core.Json;
import sa.melravex.adhan.core.Planner;
import sa.melravex.adhan.core.Schedule;
import sa.melravex.adhan.core.Sounds;

/** The screen's jobs, driven through MainActivity's Native object as the page drives them. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest extends Harness {
    /**
     * The date of Harness's FRIDAY_NOON, used to read that day's times.
     */
    static final LocalDate FRIDAY = LocalDate.of(2026, 3, 13);

    @Before
    public void open() {
        // launch drains the first run's notification request, so started() below sees only what
        // each test causes.
        launch();
    }

    Intent started() {
        // Consumes the next recorded activity intent, or null when the last act started none.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void home() {
        long[] t = Schedule.times(FRIDAY);
        // One minute before the adhan: row 1, sunrise, is current and row 2 coming, and the
        // countdown is Text.span(60 000), 60 seconds shown as 0:01:00 in Arabic-Indic digits.
        Core.fakeNow = t[2] - 60_000L;
        Map<String, Object> home = call("home");
        String[] names = {"الفجر", "الشروق", "الجمعة", "العصر", "المغرب", "العشاء"};
        for (int i = 0; i < 6; i++) {
            assertEquals(names[i], row(home, i).get("name"));
            // Times rise strictly through the day, the order every per-prayer array keeps.
            if (i > 0) assertTrue(t[i - 1] < t[i]);
        }
        assertEquals("باقي على أذان الجمعة", home.get("label"));
        assertEquals("٠:٠١:٠٠", home.get("count"));
        assertEquals(true, row(home, 2).get("coming"));
        assertEquals(true, row(home, 1).get("current"));

        // Three minutes after the adhan: counting up, the iqama reminder still ahead.
        Core.fakeNow = t[2] + 3 * 60_000L;
        // Three minutes past, the label counts up, next moves to Asr, and the sub line puts the
        // iqama reminder 7 minutes off, so it falls 10 minutes after the adhan; 7 lies in 3..10,
        // so Text.minutes picks the plural form.
        home = call("home");
        assertEquals("مضى على أذان الجمعة", home.get("label"));
        assertEquals("٠:٠٣:٠٠", home.get("count"));
        assertEquals("تذكير الإقامة بعد ٧ دقائق", home.get("sub"));
        assertEquals("العصر", Json.map(home.get("next")).get("name"));
        assertEquals(true, row(home, 2).get("current"));
        // At eleven minutes the iqama reminder has passed and the sub line is empty.
        Core.fakeNow = t[2] + 11 * 60_000L;
        assertEquals("", call("home").get("sub"));
    }

    @Test
    public void calendar() {
        // February 2026 has 28 days and begins on a Sunday, and its offset is 0, so the offset
        // counts blank cells from Sunday.
        Map<String, Object> feb = call("calendar", "year", 2026, "month", 2, "day", 18);
        List<Object> days = Json.list(feb.get("days"));
        assertEquals(28, days.size());
        assertEquals(0, ((Number) feb.get("offset")).intValue());   // 1 February 2026 is a Sunday
        // Index 17 is 18 February, 1 Ramadan, and index 16 the day before it; the picked day is
        // marked and named with the day name, two spaces, then Text.gregorian's form.
        Map<String, Object> first = Json.map(days.get(17)), before = Json.map(days.get(16));
        assertEquals("١", first.get("hijri"));
        assertEquals(true, first.get("ramadan"));
        assertEquals(false, before.get("ramadan"));
        assertEquals(true, first.get("selected"));
        assertEquals("الأربعاء  ١٨ فبراير ٢٠٢٦", feb.get("selected"));
        // The picked day's rows are that day's times, as home shows them on the day.
        Core.fakeNow = FRIDAY_NOON - 23 * 86_400_000L;
        // The faked clock is now 23 days before 13 March, that is 18 February, so home shows the
        // picked day's times; back is true for this month and false for the call with year 0.
        assertEquals(times(call("home")), times(feb));
        assertEquals(true, feb.get("back"));
        // 1 March 2026 is a Sunday after February's 28 days, and March's 31 days add 3 weekdays,
        // so 1 April is a Wednesday and the offset is 3.
        assertEquals(3, ((Number) call("calendar", "year", 2026, "month", 4).get("offset")).intValue());
        // Months run from January 1950 to December 2076: no prev before the first, no next after
        // the last, and November 2076 still has one.
        assertNull(call("calendar", "year", 1950, "month", 1).get("prev"));
        assertNull(call("calendar", "year", 2076, "month", 12).get("next"));
        assertNotNull(call("calendar", "year", 2076, "month", 11).get("next"));
        assertEquals(false, call("calendar", "year", 0).get("back"));
    }

    /**
     * The time strings of an answer's rows, in row order.
     */
    static List<String> times(Map<String, Object> answer) {
        List<String> out = new ArrayList<>();
        for (Object r : Json.list(answer.get("rows"))) out.add((String) Json.map(r).get("time"));
        return out;
    }

    @Test
    public void settingsPages() {
        // Each entry is id, expected parent and expected title; the unknown id answers with the
        // settings page's title and no parent.
        String[][] pages = {{"settings", null, "الإعدادات"}, {"general", "settings", "عام"}, {"theme", "settings", "المظهر"},
                {"location", "settings", "الموقع"}, {"method", "settings", "طريقة الحساب"}, {"adjust", "settings", "تعديل الأوقات"},
                {"summer", "settings", "التوقيت الصيفي"}, {"format", "settings", "تنسيق الوقت"},
                {"alerts", "settings", "التنبيهات والأصوات"}, {"pre", "alerts", "قبل الأذان"}, {"adhan", "alerts", "وقت الأذان"},
                {"iqama", "alerts", "تذكير الإقامة"}, {"permissions", "settings", "أذونات الأذان"},
                {"update", "settings", "تحديث البرنامج"}, {"nothing", null, "الإعدادات"}};
        Set<Object> linked = new HashSet<>();
        for (String[] p : pages) {
            // fresh true asks for the page built anew; every page must carry items.
            Map<String, Object> page = call("page", "id", p[0], "fresh", true);
            assertEquals(p[0], p[2], page.get("title"));
            assertEquals(p[0], p[1], page.get("parent"));
            assertFalse(Json.list(page.get("items")).isEmpty());
            // Collects every link target, so the check below finds any page a link opens that this
            // table lacks.
            for (Map<String, Object> n : nodes(page)) if (n.get("t").equals("link")) linked.add(n.get("go"));
        }
        // Every page a link opens is one the registry knows.
        for (String[] p : pages) linked.remove(p[0]);
        assertTrue(linked.toString(), linked.isEmpty());

        // A granted permission shows no button; a missing one shows its request.
        ShadowSettings.setCanDrawOverlays(true);
        // A card counts when its first child is a status node; its request button must appear
        // exactly when ok is false, and the count must match App.device.permissions(), one card
        // per permission.
        int seen = 0;
        for (Object card : Json.list(call("page", "id", "permissions").get("items"))) {
            List<Object> kids = Json.list(Json.map(card).get("c"));
            if (kids.isEmpty() || !"status".equals(Json.map(kids.get(0)).get("t"))) continue;
            boolean ok = (Boolean) Json.map(kids.get(0)).get("ok");
            boolean button = false;
            for (Object k : kids) button |= "btn".equals(Json.map(k).get("t"));
            assertEquals(String.valueOf(Json.map(kids.get(0)).get("title")), !ok, button);
            seen++;
        }
        assertEquals(App.device.permissions().size(), seen);
    }

    @Test
    public void location() {
        // Search finds the city with ه written in place of ة; a one-letter query returns no
        // results and no none message.
        Map<String, Object> found = Json.map(Json.list(call("search", "q", "المدينه المنوره").get("results")).get(0));
        assertEquals("المدينة المنورة", found.get("name"));
        Map<String, Object> one = call("search", "q", "م");
        assertTrue(Json.list(one.get("results")).isEmpty());
        assertNull(one.get("none"));

        // Country, region and city: the city brings its coordinates, method and zone.
        long fajr = Schedule.times(FRIDAY)[0];
        act("country", "السعودية");
        act("region", "القصيم");
        List<Object> cities = new ArrayList<>();
        // Cities come from the select node on the location page; each option is a pair whose
        // second item is the label, the first of them being the prompt.
        for (Map<String, Object> n : find("location", "المدينة"))
            if ("select".equals(n.get("t"))) for (Object o : Json.list(n.get("options"))) cities.add(Json.list(o).get(1));
        assertEquals(Arrays.asList("اختر المدينة", "بريدة", "عنيزة"), cities);
        // Choosing option 0 of Egypt's cities brings Cairo's coordinates, calculation method and
        // time zone, and Fajr moves with them.
        act("country", "مصر");
        act("city:مصر", 0);
        assertEquals("القاهرة", Core.s().city);
        assertEquals(30.0444, Core.s().lat, 1e-9);
        assertEquals("egypt", Core.s().method);
        assertEquals("Egypt Standard Time", Core.s().tzId);
        assertNotEquals(fajr, Schedule.times(FRIDAY)[0]);

        // A long map link carries @lat,lng, which becomes the location under the given place name.
        act("link", true, "link", "https://www.google.com/maps/place/X/@21.5433,39.1728,17z", "place", "بيتي");
        assertEquals(21.5433, Core.s().lat, 1e-9);
        assertEquals("بيتي", Core.s().locName);
        // A blank link and text without coordinates each leave one message on the location page
        // and keep the last location.
        act("link", true, "link", " ");
        assertEquals(1, find("location", "الصق الرابط أو اكتب الإحداثيات أول.").size());
        act("link", true, "link", "بيتنا قريب من المسجد");
        assertEquals(1, find("location", "ما قدرت أقرأ الإحداثيات").size());
        assertEquals(21.5433, Core.s().lat, 1e-9);

        // The short national address is upper-cased with the space dropped and opened as a map
        // search; four characters start nothing and show the four-letter rule.
        act("national", true, "national", "abcd 1234");
        Intent map = started();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("https://www.google.com/maps/search/ABCD1234", map.getDataString());
        act("national", true, "national", "AB12");
        assertNull(started());
        assertEquals(1, find("location", "العنوان الوطني المختصر: ٤ حروف").size());

        // mapInfo reports the nearest city for a point before it is chosen; mapPick then saves it
        // with source map.
        assertTrue(((String) call("mapInfo", "lat", 21.56, "lng", 39.2).get("info")).contains("أقرب مدينة: جدة"));
        act("mapPick", true, "lat", 24.0, "lng", 45.0, "place", "مزرعتي");
        assertEquals("مزرعتي", Core.s().locName);
        assertEquals("map", Core.s().locSource);
        assertEquals(24.0, Core.s().lat, 1e-9);

        // GPS: asked for without permission; with it, the phone's fix becomes the location.
        act("locate", true);
        // Without the location permission, locate asks for it; once granted with GPS on, it shows
        // a locating line until the simulated fix arrives and becomes lat and lng.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager places = app().getSystemService(LocationManager.class);
        shadowOf(places).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        act("locate", true);
        assertEquals(1, find("location", "يحدد موقعك الحين").size());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.5);
        fix.setLongitude(45.25);
        fix.setTime(System.currentTimeMillis());
        shadowOf(places).simulateLocation(fix);
        idle();
        assertEquals(25.5, Core.s().lat, 1e-9);
        assertEquals(45.25, Core.s().lng, 1e-9);
        assertTrue(find("location", "يحدد موقعك الحين").isEmpty());
    }

    @Test
    public void calculationAndDisplay() {
        // Far north in June the rule for high latitudes decides Fajr.
        act("city:المملكة المتحدة", 0);
        // Option 0 of the United Kingdom's cities lies far north; on 21 June Fajr from the default
        // high-latitude rule differs from the one with the rule set to none.
        String angle = times(call("calendar", "year", 2026, "month", 6, "day", 21)).get(0);
        act("highLat", "none");
        assertNotEquals(angle, times(call("calendar", "year", 2026, "month", 6, "day", 21)).get(0));

        // Back in Makkah, each change is measured against the value before it: the egypt method
        // puts Fajr over 3 minutes earlier, hanafi Asr over 30 minutes later, and summer time adds
        // exactly 3 600 000 ms to Dhuhr.
        act("city:السعودية", 2);   // مكة المكرمة, on the official table
        long[] t = Schedule.times(FRIDAY).clone();
        act("method", "egypt");
        assertTrue(Schedule.times(FRIDAY)[0] < t[0] - 3 * 60_000L);   // 19.5 degrees before 18.5
        long asr = Schedule.times(FRIDAY)[3];
        act("asr", "hanafi");
        assertTrue(Schedule.times(FRIDAY)[3] > asr + 30 * 60_000L);
        long dhuhr = Schedule.times(FRIDAY)[2];
        act("summer", true);
        assertEquals(dhuhr + 3_600_000L, Schedule.times(FRIDAY)[2]);
        act("tzMode", "manual");
        // A manual offset of 0 makes the zone UTC: Dhuhr near 12:30 at UTC+3 plus an hour of
        // summer time is 13:30 there, 10:30 at UTC, so the row starts with ١٠:.
        act("tzOffset", 0);
        assertEquals(ZoneOffset.UTC, Schedule.zone());
        // Dhuhr near 12:30 in Makkah, an hour of summer time on top, shown at UTC.
        assertTrue(time(call("home"), 2), time(call("home"), 2).startsWith("١٠:"));
        // The Hijri date is read before the adjustment; with +1 it moves from 24 to 25 Ramadan,
        // and with Arabic digits off and 24-hour time the row reads 10:mm in ASCII digits.
        String hijri = (String) call("home").get("date");
        assertEquals("light", act("theme", "light").get("theme"));
        assertEquals("light", call("app").get("theme"));
        act("hijriAdjust", 1);
        act("digits", false);
        act("hour24", true);
        assertTrue(hijri.startsWith("٢٤ رمضان"));
        assertTrue((String) call("home").get("date"), ((String) call("home").get("date")).startsWith("25 رمضان"));
        assertTrue(time(call("home"), 2).matches("10:\\d\\d"));

        // A restart reads all of it back from the saved file.
        Core.init(Core.dataDir(), name -> app().getAssets().open(name), line -> { }, null);
        // Core.init re-reads the data directory, so these values come from the saved settings file
        // rather than memory.
        sa.melravex.adhan.core.Settings s = Core.s();
        assertEquals(Arrays.asList("egypt", "hanafi", "none", "manual", "light"), Arrays.asList(s.method, s.asr, s.highLat, s.tzMode, s.theme));
        assertEquals(0.0, s.tzOffset, 0);
        assertTrue(s.summerTime && s.hour24 && !s.arabicDigits);
        assertEquals(1, s.hijriAdjust);
    }

    @Test
    public void adjustments() {
        long[] t = Schedule.times(FRIDAY).clone();
        // adjust:0 shifts Fajr by whole minutes; 100 is held at 60, that is 3 600 000 ms, shown as
        // +٦٠, and adjustReset returns to the computed time.
        act("adjust:0", 1);
        assertEquals(t[0] + 60_000L, Schedule.times(FRIDAY)[0]);
        act("adjust:0", 100);
        assertEquals(t[0] + 3_600_000L, Schedule.times(FRIDAY)[0]);
        assertEquals("+٦٠", find("adjust", "الفجر").get(0).get("value"));
        act("adjustReset", true);
        assertEquals(t[0], Schedule.times(FRIDAY)[0]);

        act("custom", true);
        // With custom times on, Dhuhr is set to 13:05; the 12-hour display gives 13 % 12 = 1 and
        // the afternoon mark, ١:٠٥ م.
        act("customHour:2", 13);
        act("customMinute:2", 5);
        assertEquals(LocalTime.of(13, 5), Schedule.local(Schedule.times(FRIDAY)[2]).toLocalTime());
        assertEquals("١:٠٥ م", time(call("home"), 2));
    }

    @Test
    public void alertSettings() {
        long[] t = Schedule.times(FRIDAY);
        // A 20-minute Asr reminder appears among the next six alarm times; with the Asr adhan off,
        // the adhan's own time leaves them.
        act("preMin:3", 20);
        assertTrue(Planner.nextTimes(Core.now(), 6).contains(t[3] - 20 * 60_000L));
        act("adhanOn:3", false);
        assertFalse(Planner.nextTimes(Core.now(), 6).contains(t[3]));
        // Close times are held in range: 9999 becomes 5999 and -5 becomes 0, which
        // Text.closeSummary words as staying until closed.
        act("adhanClose", 9999);
        assertEquals(5999, Core.s().adhanClose);
        act("iqamaClose", -5);
        assertEquals(0, Core.s().iqamaClose);

        // Turning alerts off stops the test adhan, empties Asr's events and leaves no ALARM set,
        // and the app answer flags it.
        act("testAdhan", true);
        assertTrue(Player.playing());
        act("alerts", false);
        assertFalse(Player.playing());
        assertTrue(Schedule.events(FRIDAY, 3).isEmpty());
        assertEquals(Long.MAX_VALUE, AlertTest.nextAlarm());
        assertEquals(true, call("app").get("alertsOff"));
    }

    @Test
    public void sounds() throws Exception {
        act("sound:3", "makka2");
        assertEquals("makka2", Core.s().prayers[3].sound);
        // allSound sets every prayer but index 1, sunrise.
        act("allSound", "makka-ramal");
        for (int p : new int[] {0, 2, 3, 4, 5}) assertEquals("makka-ramal", Core.s().prayers[p].sound);

        // A file from the system picker is copied in and set for that prayer.
        act("sound:4", "*browse*");
        // The browse choice opens the document picker; the picked content is copied in the
        // background, so the loop waits up to 200 × 20 ms for the new name.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/audio%3A7");
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[] {1, 2, 3, 4}));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        for (int i = 0; i < 200 && Core.s().prayers[4].sound.equals("makka-ramal"); i++) Thread.sleep(20);
        String name = Core.s().prayers[4].sound;
        File copied = Sounds.file(name);
        assertNotNull(name, copied);
        assertEquals(4, copied.length());
        // Removing the copied file deletes it, and Sounds.effective falls back to makka1 for
        // Maghrib.
        act("removeSound", name);
        assertFalse(copied.exists());
        assertEquals("makka1", Sounds.effective(Core.s().prayers[4].sound, 4));

        // playSound and testAdhan each toggle: a second call stops what the first started.
        act("playSound:3", true);
        assertTrue(Player.playing());
        assertEquals(asset("adhan/makka-ramal.mp3"), played.get(played.size() - 1));
        act("playSound:3", true);
        assertFalse(Player.playing());
        act("testAdhan", true);
        assertTrue(Player.playing());
        act("testAdhan", true);
        assertFalse(Player.playing());

        // say:0:3 speaks the Asr reminder and testNotify the Asr iqama reminder, each once the
        // speech engine is made ready.
        act("say:0:3", true);
        speechEngineReady();
        assertEquals("اقترب وقت أذان صلاة العصر", spoken());
        act("testNotify", true);
        speechEngineReady();
        assertEquals("اقتربت إقامة صلاة العصر", spoken());

        // A preview starts AlertService with the preview flag and the prayer index taken from the
        // action name.
        act("preview:1:3", true);
        Intent preview = shadowOf(app()).getNextStartedService();
        assertEquals(AlertService.class.getName(), preview.getComponent().getClassName());
        assertTrue(preview.getBooleanExtra("preview", false));
        assertEquals(3, preview.getIntExtra("prayer", -1));
    }

    @Test
    public void permissionsOpenTheirScreens() {
        // Each permission key opens its system screen, checked by intent action; notifications
        // instead asks for the runtime permission.
        String[][] screens = {{"exact", Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM},
                {"battery", Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS},
                {"fullscreen", Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT},
                {"overlay", Settings.ACTION_MANAGE_OVERLAY_PERMISSION},
                {"security", Settings.ACTION_SECURITY_SETTINGS},
                {"voices", TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA}};
        for (String[] s : screens) {
            act("permission:" + s[0], true);
            assertEquals(s[0], s[1], started().getAction());
        }
        act("permission:notifications", true);
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void smallCalls() {
        // copy fills the clipboard and share wraps the text in a chooser.
        bridge("copy", "١٣ مارس ٢٠٢٦");
        assertEquals("١٣ مارس ٢٠٢٦", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        bridge("share", "١٣ مارس ٢٠٢٦");
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("١٣ مارس ٢٠٢٦", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // autoTime answers true here, and openDateSettings opens the date screen.
        assertEquals(true, bridge("autoTime"));
        bridge("openDateSettings");
        assertEquals(Settings.ACTION_DATE_SETTINGS, started().getAction());
        // An https address is opened; the http one starts nothing.
        act("url", "https://example.org/page");
        assertEquals("https://example.org/page", started().getDataString());
        act("url", "http://example.org/page");
        assertNull(started());
        // Uninstall opens a delete request for this app's package.
        act("uninstall", true);
        Intent delete = started();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:sa.melravex.adhan", delete.getDataString());
    }

    Map<String, Object> qiblaState() {
        // The qibla sends its state as a call to window.qiblaUpdate; the JSON argument lies
        // between the first ( and the closing ).
        String js = shadowOf(web()).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("window.qiblaUpdate && qiblaUpdate("));
        return Json.map(Json.parse(js.substring(js.indexOf('(') + 1, js.length() - 1)));
    }

    /** A flat phone turned so that its top points at the given heading. */
    static SensorEvent facing(Sensor sensor, double heading) {
        // A rotation about the vertical axis as the quaternion (0, 0, sin(θ/2), cos(θ/2)) with θ =
        // -heading: for heading 90, half is -π/4 and the values are about (0, 0, -0.707, 0.707).
        double half = Math.toRadians(-heading) / 2;
        return SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[] {0, 0, (float) Math.sin(half), (float) Math.cos(half)}).build();
    }

    @Test
    public void qibla() {
        // Three sensors are added and a Riyadh GPS fix with 8 m accuracy is left as the last known
        // location, so the qibla opens with a bearing at once.
        SensorManager sensors = app().getSystemService(SensorManager.class);
        Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor vector = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        Sensor game = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(magnet);
        shadowOf(sensors).addSensor(vector);
        shadowOf(sensors).addSensor(game);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager places = app().getSystemService(LocationManager.class);
        shadowOf(places).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location riyadh = new Location(LocationManager.GPS_PROVIDER);
        riyadh.setLatitude(24.7136);
        riyadh.setLongitude(46.6753);
        riyadh.setAccuracy(8);
        riyadh.setTime(System.currentTimeMillis());
        shadowOf(places).setLastKnownLocation(LocationManager.GPS_PROVIDER, riyadh);

        bridge("qibla", true);
        Map<String, Object> state = qiblaState();
        double bearing = ((Number) state.get("bearing")).doubleValue();
        assertEquals(243.8, bearing, 0.5);   // Riyadh to the Kaaba, west-south-west
        assertEquals("gps", state.get("source"));
        // The bearing came from the last known fix, and before any sensor event the page only asks
        // for the phone to be held flat.
        assertEquals("خلّ الجوال مستوي", state.get("turn"));

        // The test subtracts the local declination from the heading it feeds, so the app's
        // corrected heading is the bearing itself when aligned.
        float declination = new GeomagneticField(24.7136f, 46.6753f, 0f, System.currentTimeMillis()).getDeclination();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Facing 90 degrees left of the qibla gives the turn-right-90° text; facing it exactly
        // gives aligned.
        shadowOf(sensors).sendSensorEventToListeners(facing(vector, bearing - declination - 90));
        state = qiblaState();
        assertEquals(false, state.get("aligned"));
        assertEquals("لف يمين ٩٠°", state.get("turn"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        shadowOf(sensors).sendSensorEventToListeners(facing(vector, bearing - declination));
        assertEquals(true, qiblaState().get("aligned"));
        assertEquals("أنت متجه للقبلة ✓", qiblaState().get("turn"));

        // Gyro mode, calibrated by the sun: refused while the sun is down.
        Core.fakeNow = FRIDAY_NOON + 10 * 3_600_000L;
        // At 22:00 the sun is down, so sun calibration is refused with a message pointing to
        // calibration by walking.
        bridge("qiblaSet", "mode", "gyro");
        assertEquals("gyro", qiblaState().get("mode"));
        assertEquals("غير معايَر", qiblaState().get("calText"));
        shadowOf(sensors).sendSensorEventToListeners(facing(game, 10));
        bridge("qiblaCalibrate", "sun");
        assertEquals("الشمس تحت الأفق الحين. جرّب المعايرة بالمشي.", qiblaState().get("calMessage"));
        // At nine in the morning the sun sets the gyro's north …
        Core.fakeNow = FRIDAY_NOON - 3 * 3_600_000L;
        bridge("qiblaCalibrate", "sun");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // After calibrating at 09:00, the game rotation reading is taken as facing the sun, so the
        // heading equals the sun's azimuth.
        shadowOf(sensors).sendSensorEventToListeners(facing(game, 10));
        state = qiblaState();
        assertEquals((double) Json.map(state.get("sun")).get("az"), (double) state.get("heading"), 0.5);
        // … and leaving the app and coming back drops it: the gyro starts from a new reference.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        shadowOf(sensors).sendSensorEventToListeners(facing(game, 10));
        assertEquals("غير معايَر", qiblaState().get("calText"));
        assertNull(qiblaState().get("heading"));
        // Stops the qibla.
        bridge("qibla", false);
    }
}
