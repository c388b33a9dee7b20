package sa.melravex.adhan.core;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Locale;

/** Arabic wording of names, numbers, times and durations. */
public final class Text {
    private Text() {}

    /** Indexed like every per-prayer array: fajr, sunrise, dhuhr, asr, maghrib, isha. */
    public static final String[] PRAYERS = {"الفجر", "الشروق", "الظهر", "العصر", "المغرب", "العشاء"};

    private static final String[] DAYS = {"الاثنين", "الثلاثاء", "الأربعاء", "الخميس", "الجمعة", "السبت", "الأحد"};
    private static final String[] MONTHS = {"يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو", "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر"};

    /** Dhuhr (index 2) is called Jumuah on a Friday. */
    public static String prayerName(int prayer, LocalDate date) {
        return prayer == 2 && date.getDayOfWeek() == DayOfWeek.FRIDAY ? "الجمعة" : PRAYERS[prayer];
    }

    /** ASCII digits become Arabic-Indic ones while the settings ask for Arabic digits. */
    public static String digits(String text) {
        Settings s = Core.s();
        if (s != null && !s.arabicDigits) return text;
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) out.append(c >= '0' && c <= '9' ? (char) ('\u0660' + c - '0') : c);
        return out.toString();
    }

    public static String num(int n) {
        return digits(String.valueOf(n));
    }

    /** Arabic-Indic and Persian digits back to ASCII, for typed input. */
    public static String latin(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c >= '\u0660' && c <= '\u0669') c = (char) ('0' + c - '\u0660');
            else if (c >= '\u06F0' && c <= '\u06F9') c = (char) ('0' + c - '\u06F0');
            out.append(c);
        }
        return out.toString();
    }

    /** 24 h when the settings say so; otherwise 12 h, with ص or م when marked is true. */
    public static String time(LocalDateTime t, boolean marked) {
        if (Core.s().hour24) return digits(String.format(Locale.US, "%02d:%02d", t.getHour(), t.getMinute()));
        int h = t.getHour() % 12 == 0 ? 12 : t.getHour() % 12;
        return digits(String.format(Locale.US, "%d:%02d", h, t.getMinute()))
                + (marked ? (t.getHour() < 12 ? " ص" : " م") : "");
    }

    /** A countdown as h:mm:ss in whole seconds; fractions are dropped. */
    public static String span(long ms) {
        long s = Math.max(0, ms) / 1000;
        return digits(String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60));
    }

    /** The counted form: دقيقة، دقيقتين، ٣ دقائق … ١٠ دقائق، ١١ دقيقة. */
    public static String minutes(int n) {
        return count(n, "دقيقة", "دقيقتين", "دقائق");
    }

    private static String count(int n, String one, String two, String few) {
        if (n == 1) return one;
        if (n == 2) return two;
        return num(n) + " " + (n % 100 >= 3 && n % 100 <= 10 ? few : one);
    }

    public static String dayName(LocalDate date) {
        return DAYS[date.getDayOfWeek().getValue() - 1];
    }

    /** Gregorian month name, m from 1 to 12. */
    public static String monthName(int m) {
        return MONTHS[m - 1];
    }

    /** Day, month name and year, like Hijri.format. */
    public static String gregorian(LocalDate date) {
        return num(date.getDayOfMonth()) + " " + monthName(date.getMonthValue()) + " " + num(date.getYear());
    }

    /** When an alert closes by itself: 0 means it stays until closed. */
    public static String closeSummary(int seconds) {
        if (seconds <= 0) return "يبقى لين تقفله";
        int m = seconds / 60, s = seconds % 60;
        String part = m > 0 ? minutes(m) : "";
        if (s > 0) part += (part.isEmpty() ? "" : " و") + count(s, "ثانية", "ثانيتين", "ثواني");
        return "يقفل بعد " + part;
    }
}
