/*
 * Static helpers used across the app: unit and colour conversion, date strings ordered by the
 * MainActivity.dateFormat setting, size formatting, the default notification sound, keyboard and
 * Snackbar handling, and a CharSequence comparison. InternetCheckTask is a separate AsyncTask that
 * starts itself in its constructor and reports a reachability result to its listener.
 */
package com.dalverex.simnote.utils;

import android.content.Context;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.dalverex.simnote.MainActivity;
import com.dalverex.simnote.R;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Locale;

public class AppUtils {
    
    /**
     * Converts pixels to scaled pixels by dividing by the font-scaled density; for example, 42 px
     * at a scaledDensity of 2.625 gives 16 sp.
     */
    public static float spFromPx(Context context, float px) {
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return px / scale;
    }

    /**
     * Computes a weighted brightness with weights 299, 587 and 114 out of 1000, using integer
     * division; a value of 128 or more picks black text. Pure red gives 255*299/1000 = 76, so
     * white; yellow gives (255*299+255*587)/1000 = 225, so black.
     */
    public static int contrastColor(int color) {
        return (Color.red(color) * 299 +
                Color.green(color) * 587 +
                Color.blue(color) * 114) / 1000 >= 128 ? Color.BLACK : Color.WHITE;
    }

    /**
     * Fields are zero-padded (the year to 4 digits, the month and day to 2, so 7 becomes 07). The
     * year-first string built first is also the result when MainActivity.dateFormat matches none
     * of the three cases.
     */
    public static String formatDate(int year, int _month, int _day, String division) {
        String result = String.format(Locale.ENGLISH,"%04d", year) + division +
                String.format(Locale.ENGLISH,"%02d", _month) + division +
                String.format(Locale.ENGLISH,"%02d", _day);
        switch (MainActivity.dateFormat) {
            case "DMY":
                result = String.format(Locale.ENGLISH,"%02d", _day) + division +
                        String.format(Locale.ENGLISH,"%02d", _month) + division +
                        String.format(Locale.ENGLISH,"%04d", year);
                break;
            case "MDY":
                result = String.format(Locale.ENGLISH,"%02d", _month) + division +
                        String.format(Locale.ENGLISH,"%02d", _day) + division +
                        String.format(Locale.ENGLISH,"%04d", year);
                break;
            case "YMD":
                result = String.format(Locale.ENGLISH,"%04d", year) + division +
                        String.format(Locale.ENGLISH,"%02d", _month) + division +
                        String.format(Locale.ENGLISH,"%02d", _day);
                break;
        }
        return result;
    }

    public static String humanReadableSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        // Values below one unit, including negatives, are printed as plain bytes.
        if (bytes < unit)
            return bytes + " B";
        // exp is the whole number of unit steps. With si false, 1536 bytes gives
        // log(1536)/log(1024) = 1.06, so exp is 1, the prefix is Ki, and 1536/1024 = 1.5 prints as
        // 1.5 KiB; with si true, 1500 gives 1.5 kB.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.ENGLISH, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * گرفتن آدرس زنگ اعلان پیشفرض
     * @param context فعالیت جاری برنامه
     * @return بازگرداندن زنگ مورد نظر
     */
    public static String defaultRingtoneUri(Context context) {
        Uri uri = null;
        try {
            uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
            // Falls back to the system alarm-alert setting when no default notification sound is
            // set.
            if (uri == null)
                uri = Uri.parse("content://settings/system/alarm_alert");
            if (uri == null)
                uri = RingtoneManager.getValidRingtoneUri(context);
        } catch (Exception e) {
            Log.e("MyLib", "getDefaultNotification", e);
        }
        // Any exception is only logged; a null URI comes back as an empty string.
        return (uri != null) ? uri.toString() : "";
    }

    public static String nullToEmpty(String string) {
        // Whitespace-only input also becomes empty, while other strings are returned untrimmed.
        if (string == null || string.trim().isEmpty())
            return "";
        return string;
    }

