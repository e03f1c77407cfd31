package com.dalverex.simnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.fingerprint.FingerprintManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dalverex.simnote.adapter.CalendarAdapter;
import com.dalverex.simnote.adapter.NoteCardAdapter;
import com.dalverex.simnote.b.NoteDatabase;
import com.dalverex.simnote.controls.CalendarGrid;
import com.dalverex.simnote.model.Note;
import com.dalverex.simnote.textfade.AutoDeleteTask;
import com.dalverex.simnote.textfade.ThumbnailTask;
import com.dalverex.simnote.utils.BitmapCache;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadow.api.Shadow;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** The main screen's jobs, run through MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class MainActivityTest {
    private Application app;
    private SharedPreferences prefs;
    private NoteDatabase db;
    private long todoId, noteId, listId;
    /**
     * The controller is kept so tests can drive the lifecycle and deliver newIntent to the
     * activity started last.
     */
    private ActivityController<MainActivity> ctl;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("appLang", "en").putInt("calType", 2).putInt("digitType", 2).putBoolean("6.0", true).apply();
        // These static filters are reset so one test's filter does not carry over into the next.
        MainActivity.searchQuery = "";
        MainActivity.starred = false;
        MainActivity.labelFilterId = -1;
        db = new NoteDatabase(app);
        // The to-do is created with the flag that the star filter keeps: in
        // searchStarAndLabelFiltersCombine, only the notes added with true survive it.
        todoId = db.addNote(1, 0xFFFFF9C4, "Buy milk", "two bottles", 0, null, true, false, false, "", "", "", -1);
        noteId = db.addNote(0, 0xFFFFFFFF, "Book list", "Dune", 0, null, false, false, false, "", "", "", -1);
        listId = db.addNote(2, 0xFFFFFFFF, "Packing", "", 0, null, false, false, false, "", "", "", -1);
    }

    private MainActivity start() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(launcher);
    }

    private MainActivity start(Intent intent) {
        ctl = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // setup has only run the lifecycle; settle lets the tab lists load before the activity is
        // returned.
        settle();
        return ctl.get();
    }

    // Runs the load tasks (background threads) and the posted UI work
    private static void settle() {
        // Twenty rounds of a 20 ms sleep and 100 ms of looper time each, so work posted up to
        // about 2 s ahead on the looper clock runs.
        for (int i = 0; i < 20; i++) {
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Reads only the attached children, meaning the cards laid out on screen; title views that are
     * not VISIBLE are skipped.
     */
    private static ArrayList<String> titles(Activity a, int listId) {
        RecyclerView rv = a.findViewById(listId);
        ArrayList<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.tv_Notes_Card_Title);
            if (t.getVisibility() == View.VISIBLE) out.add(t.getText().toString());
        }
        return out;
    }

    private static View card(Activity a, int listId, String title) {
        RecyclerView rv = a.findViewById(listId);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View c = rv.getChildAt(i);
            // A prefix match is used because a card's title text can hold more than the note
            // title; the checklist card's is only checked with startsWith.
            if (((TextView) c.findViewById(R.id.tv_Notes_Card_Title)).getText().toString().startsWith(title)) return c;
        }
        throw new AssertionError("no card " + title);
    }

    // A view of the tab whose list has the given id (all five tabs share the header ids)
    private static View inTab(Activity a, int listId, int id) {
        // Goes two levels up from the list to the tab's root and searches there, so the header
        // view of the right tab is found.
        return ((View) a.findViewById(listId).getParent().getParent()).findViewById(id);
    }

    /** The device's search manager reads the activity's searchable resource; Robolectric's gives none. */
    @Implements(SearchManager.class)
    public static class ManifestSearchManager {
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName component) throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            ActivityInfo info = app.getPackageManager().getActivityInfo(component, PackageManager.GET_META_DATA);
            return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                    ClassParameter.from(Context.class, app), ClassParameter.from(ActivityInfo.class, info), ClassParameter.from(int.class, 0));
        }
    }

    private static SearchView search(Activity a) {
        return (SearchView) ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
    }

    /**
     * The page switches without a smooth scroll. The refresh after the first settle reloads the
     * fragment that is now visible.
     */
    private static void showTab(MainActivity a, int tab) {
        ((ViewPager) a.findViewById(R.id.container)).setCurrentItem(tab, false);
        settle();
        a.refreshCurrentFragment(false);
        settle();
    }

    private static void menu(MainActivity a, int id) {
        // A RoboMenuItem carrying only the id goes through the same handler as a toolbar menu tap.
        a.onOptionsItemSelected(new RoboMenuItem(id));
        settle();
    }

    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    private static AlertDialog alert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void yes() {
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private void grantStorage() {
        // The camera, storage and audio grants let the export and backup paths run without a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    private Note note(long id) {
        return db.getNote(id);
    }

    // J1
    @Test
    public void firstRunAsksForLanguageAndStoresTheChoice() {
        // Without appLang, start-up asks for the language and keeps the main content hidden until
        // it is answered.
        prefs.edit().remove("appLang").apply();
        MainActivity a = start();
        assertEquals(View.GONE, a.findViewById(R.id.rl_main_content).getVisibility());
        AlertDialog d = alert();
        // Choosing item 1 stores "en" together with calendar and digit type 2.
        d.getListView().performItemClick(null, 1, 1);
        assertEquals("en", prefs.getString("appLang", ""));
        assertEquals(2, prefs.getInt("calType", 0));
        assertEquals(2, prefs.getInt("digitType", 0));
    }

    // J2 and the lock's rule: a wrong password keeps the lock, the password or the master string opens it
    @Test
    public void lockScreenRefusesWrongPasswordAndOpensOnTheRightOne() {
        // The password is stored Base64-encoded. A wrong entry leaves the field enabled and starts
        // no activity.
        prefs.edit().putBoolean("passwordEnabled", true)
                .putString("passwordText", Base64.encodeToString("1234".getBytes(), Base64.DEFAULT)).apply();
        MainActivity a = start();
        assertNull(a.findViewById(R.id.toolbar));
        EditText field = a.findViewById(R.id.et_login_Password);
        field.setText("1235");
        settle();
        assertTrue(field.isEnabled());
        assertNull(next(a));
        field.setText("1234");
        settle();
        // A correct entry disables the field, starts a new MainActivity with the "logged" extra,
        // and finishes the lock screen.
        assertFalse(field.isEnabled());
        Intent again = next(a);
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        assertTrue(again.getBooleanExtra("logged", false));
        assertTrue(a.isFinishing());

        MainActivity b = start();
        EditText field2 = b.findViewById(R.id.et_login_Password);
        // The value from getAppSignature opens the lock like the password does.
        field2.setText(MainActivity.getAppSignature(app));
        settle();
        assertFalse(field2.isEnabled());
    }

    // J2 by fingerprint, where the hardware answers
    @Test
    public void fingerprintOpensTheLock() {
        prefs.edit().putBoolean("passwordEnabled", true).putBoolean("fingerPrintEnabled", true)
                .putString("passwordText", Base64.encodeToString("1234".getBytes(), Base64.DEFAULT)).apply();
        // The fingerprint icon appears only with all four conditions: the permission, detected
        // hardware, one enrolled fingerprint and a secure keyguard.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager fpm = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fpm.setIsHardwareDetected(true);
        fpm.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        MainActivity a = start();
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_login_FingerPrint).getVisibility());
        fpm.authenticationSucceeds();
        settle();
        assertFalse(a.findViewById(R.id.et_login_Password).isEnabled());
        assertTrue(next(a).getBooleanExtra("logged", false));
    }

    // J2 with J64: a locked "done" request from a notification is carried out once unlocked
    @Test
    public void lockedDoneRequestMarksTheNoteDoneAfterUnlock() {
        prefs.edit().putBoolean("passwordEnabled", true)
                .putString("passwordText", Base64.encodeToString("1234".getBytes(), Base64.DEFAULT)).apply();
        Intent done = new Intent(app, MainActivity.class).setAction("com.dalverex.simnote.action.todo_done").putExtra("noteId", todoId);
        MainActivity a = start(done);
        ((EditText) a.findViewById(R.id.et_login_Password)).setText("1234");
        settle();
        assertTrue(note(todoId).isDone());
        assertNull(next(a));
    }

    // The same request reaching a lock screen that is already open waits for the password
    @Test
    public void doneRequestToAnOpenLockScreenWaitsForTheUnlock() {
        prefs.edit().putBoolean("passwordEnabled", true)
                .putString("passwordText", Base64.encodeToString("1234".getBytes(), Base64.DEFAULT)).apply();
        MainActivity a = start();
        // The done request arrives through newIntent on the open lock screen and changes nothing
        // until the password is typed.
        ctl.newIntent(new Intent(app, MainActivity.class).setAction("com.dalverex.simnote.action.todo_done").putExtra("noteId", todoId));
        assertFalse(note(todoId).isDone());
        ((EditText) a.findViewById(R.id.et_login_Password)).setText("1234");
        settle();
        assertTrue(note(todoId).isDone());
    }

    // J3
    @Test
    public void startUpPurgesOldTrashAfterAsking() {
        db.moveNotesToTrash(new ArrayList<>(Arrays.asList(noteId)));
        SQLiteDatabase w = db.getWritableDatabase();
        // Backdating the edit time puts the trashed note far past the 30-day limit, so the
        // start-up purge selects it.
        w.execSQL("UPDATE notes SET datetime_edit = ? WHERE id = ?", new Object[]{"2000/01/01 - 10:00:00", noteId});
        prefs.edit().putBoolean("trashAutoEmpty", true).putInt("trashAutoEmptyDays", 30).apply();
        start();
        yes();
        // The purge run here finds nothing left, and the trash category (4) is empty, so the
        // start-up purge already removed the note.
        assertEquals(0, db.purgeOldTrash(1, true));
        assertEquals(0, db.queryNotes(4, "", false, -1).getTotal());
    }

    // J4
    @Test
    public void startUpDeletesOldDoneTodosAfterAsking() {
        db.setNoteDone(todoId, true);
        SQLiteDatabase w = db.getWritableDatabase();
        // The done to-do is backdated the same way, so it exceeds the 30-day auto-delete limit.
        w.execSQL("UPDATE notes SET datetime_edit = ? WHERE id = ?", new Object[]{"2000/01/01 - 10:00:00", todoId});
        prefs.edit().putBoolean("autoDelete", true).putInt("autoDeleteDays", 30).apply();
        start();
        yes();
        assertTrue(db.isNoteInTrash(todoId));
    }

    // J4: a delete whose screen is gone before it runs does nothing
    @Test
    public void autoDeleteAfterItsScreenIsGoneDeletesNothing() throws Exception {
        // A task built with no screen still completes and reports 0.
        assertEquals(0, (int) new AutoDeleteTask(null).execute(1, 0, 0, 1).get());
    }

    // J5: the news dialog comes once; "Yes" opens the Drive screen
    @Test
    public void newsDialogOpensGoogleDriveAndIsShownOnce() {
        // Without the "6.0" flag, start-up shows the news dialog; answering yes opens the Drive
        // screen and stores the flag.
        prefs.edit().remove("6.0").apply();
        MainActivity a = start();
        TextView msg = alert().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.ver_news), msg.getText().toString());
        yes();
        assertEquals(GoogleActivity.class.getName(), next(a).getComponent().getClassName());
        assertTrue(prefs.getBoolean("6.0", false));
        // The second start shows no new dialog: the latest dialog is still the one from the first
        // start.
        AlertDialog shown = alert();
        start();
        assertTrue(shown == alert());
    }

    // J6, J7: the tabs list notes in the settings' order; the last tab comes back
    @Test
    public void tabsListNotesSortedAndLastTabIsRestored() {
        db.addNote(1, 0xFFFFFFFF, "Answer mail", "", 0, null, false, false, false, "", "", "", -1);
        // With title sort ascending, the current tab lists the three to-do and checklist entries
        // in alphabetical order and leaves the plain note out.
        prefs.edit().putString("sortTypeMain", "title").putString("sortOrder", "ASC").apply();
        MainActivity a = start();
        ArrayList<String> current = titles(a, R.id.rv_Notes_Current);
        assertEquals(3, current.size());
        assertEquals("Answer mail", current.get(0));
        assertEquals("Buy milk", current.get(1));
        assertTrue(current.get(2).startsWith("Packing"));
        // Tab 2 lists only the plain note.
        showTab(a, 2);
        assertEquals(Arrays.asList("Book list"), titles(a, R.id.rv_Notes_Note));
        // Pausing and stopping stores the open tab as lastTab, and the next start opens on it.
        ctl.pause().stop();
        assertEquals(2, prefs.getInt("lastTab", -1));
        MainActivity b = start();
        assertEquals(2, ((ViewPager) b.findViewById(R.id.container)).getCurrentItem());
    }

    // J8: a card opens the viewer, a checklist opens its own screen
    @Test
    public void tappingACardOpensTheNote() {
        MainActivity a = start();
        card(a, R.id.rv_Notes_Current, "Buy milk").performClick();
        settle();
        Intent i = next(a);
        assertEquals(NoteViewActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(todoId, i.getLongExtra("noteId", 0));
        card(a, R.id.rv_Notes_Current, "Packing").performClick();
        settle();
        assertEquals(TodoListActivity.class.getName(), next(a).getComponent().getClassName());

        prefs.edit().putBoolean("doubleTapEdit", true).apply();
        // The lifecycle cycle makes the screen read the double-tap preference again; two taps then
        // open the editor instead of the viewer.
        ctl.pause().stop().start().resume();
        settle();
        View c = card(a, R.id.rv_Notes_Current, "Buy milk");
        c.performClick();
        c.performClick();
        settle();
        assertEquals(NoteEditActivity.class.getName(), next(a).getComponent().getClassName());
    }

    /** The card adapter outside any list; the tests bind one holder to one note after another. */
    @SuppressWarnings("rawtypes")
    private RecyclerView.Adapter cards(Note... notes) {
        // The adapter is built with only a context and a list; all its other arguments are null.
        return new NoteCardAdapter(app, new ArrayList<>(Arrays.asList(notes)), null, null, null, null);
    }

    // J8: a card given to another note while the first note's thumbnail is made keeps its own picture
    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void recycledCardKeepsTheCachedPictureOfItsNote() throws Exception {
        MainActivity.showNoteThumb = true;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 300 by 300 image encoded as PNG gives picture bytes that decode.
        ImageIO.write(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB), "png", png);
        Note first = note(noteId), second = note(todoId);
        first.setImage(png.toByteArray());
        second.setImage(png.toByteArray());
        // The first note has no cached picture, so binding it starts a thumbnail task. The second
        // note's picture is already cached.
        BitmapCache.evict(noteId);
        Bitmap cached = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
        BitmapCache.put(todoId, cached);
        RecyclerView.Adapter cards = cards(first, second);
        RecyclerView.ViewHolder h = cards.createViewHolder(new FrameLayout(app), 1);
        cards.bindViewHolder(h, 0);
        // The holder is bound again before the first note's thumbnail arrives. After settling, it
        // must still show the second note's cached bitmap, not the first note's late result.
        cards.bindViewHolder(h, 1);
        settle();
        ImageView pic = h.itemView.findViewById(R.id.iv_Notes_Card_Pic);
        assertSame(cached, ((BitmapDrawable) pic.getDrawable()).getBitmap());
    }

    // J8: picture bytes that do not decode give no thumbnail and no crash
    @Test
    public void undecodablePictureGivesNoThumbnail() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device's decoder
        ImageView pic = new ImageView(app);
        pic.setTag("ViewTag=9");
        // The view's tag matches the one given to the task. The bytes do not decode, so the task
        // returns null and the view gets no drawable.
        assertNull(new ThumbnailTask(pic, "ViewTag=9").execute(new byte[]{1, 2, 3}, 9L).get());
        settle();
        assertNull(pic.getDrawable());
    }

    // J8: a card given to a note without labels while the first note's labels fade in shows none
    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void recycledCardShowsNoLabelsOfItsEarlierNote() throws Exception {
        MainActivity.showNoteSubtitle = true;
        ShadowChoreographer.setPaused(true); // frames wait for the clock, as a fade's 300 ms take
        // Only the plain note has a label; the checklist has none.
        db.setNoteLabels(noteId, new ArrayList<>(Arrays.asList(db.addLabel("Home", 0xFF43A047))));
        RecyclerView.Adapter cards = cards(note(noteId), note(listId));
        RecyclerView.ViewHolder h = cards.createViewHolder(new FrameLayout(app), 1);
        cards.bindViewHolder(h, 0);
        for (int i = 0; i < 10; i++) { // the label load ends and its fade begins
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The holder is rebound while the first note's labels are still fading in; after settling,
        // the labels view must be GONE.
        cards.bindViewHolder(h, 1);
        settle();
        TextView labels = h.itemView.findViewById(R.id.tv_Notes_Card_Labels);
        assertEquals(View.GONE, labels.getVisibility());
    }

    // J9
    @Test
    public void doneBoxMovesATodoToTheDoneTab() {
        MainActivity a = start();
        // Ticking the done box marks the to-do done and removes it from the current tab.
        card(a, R.id.rv_Notes_Current, "Buy milk").findViewById(R.id.cb_Notes_Card_Done).performClick();
        settle();
        assertTrue(note(todoId).isDone());
        assertFalse(titles(a, R.id.rv_Notes_Current).contains("Buy milk"));
    }

    // J10, J11, J12: selection mode, archive, delete to trash, edit
    @Test
    public void selectionArchivesDeletesAndEdits() {
        MainActivity a = start();
        // A long click starts selection mode and shows the selection header.
        card(a, R.id.rv_Notes_Current, "Buy milk").performLongClick();
        settle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_notes_LongClickHeader).getVisibility());
        a.findViewById(R.id.ib_notes_Edit).performClick();
        assertEquals(NoteEditActivity.class.getName(), next(a).getComponent().getClassName());
        a.findViewById(R.id.ib_notes_Archive).performClick();
        settle();
        // Archiving acts on the still-selected to-do.
        assertTrue(note(todoId).isArchived());

        card(a, R.id.rv_Notes_Current, "Packing").performLongClick();
        settle();
        a.findViewById(R.id.ib_notes_Delete).performClick();
        yes();
        assertTrue(db.isNoteInTrash(listId));
    }

    // J13: export of the selected notes to a text file
    @Test
    public void selectedNotesAreExportedToText() {
        grantStorage();
        MainActivity a = start();
        card(a, R.id.rv_Notes_Current, "Buy milk").performLongClick();
        settle();
        a.findViewById(R.id.ib_notes_Export).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // Picking the folder in the path dialog writes SimNote.txt to external storage.
        picker.findViewById(R.id.btn_pp_Select).performClick();
        settle();
        File out = new File(Environment.getExternalStorageDirectory(), "SimNote.txt");
        assertTrue(out.exists() && out.length() > 0);
    }

    // J14
    @Test
    public void selectedNotesGetTheChosenLabels() {
        long label = db.addLabel("Home", 0xFF43A047);
        MainActivity a = start();
        card(a, R.id.rv_Notes_Current, "Buy milk").performLongClick();
        settle();
        a.findViewById(R.id.ib_notes_Label).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ListView lv = d.findViewById(R.id.lv_dls_Labels);
        // The item's id is the label id, and OK gives the selected to-do exactly that label.
        lv.performItemClick(null, 0, label);
        d.findViewById(R.id.btn_dls_Ok).performClick();
        settle();
        assertEquals(Arrays.asList(label), db.getLabelIds(todoId));
    }

    // J15, J16
    @Test
    public void trashRestoresAndEmpties() {
        db.moveNotesToTrash(new ArrayList<>(Arrays.asList(todoId, noteId)));
        MainActivity a = start();
        showTab(a, 4);
        card(a, R.id.rv_Notes_Trash, "Book list").performLongClick();
        settle();
        // In the trash tab, the header's archive button restores the selected note; Empty then
        // removes what is still in the trash.
        inTab(a, R.id.rv_Notes_Trash, R.id.ib_notes_Archive).performClick();
        settle();
        assertFalse(db.isNoteInTrash(noteId));
        a.findViewById(R.id.btn_Trash_Empty).performClick();
        yes();
        assertEquals(0, db.queryNotes(4, "", false, -1).getTotal());
    }

    // J17, J18, J19 and the rule that the filters combine
    @Test
    public void searchStarAndLabelFiltersCombine() {
        long label = db.addLabel("Home", 0xFF43A047);
        db.addNote(1, 0xFFFFFFFF, "Buy bread", "", 0, null, true, false, false, "", "", "", -1);
        long eggs = db.addNote(1, 0xFFFFFFFF, "Buy eggs", "", 0, null, false, false, false, "", "", "", -1);
        db.addLabelsToNotes(new ArrayList<>(Arrays.asList(todoId, eggs)), new ArrayList<>(Arrays.asList(label)));
        MainActivity a = start();
        SearchView sv = search(a);
        sv.setQuery("Buy", false);
        settle();
        // Three to-dos contain "Buy". The star filter keeps the two starred ones, and the label
        // filter keeps only Buy milk. A query of "bread" then matches a note without the label, so
        // the list is empty.
        assertEquals(3, titles(a, R.id.rv_Notes_Current).size());
        menu(a, R.id.action_star);
        assertEquals(2, titles(a, R.id.rv_Notes_Current).size());
        ListView labels = a.findViewById(R.id.lv_ll_Labels);
        labels.performItemClick(labels.getChildAt(0), 0, label);
        settle();
        assertEquals(Arrays.asList("Buy milk"), titles(a, R.id.rv_Notes_Current));
        sv.setQuery("bread", false);
        settle();
        assertTrue(titles(a, R.id.rv_Notes_Current).isEmpty());
    }

    // J17 voice: the recogniser's answer becomes the query
    @Test
    @Config(shadows = ManifestSearchManager.class)
    public void voiceSearchAsksTheRecogniserAndSearchesItsAnswer() {
        ResolveInfo recogniser = new ResolveInfo();
        recogniser.activityInfo = new ActivityInfo();
        recogniser.activityInfo.packageName = "voice.app";
        recogniser.activityInfo.name = "voice.app.Listen";
        // Registering an activity for the speech action is what makes the SearchView show its
        // voice button.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recogniser);
        MainActivity a = start();
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).expandActionView();
        SearchView sv = search(a);
        View voice = sv.findViewById(R.id.search_voice_btn);
        assertEquals(View.VISIBLE, voice.getVisibility());
        voice.performClick();
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ask.getAction());
        // The recogniser's result list holds one entry, "book", which must become the search
        // query.
        Intent answer = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("book")));
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, answer);
        settle();
        assertEquals("book", sv.getQuery().toString());
    }

    // J20
    @Test
    public void drawerAddsALabel() {
        MainActivity a = start();
        a.findViewById(R.id.tv_ll_LabelAdd).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_dln_Title)).setText("Work");
        d.findViewById(R.id.btn_dln_Ok).performClick();
        settle();
        // The new label is the only one, so it is first in the table and alone in the drawer list.
        assertEquals("Work", db.getLabelsWithCounts().get(0).getTitle());
        assertEquals(1, ((ListView) a.findViewById(R.id.lv_ll_Labels)).getAdapter().getCount());
    }

    // J21: months move, days with reminders open their note
    @Test
    public void drawerCalendarShowsMonthsAndReminderDays() {
        // Today's date in yyyy/MM/dd form with start and end times gives the note a reminder on
        // today's cell.
        String today = new java.text.SimpleDateFormat("yyyy/MM/dd", java.util.Locale.ENGLISH).format(new java.util.Date());
        long alarmId = db.addNote(1, 0xFFFFFFFF, "Dentist", "", 0, null, false, false, false, today, "09:00", "10:00", -1);
        MainActivity a = start();
        TextView month = a.findViewById(R.id.tv_cl_YearMonth);
        String shown = month.getText().toString();
        a.findViewById(R.id.ib_cl_NextMonth).performClick();
        settle();
        assertFalse(shown.equals(month.getText().toString()));
        a.findViewById(R.id.ib_cl_PrevMonth).performClick();
        settle();
        assertEquals(shown, month.getText().toString());

        GridView grid = a.findViewById(R.id.gv_cl_Grid);
        CalendarAdapter cal = (CalendarAdapter) grid.getAdapter();
        int day = java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH);
        int pos = 0;
        while (!String.valueOf(day).equals(cal.getItem(pos))) pos++;
        assertEquals(alarmId, cal.getNoteId(pos));
        grid.performItemClick(null, pos, pos);
        settle();
        Intent open = next(a);
        assertEquals(alarmId, open.getLongExtra("noteId", 0));
        // The opened note's intent carries the note id and "Calendar" as its from extra.
        assertEquals("Calendar", open.getStringExtra("from"));
    }

    // J21: the month grid outlines every cell, those of a partly filled last row too
    @Test
    public void calendarGridOutlinesEveryCell() {
        CalendarGrid grid = new CalendarGrid(app);
        grid.setNumColumns(7);
        // Ten items in seven columns: one full row and a last row of three.
        grid.setAdapter(new ArrayAdapter<>(app, android.R.layout.simple_list_item_1, new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10"}));
        grid.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 700, 1000);
        int[] outlines = {0};
        // The Canvas subclass counts drawRect calls painted in the outline colour 0xFFD3D3D3. Ten
        // outlines means the three cells of the partial row are outlined too.
        grid.draw(new Canvas(Bitmap.createBitmap(700, 1000, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                if (paint.getColor() == 0xFFD3D3D3) outlines[0]++;
            }
        });
        assertEquals(10, outlines[0]);
    }

    // J21, menu mode: the drawer holds the menu, its items act as the toolbar menu's
    @Test
    public void drawerMenuModeShowsTheMenuAndRunsItsItems() {
        // In menu mode the drawer shows the NavigationView and hides the calendar; its items start
        // the same screens as the toolbar menu.
        prefs.edit().putString("drawerViewType", "NAV_VIEW_TYPE_MENU").apply();
        MainActivity a = start();
        NavigationView nav = a.findViewById(R.id.navigationView);
        assertEquals(View.VISIBLE, nav.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.inc_calendar).getVisibility());
        nav.getMenu().performIdentifierAction(R.id.action_settings, 0);
        assertEquals(SettingsActivity.class.getName(), next(a).getComponent().getClassName());
        nav.getMenu().performIdentifierAction(R.id.action_google, 0);
        assertEquals(GoogleActivity.class.getName(), next(a).getComponent().getClassName());
    }

    // J22
    @Test
    public void fabMenuOpensAndStartsANewNote() {
        MainActivity a = start();
        a.findViewById(R.id.fab_add_Main).performClick();
        settle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_Fabs).getVisibility());
        a.findViewById(R.id.fab_add_NoteTodo).performClick();
        Intent i = next(a);
        assertEquals(NoteEditActivity.class.getName(), i.getComponent().getClassName());
        // A new note is started with noteId -1.
        assertEquals(-1L, i.getLongExtra("noteId", 0));
        a.findViewById(R.id.fab_add_TodoList).performClick();
        assertEquals(TodoListActivity.class.getName(), next(a).getComponent().getClassName());
    }

    // J23, J24
    @Test
    public void databaseIsBackedUpAndRestored() {
        grantStorage();
        MainActivity a = start();
        menu(a, R.id.action_export);
        // Export writes simNote.sqlite to external storage. Import then restores it, dropping the
        // note added after the backup, so the count goes from 2 back to 1.
        File backup = new File(Environment.getExternalStorageDirectory(), "simNote.sqlite");
        assertTrue(backup.exists());
        db.addNote(0, 0xFFFFFFFF, "After backup", "", 0, null, false, false, false, "", "", "", -1);
        assertEquals(2, db.queryNotes(2, "", false, -1).getTotal());
        menu(a, R.id.action_import);
        yes();
        assertEquals(1, db.queryNotes(2, "", false, -1).getTotal());
    }

    // J23, J24: a backup path that can't be written or read shows the error, and the notes stay
    @Test
    public void failedBackupAndRestoreShowTheirError() {
        grantStorage();
        MainActivity a = start();
        // A folder with the backup file's name makes both the export and the import fail on that
        // path.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "simNote.sqlite").mkdirs());
        menu(a, R.id.action_export);
        assertEquals(app.getString(R.string.msg_export_error), snackbar(a));
        int notes = db.queryNotes(2, "", false, -1).getTotal();
        menu(a, R.id.action_import);
        yes();
        assertEquals(app.getString(R.string.msg_import_error), snackbar(a));
        assertEquals(notes, db.queryNotes(2, "", false, -1).getTotal());
    }

    private static String snackbar(Activity a) {
        // Only the snackbar's first line is compared.
        return ((TextView) a.findViewById(R.id.snackbar_text)).getText().toString().split("\n")[0];
    }

    // J25
    @Test
    public void notesAreExportedAsTextByCategory() {
        grantStorage();
        MainActivity a = start();
        menu(a, R.id.action_export_text);
        yes();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pp_Select).performClick();
        settle();
        // One text file starting with "SimNote_" is written.
        File[] files = Environment.getExternalStorageDirectory().listFiles((d, n) -> n.startsWith("SimNote_"));
        assertNotNull(files);
        assertEquals(1, files.length);
    }

    // J26, J27, J28
    @Test
    public void menuAddsRandomNotesInvitesAndOpensOtherScreens() {
        MainActivity a = start();
        menu(a, R.id.action_add_random);
        // Random notes are added in the background, so the test settles up to ten more times until
        // more than one note exists.
        for (int i = 0; i < 10 && db.queryNotes(2, "", false, -1).getTotal() < 2; i++)
            settle();
        assertTrue(db.queryNotes(2, "", false, -1).getTotal() > 1);
        menu(a, R.id.action_invite);
        assertEquals(Intent.ACTION_CHOOSER, next(a).getAction());
        menu(a, R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), next(a).getComponent().getClassName());
        menu(a, R.id.action_about);
        assertEquals(AboutActivity.class.getName(), next(a).getComponent().getClassName());
        menu(a, R.id.action_google);
        assertEquals(GoogleActivity.class.getName(), next(a).getComponent().getClassName());
        menu(a, R.id.action_exit);
        assertTrue(a.isFinishing());
    }

    // Back's order: drawer, FAB menu, selection, label filter, then leave
    @Test
    public void backClosesDrawerThenFabMenuThenSelectionThenFilter() {
        MainActivity a = start();
        DrawerLayout drawer = a.findViewById(R.id.dl_Drawer);
        drawer.openDrawer(android.view.Gravity.START, false);
        settle();
        a.findViewById(R.id.fab_add_Main).performClick();
        settle();
        // The label filter is set directly, so back has a filter to clear after the selection.
        MainActivity.labelFilterId = 99;
        card(a, R.id.rv_Notes_Current, "Buy milk").performLongClick();
        settle();

        int[] drawerState = {-1};
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) { drawerState[0] = newState; }
        });
        a.onBackPressed();
        settle();
        // The first back only starts closing the drawer, shown by the settling state, and leaves
        // the FAB menu open.
        assertEquals(DrawerLayout.STATE_SETTLING, drawerState[0]);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_Fabs).getVisibility());
        drawer.closeDrawer(android.view.Gravity.START, false); // the slide's end, which needs real frames
        a.onBackPressed();
        settle();
        assertEquals(View.GONE, a.findViewById(R.id.ll_Fabs).getVisibility());
        a.onBackPressed();
        settle();
        assertEquals(View.GONE, a.findViewById(R.id.rl_notes_LongClickHeader).getVisibility());
        // Closing the selection leaves the label filter in place.
        assertEquals(99, MainActivity.labelFilterId);
        a.onBackPressed();
        // The next back clears the filter without finishing; only the back after that finishes the
        // activity.
        assertEquals(-1, MainActivity.labelFilterId);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
