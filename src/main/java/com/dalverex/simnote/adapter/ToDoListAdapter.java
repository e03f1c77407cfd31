/*
 * Draws Reminder rows for a to-do list in an ArrayAdapter and reports row clicks, long presses,
 * checkbox taps and menu taps, each by position, to caller-supplied listeners. The adapter never
 * edits the reminders itself; the listeners receive the position and make any change. A few
 * helpers read the same list to count done items, test for a title and pick the next id.
 */
package com.dalverex.simnote.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.dalverex.simnote.R;
import com.dalverex.simnote.model.Reminder;

import java.util.List;

/**
 * Adapter for to-do list rows
 */
public class ToDoListAdapter extends ArrayAdapter<Reminder> {

    private final Context context;
    private final int layoutResId;
    /**
     * Same list passed to the ArrayAdapter superclass; the helper methods and getView read it
     * directly.
     */
    private final List<Reminder> items;
    private final OnRowClickListener rowClickListener;
    private final OnRowLongClickListener longClickListener;
    private final OnRowCheckListener checkListener;
    private final OnRowMenuClickListener menuListener;

    public ToDoListAdapter(Context context, int layoutResourceId, List<Reminder> objects,
                           OnRowClickListener rowListener,
                           OnRowLongClickListener longListener,
                           OnRowCheckListener checkListener,
                           OnRowMenuClickListener menuListener) {
        super(context, layoutResourceId, objects);
        this.context = context;
        this.layoutResId = layoutResourceId;
        this.items = objects;
        this.rowClickListener = rowListener;
        this.longClickListener = longListener;
        this.checkListener = checkListener;
        this.menuListener = menuListener;
    }

    /**
     * get number of checked items
     */
    public int getCheckedCount() {
        int count = 0;
        for (Reminder r : items) {
            if (r.isDone()) count++;
        }
        return count;
    }

    /**
     * does the list contain a given title?
     *
     * @param title title to search for
     * @return returns true if the title exists
     */
    public boolean containsTitle(String title) {
        for (Reminder r : items) {
            // compareToIgnoreCase makes "Milk" and "milk" the same title.
            if (r.getTitle().compareToIgnoreCase(title) == 0) return true;
        }
        return false;
    }

    /**
     * return the largest id in the list plus one
     *
     * @return next id
     */
    public long nextId() {
        // Starts at 0, so an empty list or one with only negative ids gives 1; ids 3, 7 and 5 give
        // 8.
        long nextID = 0;
        for (Reminder r : items) {
            if (r.getId() >= nextID) nextID = r.getId();
        }
        return nextID + 1;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ToDoRowHolder holder;

        if (convertView == null) {
            // The context has to be an Activity, since it is cast to get the inflater.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(layoutResId, parent, false);

            holder = new ToDoRowHolder();
            holder.cardView = convertView.findViewById(R.id.cv_ToDo_List_Row);
            holder.rowLayout = convertView.findViewById(R.id.rl_ToDo_List_Row);
            holder.doneCheckBox = convertView.findViewById(R.id.cb_ToDo_List_Row_Done);
            holder.titleText = convertView.findViewById(R.id.tv_ToDo_List_Row_Title);
            holder.descText = convertView.findViewById(R.id.tv_ToDo_List_Row_Desc);
            holder.menuButton = convertView.findViewById(R.id.iv_ToDo_List_Row_Menu);

            convertView.setTag(holder);
        } else {
            holder = (ToDoRowHolder) convertView.getTag();
        }

        //ROW BACKGROUND
        holder.rowLayout.setOnClickListener(v -> {  //click
            if (rowClickListener != null) rowClickListener.onRowClick(position, v);
        });
        holder.rowLayout.setOnLongClickListener(v -> { //longClick
            return longClickListener != null && longClickListener.onRowLongClick(position, v);
        });

        //DONE CHECKBOX
        holder.doneCheckBox.setOnClickListener(v -> { //check/uncheck
            // Sends the opposite of the stored done flag rather than the checkbox's own state, and
            // leaves the reminder unchanged.
            if (checkListener != null)
                checkListener.onRowCheckChanged(position, !items.get(position).isDone(), v);
        });

        //ROW MENU
        holder.menuButton.setOnClickListener(v -> {  //click
            if (menuListener != null) menuListener.onMenuClick(position, v);
        });

        //ROW CONTENT
        Reminder r = items.get(position);

        // Done rows lie flat on a transparent card with dark gray text, open rows get elevation 5
        // and a white card with black text; both are set each time so a recycled row does not keep
        // the other look.
        holder.cardView.setCardElevation(r.isDone() ? 0 : 5);
        holder.cardView.setCardBackgroundColor(r.isDone() ? Color.TRANSPARENT : Color.WHITE);

        holder.doneCheckBox.setChecked(r.isDone());

        holder.titleText.setText(r.getTitle());
        holder.titleText.setTextColor(r.isDone() ? Color.DKGRAY : Color.BLACK);

        // A description of only whitespace counts as empty and hides the line.
        holder.descText.setVisibility(r.getDescription().trim().isEmpty() ? View.GONE : View.VISIBLE);
        holder.descText.setText(r.getDescription());
        holder.descText.setTextColor(r.isDone() ? Color.DKGRAY : Color.BLACK);

        return convertView;
    }

    //View-Holder class
    static class ToDoRowHolder {
        CardView cardView;
        RelativeLayout rowLayout;
        CheckBox doneCheckBox;
        TextView titleText, descText;
        ImageButton menuButton;
    }

    //interfaces
    public interface OnRowClickListener {
        void onRowClick(int pos, View v);
    }

    public interface OnRowLongClickListener {
        boolean onRowLongClick(int pos, View v);
    }

    public interface OnRowCheckListener {
        void onRowCheckChanged(int pos, boolean isChecked, View v);
    }

    public interface OnRowMenuClickListener {
        void onMenuClick(int pos, View v);
    }
}
