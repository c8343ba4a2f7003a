/*
 * Lets the user pick a breathing pattern by swiping through three pictures and a per-breath time
 * on a seek bar, then writes both to preferences when the right button is tapped. initViews reads
 * the two saved ints and builds one ImageView page and one indicator dot for each picture. It then
 * moves the pager and seek bar to the saved values. After that, the page listener and the seek-bar
 * callbacks keep the fields breathType and breathePerTime current. Nothing is written until the
 * right button is pressed; the left button closes the screen without saving.
 */
package com.talsavel.calm.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.talsavel.calm.data.PrefsHelper;
import com.talsavel.calm.R;
import com.talsavel.calm.ui.base.BaseActivity;
import com.talsavel.calm.util.BlurTransformation;
import com.talsavel.calm.util.CommonUtils;
import com.talsavel.calm.widget.BreathSeekBar;
import com.talsavel.calm.widget.exoplayer.VideoPlayerContrller;

import java.util.ArrayList;
import java.util.List;

public class BreatheSettingActivity extends BaseActivity implements View.OnClickListener, BreathSeekBar.ResponseOnTouch {

    private ImageView blurView;
    private ImageView leftButton, rightButton;
    private ViewPager guideViewPager;
    private LinearLayout dotContainer;
    /**
     * Holds one ImageView per entry of picResIds, in the same order; the adapter serves this same
     * list, so page position, picture index and dot index all match.
     */
    private List<ImageView> pageImages;
    /**
     * Index of the selected picture page, 0 to 2; read from "breath_type", changed by
     * onPageSelected and written back only by the right button.
     */
    private int breathType = 0;

    /**
     * One label per seek-bar step (time1 for 0, time2 for 1, time3 for 2); at most one is shown
     * while the finger is down, and all are hidden on release.
     */
    private RelativeLayout time3Layout;
    private RelativeLayout time2Layout;
    private RelativeLayout time1Layout;

    /**
     * The order here fixes both the page order and the stored breath_type value; the share screen
     * maps 0, 1 and 2 to these same three pictures.
     */
    private int[] picResIds = {
            R.mipmap.ic_breath_pic_1,
            R.mipmap.ic_breath_pic_2,
            R.mipmap.ic_breath_pic_3,
    };

    private ArrayList<String> names = new ArrayList<>();

    /**
     * Seek-bar progress read from "breathe_per_time", updated only when the finger lifts, and
     * saved by the right button.
     */
    private int breathePerTime = 0;

    public static void launch(Context context) {
        Intent intent = new Intent(context, BreatheSettingActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_breathe_setting);
        CommonUtils.makeStatusBarTransparent(this);
        setToolbarVisible(false);
        initViews();
    }

    @Override
    public void initView() {

    }

