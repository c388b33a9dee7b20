/*
 * Works out the six daily times for a date and caches each day's result in a shared map guarded by
 * the class lock. The source is chosen in order: manually fixed minutes, then official tables
 * (bundled before fetched), then astronomical calculation. Those times feed the night split, the
 * alert list, the previous/next marker and the screen summary, so every query here ends up in
 * times(). Zone helpers convert between local wall time and UTC milliseconds, with a switch to UTC
 * for one city zone from a fixed instant. The cache ignores settings, so old entries stay until
 * reset() clears them.
 */
package sa.melravex.adhan.core;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** يجمع: الأوقات الفعلية يوم بيوم، الأحداث (تذكير/أذان/إقامة)، الليل الشرعي،
 *  وتلخيص كل تنبيه للشاشة. */
public final class Schedule {

    /**
     * Alert kinds; the sort in events() breaks ties by this value, so at the same instant PRE
     * comes before ADHAN and ADHAN before IQAMA.
     */
    public static final int PRE = 0, ADHAN = 1, IQAMA = 2;

    /** مصدر أوقات اليوم. */
    public static final int COMPUTED = 0, BUNDLED = 1, FETCHED = 2;

    /** دعاء ما بعد الأذان يُعرض على شاشة الأذان. */
    public static final String DUA = "\u0645\u064e\u0646 \u0642\u0627\u0644 \u062d\u064a\u0646 \u064a\u064e\u0633\u0645\u064e\u0639\u064f \u0627\u0644\u0646\u0650\u0651\u062f\u0627\u0621\u064e: \u0627\u0644\u0644\u064e\u0651\u0647\u064f\u0645\u064e\u0651 \u0631\u064e\u0628\u064e\u0651 \u0647\u0630\u0650\u0647 \u0627\u0644\u062f\u064e\u0651\u0639\u0652\u0648\u064e\u0629\u0650 \u0627\u0644\u062a\u064e\u0651\u0627\u0645\u064e\u0651\u0629\u0650\u060c \u0648\u0627\u0644\u0635\u064e\u0651\u0644\u0627\u0629\u0650 \u0627\u0644\u0642\u0627\u0626\u0650\u0645\u064e\u0629\u0650\u060c \u0622\u062a\u0650 \u0645\u064f\u062d\u064e\u0645\u064e\u0651\u062f\u0627\u064b \u0627\u0644\u0648\u064e\u0633\u0650\u064a\u0644\u064e\u0629\u064e \u0648\u0627\u0644\u0641\u064e\u0636\u0650\u064a\u0644\u064e\u0629\u064e\u060c \u0648\u0627\u0628\u0652\u0639\u064e\u062b\u0652\u0647\u064f \u0645\u064e\u0642\u0627\u0645\u0627\u064b \u0645\u064e\u062d\u0652\u0645\u064f\u0648\u062f\u0627\u064b \u0627\u0644\u0630\u064a \u0648\u0639\u064e\u062f\u0652\u062a\u064e\u0647\u064f\u060c \u062d\u064e\u0644\u064e\u0651\u062a\u0652 \u0644\u0647 \u0634\u064e\u0641\u0627\u0639\u064e\u062a\u064a \u064a\u064e\u0648\u0645\u064e \u0627\u0644\u0642\u0650\u064a\u0627\u0645\u064e\u0629\u0650.";
    /**
     * Passed through Text.digits in describe() and sent only when the adhan screen is shown.
     */
    public static final String DUA_SOURCE = "\u0635\u062d\u064a\u062d \u0627\u0644\u0628\u062e\u0627\u0631\u064a (614)";

    private Schedule() {}

    // كاش الأوقات لكل يوم؛ يُفرغ كله إذا تجاوز 500 يوم.
    private static final Map<LocalDate, long[]> cache = new HashMap<>();

    /**
     * Needed after any settings or data change, because cached arrays are keyed only by date.
     */
    public static synchronized void reset() { cache.clear(); }

