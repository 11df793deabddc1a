/*
 * Keeps a static flag of whether the service is alive and, on every start request, hands itself to
 * IYouPay.getInstance().serviceInit. Binding is refused by returning null.
 */
package com.welmeto.iyoupay;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * 后台服务：启动时用服务线程初始化计费插件，已初始化时启动推送
 */
public class BackgroundService extends Service {

	private static boolean running = false;

	/**
	 * The context is ignored; the answer is the static flag that onCreate sets and onDestroy
	 * clears.
	 */
	public static boolean checkServiceStatus(Context context) {
		return running;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		IYouPay.getInstance().serviceInit(this);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		running = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
