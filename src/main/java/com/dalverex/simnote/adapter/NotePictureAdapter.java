/*
 * Binds note attachments to RecyclerView rows that show a picture loaded through ImageLoadTask,
 * with delete and paint buttons. Taps on the row and on each button go to separate listener
 * interfaces. A read-only flag hides both buttons. The adapter changes the list passed to its
 * constructor, and replacePictures refills that same list.
 */
package com.dalverex.simnote.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.simnote.R;
import com.dalverex.simnote.model.Attachment;
import com.dalverex.simnote.textfade.ImageLoadTask;

import java.util.ArrayList;
import java.util.List;

public class NotePictureAdapter extends RecyclerView.Adapter<NotePictureAdapter.PictureHolder> {
    // Declare class variables
    private final Context context;
    private final List<Attachment> pictures;
    private final OnItemClickListener onItemClickListener;
    private final OnDeleteListener onDeleteListener;
    private final OnPaintListener onPaintListener;
    /**
     * When true, onBindViewHolder hides the delete and paint buttons on every row.
     */
    private final boolean readOnly;

    /**
     * The constructor. Sets the parameters.
     */
    public NotePictureAdapter(Context context,
                              ArrayList<Attachment> pictures,
                              boolean readOnly,
                              OnItemClickListener onItemClickListener,
                              OnPaintListener onPaintListener,
                              OnDeleteListener onDeleteListener) {

        this.context = context;
        this.readOnly = readOnly;
        this.pictures = pictures;

        this.onItemClickListener = onItemClickListener;
        this.onDeleteListener = onDeleteListener;
        this.onPaintListener = onPaintListener;
    }

    @Override
    public int getItemCount() {
        return pictures.size();
    }

    @Override
    public long getItemId(int position) {
        return pictures.get(position).getId();
    }

    @Override
    public void onBindViewHolder(@NonNull PictureHolder holder, int position) {
        Attachment picture = pictures.get(position);

        if (readOnly) {
            holder.deleteButton.setVisibility(View.GONE);
            holder.paintButton.setVisibility(View.GONE);
        } else {
            holder.deleteButton.setVisibility(View.VISIBLE);
            // Paint is offered only for attachments of type 3, and delete is offered for all of
            // them.
            holder.paintButton.setVisibility(picture.getType() == 3 ? View.VISIBLE : View.GONE);
        }

        // The tag comes from the position; for example, position 4 gives ViewTag=4. The same
        // string is set on the image view and handed to ImageLoadTask along with the attachment's
        // data and id.
        String viewTag = "ViewTag=" + position;
        holder.picture.setTag(viewTag);
        new ImageLoadTask(holder.picture, viewTag).execute(picture.getData(), picture.getId());

    }

    /**
     * Refills in place without notifying observers, so the caller notifies afterwards. The
     * argument must not be the held list itself, because the clear would empty it.
     */
    public void replacePictures(ArrayList<Attachment> pictures) {
        this.pictures.clear();
        this.pictures.addAll(pictures);
    }

    @NonNull
    @Override
    public PictureHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PictureHolder(LayoutInflater.from(context).inflate(R.layout.rec_note_pic_row, parent, false));
    }

    class PictureHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView picture;
        final ImageButton deleteButton;
        final ImageButton paintButton;

        PictureHolder(@NonNull View itemView) {
            super(itemView);
            deleteButton = itemView.findViewById(R.id.ib_rnpr_Delete);
            paintButton = itemView.findViewById(R.id.ib_rnpr_Paint);
            picture = itemView.findViewById(R.id.iv_rnpr_pic);

            itemView.setOnClickListener(this);

            deleteButton.setOnClickListener(v -> {
                // The position is read when the tap happens; NO_POSITION or a null listener drops
                // the tap.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && onDeleteListener != null) {
                    // The holder's getItemId() returns the adapter's id only when stable ids are
                    // enabled for this adapter; otherwise it gives RecyclerView.NO_ID.
                    onDeleteListener.onDelete(position, getItemId(), v);
                }
            });
            paintButton.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && onPaintListener != null) {
                    onPaintListener.onPaint(position, getItemId(), v);
                }
            });
        }

        @Override
        public void onClick(View v) {
            if (getAdapterPosition() != RecyclerView.NO_POSITION && onItemClickListener != null) {
                onItemClickListener.onItemClick(getAdapterPosition(), getItemId(), v);
            }
        }
    }

    public interface OnDeleteListener {
        void onDelete(int position, long itemId, View v);
    }

    public interface OnPaintListener {
        void onPaint(int position, long itemId, View v);
    }

    public interface OnItemClickListener {
        void onItemClick(int position, long itemId, View v);
    }


}
