/*
 * Shows archived notes in a RecyclerView, loaded off the main thread by LoadNotesTask, which
 * passes query code 3 and the search, starred and label filters that MainActivity holds when the
 * task starts. A long press enters a selection mode in which the header buttons unarchive, delete
 * or trash, edit, export or label the checked notes. Each bulk action writes through NoteDatabase,
 * leaves selection mode and calls reloadNotes. The bulk actions clear the loaded flag before
 * writing, and it is set again only when a load's results reach the adapter, so taps that open
 * notes are ignored in between. Every onResume starts a load, and onPause and onDestroy cancel it.
 */
package com.dalverex.simnote;

import android.content.Intent;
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

public class ArchiveFragment extends Fragment {

    /**
     * The one pending load. reloadNotes cancels it before starting a new one, so a cancelled task
     * runs onCancelled instead of onPostExecute and cannot push older results over newer ones.
     */
    private LoadNotesTask loadTask;
    NoteCardAdapter adapter;
    /**
     * Static, so it is shared by every instance and replaced each time onCreateView runs. The
     * click handlers read the note at the clicked adapter position from this list.
     */
    private static List<Note> notes;
    /**
     * Static and written by LoadNotesTask on its background thread from the page's ids. A single
     * tap passes it to NoteViewActivity as it stood after the last load that finished.
     */
    private static long[] catRecIds;
    private NoteDatabase database;
    private TextView emptyView;
    private boolean doubleTapEdit;
    private RelativeLayout selectionHeader;
    private TextView selectionCount;
    private ImageButton archiveButton;
    private ImageButton deleteButton;
    private ImageButton editButton;
    private ImageButton exportButton;
    private ImageButton labelButton;

    /**
     * False until a load's results have been handed to the adapter. The single-tap open,
     * double-tap edit and done-toggle handlers return early while it is false.
     */
    private boolean loaded = false;


    /**
     * Enables actions from the number of checked notes: edit needs exactly one, the other four
     * need at least one, and disabled icons are tinted gray. With 3 checked, edit is disabled, the
     * rest are enabled, and the header reads "(3)" with digits localized per
     * MainActivity.digitType.
     */
    private void updateButtons() {
        int count = adapter.getCheckedIds().size();
        archiveButton.setEnabled(count > 0);
        archiveButton.setColorFilter(archiveButton.isEnabled() ? Color.BLACK : Color.GRAY);
        deleteButton.setEnabled(count > 0);
        deleteButton.setColorFilter(deleteButton.isEnabled() ? Color.BLACK : Color.GRAY);
        editButton.setEnabled(count == 1);
        editButton.setColorFilter(editButton.isEnabled() ? Color.BLACK : Color.GRAY);
        exportButton.setEnabled(count > 0);
        exportButton.setColorFilter(exportButton.isEnabled() ? Color.BLACK : Color.GRAY);
        labelButton.setEnabled(count > 0);
        labelButton.setColorFilter(labelButton.isEnabled() ? Color.BLACK : Color.GRAY);
        selectionCount.setText("(".concat(FormatUtils.localizeDigits(String.valueOf(count), MainActivity.digitType)).concat(")"));
    }

    /**
     * Returns false if it left selection mode and true if selection mode was already off, so a
     * caller can tell whether there was anything to close.
     */
    boolean exitSelection() {
        if (adapter.isSelectionMode()) {
            MainActivity.animateSlideY(selectionHeader, false, 1);
            adapter.setSelectionMode(false);
            // Clears every check so the next selection starts empty.
            adapter.setAllChecked(false);
            adapter.notifyDataSetChanged();
            return false;
        }
        return true;
    }

    /**
     * Leaves selection mode first, then replaces any pending task. The 3 passed to execute reaches
     * queryNotes as its first argument.
     */
    void reloadNotes() {
        exitSelection();
        if (loadTask != null) loadTask.cancel(true);
        loadTask = new LoadNotesTask((MainActivity) getActivity(), this);
        loadTask.execute(3);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_archive, container, false);
        selectionHeader = rootView.findViewById(R.id.rl_notes_LongClickHeader);
        selectionHeader.setVisibility(View.GONE);

