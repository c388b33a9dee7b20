/*
 * Parses the bundled pipe-separated gazetteer asset once into countries with their cities and
 * caches the list for the process. Every lookup goes through all(): country by name, accent-folded
 * substring search, and nearest city by haversine distance; parseLocation pulls a coordinate pair
 * out of map links or plain text. chosen, sync, apply and applyPoint read or write the shared
 * Settings from Core.s(), so Core must be initialised first, and they change it only in memory
 * without calling Core.save().
 */
package sa.melravex.adhan.core;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The bundled gazetteer (assets/cities.txt) plus city-finding helpers.
 */
public final class Cities {

    /** One indexed city. */
    public static final class City {
        /**
         * region stays empty for cities whose line has fewer than eight fields; tz is the city's
         * own zone or, when that field is missing or empty, the country's.
         */
        public String name, region = "", tz;
        /**
         * mapLat/mapLng equal lat/lng unless the line has both map columns; nearest and applyPoint
         * measure against the map pair, while apply and sync copy lat/lng.
         */
        public double lat, lng, mapLat, mapLng;
        /**
         * Stays 0 when the line carries no id, and chosen only matches by id when the stored id is
         * above 0.
         */
        public int id;
        public Country country;
        /**
         * True only when a ninth field is exactly "1".
         */
        public boolean corrected;
    }

    /** One country with its method + default timezone and its cities. */
    public static final class Country {
        /**
         * tz is the fallback for cities whose fourth field is missing or empty.
         */
        public String name, method, tz;
        public final List<City> cities = new ArrayList<>();
        /** Admin regions in first-seen order. */
        public final List<String> regions = new ArrayList<>();
    }

    /** Windows timezone names mapped to IANA ids. */
    private static final Map<String, String> ZONES = new HashMap<>();
    static {
        // Flat array of alternating Windows name and IANA id; the loop below pairs t[i] with
        // t[i+1], and its i + 1 bound drops an unpaired trailing entry.
        String[] t = {
            "Afghanistan Standard Time","Asia/Kabul","Arab Standard Time","Asia/Riyadh",
            "Arabian Standard Time","Asia/Dubai","Arabic Standard Time","Asia/Baghdad",
            "AUS Eastern Standard Time","Australia/Sydney","Bangladesh Standard Time","Asia/Dhaka",
            "Central Standard Time","America/Chicago","E. Africa Standard Time","Africa/Nairobi",
            "Eastern Standard Time","America/New_York","Egypt Standard Time","Africa/Cairo",
            "GMT Standard Time","Europe/London","Greenwich Standard Time","Africa/Abidjan",
            "India Standard Time","Asia/Kolkata","Jordan Standard Time","Asia/Amman",
            "Libya Standard Time","Africa/Tripoli","Middle East Standard Time","Asia/Beirut",
            "Morocco Standard Time","Africa/Casablanca","Pacific Standard Time","America/Los_Angeles",
            "Pakistan Standard Time","Asia/Karachi","Romance Standard Time","Europe/Paris",
            "SE Asia Standard Time","Asia/Bangkok","Singapore Standard Time","Asia/Singapore",
            "Sudan Standard Time","Africa/Khartoum","Syria Standard Time","Asia/Damascus",
            "Turkey Standard Time","Europe/Istanbul","W. Central Africa Standard Time","Africa/Lagos",
            "W. Europe Standard Time","Europe/Berlin","West Bank Standard Time","Asia/Hebron" };
        for (int i = 0; i + 1 < t.length; i += 2) ZONES.put(t[i], t[i + 1]);
    }

    /**
     * Returns null for any name not in the table.
     */
    public static String iana(String windowsId) { return ZONES.get(windowsId); }

    /**
     * Set by the first all() call and returned by every later one; read and written only under the
     * class lock that all() holds.
     */
    private static List<Country> cache;

    private Cities() {}

