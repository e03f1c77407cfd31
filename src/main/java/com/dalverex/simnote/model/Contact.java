/*
 * Mutable holder for an id, title, content, edit date-time and config string, each kept exactly as
 * passed, with no checks or parsing.
 */
package com.dalverex.simnote.model;

public class Contact {
    private long id;
    private String title;
    private String content;
    private String editDateTime;
    private String config;

    /**
     * Leaves id at 0 and every string null, so callers fill the fields through the setters.
     */
    public Contact() {

    }

    /**
     * Assigns each argument as given; the edit date-time stays a plain string, so its format is up
     * to the caller.
     */
    public Contact(long pId, String pTitle, String pContent, String pEditDateTime, String pConfig) {
        this.id = pId;
        this.title = pTitle;
        this.content = pContent;
        this.editDateTime = pEditDateTime;
        this.config = pConfig;
    }

    public String getContent() {
        return content;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setConfig(String config) {
        this.config = config;
    }


    public String getEditDateTime() {
        return editDateTime;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getId() {
        return id;
    }

    public void setEditDateTime(String editDateTime) {
        this.editDateTime = editDateTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
