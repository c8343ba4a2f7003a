/*
 * Membership purchase screen that loads price options from UserApi.getStartData into a selectable
 * list and pays for the chosen option through PayManager. MemberAdapter shares the activity's
 * priceTypes list and keeps the selected row index. A pay click copies that row's type and prices
 * into fields via updateSelectedPrices, then calls startPay with pay type 2 for the WeChat button
 * or 1 for alipayButton. startPay sends logged-out users to InlandLoginActivity and blocks repeats
 * with the paying flag. On success it posts bus event 12 and finishes.
 */
package com.talsavel.calm.ui.activity.inland;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.talsavel.calm.R;
import com.talsavel.calm.bean.PayModel;
import com.talsavel.calm.bean.UserModel;
import com.talsavel.calm.data.UserStore;
import com.talsavel.calm.event.RxBus;
import com.talsavel.calm.http.base.GenericCallback;
import com.talsavel.calm.network.UserApi;
import com.talsavel.calm.pay.PayCallback;
import com.talsavel.calm.pay.PayManager;
import com.talsavel.calm.ui.base.BaseActivity;
import com.talsavel.calm.util.AnalyticsUtil;
import com.talsavel.calm.util.BlurTransformation;
import com.talsavel.calm.util.CommonUtils;
import com.talsavel.calm.widget.SpacingItemDecoration;
import com.talsavel.calm.widget.exoplayer.VideoPlayerContrller;
import com.jayfeng.lesscode.core.NetworkLess;
import com.jayfeng.lesscode.core.ToastLess;

import java.util.ArrayList;
import java.util.List;

