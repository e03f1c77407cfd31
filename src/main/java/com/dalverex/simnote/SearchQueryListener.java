/*
 * Feeds each change in the search box, lower-cased, into MainActivity's static searchQuery and
 * refreshes the current fragment.
 */
package com.dalverex.simnote;

import androidx.appcompat.widget.SearchView;

class SearchQueryListener implements SearchView.OnQueryTextListener {

    final MainActivity activity;

    SearchQueryListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning true marks the submit as handled, so SearchView takes no default action.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String txt) {
        MainActivity.searchQuery = txt.toLowerCase();
        // The flag is true only for an empty query, the same value a collapse passes.
        activity.refreshCurrentFragment(MainActivity.searchQuery.isEmpty());
        return true;
    }
}
