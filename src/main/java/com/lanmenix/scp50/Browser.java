/*
 * Shows the page passed in the "URL" extra in a WebView with JavaScript, DOM storage, zoom and
 * wide-viewport layout turned on. The title bar starts empty and then follows the page title.
 * finish() steps back through the page history before it closes the screen.
 */
package com.lanmenix.scp50;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.api.ApiHelper;

import com.lanmenix.easytong.xibeishida.R;

public class Browser extends BaseActivity {
    private WebView webView;
    private ApiHelper titleBarHelper;

    /**
     * The default back key handling calls finish(), so back first steps back in web history. The
     * screen closes only when there is no earlier page.
     */
    @Override
    public void finish() {
        if (webView.canGoBack())
            webView.goBack();
        else
            super.finish();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser);

        titleBarHelper = new ApiHelper(this);
        titleBarHelper.setTitle("");

        webView = findViewById(R.id.browser_view);
        String webUrl = getIntent().getStringExtra("URL");

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowFileAccess(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Removes these named JavaScript interfaces so that page scripts cannot reach them.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");

        webView.loadUrl(webUrl);

        ApiHelper.log("webUrl = " + webUrl);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads each link inside this WebView instead of handing it to another app.
                view.loadUrl(url);
                return false;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Skips titles that contain the start address, so a page reporting its address as
                // its title leaves the bar as it was.
                if (!title.contains(webUrl))
                    titleBarHelper.setTitle(title);
            }
        });
    }
}
