/*
 * Drives the More tab's course pages in Robolectric and checks what they render and where taps
 * lead, using the helpers of MoreTestBase and AppSteps. Each test calls openMore, taps a More row
 * so that a page opens in main, and then reads views off that page. The child-course test polls
 * its lists with until, because their rows bind only after the looper runs. The master and body
 * test reads each tab's fragment straight from the page's child fragment manager. A card with a
 * visible iv_suo opens GooGlePayInfoActivity, and one without it starts playback, seen through
 * main.getCurrentMusicId.
 */
package com.talsavel.calm.more;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.talsavel.calm.R;
import com.talsavel.calm.data.PrefsHelper;
import com.talsavel.calm.event.RxBus;
import com.talsavel.calm.ui.activity.foreign.GooGlePayInfoActivity;
import com.talsavel.calm.ui.fragment.CommFormFragment;
import com.talsavel.calm.ui.fragment.CommHorizontalFragment;
import com.talsavel.calm.ui.home.MusicAlbumFragment;
import com.talsavel.calm.ui.more.fragment.ChildCourseMoreFragment;
import com.talsavel.calm.ui.more.fragment.MasterCourseCommFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.talsavel.calm.AppSteps.*;
import static org.junit.Assert.assertEquals;

/** Child, master and body courses from the More tab, with the catalogue's free and locked albums. */
@RunWith(RobolectricTestRunner.class)
public class CoursesTest extends MoreTestBase {

    @Test
    public void childCourseSectionsShowTheirAlbumsWithLocksThatFollowTheSubscription() throws Exception {
        openMore(null);
        tap(more, R.id.item_child_course);
        RecyclerView sections = page(main).getView().findViewById(R.id.recycler_view);
        // The header takes position 0, so the first section exists only once the list has more
        // than one child; until moves the looper 50 ms per round so the adapter can lay it out.
        until(() -> sections.getChildCount() > 1);
        View all = sections.getChildAt(1); // under the header
        assertEquals("All", text(all, R.id.tv_name));
        RecyclerView albums = all.findViewById(R.id.recycler_view);
        // The nested album list fills later than its section row; the All section must end with
        // three cards, the first free and the third locked.
        until(() -> albums.getChildCount() == 3);
        View kindThoughts = albums.getChildAt(2);
        assertEquals("Kind Thoughts", text(kindThoughts, R.id.tv_title));
        assertEquals("40 s", text(kindThoughts, R.id.tv_time));
        assertEquals(View.VISIBLE, kindThoughts.findViewById(R.id.iv_suo).getVisibility());
        assertEquals(View.GONE, albums.getChildAt(0).findViewById(R.id.iv_suo).getVisibility());
        tap(kindThoughts, R.id.all);
        assertEquals(GooGlePayInfoActivity.class.getName(), startedScreen(main));
        // A free card starts playback instead of the member page, and playback is seen through the
        // current track id, polled until it matches.
        tap(albums.getChildAt(0), R.id.all);
        until(() -> main.getCurrentMusicId() == 401);

        // Saving the flag alone changes nothing on screen; the bus post that follows must make the
        // cards re-bind, so each round looks the list and card up again from sections instead of
        // keeping the old views.
        PrefsHelper.saveRelaxBoolean(main, "isSubscribed", true);
        RxBus.getInstance().post(13);
        View unlocked = until(() -> {
            RecyclerView list = sections.getChildAt(1).findViewById(R.id.recycler_view);
            View card = list.getChildAt(2);
            return card != null && card.findViewById(R.id.iv_suo).getVisibility() == View.GONE ? card : null;
        });
        tap(unlocked, R.id.all);
        until(() -> main.getCurrentMusicId() == 405);

        // ll_more on the section row opens a page listing all of that section's albums, which then
        // becomes page(main).
        tap(sections.getChildAt(1), R.id.ll_more);
        ChildCourseMoreFragment more = (ChildCourseMoreFragment) page(main);
        assertEquals("All", text(more.getView(), R.id.tv_title));
        assertEquals(3, rows(more.getView(), R.id.recycler_view).length);
    }

    @Test
    public void masterAndBodyCoursesTabTheirSections() throws Exception {
        openMore(null);
        tap(more, R.id.item_master_course);
        List<Fragment> pages = page(main).getChildFragmentManager().getFragments();
        // The tabs helper joins the tab titles into one string, so a single assert checks both the
        // order and the number of tabs.
        assertEquals("[All] [Foundations] [Wellbeing] [Favorites] [Downloads]", tabs(page(main).getView()));
        assertEquals(MasterCourseCommFragment.class, pages.get(0).getClass());
        assertEquals(CommHorizontalFragment.class, pages.get(3).getClass());
        // rows binds every adapter item into fresh holders, so cards outside the visible area are
        // checked without scrolling.
        View[] cards = rows(pages.get(0).getView(), R.id.recycler_view);
        assertEquals("Sleep Better", text(cards[2], R.id.tv_title));
        assertEquals(View.VISIBLE, cards[2].findViewById(R.id.iv_suo).getVisibility());
        tap(cards[2], R.id.all);
        assertEquals(GooGlePayInfoActivity.class.getName(), startedScreen(main));
        tap(cards[0], R.id.all);
        MusicAlbumFragment album = (MusicAlbumFragment) page(main);
        assertEquals("Mindfulness Basics", album.getArguments().getString("albumname"));
        // The first back leaves the album page and the second leaves the master course page; only
        // once no page remains can the body row be tapped on the More tab.
        main.onBackPressed();
        main.onBackPressed();
        until(() -> page(main) == null);

        tap(more, R.id.item_body_relax);
        assertEquals("[All] [Stretching] [Deep Relaxation] [Favorites] [Downloads]", tabs(page(main).getView()));
        pages = page(main).getChildFragmentManager().getFragments();
        assertEquals(CommFormFragment.class, pages.get(1).getClass());
        assertEquals(CommHorizontalFragment.class, pages.get(4).getClass());
    }

    /**
     * Reads each tab's custom view, so tabs without one cannot be read; for two tabs the result is
     * "[All] [Foundations]": the first title gets no leading space, and each later one gets a
     * space before its bracket.
     */
    private static String tabs(View page) {
        TabLayout tabs = page.findViewById(R.id.tablayout);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.append(i == 0 ? "[" : " [").append(text(tabs.getTabAt(i).getCustomView(), R.id.item_tab_tv)).append(']');
        }
        return titles.toString();
    }
}
