/*
 * Routes the app's own broadcast actions: close and mute go to the alert service, and install
 * results go to the updater. An alarm takes the due event from the planner, marks it done,
 * reschedules the next alarm, then starts the alert. A refresh keeps the broadcast alive with
 * goAsync while a worker thread fetches the official schedule.
 */
package sa.melravex.adhan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import sa.melravex.adhan.core.Core;
import sa.melravex.adhan.core.Planner;
import sa.melravex.adhan.core.Schedule;

/**
 * Receivers of application-specific events.
 */
public class Receiver extends BroadcastReceiver {
    static final String CLOSE = "sa.melravex.adhan.CLOSE";
    static final String INSTALL = "sa.melravex.adhan.INSTALL";
    static final String MUTE = "sa.melravex.adhan.MUTE";

    public void onReceive(Context raw, Intent intent) {
        Context context = raw.getApplicationContext();
        String action = intent.getAction();

        if (CLOSE.equals(action))
            AlertService.dismiss(context);
        else if (MUTE.equals(action))
            AlertService.toggleMute(context);
        else if (INSTALL.equals(action))
            Updates.installResult(context, intent);
        else if (Alarms.ALARM.equals(action)) {
            // When take yields null, the next alarm is still scheduled but no alert starts.
            Schedule.Event event = Planner.take(Core.now());
            // mark the event handled before scheduling the next alarm
            if (event != null)
                Alarms.done(event.at);
            Alarms.schedule(context);
            if (event != null)
                AlertService.start(context, event, false);
        } else if (Alarms.REFRESH.equals(action))
            refresh(context, goAsync(), true);
    }

    /**
     * Reschedules the alarms, then fetches the official schedule on a background thread and, when
     * daily, runs the daily update check.
     */
    static void refresh(final Context context, final PendingResult result, final boolean daily) {
        Schedule.reset();
        // Alarms are set before the network fetch, so they stand even if the fetch fails or
        // throws.
        Alarms.schedule(context);

        new Thread(new Runnable() {
            public void run() {
                try {
                    // Scheduling runs a second time only when the fetch returns true.
                    if (Schedule.fetchOfficial())
                        Alarms.schedule(context);

                    if (daily)
                        Updates.daily(context);
                } catch (Exception e) {
                    Core.log("refresh: " + e);
                } finally {
                    // The pending result is finished on every path, including an exception, so the
                    // broadcast is always released.
                    result.finish();
                }
            }
        }).start();
    }
}
