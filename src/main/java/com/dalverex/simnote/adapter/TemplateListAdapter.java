/*
 * Fills an adapter-backed list with Contact rows showing a title, a usage count and an optional
 * edit time, reusing row views through a holder stored in the row's tag. The count is filled in by
 * TemplateUsageLoader, keyed by a per-row tag string, with "..." passed along.
 */
package com.dalverex.simnote.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalverex.simnote.MainActivity;
import com.dalverex.simnote.R;
import com.dalverex.simnote.model.Contact;
import com.dalverex.simnote.textfade.TemplateUsageLoader;
import com.dalverex.simnote.utils.FormatUtils;

import java.util.ArrayList;
import java.util.List;

public class TemplateListAdapter extends ArrayAdapter<Contact> {

    private final Context context;
    private final List<Contact> items;
    private final String dateFormat;

    public TemplateListAdapter(Context context, int layoutResourceId, ArrayList<Contact> objects) {
        super(context, layoutResourceId, objects);
        this.context = context;
        this.items = objects;
        // Resource string used as a String.format pattern, with the time-and-date text as its only
        // argument.
        this.dateFormat = context.getString(R.string.note_datetime_edit);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    /**
     * Row ids come from Contact.getId, so the list treats them as stable across data changes.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TemplateRowHolder holder;

        // Child views are looked up once per inflated row and kept in a TemplateRowHolder on the
        // row's tag; recycled rows reuse it.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.rec_template_row, parent, false);

            holder = new TemplateRowHolder();
            holder.titleText = convertView.findViewById(R.id.tv_tr_Title);
            holder.countText = convertView.findViewById(R.id.tv_tr_Count);
            holder.dateTimeText = convertView.findViewById(R.id.tv_tr_DateTimeEdit);

            convertView.setTag(holder);
        } else {
            holder = (TemplateRowHolder) convertView.getTag();
        }

        Contact contact = items.get(position);
        holder.titleText.setText(contact.getTitle());

        //load count text
        String tag = "ViewTag=" + contact.getId();
        // Setting this on every bind replaces the tag of the contact a recycled row showed before.
        // The same string goes to TemplateUsageLoader.load.
        holder.countText.setTag(tag);
        TemplateUsageLoader.load(contact.getId(), "...", holder.countText, tag, null);

        //dateTimeText
        if (!contact.getEditDateTime().isEmpty()) {
            String timeText = FormatUtils.formatTime(contact.getEditDateTime(), MainActivity.digitType) + " " + FormatUtils.formatDate(contact.getEditDateTime(), MainActivity.digitType);
            String text = String.format(dateFormat, timeText);
            holder.dateTimeText.setVisibility(View.VISIBLE);
            holder.dateTimeText.setText(text);
        } else {
            holder.dateTimeText.setVisibility(View.GONE);
        }
        return convertView;
    }

    static class TemplateRowHolder {
        TextView titleText, countText, dateTimeText;
    }
}
