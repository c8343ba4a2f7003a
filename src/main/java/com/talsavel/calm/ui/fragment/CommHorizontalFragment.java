/*
 * Shows the albums of one section, either downloads or favorites, picked by whether the page name
 * contains a matching word, and plays an album when its row is tapped. initView wires the list,
 * loads the data once and subscribes to the event bus. Bus events then reload the list or toggle
 * the bottom spacer. Both loaders refill the one albums list, which the adapter holds by
 * reference, and then notify it. onDestroy ends the subscription.
 */
package com.talsavel.calm.ui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.talsavel.calm.data.MusicStore;
import com.talsavel.calm.data.PrefsHelper;
import com.talsavel.calm.data.UserStore;
import com.talsavel.calm.R;
import com.talsavel.calm.bean.Album;
import com.talsavel.calm.bean.Forum;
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

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

/**
 * 为了展示某一专辑的下载、收藏内容
 */
public class CommHorizontalFragment extends BaseFragment {
    /**
     * Matched against Section.name and searched for "Downloads"/"下载" or "Favorites"/"收藏" to choose
     * the data source, so it must be non-null by the time initView runs.
     */
    private String pageName;
    /**
     * Passed to MusicStore to select the Forum for downloads or the favourites for favorites.
     */
    private int type;
    private LinearLayout bottomView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private AlbumAdapter adapter;
    /**
     * The same instance is handed to AlbumAdapter, so the loaders clear and refill it in place
     * rather than replacing it; a new list would leave the adapter showing stale data.
     */
    private List<Album> albums = new ArrayList<>();
    /**
     * Created in initView and released in onDestroy so the bus stops calling back into this
     * fragment.
     */
    private Subscription subscription;
    private RelativeLayout emptyLayout;
    private LinearLayout recyclerContainer;

