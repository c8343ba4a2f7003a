/*
 * Lists a user's listening history from JSON passed in as the "info" argument, with one row per
 * album showing its age in days, cover, name and a favourite toggle. onCreate parses the JSON and
 * copies historyList into albums; initView then shows either the list or an empty layout, and
 * nothing reloads the data afterwards. Tapping a row plays the album's first track when an offline
 * copy exists, or when the track is free or the user is subscribed; otherwise it opens the account
 * page. Toggling the favourite calls the server, updates the local store, and posts bus code 16 so
 * every row rereads its collected state.
 */
package com.talsavel.calm.ui.more.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.talsavel.calm.R;
import com.talsavel.calm.bean.Album;
import com.talsavel.calm.bean.CollectRec;
import com.talsavel.calm.bean.Music;
import com.talsavel.calm.bean.UserSumInfoRes;
import com.talsavel.calm.data.MusicStore;
import com.talsavel.calm.data.PrefsHelper;
import com.talsavel.calm.data.UserStore;
import com.talsavel.calm.event.BusEvent;
import com.talsavel.calm.event.RxBus;
import com.talsavel.calm.http.base.GenericCallback;
import com.talsavel.calm.manager.MusicManager;
import com.talsavel.calm.network.UserApi;
import com.talsavel.calm.ui.base.BaseFragment;
import com.talsavel.calm.util.AccountUtil;
import com.talsavel.calm.util.CommonUtils;
import com.talsavel.calm.util.JsonUtil;
import com.talsavel.calm.widget.FootViewHolder;
import com.jayfeng.lesscode.core.NetworkLess;
import com.jayfeng.lesscode.core.ToastLess;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rx.Subscription;

public class RecordDetailsFragment extends BaseFragment {
	private AlbumAdapter adapter;
	private RecyclerView recyclerView;
	private RecyclerView.LayoutManager layoutManager;
	private SwipeRefreshLayout refreshLayout;
	private RelativeLayout emptyLayout;
	private List<Album> albums = new ArrayList<>();
	private SimpleDateFormat dateFormat;
	private UserSumInfoRes userSumInfo;
	private Subscription eventSubscription;

