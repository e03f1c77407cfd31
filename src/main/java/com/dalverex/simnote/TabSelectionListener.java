package com.dalverex.simnote;

import com.google.android.material.tabs.TabLayout;

/**
 * Passes 0, 1 or 2 to styleTabFor depending on which callback fires.
 */
class TabSelectionListener implements TabLayout.OnTabSelectedListener {

    final MainActivity activity;

    TabSelectionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        MainActivity.styleTabFor(activity, tab, 0);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        MainActivity.styleTabFor(activity, tab, 1);
        // Tabs whose getPosition() value is below 3 count as list tabs.
        activity.lastTabIndex = tab.getPosition();
        activity.setListTabSelected(tab.getPosition() < 3);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        MainActivity.styleTabFor(activity, tab, 2);
    }
}
