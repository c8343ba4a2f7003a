/*
 * Shows a record screen with a blurred background, a month calendar, and a two-tab pager. The
 * calendar highlights the dates passed in as a comma-separated string. Both tab fragments get the
 * same record result string. initView builds the tab titles, fragments and pager adapter.
 * setupCalendar then adds the custom tab views, fills the highlighted-date map and sets listeners
 * that keep the year/month title in step with the calendar. Back and onDestroy both detach the
 * pager adapter.
 */
package com.talsavel.calm.ui.more.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.talsavel.calm.R;
import com.talsavel.calm.ui.base.BaseFragment;
import com.talsavel.calm.util.BlurTransformation;
import com.talsavel.calm.util.CommonUtils;
import com.talsavel.calm.widget.adapter.DetailRecordAdapter;
import com.talsavel.calm.widget.exoplayer.VideoPlayerContrller;
import com.othershe.calendarview.bean.DateBean;
import com.othershe.calendarview.weiget.CalendarView;

import java.util.ArrayList;
import java.util.HashMap;

public class DetailedRecordFragment extends BaseFragment implements View.OnClickListener {
    private CalendarView calendarView;
    // View
    private TextView titleView;
    private ImageView backButton;
    private ImageView lastButton;
    private ImageView nextButton;
    private ImageView blurView;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    // param
    private int[] todayDate = com.othershe.calendarview.utils.CalendarUtil.getCurrentDate();
    /**
     * Keys are the dates after CommonUtils.formatVersionName; every value put here is an empty
     * string.
     */
    private HashMap<String, String> selectedDates = new HashMap<>();
    private ArrayList<String> tabTitles = new ArrayList<String>();
    private DetailRecordAdapter pagerAdapter;
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private String dateStr;
    private String recordResult;

    /**
     * Arguments are stored under "DateStr" and "res", the keys onCreate reads back.
     */
    public static DetailedRecordFragment newInstance(String dateStrs, String recordRes) {
        DetailedRecordFragment fragment = new DetailedRecordFragment();
        Bundle args = new Bundle();
        args.putString("DateStr", dateStrs);
        args.putString("res", recordRes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            dateStr = getArguments().getString("DateStr");
            recordResult = getArguments().getString("res");
        }
    }

    @Override
    protected void initView(View view) {
        blurView = view.findViewById(R.id.blurview);
        // onBlurTouch returns true for every event, so touches that land on the blurred image are
        // consumed and go no further.
        blurView.setOnTouchListener((v, event) -> onBlurTouch(v, event));
        loadBlurBackground();
        backButton = view.findViewById(R.id.iv_left);
        backButton.setOnClickListener(this);
        titleView = view.findViewById(R.id.title);
        calendarView = view.findViewById(R.id.calendar);
        lastButton = view.findViewById(R.id.iv_last);
        nextButton = view.findViewById(R.id.iv_next);
        lastButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        tabLayout = view.findViewById(R.id.tabLayout);
        viewPager = view.findViewById(R.id.viewPager);

        // The lists and tabs are fields that outlive a recreated view. Clearing them first stops a
        // second initView from doubling the tabs and fragments.
        tabTitles.clear();
        fragments.clear();
        tabLayout.removeAllTabs();
        tabTitles.add(getResources().getString(R.string.record_details));
        tabTitles.add(getResources().getString(R.string.mindful_streaks));

        // Both pages get the same recordResult string.
        fragments.add(RecordDetailsFragment.newInstance(recordResult));
        fragments.add(MindfulStreaksFragment.newInstance(recordResult));

        pagerAdapter = new DetailRecordAdapter(getChildFragmentManager(), fragments, tabTitles, getContext());
        // A limit of 2 keeps both pages created, so switching tabs does not rebuild either
        // fragment.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        // setupWithViewPager creates one tab per adapter page. setupCalendar runs after it because
        // getTabAt must return these tabs.
        tabLayout.setupWithViewPager(viewPager);
        setupCalendar();
    }

    private void setupCalendar() {
        pagerAdapter.setData(fragments, tabTitles);
        for (int i = 0; i < tabTitles.size(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(pagerAdapter.getCustomView(i));
            // The first tab's custom view is marked selected by hand, since custom views are
            // attached after the tabs already exist.
            if (i == 0) {
                tab.getCustomView().findViewById(R.id.item_tab_tv).setSelected(true);
                tab.getCustomView().findViewById(R.id.rl_bg).setSelected(true);
            }
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // A tab without a custom view gets one built from the adapter before the pager
                // moves to it.
                if (tab.getCustomView() == null) {
                    tab.setCustomView(pagerAdapter.getCustomView(tab.getPosition()));
                }
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (tab.getCustomView() == null) {
                    tab.setCustomView(pagerAdapter.getCustomView(tab.getPosition()));
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // For example, "a,b" splits into two keys. A null or empty dateStr adds nothing, so no
        // dates are highlighted.
        if (!TextUtils.isEmpty(dateStr)) {
            String[] dates = dateStr.split(",");
            for (String date : dates) {
                selectedDates.put(CommonUtils.formatVersionName(date), "");
            }
        }
        // init() comes last in the chain, after the ranges, the highlighted map, the initial month
        // and today's single date are set.
        calendarView.setSpecifyMap(selectedDates)
                .setStartEndDate("2010.1", "2028.12")
                .setDisableStartEndDate("2010.1.1", "2030.12.30")
                .setInitDate(todayDate[0] + "." + todayDate[1])
                .setSingleDate(CommonUtils.formatVersionName(CommonUtils.getDateAfterDays(0)))
                .init();

        // The title starts as year/month of today, matching the initial calendar page.
        titleView.setText(todayDate[0] + "/" + todayDate[1]);

        // Paging the calendar rewrites the title from the new page's year and month.
        calendarView.setOnPagerChangeListener((date) -> updateTitle(date));

        calendarView.setOnSingleChooseListener((view, date) -> onDateChosen(view, date));
    }

    private void updateTitle(int[] date) {
        titleView.setText(date[0] + "/" + date[1]);
    }


    private void onDateChosen(View view, DateBean date) {
        // Only a date inside the shown month updates the title; choosing a greyed date from a
        // neighbouring month leaves it unchanged.
        if (date.isCurrentMonth()) {
            titleView.setText(date.getSolar()[0] + "/" + date.getSolar()[1]);
            date.getType();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_detailed_record;
    }

    @Override
    public void onClick(View v) {
        if (CommonUtils.isFastClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_left:
                // The pager adapter is detached before the back stack is popped.
                viewPager.setAdapter(null);
                getFragmentManager().popBackStack();
                break;
            case R.id.iv_last:
                calendarView.lastMonth();
                break;
            case R.id.iv_next:
                calendarView.nextMonth();
                break;
        }
    }

    @SuppressLint("CheckResult")
    public void loadBlurBackground() {
        VideoPlayerContrller.getInstance(activity).getCurVideoUrl();
        // home_bg is blurred through BlurTransformation and fills blurView behind the content.
        Glide.with(activity).
                load(R.mipmap.home_bg).
                apply(RequestOptions.bitmapTransform(new BlurTransformation(40, 10))).into(blurView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        viewPager.setAdapter(null);
    }

    /**
     * Static, and it consumes every touch regardless of view or event.
     */
    private static boolean onBlurTouch(View v, MotionEvent event) {
        return true;
    }
}
