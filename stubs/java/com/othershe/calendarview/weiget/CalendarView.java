// Stand-in for the othershe CalendarView: a month grid (weekday header, six weeks) that marks the given days,
// highlights the chosen one and moves month by month within its range. Dates are "y.M.d" without leading zeros.
package com.othershe.calendarview.weiget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.othershe.calendarview.bean.DateBean;
import com.othershe.calendarview.utils.CalendarUtil;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Unlike the library's CalendarView, a ViewPager whose months change by swiping, this stub is one
 * fixed grid that changes month only through lastMonth and nextMonth.
 */
public class CalendarView extends LinearLayout {

    private static final int MARK_COLOR = 0xFF4FC3F7;

    private final TextView[] cells = new TextView[42];
    private HashMap<String, String> specifyMap = new HashMap<>();
    private int[] startMonth = {1900, 1};
    private int[] endMonth = {2100, 12};
    private int[] disableStart;
    private int[] disableEnd;
    private int[] shownMonth;
    private int[] chosenDate;
    private OnPagerChangeListener pagerChangeListener;
    private OnSingleChooseListener singleChooseListener;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int cellHeight = (int) (40 * context.getResources().getDisplayMetrics().density);
        String[] weekdays = new DateFormatSymbols().getShortWeekdays();
        LinearLayout header = new LinearLayout(context);
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            TextView name = new TextView(context);
            name.setGravity(Gravity.CENTER);
            name.setTextColor(Color.LTGRAY);
            name.setText(weekdays[day]);
            header.addView(name, new LayoutParams(0, cellHeight, 1f));
        }
        addView(header);
        for (int row = 0; row < 6; row++) {
            LinearLayout week = new LinearLayout(context);
            for (int col = 0; col < 7; col++) {
                TextView cell = new TextView(context);
                cell.setGravity(Gravity.CENTER);
                week.addView(cell, new LayoutParams(0, cellHeight, 1f));
                cells[row * 7 + col] = cell;
            }
            addView(week);
        }
    }

    /** The days to mark, keyed "y.M.d". */
    public CalendarView setSpecifyMap(HashMap<String, String> map) {
        specifyMap = map;
        return this;
    }

    /** The first and last month shown, "y.M". */
    public CalendarView setStartEndDate(String start, String end) {
        startMonth = parse(start);
        endMonth = parse(end);
        return this;
    }

    /** Days outside this range, "y.M.d", can't be chosen. */
    public CalendarView setDisableStartEndDate(String start, String end) {
        disableStart = parse(start);
        disableEnd = parse(end);
        return this;
    }

    /** The month shown first, "y.M". */
    public CalendarView setInitDate(String month) {
        shownMonth = parse(month);
        return this;
    }

    /** The day chosen at first, "y.M.d". */
    public CalendarView setSingleDate(String date) {
        chosenDate = date.isEmpty() ? null : parse(date);
        return this;
    }

    /** Draws the month. */
    public void init() {
        if (shownMonth == null) {
            int[] today = CalendarUtil.getCurrentDate();
            shownMonth = new int[]{today[0], today[1]};
        }
        showMonth();
    }

    public void lastMonth() {
        moveMonth(-1);
    }

    public void nextMonth() {
        moveMonth(1);
    }

    public void setOnPagerChangeListener(OnPagerChangeListener listener) {
        pagerChangeListener = listener;
    }

    public void setOnSingleChooseListener(OnSingleChooseListener listener) {
        singleChooseListener = listener;
    }

    public interface OnPagerChangeListener {
        /** date: {year, month} now shown. */
        void onPagerChanged(int[] date);
    }

    public interface OnSingleChooseListener {
        void onSingleChoose(View view, DateBean date);
    }

    private void moveMonth(int delta) {
        int index = shownMonth[0] * 12 + shownMonth[1] - 1 + delta;
        if (index < startMonth[0] * 12 + startMonth[1] - 1 || index > endMonth[0] * 12 + endMonth[1] - 1) {
            return;
        }
        shownMonth = new int[]{index / 12, index % 12 + 1};
        showMonth();
        if (pagerChangeListener != null) {
            pagerChangeListener.onPagerChanged(shownMonth.clone());
        }
    }

    private void showMonth() {
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(shownMonth[0], shownMonth[1] - 1, 1);
        day.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - day.get(Calendar.DAY_OF_WEEK));
        int shownIndex = shownMonth[0] * 12 + shownMonth[1] - 1;
        for (TextView cell : cells) {
            final int[] solar = {day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH)};
            int monthIndex = solar[0] * 12 + solar[1] - 1;
            final int type = monthIndex < shownIndex ? 0 : monthIndex > shownIndex ? 2 : 1;
            boolean enabled = (disableStart == null || compare(solar, disableStart) >= 0)
                    && (disableEnd == null || compare(solar, disableEnd) <= 0);
            // Only the day number is drawn; the library can also show the lunar date, solar term
            // or holiday beneath it.
            cell.setText(String.valueOf(solar[2]));
            cell.setTextColor(!enabled ? 0x33FFFFFF : type == 1 ? Color.WHITE : 0x80FFFFFF);
            cell.setBackground(dayBackground(solar));
            cell.setEnabled(enabled);
            cell.setOnClickListener(v -> {
                chosenDate = solar;
                showMonth();
                if (singleChooseListener != null) {
                    singleChooseListener.onSingleChoose(v, new DateBean(solar, type));
                }
            });
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    /** A filled circle for a marked day, a ring for the chosen one. */
    private GradientDrawable dayBackground(int[] solar) {
        boolean marked = specifyMap.containsKey(solar[0] + "." + solar[1] + "." + solar[2]);
        boolean chosen = chosenDate != null && compare(solar, chosenDate) == 0;
        if (!marked && !chosen) {
            return null;
        }
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(marked ? MARK_COLOR : Color.TRANSPARENT);
        if (chosen) {
            circle.setStroke((int) (2 * getResources().getDisplayMetrics().density), Color.WHITE);
        }
        return circle;
    }

    private static int compare(int[] a, int[] b) {
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            if (a[i] != b[i]) {
                return a[i] < b[i] ? -1 : 1;
            }
        }
        return 0;
    }

    private static int[] parse(String date) {
        String[] parts = date.split("\\.");
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Integer.parseInt(parts[i]);
        }
        return values;
    }
}
