/*
 * Supplies official prayer times, six values per day, from two sources: a bundled gzip asset keyed
 * by city id and date, and yearly per-location text files downloaded from the SERVER API. load
 * decodes the asset once, and table caches each file lookup in memory, storing null for a file
 * that is absent. ensure downloads a missing year, checks it against the local Astro calculation
 * in convert, writes the file and drops the cached null so that the next fetched call reads it.
 * Failed downloads block retries of that key for 15 minutes, and busy keeps two threads from
 * downloading the same key at once.
 */
package sa.melravex.adhan.core;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/** Bundled official KACST values and public API fetching/conversion. */
public final class Official {
    private Official() {}

    /**
     * Maps a city id to days × 6 values, one row of six columns per day; null until load runs.
     */
    private static Map<Integer, short[]> tables;
    private static int days;
    private static LocalDate first;
    /**
     * Holds null results too, so an absent file is checked once until ensure removes its key.
     */
    private static final Map<String, short[]> memory = new HashMap<>();
    /**
     * Time in milliseconds of the last failed download per key.
     */
    private static final Map<String, Long> failed = new HashMap<>();
    private static final Set<String> busy = new HashSet<>();
    public static final String SERVER = "umqserv.kacst.gov.sa";

    private static synchronized void load() {
        // Runs once, because even a failed load leaves an empty map here.
        if (tables != null) return;
        Map<Integer, short[]> loaded = new HashMap<>();
        try {
            // The header holds the ASCII tag, the first date as yyyymmdd, the day count and the
            // city count, all little-endian ints.
            ByteBuffer b = ByteBuffer.wrap(Core.readAll(new GZIPInputStream(Core.asset("official.bin")))).order(ByteOrder.LITTLE_ENDIAN);
            byte[] magic = new byte[4];
            b.get(magic);
            if (!new String(magic, 0, 4, StandardCharsets.US_ASCII).equals("UMQ1")) throw new IllegalStateException("format");
            int firstYmd = b.getInt();
            days = b.getInt();
            int total = b.getInt();
            // For example, 20240115 splits into 2024, 1 and 15.
            first = LocalDate.of(firstYmd / 10000, firstYmd / 100 % 100, firstYmd % 100);
            for (int i = 0; i < total; i++) {
                int id = b.getInt();
                short[] values = new short[days * 6];
                for (int c = 0; c < 6; c++) {
                    // first value per column is absolute, the rest are byte deltas
                    short v = b.getShort();
                    values[c] = v;
                    // Each delta is a signed byte, so values can change by -128 to 127 per day; a
                    // start of 300 with deltas 1 and -2 gives 301, then 299.
                    for (int d = 1; d < days; d++) values[d * 6 + c] = (short) (v += b.get());
                }
                loaded.put(id, values);
            }
        } catch (Exception e) {
            Core.log("official: " + e);
            // Any failure leaves no cities and zero days, so bundled always returns null.
            loaded.clear();
            days = 0;
            first = LocalDate.of(2000, 1, 1);
        }
        tables = loaded;
    }

    public static int cityCount() {
        load();
        return tables.size();
    }

    public static LocalDate last() {
        load();
        // Last covered date, inclusive.
        return first.plusDays(days - 1);
    }

    public static int[] bundled(int city, LocalDate date) {
        load();
        short[] values = tables.get(city);
        if (values == null) return null;
        // Row index from the first date; dates outside [0, days) return null.
        long offset = date.toEpochDay() - first.toEpochDay();
        if (offset < 0 || offset >= days) return null;
        int[] result = new int[6];
        for (int c = 0; c < 6; c++) result[c] = values[(int) offset * 6 + c];
        return result;
    }

    private static String key(double lat, double lon, int year) {
        // Locale.US forces a dot separator, and three decimals make nearby coordinates share a
        // file, so 21.42251 becomes 21.423.
        return String.format(Locale.US, "%.3f_%.3f_%d", lat, lon, year);
    }

    private static synchronized short[] table(String key, int year) {
        if (memory.containsKey(key)) return memory.get(key);
        short[] values = null;
        try {
            File file = new File(Core.dataDir(), "official/" + key + ".txt");
            // The file has one line per day with six space-separated numbers.
            if (file.exists()) values = parse(new String(Core.readAll(new FileInputStream(file)), StandardCharsets.US_ASCII).trim().split("\\r?\\n"), year);
        } catch (Exception e) {
            Core.log("official file: " + e);
        }
        memory.put(key, values);
        return values;
    }

