// Stand-in for the othershe CalendarView's date helper (obfuscated O00000o0.O000000o): today's date.
package com.othershe.calendarview.O00000o0;

import java.util.Calendar;

public class O000000o {

    /** Today as {year, month (1-12), day}. */
    public static int[] O000000o() {
        Calendar today = Calendar.getInstance();
        return new int[]{today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH)};
    }
}
