/*
 * Lists a user's runs of consecutive active days as streak cards, each showing its length and date
 * span. newInstance stores a JSON summary in the arguments, and onCreate parses it and copies its
 * active days. initView turns those days into range strings with CommonUtils.formatDateRanges for
 * StreaksAdapter, or shows the empty layout when there are none. The adapter adds one footer row
 * after the streaks and parses each range with the yyyy-MM-dd format that initView creates.
 */
package com.talsavel.calm.ui.more.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsavel.calm.R;
import com.talsavel.calm.bean.UserSumInfoRes;
import com.talsavel.calm.ui.base.BaseFragment;
import com.talsavel.calm.util.CommonUtils;
import com.talsavel.calm.util.JsonUtil;
import com.talsavel.calm.widget.FootViewHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MindfulStreaksFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private android.support.v7.widget.RecyclerView.LayoutManager layoutManager;
    private UserSumInfoRes summary;
    /**
     * Filled only from a parsed summary whose day list is not empty; it stays empty when the
     * argument is missing or does not parse.
     */
    private List<String> activeDays = new ArrayList<>();
    private StreaksAdapter adapter;
    private SimpleDateFormat dateFormat;
    private SwipeRefreshLayout swipeRefresh;
    private RelativeLayout emptyLayout;
    /**
     * info is a JSON string that onCreate reads back as UserSumInfoRes.
     */
    public static MindfulStreaksFragment newInstance(String info) {
        MindfulStreaksFragment fragment = new MindfulStreaksFragment();
        Bundle bundle = new Bundle();
        bundle.putString("info", info);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            summary = (UserSumInfoRes) JsonUtil.fromJson(getArguments().getString("info"),UserSumInfoRes.class);
            if (summary!=null&&summary.activeDays!=null&&summary.activeDays.size()>0){
                activeDays.addAll(summary.activeDays);
            }
        }
    }

    @Override
    public void initView(View view) {
        // The format must exist before any row binds, since onBindViewHolder parses every range
        // with it.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        recyclerView = view.findViewById(R.id.recyclerview);
        swipeRefresh = view.findViewById(R.id.swipeRefreshLayout);
        emptyLayout = view.findViewById(R.id.rl_empty);
        // With no active days, no layout manager or adapter is attached and only the empty layout
        // shows.
        if (activeDays.size()>0){
            emptyLayout.setVisibility(View.GONE);
            swipeRefresh.setVisibility(View.VISIBLE);
            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            List<String> dateRanges = CommonUtils.formatDateRanges(activeDays);
            adapter = new StreaksAdapter(getActivity(),dateRanges);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
            // Refreshing is disabled because the list comes only from the fragment's arguments.
            swipeRefresh.setRefreshing(false);
            swipeRefresh.setEnabled(false);
        }else {
            emptyLayout.setVisibility(View.VISIBLE);
            swipeRefresh.setVisibility(View.GONE);
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_record_details;
    }

    /**
     * Rows are the range strings in order, followed by the footer; each string is either one date
     * or a start~end pair.
     */
    public class StreaksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        private Context context;
        private List<String> dateRanges;
        public StreaksAdapter(Context context, List<String> dateRanges) {
            this.context = context;
            this.dateRanges = dateRanges;
        }

        // 0 = footer, 1 = streak item
        @Override
        public int getItemViewType(int position) {
            // The footer sits at index dateRanges.size(), one past the last streak, matching
            // getItemCount of size + 1. For example, 3 streaks give 4 rows with the footer at 3.
            if (position == dateRanges.size()) {
                return  0;
            }
            return 1;
        }
        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View foot = LayoutInflater.from(activity).inflate(R.layout.comm_fragment_foot,parent,false);
                return new FootViewHolder(foot);
            }
            // Streak rows inflate with the adapter's context, while the footer uses the fragment's
            // activity.
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_streaks, parent, false);
            return new StreakViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // Footer rows have nothing to bind.
            if (getItemViewType(position) != 0) {//根据位置绑定数据
                StreakViewHolder streakViewHolder = (StreakViewHolder) holder;
                String dateRange = dateRanges.get(position);
                try {
                    // For a start~end range the count is daysBetween plus one, so both ends are
                    // counted: a start and end two days apart show 3. The label joins the two
                    // month-day texts with a hyphen.
                    if (dateRange.contains("~")){
                        String[] split = dateRange.split("~");
                        String startTime = split[0];
                        String endTime = split[1];
                        Date startDate = dateFormat.parse(startTime);
                        Date endDate = dateFormat.parse(endTime);
                        int days = CommonUtils.daysBetween(startDate, endDate);
                        streakViewHolder.numberText.setText(""+(days+1));
                        if (!TextUtils.isEmpty(startTime)&&!TextUtils.isEmpty(endTime)){
                            String startDateMd = CommonUtils.formatMonthDay(activity,startTime);
                            String endDateMd = CommonUtils.formatMonthDay(activity,endTime);
                            streakViewHolder.timeText.setText(startDateMd+"-"+endDateMd);
                        }else {
                            streakViewHolder.timeText.setText(dateRange);
                        }
                    }else {
                        // A single date is a one-day streak, so it shows 1 next to its month-day
                        // label.
                        streakViewHolder.numberText.setText("1");
                        if (!TextUtils.isEmpty(dateRange)){
                            String startDateMd = CommonUtils.formatMonthDay(activity,dateRange);
                            streakViewHolder.timeText.setText(startDateMd);
                        }else {
                            streakViewHolder.timeText.setText(dateRange);
                        }
                    }

                }catch (Exception e){}

            }
        }

        @Override
        public int getItemCount() {
            return dateRanges.size()+1;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        /**
         * numberText shows the streak length in days, and timeText shows its date span.
         */
        class StreakViewHolder extends RecyclerView.ViewHolder {
            private TextView numberText;
            private TextView timeText;
            StreakViewHolder(View view) {
                super(view);
                numberText = view.findViewById(R.id.tv_num);
                timeText = view.findViewById(R.id.tv_time);
            }
        }
    }
}