    private static short[] parse(String[] lines, int year) {
        int length = LocalDate.of(year, 1, 1).lengthOfYear();
        // Requires exactly one line per day of the Gregorian year, 365 or 366; otherwise it
        // returns null.
        if (lines.length != length) return null;
        short[] values = new short[length * 6];
        for (int d = 0; d < length; d++) {
            String[] parts = lines[d].split(" ");
            if (parts.length != 6) return null;
            for (int c = 0; c < 6; c++) values[d * 6 + c] = Short.parseShort(parts[c]);
        }
        return values;
    }

    public static int[] fetched(double lat, double lon, LocalDate date) {
        // Files cover a Gregorian year, so the row is the day of the year minus one.
        short[] values = table(key(lat, lon, date.getYear()), date.getYear());
        if (values == null) return null;
        int offset = (date.getDayOfYear() - 1) * 6;
        int[] result = new int[6];
        for (int c = 0; c < 6; c++) result[c] = values[offset + c];
        return result;
    }

    public static boolean ensure(double lat, double lon, int year) {
        String key = key(lat, lon, year);
        // Returns false when the year is already cached or on disk, meaning nothing was fetched.
        if (table(key, year) != null) return false;
        synchronized (Official.class) {
            Long when = failed.get(key);
            // Skips the download while another thread holds this key or within 15 minutes of its
            // last failure.
            if (busy.contains(key) || when != null && System.currentTimeMillis() - when < 15 * 60 * 1000L) return false;
            busy.add(key);
        }
        try {
            String url = "https://" + SERVER + "/api/v1/Prayer/GetPrayerByYear?lang=ar&format=24&yg=" + year + String.format(Locale.US, "&lat=%.3f&lon=%.3f&zone=3", lat, lon);
            byte[] body = Core.download(url, 30000, 3000000);
            String converted = convert(new String(body, StandardCharsets.UTF_8), year, lat, lon);
            Core.write(new File(Core.dataDir(), "official/" + key + ".txt"), converted.getBytes(StandardCharsets.US_ASCII));
            synchronized (Official.class) {
                // Dropping the cached null makes the next table call read the new file.
                memory.remove(key);
                failed.remove(key);
            }
            return true;
        } catch (Exception e) {
            Core.log("official fetch " + year + ": " + e);
            synchronized (Official.class) {
                failed.put(key, System.currentTimeMillis());
            }
            return false;
        } finally {
            synchronized (Official.class) {
                // Released on success and failure alike, so later calls may try again.
                busy.remove(key);
            }
        }
    }

    static String convert(String raw, int year, double lat, double lon) {
        // Expects a JSON array with exactly one entry per day of the year.
        List<Object> items = Json.list(Json.parse(raw));
        int length = LocalDate.of(year, 1, 1).lengthOfYear();
        if (items.size() != length) throw new IllegalStateException("days " + items.size());
        String[] names = {"fajr", "sunrise", "dhuhr", "asr", "maghrib", "isha"};
        Pattern time = Pattern.compile("^(\\d\\d):(\\d\\d)$");
        Astro.Method umm = Astro.method("ummalqura");
        StringBuilder out = new StringBuilder();
        for (int d = 0; d < length; d++) {
            Map<String, Object> day = Json.map(items.get(d));
            LocalDate date = LocalDate.of(year, 1, 1).plusDays(d);
            // Each entry's date must start with the ISO date of the day in its position.
            if (!Json.str(day, "date", "").startsWith(date.toString())) throw new IllegalStateException("date");
            Map<String, Object> values = Json.map(day.get("prayerTimes"));
            for (int i = 0; i < 6; i++) {
                Matcher m = time.matcher(Json.str(values, names[i], ""));
                if (!m.matches()) throw new IllegalStateException("time");
                // "HH:MM" becomes minutes of the day, so 04:35 gives 275.
                int minutes = Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2));
                // sanity check every 30 days against the local calculation
                if (d % 30 == 0) {
                    long[] calculated = Astro.compute(date, lat, lon, umm, false, "angle", Hijri.isRamadan(date));
                    // The calculated minute of day: seconds are shifted by 3 hours and wrapped at
                    // 86400, so 7200 s gives (7200 + 10800) / 60 = 300, which is 05:00.
                    int calculatedMinutes = Math.floorMod(calculated[i] + 3 * 3600, 24 * 3600) / 60;
                    // The allowed difference is 5 minutes for the first five columns and 35 for
                    // isha, at index 5.
                    if (Math.abs(calculatedMinutes - minutes) > (i == 5 ? 35 : 5)) throw new IllegalStateException("far from calculation");
                }
                if (i > 0) out.append(' ');
                // One line per day of six minute values separated by spaces, the layout parse
                // reads back.
                out.append(minutes);
            }
            out.append('\n');
        }
        return out.toString();
    }
}
