/*
 * Shows subscription plans and starts a Google Play purchase. onCreate builds the plan list and
 * calls loadVipInfo, which refills the shared priceItems list from UserApi.checkVip and shows or
 * hides the list and the button. A tap on the try-free button checks network and billing
 * availability, maps the adapter's selected row to a product id, asks for storage permission, and
 * then hands the product to BillingHelper with request code 153. onActivityResult forwards
 * successful results for that code back to BillingHelper. The purchase callback sets purchased,
 * posts on RxBus and finishes.
 */
package com.talsavel.calm.ui.activity.foreign;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.talsavel.calm.R;
import com.talsavel.calm.bean.IsVipRes;
import com.talsavel.calm.event.RxBus;
import com.talsavel.calm.http.base.GenericCallback;
import com.talsavel.calm.network.UserApi;
import com.talsavel.calm.ui.base.BaseActivity;
import com.talsavel.calm.util.AnalyticsUtil;
import com.talsavel.calm.util.BlurTransformation;
import com.talsavel.calm.util.CommonUtils;
import com.talsavel.calm.util.googlepay.BillingHelper;
import com.talsavel.calm.util.googlepay.GooglePayCallback;
import com.talsavel.calm.widget.SpacingItemDecoration;
import com.talsavel.calm.widget.exoplayer.VideoPlayerContrller;
import com.jayfeng.lesscode.core.NetworkLess;
import com.jayfeng.lesscode.core.ToastLess;

import java.util.ArrayList;
import java.util.List;

public class GooGlePayInfoActivity extends BaseActivity implements View.OnClickListener {

    private Context context;
    private RecyclerView vipList;
    private Button tryFreeButton;
    private ImageView blurView;
    private ImageView backButton;
    private TextView tipText;

    private VipPriceAdapter vipAdapter;
    /**
     * This is the same list instance the adapter holds, so handleVipInfo can clear and refill it
     * and then call notifyDataSetChanged without building a new adapter.
     */
    private List<IsVipRes.PriceItem> priceItems = new ArrayList<>();

    /**
     * Set only in the purchase success callback; onDestroy disposes BillingHelper only when this
     * is true.
     */
    private boolean purchased = false;

    public static void start(Context context) {
        Intent intent = new Intent(context, GooGlePayInfoActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payinfo);

        CommonUtils.makeStatusBarTransparent(this);
        setToolbarVisible(false);
        initViews();
        loadVipInfo();
    }

