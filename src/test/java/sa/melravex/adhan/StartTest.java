/*
 * Checks app start end to end: the application's startup leaves the three notification channels in
 * place, launching the screen schedules seven alarms and loads the page from the local asset host,
 * and the page's calls get six prayer rows, a dark theme and no chosen location, while an unknown
 * call name is answered with an error map.
 */
package sa.melravex.adhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sa.melravex.adhan.core.Json;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends Harness {

    @Test
    public void appStartsAndTheScreenLoadsThePage() {
        App app = (App) RuntimeEnvironment.getApplication();
        // App.onCreate ran before the test: channels, then alarms for the next events.
        NotificationManager notes = app.getSystemService(NotificationManager.class);
        assertNotNull(notes.getNotificationChannel(Notes.ADHAN));
        assertNotNull(notes.getNotificationChannel(Notes.REMINDER));
        assertNotNull(notes.getNotificationChannel(Notes.UPDATE));

        launch();
        List<?> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        // Six event slots and the twice-daily refresh.
        assertEquals(7, alarms.size());

        // The page is loaded over https from the asset host, not from a file address, so a change
        // to the asset path shows up here.
        assertEquals("https://appassets.androidplatform.net/ui/index.html", shadowOf(web()).getLastLoadedUrl());
        Map<String, Object> home = call("home");
        // The README's start command shows this: what the home page gets.
        System.out.println("home: " + Json.write(home));
        List<Object> rows = Json.list(home.get("rows"));
        assertEquals(6, rows.size());
        // Rows come in day order, so the first row is Fajr's.
        assertEquals("الفجر", Json.map(rows.get(0)).get("name"));
        Map<String, Object> shell = call("app");
        assertEquals("dark", shell.get("theme"));
        assertFalse((Boolean) shell.get("locationChosen"));
        // An unknown call name must not throw; the answer is a map holding an error key.
        assertTrue(call("nothing").containsKey("error"));
    }
}
