/*
 * Exercises NoteDatabase directly, as the screens call it. Notes of type 0, 1 and 2 (note, to-do,
 * checklist) are added, moved between the five tabs that queryNotes reads, labelled, tied to
 * templates, given pictures, exported, aged and purged. A final test opens the database from a
 * hand-built version 1 file. The static MainActivity switches and the sort keys in the default
 * preferences are inputs the database reads, so setUp fixes them before each test and some tests
 * change them midway. The helpers hide addNote's long argument list, reduce query results to
 * comma-joined titles, and backdate a row's datetime_edit with raw SQL.
 */
package com.dalverex.simnote.b;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.dalverex.simnote.MainActivity;
import com.dalverex.simnote.R;
import com.dalverex.simnote.model.Attachment;
import com.dalverex.simnote.model.Contact;
import com.dalverex.simnote.model.Note;
import com.dalverex.simnote.model.NotePage;
import com.dalverex.simnote.model.Schedule;
import com.dalverex.simnote.utils.FormatUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** NoteDatabase as the screens call it, on Robolectric's SQLite. */
@RunWith(RobolectricTestRunner.class)
public class NoteDatabaseTest {
    /**
     * Export renders this body as "Milk, Eggs", so a checklist's stored text is not written out as
     * it stands.
     */
    private static final String CHECKLIST = "1<c>Milk<c><r>0<c>Eggs<c>six<r>";
    private Context context;
    private SharedPreferences prefs;
    private NoteDatabase db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // These statics outlive a single test and are read by NoteDatabase when it builds results,
        // so each one is reset here. trashEnabled set to true makes deletions go to the trash.
        MainActivity.calType = 2;
        MainActivity.digitType = 2;
        MainActivity.dateFormat = "YMD";
        MainActivity.showNoteDesc = true;
        MainActivity.showNoteDate = true;
        MainActivity.showNoteThumb = true;
        MainActivity.trashEnabled = true;
        // Only constructs the helper; the file is first opened by the first query, which the
        // upgrade test relies on.
        db = new NoteDatabase(context);
    }

    @After
    public void tearDown() {
        db.close();
    }

    private long add(int type, String title, String text, boolean starred, boolean done, boolean archived) {
        // Always uses colour 0xff336699, no audio, no alarm and template -1. addNote returns -1
        // when it refuses the title.
        return db.addNote(type, 0xff336699, title, text, 0, null, starred, done, archived, "", "", "", -1);
    }

    private static ArrayList<Long> ids(long... values) {
        ArrayList<Long> list = new ArrayList<>();
        for (long v : values) list.add(v);
        return list;
    }

    /** Titles of the real notes (status 1), date headers left out. */
    private static String titles(List<Note> notes) {
        StringBuilder sb = new StringBuilder();
        for (Note n : notes)
            if (n.getStatus() == 1) sb.append(sb.length() > 0 ? "," : "").append(n.getTitle());
        return sb.toString();
    }

    private String tab(int status) {
        // Tab numbers as the tests show them: 0 open to-dos and checklists, 1 done, 2 plain notes,
        // 3 archived, 4 trash. The call uses no search text, no starred filter and label 0.
        return titles(db.queryNotes(status, null, false, 0).getNotes());
    }

    /** Sets the stored edit time days ago, as if the note was last touched then. */
    private void age(long id, int days) {
        // Formats the date like the stored add date, yyyy/MM/dd - HH:mm:ss. Locale.ENGLISH keeps
        // the digits ASCII.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        db.getWritableDatabase().execSQL("UPDATE notes SET datetime_edit = ? WHERE id = ?", new Object[]{
                String.format(Locale.ENGLISH, "%1$tY/%1$tm/%1$td - %1$tH:%1$tM:%1$tS", c), id});
    }

    @Test
    public void noteTodoAndChecklistComeBackWithTheirTypeColourDoneAndStarred() {
        // The two-byte array is passed as the audio argument, which is why hasAudio is true. Empty
        // alarm fields and template -1 stand for no alarm and no template.
        long note = db.addNote(0, 0xffff0000, "Shopping", "milk", 0, new byte[]{1, 2}, true, false, false, "", "", "", -1);
        long todo = db.addNote(1, 0xff00ff00, "Call", "dentist", 0, null, false, true, false, "2026/01/05", "09:00", "10:30", 7);
        long list = db.addNote(2, 0xff0000ff, "Trip", CHECKLIST, 0, null, false, false, false, "", "", "", -1);

        Note n = db.getNote(note);
        assertEquals(1, n.getStatus());
        assertEquals(0, n.getType());
        assertEquals(0xffff0000, n.getColor());
        assertTrue(n.isStarred());
        assertFalse(n.isDone());
        assertTrue(n.hasAudio());
        assertEquals("milk", n.getBody());
        assertFalse(n.isTrashed());
        assertTrue(n.getAddDate().matches("\\d{4}/\\d\\d/\\d\\d - \\d\\d:\\d\\d:\\d\\d"));
        // A new note has an empty edit date; the updateNote call below is what fills it in.
        assertEquals("", n.getEditDate());

        Note t = db.getNote(todo);
        assertEquals(1, t.getType());
        assertEquals(0xff00ff00, t.getColor());
        assertFalse(t.isStarred());
        assertTrue(t.isDone());
        assertEquals("2026/01/05", t.getAlarmDate());
        assertEquals("09:00", t.getAlarmFrom());
        assertEquals("10:30", t.getAlarmTo());
        assertEquals(7, t.getTemplateId());
        assertEquals(2, db.getNote(list).getType());
        assertEquals(-1, db.getNoteType(999));

        // titles are unique, but a checklist's title blocks nothing
        assertEquals(-1, add(1, "Shopping", "", false, false, false));
        assertTrue(add(1, "Trip", "", false, false, false) > 0);
        // updateNote returns -1 when the new title clashes with another note, and 1 when the row
        // is rewritten.
        assertEquals(-1, db.updateNote(todo, 1, 0, "Shopping", "", 0, null, false, false, "", "", "", -1));
        assertEquals(1, db.updateNote(todo, 1, 0, "Call", "x", 0, null, false, false, "", "", "", -1));
        assertFalse(db.getNote(todo).getEditDate().isEmpty());
    }

    @Test
    public void doneStarArchiveTrashAndRestoreMoveNotesBetweenTabs() {
        long note = add(0, "Plain", "first words", false, false, false);
        long todo = add(1, "Todo", "", false, false, false);
        long list = add(2, "List", CHECKLIST, false, false, false);
        long later = add(1, "Later", "", false, false, false);
        assertArrayEquals(new int[]{3, 0, 1, 0, 0}, db.countNotesByStatus());

        db.setNoteDone(todo, true);
        db.setNoteStarred(list, true);
        db.setNotesArchived(ids(later), true);
        db.moveNotesToTrash(ids(note));
        assertTrue(db.getNote(todo).isDone());
        assertTrue(db.getNote(list).isStarred());
        assertTrue(db.getNote(note).isTrashed());
        assertTrue(db.isNoteInTrash(note));
        assertEquals("List", tab(0));
        assertEquals("Todo", tab(1));
        assertEquals("", tab(2));
        assertEquals("Later", tab(3));
        assertEquals("Plain", tab(4));
        assertEquals("List", titles(db.queryNotes(0, null, true, 0).getNotes()));
        assertEquals("", titles(db.queryNotes(1, null, true, 0).getNotes()));

        db.restoreNotes(ids(note));
        assertFalse(db.isNoteInTrash(note));
        // The search text matches the restored note's body "first words", and getIds lists the ids
        // of the page's notes.
        NotePage page = db.queryNotes(2, "words", false, 0);
        assertEquals(1, page.getTotal());
        assertArrayEquals(new long[]{note}, page.getIds());
        // After the restore, each of the four notes sits in a different tab and the trash is
        // empty.
        assertArrayEquals(new int[]{1, 1, 1, 1, 0}, db.countNotesByStatus());
        assertArrayEquals(new int[]{1, 1, 1, 1}, db.countNotesByCategory());
        assertEquals("List", titles(db.queryActiveNotes(false, true, true)));
    }

    @Test
    public void labelsAreSetReplacedFilteredCountedAndDeleted() {
        long work = db.addLabel("Work", 0xffff0000);
        long home = db.addLabel("Home", 0xff0000ff);
        // Label names are unique, so a second Work is refused with -1.
        assertEquals(-1, db.addLabel("Work", 0));
        long a = add(0, "A", "", false, false, false);
        long b = add(0, "B", "", false, false, false);
        db.setNoteLabels(a, ids(work, home));
        // Two separate calls give B Work and then Home, and the second call does not replace the
        // first.
        db.addLabelsToNotes(ids(b), ids(work));
        db.addLabelsToNotes(ids(b), ids(home));

        assertEquals("A", titles(db.queryNotes(2, null, false, work).getNotes()));
        assertEquals(2, db.queryNotes(2, null, false, home).getTotal());
        assertTrue(db.getNote(a).hasLabels());
        // Label names are joined by a space, in the order the labels were set.
        assertEquals("Work Home", db.getNoteLabelsSpannable(a).toString());
        assertEquals("Home", db.getLabelsSpannable(ids(home)).toString());
        assertEquals(ids(work, home), db.getLabelIds(a));
        ArrayList<Schedule> labels = db.getLabelsWithCounts();
        assertEquals("Work", labels.get(0).getTitle());
        assertEquals(0xffff0000, labels.get(0).getColor());
        // Work counts one note and Home two, matching the assignments above; Work, created first,
        // is listed first.
        assertEquals(1, labels.get(0).getNoteCount());
        assertEquals(2, labels.get(1).getNoteCount());

        // Deleting the label also strips it from A, so afterwards no note matches it.
        db.deleteLabel(work, false);
        assertEquals(ids(home), db.getLabelIds(a));
        assertEquals(0, db.queryNotes(2, null, false, work).getTotal());
        // With the trash enabled, deleting the notes that carry Home moves both A and B to tab 4.
        db.deleteNotesWithLabel(home, false);
        assertEquals(2, db.countNotesByStatus()[4]);
    }

    @Test
    public void templatesAreSavedEditedAndTakeTheirNotesToTheTrash() {
        long t = db.addTemplate("Weekly", "plan", null);
        // Template titles are unique as well.
        assertEquals(-1, db.addTemplate("Weekly", "other", null));
        Contact c = db.getTemplate(t);
        assertEquals("Weekly", c.getTitle());
        assertEquals("plan", c.getContent());
        assertTrue(c.getEditDateTime().matches("\\d{4}/\\d\\d/\\d\\d - .*"));
        assertEquals(1, db.updateTemplate(t, "Weekly review", "plan more", "cfg"));
        assertEquals("Weekly review", db.getAllTemplates().get(0).getTitle());

        db.addNote(0, 0, "From template", "plan more", 0, null, false, false, false, "", "", "", t);
        db.addNote(1, 0, "Also", "", 0, null, false, false, false, "", "", "", t);
        // The usage text is msg_auto_delete_count filled with the number of notes using the
        // template, here "2".
        assertEquals(context.getString(R.string.msg_auto_delete_count, "2"), db.describeTemplateUsage(t));
        db.deleteNotesWithTemplate(t, false);
        assertEquals(2, db.countNotesByStatus()[4]);
        // Once those notes are in the trash, the template is reported as unused with an empty
        // string.
        assertEquals("", db.describeTemplateUsage(t));
        db.deleteTemplate(t, false);
        assertTrue(db.getAllTemplates().isEmpty());
    }

    @Test
    public void picturesAreStoredPerNoteAndTheFirstShowsOnTheCard() {
        long n = db.addNote(0, 0, "Photo", "", 2, null, false, false, false, "", "", "", -1);
        byte[] camera = {1, 2, 3}, drawing = {4, 5};
        // Id -1 marks new rows. The attachment types 1 and 3 come back as given, in insertion
        // order.
        db.setNoteAttachments(n, new ArrayList<>(Arrays.asList(
                new Attachment(-1, n, 1, camera), new Attachment(-1, n, 3, drawing))));
        ArrayList<Attachment> pics = db.getNoteAttachments(n);
        assertEquals(2, pics.size());
        assertEquals(n, pics.get(1).getNoteId());
        assertEquals(3, pics.get(1).getType());
        assertArrayEquals(drawing, pics.get(1).getData());
        assertEquals(2, db.getNote(n).getPicCount());
        // The first attachment serves as the note's card image.
        assertArrayEquals(camera, db.getNote(n).getImage());
        assertArrayEquals(camera, db.queryNotes(2, null, false, 0).getNotes().get(1).getImage());
        MainActivity.showNoteThumb = false;
        // With showNoteThumb off, queryNotes leaves the image null.
        assertNull(db.queryNotes(2, null, false, 0).getNotes().get(1).getImage());

        // Even with trashEnabled true, this call removes the note and its attachments outright.
        db.deleteNotes(ids(n), false);
        assertNull(db.getNote(n));
        assertTrue(db.getNoteAttachments(n).isEmpty());
    }

    @Test
    public void everyTabLoadsWithEverySortAndOrder() {
        // Tab 2 gets two notes, Na and Nb, so that the order among otherwise equal notes can be
        // seen; only Nb carries the label.
        long label = db.addLabel("L", 1);
        long nb = add(0, "Nb", "", false, false, false);
        add(0, "Na", "", false, false, false);
        add(1, "Current", "", false, false, false);
        add(1, "Done", "", false, true, false);
        add(1, "Archived", "", false, false, true);
        long trashed = add(0, "Trashed", "", false, false, false);
        db.moveNotesToTrash(ids(trashed));
        db.setNoteLabels(nb, ids(label));
        String[] expected = {"Current", "Done", "Na,Nb", "Archived", "Trashed"};
        for (String sort : new String[]{"creation", "modification", "title", "color", "alarm", "template", "label", "pic"}) {
            for (String order : new String[]{"ASC", "DESC"}) {
                prefs.edit().putString("sortTypeMain", sort).putString("sortOrder", order).commit();
                // only title and label (Na has none, so it sorts first) order Na and Nb
                boolean ordered = sort.equals("title") || sort.equals("label");
                for (int status = 0; status < 5; status++) {
                    // Under the other sorts Na and Nb tie and their order is not fixed, so "Nb,Na"
                    // is rewritten to "Na,Nb" before comparing.
                    String got = ordered ? tab(status) : tab(status).replace("Nb,Na", "Na,Nb");
                    // Only in tab 2, under a descending title or label sort, is "Nb,Na" the
                    // expected order.
                    assertEquals(sort + " " + order, status == 2 && ordered && order.equals("DESC") ? "Nb,Na" : expected[status], got);
                }
                // queryActiveNotes returns three rows under every sort and order.
                assertEquals(sort, 3, db.queryActiveNotes(true, true, false).size());
            }
        }

        // sorting by creation puts a month header (status 2, id below 1) before the notes
        prefs.edit().putString("sortTypeMain", "creation").commit();
        NotePage page = db.queryNotes(2, null, false, 0);
        Note header = page.getNotes().get(0);
        Calendar now = Calendar.getInstance();
        assertEquals(2, header.getStatus());
        assertTrue(header.getId() < 1);
        assertEquals(FormatUtils.secondCalendarMonths[now.get(Calendar.MONTH)] + " " + now.get(Calendar.YEAR), header.getTitle());
        // The page holds the header plus Na and Nb, yet getTotal counts only the two notes.
        assertEquals(3, page.getNotes().size());
        assertEquals(2, page.getTotal());
    }

    @Test
    public void exportWritesSelectedNotesOrWholeCategoriesButNeverTrash() {
        long alpha = add(0, "Alpha", "first", false, false, false);
        long beta = add(2, "Beta", CHECKLIST, false, false, false);
        add(1, "Gamma", "", false, false, true);
        long delta = add(0, "Delta", "", false, false, true);
        add(1, "Epsilon", "", false, false, false);
        db.moveNotesToTrash(ids(delta));
        // Export runs under the main sort setting, here the label sort.
        prefs.edit().putString("sortTypeMain", "label").commit();

        // Delta is in the trash, so it is skipped even though its id is selected; Gamma was never
        // selected.
        String selected = db.exportSelectedNotesText(ids(alpha, beta, delta));
        // Each note is written as its title, a newline, its body and a newline. A checklist body
        // becomes its items joined by a comma and a space.
        assertTrue(selected.contains("Alpha\nfirst\n"));
        assertTrue(selected.contains("Beta\nMilk, Eggs\n"));
        assertFalse(selected.contains("Delta"));
        assertFalse(selected.contains("Gamma"));

        // The first argument lists note types, and true adds archived notes of any type. That
        // brings in the archived to-do Gamma, while the open to-do Epsilon stays out.
        String byCategory = db.exportNotesText("0,2", true);
        assertTrue(byCategory.contains("Alpha") && byCategory.contains("Beta") && byCategory.contains("Gamma"));
        assertFalse(byCategory.contains("Delta"));
        assertFalse(byCategory.contains("Epsilon"));
        // With false, the archived Gamma is left out and the open to-do Epsilon comes first.
        String todos = db.exportNotesText("1", false);
        assertTrue(todos.startsWith("Epsilon\n"));
        assertFalse(todos.contains("Gamma"));
    }

    @Test
    public void autoDeleteAndTrashPurgeCountOnlyNotesOlderThanTheDelay() {
        long old = add(1, "Old", "", false, true, false);
        add(1, "Fresh", "", false, true, false);
        long open = add(1, "Open", "", false, false, false);
        long archived = add(1, "Archived", "", false, true, true);
        long plain = add(0, "Plain", "", false, false, false);
        // Fresh keeps today's edit time and is never old enough; the other four are 40 days old
        // against a 30-day delay.
        for (long id : new long[]{old, open, archived, plain}) age(id, 40);

        // When the last argument is true, notes are only counted: Old is the one done to-do of
        // that age.
        assertEquals(1, db.deleteFilteredNotes(30, false, false, true));
        // Setting both middle flags also counts the open and the archived to-do, giving 3. A delay
        // of 0 selects nothing, and the type 0 Plain is not counted by any of these calls.
        assertEquals(3, db.deleteFilteredNotes(30, true, true, true));
        assertEquals(0, db.deleteFilteredNotes(0, true, true, true));
        // With the last flag false, Old is actually moved, and it goes to the trash because
        // trashEnabled is still true.
        assertEquals(1, db.deleteFilteredNotes(30, false, false, false));
        assertTrue(db.isNoteInTrash(old));
        MainActivity.trashEnabled = false;
        // With trashing off, only the archived to-do qualifies, because Old is already in the
        // trash, and it is deleted outright.
        assertEquals(1, db.deleteFilteredNotes(30, true, false, false));
        assertNull(db.getNote(archived));

        // the trash age counts from the moment of trashing
        db.moveNotesToTrash(ids(plain));
        // Trashing resets the age that purgeOldTrash reads, so the freshly trashed Plain is not
        // yet due. age() then rewrites datetime_edit, which makes it due.
        assertEquals(0, db.purgeOldTrash(30, true));
        age(plain, 40);
        assertEquals(1, db.purgeOldTrash(30, true));
        // The true call only counted; this call deletes Plain. Old stays in the trash because it
        // was trashed today.
        assertEquals(1, db.purgeOldTrash(30, false));
        assertNull(db.getNote(plain));
        assertTrue(db.isNoteInTrash(old));
    }

    @Test
    public void alarmsOfTheShownMonthAndAlarmsDueNow() {
        Calendar now = Calendar.getInstance();
        String today = String.format(Locale.ENGLISH, "%1$tY/%1$tm/%1$td", now);
        // The window from 00:00 to 23:59 today makes this to-do due now.
        long due = db.addNote(1, 0, "Due", "call", 0, null, false, false, false, today, "00:00", "23:59", -1);
        db.addNote(1, 0, "Next year", "", 0, null, false, false, false,
                (now.get(Calendar.YEAR) + 1) + today.substring(4), "00:00", "23:59", -1);
        db.addNote(0, 0, "Plain note", "", 0, null, false, false, false, today, "00:00", "23:59", -1);

        // Months are passed 1-based, hence MONTH plus 1. Only this month's to-do is returned: not
        // next year's, and not the type 0 note that also has an alarm date.
        ArrayList<Note> month = db.notesWithAlarmsInRange(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
        assertEquals("Due", titles(month));
        assertTrue(month.get(0).matchesDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH)));
        assertEquals("Due", titles(db.getDueAlarmNotes()));
        db.setNoteDone(due, true);
        // Once a to-do is done, it is no longer due.
        assertTrue(db.getDueAlarmNotes().isEmpty());
    }

    @Test
    public void upgradeFromVersionOneConvertsDatesAndMovesPictures() {
        // The file is written under the name the helper opens, before db's first query, so that
        // query finds version 1 and upgrades it.
        File file = context.getDatabasePath("simNote");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // In this version 1 layout, pictures sit in a pic column of notes and datetime_add is a
        // Persian date.
        old.execSQL("CREATE TABLE notes (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, type INT NOT NULL, color INT NOT NULL, title VARCHAR NOT NULL, note TEXT, datetime_add VARCHAR NOT NULL, datetime_edit VARCHAR NOT NULL, pic BLOB, audio BLOB, starred BOOL NOT NULL, done BOOL NOT NULL, archive BOOL NOT NULL);");
        old.execSQL("INSERT INTO notes (type, color, title, note, datetime_add, datetime_edit, pic, starred, done, archive) "
                + "VALUES (0, -1, 'Old', 'text', '1403/01/01 - 08:30:00', '', X'0102', 1, 0, 0)");
        old.setVersion(1);
        old.close();

        Note n = db.getNote(1);
        // The Persian 1403/01/01 becomes 2024/03/20, and the time is kept.
        assertEquals("2024/03/20 - 08:30:00", n.getAddDate());
        assertEquals("", n.getAlarmDate());
        assertTrue(n.isStarred());
        assertArrayEquals(new byte[]{1, 2}, n.getImage());
        // The old pic blob becomes the note's first attachment, with type 0, and still shows as
        // the note image.
        assertEquals(0, db.getNoteAttachments(1).get(0).getType());
        assertEquals("Old", tab(2));
        // A successful addLabel shows that the label table exists after the upgrade.
        assertTrue(db.addLabel("New", 1) > 0);
    }
}
