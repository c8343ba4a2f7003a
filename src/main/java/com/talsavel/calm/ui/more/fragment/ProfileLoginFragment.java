/*
 * Shows a profile page for a signed-out user over a blurred background, with a login button, a
 * back arrow and a premium panel. initView wires the clicks, hides the premium panel when the
 * stored subscription flag is set, and subscribes to the event bus, where code 10 hides the login
 * button and code 12 hides the premium panel. Each onResume checks the stored login state; once
 * the user is logged in, the page shows a loader and after half a second replaces itself with the
 * statistics page. The bus subscription is released in onDestroy.
 */
package com.talsavel.calm.ui.more.fragment;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.talsavel.calm.R;
import com.talsavel.calm.data.PrefsHelper;
import com.talsavel.calm.data.UserStore;
import com.talsavel.calm.event.BusEvent;
import com.talsavel.calm.event.RxBus;
import com.talsavel.calm.ui.base.BaseFragment;
import com.talsavel.calm.ui.home.MainActivity;
import com.talsavel.calm.util.AccountUtil;
import com.talsavel.calm.util.AnalyticsUtil;
import com.talsavel.calm.util.BlurTransformation;
import com.talsavel.calm.util.CommonUtils;
import com.talsavel.calm.widget.exoplayer.VideoPlayerContrller;
import com.jayfeng.lesscode.core.NetworkLess;
import com.jayfeng.lesscode.core.ToastLess;

import rx.Subscription;

public class ProfileLoginFragment extends BaseFragment implements View.OnClickListener {
	private ImageView backButton;
	private RelativeLayout premiumLayout;
	private Button loginButton;
	private TextView unlockText;
	private ImageView backgroundView;
	private Subscription eventSubscription;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_profile_login;
	}

	@Override
	protected void initView(View view) {
		backgroundView = view.findViewById(R.id.blurview);
		// Swallow touches on the blurred background
		backgroundView.setOnTouchListener((v, event) -> true);
		loadBlurBackground();
		backButton = view.findViewById(R.id.iv_left);
		backButton.setOnClickListener(this);
		unlockText = view.findViewById(R.id.tv_unlock);
		unlockText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		premiumLayout = view.findViewById(R.id.rl_premium);
		premiumLayout.setOnClickListener(this);
		updatePremiumVisibility();
		loginButton = view.findViewById(R.id.bt_log_in);
		loginButton.setOnClickListener(this);
		eventSubscription = RxBus.getInstance()
				.observeOfType(BusEvent.class)
				.subscribe(this::onBusEvent);
	}

	private void onBusEvent(BusEvent event) {
		switch (event.code) {
			case 10:
				loginButton.setVisibility(View.GONE);
				break;
			case 12:
				premiumLayout.setVisibility(View.GONE);
				break;
		}
	}

	@Override
	public void onClick(View v) {
		// Taps repeated within the guard's window are dropped, so a double tap cannot open the
		// login or account page twice.
		if (CommonUtils.isFastClick()) {
			return;
		}
		switch (v.getId()) {
			case R.id.bt_log_in:
				AccountUtil.loginByRegion(activity);
				break;
			case R.id.iv_left:
				getFragmentManager().popBackStack();
				break;
			case R.id.rl_premium:
				// The account page opens only with a connection; when offline, a toast asks the
				// user to connect and no analytics event is sent.
				if (!NetworkLess.$online()) {
					ToastLess.$(getResources().getString(R.string.please_connect_network));
				} else {
					AnalyticsUtil.trackEvent(activity, "BUTTON_PAY_INFO");
					AccountUtil.openAccountPage(activity);
				}
				break;
		}
	}

	@SuppressLint("CheckResult")
	public void loadBlurBackground() {
		VideoPlayerContrller.getInstance(getActivity()).getCurVideoUrl();
		// The background comes from a bundled image, not a remote one, and is blurred before it
		// fills the view.
		Glide.with(getActivity()).load(R.mipmap.home_bg).apply(RequestOptions
				.bitmapTransform(new BlurTransformation(40, 10)))
				.into(backgroundView);
	}

	private void updatePremiumVisibility() {
		// A missing flag counts as not subscribed, so the panel stays visible until the stored
		// value says otherwise.
		if (PrefsHelper.getRelaxBoolean(activity, "isSubscribed", false)) {
			premiumLayout.setVisibility(View.GONE);
		} else {
			premiumLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// This check runs on every resume, so coming back from the login flow with a stored
		// session leads to the statistics page without any bus event.
		if (UserStore.isLoggedIn(activity)) {
			loginButton.setVisibility(View.GONE);
			showLoading(true);
			new Handler().postDelayed(this::openStatistics, 500);
		}
	}

	private void openStatistics() {
		// Left alone once the page has paused or gone; the next onResume posts it again.
		if (!isResumed()) return;
		showLoading(false);
		getFragmentManager().popBackStack();
		((MainActivity)activity).pushFragment(new StatisticalFragment());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The subscription is created only in initView, so it is null if the view was never set
		// up.
		if (eventSubscription != null) {
			eventSubscription.unsubscribe();
		}
	}
}
