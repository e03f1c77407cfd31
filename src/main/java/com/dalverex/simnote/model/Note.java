package com.dalverex.simnote.model;

import com.dalverex.simnote.utils.AppUtils;

import java.util.Arrays;

/**
 * Mutable data holder for one note. Strings and byte arrays are stored by reference in both
 * directions.
 */
public class Note {

    private long id;
    private int type;
    private int color;
    private int sortOrder;
    private String title;
    private String body;
    private String category;
    private String tags;
    private byte[] image;
    private int version;
    private byte[] thumbnail;
    private boolean pinned;
    private boolean done;
    private boolean starred;
    private boolean archived;
    private String alarmDate;
    private String createdAt;
    private String modifiedAt;
    private long timestamp;
    private boolean trashed;
    private boolean locked;
    private String subtitle;
    private String location;
    private String extra;
    private boolean reminder;

    /**
     * Leaves every field at its default: null strings and arrays, zero numbers and false flags.
     */
    public Note() {
    }

    /**
     * Takes every field in declaration order. Many neighbouring String and boolean parameters
     * share a type, so swapped arguments still compile.
     */
    public Note(long pId, int pType, int pColor, int pSortOrder, String pTitle, String pBody,
                String pCategory, String pTags, byte[] pImage, int pVersion, byte[] pThumbnail,
                boolean pPinned, boolean pDone, boolean pStarred, boolean pArchived,
                String pAlarmDate, String pCreatedAt, String pModifiedAt, long pTimestamp,
                boolean pTrashed, boolean pLocked, String pSubtitle,
                String pLocation, String pExtra, boolean pHasReminder) {
        this.id = pId;
        this.type = pType;
        this.color = pColor;
        this.sortOrder = pSortOrder;
        this.title = pTitle;
        this.body = pBody;
        this.category = pCategory;
        this.tags = pTags;
        this.image = pImage;
        this.version = pVersion;
        this.thumbnail = pThumbnail;
        this.pinned = pPinned;
        this.done = pDone;
        this.starred = pStarred;
        this.archived = pArchived;
        this.alarmDate = pAlarmDate;
        this.createdAt = pCreatedAt;
        this.modifiedAt = pModifiedAt;
        this.timestamp = pTimestamp;
        this.trashed = pTrashed;
        this.locked = pLocked;
        this.subtitle = pSubtitle;
        this.location = pLocation;
        this.extra = pExtra;
        this.reminder = pHasReminder;
    }

    public String getAlarmDate() {
        return alarmDate;
    }

    public void setExtra(String pJson) {
        this.extra = pJson;
    }

    public void setArchived(boolean pArchived) {
        this.archived = pArchived;
    }

    public void setImage(byte[] pImage) {
        this.image = pImage;
    }

    /**
     * Reads alarmDate by fixed position: year from characters 0-3, month from 5-6, day from 8-9.
     * Separators are never checked. Month and day are compared exactly as written, so callers must
     * use the same numbering. A non-empty value must have at least 10 characters, or substring
     * throws.
     */
    public boolean matchesDate(int pYear, int pMonth, int pDay) {
        if (this.alarmDate == null || this.alarmDate.isEmpty())
            return false;
        try {
            final int noteYear = Integer.parseInt(this.alarmDate.substring(0, 4));
            final int noteMonth = Integer.parseInt(this.alarmDate.substring(5, 7));
            final int noteDay = Integer.parseInt(this.alarmDate.substring(8, 10));
            return noteYear == pYear && noteMonth == pMonth && noteDay == pDay;
        } catch (NumberFormatException pEx) {

        }
        // Reached when any of the three fields is not numeric. Such a note matches no date.
        return false;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setLocation(String pLocation) {
        this.location = pLocation;
    }

    public void setTrashed(boolean pTrashed) {
        this.trashed = pTrashed;
    }

    public String getModifiedAt() {
        return modifiedAt;
    }

    public void setStarred(boolean pStarred) {
        this.starred = pStarred;
    }

    public void setDone(boolean pDone) {
        this.done = pDone;
    }

    public byte[] getThumbnail() {
        return thumbnail;
    }

    public int getSortOrder() {
        return sortOrder;
    }


    /**
     * Compares most fields, but pinned, version, locked and reminder are ignored. Notes differing
     * only in those count as equal.
     */
    @Override
    public boolean equals(final Object pObject) {
        if (this == pObject)
            return true;

        if (!(pObject instanceof Note))
            return false;
        final Note other = (Note) pObject;

        if (this.id != other.id)
            return false;
        if (this.color != other.color)
            return false;
        if (this.type != other.type)
            return false;
        if (this.sortOrder != other.sortOrder)
            return false;
        if (!AppUtils.contentEquals(this.title, other.title))
            return false;
        if (!AppUtils.contentEquals(this.body, other.body))
            return false;
        if (!AppUtils.contentEquals(this.category, other.category))
            return false;
        if (!AppUtils.contentEquals(this.tags, other.tags))
            return false;
        // Images and thumbnails are compared byte by byte, so the cost grows with image size.
        if (!Arrays.equals(this.image, other.image))
            return false;
        if (!Arrays.equals(this.thumbnail, other.thumbnail))
            return false;
        if (this.done != other.done)
            return false;
        if (this.starred != other.starred)
            return false;
        if (this.archived != other.archived)
            return false;
        if (!AppUtils.contentEquals(this.alarmDate, other.alarmDate))
            return false;
        if (!AppUtils.contentEquals(this.createdAt, other.createdAt))
            return false;
        if (!AppUtils.contentEquals(this.modifiedAt, other.modifiedAt))
            return false;
        if (this.timestamp != other.timestamp)
            return false;
        if (!AppUtils.contentEquals(this.subtitle, other.subtitle))
            return false;
        if (!AppUtils.contentEquals(this.location, other.location))
            return false;
        if (!AppUtils.contentEquals(this.extra, other.extra))
            return false;
        if (this.trashed != other.trashed)
            return false;
        return true;

    }

    public String getCategory() {
        return this.category;
    }

    public String getTags() {
        return this.tags;
    }

    public long getId() {
        return id;
    }

    public String getBody() {
        return body;
    }

    public byte[] getImage() {
        return this.image;
    }

    public int getVersion() {
        return this.version;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getTitle() {
        return this.title;
    }

    public int getType() {
        return this.type;
    }

    public int getColor() {
        return color;
    }

    public boolean isArchived() {
        return this.archived;
    }

    public boolean isTrashed() {
        return this.trashed;
    }

    public boolean isStarred() {
        return this.starred;
    }

    public boolean isPinned() {
        return this.pinned;
    }

    public boolean isReminder() {
        return reminder;
    }

    public boolean isDone() {
        return this.done;
    }

    public boolean isLocked() {
        return this.locked;
    }

}
