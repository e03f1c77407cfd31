package com.dalverex.simnote.model;

import com.dalverex.simnote.utils.AppUtils;

public class Schedule {

    /**
     * A new schedule always starts unchecked. Callers must call setChecked(true) to check it.
     */
    public Schedule(long pId, String pTitle, int pColor, int pNoteCount) {
        this.id = pId;
        this.title = pTitle;
        this.color = pColor;
        this.noteCount = pNoteCount;
        checked = false;

    }

    private long id;
    private String title;
    private int color;
    private int noteCount;
    private boolean checked;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getNoteCount() {
        return noteCount;
    }
    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }


    public boolean isChecked() {
        return checked;
    }

    /**
     * Only id, title and colour are compared. Two schedules that differ just in note count or
     * checked state are equal.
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
        if (this.color != other.color)
            return false;

        return true;

    }
}
