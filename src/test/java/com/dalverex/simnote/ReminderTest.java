package com.dalverex.simnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dalverex.simnote.b.NoteDatabase;
import com.dalverex.simnote.utils.FormatUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;

/** The periodic reminder: alarm, service, notification and its intents (J63 to J65). */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same default preferences the app code reads, so settings written here take effect before
     * the code under test runs.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ShadowNotificationManager notifications;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        // Minutes from midnight: 0 is 00:00 and 24*60-1 = 1439 is 23:59. With this window, the
        // hour at which the suite runs never keeps a due to-do from being posted.
        prefs.edit().putInt("alarmStart", 0).putInt("alarmEnd", 24 * 60 - 1).apply();
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
    }

    /**
     * Stores a note of type 1 with the given alarm date and a 00:00 to 23:59 time span. It returns
     * the row id, which the tests cast to int to find that note's notification.
     */
    private long addTodo(String title, String alarmDate) {
        NoteDatabase db = new NoteDatabase(app);
        long id = db.addNote(1, Color.WHITE, title, "text of " + title, 0, null, false, false, false,
                alarmDate, "00:00", "23:59", -1);
        db.close();
        return id;
    }

    /**
     * Today's date as FormatUtils formats it with these fixed arguments; a to-do given this date
     * is the due case in the tests below.
     */
    private String today() {
        return FormatUtils.todayDate((byte) 2, false, (byte) 2);
    }

    private boolean isDone(long id) {
        NoteDatabase db = new NoteDatabase(app);
        boolean done = db.getNote(id).isDone();
        db.close();
        return done;
    }

    /**
     * Calls onHandleWork on a service Robolectric has built, so the check runs at once on the test
     * thread, with an empty intent, without going through the job queue.
     */
    private void runCheck() {
        Robolectric.setupService(TodoService.class).onHandleWork(new Intent());
    }

    @Test
    public void alarmIsSetForTheNextIntervalAndEnqueuesTheCheck() {
        // A 15-minute interval lets the trigger time be checked against quarter-hour boundaries.
        prefs.edit().putLong("alarmInterval", AlarmManager.INTERVAL_FIFTEEN_MINUTES).apply();
        long now = System.currentTimeMillis();
        AlarmReceiver.scheduleAlarm(app);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // At 10:07 the next trigger should be 10:15, and 15 % 15 == 0.
        assertEquals(0, at.get(Calendar.MINUTE) % 15);
        // The trigger must be later than now and no further ahead than one interval: 10:15 lies
        // within 10:07 plus 15 minutes.
        assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + AlarmManager.INTERVAL_FIFTEEN_MINUTES);

        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        JobInfo job = shadowOf(app.getSystemService(JobScheduler.class)).getPendingJob(1781);
        assertEquals(TodoService.class.getName(), job.getService().getClassName());
    }

    @Test
    public void checkPostsDueTodosOnlyAndSetsTheNextAlarm() {
        long due = addTodo("Buy milk", today());
        // A far-future alarm date, so this to-do is not due and gets no notification.
        long notYet = addTodo("Pay rent", "2999/01/01");
        runCheck();
        Notification n = notifications.getNotification((int) due);
        assertEquals("Buy milk", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNull(notifications.getNotification((int) notYet));
        // The check schedules the next alarm again after posting.
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void nothingIsPostedAfterTheWindowEndsEvenWithinTheSameHour() {
        Calendar now = Calendar.getInstance();
        // The window ends one minute before now. At 14:30 the end is 14*60+30-1 = 869, which is
        // 14:29. A check in the same hour, but after the end minute, must post nothing.
        prefs.edit().putInt("alarmEnd", now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) - 1).apply();
        long due = addTodo("Buy milk", today());
        runCheck();
        assertNull(notifications.getNotification((int) due));
        // Even when nothing is posted, the next alarm is still set.
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void notificationOpensTheNoteAndItsDoneActionMarksItDone() throws Exception {
        long id = addTodo("Buy milk", today());
        runCheck();
        Notification n = notifications.getNotification((int) id);
        // The content intent is read back from the shadow PendingIntent without being sent.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(NoteViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("com.dalverex.simnote.action.todo_view", open.getAction());
        assertEquals(id, open.getLongExtra("noteId", -1));

        // actions[0] is the done action. Sending it and idling lets its receiver mark the note
        // done and remove the notification.
        n.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(isDone(id));
        assertNull(notifications.getNotification((int) id));
    }

    // The unlock that follows is MainActivityTest.lockedDoneRequestMarksTheNoteDoneAfterUnlock
    @Test
    public void doneBehindTheLockIsHandedToTheLockedMainScreen() {
        // With the lock on, the done action must not change the note. It forwards the action and
        // the note id to MainActivity, and the note stays undone.
        prefs.edit().putBoolean("passwordEnabled", true).apply();
        long id = addTodo("Buy milk", today());
        runCheck();
        Notification n = notifications.getNotification((int) id);
        // Calls the receiver directly with the action's saved intent, so the activity it starts
        // can be read from the application shadow.
        new ToDoDoneReceiver().onReceive(app, shadowOf(n.actions[0].actionIntent).getSavedIntent());
        Intent forwarded = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("com.dalverex.simnote.action.todo_done", forwarded.getAction());
        assertEquals(id, forwarded.getLongExtra("noteId", -1));
        assertFalse(isDone(id));
    }
}
