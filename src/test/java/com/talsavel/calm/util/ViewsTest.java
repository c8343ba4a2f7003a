/*
 * Exercises the app's custom views and view helpers in a Robolectric activity at 2x density, so a
 * dp value becomes twice as many px: blurring, layout capture, a sliding panel, the light font,
 * list spacing, animations, network-change broadcasts, the draggable player and the breath seek
 * bar. show() puts a view in the activity and lets AppHost.idle run, so sizes are known before any
 * assertion. elapse() moves the paused main looper's clock forward and runs whatever falls due,
 * which drives animations and posted work without waiting. drag() sends a synthetic gesture, and
 * frames() calls computeScroll itself because no frames are drawn here.
 */
package com.talsavel.calm.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.talsavel.calm.event.BusEvent;
import com.talsavel.calm.event.RxBus;
import com.talsavel.calm.receiver.NetStateChangeReceiver;
import com.talsavel.calm.widget.BreathSeekBar;
import com.talsavel.calm.widget.MyTextView;
import com.talsavel.calm.widget.SpacingItemDecoration;
import com.talsavel.calm.widget.TopToBottomFinishLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import relaxstub.AppHost;
import rx.Subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs at 2x density, so dp and px differ. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class ViewsTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void elapse(long millis) {
        // idleFor advances the main looper clock by the given time and runs the tasks that fall
        // due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void show(View view) {
        // Layout takes place only once the looper runs, so widths and heights stay 0 until
        // AppHost.idle has been called.
        activity.setContentView(view);
        AppHost.idle();
    }

    @Test
    public void backgroundsAreDownsampledAndBlurredAcrossEdges() {
        Bitmap source = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLACK);
        // The left half is black and the right half white, so any grey must come from the blur
        // mixing across the seam between x = 9 and x = 10.
        for (int y = 0; y < 10; y++) for (int x = 10; x < 20; x++) source.setPixel(x, y, Color.WHITE);

        // Pixels at the far edges keep their pure colour, while the two pixels at the seam get
        // in-between greys, darker on the left, and stay fully opaque.
        Bitmap blurred = new BlurTransformation(2, 1).transform(new BitmapPoolAdapter(), source, 20, 10);
        for (int y = 0; y < 10; y++) {
            assertEquals(Color.BLACK, blurred.getPixel(0, y));
            assertEquals(Color.WHITE, blurred.getPixel(19, y));
            int left = Color.red(blurred.getPixel(9, y)), right = Color.red(blurred.getPixel(10, y));
            assertTrue("soft edge " + left + " " + right, 0 < left && left < right && right < 255);
            assertEquals(0xff, Color.alpha(blurred.getPixel(9, y)));
        }
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // The second argument divides the size: 400 / 10 = 40 wide and 300 / 10 = 30 high. Only
        // the size is checked, so the empty content of the bitmap does not matter.
        Bitmap small = new BlurTransformation(40, 10).transform(new BitmapPoolAdapter(), photo, 400, 300);
        assertEquals(40, small.getWidth());
        assertEquals(30, small.getHeight());
    }

    @Test
    public void shareImageIsTheHeightOfTheRowsItHolds() {
        LinearLayout info = new LinearLayout(activity);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(0, 0, 0, 40);
        // Three 100 px rows sit on 40 px of bottom padding, so the view is 340 high while the
        // image is 300: the capture holds only the height of the rows.
        for (int i = 0; i < 3; i++) info.addView(new View(activity), new LinearLayout.LayoutParams(-1, 100));
        show(info);
        Bitmap image = LayoutCapture.captureLayout(info);
        assertEquals(info.getWidth(), image.getWidth());
        assertEquals(300, image.getHeight());
    }

    @Test
    public void repeatDaysPanelSlidesShutAndOpen() {
        FrameLayout root = new FrameLayout(activity);
        LinearLayout repeat = new LinearLayout(activity);
        root.addView(repeat, new FrameLayout.LayoutParams(-1, 50));
        show(root);
        // On the shown panel the first toggle closes it; after 400 ms it is GONE with height 0.
        ViewSlideToggle.create(activity, repeat, 90).toggle();
        elapse(400);
        assertEquals(View.GONE, repeat.getVisibility());
        assertEquals(0, repeat.getLayoutParams().height);

        // Opening makes the panel visible at once and grows it to 90 dp, which is 180 px at 2x,
        // not back to the 50 px it started with.
        ViewSlideToggle.create(activity, repeat, 90).toggle();
        assertEquals(View.VISIBLE, repeat.getVisibility());
        elapse(400);
        assertEquals(180, repeat.getLayoutParams().height);
    }

    @Test
    public void textViewsUseTheLightFontFromAssets() {
        Typeface light = FontCache.getLightTypeface();
        assertNotNull(light);
        // Both the constructor with attributes and the one without end up with the typeface
        // FontCache returns.
        assertEquals(light, new MyTextView(activity, Robolectric.buildAttributeSet().build()).getTypeface());
        assertEquals(light, new MyTextView(activity).getTypeface());
    }

    @Test
    public void purchaseCardsAreSpacedOnceBetweenAndAroundThem() {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // The 30 is used as px here. Cards are 100 high and 30 apart, and the same 30 comes before
        // the first card and on both sides: tops 30, 160 and 290, so for i = 2 the top is 30 + 2 *
        // 130.
        list.addItemDecoration(new SpacingItemDecoration(30));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View card = new View(activity);
                card.setLayoutParams(new RecyclerView.LayoutParams(-1, 100));
                // ViewHolder is abstract, so an empty anonymous subclass wraps the card.
                return new RecyclerView.ViewHolder(card) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        show(list);
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < 3; i++) {
            View card = list.getChildAt(i);
            assertEquals(30 + i * 130, card.getTop());
            assertEquals(30, card.getLeft());
            assertEquals(list.getWidth() - 30, card.getRight());
        }
    }

    @Test
    public void giftShakesForeverAndFadesStay() {
        View view = new View(activity);
        Transformation t = new Transformation();
        AnimationUtil.fadeIn(view, 300);
        Animation animation = view.getAnimation();
        // With the start at 0, asking for the frame at 300 ms gives the last frame of a 300 ms
        // fade, and getFillAfter keeps that final alpha on the view.
        animation.setStartTime(0);
        animation.getTransformation(300, t);
        assertEquals(1f, t.getAlpha(), 0);
        assertTrue(animation.getFillAfter());

        AnimationUtil.fadeOut(view, 300);
        animation = view.getAnimation();
        animation.setStartTime(0);
        animation.getTransformation(300, t);
        assertEquals(0f, t.getAlpha(), 0);
        assertTrue(animation.getFillAfter());

        AnimationUtil.rotate(view, 10, 1000);
        animation = view.getAnimation();
        // The rotation must be initialized with view and parent sizes before frames are computed;
        // true at 60 s means it is still running, so it repeats without end.
        animation.initialize(20, 20, 20, 20);
        animation.setStartTime(0);
        assertTrue(animation.getTransformation(60_000, t));
    }

    @Test
    public void networkChangesReachListenersOnceAndPostBusEvent20() throws Exception {
        List<Object> heard = new ArrayList<>();
        NetworkChangeListener listener = new NetworkChangeListener() {
            @Override
            public void onNetworkChanged(NetworkUtil.NetworkType networkType) {
                heard.add(networkType);
            }

            @Override
            public void onNetworkUnavailable() {
                heard.add("unavailable");
            }
        };
        Subscription bus = RxBus.getInstance().observeOfType(BusEvent.class)
                .subscribe(event -> heard.add(event.code));
        // Screens left open by earlier tests in this JVM stay in the receiver's list: set them aside.
        List<NetworkChangeListener> listeners = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(
                Class.forName(NetStateChangeReceiver.class.getName() + "$SingletonHolder"), "INSTANCE"), "listeners");
        List<NetworkChangeListener> others = new ArrayList<>(listeners);
        // The receiver is a single static instance whose list lives on across tests, so its
        // listeners are read by reflection, set aside and restored in the finally block.
        listeners.clear();
        NetStateChangeReceiver.register(activity);
        NetStateChangeReceiver.addListener(listener);
        try {
            // A first broadcast with no network fixes a known starting state, and whatever it
            // produced is cleared.
            connect(null);
            heard.clear();
            connect(ConnectivityManager.TYPE_WIFI);
            connect(ConnectivityManager.TYPE_WIFI);
            connect(ConnectivityManager.TYPE_MOBILE);
            connect(null);
            // Every broadcast posts bus code 20, after the listener has been told, but the
            // listener hears only changes: the second Wi-Fi broadcast adds only 20, and losing the
            // network calls onNetworkUnavailable.
            assertEquals(Arrays.asList(NetworkUtil.NetworkType.NETWORK_WIFI, 20, 20,
                    NetworkUtil.NetworkType.NETWORK_MOBILE, 20, "unavailable", 20), heard);
        } finally {
            NetStateChangeReceiver.removeListener(listener);
            listeners.addAll(others);
            NetStateChangeReceiver.unregister(activity);
            bus.unsubscribe();
        }
    }

    private void connect(Integer type) {
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        // A null active network stands for no connection at all.
        shadowOf(manager).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered on the main looper, so it has to run before the next network
        // state is set.
        AppHost.idle();
    }

    @Test
    public void playerDragsDownToMiniPlayerBackUpAndSwipesAway() {
        FrameLayout parent = new FrameLayout(activity);
        TopToBottomFinishLayout player = new TopToBottomFinishLayout(activity, null);
        parent.addView(player, new FrameLayout.LayoutParams(-1, -1));
        show(parent);
        List<String> heard = new ArrayList<>();
        player.setOnScrollListener(new TopToBottomFinishLayout.OnScrollListener() {
            public void onScrolledToBottom() { heard.add("bottom"); }
            public void onScrolledToTop() { heard.add("top"); }
            public void onStartScroll() { heard.add("start"); }
            public void onScrolling(float percent) { }
            public void onScrolledToLeft() { heard.add("left"); player.setVisibility(View.GONE); }
        });
        // The frames let the player settle where it starts.
        frames(player);
        int height = player.getHeight(), width = player.getWidth();
        // The player moves its parent's scroll; parked leaves (90 + 32) dp, 244 px here, plus 1 px
        // of it in view: for a height of 1000, parked is -1000 + 244 + 1 = -755.
        int parked = -height + CommonUtils.dp2px(90 + 32) + 1;
        assertEquals(parked, parent.getScrollY()); // it starts parked at the bottom

        // Moving back to the origin brings the parent's scroll to 0 and reports top.
        player.scrollOriginYNow();
        frames(player);
        assertEquals(0, parent.getScrollY());
        assertTrue(heard.contains("top"));

        heard.clear();
        // Dragging down by half the height lets it settle parked, with start reported first and
        // bottom last.
        drag(player, 100, 100, 100, 100 + height / 2);
        frames(player);
        assertEquals(parked, parent.getScrollY());
        assertEquals("start", heard.get(0));
        assertEquals("bottom", heard.get(heard.size() - 1));

        heard.clear();
        // Dragging up by height - height / 2, which also covers an odd height, brings it back to
        // the top.
        drag(player, 100, 800, 100, 800 - (height - height / 2));
        frames(player);
        assertEquals(0, parent.getScrollY());
        assertEquals("top", heard.get(heard.size() - 1));

        player.scrollBottomNow();
        frames(player);
        assertEquals(parked, parent.getScrollY());
        heard.clear();
        // From the parked position, a mostly sideways drag from near the right edge reports only
        // start and left, with no top or bottom, and moves the parent's content sideways; the
        // listener then hides the player.
        drag(player, width - 10, 900, width / 2 - 20, 905);
        frames(player);
        assertEquals(Arrays.asList("start", "left"), heard);
        assertTrue(parent.getScrollX() > 0);
    }

    @Test
    public void playerBuiltInCodeDragsDownLikeTheInflatedOne() {
        // The one-argument constructor has to behave like the one that takes attributes.
        TopToBottomFinishLayout player = new TopToBottomFinishLayout(activity);
        FrameLayout parent = atTop(player);
        drag(player, 100, 100, 100, 100 + player.getHeight() / 2);
        frames(player);
        assertEquals(-player.getHeight() + CommonUtils.dp2px(90 + 32) + 1, parent.getScrollY());
    }

    @Test
    public void playerStaysPutWhileItMayNotScroll() {
        TopToBottomFinishLayout player = new TopToBottomFinishLayout(activity, null);
        FrameLayout parent = atTop(player);
        // While scrolling is switched off, a drag that would otherwise park the player leaves the
        // scroll at 0.
        player.setScrollable(false);
        drag(player, 100, 100, 100, 100 + player.getHeight() / 2);
        frames(player);
        assertEquals(0, parent.getScrollY());
    }

    /** Shows the player filling a parent, scrolled back to the top from where it starts. */
    private FrameLayout atTop(TopToBottomFinishLayout player) {
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(player, new FrameLayout.LayoutParams(-1, -1));
        show(parent);
        frames(player);
        player.scrollOriginYNow();
        frames(player);
        return parent;
    }

    @Test
    public void breathSeekBarBuiltInCodeMeasuresAndDraws() {
        BreathSeekBar bar = new BreathSeekBar(activity);
        // initData is called before the bar is shown; drawing into a bitmap of its own size then
        // checks that a bar built in code draws without throwing.
        bar.initData();
        show(bar);
        bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(60, bar.getHeight()); // 30 dp
    }

    /** A finger put down at one point, moved in ten steps to another and lifted. */
    private static void drag(View view, int x0, int y0, int x1, int y1) {
        // All events share one down time and are 10 ms apart; on step ten the move lands exactly
        // on (x1, y1), and the finger lifts at 110 ms.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10f, y0 + (y1 - y0) * i / 10f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** Draws 1.5 s of frames while the player is shown (the host here draws none by itself). */
    private static void frames(TopToBottomFinishLayout player) {
        // 75 steps of 20 ms are the 1.5 s; computeScroll is skipped once the player is hidden, as
        // after the sideways swipe.
        for (int i = 0; i < 75; i++) {
            elapse(20);
            if (player.isShown()) player.computeScroll();
        }
    }
}
