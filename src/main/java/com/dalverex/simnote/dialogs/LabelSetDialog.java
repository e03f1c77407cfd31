/*
 * Lets the user check which labels apply to a note. The initial checks come from the passed
 * selectedIds or, when that is null, from the labels stored for noteId. loadLabels reads all
 * labels with counts and rebuilds the adapter. It runs on create and again after a label is added
 * from the empty view through LabelNewDialog. OK reports the adapter's checked ids to the
 * listener, then dismisses.
 */
package com.dalverex.simnote.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalverex.simnote.R;
import com.dalverex.simnote.adapter.LabelSelectAdapter;
import com.dalverex.simnote.b.NoteDatabase;
import com.dalverex.simnote.model.Schedule;

import java.util.ArrayList;

public class LabelSetDialog extends Dialog implements View.OnClickListener {
    private final Context context;
    private final long noteId;
    private final OnLabelsSelectedListener listener;
    private LabelSelectAdapter labelAdapter;
    private ListView labelList;
    /**
     * When null, the first loadLabels fills it from the database. Later reloads reuse this list,
     * so checks toggled in the list are not carried into the rebuilt adapter.
     */
    private ArrayList<Long> selectedIds;

    public LabelSetDialog(Context context, long noteId, ArrayList<Long> selectedIds, OnLabelsSelectedListener listener) {
        super(context);
        this.context = context;
        this.noteId = noteId;
        this.selectedIds = selectedIds;
        this.listener = listener;
    }

    private void loadLabels() {
        NoteDatabase db = new NoteDatabase(context);
        ArrayList<Schedule> labels = db.getLabelsWithCounts();
        if (selectedIds == null)
            selectedIds = db.getLabelIds(noteId);
        db.close();

        // A new adapter is built on each call, replacing the old one and its checked state.
        labelAdapter = new LabelSelectAdapter(context, R.layout.dialog_label_set, labels);
        if (selectedIds != null && selectedIds.size() > 0)
            labelAdapter.setCheckedIds(selectedIds);
        labelList.setAdapter(labelAdapter);
        // Shown when the adapter is empty. It is also the tap target for creating a label.
        labelList.setEmptyView(findViewById(R.id.tv_dls_EmptyLabels));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_dls_Ok:
                if (listener != null) {
                    // Falls through to dismiss after reporting.
                    listener.onLabelsSelected(labelAdapter.getCheckedIds());
                }
            case R.id.btn_dls_Cancel:
            default:
                dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_label_set);
        if (getWindow() != null) {
            getWindow().setGravity(Gravity.CENTER);
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        setTitle(R.string.label_set);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        findViewById(R.id.tv_dls_EmptyLabels).setOnClickListener(view -> {
            // The database write happens here, after LabelNewDialog has already rejected blank and
            // duplicate titles, and loadLabels then shows the new label.
            LabelNewDialog newLabelDialog = new LabelNewDialog(context, (title, color) -> {
                NoteDatabase db = new NoteDatabase(context);
                db.addLabel(title, color);
                db.close();
                loadLabels();
            });
            newLabelDialog.show();
        });

        labelList = findViewById(R.id.lv_dls_Labels);
        loadLabels();
        // Toggles by list position. The ids reported on OK come from the adapter's checked state.
        labelList.setOnItemClickListener((p, v, pos, id) -> labelAdapter.toggleChecked(pos));

        findViewById(R.id.btn_dls_Ok).setOnClickListener(this);
        findViewById(R.id.btn_dls_Cancel).setOnClickListener(this);
    }

    public interface OnLabelsSelectedListener {
        void onLabelsSelected(ArrayList<Long> labelIds);
    }
}
