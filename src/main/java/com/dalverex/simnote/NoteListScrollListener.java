package com.dalverex.simnote;

import androidx.recyclerview.widget.RecyclerView;

class NoteListScrollListener extends RecyclerView.OnScrollListener {
    final NoteListFragment fragment;

    NoteListScrollListener(NoteListFragment noteListFragment) {
        this.fragment = noteListFragment;
    }

    /**
     * Scrolling toward later items (dy > 0) hides the FAB, while scrolling back or no vertical
     * move shows it. In selection mode the FAB stays hidden.
     */
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (fragment.isSelecting()) {
            ((MainActivity) fragment.requireActivity()).setFabVisible(false);
        } else {
            ((MainActivity) fragment.requireActivity()).setFabVisible(dy <= 0);
        }
        super.onScrolled(recyclerView, dx, dy);
    }
}
