/*
 * Drives the app's home-screen widget. onUpdate builds each widget's views: a list backed by
 * WidgetService, empty text in the app's chosen language, a date line taken from preferences, and
 * buttons whose PendingIntents broadcast custom actions back to this provider. onReceive turns
 * those broadcasts into activity launches or widget refreshes. A MidnightAlarmHelper alarm,
 * scheduled in onEnabled and cancelled in onDisabled, sends ACTION_WIDGET_UPDATE, which
 * reschedules the alarm and rebuilds every widget. updateDateView refreshes only the date line
 * through a partial update.
 */
package com.dalverex.simnote;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.StringRes;
import androidx.core.content.res.ResourcesCompat;

import com.dalverex.simnote.utils.FormatUtils;

import java.util.Locale;

public class WidgetProvider extends AppWidgetProvider {

    /**
     * Public so that code outside this class can send the refresh action and the note action. The
     * other actions are used only by the buttons built in onUpdate.
     */
    public static final String ACTION_WIDGET_UPDATE = "com.example.simnote.action.WIDGET_UPDATE";
    public static final String ACTION_WIDGET_NOTE = "com.example.simnote.widget.action.note";
    private static final String ACTION_WIDGET_NEW = "com.example.simnote.widget.action.new";
    private static final String ACTION_WIDGET_NEWTODO = "com.example.simnote.widget.action.new_todo";
    private static final String ACTION_WIDGET_GOTOAPP = "com.example.simnote.widget.action.gotoapp";
    private static final String ACTION_WIDGET_SETTINGS = "com.example.simnote.widget.action.settings";
    private static final String ACTION_WIDGET_PAINT = "com.example.simnote.widget.action.paint";
    private static final String ACTION_WIDGET_DATE = "com.example.simnote.widget.action.date";

    /**
     * Looks up the empty-list text in the language stored in "appLang", not the device language.
     * For example, "EN" becomes "en", Locale("en") is built, and sec_empty is read from the
     * English resources. A null or empty value falls back to "fa".
     */
    public static String getLocalizedEmptyText(Context context){
        SharedPreferences systemPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String appLang = systemPreferences.getString("appLang", "fa");
        String localeLang = appLang == null ? "fa".toLowerCase(Locale.ENGLISH) : appLang.toLowerCase(Locale.ENGLISH);
        if(localeLang.isEmpty()){
            localeLang = "fa".toLowerCase(Locale.ENGLISH);
        }
        Locale locale = new Locale(localeLang.toLowerCase(Locale.ENGLISH));
        return getStringForLocale(context, locale, R.string.sec_empty);
    }

    @SuppressWarnings("deprecation")
    private static String getStringForLocale(Context context, Locale locale, @StringRes int resourceId) {

        final Resources resources = context.getResources();
        // A copy, so the locale set below does not change the app's own resources.
        final Configuration configuration = new Configuration(resources.getConfiguration());
        final Locale savedLocale = configuration.locale;
        final String result;

        // From API 17, a separate configuration context is used and the shared resources are never
        // modified. On older versions, the shared Resources are switched to the locale, read and
        // then switched back to savedLocale. That restore has to happen after the read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
            final Context newContext = context.createConfigurationContext(configuration);
            result = newContext.getResources().getString(resourceId);
        } else {
            configuration.locale = locale;
            resources.updateConfiguration(configuration, null);
            result = resources.getString(resourceId);
            configuration.locale = savedLocale;
            resources.updateConfiguration(configuration, null);
        }

