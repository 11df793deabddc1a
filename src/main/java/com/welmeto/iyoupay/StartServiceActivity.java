/*
 * Stores itself as IYouPay.APP_CONTEXT when none is set, starts BackgroundService if
 * checkServiceStatus reports it is not running, then finishes at once.
 */
package com.welmeto.iyoupay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 记录上下文，后台服务未运行时启动它，然后立即关闭
 */
public class StartServiceActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		if (IYouPay.APP_CONTEXT == null) {
			IYouPay.APP_CONTEXT = StartServiceActivity.this;
		}
		// 开启后台服务
		if (!BackgroundService.checkServiceStatus(StartServiceActivity.this)) {
			startService(new Intent(StartServiceActivity.this,
					BackgroundService.class));
		}
		this.finish();
	}
}
