// Stand-in for the othershe CalendarView's DateBean: one day of the month grid.
package com.othershe.calendarview.bean;

public class DateBean {

    private final int[] solar;
    private final int type;

    /** type: 0 = a day of the month before, 1 = of the shown month, 2 = of the month after. */
    public DateBean(int[] solar, int type) {
        this.solar = solar;
        this.type = type;
    }

    /** Whether the day belongs to the shown month. */
    public boolean isCurrentMonth() {
        return type == 1;
    }

    /** The day as {year, month (1-12), day}. */
    public int[] getSolar() {
        return solar;
    }

    /** The day's type (see the constructor). */
    public int getType() {
        return type;
    }
}
