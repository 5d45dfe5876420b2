/*
 * Shows a third-party recharge page in a WebView and turns its navigation into app actions.
 * onCreate reads the page address from the helper's stored response field Url and installs a
 * WebViewClient. That client catches the payment callback URL, remembers a return address, and
 * hands app-scheme URLs to external apps. When the user comes back, onResume loads the remembered
 * return page once and clears it. A callback URL shows a success or failure result and registers
 * this activity with ResultNotifier, so a later notification reaches update.
 */
package com.lanmenix.scp50;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.api.ApiHelper;
import app.api.ResultNotifier;
import app.callback.ClickListener;

import com.lanmenix.easytong.xibeishida.R;

import java.util.Observable;
import java.util.Observer;

/**
 * 三方支付Activity
 */

@SuppressWarnings("deprecation")
public class OtherWayPay extends BaseActivity implements View.OnClickListener, Observer, ClickListener {

    private ApiHelper helper;

    private String redirectUrl;

    private WebView webView;

    /**
     * Notifies every observer registered with the shared ResultNotifier, passing this activity;
     * onClick calls it.
     */
    private void publishResult(){
        ResultNotifier.getInstance().publish(this);
    }

    /**
     * 显示交易结果
     * @param url 交易结果URL
     */
    private void showTradeResult(String url) {
        // Registers before the result dialog appears, so a later notification from ResultNotifier
        // reaches update.
        ResultNotifier.getInstance().addObserver(this);
        Uri uri = Uri.parse(url);
        // The outcome comes only from the trade_status query parameter; a missing parameter or any
        // value other than TRADE_SUCCESS, e.g. trade_status=TRADE_CLOSED, takes the failure
        // branch.
        String tradeStatus = uri.getQueryParameter("trade_status");
        if(tradeStatus != null && tradeStatus.equals("TRADE_SUCCESS")) {
            helper.showSuccess(getString(R.string.recharge_result), getString(R.string.recharge_success));
        } else {
            helper.showFailed(getString(R.string.recharge_result), getString(R.string.recharge_failed));
        }
    }

    @Override
    public void onPublished() {
        // Calls the Activity implementation directly, skipping the WebView back-navigation in the
        // overridden finish, so a published result closes the screen.
        super.finish();
    }

    @Override
    public void finish() {
        // Back or finish first steps back through the WebView history; the activity closes only
        // when there is no earlier page.
        if(webView.canGoBack()){
            webView.goBack();
            return;
        }
        super.finish();
    }

    @Override
    public void onClick(View v) {
        publishResult();
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);

        helper = new ApiHelper(this);
        helper.setTitle(getString(R.string.recharge));

        webView = findViewById(R.id.other_way_pay_web);
        // The progress dialog stays up until onPageFinished hides it.
        helper.showProgressDialog();

        String url = helper.getResponseField("lanmenixPayByOtherType", "Url");
        webView.loadUrl(url);

        WebSettings webSettings = webView.getSettings();
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);

        // Removes these named JavaScript interfaces from the WebView so loaded pages cannot reach
        // them.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                helper.hideProgressDialog();
                String title = view.getTitle();
                // The page title replaces the screen title only when it is not part of the URL, so
                // a page whose title is its own address keeps the recharge title.
                if(title != null && !url.contains(title)) {
                    helper.setTitle(title);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                ApiHelper.log("url = " + url);
                // The payment flow ends by navigating to this custom scheme; the load is cancelled
                // and the result shown instead.
                if(url.startsWith("callback://lanmenixPayCallBack")) {
                    showTradeResult(url);
                    return true;
                }
                if(url.contains("&redirect_url=")){
                    String[] urlSplit = url.split("&redirect_url=");
                    if(urlSplit.length == 2) {
                        redirectUrl = urlSplit[1];
                    }
                }
                // The return page is not loaded here; the next onResume loads it.
                if(url.equals(redirectUrl)) {
                    return true;
                }
                // These scheme URLs are handed to whichever app handles them and never loaded by
                // the WebView; when no app handles them a toast is shown instead.
                if(url.startsWith("alipays") || url.startsWith("alipay")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        helper.showToast("未安装支付宝");
                    }
                    return true;
                } else if(url.startsWith("weixin://wap/pay?")){
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        helper.showToast("未安装微信");
                    }
                    return true;
                }
                // Every other URL is loaded by the WebView itself.
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first; redirectUrl is null unless a return address
        // was caught, so the page is loaded once and then cleared.
        if(redirectUrl != null) {
            webView.loadUrl(redirectUrl);
        }
        redirectUrl = null;
    }

    @Override
    public void update(Observable o, Object arg) {
        // Goes through the overridden finish, so if the WebView can go back it goes back one page
        // instead of closing.
        finish();
    }

}
