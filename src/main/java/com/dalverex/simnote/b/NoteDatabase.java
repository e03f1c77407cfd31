package com.dalverex.simnote.b;

import android.app.Dialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Window;

import com.dalverex.simnote.MainActivity;
import com.dalverex.simnote.R;
import com.dalverex.simnote.TodoListActivity;
import com.dalverex.simnote.WidgetProvider;
import com.dalverex.simnote.model.Attachment;
import com.dalverex.simnote.model.Contact;
import com.dalverex.simnote.model.NotePage;
import com.dalverex.simnote.model.Note;
import com.dalverex.simnote.model.Schedule;
import com.dalverex.simnote.utils.AppUtils;
import com.dalverex.simnote.utils.DateValue;
import com.dalverex.simnote.utils.FormatUtils;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

// SQL helper
public class NoteDatabase extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the old and new values, and
     * each increase needs its own case there.
     */
    private static final int    DATABASE_VERSION    = 9;   // database version
    private static final String DATABASE_NAME       = "simNote";  // database name
    /**
     * Supplies the separator strings, preferences and widget access. The same sep_date value
     * builds stored dates and SQL range bounds, and the text comparisons depend on both using it.
     */
    private final Context context;  // context
    private static final SecureRandom random = new SecureRandom();  // random number generator


    // constructor
    public NoteDatabase(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }


    /**
     * Receives "SUCCESS" or "FAILED" from VacuumTask.
     */
    public interface ResultCallback {
        void onResult(String result);
    }

    // sqlite local table related
    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate builds the latest schema in one go, and onUpgrade never runs for a fresh
        // database, so every table, column or index an upgrade case adds must also appear here.
        // notes.pic holds only a 0/1 flag; the picture bytes live in the pics table.
        db.execSQL("CREATE TABLE IF NOT EXISTS notes (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, type INT NOT NULL, color INT NOT NULL, title VARCHAR NOT NULL, note TEXT, datetime_add VARCHAR NOT NULL, datetime_edit VARCHAR NOT NULL, pic INT, audio BLOB, starred BOOL NOT NULL, done BOOL NOT NULL, archive BOOL NOT NULL, date_alarm VARCHAR, time_alarm_from VARCHAR, time_alarm_to VARCHAR, template_id INT, trash BOOL);");// notes
        db.execSQL("CREATE INDEX notes_by_type ON notes(type);");// by type
        db.execSQL("CREATE INDEX notes_by_title ON notes(title);");// by title
        db.execSQL("CREATE INDEX notes_by_datetime_add ON notes(datetime_add);");// by datetime_add
        db.execSQL("CREATE INDEX notes_by_datetime_edit ON notes(datetime_edit);");// by datetime_edit
        db.execSQL("CREATE INDEX notes_by_done ON notes(done);");// by done
        db.execSQL("CREATE INDEX notes_by_archive ON notes(archive);");// by archive
        db.execSQL("CREATE TABLE IF NOT EXISTS pics (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, note_id INT NOT NULL, type INT NOT NULL, pic BLOB);");// pics
        db.execSQL("CREATE INDEX pics_by_note_id ON pics(note_id);");// by note_id
        db.execSQL("CREATE TABLE IF NOT EXISTS templates (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, title VARCHAR NOT NULL, content TEXT, datetime_edit VARCHAR NOT NULL, config TEXT);");// templates
        db.execSQL("CREATE INDEX templates_by_datetime_edit ON templates(datetime_edit);");// by datetime_edit
        db.execSQL("CREATE TABLE IF NOT EXISTS labels (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, title VARCHAR NOT NULL, color INT);");// labels
        db.execSQL("CREATE TABLE IF NOT EXISTS note_label (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, note_id INT NOT NULL, label_id INT NOT NULL);");// note_label
        db.execSQL("CREATE INDEX note_label_by_note ON note_label(note_id);");// by note
        db.execSQL("CREATE INDEX note_label_by_label ON note_label(label_id);");// by label
    } // end onCreate()



    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){

        // Runs every migration step from the one after oldVersion up to newVersion, in order, so a
        // database several versions behind passes through each intermediate schema. Each case may
        // rely on what the earlier cases created, so new steps belong at the end, together with a
        // matching change to onCreate and DATABASE_VERSION.
        for (int i = oldVersion + 1; i <= newVersion; i++) {
            switch (i){
                case 2: {
                     db.execSQL("ALTER TABLE notes ADD COLUMN date_alarm VARCHAR;");
                    break;
                }


                case 3: {
                    // Every row is read and turned into an UPDATE statement before anything is
                    // written, so the cursor is never walked over a table it is changing. Dates
                    // are rebuilt from format 1 into format 2. date_alarm can be read here because
                    // step 2 added it.
                    Cursor cursor = db.rawQuery("SELECT id, datetime_add, datetime_edit, date_alarm FROM notes;", null);
                    ArrayList<String> queries = new ArrayList<>();
                    if (cursor.moveToFirst()) {
                        do {
                            String datetime_add = cursor.getString(cursor.getColumnIndex("datetime_add"));// notes > datetime_add
                            String datetime_edit = cursor.getString(cursor.getColumnIndex("datetime_edit"));// notes > datetime_edit
                            String date_alarm = cursor.getString(cursor.getColumnIndex("date_alarm"));// notes > date_alarm
                            String id = cursor.getString(cursor.getColumnIndex("id"));// notes > id
                            queries.add("UPDATE notes SET " +
                                    "datetime_add = \'" + formatDateTime(datetime_add, 1, 2) + "\', " +
                                    "datetime_edit = \'" + formatDateTime(datetime_edit, 1, 2) + "\', " +
                                    "date_alarm = \'" + formatDateOnly(date_alarm, 1, 2) + "\' " +
                                    "WHERE id = " + id + ";");
                        } while (cursor.moveToNext());
                    }
                    else {
                        // An empty table has nothing to convert, so this step ends here.
                        cursor.close();
                        break;
                    }
                    cursor.close();


                    try {
                        // All rewrites commit together: if any statement throws,
                        // setTransactionSuccessful is skipped and endTransaction rolls every row
                        // back.
                        db.beginTransaction();

                        for (String query : queries) {
                            db.execSQL(query);
                        }


                        db.setTransactionSuccessful();
                    }
                    finally {
                        db.endTransaction();
                    }

                    break;
                }


                case 4: {
                     db.execSQL("ALTER TABLE notes ADD COLUMN time_alarm_from VARCHAR;");
                     db.execSQL("ALTER TABLE notes ADD COLUMN time_alarm_to VARCHAR;");
                    break;
                }


                case 5: {
                    db.execSQL("CREATE TABLE IF NOT EXISTS pics (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, note_id INT NOT NULL, type INT NOT NULL, pic BLOB);");// pics
                    db.execSQL("CREATE INDEX pics_by_note_id ON pics(note_id);");// by note_id
                    // Copies each existing picture into pics with type 0 before the two updates
                    // below overwrite notes.pic; running the updates first would lose the image
                    // bytes. The null id lets AUTOINCREMENT assign a new key.
                    db.execSQL("INSERT INTO pics SELECT null, id, 0, pic FROM notes WHERE pic IS NOT NULL;");// move pics
                    // Rows with a picture become 1 first. They are then no longer NULL, so the
                    // next statement turns only the rows without a picture into 0.
                    db.execSQL("UPDATE notes SET pic = 1 WHERE pic IS NOT NULL;");// existence flag of pic for >> note_id
                    db.execSQL("UPDATE notes SET pic = 0 WHERE pic IS NULL;");// existence flag of pic for >> note_id
                    break;
                }


                case 6: {
                    try {
                        // ALTER TABLE throws when the column already exists; the exception is
                        // swallowed so the remaining steps still run on such databases.
                        db.execSQL("ALTER TABLE notes ADD COLUMN pic BLOB;");// try to fix column missing fault
                    }
                    catch (Exception ignored) {}// ignore exceptions in fixing column missing
                    break;
                }


                case 7: {
                    db.execSQL("CREATE TABLE IF NOT EXISTS templates (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, title VARCHAR NOT NULL, content TEXT, datetime_edit VARCHAR NOT NULL, config TEXT);");// templates
                    db.execSQL("CREATE INDEX templates_by_datetime_edit ON templates(datetime_edit);");// by datetime_edit
                    db.execSQL("ALTER TABLE notes ADD COLUMN template_id INT;");
                    break;
                }


                case 8: {
                    db.execSQL("ALTER TABLE notes ADD COLUMN trash BOOL;");// new column called >> trash
                    // Existing rows get NULL in a newly added column, and NULL fails every "trash
                    // = 0" filter. The explicit 0 keeps old notes visible in every list.
                    db.execSQL("UPDATE notes SET trash = 0;");// changing value >> trash
                    break;
                }


                case 9: {
                    db.execSQL("CREATE TABLE IF NOT EXISTS labels (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, title VARCHAR NOT NULL, color INT);");// labels
                    db.execSQL("CREATE TABLE IF NOT EXISTS note_label (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, note_id INT NOT NULL, label_id INT NOT NULL);");// note_label
                    db.execSQL("CREATE INDEX note_label_by_note ON note_label(note_id);");// by note
                    db.execSQL("CREATE INDEX note_label_by_label ON note_label(label_id);");// by label
                    break;
                }
            }
        }
    } // end onUpgrade()


    // formatting the string parts as date value
    private String formatStoredDate(String dateStr, byte requestedFormat, boolean addTime){

        // prevent processing whitespaces
        if (dateStr.trim().isEmpty())
            return "";


        // Expects stored text with the year at 0-3, the month at 5-6 and the day at 8-9. Anything
        // longer than 10 characters carries a time, read from index 13, so the three characters
        // after the date are skipped. The source format is always 2, the stored one;
        // requestedFormat picks the calendar for display. Empty or whitespace-only input returns
        // "".
        String date = dateStr.substring(0, 10);// substring date value
        String time = "";// initialize time value
        if (dateStr.length() > 10)
            time = dateStr.substring(10 + 3);// substring time value
        DateValue converted = FormatUtils.convertDate(Integer.parseInt(date.substring(0, 4)),// year
                Integer.parseInt(date.substring(5, 7)),// month
                Integer.parseInt(date.substring(8 , 10)),// day
                (byte) 2,
                requestedFormat);
        // The result stays "" when the conversion fails, so callers get an empty value rather than
        // a partial date.
        dateStr = "";
        // Locale.ENGLISH keeps the zero-padded numbers in ASCII digits whatever the device locale.
        // The substring, parseInt and text comparisons elsewhere in this class rely on that.
        if (converted != null){
            // build date/time value
            dateStr = String.format(Locale.ENGLISH, "%04d", converted.getYear());// year
            dateStr += context.getString(R.string.sep_date);// separator
            dateStr += String.format(Locale.ENGLISH, "%02d", converted.getMonth());// month
            dateStr += context.getString(R.string.sep_date);// separator
            dateStr += String.format(Locale.ENGLISH, "%02d", converted.getDay());// day

            // With addTime, the padded date built above is replaced by the AppUtils.formatDate
            // result. The time is appended in both cases whenever the input had one.
            if (addTime) {
                dateStr = AppUtils.formatDate(converted.getYear(),
                        converted.getMonth(), converted.getDay(), context.getString(R.string.sep_date));// get formatted date
            }// end if


            if (!time.isEmpty()){
                dateStr += context.getString(R.string.sep_datetime);
                dateStr += time;// add time value
            }// end if
        }// end if converted
        return dateStr;

    }// end formatStoredDate()

    // formatting the date part of a string
    private String formatDateOnly(String dateStr, int sourceFormat, int destFormat){
        // Used by the version 3 migration. Reads only the first 10 characters, laid out as in
        // formatStoredDate, and converts them from sourceFormat to destFormat. Returns "" for null
        // (date_alarm of rows older than version 2) or empty input, or a failed conversion.
        if (dateStr == null || dateStr.isEmpty())
            return "";

        String date = dateStr.substring(0, 10);// substring date value
        DateValue converted = FormatUtils.convertDate(Integer.parseInt(date.substring(0, 4)),// year
                Integer.parseInt(date.substring(5, 7)),// month
                Integer.parseInt(date.substring(8 , 10)),// day
                (byte) sourceFormat,
                (byte) destFormat);
        dateStr = "";
        if (converted != null) {
            // build date value
            dateStr = String.format(Locale.ENGLISH, "%04d", converted.getYear());// year
            dateStr += context.getString(R.string.sep_date);// separator
            dateStr += String.format(Locale.ENGLISH, "%02d", converted.getMonth());// month
            dateStr += context.getString(R.string.sep_date);// separator
            dateStr += String.format(Locale.ENGLISH, "%02d", converted.getDay());// day
        }

        return dateStr;

    }// end formatDateOnly()

    // formatting both parts of the string as date/time value
    private String formatDateTime(String dateTimeStr, int sourceFormat, int destFormat){
        // Like formatDateOnly but also carries the time, copied unchanged from index 13 onward, so
        // the input must be at least 13 characters long.
        if (dateTimeStr.isEmpty())
            return "";


        String date = dateTimeStr.substring(0, 10);// substring date value
        String time = dateTimeStr.substring(10 + 3);// substring time value
        DateValue converted = FormatUtils.convertDate(Integer.parseInt(date.substring(0, 4)),// year
                Integer.parseInt(date.substring(5, 7)),// month
                Integer.parseInt(date.substring(8 , 10)),// day
                (byte) sourceFormat,
                (byte) destFormat);
        dateTimeStr = "";
        if (converted != null){
            // build date/time value
            dateTimeStr = String.format(Locale.ENGLISH, "%04d", converted.getYear());// year
            dateTimeStr += context.getString(R.string.sep_date);// separator
            dateTimeStr += String.format(Locale.ENGLISH, "%02d", converted.getMonth());// month
            dateTimeStr += context.getString(R.string.sep_date);// separator
            dateTimeStr += String.format(Locale.ENGLISH, "%02d", converted.getDay());// day

            dateTimeStr += context.getString(R.string.sep_datetime);// time separator

            dateTimeStr += time;// time value
        }

        return dateTimeStr;

    }// end formatDateTime()


    // shorten a label title, cutting at the last space while it is longer than 20 characters
    private String shortenTitle(String title) {
        // Cuts at the last space again and again until 20 characters or fewer remain. A longer
        // title with no space is cut to its first 15 characters. Every call works on a shorter
        // string, so the recursion ends. Example: "Weekly grocery shopping list" (28) becomes
        // "Weekly grocery shopping" (23), then "Weekly grocery" (14).
        return (title.length() > 20 ? title.contains(" ") ?
                shortenTitle(title.substring(0, title.lastIndexOf(" ")).trim()) : title.substring(0, 15)
                : title.trim()).trim();
    }// end shortenTitle()


    // get alarm notes in the shown month (year and month in the calendar type of MainActivity)
    public ArrayList<Note> notesWithAlarmsInRange(int year, int month){

        ArrayList<Note> notes = new ArrayList<>();


        String[] dateRange = FormatUtils.alarmDateRange(year, month,
                MainActivity.calType, context.getString(R.string.sep_date));


        // null means the range could not be built. Callers must tell this apart from an empty
        // list, which means no alarms fall in the range.
        if (dateRange == null)
            return null;
        // The range bounds are compared as text. This follows date order because stored dates are
        // year-first and zero-padded with one fixed separator, so 2021-03-05 sorts before
        // 2021-03-12.
        String query = "SELECT id, type, title, note, starred, done, archive, date_alarm, time_alarm_from, time_alarm_to FROM notes " +
                "WHERE " +
                "(trash = 0) AND " +
                "(type = 1) AND " +
                "(date_alarm >= \'" + dateRange[0] + "\') AND " +
                "(date_alarm <= \'" + dateRange[1] + "\')";


        SQLiteDatabase db = getReadableDatabase();
            // Returns null rather than reading while this thread holds the database in a
            // transaction or lock.
            if (db.inTransaction() || db.isDbLockedByCurrentThread())
                return null;
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()){
            do {
                String date_alarm = cursor.getString(cursor.getColumnIndex("date_alarm"));// notes > date_alarm
                // Only rows with an alarm date become notes; the status is always 1 and the color
                // 0.
                if (date_alarm == null || date_alarm.isEmpty())
                    continue;


                Note note = new Note(cursor.getLong(cursor.getColumnIndex("id")), 1,// id, status
                        cursor.getInt(cursor.getColumnIndex("type")), 0,// type, color
                        cursor.getString(cursor.getColumnIndex("title")),// title
                        cursor.getString(cursor.getColumnIndex("note")), "", "", null, 0, null, false,// note
                        cursor.getInt(cursor.getColumnIndex("starred")) == 1,
                        cursor.getInt(cursor.getColumnIndex("done")) == 1,
                        cursor.getInt(cursor.getColumnIndex("archive")) == 1,
                        MainActivity.formatDateFromDb(context, cursor.getString(cursor.getColumnIndex("date_alarm"))),// date_alarm
                        cursor.getString(cursor.getColumnIndex("time_alarm_from")),// time_alarm_from
                        cursor.getString(cursor.getColumnIndex("time_alarm_to")),// time_alarm_to
                        -1L, false, false, "", "", "", false);// template_id

                notes.add(note);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return notes;

    }// end notesWithAlarmsInRange()


    // get active alarm notes which are due now
    public ArrayList<Note> getDueAlarmNotes() {

        ArrayList<Note> notes = new ArrayList<>();
        String today = FormatUtils.todayDate((byte) 2, false, (byte) 2);
        // "HH:mm" is 24-hour and zero-padded like the stored alarm times, so text comparison
        // follows clock order: "09:05" < "14:30". Locale.ENGLISH keeps the digits ASCII.
        String now = new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(new Date());
        if (today == null || today.isEmpty() || now == null || now.isEmpty())
            return null;

        // A note is due when its alarm date is today or earlier and the current time lies between
        // time_alarm_from and time_alarm_to, both ends included. The time window is checked
        // against the current time even for past dates. IFNULL rules out both NULL and empty
        // dates, and the oldest dates come first.
        String query = "SELECT id, type, title, note, starred, done, date_alarm, time_alarm_from, time_alarm_to FROM notes " +
                "WHERE (trash = 0) AND (type = 1) AND (done = 0) AND (archive = 0) AND " +
                "(IFNULL(date_alarm, '') <> '') AND " +
                "(date_alarm <= \'" + today + "\') AND " +
                "(time_alarm_from <= \'" + now + "\') AND " +
                "(time_alarm_to >= \'" + now + "\') ORDER BY date_alarm";

        SQLiteDatabase db = getReadableDatabase();
        if (db.inTransaction() || db.isDbLockedByCurrentThread())
            return null;
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()){
            do {
                Note note = new Note(cursor.getLong(cursor.getColumnIndex("id")), 1,
                        cursor.getInt(cursor.getColumnIndex("type")), 0,
                        cursor.getString(cursor.getColumnIndex("title")),
                        cursor.getString(cursor.getColumnIndex("note")), "", "", null, 0, null, false,
                        cursor.getInt(cursor.getColumnIndex("starred")) == 1,
                        cursor.getInt(cursor.getColumnIndex("done")) == 1, false,
                        cursor.getString(cursor.getColumnIndex("date_alarm")),
                        cursor.getString(cursor.getColumnIndex("time_alarm_from")),
                        cursor.getString(cursor.getColumnIndex("time_alarm_to")), -1L, false, false, "", "", "",
                        false);
                notes.add(note);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return notes;
    }// end getDueAlarmNotes()


    /**
     * typeIds is a comma-separated list of type numbers placed directly in the SQL, and an empty
     * value means no type filter. Each note is written as title, content, added date, then " - "
     * and the edited date when it was edited, followed by a dashed line.
     */
    public String exportNotesText(String typeIds, boolean archiveSelected) {
        StringBuilder outputText = new StringBuilder();
        String query = "SELECT id, type, title, note, pic, datetime_add, datetime_edit, " +
                "CASE WHEN datetime_edit IS NULL OR datetime_edit = \'\' " +
                "THEN datetime_add " +
                "ELSE datetime_edit " +
                "END AS datetime" +
                ", (SELECT '|' || GROUP_CONCAT(label_id, '|') || '|' FROM note_label WHERE note_id= n.id) as label_ids " +
                "FROM notes n WHERE trash = 0 AND ";
        query += (typeIds.isEmpty() ? "" : " (type IN (" + typeIds + ")");

        // append archive
        if (!archiveSelected)
            query += (typeIds.isEmpty() ? " archive = 0 " : " AND archive = 0) ");
        else
            query += (typeIds.isEmpty() ? " archive = 1 " : " OR archive = 1) ");

        query += orderClause();// append sorting values
        SQLiteDatabase db = getReadableDatabase();// get database
        Cursor cursor = db.rawQuery(query, null);// get database cursor
        if (cursor.moveToFirst()){
            do {
                outputText.append(cursor.getString(cursor.getColumnIndex("title")));// title
                outputText.append("\n");
                String contentNote = cursor.getString(cursor.getColumnIndex("note"));// note
                if (cursor.getInt(cursor.getColumnIndex("type")) == 2)
                    contentNote = TodoListActivity.joinTitles(contentNote);
                outputText.append(contentNote);
                outputText.append("\n");
                outputText.append(formatStoredDate(cursor.getString(cursor.getColumnIndex("datetime_add")),
                        MainActivity.calType, true));// datetime_add
                String datetime_edit = cursor.getString(cursor.getColumnIndex("datetime_edit"));
                // datetime_edit stays "" until the first edit because addNote stores "", so only
                // edited notes get the second date.
                if (!datetime_edit.trim().isEmpty()) {
                    outputText.append(" - ");
                    outputText.append(formatStoredDate(datetime_edit, MainActivity.calType, true));
                }// datetime_edit
                outputText.append("\n------------------------------------------\n");
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return outputText.toString();
    }// end exportNotesText()


    // export the selected notes as text
    public String exportSelectedNotesText(ArrayList<Long> noteIds) {
        StringBuilder outputText = new StringBuilder();
        // A null or empty list yields "IN ()", which SQLite accepts and which matches no rows, so
        // the result is "".
        String query = "SELECT id, type, title, note, pic, datetime_add, datetime_edit, " +
                "CASE WHEN datetime_edit IS NULL OR datetime_edit = \'\' " +
                "THEN datetime_add " +
                "ELSE datetime_edit " +
                "END AS datetime" +
                ", (SELECT '|' || GROUP_CONCAT(label_id, '|') || '|' FROM note_label WHERE note_id= n.id) as label_ids " +
                "FROM notes n WHERE trash = 0 AND  id IN (" + toSqlIdList(noteIds) + ") ";
        query += orderClause();// append sorting values
        SQLiteDatabase db = getReadableDatabase();// get database
        Cursor cursor = db.rawQuery(query, null);// get database cursor
        if (cursor.moveToFirst()){
            do {
                outputText.append(cursor.getString(cursor.getColumnIndex("title")));// title
                outputText.append("\n");
                String contentNote = cursor.getString(cursor.getColumnIndex("note"));// note
                if (cursor.getInt(cursor.getColumnIndex("type")) == 2)
                    contentNote = TodoListActivity.joinTitles(contentNote);
                outputText.append(contentNote);
                outputText.append("\n");
                outputText.append(formatStoredDate(cursor.getString(cursor.getColumnIndex("datetime_add")),
                        MainActivity.calType, true));// datetime_add
                String datetime_edit = cursor.getString(cursor.getColumnIndex("datetime_edit"));
                if (!datetime_edit.trim().isEmpty()) {
                    outputText.append(" - ");
                    outputText.append(formatStoredDate(datetime_edit, MainActivity.calType, true));
                }// datetime_edit
                outputText.append("\n------------------------------------------\n");
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return outputText.toString();
    }// end exportSelectedNotesText()


    /*** ******************** sqlite database related ****************************/
    // insert a new note, returns -1 if the title is already used
    public long addNote(int type, int color, String title, String noteText, int pic, byte[] audio, boolean starred,
            boolean done, boolean archived, String dateAlarm, String timeAlarmFrom, String timeAlarmTo, long templateId) {

        // findNoteIdByTitle returns -1 when the check is off and 0 when the title is free, so only
        // a positive id blocks the insert. This method also returns -1 when db.insert fails, so -1
        // alone does not tell the two cases apart.
        if (findNoteIdByTitle(title) > 0)
            return -1;

        SQLiteDatabase db = getWritableDatabase();// get writable database
        ContentValues values = new ContentValues();// create new map of values to be inserted
        values.put("type", type);
        values.put("color", color);
        values.put("title", title);
        values.put("note", noteText);
        values.put("datetime_add", currentTimestamp());
        // Empty, not NULL: "never edited" is tested as "" by the CASE expressions in the queries,
        // by the exports and by deleteFilteredNotes.
        values.put("datetime_edit", "");
        values.put("pic", pic);
        values.put("audio", audio);
        values.put("starred", starred ? 1 : 0);
        values.put("done", done ? 1 : 0);
        values.put("archive", archived ? 1 : 0);
        // Alarm date and times pass through normalizeDigits before storage because they are later
        // compared as text in SQL.
        values.put("date_alarm", FormatUtils.normalizeDigits(dateAlarm));
        values.put("time_alarm_from", FormatUtils.normalizeDigits(timeAlarmFrom));
        values.put("time_alarm_to", FormatUtils.normalizeDigits(timeAlarmTo));
        values.put("template_id", templateId);
        values.put("trash", 0);
        long noteId = db.insert("notes", null, values);
        db.close();

        refreshWidgets(context);// update widget
        return noteId;
    }// end addNote()


    // update an existing note, returns -1 if another note uses the title
    public long updateNote(long noteId, int type, int color, String title, String noteText, int pic, byte[] audio,
            boolean starred, boolean done, String dateAlarm, String timeAlarmFrom, String timeAlarmTo, long templateId) {

        // A note may keep its own title; only a different note with that title blocks the update.
        // Returns the number of rows changed (0 when the id does not exist) or -1. archive, trash
        // and datetime_add are left untouched.
        long existingId = findNoteIdByTitle(title);
        if (existingId > 0 && existingId != noteId)
            return -1;

        SQLiteDatabase db = getWritableDatabase();// get writable database
        ContentValues values = new ContentValues();// create new map of values to be inserted
        values.put("type", type);
        values.put("color", color);
        values.put("title", title);
        values.put("note", noteText);
        values.put("datetime_edit", currentTimestamp());
        values.put("pic", pic);
        values.put("audio", audio);
        values.put("starred", starred ? 1 : 0);
        values.put("done", done ? 1 : 0);
        values.put("date_alarm", FormatUtils.normalizeDigits(dateAlarm));
        values.put("time_alarm_from", FormatUtils.normalizeDigits(timeAlarmFrom));
        values.put("time_alarm_to", FormatUtils.normalizeDigits(timeAlarmTo));
        values.put("template_id", templateId);
        long recordsUpdated = db.update("notes", values, "id = ?", new String[]{String.valueOf(noteId)});
        db.close();

        refreshWidgets(context);// update widget
        return recordsUpdated;
    }// end updateNote()


    // update an existing template, returns -1 if another template uses the title
    public long updateTemplate(long templateId, String title, String content, String config) {

        // Same rule as updateNote: a template may keep its own title, and -1 means another
        // template already uses it.
        long existingId = findTemplateIdByTitle(title);
        if (existingId > 0 && existingId != templateId)
            return -1;

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("content", content);
        values.put("datetime_edit", currentTimestamp());
        values.put("config", config);
        long recordsUpdated = db.update("templates", values, "id = ?", new String[]{String.valueOf(templateId)});
        db.close();

        return recordsUpdated;
    }// end updateTemplate()


    // insert a new label, returns -1 if the title is already used
    public long addLabel(String title, int color) {

        if (findLabelIdByTitle(title) > 0)
            return -1;

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("color", color);
        long labelId = db.insert("labels", null, values);
        db.close();

        return labelId;
    }// end addLabel()


    // insert a new template, returns -1 if the title is already used
    public long addTemplate(String title, String content, String config) {

        if (findTemplateIdByTitle(title) > 0)
            return -1;

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("content", content);
        values.put("datetime_edit", currentTimestamp());
        values.put("config", config);
        long templateId = db.insert("templates", null, values);
        db.close();

        return templateId;
    }// end addTemplate()


    // check and retrieve duplicate note title
    public long findNoteIdByTitle(String title){

        // check duplicate
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Three outcomes: -1 when the "uniqueTitles" preference is off (it defaults to on), 0 when
        // no note uses the title, otherwise the id of the first match.
        boolean duplicateCheck = sharedPreferences.getBoolean("uniqueTitles", true);
        if (!duplicateCheck) {
            return -1;// allowed to use more than one time
        }// end if this

        long noteId;// id of the note existing with the same title, if 0 >> doesn't exist
        SQLiteDatabase db = getReadableDatabase();
        // Checklists (type 2) are left out, so their titles never block another note. Trashed
        // notes are still included.
        Cursor cursor = db.rawQuery("SELECT id FROM notes WHERE (type <> 2) AND (title = ?)", new String[]{title});
        noteId = cursor.moveToFirst() ? cursor.getLong(cursor.getColumnIndex("id")) : 0;
        cursor.close();
        db.close();

        return noteId;
    }// end findNoteIdByTitle()

    // check and retrieve duplicate label title
    public long findLabelIdByTitle(String title){


        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Same three outcomes as findNoteIdByTitle, controlled by "uniqueTitlesLabel".
        boolean duplicateCheck = sharedPreferences.getBoolean("uniqueTitlesLabel", true);
        if (!duplicateCheck) {
            return -1;
        }// end if this

        long labelId;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT id FROM labels WHERE (title = ?)", new String[]{title});
        labelId = cursor.moveToFirst() ? cursor.getLong(cursor.getColumnIndex("id")) : 0;
        cursor.close();
        db.close();

        return labelId;
    }// end findLabelIdByTitle()


    // check and retrieve duplicate template title
    public long findTemplateIdByTitle(String title){

        // check duplicate
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Same three outcomes as findNoteIdByTitle, controlled by "uniqueTitlesTemplate".
        boolean duplicateCheck = sharedPreferences.getBoolean("uniqueTitlesTemplate", true);
        if (!duplicateCheck) {
            return -1;// allowed to use more than one time
        }// end if this

        long templateId;// id of the template existing with the same title, if 0 >> doesn't exist

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT id FROM templates WHERE (title = ?)", new String[]{title});
        templateId = cursor.moveToFirst() ? cursor.getLong(cursor.getColumnIndex("id")) : 0;
        cursor.close();
        db.close();

        return templateId;
    }// end findTemplateIdByTitle()


    // build colored label chips for the given label ids
    public Spannable getLabelsSpannable(ArrayList<Long> labelIds) {

        // null for a null or empty list. An empty builder comes back when none of the ids exist.
        if (labelIds == null || labelIds.size() < 1)
            return null;

        SpannableStringBuilder builder = new SpannableStringBuilder();
        String query = "SELECT * FROM labels WHERE id IN (" + toSqlIdList(labelIds) + ")";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()){
            do {
                int start = builder.length();
                String title = shortenTitle(cursor.getString(cursor.getColumnIndex("title")));
                int color = cursor.getInt(cursor.getColumnIndex("color"));
                int textColor = AppUtils.contrastColor(color);
                builder.append(title);
                // Each chip gets the label color behind it and a contrasting text color, over
                // exactly its own characters. EXCLUSIVE_EXCLUSIVE keeps text inserted later at
                // either edge uncolored. For "Work" and "Home" the result is "Work Home", with
                // chips at [0,4) and [5,9) and the separator at [4,5).
                builder.setSpan(new BackgroundColorSpan(color), start, title.length() + start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new ForegroundColorSpan(textColor), start, title.length() + start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (!cursor.isLast()) {
                    // transparent separator between labels
                    int separatorStart = builder.length();
                    builder.append(" ");
                    // Color 0 is fully transparent in ARGB, so the space between chips shows no
                    // background. No space follows the last chip.
                    builder.setSpan(new BackgroundColorSpan(Color.TRANSPARENT), separatorStart, separatorStart + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return builder;
    }// end getLabelsSpannable()


    // build colored label chips for the labels of a note
    public Spannable getNoteLabelsSpannable(long noteId) {

        // null only for ids below 1. A note without labels gives an empty builder.
        if (noteId < 1)
            return null;

        SpannableStringBuilder builder = new SpannableStringBuilder();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT labels.title, labels.color FROM note_label JOIN labels ON note_label.label_id = labels.id WHERE note_id = ?",
                new String[]{String.valueOf(noteId)});
        if (cursor.moveToFirst()){
            do {
                int start = builder.length();
                String title = shortenTitle(cursor.getString(cursor.getColumnIndex("title")));
                int color = cursor.getInt(cursor.getColumnIndex("color"));
                int textColor = AppUtils.contrastColor(color);
                builder.append(title);
                builder.setSpan(new BackgroundColorSpan(color), start, title.length() + start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new ForegroundColorSpan(textColor), start, title.length() + start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (!cursor.isLast()) {
                    // transparent separator between labels
                    int separatorStart = builder.length();
                    builder.append(" ");
                    builder.setSpan(new BackgroundColorSpan(Color.TRANSPARENT), separatorStart, separatorStart + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return builder;
    }// end getNoteLabelsSpannable()


    // archive notes
    public void setNotesArchived(ArrayList<Long> noteIds, boolean archived){

        if (noteIds == null || noteIds.size() < 1){
            return;
        }
        String noteIdsStr = toSqlIdList(noteIds);
        ContentValues values;
        SQLiteDatabase db;

        db  = getWritableDatabase();// get writable database
        values = new ContentValues();// create new map of values to be inserted
        values.put("archive", (archived ? 1 : 0));
        db.update("notes", values, "(id IN (" + noteIdsStr + "))", null);
        db.close();
        refreshWidgets(context);
    }// end setNotesArchived()

    // add label to notes
    public void addLabelsToNotes(ArrayList<Long> noteIds, ArrayList<Long> labelIds) {

        if (noteIds == null || noteIds.size() < 1) {
            return;
        }
        String noteIdsStr = toSqlIdList(noteIds);

        ContentValues values;
        SQLiteDatabase db;


        db = getWritableDatabase();

        // Removes every existing label link of these notes first, so this call replaces labels
        // rather than adding to them. An empty labelIds leaves the notes with no labels. The
        // delete runs before the transaction starts.
        db.delete("note_label", "(note_id IN (" + noteIdsStr + "))", null);


        try {
            db.beginTransaction();

            // One link row per label and note pair: 2 notes and 3 labels give 6 rows.
            for (Long labelId : labelIds){
                for (Long noteId: noteIds) {
                    values = new ContentValues();
                    values.put("note_id", noteId);
                    values.put("label_id", labelId);
                    db.insert("note_label", null, values);
                }
            }

            db.setTransactionSuccessful();
        }
        finally{
            db.endTransaction();
        }

        db.close();
        refreshWidgets(context);// update widget

    }// end addLabelsToNotes()


    // move notes to trash
    public void moveNotesToTrash(ArrayList<Long> noteIds){

        if (noteIds == null || noteIds.size() < 1)
            return;
        String notesIdsStr = toSqlIdList(noteIds);// id list of notes comma separated
        SQLiteDatabase db;
        ContentValues values;

        db  = getWritableDatabase();// get writable database
        values = new ContentValues();// create new map of values to be inserted
        // The edit time doubles as the moment the note entered the trash, and purgeOldTrash
        // measures trash age from it.
        values.put("datetime_edit", currentTimestamp());// datetime_edit
        values.put("trash", 1);// trash

        db.update("notes", values, "(id IN (" + notesIdsStr + "))", null);
        db.close();

        refreshWidgets(context);
    }// end moveNotesToTrash()


    // retrieve note by id
    public Note getNote(long noteId){
        // The label_ids subquery yields bar-wrapped ids such as "|3|7|", or NULL when the note has
        // no labels. That NULL drives the hasLabels argument at the end of the constructor.
        // Returns null when no note has this id.
        SQLiteDatabase db = getReadableDatabase();

        // retrieve single item filtration from database
        String query = "SELECT *, (SELECT '|' || GROUP_CONCAT(label_id, '|') || '|' FROM note_label WHERE note_id= n.id) as label_ids FROM notes n " +
                "WHERE id = ?";

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(noteId)});
        Note note = null;// default return value


        if (cursor.moveToFirst()){

            note = new Note(cursor.getLong(cursor.getColumnIndex("id")), 1,// id, status
                    cursor.getInt(cursor.getColumnIndex("type")),// type
                    cursor.getInt(cursor.getColumnIndex("color")),// color
                    cursor.getString(cursor.getColumnIndex("title")),// title
                    cursor.getString(cursor.getColumnIndex("note")),// note
                    formatStoredDate(cursor.getString(cursor.getColumnIndex("datetime_add")), MainActivity.calType, true),// datetime_add
                    formatStoredDate(cursor.getString(cursor.getColumnIndex("datetime_edit")), MainActivity.calType, true), null,// datetime_edit
                    cursor.getInt(cursor.getColumnIndex("pic")),// pic
                    cursor.getBlob(cursor.getColumnIndex("audio")),// audio
                    cursor.getBlob(cursor.getColumnIndex("audio")) != null &&
                            cursor.getBlob(cursor.getColumnIndex("audio")).length > 0,// has audio
                    cursor.getInt(cursor.getColumnIndex("starred")) == 1,// starred
                    cursor.getInt(cursor.getColumnIndex("done")) == 1,// done
                    cursor.getInt(cursor.getColumnIndex("archive")) == 1,// archive
                    formatStoredDate(cursor.getString(cursor.getColumnIndex("date_alarm")), MainActivity.calType, false),// date_alarm
                    cursor.getString(cursor.getColumnIndex("time_alarm_from")),// time_alarm_from
                    cursor.getString(cursor.getColumnIndex("time_alarm_to")),// time_alarm_to
                    cursor.getLong(cursor.getColumnIndex("template_id")), false,// template_id
                    cursor.getInt(cursor.getColumnIndex("trash")) == 1,// trash
                    cursor.getString(cursor.getColumnIndex("label_ids")), "", "",
                    cursor.getString(cursor.getColumnIndex("label_ids")) != null);

        }
        cursor.close();// close the cursor
        if (note != null) {// avoid null pointer exception if database could return a null value


            // get the stored picture
            if (note.getPicCount() > 0){


                // Only the first pics row of the note is loaded into the note.
                Cursor pictureCursor = db.rawQuery("SELECT pic, type FROM pics WHERE note_id = ?",
                        new String[]{String.valueOf(note.getId())});
                if (pictureCursor.moveToFirst()) {
                    note.setImage(pictureCursor.getBlob(pictureCursor.getColumnIndex("pic")));
                }
                pictureCursor.close();
            }// end if


            // get label titles and colors
            if (note.hasLabels()){


                // Colors and titles each come back as one bar-delimited string, in the same style
                // as label_ids.
                Cursor labelCursor = db.rawQuery("SELECT  ('|' || GROUP_CONCAT(color, '|') || '|') AS label_colors, " +
                        "('|' || GROUP_CONCAT(title, '|') || '|') AS label_titles " +
                        " FROM note_label JOIN labels ON note_label.label_id = labels.id" +
                        " WHERE note_id = ?", new String[]{String.valueOf(note.getId())});
                if (labelCursor.moveToFirst()) {
                    note.setLabelColors(labelCursor.getString(labelCursor.getColumnIndex("label_colors")));
                    note.setLabelTitles(labelCursor.getString(labelCursor.getColumnIndex("label_titles")));
                }
                labelCursor.close();
            }


        }// end if note

        db.close();// close database connection


        return note;
    }// end getNote()

    // get notes array list by optional search, status, label filter
    public NotePage queryNotes(int status, String searchQuery, boolean starred, long labelId){

        String noteTitle;
        String query;
        String orderClause = orderClause();// sorting parameters
        long[] noteIdsRetrieved;
        ArrayList<Note> notes = new ArrayList<>();

        // LENGTH(audio) shows whether a recording exists without loading the blob for each list
        // row. label_ids uses the same bar-wrapped format as in getNote, or NULL when the note has
        // no labels.
        query = "SELECT id, type, color, title, note, datetime_add, datetime_edit, starred, done, archive, " +
                "date_alarm, time_alarm_from, time_alarm_to, template_id, pic, " +
                "LENGTH (audio) AS audiosize, " +
                "CASE WHEN datetime_edit IS NULL OR datetime_edit = \'\' THEN " +
                "datetime_add ELSE datetime_edit END AS datetime" +
                ", (SELECT '|' || GROUP_CONCAT(label_id, '|') || '|' FROM note_label WHERE note_id= n.id) as label_ids " +
                " FROM notes n ";

        // choose query filtration based on status
        switch (status){
            // Status 0 to 4 means current, done, plain notes, archived and trash.
            // countNotesByStatus repeats these conditions in the same order, so the two must
            // change together.
            case 0: {
                // show current notes
                query += " WHERE trash = 0 AND archive = 0 AND type > 0 AND done = 0 ";
                break;
            }


            case 1: {
                // show done notes
                query += " WHERE trash = 0 AND archive = 0 AND type > 0 AND done = 1 ";
                break;
            }


            case 2: {
                // show plain notes
                query += " WHERE trash = 0 AND archive = 0 AND type = 0 ";
                break;
            }


            case 3: {
                // show archived notes
                query += " WHERE trash = 0 AND archive = 1 ";
                break;
            }


            case 4: {
                // show notes in trash
                query += " WHERE trash = 1 ";
                break;
            }
        }// end switch()


        // add search query to query if requested
        String[] selectionArgs = null;
        // Every filter below starts with AND, so it depends on a status case having opened the
        // WHERE clause. The search text is bound, not spliced, but % and _ inside it still act as
        // LIKE wildcards, and SQLite's LIKE ignores case only for ASCII letters.
        if (searchQuery != null && !searchQuery.isEmpty()) {
            query += " AND (title LIKE ? OR note LIKE ?) ";
            selectionArgs = new String[]{"%" + searchQuery + "%", "%" + searchQuery + "%"};
        }


        if (starred) {
            query += " AND starred = 1 ";
        }

        if (labelId > 0){
            // label_ids is stored as text like "|3|15|", so the pattern "*|5|*" matches label 5
            // exactly and never the 5 inside 15. The leading and trailing bars make this work for
            // the first and last id as well.
            query += " AND " + "label_ids GLOB '" + "*" + "|" + labelId + "|" + "*" + "' ";
        }

        query += orderClause;


        SQLiteDatabase db = getReadableDatabase();// get database
        Cursor cursor = db.rawQuery(query, selectionArgs);// get database cursor


        // Sized to the row count. Headers are never stored here, so the final index equals the
        // number of real notes returned.
        noteIdsRetrieved = new long[cursor.getCount()];// array of id of the retrieved notes
        int noteIdsRetrievedIndex = 0;// index of loop for the array


        // time order sorting requires date headers
        if (isSortByCreation()){

            if (cursor.moveToFirst()){

                // Groups by the first seven characters of the displayed date: year at 0-3, month
                // at 5-6. A month of "03" gives index 2, the third name in the selected calendar's
                // month array. The date is converted to MainActivity.calType first, so the
                // groups follow the months of the calendar shown.
                String monthGroup = formatStoredDate(cursor.getString(cursor.getColumnIndex("datetime_add")),
                        MainActivity.calType, false).substring(0, 7);// year and month
                String year = FormatUtils.localizeDigits(monthGroup.substring(0, 4), MainActivity.digitType);
                int monthIndex = Integer.parseInt(FormatUtils.normalizeDigits(monthGroup).substring(5, 7)) - 1;
                String monthName;
                switch (MainActivity.calType) {
                    case 1:
                        monthName = FormatUtils.firstCalendarMonths[monthIndex];
                        break;
                    case 2:
                        monthName = FormatUtils.secondCalendarMonths[monthIndex];
                        break;
                    case 3:
                        monthName = FormatUtils.thirdCalendarMonths[monthIndex];
                        break;
                    default:
                        monthName = "";
                        break;
                }
                noteTitle = monthName.concat(" ").concat(year);// header title
                // The first header takes id 0 and later ones -1, -2 and so on. Ids below 1, with
                // status 2, mark headers and are skipped when pictures and labels are loaded.
                notes.add(new Note(0L, 2, -1, 0, noteTitle, "", "", "", null, 0, null, false, false, false, false,
                        "", "", "", -1L, false, false, "", "", "", false));// insert the item containing date
                long headerId = -1L;// negative ids for the following headers
                do {

                    // a month change indicates a new header must be inserted
                    if (!monthGroup.equals(formatStoredDate(cursor.getString(cursor.getColumnIndex("datetime_add")), MainActivity.calType, false).substring(0, 7))){
                        monthGroup = formatStoredDate(cursor.getString(cursor.getColumnIndex("datetime_add")),
                                MainActivity.calType, false).substring(0, 7);// year and month
                        year = FormatUtils.localizeDigits(monthGroup.substring(0, 4), MainActivity.digitType);
                        monthIndex = Integer.parseInt(FormatUtils.normalizeDigits(monthGroup).substring(5, 7)) - 1;
                        switch (MainActivity.calType) {
                            case 1:
                                monthName = FormatUtils.firstCalendarMonths[monthIndex];
                                break;
                            case 2:
                                monthName = FormatUtils.secondCalendarMonths[monthIndex];
                                break;
                            case 3:
                                monthName = FormatUtils.thirdCalendarMonths[monthIndex];
                                break;
                        }
                        noteTitle = monthName.concat(" ").concat(year);// header title
                        notes.add(new Note(headerId, 2, -1, 0, noteTitle, "", "", "", null, 0, null, false, false, false,
                                false, "", "", "", -1L, false, false, "", "", "", false));// insert the item containing date
                        headerId -= 1L;
                    }// end if
                    // insert note data from the database
                    Note retrievedNote = new Note(cursor.getLong(cursor.getColumnIndex("id")), 1,// id, status
                            cursor.getInt(cursor.getColumnIndex("type")),// type
                            cursor.getInt(cursor.getColumnIndex("color")),// color
                            cursor.getString(cursor.getColumnIndex("title")),// title
                            (MainActivity.showNoteDesc ? cursor.getString(cursor.getColumnIndex("note")) : ""),// note
                            (MainActivity.showNoteDate ? formatStoredDate(cursor.getString(cursor.getColumnIndex("datetime_add")),
                                    MainActivity.calType, true) : ""),// datetime_add
                            (MainActivity.showNoteDate ? formatStoredDate(cursor.getString(cursor.getColumnIndex("datetime_edit")),
                                    MainActivity.calType, true) : ""), null,// datetime_edit
                            cursor.getInt(cursor.getColumnIndex("pic")), null,// pic
                            cursor.getLong(cursor.getColumnIndex("audiosize")) > 0,// has audio
                            cursor.getInt(cursor.getColumnIndex("starred")) == 1,// starred
                            cursor.getInt(cursor.getColumnIndex("done")) == 1,// done
                            cursor.getInt(cursor.getColumnIndex("archive")) == 1,// archive
                            formatStoredDate(cursor.getString(cursor.getColumnIndex("date_alarm")), MainActivity.calType, false),// date_alarm
                            cursor.getString(cursor.getColumnIndex("time_alarm_from")),// time_alarm_from
                            cursor.getString(cursor.getColumnIndex("time_alarm_to")),// time_alarm_to
                            cursor.getLong(cursor.getColumnIndex("template_id")), false, false,// template_id
                            cursor.getString(cursor.getColumnIndex("label_ids")), "", "",
                            cursor.getString(cursor.getColumnIndex("label_ids")) != null);
                    notes.add(retrievedNote);



                    noteIdsRetrieved[noteIdsRetrievedIndex++] = cursor.getLong(cursor.getColumnIndex("id"));// insert note id
                } while (cursor.moveToNext());
            }
        }// end if isSortByCreation()
        else {// other sort methods, don't need time grouping headers


            if (cursor.moveToFirst()){
                do {
                    // insert note data from the database
                    Note retrievedNote = new Note(cursor.getLong(cursor.getColumnIndex("id")), 1,// id, status
                            cursor.getInt(cursor.getColumnIndex("type")),// type
                            cursor.getInt(cursor.getColumnIndex("color")),// color
                            cursor.getString(cursor.getColumnIndex("title")),// title
                            (MainActivity.showNoteDesc ? cursor.getString(cursor.getColumnIndex("note")) : ""),// note
                            (MainActivity.showNoteDate ? formatStoredDate(cursor.getString(cursor.getColumnIndex("datetime_add")),
                                    MainActivity.calType, true) : ""),// datetime_add
                            (MainActivity.showNoteDate ? formatStoredDate(cursor.getString(cursor.getColumnIndex("datetime_edit")),
                                    MainActivity.calType, true) : ""), null,// datetime_edit
                            cursor.getInt(cursor.getColumnIndex("pic")), null,// pic
                            cursor.getLong(cursor.getColumnIndex("audiosize")) > 0,// has audio
                            cursor.getInt(cursor.getColumnIndex("starred")) == 1,// starred
                            cursor.getInt(cursor.getColumnIndex("done")) == 1,// done
                            cursor.getInt(cursor.getColumnIndex("archive")) == 1,// archive
                            formatStoredDate(cursor.getString(cursor.getColumnIndex("date_alarm")), MainActivity.calType, false),// date_alarm
                            cursor.getString(cursor.getColumnIndex("time_alarm_from")),// time_alarm_from
                            cursor.getString(cursor.getColumnIndex("time_alarm_to")),// time_alarm_to
                            cursor.getLong(cursor.getColumnIndex("template_id")), false, false,// template_id
                            cursor.getString(cursor.getColumnIndex("label_ids")), "", "",
                            cursor.getString(cursor.getColumnIndex("label_ids")) != null);
                    notes.add(retrievedNote);



                    noteIdsRetrieved[noteIdsRetrievedIndex++] = cursor.getLong(cursor.getColumnIndex("id"));// insert note id
                } while (cursor.moveToNext());
            }
        }// end else of isSortByCreation()


        // load pictures and labels for the notes if available
        for (int i = 0; i < notes.size(); i++) {// invoked at the end because it performs a particular retrieval from database


            // Pictures and labels are fetched per note after the main pass and reuse the open
            // connection. The main cursor is closed only afterwards.
            Note note = notes.get(i);

            if (note.getId() < 1)
                continue;// date headers

                // get the stored picture
                if (note.getPicCount() > 0){
                    Cursor pictureCursor = db.rawQuery("SELECT pic, type FROM pics WHERE note_id = ?",
                            new String[]{String.valueOf(notes.get(i).getId())});
                    if (pictureCursor.moveToFirst()) {
                        // When pictures are hidden the blob is not kept, but the note's pic flag
                        // from the row stays set.
                        notes.get(i).setImage(MainActivity.showNoteThumb ?
                                pictureCursor.getBlob(pictureCursor.getColumnIndex("pic")) : null);
                    }
                    pictureCursor.close();
                }// end if


                // get label titles and colors
                if (note.hasLabels()){
                    Cursor labelCursor = db.rawQuery("SELECT  ('|' || GROUP_CONCAT(color, '|') || '|') AS label_colors, " +
                            "('|' || GROUP_CONCAT(title, '|') || '|') AS label_titles " +
                            " FROM note_label JOIN labels ON note_label.label_id = labels.id" +
                            " WHERE note_id = ?", new String[]{String.valueOf(notes.get(i).getId())});
                    if (labelCursor.moveToFirst()) {
                        notes.get(i).setLabelColors(labelCursor.getString(labelCursor.getColumnIndex("label_colors")));
                        notes.get(i).setLabelTitles(labelCursor.getString(labelCursor.getColumnIndex("label_titles")));
                    }
                    labelCursor.close();
                }



        }// end for i loop


        cursor.close();// close filtration cursor
        db.close();// close connection to table in database


        return new NotePage(status, notes, noteIdsRetrievedIndex, noteIdsRetrieved);

    }// end queryNotes()


    // retrieve list of currently available notes/checklists
    public ArrayList<Note> queryActiveNotes(boolean notes, boolean todoLists, boolean starred){

        String query;
        ArrayList<Note> outNotes = new ArrayList<>();

        // Lists notes that are not trashed, not archived and not done, with only the fields the
        // caller fills in; dates, pictures and alarms are left empty.
        query = "SELECT id, type, color, title, note, starred, pic, date_alarm, template_id, " +
                "CASE WHEN datetime_edit IS NULL OR datetime_edit = \'\' THEN " +
                "datetime_add ELSE datetime_edit END AS datetime" +
                ", (SELECT '|' || GROUP_CONCAT(label_id, '|') || '|' FROM note_label WHERE note_id= n.id) as label_ids" +
                " FROM notes n" +
                " WHERE trash = 0 AND archive = 0 AND done = 0 ";

        // add filtration based on notes/checklists
        if (!notes)// no plain notes
             query += " AND type > 0 ";
        if (!todoLists)// no todo lists
            query += " AND type < 2 ";

        // add restriction for starred filtration
        if (starred)
            query += " AND starred = 1 ";

        query += orderClause();


        SQLiteDatabase db = getReadableDatabase();// get database
        Cursor cursor = db.rawQuery(query, null);// get database cursor
        if (cursor.moveToFirst()){
            do {
                // insert note data from the database
                Note note = new Note(cursor.getLong(cursor.getColumnIndex("id")), 1,// id, status
                        cursor.getInt(cursor.getColumnIndex("type")),// type
                        cursor.getInt(cursor.getColumnIndex("color")),// color
                        cursor.getString(cursor.getColumnIndex("title")),// title
                        cursor.getString(cursor.getColumnIndex("note")), "", "", null, 0, null, false,// note
                        cursor.getInt(cursor.getColumnIndex("starred")) == 1, false, false,// starred
                        "", "", "", -1L, false, false,// template_id
                        cursor.getString(cursor.getColumnIndex("label_ids")), "", "",
                        cursor.getString(cursor.getColumnIndex("label_ids")) != null);
                outNotes.add(note);
            } while (cursor.moveToNext());
        }


        cursor.close();// close filtration cursor
        db.close();// close connection to table in database

        return outNotes;
    }// end queryActiveNotes()


    // count number of notes grouped by their type and archive selection
    public int[] countNotesByCategory(){
        String query;
        SQLiteDatabase db;
        Cursor cursor;
        int[] tasks = {0, 0, 0, 0};// [0] >> type 0, [1] >> type 1, [2] >> type 2, [3] >> archived

        query = "SELECT id, type, archive FROM notes WHERE trash = 0";

        db = getReadableDatabase();// get database
        cursor = db.rawQuery(query, null);// get database cursor


        if (cursor.moveToFirst()){
            boolean isArchived;// true >> this task is archived, false >> this task is not archived

            // get the categories of all notes
            do {
                // Archived notes count in [3] whatever their type. Types other than 0, 1 and 2 are
                // not counted, and trashed notes are excluded by the query.
                isArchived = cursor.getInt(cursor.getColumnIndex("archive")) == 1;
                // archived notes
                if (isArchived){
                    tasks[3]++;// increment archived type index
                }// end if
                // if this is an active note
                else {
                    switch (cursor.getInt(cursor.getColumnIndex("type"))){

                        case 0:{
                            tasks[0]++;// increment notes type index
                            break;
                        }


                        case 1: {
                            tasks[1]++;
                            break;
                        }


                        case 2: {
                            tasks[2]++;// increment checklists type index
                            break;
                        }
                    }// end switch
                }// end else of if (isArchived)
            } while (cursor.moveToNext());
        }// end if cursor first
        cursor.close();// close filtration cursor
        db.close();// close connection to table in database

        return tasks;
    }// end countNotesByCategory()


    // count number of notes grouped by their status
    public int[] countNotesByStatus(){

        String query;
        SQLiteDatabase db;
        Cursor cursor;
        int[] notesCount = new int[5];// array of note count for each status


        // Each subquery repeats the WHERE clause of the matching queryNotes status. Index i
        // therefore holds the number of notes queryNotes(i, ...) lists with no search, star or
        // label filter.
        query = "SELECT " +
                "(SELECT COUNT(id) FROM notes WHERE trash = 0 AND archive = 0 AND type > 0 AND done = 0) AS current," +// is new/incomplete
                "(SELECT COUNT(id) FROM notes WHERE trash = 0 AND archive = 0 AND type > 0 AND done = 1) AS done," +// is completed
                "(SELECT COUNT(id) FROM notes WHERE trash = 0 AND archive = 0 AND type = 0) AS note," +// is note type
                "(SELECT COUNT(id) FROM notes WHERE trash = 0 AND archive = 1) AS archive ," +// is archived
                "(SELECT COUNT(id) FROM notes WHERE trash = 1) AS trash;";// in trash
        db = getReadableDatabase();// get database
        cursor = db.rawQuery(query, null);// get database cursor
        if (cursor.moveToFirst()){
            notesCount[0] = cursor.getInt(0);// assign value of current type
            notesCount[1] = cursor.getInt(1);// assign value of done type
            notesCount[2] = cursor.getInt(2);// assign value of note type
            notesCount[3] = cursor.getInt(3);// assign value of archived type
            notesCount[4] = cursor.getInt(4);// assign value of in trash type
        }// end if cursor first
        cursor.close();// close filtration cursor
        db.close();// close connection to table in database

        return notesCount;
    }// end countNotesByStatus()


    // get the attachments of a note
    public ArrayList<Attachment> getNoteAttachments(long noteId) {

        ArrayList<Attachment> attachments = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        // Returns every pics row of the note, or an empty list when it has none.
        Cursor cursor = db.rawQuery("SELECT * FROM pics WHERE note_id = ?;", new String[]{String.valueOf(noteId)});
        if (cursor.moveToFirst()){
            do {
                attachments.add(new Attachment(cursor.getLong(cursor.getColumnIndex("id")),// attachment_id
                        cursor.getLong(cursor.getColumnIndex("note_id")),
                        cursor.getInt(cursor.getColumnIndex("type")),// attachment_type
                        cursor.getBlob(cursor.getColumnIndex("pic"))));// pic
            } while (cursor.moveToNext());
        }// end if
        cursor.close();
        db.close();

        return attachments;
    }// end getNoteAttachments()

    // restore notes from trash
    public void restoreNotes(ArrayList<Long> noteIds){

        if (noteIds == null || noteIds.size() < 1)
            return;
        String notesIdsStr = toSqlIdList(noteIds);// id list of notes comma separated
        SQLiteDatabase db;
        ContentValues values;

        db  = getWritableDatabase();// get writable database
        values = new ContentValues();// create new map of values to be inserted
        // Restoring also stamps datetime_edit. This moves the note in the modification sort and
        // resets the age used by deleteFilteredNotes and purgeOldTrash.
        values.put("datetime_edit", currentTimestamp());// datetime_edit
        values.put("trash", 0);// trash

        db.update("notes", values, "(id IN (" + notesIdsStr + "))", null);
        db.close();

        refreshWidgets(context);
    }// end restoreNotes()


    // convert array to comma delimited string of quoted ids
    private String toSqlIdList(ArrayList<Long> ids) {

        // Builds a quoted list, so [4, 17, 9] becomes "'4','17','9'", and a null or empty list
        // becomes "". The id and note_id columns have integer affinity, so SQLite converts each
        // quoted value to an integer before comparing and '17' still matches id 17.
        if (ids == null)
            return "";


        StringBuilder csvString = new StringBuilder();
        String delimiter;
        int listSize = ids.size();
        for (int i = 0; i < listSize; i++) {
            delimiter = "',";
            csvString.append("\'");
            csvString.append(ids.get(i));
            if (i == listSize - 1)
                delimiter = "\'";
            csvString.append(delimiter);
        }// end for i loop

        return csvString.toString();

    }// end toSqlIdList()


    // build and return current timestamp
    private String currentTimestamp() {

        return FormatUtils.currentDateTime(context.getString(R.string.sep_date),
                context.getString(R.string.sep_datetime));
    }

    // create and order clause based on values retrieved from preferences
    private String orderClause(){

        // Maps the "sortTypeMain" preference to a column, and any unknown value falls back to
        // datetime_add. "modification" sorts by the alias datetime, which exists only because
        // every query calling this method defines it in its select list. The "sortOrder" value is
        // appended as it is and is expected to be ASC or DESC.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // retrieve sorting order from preferences
        String sortType = sharedPreferences.getString("sortTypeMain", "creation");
        if (sortType == null)
            sortType = "creation";// catch early null values from pref

        String order = "datetime_add";
        switch (sortType){
            case "creation":{
                order = "datetime_add";
                break;
            }
            case "modification":{
                order = "datetime";
                break;
            }
            case "title":{
                order = "title";
                break;
            }
            case "color":{
                order = "color";
                break;
            }
            case "alarm":{
                order = "date_alarm";
                break;
            }
            case "template":{
                order = "template_id";
                break;
            }
            case "label":{
                order = "label_ids";
                break;
            }
            case "pic":{
                order = "pic";
                break;
            }
        }

        sortType = sharedPreferences.getString("sortOrder", "DESC");
        if (sortType == null)
            sortType = "DESC";


        return " ORDER BY " + order + " " + sortType;
    } // end orderClause()


    // get order type for notes
    private boolean isSortByCreation() {

        // Must agree with orderClause: the month headers in queryNotes come out right only when
        // rows are ordered by datetime_add, which is what "creation" selects.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return "creation".equals(sharedPreferences.getString("sortTypeMain", "creation"));
    }// end isSortByCreation()


    // delete template
    public void deleteTemplate(long templateId, boolean compact) {

        if (templateId < 1)
            return;// invalid id

        SQLiteDatabase db = getWritableDatabase();
        // Notes that reference this template keep their template_id.
        db.delete("templates", "id = ?", new String[]{String.valueOf(templateId)});
        db.close();// close connection to database


        // Compaction goes through VacuumTask, which shows a progress dialog on this context.
        if (compact)
            compactAsync();
    }// end deleteTemplate()


    // delete label and its links to notes
    public void deleteLabel(long labelId, boolean compact) {


        if (labelId < 1)
            return;


        SQLiteDatabase db;
        db = getWritableDatabase();
        db.delete("labels", "id = ?", new String[]{String.valueOf(labelId)});
        db.delete("note_label", "label_id = ?", new String[]{String.valueOf(labelId)});
        db.close();


        if (compact)
            compactAsync();

        refreshWidgets(context);// update widget
    }// end deleteLabel()


    // delete notes related to desired template
    public void deleteNotesWithTemplate(long templateId, boolean compact){

        if (templateId < 1)
            return;// invalid id passed


        ArrayList<Long> noteIds = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();// retrieve desired notes
        // Only untrashed notes are collected. MainActivity.trashEnabled decides between trashing and
        // deleting them.
        Cursor cursor = db.rawQuery("SELECT id FROM notes WHERE trash = 0 AND template_id = ?",
                new String[]{String.valueOf(templateId)});
        if (cursor.moveToFirst()){// found at least one note
            do {
                long id = cursor.getLong(cursor.getColumnIndex("id"));// notes > id
                if (id > 0)
                    noteIds.add(id);// add id to array to be deleted
            } while (cursor.moveToNext());
        }// end if
        cursor.close();
        db.close();
        if (noteIds.size() > 0) {

            if (MainActivity.trashEnabled)
                moveNotesToTrash(noteIds);
            else
                deleteNotes(noteIds, compact);

        }
    }// end deleteNotesWithTemplate()


    // delete desired notes from the database
    public void deleteNotes(ArrayList<Long> noteIds, boolean compact){

        if (noteIds == null || noteIds.size() < 1)
            return;// precaution against null ArrayList
        String noteIdsStr = toSqlIdList(noteIds);
        SQLiteDatabase db;

        db  = getWritableDatabase();// get writable database

        // initiate deletion
        db.delete("notes", "(id IN (" + noteIdsStr + "))", null);
        db.delete("pics", "(note_id IN (" + noteIdsStr + "))", null);
        db.delete("note_label", "(note_id IN (" + noteIdsStr + "))", null);

        db.close();// close connection to database


        if (compact)
            compactAsync();

        refreshWidgets(context);// update widget
    }// end deleteNotes()


    // delete notes carrying the desired label
    public void deleteNotesWithLabel(long labelId, boolean compact){

        if (labelId < 1)
            return;// invalid id passed


        ArrayList<Long> noteIds = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();// retrieve desired notes
        // Note ids are collected whether or not the notes are already trashed. In trash mode they
        // are moved to the trash again, which restamps datetime_edit; otherwise they are deleted.
        Cursor cursor = db.rawQuery("SELECT note_id FROM note_label WHERE label_id = ?",
                new String[]{String.valueOf(labelId)});
        if (cursor.moveToFirst()){// found at least one note
            do {
                long id = cursor.getLong(cursor.getColumnIndex("note_id"));// notes > id
                if (id > 0)
                    noteIds.add(id);// add id to array to be deleted
            } while (cursor.moveToNext());
        }// end if
        cursor.close();
        db.close();
        if (noteIds.size() > 0) {

            if (MainActivity.trashEnabled)
                moveNotesToTrash(noteIds);
            else
                deleteNotes(noteIds, compact);

        }

        refreshWidgets(context);// update widget
    }// end deleteNotesWithLabel()


    // delete active notes older than the threshold passed
    public int deleteFilteredNotes(int delay, boolean deleteArchived, boolean deleteDone, boolean dryRun) {
        // A delay below 1 returns 0 without touching the database.
        if (delay < 1)
            return 0;// precaution against invalid delay
        // Conditions are written back to back as "(a)(b)", and every ")(" then becomes ") AND (".
        // With deleteArchived and deleteDone both false, the clause is "WHERE (trash = 0) AND
        // (type = 1) AND (archive = 0) AND (done = 1)".
        ArrayList<Long> noteIds = new ArrayList<>();// ArrayList of filtered notes



        // retrieve active/archived notes
        String filteredQuery = "WHERE (trash = 0) AND (type = 1)";

        // skip archived notes if not requested
        if (!deleteArchived)
            filteredQuery += "(archive = 0)";

        // only done notes if not requested otherwise
        if (!deleteDone)
            filteredQuery += "(done = 1)";


        // replace ')(' with ') AND (' to join the conditions
        filteredQuery = filteredQuery.replace(")(",") AND (");

        // applying filtration to all notes
        String query = "SELECT id, datetime_add, datetime_edit, done, archive FROM notes " + filteredQuery;
        SQLiteDatabase db = getReadableDatabase();// retrieve desired notes
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()){// found at least one note
            double today = FormatUtils.dayNumber(FormatUtils.today((byte) 2), (byte) 2);
            do {
                // Age counts from the last edit, or from creation when the note was never edited.
                // The date is read year-first from fixed positions, so only text stored in format
                // 2 works here.
                String referenceDate = cursor.getString(cursor.getColumnIndex("datetime_edit"));// notes > datetime_edit
                if (referenceDate.isEmpty()) {
                    referenceDate = cursor.getString(cursor.getColumnIndex("datetime_add"));// notes > datetime_add
                }// end if
                double daysDifference = today - FormatUtils.dayNumberOf(Integer.parseInt(referenceDate.substring(0, 4)),
                        Integer.parseInt(referenceDate.substring(5, 7)),
                        Integer.parseInt(referenceDate.substring(8, 10)), (byte) 2);

                // mark the note for deletion if note is older than date reference
                if (daysDifference > delay){
                    // Only notes more than delay days old are taken; exactly delay days is not
                    // enough.
                    noteIds.add(cursor.getLong(0));// add id to array
                }// end if
            } while (cursor.moveToNext());
        }// end if
        cursor.close();
        db.close();

        // A dry run only counts. An empty list is harmless because both moveNotesToTrash and
        // deleteNotes return at once on it.
        if (!dryRun) {

            if (MainActivity.trashEnabled)
                moveNotesToTrash(noteIds);
            else
                deleteNotes(noteIds, false);
        }

        return noteIds.size();
    }// end deleteFilteredNotes()


    // delete notes which are in trash and older than the threshold passed
    public int purgeOldTrash(int delay, boolean dryRun) {
        if (delay < 1)
            return 0;// precaution against invalid delay
        ArrayList<Long> noteIds = new ArrayList<>();// ArrayList of filtered notes


        SQLiteDatabase db = getReadableDatabase();// retrieve desired notes
        Cursor cursor = db.rawQuery("SELECT id, datetime_edit FROM notes WHERE trash = 1;", null);
        if (cursor.moveToFirst()){// found at least one note
            double today = FormatUtils.dayNumber(FormatUtils.today((byte) 2), (byte) 2);
            do {
                String referenceDate = cursor.getString(cursor.getColumnIndex("datetime_edit"));// notes > datetime_edit
                // Age is measured from datetime_edit, which moveNotesToTrash stamps when the note
                // is trashed.
                double daysDifference = today - FormatUtils.dayNumberOf(Integer.parseInt(referenceDate.substring(0, 4)),
                        Integer.parseInt(referenceDate.substring(5, 7)),
                        Integer.parseInt(referenceDate.substring(8, 10)), (byte) 2);

                // mark the note for deletion if note is older than date reference
                if (daysDifference > delay){
                    noteIds.add(cursor.getLong(0));// add id to array
                }// end if
            } while (cursor.moveToNext());
        }// end if
        cursor.close();
        db.close();

        if (!dryRun) {
            deleteNotes(noteIds, false);
            // VACUUM runs synchronously on the calling thread right after deletion, even when
            // nothing matched.
            vacuum();// hard and instant compaction of database for purged notes
        }

        return noteIds.size();
    }// end purgeOldTrash()


    // hard and instant compaction of database
    public void vacuum(){

        SQLiteDatabase db = getWritableDatabase();// get writable database
        // VACUUM rebuilds the whole database file and cannot run inside an open transaction.
        db.execSQL("VACUUM");// compact the database
        db.close();
    }// end vacuum()


    // compacts the database in background while showing a progress dialog
    private static class VacuumTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The context is held weakly so a closed screen is not kept alive by the task. If it is
         * gone, the work is skipped and the callback receives "FAILED".
         */
        private final WeakReference<Context> contextRef;
        private Dialog dialog;
        private final ResultCallback callback;

        VacuumTask(Context context, ResultCallback callback){
            this.contextRef = new WeakReference<>(context);
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            Context context = contextRef.get();
            if (context != null) {
                dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_progress);
                // Not cancelable, so the dialog stays until onPostExecute dismisses it.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        }// end onPreExecute()

        @Override
        protected Boolean doInBackground(Void... voids) {
            Context context = contextRef.get();
            if (context != null) {// stop executing if context is finished
                // hard and instant compaction of database
                NoteDatabase noteDatabase = new NoteDatabase(context);
                noteDatabase.vacuum();
                noteDatabase.close();
                return Boolean.TRUE;
            }// end if context
            return Boolean.FALSE;
        }// end doInBackground()

        @Override
        protected void onPostExecute(Boolean result) {
            // return execution status
            if (callback != null)
                callback.onResult(result ? "SUCCESS" : "FAILED");

            // dismiss progress dialog on completion of async task
            if (dialog != null && dialog.isShowing()){
                dialog.dismiss();
            }
        }// end onPostExecute()
    }// end VacuumTask



    private void compactAsync(){
        // The result of the compaction is ignored.
        new VacuumTask(this.context, result -> {}).execute();
    }// end compactAsync()




    // generate random string with related size
    private String randomText(int byteSize){

        StringBuilder stringBuilder = new StringBuilder(byteSize);
        // The spaces in the alphabet make random titles contain words, which shortenTitle cuts on.
        String characters = " 0123456789 ABCDEFGHIJKLMNOPQRSTUVWXYZ abcdefghijklmnopqrstuvwxyz ";
        for (int i = 0; i < byteSize; i++){
            // Draws from the static SecureRandom field, even when called from seedRandomData,
            // which declares its own Random.
            stringBuilder.append(characters.charAt(random.nextInt(characters.length())));
        }// end for i loop

        return stringBuilder.toString();
    }// end randomText()

    // fill the database with random test data
    public void seedRandomData(int rowCount) {

        SQLiteDatabase db;
        db = getWritableDatabase();// get writable database


        // prepare data
        Random random = new Random();// creating random value type
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_app);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] pic = null;// random picture converted to blob
        if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream))
            pic = byteArrayOutputStream.toByteArray();


        // Everything commits once at the end, all or nothing. rowCount 1000 gives 1000 notes, 40
        // templates, 20 labels and 100 label links.
        try {

            db.beginTransaction();// initiating the transaction

            for (int i = 0; i < rowCount; i++){

                ContentValues values = new ContentValues();// map of values to be inserted
                values.put("type", random.nextInt(2));
                values.put("color", Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
                values.put("title", randomText(250));
                values.put("note", randomText(5000));
                // Years 2010-2019, months 1-12, days 1-28 (valid in every month), with the current time of day appended.
                values.put("datetime_add",
                        (random.nextInt(10) + 2010) + context.getString(R.string.sep_date) +
                        String.format(Locale.ENGLISH, "%02d",(random.nextInt(12) + 1)) + context.getString(R.string.sep_date) +
                        String.format(Locale.ENGLISH,"%02d",(random.nextInt(28)+1)) + context.getString(R.string.sep_datetime) +
                        new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date()));
                values.put("datetime_edit", "");
                boolean hasPic = random.nextInt(3) == 1;
                values.put("pic", hasPic ? 1 : 0);
                values.put("starred", random.nextInt(2));
                values.put("done", random.nextInt(2));
                values.put("archive", random.nextInt(2));
                values.put("date_alarm", (random.nextInt(10) + 2010) + context.getString(R.string.sep_date) +
                        String.format(Locale.ENGLISH,"%02d",(random.nextInt(12) + 1)) + context.getString(R.string.sep_date) +
                        String.format(Locale.ENGLISH,"%02d",(random.nextInt(28) + 1)));
                // The from hour is 00-11 and the to hour 12-23, so every seeded window starts
                // before it ends.
                values.put("time_alarm_from",
                        (String.format(Locale.ENGLISH, "%02d", (random.nextInt(12))) +
                        context.getString(R.string.sep_time)) +
                        String.format(Locale.ENGLISH, "%02d", (random.nextInt(60))));
                values.put("time_alarm_to",
                        (String.format(Locale.ENGLISH, "%02d", (random.nextInt(12) + 12)) +
                        context.getString(R.string.sep_time)) +
                        String.format(Locale.ENGLISH, "%02d", (random.nextInt(60))));



                // About one note in ten gets a template id from 1 to 20, whether or not such a
                // template exists.
                if (random.nextInt(10) == 5)// very few notes having a template
                    values.put("template_id", (random.nextInt(20) + 1));

                values.put("trash", 0);
                long noteId = db.insert("notes", null, values);
                // -----------table notes end--------------//


                // -----------table pics start--------------//
                if (hasPic && (noteId > 0) && (pic != null)) {
                    values.clear();
                    values.put("note_id", noteId);
                    // Seeded pictures use type 1; pictures moved by the version 5 migration use
                    // type 0.
                    values.put("type", 1);
                    values.put("pic", pic);
                    db.insert("pics", null, values);
                }// end if

            }// end for i loop


            // -----------table templates start-------------//
            for (int i = 0; i < (rowCount / 25); i++) {

                ContentValues values = new ContentValues();// map of values to be inserted
                values.put("title", randomText(50));
                values.put("content", randomText(5000));
                values.put("datetime_edit",
                        (random.nextInt(10) + 2010) + context.getString(R.string.sep_date) +
                                String.format(Locale.ENGLISH,"%02d",(random.nextInt(12) + 1)) + context.getString(R.string.sep_date) +
                        String.format(Locale.ENGLISH,"%02d",(random.nextInt(28) + 1)) + context.getString(R.string.sep_datetime) +
                        new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date()));
                db.insert("templates", null, values);

            }// end for i loop
            // -----------table templates end---------------//


            // -----------table labels start-------------//
            for (int i = 0; i < (rowCount / 50); i++) {

                ContentValues values = new ContentValues();// map of values to be inserted
                values.put("title", randomText(50));
                values.put("color",
                        Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
                db.insert("labels", null, values);

            }// end for i loop
            // -----------table labels end---------------//


            // -----------table note_label start-------------//
            for (int i = 0; i < (rowCount / 10); i++) {

                ContentValues values = new ContentValues();// map of values to be inserted
                // Link rows pick note ids 1-500 and label ids 1-10 at random, whether or not such
                // rows exist.
                values.put("note_id", random.nextInt(500) + 1);
                values.put("label_id", random.nextInt(10) + 1);
                db.insert("note_label", null, values);
            }// end for i loop
            // -----------table note_label end---------------//


            db.setTransactionSuccessful();// indicates the transaction was successful
        }// end try
        finally{
            db.endTransaction();// terminating the transaction
        }// end finally

        db.close();// close connection to table in database
    }// end seedRandomData



    // update the label color
    public void updateLabelColor(long labelId, int colorInRGB) {

        SQLiteDatabase db;
        ContentValues values;

        db = getWritableDatabase();// get writable database
        values = new ContentValues();// create new map of values to be inserted
        values.put("color", colorInRGB);
        db.update("labels", values, "id = ?", new String[]{String.valueOf(labelId)});
        db.close();


        refreshWidgets(context);// update widget
    } // end updateLabelColor()


    // update the label title
    public void renameLabel(long labelId, String labelNewValue) {

        SQLiteDatabase db;
        ContentValues values;

        db = getWritableDatabase();// get writable database
        values = new ContentValues();// create new map of values to be inserted
        values.put("title", labelNewValue);
        db.update("labels", values, "id = ?", new String[]{String.valueOf(labelId)});
        db.close();


        refreshWidgets(context);// update widget
    }// end renameLabel()


    // replace the labels of a note
    public void setNoteLabels(long noteId, ArrayList<Long> labelIds) {

        if (noteId < 1)
            return;


        SQLiteDatabase db;
        db = getWritableDatabase();
        // Replaces all links of the note, so an empty labelIds leaves it with no labels.
        db.delete("note_label", "note_id = ?", new String[]{String.valueOf(noteId)});


        // adding labels to the note
        ContentValues values;// map of values to be inserted
        try {
            db.beginTransaction();

            for (Long labelId : labelIds){
                values = new ContentValues();
                values.put("note_id", noteId);
                values.put("label_id", labelId);
                db.insert("note_label", null, values);
            }
            db.setTransactionSuccessful();
        }
        finally{
            db.endTransaction();
        }
        db.close();// close connection to database


        refreshWidgets(context);// update widget
    }// end setNoteLabels()


    public ArrayList<Long> getLabelIds(long noteId){

        // null for ids below 1, and an empty list when the note has no labels.
        if (noteId < 1)
            return null;

        ArrayList<Long> labelIds = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT label_id FROM note_label WHERE note_id = ?",
                new String[]{String.valueOf(noteId)});
        if (cursor.moveToFirst()){
            do {
                labelIds.add(cursor.getLong(cursor.getColumnIndex("label_id")));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();


        return labelIds;
    }// end getLabelIds()


    // set attachments for a desired note
    public void setNoteAttachments(long noteId, ArrayList<Attachment> attachments) {

        if (noteId < 1)
            return;


        SQLiteDatabase db;
        db = getWritableDatabase();
        // Replaces all pictures of the note, and a null or empty list clears them. The notes.pic
        // flag is not changed here.
        db.delete("pics", "note_id = ?", new String[]{String.valueOf(noteId)});


        // adding attachments to the note
        ContentValues values;// map of values to be inserted
        if (attachments != null && attachments.size() > 0) {
            try {
                db.beginTransaction();

                for (Attachment attachment : attachments){
                    values = new ContentValues();
                    values.put("note_id", noteId);
                    values.put("type", attachment.getType());
                    values.put("pic", attachment.getData());
                    db.insert("pics", null, values);
                }
                db.setTransactionSuccessful();
            }
            finally{
                db.endTransaction();
            }
        }// end if
        db.close();// close connection to database

    }// end setNoteAttachments()


    // refresh widget instances
    public static void refreshWidgets(Context context){

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int notesWidgetIds[] = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
        if (notesWidgetIds.length > 0){
            // Tells the widgets' list views to reload. Nothing is sent when no widget is placed.
            appWidgetManager.notifyAppWidgetViewDataChanged(notesWidgetIds, R.id.lv_widget_Data);
        }
    }// end refreshWidgets()


    // get the type of a note, -1 if it doesn't exist
    public int getNoteType(long noteId) {

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM notes WHERE id = ?", new String[]{String.valueOf(noteId)});
        // -1 when no note has this id.
        int type = cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("type")) : -1;
        cursor.close();
        db.close();

        return type;
    }// end getNoteType()


    // getting table of labels
    public ArrayList<Schedule> getLabelsWithCounts() {
        ArrayList<Schedule> schedules = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // count is the number of link rows, including links to trashed notes.
        Cursor cursor = db.rawQuery("SELECT l.*, " +
                "(SELECT COUNT(note_id) FROM note_label WHERE label_id = l.id) AS count " +
                "FROM labels l ORDER BY l.id;", null);
        if (cursor.moveToFirst()){
            do {
                Schedule schedule = new Schedule(cursor.getLong(cursor.getColumnIndex("id")),
                        cursor.getString(cursor.getColumnIndex("title")),
                        cursor.getInt(cursor.getColumnIndex("color")),
                        cursor.getInt(cursor.getColumnIndex("count")));
                schedules.add(schedule);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return schedules;
    }// end getLabelsWithCounts()


    // set active or done status for notes
    public void setNoteDone(long noteId, boolean done) {

        SQLiteDatabase db;
        ContentValues values;

        db = getWritableDatabase();// get writable database
        values = new ContentValues();// create new map of values to be inserted
        values.put("datetime_edit", currentTimestamp());
        values.put("done", (done ? 1 : 0));
        db.update("notes", values, "id = ?", new String[]{String.valueOf(noteId)});
        db.close();


        // remove the notification of this note
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the note id cast to int. It is cancelled whether the note is
        // marked done or not done.
        if (notificationManager != null)
            notificationManager.cancel((int) noteId);


        refreshWidgets(context);// update widget
    }// end setNoteDone()


    // set the starred status of a note
    public void setNoteStarred(long noteId, boolean starred) {

        SQLiteDatabase db;
        ContentValues values;

        db = getWritableDatabase();// get writable database
        values = new ContentValues();// create new map of values to be inserted
        values.put("datetime_edit", currentTimestamp());
        values.put("starred", (starred ? 1 : 0));
        db.update("notes", values, "id = ?", new String[]{String.valueOf(noteId)});
        db.close();// close connection to database
    }// end setNoteStarred()


    // count the notes using a template and return it in a message
    public String describeTemplateUsage(long templateId) {
        if (templateId < 1)
            return "";// invalid id passed

        // Stays "" when no untrashed note uses the template.
        String message = "";// message for dialog to show
        int notesCount = 0;// number of notes with passed template id
        SQLiteDatabase db = getReadableDatabase();// retrieve desired notes
        Cursor cursor = db.rawQuery("SELECT COUNT(id) FROM notes WHERE trash = 0 AND template_id = ?;",
                new String[]{String.valueOf(templateId)});
        if (cursor.moveToFirst())// found at least one note
            notesCount = cursor.getInt(0);// get number of results
        cursor.close();
        db.close();
        // build message
        if (notesCount > 0){
            message = context.getString(R.string.msg_auto_delete_count,
                    FormatUtils.localizeDigits(String.valueOf(notesCount), MainActivity.digitType));
        }// end if

        return message;
    }// end describeTemplateUsage()


    // retrieve template details
    public Contact getTemplate(long templateId) {

        // Only negative ids return null. Id 0 or an id with no row gives an empty Contact.
        if (templateId < 0)
            return null;



        Contact template = new Contact();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM templates WHERE id = ?;",
                new String[]{String.valueOf(templateId)});
        if (cursor.moveToFirst()){
            template.setId(cursor.getLong(cursor.getColumnIndex("id")));
            template.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            template.setContent(cursor.getString(cursor.getColumnIndex("content")));
            template.setEditDateTime(formatStoredDate(cursor.getString(cursor.getColumnIndex("datetime_edit")),
                    MainActivity.calType, true));
            template.setConfig(cursor.getString(cursor.getColumnIndex("config")));
        }
        cursor.close();
        db.close();

        return template;

    }// end getTemplate()


    // retrieve all available templates
    public ArrayList<Contact> getAllTemplates() {

        ArrayList<Contact> templates = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM templates ORDER BY id DESC;", null);
        if (cursor.moveToFirst()){
            do {
                Contact template = new Contact(cursor.getLong(cursor.getColumnIndex("id")),
                        cursor.getString(cursor.getColumnIndex("title")),
                        cursor.getString(cursor.getColumnIndex("content")),
                        formatStoredDate(cursor.getString(cursor.getColumnIndex("datetime_edit")), MainActivity.calType, true),
                        cursor.getString(cursor.getColumnIndex("config")));
                templates.add(template);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return templates;

    }// end getAllTemplates()


    // check desired note if is in trash
    public boolean isNoteInTrash(long noteId) {

        // A missing note counts as not in trash.
        boolean inTrash = false;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT trash FROM notes WHERE id = ?", new String[]{String.valueOf(noteId)});
        if (cursor.moveToFirst())
            if (cursor.getInt(cursor.getColumnIndex("trash")) == 1)
                inTrash = true;
        cursor.close();
        db.close();

        return inTrash;
    }// end isNoteInTrash()


} // end NoteDatabase()
