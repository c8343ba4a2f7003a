/*
 * Checks the text helpers in CommonUtils that feed the statistics and calendar screens: duration
 * and streak strings, calendar-day counts, month labels, version names, offset dates, the
 * time-zone string and server date-times. Each test calls the static helper directly and compares
 * its output with fixed strings, or with the result of Calendar for dates relative to today. The
 * JVM-wide default time zone is changed by some tests, so it is saved per instance and put back
 * after every test.
 */
package com.talsavel.calm.util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

/** The date and statistics texts of the statistics, streaks, record and calendar screens. */
@RunWith(RobolectricTestRunner.class)
public class FormatRulesTest {

    /**
     * Read when JUnit constructs the instance for a test, so restoreZone puts back whatever zone
     * was the default before that test ran.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void durationShowsHoursMinutesAndAlwaysSeconds() {
        // Hours and minutes appear only when they are not zero, but seconds always appear: 3600
        // gives "1h0s". Hours are not folded into days, so 25 * 3600 + 3599 = 93599 gives
        // "25h59m59s".
        assertEquals("0s", CommonUtils.formatDuration(0));
        assertEquals("59s", CommonUtils.formatDuration(59));
        assertEquals("1m0s", CommonUtils.formatDuration(60));
        assertEquals("1h0s", CommonUtils.formatDuration(3600));
        assertEquals("1h1m1s", CommonUtils.formatDuration(3661));
        assertEquals("25h59m59s", CommonUtils.formatDuration(25 * 3600 + 3599));
    }

    @Test
    public void activeDaysJoinIntoStreaks() {
        // Runs of consecutive days in an ascending list become "first~last", and a lone day stays
        // a single date; an empty list gives an empty list.
        assertEquals(Collections.emptyList(), CommonUtils.formatDateRanges(Collections.<String>emptyList()));
        assertEquals(Arrays.asList("2019-04-12"), CommonUtils.formatDateRanges(Arrays.asList("2019-04-12")));
        assertEquals(Arrays.asList("2019-03-21~2019-03-22", "2019-04-01~2019-04-03", "2019-04-06", "2019-04-12"),
                CommonUtils.formatDateRanges(Arrays.asList("2019-03-21", "2019-03-22", "2019-04-01",
                        "2019-04-02", "2019-04-03", "2019-04-06", "2019-04-12")));
        assertEquals(Arrays.asList("2019-04-01", "2019-04-06~2019-04-07"),
                CommonUtils.formatDateRanges(Arrays.asList("2019-04-01", "2019-04-06", "2019-04-07")));
        // A streak runs on over the new year, and over the leap day.
        assertEquals(Arrays.asList("2019-12-31~2020-01-01", "2020-02-28~2020-03-01"),
                CommonUtils.formatDateRanges(Arrays.asList("2019-12-31", "2020-01-01",
                        "2020-02-28", "2020-02-29", "2020-03-01")));
    }

    @Test
    public void daysBetweenCountsCalendarDaysAcrossYears() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // The count is in calendar days, not whole 24-hour spans: 23:59 and 00:00 of the same day
        // give 0, while 23:59 and 00:01 the next day, two minutes apart, give 1.
        assertEquals(0, CommonUtils.daysBetween(f.parse("2019-05-01 23:59"), f.parse("2019-05-01 00:00")));
        assertEquals(1, CommonUtils.daysBetween(f.parse("2019-05-01 23:59"), f.parse("2019-05-02 00:01")));
        assertEquals(1, CommonUtils.daysBetween(f.parse("2020-12-31 12:00"), f.parse("2021-01-01 12:00")));
        // From 2019-12-31 it is 1 day to 2020-01-01, 366 across leap year 2020 and 365 across
        // 2021, so 732.
        assertEquals(366 + 365 + 1, CommonUtils.daysBetween(f.parse("2019-12-31 08:00"), f.parse("2022-01-01 08:00")));
    }

    @Test
    public void calendarLabelsFromServerDates() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Server dates become an English month abbreviation and a two-digit day; an unpadded month
        // such as "9" is accepted and an empty string gives an empty label.
        assertEquals("Mar/05,2019", CommonUtils.formatMonthDay(context, "2019-03-05"));
        assertEquals("Sep/30,2019", CommonUtils.formatMonthDay(context, "2019-9-30"));
        assertEquals("Dec/01,2020", CommonUtils.formatMonthDay(context, "2020-12-01"));
        assertEquals("", CommonUtils.formatMonthDay(context, ""));

        // Leading zeros are dropped from month and day, and input without three parts, or null,
        // gives an empty string.
        assertEquals("2019.3.5", CommonUtils.formatVersionName("2019-03-05"));
        assertEquals("2019.12.10", CommonUtils.formatVersionName("2019-12-10"));
        assertEquals("", CommonUtils.formatVersionName("2019"));
        assertEquals("", CommonUtils.formatVersionName(null));
    }

    @Test
    public void dateAfterDaysRollsOverMonthsAndYears() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        // The expected date adds n days to today with Calendar, so 0, 1, -40 and 400 cover today,
        // tomorrow, a month rollback and a year rollover.
        for (int n : new int[]{0, 1, -40, 400}) {
            Calendar expected = Calendar.getInstance();
            expected.add(Calendar.DATE, n);
            assertEquals("n=" + n, f.format(expected.getTime()), CommonUtils.getDateAfterDays(n));
        }
    }

    @Test
    public void timeZoneAndTimeAreSentInServerForm() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        // Offsets are written as GMT, a sign and two-digit hours and minutes; St John's shows a
        // half-hour offset with a minus sign.
        assertEquals("GMT+08:00", CommonUtils.getCurrentTimeZoneString());
        TimeZone.setDefault(TimeZone.getTimeZone("America/St_Johns"));
        assertEquals("GMT-03:30", CommonUtils.getCurrentTimeZoneString());
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        assertEquals("GMT+00:00", CommonUtils.getCurrentTimeZoneString());
        // With UTC set above, ((24 + 3) * 60 + 4) minutes plus 5 s is 27 h 4 min 5 s after the
        // epoch, so one day later at 03:04:05.
        assertEquals("1970-01-02 03:04:05", CommonUtils.formatDateTime(((24 + 3) * 60 + 4) * 60000L + 5000));
    }
}
