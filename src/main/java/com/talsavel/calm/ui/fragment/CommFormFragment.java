/*
 * Lists the albums of one named section as a grid, with an unlock card inserted after the first
 * two albums. onCreate reads the section name and forum type from the arguments. initView sets up
 * a two-column grid whose adapter shares the fragment's albums list, then loadAlbums fills that
 * list from MusicStore, and an RxBus subscription later toggles the bottom view, rebinds or
 * reloads. Tapping an album plays it, opens the account page for paid tracks when not subscribed,
 * or pushes a MusicAlbumFragment for multi-track albums. The host must be MainActivity, since
 * setup and clicks cast to it.
 */
package com.talsavel.calm.ui.fragment;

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
import com.talsavel.calm.ui.home.MusicAlbumFragment;
import com.talsavel.calm.util.AccountUtil;
import com.talsavel.calm.util.AnalyticsUtil;
import com.talsavel.calm.util.CommonUtils;
import com.talsavel.calm.widget.UnlockViewHolder;
import com.jayfeng.lesscode.core.NetworkLess;
import com.jayfeng.lesscode.core.ToastLess;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

public class CommFormFragment extends BaseFragment {
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private CommFormFragment.AlbumAdapter adapter;
    private RelativeLayout emptyLayout;
    private LinearLayout contentLayout;

    /**
     * 是否显示播放器按钮
     */
    private LinearLayout bottomView;
    private Subscription subscription;
    private String pageName;
    private int type;
    /**
     * Same list object the adapter reads, so loadAlbums changes it in place and then notifies the
     * adapter instead of replacing it.
     */
    private List<Album> albums = new ArrayList<>();

