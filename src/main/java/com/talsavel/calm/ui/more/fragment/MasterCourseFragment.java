/*
 * Hosts the master-course screen: a tab strip and pager built from the master-course forum's
 * sections, over a blurred background, with a back button. setupTabs builds parallel title and
 * fragment lists from each non-null section and hands them to the pager adapter. It then gives
 * each tab a custom view whose selected state the tab listener keeps in step. Sections named for
 * favorites or downloads get CommHorizontalFragment, and every other section gets
 * MasterCourseCommFragment, which finds its albums again by the same section name.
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
import com.talsavel.calm.ui.fragment.CommHorizontalFragment;
import com.talsavel.calm.util.BlurTransformation;
import com.talsavel.calm.util.CommonUtils;
import com.talsavel.calm.widget.NoAnimationViewPager;
import com.talsavel.calm.widget.adapter.TopButtonadapter;
import com.talsavel.calm.widget.exoplayer.VideoPlayerContrller;

import java.util.ArrayList;
import java.util.List;

public class MasterCourseFragment extends BaseFragment implements View.OnClickListener {

    private ImageView blurView;
    private NoAnimationViewPager viewPager;
    private TabLayout tabLayout;
    private List<Fragment> fragments = new ArrayList<>();
    private List<String> titles = new ArrayList<>();
    private TopButtonadapter tabAdapter;
    private ImageView backButton;
    @Override
    protected void initView(View view) {
        blurView=view.findViewById(R.id.blurview);
        // The blurred backdrop consumes every touch, so taps on it do not fall through to the
        // views beneath.
        blurView.setOnTouchListener((v, event) -> consumeTouch(v, event));
        loadBlurBackground();
        backButton = view.findViewById(R.id.iv_left);
        backButton.setOnClickListener(this);
        viewPager = view.findViewById(R.id.viewpager);
        tabLayout = view.findViewById(R.id.tablayout);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        setupTabs();
    }


    private void setupTabs() {
        Forum forum = MusicStore.getMasterCourseForum(getActivity());
        // With a null forum no titles or pages are added and the pager gets an empty adapter.
        if (forum != null) {
            // Lists and tabs are cleared first, so calling this again does not append duplicate
            // pages.
            titles.clear();
            fragments.clear();
            tabLayout.removeAllTabs();
            for (Section section:forum.sections) {
                if (section!=null) {
                    titles.add(section.name);
                    // The name test covers both the English and the Chinese labels for favorites
                    // and downloads. Titles and fragments stay aligned by index because each
                    // section adds exactly one of each.
                    if (section.name.contains("Favorites")||section.name.contains("Downloads")||section.name.contains("下载")||section.name.contains("收藏")){
                        CommHorizontalFragment commHorizontalFragment =CommHorizontalFragment.newInstance(section.name,5);
                        fragments.add(commHorizontalFragment);
                    }else {
                        MasterCourseCommFragment masterCourseCommFragment = MasterCourseCommFragment.newInstance(section.name);
                        fragments.add(masterCourseCommFragment);
                    }

                }
            }
        }
        tabAdapter = new TopButtonadapter(getChildFragmentManager(), fragments,titles,getContext());
        // A limit of 20 keeps that many pages on each side of the current one alive, so section
        // fragments are not rebuilt when switching tabs.
        viewPager.setOffscreenPageLimit(20);
        viewPager.setAdapter(tabAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // setupWithViewPager has already made one tab per page, and each tab gets the adapter's
        // custom view. The first tab is marked selected by hand because the listener is added only
        // afterwards and never fires for it.
        for (int i = 0; i < titles.size(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(tabAdapter.getCustomView(i));
            if (i==0) {
                tab.getCustomView().findViewById(R.id.item_tab_tv).setSelected(true);
                tab.getCustomView().findViewById(R.id.rl_bg).setSelected(true);
            }
        }
        // Selecting and unselecting toggle the text view and the background view together, and
        // selecting also moves the pager to the tapped tab.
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
    public void onClick(View v) {
        // Fast repeat clicks are ignored before the back button pops this fragment off the back
        // stack.
        if (CommonUtils.isFastClick()){
            return;
        }
        switch (v.getId())
        {
            case R.id.iv_left:
                getFragmentManager().popBackStack();
                break;
            default:
                break;
        }
    }

    @SuppressLint("CheckResult")
    public void loadBlurBackground(){
        VideoPlayerContrller.getInstance(getActivity()).getCurVideoUrl();
        // The blurred image comes from the bundled home_bg resource; the video URL read just above
        // is not used in this load.
        Glide.with(getActivity()).load(R.mipmap.home_bg)
                .apply(RequestOptions.bitmapTransform(new BlurTransformation(40, 10)))
                .into(blurView);
    }
    private static boolean consumeTouch(View v, MotionEvent event) {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_master_course;
    }
}
