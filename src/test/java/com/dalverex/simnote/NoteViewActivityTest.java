/*
 * Robolectric tests that drive NoteViewActivity and IVActivity through real clicks, synthetic
 * touch events and dialog buttons, then check the result on screen, in the clipboard, in started
 * intents or in NoteDatabase. Each test first stores notes through the db built in setUp and then
 * opens the viewer with an intent carrying noteId and a catRecIds array. After each action it
 * idles the main looper so that posted work has run before it asserts. MainActivity's static
 * fields act as state shared with the activity, and tearDown clears searchQuery. The PrintedPage
 * shadow records the HTML that printing hands to a WebView.
 */
package com.dalverex.simnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.simnote.b.NoteDatabase;
import com.dalverex.simnote.controls.TouchImageView;
import com.dalverex.simnote.model.Attachment;
import com.dalverex.simnote.utils.BitmapCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/** The note viewer's jobs (J41-J47) and the full-screen picture (J55). */
@RunWith(RobolectricTestRunner.class)
public class NoteViewActivityTest {
    /**
     * Robolectric's application context, used for preferences, the database, intents and the
     * clipboard service.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new handle before every test; rows added through it are what the viewer is expected to
     * show.
     */
    private NoteDatabase db;

    @Before
    public void setUp() {
        // Fixes the language preference before any activity is built, so text checks run against
        // English strings.
        prefs().edit().putString("appLang", "en").apply();
        db = new NoteDatabase(app);
    }

    @After
    public void tearDown() {
        // searchQuery is static and outlives a test; clearing it keeps one test's search highlight
        // out of later tests.
        MainActivity.searchQuery = "";
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private long addNote(String title, String text, byte[] audio) {
        // Every note gets the same date and the times "2031/02/10", "08:00" and "09:30", which the
        // first test looks for in the dates line.
        return db.addNote(1, Color.WHITE, title, text, 0, audio, false, false, false, "2031/02/10", "08:00", "09:30", 0);
    }

    /** As the list fragments open it: the note and the ids of the list it was picked from. */
    private NoteViewActivity view(long noteId, long... listIds) {
        // Varargs arrive as a long[]; calling with no list ids stores an empty array under
        // "catRecIds".
        Intent intent = new Intent(app, NoteViewActivity.class).putExtra("noteId", noteId).putExtra("catRecIds", listIds);
        // setup() takes the activity through create, start and resume, so its views are bound
        // before the test reads them.
        return Robolectric.buildActivity(NoteViewActivity.class, intent).setup().get();
    }

    private static void idle() {
        // Runs only the tasks that are due now; the tests use idleFor when they need delayed work
        // to run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /**
     * Assumes the newest dialog is an androidx AlertDialog; any other dialog type throws
     * ClassCastException here.
     */
    private static void answerYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int highlightStart(View root, int id) {
        Spanned text = (Spanned) ((TextView) root.findViewById(id)).getText();
        // Reads only the first BackgroundColorSpan; for query "milk", "Buy milk" gives 4 and
        // "fresh milk" gives 6.
        return text.getSpanStart(text.getSpans(0, text.length(), BackgroundColorSpan.class)[0]);
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 64x48 bitmap compressed as JPEG yields real decodable bytes for picture
        // attachments.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static void touch(View v, long down, int action, float... xy) {
        // xy holds x,y pairs, one per pointer; with an odd length, integer division drops the
        // trailing value.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow index order, so the pointer-index shift of 1 used in the pinch
            // refers to the second finger.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = coords[i].size = 1;
        }
        // All events of one gesture share the same down time, while eventTime is taken fresh on
        // each call.
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // Advances the clock by 10 ms so that successive events carry increasing times.
        SystemClock.sleep(10);
    }

    @Test
    public void noteIsShownWithLabelsDatesReminderPicturesAudioAndSearchHighlight() {
        // Must be set before the activity is built, since the highlight is expected as soon as the
        // note appears.
        MainActivity.searchQuery = "milk";
        long label = db.addLabel("Home", Color.RED);
        long id = addNote("Buy milk", "fresh milk", new byte[]{1, 2, 3});
        db.setNoteLabels(id, new ArrayList<>(Collections.singletonList(label)));
        db.setNoteAttachments(id, new ArrayList<>(Collections.singletonList(new Attachment(-1, id, 2, jpeg()))));
        // The note is passed as its own one-item list.
        NoteViewActivity a = view(id, id);
        View root = a.findViewById(R.id.activity_note_View);
        assertEquals("Buy milk", text(root, R.id.tv_note_view_Title));
        assertEquals(4, highlightStart(root, R.id.tv_note_view_Title));
        assertEquals(6, highlightStart(root, R.id.tv_note_view_Note));
        assertTrue(text(root, R.id.tv_note_view_Labels).contains("Home"));
        String dates = text(root, R.id.tv_note_view_Datetime);
        assertTrue(dates, dates.contains("2031/02/10") && dates.contains("08:00") && dates.contains("09:30"));
        // One stored attachment gives one adapter item.
        assertEquals(1, ((RecyclerView) a.findViewById(R.id.rv_note_view_pic)).getAdapter().getItemCount());
        // The note was stored with non-null audio bytes, and the play button is expected to be
        // visible.
        assertEquals(View.VISIBLE, a.findViewById(R.id.ib_note_view_audio_Play).getVisibility());
    }

    @Test
    public void swipeMovesToTheNextNoteAndTextZoomsAndFullScreenToggles() {
        long first = addNote("First", "one", null), second = addNote("Second", "two", null);
        NoteViewActivity a = view(first, first, second);
        View text = a.findViewById(R.id.sv_note_view_Note);
        long down = SystemClock.uptimeMillis();
        // A one-finger drag from x=300 to x=20, 280 px to the left across the note's scroll view.
        touch(text, down, MotionEvent.ACTION_DOWN, 300, 100);
        touch(text, down, MotionEvent.ACTION_MOVE, 200, 100);
        touch(text, down, MotionEvent.ACTION_UP, 20, 100);
        // noteId already points at the second note when the finger lifts.
        assertEquals(second, a.noteId);
        // The new title is checked only after one second of looper time, so the screen update runs
        // as delayed work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Second", text(a.findViewById(R.id.activity_note_View), R.id.tv_note_view_Title));

        float size = a.noteView.getTextSize();
        click(a.findViewById(R.id.activity_note_View), R.id.ib_note_view_toolbar_TextSizeUp);
        // Each press of TextSizeUp is expected to add 4 to the text size.
        assertEquals(size + 4, a.noteView.getTextSize(), 0.01);

        click(a.findViewById(R.id.activity_note_View), R.id.ib_note_view_FullScreen);
        // Full screen hides the action bar.
        assertEquals(View.GONE, a.findViewById(R.id.rl_note_view_ActionBar).getVisibility());
        a.onBackPressed(); // leaves full screen only
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_note_view_ActionBar).getVisibility());
        assertFalse(a.isFinishing());

