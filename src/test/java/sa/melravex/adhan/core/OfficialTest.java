package sa.melravex.adhan.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Official.convert's checks of a fetched year, on the stand-in server's own answer. */
@RunWith(RobolectricTestRunner.class)
public class OfficialTest {

    static String year(double lat, double lng) throws Exception {
        return new String(Core.download("https://" + Official.SERVER + "/api/v1/Prayer/GetPrayerByYear?lang=ar&format=24&yg=2026"
                + "&lat=" + lat + "&lon=" + lng + "&zone=3", 30000, 3000000), StandardCharsets.UTF_8);
    }

    @Test
    public void aYearWithADayMissingOrAFarTimeIsRefused() throws Exception {
        String raw = year(21.5, 39.2);
        assertEquals(365, Official.convert(raw, 2026, 21.5, 39.2).split("\n").length);

        List<Object> days = Json.list(Json.parse(raw));
        days.remove(200);
        assertRefused(Json.write(days), "days 364");

        days = Json.list(Json.parse(raw));
        Map<String, Object> times = Json.map(Json.map(days.get(30)).get("prayerTimes"));
        times.put("asr", "16:30");
        assertRefused(Json.write(days), "far from calculation");

        // Through ensure: a point where the stand-in's sun never reaches the Fajr angle as the app
        // computes it gives a refused year, and no file.
        assertFalse(Official.ensure(78.0, 15.0, 2026));
        assertFalse(new File(Core.dataDir(), "official/78.000_15.000_2026.txt").exists());
    }

    static void assertRefused(String raw, String why) {
        try {
            Official.convert(raw, 2026, 21.5, 39.2);
            throw new AssertionError("accepted");
        } catch (IllegalStateException e) {
            assertEquals(why, e.getMessage());
        }
    }
}
