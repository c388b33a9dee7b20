/*
 * Creates the notification channels and builds the alert notification. channels makes three
 * channels with no sound, and the adhan or reminder channel must exist before a notification from
 * alert is posted to it. alert turns an info map into a notification whose tap opens the given
 * intent, while swiping it away and its buttons send Receiver broadcasts.
 */
package sa.melravex.adhan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;

import java.util.Map;

import sa.melravex.adhan.core.Json;

/**
 * Notification channels and the alert notification.
 */
final class Notes {
    private Notes() {}

    static final String ADHAN = "adhan";
    static final String REMINDER = "reminder";
    static final String UPDATE = "update";

    /**
     * ALERT_ID is also the request code of the alert's tap PendingIntent.
     */
    static final int ALERT_ID = 1;
    static final int UPDATE_ID = 2;

    static void channels(Context context) {
        var manager = context.getSystemService(NotificationManager.class);
        // The service plays the sound, so the channels stay silent.
        add(manager, ADHAN, "تنبيه الأذان", NotificationManager.IMPORTANCE_HIGH, true);
        add(manager, REMINDER, "قبل الأذان والإقامة والشروق",
                NotificationManager.IMPORTANCE_HIGH, true);
        add(manager, UPDATE, "تحديثات البرنامج",
                NotificationManager.IMPORTANCE_DEFAULT, false);
    }

    private static void add(NotificationManager manager, String id,
                            String name, int importance, boolean vibrate) {
        var channel = new NotificationChannel(id, name, importance);
        // Every channel has its sound cleared. Android keeps a channel's sound and vibration once
        // it is created, so later changes here do not affect existing channels.
        channel.setSound(null, null);
        channel.enableVibration(vibrate);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
    }

    private static PendingIntent broadcast(Context context, String action, int request) {
        // Using FLAG_UPDATE_CURRENT with a fixed request code means each action keeps one
        // PendingIntent, which later alerts reuse.
        return PendingIntent.getBroadcast(context, request,
                new Intent(context, Receiver.class).setAction(action),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static Notification alert(Context context, Map<String, Object> info,
                              Intent intent, boolean call,
                              boolean sound, boolean muted, long timeout) {
        // screen picks the high-importance adhan channel; otherwise the reminder channel is used.
        boolean important = Json.bool(info, "screen", false);
        String title = Json.str(info, "title", "");
        String note = Json.str(info, "note", "");
        // Example: note Dhuhr with time 12:05 gives "Dhuhr  •  12:05", while an empty note leaves
        // just the time.
        String body = note.isEmpty() ? Json.str(info, "time", "")
                : note + "  •  " + Json.str(info, "time", "");

        PendingIntent open = PendingIntent.getActivity(context, ALERT_ID, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        var builder = new Notification.Builder(context, important ? ADHAN : REMINDER)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(open)
                .setDeleteIntent(broadcast(context, Receiver.CLOSE, 3))
                .setCategory(Notification.CATEGORY_ALARM)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setColor(0xffedbe62)
                .setShowWhen(true)
                .setOnlyAlertOnce(true);
        String dua = Json.str(info, "dua", "");
        // The dua appears only in the expanded big-text view, on a line below the body.
        if (!dua.isEmpty())
            builder.setStyle(new Notification.BigTextStyle().bigText(body + "\n" + dua));
        // The close button and the swipe-away intent share request code 3 and the CLOSE action, so
        // both send the same broadcast.
        builder.addAction(new Notification.Action.Builder(
                Icon.createWithResource(context, R.drawable.ic_stat), "إغلاق",
                broadcast(context, Receiver.CLOSE, 3)).build());
        // The mute button appears only when sound is on, and its label switches with muted.
        if (sound) builder.addAction(new Notification.Action.Builder(
                Icon.createWithResource(context, R.drawable.ic_stat),
                muted ? "تشغيل الصوت" : "كتم الصوت",
                broadcast(context, Receiver.MUTE, 4)).build());
        // When call is set, the same intent a tap opens is also used as the full-screen intent.
        if (call) builder.setFullScreenIntent(open, true);
        // A timeout of zero or less sets no timeout, so the notification stays until it is
        // dismissed.
        if (timeout > 0) builder.setTimeoutAfter(timeout);
        // On API 31 and later, the foreground-service notification is shown at once instead of
        // after the system's usual delay.
        if (Build.VERSION.SDK_INT >= 31)
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        return builder.build();
    }
}
