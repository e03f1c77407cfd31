/*
 * Schedules a wake-up broadcast of WidgetProvider.ACTION_WIDGET_UPDATE at the next local midnight.
 * scheduleAlarm cancels through cancelAlarm, computes the time, and picks the AlarmManager call by
 * API level. Both use buildUpdateIntent, so the cancel matches what was scheduled.
 */
package com.dalverex.simnote;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

class MidnightAlarmHelper {

    /** Calculates the millisecond timestamp for the next calendar midnight. */
    private static long nextMidnightMillis() {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
        cal.set(java.util.Calendar.MINUTE, 0);
        cal.set(java.util.Calendar.SECOND, 0);
        cal.set(java.util.Calendar.MILLISECOND, 0);
        // Zeroing the time fields gives the start of today, and one added day moves past it: at
        // 22:15, or at exactly 00:00, the result is the coming midnight, never now.
        cal.add(java.util.Calendar.DATE, 1);
        return cal.getTimeInMillis();
    }

    static void scheduleAlarm(Context context) {
        cancelAlarm(context);

        long midnightTime = nextMidnightMillis();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // Before KitKat, set is exact; KitKat needs setExact for exact timing, and from M
            // setExactAndAllowWhileIdle also fires during doze.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, midnightTime, buildUpdateIntent(context));
            } else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, midnightTime,
                        buildUpdateIntent(context));
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, midnightTime,
                        buildUpdateIntent(context));
            }
        }
    }

    private static PendingIntent buildUpdateIntent(Context context) {
        Intent intent = new Intent(context, WidgetProvider.class);
        intent.setAction(WidgetProvider.ACTION_WIDGET_UPDATE);
        // Request code 0 with the same component and action makes each call match one
        // PendingIntent; FLAG_CANCEL_CURRENT cancels an existing one before creating the new one.
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(buildUpdateIntent(context));
    }
}
