/*
 * Shows the note list in a RecyclerView and runs selection-mode actions on it. Each load cancels
 * any running NoteLoadTask and starts a new one, which queries a page of notes off the main thread
 * with the filters captured from MainActivity, hands the result to the adapter and updates the
 * activity's loading state, result message and tab badges. listReady drops when an action starts
 * and is set again only after a load delivers, and it gates opening, double-tap editing and
 * done-toggling. A long press enters selection mode; the header buttons then archive, delete,
 * edit, export or label the checked ids, and most of them end by leaving selection mode and
 * reloading.
 */
package com.dalverex.simnote;

import android.content.DialogInterface;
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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.simnote.adapter.NoteCardAdapter;
import com.dalverex.simnote.b.NoteDatabase;
import com.dalverex.simnote.model.Note;
import com.dalverex.simnote.model.NotePage;
import com.dalverex.simnote.dialogs.LabelSetDialog;
import com.dalverex.simnote.utils.FormatUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class NoteListFragment extends Fragment {
    /**
     * Null until onCreateView builds it, which is why isSelecting checks it.
     */
    NoteCardAdapter adapter;
    private NoteDatabase noteStore;
    private TextView emptyView;
    /**
     * Only the latest task is tracked; a new load, onPause and onDestroy cancel it.
     */
    private NoteLoadTask loadTask;
    /**
     * Static; passed to the adapter at creation, and the tap handlers read a note's status and
     * type from it by position.
     */
    private static List<Note> notes;
    /**
     * Ids of the loaded page, written from the background thread in doInBackground and sent to
     * NoteViewActivity when a note is opened.
     */
    private static long[] catRecIds;
    /**
     * Re-read from preferences in each onStart, default false.
     */
    private boolean doubleTapEdit;

    private RelativeLayout longClickHeader;
    private ImageButton archiveButton;
    private ImageButton deleteButton;
    private ImageButton editButton;
    private ImageButton exportButton;
    private ImageButton labelButton;
    private TextView selCountView;

    /**
     * False while a change or load is pending; set true on the main thread only after the adapter
     * has the new notes. Taps that open, edit or mark done are ignored while it is false, though
     * selection toggling is not.
     */
    private boolean listReady = false;

    /**
     * Null-safe, so it can be called before onCreateView creates the adapter.
     */
    final boolean isSelecting() {
        return (adapter != null && adapter.isSelectionMode());
    }

    /**
     * Enables archive, delete, export and label for one or more checked notes and edit for exactly
     * one, greys each disabled button, and shows the count as, for example, "(3)" in the app's
     * digit style. It has to run after every change to the checked set.
     */
    private void updateActionButtons() {
        final int n = adapter.getCheckedIds().size();

        archiveButton.setEnabled(n > 0);
        archiveButton.setColorFilter((archiveButton.isEnabled()) ? Color.BLACK : Color.GRAY);

        deleteButton.setEnabled(n > 0);
        deleteButton.setColorFilter((deleteButton.isEnabled()) ? Color.BLACK : Color.GRAY);

        editButton.setEnabled(n == 1);
        editButton.setColorFilter((editButton.isEnabled()) ? Color.BLACK : Color.GRAY);

        exportButton.setEnabled(n > 0);
        exportButton.setColorFilter((exportButton.isEnabled()) ? Color.BLACK : Color.GRAY);

        labelButton.setEnabled(n > 0);
        labelButton.setColorFilter((labelButton.isEnabled()) ? Color.BLACK : Color.GRAY);

        selCountView.setText("(".concat(FormatUtils.localizeDigits(String.valueOf(n),
                MainActivity.digitType)).concat(")"));
    }

    /**
     * Returns false when it closed selection mode and true when none was open, so the result tells
     * whether anything was closed. Checks are cleared before the full redraw.
     */
    boolean cancelSelection() {
        if (adapter.isSelectionMode()) {
            MainActivity.animateSlideY(longClickHeader, false, 1);
            adapter.setSelectionMode(false);
            adapter.setAllChecked(false);
            adapter.notifyDataSetChanged();
            return false;
        }
        return true;
    }

    /**
     * Leaves selection mode first, then cancels the running task so only the newest result reaches
     * the list. Needs the fragment to be attached to a MainActivity.
     */
    void loadNotes() {
        cancelSelection();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new NoteLoadTask((MainActivity) requireActivity(), this);
        // The task reads only params[0], which it passes to queryNotes as given. Query, starred
        // flag and label are re-read from MainActivity in onPreExecute.
        loadTask.execute(2, MainActivity.searchQuery, MainActivity.starred);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_note, container, false);

        longClickHeader = view.findViewById(R.id.rl_notes_LongClickHeader);
        // The selection header starts hidden and is slid in by a long press.
        longClickHeader.setVisibility(View.GONE);

        //querying part
        noteStore = new NoteDatabase(getContext());
        emptyView = view.findViewById(R.id.tv_Notes_Note_Empty);

        ImageButton ib;
        ib = view.findViewById(R.id.ib_notes_Cancel);
        ib.setOnClickListener(v -> cancelSelection());
        ib = view.findViewById(R.id.ib_notes_SelNone);
        // Select-none and select-all act only in selection mode and keep it open, redrawing every
        // row and refreshing the button states.
        ib.setOnClickListener(v -> {
            if (adapter.isSelectionMode()) {
                adapter.setAllChecked(false);
                adapter.notifyDataSetChanged();
                updateActionButtons();
            }
        });
        ib = view.findViewById(R.id.ib_notes_SelAll);
        ib.setOnClickListener(v -> {
            if (adapter.isSelectionMode()) {
                adapter.setAllChecked(true);
                adapter.notifyDataSetChanged();
                updateActionButtons();
            }
        });
        archiveButton = view.findViewById(R.id.ib_notes_Archive);
        archiveButton.setImageResource(R.drawable.ic_sec_archive);
        // listReady drops before the write so taps on stale rows are ignored until the reload
        // finishes. Selection mode is switched off before loadNotes, so its cancelSelection call
        // finds nothing to close and the header slides out only once.
        archiveButton.setOnClickListener(v -> {
            if (adapter.isSelectionMode()) {
                ArrayList<Long> ids = adapter.getCheckedIds();
                if (ids.size() > 0) {
                    listReady = false;
                    noteStore.setNotesArchived(ids, true);

                    adapter.setSelectionMode(false);
                    MainActivity.animateSlideY(longClickHeader, false, 1);
                    loadNotes();
                }
            }
        });
        deleteButton = view.findViewById(R.id.ib_notes_Delete);
        // Asks first in a dialog that cannot be dismissed with back; No changes nothing. Yes moves
        // the notes to the trash when MainActivity.trashEnabled is set, otherwise deletes them
        // with the flag true, then resets the list as archive does.
        deleteButton.setOnClickListener(v -> {
            if (adapter.isSelectionMode()) {
                ArrayList<Long> ids = adapter.getCheckedIds();
                if (ids.size() > 0) {
                    AlertDialog.Builder b = new AlertDialog.Builder(requireActivity());
                    b.setTitle(R.string.msg_warning);
                    b.setMessage(R.string.msg_delete_confirm);
                    b.setCancelable(false);
                    b.setNegativeButton(R.string.msg_import_no, (DialogInterface dialog, int i) -> dialog.dismiss());
                    b.setPositiveButton(R.string.msg_import_yes, (DialogInterface dialog, int i) -> {
                        listReady = false;
                        if (MainActivity.trashEnabled) {
                            noteStore.moveNotesToTrash(ids);
                        } else {
                            noteStore.deleteNotes(ids, true);
                        }
                        adapter.setSelectionMode(false);
                        MainActivity.animateSlideY(longClickHeader, false, 1);
                        loadNotes();
                        dialog.dismiss();
                    });

                    b.create().show();
                }
            }
        });
        editButton = view.findViewById(R.id.ib_notes_Edit);
        // Acts only when exactly one note is checked. A type 2 note is not opened; the list just
        // reloads, and that reload closes selection mode because it is still on. Other types open
        // NoteEditActivity writable; selection stays on until onResume's reload closes it on
        // return.
        editButton.setOnClickListener(v -> {
            if (adapter.isSelectionMode() && adapter.getCheckedIds().size() == 1) {
                listReady = false;
                Intent intent;
                long id = adapter.getCheckedIds().get(0);
                long type = noteStore.getNoteType(id);
                if (type != 2) {
                    intent = new Intent(requireActivity().getApplicationContext(), NoteEditActivity.class);
                    intent.putExtra("noteId", id);
                    intent.putExtra("readOnly", false);
                    startActivity(intent);
                } else
                    loadNotes();
            }
        });
        exportButton = view.findViewById(R.id.ib_notes_Export);
        // MainActivity runs the export; the list resets only in its callback, whose result is not
        // read.
        exportButton.setOnClickListener(v -> {
            if (adapter.isSelectionMode()) {
                ArrayList<Long> ids = adapter.getCheckedIds();
                if (ids.size() > 0) {
                    ((MainActivity) requireActivity()).exportNotes(ids, result -> {
                        listReady = false;
                        adapter.setSelectionMode(false);
                        MainActivity.animateSlideY(longClickHeader, false, 1);
                        loadNotes();
                    });
                }
            }
        });
        // The dialog is opened with -1L and null; its callback adds the chosen labels to all
        // checked notes and resets the list.
        labelButton = view.findViewById(R.id.ib_notes_Label);
        labelButton.setOnClickListener(v -> {
            if (adapter.isSelectionMode()) {
                ArrayList<Long> ids = adapter.getCheckedIds();
                if (ids.size() > 0) {
                    LabelSetDialog d = new LabelSetDialog(requireActivity(), -1L, null, labels -> {
                        listReady = false;
                        noteStore.addLabelsToNotes(ids, labels);
                        adapter.setSelectionMode(false);
                        MainActivity.animateSlideY(longClickHeader, false, 1);
                        loadNotes();
                    });
                    d.show();
                }
            }
        });
        selCountView = view.findViewById(R.id.tv_notes_SelCount);

        RecyclerView noteCardView = view.findViewById(R.id.rv_Notes_Note);
        noteCardView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        // A fresh empty list each time the view is created, shared by the adapter and the tap
        // handlers.
        notes = new ArrayList<>();
        adapter = new NoteCardAdapter(requireActivity().getApplicationContext(), notes, (pos, id, v) -> {
            // In selection mode a tap toggles that row's check. Otherwise it opens
            // NoteViewActivity only when the list is ready, the note's status is 1 and its type is
            // not 2.
            if (adapter.isSelectionMode()) {
                adapter.toggleChecked(pos);
                adapter.notifyItemChanged(pos);
                updateActionButtons();
            } else {
                if (listReady) {
                    if (notes.get(pos).getStatus() == 1) {
                        if (notes.get(pos).getType() != 2) {
                            Intent intent = new Intent(requireActivity().getApplicationContext(), NoteViewActivity.class);
                            intent.putExtra("noteId", id);
                            intent.putExtra("catRecIds", catRecIds);
                            startActivity(intent);
                        }
                    }
                }
            }
        }, (pos, id, v) -> {
            // A long press enters selection mode with the pressed row checked, slides the header
            // in and hides the FAB; a long press during selection changes nothing. It always
            // returns true.
            if (!adapter.isSelectionMode()) {
                MainActivity.animateSlideY(longClickHeader, true, 1);
                adapter.setSelectionMode(true);
                adapter.toggleChecked(pos);
                adapter.notifyDataSetChanged();
                ((MainActivity) requireActivity()).setFabVisible(false);
                updateActionButtons();
            }
            return true;
        }, (pos, id, v) -> {
            // Opens the editor only when the doubleTapEdit preference is on, the list is ready,
            // selection mode is off and the note type is not 2.
            if (listReady) {
                if (!adapter.isSelectionMode()) {
                    if (doubleTapEdit) {
                        if (notes.get(pos).getType() != 2) {
                            Intent intent = new Intent(requireActivity().getApplicationContext(), NoteEditActivity.class);
                            intent.putExtra("noteId", id);
                            intent.putExtra("readOnly", false);
                            startActivity(intent);
                        }
                    }
                }
            }
        }, (pos, id, v) -> {
            // Passes the callback's third value unchanged to setNoteDone, then reloads so the row
            // shows the new state.
            if (listReady) {
                if (!adapter.isSelectionMode()) {
                    noteStore.setNoteDone(id, v);
                    loadNotes();
                }
            }
        });
        // The list starts outside selection mode.
        adapter.setSelectionMode(false);

        noteCardView.setAdapter(adapter);
        noteCardView.addOnScrollListener(new NoteListScrollListener(this));

        return view;
    }

    @Override
    public void onDestroy() {
        // The cancelled task's onCancelled still clears the loading indicator if the activity is
        // reachable.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling on pause leaves onResume to start a fresh load.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        // Read in onStart so a changed setting applies when the fragment comes back.
        doubleTapEdit = prefs.getBoolean("doubleTapEdit", false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, including a return from the viewer or the editor.
        loadNotes();
    }

    //AsyncTask to load notes and set them in recyclerView and show list status and set toolbar
    private static class NoteLoadTask extends AsyncTask<Object, Void, ArrayList<Note>> {
        /**
         * Weak references keep a running task from holding the screen. If the activity is gone,
         * doInBackground's getApplicationContext call throws and is handled like a failed query.
         */
        private final WeakReference<MainActivity> activityRef;
        private final WeakReference<NoteListFragment> fragmentRef;
        /**
         * Set only in doInBackground; non-null means the query failed.
         */
        private Exception error = null;
        /**
         * Filter values are captured on the main thread in onPreExecute, so the background query
         * and the result message use the same values. If the activity is gone they keep their
         * defaults.
         */
        private long labelId;
        private String query = "";
        private boolean starred = false;
        private int resultCount = 0;

        NoteLoadTask(MainActivity activity, NoteListFragment fragment) {
            this.activityRef = new WeakReference<>(activity);
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MainActivity act = activityRef.get();
            if (act != null) {
                MainActivity.showLoading(act, true, "");
                query = MainActivity.searchQuery;
                starred = MainActivity.starred;
                labelId = MainActivity.labelFilterId;
            }
        }

        @Override
        protected ArrayList<Note> doInBackground(Object... params) {
            ArrayList<Note> res = null;
            try {
                MainActivity act = activityRef.get();
                // Uses the captured filters, not the current static ones.
                NotePage page = (new NoteDatabase(act.getApplicationContext()))
                        .queryNotes((int) params[0], query, starred, labelId);
                res = page.getNotes();
                // The page total, not the list size, drives the empty view and the count message.
                resultCount = page.getTotal();
                // Writes the fragment's static field from the background thread.
                catRecIds = page.getIds();
            } catch (Exception e) {
                // A failure is recorded and the task cancelled. Cancellation routes to
                // onCancelled, which ends the loading indicator and reports the failure.
                error = e;
                this.cancel(true);
            }
            return res;
        }

        @Override
        protected void onPostExecute(ArrayList<Note> notes) {
            MainActivity act = activityRef.get();
            if (error == null) {
                NoteListFragment fragment = fragmentRef.get();
                if (fragment != null) {
                    (new Handler()).post(() -> {
                        // The empty view shows when resultCount is 0.
                        fragment.emptyView.setVisibility((resultCount > 0) ? View.GONE : View.VISIBLE);
                        fragment.adapter.updateNotes(notes);
                        fragment.listReady = true;
                    });
                }

                String msg = "";
                // A count message is built only when a search, the starred filter or a label
                // is active. Example: 4 results fill the found string with a localized "4".
                if ((!query.isEmpty()) || starred || (labelId > 0)) {
                    msg = (resultCount > 0) ? String.format(act.getString(R.string.msg_search_res_found),
                            FormatUtils.localizeDigits(String.valueOf(resultCount), MainActivity.digitType))
                            : act.getString(R.string.msg_search_res_notfound);
                }
                if (act != null) {
                    // Ends the loading state with the count message, which is empty when no filter
                    // is active, then refreshes the tab badges.
                    MainActivity.showLoading(act, false, msg);
                    act.updateTabBadges();
                }
            } else {
                if (act != null) {
                    MainActivity.showLoading(act, false, "");
                    MainActivity.showMessage(act, R.string.msg_datafetch_error);
                }
            }
        }

        /**
         * Handles both explicit cancels and query failures. It clears the loading indicator, and
         * reports a failed query, if the activity is still reachable.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            MainActivity act = activityRef.get();
            if (act != null) {
                MainActivity.showLoading(act, false, "");
                if (error != null) MainActivity.showMessage(act, R.string.msg_datafetch_error);
            }
        }
    }
}
