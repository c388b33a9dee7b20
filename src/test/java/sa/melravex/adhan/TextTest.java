/*
 * Checks how numbers are worded in Arabic across the home, calendar and settings answers after
 * launch. It covers the countdown, 12- and 24-hour clocks, digit style, coordinates typed in
 * Arabic form, reminder labels and the adhan close summary. Settings changed through act carry
 * into the later calls in the same test.
 */
package sa.melravex.adhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sa.melravex.adhan.core.Core;
import sa.melravex.adhan.core.Json;
import sa.melravex.adhan.core.Schedule;

/** The Arabic wording rules, as the home, calendar and settings answers show them. */
@RunWith(RobolectricTestRunner.class)
public class TextTest extends Harness {

    @Test
    public void clockDigitsAndCountdown() {
        launch();
        long[] t = Schedule.times(LocalDate.of(2026, 3, 13));
        // 1:02:03.4 before Dhuhr: the count keeps whole seconds and never shows zero early.
        Core.fakeNow = t[2] - 3_723_400L;
        Map<String, Object> home = call("home");
        // 3,723.4 s left rounds up to 3,724 s, so the count reads 1:02:04 in Arabic-Indic digits,
        // not 1:02:03.
        assertEquals("١:٠٢:٠٤", home.get("count"));
        String asr = Schedule.local(t[3]).toLocalTime().toString();   // HH:mm, afternoon
        int hour = Integer.parseInt(asr.substring(0, 2));
        assertTrue(hour >= 13);
        // Builds the expected 12-hour form by hand: "15:07" gives 15 - 12 = 3 and then "3:07",
        // with no leading zero.
        String twelve = (hour - 12) + asr.substring(2);
        // An afternoon time ends in a space and the evening mark, and the first row, before noon,
        // ends in the morning mark.
        assertEquals(arabic(twelve) + " م", time(home, 3));
        assertTrue(time(home, 0).endsWith(" ص"));
        // The header's ends carry no morning/evening mark.
        assertFalse(((String) Json.map(home.get("next")).get("time")).contains("م"));

        // With the 24-hour clock, Asr shows as plain HH:mm in Arabic-Indic digits, and turning
        // digits off then gives ASCII digits.
        act("hour24", true);
        assertEquals(arabic(asr), time(call("home"), 3));
        act("digits", false);
        assertEquals(asr, time(call("home"), 3));
        // fakeNow is still in March 2026, so offset 0 gives that month, with the year in Western
        // digits because digits are off.
        assertEquals("مارس 2026", call("calendar", "year", 0).get("title"));

        // Typed Arabic-Indic digits and an Arabic comma are read back as coordinates.
        act("link", true, "link", "٢٤.٥، ٤٦.٥");
        assertEquals(24.5, Core.s().lat, 1e-9);
        assertEquals(46.5, Core.s().lng, 1e-9);
    }

    /**
     * Moves each ASCII digit to the Arabic-Indic digit at the same offset from U+0660 and keeps
     * any other character, so "3:07" becomes "٣:٠٧".
     */
    static String arabic(String ascii) {
        StringBuilder b = new StringBuilder();
        for (char c : ascii.toCharArray()) b.append(c >= '0' && c <= '9' ? (char) ('٠' + c - '0') : c);
        return b.toString();
    }

    @Test
    public void countedMinutesAndCloseSummary() {
        launch();
        List<Object> labels = new ArrayList<>();
        // Each option is a list whose second item is the label shown.
        for (Object o : Json.list(find("pre", "وقت التذكير").get(0).get("options"))) labels.add(Json.list(o).get(1));
        // The counts 1, 2, 3, 10 and 12 are each worded differently, so each wording is checked.
        assertTrue(labels.contains("قبل دقيقة"));
        assertTrue(labels.contains("قبل دقيقتين"));
        assertTrue(labels.contains("قبل ٣ دقائق"));
        assertTrue(labels.contains("قبل ١٠ دقائق"));
        assertTrue(labels.contains("قبل ١٢ دقيقة"));

        assertEquals("يقفل بعد ٥ دقائق", find("adhan", "إغلاق تنبيه الأذان").get(0).get("sub"));
        // 62 seconds reads as a minute and two seconds, and 0 means the alert stays until it is
        // closed.
        act("adhanClose", 62);
        assertEquals("يقفل بعد دقيقة وثانيتين", find("adhan", "إغلاق تنبيه الأذان").get(0).get("sub"));
        act("adhanClose", 0);
        assertEquals("يبقى لين تقفله", find("adhan", "إغلاق تنبيه الأذان").get(0).get("sub"));
    }
}
