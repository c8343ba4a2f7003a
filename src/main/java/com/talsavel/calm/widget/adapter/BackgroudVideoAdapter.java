/*
 * Pages an endless background-video pager over a fixed set of reused RelativeLayout pages, one per
 * entry in the video list. instantiateItem maps any page position onto a layout by modulo. For
 * pages other than the current one, it fills the layout with a cover image that Glide loads from
 * that entry. When a page is selected, or showPlayVideo is called, showPlayerItem puts a new
 * player view and a cover into the selected layout, plays that entry on the shared video player,
 * detaches player views from the other layouts and fades the new cover. curPosition, the handler
 * and removeCoverRunnable carry the state between these steps.
 */
package com.talsavel.calm.widget.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.talsavel.calm.util.AnimationUtil;
import com.talsavel.calm.util.ImageCacheUtil;
import com.talsavel.calm.widget.NoAnimationViewPager;
import com.talsavel.calm.widget.exoplayer.MyExoPlayerView;
import com.talsavel.calm.widget.exoplayer.VideoPlayerContrller;
import com.jayfeng.lesscode.core.LogLess;

import java.util.ArrayList;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

public class BackgroudVideoAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {


    private List<String> videoList;
    private Context mContext;
    /**
     * One layout per video entry, created up front; positions with the same remainder share the
     * same layout object.
     */
    private List<RelativeLayout> relativeLayoutList = new ArrayList<>();
    private NoAnimationViewPager viewPager;
    private Handler handler = new Handler();


    /**
     * Last selected pager position, kept raw rather than reduced by modulo; it is 0 until a page
     * is selected.
     */
    private int curPosition;
    /**
     * Pending task that hides the newest cover; showPlayerItem cancels it first, so only the
     * latest cover's timer stays pending.
     */
    private RemoveCoverRunnable removeCoverRunnable;


    public BackgroudVideoAdapter(Context mContext, List<String> videoList, NoAnimationViewPager viewPager) {
        this.videoList = videoList;
        this.mContext = mContext;
        this.viewPager = viewPager;
        // Registering itself here is what lets page selections drive showPlayerItem.
        viewPager.addOnPageChangeListener(this);
        // The layouts must exist before the pager asks for items, because instantiateItem indexes
        // into relativeLayoutList; an empty video list makes its modulo throw ArithmeticException.
        initVideoPlayView();
    }


    public void initVideoPlayView() {
        for (int i = 0; i < videoList.size(); i++) {
            RelativeLayout relativeLayout = new RelativeLayout(mContext);
            relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            relativeLayoutList.add(relativeLayout);
        }
    }


    @Override
    public void destroyItem(ViewGroup container, int position, @NonNull Object object) {
        LogLess.$d("BackgroudVideoAdapter-destroyItem->" + position);
    }

    @Override
    public int getCount() {
        // Effectively endless paging; every position is reduced to a layout index by modulo.
        return Integer.MAX_VALUE;
    }

    //实例化当前位置的组件
    @NonNull
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LogLess.$d("BackgroudVideoAdapter-instantiateItem->" + position % relativeLayoutList.size());
        // Example: with 3 videos, position 7 maps to layout 1.
        int layoutIndex = position % relativeLayoutList.size();
        // Java's % gives a negative remainder for a negative position, so the list size is added
        // back, e.g. -1 with 3 videos becomes 2.
        if (layoutIndex < 0) {
            layoutIndex = layoutIndex + relativeLayoutList.size();
        }
        RelativeLayout relativeLayout = relativeLayoutList.get(layoutIndex);
        // A reused layout may still be attached from an earlier position, and a View can have only
        // one parent, so it is removed before being added again.
        ViewParent vp = relativeLayout.getParent();
        if (vp != null) {
            ViewGroup parent = (ViewGroup) vp;
            parent.removeView(relativeLayout);
            LogLess.$d("BackgroudVideoAdapter-instantiateItem->removeView");
        }