    /**
     * The keys written here are the ones onCreate reads back; gridType selects the forum and name
     * selects the section within it.
     */
    public static CommFormFragment newInstance(String name, int gridType) {
        CommFormFragment newFragment = new CommFormFragment();
        Bundle bundle = new Bundle();
        bundle.putString("pagename", name);
        bundle.putInt("type", gridType);
        newFragment.setArguments(bundle);
        return newFragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments pageName stays null and type stays 0, so loadAlbums matches no
        // section.
        if (getArguments() != null) {
            pageName = getArguments().getString("pagename");
            type = getArguments().getInt("type");
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_comm;
    }

    @Override
    public void initView(View view) {
        adapter = new CommFormFragment.AlbumAdapter(activity, albums);
        final GridLayoutManager manager = new GridLayoutManager(activity, 2);
        // Only position 2 gets a view type other than 2. So five albums plus the card lay out as
        // positions 0 and 1, then 2 alone, then 3 and 4, then 5.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // album items take one column, the unlock item spans the whole row
                if (adapter.getItemViewType(position) == 2) {
                    return 1;
                } else {
                    return 2;
                }

            }
        });
        emptyLayout = view.findViewById(R.id.rl_empty);
        contentLayout = view.findViewById(R.id.ll_recycler);
        bottomView = view.findViewById(R.id.ll_bottom_view);
        refreshLayout = view.findViewById(R.id.swipe_refreshlayout);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(manager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        refreshLayout.setRefreshing(false);
        // Swipe-to-refresh is turned off; the layout only frames the list.
        refreshLayout.setEnabled(false);
        refreshLayout.setColorSchemeResources(android.R.color.holo_purple, android.R.color.holo_purple, android.R.color.holo_purple);
        refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.black);
        // The cast requires a MainActivity host. A player show type of 1 shows the bottom view and
        // any other value hides it; event code 9 can change this later.
        if (((MainActivity) activity).getPlayerShowType() == 1) {
            bottomView.setVisibility(View.VISIBLE);
        } else {
            bottomView.setVisibility(View.GONE);
        }
        loadAlbums();
        // Released in onDestroy. Because BaseFragment reuses its root view, initView, and with it
        // this subscription, does not run again when the view is only re-attached.
        subscription = RxBus.getInstance()
                .observeOfType(BusEvent.class)
                .subscribe(busEvent -> onRxEvent(busEvent));
    }

    /**
     * Code 9 carries a boolean that shows or hides the bottom view, so its data must be a Boolean
     * or the cast fails. Code 13 rebinds every item, so lock icons and the unlock button re-read
     * the subscription flag. Code 14 reloads from MusicStore, and other codes are ignored.
     */
    private void onRxEvent(BusEvent event) {
        switch (event.code) {
            case 9:
                boolean playerEnterShow = (boolean) event.data;
                if (playerEnterShow) {
                    bottomView.setVisibility(View.VISIBLE);
                } else {
                    bottomView.setVisibility(View.GONE);
                }
                break;
            case 13: {
                adapter.notifyDataSetChanged();
            }
            break;
            case 14: {
                loadAlbums();
            }
            break;
            default:
                break;
        }
    }

    /**
     * Copies the albums of the section named pageName within the forum for type; if several
     * sections share that name, the last one wins.
     */
    private void loadAlbums() {
        Forum forum = MusicStore.getForumByType(activity, type);
        if (forum != null) {
            for (Section section : forum.sections) {
                if (section != null && !TextUtils.isEmpty(pageName) && pageName.equals(section.name)) {
                    // A matching section replaces the current contents, so a reload after event 14
                    // starts from the stored data.
                    albums.clear();
                    albums.addAll(section.albums);
                }
            }
        }
        // An empty result shows the empty layout instead of the list; the adapter is still
        // notified so it drops any items it showed before.
        if (albums.size() == 0) {
            contentLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            contentLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            List<Album> newAlbums = addAdItems();
            albums.addAll(newAlbums);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns a copy of albums, for two or more with a new Album(1) placeholder at index 2, and
     * empties albums. The caller's addAll then leaves exactly that result. Example: a0..a4 become
     * a0, a1, placeholder, a2, a3, a4.
     */
    private List<Album> addAdItems() {
        List<Album> newAlbums = new ArrayList<>();
        if (albums.size() < 2) {
            newAlbums.addAll(albums);
            albums.clear();
            return newAlbums;
        } else {
            // The loop runs one step past the last index to make room for the placeholder, and
            // from i = 3 on it reads i - 1. With exactly two albums it yields a0, a1, placeholder,
            // so the card ends the grid.
            for (int i = 0; i < albums.size() + 1; i++) {
                if (i == 0 || i == 1) {
                    newAlbums.add(albums.get(i));
                } else if (i == 2) {
                    newAlbums.add(new Album(1));
                } else {
                    newAlbums.add(albums.get(i - 1));
                }
            }
            albums.clear();
            return newAlbums;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops bus events from reaching this fragment's views after it is destroyed.
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    /**
     * View type comes from position alone: 1 at position 2 for the unlock card, 2 everywhere else
     * for an album. pressed is one flag for the whole adapter, shared by every card.
     */
    private class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context context;
        private boolean pressed = false;
        private List<Album> albums;

        AlbumAdapter(Context context, List<Album> albums) {
            this.context = context;
            this.albums = albums;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 1 gets the unlock layout; every other type gets the album card.
            if (viewType == 1) {
                View view = LayoutInflater.from(activity).inflate(R.layout.comm_fragment_go_vip, parent, false);
                return new UnlockViewHolder(view);
            } else {
                View view = LayoutInflater.from(activity).inflate(R.layout.comm_fragment_two_item, parent, false);
                return new CommFormFragment.AlbumViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == 1) {
                final UnlockViewHolder unlockViewHolder = (UnlockViewHolder) holder;
                // Subscribers see the card without its unlock button. The click listener is set
                // again on each bind.
                if (PrefsHelper.getRelaxBoolean(activity, "isSubscribed", false)) {
                    unlockViewHolder.bt_unlock.setVisibility(View.GONE);
                } else {
                    unlockViewHolder.bt_unlock.setVisibility(View.VISIBLE);
                }
                unlockViewHolder.bt_unlock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ignores rapid repeat taps, then requires a network connection before
                        // tracking the tap and opening the account page.
                        if (CommonUtils.isFastClick()) {
                            return;
                        }
                        if (!NetworkLess.$online()) {
                            ToastLess.$(getResources().getString(R.string.please_connect_network));
                            return;
                        }
                        AnalyticsUtil.trackEvent(activity, "BUTTON_PAY");
                        AccountUtil.openAccountPage(activity);
                    }
                });
            } else if (getItemViewType(position) == 2) {
                final Album album = albums.get(position);
                CommFormFragment.AlbumViewHolder albumViewHolder = (CommFormFragment.AlbumViewHolder) holder;
                // loadingColor holds comma-separated hex colors without '#'; each is prefixed and
                // parsed, so "112233,445566" gives two colors for a bottom-to-top gradient. A
                // malformed entry makes Color.parseColor throw IllegalArgumentException.
                String[] hexColors = album.loadingColor.split(",");
                int[] colors = new int[hexColors.length];
                //遍历字符串，转换为对应的颜色值
                for (int i = 0; i < hexColors.length; i++) {
                    colors[i] = Color.parseColor("#" + hexColors[i]);
                }
                final GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
                final RequestOptions options = new RequestOptions();
                // The gradient stands in while Glide loads the cover image.
                options.placeholder(drawable);
                if (album.isNew == 1) {
                    albumViewHolder.tagText.setVisibility(View.VISIBLE);
                } else {
                    albumViewHolder.tagText.setVisibility(View.GONE);
                }
                boolean subscribed = PrefsHelper.getRelaxBoolean(activity, "isSubscribed", false);
                // Each album must have at least one track, since musics.get(0) is read here and on
                // click. The lock shows only when that first track has isFree 0 and the user is
                // not subscribed.
                if (album.musics.get(0).isFree == 0 && !subscribed) {
                    albumViewHolder.lockImage.setVisibility(View.VISIBLE);
                } else {
                    albumViewHolder.lockImage.setVisibility(View.GONE);
                }
                Glide.with(activity).load(album.coverImg).apply(options).into(albumViewHolder.allImage);
                albumViewHolder.titleText.setText(album.name);
                // Single-track albums (isList 0) show the first track's duration. Below 60 it is
                // printed as is with " s"; otherwise integer division gives whole minutes, so 150
                // becomes "2 min".
                if (album.isList == 0) {
                    Music music = album.musics.get(0);
                    albumViewHolder.timeCard.setVisibility(View.VISIBLE);
                    if (music.duration < 60) {
                        albumViewHolder.timeText.setText(music.duration + " s");
                    } else {
                        albumViewHolder.timeText.setText(music.duration / 60 + " min");
                    }
                } else {
                    albumViewHolder.timeCard.setVisibility(View.GONE);
                }
                // Plays the press-down animation once per press, and move or up clears the flag.
                // Returning false lets the click listener below still receive the tap.
                albumViewHolder.allCard.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                if (!pressed) {
                                    pressed = true;
                                    Animation imgAnim = AnimationUtils.loadAnimation(context, R.anim.itemdown);
                                    view.startAnimation(imgAnim);
                                }
                                break;
                            case MotionEvent.ACTION_MOVE:
                            case MotionEvent.ACTION_UP:
                                pressed = false;
                                break;
                            default:
                                break;
                        }
                        return false;
                    }
                });
                albumViewHolder.allCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (CommonUtils.isFastClick()) {
                            return;
                        }
                        // Single-track album: an offline copy found by the first track's id goes
                        // straight to playWithNetworkCheck, skipping the online check that
                        // follows.
                        if (album.isList == 0) {
                            Album albumExist = MusicStore.getOfflineAlbumByMusicId(activity, album.musics.get(0).id);
                            if (albumExist != null) {
                                CommonUtils.playWithNetworkCheck(activity, album.musics.get(0).id, () -> playOfflineAlbum(album));
                                return;
                            }
                            if (!NetworkLess.$online()) {
                                ToastLess.$(getResources().getString(R.string.please_connect_network));
                                return;
                            }
                            // Any isFree other than 1 counts as paid here: non-subscribers go to
                            // the account page, while subscribers and free tracks go to playback.
                            if (album.musics.get(0).isFree != 1) {
                                boolean subscribed = PrefsHelper.getRelaxBoolean(activity, "isSubscribed", false);
                                if (!subscribed) {
                                    AccountUtil.openAccountPage(activity);
                                } else {
                                    CommonUtils.playWithNetworkCheck(activity, album.musics.get(0).id, () -> playAlbum(album));
                                }
                            } else {
                                CommonUtils.playWithNetworkCheck(activity, album.musics.get(0).id, () -> playAlbum(album));
                            }
                        } else {
                            // Multi-track album: it always needs a connection, and the same paid
                            // rule chooses between the account page and pushing a
                            // MusicAlbumFragment built from album.type, pageName and album.name.
                            if (!NetworkLess.$online()) {
                                ToastLess.$(getResources().getString(R.string.please_connect_network));
                                return;
                            }
                            if (album.musics.get(0).isFree != 1) {
                                boolean subscribed = PrefsHelper.getRelaxBoolean(activity, "isSubscribed", false);
                                if (!subscribed) {
                                    AccountUtil.openAccountPage(activity);
                                } else {
                                    ((MainActivity) activity).pushFragment(MusicAlbumFragment.newInstance(album.type, pageName, album.name));
                                }
                            } else {
                                ((MainActivity) activity).pushFragment(MusicAlbumFragment.newInstance(album.type, pageName, album.name));
                            }
                        }
                    }

                });
            }
        }

        @Override
        public int getItemCount() {
            return albums.size();
        }

        /**
         * Both play methods hand the whole album and 0 to the player listener and use
         * getListener() directly, so MusicManager must already have a listener set.
         */
        private void playOfflineAlbum(Album album) {
            MusicManager.getInstance().getListener().playMusic(album, 0);
        }

        private void playAlbum(Album album) {
            MusicManager.getInstance().getListener().playMusic(album, 0);
        }

        /**
         * Position 2 is always reported as the unlock card, matching the placeholder addAdItems
         * inserts there; lists with fewer than three items never reach it.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 2) {
                return 1;
            } else {
                return 2;
            }
        }
    }

    /**
     * Holds the views of one album card from comm_fragment_two_item; onBindViewHolder fills them
     * for each album.
     */
    private class AlbumViewHolder extends RecyclerView.ViewHolder {
        private ImageView musicImage;
        private TextView titleText;
        private TextView tagText;
        private ImageView allImage;
        private TextView timeText;
        private CardView timeCard;
        private CardView allCard;
        private TextView nameText;
        private ImageView lockImage;

        public AlbumViewHolder(View view) {
            super(view);
            tagText = view.findViewById(R.id.tv_new);
            lockImage = view.findViewById(R.id.iv_suo);
            titleText = view.findViewById(R.id.tv_title);
            nameText = view.findViewById(R.id.tv_name);
            musicImage = view.findViewById(R.id.iv_music);
            allImage = view.findViewById(R.id.iv_all);
            timeText = view.findViewById(R.id.tv_time);
            timeCard = view.findViewById(R.id.cd_time);
            allCard = view.findViewById(R.id.all);
        }
    }
}
