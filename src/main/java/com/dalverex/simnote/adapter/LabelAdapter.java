package com.dalverex.simnote.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalverex.simnote.MainActivity;
import com.dalverex.simnote.R;
import com.dalverex.simnote.model.Schedule;
import com.dalverex.simnote.utils.FormatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This adapter is used to show a list of labels with their note counts.
 */

public class LabelAdapter extends ArrayAdapter<Schedule> {
    // Declare class variables
    private final Context context;
    private final List<Schedule> labels;
    /**
     * -1 means no row is highlighted.
     */
    private int selectedPosition = -1;

    /**
     * The constructor. Sets the parameters.
     */
    public LabelAdapter(Context context, int resource, ArrayList<Schedule> labels) {
        super(context, resource, labels);

        // Assigning the parameters to class variables
        this.context = context;
        this.labels = labels;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    /**
     * Highlights the first label with this id. An id below 1, or one not found, clears the
     * highlight.
     */
    public void selectById(long id) {
        if (id >= 1) {
            for (int i = 0; i < labels.size(); i++) {
                if (labels.get(i).getId() == id) {
                    selectedPosition = i;
                    notifyDataSetChanged();
                    return;
                }
            }
        }
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * This mutates the list given to the constructor, which ArrayAdapter also holds. It does not
     * notify, so the caller must. Passing that same list leaves it empty, since it is cleared
     * first.
     */
    public void replaceLabels(ArrayList<Schedule> list) {
        labels.clear();
        labels.addAll(list);
    }

    /**
     * Overridden method to get count of list
     * (Important to show list in ListView)
     */
    @Override
    public int getCount() {
        return labels.size();
    }

    /**
     * Declare the method to get 'id' of target item in {@code labels}.
     */
    @Override
    public long getItemId(int position) {
        // Out-of-range positions give -1 instead of throwing.
        return (position >= 0 && position <= labels.size() - 1) ? labels.get(position).getId() : -1;
    }

    /**
     * An important method to initialize list view (to show list)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Declare 'holder' (holder view pattern)
        LabelHolder holder;

        // Declare 'row' (Row view that the method will return)
        View row;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            row = inflater.inflate(R.layout.rec_labels_lv_row, parent, false);

            holder = new LabelHolder();

            holder.rowLayout = row.findViewById(R.id.ll_label_lv_Row);
            holder.icon = row.findViewById(R.id.iv_ll_row_Icon);
            holder.title = row.findViewById(R.id.tv_ll_row_Title);
            holder.count = row.findViewById(R.id.tv_ll_row_Count);

            row.setTag(holder);
        } else {
            row = convertView;
            holder = (LabelHolder) row.getTag();
        }

        // Declare and initialize 'schedule' that holds the current label at 'position'
        Schedule schedule = labels.get(position);

        // set text title for label title
        holder.icon.setColorFilter(schedule.getColor());
        holder.title.setText(schedule.getTitle());
        // A zero count is hidden.
        holder.count.setVisibility(schedule.getNoteCount() > 0 ? View.VISIBLE : View.GONE);
        // Digits follow MainActivity.digitType.
        holder.count.setText(FormatUtils.localizeDigits(Integer.toString(schedule.getNoteCount()), MainActivity.digitType));
        // The else branch clears a highlight left on a recycled row.
        if (selectedPosition == position) {
            holder.rowLayout.setBackgroundResource(R.drawable.bg_border_top_bottom_hair);
        } else {
            holder.rowLayout.setBackgroundResource(0);
        }

        // 'return' the view to get shown
        return row;
    }

    /**
     * @return true, because each row in the list has `id`
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Holder View Pattern for making faster ListView.
     */
    static class LabelHolder {
        LinearLayout rowLayout;
        ImageView icon;
        TextView title;
        TextView count;
    }

}
