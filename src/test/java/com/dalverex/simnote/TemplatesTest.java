package com.dalverex.simnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalverex.simnote.b.NoteDatabase;
import com.dalverex.simnote.dialogs.TemplatesDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The templates dialog (J50), a note made from a template and the template editor (J51). */
@RunWith(RobolectricTestRunner.class)
public class TemplatesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private NoteDatabase db;

    @Before
    public void setUp() {
        // Static settings the screens read, set before each test. trashEnabled is on so that notes
        // deleted with their template can be found in the trash afterwards.
        MainActivity.calType = 2;
        MainActivity.digitType = 2;
        MainActivity.trashEnabled = true;
        db = new NoteDatabase(app);
    }

    /** A context-menu choice (1 delete, 2 edit) on a row of the templates list. */
    private static boolean contextChoice(Dialog dialog, int itemId, int position) {
        // The anonymous RoboMenuItem supplies an AdapterContextMenuInfo carrying the row position,
        // which is how the dialog learns which row was chosen. No row view is needed, so it is
        // null.
        return dialog.onMenuItemSelected(0, new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        });
    }

    /**
     * Maps a template's row id to its list position by scanning the adapter, so the tests never
     * depend on list order. It returns -1 when the id is absent.
     */
    private static int positionOf(ListView list, long id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItemId(i) == id) return i;
        return -1;
    }

    /**
     * Chooses delete for the row and sets the confirmation's checkbox that also deletes the
     * template's notes. It then confirms and idles the looper so the posted list refresh runs
     * before the caller checks.
     */
    private static void deleteTemplate(Dialog dialog, long id, boolean withNotes) {
        ListView list = dialog.findViewById(R.id.lv_dialog_templates_Templates);
        contextChoice(dialog, 1, positionOf(list, id));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) confirm.findViewById(R.id.cb_dtd_Items)).setChecked(withNotes);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void templatesDialogListsMakesNotesEditsAndDeletes() throws Exception {
        long meeting = db.addTemplate("Meeting", "Agenda: budget", null);
        long diary = db.addTemplate("Diary", "Dear diary", null);
        // The last argument of addNote links a note to a template: Monday is linked to the meeting
        // template and Tuesday to the diary template.
        long monday = db.addNote(0, 0xFFFFFFFF, "Monday", "Agenda: budget", 0, null, false, false, false, "", "", "", meeting);
        long tuesday = db.addNote(0, 0xFFFFFFFF, "Tuesday", "Dear diary", 0, null, false, false, false, "", "", "", diary);

        MainActivity main = TodoListActivityTest.mainClick(app, R.id.ll_fabs_Template);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof TemplatesDialog);
        ListView list = dialog.findViewById(R.id.lv_dialog_templates_Templates);
        assertEquals(2, list.getAdapter().getCount());
        // The usage count shows "..." until its background load finishes and posts the result.
        TextView count = list.getAdapter().getView(positionOf(list, meeting), null, list).findViewById(R.id.tv_tr_Count);
        for (int i = 0; i < 40 && count.getText().toString().equals("..."); i++) {   // the usage count loads in the background
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        // Only Monday uses the meeting template, so the formatted count is for "1".
        assertEquals(app.getString(R.string.msg_auto_delete_count, "1"), count.getText().toString());

        // A tap makes a note from the template: the editor opens with its text.
        list.performItemClick(null, positionOf(list, meeting), meeting);
        // The tap starts the note editor carrying the template id.
        Intent note = shadowOf(main).getNextStartedActivity();
        assertEquals(meeting, note.getLongExtra("templateId", 0));
        // Building the editor from that intent must fill the note field with the template's
        // content.
        NoteEditActivity editor = Robolectric.buildActivity(NoteEditActivity.class, note).setup().get();
        assertEquals("Agenda: budget", ((TextView) editor.findViewById(R.id.et_note_edit_Note)).getText().toString());

        // A fresh FAB click opens the dialog again for each later step, and it is taken again from
        // ShadowDialog.
        main.findViewById(R.id.ll_fabs_Template).performClick();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ib_dialog_templates_Add).performClick();
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(TemplateActivity.class.getName(), add.getComponent().getClassName());
        // Add starts TemplateActivity with templateId -1, which stands for a new template.
        assertEquals(-1, add.getLongExtra("templateId", 0));

        main.findViewById(R.id.ll_fabs_Template).performClick();
        dialog = ShadowDialog.getLatestDialog();
        list = dialog.findViewById(R.id.lv_dialog_templates_Templates);
        // The edit choice starts the editor with the diary template's id.
        contextChoice(dialog, 2, positionOf(list, diary));
        assertEquals(diary, shadowOf(main).getNextStartedActivity().getLongExtra("templateId", 0));

        main.findViewById(R.id.ll_fabs_Template).performClick();
        dialog = ShadowDialog.getLatestDialog();
        // Deleting the meeting template with its notes moves Monday to the trash. Deleting the
        // diary template without them leaves Tuesday out of the trash. Afterwards the list and the
        // templates table are both empty.
        deleteTemplate(dialog, meeting, true);
        deleteTemplate(dialog, diary, false);
        assertEquals(0, ((ListView) dialog.findViewById(R.id.lv_dialog_templates_Templates)).getAdapter().getCount());
        assertEquals(0, db.getAllTemplates().size());
        assertTrue(db.isNoteInTrash(monday));
        assertFalse(db.isNoteInTrash(tuesday));
    }

    @Test
    public void templateEditorRefusesDuplicateTitlesAndSaves() {
        long meeting = db.addTemplate("Meeting", "Agenda", null);
        // templateId -1 opens the editor for a new template.
        Intent add = new Intent(app, TemplateActivity.class).putExtra("templateId", (long) -1).putExtra("tabPosition", 0);
        TemplateActivity a = Robolectric.buildActivity(TemplateActivity.class, add).setup().get();
        ((EditText) a.findViewById(R.id.et_template_Title)).setText("Meeting");
        ((EditText) a.findViewById(R.id.et_template_Content)).setText("Plan the sprint goals");
        // "Meeting" is already a template title, so the save is refused, the editor stays open and
        // still only one template exists.
        a.findViewById(R.id.btn_template_Save).performClick();
        assertFalse(a.isFinishing());
        assertEquals(1, db.getAllTemplates().size());

        ((EditText) a.findViewById(R.id.et_template_Title)).setText("");   // the title is made from the text
        a.findViewById(R.id.btn_template_Save).performClick();
        assertTrue(a.isFinishing());
        // Here the saved title is "Plan the sprint", made from the text "Plan the sprint goals",
        // and the lookup must find a positive id.
        long sprint = db.findTemplateIdByTitle("Plan the sprint");
        assertTrue(sprint > 0);

        // Editing an existing template: renaming it to another template's title is refused as
        // well. A unique title saves the new content and leaves the meeting template unchanged.
        TemplateActivity edit = Robolectric.buildActivity(TemplateActivity.class,
                new Intent(app, TemplateActivity.class).putExtra("templateId", sprint)).setup().get();
        assertEquals("Plan the sprint goals", ((EditText) edit.findViewById(R.id.et_template_Content)).getText().toString());
        ((EditText) edit.findViewById(R.id.et_template_Title)).setText("Meeting");
        edit.findViewById(R.id.btn_template_Save).performClick();
        assertFalse(edit.isFinishing());
        ((EditText) edit.findViewById(R.id.et_template_Title)).setText("Sprint");
        ((EditText) edit.findViewById(R.id.et_template_Content)).setText("Goals:");
        edit.findViewById(R.id.btn_template_Save).performClick();
        assertTrue(edit.isFinishing());
        assertEquals("Goals:", db.getTemplate(sprint).getContent());
        assertEquals("Agenda", db.getTemplate(meeting).getContent());
    }

    @Test
    public void templateEditorStartedWithoutAnIdSavesANewTemplate() {
        // With no templateId extra at all, the editor still saves a new template, found afterwards
        // by its title.
        TemplateActivity a = Robolectric.buildActivity(TemplateActivity.class, new Intent(app, TemplateActivity.class)).setup().get();
        ((EditText) a.findViewById(R.id.et_template_Title)).setText("Retro");
        ((EditText) a.findViewById(R.id.et_template_Content)).setText("What went well");
        a.findViewById(R.id.btn_template_Save).performClick();
        assertTrue(a.isFinishing());
        assertEquals("What went well", db.getTemplate(db.findTemplateIdByTitle("Retro")).getContent());
    }
}
