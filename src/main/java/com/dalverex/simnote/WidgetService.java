/*
 * Supplies the rows of a collection app widget from notes read through NoteDatabase. The service
 * hands each request a factory that loads notes filtered by the widget preferences. It loads once
 * on construction and again on every onDataSetChanged, which also rereads font size, text color
 * and the display toggles. getViewAt then builds one RemoteViews row per note with its title,
 * description, type icon and optional labels. Each row also gets a fill-in intent carrying the
 * note id, note type and widget id.
 */
package com.dalverex.simnote;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.content.res.ResourcesCompat;

import com.dalverex.simnote.b.NoteDatabase;
import com.dalverex.simnote.model.Note;

import java.util.ArrayList;

public class WidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // A new factory, with its own note list, is built for each request, using the application
        // context.
        return new WidgetRemoteViewsFactory(getApplicationContext(), intent);
    }


    private class WidgetRemoteViewsFactory implements RemoteViewsFactory {

        private final Context context;
        /**
         * Read from the intent, with INVALID_APPWIDGET_ID when the extra is absent. It is copied
         * into every row's click intent.
         */
        private final int appWidgetId;

        /**
         * Replaced as a whole by each loadNotes call. getCount, getViewAt and getItemId all index
         * into it by position.
         */
        private ArrayList<Note> notes;
        /**
         * Size passed to TextView.setTextSize(float), so it is in scaled pixels. The labels row
         * uses 2 less.
         */
        private int textSize;
        private int textColor;
        /**
         * These start true and are reread from widgetShowNoteDesc and widgetShowLabels in
         * onDataSetChanged.
         */
        private boolean showDescription = true;
        private boolean showLabels = true;

        private WidgetRemoteViewsFactory(Context context, Intent intent) {
            this.context = context;
            appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            loadNotes();
        }

        /**
         * The filter defaults differ by key: plain notes are hidden, to-do lists are shown, and
         * starred-only is off unless set. The database is opened and closed around a single query.
         */
        private void loadNotes() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean showNotes = prefs.getBoolean("widgetShowNotes", false);
            boolean showTodoLists = prefs.getBoolean("widgetShowTodoLists", true);
            boolean starredOnly = prefs.getBoolean("widgetStarredOnly", false);

            NoteDatabase db = new NoteDatabase(context);
            notes = db.queryActiveNotes(showNotes, showTodoLists, starredOnly);
            db.close();
        }

        @Override
        public void onCreate() {

        }

        @Override
        public void onDataSetChanged() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Maps the stored level to a size: 1 gives 12, 2 gives 14 and 3 gives 18. Any other
            // value gives 14, and the default when the key is unset is 2.
            int fontSize = prefs.getInt("widgetFontSize", 2);
            switch (fontSize) {
                case 1: // small
                    textSize = 12;
                    break;
                case 2: // medium
                    textSize = 14;
                    break;
                case 3: // large
                    textSize = 18;
                    break;
                default: // medium
                    textSize = 14;
                    break;
            }
            // Falls back to the widgetText color resource when no color has been picked in the
            // settings screen.
            textColor = prefs.getInt("widgetTextColor", ResourcesCompat.getColor(getResources(), R.color.widgetText, null));
            showDescription = prefs.getBoolean("widgetShowNoteDesc", true);
            showLabels = prefs.getBoolean("widgetShowLabels", true);
            // Notes are reloaded here so filter changes show up on the next widget refresh.
            loadNotes();
        }

        @Override
        public void onDestroy() {
            notes.clear();
        }

        @Override
        public int getCount() {
            return notes.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            // Each call builds a fresh row from the one row layout, which is why getViewTypeCount
            // returns 1.
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.rec_widget_lv_row);
            Note note = notes.get(position);
            rv.setInt(R.id.iv_w_row_Color, "setBackgroundColor", note.getColor());
            String title = note.getTitle();
            // The title view is hidden when the title is null or whitespace. This is decided from
            // the bare title, before any to-do summary is appended below.
            rv.setViewVisibility(R.id.tv_w_lv_row_Title, (title == null ? "" : title.trim()).isEmpty() ? View.GONE : View.VISIBLE);
            // Type 2 notes get a summary of the body appended in parentheses; for example, a title
            // Shopping becomes "Shopping (<summary>)".
            title = note.getType() == 2 ? title.concat(" ").concat("(").concat(TodoListActivity.summarize(note.getBody())).concat(")") : title;
            rv.setTextViewText(R.id.tv_w_lv_row_Title, title);
            rv.setTextColor(R.id.tv_w_lv_row_Title, textColor);
            rv.setFloat(R.id.tv_w_lv_row_Title, "setTextSize", textSize);
            // From here on, the title variable holds the description text.
            title = "";
            if (note.getBody() != null) {
                // A type 2 body is shown as its joined item titles; any other body is trimmed. A
                // null body leaves the description empty, which hides it.
                title = note.getType() == 2 ? TodoListActivity.joinTitles(note.getBody()) : note.getBody().trim();
            }
            // Hidden when the text is empty or when the description toggle is off.
            rv.setViewVisibility(R.id.tv_w_lv_row_Desc, title.isEmpty() || !showDescription ? View.GONE : View.VISIBLE);
            rv.setTextViewText(R.id.tv_w_lv_row_Desc, title);
            rv.setTextColor(R.id.tv_w_lv_row_Desc, textColor);
            rv.setFloat(R.id.tv_w_lv_row_Desc, "setTextSize", textSize);
            // The to-do icon shows for every note type except 0.
            rv.setViewVisibility(R.id.iv_w_lv_row_Todo, note.getType() != 0 ? View.VISIBLE : View.GONE);
            // Labels need both the note's own flag and the widget toggle. Any exception during the
            // lookup hides the labels row instead of failing the row.
            if (note.hasLabels() && showLabels) {
                try {
                    // Labels are 2 smaller than the main text: 10 at small, 12 at medium, 16 at
                    // large.
                    rv.setFloat(R.id.tv_w_lv_row_Labels, "setTextSize", textSize - 2);
                    NoteDatabase db = new NoteDatabase(context);
                    Spannable labels;
                    // finally closes the database opened for this row even when the label query
                    // throws, before the outer catch hides the labels.
                    try {
                        labels = db.getNoteLabelsSpannable(note.getId());
                    } finally {
                        db.close();
                    }
                    // Null or whitespace-only label text is treated the same as having no labels.
                    if (labels != null && !labels.toString().trim().isEmpty()) {
                        rv.setViewVisibility(R.id.tv_w_lv_row_Labels, View.VISIBLE);
                        rv.setTextViewText(R.id.tv_w_lv_row_Labels, labels);
                    } else {
                        rv.setViewVisibility(R.id.tv_w_lv_row_Labels, View.GONE);
                    }
                } catch (Exception ignore) {
                    rv.setViewVisibility(R.id.tv_w_lv_row_Labels, View.GONE);
                }
            } else {
                rv.setViewVisibility(R.id.tv_w_lv_row_Labels, View.GONE);
            }
            rv.setEmptyView(R.id.lv_widget_Data, R.id.tv_widget_empty);

            // The fill-in intent is merged into the collection's pending intent template. Each
            // row's click therefore carries the ACTION_WIDGET_NOTE action with its own note id,
            // note type and widget id.
            Bundle extras = new Bundle();
            extras.putLong("noteId", note.getId());
            extras.putInt("noteType", note.getType());
            extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            Intent fillIntent = new Intent();
            fillIntent.setAction(WidgetProvider.ACTION_WIDGET_NOTE);
            fillIntent.putExtras(extras);
            rv.setOnClickFillInIntent(R.id.ll_w_lv_Row, fillIntent);
            return rv;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null makes the host show its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // With hasStableIds true, these note ids let the host match rows across refreshes.
            return notes.get(position).getId();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