        // The light button toggles FLAG_KEEP_SCREEN_ON on the window; a second press clears it
        // again.
        click(a.findViewById(R.id.activity_note_View), R.id.iv_note_view_Light);
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        click(a.findViewById(R.id.activity_note_View), R.id.iv_note_view_Light);
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void viewerStartedWithoutANoteResumesEmpty() {
        // An intent with no extras; the viewer must still resume rather than finish.
        NoteViewActivity a = Robolectric.buildActivity(NoteViewActivity.class, new Intent(app, NoteViewActivity.class)).setup().get();
        assertFalse(a.isFinishing());
    }

    /** Keeps the page that the print helper's WebView is given. */
    @Implements(WebView.class)
    public static class PrintedPage extends ShadowWebView {
        /**
         * Static, so the test can read it without a reference to the shadow instance; it keeps the
         * last page loaded.
         */
        static String html;

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            html = data;
            // Delegates after recording, so the shadow keeps its normal behaviour.
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    @Test
    @Config(shadows = PrintedPage.class)
    public void printedNoteKeepsAngleBracketsAndAmpersandsAsText() {
        // Both title and text contain '<', '&' and a tag; no list ids are passed.
        NoteViewActivity a = view(addNote("a<b", "x < y & <b>z</b>\nend", null));
        click(a.findViewById(R.id.activity_note_View), R.id.ib_note_view_Print);
        assertTrue(PrintedPage.html, PrintedPage.html.contains(">a&lt;b<"));
        // Expected escaping: '<' becomes &lt;, '&' becomes &amp;, '>' becomes &gt;, and the
        // newline becomes <br />; the surrounding > and < show the text sits between tags.
        assertTrue(PrintedPage.html, PrintedPage.html.contains(">x &lt; y &amp; &lt;b&gt;z&lt;/b&gt;<br />end<"));
    }

