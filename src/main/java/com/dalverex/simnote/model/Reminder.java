package com.dalverex.simnote.model;

/**
 * The no-argument constructor leaves id at 0, enabled and repeat false, and message and time null.
 * The time string is never parsed here.
 */
public class Reminder {
    private long id;
    private boolean enabled;
    private String message;
    private String time;
    private boolean repeat;

    public Reminder() {

    }

    public Reminder(long pId, boolean pEnabled, String pMessage, String pTime, boolean pRepeat) {
        this.id = pId;
        this.enabled = pEnabled;
        this.message = pMessage;
        this.time = pTime;
        this.repeat = pRepeat;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    public long getId() {
        return id;
    }

    public void setMessage(String pMessage) {
        this.message = pMessage;
    }

    public String getMessage() {
        return message;
    }


    public boolean isEnabled() {
        return this.enabled;
    }


}
