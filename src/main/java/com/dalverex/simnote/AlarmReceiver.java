package com.dalverex.simnote;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Rounds the current minute down to a multiple of the interval in minutes and adds one
     * interval. With 15 minutes at 10:37, 37 - 7 + 15 gives 10:45; hourly at 10:37 gives minute
     * 60, which becomes 11:00.
     */
    public static long nextAlarmTime(long interval) {
        Calendar c = Calendar.getInstance();
        int alarmInterval = (int) (interval / 60000);
        int alarmMinute = c.get(Calendar.MINUTE);
        // Minute values of 60 or more roll into the next hour because Calendar is lenient by
        // default.
        c.set(Calendar.MINUTE, (alarmMinute - (alarmMinute % alarmInterval) + alarmInterval));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public static void cancelAlarm(Context context) {
        AlarmManager manager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        manager.cancel(createPendingIntent(context));
    }

    public static void scheduleAlarm(Context context) {
        // Cancelling first leaves at most one pending alarm for this receiver.
        cancelAlarm(context);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        long interval = sharedPref.getLong("alarmInterval", AlarmManager.INTERVAL_HOUR);
        long nextTime = nextAlarmTime(interval);
        // Schedule the next alarm
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager != null) {
            // Uses exact and idle-allowed variants where the API level offers them; older devices
            // fall back to set.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                manager.set(AlarmManager.RTC_WAKEUP, nextTime, createPendingIntent(context));
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    manager.setExact(AlarmManager.RTC_WAKEUP, nextTime, createPendingIntent(context));
                } else {
                    manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextTime, createPendingIntent(context));
                }
            }
        }
    }

    private static PendingIntent createPendingIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        intent.setAction("com.example.simnote.action.ALARM");
        // FLAG_CANCEL_CURRENT replaces any existing PendingIntent for this intent, and the fixed
        // action and request code 0 make every call match the same alarm.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // Ignores broadcasts without the alarm action.
        if (!"com.example.simnote.action.ALARM".equals(action)) {
            return;
        }

        try {
            // Any exception from enqueueing is swallowed, so the receiver does not crash on it.
            TodoService.enqueue(context, intent);
        } catch (Exception ignored) {
        }
    }
}
