/*
 * Hides the activity's loading dialog once page progress reaches 80, before the page has fully
 * finished, and still runs the default progress handling.
 */
package com.welmeto.iyoupay.support;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.welmeto.iyoupay.ThreePayAcivity;

public final class PayChromeClient extends WebChromeClient {
    final ThreePayAcivity activity;

    public PayChromeClient(ThreePayAcivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(WebView webView, int newProgress) {
        // This fires for every update from 80 up to 100, so dismiss is called several times for
        // one page.
        if (newProgress >= 80)
            ThreePayAcivity.getLoadingDialog(activity).dismiss();
        super.onProgressChanged(webView, newProgress);
    }
}
