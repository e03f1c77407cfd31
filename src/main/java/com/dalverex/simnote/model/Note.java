/*
 * Mutable in-memory form of one note: numeric status, type and colour codes, text, dates, picture
 * and audio bytes, several flags, an alarm window, a template id and three label strings.
 * Everything is stored as passed, and nothing here derives one field from another, so hasAudio,
 * picCount and hasLabels can disagree with the data they describe. matchesDate reads the alarm
 * date as digits at fixed positions, and equals compares values field by field, the selection flag
 * included.
 */
package com.dalverex.simnote.model;

import com.dalverex.simnote.utils.AppUtils;

import java.util.Arrays;

public class Note {

    private long id;
    private int status;
    private int type;
    private int color;
    private String title;
    private String body;
    private String addDate;
    private String editDate;
    /**
     * Picture bytes held by reference: the constructor, setImage and getImage share the caller's
     * array, so changing that array later changes this note and what equals sees.
     */
    private byte[] image;
    /**
     * Stored apart from image; nothing here counts pictures, so the value is whatever the caller
     * supplied.
     */
    private int picCount;
    private byte[] audio;
    /**
     * Set only by the constructor and not derived from audio, so a note may hold audio bytes while
     * this is false, or the reverse.
     */
    private boolean hasAudio;
    private boolean starred;
    private boolean done;
    private boolean archived;
    private String alarmDate;
    private String alarmFrom;
    private String alarmTo;
    private long templateId;
    /**
     * Part of equals, so flipping it makes a note unequal to a copy taken before the change.
     */
    private boolean selected;
    private boolean trashed;
    /**
     * Label data lives in three separate strings, and nothing here checks that the ids, colours
     * and titles line up.
     */
    private String labelIds;
    private String labelColors;
    private String labelTitles;
    private boolean hasLabels;

    public Note() {
    }

    /**
     * Positional constructor for all 25 fields. Many neighbouring parameters share a type, so two
     * swapped booleans or strings still compile and store the wrong values.
     */
    public Note(long pId, int pStatus, int pType, int pColor, String pTitle, String pBody,
                String pAddDate, String pEditDate, byte[] pImage, int pPicCount, byte[] pAudio,
                boolean pHasAudio, boolean pStarred, boolean pDone, boolean pArchived,
                String pAlarmDate, String pAlarmFrom, String pAlarmTo, long pTemplateId,
                boolean pSelected, boolean pTrashed, String pLabelIds,
                String pLabelColors, String pLabelTitles, boolean pHasLabels) {
        this.id = pId;
        this.status = pStatus;
        this.type = pType;
        this.color = pColor;
        this.title = pTitle;
        this.body = pBody;
        this.addDate = pAddDate;
        this.editDate = pEditDate;
        this.image = pImage;
        this.picCount = pPicCount;
        this.audio = pAudio;
        this.hasAudio = pHasAudio;
        this.done = pDone;
        this.starred = pStarred;
        this.archived = pArchived;
        this.alarmDate = pAlarmDate;
        this.alarmFrom = pAlarmFrom;
        this.alarmTo = pAlarmTo;
        this.templateId = pTemplateId;
        this.selected = pSelected;
        this.trashed = pTrashed;
        this.labelIds = pLabelIds;
        this.labelColors = pLabelColors;
        this.labelTitles = pLabelTitles;
        this.hasLabels = pHasLabels;
    }

    public String getAlarmDate() {
        return alarmDate;
    }

    public void setLabelTitles(String pLabelTitles) {
        this.labelTitles = pLabelTitles;
    }

    public void setArchived(boolean pArchived) {
        this.archived = pArchived;
    }

    public void setImage(byte[] pImage) {
        this.image = pImage;
    }