    /**
     * Lines starting with '@' open a country (name|method|tz); other lines are
     * cities of the current country: name|lat|lng[|tz[|mapLat|mapLng[|id|region[|corrected]]]].
     */
    public static synchronized List<Country> all() {
        if (cache != null) return cache;
        List<Country> out = new ArrayList<>();
        Country cur = null;
        try {
            String text = new String(Core.readAll(Core.asset("cities.txt")), StandardCharsets.UTF_8);
            // Splitting on "\n" alone is enough for CRLF text because trim below removes the
            // trailing carriage return; a byte-order mark is stripped wherever it appears.
            for (String raw : text.split("\n")) {
                String r = raw.replace("\uFEFF", "").trim();
                if (r.isEmpty() || r.charAt(0) == '#') continue;
                // Limit -1 keeps trailing empty fields, so "X|24.7|46.7|" gives four fields with
                // an empty tz that falls back to the country zone.
                String[] f = r.split("\\|", -1);
                if (r.charAt(0) == '@') {
                    cur = new Country();
                    cur.name = f[0].substring(1);
                    cur.method = f[1];
                    cur.tz = f[2];
                    out.add(cur);
                } else {
                    City ct = new City();
                    ct.name = f[0];
                    ct.lat = Double.parseDouble(f[1]);
                    ct.lng = Double.parseDouble(f[2]);
                    ct.tz = f.length > 3 && !f[3].isEmpty() ? f[3] : cur.tz;
                    ct.country = cur;
                    // Map coordinates need at least six fields; "X|24.7|46.7|Asia/Riyadh" has
                    // four, so the map pair copies lat/lng.
                    ct.mapLat = f.length > 5 ? Double.parseDouble(f[4]) : ct.lat;
                    ct.mapLng = f.length > 5 ? Double.parseDouble(f[5]) : ct.lng;
                    // id and region need at least eight fields.
                    if (f.length > 7) {
                        ct.id = Integer.parseInt(f[6]);
                        ct.region = f[7];
                        ct.corrected = f.length > 8 && f[8].equals("1");
                        // Keeps each region once, in the order it is first seen.
                        if (!cur.regions.contains(ct.region)) cur.regions.add(ct.region);
                    }
                    cur.cities.add(ct);
                }
            }
        } catch (Exception e) {
            // Any exception, such as a city line before the first '@' line or a non-numeric
            // coordinate, ends parsing; countries read so far are kept and cached.
            Core.log("cities: " + e);
        }
        cache = out;
        return out;
    }

    /** Country by name, falling back to the first one. */
    public static Country find(String name) {
        for (Country c : all()) if (c.name.equals(name)) return c;
        // Requires at least one parsed country.
        return all().get(0);
    }

    /** Strip diacritics and fold common letter variants. */
    public static String fold(String s) {
        StringBuilder b = new StringBuilder();
        // Null counts as empty; the text is lowercased and trimmed before folding.
        for (char c : (s == null ? "" : s).trim().toLowerCase().toCharArray()) {
            if (c >= '\u064B' && c <= '\u0652') continue; // tashkeel
            // Alef forms with hamza or madda become bare alef, so a query typed with or without
            // hamza matches the same names.
            if (c == '\u0623' || c == '\u0625' || c == '\u0622') c = '\u0627'; // ا
            else if (c == '\u0629') c = '\u0647'; // ة -> ه
            else if (c == '\u0649') c = '\u064A'; // ى -> ي
            b.append(c);
        }
        return b.toString();
    }

    /** Substring search across the gazetteer, up to limit results. */
    public static List<City> search(String query, int limit) {
        List<City> res = new ArrayList<>();
        String q = fold(query);
        // A folded query under two characters returns nothing.
        if (q.length() < 2) return res;
        for (Country c : all()) {
            for (City ct : c.cities) {
                // Results come in gazetteer order, country by country; because the size check
                // follows the add, a limit of 0 still returns one match.
                if (fold(ct.name).contains(q)) {
                    res.add(ct);
                    if (res.size() >= limit) return res;
                }
            }
        }
        return res;
    }

    /** Resolve the chosen city from settings (by id, then name). */
    public static City chosen() {
        Settings st = Core.s();
        // Only a "city" location source resolves to a gazetteer city; otherwise null.
        if (!"city".equals(st.locSource)) return null;
        Country c = find(st.country);
        City firstName = null;
        for (City ct : c.cities) {
            // An id match returns at once, even past an earlier same-named city; a name match only
            // remembers the first such city.
            if (st.cityId > 0 && ct.id == st.cityId) return ct;
            if (firstName == null && ct.name.equals(st.city)) firstName = ct;
        }
        return firstName;
    }

    /** Keep lat/lng aligned with the chosen city. */
    public static void sync() {
        // Writing id and name back means a city found by name gains its id, so later lookups match
        // by id; Core.init runs this after loading settings.
        City ct = chosen();
        if (ct == null) return;
        Settings st = Core.s();
        st.lat = ct.lat;
        st.lng = ct.lng;
        st.cityId = ct.id;
        st.city = ct.name;
    }

