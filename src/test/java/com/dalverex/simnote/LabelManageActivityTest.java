package com.dalverex.simnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.simnote.b.NoteDatabase;
import com.dalverex.simnote.model.Schedule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

/** Managing labels (J54), opened from the main screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class LabelManageActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private NoteDatabase db;

    @Before
    public void setUp() {
        MainActivity.digitType = 2;
        // Trash is on, so notes deleted along with a label go to the trash, where isNoteInTrash
        // finds them.
        MainActivity.trashEnabled = true;
        db = new NoteDatabase(app);
    }

    private LabelManageActivity open() {
        MainActivity main = TodoListActivityTest.mainClick(app, R.id.tv_ll_LabelManage);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));   // started once the drawer has closed
        // getNextStartedActivity takes the intent the drawer item started, including any extras it
        // carries.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(LabelManageActivity.class, intent).setup().get();
    }

    /** The row at the position, laid out as the list shows it. */
    private static View row(Activity a, int position) {
        // A RecyclerView with no layout pass has no view holders. Measuring and laying it out at
        // exactly 480 by 800 creates the rows that fit, so findViewHolderForAdapterPosition can
        // return them. A position past those rows gives null, and the itemView access then throws.
        RecyclerView list = a.findViewById(R.id.rv_lm_Labels);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(Activity a, int position) {
        return ((TextView) row(a, position).findViewById(R.id.tv_rlr_row_Title)).getText().toString();
    }

    /**
     * Linear scan of the labels with their counts; returns null when no label has the id.
     */
    private Schedule stored(long id) {
        for (Schedule s : db.getLabelsWithCounts())
            if (s.getId() == id) return s;
        return null;
    }

    /**
     * The checkbox in the confirmation decides whether the label's notes go with it. The idle lets
     * the work posted by the deletion finish.
     */
    private static void delete(Activity a, int position, boolean withNotes) {
        row(a, position).findViewById(R.id.ib_rlr_row_Delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) confirm.findViewById(R.id.cb_dld_Items)).setChecked(withNotes);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void labelsAreAddedRenamedRecolouredAndDeleted() {
        long home = db.addLabel("Home", 0xFF43A047);
        long note = db.addNote(0, 0xFFFFFFFF, "Rent", "", 0, null, false, false, false, "", "", "", -1);
        db.addLabelsToNotes(new ArrayList<>(Collections.singletonList(note)), new ArrayList<>(Collections.singletonList(home)));
        LabelManageActivity a = open();
        // The count column shows "1" for Home's single note.
        assertEquals("1", ((TextView) row(a, 0).findViewById(R.id.tv_rlr_row_Count)).getText().toString());

        a.findViewById(R.id.ib_lm_Add).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.et_dln_Title)).setText("Home");   // a title in use is refused
        add.findViewById(R.id.btn_dln_Ok).performClick();
        // The dialog is still showing, so the duplicate title was refused.
        assertTrue(add.isShowing());
        ((EditText) add.findViewById(R.id.et_dln_Title)).setText("Work");
        add.findViewById(R.id.btn_dln_Ok).performClick();
        // A positive id from the title lookup shows that "Work" was stored.
        long work = db.findLabelIdByTitle("Work");
        assertTrue(work > 0);
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.rv_lm_Labels)).getAdapter().getItemCount());

        // The test does not assume where Home and Work sit in the list; it finds Work's row by its
        // title.
        int workRow = "Work".equals(title(a, 0)) ? 0 : 1;
        row(a, workRow).findViewById(R.id.ib_rlr_row_Rename).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.et_lte_Title)).setText("Office");
        rename.findViewById(R.id.btn_lte_Ok).performClick();
        assertEquals("Office", title(a, workRow));
        assertEquals("Office", stored(work).getTitle());

        row(a, workRow).findViewById(R.id.ib_rlr_row_Color).performClick();
        // After picking colour index 3, the stored colour must equal entry 3 of the picker_colors
        // array.
        TodoListActivityTest.pickColour(3);
        assertEquals(app.getResources().getIntArray(R.array.picker_colors)[3], stored(work).getColor());

        // Work has no notes and is deleted alone. Home is then deleted with its notes, which
        // leaves the list and the table empty and moves Rent to the trash.
        delete(a, workRow, false);
        delete(a, 0, true);   // Home: its note goes with it
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.rv_lm_Labels)).getAdapter().getItemCount());
        assertTrue(db.getLabelsWithCounts().isEmpty());
        assertTrue(db.isNoteInTrash(note));
    }

    @Test
    public void deletingALabelWithoutItsNotesKeepsThem() {
        long home = db.addLabel("Home", 0xFF43A047);
        long note = db.addNote(0, 0xFFFFFFFF, "Rent", "", 0, null, false, false, false, "", "", "", -1);
        db.addLabelsToNotes(new ArrayList<>(Collections.singletonList(note)), new ArrayList<>(Collections.singletonList(home)));
        // Deleting without notes leaves Rent out of the trash and without any labels.
        delete(open(), 0, false);
        assertFalse(db.isNoteInTrash(note));
        assertTrue(db.getLabelIds(note).isEmpty());
    }
}
