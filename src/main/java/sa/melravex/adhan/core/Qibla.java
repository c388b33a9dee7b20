/*
 * Computes the great-circle bearing and distance from a position to fixed target coordinates, an
 * approximate sun position, and a device heading from a rotation matrix. state() combines these
 * into a map of needle values and Arabic guidance texts. It takes the position from live
 * coordinates in Input, or else from saved Settings. It takes the heading from the gyro true
 * heading, or from the magnetic heading plus declination. The static aligned flag persists between
 * calls to give hysteresis; state() and reset() both lock on the class while touching it.
 */
package sa.melravex.adhan.core;

import java.util.Map;

import static java.lang.Math.*;

/**
 * Qibla direction, distance and sun position, plus the live guidance state for the compass screen.
 *
 * Compass mode (default) uses the magnetic heading and adds the local declination
 * to get true north. The "gyro" mode uses a true-north heading that the user
 * calibrates with the sun or by walking.
 */
public final class Qibla {
    private Qibla() {}

    /**
     * Fixed target coordinates in degrees, used by both bearing() and distanceKm().
     */
    public static final double KAABA_LAT = 21.422487;
    public static final double KAABA_LNG = 39.826206;

    /** Sensor and location readings fed into state(). */
    public static final class Input {
        /**
         * Only "gyro" selects gyro mode; any other value, including null, is treated as compass.
         */
        public String mode = "compass";
        public String location = "gps";
        /**
         * A fix counts as live only when both lat and lng are non-null; otherwise state() falls
         * back to the saved settings location.
         */
        public Double lat;
        public Double lng;
        public Double accuracy;
        /**
         * Only "denied" and "off" are recognised, and only when there is no live fix.
         */
        public String problem;
        /** Magnetic heading in degrees. */
        public Double magnetic;
        /** Magnetic interference detected. */
        public boolean interference;
        /** Gyro-mode heading relative to true north. */
        public Double trueHeading;
        /**
         * Milliseconds, compared with Core.now(); zero means never calibrated.
         */
        public long calibratedAt;
        /**
         * "sun" yields the sun label; any other non-null value yields the walking label.
         */
        public String calibration;
        public boolean walking;
        public boolean noCompass;
        public boolean noGyro;
        public boolean calibrate;
        public String message;
        /** Magnetic declination in degrees, added to the magnetic heading (East +, West −). */
        public double declination;
    }

    /**
     * Java's % keeps the dividend's sign, so -30 % 360 is -30 and gets 360 added to give 330,
     * while 725 gives 5.
     */
    public static double norm(double d) {
        double r = d % 360;
        return r < 0 ? r + 360 : r;
    }
    /**
     * Signed difference a−b folded into [-180, 180): for a=10, b=350, norm(-160)=200, and 200−180
     * gives 20, meaning a lies 20° clockwise of b.
     */
    public static double diff(double a, double b) { return norm(a - b + 180) - 180; }

    /** Bearing from (lat, lng) to the Kaaba — true north, no magnetic correction needed. */
    public static double bearing(double lat, double lng) {
        double la1 = toRadians(lat);
        double la2 = toRadians(KAABA_LAT);
        double dl = toRadians(KAABA_LNG - lng);
        // Initial great-circle bearing, normalised to [0, 360); at the target itself atan2(0, 0)
        // yields 0.
        return norm(toDegrees(atan2(sin(dl) * cos(la2), cos(la1) * sin(la2) - sin(la1) * cos(la2) * cos(dl))));
    }

    public static double distanceKm(double lat, double lng) {
        double la1 = toRadians(lat);
        double la2 = toRadians(KAABA_LAT);
        double dLa = la2 - la1, dLo = toRadians(KAABA_LNG - lng);
        double a = sin(dLa / 2) * sin(dLa / 2) + cos(la1) * cos(la2) * sin(dLo / 2) * sin(dLo / 2);
        // Haversine with 12742 km as Earth's diameter; min(1, …) keeps asin from returning NaN
        // when rounding pushes the value just above 1.
        return 12742 * asin(min(1, sqrt(a)));
    }

    /** Mean of angles in degrees, handling the 359°/1° wrap. */
    public static double meanAngle(double[] degs) {
        double sx = 0, sy = 0;
        // Sums unit vectors, so 359 and 1 give sx≈0, sy≈2 and a mean of 0 rather than 180; an
        // empty array gives atan2(0, 0), which is 0.
        for (double d : degs) { sx += sin(toRadians(d)); sy += cos(toRadians(d)); }
        return norm(toDegrees(atan2(sx, sy)));
    }

    /**
     * Rounds before wrapping, so 359.6 prints as 0°.
     */
    private static String degrees(double d) { return Text.num((int) (round(d) % 360)) + "°"; }

