/*
 * Drives the home-screen widget end to end under Robolectric. Notes are written straight into
 * NoteDatabase, and WidgetService's row factory is read back for widget id 7. WidgetProvider is
 * then fed intents, clicks and a fired alarm, and the results are checked as the next started
 * activity or as the widget's redrawn views. Widget behaviour is steered only through the default
 * SharedPreferences, so each test writes the keys it needs before the call that reads them.
 */
package com.dalverex.simnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.dalverex.simnote.b.NoteDatabase;
import com.dalverex.simnote.utils.FormatUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/** The note-list widget, its buttons, its settings screen and the midnight update (J66, J67). */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * JUnit creates a new instance for each test, so these fields are bound to that test's own
     * Robolectric application and preference store.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * Opens and closes a separate NoteDatabase for each insert. Only type, title, starred and done
     * vary; the body is always "text of " plus the title, with no audio, no alarm and template id
     * -1.
     */
    private long add(int type, String title, boolean starred, boolean done) {
        NoteDatabase db = new NoteDatabase(app);
        long id = db.addNote(type, Color.YELLOW, title, "text of " + title, 0, null, starred, done, false, "", "", "", -1);
        db.close();
        return id;
    }

    /**
     * A fresh factory is built on every call, and onDataSetChanged runs before getCount or
     * getViewAt so that the rows reflect the preferences set at that moment.
     */
    private RemoteViewsService.RemoteViewsFactory rows() {
        RemoteViewsService.RemoteViewsFactory f = Robolectric.setupService(WidgetService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
        f.onDataSetChanged();
        return f;
    }

    /**
     * Collects the row ids as a set, so the assertions ignore row order.
     */
    private Set<Long> rowIds() {
        RemoteViewsService.RemoteViewsFactory f = rows();
        Set<Long> ids = new HashSet<>();
        for (int i = 0; i < f.getCount(); i++)
            ids.add(f.getItemId(i));
        return ids;
    }

    private String startedClass() {
        // Activity starts may be posted rather than run at once, so the main looper is idled
        // before the next started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void listHoldsTheNotesThatItsSettingsChoose() {
        // With the defaults, the plain note and the done list are both left out, so only the open
        // list shows. widgetShowNotes then admits the type 0 note, and widgetStarredOnly drops it
        // again because it is not starred.
        long note = add(0, "Note", false, false);
        long list = add(2, "List", true, false);
        add(2, "Done list", true, true);
        assertEquals(new HashSet<>(Arrays.asList(list)), rowIds());
        prefs.edit().putBoolean("widgetShowNotes", true).apply();
        assertEquals(new HashSet<>(Arrays.asList(note, list)), rowIds());
        prefs.edit().putBoolean("widgetStarredOnly", true).apply();
        assertEquals(new HashSet<>(Arrays.asList(list)), rowIds());
    }

    @Test
    public void rowShowsTheNoteAndItsTapOpensTheRightScreen() {
        prefs.edit().putBoolean("widgetShowNotes", true).apply();
        long id = add(0, "Note", false, false);
        // apply inflates the RemoteViews into a real view, so its text and visibility can be read.
        View row = rows().getViewAt(0).apply(app, new FrameLayout(app));
        assertEquals("Note", ((TextView) row.findViewById(R.id.tv_w_lv_row_Title)).getText().toString());
        assertEquals("text of Note", ((TextView) row.findViewById(R.id.tv_w_lv_row_Desc)).getText().toString());
        // The to-do marker is hidden for a type 0 note.
        assertEquals(View.GONE, row.findViewById(R.id.iv_w_lv_row_Todo).getVisibility());

        // This same intent object is reused below, and the later putExtra changes its note type in
        // place.
        Intent tap = new Intent(WidgetProvider.ACTION_WIDGET_NOTE).putExtra("noteId", id).putExtra("noteType", 0);
        new WidgetProvider().onReceive(app, tap);
        assertEquals(NoteViewActivity.class.getName(), startedClass());
        prefs.edit().putInt("widgetOpenMode", 1).apply();
        new WidgetProvider().onReceive(app, tap);
        assertEquals(NoteEditActivity.class.getName(), startedClass());
        new WidgetProvider().onReceive(app, tap.putExtra("noteType", 2));
        assertEquals(TodoListActivity.class.getName(), startedClass());
    }

    @Test
    public void buttonsOpenTheirScreens() {
        // createWidget inflates widget_layout through the provider, so each click below fires
        // whatever action the provider attached to that button.
        View widget = widgets.getViewFor(widgets.createWidget(WidgetProvider.class, R.layout.widget_layout));
        int[] buttons = {R.id.ib_widget_New, R.id.ib_widget_NewTodo, R.id.ib_widget_GotoApp, R.id.ib_widget_Settings, R.id.ib_widget_Paint};
        // screens is paired index by index with buttons.
        Class<?>[] screens = {NoteEditActivity.class, TodoListActivity.class, MainActivity.class, WidgetSettingsActivity.class, DrawingActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            widget.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), startedClass());
        }
    }

    /** As the home screen places a widget: it opens the provider's declared configure screen. */
    private Intent configureRequest(int widgetId) throws Exception {
        // The loop skips to the first start tag, which is the root element, and its
        // android:configure attribute names the settings screen.
        XmlResourceParser info = app.getResources().getXml(R.xml.widget_info);
        while (info.next() != XmlResourceParser.START_TAG) ;
        String configure = info.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
        Intent request = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setPackage(app.getPackageName());
        // Resolving the configure action within the package must land on that same class, and the
        // class must be exported because the home screen starts it from another app.
        ActivityInfo screen = app.getPackageManager().resolveActivity(request, 0).activityInfo;
        assertEquals(configure, screen.name);
        assertTrue(screen.exported);
        return request.setClassName(app, configure).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    }

    @Test
    public void settingsScreenStoresItsChoicesAndAnswersTheWidget() throws Exception {
        WidgetSettingsActivity screen = Robolectric.buildActivity(WidgetSettingsActivity.class, configureRequest(7)).setup().get();
        screen.findViewById(R.id.cb_sett_wid_show_Notes).performClick();
        // Each click flips a default: Notes goes from off to on, Large stores font size 3, and
        // Date goes from on to off.
        screen.findViewById(R.id.rb_sett_wid_font_size_Large).performClick();
        screen.findViewById(R.id.cb_sett_wid_show_Date).performClick();
        // Leaving with Back saves the choices and answers RESULT_OK with the widget id, which the
        // home screen needs in order to keep the widget.
        screen.onBackPressed();
        assertTrue(prefs.getBoolean("widgetShowNotes", false));
        assertEquals(3, prefs.getInt("widgetFontSize", 2));
        assertEquals(false, prefs.getBoolean("widgetShowDate", true));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(7, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void midnightAlarmRedrawsTheDateLine() {
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
        // onEnabled is the call that puts the midnight alarm into the shadow AlarmManager.
        new WidgetProvider().onEnabled(app);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm midnight = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(midnight.triggerAtTime);
        // Hour plus minute is 0 only when both are 0, so the trigger falls exactly on a midnight,
        // and the next check keeps it within a day of now.
        assertEquals(0, at.get(Calendar.HOUR_OF_DAY) + at.get(Calendar.MINUTE));
        assertTrue(midnight.triggerAtTime - System.currentTimeMillis() <= AlarmManager.INTERVAL_DAY);

        // These settings are written only after scheduling, so the redraw must read them at the
        // moment the alarm fires.
        prefs.edit().putInt("calType", 2).putInt("digitType", 2).putBoolean("widgetDateLong", false).apply();
        alarms.fireAlarm(midnight);
        shadowOf(Looper.getMainLooper()).idle();
        TextView date = widgets.getViewFor(id).findViewById(R.id.tv_widget_Date);
        assertEquals(FormatUtils.todayDate((byte) 2, false, (byte) 2), date.getText().toString());
        // After firing, the next scheduled alarm still carries the same trigger time.
        assertEquals(midnight.triggerAtTime, alarms.peekNextScheduledAlarm().triggerAtTime);
    }
}
