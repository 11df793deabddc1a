/*
 * Stand-in for the billing plugin that a real device downloads and loads at run time through
 * a DexClassLoader; the plugin is not part of this project and no registry serves it.
 * Only the members that IYouPay and InitTask call, in the forms they call them. Nothing is
 * paid here: an order counts as paid only when the pay page's redirect says so, or when a
 * test's own call marks it in orders.
 */
package com.welmeto.iyoupay;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IYouPayInterface {

	/** serial of each order opened by startPay: paid or not */
	static final Map<String, Boolean> orders = new ConcurrentHashMap<String, Boolean>();
	static volatile Map<String, Object> tyrzData;
	static volatile Boolean waitDialog;
	static volatile Context pushContext;

	public IYouPayInterface() {
	}

	public static void startPush(Context context) {
		pushContext = context;
	}

	public void init(Map<String, Object> data) {
		Context context = (Context) data.get("Activity");
		send(context, "com.ACTION_IYOUPAY_INIT_RESULT",
				new Intent().putExtra("iyoupay_init_result_code", 0));
	}

	public boolean IsAllowCallTyrz() {
		return true;
	}

	public String getPropItemFee(String code) {
		Map<String, Object> fees = new HashMap<String, Object>();
		fees.put("001", 100);
		fees.put("002", 600);
		if (!fees.containsKey(code)) {
			return null;
		}
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("code", code);
		item.put("fee", fees.get(code));
		return new JSONObject(item).toString();
	}

	public String getChannelId() {
		return "local";
	}

	/** opens the third-party pay page for the order, as the plugin does */
	public void startPay(Map<String, Object> data) {
		String serial = String.valueOf(data.get("serial"));
		orders.put(serial, false);
		Intent intent = new Intent(IYouPay.APP_CONTEXT, ThreePayAcivity.class)
				.putExtra("url", "http://localhost/iyoupayThreePay?serial=" + serial)
				.putExtra("serial", serial)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		IYouPay.APP_CONTEXT.startActivity(intent);
	}

	public void onDefrayFinished(Map<String, Object> data) {
		Intent intent = new Intent()
				.putExtra("iyoupay_defray_result_code", (Integer) data.get("payResultCode"))
				.putExtra("iyoupay_defray_result_cpserial", (String) data.get("Serial"));
		send((Context) data.get("Activity"), "com.ACTION_IYOUPAY_DEFRAY_RESULT", intent);
	}

	/** answers on the handler: ret_code "0", result "2" when paid, "1" when not */
	public void getResult(Map<String, Object> data) {
		Handler handler = (Handler) data.get("mHandler");
		Map<String, Object> answer = new HashMap<String, Object>();
		answer.put("ret_code", "0");
		answer.put("result", Boolean.TRUE.equals(orders.get(data.get("serialId"))) ? "2" : "1");
		handler.obtainMessage(0, new JSONObject(answer).toString()).sendToTarget();
	}

	public void setTyrzData(Map<String, Object> data) {
		tyrzData = data;
	}

	public void startWaitDilog(Map<String, Object> data) {
		waitDialog = (Boolean) data.get("startWaitDilog");
	}

	public void destroyFlow() {
		orders.clear();
	}

	private static void send(Context context, String action, Intent intent) {
		intent.setAction(action + context.getPackageName().toUpperCase());
		context.sendBroadcast(intent.setPackage(context.getPackageName()));
	}
}
