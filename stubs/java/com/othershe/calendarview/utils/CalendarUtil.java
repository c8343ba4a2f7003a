// Stand-in for the othershe CalendarView's CalendarUtil: today's date.
package com.othershe.calendarview.utils;

import java.util.Calendar;

public class CalendarUtil {

    /** Today as {year, month (1-12), day}. */
    public static int[] getCurrentDate() {
        Calendar today = Calendar.getInstance();
        return new int[]{today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH)};
    }
}
