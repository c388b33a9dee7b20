/*
 * Accepts only a fixed list of system actions, such as boot, package replacement and clock or zone
 * changes. It calls Alarms.done with zero, then runs the shared refresh without the daily update
 * check.
 */
package sa.melravex.adhan;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

/**
 * Reschedules the alarms after boot, package updates, clock and time zone changes.
 */
public class SystemReceiver extends BroadcastReceiver {
    public void onReceive(Context raw, Intent intent) {
        List<String> system = Arrays.asList(
                Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_MY_PACKAGE_REPLACED,
                Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED,
                AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED,
                "android.intent.action.QUICKBOOT_POWERON");
        // Any other action, including a null one, is ignored.
        if (!system.contains(intent.getAction()))
            return;

        Alarms.done(0L);

        Receiver.refresh(raw.getApplicationContext(), goAsync(), false);
    }
}
