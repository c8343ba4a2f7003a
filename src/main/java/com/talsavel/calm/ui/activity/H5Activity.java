/*
 * Hosts a web page in a full-screen WebView, with a back button, a title and a loading view that
 * switches between loading, page and error states. onCreate reads the title resource and URL
 * extras, then initWebView sets up the WebView settings, a JavaScript bridge named "group", a page
 * client and a download listener before loading the URL. PageWebClient records load errors in
 * pageError and decides at page finish whether to show the page or the error state; onRetry clears
 * the flag and reloads. Page script can call getMessage to close the screen with a result, or
 * download to open a link. Both post their work to the main thread and act only while the current
 * page is on the same host as the starting URL.
 */
package com.talsavel.calm.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talsavel.calm.R;
import com.talsavel.calm.ui.base.BaseActivity;
import com.talsavel.calm.util.CommonUtils;
import com.loading.CustomLoadingView;

import java.lang.reflect.Field;

public class H5Activity extends BaseActivity implements View.OnClickListener {

    private WebView webView;
    /**
     * Set by onReceivedError and read in onPageFinished; it stays true until onRetry clears it, so
     * every later page finish shows the error state.
     */
    private boolean pageError;
    /**
     * Its type is 1 while loading and 0 when done, both set by showPageLoading, and 2 when a load
     * failed, set by onPageFinished.
     */
    private CustomLoadingView loadingView;
    /**
     * Kept so onDestroy can drop its pending callbacks; the bridge methods create their own
     * main-looper handlers instead.
     */
    private Handler handler;

