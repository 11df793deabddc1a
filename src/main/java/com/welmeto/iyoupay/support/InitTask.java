/*
 * Loads the billing plugin class from iyoupay.dex in the app's files directory, stores its loader
 * and class statically on IYouPay, then builds a plugin instance and calls its init with the
 * activity and the first-load flag. loadInterface is also used by ReceiverHelper, so both start
 * paths set the same statics. Any failure is printed and reported to the listener as -1 on the
 * activity's UI thread. This class never reports success to the listener.
 */
package com.welmeto.iyoupay.support;

import android.app.Activity;
import android.content.Context;

import com.welmeto.iyoupay.IYouPay;
import com.welmeto.iyoupay.IYouPayInitListener;

import dalvik.system.DexClassLoader;

import java.util.HashMap;
import java.util.Map;

public final class InitTask implements Runnable {
    final IYouPay pay;
    final Activity activity;
    final IYouPayInitListener listener;

    public InitTask(IYouPay pay, Activity activity, IYouPayInitListener listener) {
        this.pay = pay;
        this.activity = activity;
        this.listener = listener;
    }

    /** 从应用私有目录的 dex 加载计费插件类，交给 IYouPay */
    public static Class<?> loadInterface(Context context) throws ClassNotFoundException {
        // Nothing here checks that the file exists; any error from loading surfaces as an
        // exception, which run() catches.
        String dexPath = context.getFilesDir().getAbsolutePath() + "/iyoupay.dex";
        // The private "dex" directory takes the optimized output, and the parent is the app's
        // class loader, so classes the app already has are found there first.
        DexClassLoader loader = new DexClassLoader(dexPath,
                context.getDir("dex", Context.MODE_PRIVATE).getAbsolutePath(), null,
                context.getClassLoader());
        Class<?> interfaceClass = loader.loadClass("com.welmeto.iyoupay.IYouPayInterface");
        // These are static, so each load replaces what an earlier one stored.
        IYouPay.setClassLoader(loader);
        IYouPay.setInterfaceClass(interfaceClass);
        return interfaceClass;
    }

    @Override
    public final void run() {
        try {
            Class<?> interfaceClass = loadInterface(activity);
            // These two keys are all that the plugin's init receives.
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("Activity", activity);
            data.put("firstLoad", IYouPay.getFirstLoad(pay));
            // The class is only known at run time, so the no-argument constructor and init(Map)
            // are both reached by reflection.
            interfaceClass.getMethod("init", Map.class).invoke(
                    interfaceClass.getConstructor().newInstance(), data);
            // Reached only when init did not throw, so a failed load leaves the stored version as
            // it was.
            IYouPay.SetVerSionCode(activity);
        } catch (Exception e) {
            e.printStackTrace();
            // The listener is always called on the UI thread, whichever thread ran this task.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onInitFinished(-1);
                }
            });
        }
    }
}
