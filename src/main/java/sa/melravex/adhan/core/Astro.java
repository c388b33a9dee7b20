/*
 * Computes the six daily prayer times from a date, latitude and east-positive longitude using a
 * low-precision solar ephemeris. SolarDay takes solar coordinates for the day before, the day
 * itself and the day after, finds the transit, and hourAngle solves for when the sun reaches a
 * given altitude, refined by one correction step. compute combines these hours, counted from UTC
 * midnight of the date, with the method's angles or fixed intervals and high-latitude fallbacks.
 * It then converts each to epoch seconds rounded to the nearest minute.
 */
package sa.melravex.adhan.core;

import java.time.LocalDate;

/**
 * Minimal astronomical engine: solar position, transit and hour-angle solving.
 * Returns prayer times as epoch seconds.
 */
public final class Astro {

    private Astro() {}

    private static final double D2R = Math.PI / 180.0;
    private static final double R2D = 180.0 / Math.PI;

    private static double sin(double d) { return Math.sin(d * D2R); }
    private static double cos(double d) { return Math.cos(d * D2R); }
    private static double tan(double d) { return Math.tan(d * D2R); }

    /**
     * Returns d reduced into [0, m) for positive m, even for negative d: norm(-30, 360) is 330 and
     * norm(1.25, 1) is 0.25.
     */
    private static double norm(double d, double m) {
        return d - m * Math.floor(d / m);
    }

    private static double unwind(double d) { return norm(d, 360.0); }

    /**
     * Subtracts the nearest multiple of 360 only outside [-180, 180], so 350 becomes -10 while 170
     * is unchanged.
     */
    private static double quadrantShift(double d) {
        if (d < -180.0 || d > 180.0) return d - (Math.rint(d / 360.0) * 360.0);
        return d;
    }

    /**
     * Gregorian Julian day at 0h UT, with January and February counted as months 13 and 14 of the
     * previous year. For 2000-01-01: century 19, b = -13, 2452653 + 428 + 1 - 13 - 1524.5 =
     * 2451544.5.
     */
    private static double julianDay(int year, int month, int day) {
        if (month <= 2) { year -= 1; month += 12; }
        int century = year / 100;
        double b = 2 - century + century / 4;
        return Math.floor(365.25 * (year + 4716))
                + Math.floor(30.6001 * (month + 1)) + day + b - 1524.5;
    }

    private static final class Solar {
        double declination;
        double rightAscension;
        double siderealTime;
        double equationOfTime; // minutes
    }

    /* ==================== Solar coordinates ==================== */
    private static Solar coordinates(double jd) {
        // Days and Julian centuries since the J2000.0 epoch; every series below is a polynomial in
        // g.
        double step = jd - 2451545.0;
        double g = step / 36525.0;
        double g3 = g * g * g;
        double meanLongitude = unwind(280.4664567 + 36000.76983 * g + 0.0003032 * g * g);
        double moonLongitude = unwind(218.3165 + 481267.8813 * g);
        double omegaCap = unwind(125.04452 - 1934.136261 * g + 0.0020708 * g * g + g3 / 450000.0);
        double meanAnom = unwind(357.52911 + 35999.05029 * g - 0.0001537 * g * g);
        double arc = ((1.914602 - 0.004817 * g - 0.000014 * g * g) * sin(meanAnom))
                + ((0.019993 - 0.000101 * g) * sin(meanAnom * 2.0))
                + (sin(meanAnom * 3.0) * 0.000289);
        double omegaApprox = 125.04 - 1934.136 * g;
        double apparentLongitude = unwind(meanLongitude + arc - 0.00569 - sin(omegaApprox) * 0.00478);
        double meanSidereal = unwind(280.46061837 + step * 360.98564736629 + 0.000387933 * g * g - g3 / 38710000.0);
        double twoL = meanLongitude * 2.0;
        double twoLp = moonLongitude * 2.0;
        double twoOmega = 2.0 * omegaCap;
        double nutLongitude = sin(omegaCap) * -0.0047777777777777775
                - sin(twoL) * 0.00036666666666666667
                - sin(twoLp) * 6.38888888888889e-05
                + sin(twoOmega) * 5.833333333333333e-05;
        double nutObliquity = cos(omegaCap) * 0.0025555555555555553
                + cos(twoL) * 0.00015833333333333332
                + cos(twoLp) * 2.777777777777778e-05
                - cos(twoOmega) * 2.4999999999999998e-05;
        double meanObliquity = 23.439291 - 0.013004167 * g - 1.639e-07 * g * g + 5.036e-07 * g * g * g;
        // Mean obliquity plus a nutation term gives the apparent obliquity used for declination
        // and right ascension.
        double e = cos(omegaApprox) * 0.00256 + meanObliquity;

        Solar s = new Solar();
        s.declination = Math.asin(sin(e) * sin(apparentLongitude)) * R2D;
        s.rightAscension = unwind(Math.atan2(cos(e) * sin(apparentLongitude), cos(apparentLongitude)) * R2D);
        s.siderealTime = meanSidereal + nutLongitude * cos(meanObliquity + nutObliquity);
        // Difference in degrees wrapped to (-180, 180], times 4 because one degree of rotation
        // takes four minutes.
        s.equationOfTime = (norm(meanLongitude - 0.0057183 - s.rightAscension + 180.0, 360.0) - 180.0) * 4.0;
        return s;
    }

