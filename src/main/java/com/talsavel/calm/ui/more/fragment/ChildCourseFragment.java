/*
 * Shows the child-course catalogue as a vertical list: a header row, then one row per non-null
 * section of the forum from MusicStore.getChildCourseForum. Each section row holds a horizontal
 * list of that section's albums. Tapping an album plays it through MusicManager, asks for a
 * network connection, or opens the account page. The outcome depends on whether an offline copy
 * exists, on connectivity, on the first track's isFree flag and on the stored isSubscribed
 * preference. An RxBus subscription made in initView shows or hides the bottom view and redraws
 * the list, and onDestroy unsubscribes it.
 */
package com.talsavel.calm.ui.more.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.bumptech.glide.request.RequestOptions;
import com.talsavel.calm.R;
import com.talsavel.calm.bean.Album;
import com.talsavel.calm.bean.Forum;
import com.talsavel.calm.bean.Music;
import com.talsavel.calm.bean.Section;
import com.talsavel.calm.data.MusicStore;
import com.talsavel.calm.data.PrefsHelper;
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

public class ChildCourseFragment extends BaseFragment implements View.OnClickListener {
    private ImageView leftButton;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private LinearLayout recyclerContainer;
    private RelativeLayout emptyLayout;
    private SectionAdapter sectionAdapter;
    private Subscription subscription;
    private LinearLayout bottomView;

