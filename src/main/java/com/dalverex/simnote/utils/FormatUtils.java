package com.dalverex.simnote.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Dates and digits. Calendar types: 1 Persian (Solar Hijri), 2 Gregorian, 3 Islamic (tabular lunar
 * Hijri, civil epoch). Digit types: 1 Persian, 2 ASCII, 3 Arabic-Indic. Every calendar goes through
 * the Julian Day Number, so any two of them convert both ways. Plain arithmetic, as java.time and
 * android.icu are missing below API 26/24.
 */
public class FormatUtils {

    // The value of R.string.sep_date, which the stored dates use; these methods get no Context.
    private static final String SEP_DATE = "/";

    // Month names of calendar 1, 2 and 3, indexed month - 1
    public static final String[] firstCalendarMonths = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد",
            "شهریور", "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};
    public static final String[] secondCalendarMonths = {"January", "February", "March", "April", "May",
            "June", "July", "August", "September", "October", "November", "December"};
    public static final String[] thirdCalendarMonths = {"محرم", "صفر", "ربيع الأول", "ربيع الآخر",
            "جمادى الأولى", "جمادى الآخرة", "رجب", "شعبان", "رمضان", "شوال", "ذو القعدة", "ذو الحجة"};
    // Weekday names in the language of calendar 1, 2 and 3, index 0 = Sunday
    public static final String[] weekdayNames1 = {"یکشنبه", "دوشنبه", "سه\u200Cشنبه", "چهارشنبه", "پنجشنبه",
            "جمعه", "شنبه"};
    public static final String[] weekdayNames2 = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday",
            "Friday", "Saturday"};
    public static final String[] weekdayNames3 = {"الأحد", "الاثنين", "الثلاثاء", "الأربعاء", "الخميس",
            "الجمعة", "السبت"};

    // Persian years where the 33-year leap pattern of the Jalaali calendar shifts
    private static final int[] BREAKS = {-61, 9, 38, 199, 426, 686, 756, 818, 1111, 1181, 1210, 1635, 2060,
            2097, 2192, 2262, 2324, 2394, 2456, 3178};

    /**
     * Puts every ASCII, Persian or Arabic-Indic digit into the set of digitType and leaves all other
     * characters, so the length stays. Null stays null.
     */
    public static String localizeDigits(String s, byte digitType) {
        if (s == null)
            return null;
        char zero = digitType == 1 ? '\u06F0' : digitType == 3 ? '\u0660' : '0';
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length; i++) {
            int v = c[i] >= '0' && c[i] <= '9' ? c[i] - '0' : c[i] >= '\u06F0' && c[i] <= '\u06F9' ? c[i] - '\u06F0'
                    : c[i] >= '\u0660' && c[i] <= '\u0669' ? c[i] - '\u0660' : -1;
            if (v >= 0)
                c[i] = (char) (zero + v);
        }
        return new String(c);
    }

    // ASCII digits, as stored in the database
    public static String normalizeDigits(String s) {
        return localizeDigits(s, (byte) 2);
    }

    // Julian Day Number of a date of calendar cal; the date is not checked
    private static long toDay(int y, int m, int d, byte cal) {
        if (cal == 1) {
            // Farvardin 1 falls on March `march` of Gregorian year y + 621
            int leapJ = -14, jp = BREAKS[0], jump = 0;
            for (int i = 1; i < BREAKS.length; i++) {
                jump = BREAKS[i] - jp;
                if (y < BREAKS[i])
                    break;
                leapJ += jump / 33 * 8 + jump % 33 / 4;
                jp = BREAKS[i];
            }
            int n = y - jp, gy = y + 621;
            leapJ += n / 33 * 8 + (n % 33 + 3) / 4;
            if (jump % 33 == 4 && jump - n == 4)
                leapJ++;
            int march = 20 + leapJ - (gy / 4 - (gy / 100 + 1) * 3 / 4 - 150);
            return toDay(gy, 3, march, (byte) 2) + (m - 1) * 31 - m / 7 * (m - 7) + d - 1;
        }
        if (cal == 3)
            return d + (59 * (m - 1) + 1) / 2 + (y - 1) * 354L + (3 + 11 * y) / 30 + 1948439;
        int a = (14 - m) / 12;
        long yy = y + 4800L - a;
        return d + (153 * (m + 12 * a - 3) + 2) / 5 + 365 * yy + yy / 4 - yy / 100 + yy / 400 - 32045;
    }

    // The date of calendar cal on Julian Day Number day
    private static DateValue fromDay(long day, byte cal) {
        int y = (int) ((day - (cal == 1 ? 1948321 : cal == 3 ? 1948440 : 1721426)) / (cal == 3 ? 354.367 : 365.2425)) + 1;
        while (toDay(y, 1, 1, cal) > day)
            y--;
        while (toDay(y + 1, 1, 1, cal) <= day)
            y++;
        int m = 1;
        while (m < 12 && toDay(y, m + 1, 1, cal) <= day)
            m++;
        return new DateValue(y, m, (int) (day - toDay(y, m, 1, cal)) + 1);
    }

    private static int monthLength(int y, int m, byte cal) {
        return (int) (toDay(m == 12 ? y + 1 : y, m % 12 + 1, 1, cal) - toDay(y, m, 1, cal));
    }

    private static boolean isValid(int y, int m, int d, byte cal) {
        return y >= 1 && y <= 9999 && m >= 1 && m <= 12 && d >= 1 && d <= monthLength(y, m, cal);
    }

    /**
     * The same day in calendar toCal, or null when y/m/d does not exist in fromCal or the day
     * falls outside years 1-9999 of toCal.
     */
    public static DateValue convertDate(int y, int m, int d, byte fromCal, byte toCal) {
        if (!isValid(y, m, d, fromCal))
            return null;
        long day = toDay(y, m, d, fromCal);
        if (day < toDay(1, 1, 1, toCal))
            return null;
        DateValue v = fromDay(day, toCal);
        return v.getYear() <= 9999 ? v : null;
    }

    // A day count (Julian Day Number); only differences are meaningful
    public static double dayNumberOf(int y, int m, int d, byte cal) {
        return toDay(y, m, d, cal);
    }

    public static double dayNumber(DateValue date, byte cal) {
        return dayNumberOf(date.getYear(), date.getMonth(), date.getDay(), cal);
    }

    private static long todayNumber() {
        Calendar c = new GregorianCalendar();
        return toDay(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), (byte) 2);
    }

    public static DateValue today(byte cal) {
        return fromDay(todayNumber(), cal);
    }

    private static String dateText(DateValue v, String sep) {
        return String.format(Locale.ENGLISH, "%04d%s%02d%s%02d", v.getYear(), sep, v.getMonth(), sep, v.getDay());
    }

    /**
     * Today in calendar cal with digits of digitType: "yyyy/MM/dd", or the long form
     * "weekday day month year" with the names of that calendar.
     */
    public static String todayDate(byte cal, boolean longForm, byte digitType) {
        long day = todayNumber();
        DateValue t = fromDay(day, cal);
        String[] months = cal == 1 ? firstCalendarMonths : cal == 3 ? thirdCalendarMonths : secondCalendarMonths;
        String[] weekdays = cal == 1 ? weekdayNames1 : cal == 3 ? weekdayNames3 : weekdayNames2;
        return localizeDigits(longForm ? weekdays[(int) ((day + 1) % 7)] + " " + t.getDay() + " "
                + months[t.getMonth() - 1] + " " + t.getYear() : dateText(t, SEP_DATE), digitType);
    }

    // Now as stored: Gregorian "yyyy{sepDate}MM{sepDate}dd{sepDateTime}HH:mm:ss", ASCII digits
    public static String currentDateTime(String sepDate, String sepDateTime) {
        return String.format(Locale.ENGLISH, "%1$tY%2$s%1$tm%2$s%1$td%3$s%1$tH:%1$tM:%1$tS", new Date(), sepDate, sepDateTime);
    }

    /**
     * The first and last day of month/year of calendar cal as stored Gregorian dates, or null when
     * that month does not exist.
     */
    public static String[] alarmDateRange(int year, int month, byte cal, String sep) {
        DateValue first = convertDate(year, month, 1, cal, (byte) 2);
        if (first == null)
            return null;
        DateValue last = convertDate(year, month, monthLength(year, month, cal), cal, (byte) 2);
        return last == null ? null : new String[]{dateText(first, sep), dateText(last, sep)};
    }

    /**
     * The drawer's month grid, [3][42]: row 0 holds the day numbers of month/year of cal after
     * blank (null) cells up to the weekday of day 1; the week starts on Sunday for the Gregorian
     * calendar and on Saturday otherwise. Rows 1 and 2 hold the day numbers of the same days in
     * secondCal and thirdCal. Each row uses the digits of its own calendar (1 Persian, 2 ASCII,
     * 3 Arabic-Indic); cells after the last day stay null. Null for a month that does not exist.
     */
    public static String[][] buildCalendarGrid(byte cal, byte secondCal, byte thirdCal, int year, int month) {
        if (!isValid(year, month, 1, cal))
            return null;
        String[][] cells = new String[3][42];
        long first = toDay(year, month, 1, cal);
        int offset = (int) ((first + (cal == 2 ? 1 : 2)) % 7);
        for (int d = 1, n = monthLength(year, month, cal); d <= n; d++) {
            cells[0][offset + d - 1] = localizeDigits(String.valueOf(d), cal);
            cells[1][offset + d - 1] = localizeDigits(String.valueOf(fromDay(first + d - 1, secondCal).getDay()), secondCal);
            cells[2][offset + d - 1] = localizeDigits(String.valueOf(fromDay(first + d - 1, thirdCal).getDay()), thirdCal);
        }
        return cells;
    }

    private static int number(String[] parts, int i) {
        try {
            return Integer.parseInt(parts[i]);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * Checks a typed "yyyy/MM/dd" (any digit set) in calendar cal: one '1' or '0' each for the year
     * (1-9999), the month (1-12) and the day (within that month).
     */
    public static String validateDate(String date, byte cal) {
        String[] p = normalizeDigits(date).split("[^0-9]+");
        int y = number(p, 0), m = number(p, 1), d = number(p, 2);
        boolean yearOk = y >= 1 && y <= 9999, monthOk = m >= 1 && m <= 12;
        return (yearOk ? "1" : "0") + (monthOk ? "1" : "0")
                + (yearOk && monthOk && d >= 1 && d <= monthLength(y, m, cal) ? "1" : "0");
    }

    // Checks a typed "HH:mm" (any digit set): one '1' or '0' each for the hour and the minute
    public static String validateTime(String hhmm) {
        String[] p = normalizeDigits(hhmm).split("[^0-9]+");
        int h = number(p, 0), m = number(p, 1);
        return (h >= 0 && h <= 23 ? "1" : "0") + (m >= 0 && m <= 59 ? "1" : "0");
    }

    // The date part (first 10 characters) of a date or date-time the database has formatted
    public static String formatDate(String dateTime, byte digitType) {
        return dateTime == null ? "" : localizeDigits(dateTime.length() > 10 ? dateTime.substring(0, 10) : dateTime, digitType);
    }

    // The time of a bare "HH:mm" or of a date-time (from index 13); "" for a date alone
    public static String formatTime(String dateTime, byte digitType) {
        return dateTime == null ? "" : localizeDigits(dateTime.length() <= 8 ? dateTime
                : dateTime.length() > 13 ? dateTime.substring(13) : "", digitType);
    }
}