    /**
     * Holds one date's solar data at a fixed site; transit is in hours from 0h UT, and m0 is the
     * first transit estimate as a day fraction.
     */
    private static final class SolarDay {
        final Solar prev, cur, next;
        final double lat, lng;
        double transit;
        double m0;

        SolarDay(LocalDate date, double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
            double jd = julianDay(date.getYear(), date.getMonthValue(), date.getDayOfMonth());
            prev = coordinates(jd - 1.0);
            cur = coordinates(jd);
            next = coordinates(jd + 1.0);

            // Approximate transit as a fraction of the day, which norm forces into [0, 1).
            m0 = norm((cur.rightAscension - lng - cur.siderealTime) / 360.0, 1.0);
            // With east-positive longitude, noon falls near 12 - lng/15 UT. For lng 45 that is 9h,
            // or 0.375 of a day.
            double expectedNoon = (12.0 - lng / 15.0) / 24.0;
            // Moves m0 by a whole day when it lies more than half a day from expected noon, so
            // near the date line the transit stays on this date, e.g. 0.99 becomes -0.01.
            if (m0 - expectedNoon > 0.5) m0 -= 1;
            if (expectedNoon - m0 > 0.5) m0 += 1;
            // Local hour angle of the sun at m0, wrapped to [-180, 180]; dividing by -360 turns it
            // into the day-fraction shift to where the hour angle is zero.
            double deltaM = quadrantShift(unwind(cur.siderealTime + 360.985647 * m0) + lng
                    - unwind(interpolateAngles(cur.rightAscension, prev.rightAscension, next.rightAscension, m0)));
            transit = (m0 + (deltaM / -360.0)) * 24.0;
        }

        double declinationAt(double hours) {
            return interpolate(cur.declination, prev.declination, next.declination, hours / 24.0);
        }

        /**
         * Returns hours from 0h UT of this date when the sun reaches altitude angle before or
         * after transit. It returns NaN when the sun never reaches that altitude, as in polar day
         * or an all-night twilight.
         */
        double hourAngle(double angle, boolean afterTransit) {
            double cosMD = (sin(angle) - sin(lat) * sin(cur.declination))
                    / (cos(lat) * cos(cur.declination));
            if (cosMD < -1 || cosMD > 1) return Double.NaN;

            // Half the arc from transit to the target altitude, as a fraction of a day.
            double deltaM = Math.acos(cosMD) * R2D / 360.0;
            double m = afterTransit ? (m0 + deltaM) : (m0 - deltaM);
            // One correction step: recompute the altitude f at m from interpolated coordinates,
            // then shift m by the altitude error divided by its rate of change.
            double g = unwind(cur.siderealTime + 360.985647 * m);
            double H = unwind(interpolateAngles(cur.rightAscension, prev.rightAscension, next.rightAscension, m));
            double d = interpolate(cur.declination, prev.declination, next.declination, m);
            double D = g + lng - H;
            double f = Math.asin(sin(lat) * sin(d) + cos(lat) * cos(d) * cos(D)) * R2D;
            double deltaM2 = (f - angle) / (360.0 * cos(d) * cos(lat) * sin(D));
            return (m + deltaM2) * 24.0;
        }
    }

    /**
     * Three-point interpolation with y1, y2 and y3 taken one day apart and n measured in days from
     * y2. For y1 10, y2 11, y3 13 and n 0.5: a 1, b 2, c 1, giving 11 + 0.25 * 3.5 = 11.875.
     */
    private static double interpolate(double y2, double y1, double y3, double n) {
        double a = y2 - y1;
        double b = y3 - y2;
        double c = b - a;
        return y2 + (n / 2.0) * (a + b + n * c);
    }

