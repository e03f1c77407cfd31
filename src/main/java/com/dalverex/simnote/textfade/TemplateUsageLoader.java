/*
 * Loads a note's template-usage text off the main thread and shows it in a TextView with a fade.
 * load() queues a LoadTextTask on one shared executor. onPreExecute shows the placeholder,
 * doInBackground asks NoteDatabase.describeTemplateUsage for the note, and onPostExecute hands the
 * result to applyText, which either clears the view or starts crossFadeText. The view's tag must
 * still equal the tag passed to load() when the result arrives; otherwise the result is dropped
 * and the callback gets false.
 */
package com.dalverex.simnote.textfade;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.TextView;

import com.dalverex.simnote.b.NoteDatabase;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TemplateUsageLoader {

    /**
     * One worker thread serves every load, so the database queries run one at a time in the order
     * load() was called.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    public interface ResultCallback {
        void onResult(boolean hasData);
    }

    public static void load(long noteId, String placeholder, TextView textView, String tag, ResultCallback callback) {
        if (callback == null)
            new LoadTextTask(noteId, placeholder, textView, tag).executeOnExecutor(executor);
        else new LoadTextTask(noteId, placeholder, textView, tag, callback).executeOnExecutor(executor);
    }

    /**
     * Fades out over 200 ms, then UsageFadeInListener sets the text and fades in over another 200 ms,
     * about 400 ms in all.
     */
    private static void crossFadeText(TextView view, String text) {
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        fadeOut.setDuration(200);
        fadeOut.addListener(new UsageFadeInListener(view, text));
        view.clearAnimation();
        fadeOut.start();
    }

    private static void applyText(TextView view, String usage) {
        if (view == null)
            return;
        // Whitespace-only text counts as empty and clears the view at once, without a fade.
        if (usage != null && !usage.trim().isEmpty())
            crossFadeText(view, usage);
        else
            view.setText("");
    }

    private static class LoadTextTask extends AsyncTask<Void, Void, String> {

        private final long noteId;
        private final String placeholder;
        /**
         * Held weakly so that a queued task does not keep a recycled view or its context alive; if
         * the view is collected, doInBackground returns null and nothing is shown.
         */
        private final WeakReference<TextView> viewRef;
        private final String tag;
        private final ResultCallback callback;

        private LoadTextTask(long noteId, String placeholder, TextView textView, String tag) {
            this.noteId = noteId;
            this.placeholder = placeholder;
            viewRef = new WeakReference<>(textView);
            this.tag = tag;
            callback = null;
        }

        private LoadTextTask(long noteId, String placeholder, TextView textView, String tag, ResultCallback callback) {
            this.noteId = noteId;
            this.placeholder = placeholder;
            viewRef = new WeakReference<>(textView);
            this.tag = tag;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(Void... nothing) {
            if (viewRef.get() == null || viewRef.get().getContext() == null)
                return null;
            Context context = viewRef.get().getContext();
            NoteDatabase db = new NoteDatabase(context);
            String result = db.describeTemplateUsage(noteId);
            // Each task opens its own NoteDatabase and closes it after its single query.
            db.close();
            return result;
        }

        @Override
        protected void onPostExecute(String usage) {
            if (isCancelled())
                usage = null;
            TextView textView = viewRef.get();
            boolean result = false;
            // Only update the view if it is still bound to the same item
            if (usage != null && textView != null && textView.getTag().equals(tag)) {
                // This is true for any non-null result, including a blank one that applyText turns
                // into an empty view.
                result = true;
                applyText(textView, usage);
            }
            if (callback != null)
                callback.onResult(result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the query; if the result is later dropped, this
            // placeholder stays in the view.
            TextView textView = viewRef.get();
            if (textView != null)
                textView.setText(placeholder);
        }

    }

}
