/*
 * Loads the plugin class through InitTask.loadInterface, then marks the service as started and
 * starts push on IYouPay. A load failure is only printed, which leaves the flag unset and push not
 * started.
 */
package com.welmeto.iyoupay.support;

import android.content.Context;

import com.welmeto.iyoupay.IYouPay;

public final class ReceiverHelper implements Runnable {
    final IYouPay pay;
    final Context context;

    public ReceiverHelper(IYouPay pay, Context context) {
        this.pay = pay;
        this.context = context;
    }

    @Override
    public final void run() {
        try {
            InitTask.loadInterface(context);
            IYouPay.setServiceStarted(true);
            IYouPay.StartPush(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
