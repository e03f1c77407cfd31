package com.dalverex.simnote.model;

/**
 * One picture row of a note (pics table). type: 0 moved by the version 5 upgrade, 1 camera,
 * 2 gallery, 3 drawing (can be edited again). data holds the picture bytes.
 */
public class Attachment {
    private long id;
    private long noteId;
    private int type;
    private byte[] data;

    public Attachment(long pId, long pNoteId, int pType, byte[] pData) {
        this.id = pId;
        this.noteId = pNoteId;
        this.type = pType;
        this.data = pData;
    }

    public long getId() {
        return id;
    }

    public long getNoteId() {
        return noteId;
    }

    public int getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }
}
