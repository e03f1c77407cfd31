/*
 * Lists note labels and lets the user add, rename, recolor and delete them. onCreate loads the
 * labels with their counts into a list given to a LabelRowAdapter. Each row callback opens a
 * dialog whose result is written to NoteDatabase first and then applied to the list and the
 * adapter by row position. Every database change opens a NoteDatabase and closes it right after.
 */
package com.dalverex.simnote;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.simnote.adapter.LabelRowAdapter;
import com.dalverex.simnote.b.NoteDatabase;
import com.dalverex.simnote.dialogs.ColorPickerDialog;
import com.dalverex.simnote.dialogs.LabelNewDialog;
import com.dalverex.simnote.dialogs.LabelTitleDialog;
import com.dalverex.simnote.model.Schedule;

import java.util.ArrayList;

public class LabelManageActivity extends AppCompatActivity {


  /**
   * Row data that the callbacks update in place by position, together with the matching adapter
   * notification.
   */
  private ArrayList<Schedule> labels;
  private LabelRowAdapter adapter;
  /**
   * Reused for the short-lived connections opened by the rename and color callbacks.
   */
  private NoteDatabase dh;

  // <editor-fold desc="private Methods">
  private void showEditDialog(int position, long id, String title) {
    LabelTitleDialog d = new LabelTitleDialog(
        this,
        getString(R.string.action_todo_list_edit),
        title,
        newTitle -> {
          dh = new NoteDatabase(LabelManageActivity.this);
          dh.renameLabel(id, newTitle);
          dh.close();
          labels.get(position).setTitle(newTitle);
          adapter.notifyItemChanged(position);
        });
    // The up-down animation is set only when the dialog has a window with attributes.
    if (d.getWindow() != null && d.getWindow().getAttributes() != null) {
      d.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_UpDown;
    }
    d.show();
  }
  // </editor-fold>

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    MainActivity.applyLanguage(getBaseContext());
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_label_manage);
    ActionBar ab = this.getSupportActionBar();
    if (ab != null) {
      ab.hide();
    }

    // A new label's position and count come from the database, so the whole row set is reloaded
    // with getLabelsWithCounts and the adapter is fully refreshed, instead of inserting one row.
    findViewById(R.id.ib_lm_Add).setOnClickListener(v -> {
      LabelNewDialog d = new LabelNewDialog(
          LabelManageActivity.this,
          (labelTitle, colorId) -> {
            NoteDatabase db = new NoteDatabase(LabelManageActivity.this);
            db.addLabel(labelTitle, colorId);
            adapter.replaceRows(db.getLabelsWithCounts());
            db.close();
            adapter.notifyDataSetChanged();
          });
      d.show();
    });

    dh = new NoteDatabase(this);
    labels = dh.getLabelsWithCounts();
    dh.close();

    RecyclerView rv = findViewById(R.id.rv_lm_Labels);
    rv.setLayoutManager(new LinearLayoutManager(this));
    adapter = new LabelRowAdapter(
        this,
        labels,
        (position, id, view) -> showEditDialog(position, id, labels.get(position).getTitle()),
        (position, id, title, view) -> showEditDialog(position, id, title),
        (position, id, color, view) -> {
          // The picker starts from the label's current color; the choice is saved by id and
          // mirrored into the row.
          ColorPickerDialog d = new ColorPickerDialog(
              LabelManageActivity.this,
              color,
              newColor -> {
                dh = new NoteDatabase(LabelManageActivity.this);
                dh.updateLabelColor(id, newColor);
                dh.close();
                labels.get(position).setColor(newColor);
                adapter.notifyItemChanged(position);
              });
          if (d.getWindow() != null && d.getWindow().getAttributes() != null) {
            d.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_UpDown;
          }
          d.show();
        },
        (position, id, view) -> {
          // Inflated with no parent because the view becomes the dialog's content; its checkbox
          // decides whether the label's notes are deleted too.
          View checkBoxView = LayoutInflater.from(this).inflate(R.layout.dialog_label_delete, null, false);
          CheckBox checkBox = checkBoxView.findViewById(R.id.cb_dld_Items);

          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setView(checkBoxView);
          builder.setCancelable(true);
          builder.setNegativeButton(R.string.msg_import_no, (dialog, which) -> dialog.dismiss());
          builder.setPositiveButton(R.string.msg_import_yes, (dialog, which) -> {
                NoteDatabase db = new NoteDatabase(LabelManageActivity.this);
                // The notes are looked up through the label's links, so this runs before
                // deleteLabel removes them.
                if (checkBox.isChecked()) {
                  // delete notes with current label
                  db.deleteNotesWithLabel(id, true);
                }
                db.deleteLabel(id, true);
                // The list removal and notifyItemRemoved use the same position, so the rows after
                // it stay aligned with the data.
                labels.remove(position);
                adapter.notifyItemRemoved(position);
                db.close();
                dialog.dismiss();
              }
          );
          builder.create().show();
        });
    rv.setAdapter(adapter);

  }
}