    /**
     * This is the same list object SectionAdapter holds, so loadSections changes it in place and
     * then notifies the adapter.
     */
    private List<Section> sections = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_child_course;
    }

    @Override
    protected void initView(View rootView) {
        leftButton = rootView.findViewById(R.id.iv_left);
        leftButton.setOnClickListener(this);
        emptyLayout = rootView.findViewById(R.id.rl_empty);
        recyclerContainer = rootView.findViewById(R.id.ll_recycler);
        bottomView = rootView.findViewById(R.id.ll_bottom_view);

        sectionAdapter = new SectionAdapter(activity, sections);
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 1);
        refreshLayout = rootView.findViewById(R.id.swipe_refreshlayout);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(sectionAdapter);
        refreshLayout.setRefreshing(false);
        // Pull-to-refresh is disabled, so the spinner colours set below have no visible effect
        // while it stays off.
        refreshLayout.setEnabled(false);
        refreshLayout.setColorSchemeResources(android.R.color.holo_purple, android.R.color.holo_purple, android.R.color.holo_purple);// 设置进度动画的颜色
        refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.black);
        // The cast requires the hosting activity to be MainActivity. A show type of 1 starts with
        // the bottom view visible, and any other value hides it.
        int showType=((MainActivity)activity).getPlayerShowType();
        if(showType==1){
            bottomView.setVisibility(View.VISIBLE);
        }else{
            bottomView.setVisibility(View.GONE);
        }
        loadSections();

        // Every BusEvent posted to RxBus is routed to handleEvent. The Subscription is kept so
        // onDestroy can release it.
        subscription = RxBus.getInstance()
                .observeOfType(BusEvent.class)
                .subscribe(event -> {
                    handleEvent(event);
                });
    }

    private void handleEvent(BusEvent event) {
        // Code 9 carries a Boolean in data that is unboxed directly, so a null or non-Boolean
        // payload throws. Code 13 rebinds every row, which makes the album adapters re-read the
        // isSubscribed preference for their lock icons. Other codes are ignored.
        switch (event.code) {
            case 9:
                boolean isShow=(boolean)event.data;
                if(isShow){
                    bottomView.setVisibility(View.VISIBLE);
                }else{
                    bottomView.setVisibility(View.GONE);
                }
                break;
            case 13:
                sectionAdapter.notifyDataSetChanged();
            default:
        }
    }

    /**
     * Rebuilds sections from the forum, skipping null entries. A null forum leaves the list
     * untouched. An empty result hides the recycler container and shows the empty layout instead.
     */
    private void loadSections(){
        Forum forum = MusicStore.getChildCourseForum(activity);
        if (forum != null) {
            sections.clear();
            for (Section section: forum.sections) {
                if (section != null) {
                    sections.add(section);
                }
            }
        }
        if (sections.size() == 0) {
            recyclerContainer.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            recyclerContainer.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
        sectionAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        if (CommonUtils.isFastClick()) return;
        if (view.getId() == R.id.iv_left) {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * getItemViewType gives 1 for position 0, the header, and 2 for every other position.
     * getItemCount is therefore the number of sections plus one, so three sections report 4 rows.
     */
    private class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<Section> sections;
        private Context context;

        SectionAdapter(Context context, List<Section> sections) {
            this.context = context;
            this.sections = sections;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            if(viewType == 1) {
                View view = LayoutInflater.from(context).inflate(R.layout.comm_fragment_head, viewGroup, false);
                return new HeadViewHolder(view);
            }
            View view = LayoutInflater.from(context).inflate(R.layout.comm_fragment_child_course_item, viewGroup, false);
            return new SectionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            // Header rows have nothing to bind, so only section rows are filled.
            if(getItemViewType(position) != 1) {

                // Position 0 is the header, so a position p maps to section p - 1. For example,
                // position 3 binds sections.get(2).
                final Section section = sections.get(position - 1);
                final SectionViewHolder sectionViewHolder = (SectionViewHolder) viewHolder;
                sectionViewHolder.nameText.setText(section.name);
                Glide.with(activity).load(section.ico).into(sectionViewHolder.coverImage);
                // A fresh AlbumAdapter and layout manager are set on each bind, so a recycled row
                // always shows the albums of the section now bound to it.
                AlbumAdapter albumAdapter = new AlbumAdapter(activity, section.albums);
                LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
                sectionViewHolder.albumList.setLayoutManager(layoutManager);
                sectionViewHolder.albumList.setItemAnimator(new DefaultItemAnimator());
                sectionViewHolder.albumList.setHasFixedSize(true);
                // With nested scrolling off, the inner horizontal list scrolls on its own without
                // coordinating nested scrolls with its parent.
                sectionViewHolder.albumList.setNestedScrollingEnabled(false);
                sectionViewHolder.albumList.setAdapter(albumAdapter);
                sectionViewHolder.moreLayout.setOnClickListener(v -> onMoreClick(section, v));
            }
        }

        /**
         * Opens the full list for one section by pushing ChildCourseMoreFragment through
         * MainActivity.
         */
        private void onMoreClick(Section section, View v) {
            ((MainActivity) activity).pushFragment(ChildCourseMoreFragment.newInstance(section));
        }

        @Override
        public int getItemCount() {
            return sections.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if(position == 0)
                return 1;
            return 2;
        }
    }

    private class SectionViewHolder extends RecyclerView.ViewHolder {
        private ImageView coverImage;
        private TextView nameText;
        private RecyclerView albumList;
        private LinearLayout moreLayout;

        public SectionViewHolder(@NonNull View itemView) {
            super(itemView);
            coverImage = itemView.findViewById(R.id.iv_pic);
            nameText = itemView.findViewById(R.id.tv_name);
            albumList = itemView.findViewById(R.id.recycler_view);
            moreLayout = itemView.findViewById(R.id.ll_more);
        }
    }

    private class HeadViewHolder extends RecyclerView.ViewHolder {

        public HeadViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    private class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * This flag is shared by every item this adapter binds. A down event starts the shrink
         * animation only while the flag is clear, and an up or move event clears it again.
         */
        private boolean pressed = false;

        private List<Album> albums;
        private Context context;

        AlbumAdapter(Context context, List<Album> albums) {
            this.context = context;
            this.albums = albums;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.comm_fragment_child_course_item_item, viewGroup, false);
            return new AlbumViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            final Album album = albums.get(position);
            final AlbumViewHolder albumViewHolder = (AlbumViewHolder) viewHolder;

            // loadingColor is a comma-separated list of hex colours without '#'. For example,
            // "112233,445566" becomes two colours forming a bottom-to-top gradient that Glide
            // shows as the placeholder. Color.parseColor throws on any entry that is not a valid
            // colour.
            String[] colorStr = album.loadingColor.split(",");
            int[] colors = new int[colorStr.length];
            for (int n = 0; n < colorStr.length; n++) {
                colors[n] = Color.parseColor("#" + colorStr[n]);
            }
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors );
            RequestOptions options = new RequestOptions();
            options.placeholder(gradientDrawable);

            if(album.isNew == 1) {
                albumViewHolder.newTag.setVisibility(View.VISIBLE);
            } else {
                albumViewHolder.newTag.setVisibility(View.GONE);
            }
            Glide.with(activity).load(album.coverImg).apply(options).into(albumViewHolder.allIcon);
            albumViewHolder.titleText.setText(album.name);
            // The album's musics list must be non-empty, because the first track decides the lock,
            // the duration and the click handling. The lock shows only when that track has isFree
            // 0 and the isSubscribed preference is false.
            if(album.musics.get(0).isFree == 0 & !PrefsHelper.getRelaxBoolean(activity,"isSubscribed", false)) {
                albumViewHolder.lockIcon.setVisibility(View.VISIBLE);
            } else {
                albumViewHolder.lockIcon.setVisibility(View.GONE);
            }
            // Only albums with isList 0 get the duration card, and it is taken from their first
            // track.
            if(album.isList == 0) {
                Music music = album.musics.get(0);
                albumViewHolder.timeCard.setVisibility(View.VISIBLE);
                // Durations under 60 are shown in seconds. Longer ones use integer division, so a
                // duration of 150 shows as "2 min".
                if(music.duration < 60) {
                    albumViewHolder.timeText.setText(music.duration + " s");
                } else {
                    albumViewHolder.timeText.setText(music.duration / 60 + " min");
                }
            } else {
                albumViewHolder.timeCard.setVisibility(View.GONE);
            }

            albumViewHolder.allCard.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false leaves the touch unconsumed, so the click listener below
                    // still receives the tap.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        {
                            if(!pressed) {
                                pressed = true;
                                Animation scale_small = AnimationUtils.loadAnimation(context, R.anim.itemdown);
                                v.startAnimation(scale_small);
                            }
                        }
                        break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_MOVE: {
                            pressed = false;
                        }
                        break;
                    }
                    return false;
                }
            });

            albumViewHolder.allCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (CommonUtils.isFastClick()) return;
                    // The checks run in this order. An offline copy found by the first track's id
                    // is played through the network check. Otherwise an offline device gets a
                    // toast. Otherwise a free first track or an active subscription allows
                    // playback, and anything else opens the account page.
                    if (MusicStore.getOfflineAlbumByMusicId(activity, album.musics.get(0).id) != null) {
                        CommonUtils.playWithNetworkCheck(activity, album.musics.get(0).id, () -> playAlbum(album));
                        return;
                    }

                    if (!NetworkLess.$online()) {
                        com.jayfeng.lesscode.core.ToastLess.$(getResources().getString(R.string.please_connect_network));
                        return;
                    }

                    if(album.musics.get(0).isFree == 1 || PrefsHelper.getRelaxBoolean(activity,"isSubscribed", false)){
                        // Playback starts here only for albums with isList 0. Other albums with
                        // free or subscribed access start nothing on tap.
                        if(album.isList == 0) {
                            CommonUtils.playWithNetworkCheck(activity, album.musics.get(0).id, () -> playAlbumOnConfirm(album));
                        }
                    }else{
                        AccountUtil.openAccountPage(activity);
                    }
                }

                // Both helpers call MusicManager.getInstance and then start the album at index 0
                // through the listener returned by MusicManager.getListener.
                private void playAlbum(Album album) {
                    MusicManager.getInstance();
                    MusicManager.getListener().playMusic(album, 0);
                }

                private void playAlbumOnConfirm(Album album) {
                    MusicManager.getInstance();
                    MusicManager.getListener().playMusic(album, 0);
                }
            });
        }

        @Override
        public int getItemCount() {
            return albums.size();
        }
    }

    private class AlbumViewHolder extends RecyclerView.ViewHolder {
        private TextView newTag;
        private ImageView allIcon;
        private ImageView lockIcon;
        private TextView timeText;
        private TextView titleText;
        private TextView nameText;
        private CardView timeCard;
        private CardView allCard;

        public AlbumViewHolder(@NonNull View itemView) {
            super(itemView);
            newTag = itemView.findViewById(R.id.tv_new);
            titleText = itemView.findViewById(R.id.tv_title);
            nameText = itemView.findViewById(R.id.tv_name);
            lockIcon = itemView.findViewById(R.id.iv_suo);
            allIcon = itemView.findViewById(R.id.iv_all);
            timeText = itemView.findViewById(R.id.tv_time);
            timeCard = itemView.findViewById(R.id.cd_time);
            allCard = itemView.findViewById(R.id.all);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that happens before initView created the subscription.
        // Unsubscribing stops RxBus events from reaching the views of a destroyed fragment.
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }
}
