/*
 * Hides the main activity's floating action button while the DoneFragment is selecting; otherwise
 * a scroll with dy of zero or less shows it and a positive dy hides it.
 */
package com.dalverex.simnote;

import androidx.recyclerview.widget.RecyclerView;

class CurrentScrollListener
        extends RecyclerView.OnScrollListener {

    final DoneFragment notesFragment;

    CurrentScrollListener(DoneFragment notesFragment) {
        super();
        this.notesFragment = notesFragment;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (this.notesFragment.isSelecting())
            ((MainActivity)this.notesFragment.requireActivity()).setFabVisible(false);
        else
            ((MainActivity) this.notesFragment.requireActivity()).setFabVisible(dy <= 0);
        super.onScrolled(recyclerView, dx, dy);
    }

}