    /**
     * Returns true only when the alarm date's year, month and day equal the arguments; a null or
     * empty alarm date gives false without parsing.
     */
    public boolean matchesDate(int pYear, int pMonth, int pDay) {
        if (this.alarmDate == null || this.alarmDate.isEmpty())
            return false;
        try {
            // The digits are read from indexes 0-3, 5-6 and 8-9, so the string needs at least ten
            // characters, and the characters at 4 and 7 are not checked. Leading zeros vanish in
            // parsing, so a month written as 04 matches pMonth 4; the caller's month must use the
            // same numbering as the stored string.
            final int noteYear = Integer.parseInt(this.alarmDate.substring(0, 4));
            final int noteMonth = Integer.parseInt(this.alarmDate.substring(5, 7));
            final int noteDay = Integer.parseInt(this.alarmDate.substring(8, 10));
            return noteYear == pYear && noteMonth == pMonth && noteDay == pDay;
        } catch (NumberFormatException pEx) {

        }
        // Non-numeric text in any of the three slots ends up here as false instead of an
        // exception.
        return false;
    }

    public String getAlarmFrom() {
        return alarmFrom;
    }

    public void setLabelColors(String pLabelColors) {
        this.labelColors = pLabelColors;
    }

    public void setSelected(boolean pSelected) {
        this.selected = pSelected;
    }

    public String getAlarmTo() {
        return alarmTo;
    }

    public void setStarred(boolean pStarred) {
        this.starred = pStarred;
    }

    public void setDone(boolean pDone) {
        this.done = pDone;
    }

    public byte[] getAudio() {
        return audio;
    }

    public int getColor() {
        return color;
    }


    /**
     * Compares most fields, but hasAudio, picCount, trashed and hasLabels are ignored. Notes differing
     * only in those count as equal.
     */
    @Override
    public boolean equals(final Object pObject) {
        // The same reference is equal at once, and no field comparison runs.
        if (this == pObject)
            return true;

        // instanceof also rejects null, so equals(null) returns false.
        if (!(pObject instanceof Note))
            return false;
        final Note other = (Note) pObject;

        // Primitive fields are tested first, so notes whose ids or codes differ return before any
        // string or array comparison.
        if (this.id != other.id)
            return false;
        if (this.type != other.type)
            return false;
        if (this.status != other.status)
            return false;
        if (this.color != other.color)
            return false;
        if (!AppUtils.contentEquals(this.title, other.title))
            return false;
        if (!AppUtils.contentEquals(this.body, other.body))
            return false;
        if (!AppUtils.contentEquals(this.addDate, other.addDate))
            return false;
        if (!AppUtils.contentEquals(this.editDate, other.editDate))
            return false;
        // Pictures and audio are compared byte by byte, so the cost grows with image size.
        if (!Arrays.equals(this.image, other.image))
            return false;
        // Arrays.equals treats two null arrays as equal and a null array against a non-null one as
        // unequal.
        if (!Arrays.equals(this.audio, other.audio))
            return false;
        if (this.done != other.done)
            return false;
        if (this.starred != other.starred)
            return false;
        if (this.archived != other.archived)
            return false;
        if (!AppUtils.contentEquals(this.alarmDate, other.alarmDate))
            return false;
        if (!AppUtils.contentEquals(this.alarmFrom, other.alarmFrom))
            return false;
        if (!AppUtils.contentEquals(this.alarmTo, other.alarmTo))
            return false;
        if (this.templateId != other.templateId)
            return false;
        if (!AppUtils.contentEquals(this.labelIds, other.labelIds))
            return false;
        if (!AppUtils.contentEquals(this.labelColors, other.labelColors))
            return false;
        if (!AppUtils.contentEquals(this.labelTitles, other.labelTitles))
            return false;
        if (this.selected != other.selected)
            return false;
        return true;

    }

    public String getAddDate() {
        return this.addDate;
    }

    public String getEditDate() {
        return this.editDate;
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

    public int getPicCount() {
        return this.picCount;
    }

    public long getTemplateId() {
        return this.templateId;
    }

    public String getTitle() {
        return this.title;
    }

    public int getStatus() {
        return this.status;
    }

    public int getType() {
        return type;
    }

    public boolean isArchived() {
        return this.archived;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public boolean isStarred() {
        return this.starred;
    }

    public boolean hasAudio() {
        return this.hasAudio;
    }

    /**
     * Returns the flag given at construction. It has no setter, so it stays fixed while
     * labelTitles and labelColors can change through theirs.
     */
    public boolean hasLabels() {
        return hasLabels;
    }

    public boolean isDone() {
        return this.done;
    }

    /**
     * trashed has no setter here, so it keeps its constructor value for the life of the object.
     */
    public boolean isTrashed() {
        return this.trashed;
    }

}
