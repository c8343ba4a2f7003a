/*
 * Shows the albums of one Section, passed in through the arguments, as a two-column grid, or an
 * empty-state layout when there are none. initView wires the views, copies the section's albums
 * into the list the adapter shares, sets the title and subscribes to RxBus events. onDestroy
 * releases that subscription. The inner adapter binds each Album to a card with a gradient
 * placeholder, lock icon, duration label and press animation. Clicking a single-track album
 * (isList 0) plays it, opens the account page, or shows a network toast, depending on whether an
 * offline copy exists, whether the device is online, and the isSubscribed preference.
 */
package com.talsavel.calm.ui.more.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.talsavel.calm.data.MusicStore;
import com.talsavel.calm.data.PrefsHelper;
import com.talsavel.calm.R;
import com.talsavel.calm.bean.Album;
import com.talsavel.calm.bean.Music;
import com.talsavel.calm.bean.Section;
import com.talsavel.calm.event.BusEvent;
import com.talsavel.calm.event.RxBus;
import com.talsavel.calm.manager.MusicManager;
import com.talsavel.calm.ui.base.BaseFragment;
import com.talsavel.calm.ui.home.MainActivity;
import com.talsavel.calm.util.AccountUtil;
import com.talsavel.calm.util.CommonUtils;
import com.jayfeng.lesscode.core.NetworkLess;
import com.jayfeng.lesscode.core.ToastLess;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

public class ChildCourseMoreFragment extends BaseFragment implements View.OnClickListener {
    // View
    private ImageView backButton;
    private RecyclerView recyclerView;
    private RelativeLayout emptyLayout;
    private CourseAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout recyclerContainer;
    private LinearLayout bottomView;
    private TextView titleView;
    // param
    private Subscription subscription;

    private List<Album> albums = new ArrayList<>();
    /**
     * Set only in onCreate from the arguments, so it stays null when the fragment is created
     * without them.
     */
    private Section section;

