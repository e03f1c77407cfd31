/*
 * Reacts to the search menu item's action view expanding and collapsing. Both callbacks slide the
 * header view with the same arguments. Collapsing also clears the shared static search query and
 * refreshes the current fragment.
 */
package com.dalverex.simnote;

import android.view.MenuItem;

class SearchExpandListener implements MenuItem.OnActionExpandListener {

    final MainActivity activity;

    SearchExpandListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        MainActivity.animateSlideX(activity.headerView, true, 1);
        // Returning true from either callback lets the item go ahead and expand or collapse.
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        MainActivity.animateSlideX(activity.headerView, true, 1);
        MainActivity.searchQuery = "";
        activity.refreshCurrentFragment(true);
        return true;
    }
}
