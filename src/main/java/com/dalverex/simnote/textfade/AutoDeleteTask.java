/*
 * Deletes notes that match a filter through NoteDatabase on a background thread, then may show a
 * snackbar with the count in localized digits. The activity is held only weakly, so the task does
 * not keep it alive; if the activity is gone, nothing is deleted and no message appears.
 */
package com.dalverex.simnote.textfade;

import android.os.AsyncTask;

import com.dalverex.simnote.MainActivity;
import com.dalverex.simnote.R;
import com.dalverex.simnote.b.NoteDatabase;
import com.dalverex.simnote.utils.AppUtils;
import com.dalverex.simnote.utils.FormatUtils;
import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;

public class AutoDeleteTask extends AsyncTask<Integer, Void, Integer> {
    private final WeakReference<MainActivity> activityRef;

    private boolean showResult;

    public AutoDeleteTask(MainActivity pActivity) {
        activityRef = new WeakReference<>(pActivity);
    }

    @Override
    protected Integer doInBackground(Integer... pDeleteOptions) {
        // Expects four options. [0] goes to deleteFilteredNotes and must be at least 1, [1] and
        // [2] become its two flags when they equal 1, and [3] equal to 1 asks for the snackbar.
        showResult = pDeleteOptions[3] == 1;

        // showResult is set before this exit, so a first option below 1 still reports 0 when [3]
        // asks for the message.
        if (pDeleteOptions[0] < 1) {
            return 0;
        }

        MainActivity activity = activityRef.get();
        // The activity may already be gone and collected; then nothing is deleted.
        if (activity == null) return 0;
        NoteDatabase db = new NoteDatabase(activity.getApplicationContext());

        int count = db.deleteFilteredNotes(pDeleteOptions[0],
                pDeleteOptions[1] == 1,
                pDeleteOptions[2] == 1, false);

        db.close();

        return count;
    }

    @Override
    protected void onPostExecute(Integer pCount) {
        MainActivity activity = activityRef.get();
        if (showResult && activity != null) {
            AppUtils.showSnackbar(activity.findViewById(android.R.id.content), String.format(
                    activity.getString(R.string.msg_auto_delete),
                    FormatUtils.localizeDigits(String.valueOf(pCount), MainActivity.digitType)), Snackbar.LENGTH_LONG);
        }
        super.onPostExecute(pCount);
    }
}
