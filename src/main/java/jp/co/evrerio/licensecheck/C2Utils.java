/*
 * Schedules the background check service with AlarmManager and keeps the scheduled time in the
 * default SharedPreferences. setAlarmBackgroundCheck always picks a new time 5 to 10 days ahead.
 * setAlarmBackgroundCheckBoot reuses the stored time unless it is unset or falls within the next
 * ten minutes, so calling it keeps a pending time instead of moving it.
 */
package jp.co.evrerio.licensecheck;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class C2Utils {
    private static final String PREF_BACKGROUND_VERSION_CHECK_MILLIS = "C2_PREF_BACKGROUND_VERSION_CHECK_MILLIS";

    private static long getNextBackgroundCheckMillis(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getLong(PREF_BACKGROUND_VERSION_CHECK_MILLIS, 0L);
    }

    private static void setAlarm(Context context, long millis) {
        Intent i = new Intent(context, C2BVCService.class);
        // The request code and intent are the same on every call, with FLAG_UPDATE_CURRENT, so
        // each new alarm replaces the previous one instead of adding another.
        PendingIntent pintent = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alm.set(AlarmManager.RTC_WAKEUP, millis, pintent);
    }

    public static void setAlarmBackgroundCheck(Context context) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // Math.random() * 6 gives 0 up to just under 6, which truncates to 0..5; adding 5 gives 5
        // to 10 days. For example, 0.7 * 6 = 4.2 truncates to 4, giving 9 days.
        cal.add(Calendar.DATE, (int) (Math.random() * (10 - 5 + 1)) + 5);
        long millis = cal.getTimeInMillis();
        setAlarm(context, millis);
        setNextBackgroundCheckMillis(context, millis);
    }

    public static void setAlarmBackgroundCheckBoot(Context context) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        long millis = getNextBackgroundCheckMillis(context);
        cal.add(Calendar.MINUTE, 10);
        // A stored 0 (never set), or any time up to ten minutes from now, is replaced by a fresh 5
        // to 10 day delay counted from now plus ten minutes.
        if (millis <= cal.getTimeInMillis()) {
            cal.add(Calendar.DATE, (int) (Math.random() * (10 - 5 + 1)) + 5);
            millis = cal.getTimeInMillis();
            setNextBackgroundCheckMillis(context, millis);
        }
        setAlarm(context, millis);
    }

    private static void setNextBackgroundCheckMillis(Context context, long millis) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putLong(PREF_BACKGROUND_VERSION_CHECK_MILLIS, millis);
        // apply writes in the background; only setAlarmBackgroundCheckBoot reads the value back.
        editor.apply();
    }
}
