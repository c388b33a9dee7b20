/*
 * Keeps the system alarm queue in step with the planner: each call cancels the six prayer-alarm
 * slots, asks Planner for up to six upcoming times, and books one broadcast to Receiver per time.
 * A separate refresh broadcast is booked so planning runs again twice a day. The last handled
 * alarm time, recorded through done, is kept so a new plan never starts earlier than that point.
 */
package sa.melravex.adhan;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.List;

import sa.melravex.adhan.core.Core;
import sa.melravex.adhan.core.Planner;

final class Alarms {
    static final String ALARM = "sa.melravex.adhan.ALARM";
    static final String REFRESH = "sa.melravex.adhan.REFRESH";

    /**
     * Number of alarm slots; slot i uses request code FIRST + i, so codes 100 to 105 are distinct
     * PendingIntents for the same action.
     */
    private static final int COUNT = 6;
    private static final int FIRST = 100;
    private static final int DAILY = 200;
    /**
     * Time recorded by done; read under the same class lock in schedule.
     */
    private static long taken;

    private Alarms() {
    }

    static boolean exact(Context context) {
        // Before API 31 exact alarms need no permission.
        if (Build.VERSION.SDK_INT < 31) return true;
        return context.getSystemService(AlarmManager.class).canScheduleExactAlarms();
    }

    static synchronized void done(long at) {
        taken = at;
    }

    private static PendingIntent pending(Context context, String action, int code) {
        Intent intent = new Intent(context, Receiver.class).setAction(action);
        return PendingIntent.getBroadcast(context, code, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static synchronized void schedule(Context context) {
        try {
            AlarmManager manager = context.getSystemService(AlarmManager.class);
            // All six slots are cancelled, even when fewer times were booked last run, so stale
            // slots never fire.
            for (int i = 0; i < COUNT; i++) {
                manager.cancel(pending(context, ALARM, FIRST + i));
            }
            long now = Core.now();
            // Starts from the later of the clock and the last handled alarm.
            List<Long> times = Planner.nextTimes(Math.max(now, taken), COUNT);
            PendingIntent show = PendingIntent.getActivity(context, 0,
                    new Intent(context, MainActivity.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            for (int i = 0; i < times.size(); i++) {
                PendingIntent action = pending(context, ALARM, FIRST + i);
                // setAlarmClock fires exactly and its info opens MainActivity when tapped; without
                // exact permission the inexact idle-allowed call is used.
                if (exact(context)) {
                    manager.setAlarmClock(new AlarmManager.AlarmClockInfo(times.get(i), show), action);
                } else {
                    manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, times.get(i), action);
                }
            }
            // Re-plan 17 minutes after the next 12-hour boundary (epoch time).
            long nextHalfDay = (now / 43_200_000L + 1) * 43_200_000L;
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextHalfDay + 1_020_000L,
                    pending(context, REFRESH, DAILY));
        } catch (Exception error) {
            Core.log("alarms: " + error);
        }
    }
}
