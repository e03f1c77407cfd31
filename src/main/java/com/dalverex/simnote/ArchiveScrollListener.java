/*
 * Hides MainActivity's floating action button while the given CurrentNotesFragment is in selection
 * mode; otherwise it shows the button on upward or zero scrolls (dy ≤ 0) and hides it on downward
 * ones.
 */
package com.dalverex.simnote;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

class ArchiveScrollListener extends RecyclerView.OnScrollListener {

    final CurrentNotesFragment fragment;

    ArchiveScrollListener(CurrentNotesFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        if (fragment.isSelectionMode())
            ((MainActivity) fragment.requireActivity()).setFabVisible(false);
        else
            ((MainActivity) fragment.requireActivity()).setFabVisible(dy <= 0);
        super.onScrolled(recyclerView, dx, dy);
    }
}