public class MemberActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;
    private ImageView backgroundView;
    private RelativeLayout wechatButton;
    private RelativeLayout alipayButton;
    /**
     * Holds the same list object as priceTypes, so whatever that field contains is what the list
     * renders.
     */
    private MemberAdapter adapter;

    private RecyclerView vipList;
    private Context context;
    /**
     * Shared by reference with MemberAdapter, so loadMemberInfo must refill this list in place
     * rather than assign a new one.
     */
    private List<UserModel.PriceType> priceTypes = new ArrayList<>();
    /**
     * Copied from the selected PriceType on each pay click; a value of 0 makes startPay return
     * without paying.
     */
    private int selectedType;
    private double wechatPrice;
    private double alipayPrice;

    /**
     * True from startPay until resetPaying runs one second later; while it is set, pay clicks skip
     * startPay.
     */
    private boolean paying = false;


    public static void start(Context context) {
        Intent intent = new Intent(context, MemberActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void initView() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member);

        CommonUtils.makeStatusBarTransparent(MemberActivity.this);
        setToolbarVisible(false);

        initViews();
        loadMemberInfo();
    }

    private void initViews() {
        context = this;

        backButton = findViewById(R.id.iv_left);
        backButton.setOnClickListener(this);
        wechatButton = findViewById(R.id.bt_wx);
        wechatButton.setOnClickListener(this);
        alipayButton = findViewById(R.id.bt_zfb);
        alipayButton.setOnClickListener(this);
        backgroundView = findViewById(R.id.blurview);
        // consume all touches on the background
        backgroundView.setOnTouchListener((v, event) -> true);

        loadBackground();

        vipList = findViewById(R.id.rv_vip);
        vipList.addItemDecoration(new SpacingItemDecoration(30));
        vipList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        adapter = new MemberAdapter(this, priceTypes);
        // Selects row 0 up front; getSelectedPrice reads this index once prices have loaded.
        adapter.setSelectedIndex(0);
        vipList.setAdapter(adapter);
    }

    private void loadMemberInfo() {
        showLoading(true);
        // The result is cast to UserModel. Status 1 shows the list with the returned priceTypes,
        // while a null model or any other status hides it. A failure only hides the loading view
        // and leaves the list as it was.
        UserApi.getStartData(context, new GenericCallback() {
            @Override
            public void onSucceed(Object data) {
                UserModel userModel = (UserModel) data;
                showLoading(false);
                if (userModel != null && userModel.Status == 1) {
                    vipList.setVisibility(View.VISIBLE);
                    // Clearing before addAll keeps the shared list object and stops a second load
                    // from appending duplicate rows.
                    priceTypes.clear();
                    priceTypes.addAll(userModel.priceTypes);
                    adapter.notifyDataSetChanged();
                } else {
                    vipList.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailed(Throwable throwable) {
                showLoading(false);
            }
        });
    }


    /**
     * Reads the row the adapter marks as selected, so priceTypes must hold an entry at that index.
     * For example, with row 1 selected and wxprice 30.0, wechatPrice becomes 30.0.
     */
    public void updateSelectedPrices(){
        UserModel.PriceType priceType = adapter.getSelectedPrice();
        int type = priceType.type;
        double aliPrice = priceType.aliprice;
        double wxPrice = priceType.wxprice;

        selectedType = type;
        alipayPrice = aliPrice;
        wechatPrice = wxPrice;
    }

    @Override
    public void onClick(View view) {
        if (CommonUtils.isFastClick()) {
            return;
        }
        switch (view.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.bt_wx:
                if (!NetworkLess.$online()) {
                    ToastLess.$(getResources().getString(R.string.please_connect_network));
                    return;
                }
                // The click is tracked before the price copy and the install check, so it is
                // counted even when the WeChat client is missing.
                AnalyticsUtil.trackEvent(this, "BUTTON_PAY_WX");
                updateSelectedPrices();
                if (!CommonUtils.isPackageInstalled(context, "com.tencent.mm")){
                    ToastLess.$(getResources().getString(R.string.install_wechat_client_first));
                    return ;
                }
                // A second tap within the one-second lock is ignored here, and no new payment
                // starts.
                if (!paying) {
                    startPay(selectedType, 2, wechatPrice);
                }
                break;
            case R.id.bt_zfb:
                if (!NetworkLess.$online()) {
                    ToastLess.$(getResources().getString(R.string.please_connect_network));
                    return;
                }
                AnalyticsUtil.trackEvent(this, "BUTTON_PAY_ALIPAY");
                // Unlike the WeChat branch, this path has no installed-app check before paying.
                updateSelectedPrices();
                if (!paying) {
                    startPay(selectedType, 1, alipayPrice);
                }
                break;
        }
    }

    private void startPay(int type, int payType, double price) {

        // Login is checked first, so a logged-out user goes to the login screen without taking the
        // pay lock or showing the loading view.
        if (!UserStore.isLoggedIn(context)) {
            InlandLoginActivity.start(MemberActivity.this);
            return;
        }

        if (type == 0){
            return;
        }

        // The lock is taken before the request. The delayed resetPaying clears both the lock and
        // the loading view after one second, whether or not the payment callback has arrived.
        paying = true;
        // release the pay lock after one second
        new Handler().postDelayed(() -> resetPaying(), 1000);

        showLoading(true);
        final PayModel payModel = new PayModel();
        // String concatenation uses Java's double form, so 30.0 becomes "30.0" and 19.9 stays
        // "19.9".
        payModel.price = "" + price;
        payModel.type = type;
        payModel.payType = payType;

        // PayManager answers through onSuccess with a trade number or through onFailed; neither
        // callback touches the paying flag.
        PayManager.pay(MemberActivity.this, payModel, new PayCallback() {
            @Override
            public void onSuccess(String trade_no) {
                showLoading(false);
                AnalyticsUtil.trackEvent(context, "INLAND_PAY_SUCCESS");
                CommonUtils.showToast(context, getResources().getString(R.string.pay_succuse));

                // Waits 800 ms after the success toast before announcing the payment and closing
                // the screen.
                new Handler().postDelayed(() -> notifyAndFinish(), 800);

            }

            private void notifyAndFinish() {
                // event code 12 announces a finished payment
                RxBus.getInstance().post(12);
                // The event is posted before finish, so subscribers hear about the payment even
                // though this screen is closing.
                finish();

            }

            @Override
            public void onFailed() {
                // On failure the screen stays open, so the user can try again once the lock
                // clears.
                showLoading(false);
                AnalyticsUtil.trackEvent(context, "INLAND_PAY_FAIL");
                CommonUtils.showToast(context, getResources().getString(R.string.pay_failed));
            }
        });
    }


    private void resetPaying() {
        paying = false;
        showLoading(false);
    }

    @SuppressLint("CheckResult")
    public void loadBackground() {
        VideoPlayerContrller.getInstance(this).getCurVideoUrl();

        Glide.with(MemberActivity.this).load(R.mipmap.home_bg)
                .apply(RequestOptions.bitmapTransform(new BlurTransformation(40, 10))).into(backgroundView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Renders each PriceType as a row with a type label, both prices and a radio button, and
     * tracks one selected position that item clicks change.
     */
    class MemberAdapter extends RecyclerView.Adapter<MemberAdapter.MemberViewHolder>{

        /**
         * -1 means no choice has been made yet, and onBindViewHolder then picks a default the
         * first time a row binds.
         */
        private int selectedIndex = -1;
        private List<UserModel.PriceType> priceTypes;
        private Context context;

        public MemberAdapter(Context context, List<UserModel.PriceType> priceTypes){
            this.context = context;
            this.priceTypes = priceTypes;
        }

        public void setSelectedIndex(int selectedIndex){
            this.selectedIndex = selectedIndex;
        }

        public UserModel.PriceType getSelectedPrice(){
            return priceTypes.get(selectedIndex);
        }

        @NonNull
        @Override
        public MemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MemberViewHolder(LayoutInflater.from(context).inflate(R.layout.item_member_info, parent,false));
        }


        @Override
        public void onBindViewHolder(@NonNull MemberViewHolder holder, int position) {

            UserModel.PriceType priceType = priceTypes.get(position);
            // With exactly three options the third row becomes the default, otherwise the first:
            // three prices give selectedIndex 2, two prices give 0.
            if (selectedIndex == -1){
                if (getItemCount() == 3){
                    selectedIndex = 2;
                } else {
                    selectedIndex = 0;
                }
            }

            // Types 1, 2 and 3 map to the monthly, quarterly and annual labels.
            switch (priceType.type){
                case 1:
                    holder.typeText.setText(getResources().getString(R.string.monthly_member));
                    break;
                case 2:
                    holder.typeText.setText(getResources().getString(R.string.quarter_member));
                    break;
                case 3:
                    holder.typeText.setText(getResources().getString(R.string.annual_membership));
                    break;
            }

            // For example, wxprice 30.0 and aliprice 28.0 render as the wechat_pay string, 30.0,
            // two spaces, the ali_pay string and 28.0.
            holder.moneyText.setText(getResources().getString(R.string.wechat_pay) + priceType.wxprice + "  "
                    + getResources().getString(R.string.ali_pay) + priceType.aliprice);

            // Both branches set every selectable state, because a recycled holder may still carry
            // the previous row's selection.
            if (selectedIndex == position){
                holder.background.setSelected(true);
                holder.typeText.setSelected(true);
                holder.moneyText.setSelected(true);
                holder.radioButton.setChecked(true);
            } else {
                holder.background.setSelected(false);
                holder.typeText.setSelected(false);
                holder.moneyText.setSelected(false);
                holder.radioButton.setChecked(false);
            }

            // Only the row at position 2 shows the remark icon, regardless of which row is
            // selected.
            if (position == 2){
                holder.remarkIcon.setVisibility(View.VISIBLE);
            } else {
                holder.remarkIcon.setVisibility(View.GONE);
            }

            // The position is captured at bind time; the full rebind triggered by onItemClick
            // refreshes it for every row.
            holder.itemView.setOnClickListener(view -> onItemClick(position, view));

        }

        private void onItemClick(int position, View view){
            // Rebinding every row clears the old selection and marks the new one in a single pass.
            selectedIndex = position;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty, so nothing is bound.
            return priceTypes == null ? 0 : priceTypes.size();
        }


        /**
         * Caches the subviews of item_member_info so binding does not look them up again.
         */
        class MemberViewHolder extends RecyclerView.ViewHolder{

            private RelativeLayout background;
            private TextView moneyText;
            private TextView typeText;
            private ImageView remarkIcon;
            private RadioButton radioButton;

            public MemberViewHolder(View itemView) {
                super(itemView);

                background = itemView.findViewById(R.id.ll_bg);
                moneyText = itemView.findViewById(R.id.tv_money);
                typeText = itemView.findViewById(R.id.tv_member_type);
                remarkIcon = itemView.findViewById(R.id.iv_rem);
                radioButton = itemView.findViewById(R.id.radiobutton);
            }
        }
    }
}