    /** Current head direction (azimuth from north, clockwise) in degrees, or null when the horizontal component is too small. */
    public static Double heading(float[] R, int screenRotation) {
        // screenRotation follows the display rotation constants (0, 90, 180, 270 degrees as 0..3)
        double sx = 0, sy = 0;
        switch (screenRotation) {
            case 0: sy = 1; break;
            case 1: sx = 1; break;
            case 2: sy = -1; break;
            case 3: sx = -1; break;
        }
        // Maps the device vector (sx, sy, -1) through R, read as a row-major 3×3 matrix, and keeps
        // its X and Y world components. A rotation outside 0..3 leaves sx and sy at 0, so only the
        // -z axis counts.
        double azX = R[0] * sx + R[1] * sy - R[2];
        double azY = R[3] * sx + R[4] * sy - R[5];
        // A short horizontal projection makes the azimuth unstable, so no heading is reported.
        if (hypot(azX, azY) < 0.15) return null;
        return norm(toDegrees(atan2(azX, azY)));
    }

    /** Sun position: azimuth from north clockwise, altitude above the horizon. */
    public static double[] sun(double lat, double lng, long now) {
        // Days relative to the J2000 epoch, from milliseconds since the Unix epoch.
        double d = now / 86_400_000.0 - 10957.5;
        double L = toRadians(norm(280.460 + 0.9856474 * d));
        double g = toRadians(norm(357.528 + 0.9856003 * d));
        double lambda = L + toRadians(1.915) * sin(g) + toRadians(0.020) * sin(2 * g);
        double eps = toRadians(23.439 - 0.0000004 * d);
        double ra = atan2(cos(eps) * sin(lambda), cos(lambda));
        double dec = asin(sin(eps) * sin(lambda));
        // Hour angle: local sidereal angle (longitude added) minus right ascension.
        double hour = toRadians(norm(280.46061837 + 360.98564736629 * d + lng)) - ra;
        double la = toRadians(lat);
        double alt = asin(sin(la) * sin(dec) + cos(la) * cos(dec) * cos(hour));
        // Adding PI turns the south-based azimuth from atan2 into one measured from north.
        // Altitude is returned unnormalised, within -90..90.
        double az = atan2(sin(hour), cos(hour) * sin(la) - tan(dec) * cos(la)) + PI;
        return new double[] { norm(toDegrees(az)), toDegrees(alt) };
    }

