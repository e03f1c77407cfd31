/*
 * Feeds a month grid of day cells to an Android adapter view. The constructor loads four mark
 * colors, picks main and secondary day formats from calendarType, asks FormatUtils for the grid's
 * text rows, and counts cells up to a whole number of weeks. getView then draws each cell from
 * those rows, tints a mark when a note matches that day, and highlights today. getNoteId and
 * getDateText turn a clicked position back into a note id or a formatted date. Notes are matched
 * by this adapter's year and month and the cell's parsed day number, so every lookup parses row-0
 * text.
 */
package com.dalverex.simnote.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.dalverex.simnote.R;
import com.dalverex.simnote.model.Note;
import com.dalverex.simnote.utils.DateValue;
import com.dalverex.simnote.utils.FormatUtils;

import java.util.ArrayList;
import java.util.Locale;

public class CalendarAdapter extends BaseAdapter {
    private final Context                           context;
    private final byte                              calendarType;
    private final int                               year;
    private final int                               month;
    private final boolean                           showSecondDay;
    private final boolean                           showThirdDay;
    private final DateValue                         today;
    /**
     * Row 0 holds the main day text that every lookup and getView read. Rows 1 and 2 hold the text
     * for the second and third day views. A null or empty row-0 entry marks a blank cell.
     */
    private final String[/*day type*/][/*cell number*/] cells;
    /**
     * Fixed at construction from whether notes was null; when false, getCellStatus gives -1 for
     * every cell.
     */
    private final boolean                           hasNotes;
    private final ArrayList<Note>                   notes;
    /**
     * Number of cells reported by getCount: the index of the first blank row-0 cell found from
     * index 28 on, rounded up to a multiple of 7, or zero when there is no grid.
     */
    private       int                               cellCount;
    /**
     * These colors are static, so each new adapter overwrites them for every instance; getView
     * reads them to tint the mark by note state.
     */
    private static int                              colorNotDoneNotArchived;
    private static int                              colorNotDoneArchived;
    private static int                              colorDoneNotArchived;
    private static int                              colorDoneArchived;


    public CalendarAdapter(Context context, byte calendarType,
                           int year, int month,
                           boolean showSecondDay, boolean showThirdDay,
                           ArrayList<Note> notes) {

        // Assigning parameters
        this.context = context;
        this.year = year;
        this.month = month;
        this.calendarType = calendarType;
        this.showSecondDay = showSecondDay;
        this.showThirdDay = showThirdDay;
        this.notes = notes;
        this.hasNotes = notes != null;

        colorNotDoneNotArchived = ResourcesCompat.getColor(this.context.getResources(), R.color.calendarNotDoneNotArchived, null);
        colorNotDoneArchived = ResourcesCompat.getColor(this.context.getResources(), R.color.calendarNotDoneArchived, null);
        colorDoneNotArchived = ResourcesCompat.getColor(this.context.getResources(), R.color.calendarDoneNotArchived, null);
        colorDoneArchived = ResourcesCompat.getColor(this.context.getResources(), R.color.calendarDoneArchived, null);

        // These are the values for calendarType 2. Type 1 and any unknown type change the main
        // format to 2, and type 3 changes the secondary format to 2; both values go straight to
        // buildCalendarGrid.
        byte mainFormat = 1;
        byte secFormat = 3;


        switch (calendarType) {
            case 1:
                mainFormat = 2;
                break;
            case 2:
                break;
            case 3:
                secFormat = 2;
                break;
            default:
                mainFormat = 2;
        }

        // Read once here; getView compares against this stored value and never reads the current
        // date again.
        today = FormatUtils.today(calendarType);

        cells = FormatUtils.buildCalendarGrid(calendarType, mainFormat, secFormat, year, month);

        // Find the first empty cell.
        if (cells != null) {
            // Indexes below 28 are not checked. The first null or empty entry sets the count: for
            // example, day text at indexes 0 to 30 with a blank at 31 gives 31.
            for (int i = 28; i < this.cells[0].length; i++) {
                if (this.cells[0][i] == null || this.cells[0][i].equals("")) {
                    // This cell and the ones after it are empty.
                    this.cellCount = i;
                    break;
                }
            }
        } else {
            this.cellCount = 0;
        }

        // Round up to a full week row.
        if (this.cellCount != 0 && this.cellCount % 7 != 0) {
            do {
                this.cellCount++;
            } while (this.cellCount % 7 != 0);
        }
    }

    /**
     * Returns the id of the first note, in list order, that matches this adapter's year and month
     * and the given day. It returns -1 when the text is null, empty or not a number, when the list
     * is missing or empty, or when no note matches.
     */
    private long findNoteId(String dayOfMonth) {
        long noteId = -1;
        if (dayOfMonth == null) {
            return noteId;
        }
        if (dayOfMonth.isEmpty() || notes == null || notes.size() < 1) {
            return noteId;
        }
        int day;
        try {
            day = Integer.parseInt(dayOfMonth);
        } catch (NumberFormatException e) {
            return noteId;
        }
        for (Note note : notes) {
            if (note.matchesDate(year, month, day)) {
                noteId = note.getId();
                break;
            }

        }
        return noteId;
    }

