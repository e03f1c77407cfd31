/*
 * Binds a list of Note objects to RecyclerView cards, drawing each item either as a bare section
 * heading (status 2) or as a full note card (status 1) with colors, thumbnail, search highlight,
 * date and icons. Display switches are read from static fields on MainActivity at bind time, and
 * picture and label loading go to ThumbnailTask and TextLoader, each keyed by a view tag. Clicks
 * pass from the view holder to the listener interfaces, with one shared timer splitting single
 * from double clicks. Selection state is kept on the Note objects and read back through
 * getCheckedIds, and updateNotes refills the list in place and dispatches a DiffUtil result.
 */
package com.dalverex.simnote.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.simnote.MainActivity;
import com.dalverex.simnote.R;
import com.dalverex.simnote.TodoListActivity;
import com.dalverex.simnote.model.Note;
import com.dalverex.simnote.textfade.TextLoader;
import com.dalverex.simnote.textfade.ThumbnailTask;
import com.dalverex.simnote.utils.AppUtils;
import com.dalverex.simnote.utils.BitmapCache;
import com.dalverex.simnote.utils.FormatUtils;

import java.util.ArrayList;
import java.util.List;

public class NoteCardAdapter extends RecyclerView.Adapter<NoteCardAdapter.NoteViewHolder> {

    /**
     * The same list object the caller passed in; updateNotes clears and refills it instead of
     * replacing it, so the caller's reference sees every change.
     */
    private final List<Note> notes;
    private final Context context;
    /**
     * Static, so shared by every adapter instance; each new view holder overwrites both from its
     * inflated layout, and onBindViewHolder reads them to restore what a separator or to-do bind
     * changed.
     */
    private static float cardElevation;
    private static int pictureSize;
    /**
     * Click timing is shared by all cards, so two clicks within 250 ms count as a double click
     * even when they land on different cards.
     */
    private long lastClickTime = 0;
    private final OnNoteClickListener singleClickListener;
    private final OnNoteLongClickListener longClickListener;
    private final OnNoteDoubleClickListener doubleClickListener;
    private final OnNoteCheckListener checkListener;
    private boolean selectionMode;
    /**
     * Set by the second click of a double click so the delayed single-click runnable from the
     * first click sees it and does nothing.
     */
    private boolean doubleClicked = false;

    public NoteCardAdapter(Context context, List<Note> notes,
                           OnNoteClickListener singleClickListener,
                           OnNoteLongClickListener longClickListener,
                           OnNoteDoubleClickListener doubleClickListener,
                           OnNoteCheckListener checkListener) {
        this.context = context;
        this.notes = notes;
        this.singleClickListener = singleClickListener;
        this.longClickListener = longClickListener;
        this.doubleClickListener = doubleClickListener;
        this.checkListener = checkListener;
    }


