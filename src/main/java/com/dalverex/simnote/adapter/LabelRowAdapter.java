/*
 * Binds a list of Schedule labels to RecyclerView rows that show a title, a note count and a color
 * button. Taps on a row and on its rename, color and delete buttons go to separate listener
 * interfaces. Stable ids come from each Schedule's id, so a listener receives both the current
 * adapter position and the label id. The adapter keeps a reference to the list passed to its
 * constructor and changes that list, and replaceRows refills that same list.
 */
package com.dalverex.simnote.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.simnote.MainActivity;
import com.dalverex.simnote.R;
import com.dalverex.simnote.model.Schedule;
import com.dalverex.simnote.utils.FormatUtils;

import java.util.ArrayList;
import java.util.List;

public class LabelRowAdapter extends RecyclerView.Adapter<LabelRowAdapter.RowHolder> {
    // Declare class variables
    private final Context context;
    private final List<Schedule> labels;
    /**
     * Any of these listeners may be null; the matching taps are then ignored.
     */
    private final OnItemClickListener onItemClickListener;
    private final OnRenameListener onRenameListener;
    private final OnColorListener onColorListener;
    private final OnDeleteListener onDeleteListener;

    /**
     * The constructor. Sets the parameters.
     */
    public LabelRowAdapter(Context context,
                           ArrayList<Schedule> labels,
                           OnItemClickListener onItemClickListener,
                           OnRenameListener onRenameListener,
                           OnColorListener onColorListener,
                           OnDeleteListener onDeleteListener) {

        this.context = context;
        this.labels = labels;

        this.onItemClickListener = onItemClickListener;
        this.onRenameListener = onRenameListener;
        this.onColorListener = onColorListener;
        this.onDeleteListener = onDeleteListener;

        // Makes RowHolder.getItemId() return the label id from getItemId below, not NO_ID.
        setHasStableIds(true);
    }

    private int getColorAt(int position) {
        return labels.get(position).getColor();
    }

    private String getTitleAt(int position) {
        return labels.get(position).getTitle();
    }

    @Override
    public int getItemCount() {
        return labels.size();
    }

    @Override
    public long getItemId(int position) {
        // The position must be inside the list. Each label's id must be unique for the ids to stay
        // stable.
        return labels.get(position).getId();
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int position) {
        Schedule schedule = labels.get(position);
        holder.title.setText(schedule.getTitle());
        // The count uses the digits chosen by MainActivity.digitType and is hidden when it is zero
        // or below.
        holder.count.setText(FormatUtils.localizeDigits(Integer.toString(schedule.getNoteCount()), MainActivity.digitType));
        holder.count.setVisibility(schedule.getNoteCount() > 0 ? View.VISIBLE : View.GONE);
        holder.colorButton.setColorFilter(schedule.getColor());
    }

    /**
     * Refills the held list in place without notifying observers, so the screen changes only after
     * the caller notifies. The argument must be a different list object, because the clear would
     * empty it too.
     */
    public void replaceRows(ArrayList<Schedule> labels) {
        this.labels.clear();
        this.labels.addAll(labels);
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(R.layout.rec_label_row, parent, false));
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        final TextView count;
        final ImageButton renameButton;
        final ImageButton colorButton;
        final ImageButton deleteButton;

        RowHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_rlr_row_Title);
            count = itemView.findViewById(R.id.tv_rlr_row_Count);
            renameButton = itemView.findViewById(R.id.ib_rlr_row_Rename);
            colorButton = itemView.findViewById(R.id.ib_rlr_row_Color);
            deleteButton = itemView.findViewById(R.id.ib_rlr_row_Delete);

            itemView.setOnClickListener(this);
            renameButton.setOnClickListener(v -> {
                // The position is read when the tap happens because rows can move. NO_POSITION
                // means the row is being removed or laid out, and the tap is dropped.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && onRenameListener != null) {
                    // Passes the label's current title along with its position and id.
                    onRenameListener.onRename(position, getItemId(), getTitleAt(position), v);
                }
            });
            colorButton.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && onColorListener != null) {
                    // Passes the label's current color value along with its position and id.
                    onColorListener.onColor(position, getItemId(), getColorAt(position), v);
                }
            });
            deleteButton.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && onDeleteListener != null) {
                    onDeleteListener.onDelete(position, getItemId(), v);
                }

            });
        }

        @Override
        public void onClick(View v) {
            // A row tap passes the same position and listener checks as the buttons.
            if (getAdapterPosition() != RecyclerView.NO_POSITION && onItemClickListener != null) {
                onItemClickListener.onItemClick(getAdapterPosition(), getItemId(), v);
            }
        }
    }

    public interface OnDeleteListener {
        void onDelete(int position, long itemId, View v);
    }

    public interface OnRenameListener {
        void onRename(int position, long itemId, String value, View v);
    }

    public interface OnItemClickListener {
        void onItemClick(int position, long itemId, View v);
    }

    public interface OnColorListener {
        void onColor(int position, long itemId, int value, View v);
    }

}