    public static String reformatDate(String dateTimeString, String division) {
        if (dateTimeString == null || dateTimeString.isEmpty())
            return "";
        String newDateString = "";
        // Reads the year, month and day from the fixed positions 0-3, 5-6 and 8-9, ignoring the
        // separators at 4 and 7; non-digits there throw NumberFormatException.
        int year = Integer.parseInt(dateTimeString.substring(0, 4));
        int month = Integer.parseInt(dateTimeString.substring(5, 7));
        int day = Integer.parseInt(dateTimeString.substring(8, 10));
        String time = "";
        // The three characters at indexes 10 to 12 are dropped, and everything from index 13 on is
        // appended unchanged as the time part.
        if (dateTimeString.length() > 10)
            time = dateTimeString.substring(13);
        // Unlike formatDate, this switch has no default: an unrecognised dateFormat leaves the
        // date empty, so only the time part is returned.
        switch (MainActivity.dateFormat) {
            case "DMY":
                newDateString = String.format(Locale.ENGLISH,"%02d", day) + division +
                        String.format(Locale.ENGLISH,"%02d", month) + division +
                        String.format(Locale.ENGLISH,"%04d", year);
                break;
            case "MDY":
                newDateString = String.format(Locale.ENGLISH,"%02d", month) + division +
                        String.format(Locale.ENGLISH,"%02d", day) + division +
                        String.format(Locale.ENGLISH,"%04d", year);
                break;
            case "YMD":
                newDateString = String.format(Locale.ENGLISH,"%04d", year) + division +
                        String.format(Locale.ENGLISH,"%02d", month) + division +
                        String.format(Locale.ENGLISH,"%02d", day);
                break;
        }
        return newDateString + time;
    }

    /**
     * Uses the view's own context and window token; HIDE_NOT_ALWAYS leaves a keyboard that was
     * forced open showing.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager)
                view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null)
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static void showSnackbarResId(View view, int textResid, int duration) {
        Snackbar snackbar = Snackbar.make(view, view.getResources().getText(textResid), duration);
        android.view.View snackbar_view = snackbar.getView();
        // Both Snackbar helpers apply the same style: a black background at alpha CC (about 80%),
        // centred text and 0.5 px of extra line spacing.
        snackbar_view.setBackgroundColor(Color.parseColor("#CC000000"));
        TextView tv = snackbar_view.findViewById(R.id.snackbar_text);
        tv.setGravity(Gravity.CENTER);
        tv.setLineSpacing(0.5f, 1.0f);
        snackbar.show();
    }

    public static void showSnackbar(View view, String text, int duration) {
        Snackbar snackbar = Snackbar.make(view, text, duration);
        android.view.View snackbar_view = snackbar.getView();
        snackbar_view.setBackgroundColor(Color.parseColor("#CC000000"));
        TextView tv = snackbar_view.findViewById(R.id.snackbar_text);
        tv.setGravity(Gravity.CENTER);
        tv.setLineSpacing(0.5f, 1.0f);
        snackbar.show();
    }

    public static boolean contentEquals(CharSequence cs1, CharSequence cs2) {
        if (cs1 == cs2)
            return true;
        if (cs1 == null || cs2 == null)
            return false;
        int length1 = cs1.length();
        int length2 = cs2.length();
        if (length1 != length2)
            return false;
        // Reached only after the lengths match; two Strings use equals, and any other mix is
        // compared char by char.
        if (cs1 instanceof String && cs2 instanceof String)
            return cs1.equals(cs2);

        for (int i = 0; i < length1; i++) {
            if (cs1.charAt(i) != cs2.charAt(i))
                return false;
        }

        return true;
    }

    // Checks connectivity by opening a TCP connection to a public DNS server (the settings
    // "internetCheckHost" and "internetCheckPort" can name another)
    public static class InternetCheckTask extends AsyncTask<Void, Void, Boolean> {

        private InternetCheckListener listener;
        private final String host;
        private final int port;

        /**
         * The constructor calls execute(), so creating the task is what runs the check; the host
         * and port are read from the default preferences once, here.
         */
        public InternetCheckTask(Context context, InternetCheckListener listener) {
            this.listener = listener;
            host = PreferenceManager.getDefaultSharedPreferences(context).getString("internetCheckHost", "8.8.8.8");
            port = PreferenceManager.getDefaultSharedPreferences(context).getInt("internetCheckPort", 53);
            execute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                Socket sock = new Socket();
                SocketAddress sockaddr = new InetSocketAddress(host, port);

                // Waits at most 1500 ms; a timeout, a refused connection or an unresolvable host
                // raises an IOException and yields false.
                sock.connect(sockaddr, 1500);
                sock.close();

                return true;
            } catch (IOException e) { return false; }
        }

        @Override
        protected void onPostExecute(Boolean internet) {
            listener.onResult(internet);
        }

        public interface InternetCheckListener {
            void onResult(Boolean result);
        }

    }

}