	/**
	 * The string must be JSON for UserSumInfoRes, and it is parsed only in onCreate.
	 */
	public static RecordDetailsFragment newInstance(String info) {
		RecordDetailsFragment fragment = new RecordDetailsFragment();
		Bundle bundle = new Bundle();
		bundle.putString("info", info);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_record_details;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			userSumInfo = (UserSumInfoRes) JsonUtil.fromJson(getArguments().getString("info"), UserSumInfoRes.class);

			// A null parse result or an empty history leaves albums empty, which makes initView
			// show the empty layout.
			if (userSumInfo != null && userSumInfo.historyList != null && userSumInfo.historyList.size() > 0) {
				albums.addAll(userSumInfo.historyList);
			}
		}
	}

	@Override
	public void initView(View view) {
		recyclerView = view.findViewById(R.id.recyclerview);
		refreshLayout = view.findViewById(R.id.swipeRefreshLayout);
		emptyLayout = view.findViewById(R.id.rl_empty);

		dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		if (albums.size() > 0) {
			emptyLayout.setVisibility(View.GONE);
			refreshLayout.setVisibility(View.VISIBLE);
			layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
			adapter = new AlbumAdapter(getActivity(), albums);
			recyclerView.setLayoutManager(layoutManager);
			recyclerView.setAdapter(adapter);
			refreshLayout.setRefreshing(false);
			// Pull-to-refresh is switched off because the rows come only from the fragment
			// arguments and there is no way to reload them.
			refreshLayout.setEnabled(false);
		} else {
			emptyLayout.setVisibility(View.VISIBLE);
			refreshLayout.setVisibility(View.GONE);
		}
		for (Album album : albums) {
			Log.e("Record", "album-->" + album);
		}
		eventSubscription = RxBus.getInstance()
				.observeOfType(BusEvent.class)
				.subscribe(this::onBusEvent);
	}

	private void onBusEvent(BusEvent event) {
		// Code 16 is posted by collectAlbum after a favourite changes; rebinding every row reloads
		// each collect icon from MusicStore.
		if (event.code == 16) {
			adapter.notifyDataSetChanged();
		}
	}

	private class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private Context context;
		private List<Album> albums;

		AlbumAdapter(Context context, List<Album> albums) {
			this.context = context;
			this.albums = albums;
		}

		@Override
		public int getItemCount() {
			// One extra row is added for the footer, so three albums give four items.
			return albums.size() + 1;
		}

		@Override
		public int getItemViewType(int position) {
			// The footer sits at index albums.size(): with three albums, positions 0 to 2 return 1
			// and position 3 returns 0.
			if (position == albums.size()) {
				return 0;
			} else {
				return 1;
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			if (viewType == 0) {
				View footView = LayoutInflater.from(context)
						.inflate(R.layout.comm_fragment_foot, parent, false);
				return new FootViewHolder(footView);
			} else {
				View itemView = LayoutInflater.from(context).inflate(R.layout.fragment_statistical_item, parent, false);
				return new AlbumViewHolder(itemView);
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Footer rows need no binding, and every other position is below albums.size(), so the
			// get below stays in range.
			if (getItemViewType(position) != 0) {
				AlbumViewHolder albumViewHolder = (AlbumViewHolder) holder;
				Album album = albums.get(position);

				int days = 0;
				try {
					// If the date fails to parse or the helper throws, days stays 0 and the row
					// reads as today.
					days = CommonUtils.daysBetween(dateFormat.parse(album.createTime), new Date(System.currentTimeMillis()));
				} catch (Exception e) {
				}
				if (days == 0) {
					albumViewHolder.timeView.setText(getResources().getString(R.string.today));
				} else {
					albumViewHolder.timeView.setText(days + " " + getResources().getString(R.string.days_ago));
				}
				// Breathing rows get a fixed icon and title and no favourite button.
				if (album.name.contains("relax_breath")) {
					Glide.with(context).load(R.mipmap.ic_jilu_breathe).into(albumViewHolder.coverView);
					albumViewHolder.nameView.setText(getResources().getString(R.string.relax_breathe));
					albumViewHolder.collectView.setVisibility(View.GONE);
					// Holders are recycled, so any listener left over from an earlier album row is
					// cleared here.
					albumViewHolder.itemLayout.setOnClickListener(null);
				} else {
					// Only the album's first track supplies the name, cover and id shown in the
					// row.
					Music music = album.musics.get(0);
					albumViewHolder.nameView.setText(music.name);
					Glide.with(context).load(music.coverImg).apply(RequestOptions.bitmapTransform(new RoundedCorners(100))).into(albumViewHolder.coverView);
					albumViewHolder.collectView.setVisibility(View.VISIBLE);
					// The icon reflects the local store, which collectAlbum updates after the
					// server replies.
					if (MusicStore.getCollectedAlbumByMusicId(context, music.id) != null) {
						albumViewHolder.collectView.setImageResource(R.mipmap.ic_collection_select);
					} else {
						albumViewHolder.collectView.setImageResource(R.mipmap.ic_collection_unselect);
					}
					albumViewHolder.itemLayout.setOnClickListener(v -> onPlayClick(album, v));
					albumViewHolder.collectView.setOnClickListener(v -> onCollectClick(album, v));
				}
			}
		}

		private void onPlayClick(Album album, View v) {
			if (CommonUtils.isFastClick()) {
				return;
			}
			// An album with a saved offline copy of its first track skips the online, free and
			// subscription checks below.
			if (MusicStore.getOfflineAlbumByMusicId(context, album.musics.get(0).id) != null) {
				CommonUtils.playWithNetworkCheck(context, album.musics.get(0).id, () -> playAlbum(album));
			} else {
				if (!NetworkLess.$online()) {
					ToastLess.$(getResources().getString(R.string.please_connect_network));
				} else {
					if (!album.name.contains("relax_breath")) {
						// Only albums with isList 0 are played from here, and tapping any other
						// online album does nothing. A free first track or the stored subscription
						// flag allows playback; otherwise the account page opens.
						if (album.isList == 0) {
							if (album.musics.get(0).isFree == 1 || PrefsHelper.getRelaxBoolean(context, "isSubscribed", false)) {
								CommonUtils.playWithNetworkCheck(context, album.musics.get(0).id, () -> playAlbumFromList(album));
							} else {
								AccountUtil.openAccountPage(context);
							}
						}
					}
				}
			}
		}

		private void playAlbum(Album album) {
			MusicManager.getInstance().getListener().playMusic(album, 0);
		}

		private void playAlbumFromList(Album album) {
			MusicManager.getInstance().getListener().playMusic(album, 0);
		}

		private void onCollectClick(Album album, View v) {
			if (CommonUtils.isFastClick()) {
				return;
			}
			// Breathing rows are ignored, and signed-out users are sent to login instead of the
			// server being called.
			if (!album.name.contains("relax_breath")) {
				if (!UserStore.isLoggedIn(context)) {
					AccountUtil.loginByRegion(getActivity());
				} else {
					collectAlbum(album);
				}
			}
		}
	}

	private void collectAlbum(Album album) {
		// The request names the album's moduleId and its first track; the callback keeps a
		// reference to album so the local store is updated with the same object.
		UserApi.collectMusic(activity, album.moduleId, album.musics.get(0).id, new GenericCallback<CollectRec>() {
			@Override
			public void onSucceed(CollectRec response) {
				onCollectResult(response);
			}

			@Override
			public void onFailed(Throwable t) {
				ToastLess.$(getResources().getString(R.string.request_fail));
			}

			public void onCollectResult(CollectRec collectRec) {
				// A null reply or a State other than 1 is dropped with no toast and no local
				// change.
				if (collectRec == null || collectRec.State != 1) {
					return;
				}
				if (collectRec.isCollect == 1) {
					ToastLess.$(getResources().getString(R.string.collect_success));
				} else {
					ToastLess.$(getResources().getString(R.string.cancel_collect));
				}
				// The server's isCollect value decides the stored state, rather than a local flip,
				// so the local store follows the server.
				MusicStore.toggleCollect(activity, album, 0, collectRec.isCollect);
				RxBus.getInstance().post(new BusEvent(16));
			}
		});
	}

	/**
	 * Holds the row views, looked up once per inflated item, so binding does not search the layout
	 * again.
	 */
	private class AlbumViewHolder extends RecyclerView.ViewHolder {
		private ImageView coverView;
		private TextView timeView;
		private TextView nameView;
		private ImageView collectView;
		private RelativeLayout itemLayout;

		public AlbumViewHolder(View itemView) {
			super(itemView);
			coverView = itemView.findViewById(R.id.iv_pic);
			timeView = itemView.findViewById(R.id.tv_time);
			nameView = itemView.findViewById(R.id.tv_name);
			collectView = itemView.findViewById(R.id.iv_collection);
			itemLayout = itemView.findViewById(R.id.rl_all);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The subscription is null when initView never ran, since it is only created there.
		if (eventSubscription != null) {
			eventSubscription.unsubscribe();
		}
	}
}