        // The current page's layout keeps what showPlayerItem put in it (player and cover); any
        // other layout is reset to a single cover image. Example with 3 videos and curPosition 4:
        // layout 1 is left alone, while layouts 0 and 2 get a fresh cover.
        if (curPosition % relativeLayoutList.size() != layoutIndex) {
            relativeLayout.removeAllViews();
            ImageView coverView = new ImageView(mContext);
            coverView.setLayoutParams(new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            Glide.with(mContext).load(videoList.get(layoutIndex)).apply(new RequestOptions().centerCrop()).into(coverView);
            coverView.setVisibility(View.VISIBLE);
            relativeLayout.addView(coverView);
        }


        container.addView(relativeLayout, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LogLess.$d("BackgroudVideoAdapter-instantiateItem->end");

        // The layout itself is the key object, which is what isViewFromObject compares by
        // identity.
        return relativeLayout;
    }

    public void deleteImage() {
        ImageCacheUtil.getInstance().clearDiskCache(mContext);
    }


    public void showPlayVideo() {
        // Builds the player for curPosition without waiting for a page-selection event.
        showPlayerItem(curPosition);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Stored before showPlayerItem runs, so later instantiateItem calls skip resetting this
        // page's layout.
        curPosition = position;
        showPlayerItem(position);
    }


    private void showPlayerItem(int position) {
        handler.removeCallbacks(removeCoverRunnable);

        LogLess.$d("BackgroudVideoAdapter-showPlayerItem-position->" + position);
        // Example: position 5 with 2 videos uses layout 1.
        int playerIndex = position % relativeLayoutList.size();
        RelativeLayout relativeLayout = relativeLayoutList.get(playerIndex);

        VideoPlayerContrller videoPlayer = VideoPlayerContrller.getInstance(mContext);
        final MyExoPlayerView exoPlayerView = new MyExoPlayerView(mContext);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        exoPlayerView.setLayoutParams(layoutParams);
        // Every player view created here is bound to the single player from VideoPlayerContrller;
        // views on other pages are unbound below.
        exoPlayerView.setPlayer(videoPlayer.getPlayer());
        exoPlayerView.setResizeMode(2); // 设置视频的显示方式
        exoPlayerView.setUseController(false);

        ImageView imageView = new ImageView(mContext);
        Glide.with(mContext).load(videoList.get(playerIndex)).apply(new RequestOptions().centerCrop()).into(imageView);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Clears the cover or the old player view left by instantiateItem or by an earlier
        // selection.
        relativeLayout.removeAllViews();
        relativeLayout.addView(exoPlayerView);
        // The cover is added after the player view, so it draws on top and hides the video until
        // it is faded or hidden.
        relativeLayout.addView(imageView);

        videoPlayer.play(videoList.get(playerIndex));


        // 其他页面显示封面图，并移除其播放器视图
        MyExoPlayerView playerView = null;
        for (int j = 0; j < relativeLayoutList.size(); j++) {
            if (playerIndex != j) {
                RelativeLayout innerLayout = relativeLayoutList.get(j);
                for (int c = 0; c < innerLayout.getChildCount(); c++) {
                    View innerChild = innerLayout.getChildAt(c);
                    if (innerChild instanceof ImageView) {
                        LogLess.$d("BackgroudVideoAdapter-instantiateItem->innerChild");
                        innerChild.setVisibility(View.VISIBLE);
                    } else if (innerChild instanceof MyExoPlayerView) {
                        // Unbinding from the shared player before hiding the view keeps this stale
                        // view from rendering the newly started entry.
                        playerView = (MyExoPlayerView) innerChild;
                        playerView.setPlayer(null);
                        innerChild.setVisibility(View.INVISIBLE);
                    }
                }
                if (playerView != null) {
                    final MyExoPlayerView finalPlayerView = playerView;
                    // The view is removed 500 ms later; innerLayout is declared inside the loop,
                    // so the lambda can capture it.
                    handler.postDelayed(() -> innerLayout.removeView(finalPlayerView), 500);
                    // Reset so the next layout only schedules a removal if it has its own player
                    // view.
                    playerView = null;
                }
            }
        }

        // The cover starts a 3000 ms AnimationUtil.fadeOut, but removeCoverRunnable makes it
        // INVISIBLE after 1000 ms unless another page is selected first.
        removeCoverRunnable = new RemoveCoverRunnable(imageView);
        AnimationUtil.fadeOut(imageView, 3000L);
        handler.postDelayed(removeCoverRunnable, 1000);
    }

    /**
     * Hides one cover image; it is kept as an object so showPlayerItem can cancel it with
     * removeCallbacks.
     */
    class RemoveCoverRunnable implements Runnable {

        private ImageView imageView;


        public RemoveCoverRunnable(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        public void run() {
            imageView.setVisibility(View.INVISIBLE);
        }
    }
}