    /**
     * Codes the state of the first matching note: 1 is not done and not archived, 2 is not done
     * but archived, 3 is done and not archived, and 4 is done and archived. It gives -1 when there
     * are no notes, the text is blank or not numeric, or nothing matches; getView maps each code
     * to one of the four colors.
     */
    private int getCellStatus(String dayOfMonth) {
        if (!hasNotes) {
            return -1;
        }
        if (dayOfMonth == null) {
            return -1;
        }
        if (dayOfMonth.isEmpty() || notes == null || notes.size() < 1) {
            return -1;
        }
        int day;
        try {
            day = Integer.parseInt(dayOfMonth);
        } catch (NumberFormatException e) {
            return -1;
        }
        for (Note note : notes) {
            if (note.matchesDate(year, month, day)) {
                if (!note.isDone() && !note.isArchived()) {
                    return 1; // not-done-NotArchived
                } else if (!note.isDone() && note.isArchived()) {
                    return 2; // not-done-Archived
                } else if (note.isDone() && !note.isArchived()) {
                    return 3; // done-NotArchived
                } else if (note.isDone() && note.isArchived()) {
                    return 4; // done-Archived
                }
                break;
            }

        }
        return -1;
    }

    /**
     * @param cellPosition: cell position in GridView
     */
    public long getNoteId(int cellPosition) {
        // The position must lie inside the row-0 array; a blank cell yields -1 through findNoteId.
        return findNoteId(cells[0][cellPosition]);
    }

    /**
     * @param cellPosition: cell position in GridView
     */
    public String getDateText(int cellPosition) {
        // Blank cells (null or empty text) give "". Any other cell holds a day number.
        if (cells[0][cellPosition] == null || cells[0][cellPosition].isEmpty()) {
            return "";
        }

        //convert date into string!

        String output = "";
        String sep = context.getString(R.string.sep_date);
        int day = Integer.parseInt(cells[0][cellPosition]);
        // Converts the grid's year and month and the cell's day from calendarType into format 2; a
        // null result leaves the output empty.
        DateValue date = FormatUtils.convertDate(year, month, day, calendarType, (byte) 2);


        if (date != null) {
            // Pads to four, two and two digits using English digits, so year 5, month 3 and day 7
            // become 0005, 03 and 07, joined by the sep_date string.
            output += String.format(Locale.ENGLISH, "%04d", date.getYear()) + sep;
            output += String.format(Locale.ENGLISH, "%02d", date.getMonth()) + sep;
            output += String.format(Locale.ENGLISH, "%02d", date.getDay());
        }
        return output;
    }

    @Override
    public int getCount() {
        return cellCount;
    }

    @Override
    public String getItem(int position) {
        // Returns the raw row-0 text, which is null or empty for blank cells.
        return cells[0][position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CellHolder holder;

        View rowView;

        // Only a new row is inflated and gets a CellHolder tag. A recycled row reuses its holder,
        // so every view property below is set on each call to overwrite the previous cell's state.
        if (convertView == null) {
            holder = new CellHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.rec_calendar_cell, parent, false);

            holder.alarmMark =  rowView.findViewById(R.id.iv_rcc_AlarmMark);
            holder.mainDay = rowView.findViewById(R.id.tv_rcc_MainDay);
            holder.secondDay = rowView.findViewById(R.id.tv_rcc_SecondDay);
            holder.thirdDay = rowView.findViewById(R.id.tv_rcc_ThirdDay);

            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (CellHolder) rowView.getTag();
        }

        // Each branch computes the status again. A status of -1 falls through to hiding the mark,
        // which also clears a mark left on a recycled row.
        if (getCellStatus(cells[0][position]) == 1) {
            holder.alarmMark.setColorFilter(colorNotDoneNotArchived);
            holder.alarmMark.setVisibility(View.VISIBLE);
        } else if (getCellStatus(cells[0][position]) == 2) {
            holder.alarmMark.setColorFilter(colorNotDoneArchived);
            holder.alarmMark.setVisibility(View.VISIBLE);
        } else if (getCellStatus(cells[0][position]) == 3) {
            holder.alarmMark.setColorFilter(colorDoneNotArchived);
            holder.alarmMark.setVisibility(View.VISIBLE);
        } else if (getCellStatus(cells[0][position]) == 4) {
            holder.alarmMark.setColorFilter(colorDoneArchived);
            holder.alarmMark.setVisibility(View.VISIBLE);
        }
        else
            holder.alarmMark.setVisibility(View.GONE);

        holder.mainDay.setText(cells[0][position]);
        holder.secondDay.setText(cells[1][position]);
        holder.secondDay.setVisibility(showSecondDay ? View.VISIBLE : View.GONE);
        holder.thirdDay.setText(cells[2][position]);
        holder.thirdDay.setVisibility(showThirdDay ? View.VISIBLE : View.GONE);

        // A cell counts as today only when this adapter's year and month equal today's and the
        // cell's day number equals today's day.
        boolean cellIsToday = cells[0][position] != null
                && today.getYear() == year
                && today.getMonth() == month
                && Integer.parseInt(cells[0][position]) == today.getDay();

        if (cellIsToday) {
            holder.mainDay.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            holder.mainDay.setTypeface(holder.mainDay.getTypeface(), Typeface.BOLD);
            rowView.setBackgroundResource(R.drawable.cg_border_all_green);
        } else {
            // Color, weight and background are reset here so that a recycled row which once showed
            // today loses its highlight.
            holder.mainDay.setTextColor(Color.BLACK);
            holder.mainDay.setTypeface(Typeface.create(holder.mainDay.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);

            rowView.setBackgroundResource(0);
        }

        // Null row-0 cells are hidden, while empty-string cells stay visible with blank text.
        rowView.setVisibility(cells[0][position] == null ? View.GONE : View.VISIBLE);

        return rowView;
    }

    /**
     * Holds the four child views, found once per inflated row.
     */
    private static class CellHolder {
        private TextView mainDay, secondDay, thirdDay;
        private ImageView alarmMark;
    }


}