    // 标题title的ID
    private int titleResId = -1;
    /**
     * The host of this URL is what isOwnSitePage compares against.
     */
    private String h5Url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = getIntent();
        if (data != null) {
            // If the intent has no extras, titleResId becomes 0 and h5Url becomes null.
            titleResId = data.getIntExtra("titleResId", 0);
            h5Url = data.getStringExtra("h5Url");
        }
        setContentView(R.layout.activity_h5);
        CommonUtils.makeStatusBarTransparent(this);
        setToolbarVisible(false);
        WindowManager wm = (WindowManager) this.getApplicationContext().getSystemService(
                WINDOW_SERVICE);
        // The application's window manager is handed to the reflective hook in onCreate; onDestroy
        // sets the hook back to null.
        injectWindowManager(wm);
        initWebView();
        handler = new Handler(Looper.getMainLooper());
    }


    public static void start(Context context, int titleResId, String h5Url) {
        Intent intent = new Intent(context, H5Activity.class);
        intent.putExtra("titleResId", titleResId);
        intent.putExtra("h5Url", h5Url);
        context.startActivity(intent);
    }

    private void initWebView() {
        // The WebView is built on the application context rather than the activity, and is added
        // to the layout in code.
        webView = new WebView(this.getApplicationContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);
        FrameLayout fl_root = findViewById(R.id.app_h5_fl_root);

        loadingView = findViewById(R.id.app_h5_fl_root2);
        loadingView.setLoadingListener(view -> onRetry(view));

        // 添加webView
        fl_root.addView(webView);

        // back
        ImageView btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        // title
        TextView section_title = findViewById(R.id.tv_title);
        section_title.setText(titleResId != -1 ? this.getString(titleResId) : "");

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // With no cache, every load and every retry fetches from the network.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccess(true); // 设置允许访问文件数据

        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUserAgentString(settings.getUserAgentString() + "@jiyw");

        // The WebView stays hidden behind the loading state until onPageFinished runs.
        showPageLoading(true);

        // 添加JS代码块
        webView.addJavascriptInterface(this, "group");

        // 设置监听
        webView.setWebViewClient(new PageWebClient());

        // 设置文件下载监听
        webView.setDownloadListener(H5Activity.this::onDownloadStart);

        // Only the first load goes through here, and retries use reload; links are followed inside
        // this WebView because the client does not override URL loading.
        webView.loadUrl(h5Url);
    }

    private class PageWebClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            showPageLoading(false);
            if (pageError) {
                // Type 2 replaces the type 0 that showPageLoading(false) set just above.
                loadingView.setType(2);
                webView.setVisibility(View.GONE);
            } else {
                webView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            pageError = true;
        }
    }

    /**
     * pageError is reset before reloading, so only an error from the new attempt can show the
     * error state again.
     */
    private void onRetry(View v) {
        pageError = false;
        showPageLoading(true);
        webView.reload();
    }

    /**
     * 文件下载监听
     */
    private void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                 long contentLength) {
        // The WebView does not download files itself; every download request becomes a browser
        // chooser.
        openInBrowser(url); // 在外部浏览器下载
    }

    protected void showPageLoading(boolean show) {
        if (show) {
            loadingView.setType(1);
            webView.setVisibility(View.GONE);
        } else {
            loadingView.setType(0);
            webView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            injectWindowManager(null);
            if (webView != null) {
                // The WebView is detached from its parent before it is stopped and destroyed.
                ViewParent parent = webView.getParent();
                if (parent != null)
                    ((ViewGroup) parent).removeView(webView);
                webView.stopLoading();
                webView.getSettings().setJavaScriptEnabled(false);
                webView.clearHistory();
                webView.clearView();
                webView.removeAllViews();
                webView.destroy();
            }
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
        } catch (Exception e) {
            Log.i("H5Page", "e:" + e.getMessage());
        }

        super.onDestroy();
    }

    // 通过反射设置 WebView 内部 sConfigCallback 持有的 mWindowManager
    public void injectWindowManager(WindowManager wm) {
        // Walks WebView, then the type of mWebViewCore, then the type of mBrowserFrame, to the
        // static sConfigCallback. If any field is missing, the exception is swallowed and the call
        // does nothing.
        try {
            Field mWebViewCoreField = WebView.class.getDeclaredField("mWebViewCore");
            Class<?> webViewCoreClass = mWebViewCoreField.getType();
            Field mBrowserFrameField = webViewCoreClass.getDeclaredField("mBrowserFrame");
            Class<?> browserFrameClass = mBrowserFrameField.getType();
            Field sConfigCallbackField = browserFrameClass.getDeclaredField("sConfigCallback");
            sConfigCallbackField.setAccessible(true);
            // The field is static, so it is read with a null receiver.
            Object sConfigCallback = sConfigCallbackField.get(null);
            if (sConfigCallback == null)
                return;

            Class<?> configCallbackClass = sConfigCallbackField.getType();

            Field mWindowManagerField = configCallbackClass.getDeclaredField("mWindowManager");
            mWindowManagerField.setAccessible(true);
            mWindowManagerField.set(sConfigCallback, wm);
        } catch (Exception e) {
        }
    }


    /**
     * 注解,支持js调用
     */
    @JavascriptInterface
    public void getMessage(String msg) {
        try {
            Log.i("H5Page", "msg:" + msg);
            // JavascriptInterface methods run on a WebView background thread, so the host check
            // and finish are posted to the main looper, where webView.getUrl may be called.
            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(() -> {
                if (isOwnSitePage()) finishWithMessage(msg);
            });
        } catch (Exception e) {
            Log.i("H5Page", "e:" + e.getMessage());
        }
    }

    // The bridge answers only pages of the site this screen was opened on (h5Url's host).
    private boolean isOwnSitePage() {
        String host = h5Url == null ? null : Uri.parse(h5Url).getHost();
        String url = webView.getUrl();
        return host != null && url != null && host.equals(Uri.parse(url).getHost());
    }

    private void finishWithMessage(String msg) {
        // The launching intent is reused as the result intent, with msg added under "message".
        Intent intent = getIntent();
        intent.putExtra("message", msg);//msg是字符串
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == com.talsavel.calm.R.id.btn_back) {
            finish();
        }
    }

    /**
     * 注解,支持js调用
     */
    @JavascriptInterface
    public void download(String url) {
        try {
            Log.i("H5Page", "msg:" + url);
            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(() -> {
                if (isOwnSitePage()) openDownloadUrl(url);
            });
        } catch (Exception e) {
            Log.i("H5Page", "e:" + e.getMessage());
        }
    }

    /**
     * The link opens directly with no chooser, and a toast is shown if no app can handle it.
     */
    private void openDownloadUrl(String url) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setData(Uri.parse(url));
        if (intent.resolveActivity(this.getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, this.getResources().getString(R.string.please_download_browser), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * 打开浏览器
     */
    private void openInBrowser(String url) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setData(Uri.parse(url));
        // A chooser opens only if some app resolves the VIEW intent; otherwise the toast is shown.
        if (intent.resolveActivity(this.getPackageManager()) != null) {
            // 防止没有安装的情况
            startActivity(Intent.createChooser(intent, this.getResources().getString(R.string.please_select_browser)));
        } else {
            Toast.makeText(this, this.getResources().getString(R.string.please_download_browser), Toast.LENGTH_SHORT)
                    .show();
        }
    }


    @Override
    public void initView() {

    }

    @Override
    public void onBackPressed() {
        // Back first moves through the WebView's own history and leaves the screen only when there
        // is none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
