/*
 * Gets the sign-in SDK's AuthnHelper for the activity and stores it statically on IYouPay,
 * replacing any earlier one each time it runs.
 */
package com.welmeto.iyoupay.support;

import android.app.Activity;

import cm.pass.sdk.auth.AuthnHelper;

import com.welmeto.iyoupay.IYouPay;

public final class UiInitTask implements Runnable {
    final IYouPay pay;
    final Activity activity;

    public UiInitTask(IYouPay pay, Activity activity) {
        this.pay = pay;
        this.activity = activity;
    }

    @Override
    public final void run() {
        IYouPay.setAuthnHelper(AuthnHelper.getInstance(activity));
    }
}
