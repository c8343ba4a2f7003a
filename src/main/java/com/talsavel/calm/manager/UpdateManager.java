/*
 * Asks the server for an app update and, when one is reported, drives a modal dialog through
 * download and install. checkUpdate calls UserApi.checkUpdate, and a non-zero state shows a dialog
 * whose button text and cancel icon depend on that state. Clicking the update button branches on
 * the same state: open the URL in a browser, start a background download, or request storage
 * permission and then download with progress in the dialog. updateInfo, updateDialog and the view
 * fields are shared across these steps and are filled only once the dialog is shown.
 */
package com.talsavel.calm.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talsavel.calm.R;
import com.talsavel.calm.network.UserApi;
import com.talsavel.calm.bean.UpdateInfoStartModel;
import com.talsavel.calm.http.base.GenericCallback;
import com.talsavel.calm.service.DownLoadService;
import com.talsavel.calm.util.CommonUtils;
import com.talsavel.calm.widget.UpdateCustomDialog;
import com.jayfeng.lesscode.core.ToastLess;

import java.io.File;

public class UpdateManager {

    private Activity activity;

    /**
     * Built in handleUpdateInfo; the click handler and download callbacks dismiss it, so they need
     * a shown dialog.
     */
    UpdateCustomDialog updateDialog;

    /**
     * Its state chooses both the dialog layout and what the update button does.
     */
    private UpdateInfoStartModel updateInfo;
    /**
     * These view fields are looked up in showUpdateInfo and stay null before the dialog appears;
     * startDownload toggles the button and progress bar.
     */
    private TextView newVersionText;
    private TextView contentText;
    private ImageView cancelView;
    private ProgressBar progressBar;
    private Button updateButton;

    public UpdateManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * 公共更新接口
     */
    public void checkUpdate(final boolean isMust) {
        // Reset to an empty model before each check and replaced only when the server reports an
        // update.
        updateInfo = new UpdateInfoStartModel();
        UserApi.checkUpdate(activity, new GenericCallback<UpdateInfoStartModel>() {
            @Override
            public void onSucceed(UpdateInfoStartModel data) {
                handleUpdateInfo(data);
            }

            // Failures are ignored: no dialog and no message.
            @Override
            public void onFailed(Throwable error) {
            }

            private void handleUpdateInfo(UpdateInfoStartModel updateInfoModel) {
                // A null model or state 0 shows no dialog; with isMust set the user then gets a
                // toast.
                if (updateInfoModel != null && updateInfoModel.getState() != 0) {
                    updateInfo = updateInfoModel;
                    UpdateCustomDialog.Builder builder = new UpdateCustomDialog.Builder(activity);
                    // Both buttons share clickListener, which tells them apart by view id;
                    // touching outside does not close the dialog.
                    updateDialog = builder.style(R.style.Dialog)
                            .cancelTouchout(false)
                            .widthdp(300)
                            .heightdp(430)
                            .view(R.layout.dialog_hxb_update)
                            .addViewOnclick(R.id.update_now, clickListener)
                            .addViewOnclick(R.id.update_cancel, clickListener)
                            .build();
                    // Back press cannot close it either, so only the cancel view or the update
                    // paths dismiss it.
                    updateDialog.setCancelable(false);
                    updateDialog.show();
                    // Runs after show and fills the view fields that startDownload later uses.
                    showUpdateInfo(updateInfoModel);
                } else {
                    if (isMust) {
                        ToastLess.$(activity.getResources().getString(R.string.have_new_vesion));
                    }
                }

            }
        });
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // 更新
                case R.id.update_now: {
                    // States 5 and 1 request storage permission first; 4 opens the URL in a
                    // browser; 3 downloads through the service without progress in the dialog; any
                    // other state goes straight to the install-permission check.
                    switch (updateInfo.getState()) {
                        case 5:{
                            // The permission result arrives in onPermissionResult below.
                            CommonUtils.requestPermissions(activity, activity.getResources().getString(R.string.store_permissions), this :: onPermissionResult, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            break;
                        }
                        case 1:{
                            CommonUtils.requestPermissions(activity, activity.getResources().getString(R.string.store_permissions), this :: onPermissionResult, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            break;
                        }
                        case 4:{
                            updateDialog.dismiss();
                            Intent containIntent = new Intent();
                            containIntent.setAction(Intent.ACTION_VIEW);
                            //指定一个获取URI对象，拿到以后，会跳转到匹配的浏览器进行查找，得到地址结果。
                            containIntent.setData(Uri.parse(updateInfo.getUrl()));
                            activity.startActivity(containIntent);
                            break;
                        }
                        case 3:{
                            Toast.makeText(activity, activity.getResources().getString(R.string.start_the_download), Toast.LENGTH_SHORT).show();
                            // No listener is passed, so the dialog stays open and shows no
                            // progress for this download.
                            DownLoadService.start(activity, updateInfo.getUrl(), 1);
                            break;
                        }
                        default:
                            checkStoragePermission();
                            break;
                    }
                    break;
                }
                // 取消
                case R.id.update_cancel: {
                    updateDialog.dismiss();
                    break;
                }
                default:
                    break;
            }
        }

        // Ignores granted and always moves on; checkStoragePermission then decides by the
        // install-permission check alone.
        private void onPermissionResult(Boolean granted) {
            checkStoragePermission();
        }
    };