        // Used by the header and row callbacks for every write. LoadNotesTask opens its own
        // instance for reads.
        database = new NoteDatabase(getContext());
        emptyView = rootView.findViewById(R.id.tv_Notes_Archive_Empty);

        rootView.findViewById(R.id.ib_notes_Cancel).setOnClickListener(view -> {
            exitSelection();
        });
        rootView.findViewById(R.id.ib_notes_SelNone).setOnClickListener(view -> {
            if (adapter.isSelectionMode()) {
                adapter.setAllChecked(false);
                adapter.notifyDataSetChanged();
                updateButtons();
            }
        });
        rootView.findViewById(R.id.ib_notes_SelAll).setOnClickListener(view -> {
            if (adapter.isSelectionMode()) {
                adapter.setAllChecked(true);
                adapter.notifyDataSetChanged();
                updateButtons();
            }
        });
        archiveButton = rootView.findViewById(R.id.ib_notes_Archive);
        // The archive slot shows the unarchive icon here because the button calls setNotesArchived
        // with false, moving the checked notes out of the archive.
        archiveButton.setImageResource(R.drawable.ic_sec_unarchive);
        archiveButton.setOnClickListener(view -> {
            if (adapter.isSelectionMode()) {
                ArrayList<Long> checkedIds = adapter.getCheckedIds();
                if (checkedIds.size() > 0) {
                    // Cleared before the write so taps on rows of the outdated list are ignored
                    // until the reload delivers.
                    loaded = false;
                    database.setNotesArchived(checkedIds, false);
                    adapter.setSelectionMode(false);
                    MainActivity.animateSlideY(selectionHeader, false, 1);
                    reloadNotes();
                }
            }
        });
        deleteButton = rootView.findViewById(R.id.ib_notes_Delete);
        deleteButton.setOnClickListener(view -> {
            if (adapter.isSelectionMode()) {
                // Final so the dialog's positive callback, which runs later, can use the ids
                // checked when the button was pressed.
                final ArrayList<Long> checkedIds = adapter.getCheckedIds();
                if (checkedIds.size() > 0) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireActivity());
                    dialogBuilder.setTitle(R.string.msg_warning);
                    dialogBuilder.setMessage(R.string.msg_delete_confirm);
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setNegativeButton(R.string.msg_import_no, (dialog, button) -> dialog.dismiss());
                    dialogBuilder.setPositiveButton(R.string.msg_import_yes, (dialog, button) -> {
                        loaded = false;
                        // MainActivity.trashEnabled decides between deleting for good (deleteNotes
                        // with true) and moving to the trash.
                        if (!MainActivity.trashEnabled)
                            database.deleteNotes(checkedIds, true);
                        else
                            database.moveNotesToTrash(checkedIds);
                        adapter.setSelectionMode(false);
                        MainActivity.animateSlideY(selectionHeader, false, 1);
                        reloadNotes();
                        dialog.dismiss();
                    });
                    dialogBuilder.create().show();
                }
            }
        });
        editButton = rootView.findViewById(R.id.ib_notes_Edit);
        editButton.setOnClickListener(view -> {
            // Acts only with exactly one note checked, which is why index 0 is the selected id.
            if (adapter.isSelectionMode() && adapter.getCheckedIds().size() == 1) {
                loaded = false;
                long selectedId = adapter.getCheckedIds().get(0);
                int type = database.getNoteType(selectedId);
                // Type 2 is a to-do list
                if (type == 2) {
                    Intent intent = new Intent(requireActivity().getApplicationContext(), TodoListActivity.class);
                    intent.putExtra("noteId", selectedId);
                    intent.putExtra("from", "ArchiveFragment");
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(requireActivity().getApplicationContext(), NoteEditActivity.class);
                    intent.putExtra("noteId", selectedId);
                    // Opens the note in the editor. A plain single tap opens the viewer instead.
                    intent.putExtra("readOnly", false);
                    startActivity(intent);
                }
            }
        });
        exportButton = rootView.findViewById(R.id.ib_notes_Export);
        exportButton.setOnClickListener(view -> {
            if (adapter.isSelectionMode()) {
                ArrayList<Long> checkedIds = adapter.getCheckedIds();
                if (checkedIds.size() > 0) {
                    ((MainActivity) requireActivity()).exportNotes(checkedIds, result -> {
                        loaded = false;
                        adapter.setSelectionMode(false);
                        MainActivity.animateSlideY(selectionHeader, false, 1);
                        reloadNotes();
                    });
                }
            }
        });
        labelButton = rootView.findViewById(R.id.ib_notes_Label);
        labelButton.setOnClickListener(view -> {
            if (adapter.isSelectionMode()) {
                final ArrayList<Long> checkedIds = adapter.getCheckedIds();
                if (checkedIds.size() > 0) {
                    // The dialog is given -1L and null. Its callback receives the chosen labels
                    // and adds them to every checked note in one call.
                    LabelSetDialog labelDialog = new LabelSetDialog(requireActivity(), -1L,
                            null, labels -> {
                                loaded = false;
                                database.addLabelsToNotes(checkedIds, labels);
                                adapter.setSelectionMode(false);
                                MainActivity.animateSlideY(selectionHeader, false, 1);
                                reloadNotes();
                            });
                    labelDialog.show();
                }
            }
        });
        selectionCount = rootView.findViewById(R.id.tv_notes_SelCount);


        RecyclerView recyclerView = rootView.findViewById(R.id.rv_Notes_Archive);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // A fresh list each time the view is built; the adapter is created over it.
        notes = new ArrayList<>();
        adapter = new NoteCardAdapter(requireActivity().getApplicationContext(), notes,
                (position, id, view) -> {
                    if (adapter.isSelectionMode()) {
                        adapter.toggleChecked(position);
                        adapter.notifyItemChanged(position);
                        updateButtons();
                    } else {
                        if (!loaded) return;
                        // Only notes with status 1 are opened
                        if (notes.get(position).getStatus() == 1) {
                            Intent intent;
                            if (notes.get(position).getType() == 2) {
                                intent = new Intent(requireActivity().getApplicationContext(), TodoListActivity.class);
                                intent.putExtra("noteId", id);
                                intent.putExtra("from", "ArchiveFragment");
                            } else {
                                intent = new Intent(requireActivity().getApplicationContext(), NoteViewActivity.class);
                                intent.putExtra("noteId", id);
                                // Hands over the note ids from the last completed load, which
                                // may still be null.
                                intent.putExtra("catRecIds", catRecIds);
                            }
                            startActivity(intent);
                        }
                    }
                },
                (position, id, view) -> {
                    if (!adapter.isSelectionMode()) {
                        MainActivity.animateSlideY(selectionHeader, true, 1);
                        adapter.setSelectionMode(true);
                        adapter.toggleChecked(position);
                        adapter.notifyDataSetChanged();
                        updateButtons();
                    }
                    return true;
                },
                (position, id, view) -> {
                    if (!loaded) return;
                    if (!adapter.isSelectionMode() && doubleTapEdit) {
                        Intent intent;
                        if (notes.get(position).getType() == 2) {
                            intent = new Intent(requireActivity().getApplicationContext(), TodoListActivity.class);
                            intent.putExtra("noteId", id);
                            intent.putExtra("from", "ArchiveFragment");
                        } else {
                            intent = new Intent(requireActivity().getApplicationContext(), NoteEditActivity.class);
                            intent.putExtra("noteId", id);
                            intent.putExtra("readOnly", false);
                        }
                        startActivity(intent);
                    }
                },
                (position, id, lockStatus) -> {
                    if (!loaded) return;
                    if (!adapter.isSelectionMode()) {
                        database.setNoteDone(id, lockStatus);
                        reloadNotes();
                    }
                });
        // Rows start unselectable until a long press switches selection mode on.
        adapter.setSelectionMode(false);
        recyclerView.setAdapter(adapter);

        return rootView;

    }


    @Override
    public void onDestroy() {
        // Cancelling here stops a finishing task from updating a fragment that is being destroyed.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The task is dropped on pause. onResume always starts a new load, so returning to the
        // fragment refreshes the list.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadNotes();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a change to the doubleTapEdit setting takes effect the next time
        // the fragment starts.
        doubleTapEdit = PreferenceManager
                .getDefaultSharedPreferences(getActivity())
                .getBoolean("doubleTapEdit", false);
    }


    /**
     * Static with weak references, so a pending load does not keep the activity or fragment alive.
     * onPreExecute captures the filters on the main thread, doInBackground queries, and then
     * either onPostExecute or onCancelled finishes on the main thread.
     */
    private static class LoadNotesTask extends AsyncTask<Object, Void, ArrayList<Note>> {

        private final WeakReference<MainActivity> activityReference;
        private final WeakReference<ArchiveFragment> fragmentReference;
        /**
         * Set by doInBackground when the query throws. onPostExecute and onCancelled check it to
         * choose between the fetch-error message and a silent stop.
         */
        private Exception error = null;
        private String query = "";
        private long labelId;
        private boolean starred = false;
        /**
         * Total matching notes from the page. It decides whether the empty view shows and the
         * number in the search message.
         */
        private int resultCount = 0;

        LoadNotesTask(MainActivity context, ArchiveFragment fragment) {
            activityReference = new WeakReference<>(context);
            fragmentReference = new WeakReference<>(fragment);
        }

        @Override
        protected void onPostExecute(ArrayList<Note> outPut) {
            MainActivity activity = activityReference.get();
            if (error != null) {
                if (activity != null) {
                    MainActivity.showLoading(activity, false, "");
                    MainActivity.showMessage(activity, R.string.msg_datafetch_error);
                }
                return;
            }
            ArchiveFragment fragment = fragmentReference.get();
            if (fragment != null) {
                // Posted to run in a later main-thread pass. loaded becomes true only after the
                // adapter has the new notes.
                new Handler().post(() -> {
                    fragment.emptyView.setVisibility(resultCount > 0 ? View.GONE : View.VISIBLE);
                    fragment.adapter.updateNotes(outPut);
                    fragment.loaded = true;
                });
            }
            String searchResultMsg = "";
            // A message is built only when a filter is active. For example, a query with 4 matches
            // gives the found message with "4" in localized digits, zero matches gives the
            // not-found message, and with no filter the message stays "".
            if (!query.isEmpty() || starred || labelId > 0) {
                if (resultCount > 0)
                    searchResultMsg = String.format(activity.getString(R.string.msg_search_res_found),
                            FormatUtils.localizeDigits(String.valueOf(resultCount), MainActivity.digitType));
                else
                    searchResultMsg = activity.getString(R.string.msg_search_res_notfound);
            }
            if (activity != null) {
                MainActivity.showLoading(activity, false, searchResultMsg);
                // Tab badges are refreshed after every load that completes.
                activity.updateTabBadges();
            }
        }

        @Override
        protected ArrayList<Note> doInBackground(Object... params) {
            ArrayList<Note> notesList = null;
            try {
                MainActivity activity = activityReference.get();
                // A separate database instance on the application context, opened for this load.
                NotePage page = new NoteDatabase(activity.getApplicationContext())
                        .queryNotes((int) params[0], query, starred, labelId);
                notesList = page.getNotes();
                resultCount = page.getTotal();
                // Stores the page's ids in the static field from this background thread. Single
                // taps read them later.
                catRecIds = page.getIds();
            } catch (Exception e) {
                // The error is stored and the task cancelled, so onCancelled clears the loading
                // indicator and reports the failure.
                error = e;
                cancel(true);
            }
            return notesList;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            MainActivity activity = activityReference.get();
            if (activity != null) MainActivity.showLoading(activity, false, "");
            if (activity != null && error != null) MainActivity.showMessage(activity, R.string.msg_datafetch_error);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MainActivity activity = activityReference.get();
            if (activity != null) {
                MainActivity.showLoading(activity, true, "");
                // The filters are copied from MainActivity's static fields before the background
                // work starts. If the activity is gone, they keep "" / false / 0, which means no
                // filter.
                query = MainActivity.searchQuery;
                starred = MainActivity.starred;
                labelId = MainActivity.labelFilterId;
            }
        }
    }

}
