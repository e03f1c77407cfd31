package com.dalverex.simnote.model;

/**
 * The no-argument constructor leaves id at 0, done and repeat false, and title and description
 * null. The description string is never parsed here.
 */
public class Reminder {
    private long id;
    private boolean done;
    private String title;
    private String description;
    private boolean repeat;

    public Reminder() {

    }

    public Reminder(long pId, boolean pDone, String pTitle, String pDescription, boolean pRepeat) {
        this.id = pId;
        this.done = pDone;
        this.title = pTitle;
        this.description = pDescription;
        this.repeat = pRepeat;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }


    public void setDone(boolean done) {
        this.done = done;
    }


    public long getId() {
        return id;
    }

    public void setTitle(String pTitle) {
        this.title = pTitle;
    }

    public String getTitle() {
        return title;
    }


    public boolean isDone() {
        return this.done;
    }


}
