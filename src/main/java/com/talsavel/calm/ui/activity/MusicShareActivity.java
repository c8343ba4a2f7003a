/*
 * Shows an album share card: the cover and album name over a blurred copy of the cover, plus a
 * share button. The album arrives as a Serializable extra from start(); without it, only the back
 * button does anything. Half a second after creation, if storage write permission is already
 * granted, the info layout is passed to ShareHelper. Tapping share does this again behind a
 * loading indicator that is hidden two seconds later.
 */
package com.talsavel.calm.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.talsavel.calm.R;
import com.talsavel.calm.bean.Album;
import com.talsavel.calm.ui.base.BaseActivity;
import com.talsavel.calm.util.AnalyticsUtil;
import com.talsavel.calm.util.BlurTransformation;
import com.talsavel.calm.util.CommonUtils;
import com.talsavel.calm.util.ShareHelper;

public class MusicShareActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout shareLayout;
    private ImageView blurView;
    private Album album;
    private ImageView coverView, leftButton;
    private TextView titleView;
    private LinearLayout infoLayout;
    /**
     * Bound to the creating thread's looper; it carries the delayed saveCover call.
     */
    private Handler handler = new Handler();

    public static void start(Context context, Album album) {
        Intent intent = new Intent(context, MusicShareActivity.class);
        intent.putExtra("AlbumMusic", album);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_share);
        CommonUtils.makeStatusBarTransparent(this);
        setToolbarVisible(false);
        initViews();
    }

    private void initViews() {
        // This is null when the extra is missing, and the album-dependent setup below is then
        // skipped.
        album = (Album) getIntent().getSerializableExtra("AlbumMusic");

        leftButton = findViewById(R.id.iv_left);
        leftButton.setOnClickListener(this);
        titleView = findViewById(R.id.tv_title);

        coverView = findViewById(R.id.iv_cover);

        infoLayout = findViewById(R.id.ll_info);
        shareLayout = findViewById(R.id.ll_share);

        blurView = findViewById(R.id.blurview);
        // The blur view consumes every touch, so taps on it never reach the views beneath it.
        blurView.setOnTouchListener((v, event) -> MusicShareActivity.consumeTouch(v, event));
        if (album != null) {
            shareLayout.setOnClickListener(this);
            loadBlurBackground();
            titleView.setText(album.name);
            Glide.with(this).load(album.coverImg).into(coverView);
            // The 500 ms delay is counted from when the cover load starts and does not wait for
            // Glide to finish.
            handler.postDelayed(() -> saveCover(), 500);
        }
    }

    private void saveCover() {
        // Without permission nothing happens here, unlike the share button, which opens the
        // settings dialog.
        if (CommonUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ShareHelper.shareLayout(this, infoLayout);
        }
    }

    @Override
    public void onClick(View v) {
        // A click that CommonUtils counts as too fast is ignored before any branch runs.
        if (CommonUtils.isFastClick()) return;
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;

            case R.id.ll_share:
                if (CommonUtils.hasPermission(MusicShareActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AnalyticsUtil.trackEvent(MusicShareActivity.this, "BUTTON_MUSIC_SHARE_1");
                    showLoading(true);
                    ShareHelper.shareLayout(this, infoLayout);
                    // A fresh handler on the current looper hides the loading indicator after a
                    // fixed 2 seconds, whatever ShareHelper did.
                    new Handler().postDelayed(() -> restoreShareState(), 2000);
                } else
                    showSettingsDialog();
                break;

            default:
                break;
        }
    }

    @Override
    public void initView() {

    }

    // A share still pending when the screen closes is dropped with it.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    private void restoreShareState() {
        showLoading(false);
    }

    @SuppressLint("CheckResult")
    public void loadBlurBackground() {
        // Loads the same cover URL a second time with a blur transform. album must be non-null,
        // which initViews checks before calling this.
        Glide.with(this)
                .load(album.coverImg).
                apply(RequestOptions.bitmapTransform(new BlurTransformation(40, 10))).into(blurView);
    }

    /**
     * Returns true for every event, marking it handled.
     */
    private static boolean consumeTouch(View v, MotionEvent event) {
        return true;
    }
}
