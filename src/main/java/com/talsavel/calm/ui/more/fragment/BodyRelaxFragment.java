/*
 * Builds a body-relaxation screen in which a blurred background image sits under a scrollable tab
 * strip. The tab pages come from the sections of the forum returned by
 * MusicStore.getBodyRelaxForum. initView looks up the views, starts the blur load and then calls
 * setupTabs. setupTabs fills the titles and fragments lists, hands them to TopButtonadapter and
 * binds the TabLayout to the ViewPager. Each tab uses a custom view whose selected look a listener
 * switches as tabs change, and the back arrow pops the fragment manager's back stack.
 */
package com.talsavel.calm.ui.more.fragment;

import android.annotation.SuppressLint;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.talsavel.calm.data.MusicStore;
import com.talsavel.calm.R;
import com.talsavel.calm.bean.Forum;
import com.talsavel.calm.bean.Section;
import com.talsavel.calm.ui.base.BaseFragment;
import com.talsavel.calm.ui.fragment.CommFormFragment;
import com.talsavel.calm.ui.fragment.CommHorizontalFragment;
import com.talsavel.calm.util.BlurTransformation;
import com.talsavel.calm.util.CommonUtils;
import com.talsavel.calm.widget.NoAnimationViewPager;
import com.talsavel.calm.widget.adapter.TopButtonadapter;
import com.talsavel.calm.widget.exoplayer.VideoPlayerContrller;

import java.util.ArrayList;
import java.util.List;

public class BodyRelaxFragment extends BaseFragment implements View.OnClickListener {
    private ImageView leftButton;
    private NoAnimationViewPager viewPager;
    private ImageView blurView;
    private TabLayout tabLayout;
    private TopButtonadapter tabAdapter;
    /**
     * Parallel lists: titles index i names the page at fragments index i, because setupTabs adds
     * to both in the same loop step.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private List<String> titles = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_body_relax;
    }

    @Override
    protected void initView(View rootView) {
        blurView = rootView.findViewById(R.id.blurview);
        // Returning true consumes every touch on the blurred image, so touches stop there instead
        // of reaching views drawn behind it.
        blurView.setOnTouchListener((v, event) -> onBlurTouch(v, event));

        loadBlurBackground();

        leftButton=rootView.findViewById(R.id.iv_left);
        leftButton.setOnClickListener(this);
        viewPager= rootView.findViewById(R.id.viewpager);
        tabLayout = rootView.findViewById(R.id.tablayout);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        setupTabs();
    }

    private void setupTabs() {
        // When the forum is null the lists keep their current contents, so on the first setup the
        // adapter is built with no pages.
        Forum forum = MusicStore.getBodyRelaxForum(activity);
        if (forum != null) {
            titles.clear();
            fragments.clear();
            // Clearing all three before rebuilding keeps a repeated call from duplicating titles,
            // pages or tabs.
            tabLayout.removeAllTabs();
            for (Section section: forum.sections) {
                if (section != null) {
                    titles.add(section.name);
                    // A section whose name contains any of these four substrings gets a
                    // CommHorizontalFragment, and every other section gets a CommFormFragment.
                    // Both are built from the section name and the value 6.
                    if (section.name.contains("Favorites") || section.name.contains("Downloads") || section.name.contains("下载") || section.name.contains("收藏")) {
                        CommHorizontalFragment fragment = CommHorizontalFragment.newInstance(section.name, 6);
                        fragments.add(fragment);
                    } else {
                        CommFormFragment fragment = CommFormFragment.newInstance(section.name, 6);
                        fragments.add(fragment);
                    }
                }
            }
        }

        tabAdapter=new TopButtonadapter(getChildFragmentManager(),fragments,titles, getContext());
        // An offscreen limit of 20 keeps up to 20 pages on each side of the current one attached
        // instead of recreating them while swiping.
        viewPager.setOffscreenPageLimit(20);
        viewPager.setAdapter(tabAdapter);
        tabLayout.setupWithViewPager(viewPager);

        // setupWithViewPager creates one tab per adapter page, so getTabAt(i) matches titles index
        // i. The first tab is marked selected by hand because the listener below is attached only
        // after the initial selection has already happened.
        for(int i=0;i<titles.size();i++){
            TabLayout.Tab tab=tabLayout.getTabAt(i);
            tab.setCustomView(tabAdapter.getCustomView(i));
            if(i==0){
                tab.getCustomView().findViewById(R.id.item_tab_tv).setSelected(true);
                tab.getCustomView().findViewById(R.id.rl_bg).setSelected(true);
            }
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tab.getCustomView().findViewById(R.id.item_tab_tv).setSelected(true);
                tab.getCustomView().findViewById(R.id.rl_bg).setSelected(true);

                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tab.getCustomView().findViewById(R.id.item_tab_tv).setSelected(false);
                tab.getCustomView().findViewById(R.id.rl_bg).setSelected(false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Returns early when CommonUtils.isFastClick reports a rapid repeat tap.
        if (CommonUtils.isFastClick()) return;
        if (view.getId() == R.id.iv_left) {
            getFragmentManager().popBackStack();
        }
    }

    @SuppressLint("CheckResult")
    public void loadBlurBackground(){

        VideoPlayerContrller videoPlayerContrller= VideoPlayerContrller.getInstance(activity);
        videoPlayerContrller.getCurVideoUrl();
        Glide.with(activity)
                .load(R.mipmap.home_bg)
                .apply(RequestOptions.bitmapTransform(new BlurTransformation(40,10)))
                .into(blurView);
    }

    private static boolean onBlurTouch(View v, MotionEvent event) {
        return true;
    }
}
