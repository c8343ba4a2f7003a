/*
 * Shows the user's practice statistics over a blurred background. loadStatistics fetches a summary
 * from UserApi and switches between the info block and an empty view. On success with State 1 it
 * waits 200 ms, then stores the result and its JSON, fills the four counters when the view type is
 * 1, and rebuilds a comma-joined string of active days. Tapping the right arrow or the info block
 * fetches again with view type 2. That fetch pushes a DetailedRecordFragment built from the days
 * string and the JSON summary. The share block opens the share screen with the last stored result.
 */
package com.talsavel.calm.ui.more.fragment;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.talsavel.calm.R;
import com.talsavel.calm.bean.UserSumInfoRes;
import com.talsavel.calm.http.base.GenericCallback;
import com.talsavel.calm.network.UserApi;
import com.talsavel.calm.ui.activity.StatisticalShareActivity;
import com.talsavel.calm.ui.base.BaseFragment;
import com.talsavel.calm.ui.home.MainActivity;
import com.talsavel.calm.util.BlurTransformation;
import com.talsavel.calm.util.JsonUtil;
import com.talsavel.calm.util.CommonUtils;
import com.talsavel.calm.widget.exoplayer.VideoPlayerContrller;

public class StatisticalFragment extends BaseFragment implements View.OnClickListener {

    private ImageView leftButton;
    private ImageView rightButton;
    private ImageView blurView;
    private RelativeLayout emptyView;

    private TextView allDayCountText;
    private TextView continueDaysText;
    private TextView allLearnCountText;
    private TextView allLearnTimeText;
    private LinearLayout shareLayout;
    private LinearLayout infoLayout;

    /**
     * The last successful result, set only in the delayed step; it stays null until the first load
     * gets that far.
     */
    private UserSumInfoRes statistics;
    /**
     * Empty means there is no record to show; onClick checks it before opening the detail view.
     */
    private String activeDays = "";
    private String recordSummary = "";


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_statistical;
    }

    @Override
    protected void initView(View view) {
        blurView = view.findViewById(R.id.blurview);
        blurView.setOnTouchListener((v, event) -> consumeTouch(v, event));
        loadBlurBackground();

        leftButton = view.findViewById(R.id.iv_left);
        leftButton.setOnClickListener(this);
        rightButton = view.findViewById(R.id.iv_right);
        rightButton.setOnClickListener(this);
        emptyView = view.findViewById(R.id.rl_empty);

        allDayCountText = view.findViewById(R.id.tv_allDayCount);
        continueDaysText = view.findViewById(R.id.tv_continueLearnDays);
        allLearnCountText = view.findViewById(R.id.tv_allLearnCount);
        allLearnTimeText = view.findViewById(R.id.tv_allLearnTime);
        shareLayout = view.findViewById(R.id.ll_share);
        shareLayout.setOnClickListener(this);
        infoLayout = view.findViewById(R.id.ll_info);
        infoLayout.setOnClickListener(this);
        // View type 1 fills the counters; no detail fragment is pushed.
        loadStatistics(1);

    }

    /**
     * 加载统计数据
     *
     * @param viewType 1：显示统计数据；2：打开详细记录
     */
    private void loadStatistics(int viewType) {
        // Every path out of the callback turns the loading indicator off again.
        showLoading(true);
        UserApi.getUserSumInfo(activity, new GenericCallback() {

            @Override
            public void onSucceed(Object entity) {
                handleResult((UserSumInfoRes) entity);
            }

            public void handleResult(UserSumInfoRes entity) {
                showLoading(false);
                // Only State 1 counts as success; a null entity or any other state shows the empty
                // view, as a failure does.
                if (entity != null && entity.State == 1) {
                    infoLayout.setVisibility(View.VISIBLE);
                    rightButton.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    // The result is stored only after this 200 ms delay, so until then statistics
                    // and activeDays keep their previous values.
                    new Handler().postDelayed(() -> showResult(entity, viewType), 200);
                } else {
                    infoLayout.setVisibility(View.GONE);
                    rightButton.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            private void showResult(UserSumInfoRes entity, int viewType) {
                recordSummary = JsonUtil.toJson(entity);
                statistics = entity;
                // View type 2 leaves the counters on screen unchanged but still replaces
                // statistics and recordSummary.
                if (viewType == 1) {
                    bindStatistics();
                }
                activeDays = "";
                if (entity.activeDays != null) {
                    for (String day : entity.activeDays) {
                        // Each day is followed by a comma, so days A and B give "A,B,". The string
                        // is built anew on each load.
                        activeDays += day + ",";
                    }
                }
                // With no active days the right arrow is hidden again, even though the success
                // branch had just shown it.
                if (TextUtils.isEmpty(activeDays)) {
                    rightButton.setVisibility(View.GONE);
                }
                // The cast requires the hosting activity to be MainActivity.
                if (viewType == 2) {
                    ((MainActivity) activity).pushFragment(DetailedRecordFragment.newInstance(activeDays, recordSummary));
                }
            }

            @Override
            public void onFailed(Throwable t) {
                showLoading(false);
                emptyView.setVisibility(View.VISIBLE);
                rightButton.setVisibility(View.GONE);
                infoLayout.setVisibility(View.GONE);
            }
        });
    }

    private void bindStatistics() {
        // Adding "" turns each count into its text.
        allDayCountText.setText(statistics.allDayCount + "");
        continueDaysText.setText(statistics.continueLearnDays + "");
        allLearnCountText.setText(statistics.allLearnCount + "");
        if (!TextUtils.isEmpty(statistics.allLearnTime)) {
            // allLearnTime arrives as text and is parsed as an int for CommonUtils.formatDuration.
            // Null or empty shows "0s", and a non-numeric value makes parseInt throw.
            int allLearnTime = Integer.parseInt(statistics.allLearnTime);
            allLearnTimeText.setText(CommonUtils.formatDuration(allLearnTime));
        } else {
            allLearnTimeText.setText("0s");
        }

    }

    @Override
    public void onClick(View view) {
        if (CommonUtils.isFastClick()) {
            return;
        }
        switch (view.getId()) {
            case R.id.iv_right:
            case R.id.ll_info:
                // The detail view fetches fresh data rather than reusing what is stored, and only
                // once an earlier load has produced active days.
                if (!TextUtils.isEmpty(activeDays)) {
                    loadStatistics(2);
                }
                break;
            case R.id.ll_share:
                // Passes whatever the last load stored in statistics.
                StatisticalShareActivity.start(activity, statistics);
                break;
            case R.id.iv_left:
                getFragmentManager().popBackStack();
                break;
        }

    }

    @SuppressLint("CheckResult")
    public void loadBlurBackground() {
        VideoPlayerContrller.getInstance(getActivity()).getCurVideoUrl();
        // Glide.with(getActivity()) ties the request to the activity's lifecycle, not this
        // fragment's.
        Glide.with(getActivity()).load(R.mipmap.home_bg)
                .apply(RequestOptions.bitmapTransform(new BlurTransformation(40, 10)))
                .into(blurView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Always returns true, so background touches are consumed.
     */
    private static boolean consumeTouch(View view, MotionEvent event) {
        return true;
    }
}