    @Test
    public void doneStarArchiveAndDelete() {
        long id = addNote("Task", "do it", null);
        NoteViewActivity a = view(id);
        View root = a.findViewById(R.id.activity_note_View);
        click(root, R.id.ib_note_view_Done);
        click(root, R.id.ib_note_view_Star);
        click(root, R.id.ib_note_view_Archive);
        // Each button is expected to have persisted its own flag.
        assertTrue(db.getNote(id).isDone() && db.getNote(id).isStarred() && db.getNote(id).isArchived());
        click(root, R.id.ib_note_view_Delete);
        // The first confirmed delete moves the note to the trash and finishes the viewer.
        answerYes();
        assertTrue(db.isNoteInTrash(id));
        assertTrue(a.isFinishing());
        // A note already in the trash is deleted for good
        a = view(id);
        // Deleting a note that is already in the trash removes it; findNoteIdByTitle then returns
        // 0.
        click(a.findViewById(R.id.activity_note_View), R.id.ib_note_view_Delete);
        answerYes();
        assertEquals(0, db.findNoteIdByTitle("Task"));
    }

    // Opened by the widget with no MainActivity before it in the process
    @Test
    public void viewerStartedByTheWidgetUsesTheSavedCalendarAndTrashSettings() {
        // The in-memory values differ from what is saved: trashEnabled is true here but false in
        // preferences.
        MainActivity.calType = 1;
        MainActivity.digitType = 1;
        MainActivity.trashEnabled = true;
        prefs().edit().putString("appLang", "en").putBoolean("trashEnabled", false).apply();
        long id = addNote("Task", "", null);
        // The widget broadcast starts the viewer; the test builds it from the next started intent.
        new WidgetProvider().onReceive(app, new Intent(WidgetProvider.ACTION_WIDGET_NOTE).putExtra("noteId", id).putExtra("noteType", 1));
        NoteViewActivity a = Robolectric.buildActivity(NoteViewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        View root = a.findViewById(R.id.activity_note_View);
        String dates = text(root, R.id.tv_note_view_Datetime);
        // The dates line must contain the current year taken from java.util.Calendar.
        assertTrue(dates, dates.contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
        click(root, R.id.ib_note_view_Delete);
        answerYes();
        // With trash off in the saved preferences, one confirmed delete removes the note outright.
        assertEquals(0, db.findNoteIdByTitle("Task"));
    }

    @Test
    public void labelsAreSetFromTheViewer() {
        long label = db.addLabel("Work", Color.BLUE);
        long id = addNote("Meeting", "", null);
        NoteViewActivity a = view(id);
        click(a.findViewById(R.id.activity_note_View), R.id.ib_note_view_Label);
        Dialog labels = ShadowDialog.getLatestDialog();
        ((ListView) labels.findViewById(R.id.lv_dls_Labels)).performItemClick(null, 0, 0);
        labels.findViewById(R.id.btn_dls_Ok).performClick();
        idle();
        // Pressing OK stores exactly the chosen label.
        assertEquals(Collections.singletonList(label), db.getLabelIds(id));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_note_view_Labels).getVisibility());
    }

