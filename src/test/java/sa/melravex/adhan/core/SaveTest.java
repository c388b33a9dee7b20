/*
 * Runs Core.save and Schedule.times 400 times each on two threads at once, and fails if either
 * thread is still running when its join times out.
 */
package sa.melravex.adhan.core;

import static org.junit.Assert.assertFalse;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Saving settings while another thread plans times, as a background fetch does. */
@RunWith(RobolectricTestRunner.class)
public class SaveTest {

    @Test
    public void savingWhileTimesArePlannedDoesNotHang() throws Exception {
        Thread saver = new Thread(() -> {
            for (int i = 0; i < 400; i++) Core.save();
        });
        Thread planner = new Thread(() -> {
            for (int i = 0; i < 400; i++) Schedule.times(LocalDate.of(2026, 1, 1).plusDays(i));
        });
        for (Thread t : new Thread[] {saver, planner}) {
            // Daemon threads, so a hung pair does not keep the test JVM alive.
            t.setDaemon(true);
            t.start();
        }
        // The joins run in turn: up to 20 s for the saver, then 5 s more for the planner.
        saver.join(20_000);
        planner.join(5_000);
        assertFalse("deadlocked", saver.isAlive() || planner.isAlive());
    }
}