    /** Apply a city pick: settings plus the linked prayer method + timezone. */
    public static void apply(City ct) {
        Settings st = Core.s();
        st.locationChosen = true;
        st.locSource = "city";
        st.locName = ct.name;
        st.country = ct.country.name;
        st.city = ct.name;
        st.cityId = ct.id;
        st.lat = ct.lat;
        st.lng = ct.lng;
        st.tzMode = "city";
        // Uses the city tz, which parsing already filled from the country when the line had none.
        st.tzId = ct.tz;
        st.method = ct.country.method;
    }

    /** Great-circle distance in km (haversine). */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // 12742 is twice the Earth radius of 6371 km, and min(1, …) keeps asin defined when
        // rounding pushes the root above 1; one degree of latitude gives asin(sin 0.5°) ≈
        // 0.008727, about 111.2 km.
        return 12742 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** Nearest gazetteer city to a coordinate. */
    public static City nearest(double lat, double lng) {
        City best = null;
        // Returns null for an empty gazetteer; strict < keeps the first of equally near cities.
        double bestD = Double.MAX_VALUE;
        for (Country c : all())
            for (City ct : c.cities) {
                double d = distance(lat, lng, ct.mapLat, ct.mapLng);
                if (d < bestD) { bestD = d; best = ct; }
            }
        return best;
    }

    /**
     * Adopt an exact coordinate as the location: reuse the nearest city's
     * method/timezone when within 600 km, otherwise go automatic.
     */
    public static void applyPoint(double lat, double lng, String label, String source) {
        City ct = nearest(lat, lng);
        double d = distance(lat, lng, ct.mapLat, ct.mapLng);
        Settings st = Core.s();
        st.locationChosen = true;
        st.locSource = source;
        // Clears the gazetteer id, since the stored point is not a city's coordinate.
        st.cityId = 0;
        // Rounds to five decimals, about 1.1 m of latitude: 24.7136123 becomes 24.71361.
        st.lat = Math.round(lat * 100000) / 100000.0;
        st.lng = Math.round(lng * 100000) / 100000.0;
        // A blank label takes the nearest city's name within 25 km, or a fixed fallback text
        // beyond.
        st.locName = (label == null || label.trim().isEmpty()
                ? (d <= 25 ? ct.name : "موقعي") : label).trim();
        // Within 600 km the country, city, method and zone are adopted; beyond it only tzMode
        // changes, leaving the earlier country, city and method.
        if (d <= 600) {
            st.country = ct.country.name;
            st.city = ct.name;
            st.method = ct.country.method;
            st.tzMode = "city";
            st.tzId = ct.tz;
        } else {
            st.tzMode = "auto";
        }
    }

    private static final Pattern[] LINKS = {
        Pattern.compile("!3d(-?\\d{1,2}\\.\\d+)!4d(-?\\d{1,3}\\.\\d+)"),
        Pattern.compile("[?&](?:q|query|ll|destination)=(?:loc:)?(-?\\d{1,2}(?:\\.\\d+)?)"
                + "(?:,|%2C)\\s*\\+?(-?\\d{1,3}(?:\\.\\d+)?)", Pattern.CASE_INSENSITIVE),
        Pattern.compile("/(?:search|place|dir)/(-?\\d{1,2}\\.\\d+),(?:\\+|%20)?(-?\\d{1,3}\\.\\d+)"),
        Pattern.compile("@(-?\\d{1,2}\\.\\d+),(-?\\d{1,3}\\.\\d+)"),
        Pattern.compile("^\\s*(-?\\d{1,2}(?:\\.\\d+)?)\\s*[,\\s]\\s*(-?\\d{1,3}(?:\\.\\d+)?)\\s*$") };

    /**
     * Pull a latitude/longitude out of a raw maps link or plain coordinates.
     * Null when nothing usable is found.
     */
    public static double[] parseLocation(String s) {
        // The Arabic comma U+060C becomes an ASCII comma, so "24.7، 46.6" fits the bare-pair
        // pattern.
        String text = Text.latin(s == null ? "" : s).replace('\u060C', ',').trim();
        for (Pattern p : LINKS) {
            Matcher m = p.matcher(text);
            if (m.find()) {
                double lat = Double.parseDouble(m.group(1));
                double lng = Double.parseDouble(m.group(2));
                // An out-of-range pair moves on to the next pattern without trying later matches
                // of the same one; "@95.1,10.2" fails since 95 > 90.
                if (Math.abs(lat) > 90 || Math.abs(lng) > 180) continue;
                return new double[] { lat, lng };
            }
        }
        return null;
    }
}
