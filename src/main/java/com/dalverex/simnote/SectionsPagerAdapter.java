/*
 * Builds each of the pager's pages by position only when the pager first needs it and titles pages
 * from string resources. setPrimaryItem keeps the shown page's fragment and position in fields
 * that callers read through the two getters.
 */
package com.dalverex.simnote;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Five fixed pages. Also tracks the last fragment and position passed to setPrimaryItem().
 */
class SectionsPagerAdapter extends FragmentPagerAdapter {
    private final Context context;
    /**
     * Set in setPrimaryItem; until then currentPosition reads 0.
     */
    private Fragment currentFragment;
    private int currentPosition;

    SectionsPagerAdapter(Context context, FragmentManager fm) {
        // behavior 1: resume only the current fragment
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
    }

    @Override
    public int getCount() {
        // Must match the five cases in getPageTitle(int) and getItem(int), which cover positions 0 to 4 only.
        return 5;
    }

    /**
     * Because every page reports POSITION_UNCHANGED, notifyDataSetChanged keeps existing fragments
     * instead of recreating them.
     */
    @Override
    public int getItemPosition(Object object) {
        // position unchanged
        return POSITION_UNCHANGED;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return context.getString(R.string.sec_current);
            case 1:
                return context.getString(R.string.sec_done);
            case 2:
                return context.getString(R.string.sec_note);
            case 3:
                return context.getString(R.string.sec_archive);
            case 4:
                return context.getString(R.string.sec_trash);
        }
        // Positions outside 0 to 4 get no title.
        return null;
    }

    /**
     * May return a fragment the manager already holds or restored, rather than a new one from
     * getItem.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The fragment reference changes only when a different page becomes primary, while the
        // position is stored on every call.
        if (getCurrentFragment() != object) {
            currentFragment = (Fragment) object;
        }
        currentPosition = position;
        // The base class then moves the resumed state to this fragment under the
        // resume-only-current behavior.
        super.setPrimaryItem(container, position, object);
    }

    /**
     * Null until setPrimaryItem() has run at least once.
     */
    Fragment getCurrentFragment() {
        return currentFragment;
    }

    @Override
    public Fragment getItem(int position) {
        // Each call creates a new instance; FragmentPagerAdapter calls this only when no fragment
        // for that position is already attached.
        Fragment f;
        switch (position) {
            case 0:
                f = new CurrentNotesFragment();
                break;
            case 1:
                f = new DoneFragment();
                break;
            case 2:
                f = new NoteListFragment();
                break;
            case 3:
                f = new ArchiveFragment();
                break;
            case 4:
                f = new TrashFragment();
                break;
            default:
                return null;
        }

        return f;
    }

    int getCurrentPosition() {
        return currentPosition;
    }
}
