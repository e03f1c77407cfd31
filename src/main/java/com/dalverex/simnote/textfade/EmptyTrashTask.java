/*
 * Purges trash through NoteDatabase.purgeOldTrash on a background thread, then may show a snackbar
 * with the purged count in localized digits. The activity is held weakly; if it has gone, nothing
 * is purged and the task returns 0.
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

public class EmptyTrashTask extends AsyncTask<Integer, Void, Integer> {
    private final WeakReference<MainActivity> activityRef;

    private boolean showResult;

    public EmptyTrashTask(MainActivity pActivity) {
        activityRef = new WeakReference<>(pActivity);
    }

    @Override
    protected Integer doInBackground(Integer... option) {
        // option[0] goes to purgeOldTrash and must be at least 1. option[1] equal to 1 asks for
        // the snackbar; it is read before the early exit, so a skipped purge still reports 0.
        showResult = option[1] == 1;
        if (option[0] < 1) {
            return 0;
        }

        MainActivity activity = activityRef.get();
        if (activity != null) {
            NoteDatabase db = new NoteDatabase(activity.getApplicationContext());

            int count = db.purgeOldTrash(option[0], false);

            // Closed only after the count has been read, so the returned number comes from the
            // finished purge.
            db.close();

            return count;
        }

        return 0;
    }

    @Override
    protected void onPostExecute(Integer pCount) {
        MainActivity activity = activityRef.get();
        if (showResult && activity != null) {
            AppUtils.showSnackbar(activity.findViewById(android.R.id.content), String.format(
                    activity.getString(R.string.msg_empty_trash),
                    FormatUtils.localizeDigits(String.valueOf(pCount), MainActivity.digitType)), Snackbar.LENGTH_LONG);
        }
        super.onPostExecute(pCount);
    }
}
