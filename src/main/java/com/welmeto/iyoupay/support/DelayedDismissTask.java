package com.welmeto.iyoupay.support;

import com.welmeto.iyoupay.ThreePayAcivity;

public final class DelayedDismissTask implements Runnable {
    final ThreePayAcivity activity;
    private final int delayMillis;

    public DelayedDismissTask(ThreePayAcivity activity) {
        this.activity = activity;
        this.delayMillis = 4000;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(delayMillis);
            ThreePayAcivity.resetLaunching(activity);
            ThreePayAcivity.getLoadingDialog(activity).dismiss();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