    /**
     * Restores the saved choices first, so the dot loop and the pager can use breathType while
     * they are built.
     */
    private void initViews() {
        // 获取当前吐气time的
        breathePerTime = PrefsHelper.getFansInt(this, "breathe_per_time", 0);

        // The value is not range-checked; a stored type outside 0 to 2 matches no dot in the loop
        // below, so every dot is drawn unselected.
        breathType = PrefsHelper.getFansInt(this, "breath_type", 0);

        leftButton = findViewById(R.id.iv_left);
        leftButton.setOnClickListener(this);

        rightButton = findViewById(R.id.iv_right);
        rightButton.setOnClickListener(this);

        blurView= findViewById(R.id.blurview);
        // Returning true consumes every touch on the blurred background, so it does not reach
        // views behind it.
        blurView.setOnTouchListener((view, motionEvent) -> consumeTouch(view,motionEvent));
        loadBlurBackground();

        guideViewPager = findViewById(R.id.vp_guide);
        dotContainer = findViewById(R.id.ll_container);
        time3Layout = findViewById(R.id.rl_time_3);
        time2Layout = findViewById(R.id.rl_time_2);
        time1Layout = findViewById(R.id.rl_time_1);

        pageImages = new ArrayList<>();
        // Page and dot are created in the same pass, so dot i always belongs to page i.
        for (int i=0; i<picResIds.length; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(picResIds[i]);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            pageImages.add(imageView);

            ImageView dot = new ImageView(this);
            if (i == breathType) {
                dot.setImageResource(R.drawable.bg_breathe_dian_2);
            } else {
                dot.setImageResource(R.drawable.bg_breathe_dian_1);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins are in pixels; only dots after the first get the 20 px gap, so the row has
            // no leading space.
            if (i > 0) {
                params.leftMargin = 20;
            }
            dot.setLayoutParams(params);
            dotContainer.addView(dot);
        }

        guideViewPager.setAdapter(new ImagePagerAdapter(pageImages));
        guideViewPager.setCurrentItem(breathType);
        guideViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeping the field in step with the pager makes the save button store the page
                // the user stopped on.
                breathType = position;

                // Redraws every dot rather than only the old and new ones; for example, selecting
                // page 2 gives dots 0 and 1 the plain image and dot 2 the highlighted one.
                for (int i=0; i<dotContainer.getChildCount(); i++) {
                    ImageView imageView = (ImageView) dotContainer.getChildAt(i);
                    if (i == position) {
                        imageView.setImageResource(R.drawable.bg_breathe_dian_2);
                    } else {
                        imageView.setImageResource(R.drawable.bg_breathe_dian_1);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The seek bar starts at the saved progress, and its down, move and release events arrive
        // at this activity's ResponseOnTouch methods.
        BreathSeekBar seekBar = findViewById(R.id.seekbar);
        seekBar.initData();
        seekBar.setProgress(breathePerTime);
        seekBar.setResponseOnTouch(this);
    }


    /**
     * On release, the progress is kept for saving and all three time labels are hidden.
     */
    @Override
    public void onTouchResponse(int progress) {
        breathePerTime = progress;

        time1Layout.setVisibility(View.GONE);
        time2Layout.setVisibility(View.GONE);
        time3Layout.setVisibility(View.GONE);
    }

    @Override
    public void onTouchMove(int progress) {
        // 显示
        showTimeLayout(progress);
    }

    @Override
    public void onTouchDown(int progress) {
        // 显示
        showTimeLayout(progress);

    }

    /**
     * Maps progress to the label to show and hides the other two; for example, progress 1 shows
     * rl_time_2. Any value other than 0, 1 or 2 falls through the switch and leaves the visibility
     * unchanged.
     */
    private void showTimeLayout(int progress) {
        switch (progress) {
            case 0:
                time1Layout.setVisibility(View.VISIBLE);
                time2Layout.setVisibility(View.GONE);
                time3Layout.setVisibility(View.GONE);
                break;
            case 1:
                time2Layout.setVisibility(View.VISIBLE);
                time1Layout.setVisibility(View.GONE);
                time3Layout.setVisibility(View.GONE);
                break;
            case 2:
                time3Layout.setVisibility(View.VISIBLE);
                time1Layout.setVisibility(View.GONE);
                time2Layout.setVisibility(View.GONE);
                break;
        }
    }


    /**
     * Serves the prebuilt ImageViews as pages; each page's key object is the view itself, which is
     * why isViewFromObject compares by identity.
     */
    public class ImagePagerAdapter extends PagerAdapter {

        private List<ImageView> images;


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return addPage(container, position);
        }

        public ImagePagerAdapter(List<ImageView> images){
            this.images = images;
        }

        /**
         * Adds the shared ImageView for the position to the container. A view can have only one
         * parent, so destroyItem must remove it before the pager asks for that position again.
         */
        public ImageView addPage(ViewGroup container, int position) {
            ImageView iv = images.get(position);
            container.addView(iv);
            return iv;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view by looking it up by position; this is the same instance that
            // addPage returned as the key.
            container.removeView(images.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    /**
     * Loads home_bg through Glide, applies BlurTransformation with the arguments 40 and 10, and
     * puts the result into blurView; the four screens share this same code.
     */
    @SuppressLint("CheckResult")
    public void loadBlurBackground() {
        VideoPlayerContrller.getInstance(this).getCurVideoUrl();
        Glide.with(this).load(R.mipmap.home_bg)
                .apply(RequestOptions.bitmapTransform(new BlurTransformation(40, 10)))
                .into(blurView);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.iv_left:
                finish();
                break;

            // Both values are written before finish, so reopening the screen restores the page and
            // progress chosen here.
            case R.id.iv_right:
                // 保存设置
                PrefsHelper.saveFansInt(this, "breath_type", breathType);
                PrefsHelper.saveFansInt(this, "breathe_per_time", breathePerTime);
                finish();
                break;
        }
    }


    /**
     * Returns true for every event, so every touch is consumed.
     */
    private static boolean consumeTouch(View v, MotionEvent event) {
       return true;
    }

}
