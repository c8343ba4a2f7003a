/*
 * Base for fragments that inflate their layout once and reuse it, each with its own loading dialog
 * and page-view reporting. onCreateView inflates getLayoutId(), builds the dialog and calls
 * initView a single time; later calls detach the cached rootView from its old parent and return it
 * as it stands. onDestroy hides the dialog and drops rootView, so only a creation after that
 * inflates again.
 */
package com.talsavel.calm.ui.base;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talsavel.calm.R;
import com.talsavel.calm.util.MobclickAgent;
import com.loading.LoadingDialog;

public abstract class BaseFragment extends Fragment {

    public FragmentActivity activity;

    private LoadingDialog loadingDialog;

    public View rootView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Refreshed on each view creation; onResume and onPause pass it to the analytics calls.
        activity = getActivity();
        if (rootView != null) {
            //获取parentView
            ViewGroup parentView = (ViewGroup) rootView.getParent();
            //判断parentView是否为null,来决定是否移除
            if (parentView != null) {
                // A view can have only one parent, so the cached root must leave its old container
                // before the framework attaches it again.
                parentView.removeView(rootView);
            }
            // Returning early skips initView and the dialog setup, so the views keep their earlier
            // state.
            return rootView;

        }
        rootView = inflater.inflate(getLayoutId(), container, false);
        initLoadingDialog();
        initView(rootView);
        return rootView;
    }

    protected abstract int getLayoutId();

    protected abstract void initView(View rootView);

    private void initLoadingDialog() {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(getActivity());
        builder.setCancelable(true);
        builder.setCancelOutside(false);
        builder.setMessage(getString(R.string.loading));
        builder.setShowMessage(true);
        loadingDialog = builder.create();
    }

    /**
     * Showing while already shown does nothing, and hiding always dismisses.
     */
    public void showLoading(boolean show) {
        try {
            loadingDialog.setCancelable(true);
            if (show && !loadingDialog.isShowing()) {
                loadingDialog.show();
            } else if (!show) {
                loadingDialog.dismiss();
            }
        } catch (Exception ex) {
            // failures while showing or hiding the dialog are ignored
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the dialog before the fragment goes away; errors here are caught inside
        // showLoading.
        showLoading(false);
        rootView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getSimpleName());
        MobclickAgent.onResume(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
        MobclickAgent.onPause(activity);
    }

}
