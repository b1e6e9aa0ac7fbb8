/*
 * Shows a silent ongoing notification that counts down to a background Genie end time. start posts
 * it and sets a wake-up alarm that broadcasts back to this same class; onReceive then cancels the
 * countdown and posts an ended notice, while stop withdraws both early. All three paths share the
 * fixed notification IDs and one alarm PendingIntent, which is matched by component and request
 * code 0, not by its name extra.
 */
package org.ixribex.mobile;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Knight Genie'nin kalan süresini arka planda bildirimle gösterir. Süre
 * dolduğunda AlarmManager ile tetiklenen receiver devam eden bildirimi
 * kaldırır ve bitiş bildirimini gönderir.
 */
public final class GenieNotifications extends BroadcastReceiver
{
    /**
     * Once a channel exists, Android keeps its settings, and ensureChannel returns early when it
     * finds one, so changing the name, importance or sound below has no effect on devices that
     * already created it.
     */
    private static final String CHANNEL = "newko-genie";
    private static final int ONGOING_ID = 7701;
    private static final int ENDED_ID = 7702;
    static final String EXTRA_NAME = "name";

    private static void ensureChannel(Context context)
    {
        // Notification channels exist from API 26; older versions post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || manager.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Knight Genie",
            NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Arkaplanda Genie: kalan süre ve bitiş bildirimi");
        channel.setSound(null, null);
        manager.createNotificationChannel(channel);
    }

    private static Notification.Builder builder(Context context)
    {
        ensureChannel(context);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(context, CHANNEL)
            : new Notification.Builder(context);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent to MainActivity; FLAG_IMMUTABLE is required for apps targeting API 31 or
        // later.
        PendingIntent open = PendingIntent.getActivity(context, 0,
            new Intent(context, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        return builder
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(open)
            .setColor(0xFFE0B45A);
    }

    /**
     * Extras are not part of PendingIntent identity, so every call returns the same broadcast;
     * FLAG_UPDATE_CURRENT swaps in the latest name, and stop can find it with an empty name.
     */
    private static PendingIntent endAlarm(Context context, String name)
    {
        return PendingIntent.getBroadcast(context, 0,
            new Intent(context, GenieNotifications.class).putExtra(EXTRA_NAME, name),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * endMillis is wall-clock epoch time, used by both setWhen and RTC_WAKEUP; with now plus 30
     * minutes the chronometer shows 30:00 and counts down, and a repeated call updates the same
     * notification and replaces the pending alarm.
     */
    static void start(Context context, String name, long endMillis)
    {
        NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        Notification.Builder ongoing = builder(context)
            .setContentTitle("Knight Genie · " + name)
            .setContentText("Otomatik av devam ediyor")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setWhen(endMillis)
            .setShowWhen(true)
            .setUsesChronometer(true);
        ongoing.setChronometerCountDown(true);
        manager.notify(ONGOING_ID, ongoing.build());

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarms != null) {
            // RTC_WAKEUP wakes the device, but set is inexact from API 19, so the end notice may
            // arrive somewhat late.
            alarms.set(AlarmManager.RTC_WAKEUP, endMillis, endAlarm(context, name));
        }
    }

    static void stop(Context context)
    {
        NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancel(ONGOING_ID);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarms != null) alarms.cancel(endAlarm(context, ""));
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        manager.cancel(ONGOING_ID);
        String name = intent.getStringExtra(EXTRA_NAME);
        // A name of Mage gives "Mage: Genie süresi doldu..."; a null or empty name gives the
        // sentence alone.
        String who = (name != null && !name.isEmpty()) ? name + ": " : "";
        manager.notify(ENDED_ID, builder(context)
            .setContentTitle("Knight Genie")
            .setContentText(who + "Genie süresi doldu, karakterin oyundan çıktı.")
            .setAutoCancel(true)
            .build());
    }
}
