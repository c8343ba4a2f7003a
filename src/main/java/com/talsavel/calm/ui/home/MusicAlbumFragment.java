/*
 * Shows one album's tracks, looked up from MusicStore by the type and album name passed in the
 * fragment arguments, with the album cover, name and description in the header above a
 * single-column list that ends in a footer row. Tapping a row asks for storage permission and then
 * starts the album at that track through MusicManager, choosing local or online playback. The
 * collect button calls UserApi and, on success, updates MusicStore and posts a BusEvent. The
 * fragment's own RxBus subscription receives that event and redraws the rows, and onDestroy
 * releases the subscription.
 */
package com.talsavel.calm.ui.home;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.talsavel.calm.R;
import com.talsavel.calm.bean.Album;
import com.talsavel.calm.bean.CollectRec;
import com.talsavel.calm.bean.Music;
import com.talsavel.calm.data.MusicStore;
import com.talsavel.calm.data.UserStore;
import com.talsavel.calm.event.BusEvent;
import com.talsavel.calm.event.RxBus;
import com.talsavel.calm.http.base.GenericCallback;
import com.talsavel.calm.manager.MusicManager;
import com.talsavel.calm.network.UserApi;
import com.talsavel.calm.ui.activity.MusicShareActivity;
import com.talsavel.calm.ui.base.BaseFragment;
import com.talsavel.calm.util.AccountUtil;
import com.talsavel.calm.util.CommonUtils;
import com.talsavel.calm.widget.FootViewHolder;
import com.jayfeng.lesscode.core.NetworkLess;
import com.jayfeng.lesscode.core.ToastLess;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import rx.Subscription;

