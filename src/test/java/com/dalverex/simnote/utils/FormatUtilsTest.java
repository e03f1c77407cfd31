/*
 * Checks FormatUtils' calendar conversion, month grid, typed-input validation and digit handling
 * against fixed dates. Calendar codes 1, 2 and 3 are Persian, Gregorian and Islamic. The same
 * codes select Persian, ASCII and Arabic-Indic digits.
 */
package com.dalverex.simnote.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Dates and digits. Expected dates come from outside the code: the Iranian calendar (1403 is a
 * leap year), the civil (tabular) Islamic calendar as ICU4J computes it, and Calendrical
 * Calculations' sample date R.D. 710347.
 */
public class FormatUtilsTest {

    /**
     * Renders a conversion as year-month-day without zero padding, or as null when convertDate
     * rejects the date.
     */
    private static String convert(int y, int m, int d, int from, int to) {
        DateValue v = FormatUtils.convertDate(y, m, d, (byte) from, (byte) to);
        return v == null ? null : v.getYear() + "-" + v.getMonth() + "-" + v.getDay();
    }

    @Test
    public void convertsKnownDatesBothWaysAndRejectsMissingDays() {
        assertEquals("2024-3-20", convert(1403, 1, 1, 1, 2));
        assertEquals("1403-1-1", convert(2024, 3, 20, 2, 1));
        assertEquals("1445-9-10", convert(2024, 3, 20, 2, 3));
        assertEquals("1364-12-6", convert(1945, 11, 12, 2, 3));
        assertEquals("2023-7-19", convert(1445, 1, 1, 3, 2));
        // Persian months of 31, 30, 29 and (leap Esfand) 30 days
        assertEquals("2023-9-22", convert(1402, 6, 31, 1, 2));
        assertEquals("2023-10-22", convert(1402, 7, 30, 1, 2));
        assertNull(convert(1402, 7, 31, 1, 2));
        assertEquals("2024-3-19", convert(1402, 12, 29, 1, 2));
        assertNull(convert(1402, 12, 30, 1, 2));
        assertEquals("2025-3-20", convert(1403, 12, 30, 1, 2));
        // Gregorian February of 29 and 28 days, a 30-day month
        assertEquals("1402-12-10", convert(2024, 2, 29, 2, 1));
        assertNull(convert(2023, 2, 29, 2, 1));
        assertNull(convert(2024, 4, 31, 2, 3));
        // Islamic months of 30 and 29 days, Dhu al-Hijja of 30 days in leap year 1445 only
        assertEquals("2023-8-17", convert(1445, 1, 30, 3, 2));
        assertNull(convert(1445, 2, 30, 3, 2));
        assertEquals("2024-7-7", convert(1445, 12, 30, 3, 2));
        assertNull(convert(1444, 12, 30, 3, 1));
        // a day before year 1 of the target calendar
        assertNull(convert(600, 1, 1, 2, 1));
        // 20 February to 20 March 2024 spans 29 days, since February 2024 has 29, so dayNumberOf
        // counts days on one scale for every calendar.
        assertEquals(29.0, FormatUtils.dayNumberOf(1403, 1, 1, (byte) 1) - FormatUtils.dayNumberOf(2024, 2, 20, (byte) 2), 0);
        // The range runs from 1 to 30 Esfand 1403 in Gregorian dates, joined with the given
        // separator. Month 13 yields null.
        assertArrayEquals(new String[]{"2025/02/19", "2025/03/20"}, FormatUtils.alarmDateRange(1403, 12, (byte) 1, "/"));
        assertNull(FormatUtils.alarmDateRange(1403, 13, (byte) 1, "/"));
    }

    @Test
    public void monthGridStartsOnTheWeekdayOfDayOneWithTheOtherCalendarsDays() {
        // Farvardin 1403 begins on Wednesday 20 March 2024; the Persian week starts on Saturday
        String[][] cells = FormatUtils.buildCalendarGrid((byte) 1, (byte) 2, (byte) 3, 1403, 1);
        // Row 0 holds the shown calendar's days in its own digits, and rows 1 and 2 hold the other
        // two calendars' day numbers. Wednesday is column 4 counting from Saturday, so columns 0
        // to 3 stay empty and day 31 lands at 4 + 30 = 34.
        assertNull(cells[0][3]);
        assertEquals("۱", cells[0][4]);
        assertEquals("20", cells[1][4]);
        assertEquals("١٠", cells[2][4]);
        assertEquals("۳۱", cells[0][34]);
        assertEquals("19", cells[1][34]);
        assertNull(cells[0][35]);
        // March 2024 begins on Friday; the Gregorian week starts on Sunday
        cells = FormatUtils.buildCalendarGrid((byte) 2, (byte) 1, (byte) 3, 2024, 3);
        assertNull(cells[0][4]);
        assertEquals("1", cells[0][5]);
        // 1 March 2024 is 11 Esfand 1402, shown in Persian digits. Friday is column 5 counting
        // from Sunday, so day 31 falls at 35.
        assertEquals("۱۱", cells[1][5]);
        assertEquals("31", cells[0][35]);
        assertNull(cells[0][36]);
    }

    @Test
    public void validatesTypedDatesAndTimes() {
        // The result has one flag per field, year, month and day, with 1 meaning valid. Persian
        // digits are accepted.
        assertEquals("111", FormatUtils.validateDate("۱۴۰۳/۱۲/۳۰", (byte) 1));
        assertEquals("110", FormatUtils.validateDate("1402/12/30", (byte) 1));
        assertEquals("110", FormatUtils.validateDate("2023/02/29", (byte) 2));
        assertEquals("110", FormatUtils.validateDate("1444/12/30", (byte) 3));
        // A day is flagged 1 only after both year and month pass, so a bad month or a year of 0
        // leaves the day at 0.
        assertEquals("100", FormatUtils.validateDate("1403/13/01", (byte) 1));
        assertEquals("010", FormatUtils.validateDate("0000/01/01", (byte) 2));
        // Two flags, hour then minute: 24 and 60 are out of range, and an empty side fails.
        assertEquals("11", FormatUtils.validateTime("۲۳:۵۹"));
        assertEquals("01", FormatUtils.validateTime("24:00"));
        assertEquals("10", FormatUtils.validateTime("12:60"));
        assertEquals("01", FormatUtils.validateTime(":30"));
        assertEquals("10", FormatUtils.validateTime("12:"));
    }

    @Test
    public void localizesDigitsAndSplitsStoredDateTimes() {
        // Only the digits change; the space and the letter stay as they are.
        assertEquals("۱۲:۳۰ a", FormatUtils.localizeDigits("12:30 a", (byte) 1));
        assertEquals("١٢:٣٠", FormatUtils.localizeDigits("۱۲:۳۰", (byte) 3));
        // Persian, Arabic-Indic and ASCII digits may be mixed within one string.
        assertEquals("1290", FormatUtils.normalizeDigits("۱٢9٠"));
        assertNull(FormatUtils.normalizeDigits(null));
        String stored = "1403/01/01 - 09:05:00";
        // formatDate takes the part before " - " and formatTime the part after. A lone time is
        // taken whole, while a lone date has no time and gives an empty string.
        assertEquals("۱۴۰۳/۰۱/۰۱", FormatUtils.formatDate(stored, (byte) 1));
        assertEquals("٠٩:٠٥:٠٠", FormatUtils.formatTime(stored, (byte) 3));
        assertEquals("09:05", FormatUtils.formatTime("۰۹:۰۵", (byte) 2));
        assertEquals("", FormatUtils.formatTime("1403/01/01", (byte) 2));
    }
}