    private void showUpdateInfo(UpdateInfoStartModel updateInfoModel) {
        newVersionText = (TextView) updateDialog.findViewById(R.id.new_version);
        contentText = (TextView) updateDialog.findViewById(R.id.update_content);
        cancelView = (ImageView) updateDialog.findViewById(R.id.update_cancel);
        progressBar = (ProgressBar) updateDialog.findViewById(R.id.download_progressbar);
        updateButton = (Button) updateDialog.findViewById(R.id.update_now);

        contentText.setText(updateInfoModel.getMessageinfo());
        // State 5 hides the cancel view, leaving no way to close the dialog from it; 4 shows the
        // go-to-update label; every other state shows update-now with cancel visible.
        switch (updateInfoModel.getState()) {
            case 5:
                updateButton.setText(activity.getResources().getString(R.string.update_now));
                cancelView.setVisibility(View.GONE);
                break;
            case 1:
                updateButton.setText(activity.getResources().getString(R.string.update_now));
                cancelView.setVisibility(View.VISIBLE);
                break;
            case 4:
                updateButton.setText(activity.getResources().getString(R.string.goto_update));
                cancelView.setVisibility(View.VISIBLE);
                break;
            case 3:
                updateButton.setText(activity.getResources().getString(R.string.update_now));
                cancelView.setVisibility(View.VISIBLE);
                break;
            default:
                updateButton.setText(activity.getResources().getString(R.string.update_now));
                cancelView.setVisibility(View.VISIBLE);
                break;
        }

    }

    private void checkStoragePermission() {
        // Called with false; the download starts only when this returns true.
        if (CommonUtils.checkInstallPermission(activity, false)) {
            startDownload();
        }
    }

    private void startDownload() {
        // Swapping the button for a bar reset to 0 keeps the button from being pressed again
        // during the download.
        updateButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        String downUrl = updateInfo.getUrl();
        // Captured now so the completion callback acts on the state that started this download.
        final int state = updateInfo.getState();

        DownLoadService.startWithCallback(activity, downUrl, 0, new DownLoadService.DownloadListener() {
            @Override
            public void onSuccess(String path) {
                File apkFile = new File(path);
                // An existing file launches the installer; a missing one closes the dialog.
                if (apkFile.exists()) {
                    Intent installIntent = DownLoadService.createInstallIntent(activity, apkFile);
                    activity.startActivity(installIntent);
                }else {
                    updateDialog.dismiss();
                }
                // The progress bar is hidden in both cases.
                progressBar.setVisibility(View.GONE);
                // 不可取消的更新（state 5）下载完成后保留弹窗
                if (state == 5) {
                    updateButton.setVisibility(View.VISIBLE);
                } else {
                    updateDialog.dismiss();
                }
            }

            @Override
            public void onError(String msg) {
                // Any error closes the dialog without a message, even in state 5.
                updateDialog.dismiss();
            }

            @Override
            public void onProgress(int progress) {

                progressBar.setProgress(progress);
            }
        });
    }

}