public class MusicAlbumFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Passed with albumName to every MusicStore lookup; read from the arguments in onCreate.
     */
    private int type;
    private MusicAdapter adapter;
    /**
     * Filled in initView and handed by reference to the adapter, so the adapter and collectMusic
     * index into the same entries.
     */
    private List<Music> musics = new ArrayList<>();
    private Album album;

    private ImageView backButton;
    private ImageView shareButton;
    private ImageView coverImage;
    private ImageView picImage;
    private TextView nameText;
    private TextView desText;
    private RecyclerView recyclerView;

    private Subscription subscription;

    private String pageName;
    private String albumName;

    private TextView albumDesText;

    /**
     * Adapter position of the row most recently started from this fragment; -1 means none, and it
     * is reset to -1 on bus events 1 and 8.
     */
    private int playingIndex = -1;

    /**
     * The bundle keys here must match the ones read back in onCreate.
     */
    public static MusicAlbumFragment newInstance(int type, String pageName, String albumName) {
        MusicAlbumFragment fragment = new MusicAlbumFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("pagename", pageName);
        args.putString("albumname", albumName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: type 0 and null names.
        if (getArguments() != null) {
            type = getArguments().getInt("type");
            pageName = getArguments().getString("pagename");
            albumName = getArguments().getString("albumname");
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_music_album;
    }

    @Override
    protected void initView(View rootView) {
        backButton = rootView.findViewById(R.id.iv_left);
        backButton.setOnClickListener(this);
        coverImage = rootView.findViewById(R.id.iv_cover);
        picImage = rootView.findViewById(R.id.iv_pic);
        shareButton = rootView.findViewById(R.id.iv_share);
        nameText = rootView.findViewById(R.id.tv_name);
        desText = rootView.findViewById(R.id.tv_des);
        albumDesText = rootView.findViewById(R.id.tv_album_des);
        // Adds to the existing field list instead of replacing it, so the adapter built below with
        // this same list sees the entries.
        musics.addAll(MusicStore.getAllMusicsByAlbumName(activity, type, albumName));
        album = MusicStore.getAlbumByName(activity, type, albumName);
        // When no album matches, the header stays empty and the share button gets no listener.
        if(album != null) {
            Glide.with(getActivity())
                    .load(album.coverImg)
                    .into(coverImage);

            Glide.with(activity)
                    .load(album.coverImg)
                    .into(picImage);
            nameText.setText(album.name);
            desText.setText(album.desctription);
            shareButton.setOnClickListener(this);
        }
        adapter = new MusicAdapter(activity, musics);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // Kept so onDestroy can unsubscribe; every BusEvent, whatever its code, reaches
        // onMusicEvent, which ignores codes it does not list.
        subscription =
                RxBus.getInstance().observeOfType(BusEvent.class).subscribe(evt -> onMusicEvent(evt));
    }

    /**
     * Codes 1 and 8 clear the local selection and turn autoPlay off, 5 turns autoPlay on, and 16
     * only redraws; each redraw rebinds every row, so collect icons and highlights are read again.
     */
    private void onMusicEvent(BusEvent evt) {
        switch (evt.code) {
            case 1:
            case 8:
                playingIndex = -1;
                adapter.setAutoPlay(false);
                adapter.notifyDataSetChanged();
                break;
            case 5:
                adapter.setAutoPlay(true);
                adapter.notifyDataSetChanged();
                break;
            case 16:
                adapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Drops a tap that comes too soon after the previous one, so one gesture cannot pop twice
        // or open sharing twice.
        if (CommonUtils.isFastClick()) {
            return;
        }
        switch (view.getId()) {
            case R.id.iv_left:
                getFragmentManager().popBackStack();
                break;
            case R.id.iv_share:
                // Sharing needs a connection; offline, only a toast is shown.
                if(!NetworkLess.$online()){
                    ToastLess.$(getResources().getString(R.string.please_connect_network));
                } else {
                    if(album != null) {
                        MusicShareActivity.start(activity, album);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * index is an adapter position, used both to pick the music id from musics and, with the
     * album, to update the stored collect flag.
     */
    private void collectMusic(Album album, int index) {
        UserApi.collectMusic(activity,
                album.moduleId, musics.get(index).id, new GenericCallback() {
                    @Override
                    public void onSucceed(Object obj) {
                        onCollectResult((CollectRec) obj);
                    }

                    public void onCollectResult(CollectRec rec) {
                        // Only a non-null record with State 1 changes anything; any other reply is
                        // ignored without a message. isCollect 1 means now collected; any other
                        // value is reported as a cancelled collect.
                        if (rec != null && rec.State == 1) {
                            if (rec.isCollect == 1) {
                                ToastLess.$(activity.getString(R.string.collect_success));
                            } else {
                                ToastLess.$(activity.getString(R.string.cancel_collect));
                            }

                            MusicStore.toggleCollect(activity, album, index, rec.isCollect);
                            // Posting code 16 makes this fragment, through its own subscription,
                            // redraw the rows so each icon is re-read from MusicStore.
                            RxBus.getInstance().post(new BusEvent(16));
                        }
                    }

                    @Override
                    public void onFailed(Throwable t) {
                        ToastLess.$(activity.getString(R.string.request_fail));
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The subscription is null when initView never ran.
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    /**
     * Shows one row per music plus a trailing footer; autoPlay and the outer playingIndex decide
     * which row is drawn as playing.
     */
    private class MusicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<Music> musics;
        private Context context;
        private boolean autoPlay;

        MusicAdapter(Context context, List<Music> musics) {
            this.context = context;
            this.musics = musics;
        }

        // the extra last position holds the footer
        @Override
        public int getItemViewType(int position) {
            // With three musics, getItemCount is 4: positions 0 to 2 give type 1 (a track row) and
            // position 3 gives type 0 (the footer).
            return position == musics.size() ? 0 : 1;
        }

        public void setAutoPlay(boolean auto) {
            autoPlay = auto;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                int viewType) {
            if (viewType == 0) {
                View itemView = LayoutInflater.from(activity)
                        .inflate(R.layout.comm_fragment_foot, parent, false);

                return new FootViewHolder(itemView);
            }

            View itemView = LayoutInflater.from(activity)
                    .inflate(R.layout.fragment_music_album_item, parent, false);

            return new MusicViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder,
                final int position) {
            // The footer position has no music entry, so it gets no binding.
            if (getItemViewType(position) != 0) {
                final Music item = musics.get(position);
                final MusicViewHolder musicHolder = (MusicViewHolder) holder;
                musicHolder.nameText.setText(item.name);

                // The collect icon is looked up in MusicStore on every bind, which is why a redraw
                // after toggling updates it.
                if (MusicStore.getCollectedAlbumByMusicId(activity, item.id) != null) {
                    musicHolder.collectionButton.setImageResource(R.mipmap.ic_collection_select);
                } else {
                    musicHolder.collectionButton.setImageResource(R.mipmap.ic_collection_unselect);
                }
                try {
                    GifDrawable gifDrawable = new GifDrawable(activity.getResources(), R.drawable.gif_music);
                    musicHolder.gifImage.setImageDrawable(gifDrawable);
                    // A row is drawn as playing when it is the row last started here and autoPlay
                    // is off, or when its id equals the host activity's current music id. Example:
                    // playingIndex 2 with autoPlay false highlights row 2; after event 5 sets
                    // autoPlay true, only the id match counts. The cast assumes the host is
                    // MainActivity.
                    if ((playingIndex == position && !autoPlay) || item.id == ((MainActivity) activity).getCurrentMusicId()) {
                        musicHolder.playButton.setVisibility(View.GONE);
                        musicHolder.gifImage.setVisibility(View.VISIBLE);
                        gifDrawable.start();
                        musicHolder.rowLayout.setBackgroundResource(R.color.black_text_2);
                    } else {
                        musicHolder.playButton.setVisibility(View.VISIBLE);
                        musicHolder.gifImage.setVisibility(View.GONE);
                        gifDrawable.stop();
                        musicHolder.rowLayout.setBackgroundResource(R.color.black_text_1);
                    }
                }catch (Exception e){

                }
                // These listeners capture the position at bind time; each notifyDataSetChanged
                // rebinds and refreshes them.
                musicHolder.allLayout.setOnClickListener(view -> {
                    onDownloadClick(position,view);
                });
                musicHolder.collectionButton.setOnClickListener(view -> onCollectClick(position,view));
            }
        }

        private void onDownloadClick(int position, View view) {
            if(CommonUtils.isFastClick()){
                return;
            }
            // Playback waits for the storage-permission request, whose callback passes the result
            // on to downloadMusic.
            CommonUtils.requestPermissions((MainActivity) activity, getResources().getString(R.string.store_permissions), granted -> {
                downloadMusic(position, granted);
            }, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"});
        }

        private void downloadMusic(int position, Boolean granted) {
            // Whether the album counts as offline is judged by its first track only; if that track
            // is stored, local playback is used, otherwise a connection is required and online
            // playback is used.
            if(MusicStore.getOfflineAlbumByMusicId(activity,  album.musics.get(0).id) != null){
                CommonUtils.playWithNetworkCheck(activity, album.musics.get(position).id, () -> {
                    playLocal(position);
                });
            } else if(!NetworkLess.$online()){
                ToastLess.$(getResources().getString(R.string.please_connect_network));
                return;
            }else {
                CommonUtils.playWithNetworkCheck(activity, album.musics.get(position).id, () -> {
                    playOnline(position);
                });
            }
        }

        /**
         * Starts the album at index through MusicManager's listener, then records the row and
         * turns autoPlay off so the redraw highlights it.
         */
        private void playLocal(int index) {
            MusicManager.getInstance();
            MusicManager.getListener().playMusic(album, index);
            playingIndex = index;
            autoPlay = false;
            notifyDataSetChanged();
        }

        /**
         * Same steps as playLocal: start the album at index, record the row, turn autoPlay off and
         * redraw.
         */
        private void playOnline(int index) {
            MusicManager.getInstance();
            MusicManager.getListener().playMusic(album, index);
            playingIndex = index;
            autoPlay = false;
            notifyDataSetChanged();
        }

        /**
         * Collecting needs a connection and a logged-in user; without a login the account page
         * opens instead.
         */
        private void onCollectClick(int position, View view) {
            if (CommonUtils.isFastClick()) {
                return;
            }
            if(!NetworkLess.$online()){
                ToastLess.$(getResources().getString(R.string.please_connect_network));
            } else {
                if (UserStore.isLoggedIn(activity)) {
                    collectMusic(album, position);
                } else {
                    AccountUtil.openAccountPage(activity);
                }
            }
        }

        @Override
        public int getItemCount() {
            // One extra position for the footer, so an empty album still shows the footer.
            return musics.size() + 1;
        }
    }

    /**
     * Holds the views of a track row: the play icon and the GIF take turns being visible,
     * rowLayout's background marks the playing row, and allLayout is the tap target for the whole
     * row.
     */
    private class MusicViewHolder extends RecyclerView.ViewHolder {
        private ImageView playButton;
        private ImageView collectionButton;
        private TextView nameText;
        private LinearLayout allLayout;
        private LinearLayout rowLayout;
        private GifImageView gifImage;

        public MusicViewHolder(View itemView) {
            super(itemView);
            playButton = itemView.findViewById(R.id.iv_play);
            collectionButton = itemView.findViewById(R.id.iv_collection);
            nameText = itemView.findViewById(R.id.tv_name);
            allLayout = itemView.findViewById(R.id.ll_all);
            rowLayout = itemView.findViewById(R.id.rl_all);
            gifImage = itemView.findViewById(R.id.gif);
        }
    }
}
