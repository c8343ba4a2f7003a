/*
 * Shows the sleep screen: a blurred, touch-absorbing background above a scrollable tab strip whose
 * pages come from the sleep forum data. initView finds the views, subscribes to the RxBus and
 * attaches a TopButtonadapter that shares this fragment's fragments and titles lists. Nothing
 * appears in the tabs until a BusEvent with code 3 arrives. That event hides the loading GIF and
 * has setupTabs rebuild both lists from MusicStore.getSleepForum and install a custom view on each
 * tab. The subscription is ended in onDestroy.
 */
package com.talsavel.calm.ui.sleep;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.talsavel.calm.R;
import com.talsavel.calm.bean.Forum;
import com.talsavel.calm.bean.Section;
import com.talsavel.calm.data.MusicStore;
import com.talsavel.calm.event.BusEvent;
import com.talsavel.calm.event.RxBus;
import com.talsavel.calm.ui.base.BaseFragment;
import com.talsavel.calm.ui.fragment.CommFormFragment;
import com.talsavel.calm.ui.fragment.CommHorizontalFragment;
import com.talsavel.calm.util.BlurTransformation;
import com.talsavel.calm.widget.NoAnimationViewPager;
import com.talsavel.calm.widget.adapter.TopButtonadapter;
import com.talsavel.calm.widget.exoplayer.VideoPlayerContrller;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

import rx.Subscription;

public class SleepFragment extends BaseFragment {

    private ImageView blurView;
    private NoAnimationViewPager viewPager;
    private TabLayout tabLayout;
    private GifImageView gifView;
    private TopButtonadapter pagerAdapter;
    private Subscription subscription;

    /**
     * The adapter holds these lists by reference and setupTabs refills them in place. Titles and
     * fragments line up by index, one page per title.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private List<String> titles = new ArrayList<>();

    @Override
    protected void initView(View view) {
        blurView = view.findViewById(R.id.blurview);
        // The listener always returns true, so the blurred layer swallows every touch instead of
        // letting it reach the views underneath.
        blurView.setOnTouchListener((v, event) -> consumeTouch(v, event));
        loadBlurBackground();

        viewPager = view.findViewById(R.id.viewpager);
        tabLayout = view.findViewById(R.id.tablayout);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        gifView = view.findViewById(R.id.gif);
        // The subscription is stored for onDestroy. handleEvent receives every BusEvent but acts
        // only on code 3.
        subscription = RxBus.getInstance().observeOfType(BusEvent.class)
                .subscribe(busEvent -> handleEvent(busEvent));
        pagerAdapter = new TopButtonadapter(getChildFragmentManager(), fragments, titles, getContext());
        // Up to 20 pages on either side of the current one stay alive, so section fragments
        // survive swiping between tabs.
        viewPager.setOffscreenPageLimit(20);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

    }

    private void handleEvent(BusEvent busEvent) {
        // On code 3 the loading GIF is hidden, then the tabs are rebuilt. Every other code is
        // ignored.
        if (busEvent.code == 3) {
            gifView.setVisibility(View.GONE);
            setupTabs();

        }
    }

    private void setupTabs() {
        Forum forumRoot = MusicStore.getSleepForum(activity);
        // If the store has no sleep forum, the previous lists are left untouched and are passed to
        // the adapter again unchanged.
        if (forumRoot != null) {
            titles.clear();
            fragments.clear();
            tabLayout.removeAllTabs();
            for (Section section : forumRoot.sections
            ) {
                // Skipping null sections for both lists keeps titles and fragments equal in
                // length.
                if (section != null) {
                    titles.add(section.name);
                    // Names containing any of the four markers get the horizontal fragment and the
                    // rest get the form fragment, each created with the section name and type 1.
                    // For example, a section named "Favorites" becomes a CommHorizontalFragment.
                    if (section.name.contains("Favorites") || section.name.contains("Downloads")
                            || section.name.contains("下载") || section.name.contains("收藏")) {
                        CommHorizontalFragment commHorizontalFragment = CommHorizontalFragment.newInstance(section.name, 1);
                        fragments.add(commHorizontalFragment);
                    } else {
                        CommFormFragment commFormFragment = CommFormFragment.newInstance(section.name, 1);
                        fragments.add(commFormFragment);
                    }
                }
            }
        }
        pagerAdapter.setData(fragments, titles);
        // Runs after setData, so there is one tab per title. Only tab 0 starts with its text and
        // background marked selected, matching the pager's first page.
        for (int i = 0; i < titles.size(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(pagerAdapter.getCustomView(i));
            if (i == 0) {
                tab.getCustomView().findViewById(R.id.item_tab_tv).setSelected(true);
                tab.getCustomView().findViewById(R.id.rl_bg).setSelected(true);
            }
        }
        // Selecting a tab refreshes its custom view from the adapter, marks it selected and moves
        // the pager to that index. Unselecting clears the flags, and reselecting does nothing.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tab.setCustomView(pagerAdapter.getCustomView(tab.getPosition()));
                tab.getCustomView().findViewById(R.id.item_tab_tv).setSelected(true);
                tab.getCustomView().findViewById(R.id.rl_bg).setSelected(true);
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tab.setCustomView(pagerAdapter.getCustomView(tab.getPosition()));
                tab.getCustomView().findViewById(R.id.item_tab_tv).setSelected(false);
                tab.getCustomView().findViewById(R.id.rl_bg).setSelected(false);
            }
        });

    }

    public void loadBlurBackground() {
        VideoPlayerContrller.getInstance(activity).getCurVideoUrl();
        // Loads home_bg downsampled by 10 and blurred with radius 40; for example, a 1080x1920
        // image is blurred at 108x192.
        Glide.with(activity)
                .load(R.mipmap.home_bg)
                .apply(RequestOptions.bitmapTransform(new BlurTransformation(40, 10)))
                .into(blurView);
    }

    private static boolean consumeTouch(View v, MotionEvent ev) {
        return true;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The subscription is null only if initView never ran.
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_sleep;
    }
}
