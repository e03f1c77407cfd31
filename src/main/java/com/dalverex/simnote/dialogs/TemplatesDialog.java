/*
 * Shows the stored templates in a full-window list and hands the user's action to one of three
 * listeners: add from the header button, select from a tap, edit from the context menu, each of
 * which then dismisses the dialog. Templates are read from NoteDatabase once in onCreate into the
 * templates list passed to the adapter. A long press opens a context menu whose item ids 1 and 2
 * are matched in onMenuItemSelected; delete asks for confirmation, then removes the template from
 * the database and the list, and optionally its notes.
 */
package com.dalverex.simnote.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.dalverex.simnote.R;
import com.dalverex.simnote.adapter.TemplateListAdapter;
import com.dalverex.simnote.b.NoteDatabase;
import com.dalverex.simnote.model.Contact;

import java.util.ArrayList;

public class TemplatesDialog extends Dialog {

    /** Interface */
    public interface AddListener {
        /** Will call for adding a new template */
        void onAdd();
    }

    public interface EditListener {
        /** Will call for editing active template
         * @param templateId selected template id */
        void onEdit(long templateId);
    }

    public interface SelectListener {
        /** Will call for selecting a template as active template.
         * @param templateId selected template id */
        void onSelect(long templateId);
    }

    /** template list */
    private ArrayList<Contact> templates;
    /** record adapter */
    private TemplateListAdapter adapter;
    /** listeners */
    private final AddListener addListener;
    private final SelectListener selectListener;
    private final EditListener editListener;
    /** parent activity */
    private final Context context;

    /**
     * Constructor.
     *
     * @param context        The parent activity.
     * @param addListener    Listens to add item button.
     * @param selectListener Listens to item selection.
     */
    public TemplatesDialog(Context context, AddListener addListener, EditListener editListener, SelectListener selectListener) {
        super(context);

        this.context = context;
        this.addListener = addListener;
        this.editListener = editListener;
        this.selectListener = selectListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set "user interface elements" value.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_templates);
        if (getWindow() != null) {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
        setTitle("");
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // Create a template
        ImageButton addButton = findViewById(R.id.ib_dialog_templates_Add);
        // The add listener may be null; the dialog is dismissed either way.
        addButton.setOnClickListener(view -> {

            if (addListener != null)
                addListener.onAdd();
            dismiss();
        });

        // Loads all of the already available templates.
        NoteDatabase database = new NoteDatabase(context);
        // The list is loaded once per onCreate and the database is closed right after this read;
        // the delete handler opens its own instance.
        templates = database.getAllTemplates();
        database.close();

        // For messaging there is No Templates.
        ListView templatesView = findViewById(R.id.lv_dialog_templates_Templates);
        templatesView.setEmptyView(findViewById(R.id.tv_dialog_templates_Empty));
        // Without this registration a long press on the list would not reach onCreateContextMenu.
        registerForContextMenu(templatesView);

        // Lists the templates.
        adapter = new TemplateListAdapter(context, R.layout.rec_template_row, templates);
        templatesView.setAdapter(adapter);
        // Passes the adapter's item id for the tapped row rather than its position, and dismisses
        // even when no select listener is set.
        templatesView.setOnItemClickListener((parent, view, position, id) -> {

            // Sending the selectedId to call-back.
            if (selectListener != null)
                selectListener.onSelect(adapter.getItemId(position));
            dismiss();
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        if (v.getId() == R.id.lv_dialog_templates_Templates) {
            // Item ids 1 (delete) and 2 (edit) are the ids switched on in onMenuItemSelected, so
            // changing one here means changing it there.
            menu.add(0, 1, 0, R.string.action_todo_list_delete);
            menu.add(0, 2, 0, R.string.action_todo_list_edit);
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        switch (item.getItemId()) {

            case 1:

            // The position and template id are captured now because the Yes handler runs later,
            // after this menu has closed.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            long templateId = adapter.getItemId(info.position);
            int position = info.position;

            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.dialog_template_delete, null, false);

            // The checkbox is read only when Yes is pressed, so the user can toggle it while the
            // confirmation is open.
            CheckBox purgeTrash = view.findViewById(R.id.cb_dtd_Items);

            // Displays the confirmation dialog.
            AlertDialog.Builder builderDel = new AlertDialog.Builder(context);
            builderDel.setView(view);
            builderDel.setCancelable(true);
            builderDel.setNegativeButton(R.string.msg_import_no, (dialog, id) -> dialog.dismiss());
            builderDel.setPositiveButton(R.string.msg_import_yes, (dialog, id) -> {

                NoteDatabase database = new NoteDatabase(context);
                database.deleteTemplate(templateId, true);
                // The database row goes first, then the list entry at the captured position is
                // removed and the adapter refreshed so the row disappears at once.
                templates.remove(position);
                adapter.notifyDataSetChanged();

                // Also handles the template's notes if "purgeTrash" is checked.
                if (purgeTrash.isChecked())
                    database.deleteNotesWithTemplate(templateId, true);
                // Closed only after the optional note deletion, which uses the same database
                // instance.
                database.close();
                dialog.dismiss();
            });
            builderDel.create().show();
            break;

            case 2:
                AdapterView.AdapterContextMenuInfo info2 = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                Contact contact = adapter.getItem(info2.position);
                // Edit needs both a row item and an edit listener; otherwise nothing happens and
                // the dialog stays open.
                if (contact != null && editListener != null) {
                    editListener.onEdit(contact.getId());
                    dismiss();
                }
                break;

            default:
                return super.onContextItemSelected(item);

        }
        // Both handled ids report the item as consumed.
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Fills window and sets a white background.
        if (getWindow() != null) {
            // The layout is set here as well as in onCreate, and the white background is applied
            // on every start.
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
    }
}