    /**
     * Differences are unwound so right ascension crossing 360 to 0 does not jump; y1 359 and y2
     * 0.5 give a = 1.5, not -358.5.
     */
    private static double interpolateAngles(double y2, double y1, double y3, double n) {
        double a = unwind(y2 - y1);
        double b = unwind(y3 - y2);
        double c = b - a;
        return y2 + (n / 2.0) * (a + b + n * c);
    }

    /* ==================== Method table ==================== */
    public static final class Method {
        public final String id;
        public final String name;
        /**
         * Fajr and isha are depression angles in degrees. When interval is positive, isha falls
         * that many minutes after maghrib, and ramadan, if positive, replaces interval during
         * Ramadan.
         */
        public final double fajr;
        public final double isha;
        public final int interval;
        public final int ramadan;
        Method(String id, String name, double fajr, double isha, int interval, int ramadan) {
            this.id = id; this.name = name; this.fajr = fajr; this.isha = isha;
            this.interval = interval; this.ramadan = ramadan;
        }
    }

    public static final Method[] METHODS = new Method[] {
        new Method("ummalqura", "أم القرى (مكة المكرمة)", 18.5, 0, 90, 120),
        new Method("mwl", "رابطة العالم الإسلامي", 18.0, 17.0, 0, 0),
        new Method("egypt", "الهيئة المصرية للمساحة", 19.5, 17.5, 0, 0),
        new Method("karachi", "جامعة العلوم الإسلامية (كراتشي)", 18.0, 18.0, 0, 0),
        new Method("dubai", "دبي", 18.2, 18.2, 0, 0),
        new Method("kuwait", "الكويت", 18.0, 17.5, 0, 0),
        new Method("qatar", "قطر", 18.0, 0, 90, 0),
        new Method("algeria", "الجزائر", 18.0, 17.0, 0, 0),
        new Method("tunisia", "تونس", 18.0, 18.0, 0, 0),
        new Method("morocco", "المغرب", 19.0, 17.0, 0, 0),
        new Method("turkey", "تركيا", 18.0, 17.0, 0, 0),
        new Method("singapore", "سنغافورة وماليزيا وإندونيسيا", 20.0, 18.0, 0, 0),
        new Method("isna", "أمريكا الشمالية (ISNA)", 15.0, 15.0, 0, 0),
        new Method("france", "فرنسا (زاوية 12)", 12.0, 12.0, 0, 0),
    };

    public static Method method(String id) {
        // An id with no match, null included, returns the first entry.
        for (Method m : METHODS) if (m.id.equals(id)) return m;
        return METHODS[0];
    }

    // Um al-Qura per-prayer offsets in seconds, added before rounding to the minute.
    private static final int[] UMM_ROUNDING = {31, -29, 30, 31, 30, 30};