    /**
     * Modes other than manual or city, an unknown city, or any exception from building the zone
     * fall back to the system default zone.
     */
    public static ZoneId zone() {
        Settings s = Core.s();
        try {
            if (s.tzMode.equals("manual")) {
                // The offset is clamped to the range -12 to +14 hours and rounded to whole
                // minutes; for example, 5.5 becomes 330 minutes, which is 19800 seconds.
                double h = Math.max(-12, Math.min(14, s.tzOffset));
                return ZoneOffset.ofTotalSeconds((int) Math.round(h * 60) * 60);
            }
            if (s.tzMode.equals("city")) {
                String iana = Cities.iana(s.tzId);
                if (iana != null) return ZoneId.of(iana);
            }
        } catch (Exception e) { Core.log("tz: " + e); }
        return ZoneId.systemDefault();
    }

    /* ابتداءً من هذا التاريخ يُعامل توقيت Africa/Casablanca (في وضع المدينة) على أنه UTC. */
    private static final long MOROCCO_GMT =
            Instant.parse("2026-09-20T01:00:00Z").toEpochMilli();

    /**
     * From MOROCCO_GMT onward, and only in city mode when the chosen zone is Africa/Casablanca,
     * local time is read as UTC.
     */
    private static ZoneId zoneAt(long utcMs) {
        ZoneId z = zone();
        if (utcMs >= MOROCCO_GMT && Core.s().tzMode.equals("city")
                && z.getId().equals("Africa/Casablanca"))
            return ZoneOffset.UTC;
        return z;
    }

