/*
 * Shows the current notes in a RecyclerView, where a tap opens a note, a double tap edits it and a
 * checkbox marks it done, and a long press starts multi-selection with a header bar for archive,
 * delete, export, label and edit. Each reload leaves selection mode, cancels any running
 * NotesLoadTask and starts a new one. That task copies the search query, starred flag and label
 * filter from MainActivity statics on the UI thread, queries NoteDatabase in the background and
 * hands the result to the adapter. The batch actions clear enableUI, and only a finished load sets
 * it again, so item taps, double taps and checkbox changes are ignored in between. Loads restart
 * on every onResume and are cancelled in onPause and onDestroy.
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
import com.dalverex.simnote.utils.AppUtils;
import com.dalverex.simnote.utils.DateValue;
import com.dalverex.simnote.utils.FormatUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CurrentNotesFragment extends Fragment {

    /**
     * Created in onCreateView; the button handlers and updateButtons dereference it directly, so
     * they depend on the view having been created, while isSelectionMode checks it for null.
     */
    NoteCardAdapter cardAdapter;
    private RelativeLayout layoutSelHeader;
    private ImageButton buttonDelete;
    private ImageButton buttonArchive;
    private ImageButton buttonEdit;
    private ImageButton buttonExport;
    private ImageButton buttonLabel;
    /**
     * Read from the "doubleTapEdit" preference in onStart, default false; the double-tap handler
     * opens the editor only when it is true.
     */
    private boolean editWithDoubleTap;
    private NoteDatabase dbHelper;
    private TextView textViewSelCount;
    /**
     * The one load in flight: reloadNotes cancels it before replacing it, and onPause and
     * onDestroy cancel it and drop the reference.
     */
    private NotesLoadTask asyncLoadTask;
    private TextView textViewDate;
    private TextView textViewEmpty;
    /**
     * Handed to the adapter in onCreateView and indexed by adapter position in the click handlers
     * to read a note's status and type.
     */
    private static List<Note> notes;
    /**
     * Ids of the loaded page, written by doInBackground on the worker thread and passed to
     * NoteViewActivity under "catRecIds" when a note is opened.
     */
    private static long[] catRecIds;
    /**
     * Starts false and is set true only in the posted block of onPostExecute, so the tap,
     * double-tap and checkbox handlers do nothing before the first load completes.
     */
    private boolean enableUI = false;

    /**
     * Returns false while the adapter does not exist yet, so callers need no separate null check.
     */
    final boolean isSelectionMode() {
        return (cardAdapter != null && cardAdapter.isSelectionMode());
    }

    /**
     * Archive, delete, export and label need at least one checked note, while edit needs exactly
     * one; enabled buttons are tinted black, disabled ones gray. With 3 notes checked, edit is
     * gray, the rest are black and the counter reads "(3)" in the chosen digit style.
     */
    private void updateButtons(){
        int count = this.cardAdapter.getCheckedIds().size();
        this.buttonArchive.setEnabled(count > 0);
        this.buttonArchive.setColorFilter(
                this.buttonArchive.isEnabled()?Color.BLACK:Color.GRAY);
        this.buttonDelete.setEnabled(count > 0);
        this.buttonDelete.setColorFilter(
                this.buttonDelete.isEnabled()?Color.BLACK:Color.GRAY);
        this.buttonEdit.setEnabled(count == 1);
        this.buttonEdit.setColorFilter(
                this.buttonEdit.isEnabled()?Color.BLACK:Color.GRAY);
        this.buttonExport.setEnabled(count>0);
        this.buttonExport.setColorFilter(
                this.buttonExport.isEnabled()?Color.BLACK:Color.GRAY);
        this.buttonLabel.setEnabled(count>0);
        this.buttonLabel.setColorFilter(
                this.buttonLabel.isEnabled()?Color.BLACK:Color.GRAY);

        this.textViewSelCount.setText(
                "(".concat(FormatUtils.localizeDigits(String.valueOf(count),
                        MainActivity.digitType)).concat(")"));
    }

    /**
     * Returns true when there was no selection to leave and false when it closed one, so a caller
     * can tell whether anything was dismissed.
     */
    boolean exitSelectionMode(){
        boolean returnResult = true;
        if (this.cardAdapter.isSelectionMode()) {
            returnResult = false;
            MainActivity.animateSlideY(layoutSelHeader, false, 1);
            this.cardAdapter.setSelectionMode(false);
            // Clearing every check means the next long press starts from an empty selection; the
            // full redraw then removes the checkbox state from all rows.
            this.cardAdapter.setAllChecked(false);
            this.cardAdapter.notifyDataSetChanged();
        }
        return returnResult;
    }

    /**
     * Leaving selection mode first keeps the header and checks from surviving into the refreshed
     * list.
     */
    void reloadNotes() {
        exitSelectionMode();
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so only the newest task
        // can push its result into the adapter.
        if (this.asyncLoadTask != null)
            this.asyncLoadTask.cancel(true);
        this.asyncLoadTask = new NotesLoadTask((MainActivity) requireActivity(), this);
        this.asyncLoadTask.execute(0, MainActivity.searchQuery, MainActivity.starred);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_current, container, false);

        layoutSelHeader = rootView.findViewById(R.id.rl_notes_LongClickHeader);
        // Kept hidden until a long press slides it in with animateSlideY.
        layoutSelHeader.setVisibility(View.GONE);

        // Used on the UI thread for the batch writes, the note-type lookup of the edit button and
        // the done toggle.
        this.dbHelper = new NoteDatabase(getContext());

        textViewDate = rootView.findViewById(R.id.tv_Notes_Current_Date);
        textViewEmpty = rootView.findViewById(R.id.tv_Notes_Current_Empty);

        rootView.findViewById(R.id.ib_notes_Cancel).setOnClickListener(v -> {
            exitSelectionMode();
        });

        // Select-none and select-all do nothing outside selection mode; otherwise they redraw
        // every row and recompute the button states and counter.
        rootView.findViewById(R.id.ib_notes_SelNone).setOnClickListener(v -> {
            if (cardAdapter.isSelectionMode()) {
                cardAdapter.setAllChecked(false);
                cardAdapter.notifyDataSetChanged();
                updateButtons();
            }
        });

        rootView.findViewById(R.id.ib_notes_SelAll).setOnClickListener(v -> {
            if (cardAdapter.isSelectionMode()) {
                cardAdapter.setAllChecked(true);
                cardAdapter.notifyDataSetChanged();
                updateButtons();
            }
        });

        buttonArchive = rootView.findViewById(R.id.ib_notes_Archive);
        buttonArchive.setImageResource(R.drawable.ic_sec_archive);
        // Selection mode is switched off here before reloadNotes, so the exitSelectionMode call
        // inside it finds nothing to undo and the header is not animated a second time.
        buttonArchive.setOnClickListener(v -> {
            if (cardAdapter.isSelectionMode()) {
                ArrayList<Long> selectedItems = cardAdapter.getCheckedIds();
                if (selectedItems.size() > 0) {
                    enableUI = false;
                    this.dbHelper.setNotesArchived(selectedItems, true);
                    this.cardAdapter.setSelectionMode(false);
                    MainActivity.animateSlideY(layoutSelHeader, false, 1);
                    reloadNotes();
                }
            }
        });

        buttonDelete = rootView.findViewById(R.id.ib_notes_Delete);
        // The dialog cannot be dismissed by back or outside touch, so only the yes or no button
        // closes it, and only yes writes anything.
        buttonDelete.setOnClickListener(v -> {
            if (cardAdapter.isSelectionMode()) {
                ArrayList<Long> selectedItems = cardAdapter.getCheckedIds();
                if (selectedItems.size() > 0) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(requireActivity());
                    dialog.setTitle(R.string.msg_warning);
                    dialog.setMessage(R.string.msg_delete_confirm);
                    dialog.setCancelable(false);
                    dialog.setNegativeButton(R.string.msg_import_no,
                            (dialogInterface, which) -> dialogInterface.dismiss());
                    dialog.setPositiveButton(R.string.msg_import_yes,
                            (dialogInterface, which) -> {
                                enableUI = false;
                                // The trashEnabled flag decides between moving the notes to the
                                // trash and calling deleteNotes.
                                if (MainActivity.trashEnabled)
                                    this.dbHelper.moveNotesToTrash(selectedItems);
                                else
                                    this.dbHelper.deleteNotes(selectedItems, true);
                                this.cardAdapter.setSelectionMode(false);
                                MainActivity.animateSlideY(layoutSelHeader, false, 1);
                                reloadNotes();
                                dialogInterface.dismiss();
                            });
                    dialog.create().show();
                }
            }
        });

        buttonEdit = rootView.findViewById(R.id.ib_notes_Edit);
        // Opens the single checked note for editing; enableUI stays false until the onResume after
        // returning from the editor reloads the list.
        buttonEdit.setOnClickListener(v -> {
            if (cardAdapter.isSelectionMode()) {
                ArrayList<Long> selectedItems = cardAdapter.getCheckedIds();
                if (selectedItems.size() == 1) {
                    enableUI = false;
                    int type;
                    long noteId = selectedItems.get(0);
                    type = dbHelper.getNoteType(noteId);
                    if (type == 2) {
                        Intent ident = new Intent(requireActivity().getApplicationContext(), TodoListActivity.class);
                        ident.putExtra("noteId", noteId);
                        ident.putExtra("from", "CurrentFragment");
                        startActivity(ident);
                    } else {
                        Intent ident = new Intent(requireActivity().getApplicationContext(), NoteEditActivity.class);
                        ident.putExtra("noteId", noteId);
                        ident.putExtra("readOnly", false);
                        startActivity(ident);
                    }
                }
            }
        });

        buttonExport = rootView.findViewById(R.id.ib_notes_Export);
        buttonExport.setOnClickListener(v -> {
            if (cardAdapter.isSelectionMode()) {
                ArrayList<Long> selectedItems = cardAdapter.getCheckedIds();
                if (selectedItems.size() > 0) {
                    ((MainActivity) requireActivity()).exportNotes(selectedItems,
                            result -> {
                                    enableUI = false;
                                    cardAdapter.setSelectionMode(false);
                                    MainActivity.animateSlideY(layoutSelHeader, false, 1);
                                    reloadNotes();
                                }
                    );
                }
            }
        });

        buttonLabel = rootView.findViewById(R.id.ib_notes_Label);
        buttonLabel.setOnClickListener(v -> {
            if (cardAdapter.isSelectionMode()) {
                ArrayList<Long> selectedItems = cardAdapter.getCheckedIds();
                if (selectedItems.size() > 0) {
                    (new LabelSetDialog(requireActivity(), -1L, null, tags -> {
                        enableUI = false;
                        this.dbHelper.addLabelsToNotes(selectedItems, tags);
                        this.cardAdapter.setSelectionMode(false);
                        MainActivity.animateSlideY(layoutSelHeader, false, 1);
                        reloadNotes();
                    })).show();
                }
            }
        });

        textViewSelCount = rootView.findViewById(R.id.tv_notes_SelCount);

        RecyclerView listView = rootView.findViewById(R.id.rv_Notes_Current);
        listView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        // A fresh list is made each time the view is created, and the adapter receives it in its
        // constructor.
        notes = new ArrayList<>();
        this.cardAdapter = new NoteCardAdapter(requireActivity().getApplicationContext(), notes,
                (pos, id, v) -> {
                    if (cardAdapter.isSelectionMode()) {
                        this.cardAdapter.toggleChecked(pos);
                        this.cardAdapter.notifyItemChanged(pos);
                        updateButtons();
                    }
                    else {
                        if (!enableUI) return;
                        if (notes.get(pos).getStatus() != 1)
                            return;

                        Intent ident;
                        if (notes.get(pos).getType() == 2) {
                            ident = new Intent(requireActivity().
                                    getApplicationContext(), TodoListActivity.class);
                            ident.putExtra("noteId", id);
                            ident.putExtra("from", "CurrentFragment");
                        } else {
                            ident = new Intent(requireActivity().
                                    getApplicationContext(), NoteViewActivity.class);
                            ident.putExtra("noteId", id);
                            ident.putExtra("catRecIds", catRecIds);
                        }
                        startActivity(ident);
                    }
                },
                (pos, id, v) -> {
                    if (!isSelectionMode()) {
                        MainActivity.animateSlideY(layoutSelHeader, true, 1);
                        cardAdapter.setSelectionMode(true);
                        cardAdapter.toggleChecked(pos);
                        cardAdapter.notifyDataSetChanged();
                        ((MainActivity) requireActivity()).setFabVisible(false);
                        updateButtons();
                    }
                    return true;
                },
                (pos, id, v) -> {
                    if (!enableUI) return;
                    if (!isSelectionMode()) {
                        if (!editWithDoubleTap) return;

                        Intent ident;
                        if (notes.get(pos).getType() == 2) {
                            ident = new Intent(
                                    requireActivity().
                                            getApplicationContext(),
                                    TodoListActivity.class);
                            ident.putExtra("noteId", id);
                            ident.putExtra("from", "CurrentFragment");
                        } else {
                            ident = new Intent(
                                    requireActivity().
                                            getApplicationContext(),
                                    NoteEditActivity.class);
                            ident.putExtra("noteId", id);
                            ident.putExtra("readOnly", false);
                        }
                        startActivity(ident);
                    }
                },
                (pos, id, checked) -> {
                    if (!enableUI) return;
                    if (!isSelectionMode()) {
                        dbHelper.setNoteDone(id, checked);
                        reloadNotes();
                    }
                }
        );
        this.cardAdapter.setSelectionMode(false);
        listView.setAdapter(this.cardAdapter);
        // The scroll listener receives this fragment.
        listView.addOnScrollListener(new ArchiveScrollListener(this));
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Cancelling here keeps a finished load from touching the views of a destroyed fragment.
        if (this.asyncLoadTask != null) {
            this.asyncLoadTask.cancel(true);
            this.asyncLoadTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dropping the load on pause pairs with onResume, which always starts a new one.
        if (this.asyncLoadTask != null) {
            this.asyncLoadTask.cancel(true);
            this.asyncLoadTask = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the list after returning from the view, edit or
        // to-do screens and sets enableUI again.
        reloadNotes();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Preferences are reread on every start, so changes made in settings apply when the
        // fragment returns.
        editWithDoubleTap =
                PreferenceManager.getDefaultSharedPreferences(requireActivity()).
                        getBoolean("doubleTapEdit", false);
        boolean showDate =
                PreferenceManager.getDefaultSharedPreferences(requireActivity()).
                        getBoolean("currentTabDate", true);
        if (showDate) {
            textViewDate.setVisibility(View.VISIBLE);
            boolean useLongDate =
                    PreferenceManager.getDefaultSharedPreferences(requireActivity()).
                            getBoolean("currentTabDateLong", true);
            String strDate;
            // Long form comes from todayDate; short form joins year, month and day with the
            // sep_date separator and localizes the digits, and an empty text is shown when today()
            // returns null.
            if (useLongDate)
                strDate = FormatUtils.todayDate(MainActivity.calType,
                        true,
                        MainActivity.digitType);
            else {
                DateValue dv = FormatUtils.today(MainActivity.calType);
                if (dv != null) {
                    strDate = AppUtils.formatDate(dv.getYear(), dv.getMonth(), dv.getDay(), getString(R.string.sep_date));
                    strDate = FormatUtils.localizeDigits(strDate, MainActivity.digitType);
                } else
                    strDate = "";
            }
            textViewDate.setText(strDate);
        } else
            textViewDate.setVisibility(View.GONE);
    }

    private static class NotesLoadTask extends AsyncTask<Object, Void, ArrayList<Note>> {

        /**
         * Weak references let the activity and fragment be collected while a load is still
         * running.
         */
        private final WeakReference<MainActivity> activityRef;
        private final WeakReference<CurrentNotesFragment> fragmentRef;

        /**
         * Set on the worker thread when the query throws; onCancelled uses it to tell a failed
         * load from an ordinary cancellation.
         */
        private Exception error = null;
        private String query = "";
        private boolean starred = false;
        /**
         * The page total, written in doInBackground and read on the UI thread to choose the empty
         * label and the result message.
         */
        private int resultCount = 0;
        private long labelId;

        NotesLoadTask(MainActivity act, CurrentNotesFragment frag) {
            activityRef = new WeakReference<>(act);
            fragmentRef = new WeakReference<>(frag);
        }

        @Override
        protected void onPostExecute(ArrayList<Note> result) {
            MainActivity act = activityRef.get();
            if (error == null) {
                CurrentNotesFragment frag = fragmentRef.get();
                if (frag != null) {
                    // The adapter update is queued on the main looper, so it runs after
                    // onPostExecute has returned.
                    new Handler().post(() -> {
                        // The empty label shows exactly when the total is zero.
                        frag.textViewEmpty.setVisibility((resultCount > 0) ? View.GONE : View.VISIBLE);
                        frag.cardAdapter.updateNotes(result);
                        // Re-enables the item handlers only once the new list is in the adapter.
                        frag.enableUI = true;
                    });
                }
                String msgResult = "";
                // A result count message appears only when a search query, starred filter or label
                // filter is active.
                if (!this.query.isEmpty() || this.starred || this.labelId > 0) {
                    msgResult = resultCount > 0 ? String.format(act.getString(R.string.msg_search_res_found),
                            FormatUtils.localizeDigits(String.valueOf(resultCount),
                                    MainActivity.digitType)) :
                            act.getString(R.string.msg_search_res_notfound);
                }
                // Hides the loading indicator with the result message, which stays empty when no
                // filter is active, and refreshes the tab badges.
                if (act != null) {
                    MainActivity.showLoading(act, false, msgResult);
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
         * Only objects[0], the note status, is read here. The query, starred flag and label were
         * copied on the UI thread in onPreExecute.
         */
        @Override
        protected ArrayList<Note> doInBackground(Object... objects) {
            ArrayList<Note> notes = null;
            try {
                MainActivity act = activityRef.get();
                // Each load opens its own NoteDatabase from the application context.
                NoteDatabase db = new NoteDatabase(act.getApplicationContext());
                NotePage page = db.queryNotes((Integer) objects[0],
                        this.query, this.starred, this.labelId);
                notes = page.getNotes();
                resultCount = page.getTotal();
                // Written from the worker thread into the static field the single-tap handler
                // reads.
                catRecIds = page.getIds();
            } catch (Exception ex) {
                error = ex;
                // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so a failed
                // load hides the loading indicator and reports the failure there.
                cancel(true);
            }
            return notes;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            MainActivity act = activityRef.get();
            if (act != null) MainActivity.showLoading(act, false, "");
            if (act != null && error != null) MainActivity.showMessage(act, R.string.msg_datafetch_error);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MainActivity act = activityRef.get();
            if (act != null) {
                MainActivity.showLoading(act, true, "");
                this.query = MainActivity.searchQuery;
                this.starred = MainActivity.starred;
                this.labelId = MainActivity.labelFilterId;
            }
        }
    }
}