    /**
     * @return six epoch-second values: [fajr, sunrise, dhuhr, asr, maghrib, isha]
     */
    public static long[] compute(LocalDate date, double lat, double lng, Method m,
                                 boolean hanafiAsr, String highLatRule, boolean isRamadan) {
        // Latitude is clamped to ±65.5 degrees before any solving.
        lat = Math.max(-65.5, Math.min(65.5, lat));
        SolarDay day = new SolarDay(date, lat, lng);
        // The next day is solved only to get the following sunrise for the night length.
        SolarDay tomorrow = new SolarDay(date.plusDays(1), lat, lng);

        // -0.8333 degrees is the altitude used for both sunrise and sunset.
        double sunriseH = day.hourAngle(-0.8333333333333334, false);
        double maghribH = day.hourAngle(-0.8333333333333334, true);
        double tomorrowSunrise = tomorrow.hourAngle(-0.8333333333333334, false);
        // Tomorrow's sunrise counts from tomorrow's midnight, hence the added 24. Maghrib 15.0 and
        // next sunrise 2.9 give an 11.9-hour night.
        double nightM = (24.0 + tomorrowSunrise - maghribH);

        // Altitude at which a shadow equals 1 or 2 lengths plus the noon shadow. For lat 21.4 and
        // declination 20, tan 1.4° ≈ 0.0244, so k 1 gives about 44.3°.
        double asrAltitude = Math.atan(1.0 / ((hanafiAsr ? 2.0 : 1.0) + tan(Math.abs(lat - day.cur.declination)))) * R2D;
        double asrH = day.hourAngle(asrAltitude, true);
        // Um al-Qura repeats the solve with the declination at the first asr estimate.
        if (m.id.equals("ummalqura") && !Double.isNaN(asrH)) {
            asrAltitude = Math.atan(1.0 / ((hanafiAsr ? 2.0 : 1.0) + tan(Math.abs(lat - day.declinationAt(asrH))))) * R2D;
            asrH = day.hourAngle(asrAltitude, true);
        }

        double fajrH;
        if (m.id.equals("ummalqura")) {
            fajrH = ummAlQuraFajr(date, lat, lng, m.fajr);
        } else {
            fajrH = day.hourAngle(-m.fajr, false);
        }
        // Fajr may come no earlier than sunrise minus a portion of the night. With rule "none", an
        // unreachable angle falls back to mid-night.
        if (!highLatRule.equals("none")) {
            double portion = nightPortion(highLatRule, m.fajr);
            double dawnM = sunriseH - portion * nightM;
            if (Double.isNaN(fajrH) || fajrH < dawnM) fajrH = dawnM;
        } else if (Double.isNaN(fajrH)) {
            fajrH = sunriseH - nightM / 2.0;
        }

        double ishaH;
        int interval;
        // Interval methods skip the isha angle; the time is set from maghrib below.
        if (m.interval > 0) {
            interval = (isRamadan && m.ramadan > 0) ? m.ramadan : m.interval;
            ishaH = Double.NaN;
        } else {
            interval = 0;
            ishaH = day.hourAngle(-m.isha, true);
            if (!highLatRule.equals("none")) {
                double portion = nightPortion(highLatRule, m.isha);
                double duskM = maghribH + portion * nightM;
                // Mirrors fajr: isha is kept no later than maghrib plus the night portion.
                if (Double.isNaN(ishaH) || ishaH > duskM) ishaH = duskM;
            } else if (Double.isNaN(ishaH)) {
                ishaH = maghribH + nightM / 2.0;
            }
        }

        double[] h = {fajrH, sunriseH, day.transit, asrH, maghribH,
                interval > 0 ? (maghribH + interval / 60.0) : ishaH};
        // Epoch seconds of UTC midnight of the date, the origin of every hour value.
        long dayStart = date.toEpochDay() * 86400L;
        long[] out = new long[6];
        for (int i = 0; i < 6; i++) {
            // Um al-Qura offsets from UMM_ROUNDING are added per prayer, in array order, before
            // rounding.
            long epoch = (long) Math.rint(h[i] * 3600.0) + dayStart
                    + (m.id.equals("ummalqura") ? UMM_ROUNDING[i] : 0);
            out[i] = roundMinute(epoch);
        }
        // Interval isha is rebuilt from the rounded maghrib, so the gap is exactly interval
        // minutes, e.g. 90 gives 5400 seconds.
        if (interval > 0) out[5] = out[4] + interval * 60L;
        return out;
    }

    private static long roundMinute(long seconds) {
        // Rounds half up to the minute, and floorDiv keeps this correct for negative values: 89
        // gives 60 and 29 gives 0.
        return Math.floorDiv(seconds + 30L, 60L) * 60L;
    }

    /**
     * Any rule other than "middle" or "seventh" scales with the angle, so 18 degrees gives 0.3 of
     * the night.
     */
    private static double nightPortion(String rule, double driver) {
        if (rule.equals("middle")) return 1.0 / 2.0;
        if (rule.equals("seventh")) return 1.0 / 7.0;
        return driver / 60.0;
    }

    // Um al-Qura Fajr: hour angle for the Fajr depression, using the solar position taken
    // 19 hours into the day.
    private static double ummAlQuraFajr(LocalDate date, double lat, double lng, double angle) {
        // The sun's position is taken at 19:00 UT of the date.
        Solar s = coordinates(julianDay(date.getYear(), date.getMonthValue(), date.getDayOfMonth()) + 0.7916666666666666);
        double hourAnglePart = (sin(-angle) - sin(lat) * sin(s.declination))
                / (cos(lat) * cos(s.declination));
        if (hourAnglePart < -1 || hourAnglePart > 1) return Double.NaN;
        double alpha = Math.acos(hourAnglePart) * R2D;
        // Transit is near 12 - lng/15 - EoT/60 hours, and fajr comes alpha/15 hours earlier. For
        // lng 39.8, EoT 10 and alpha 105: 12 - 2.653 - 0.167 - 7 ≈ 2.18h UT.
        return 12.0 - lng / 15.0 - s.equationOfTime / 60.0 - alpha / 15.0;
    }
}
