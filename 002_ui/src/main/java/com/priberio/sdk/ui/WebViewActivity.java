/*
 * Shows a page in a WebView with a title and progress bar. The page is the "web_url" extra passed
 * by the scanning screen, and a missing scheme is replaced by http. All link navigation stays
 * inside this WebView, the back key walks its history before closing the screen, and onDestroy
 * clears stored web data before releasing the view.
 */
package com.priberio.sdk.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.priberio.camera2.R;
import com.priberio.sdk.CodeType;
import com.priberio.sdk.common.Constants;

public class WebViewActivity extends Activity implements View.OnClickListener {
    private final String TAG = WebViewActivity.class.getSimpleName();
    private WebView webView;
    private TextView titleView;
    private ProgressBar progressBar;//进度
    private ToggleButton backButton;//退出按钮
    /**
     * This default is replaced by the intent extra in loadPage. If the extra is absent, the field
     * becomes null and no page loads.
     */
    private String url = "http://www.codevendor.example";

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_webview_view);
        initViews();
        loadPage();
    }

    /**
     * Clears form data, history, disk cache, SSL choices and find-in-page matches, in that order,
     * and destroy() comes last because the view must not be used afterward.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != webView) {
            webView.clearFormData();
            webView.clearHistory();
            webView.clearCache(true);
            webView.clearSslPreferences();
            webView.clearMatches();
            webView.destroy();
        }
    }

    /**
     * JavaScript, DOM storage and file access are enabled for the loaded page; zoom is off, and
     * the page is laid out to the wide viewport with overview fitting.
     */
    private void initViews() {
        backButton = (ToggleButton) findViewById(R.id.back_btn);
        titleView = (TextView) findViewById(R.id.tv_title);
        webView = (WebView) findViewById(R.id.webview);
        progressBar = (ProgressBar) findViewById(R.id.webview_progressbar);

        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());
        //设置滚动条在WebView内部，且不占用控件位置
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        //如果访问的页面中要与Javascript交互，则webview必须设置支持Javascript
        WebSettings webSettings = webView.getSettings();


        webSettings.setJavaScriptEnabled(true);//允许使用js

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //自适应屏幕
        webSettings.setUseWideViewPort(true);
        //关闭应用缓存
        webSettings.setAppCacheEnabled(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        webSettings.setDomStorageEnabled(true);//表示支持javascript的存储功能。
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);//不显示缩放控件
        // Software layer rendering is requested only from API 11 onward, where setLayerType
        // exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            //使用软件绘制
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }


        backButton.setOnClickListener(this);
    }

    /**
     * Loads every clicked link in this same WebView and returns true, so no other app takes over
     * the navigation.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        //覆盖shouldOverrideUrlLoading 方法
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back_btn) {
            finish();
        }
    }

    /**
     * Back first moves through the WebView history and consumes the key. Only at the first page
     * does it finish the activity, and it returns false in that case.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                finish();
            }
        }
        return false;
    }

    /**
     * The title depends on Constants.DECODE_TYPE: the QR text title for QR_CODE and the
     * product-info title otherwise.
     */
    private void loadPage() {
        if (Constants.DECODE_TYPE == CodeType.QR_CODE.value) {
            titleView.setText(getString(R.string.string_qrcode));
        } else {
            titleView.setText(getString(R.string.string_product_info));
        }
        url = getIntent().getStringExtra("web_url");

        if (null != url && url.length() > 0) {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
            webView.loadUrl(url);
        }
    }

    /**
     * The bar is hidden at 100 percent and shown again as soon as any new load reports less, so it
     * reappears for each following page.
     */
    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);//加载完网页进度条消失
            } else {
                if (progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);//设置进度值
            }
            super.onProgressChanged(view, newProgress);
        }
    }

}
