/*
 * Checks the pages inside the main screen's tabs against the catalogue the server rule serves. It
 * covers section paging, the album grid's locks before and after subscribing, the album page's
 * playback and collect button, favourites, the daily pick under different networks and the share
 * gift. Each test launches through AppHost, often after logIn, and drills down with openTab,
 * openSection, list and row. Bus events and PrefsHelper flags stand in for purchases and
 * membership changes, and frame or await lets the screens catch up before assertions.
 */
package com.talsavel.calm.home;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.talsavel.calm.R;
import com.talsavel.calm.data.PrefsHelper;
import com.talsavel.calm.event.BusEvent;
import com.talsavel.calm.event.RxBus;
import com.talsavel.calm.ui.activity.ShareCodeActivity;
import com.talsavel.calm.ui.activity.foreign.GooGlePayInfoActivity;
import com.talsavel.calm.ui.fragment.CommHorizontalFragment;
import com.talsavel.calm.ui.home.MusicAlbumFragment;
import com.talsavel.calm.util.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import relaxstub.AppHost;

import static com.talsavel.calm.AppSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tabs' pages: section pages, the album grid, the album page and favourites, the home tab's picks and gift. */
@RunWith(RobolectricTestRunner.class)
public class TabPagesTest extends HomeTestBase {

    @Test
    public void aSectionTabPagesThroughItsSections() throws Exception {
        launch();
        Fragment sleep = openTab(main, 1);
        Fragment nature = openSection(sleep, 1);
        ViewPager pager = sleep.getView().findViewById(R.id.viewpager);
        // openSection has moved the pager to the tapped index.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(Arrays.asList("Rain at Night", "Ocean Drift", "Forest Night"), texts(list(nature), R.id.tv_title));
        Fragment downloads = openSection(sleep, 4);
        assertEquals(4, pager.getCurrentItem());
        // Section 4 is a CommHorizontalFragment and, with nothing downloaded in a fresh state,
        // shows its empty view.
        assertTrue(downloads instanceof CommHorizontalFragment);
        assertEquals(View.VISIBLE, downloads.getView().findViewById(R.id.rl_empty).getVisibility());
    }

    @Test
    public void theGridLocksPaidAlbumsUntilSubscribedAndItsUnlockRowOpensTheMemberPage() throws Exception {
        launch();
        RecyclerView grid = list(openSection(openTab(main, 1), 0));
        // Rain at Night (free), Ocean Drift (paid), the unlock row, Sleep Stories, Forest Night (paid)
        assertEquals(Arrays.asList("Rain at Night", "Ocean Drift", "Sleep Stories", "Forest Night"), texts(grid, R.id.tv_title));
        View unlock = row(grid, 2).findViewById(R.id.bt_unlock);
        assertEquals(View.VISIBLE, unlock.getVisibility());
        assertEquals(View.GONE, row(grid, 0).findViewById(R.id.iv_suo).getVisibility());
        // iv_suo shows on the paid row and not on the free one while the user has no subscription.
        assertEquals(View.VISIBLE, row(grid, 1).findViewById(R.id.iv_suo).getVisibility());
        tap(unlock);
        assertEquals(GooGlePayInfoActivity.class.getName(), startedScreen(main));
        tap(row(grid, 1));
        assertEquals(GooGlePayInfoActivity.class.getName(), startedScreen(main));
        // The small player title is still empty, so tapping a locked album played nothing.
        assertEquals("", smallPlayerTitle());

        PrefsHelper.saveRelaxBoolean(main, "isSubscribed", true);
        // Posting 13 on the bus makes the grid rebind for the new subscription flag; frame lets
        // the rows lay out again before they are read.
        RxBus.getInstance().post(13);
        frame();
        assertEquals(View.GONE, row(grid, 1).findViewById(R.id.iv_suo).getVisibility());
        assertEquals(View.GONE, row(grid, 2).findViewById(R.id.bt_unlock).getVisibility());
        tap(row(grid, 1));
        assertEquals("Ocean Drift", smallPlayerTitle());
    }

