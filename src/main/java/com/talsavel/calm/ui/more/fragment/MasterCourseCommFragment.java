/*
 * Shows one section of the master-course forum as a single-column card list and sends taps to
 * playback, the account page or an album page. newInstance stores the section name in the
 * arguments and onCreate reads it back. initView builds the list and then calls loadAlbums, which
 * copies the matching section's albums into the list the adapter also holds. A bus subscription
 * opened in initView toggles the bottom bar and rebinds rows until onDestroy closes it. Each
 * card's click checks offline copies, network state and the subscription flag in that order before
 * acting.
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
import android.text.TextUtils;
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
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.talsavel.calm.data.MusicStore;
import com.talsavel.calm.data.PrefsHelper;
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
import com.talsavel.calm.ui.home.MusicAlbumFragment;
import com.talsavel.calm.util.AccountUtil;
import com.talsavel.calm.util.CommonUtils;
import com.jayfeng.lesscode.core.NetworkLess;
import com.jayfeng.lesscode.core.ToastLess;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

public class MasterCourseCommFragment extends BaseFragment{

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private CourseAdapter adapter;
    /**
     * Opened in initView and released in onDestroy; it stays null until initView runs, hence the
     * null check on release.
     */
    private Subscription subscription;
    private LinearLayout bottomView;
    /**
     * Section name from the arguments. loadAlbums compares it with section names exactly, so a
     * null or empty value never matches and leaves the list empty.
     */
    private String pageName;
    /**
     * Shared by reference with the adapter. loadAlbums replaces its contents, never the list
     * itself, so the adapter sees each change after notifyDataSetChanged.
     */
    private List<Album> albums = new ArrayList<>();
    private RelativeLayout emptyLayout;
    private LinearLayout recyclerLayout;
    /**
     * The "pagename" key must match the one onCreate reads; MasterCourseFragment passes each
     * section name here.
     */
    public static MasterCourseCommFragment newInstance(String pagename) {
        MasterCourseCommFragment fragment = new MasterCourseCommFragment();
        Bundle bundle = new Bundle();
        bundle.putString("pagename", pagename);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            pageName = getArguments().getString("pagename");
        }
    }
    @Override
    public void initView(View view) {
        adapter = new CourseAdapter(activity,albums);
        // A span count of 1 turns the grid into a single vertical column.
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 1);
        emptyLayout = view.findViewById(R.id.rl_empty);
        recyclerLayout = view.findViewById(R.id.ll_recycler);
       bottomView = view.findViewById(R.id.ll_bottom_view);
        swipeRefresh = view.findViewById(R.id.swipe_refreshlayout);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        // Pull-to-refresh is switched off because the albums are read once from MusicStore in
        // loadAlbums.
        swipeRefresh.setRefreshing(false);
        swipeRefresh.setEnabled(false);
        // 设置进度条的颜色
        swipeRefresh.setColorSchemeResources(android.R.color.holo_purple,
                android.R.color.holo_purple,
                android.R.color.holo_purple);
        swipeRefresh.setProgressBackgroundColorSchemeResource(android.R.color.black);
        // The bottom bar starts visible only when the activity reports player show type 1; later
        // changes arrive as bus event 9. The cast requires the host activity to be MainActivity.
        if (((MainActivity)activity).getPlayerShowType()==1){
            bottomView.setVisibility(View.VISIBLE);
        }else {
            bottomView.setVisibility(View.GONE);
        }
        // Loading runs after every view is looked up because loadAlbums toggles recyclerLayout and
        // emptyLayout.
        loadAlbums();
        // Every BusEvent posted on the bus reaches handleEvent; codes other than the two handled
        // there are ignored.
        subscription = RxBus.getInstance().observeOfType(BusEvent.class).subscribe(busEvent -> MasterCourseCommFragment.this.handleEvent(busEvent));
    }
    /**
     * Code 9 carries a Boolean payload that shows or hides the bottom bar, and a null payload
     * would fail when it is unboxed. Code 13 rebinds every row, which reads the stored
     * subscription flag again so the lock icons follow it.
     */
    private void handleEvent(BusEvent busEvent) {
        switch (busEvent.code) {
            case 9:
                Boolean isShow=(Boolean)busEvent.data;
                if (isShow){
                    bottomView.setVisibility(View.VISIBLE);
                }else {
                    bottomView.setVisibility(View.GONE);
                }
                break;
            case 13:
                adapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Scans every non-null section and, on an exact name match, replaces the list with that
     * section's albums; if two sections share a name, the last one wins. If the forum is null or
     * nothing matches, the list keeps its earlier content, which is empty on first load, so the
     * empty layout shows.
     */
    private void loadAlbums(){
        Forum forum = MusicStore.getMasterCourseForum(activity);
        if (forum != null) {
            for (Section section:forum.sections) {
                if (section!=null){
                    if (!TextUtils.isEmpty(pageName)&&pageName.equals(section.name)){
                        albums.clear();
                        albums.addAll(section.albums);
                    }
                }
            }
        }
        if (albums.size()==0){
            recyclerLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }else {
            recyclerLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (subscription!=null){
            subscription.unsubscribe();
        }
    }
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_comm;
    }
    /**
     * The pressed flag belongs to the adapter, so it is shared by all rows rather than kept per
     * card.
     */
    private class CourseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context context;
        private boolean pressed = false;

        private List<Album> albums;
        CourseAdapter(Context context,List<Album> albums) {
            this.context = context;
            this.albums = albums;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(activity).inflate(R.layout.comm_fragment_one_item,parent, false);
            return new CourseItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Binding needs a comma-separated loadingColor and at least one entry in musics, since
            // the first track decides the lock icon and the duration badge.
            final Album album = albums.get(position);
            CourseItemViewHolder courseItemViewHolder = (CourseItemViewHolder) holder;
            // Each comma-separated value gets a leading # and becomes one gradient stop, so two
            // values give a two-color gradient from bottom to top. Color.parseColor throws on a
            // value that is not valid hex.
            String[] hexColors = album.loadingColor.split(",");
            int[] beginColors = new int[hexColors.length];
            for (int i = 0; i < hexColors.length; i++) {
                beginColors[i] = Color.parseColor("#" + hexColors[i]);
            }
            GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, beginColors);
            RequestOptions placeholder = new RequestOptions();
            placeholder.placeholder(background);
            // The gradient only fills the large image until the cover arrives. The second request
            // loads the same cover into the small view with rounded corners.
            Glide.with(activity).load(album.coverImg).apply(placeholder).into(courseItemViewHolder.allIcon);
            Glide.with(activity).load(album.coverImg).apply(RequestOptions.bitmapTransform(new RoundedCorners(100))).into(
                    courseItemViewHolder.cover);
            courseItemViewHolder.title.setText(album.name);
            courseItemViewHolder.subtitle.setText(album.desctription);
            if (album.isNew==1){
                courseItemViewHolder.newTag.setVisibility(View.VISIBLE);
            }else {
                courseItemViewHolder.newTag.setVisibility(View.GONE);
            }
            // The lock shows only when the first track has isFree 0 and the stored isSubscribed
            // flag is false; the flag reads as false when it is absent.
            if (album.musics.get(0).isFree==0&&!PrefsHelper.getRelaxBoolean(activity,"isSubscribed",false)){
                courseItemViewHolder.lockIcon.setVisibility(View.VISIBLE);
            }else {
                courseItemViewHolder.lockIcon.setVisibility(View.GONE);
            }
            // Single-track albums (isList 0) show the first track's duration, and list albums hide
            // the badge. Under 60 prints seconds, otherwise whole minutes by integer division: 45
            // gives "45 s" and 150 gives "2 min".
            if (album.isList==0){
                Music music = album.musics.get(0);
                courseItemViewHolder.durationCard.setVisibility(View.VISIBLE);
                if (music.duration<60){
                     courseItemViewHolder.duration.setText(music.duration+" s");
                }else {
                    courseItemViewHolder.duration.setText(music.duration/60+" min");
                }
            }else {
                courseItemViewHolder.durationCard.setVisibility(View.GONE);
            }
            // Plays the press-down animation once per press, since pressed blocks a restart until
            // an up or move event clears it. Returning false lets the click listener below still
            // receive the tap.
            courseItemViewHolder.itemCard.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (!pressed) {
                                pressed = true;
                                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.itemdown));
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_MOVE:
                            pressed = false;
                            break;
                    }
                    return false;
                }
            });
            courseItemViewHolder.itemCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps that CommonUtils.isFastClick flags are dropped, so a quick double tap
                    // does not act twice.
                    if (CommonUtils.isFastClick()) {
                        return;
                    }
                    // Single-track path. An offline copy of the first track is looked up first so
                    // it can play without the online check below. Otherwise a connection is
                    // required, and then the free-or-subscribed test picks the account page or
                    // playback.
                    if (album.isList == 0) {
                        if (MusicStore.getOfflineAlbumByMusicId(activity,album.musics.get(0).id) != null) {
                            CommonUtils.playWithNetworkCheck(activity, album.musics.get(0).id, () -> playAlbum(album));
                            return;
                        }
                        if (!NetworkLess.$online()) {
                            ToastLess.$(getResources().getString(R.string.please_connect_network));
                            return;
                        }
                        // Here any isFree value other than 1 counts as paid, so users without the
                        // subscription flag are sent to the account page.
                        if (album.musics.get(0).isFree != 1 &&!PrefsHelper.getRelaxBoolean(activity,"isSubscribed",false)) {
                            AccountUtil.openAccountPage(activity);
                        } else {
                            CommonUtils.playWithNetworkCheck(activity, album.musics.get(0).id, () -> playAlbumDirect(album));
                        }
                    } else {
                        // List albums also need a connection and pass the same test before
                        // MusicAlbumFragment opens with the album type, this page's section name
                        // and the album name.
                        if (!NetworkLess.$online()) {
                            ToastLess.$(getResources().getString(R.string.please_connect_network));
                            return;
                        }
                        if (album.musics.get(0).isFree != 1 &&!PrefsHelper.getRelaxBoolean(activity,"isSubscribed",false)) {
                            AccountUtil.openAccountPage(activity);
                        } else {
                            ((MainActivity)activity).pushFragment(
                                    MusicAlbumFragment.newInstance(album.type, pageName, album.name)
                            );
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return albums.size();
        }

        /**
         * Both play helpers start the album at track index 0 through the listener that
         * MusicManager.getListener returns; getInstance is called before the static getListener.
         */
        private void playAlbum(Album album) {
            MusicManager.getInstance();
            MusicManager.getListener().playMusic(album, 0);
        }
        private void playAlbumDirect(Album album) {
            MusicManager.getInstance();
            MusicManager.getListener().playMusic(album, 0);
        }
    }

    /**
     * Looks up each card's views once per inflated row so that binding does not repeat
     * findViewById.
     */
    private class CourseItemViewHolder extends RecyclerView.ViewHolder {
        private TextView newTag;
        private ImageView cover;
        private TextView title;
        private TextView subtitle;
        private ImageView lockIcon;
        private ImageView allIcon;
        private  TextView duration;
        private CardView durationCard;
        private CardView itemCard;
        CourseItemViewHolder(final View itemView) {
            super(itemView);
            newTag = itemView.findViewById(R.id.tv_new);
            cover = itemView.findViewById(R.id.iv_pic);
            title = itemView.findViewById(R.id.tv_title);
            subtitle = itemView.findViewById(R.id.tv_name);
            lockIcon = itemView.findViewById(R.id.iv_suo);
            allIcon = itemView.findViewById(R.id.iv_all);
            duration = itemView.findViewById(R.id.tv_time);
            durationCard = itemView.findViewById(R.id.cd_time);
            // itemCard carries both the touch animation and the click handler set in
            // onBindViewHolder.
            itemCard = itemView.findViewById(R.id.all);
        }

    }
}
