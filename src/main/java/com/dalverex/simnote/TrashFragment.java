/*
 * Shows the trashed notes in a list and lets the user restore, permanently delete or open them.
 * Loading runs in LoadNotesTask, which loadNotes starts on every onResume and after each change.
 * The task queries the database off the UI thread, then hands the notes to the adapter and sets
 * dataReady, which gates opening rows until the list matches the database. A long press enters a
 * selection mode whose header buttons act on the adapter's checked ids, and updateSelectionUi
 * keeps their enabled state in step with the count. Any running load is cancelled on pause, on
 * destroy and before a new load starts.
 */
package com.dalverex.simnote;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.simnote.adapter.NoteCardAdapter;
import com.dalverex.simnote.b.NoteDatabase;
import com.dalverex.simnote.model.Note;
import com.dalverex.simnote.model.NotePage;
import com.dalverex.simnote.utils.FormatUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TrashFragment extends Fragment {
    private NoteDatabase database;
    private TextView emptyView;
    private LoadNotesTask loadTask;
    private RelativeLayout longClickHeader;
    private Button emptyButton;
    private TextView selCountText;
    NoteCardAdapter adapter;
    /**
     * Static list handed to the adapter when the view is created; the click handlers read rows
     * from it by position.
     */
    private static List<Note> notes;
    /**
     * Ids of the last query's page, written by doInBackground on the worker thread and passed to
     * NoteViewActivity with the opened note.
     */
    private static long[] catRecIds;
    private ImageButton archiveButton;
    private ImageButton deleteButton;
    private ImageButton editButton;
    /**
     * False while a load or a change is pending; item taps and double taps are ignored until the
     * next load's posted block sets it true.
     */
    private boolean dataReady = false;
    /**
     * Read in onStart from the preference doubleTapEdit, default false; enables opening the editor
     * on double tap.
     */
    private boolean doubleTapEdit;

    /**
     * Leaves selection mode first so the header and the checks are cleared, and cancels the
     * previous task so an older, slower query cannot overwrite the newer result.
     */
    void loadNotes(){
        exitSelectionMode();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        // Only the first argument is read by doInBackground; the search text, starred flag and
        // label filter are copied from MainActivity in onPreExecute, which runs on the UI thread
        // during execute.
        loadTask = new LoadNotesTask((MainActivity)getActivity(), this);
        // 4 selects the trashed notes
        loadTask.execute(4, MainActivity.searchQuery, MainActivity.starred);
    }

    /**
     * Static, holding only weak references, so a running query does not keep the activity or
     * fragment alive; each callback re-checks them before touching the UI.
     */
    private static class LoadNotesTask extends AsyncTask<Object, Void, ArrayList<Note>> {

        private final WeakReference<MainActivity> activityRef;
        private final WeakReference<TrashFragment> fragmentRef;
        private Exception error = null;
        private String searchText = "";
        private boolean starred = false;
        private long labelId;
        /**
         * Total reported by the page; it drives the empty view, the empty-trash button and the
         * search message.
         */
        private int resultCount = 0;

        LoadNotesTask(MainActivity activity, TrashFragment fragment) {
            activityRef = new WeakReference<>(activity);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MainActivity activity = activityRef.get();
            if(activity != null){
                MainActivity.showLoading(activity, true, "");
                // The filters are copied before the background work starts, so the query and the
                // result message use the same values.
                searchText = MainActivity.searchQuery;
                starred = MainActivity.starred;
                labelId = MainActivity.labelFilterId;
            }
        }

        @Override
        protected ArrayList<Note> doInBackground(Object... values) {
            try {
                MainActivity activity = activityRef.get();
                // A new NoteDatabase is built from the application context; any exception here,
                // including a dereference of a collected activity, ends in the catch.
                NoteDatabase database = new NoteDatabase(activity.getApplicationContext());
                NotePage page = database.queryNotes((Integer) values[0], searchText, starred, labelId);
                ArrayList<Note> notes = page.getNotes();
                resultCount = page.getTotal();
                // Writes the shared static id array from the worker thread.
                catRecIds = page.getIds();
                return notes;
            } catch (Exception e) {
                error = e;
                // Cancelling routes completion to onCancelled instead of onPostExecute, which
                // clears the loading indicator and reports the failure.
                cancel(true);
                return null;
            }
        }

        /**
         * Runs after a failure and also when loadNotes, onPause or onDestroy cancel the task;
         * error is set only on failure, so a deliberate cancel just hides the loading indicator.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            MainActivity activity = activityRef.get();
            if(activity != null) {
                MainActivity.showLoading(activity, false, "");
                if (error != null) MainActivity.showMessage(activity, R.string.msg_datafetch_error);
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Note> notes) {
            MainActivity activity = activityRef.get();
            if (error == null) {
                TrashFragment fragment = fragmentRef.get();
                if(fragment!= null) {
                    // The posted block runs after onPostExecute returns, so updateTabBadges below is
                    // called before the adapter holds the new notes.
                    new Handler().post(() -> {
                        // With 0 results the empty-trash button is hidden and the empty view
                        // shown; with 1 or more it is the reverse.
                        fragment.emptyButton.setVisibility(resultCount>0? View.VISIBLE:View.GONE);
                        fragment.emptyView.setVisibility(resultCount>0? View.GONE:View.VISIBLE);
                        fragment.adapter.updateNotes(notes);
                        fragment.dataReady = true;
                    });
                }
                String resultCountStr = "";
                // A result message is built only when a search text, the starred flag or a label
                // filter is set; for 3 results it is msg_search_res_found filled with "3" in
                // MainActivity.digitType digits.
                if(!searchText.isEmpty() || starred || labelId>0) {
                    resultCountStr = resultCount > 0 ?
                            String.format(activity.getString(R.string.msg_search_res_found),
                                    FormatUtils.localizeDigits(String.valueOf(resultCount), MainActivity.digitType)) :
                            activity.getString(R.string.msg_search_res_notfound);
                }
                if(activity != null) {
                    MainActivity.showLoading(activity, false, resultCountStr);
                    activity.updateTabBadges();
                }
            } else {
                if(activity != null) {
                    MainActivity.showLoading(activity, false, "");
                    MainActivity.showMessage(activity, R.string.msg_datafetch_error);
                }
            }
        }
    }

    /* ---------- selection UI ---------- */

    private void updateSelectionUi() {
        // Restore and delete need at least one checked note and edit exactly one; each tint is
        // read back from the enabled state. With 2 checked, restore and delete are black, edit is
        // gray, and the count reads "(2)" in MainActivity.digitType digits.
        int selCount = adapter.getCheckedIds().size();
        archiveButton.setEnabled(selCount > 0);
        archiveButton.setColorFilter(archiveButton.isEnabled()? Color.BLACK:Color.GRAY);
        deleteButton.setEnabled(selCount > 0);
        deleteButton.setColorFilter(deleteButton.isEnabled()? Color.BLACK:Color.GRAY);
        editButton.setEnabled(selCount == 1);
        editButton.setColorFilter(editButton.isEnabled()? Color.BLACK:Color.GRAY);
        selCountText.setText("(" + FormatUtils.localizeDigits(String.valueOf(selCount), MainActivity.digitType) + ")");
    }

    /**
     * Returns false when it had to leave selection mode and true when selection mode was already
     * off, so a caller can tell whether there was anything to undo.
     */
    boolean exitSelectionMode(){
        if(adapter.isSelectionMode()) {
            //now cancel long click
            MainActivity.animateSlideY(longClickHeader, false, 1);
            adapter.setSelectionMode(false);
            adapter.setAllChecked(false);
            adapter.notifyDataSetChanged();
            return false;
        }
        return true;
    }

    /* ---------- fragment life cycle ---------- */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trash, container, false);
        longClickHeader = view.findViewById(R.id.rl_notes_LongClickHeader);
        // Hidden until a long press slides it in.
        longClickHeader.setVisibility(View.GONE);

        database = new NoteDatabase(getContext());

        emptyView = view.findViewById(R.id.tv_Notes_Trash_Empty);
        emptyButton = view.findViewById(R.id.btn_Trash_Empty);
        // Deletes every note currently loaded in the adapter, after a confirmation that back or an
        // outside tap cannot dismiss.
        emptyButton.setOnClickListener(v -> {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireActivity());
            alertDialogBuilder.setTitle(R.string.msg_warning);
            alertDialogBuilder.setMessage(R.string.msg_trash_delete_confirm);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setNegativeButton(R.string.msg_import_no, (dialog, id) -> dialog.dismiss());
            alertDialogBuilder.setPositiveButton(R.string.msg_import_yes, (dialog, id) -> {
                // Cleared before the delete so rows of the old list cannot be opened until
                // loadNotes finishes.
                dataReady = false;
                ArrayList<Long> delNotes = adapter.getAllIds();
                database.deleteNotes(delNotes,true);
                loadNotes();
                dialog.dismiss();
            });
            AlertDialog alert = alertDialogBuilder.create();
            alert.show();
        });

        //region long click header
        view.findViewById(R.id.ib_notes_Cancel).setOnClickListener(v -> exitSelectionMode());
        view.findViewById(R.id.ib_notes_SelNone).setOnClickListener(v -> {
            if(adapter.isSelectionMode()) {
                adapter.setAllChecked(false);
                adapter.notifyDataSetChanged();
                updateSelectionUi();
            }
        });
        view.findViewById(R.id.ib_notes_SelAll).setOnClickListener(v -> {
            if(adapter.isSelectionMode()) {
                adapter.setAllChecked(true);
                adapter.notifyDataSetChanged();
                updateSelectionUi();
            }
        });
        // Export and label actions are not offered for trashed notes; the archive button is reused
        // with an unarchive icon and restores the checked notes.
        view.findViewById(R.id.ib_notes_Export).setVisibility(View.GONE);
        view.findViewById(R.id.ib_notes_Label).setVisibility(View.GONE);
        selCountText = view.findViewById(R.id.tv_notes_SelCount);
        archiveButton = view.findViewById(R.id.ib_notes_Archive);
        archiveButton.setImageResource(R.drawable.ic_sec_unarchive);
        archiveButton.setOnClickListener(v -> {
            if(adapter.isSelectionMode()) {
                ArrayList<Long> selected = adapter.getCheckedIds();
                if(selected.size() > 0) {
                    dataReady = false;
                    database.restoreNotes(selected);
                    // Selection mode is turned off here, so the exitSelectionMode call inside
                    // loadNotes finds nothing to do and does not animate the header a second time.
                    adapter.setSelectionMode(false);
                    MainActivity.animateSlideY(longClickHeader, false, 1);
                    loadNotes();
                }
            }
        });
        deleteButton = view.findViewById(R.id.ib_notes_Delete);
        deleteButton.setOnClickListener(v -> {
            if(adapter.isSelectionMode()) {
                // The checked ids are captured when the button is pressed and deleted later by the
                // dialog's positive button.
                ArrayList<Long> selected = adapter.getCheckedIds();
                if(selected.size() > 0) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireActivity());
                    alertDialogBuilder.setTitle(R.string.msg_warning);
                    alertDialogBuilder.setMessage(R.string.msg_trash_delete_confirm);
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setNegativeButton(R.string.msg_import_no, (dialog, id) -> dialog.dismiss());
                    alertDialogBuilder.setPositiveButton(R.string.msg_import_yes, (dialog, id) -> {
                        dataReady = false;
                        database.deleteNotes(selected, true);
                        adapter.setSelectionMode(false);
                        MainActivity.animateSlideY(longClickHeader, false, 1);
                        loadNotes();
                        dialog.dismiss();
                    });
                    AlertDialog alert = alertDialogBuilder.create();
                    alert.show();
                }
            }
        });
        editButton = view.findViewById(R.id.ib_notes_Edit);
        editButton.setOnClickListener(v -> {
            if(adapter.isSelectionMode()) {
                ArrayList<Long> selected = adapter.getCheckedIds();
                if(selected.size() == 1) {
                    // Opening another activity pauses this fragment; onResume then reloads the
                    // list and sets dataReady again.
                    dataReady = false;
                    long id = selected.get(0);
                    int type = database.getNoteType(id);
                    if (type == 2) {
                        Intent intent = new Intent(requireActivity().getApplicationContext(), TodoListActivity.class);
                        intent.putExtra("noteId", id);
                        intent.putExtra("from", "TrashFragment");
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(requireActivity().getApplicationContext(), NoteEditActivity.class);
                        intent.putExtra("noteId", id);
                        intent.putExtra("readOnly", false);
                        startActivity(intent);
                    }
                }
            }
        });
        //endregion
        /* ---------- recycler view ---------- */
        RecyclerView recyclerView = view.findViewById(R.id.rv_Notes_Trash);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // A fresh list is made on each view creation, and the new adapter is built around it.
        notes = new ArrayList<>();
        adapter = new NoteCardAdapter(requireActivity().getApplicationContext(), notes,
                (viewType, id, v) -> {
                    //item click
                    if(adapter.isSelectionMode()) {
                        // In selection mode a tap toggles the row's check; the first argument is
                        // used as the row index.
                        adapter.toggleChecked(viewType);
                        adapter.notifyItemChanged(viewType);
                        updateSelectionUi();
                    } else {
                        // Outside selection mode a tap does nothing until a load has finished, and
                        // only notes with status 1 are opened.
                        if(!dataReady) return;
                        if(notes.get(viewType).getStatus() != 1) return;
                        Intent intent;
                        if(notes.get(viewType).getType() == 2) {
                            intent = new Intent(requireActivity().getApplicationContext(), TodoListActivity.class);
                            intent.putExtra("noteId", id);
                            intent.putExtra("from", "TrashFragment");
                        } else {
                            // Other notes open in NoteViewActivity, which also receives catRecIds
                            // from the last query.
                            intent = new Intent(requireActivity().getApplicationContext(), NoteViewActivity.class);
                            intent.putExtra("noteId", id);
                            intent.putExtra("catRecIds", catRecIds);
                        }
                        startActivity(intent);
                    }
                },
                (viewType, id, v) -> {
                    //item long click
                    if(!adapter.isSelectionMode()) {
                        // A long press outside selection mode slides the header in and starts
                        // selection with the pressed row checked; the handler returns true in both
                        // cases.
                        MainActivity.animateSlideY(longClickHeader, true, 1);
                        adapter.setSelectionMode(true);
                        adapter.toggleChecked(viewType);
                        adapter.notifyDataSetChanged();
                        updateSelectionUi();
                    }
                    return true;
                },
                (position, id, touchedBtn) -> {
                    // A double tap opens the editor only after a load has finished, outside
                    // selection mode, and when the doubleTapEdit preference is on.
                    if(!dataReady) return;
                    //item double tap
                    if(!adapter.isSelectionMode() && doubleTapEdit) {
                        Intent intent;
                        if(notes.get(position).getType() == 2) {
                            intent = new Intent(requireActivity().getApplicationContext(), TodoListActivity.class);
                            intent.putExtra("noteId", id);
                            intent.putExtra("from", "TrashFragment");
                        } else {
                            intent = new Intent(requireActivity().getApplicationContext(), NoteEditActivity.class);
                            intent.putExtra("noteId", id);
                            intent.putExtra("readOnly", false);
                        }
                        startActivity(intent);
                    }
                },
                (viewType, id, value) -> {
                    // no action needed in the trash
                });
        // The adapter starts outside selection mode, matching the hidden header.
        adapter.setSelectionMode(false);
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The task is cancelled whenever the fragment leaves the foreground; onResume starts a new
        // load, so the list is refreshed on every return, for example after the editor closes.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        loadNotes();
    }

    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // onStart runs before onResume, so a setting changed elsewhere takes effect before the
        // list reloads.
        doubleTapEdit = pref.getBoolean("doubleTapEdit", false);
    }
}
