package com.dalverex.simnote.utils;

/**
 * A date of one of the app's calendars (see FormatUtils); the month is 1-based.
 */
public class DateValue {
    private final int year, month, day;

    public DateValue(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }
}
