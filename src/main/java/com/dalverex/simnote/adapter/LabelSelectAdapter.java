package com.dalverex.simnote.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalverex.simnote.R;
import com.dalverex.simnote.model.Schedule;

import java.util.ArrayList;
import java.util.List;

/**
 * This adapter is used to show a list of labels with check boxes.
 */
public class LabelSelectAdapter extends ArrayAdapter<Schedule> {
    // Declare class variables
    private final Context context;
    private final List<Schedule> labels;

    /**
     * The constructor. Sets the parameters.
     */
    public LabelSelectAdapter(Context context, int resource, ArrayList<Schedule> labels) {
        super(context, resource, labels);

        // Assigning the parameters to class variables
        this.context = context;
        this.labels = labels;
    }

    /**
     * Ids come back in list order.
     */
    public ArrayList<Long> getCheckedIds() {
        ArrayList<Long> ids = new ArrayList<>();

        for (Schedule label : labels) {
            if (label.isChecked()) {
                ids.add(label.getId());
            }
        }
        return ids;
    }

    /**
     * Checked state lives on the Schedule objects themselves, so it is shared with whoever owns
     * the list.
     */
    public void toggleChecked(int position) {
        labels.get(position).setChecked(!labels.get(position).isChecked());
        notifyDataSetChanged();
    }

    /**
     * Only sets labels as checked and never unchecks. A null or empty list returns without
     * notifying.
     */
    public void setCheckedIds(ArrayList<Long> ids) {
        if (ids == null || ids.size() == 0) {
            return;
        }

        for (int i = 0; i < labels.size(); i++) {
            if (ids.contains(labels.get(i).getId())) {
                labels.get(i).setChecked(true);
            }
        }
        notifyDataSetChanged();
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
        // No range check. An invalid position throws.
        return labels.get(position).getId();
    }

    /**
     * An important method to initialize list view (to show list)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Declare 'holder' (holder view pattern)
        CheckHolder holder;

        // Declare 'row' (Row view that the method will return)
        View row;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            row = inflater.inflate(R.layout.rec_labels_set_row, parent, false);

            holder = new CheckHolder();

            holder.icon = row.findViewById(R.id.iv_rls_row_Icon);
            holder.title = row.findViewById(R.id.tv_rls_row_Title);
            holder.checkBox = row.findViewById(R.id.cb_rls_row_Check);
            row.setTag(holder);
        } else {
            row = convertView;
            holder = (CheckHolder) row.getTag();
        }

        // Declare and initialize 'schedule' that holds the current label at 'position'
        Schedule schedule = labels.get(position);

        holder.icon.setColorFilter(schedule.getColor());
        holder.title.setText(schedule.getTitle());
        // Set on every bind because check boxes are recycled.
        holder.checkBox.setChecked(schedule.isChecked());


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
    static class CheckHolder {
        ImageView icon;
        TextView title;
        CheckBox checkBox;
    }


}
