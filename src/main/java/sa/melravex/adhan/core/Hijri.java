/*
 * Converts a Gregorian date to an Umm al-Qura Hijri year, month and day by walking a packed table
 * of month lengths forward from a fixed start day, and formats the result with Arabic month names.
 * isRamadan and format first shift the date by the settings' hijriAdjust days, then convert it.
 */
package sa.melravex.adhan.core;

import java.time.LocalDate;

/** Umm al-Qura Hijri calendar conversion from a table of month lengths. */
public final class Hijri {
    private Hijri() {}

    /**
     * Epoch day that the code treats as day 1 of month 1 of FIRST_YEAR; earlier dates give null.
     */
    private static final long FIRST_DAY = -25448;
    private static final int FIRST_YEAR = 1318;
    // Three hex digits per year; bit m set means month m + 1 has 30 days, otherwise 29.
    private static final String LENGTHS = "2ea6e9ed2ea4d4aa96536ab5daaba4b49a9352ba574b6ab55aad55d2aa564ae95d2ec6d56aa5554ab95b2ba575bb27647496552ab55bada6d4ec9d92d25a4d2ad56db6ab52aa5a4b4979372b6575d6ad52a9692d25d4ddada5d4da9d52aaa4d69b63747697526a554baab55aad5dd2da4d49a9552da5d55aad56aa69552ba574ae97656cb55aaaa554ad95d2da5d9db2ba4b4aa552b5575b6abd2bc4b89a9552d5adb6a6d4dc9d92aa69562ae56d36ab55aaa94d49d95d2ba5b55aad55a9a92e26e55dada6d46a554ba9754eaae5acba9d92b2564bcab55ab556d2ea5e4aa9552daad36c7596d269552da5b4ba9ba3b4b69b52aa64b696d2ec6d9eb2d54d2aa564ae96dd6ab54b29a9352ba57536ab56aae93";
    private static final String[] MONTHS = {"محرم", "صفر", "ربيع الأول", "ربيع الآخر", "جمادى الأولى", "جمادى الآخرة", "رجب", "شعبان", "رمضان", "شوال", "ذو القعدة", "ذو الحجة"};

    public static int[] of(LocalDate greg) {
        // Zero-based count of days since the table's first day.
        long day = greg.toEpochDay() - FIRST_DAY;
        if (day < 0) return null;
        // Each year takes three hex digits, and the loop ends when the string runs out, so dates
        // past the table return null.
        for (int y = 0; y * 3 + 3 <= LENGTHS.length(); y++) {
            int mask = Integer.parseInt(LENGTHS.substring(y * 3, y * 3 + 3), 16);
            // 348 is twelve 29-day months, and each set bit adds one day, so a mask with six bits
            // set gives a 354-day year.
            int yearLength = 348 + Integer.bitCount(mask);
            if (day >= yearLength) {
                day -= yearLength;
                continue;
            }
            for (int m = 0; m < 12; m++) {
                // For example, if bit 0 is set, month 1 has 30 days, so offsets 0 to 29 fall in
                // it.
                int monthLength = (mask & (1 << m)) != 0 ? 30 : 29;
                // The offset is zero-based, so one is added to get the day of the month.
                if (day < monthLength) return new int[]{FIRST_YEAR + y, m + 1, (int) day + 1};
                day -= monthLength;
            }
            return null;
        }
        return null;
    }

    public static boolean isRamadan(LocalDate date) {
        Settings s = Core.s();
        // With no settings loaded, no adjustment is applied.
        int[] h = of(date.plusDays(s == null ? 0 : s.hijriAdjust));
        return h != null && h[1] == 9;
    }

    public static String monthName(int m) {
        // m is 1-based, as returned in slot 1 by of; 0 or 13 throws.
        return MONTHS[m - 1];
    }

    public static String format(LocalDate date) {
        int[] h = of(date.plusDays(Core.s().hijriAdjust));
        // Day, month name, year order; an empty string for dates outside the table.
        return h == null ? "" : Text.num(h[2]) + " " + monthName(h[1]) + " " + Text.num(h[0]);
    }
}