    /** Live guidance text and needle values. */
    public static synchronized Map<String, Object> state(Input it) {
        Settings s = Core.s();
        boolean gyro = "gyro".equals(it.mode);
        boolean network = "network".equals(it.location);
        boolean live = it.lat != null && it.lng != null;
        boolean hasPlace = live || s.locationChosen;
        Map<String, Object> q = Json.obj(
                "theme", s.theme,
                "mode", gyro ? "gyro" : "compass",
                "locSource", network ? "network" : "gps",
                "source", live ? "gps" : hasPlace ? "city" : "none",
                "known", hasPlace
        );
        String providerName = network ? "الأبراج والشبكة" : "جي بي اس";
        q.put("place", live
                ? "حسب موقعك الحالي (" + providerName + ")" + (it.accuracy == null ? "" : " · دقة " + Text.num((int) max(1L, round(it.accuracy))) + " م")
                : hasPlace ? "حسب " + s.locName + " من إعدادات الموقع"
                : "موقعك غير محدد");
        // A known permission or settings problem takes precedence over the "still locating" hints
        // for either source.
        if (!live) {
            if ("denied".equals(it.problem))
                q.put("notice", Json.obj("text", "اسمح بالموقع عشان تطلع القبلة حسب مكانك بالضبط — اضغط هنا", "act", "permission"));
            else if ("off".equals(it.problem))
                q.put("notice", Json.obj("text", "شغّل «الموقع» (جي بي اس) في الجوال — اضغط هنا", "act", "settings"));
            else if (network)
                q.put("notice", Json.obj("text", "نحدد موقعك من الأبراج والشبكة… إذا تأخر جرّب «جي بي اس» وأنت في مكان مفتوح.", "act", ""));
            else
                q.put("notice", Json.obj("text", "نحدد موقعك بالأقمار (جي بي اس)… اطلع مكان مفتوح، وإذا تأخر جرّب «الأبراج والشبكة». ما يحتاج إنترنت.", "act", ""));
        }
        // Clearing aligned here means the next fix starts from the narrow 4° tolerance.
        if (!hasPlace) {
            aligned = false;
            q.put("turn", "ننتظر موقعك");
            q.put("aligned", false);
            return q;
        }
        // Unboxing is guarded by live, which requires both values non-null.
        double lat = live ? it.lat : s.lat;
        double lng = live ? it.lng : s.lng;
        double bear = bearing(lat, lng);
        double dist = distanceKm(lat, lng);
        Double heading = null;
        q.put("bearing", bear);
        q.put("bearingText", degrees(bear) + " من الشمال");
        q.put("distanceText", Text.num((int) Math.round(dist)) + " كم");
        // Sun position relative to the qibla, used for sun calibration.
        double[] sun = sun(lat, lng, Core.now());
        q.put("sun", Json.obj("az", sun[0], "alt", sun[1]));
        // Positive off means the qibla is clockwise of the sun: with a bearing of 245 and a sun
        // azimuth of 230, the text says right of the sun by 15°.
        if (sun[1] > 3) {
            double off = diff(bear, sun[0]);
            String side = abs(off) < 3 ? "نفس اتجاه الشمس" : (off > 0 ? "يمين الشمس بـ " : "يسار الشمس بـ ") + degrees(abs(off));
            q.put("sunText", "الشمس على " + degrees(sun[0]) + " من الشمال وارتفاعها " + degrees(sun[1]) + ". القبلة على " + side + ".");
        } else {
            q.put("sunText", "الشمس تحت الأفق الحين، فالمعايرة بالشمس غير متاحة (جرّب المشي).");
        }
        double sunAlt = sun[1];
        // A separate 5–70° altitude window from the 3° threshold used for sunText.
        q.put("sunUsable", sunAlt >= 5 && sunAlt <= 70);
        if (gyro) {
            q.put("calibrated", it.calibratedAt > 0);
            q.put("walking", it.walking);
            if (it.message != null) q.put("calMessage", it.message);
            if (it.calibratedAt > 0) {
                // Floored to whole minutes and clamped at 0 when the clock is behind calibratedAt.
                // The 8-minute mark matches the stale tip at 191.
                long minutes = max(0L, (Core.now() - it.calibratedAt) / 60000);
                q.put("calText", "معايَر" + (it.calibration == null ? "" : it.calibration.equals("sun") ? " بالشمس" : " بالمشي") + " قبل " + (minutes == 0 ? "لحظات" : Text.minutes((int) minutes)));
                q.put("calOld", minutes >= 8);
            } else q.put("calText", "غير معايَر");
        }
        boolean hasCompass;
        // A missing compass only matters in compass mode, and a missing gyro only in gyro mode.
        if (it.noCompass && !gyro) {
            q.put("turn", "جوالك ما فيه بوصلة");
            q.put("tip", "القبلة على " + degrees(bear) + " من الشمال مع عقارب الساعة. استعن ببوصلة، أو جرّب وضع «بدون مغناطيس».");
            hasCompass = false;
        } else if (gyro && it.noGyro) {
            q.put("turn", "جوالك ما فيه جيروسكوب");
            q.put("tip", "القبلة على " + degrees(bear) + " من الشمال مع عقارب الساعة. استعن بالشمس (فوق).");
            hasCompass = false;
        } else if (gyro) {
            if (it.trueHeading == null) {
                q.put("turn", it.calibratedAt > 0 ? "خلّ الجوال مستوي" : "الشمال ثابت فوق — عاير الجوال");
                // The tip is shown only when never calibrated; a calibrated but tilted phone gets
                // just the turn text.
                if (it.calibratedAt == 0)
                    q.put("tip", "القبلة على " + degrees(bear) + " من الشمال. عاير بالشمس أو بالمشي عشان يلف السهم معك.");
                hasCompass = false;
            } else {
                heading = it.trueHeading;
                if (it.calibratedAt > 0 && Core.now() - it.calibratedAt >= 8 * 60000)
                    q.put("tip", "المعايرة قديمة. إذا حسيت السهم انحرف أعد المعايرة بالشمس أو بالمشي.");
                hasCompass = true;
            }
        } else if (it.magnetic == null) {
            q.put("turn", "خلّ الجوال مستوي");
            hasCompass = false;
        } else {
            // Declination converts to true north: magnetic 100 with declination +3 gives 103.
            heading = norm(it.magnetic + it.declination);
            // The interference tip wins over the calibration tip when both flags are set.
            if (it.interference) {
                q.put("tip", "فيه تشويش مغناطيسي: ابتعد عن المعادن والأجهزة، أو جرّب وضع «بدون مغناطيس» (يعاير بالشمس أو المشي).");
            } else if (it.calibrate) {
                q.put("tip", "البوصلة تحتاج معايرة: حرّك الجوال في الهواء على شكل رقم ٨.");
            }
            hasCompass = true;
        }
        if (hasCompass) {
            // Positive delta means turn right: with a bearing of 245 and a heading of 230, delta
            // is 15, giving "turn right 15°".
            double delta = diff(bear, heading);
            // Wider tolerance once aligned, so the state doesn't flicker at the edge.
            aligned = abs(delta) <= (aligned ? 7 : 4);
            q.put("heading", heading);
            q.put("turn", aligned ? "أنت متجه للقبلة ✓" : (delta > 0 ? "لف يمين " : "لف يسار ") + degrees(abs(delta)));
        } else aligned = false;
        q.put("aligned", aligned);
        return q;
    }

    /**
     * Shared by every state() call, so consecutive inputs from any caller affect each other's
     * tolerance.
     */
    private static boolean aligned;
    /**
     * Use when guidance restarts, so the first reading needs the strict 4° band.
     */
    public static synchronized void reset() { aligned = false; }
}