    @Test
    public void theAlbumPagePlaysARowAndCollectsATrackIntoFavourites() throws Exception {
        logIn("ann@example.com");
        launch();
        Fragment sleep = openTab(main, 1);
        RecyclerView stories = list(openSection(sleep, 2));
        assertEquals(Collections.singletonList("Sleep Stories"), texts(stories, R.id.tv_title));
        tap(row(stories, 0));
        // page(main) gives the pushed page, which must be the album page.
        Fragment page = page(main);
        assertTrue(page instanceof MusicAlbumFragment);
        assertEquals("Sleep Stories", ((TextView) page.getView().findViewById(R.id.tv_name)).getText().toString());
        RecyclerView tracks = list(page);
        assertEquals(Arrays.asList("The Quiet Harbour", "Lanterns in the Valley"), texts(tracks, R.id.tv_name));

        // Tapping the row's ll_all area plays the track; after a frame the row shows its gif
        // playing marker.
        tap(row(tracks, 0).findViewById(R.id.ll_all));
        assertEquals("The Quiet Harbour", smallPlayerTitle());
        frame();
        assertEquals(View.VISIBLE, row(tracks, 0).findViewById(R.id.gif).getVisibility());

        tap(row(tracks, 1).findViewById(R.id.iv_collection));
        // The collect goes to the server, so success is awaited through the toast.
        await(() -> main.getString(R.string.collect_success).equals(ShadowToast.getTextOfLatestToast()));
        main.onBackPressed();
        AppHost.idle();
        // Section 3 lists favourites, now holding only the collected track.
        RecyclerView favourites = list(openSection(sleep, 3));
        assertEquals(Collections.singletonList("Lanterns in the Valley"), texts(favourites, R.id.tv_name));
    }

    @Test
    public void aCollectAnsweredAfterLeavingTheAlbumPageStillCollects() throws Exception {
        logIn("ann@example.com");
        launch();
        Fragment sleep = openTab(main, 1);
        tap(row(list(openSection(sleep, 2)), 0));
        // Clearing lastClickTime keeps the click guard from ignoring this click so soon after the
        // previous tap.
        ReflectionHelpers.setStaticField(CommonUtils.class, "lastClickTime", 0L);
        // performClick is called directly, so Back can follow before the server answers.
        row(list(page(main)), 1).findViewById(R.id.iv_collection).performClick();
        main.onBackPressed(); // the page goes before the server answers
        // Runs the pending pop now, so the album page is gone by the time the answer arrives.
        main.getSupportFragmentManager().executePendingTransactions();
        await(() -> main.getString(R.string.collect_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Collections.singletonList("Lanterns in the Valley"), texts(list(openSection(sleep, 3)), R.id.tv_name));
    }

    @Test
    public void aDailyPickPlaysOnMobileDataOnceAgreedAndNotOffline() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        launch();
        // Launches on mobile data, then goes offline before tapping.
        network(-1);
        tap(main.findViewById(R.id.rl_all1));
        // Offline, the tap only shows a toast and plays nothing.
        assertEquals(main.getString(R.string.please_connect_network), ShadowToast.getTextOfLatestToast());
        assertEquals("", smallPlayerTitle());

        network(ConnectivityManager.TYPE_MOBILE);
        tap(main.findViewById(R.id.iv_daly_relax)); // the picture that fills the card
        // On mobile data the first play asks for agreement to use data, and nothing plays until
        // the right button is tapped.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.traffic_to_remind), ((TextView) prompt.findViewById(R.id.dlg_title)).getText().toString());
        assertEquals("", smallPlayerTitle());
        tap(prompt.findViewById(R.id.dlg_right_btn));
        assertEquals("Body Scan", smallPlayerTitle());
    }

    @Test
    public void theGiftOpensTheShareCodePageUntilThreeFriendsCameThenGivesMembership() throws Exception {
        String uid = logIn("ann@example.com");
        launch();
        View gift = main.findViewById(R.id.iv_gift);
        tap(gift);
        // The share-code page starts after a server round trip, so await polls for it; share_count
        // 0 means no friend has opened the link yet.
        Intent shareCode = await(() -> nextStarted(main));
        assertEquals(ShareCodeActivity.class.getName(), shareCode.getComponent().getClassName());
        assertEquals(0, shareCode.getIntExtra("share_count", -1));

        friendsOpenShareLink(uid);
        List<Object> rewardShown = new ArrayList<>();
        // Records the data of each event with code 17: true when the reward is shown, false when
        // it is closed.
        RxBus.getInstance().observeOfType(BusEvent.class).filter(event -> event.code == 17).subscribe(event -> rewardShown.add(event.data));
        // After three visits the gift tap grants membership instead of opening the share-code
        // page, and hides the gift.
        tap(gift);
        await(() -> PrefsHelper.getRelaxBoolean(main, "isSubscribed", false));
        assertEquals(Collections.singletonList(true), rewardShown);
        assertEquals(View.GONE, gift.getVisibility());
        // Back closes the reward first
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(Arrays.asList(true, false), rewardShown);
        assertFalse(main.isFinishing());
    }
}
