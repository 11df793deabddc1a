/*
 * Client for the payment WebView. It hides the loading dialog when a page finishes and routes each
 * navigation by its URL prefix. Web pages stay inside the WebView, and every other scheme is
 * handed to the activity or to the system.
 */
package com.welmeto.iyoupay.support;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welmeto.iyoupay.ThreePayAcivity;

public final class PayWebViewClient extends WebViewClient {
    final ThreePayAcivity activity;

    public PayWebViewClient(ThreePayAcivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        ThreePayAcivity.getLoadingDialog(activity).dismiss();
        super.onPageFinished(view, url);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean override = true;
        // Every URL goes through handleRedirectUrl first, whichever branch follows.
        ThreePayAcivity.handleRedirectUrl(activity, url);

        // Both prefixes are needed because "http:" does not match an https URL; returning false
        // lets the WebView load these itself.
        if (url.startsWith("http:") || url.startsWith("https:")) {
            override = false;
        } else if (url.startsWith("weixin")) { // weixin
            activity.StartWinxin(url);
        } else if (url.startsWith("alipays:") || url.startsWith("alipay")) { // alipay
            activity.StartAliPay(url);
        } else {
            // Any other scheme, for example tel:, goes to whatever app handles VIEW; if none is
            // installed the exception is swallowed and the page stays.
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // 没有应用能打开此链接，留在支付页
            }
        }
        // This is true for every non-web URL, so the WebView never tries to load those schemes.
        return override;
    }
}
