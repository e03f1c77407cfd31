package com.dalverex.simnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalverex.simnote.b.NoteDatabase;
import com.dalverex.simnote.dialogs.LoginDialog;
import com.dalverex.simnote.model.Note;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The checklist screen's jobs (J48, J49), opened as the main screen and the widget open it. */
@RunWith(RobolectricTestRunner.class)
public class TodoListActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Static MainActivity fields keep their values between tests, so they are set to fixed
        // values before each test.
        MainActivity.calType = 2;
        MainActivity.digitType = 2;
        MainActivity.trashEnabled = true;
        MainActivity.searchQuery = "";
    }

    /** Starts the main screen (language already chosen) and clicks the given control on it. */
    static MainActivity mainClick(Application app, int id) {
        // The preferences are applied before the activity is built, so the screen reads them when
        // it is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("appLang", "en").putBoolean("6.0", true).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(id).performClick();
        // Idling lets work posted by the click run before the caller checks what was started or
        // shown.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The activity the main screen starts for a click on the given control. */
    static Intent fromMain(Application app, int id) {
        // Returns the intent the main screen started without running it; the caller builds the
        // activity from that intent.
        return shadowOf(mainClick(app, id)).getNextStartedActivity();
    }

    private static TodoListActivity open(Intent intent) {
        return Robolectric.buildActivity(TodoListActivity.class, intent).setup().get();
    }

    /**
     * Fills the title and description fields and clicks add; the activity decides whether the row
     * is accepted.
     */
    private static void add(Activity a, String title, String desc) {
        ((EditText) a.findViewById(R.id.et_todo_list_add_Title)).setText(title);
        ((EditText) a.findViewById(R.id.et_todo_list_add_Desc)).setText(desc);
        a.findViewById(R.id.ib_todo_list_Add).performClick();
    }

    private static View row(Activity a, int i) {
        ListView list = a.findViewById(R.id.lv_todo_list_List);
        // A fresh row view from the adapter, so it reflects the list's current order and state.
        return list.getAdapter().getView(i, null, list);
    }

    /** Opens a row's popup menu and picks an entry. Returns the entries "up" and "down" it offered. */
    private static String menu(Activity a, int i, int itemId) {
        row(a, i).findViewById(R.id.iv_ToDo_List_Row_Menu).performClick();
        // The popup menu opens in its own window. The newest view the shadow window manager holds
        // is taken as the popup, and its ListView is found by searching.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(a.getSystemService(Context.WINDOW_SERVICE))).getViews();
        ListView popup = listIn(windows.get(windows.size() - 1));
        String offered = "";
        int pick = -1;
        for (int k = 0; k < popup.getAdapter().getCount(); k++) {
            int id = ((MenuItem) popup.getAdapter().getItem(k)).getItemId();
            // Records which move entries were offered, in order. On the top row of two, only
            // "down" appears; on the bottom row, only "up" appears.
            offered += id == R.id.menu_todo_list_up ? "up" : id == R.id.menu_todo_list_down ? "down" : "";
            if (id == itemId) pick = k;
        }
        popup.performItemClick(null, pick, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return offered;
    }

    /**
     * Depth-first search that returns the first ListView found, or null if none exists.
     */
    private static ListView listIn(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Picks the swatch at the position in the colour picker that is open. */
    static void pickColour(int position) {
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.gv_cp_Colors);
        // The swatch view, its position and the position used as its id are passed as a click from
        // the grid would pass them.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.tv_ToDo_List_Row_Title)).getText().toString();
    }

    /**
     * Looks only at notes of type 2, the type the stored checklist in a later test is created
     * with. It returns -1 when no such title exists.
     */
    private long storedId(String title) {
        NoteDatabase db = new NoteDatabase(app);
        Cursor c = db.getReadableDatabase().rawQuery("SELECT id FROM notes WHERE type = 2 AND title = ?", new String[]{title});
        long id = c.moveToFirst() ? c.getLong(0) : -1;
        c.close();
        db.close();
        return id;
    }

    @Test
    public void checklistIsMadeEditedSavedAndReadBack() {
        Intent intent = fromMain(app, R.id.ll_fabs_TodoList);
        assertEquals(TodoListActivity.class.getName(), intent.getComponent().getClassName());
        TodoListActivity a = open(intent);

        ((EditText) a.findViewById(R.id.et_todo_list_Title)).setText("Groceries");
        add(a, "Milk", "2 l");
        add(a, "Eggs", "");
        add(a, "milk", "");                       // the same title in other case is refused
        assertEquals(2, ((ListView) a.findViewById(R.id.lv_todo_list_List)).getAdapter().getCount());
        assertEquals("Eggs", title(row(a, 0)));  // new items go on top

        // New items go on top, so row 1 is Milk. Ticking it makes the count read 1 of 2.
        row(a, 1).findViewById(R.id.cb_ToDo_List_Row_Done).performClick();
        assertEquals("1/2", text(a, R.id.tv_todo_list_Counts));

        // Eggs is on top and is offered only down. Moving it puts Milk on top, and moving Eggs
        // back up restores the order.
        assertEquals("down", menu(a, 0, R.id.menu_todo_list_down));
        assertEquals("Milk", title(row(a, 0)));
        assertEquals("up", menu(a, 1, R.id.menu_todo_list_up));
        assertEquals("Eggs", title(row(a, 0)));
        // The final move leaves Milk first and Eggs second, so the row edited next is Eggs.
        menu(a, 0, R.id.menu_todo_list_down);

        menu(a, 1, R.id.menu_todo_list_edit);
        Dialog editor = ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(R.id.et_tlre_Title)).setText("Brown eggs");
        editor.findViewById(R.id.btn_tlre_Ok).performClick();

        // Bread goes on top and is deleted from row 0, which brings the count back to 1/2.
        add(a, "Bread", "");
        menu(a, 0, R.id.menu_todo_list_delete);
        assertEquals("1/2", text(a, R.id.tv_todo_list_Counts));

        a.findViewById(R.id.btn_todo_list_Save).performClick();
        assertTrue(a.isFinishing());

        long id = storedId("Groceries");
        NoteDatabase db = new NoteDatabase(app);
        Note note = db.getNote(id);
        db.close();
        // One entry per row, top to bottom, each ended by <r>, with fields separated by <c>: done
        // flag, title, description. Milk, ticked with "2 l", gives "1<c>Milk<c>2 l<r>". Brown
        // eggs, unticked with no description, gives "0<c>Brown eggs<c><r>".
        assertEquals("1<c>Milk<c>2 l<r>0<c>Brown eggs<c><r>", note.getBody());
        // A ticked item does not mark the whole checklist note done.
        assertFalse(note.isDone());
        // summarize counts ticked rows over all rows, and joinTitles joins the row titles with a
        // comma in stored order.
        assertEquals("1/2", TodoListActivity.summarize(note.getBody()));
        assertEquals("Milk, Brown eggs", TodoListActivity.joinTitles(note.getBody()));

        // Opened again as the list tabs open it, the stored form is read back into rows.
        TodoListActivity again = open(new Intent(app, TodoListActivity.class).putExtra("noteId", id).putExtra("from", "CurrentFragment"));
        assertEquals("Groceries", text(again, R.id.et_todo_list_Title));
        assertEquals("1/2", text(again, R.id.tv_todo_list_Counts));
        assertEquals("Milk", title(row(again, 0)));
        assertTrue(((CheckBox) row(again, 0).findViewById(R.id.cb_ToDo_List_Row_Done)).isChecked());
        assertEquals("Brown eggs", title(row(again, 1)));
    }

    @Test
    public void checklistStartedWithoutExtrasIsSavedAsNew() {
        TodoListActivity a = open(new Intent(app, TodoListActivity.class));
        ((EditText) a.findViewById(R.id.et_todo_list_Title)).setText("Chores");
        add(a, "Sweep", "");
        a.findViewById(R.id.btn_todo_list_Save).performClick();
        assertTrue(a.isFinishing());
        assertTrue(storedId("Chores") > 0);
    }

    @Test
    public void storedChecklistIsStarredLabelledColouredArchivedSharedAndDeleted() {
        NoteDatabase db = new NoteDatabase(app);
        long labelId = db.addLabel("Home", 0xFF43A047);
        // A stored checklist with one unticked row titled Tent, described as big.
        long id = db.addNote(2, 0xFFFFFFFF, "Trip", "0<c>Tent<c>big<r>", 0, null, false, false, false, "", "", "", -1);
        db.close();
        TodoListActivity a = open(new Intent(app, TodoListActivity.class).putExtra("noteId", id).putExtra("from", "CurrentFragment"));

        a.findViewById(R.id.ib_todo_list_Share).performClick();
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // In the shared text, a row's description follows its title in parentheses.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Tent (big)"));

        a.findViewById(R.id.ib_todo_list_Archive).performClick();   // stored at once
        db = new NoteDatabase(app);
        assertTrue(db.getNote(id).isArchived());
        db.close();

        // Star, label and colour are checked in the database after Save.
        a.findViewById(R.id.ib_todo_list_Star).performClick();
        a.findViewById(R.id.ib_todo_list_Label).performClick();
        Dialog labels = ShadowDialog.getLatestDialog();
        ((ListView) labels.findViewById(R.id.lv_dls_Labels)).performItemClick(null, 0, labelId);
        labels.findViewById(R.id.btn_dls_Ok).performClick();
        a.findViewById(R.id.ib_todo_list_Color).performClick();
        pickColour(1);
        // The expected colour comes from the same resource array index as the swatch picked.
        int colour = app.getResources().getIntArray(R.array.picker_colors)[1];
        a.findViewById(R.id.btn_todo_list_Save).performClick();

        db = new NoteDatabase(app);
        Note note = db.getNote(id);
        assertTrue(note.isStarred());
        assertEquals(colour, note.getColor());
        assertEquals(new ArrayList<>(Collections.singletonList(labelId)), db.getLabelIds(id));
        db.close();

        // Opened without the "from" extra, delete still asks for confirmation. Confirming moves
        // the note to the trash and finishes the screen.
        TodoListActivity again = open(new Intent(app, TodoListActivity.class).putExtra("noteId", id));
        again.findViewById(R.id.ib_todo_list_Delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        db = new NoteDatabase(app);
        assertTrue(db.isNoteInTrash(id));
        db.close();
        assertTrue(again.isFinishing());
    }

    @Test
    public void checklistOpenedFromTheWidgetAsksForThePassword() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("passwordEnabled", true).apply();
        // A widget launch with the lock on and noteId -1. The login dialog must appear and the
        // checklist content stays hidden.
        Intent widget = new Intent(app, TodoListActivity.class).setAction(WidgetProvider.ACTION_WIDGET_NOTE).putExtra("noteId", -1L);
        TodoListActivity a = open(widget);
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
        assertEquals(View.GONE, a.findViewById(R.id.activity_todo_List).getVisibility());
    }
}
