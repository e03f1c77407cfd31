package com.dalverex.simnote;

import com.google.android.material.tabs.TabLayout;

/**
 * Passes 0, 1 or 2 to updateTabState depending on which callback fires.
 */
class TabSelectionListener implements TabLayout.OnTabSelectedListener {

    final MainActivity activity;

    TabSelectionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void c(TabLayout.Tab tab) {
        activity.updateTabState(tab, 0);
    }

    @Override
    public void b(TabLayout.Tab tab) {
        activity.updateTabState(tab, 1);
        // Tabs whose c() value is below 3 count as list tabs.
        activity.selectedTab = tab.c();
        activity.setListTabSelected(tab.c() < 3);
    }

    @Override
    public void a(TabLayout.Tab tab) {
        activity.updateTabState(tab, 2);
    }
}