    @Test
    public void textAndTitleAreCopied() {
        NoteViewActivity a = view(addNote("Recipe", "two eggs", null));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button puts the note text on the clipboard; a long press on the title replaces
        // it with the title.
        click(a.findViewById(R.id.activity_note_View), R.id.ib_note_view_CopyText);
        assertEquals("two eggs", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        a.findViewById(R.id.tv_note_view_Title).performLongClick();
        assertEquals("Recipe", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void audioPlaysAndAPictureOpensFullScreenWithPinchZoomAndPan() {
        // Every media source reports a 3000 ms duration, so the player can be created and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        long id = addNote("Media", "", new byte[]{1, 2, 3});
        db.setNoteAttachments(id, new ArrayList<>(Collections.singletonList(new Attachment(-1, id, 1, jpeg()))));
        NoteViewActivity a = view(id);
        click(a.findViewById(R.id.activity_note_View), R.id.ib_note_view_audio_Play);
        assertNotNull(a.mediaPlayer);

        RecyclerView pics = a.findViewById(R.id.rv_note_view_pic);
        // A RecyclerView creates no view holders until it is measured and laid out, so this gives
        // it a 600x200 size.
        pics.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        pics.layout(0, 0, 600, 200);
        pics.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent full = shadowOf(a).getNextStartedActivity();
        assertEquals(IVActivity.class.getName(), full.getComponent().getClassName());

        // The viewer is expected to cache the picture under "notePic" before starting IVActivity,
        // which must show the same Bitmap instance.
        Bitmap picture = BitmapCache.get("notePic");
        IVActivity viewer = Robolectric.buildActivity(IVActivity.class, full).setup().get();
        TouchImageView image = viewer.findViewById(R.id.iv_NotePic);
        assertSame(picture, ((BitmapDrawable) image.getDrawable()).getBitmap());
        // The scale at which the picture first fits the view is the baseline for the pinch check.
        float fit = scale(image);
        float cx = image.getWidth() / 2f, cy = image.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Pinch: two fingers start 200 px apart, then spread to 240 and 300, a 1.5 ratio; the
        // check only requires more than 1.2.
        touch(image, down, MotionEvent.ACTION_DOWN, cx - 100, cy);
        touch(image, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 100, cy, cx + 100, cy);
        touch(image, down, MotionEvent.ACTION_MOVE, cx - 120, cy, cx + 120, cy);
        touch(image, down, MotionEvent.ACTION_MOVE, cx - 150, cy, cx + 150, cy);
        // Lifts the second pointer, leaving one finger down for the drag.
        touch(image, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 150, cy, cx + 150, cy);
        assertTrue(scale(image) > fit * 1.2f);
        // A long drag to the right stops with the picture's left edge at the view's
        touch(image, down, MotionEvent.ACTION_MOVE, cx + 2000, cy);
        touch(image, down, MotionEvent.ACTION_UP, cx + 2000, cy);
        float[] m = new float[9];
        image.getImageMatrix().getValues(m);
        // The horizontal translation must stop at 0, within 0.5 px.
        assertEquals(0f, m[Matrix.MTRANS_X], 0.5f);
    }

    private static float scale(View image) {
        float[] m = new float[9];
        ((TouchImageView) image).getImageMatrix().getValues(m);
        // Reads only the horizontal scale entry of the image matrix.
        return m[Matrix.MSCALE_X];
    }

    @Test
    public void notificationTapIsLockedAndBackReturnsToTheApp() {
        // commit() writes synchronously, so the activity sees the password settings when it is
        // created.
        prefs().edit().putBoolean("passwordEnabled", true).putBoolean("alarmBackToApp", true)
                .putString("passwordText", Base64.encodeToString("1234".getBytes(), Base64.DEFAULT)).commit();
        long id = addNote("Alarm", "wake", null);
        Intent tap = new Intent(app, NoteViewActivity.class).setAction("com.dalverex.simnote.action.todo_view")
                .putExtra("noteId", id).putExtra("from", "notification");
        NoteViewActivity a = Robolectric.buildActivity(NoteViewActivity.class, tap).setup().get();
        // The note stays hidden until the password is accepted.
        assertEquals(View.GONE, a.findViewById(R.id.activity_note_View).getVisibility());
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.et_login_Password)).setText("1234");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, a.findViewById(R.id.activity_note_View).getVisibility());
        a.onBackPressed();
        // Back starts MainActivity with "logged" set and FLAG_ACTIVITY_CLEAR_TASK.
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("logged", false));
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // From the widget, going back from the lock closes the note
        Intent widget = new Intent(app, NoteViewActivity.class).setAction(WidgetProvider.ACTION_WIDGET_NOTE).putExtra("noteId", id);
        // Opened with the widget action instead of the notification.
        a = Robolectric.buildActivity(NoteViewActivity.class, widget).setup().get();
        ShadowDialog.getLatestDialog().onBackPressed();
        // Back on the lock dialog finishes the viewer.
        assertTrue(a.isFinishing());
    }
}
