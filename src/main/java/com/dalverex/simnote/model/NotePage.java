/*
 * Carries one page of notes with a total and an id array, all stored by reference as passed;
 * nothing here checks that the list, the total and the ids agree.
 */
package com.dalverex.simnote.model;

import java.util.ArrayList;

public class NotePage {
    private int page;
    private ArrayList<Note> notes;
    private int total;
    private long[] ids;

    public NotePage(int pPage, ArrayList<Note> pNotes, int pTotal, long[] pIds) {
        this.page = pPage;
        this.notes = pNotes;
        this.total = pTotal;
        this.ids = pIds;
    }

    public ArrayList<Note> getNotes() {
        return notes;
    }

    public long[] getIds() {
        return ids;
    }

    public int getTotal() {
        return total;
    }

}
