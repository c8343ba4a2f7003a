/*
 * Builds the meditate screen as a tabbed pager of section pages that stays empty until an RxBus
 * event with code 3 arrives. initView looks up the views, subscribes to the bus and creates the
 * adapter over the fragments and titles lists, which start empty. On code 3, loadForum rebuilds
 * those lists from MusicStore's meditate forum, hands them to the adapter and installs custom tab
 * views with their selection styling. onDestroy ends the bus subscription.
 */
package com.talsavel.calm.ui.meditate;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.talsavel.calm.data.MusicStore;
import com.talsavel.calm.event.BusEvent;
import com.talsavel.calm.event.RxBus;
import com.talsavel.calm.R;
import com.talsavel.calm.bean.Forum;
import com.talsavel.calm.bean.Section;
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

import static com.bumptech.glide.request.RequestOptions.bitmapTransform;

public class MeditateFragment extends BaseFragment {

    private List<Fragment> fragments = new ArrayList<>();
    private List<String> titles = new ArrayList<>();
    private TabLayout tabLayout;
    private NoAnimationViewPager viewPager;
    private TopButtonadapter adapter;
    private ImageView blurView;
    private GifImageView gifView;
    private Subscription subscription;
    @Override
    protected void initView(View rootView) {
        blurView = rootView.findViewById(R.id.blurview);
        // Returning true from the touch listener consumes every touch on the blurred background,
        // so touches stop there.
        blurView.setOnTouchListener((v, e) -> consumeTouch(v, e));
        loadBlurBackground();
        viewPager = rootView.findViewById(R.id.viewpager);
        tabLayout = rootView.findViewById(R.id.tablayout);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        gifView = rootView.findViewById(R.id.gif);

        // The subscription is kept in a field so that onDestroy can unsubscribe it.
        subscription = RxBus.getInstance()
                .observeOfType(BusEvent.class)
                .subscribe(event -> handleEvent(event));

        // The adapter is built over the fragments and titles fields while they are still empty;
        // loadForum refills them and passes them in again through setData.
        adapter = new TopButtonadapter(getChildFragmentManager(), fragments, titles, getContext());
        // Up to 20 pages on each side of the current one stay alive, so section pages are not
        // rebuilt while swiping between tabs.
        viewPager.setOffscreenPageLimit(20);
        viewPager.setAdapter(adapter);
        // Tabs come from the adapter's pages, and the loop in loadForum reads them back by index
        // once setData has run.
        tabLayout.setupWithViewPager(viewPager);
    }

    private void handleEvent(BusEvent busEvent) {
        switch (busEvent.code) {
            // Code 3 hides the GIF view and fills the tabs from the stored forum.
            case 3:
                gifView.setVisibility(View.GONE);
                loadForum();
                break;
        }
    }

    private void loadForum() {
        Forum forum = MusicStore.getMeditateForum(activity);
        // With a null forum the lists are not cleared, and setData below receives whatever they
        // already hold.
        if (forum != null) {
            titles.clear();
            fragments.clear();
            tabLayout.removeAllTabs();
            for (Section section : forum.sections) {
                if (section != null) {
                    titles.add(section.name);
                    // check if is download or favorites
                    if (section.name.contains("Favorites") || section.name.contains("Downloads")
                            || section.name.contains("下载") || section.name.contains("收藏")) {
                        CommHorizontalFragment commHorizontalFragment =
                                CommHorizontalFragment.newInstance(section.name, 2);
                        fragments.add(commHorizontalFragment);
                    } else {
                        CommFormFragment listFragment = CommFormFragment.newInstance(section.name, 2);
                        fragments.add(listFragment);
                    }
                }
            }
        }
        adapter.setData(fragments, titles);
        // getTabAt's result is used without a check, so each title index must have a tab by this
        // point.
        for (int i = 0; i < titles.size(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(adapter.getCustomView(i));
            // The first tab is styled as selected by hand, because only selections made after this
            // point reach the listener below.
            if (i == 0) {
                tab.getCustomView().findViewById(R.id.item_tab_tv).setSelected(true);
                tab.getCustomView().findViewById(R.id.rl_bg).setSelected(true);
            }
        }

        // On every selection change the tab's custom view is set again. Its text and background
        // are marked selected or unselected, and the pager follows the chosen tab.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tab.setCustomView(adapter.getCustomView(tab.getPosition()));
                tab.getCustomView().findViewById(R.id.item_tab_tv).setSelected(true);
                tab.getCustomView().findViewById(R.id.rl_bg).setSelected(true);
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tab.setCustomView(adapter.getCustomView(tab.getPosition()));
                tab.getCustomView().findViewById(R.id.item_tab_tv).setSelected(false);
                tab.getCustomView().findViewById(R.id.rl_bg).setSelected(false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    public void loadBlurBackground() {
        VideoPlayerContrller.getInstance(activity).getCurVideoUrl();
        // The bundled background image is blurred through BlurTransformation(40, 10) before it is
        // shown in blurView.
        Glide.with(activity)
                .load(R.mipmap.home_bg)                     //网络/本地图片地址
                .apply(bitmapTransform(new BlurTransformation(40, 10)))
                .into(blurView);
    }

    // swallows all touches on the blurred background
    private static boolean consumeTouch(View view, MotionEvent e) {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The subscription is null if initView never ran, which is why it is checked before
        // unsubscribing.
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_meditate;
    }
}
