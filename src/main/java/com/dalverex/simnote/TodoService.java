package com.dalverex.simnote;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;

import com.dalverex.simnote.b.NoteDatabase;
import com.dalverex.simnote.model.Note;
import com.dalverex.simnote.utils.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class TodoService extends JobIntentService {

    /**
     * Filled in onHandleWork before any notification is built, and used as the label of the done
     * action.
     */
    private String doneMessage;

    /**
     * Both the swap and the restore go through updateConfiguration, so this service's Resources
     * use the requested locale only between the two calls.
     */
    private String getLocalizedString(int res, Locale locale) {

        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();

        //temporary store
        Locale sysLocale = configuration.locale;
        //set configuration to desired locale
        configuration.locale = locale;

        //update resource configuration
        resources.updateConfiguration(configuration, null);

        //do stuff, get results for given locale
        String str = resources.getString(res);

        //set back system locale
        configuration.locale = sysLocale;
        resources.updateConfiguration(configuration, null);

        return str;
    }

    /**
     * JobIntentService requires the same job id every time work is enqueued for a given service
     * class, hence the fixed 1781.
     */
    static void enqueue(Context context, Intent work) {
        JobIntentService.enqueueWork(context, TodoService.class, 1781, work);
    }

    private void showNotification(Context context, boolean sound, Uri sndUri, int lightColor, long noteId, String title, String text) {

        // The channel id, name and description are all the app name; creating an existing channel
        // again does not change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChanel = new NotificationChannel(getString(R.string.app_name), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChanel.setDescription(getString(R.string.app_name));
            if (notificationManager != null)
                notificationManager.createNotificationChannel(notificationChanel);
        }

        // The channel id passed here must match the one created above for the notification to show
        // on Android O and later.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context,
                getString(R.string.app_name));
        mBuilder.setWhen(0L);
        mBuilder.setTicker(getString(R.string.app_name));
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
        mBuilder.setSmallIcon(R.drawable.ic_notification);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(text);

        Intent doneIntent = new Intent("com.dalverex.simnote.action.todo_done");
        doneIntent.setClass(this, ToDoDoneReceiver.class);
        doneIntent.putExtra("noteId", noteId);
        // The note id serves as the request code, so each note gets its own done broadcast; for
        // example, notes 5 and 6 get separate pending intents.
        PendingIntent doneClickIntent = PendingIntent.getBroadcast(this, (int) noteId, doneIntent, 0);
        mBuilder.addAction(new NotificationCompat.Action(
                R.drawable.ic_done,
                doneMessage, doneClickIntent));

        if (sound && sndUri != null) {
            mBuilder.setSound(sndUri);
        } else {
            mBuilder.setSound(null);
        }

        // Color.BLACK is the value onHandleWork leaves when lights are turned off; any other color
        // clears the defaults and blinks the LED one second on, three seconds off.
        if (lightColor != Color.BLACK) {
            mBuilder.setDefaults(0);
            mBuilder.setLights(lightColor, 1000, 3000);
        }

        Intent notificationIntent = new Intent(context, NoteViewActivity.class);
        notificationIntent.setAction("com.dalverex.simnote.action.todo_view");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra("noteId", noteId);
        notificationIntent.putExtra("from", "notification");
        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
        // request code.
        mBuilder.setContentIntent(PendingIntent.getActivity(context,
                (int) noteId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationManager.notify((int) noteId, mBuilder.build());
    }

    @Override
    protected void onHandleWork(Intent intent) {

        // Called before any early return, so it runs even when this job stops outside the allowed
        // hours.
        AlarmReceiver.scheduleAlarm(this);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String lang = sharedPref.getString("appLang", "fa");
        if (lang == null)
            lang = "fa";
        // English-locale lowercasing avoids locale-specific case rules such as the Turkish dotless
        // i.
        lang = lang.toLowerCase(Locale.ENGLISH);

        Locale locale = new Locale(lang);
        doneMessage = getLocalizedString(R.string.msg_notif_done, locale);
        int alarmStart = sharedPref.getInt("alarmStart", 420);
        int alarmEnd = sharedPref.getInt("alarmEnd", 1080);

        Calendar c = Calendar.getInstance();
        // Bounds are in minutes of the day; the defaults 420 and 1080 are 7:00 and 18:00. The
        // minutes count too, so a 07:30 start lets 07:45 through and an 18:00 end holds back 18:45.
        int nowMinutes = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        // Both ends are inclusive: at exactly 420 or 1080 the job continues. A window that crosses
        // midnight, such as 1320 to 360, stops every run, because each time is either below the
        // start or above the end.
        if (nowMinutes < alarmStart || nowMinutes > alarmEnd) {
            stopSelf();
            return;
        }

        boolean sound = sharedPref.getBoolean("alarmSound", false);
        String defaultRingtone = AppUtils.defaultRingtoneUri(this);
        // With no default ringtone the uri is null and no sound plays even if one was saved;
        // otherwise the saved uri is used, falling back to the default.
        Uri uri = defaultRingtone.isEmpty() ? null :
                Uri.parse(sharedPref.getString("alarmSoundUri", defaultRingtone));
        int lightColor = Color.BLACK;
        if (sharedPref.getBoolean("alarmLight", true))
            lightColor = sharedPref.getInt("alarmLightColor", ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));

        // The database is closed right after the due notes are read, before any notification is
        // built.
        NoteDatabase dbHelper = new NoteDatabase(this);
        ArrayList<Note> todoNotes = dbHelper.getDueAlarmNotes();
        dbHelper.close();
        // A null or empty list posts nothing, and the job still goes on to update the widget.
        if (todoNotes != null && todoNotes.size() >= 1) {
            for (Note note : todoNotes) {
                showNotification(this, sound, uri, lightColor, note.getId(), note.getTitle(), note.getBody());
            }
        }

        WidgetProvider.updateDateView(this);
        stopSelf();
    }

}