        return result;
    }

    /**
     * Refreshes the date line on every instance of this widget. These views hold only the date
     * line, so they are applied as a partial update: a full update would replace each widget's
     * views and drop its list adapter and click intents.
     */
    public static void updateDateView(Context context){
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        boolean showDate = preferences.getBoolean("widgetShowDate", true);
        int visibility = showDate ? View.VISIBLE : View.GONE;

        /* Date Configuration */
        if(showDate){
            // Both values are stored as ints and narrowed to byte for FormatUtils.todayDate. The
            // defaults are calendar type 1 and digit type 1.
            byte calendar = (byte) preferences.getInt("calType", 1);
            byte format = (byte) preferences.getInt("digitType", 1);
            int color = preferences.getInt("widgetTextColor", ResourcesCompat.getColor(context.getResources(), R.color.widgetText, null));
            boolean longState = preferences.getBoolean("widgetDateLong", true);

            rv.setTextColor(R.id.tv_widget_Date, color);
            rv.setTextViewText(R.id.tv_widget_Date, FormatUtils.todayDate(calendar, longState, format));
        }
        // Visibility is set outside the if, so turning the preference off hides the date line.
        rv.setViewVisibility(R.id.tv_widget_Date, visibility);
        // The update goes to every widget ID of this provider. With no widgets, the array is
        // empty.
        widgetManager.partiallyUpdateAppWidget(widgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class)), rv);
    }

    @Override
    public void onDisabled(Context context) {
        // Cancel the alarm when no widgets remain
        AppWidgetManager am = AppWidgetManager.getInstance(context);
        int[] ids = am.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
        // The system calls onDisabled when the last instance is removed. The alarm is cancelled
        // only if the widget ID list is indeed empty.
        if (ids.length == 0) {
            MidnightAlarmHelper.cancelAlarm(context);
        }
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        // Start the alarm when the first widget is added
        MidnightAlarmHelper.scheduleAlarm(context);
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents without an action go straight to AppWidgetProvider's own handling.
        if (intent == null || intent.getAction() == null) {
            super.onReceive(context, intent);
            return;
        }
        String action = intent.getAction();

        switch (action){
            case ACTION_WIDGET_NOTE:
                // noteId and noteType come from the clicked list item's fill-in intent, which
                // Android merges into the template set in onUpdate. A missing ID gives -1.
                int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                long noteId = intent.getLongExtra("noteId", -1);
                int noteType = intent.getIntExtra("noteType", -1);
                Intent intentForNotePreview;
                if(noteType == 2){
                    intentForNotePreview = new Intent(context, TodoListActivity.class);
                }else {
                    SharedPreferences systemPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    int openMode = systemPreferences.getInt("widgetOpenMode", 0); // 0 -> view mode, otherwise edit mode
                    if(openMode == 0){
                        intentForNotePreview = new Intent(context, NoteViewActivity.class);
                    }else {
                        intentForNotePreview = new Intent(context, NoteEditActivity.class);
                    }
                }
                intentForNotePreview.setAction(ACTION_WIDGET_NOTE);
                // A broadcast receiver has no activity task, so NEW_TASK is needed to start an
                // activity. CLEAR_TASK also removes whatever was already in that task.
                intentForNotePreview.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intentForNotePreview.putExtra("noteId", noteId);
                intentForNotePreview.putExtra("from", "widget");
                context.startActivity(intentForNotePreview);
                break;
            case ACTION_WIDGET_NEW:
                Intent intentForNewNode = new Intent(context, NoteEditActivity.class);
                intentForNewNode.putExtra("noteId", -1L);
                intentForNewNode.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentForNewNode);
                break;
            case ACTION_WIDGET_NEWTODO:
                Intent intentForNewTodo = new Intent(context, TodoListActivity.class);
                intentForNewTodo.putExtra("noteId", -1L);
                intentForNewTodo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentForNewTodo);
                break;
            case ACTION_WIDGET_GOTOAPP:
                Intent appIntent = new Intent(context, MainActivity.class);
                appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(appIntent);
                break;
            case ACTION_WIDGET_SETTINGS:
                Intent settingIntent = new Intent(context, WidgetSettingsActivity.class);
                settingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(settingIntent);
                break;
            case ACTION_WIDGET_PAINT:
                Intent intentForPaint = new Intent(context, DrawingActivity.class);
                intentForPaint.putExtra("from", "WIDGET");
                intentForPaint.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentForPaint);
                break;
            // Tapping the date rebuilds every widget through onUpdate, which also redraws the date
            // line.
            case ACTION_WIDGET_DATE:
                AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
                int[] ids = widgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
                onUpdate(context, widgetManager, ids);
                break;
            case ACTION_WIDGET_UPDATE:
                // Reschedule the alarm and update widgets
                MidnightAlarmHelper.scheduleAlarm(context);
                AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                int[] widgetIds = mgr.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
                onUpdate(context, mgr, widgetIds);
                break;
        }

        // AppWidgetProvider's handler dispatches the standard widget broadcasts, such as
        // APPWIDGET_UPDATE, to onUpdate and onEnabled. The custom actions above do not match
        // those.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget ID gets its own RemoteViews. updateAppWidget at the end replaces all of that
        // widget's views.
        for (int widgetId : appWidgetIds) {
            // Configure Service
            Intent serviceIntent = new Intent(context, WidgetService.class);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            // Intent matching ignores extras, so the intent's own URI, which includes the widget
            // ID, is set as its data. This gives each widget its own list service intent instead
            // of all widgets sharing one.
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));

            // Create Remote Views
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            views.setRemoteAdapter(R.id.lv_widget_Data, serviceIntent);
            String localizedEmptyText = getLocalizedEmptyText(context);
            views.setTextViewText(R.id.tv_widget_empty, localizedEmptyText);
            // The empty text view is shown in place of the list when the adapter has no items.
            views.setEmptyView(R.id.lv_widget_Data, R.id.tv_widget_empty);

            // Set click listener on notes
            Intent noteIntent = new Intent(context, WidgetProvider.class);
            noteIntent.setAction(ACTION_WIDGET_NOTE);
            noteIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
            // The template PendingIntent is updated in place. The system merges each list item's
            // fill-in extras into it when that item is clicked.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, noteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setPendingIntentTemplate(R.id.lv_widget_Data, pendingIntent);

            // Set click listener on "new" button
            Intent newIntent = new Intent(context, WidgetProvider.class);
            newIntent.setAction(ACTION_WIDGET_NEW);
            // All these PendingIntents use request code 0, but each intent has a different action,
            // so each button gets its own PendingIntent.
            PendingIntent newPendingIntent = PendingIntent.getBroadcast(context, 0, newIntent, 0);
            views.setOnClickPendingIntent(R.id.ib_widget_New, newPendingIntent);

            // Set click listener on "new todo" button
            Intent newTodoIntent = new Intent(context, WidgetProvider.class);
            newTodoIntent.setAction(ACTION_WIDGET_NEWTODO);
            PendingIntent newTodoPendingIntent = PendingIntent.getBroadcast(context, 0, newTodoIntent, 0);
            views.setOnClickPendingIntent(R.id.ib_widget_NewTodo, newTodoPendingIntent);

            // Set click listener on "goto app" button
            Intent appIntent = new Intent(context, WidgetProvider.class);
            appIntent.setAction(ACTION_WIDGET_GOTOAPP);
            PendingIntent appPendingIntent = PendingIntent.getBroadcast(context, 0, appIntent, 0);
            views.setOnClickPendingIntent(R.id.ib_widget_GotoApp, appPendingIntent);

            // Set click listener on "settings" button
            Intent settingsIntent = new Intent(context, WidgetProvider.class);
            settingsIntent.setAction(ACTION_WIDGET_SETTINGS);
            PendingIntent settingsPendingIntent = PendingIntent.getBroadcast(context, 0, settingsIntent, 0);
            views.setOnClickPendingIntent(R.id.ib_widget_Settings, settingsPendingIntent);

            // Set click listener on "paint" button
            Intent intentForPaint = new Intent(context, WidgetProvider.class);
            intentForPaint.setAction(ACTION_WIDGET_PAINT);
            PendingIntent pendingIntentPaint = PendingIntent.getBroadcast(context, 0, intentForPaint, 0);
            views.setOnClickPendingIntent(R.id.ib_widget_Paint, pendingIntentPaint);

            // Set click listener on "date" text view
            Intent intentForDate = new Intent(context, WidgetProvider.class);
            intentForDate.setAction(ACTION_WIDGET_DATE);
            PendingIntent pendingIntentDate = PendingIntent.getBroadcast(context, 0, intentForDate, 0);
            views.setOnClickPendingIntent(R.id.tv_widget_Date, pendingIntentDate);


            /* Date Configuration */
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            // Uses the same preference keys and defaults as updateDateView, so a full rebuild and
            // a date-only refresh draw the same date line.
            boolean showDate = preferences.getBoolean("widgetShowDate", true);
            int visibility = showDate ? View.VISIBLE : View.GONE;
            if(showDate) {
                byte calendar = (byte) preferences.getInt("calType", 1);
                byte format = (byte) preferences.getInt("digitType", 1);
                int color = preferences.getInt("widgetTextColor", ResourcesCompat.getColor(context.getResources(), R.color.widgetText, null));
                boolean longState = preferences.getBoolean("widgetDateLong", true);

                views.setTextColor(R.id.tv_widget_Date, color);
                views.setTextViewText(R.id.tv_widget_Date, FormatUtils.todayDate(calendar, longState, format));
            }
            views.setViewVisibility(R.id.tv_widget_Date, visibility);

            // Save to widget
            appWidgetManager.updateAppWidget(widgetId, views);
        }
        // The loop handles every widget ID. An empty array only reaches the superclass call.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
