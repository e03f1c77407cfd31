/*
 * Shows the notes stored with status 1 as a list of cards, filtered by the search query, starred
 * flag and label filter held in MainActivity's static fields. Loading runs in LoadNotesTask:
 * onPreExecute takes a copy of the filters, doInBackground queries NoteDatabase, and onPostExecute
 * fills the adapter and sets the loaded flag. A long press turns on selection mode with a header
 * of bulk actions. Each action writes through the repository, leaves selection mode and calls
 * reloadNotes. onResume starts a reload each time, and onPause and onDestroy cancel the running
 * task.
 */
package com.dalverex.simnote;

import android.app.Activity;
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
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.simnote.adapter.NoteCardAdapter;
import com.dalverex.simnote.dialogs.LabelSetDialog;
import com.dalverex.simnote.model.Note;
import com.dalverex.simnote.model.NotePage;
import com.dalverex.simnote.b.NoteDatabase;
import com.dalverex.simnote.utils.FormatUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DoneFragment extends Fragment {
    /**
     * Set to true only inside the runnable that onPostExecute posts, and reset to false before
     * each bulk action or edit launch. The tap, double-tap and done-toggle handlers act only while
     * it is true, so taps between a write and the end of the next load are ignored.
     */
    private boolean loaded = false;
    /**
     * A static nested class that holds the activity and fragment only through weak references, so
     * a running query does not keep either of them alive. Each callback checks the references and
     * skips UI work when they have been cleared.
     */
    private static class LoadNotesTask extends AsyncTask<Object, Void, ArrayList<Note>> {
        private final WeakReference<MainActivity> activityRef;
        private final WeakReference<DoneFragment> fragmentRef;

        /**
         * Set only by doInBackground. onPostExecute and onCancelled check it to decide between
         * updating the list and showing the data-fetch error.
         */
        private Exception error = null;
        /**
         * These filter fields are copied in onPreExecute. If the activity is already gone at that
         * point, they keep these defaults, so the query runs with no text, no starred filter and
         * label 0.
         */
        private String query = "";
        private boolean starred = false;
        private long labelId;
        /**
         * The total from the NotePage. It decides whether the empty view shows and which search
         * message appears.
         */
        private int resultCount = 0;

        LoadNotesTask(MainActivity activity, DoneFragment fragment){
            activityRef = new WeakReference<>(activity);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPostExecute(ArrayList<Note> result) {
            MainActivity activity = activityRef.get();
            if(error == null) {
                DoneFragment fragment = fragmentRef.get();
                if(fragment != null) {
                    // onPostExecute already runs on the UI thread. Posting to a new Handler delays
                    // the adapter update and the loaded flag until the next turn of the main loop.
                    new Handler().post(() -> {
                        fragment.emptyView.setVisibility(resultCount > 0 ? View.GONE : View.VISIBLE);
                        fragment.adapter.updateNotes(result);
                        fragment.loaded = true;
                    });
                }
                String searchInfo = "";
                // The result message is shown only when a query, starred search or filter is
                // active. For example, 5 matches gives the "found" text with 5 formatted per
                // digitType. Zero matches gives the "not found" text.
                if (!query.isEmpty() || starred || labelId > 0) {
                    searchInfo = (resultCount > 0) ? String.format(activity.getString(R.string.msg_search_res_found), FormatUtils.localizeDigits(String.valueOf(resultCount), MainActivity.digitType)) : activity.getString(R.string.msg_search_res_notfound);
                }
                // The loading indicator is hidden with the search message, and the tab badges are
                // refreshed after every successful load.
                if (activity != null) {
                    MainActivity.showLoading(activity, false, searchInfo);
                    activity.updateTabBadges();
                }
            } else if(activity != null){
                MainActivity.showLoading(activity, false, "");
                MainActivity.showMessage(activity, R.string.msg_datafetch_error);
            }
        }

        @Override
        protected ArrayList<Note> doInBackground(Object... params) {
            // On an exception the error is kept and the task is cancelled. The result stays null,
            // and onCancelled hides the progress indicator and reports the failure.
            ArrayList<Note> result = null;
            try {
                // If the activity has been collected, get() returns null and the next line throws.
                // The catch block then records the error like any other query failure.
                Activity activity = activityRef.get();
                NoteDatabase repository = new NoteDatabase(activity.getApplicationContext());
                // params[0] is the note status, and reloadNotes always passes 1. The filter values
                // come from the fields captured in onPreExecute, not from params.
                NotePage notePage = repository.queryNotes((int) params[0], query, starred, labelId);
                result = notePage.getNotes();
                resultCount = notePage.getTotal();
                // This writes the fragment's static catRecIds from the background thread. The
                // item click passes that array to NoteViewActivity.
                catRecIds = notePage.getIds();
            }catch(Exception e){
                error = e;
                // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so a
                // failed query never reaches the adapter.
                cancel(true);
            }
            return result;
        }

        /**
         * This runs both for an outside cancel (reloadNotes, onPause, onDestroy), where error is
         * null and only the indicator is hidden, and for a failed query, where the fetch-error
         * message is also shown.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            MainActivity activity = activityRef.get();
            if(activity != null)
                MainActivity.showLoading(activity, false, "");
            if(activity != null && error != null)
                MainActivity.showMessage(activity, R.string.msg_datafetch_error);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground. The filters are read here, so a search
            // change made during the query does not affect this run.
            MainActivity activity = activityRef.get();
            if(activity != null) {
                MainActivity.showLoading(activity, true, "");
                query = MainActivity.searchQuery;
                starred = MainActivity.starred;
                labelId = MainActivity.labelFilterId;
            }
        }
    }

    /**
     * Package-private so that LoadNotesTask can call updateNotes on it directly.
     */
    NoteCardAdapter adapter;
    private ImageButton archiveButton;
    private ImageButton deleteButton;
    private ImageButton editButton;
    private ImageButton exportButton;
    private ImageButton labelButton;

    private TextView selectedCountText;
    private NoteDatabase repository;
    /**
     * This static list is handed to the adapter. The tap and double-tap handlers look up a note's
     * status and type in it by adapter position.
     */
    private static List<Note> notes;
    private static long[] catRecIds;
    private TextView emptyView;
    private RelativeLayout longClickHeader;
    /**
     * Only the latest task is kept. reloadNotes cancels the previous one before starting a new
     * one, so an older result cannot overwrite a newer one.
     */
    private DoneFragment.LoadNotesTask loadTask;
    /**
     * Read again in onStart each time the fragment becomes visible. It is false when the
     * preference is absent.
     */
    private boolean doubleTapEdit;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_done, container, false);
        longClickHeader = view.findViewById(R.id.rl_notes_LongClickHeader);
        // The selection header starts hidden. animateSlideY shows it on a long press and hides it
        // when selection mode ends.
        longClickHeader.setVisibility(View.GONE);
        repository = new NoteDatabase(getContext());

        emptyView = view.findViewById(R.id.tv_Notes_Done_Empty);


        // The header's cancel button leaves selection mode in the same way a back press does.
        view.findViewById(R.id.ib_notes_Cancel).setOnClickListener(v -> handleBack());

        // Select none and select all only change checks while in selection mode. updateButtons
        // then enables or disables the action buttons for the new count.
        view.findViewById(R.id.ib_notes_SelNone).setOnClickListener(v -> {
            if(adapter.isSelectionMode()) {
                adapter.setAllChecked(false);
                adapter.notifyDataSetChanged();
                updateButtons();
            }
        });

        view.findViewById(R.id.ib_notes_SelAll).setOnClickListener(v -> {
            if(adapter.isSelectionMode()) {
                adapter.setAllChecked(true);
                adapter.notifyDataSetChanged();
                updateButtons();
            }
        });


        archiveButton = view.findViewById(R.id.ib_notes_Archive);
        archiveButton.setImageResource(R.drawable.ic_sec_archive);
        archiveButton.setOnClickListener(v -> {
            if(adapter.isSelectionMode()){
                ArrayList<Long> checkedNotesIds = adapter.getCheckedIds();
                // An empty selection does nothing. Otherwise the notes are archived and the list
                // is reloaded without them.
                if(checkedNotesIds.size() > 0) {
                    loaded = false;
                    repository.setNotesArchived(checkedNotesIds, true);
                    adapter.setSelectionMode(false);
                    MainActivity.animateSlideY(longClickHeader, false, 1);
                    reloadNotes();
                }
            }
        });


        deleteButton = view.findViewById(R.id.ib_notes_Delete);
        deleteButton.setOnClickListener(v -> {
            if(adapter.isSelectionMode()){
                ArrayList<Long> checkedNotesIds = adapter.getCheckedIds();
                if(checkedNotesIds.size() > 0) {
                    // The confirmation cannot be closed by tapping outside it. The user has to
                    // choose yes or no.
                    AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                    builder.setTitle(R.string.msg_warning);
                    builder.setMessage(R.string.msg_delete_confirm);

                    builder.setCancelable(false);
                    builder.setNegativeButton(R.string.msg_import_no,
                            (dialog, which) -> dialog.dismiss());
                    builder.setPositiveButton(R.string.msg_import_yes, (dialog, which) -> {
                        loaded = false;
                        // With the trash setting on, the notes are moved to the trash. Otherwise
                        // deleteNotes is called with true.
                        if(MainActivity.trashEnabled){
                            repository.moveNotesToTrash(checkedNotesIds);
                        }else {
                            repository.deleteNotes(checkedNotesIds, true);
                        }
                        adapter.setSelectionMode(false);
                        MainActivity.animateSlideY(longClickHeader, false, 1);
                        reloadNotes();
                        dialog.dismiss();
                    });
                    builder.create().show();
                }
            }
        });


        editButton = view.findViewById(R.id.ib_notes_Edit);
        editButton.setOnClickListener(v -> {
            // Works only with exactly one checked note, which matches updateButtons enabling this
            // button only when the count is 1.
            if(adapter.isSelectionMode() && adapter.getCheckedIds().size() == 1){
                loaded = false;
                long id = adapter.getCheckedIds().get(0);
                if(repository.getNoteType(id) == 2){
                    Intent intent = new Intent(requireActivity().getApplicationContext(), TodoListActivity.class);
                    intent.putExtra("noteId", id);
                    intent.putExtra("from", "DoneFragment");
                    startActivity(intent);
                }else {
                    Intent intent = new Intent(requireActivity().getApplicationContext(), NoteEditActivity.class);
                    intent.putExtra("noteId", id);
                    intent.putExtra("readOnly", false);
                    startActivity(intent);
                }
            }
        });


        exportButton = view.findViewById(R.id.ib_notes_Export);
        exportButton.setOnClickListener(v -> {
            if(adapter.isSelectionMode()) {
                ArrayList<Long> checkedNotesIds = adapter.getCheckedIds();
                if (checkedNotesIds.size() > 0) {
                    ((MainActivity) requireActivity()).exportNotes(checkedNotesIds, result -> {
                        loaded = false;
                        adapter.setSelectionMode(false);
                        MainActivity.animateSlideY(longClickHeader, false, 1);
                        reloadNotes();
                    });
                }
            }
        });

        labelButton = view.findViewById(R.id.ib_notes_Label);
        labelButton.setOnClickListener(v -> {
            if(adapter.isSelectionMode()) {
                ArrayList<Long> checkedNotedIds = adapter.getCheckedIds();
                if(checkedNotedIds.size() > 0) {
                    // The labels chosen in the dialog are added to every checked note. The ID list
                    // was captured before the dialog opened.
                    new LabelSetDialog(requireActivity(), -1L , null, selection ->{
                        loaded = false;
                        repository.addLabelsToNotes(checkedNotedIds, selection);
                        adapter.setSelectionMode(false);
                        MainActivity.animateSlideY(longClickHeader, false, 1);
                        reloadNotes();
                    }).show();
                }
            }
        });


        selectedCountText = view.findViewById(R.id.tv_notes_SelCount);

        RecyclerView recyclerView = view.findViewById(R.id.rv_Notes_Done);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        // A fresh list is created on each view creation, before the adapter that receives it is
        // built.
        notes = new ArrayList<>();
        adapter = new NoteCardAdapter(requireActivity().getApplicationContext(), notes,
                (pos, id, img) -> {
                    if(adapter.isSelectionMode()){
                        adapter.toggleChecked(pos);
                        adapter.notifyItemChanged(pos);
                        updateButtons();
                    }else if(loaded && (notes.get(pos).getStatus() == 1)){
                        Intent intent;
                        if(notes.get(pos).getType() == 2) {
                            intent = new Intent(requireActivity().getApplicationContext(), TodoListActivity.class);
                            intent.putExtra("noteId", id);
                            intent.putExtra("from", "DoneFragment");
                        }else {
                            intent = new Intent(requireActivity().getApplicationContext(), NoteViewActivity.class);
                            intent.putExtra("noteId", id);
                            intent.putExtra("catRecIds", catRecIds);
                        }
                        startActivity(intent);
                    }
                },
                (pos, id, img) -> {
                    if(!adapter.isSelectionMode()) {
                        MainActivity.animateSlideY(longClickHeader, true, 1);
                        adapter.setSelectionMode(true);
                        adapter.toggleChecked(pos);
                        adapter.notifyDataSetChanged();
                        ((MainActivity) requireActivity()).setFabVisible(false);
                        updateButtons();
                    }
                    // Returning true marks the long press as consumed.
                    return true;
                },
                (pos, id, img) -> {
                    if(loaded && !adapter.isSelectionMode() && doubleTapEdit) {
                        Intent intent;
                        if(notes.get(pos).getType() == 2) {
                            intent = new Intent(requireActivity().getApplicationContext(), TodoListActivity.class);
                            intent.putExtra("noteId", id);
                            intent.putExtra("from", "DoneFragment");
                        }else {
                            intent = new Intent(requireActivity().getApplicationContext(), NoteEditActivity.class);
                            intent.putExtra("noteId", id);
                            intent.putExtra("readOnly", false);
                        }
                        startActivity(intent);
                    }
                }, (pos, id, state) -> {
                    if(loaded && !adapter.isSelectionMode()){
                        repository.setNoteDone(id, state);
                        reloadNotes();
                    }
        });
        adapter.setSelectionMode(false);
        recyclerView.setAdapter(adapter);
        // The scroll listener gets this fragment. isSelecting is package-visible for callers
        // outside this class.
        recyclerView.addOnScrollListener(new CurrentScrollListener(this));

        return view;
    }

    final boolean isSelecting() {
        // Null-safe, so the check can run before onCreateView has created the adapter.
        return adapter != null && adapter.isSelectionMode();
    }

    /**
     * For example, with 2 notes checked: archive, delete, export and label are enabled and tinted
     * black, edit is disabled and grey, and the counter shows "(2)" with digits localized by
     * MainActivity.digitType.
     */
    private void updateButtons() {
        int selectedCount = adapter.getCheckedIds().size();

        archiveButton.setEnabled(selectedCount > 0);
        archiveButton.setColorFilter(archiveButton.isEnabled() ? Color.BLACK : Color.GRAY);

        deleteButton.setEnabled(selectedCount > 0);
        deleteButton.setColorFilter(deleteButton.isEnabled() ? Color.BLACK : Color.GRAY);

        editButton.setEnabled(selectedCount == 1);
        editButton.setColorFilter(editButton.isEnabled() ? Color.BLACK : Color.GRAY);

        exportButton.setEnabled(selectedCount > 0);
        exportButton.setColorFilter(exportButton.isEnabled() ? Color.BLACK : Color.GRAY);

        labelButton.setEnabled(selectedCount > 0);
        labelButton.setColorFilter(labelButton.isEnabled() ? Color.BLACK : Color.GRAY);

        String selectedCountString = FormatUtils.localizeDigits(String.valueOf(selectedCount), MainActivity.digitType);

        selectedCountText.setText("(".concat(selectedCountString).concat(")"));
    }

    /**
     * Returns false when it closed selection mode, clearing every check and hiding the header.
     * Returns true when there was no selection to close.
     */
    boolean handleBack(){
        if(adapter.isSelectionMode()){
            MainActivity.animateSlideY(longClickHeader, false, 1);
            adapter.setSelectionMode(false);
            adapter.setAllChecked(false);
            adapter.notifyDataSetChanged();
            return false;
        }
        return true;
    }

    void reloadNotes(){
        // Any selection is dropped first, because the reload replaces the cards the checks belong
        // to.
        handleBack();
        if(loadTask != null)
            loadTask.cancel(true);

        loadTask = new DoneFragment.LoadNotesTask((MainActivity)requireActivity(), this);
        // Only the first argument, status 1, is read by doInBackground. The query and starred
        // values come from onPreExecute.
        loadTask.execute(1, MainActivity.searchQuery, MainActivity.starred);
    }

    @Override
    public void onDestroy() {
        // Cancelling here keeps the task from touching the fragment's views after the fragment is
        // destroyed.
        if(loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Because this task is cancelled on pause, onResume must start a new load every time.
        if(loadTask != null){
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void onResume() {
        // Reloading on each resume picks up changes made in the activities opened from this list.
        super.onResume();
        reloadNotes();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs before onResume, so the double-tap preference is up to date before the
        // first reload.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        doubleTapEdit = settings.getBoolean("doubleTapEdit", false);
    }
}