    private void initViews() {
        context = this;
        backButton = findViewById(R.id.iv_left);
        backButton.setOnClickListener(this);
        tryFreeButton = findViewById(R.id.bt_try_free);
        tryFreeButton.setOnClickListener(this);
        blurView = findViewById(R.id.blurview);
        blurView.setOnTouchListener((v, event) -> consumeTouch(v, event));

        loadBlurBackground();

        vipList = findViewById(R.id.rv_vip);
        vipList.addItemDecoration(new SpacingItemDecoration(30));
        vipList.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false));
        vipAdapter = new VipPriceAdapter(this, priceItems);
        // Setting 0 here makes the first row start selected once data arrives; until loadVipInfo
        // fills priceItems, the list has no rows.
        vipAdapter.setSelectedPosition(0);
        vipList.setAdapter(vipAdapter);

        tipText = findViewById(R.id.tv_tip);
    }

    /**
     * On State 1, the list and button are shown, the prices are replaced and the description fills
     * tipText. A non-1 state or a failed request hides both views and clears the tip.
     */
    private void loadVipInfo() {
        showLoading(true);

        UserApi.checkVip(context, new GenericCallback() {
            @Override
            public void onSucceed(Object o) {
                handleVipInfo((IsVipRes) o);
            }

            public void handleVipInfo(IsVipRes isVipRes) {
                showLoading(false);
                if (isVipRes != null && isVipRes.State == 1) {
                    vipList.setVisibility(View.VISIBLE);
                    tryFreeButton.setVisibility(View.VISIBLE);

                    priceItems.clear();
                    priceItems.addAll(isVipRes.priceItems);
                    vipAdapter.notifyDataSetChanged();

                    tipText.setText(isVipRes.description);
                } else {
                    vipList.setVisibility(View.GONE);
                    tryFreeButton.setVisibility(View.GONE);
                    tipText.setText("");
                }
            }

            @Override
            public void onFailed(Throwable throwable) {
                vipList.setVisibility(View.GONE);
                tryFreeButton.setVisibility(View.GONE);
                tipText.setText("");
                showLoading(false);
            }
        });
    }

    @SuppressLint("CheckResult")
    public void loadBlurBackground() {
        VideoPlayerContrller.getInstance(this).getCurVideoUrl();

        Glide.with(this).load(R.mipmap.home_bg)
                .apply(RequestOptions.bitmapTransform(new BlurTransformation(40, 10)))
                .into(blurView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (purchased) {
            BillingHelper.getInstance().dispose();
        }
    }

    // Swallows touches on the blurred background
    private static boolean consumeTouch(View view, MotionEvent event) {
        return true;
    }

    /**
     * Guards run in order: fast repeat tap, no network, billing not allowed, then an empty product
     * id, which returns without a message. Analytics is logged only after the first three guards
     * pass.
     */
    @Override
    public void onClick(View view) {
        if (CommonUtils.isFastClick()) {
            return;
        }
        switch (view.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.bt_try_free:
                if (!NetworkLess.$online()) {
                    ToastLess.$(getResources().getString(R.string.please_connect_network));
                    return;
                }

                if (!BillingHelper.isSetupAllowed(this, false)) {
                    ToastLess.$(getResources().getString(R.string.no_google_paly_service_found));
                    return;
                }

                AnalyticsUtil.trackEvent(context, "BUTTON_PAY_INFO");
                // final so the permission lambda below can capture it.
                final String productId = getProductId();
                if (TextUtils.isEmpty(productId)) {
                    return;
                }

                // The request emits a single Boolean for the storage permission, and
                // onPermissionResult decides whether to continue.
                new com.tbruyelle.rxpermissions.RxPermissions(this)
                        .request(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                        .subscribe(granted -> onPermissionResult(productId, granted));

                break;
            default:
                break;
        }
    }

    private void onPermissionResult(String productId, Boolean granted) {
        if (granted) {
            startPurchase(productId);
        } else {
            ToastLess.$(R.string.agree_store_permissions);
        }
    }

    /**
     * Request code 153 must match the value onActivityResult checks; otherwise the result would
     * not be forwarded to BillingHelper. onError only logs and toasts, so the screen stays open
     * and the user can retry.
     */
    private void startPurchase(String productId) {
        BillingHelper.getInstance()
                .startPurchase(this, productId, 153,
                        new GooglePayCallback() {
                            @Override
                            public void onSuccess(String sku) {
                                AnalyticsUtil.trackEvent(context, "GOOGLE_PAY_SUCCESS");
                                ToastLess.$(getResources().getString(R.string.subscribe_to_the_success));

                                purchased = true;
                                // This posts the plain Integer 12, not a BusEvent, so subscribers
                                // that filter on the BusEvent type, such as the sign-up screen's,
                                // do not receive it.
                                RxBus.getInstance().post(12);
                                finish();
                            }

                            @Override
                            public void onError(int errorCode) {
                                AnalyticsUtil.trackEvent(context, "GOOGLE_PAY_FAIL");
                                ToastLess.$(getResources().getString(R.string.subscribe_to_the_failure));
                            }
                        });
    }

    /**
     * Only a result with code 153, RESULT_OK and non-null data is passed to BillingHelper;
     * cancelled results or results without data are not forwarded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 153) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    BillingHelper.getInstance().handleActivityResult(153, resultCode, data);
                }
            }
        }
    }

    // Maps the selected price type to its subscription product id
    private String getProductId() {
        String productId = "";
        // PriceType values 1, 2 and 3 map to the three ids in order; for example, type 2 returns
        // the second id. Any other type leaves "", which makes onClick stop.
        switch (vipAdapter.getSelectedPriceType()) {
            case 1:
                productId = "1com.felix.calm";
                break;
            case 2:
                productId = "3com.felix.calm";
                break;
            case 3:
                productId = "12com.felix.calm";
                break;
        }
        return productId;
    }

    @Override
    public void initView() {

    }

    /**
     * Reads and writes the activity's priceItems list. selectedPosition is -1 until it is set or
     * the first bind chooses a row. getSelectedPriceType needs that index inside the list; on an
     * empty list, get throws.
     */
    class VipPriceAdapter extends RecyclerView.Adapter {

        private List<IsVipRes.PriceItem> priceItems;
        private Context context;

        private int selectedPosition = -1;

        public VipPriceAdapter(Context context, List<IsVipRes.PriceItem> priceList) {
            this.context = context;
            this.priceItems = priceList;
        }

        public void setSelectedPosition(int position) {
            this.selectedPosition = position;
        }

        public int getSelectedPriceType() {
            return priceItems.get(selectedPosition).PriceType;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VipItemHolder(LayoutInflater.from(context).inflate(R.layout.item_google_vip,
                    parent, false));
        }

        /**
         * Holders are recycled, so every selection flag and the remark icon are set both ways on
         * each bind. Rows show "$" followed by Price.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            VipItemHolder vipItemHolder = (VipItemHolder) holder;

            final IsVipRes.PriceItem priceItem = priceItems.get(position);

            // If nothing is selected yet, exactly three items selects index 2 and any other count
            // selects 0.
            if (selectedPosition == -1) {
                if (getItemCount() == 3) {
                    selectedPosition = 2;
                } else {
                    selectedPosition = 0;
                }
            }

            vipItemHolder.typeText.setText(priceItem.Tip1);
            vipItemHolder.moneyText.setText(priceItem.Tip2);
            vipItemHolder.priceText.setText("$" +priceItem.Price);

            if (selectedPosition == position) {
                vipItemHolder.background.setSelected(true);
                vipItemHolder.typeText.setSelected(true);
                vipItemHolder.moneyText.setSelected(true);
                vipItemHolder.radioButton.setChecked(true);
            } else {
                vipItemHolder.background.setSelected(false);
                vipItemHolder.typeText.setSelected(false);
                vipItemHolder.moneyText.setSelected(false);
                vipItemHolder.radioButton.setChecked(false);
            }

            // Only the first row shows the remark icon, whatever its price type.
            if (position == 0) {
                vipItemHolder.remarkIcon.setVisibility(View.VISIBLE);
            } else {
                vipItemHolder.remarkIcon.setVisibility(View.GONE);
            }

            // The lambda captures the position at bind time; this works because onItemClick
            // rebinds every row.
            vipItemHolder.itemView.setOnClickListener(view -> onItemClick(position, view));
        }

        /**
         * A full refresh is used so the previously selected row is redrawn as unselected along
         * with the new one.
         */
        private void onItemClick(int position, View v) {
            selectedPosition = position;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return priceItems == null ? 0 : priceItems.size();
        }

        /**
         * Looks up the row's views once when the holder is created, so onBindViewHolder does no
         * findViewById calls.
         */
        private class VipItemHolder extends RecyclerView.ViewHolder {

            private RelativeLayout background;
            private TextView moneyText;
            private TextView typeText;
            private TextView priceText;
            private ImageView remarkIcon;
            private RadioButton radioButton;

            public VipItemHolder(View itemView) {
                super(itemView);

                background = itemView.findViewById(R.id.ll_bg);
                moneyText = itemView.findViewById(R.id.tv_money);
                priceText = itemView.findViewById(R.id.tv_price);
                typeText = itemView.findViewById(R.id.tv_member_type);
                remarkIcon = itemView.findViewById(R.id.iv_rem);
                radioButton = itemView.findViewById(R.id.radiobutton);
            }
        }
    }
}
