/*
 * After a month-change Animation ends, moves MainActivity's current month by direction and redraws
 * that month. The year rolls over at the ends of the range.
 */
package com.dalverex.simnote;

import android.view.animation.Animation;

class MonthChangeAnimationListener implements Animation.AnimationListener {

    final MainActivity activity;
    final int direction;

    MonthChangeAnimationListener(MainActivity activity, int direction) {
        this.activity = activity;
        this.direction = direction;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Only sums of exactly 13 and 0 wrap. Month 12 with +1 gives 13, which becomes month 1 of
        // the next year. Month 1 with -1 gives 0, which becomes month 12 of the previous year.
        if (activity.currentMonth + direction == 13) {
            activity.currentMonth = 1;
            activity.currentYear++;
        } else if (activity.currentMonth + direction == 0) {
            activity.currentMonth = 12;
            activity.currentYear--;
        } else {
            activity.currentMonth += direction;
        }
        MainActivity.showMonthFor(activity, activity.currentYear, activity.currentMonth);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