    public static LocalDateTime local(long utcMs) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(utcMs), zoneAt(utcMs));
    }

    /**
     * The first conversion uses the plain zone only to find the instant; if zoneAt picks a
     * different zone at that instant, the wall time is reinterpreted in that zone.
     */
    private static long toUtc(LocalDateTime ldt) {
        long ms0 = ldt.atZone(zone()).toInstant().toEpochMilli();
        ZoneId apply = zoneAt(ms0);
        return apply.equals(zone()) ? ms0
                : ldt.atZone(apply).toInstant().toEpochMilli();
    }

    public static LocalDate today() { return local(Core.now()).toLocalDate(); }

    /** هل تنطبق الأوقات الرسمية السعودية؟ (بلا أوقات يدوية + أم القرى + عصر جمهور + توقيت مدينة + السعودية) */
    public static boolean officialApplies() {
        Settings s = Core.s();
        return !s.customEnabled
                && s.method.equals("ummalqura")
                && s.asr.equals("standard")
                && s.tzMode.equals("city")
                && s.country.equals("السعودية");
    }

    /** [6 أوقات] بدقائق من منتصف الليل — الأرقام الرسمية. */
    private static int[] official(LocalDate date, int[] src) {
        // Returns null whenever the settings fail officialApplies(), so times() falls back to
        // calculation.
        if (!officialApplies()) return null;
        Cities.City c = Cities.chosen();
        // Bundled tables need a chosen city with a positive id and take precedence over fetched
        // data; src, when given, records which source answered.
        int[] book = (c != null && c.id > 0) ? Official.bundled(c.id, date) : null;
        if (book != null) { if (src != null) src[0] = BUNDLED; return book; }
        int[] got = Official.fetched(Core.s().lat, Core.s().lng, date);
        if (got != null && src != null) src[0] = FETCHED;
        return got;
    }

    /** مصدر توقيت اليوم لإظهار الحالة في الواجهة. */
    public static int sourceOf(LocalDate date) {
        // A one-element array serves as an out-parameter; it stays COMPUTED when neither official
        // source has the date.
        int[] src = new int[]{COMPUTED};
        official(date, src);
        return src[0];
    }

    /** أوقات الفجر→العشاء ليوم التقويم مع التعديلات والتوقيت الصيفي. */
    public static synchronized long[] times(LocalDate date) {
        // Callers get the cached array itself, so writing into it changes what later calls return.
        long[] hit = cache.get(date);
        if (hit != null) return hit;
        Settings s = Core.s();
        long[] r = new long[6];
        // Summer time adds a flat 60 minutes to every time in all three branches.
        long summer = s.summerTime ? 60 : 0;
        if (s.customEnabled) {                       // أوقات مثبّتة يدوياً
            for (int i = 0; i < 6; i++) {
                // Manual minutes count from local midnight and skip the per-prayer adjust values.
                r[i] = toUtc(date.atStartOfDay().plusMinutes(s.customMinutes[i] + summer));
            }
        } else {
            int[] off = official(date, null);        // الرسمية مع التعديلات
            if (off != null) {
                // UTC midnight minus three hours is midnight at +03:00; with off[0] = 300, the
                // first time lands at 05:00 +03:00 before adjustments.
                long midnight = date.toEpochDay() * 86400000L - 3 * 3600000L;  // +03:00 ثابت
                for (int i = 0; i < 6; i++)
                    r[i] = midnight + (off[i] + s.adjust[i] + summer) * 60000L;
            } else {
                long[] loc = Astro.compute(date, s.lat, s.lng, Astro.method(s.method),
                        s.asr.equals("hanafi"), s.highLat, Hijri.isRamadan(date));
                for (int i = 0; i < 6; i++) {
                    // loc holds seconds, hence the factor 1000; the adjust minutes and summer
                    // minutes are added in milliseconds.
                    r[i] = loc[i] * 1000L + (s.adjust[i] + summer) * 60000L;
                }
            }
        }
        // The whole map is cleared, not trimmed, once it holds more than 500 days.
        if (cache.size() > 500) cache.clear();
        cache.put(date, r);
        return r;
    }

    /** جلب رسمي لهذه السنة والتالية إن لم تكفِ البيانات المضمّنة. true عند التغيير. */
    public static boolean fetchOfficial() {
        Settings s = Core.s();
        // Returns false without fetching when online fetching is off or official times do not
        // apply.
        if (!s.officialOnline || !officialApplies()) return false;
        Cities.City c = Cities.chosen();
        boolean any = false;
        LocalDate t = today();
        for (LocalDate d : new LocalDate[]{t, t.plusYears(1)}) {
            // A bundled entry for the year's last day stands for a full offline year, so that year
            // is not fetched.
            if (c != null && c.id > 0
                    && Official.bundled(c.id, LocalDate.of(d.getYear(), 12, 31)) != null)
                continue;   // شبكة يومية كاملة — الأوفلاين يكفي لهذه السنة
            any |= Official.ensure(s.lat, s.lng, d.getYear());
        }
        // Any change empties the cache so the next times() call reads the new data.
        if (any) reset();
        return any;
    }

    /**
     * Rounds to the nearest minute with halves going up; floorDiv keeps this correct for negative
     * values, for example 89,999 gives 60,000 and 90,000 gives 120,000.
     */
    private static long roundMinute(long ms) { return Math.floorDiv(ms + 30000, 60000) * 60000L; }

    /** [منتصف الليل الشرعي، بداية الثلث الأخير] لليلة التي تبدأ بمغرب هذا اليوم. */
    public static long[] night(LocalDate date) {
        // Index 4 of one day and index 0 of the next day bound the night; with 18:00 and 04:00 the
        // length is ten hours, giving midnight 23:00 and the last third from 00:40.
        long m = times(date)[4];
        long f = times(date.plusDays(1))[0];
        long len = f - m;
        return new long[]{ roundMinute(m + len / 2), roundMinute(m + len * 2 / 3) };
    }

    /** التنبيهات (تذكير، أذان، إقامة) من أمس حتى days يوماً بعد from، مرتبة زمنياً. */
    public static List<Event> events(LocalDate from, int days) {
        List<Event> out = new ArrayList<>();
        if (Core.s().alertsOff) return out;
        // Covers days + 2 dates, so an alert belonging to yesterday's times that falls after
        // midnight is still listed.
        for (int di = -1; di <= days; di++) {   // يبدأ من الأمس
            LocalDate d = from.plusDays(di);
            long[] t = times(d);
            for (int p = 0; p < 6; p++) {
                Settings.Prayer pr = Core.s().prayers[p];
                if (pr.preOn)
                    add(out, d, p, PRE, t[p], t[p] - pr.preMin * 60000L);
                if (pr.adhanOn)
                    add(out, d, p, ADHAN, t[p], t[p]);
                if (p != 1 && pr.iqamaOn)          // ليست للشروق (لا صلاة)
                    add(out, d, p, IQAMA, t[p], t[p] + pr.iqamaMin * 60000L);
            }
        }
        Collections.sort(out, new Comparator<Event>() {
            public int compare(Event a, Event b) {
                int c = Long.compare(a.at, b.at);
                return c != 0 ? c : Integer.compare(a.kind, b.kind);
            }
        });
        return out;
    }

    private static void add(List<Event> out, LocalDate d, int p, int kind, long prayer, long at) {
        Event e = new Event();
        e.date = d; e.prayer = p; e.kind = kind; e.at = at; e.prayerAt = prayer;
        out.add(e);
    }

    /** ما بعد الآن، مقتصراً على N. */
    public static List<Event> upcoming(long now, int n) {
        // Three days ahead plus yesterday gives enough events to fill n. Only events strictly
        // after now count, and because the size check comes after the add, n of zero or less still
        // returns one event.
        List<Event> all = events(local(now).toLocalDate(), 3);
        List<Event> out = new ArrayList<>();
        for (Event e : all) {
            if (e.at <= now) continue;
            out.add(e);
            if (out.size() >= n) break;
        }
        return out;
    }

    /** موضع الآن: [آخر وقت مضى, الوقت التالي]. */
    public static Mark[] around(long now) {
        LocalDate d = local(now).toLocalDate();
        Mark prev = null, next = null;
        // Scans yesterday through two days ahead. A time equal to now counts as passed, so prev
        // holds the latest time at or before now and next the earliest after it.
        for (int di = -1; di <= 2; di++) {
            LocalDate dd = d.plusDays(di);
            long[] t = times(dd);
            for (int p = 0; p < 6; p++) {
                Mark m = new Mark();
                m.prayer = p; m.at = t[p]; m.date = dd;
                if (t[p] <= now) { if (prev == null || t[p] > prev.at) prev = m; }
                else if (next == null || t[p] < next.at) next = m;
            }
        }
        return new Mark[]{prev, next};
    }

    /** العبارة العربية للحدث. */
    public static String phrase(Event e) {
        // Index 1 is sunrise, which has its own wording because it has no prayer.
        String n = Text.prayerName(e.prayer, e.date);
        if (e.kind == IQAMA) return "اقتربت إقامة صلاة " + n;
        if (e.kind == PRE)
            return e.prayer == 1 ? "اقترب وقت الشروق" : "اقترب وقت أذان صلاة " + n;
        // kind == ADHAN
        return e.prayer == 1 ? "حان وقت الشروق" : "حان وقت صلاة " + n;
    }

    /** تلخيص تنبيه للشاشة (العنوان، الملاحظة، الوقت، الدعاء). */
    public static Map<String, Object> describe(Event e, boolean force) {
        Settings.Prayer pr = Core.s().prayers[e.prayer];
        String n = Text.prayerName(e.prayer, e.date);
        boolean adhan = e.kind == ADHAN && e.prayer != 1;   // الشروق لا شاشة له
        // Only an adhan for a real prayer may open the screen, and force overrides the per-prayer
        // adhanType choice.
        boolean screen = adhan && (force || pr.adhanType.equals("screen"));
        String title, note;
        if (e.kind == PRE) {
            title = phrase(e);
            note = "باقي " + Text.minutes(pr.preMin) + (e.prayer == 1 ? " على الشروق" : " على الأذان");
        } else if (e.kind == IQAMA) {
            title = phrase(e);                         // "اقتربت إقامة صلاة …"
            note = "مضى على الأذان " + Text.minutes(pr.iqamaMin);
        } else {
            // This title differs from phrase(e), which is still sent separately under the phrase
            // key.
            title = e.prayer == 1 ? "حان وقت الشروق" : "حان الآن وقت أذان " + n;
            note = e.prayer == 1 ? "خرج وقت صلاة الفجر" : "";
        }
        return Json.obj(
                "title", title, "note", note,
                "time", Text.time(local(e.prayerAt), true),
                "screen", screen,
                "dua", screen ? DUA : "",
                "duaSource", screen ? Text.digits(DUA_SOURCE) : "",
                "phrase", phrase(e),
                "prayer", e.prayer, "kind", e.kind);
    }

    /** حدث تنبيه في التسلسل. */
    public static final class Event {
        public LocalDate date;     // تاريخ الوقت المرجعي للصلاة
        public int prayer;
        public int kind;           // PRE/ADHAN/IQAMA
        public long at;            // وقت التنبيه نفسه
        public long prayerAt;      // وقت الصلاة

        /**
         * Unique within one events() list, since each date, prayer and kind is added at most once.
         */
        public String key() { return date + "-" + prayer + "-" + kind; }
    }

    /** علامة زمنية مرجعية. */
    public static final class Mark {
        /**
         * Returned by around(), which leaves prev or next null only if no scanned time falls on
         * that side of now.
         */
        public LocalDate date; public int prayer; public long at;
    }
}
