// Stand-in for the othershe CalendarView's date bean (obfuscated O000000o.O00000Oo): one day of the month grid.
package com.othershe.calendarview.O000000o;

public class O00000Oo {

    private final int[] solar;
    private final int type;

    /** type: 0 = a day of the month before, 1 = of the shown month, 2 = of the month after. */
    public O00000Oo(int[] solar, int type) {
        this.solar = solar;
        this.type = type;
    }

    /** Whether the day belongs to the shown month. */
    public boolean O000000o() {
        return type == 1;
    }

    /** The day as {year, month (1-12), day}. */
    public int[] O00000Oo() {
        return solar;
    }

    /** The day's type (see the constructor). */
    public int O00000o0() {
        return type;
    }
}