    /**
     * @param pageName 对应Section 的 name
     * @param type     隐式的Forum
     */
    public static CommHorizontalFragment newInstance(String pageName, int type) {
        CommHorizontalFragment fragment = new CommHorizontalFragment();
        Bundle bundle = new Bundle();
        // These keys must match the ones read in onCreate.
        bundle.putString("pagename", pageName);
        bundle.putInt("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments pageName stays null and initView would fail on pageName.contains, so
        // instances should come from newInstance.
        if (getArguments() != null) {
            pageName = getArguments().getString("pagename");
            type = getArguments().getInt("type");
        }

    }

    @Override
    public void initView(View view) {
        adapter = new AlbumAdapter(activity, albums);
        // A span count of 1 gives a single-column list.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
        emptyLayout = view.findViewById(R.id.rl_empty);
        recyclerContainer = view.findViewById(R.id.ll_recycler);
        bottomView = view.findViewById(R.id.ll_bottom_view);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refreshlayout);
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(adapter);

        // Pull-to-refresh is turned off, so the colour settings below only matter if it is enabled
        // later.
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_purple, android.R.color.holo_purple, android.R.color.holo_purple);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.black);

        // Assumes the host is MainActivity; a show type of 1 reveals the bottom view, and bus code
        // 9 updates it later.
        if (((MainActivity) activity).getPlayerShowType() == 1) {
            bottomView.setVisibility(View.VISIBLE);
        } else {
            bottomView.setVisibility(View.GONE);
        }
        // A page name matching neither word loads nothing, and the list stays empty.
        if (pageName.contains("Downloads") || pageName.contains("下载")) {
            loadDownloadedAlbums();
        } else if (pageName.contains("Favorites") || pageName.contains("收藏")) {
            loadFavoriteAlbums();
        }
        // Bus events are delivered to onBusEvent until onDestroy unsubscribes.
        subscription = RxBus.getInstance().observeOfType(BusEvent.class)
                .subscribe(this::onBusEvent);
    }

    /**
     * Codes 14, 16 and 6 reload whichever source the page uses. Code 9 carries a Boolean that
     * shows or hides the bottom view. Code 13 only rebinds the current rows.
     */
    private void onBusEvent(BusEvent event) {
        switch (event.code) {
            case 14:
                // 当前页面实际上是下载或收藏页面
                if (pageName.contains("Downloads") || pageName.contains("下载")) {
                    loadDownloadedAlbums();
                } else if (pageName.contains("Favorites") || pageName.contains("收藏")) {
                    loadFavoriteAlbums();
                }
                break;
            case 16:
                if (pageName.contains("Favorites") || pageName.contains("收藏")) {
                    loadFavoriteAlbums();
                }
                break;
            case 6:
                // 当前页面实际上是下载页面
                if (pageName.contains("Downloads") || pageName.contains("下载")) {
                    loadDownloadedAlbums();
                }
                break;
            case 9:
                // The cast throws if event.data is null or not a Boolean.
                boolean showType = (boolean) event.data;
                if (showType) {
                    bottomView.setVisibility(View.VISIBLE);
                } else {
                    bottomView.setVisibility(View.GONE);
                }
                break;
            case 13:
                adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    /**
     * Copies the albums of the section in the forum whose name equals pageName. It then switches
     * between the list and the empty layout and rebinds.
     */
    private void loadDownloadedAlbums() {
        Forum forum = MusicStore.getForumByType(activity, type);
        if (forum != null) {
            List<Section> sections = forum.sections;
            // With several sections of the same name, each match replaces the list, so the last
            // one wins.
            for (Section section : sections
                    ) {
                if (section != null && !TextUtils.isEmpty(pageName) && pageName.equals(section.name)) {
                    albums.clear();
                    albums.addAll(section.albums);
                }
            }
        }
        // An empty result hides the recycler container and shows emptyLayout instead.
        if (albums.size() == 0) {
            recyclerContainer.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            recyclerContainer.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Replaces the list with the stored favourite albums for this type and toggles the empty
     * layout the same way as loadDownloadedAlbums.
     */
    private void loadFavoriteAlbums() {
        List<Album> favoriteAlbums = MusicStore.getCollectAlbumsByType(activity, type);
        // Logged-out users always see an empty favourites page.
        if (!UserStore.isLoggedIn(activity)) {
            favoriteAlbums.clear();
        }
        if (favoriteAlbums != null) {
            albums.clear();
            albums.addAll(favoriteAlbums);
        }
        if (albums.size() == 0) {
            recyclerContainer.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            recyclerContainer.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    /**
     * Binds each album as one row showing its cover, its first track's name and that track's
     * duration. A tap plays the album or opens the account page.
     */
    private class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context context;
        private List<Album> albums;
        /**
         * A single flag shared by every row; it keeps the press-down animation from restarting
         * until an UP or MOVE event clears it.
         */
        private boolean isPressed = false;

        AlbumAdapter(Context context, List<Album> albums) {
            this.context = context;
            this.albums = albums;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.horizontal_fragment_item, parent, false);
            return new AlbumViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            Album album = albums.get(position);
            AlbumViewHolder holder = (AlbumViewHolder) viewHolder;
            // loadingColor is a comma-separated list of hex colours without "#". Color.parseColor
            // throws IllegalArgumentException on any malformed part.
            String[] hexColors = album.loadingColor.split(",");
            int[] colors = new int[hexColors.length];
            for (int i = 0; i < hexColors.length; i++) {
                colors[i] = Color.parseColor("#" + hexColors[i]);
            }
            // The parsed colours form a bottom-to-top gradient, shown as the placeholder while
            // Glide loads the cover with 100 px rounded corners.
            GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
            RequestOptions placeholder = new RequestOptions()
                    .placeholder(drawable);
            Glide.with(activity)
                    .load(album.coverImg)
                    .apply(placeholder)
                    .apply(RequestOptions.bitmapTransform(new RoundedCorners(100)))
                    .into(holder.cover);
            // Every album must have at least one track; an empty musics list throws here.
            Music firstMusic = album.musics.get(0);
            holder.musicName.setText(firstMusic.name);
            String duration;
            // Duration is in seconds, split into minutes and zero-padded seconds; 125 gives 2:05
            // and 135 gives 2:15.
            int second = firstMusic.duration % 60;
            if (second < 10) {
                duration = (firstMusic.duration / 60) + ":" + "0" + second + "";
            } else {
                duration = (firstMusic.duration / 60) + ":" + second + "";
            }
            holder.albumName.setText(duration);
            holder.container.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (!isPressed) {
                                isPressed = true;
                                Animation animation_down = AnimationUtils.loadAnimation(context, R.anim.itemdown);
                                v.startAnimation(animation_down);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_MOVE:
                            isPressed = false;
                            break;
                        default:
                            break;
                    }
                    // Returning false leaves the event unconsumed, so the click listener below
                    // still fires.
                    return false;
                }
            });
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Repeated rapid taps are ignored.
                    if (CommonUtils.isFastClick()) {
                        return;
                    }
                    // Only albums with isList 0 are handled. A downloaded first track plays before
                    // any network check. Otherwise an online connection is required, then either a
                    // free first track or the stored subscription flag; failing those, the account
                    // page opens.
                    if (album.isList == 0) {
                        //断网状态下,下载
                        if (MusicStore.getOfflineAlbumByMusicId(activity, album.musics.get(0).id) != null) {
                            CommonUtils.playWithNetworkCheck(activity, album.musics.get(0).id, () -> playOfflineAlbum(album));
                            return;
                        }
                        if (!NetworkLess.$online()) {
                            com.jayfeng.lesscode.core.ToastLess.$(getResources().getString(R.string.please_connect_network));
                            return;
                        }
                        //试听,且没订阅,跳转订阅页
                        if (album.musics.get(0).isFree == 1 || PrefsHelper.getRelaxBoolean(activity, "isSubscribed", false)) {
                            CommonUtils.playWithNetworkCheck(activity, album.musics.get(0).id, () -> playAlbum(album));
                        } else {
                            AccountUtil.openAccountPage(activity);
                        }
                    }
                }

                private void playOfflineAlbum(Album album) {
                    // Playback always starts from track index 0 of the album.
                    MusicManager.getInstance().getListener().playMusic(album, 0);
                }


                private void playAlbum(Album album) {
                    MusicManager.getInstance().getListener().playMusic(album, 0);
                }
            });
        }

        @Override
        public int getItemCount() {
            return albums.size();
        }
    }

    /**
     * Holds the row views found by id; tv_album_name actually shows the first track's duration.
     */
    private class AlbumViewHolder extends RecyclerView.ViewHolder {
        private ImageView cover;
        private TextView musicName;
        private TextView albumName;
        private RelativeLayout container;

        public AlbumViewHolder(View view) {
            super(view);
            albumName = view.findViewById(R.id.tv_album_name);
            cover = view.findViewById(R.id.iv_pic);
            musicName = view.findViewById(R.id.tv_name);
            container = view.findViewById(R.id.all);
        }
    }

    @Override
    protected int getLayoutId() {
        // This layout must contain every view id looked up in initView.
        return R.layout.fragment_comm;
    }
}
