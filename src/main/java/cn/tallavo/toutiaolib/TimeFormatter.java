package cn.tallavo.toutiaolib;

import android.content.Context;

/**
 * How long ago something happened: under a minute "just now", under an hour in minutes, else in
 * hours.
 */
public class TimeFormatter {

    public static String formatTimeAgo(Context context, long seconds) {
        if (seconds < 60) {
            return context.getString(R.string.time_just_now);
        }
        if (seconds < 60 * 60) {
            return context.getString(R.string.time_minutes_ago, seconds / 60);
        }
        return context.getString(R.string.time_hours_ago, seconds / (60 * 60));
    }
}