    /**
     * The section is stored as a Serializable under the key "section", the same key onCreate reads
     * back, so Section has to be Serializable.
     */
    public static ChildCourseMoreFragment newInstance(Section section) {
        ChildCourseMoreFragment fragment = new ChildCourseMoreFragment();
        Bundle args = new Bundle();
        args.putSerializable("section", section);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            section = (Section) getArguments().getSerializable("section");
        }
    }

    @Override
    protected void initView(View view) {
        backButton = view.findViewById(R.id.iv_left);
        backButton.setOnClickListener(this);
        emptyLayout = view.findViewById(R.id.rl_empty);
        recyclerContainer = view.findViewById(R.id.ll_recycler);
        bottomView = view.findViewById(R.id.ll_bottom_view);
        titleView = view.findViewById(R.id.tv_title);


        // The adapter holds this same list instance, so loadAlbums has to refill it in
        // place. Assigning a new list to albums would leave the grid showing the old one.
        adapter = new CourseAdapter(activity, albums);
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 2);


        refreshLayout = view.findViewById(R.id.swipe_refreshlayout);

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        refreshLayout.setRefreshing(false);
        // Pull-to-refresh is switched off, so the swipe gesture never reloads anything; the list
        // changes only through loadAlbums and bus event 13.
        refreshLayout.setEnabled(false);
        refreshLayout.setColorSchemeResources(android.R.color.holo_purple, android.R.color.holo_purple,
                android.R.color.holo_purple);
        refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.black);

        // The cast requires the host to be MainActivity. Only a player show type of 1 shows the
        // bottom view; any other value hides it until a code 9 event arrives.
        if (((MainActivity) activity).getPlayerShowType() == 1) {
            bottomView.setVisibility(View.VISIBLE);
        } else {
            bottomView.setVisibility(View.GONE);
        }

        loadAlbums();
        // This needs a non-null section, unlike loadAlbums, which copes with a null one.
        titleView.setText(section.name);

        // Events are handled on whatever thread the bus emits on. The subscription is kept so
        // onDestroy can release it.
        subscription = RxBus.getInstance().observeOfType(BusEvent.class)
                .subscribe(event -> handleEvent(event));
    }

    // 9: bottom view visibility changed, 13: list needs refreshing
    private void handleEvent(BusEvent event) {
        switch (event.code) {
            case 9:
                // For code 9, data has to be a Boolean: another type throws ClassCastException,
                // and null throws NullPointerException on unboxing.
                boolean show = (Boolean) event.data;
                if (show) {
                    bottomView.setVisibility(View.VISIBLE);
                } else {
                    bottomView.setVisibility(View.GONE);
                }
                break;
            case 13:
                // This redraws the current items without reloading albums, so each visible card
                // re-reads the isSubscribed preference for its lock icon.
                adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_child_course_more;
    }

    private void loadAlbums() {
        // A null section or a null album list leaves albums as it was (empty on the first call),
        // so the empty layout is shown.
        if (section != null && section.albums != null) {
            albums.clear();
            albums.addAll(section.albums);
        }
        if (albums.size() == 0) {
            recyclerContainer.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            recyclerContainer.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
        // This runs after the visibility switch, so a grid becoming visible is bound with the
        // refilled list.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Taps that come too soon after the last one are dropped.
        if (CommonUtils.isFastClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_left:
                getFragmentManager().popBackStack();
                break;
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when initView never ran, for example when the view was never created.
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    private class CourseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context context;
        private List<Album> albums;
        /**
         * One flag shared by every card in the adapter, so a press on one card blocks the press
         * animation on all cards until a MOVE or UP clears it.
         */
        private boolean pressed = false;

        CourseAdapter(Context context, List<Album> albums) {
            this.context = context;
            this.albums = albums;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater
                    .from(context).inflate(R.layout.comm_fragment_two_item, parent, false);
            return new CourseViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Album album = albums.get(position);
            CourseViewHolder courseHolder = (CourseViewHolder) holder;
            // loadingColor holds hex colours without the '#', separated by commas. For example,
            // "ff0000,0000ff" gives two ints, red at the bottom fading to blue at the top. A
            // malformed entry makes Color.parseColor throw IllegalArgumentException.
            String[] colors = album.loadingColor.split(",");
            int[] colorInts = new int[colors.length];
            for (int i = 0; i < colors.length; i++) {
                colorInts[i] = Color.parseColor("#" + colors[i]);
            }

            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colorInts);
            RequestOptions requestOptions = new RequestOptions();
            requestOptions.placeholder(gradientDrawable);
            if (album.isNew == 1) {
                courseHolder.newTag.setVisibility(View.VISIBLE);
            } else {
                courseHolder.newTag.setVisibility(View.GONE);
            }

            // The gradient shows in the cover slot until Glide finishes loading coverImg.
            Glide.with(activity)
                    .load(album.coverImg)
                    .apply(requestOptions)
                    .into(courseHolder.coverImage);
            courseHolder.titleView.setText(album.name);
            // This reads the first track, so every album needs a non-empty musics list; an empty
            // one throws IndexOutOfBoundsException here.
            if (album.musics.get(0).isFree == 0 && !PrefsHelper.getRelaxBoolean(activity,
                    "isSubscribed", false)) {
                courseHolder.lockIcon.setVisibility(View.VISIBLE);
            } else {
                courseHolder.lockIcon.setVisibility(View.GONE);
            }
            if (album.isList == 0) {
                Music music = album.musics.get(0);
                courseHolder.timeLayout.setVisibility(View.VISIBLE);
                // Duration is shown in seconds below 60 and in whole minutes otherwise. For
                // example, 45 shows "45 s" and 150 shows "2 min", because integer division drops
                // the remainder.
                if (music.duration < 60) {
                    courseHolder.timeView.setText(music.duration + " s");
                } else {
                    courseHolder.timeView.setText(music.duration / 60 + " min");
                }
            } else {
                courseHolder.timeLayout.setVisibility(View.GONE);
            }
            // Returning false lets the card still receive its click. The animation starts on DOWN
            // only while pressed is false.
            courseHolder.clickArea.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_MOVE:
                        case MotionEvent.ACTION_UP:
                            pressed = false;
                            break;
                        case MotionEvent.ACTION_DOWN: {
                            if (!pressed) {
                                pressed = true;
                                v.startAnimation(AnimationUtils.loadAnimation(context,
                                        R.anim.itemdown));
                            }
                            break;
                        }
                    }
                    return false;
                }
            });
            // The lambda captures the album bound at this moment, so a recycled card gets a new
            // listener with its new album on each bind.
            courseHolder.clickArea.setOnClickListener((view) -> onItemClick(album, view));
        }

        /**
         * Only single-track albums (isList 0) react. An offline copy found by MusicStore skips the
         * online and subscription checks. Without one, an offline device gets a toast. A track
         * whose isFree is not 1 needs the isSubscribed preference, or the account page opens. In
         * every other case the first track plays.
         */
        private void onItemClick(Album album, View view) {
            if (!CommonUtils.isFastClick()) {
                if (album.isList == 0) {
                    if (MusicStore.getOfflineAlbumByMusicId(activity,
                            album.musics.get(0).id) != null) {
                        CommonUtils.playWithNetworkCheck(activity, album.musics.get(0).id,
                                () -> playAlbum(album));
                    } else {
                        if (!NetworkLess.$online()) {
                            ToastLess.$(getResources().getString(R.string.please_connect_network));
                        } else {
                            if (album.musics.get(0).isFree != 1 && !PrefsHelper.getRelaxBoolean(activity,
                                    "isSubscribed", false)) {
                                AccountUtil.openAccountPage(activity);
                            } else {
                                CommonUtils.playWithNetworkCheck(activity, album.musics.get(0).id,
                                        () -> playAlbumOnConfirm(album));
                            }
                        }
                    }
                }
            }
        }

        private void playAlbum(Album album) {
            // Playback always starts at track index 0 of the album.
            MusicManager.getInstance().getListener().playMusic(album, 0);
        }

        private void playAlbumOnConfirm(Album album) {
            MusicManager.getInstance().getListener().playMusic(album, 0);
        }

        @Override
        public int getItemCount() {
            // The count comes from the shared list, so it matches whatever loadAlbums last copied
            // in.
            return albums.size();
        }
    }

    /**
     * Caches the views of one comm_fragment_two_item card so binding does no lookups.
     */
    private class CourseViewHolder extends RecyclerView.ViewHolder {
        private TextView newTag;
        private TextView timeView;
        private TextView titleView;
        private TextView nameView;
        private ImageView lockIcon;
        private ImageView coverImage;
        private CardView timeLayout;
        private CardView clickArea;

        public CourseViewHolder(View itemView) {
            super(itemView);
            newTag = itemView.findViewById(R.id.tv_new);
            titleView = itemView.findViewById(R.id.tv_title);
            nameView = itemView.findViewById(R.id.tv_name);
            lockIcon = itemView.findViewById(R.id.iv_suo);
            coverImage = itemView.findViewById(R.id.iv_all);
            timeView = itemView.findViewById(R.id.tv_time);
            timeLayout = itemView.findViewById(R.id.cd_time);
            // clickArea is the card that receives both the touch animation and the click.
            clickArea = itemView.findViewById(R.id.all);

        }
    }
}
