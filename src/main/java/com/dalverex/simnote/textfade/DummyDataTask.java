/*
 * Seeds generated notes into the database on a background thread while a non-cancelable horizontal
 * progress dialog climbs in ten steps. Afterwards it dismisses the dialog, refreshes the current
 * fragment and shows a toast. onPreExecute creates the dialog before any progress arrives, and
 * each later step null-checks it, because a missing activity leaves it unset.
 */
package com.dalverex.simnote.textfade;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dalverex.simnote.MainActivity;
import com.dalverex.simnote.b.NoteDatabase;

import java.lang.ref.WeakReference;

public class DummyDataTask extends AsyncTask<Integer, Integer, Integer> {
    private ProgressDialog progressDialog;
    private final WeakReference<MainActivity> activityRef;

    public DummyDataTask(MainActivity pActivity) {
        activityRef = new WeakReference<>(pActivity);
    }

    @Override
    protected Integer doInBackground(Integer... number) {
        int requested = number[0];
        // Seeding runs as ten batches of requested / 10 records each. Integer division means a
        // request of 95 seeds 9 per batch, 90 in all.
        int count = 10;
        MainActivity activity = activityRef.get();
        if (activity != null) {
            NoteDatabase db = new NoteDatabase(activity.getApplicationContext());
            for (int i = 1; i <= 10; i++) {
                db.seedRandomData(requested / count);
                // Sends steps 10 through 100, which match the dialog's default maximum of 100.
                publishProgress(i * count);
            }
            db.close();
        }
        // Returns the requested number as given, and the toast shows that number.
        return requested;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        if (progressDialog != null) progressDialog.dismiss();
        MainActivity activity = activityRef.get();
        if (activity != null) {
            activity.refreshCurrentFragment(false);
            Toast.makeText(activity, "DONE!\n" + result + " records added", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (progressDialog != null) progressDialog.setProgress(progress[0]);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        MainActivity activity = activityRef.get();
        if (activity != null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle("Dummy data");
            progressDialog.setMessage("Adding dummy data...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // A null number format hides the current/max text beside the bar, leaving only the bar
            // itself.
            progressDialog.setProgressNumberFormat(null);
            progressDialog.show();
        }
    }
}
