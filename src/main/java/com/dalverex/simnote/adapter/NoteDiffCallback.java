/*
 * Lets DiffUtil compare two note lists, using note equality to match items and ids to compare
 * contents.
 */
package com.dalverex.simnote.adapter;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;

import com.dalverex.simnote.MainActivity;
import com.dalverex.simnote.model.Note;

import java.util.List;

public class NoteDiffCallback extends DiffUtil.Callback {
    private final List<Note> oldList;
    private final List<Note> newList;

    NoteDiffCallback(List<Note> oldList, List<Note> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }
    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // While MainActivity.searchQuery is not empty, no pair counts as the same item, so
        // DiffUtil reports every old note removed and every new one inserted.
        return oldList.get(oldItemPosition).equals(newList.get(newItemPosition))
                && MainActivity.searchQuery.isEmpty();
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // Only ids are compared, so a matched note with the same id is never reported as changed.
        return oldList.get(oldItemPosition).getId() == newList.get(newItemPosition).getId();
    }

    @Nullable
    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        return super.getChangePayload(oldItemPosition, newItemPosition);
    }
}
