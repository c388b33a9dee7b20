/*
 * Decides which prayer cues fire now and lists when upcoming cues fall, keeping a record of fired
 * cues in fired.json so a cue is not fired twice. take marks every event inside the timing window
 * that is not already recorded, and returns the one with the highest rank. fired reads the record,
 * and store writes it back after dropping entries more than three days from now. preview builds an
 * event for the current moment outside that record.
 */
package sa.melravex.adhan.core;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Scheduler and duplicate guard for fired cues. */
public final class Planner {
    private Planner() {}

    /**
     * A cue may fire up to 5 s before its time or up to 90 s after it.
     */
    private static final long EARLY = 5_000;
    public static final long LATE = 90_000;

    public static List<Long> nextTimes(long now, int count) {
        List<Long> out = new ArrayList<>();
        for (Schedule.Event e : Schedule.upcoming(now, 40)) {
            if (!out.isEmpty() && out.get(out.size() - 1) == e.at) continue;
            out.add(e.at);
            if (out.size() >= count) break;
        }
        return out;
    }

    private static int rank(Schedule.Event e) {
        // ADHAN ranks highest, then IQAMA, then all others.
        return e.kind == Schedule.ADHAN ? 3 : e.kind == Schedule.IQAMA ? 2 : 1;
    }

    /** Records every cue due now as fired and returns the highest-ranked one, or null. */
    public static synchronized Schedule.Event take(long now) {
        Map<String, Long> stored = fired();
        Schedule.Event best = null;
        boolean changed = false;
        for (Schedule.Event e : Schedule.events(Schedule.local(now).toLocalDate(), 1)) {
            // For example, with now = at + 60 000 the event is taken, and with now = at + 100 000
            // it is skipped.
            if (e.at > now + EARLY || now - e.at > LATE) continue;
            Long last = stored.get(e.key());
            // A record within 5 minutes of this event's time means it already fired, so repeated
            // calls inside the window fire it once.
            if (last != null && Math.abs(last - e.at) < 5 * 60 * 1000L) continue;
            stored.put(e.key(), e.at);
            changed = true;
            // Using >= lets a later event of equal rank replace an earlier one.
            if (best == null || rank(e) >= rank(best)) best = e;
        }
        // The file is written only when a new cue was recorded.
        if (changed) store(stored, now);
        return best;
    }

    private static File firedFile() {
        return new File(Core.dataDir(), "fired.json");
    }

    /**
     * A missing or unreadable file gives an empty map, and non-numeric values are dropped.
     */
    private static Map<String, Long> fired() {
        Map<String, Long> out = new LinkedHashMap<>();
        try {
            File f = firedFile();
            if (!f.exists()) return out;
            for (Map.Entry<String, Object> e : Json.map(Json.parse(new String(Core.readAll(new FileInputStream(f)), StandardCharsets.UTF_8))).entrySet()) {
                if (e.getValue() instanceof Number) out.put(e.getKey(), ((Number) e.getValue()).longValue());
            }
        } catch (Exception e) {
            Core.log("fired: " + e);
        }
        return out;
    }

    private static void store(Map<String, Long> map, long now) {
        Map<String, Long> recent = new LinkedHashMap<>();
        // Keeps only entries within three days of now, in either direction.
        for (Map.Entry<String, Long> e : map.entrySet()) if (Math.abs(now - e.getValue()) < 3L * 24 * 3600 * 1000) recent.put(e.getKey(), e.getValue());
        try {
            Core.write(firedFile(), Json.write(recent).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Core.log("fired save: " + e);
        }
    }

    public static Schedule.Event preview(int kind, int prayer) {
        Schedule.Event e = new Schedule.Event();
        e.kind = kind;
        e.prayer = prayer;
        e.date = Schedule.today();
        e.prayerAt = Schedule.times(e.date)[prayer];
        // Set to now so the preview event counts as due immediately.
        e.at = Core.now();
        return e;
    }
}