    @Override
    public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_note, parent, false);
        return new NoteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final NoteViewHolder holder, int position) {
        Bitmap pictureBitmap;
        Note note = notes.get(position);
        int i, status = note.getStatus();
        // Contrast of the note's own color, used for text and icons outside selection mode and as
        // the search highlight background in both modes.
        int textColor = AppUtils.contrastColor(note.getColor());
        String labelsTag = "";

        //picture dimension
        holder.picView.getLayoutParams().height = pictureSize;
        holder.picView.getLayoutParams().width = pictureSize;

        // Only statuses 1 and 2 are handled; for any other value nothing is bound and the recycled
        // views keep what they last showed.
        switch (status) {
            // section separator
            case 2:
                //set card visibility
                holder.cardView.getBackground().setAlpha(0);
                holder.cardView.setCardElevation(0);
                holder.cardView.setUseCompatPadding(false);
                holder.cardView.setCardBackgroundColor(Color.TRANSPARENT);

                //set visibility of subviews
                holder.picCountText.setVisibility(View.GONE);
                holder.picView.setVisibility(View.GONE);
                // An empty tag never equals a "ViewTag=" string, so thumbnail work started for a
                // note this view showed before will not paint over the heading.
                holder.picView.setTag("");
                holder.doneCheckBox.setVisibility(View.GONE);
                holder.titleText.setVisibility(View.GONE);
                holder.textText.setVisibility(View.GONE);
                holder.labelsText.setVisibility(View.GONE);
                // Cleared for the same reason, for any label load still in flight.
                holder.labelsText.setTag("");
                holder.dateTimeText.setVisibility(View.GONE);
                holder.templateIcon.setVisibility(View.GONE);
                holder.audioIcon.setVisibility(View.GONE);
                holder.alarmIcon.setVisibility(View.GONE);
                holder.starIcon.setVisibility(View.GONE);

                //set section text
                holder.sectionText.setVisibility(View.VISIBLE);
                holder.sectionText.setText(note.getTitle());
                break;
            // note card
            case 1:
                //set card visibility
                holder.cardView.getBackground().setAlpha(255);
                holder.cardView.setCardElevation(cardElevation);
                holder.cardView.setUseCompatPadding(true);

                //set background colors (and text color if in selection mode)
                if (isSelectionMode()) {
                    holder.cardView.setCardBackgroundColor(note.isSelected() ? Color.LTGRAY : Color.WHITE);

                    holder.titleText.setTextColor(Color.BLACK);
                    holder.textText.setTextColor(Color.BLACK);
                    holder.dateTimeText.setTextColor(Color.BLACK);
                    // The checkbox image is tinted through DrawableCompat; if the resource lookup
                    // returns null, the checkbox is given a null button drawable.
                    Drawable icon = ContextCompat.getDrawable(context, R.drawable.btn_check);
                    if (icon != null) {
                        icon = DrawableCompat.wrap(icon);
                        DrawableCompat.setTintList(icon, ColorStateList.valueOf(Color.BLACK));
                    }
                    holder.doneCheckBox.setButtonDrawable(icon);
                    holder.templateIcon.setColorFilter(Color.BLACK);
                    holder.audioIcon.setColorFilter(Color.BLACK);
                    holder.alarmIcon.setColorFilter(Color.BLACK);
                    holder.starIcon.setColorFilter(Color.BLACK);
                } else {
                    holder.cardView.setCardBackgroundColor(note.getColor());

                    holder.titleText.setTextColor(textColor);
                    holder.textText.setTextColor(textColor);
                    holder.dateTimeText.setTextColor(textColor);
                    Drawable icon = ContextCompat.getDrawable(context, R.drawable.btn_check);
                    if (icon != null) {
                        icon = DrawableCompat.wrap(icon);
                        DrawableCompat.setTintList(icon, ColorStateList.valueOf(textColor));
                    }
                    holder.doneCheckBox.setButtonDrawable(icon);
                    holder.templateIcon.setColorFilter(textColor);
                    holder.audioIcon.setColorFilter(textColor);
                    holder.alarmIcon.setColorFilter(textColor);
                    holder.starIcon.setColorFilter(textColor);
                }

                //set visibility of subviews
                holder.sectionText.setVisibility(View.GONE);
                holder.titleText.setVisibility(View.VISIBLE);
                holder.textText.setVisibility(View.VISIBLE);
                holder.labelsText.setVisibility(MainActivity.showNoteSubtitle ? View.VISIBLE : View.GONE);
                holder.dateTimeText.setVisibility(MainActivity.showNoteDate ? View.VISIBLE : View.GONE);

                //set picture
                byte[] picBytes = note.getImage();
                // Hidden when the note has no image or thumbnails are off; the tag, cache lookup
                // and thumbnail task below still run in the second case.
                holder.picView.setVisibility(picBytes == null || !MainActivity.showNoteThumb ? View.GONE : View.VISIBLE);
                // The tag ties the view to this note's id and is handed to ThumbnailTask along
                // with it. It is set for every card, so a task still running for the note this
                // recycled view showed before no longer matches and leaves the picture alone.
                String tag = "ViewTag=" + note.getId();
                holder.picView.setTag(tag);
                if (picBytes != null) {
                    //check if bitmap is in cache
                    pictureBitmap = BitmapCache.get(note.getId());
                    if (pictureBitmap != null) {
                        holder.picView.setImageBitmap(pictureBitmap);
                    } else {
                        //resize bitmap
                        new ThumbnailTask(holder.picView, tag).execute(picBytes, note.getId());
                    }
                }

                //set picture counter
                holder.picCountText.setVisibility(holder.picView.getVisibility() == View.VISIBLE && note.getPicCount() > 1 ? View.VISIBLE : View.GONE);
                holder.picCountText.setText(note.getPicCount() > 1 ? FormatUtils.localizeDigits(String.valueOf(note.getPicCount()), MainActivity.digitType) : "");

                //to-do list note
                if (note.getType() == 2) {
                    holder.picView.setImageResource(R.drawable.ic_todo_list);
                    holder.picView.setVisibility(MainActivity.showNoteThumb ? View.VISIBLE : View.GONE);
                    holder.picView.getLayoutParams().height = (int) (pictureSize / 1.25);
                    holder.picView.getLayoutParams().width = (int) (pictureSize / 1.25);
                }

                //set done checkbox and text
                holder.doneCheckBox.setVisibility(!selectionMode && note.getType() != 0 ? View.VISIBLE : View.GONE);
                holder.doneCheckBox.setEnabled(!selectionMode && !note.isTrashed() && note.getType() != 2);
                holder.doneCheckBox.setChecked(note.isDone());
                String title = note.getTitle();
                if (note.getType() == 2) {
                    // Produces "<title> (<summary>)".
                    title = title.concat(" ").concat("(").concat(TodoListActivity.summarize(note.getBody())).concat(")");
                }

                //format title
                SpannableString title_formatted = new SpannableString(title);
                SpannableString text_formatted;

                String text = note.getType() == 2 ? TodoListActivity.joinTitles(note.getBody()) : note.getBody();
                text_formatted = new SpannableString(text);

                //check if note is searched for and highlight it
                if (!MainActivity.searchQuery.isEmpty()) {
                    // Background takes the card's text color and foreground its contrast,
                    // reversing the normal colors over the match.
                    int highlightColor = AppUtils.contrastColor(textColor);

                    //check if found in title
                    i = title.toLowerCase().indexOf(MainActivity.searchQuery);
                    if (i > -1) {
                        title_formatted.setSpan(new BackgroundColorSpan(textColor), i, i + MainActivity.searchQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        title_formatted.setSpan(new ForegroundColorSpan(highlightColor), i, i + MainActivity.searchQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    //check if found in text
                    i = text.toLowerCase().indexOf(MainActivity.searchQuery);
                    if (i > -1) {
                        text_formatted.setSpan(new BackgroundColorSpan(textColor), i, i + MainActivity.searchQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        text_formatted.setSpan(new ForegroundColorSpan(highlightColor), i, i + MainActivity.searchQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                //set title
                holder.titleText.setText(title_formatted);

                //set text
                holder.textText.setText(text_formatted);
                // Hidden when the stored body is empty or descriptions are off; the test uses the
                // raw body even for to-do notes, whose shown text comes from joinTitles.
                holder.textText.setVisibility(note.getBody().isEmpty() || !MainActivity.showNoteDesc ? View.GONE : View.VISIBLE);

                //set datetime
                holder.dateTimeText.setText(
                        note.getEditDate().isEmpty() ?
                                note.getAddDate().isEmpty() ?
                                        ""
                                        : FormatUtils.formatTime(note.getAddDate(), MainActivity.digitType) + " " + FormatUtils.formatDate(note.getAddDate(), MainActivity.digitType)
                                : FormatUtils.formatTime(note.getEditDate(), MainActivity.digitType) + " " + FormatUtils.formatDate(note.getEditDate(), MainActivity.digitType)
                );

                //set all icons
                holder.templateIcon.setVisibility(note.getTemplateId() > 0 ? View.VISIBLE : View.GONE);
                holder.audioIcon.setVisibility(note.hasAudio() ? View.VISIBLE : View.GONE);
                // A null and an empty alarm date both mean no alarm.
                holder.alarmIcon.setVisibility(note.getAlarmDate() == null || note.getAlarmDate().isEmpty() ? View.GONE : View.VISIBLE);
                holder.starIcon.setVisibility(note.isStarred() ? View.VISIBLE : View.GONE);

                //load labels
                if (MainActivity.showNoteSubtitle && note.hasLabels()) {
                    // The same string is set on the view and passed to TextLoader.load.
                    labelsTag = "ViewTag=" + note.getId();
                    holder.labelsText.setTag(labelsTag);

                    TextLoader.load(
                            note.getId(),
                            "...",
                            holder.labelsText,
                            labelsTag,
                            null
                    );
                } else {
                    holder.labelsText.setVisibility(View.GONE);
                    // Replaces the tag of the note this view showed before, so its label load or
                    // fade still under way no longer matches.
                    holder.labelsText.setTag("");
                }
                break;
        }
    }

    /**
     * The diff is computed before the list is cleared because NoteDiffCallback is handed this same
     * list object as the old items; the contents are then swapped in place and the changes
     * dispatched so only differing rows rebind.
     */
    public void updateNotes(List<Note> newItems) {
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new NoteDiffCallback(this.notes, newItems));

        notes.clear();
        notes.addAll(newItems);
        diffResult.dispatchUpdatesTo(this);
    }

    // View Holder
    class NoteViewHolder extends RecyclerView.ViewHolder {
        final CardView cardView;
        final TextView picCountText, titleText, labelsText, textText,
                dateTimeText, sectionText;
        final RelativeLayout contentLayout;
        final ImageView picView, templateIcon, audioIcon, alarmIcon, starIcon;
        final CheckBox doneCheckBox;

        /**
         * Holds views for one card. Text sizes are fixed here, so a later change to
         * MainActivity.cardFontSize only affects holders created afterwards.
         */
        NoteViewHolder(View itemView) {
            super(itemView);

            //find views
            cardView = itemView.findViewById(R.id.cv_Notes_Card);
            // Each holder built overwrites the static cardElevation and pictureSize with its
            // layout's own values, which binds use to restore cards.
            cardElevation = cardView.getCardElevation();
            contentLayout = itemView.findViewById(R.id.rl_Notes_Card);
            picCountText = itemView.findViewById(R.id.tv_Notes_Card_PicCount);
            picView = itemView.findViewById(R.id.iv_Notes_Card_Pic);
            pictureSize = picView.getLayoutParams().width;
            doneCheckBox = itemView.findViewById(R.id.cb_Notes_Card_Done);
            titleText = itemView.findViewById(R.id.tv_Notes_Card_Title);
            textText = itemView.findViewById(R.id.tv_Notes_Card_Text);
            labelsText = itemView.findViewById(R.id.tv_Notes_Card_Labels);
            dateTimeText = itemView.findViewById(R.id.tv_Notes_Card_DateTime_Edit);
            templateIcon = itemView.findViewById(R.id.iv_Notes_Card_Template);
            audioIcon = itemView.findViewById(R.id.iv_Notes_Card_Audio);
            alarmIcon = itemView.findViewById(R.id.iv_Notes_Card_Alarm);
            starIcon = itemView.findViewById(R.id.iv_Notes_Card_Star);
            sectionText = itemView.findViewById(R.id.tv_Notes_Card_Section);

            //set text size (1 = small, 3 = large)
            float titleSize = 18, textSize = 14, dateSize = 12;
            switch (MainActivity.cardFontSize) {
                case 1:
                    titleSize = 14;
                    textSize = 12;
                    dateSize = 10;
                    break;
                case 3:
                    titleSize = 22;
                    textSize = 18;
                    dateSize = 14;
                    break;
            }
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
            textText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            labelsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize - 1);
            dateTimeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, dateSize);

            //set checkbox listener
            doneCheckBox.setOnClickListener(v -> {
                // A CheckBox toggles itself before its click listener runs, so isChecked() here is
                // the new state passed on with the note id.
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION || checkListener == null) return;

                long id = notes.get(position).getId();
                checkListener.onCheckChanged(position, id, ((CheckBox) v).isChecked());
            });

            //set click and long-click listeners
            itemView.setOnClickListener(v -> {
                // The position is taken at click time, not bind time, so a moved card reports its
                // current row; NO_POSITION means the holder is no longer tied to a row.
                final int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;

                //is it a note or separator?
                if (notes.get(position).getStatus() != 1) return;

                long id = notes.get(position).getId();
                handleClick(position, id, v);
            });

            itemView.setOnLongClickListener(v -> {
                int position = getAdapterPosition();
                // Returning false for a separator or a missing listener leaves the long press
                // unconsumed.
                if (position == RecyclerView.NO_POSITION || longClickListener == null) return false;

                //is it a note or separator?
                if (notes.get(position).getStatus() != 1) return false;

                long id = notes.get(position).getId();
                return longClickListener.onLongClick(position, id, v);
            });
        }
    }

    /**
     * Ids below 1 are ignored. A click within 250 ms of the previous one fires the double-click
     * listener at once; otherwise the single-click listener runs 250 ms later unless a second
     * click has set doubleClicked by then. Clicks at 0 and 200 ms give one double click and no
     * single click; clicks at 0 and 400 ms give a single click at 250 ms and then a new pending
     * one.
     */
    private void handleClick(int position, long id, View v) {
        if (position == RecyclerView.NO_POSITION || id < 1) return;
        long clickTime = System.currentTimeMillis();

        if (clickTime - lastClickTime <= 250) {
            doubleClicked = true;

            // --- Double click ---
            if (doubleClickListener != null)
                doubleClickListener.onDoubleClick(position, id, v);
        } else {
            doubleClicked = false;

            // --- Single click ---
            v.postDelayed(() -> {
                if (!doubleClicked && singleClickListener != null) {
                    singleClickListener.onClick(position, id, v);
                }
            }, 250);
        }

        // Updated for both kinds of click, so a third quick click is measured from the second and
        // counts as another double click.
        lastClickTime = clickTime;
    }

    @Override
    public int getItemCount() {
        return notes.size();
    }

    /**
     * Only stores the flag; cards pick it up on their next bind.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Separators (status 2) are skipped; nothing is notified, so the caller has to refresh the
     * cards to show the change.
     */
    public void setAllChecked(boolean checkAll) {
        for (int i = 0; i < notes.size(); i++) {
            if (notes.get(i).getStatus() == 2) continue;
            notes.get(i).setSelected(checkAll);
        }
    }

    public void toggleChecked(int position) {
        // Separators cannot be selected.
        if (notes.get(position).getStatus() == 2) return;
        notes.get(position).setSelected(!notes.get(position).isSelected());
    }

    /**
     * Ids in list order of every item marked selected.
     */
    public ArrayList<Long> getCheckedIds() {
        ArrayList<Long> ids = new ArrayList<>();
        for (Note n : notes) {
            if (n.isSelected()) ids.add(n.getId());
        }
        return ids;
    }

    public ArrayList<Long> getAllIds() {
        ArrayList<Long> ids = new ArrayList<>();
        // Includes every item, separators too.
        for (Note n : notes) ids.add(n.getId());
        return ids;
    }

    // Interfaces
    public interface OnNoteCheckListener {
        void onCheckChanged(int position, long id, boolean isChecked);
    }

    public interface OnNoteClickListener {
        void onClick(int position, long id, View v);
    }

    public interface OnNoteLongClickListener {
        boolean onLongClick(int position, long id, View v);
    }

    public interface OnNoteDoubleClickListener {
        void onDoubleClick(int position, long id, View v);
    }
}
