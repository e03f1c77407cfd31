/*
 * Loads label text off the UI thread, either for one note or for a list of label ids, and shows it
 * with a fade. Each load first shows a placeholder, then opens, queries and closes its own
 * NoteDatabase in the background. Finally it either cross-fades the view to the new text through
 * FadeInListener or hides the view when the text is blank, and tells the optional callback whether
 * text was shown. All tasks share one single-thread executor, so loads run one at a time in the
 * order they were submitted.
 */
package com.dalverex.simnote.textfade;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Spannable;
import android.view.View;
import android.widget.TextView;

import com.dalverex.simnote.b.NoteDatabase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TextLoader {
    /**
     * Static and shared by every load in the process, so only one query runs at a time and a slow
     * one delays every load queued after it.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    public interface LoadCallback {
        /**
         * Called on the UI thread from onPostExecute, with true only when non-blank text was
         * handed to applyText.
         */
        void onResult(boolean hasText);
    }

    public static void load(long pNoteId, String pPlaceholder, TextView pTextView, String pTag, LoadCallback pCallback) {

        // A null callback gives the same task either way, since the four-argument constructor
        // stores null as well.
        if (pCallback == null) {
            new NoteLoadTask(pNoteId, pPlaceholder, pTextView, pTag).executeOnExecutor(executor);
        } else {
            new NoteLoadTask(pNoteId, pPlaceholder, pTextView, pTag, pCallback).executeOnExecutor(executor);
        }
    }

    public static void loadLabels(ArrayList<Long> pNoteIds, String pPlaceholder, TextView pTextView, LoadCallback pCallback) {

        if (pCallback == null)
            new TextLoader.ListLoadTask(pNoteIds, pPlaceholder, pTextView).executeOnExecutor(executor);
        else
            new TextLoader.ListLoadTask(pNoteIds, pPlaceholder, pTextView, pCallback).executeOnExecutor(executor);
    }

    private static void animateIn(TextView textView, Spannable text) {
        // Fades the current text out over 300ms. FadeInListener then swaps in the new text and
        // fades back in over another 300ms, so a full change takes about 600ms.
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(textView, "alpha", 1f, 0f);
        fadeOut.setDuration(300);
        // The listener reads the view's tag now, so the later text swap is skipped if the view is
        // retagged during the fade-out.
        fadeOut.addListener(new FadeInListener(textView, text));
        textView.clearAnimation();
        fadeOut.start();
    }

    private static void applyText(TextView textView, Spannable text) {
        if (textView == null) return;

        // Blank text, such as only spaces or newlines, clears the view and hides it instead of
        // animating.
        if (text == null || text.toString().trim().isEmpty()) {
            textView.setText("");
            // Hiding is posted, so it runs on the UI thread after the current message rather than
            // inline.
            textView.post(() -> textView.setVisibility(View.GONE));
            return;
        }
        animateIn(textView, text);
    }

    private static class NoteLoadTask extends AsyncTask<Void, Void, Spannable> {
        private final long        noteId;
        private final String      tag;
        private final WeakReference<TextView> viewRef;
        private final String      placeholder;
        private final LoadCallback callback;

        private NoteLoadTask(long pNoteId, String pPlaceholder, TextView pTextView, String pTag) {
            this.noteId      = pNoteId;
            this.placeholder = pPlaceholder;
            this.viewRef     = new WeakReference<>(pTextView);
            this.tag       = pTag;
            this.callback  = null;
        }

        private NoteLoadTask(long pNoteId, String pPlaceholder,
                       TextView pTextView, String pTag, LoadCallback pCallback) {
            this.noteId      = pNoteId;
            this.placeholder = pPlaceholder;
            this.viewRef     = new WeakReference<>(pTextView);
            this.tag         = pTag;
            this.callback    = pCallback;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the query, so the placeholder shows while the
            // background work waits its turn in the executor.
            TextView view = viewRef.get();
            if (view != null) {
                view.setText(placeholder);
            }
        }

        @Override
        protected Spannable doInBackground(Void... args) {
            // Returns null when the view is gone. onPostExecute then reports false to the
            // callback. The view is read once, so it cannot be collected between the check and
            // its use.
            TextView   view    = viewRef.get();
            if (view == null || view.getContext() == null) return null;

            Context    context = view.getContext();
            NoteDatabase db      = new NoteDatabase(context);
            Spannable  result  = db.getNoteLabelsSpannable(noteId);
            // Closed right after the single query; each task opens its own NoteDatabase.
            db.close();
            return result;
        }

        @Override
        protected void onPostExecute(Spannable result) {
            if (isCancelled()) result = null;

            TextView view      = viewRef.get();
            // The text must be non-blank, the view still alive, and its tag equal to the one given
            // to load. The view must have a tag set, since a null tag throws here.
            boolean  hasLabel  = result != null
                    && !result.toString().trim().isEmpty()
                    && view != null
                    && view.getTag().equals(tag);

            if (hasLabel) {
                applyText(view, result);
            } else {
                if (view != null) view.post(() -> view.setVisibility(View.GONE));
            }

            // Runs after the view has been updated or hidden, and also receives false when the
            // view was collected.
            if (callback != null) callback.onResult(hasLabel);
        }
    }

    /**
     * Follows the same flow as NoteLoadTask but is keyed by a list of label ids and makes no tag
     * check, so the result goes to whatever the view shows when the task finishes.
     */
    private static class ListLoadTask extends AsyncTask<Void, Void, Spannable> {
        private final ArrayList<Long> labelIds;
        private final String               placeholder;
        private final WeakReference<TextView> viewRef;
        private final LoadCallback           callback;

        private ListLoadTask(ArrayList<Long> pLabelIds, String pPlaceholder,
                              TextView pTextView) {
            // The list is kept by reference and read on the background thread, so the caller must
            // not change it until the task finishes.
            this.labelIds    = pLabelIds;
            this.placeholder = pPlaceholder;
            this.viewRef     = new WeakReference<>(pTextView);
            this.callback    = null;
        }

        private ListLoadTask(ArrayList<Long> pLabelIds, String pPlaceholder,
                              TextView pTextView, LoadCallback pCallback) {
            this.labelIds     = pLabelIds;
            this.placeholder  = pPlaceholder;
            this.viewRef      = new WeakReference<>(pTextView);
            this.callback     = pCallback;
        }

        @Override
        protected void onPreExecute() {
            TextView view = viewRef.get();
            if (view != null) {
                view.setText(placeholder);
            }
        }

        @Override
        protected Spannable doInBackground(Void... args) {
            TextView   view    = viewRef.get();
            if (view == null || view.getContext() == null) return null;

            Context    context = view.getContext();
            NoteDatabase db      = new NoteDatabase(context);
            Spannable  result  = db.getLabelsSpannable(labelIds);
            db.close();
            return result;
        }

        @Override
        protected void onPostExecute(Spannable result) {
            if (isCancelled()) result = null;

            TextView view      = viewRef.get();
            boolean  hasLabel  = result != null
                    && !result.toString().trim().isEmpty()
                    && view != null;

            if (hasLabel) {
                applyText(view, result);
            } else {
                if (view != null) view.post(() -> view.setVisibility(View.GONE));
            }

            if (callback != null) callback.onResult(hasLabel);
        }
    }
}
