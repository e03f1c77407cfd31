package com.dalverex.simnote.model;

import com.dalverex.simnote.utils.AppUtils;

public class Schedule {

    /**
     * A new schedule always starts disabled. Callers must call setEnabled(true) to turn it on.
     */
    public Schedule(long pId, String pTitle, int pHour, int pMinute) {
        this.id = pId;
        this.title = pTitle;
        this.hour = pHour;
        this.minute = pMinute;
        enabled = false;

    }

    private long id;
    private String title;
    private int hour;
    private int minute;
    private boolean enabled;

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getMinute() {
        return minute;
    }
    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }


    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Only id, title and hour are compared. Two schedules that differ just in minute or enabled
     * are equal.
     */
    @Override
    public boolean equals(final Object pObject) {
        if (pObject == null)
            return false;
        if (!(pObject instanceof Schedule))
            return false;
        final Schedule other = (Schedule) pObject;

        if (this.id != other.id)
            return false;
        if (!AppUtils.contentEquals(this.title, other.title))
            return false;
        if (this.hour != other.hour)
            return false;

        return true;

    }
}
