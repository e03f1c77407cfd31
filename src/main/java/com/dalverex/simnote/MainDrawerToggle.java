/*
 * Extends the drawer toggle so that every opening of the navigation drawer refreshes it from
 * MainActivity state. On open it writes today's date into the drawer header, formatted with the
 * activity's static calendar type and digit type. It also makes that date clickable to jump the
 * month view back to the current month. Then it asks the activity to rebuild its calendar and
 * label sections.
 */
package com.dalverex.simnote;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dalverex.simnote.utils.FormatUtils;

/**
 * Keeps MainActivity for its fields. The hostActivity argument is only passed to the superclass.
 */
class MainDrawerToggle extends ActionBarDrawerToggle {

    final MainActivity activity;

    MainDrawerToggle(MainActivity activity, Activity hostActivity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(hostActivity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.activity = activity;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        TextView dateText = activity.findViewById(R.id.tv_drawer_header_Date);
        dateText.setText(FormatUtils.todayDate(MainActivity.calType, true, MainActivity.digitType));
        // A new click listener replaces the old one on each open. A click resets currentDate,
        // currentYear and currentMonth to today, then shows that month.
        dateText.setOnClickListener(v -> {
            activity.currentDate = FormatUtils.today(MainActivity.calType);
            // A null date leaves the year, the month and the shown month untouched.
            if (activity.currentDate != null) {
                activity.currentYear = activity.currentDate.getYear();
                activity.currentMonth = activity.currentDate.getMonth();
                MainActivity.showMonthFor(activity, activity.currentYear, activity.currentMonth);
            }
        });
        // These run on every open, so the calendar and label views are rebuilt each time the
        // drawer appears.
        activity.setupCalendar();
        activity.setupLabels();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
    }
}
