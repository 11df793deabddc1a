/*
 * Runnable meant for a background thread: it waits four seconds, then on the UI thread clears the
 * activity's launching flag and dismisses its loading dialog.
 */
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
            // This is a blocking sleep, so running the task on the UI thread would freeze it for
            // the whole delay; an interrupt skips both the reset and the dismiss.
            Thread.sleep(delayMillis);
            activity.runOnUiThread(new Runnable() { // 对话框与标志只在 UI 线程改动
                @Override
                public void run() {
                    ThreePayAcivity.resetLaunching(activity);
                    ThreePayAcivity.getLoadingDialog(activity).dismiss();
                }
            });
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
