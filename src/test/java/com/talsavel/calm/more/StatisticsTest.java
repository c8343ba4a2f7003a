/*
 * Drives the statistics screen of the More tab against the test server for a freshly opened user.
 * practise sends the same reports the player and breathing screen send, and openStatistics opens
 * the page and blocks until either the totals or the empty view appear. Each test then reads the
 * totals, the detail page with its calendar, history and streak tabs, or the share card. Reports
 * must be sent before openStatistics, since the page reads the server's sums only when it opens.
 */
package com.talsavel.calm.more;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;

import com.talsavel.calm.AppSteps;
import com.talsavel.calm.R;
import com.talsavel.calm.bean.BaseRec;
import com.talsavel.calm.network.UserApi;
import com.talsavel.calm.ui.activity.StatisticalShareActivity;
import com.talsavel.calm.ui.activity.foreign.GooGlePayInfoActivity;
import com.talsavel.calm.ui.more.fragment.DetailedRecordFragment;
import com.talsavel.calm.ui.more.fragment.StatisticalFragment;
import com.talsavel.calm.util.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

import static com.talsavel.calm.AppSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Statistics from the server's sums of what the logged-in user played and breathed. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest extends MoreTestBase {

    /** The reports the player and the breathing screen send: the track played, its time, a breathing session. */
    private void practise() throws Exception {
        AppSteps.<BaseRec>answer(done -> UserApi.addUserHistory(main, 22, 203, done));
        // Reports 55 seconds for the played track; with the next report's 60 seconds the total is
        // 115 s, shown as "1m55s".
        AppSteps.<BaseRec>answer(done -> UserApi.reportLearnCount(main, 22, 203, 55, 1, done));
        // Zero ids report a session that is not a track; the history shows it as the breathing
        // row, with no favourite icon.
        AppSteps.<BaseRec>answer(done -> UserApi.reportLearnCount(main, 0, 0, 60, 2, done));
    }

    /** Opens statistics from the More tab and waits for the totals. */
    private View openStatistics() throws Exception {
        tap(more, R.id.item_statistical);
        View page = page(main).getView();
        // Either outcome ends the wait: a successful reply fills tv_allLearnCount, while a failed
        // request, as with the server stopped, shows rl_empty instead.
        until(() -> !text(page, R.id.tv_allLearnCount).isEmpty()
                || page.findViewById(R.id.rl_empty).getVisibility() == View.VISIBLE);
        return page;
    }

    @Test
    public void totalsComeFromTheServersLearnCountRecords() throws Exception {
        openMore("totals@example.com");
        View page = openStatistics();
        // A new user has no records, yet the totals still arrive as "0" rather than as the empty
        // view.
        assertEquals("0", text(page, R.id.tv_allLearnCount));
        assertEquals(View.GONE, page.findViewById(R.id.iv_right).getVisibility()); // no active days
        // With nothing recorded, the info row does not open details, so the page stays the
        // StatisticalFragment.
        tap(page, R.id.ll_info);
        assertEquals(StatisticalFragment.class, page(main).getClass());
        tap(page, R.id.iv_left);
        assertNull(page(main));

        practise();
        page = openStatistics();
        // Both reports fall on today, so the totals show one active day and a one-day streak.
        assertEquals("1", text(page, R.id.tv_allDayCount));
        assertEquals("1", text(page, R.id.tv_continueLearnDays));
        assertEquals("2", text(page, R.id.tv_allLearnCount));
        assertEquals("1m55s", text(page, R.id.tv_allLearnTime));
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_right).getVisibility());
        // Closes the page so the next openStatistics starts from the More tab again.
        tap(page, R.id.iv_left);

        // Stopping the server makes the next statistics request fail.
        server.server.stop();
        page = openStatistics();
        assertEquals(View.VISIBLE, page.findViewById(R.id.rl_empty).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.ll_info).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.iv_right).getVisibility());
    }

    @Test
    public void detailsShowTheCalendarHistoryAndStreaks() throws Exception {
        openMore("details@example.com");
        practise();
        tap(openStatistics(), R.id.ll_info);
        until(() -> page(main) instanceof DetailedRecordFragment);
        DetailedRecordFragment details = (DetailedRecordFragment) page(main);
        View view = details.getView();
        LocalDate today = LocalDate.now();
        // The details page gets a DateStr argument whose first comma-separated part is today in
        // LocalDate's ISO form.
        assertTrue(details.getArguments().getString("DateStr").startsWith(today + ","));
        // The title is year and month without zero padding.
        assertEquals(today.getYear() + "/" + today.getMonthValue(), text(view, R.id.title));
        // The next arrow moves the calendar one month on; plusMonths makes the expectation roll
        // into the next year after December.
        tap(view, R.id.iv_next);
        LocalDate next = today.plusMonths(1);
        assertEquals(next.getYear() + "/" + next.getMonthValue(), text(view, R.id.title));

        TabLayout tabs = view.findViewById(R.id.tabLayout);
        assertEquals(main.getString(R.string.record_details), text(tabs.getTabAt(0).getCustomView(), R.id.item_tab_tv));
        assertEquals(main.getString(R.string.mindful_streaks), text(tabs.getTabAt(1).getCustomView(), R.id.item_tab_tv));

        // The first child fragment holds the history, newest first, ending in a footer row.
        View[] history = rows(details.getChildFragmentManager().getFragments().get(0).getView(), R.id.recyclerview);
        assertEquals(3, history.length); // the breathing session, the track, the footer
        assertEquals(main.getString(R.string.relax_breathe), text(history[0], R.id.tv_name));
        assertEquals(View.GONE, history[0].findViewById(R.id.iv_collection).getVisibility());
        assertEquals("Body Scan", text(history[1], R.id.tv_name));
        // A track played today shows the word for today instead of a time.
        assertEquals(main.getString(R.string.today), text(history[1], R.id.tv_time));

        View[] streaks = rows(details.getChildFragmentManager().getFragments().get(1).getView(), R.id.recyclerview);
        // The first streak row is a one-day streak dated today.
        assertEquals(2, streaks.length);
        assertEquals("1", text(streaks[0], R.id.tv_num));
        assertEquals(CommonUtils.formatMonthDay(main, today.toString()), text(streaks[0], R.id.tv_time));
    }

    @Test
    public void historyRowsReplayOrAskForMembershipAndCollect() throws Exception {
        openMore("history@example.com");
        practise();
        AppSteps.<BaseRec>answer(done -> UserApi.addUserHistory(main, 12, 102, done));
        tap(openStatistics(), R.id.ll_info);
        until(() -> page(main) instanceof DetailedRecordFragment);
        Fragment records = page(main).getChildFragmentManager().getFragments().get(0);
        View[] history = rows(records.getView(), R.id.recyclerview);
        // Ocean Drift, added last, comes first, which moves the breathing row to index 1 and Body
        // Scan to index 2.
        assertEquals("Ocean Drift", text(history[0], R.id.tv_name));
        // Without a membership this track is not played; tapping it opens the payment information
        // screen.
        tap(history[0], R.id.rl_all);
        assertEquals(GooGlePayInfoActivity.class.getName(), startedScreen(main));
        // Body Scan can be played, so tapping its row makes 203 the main player's current music.
        tap(history[2], R.id.rl_all);
        until(() -> main.getCurrentMusicId() == 203);

        tap(history[2], R.id.iv_collection);
        until(() -> main.getString(R.string.collect_success).equals(ShadowToast.getTextOfLatestToast()));
        // The rows are read again so the check sees the list as redrawn after the collect reply.
        history = rows(records.getView(), R.id.recyclerview);
        assertEquals(R.mipmap.ic_collection_select, image(history[2], R.id.iv_collection));
        // A second tap on the selected icon cancels the favourite.
        tap(history[2], R.id.iv_collection);
        until(() -> main.getString(R.string.cancel_collect).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void shareCardCarriesTheTotalsAndSharesTheirImage() throws Exception {
        openMore("share@example.com");
        practise();
        tap(openStatistics(), R.id.ll_share);
        // The share screen is built from the intent the statistics page started, so it carries the
        // same totals.
        StatisticalShareActivity share = Robolectric.buildActivity(StatisticalShareActivity.class, nextStarted(main)).setup().get();
        View card = share.findViewById(R.id.ll_info);
        assertEquals("2", text(card, R.id.tv_allLearnCount));
        assertEquals("1m55s", text(card, R.id.tv_allLearnTime));
        // The share screen starts the system chooser by itself; until returns that intent once it
        // exists.
        Intent chooser = until(() -> nextStarted(share));
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }
}
