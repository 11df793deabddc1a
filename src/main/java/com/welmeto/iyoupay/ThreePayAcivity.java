/*
 * Shows a payment page in a WebView, taking its URL and serial from intent extras, and saves the
 * serial under "serialSp" for IYouPay.getThreePayResult. handleRedirectUrl pulls the result and
 * order id out of recognised result URLs, sets payResultCode to 0 or 1 and finishes. onDestroy
 * always passes the final code and serial to IYouPay.onDefrayFinished. StartAliPay and StartWinxin
 * open a URL in another app through ACTION_VIEW and start a DelayedDismissTask thread; isLaunching
 * blocks a second launch until resetLaunching runs. Pressing back with no result yet starts a
 * result query instead of closing.
 */
package com.welmeto.iyoupay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.welmeto.iyoupay.support.ResourceLookup;
import com.welmeto.iyoupay.support.PayHandler;
import com.welmeto.iyoupay.support.PayChromeClient;
import com.welmeto.iyoupay.support.PayWebViewClient;
import com.welmeto.iyoupay.support.AlipayClickListener;
import com.welmeto.iyoupay.support.DelayedDismissTask;
import com.welmeto.iyoupay.support.LoadingDialog;

public class ThreePayAcivity extends Activity {

	private WebView webView;

	private Activity activity;

	/**
	 * "-100" means no result has been parsed yet; onKeyDown checks for it.
	 */
	private String resultCode = "-100";
	/**
	 * Stays -1 unless handleRedirectUrl sets 0 or 1, and is reported as-is when the activity is
	 * destroyed.
	 */
	private int payResultCode = -1;
	private String serial = "";
	private int count = 5;
	public static String TAG = "ThreePayAcivity";

	private boolean isLaunching = false;
	private LoadingDialog loadingDialog = null;
	/**
	 * Bound to the main looper so PayHandler can update the UI.
	 */
	private Handler mHandler = new PayHandler(this, Looper.getMainLooper());
	/**
	 * True while the current URL is a result page, where back navigation is refused.
	 */
	private boolean isResultPage = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		setContentView(ResourceLookup.getResourceId(activity, "layout", "layout_wy"));
		webView = findViewById(ResourceLookup.getResourceId(activity, "id",
				"wv_wy"));
		
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setInitialScale(1);

		WebSettings settings = webView.getSettings();

		settings.setJavaScriptEnabled(true);
		settings.setDefaultTextEncodingName("UTF-8");
		settings.setBuiltInZoomControls(true);
        // Cached pages are used even when stale, and the network only when there is no cache.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		Intent intent = getIntent();

		// Both "url" and "serial" extras are read here, so the launching intent must carry them.
		String url = intent.getExtras().getString("url");

		serial = intent.getExtras().getString("serial");
		SharedPreferences preferences = activity.getSharedPreferences("myepay",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Persisted so getThreePayResult can still query after this activity is gone.
		editor.putString("serialSp", serial);
		editor.commit();
		loadingDialog = new LoadingDialog(activity);

		webView.loadUrl(url);
		webView.setWebChromeClient(new PayChromeClient(ThreePayAcivity.this));
		webView.setWebViewClient(new PayWebViewClient(ThreePayAcivity.this));
		loadingDialog.show("页面加载中...");
	}

	@Override
	protected void onDestroy() {
		if(serial.contains(".")){
			// Keeps only the text after the first dot, so "abc.123" is reported as "123".
			serial = serial.substring(serial.indexOf(".")+1,serial.length());
		}
		
		IYouPay.onDefrayFinished(activity, payResultCode, serial);

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			// On a result page, back does not walk the WebView history; a toast asks the user to
			// press confirm instead.
			if(isResultPage)
			{
				Toast.makeText(activity, "请点击确认", Toast.LENGTH_SHORT).show();
				return false;
			}else{
				webView.goBack();
				return true;
			}

		} else if (keyCode == KeyEvent.KEYCODE_BACK && resultCode.equalsIgnoreCase("-100")) {
			loadingDialog.show("结果查询中...");
			IYouPay.getResult(activity, serial, mHandler);
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}
	public static LoadingDialog getLoadingDialog(ThreePayAcivity threePayAcivity) {
		return threePayAcivity.loadingDialog;
	}

	public static void setPayResultCode(ThreePayAcivity threePayAcivity, int payResultCode) {
		threePayAcivity.payResultCode = payResultCode;
	}

	public static void setResultCode(ThreePayAcivity threePayAcivity, String resultCode) {
		threePayAcivity.resultCode = resultCode;
	}

	public static String getResultCode(ThreePayAcivity threePayAcivity) {
		return threePayAcivity.resultCode;
	}

	public static void handleRedirectUrl(ThreePayAcivity threePayAcivity,
			String url) {

		// Example: "...iyoupayThreePay?result=0&mchAppId=x&orderId=42&money=1" gives result "0"
		// and serial "42". 8 and 9 are the lengths of "?result=" and "&orderId=".
		if ((url.contains("iyoupayThreePay") || url
				.contains("queryBillingDetail") || url
				.contains("wapAliFontRcvResponse"))
				&& url.contains("?result=") && url.contains("&orderId=")) {
			try {
				String resultcode = url.substring(
						url.indexOf("?result=") + 8, url.indexOf("&mchAppId"));
				threePayAcivity.resultCode = resultcode;

				String sciId = url.substring(url.indexOf("&orderId=") + 9,
						url.indexOf("&money="));

				threePayAcivity.serial = sciId;

				// Only "0" counts as success; any other result becomes payResultCode 1.
				if (resultcode.equalsIgnoreCase("0")) {
					threePayAcivity.webView.setVisibility(View.GONE);
					threePayAcivity.payResultCode = 0;
					Toast.makeText(threePayAcivity.activity, "支付成功",Toast.LENGTH_SHORT)
							.show();
					// Finishing leads to onDestroy, which reports the code just set.
					threePayAcivity.finish();
				} else {
					threePayAcivity.webView.setVisibility(View.GONE);
					Toast.makeText(threePayAcivity.activity, "支付失败",Toast.LENGTH_SHORT)
							.show();
					threePayAcivity.payResultCode = 1;
					threePayAcivity.finish();
				}

			} catch (Exception e) {

			}
		}

		// Checked for every URL, whether or not it could be parsed.
		if (url.contains("queryBillingDetail")
				|| url.contains("wapAliFontRcvResponse")) {
			threePayAcivity.isResultPage = true;
		} else {
			threePayAcivity.isResultPage = false;
		}

	}

	public static Activity getActivity(ThreePayAcivity threePayAcivity) {
		return threePayAcivity.activity;
	}

	private void startResultPolling() {
		new Thread(new DelayedDismissTask(this)).start();
	}
	public static void resetLaunching(ThreePayAcivity threePayAcivity) {
		threePayAcivity.isLaunching = false;
	}

	public void StartAliPay(String url) {
		try {
			// Blocks a second launch while one is pending; resetLaunching clears it.
			if (!isLaunching) {
				isLaunching = true;
				loadingDialog.show("支付宝支付中...");
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse(url);
				intent.setData(content_url);
				startActivity(intent);
				startResultPolling();
			}
		} catch (Exception e) {
			// When no app can handle the URL, startActivity throws, so the flag is reset, the
			// dialog is hidden and installing Alipay is offered.
			isLaunching = false;
			loadingDialog.dismiss();
			new AlertDialog.Builder(activity).setMessage("未检测到支付宝客户端，请安装后重试。")
					.setPositiveButton("立即安装", new AlipayClickListener(this))
					.setNegativeButton("取消", null).show();
		}

	}

	public void StartWinxin(String url) {
		try {
			if (!isLaunching) {
				isLaunching = true;

				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse(url);

				intent.setData(content_url);
				startActivity(intent);

				// Shown only after startActivity succeeds, so the failure path has no dialog to
				// dismiss.
				loadingDialog.show("微信支付中...");
				startResultPolling();
			}
		} catch (Exception e) {
			isLaunching = false;
			Toast.makeText(activity, "微信打开失败，请安装后重试", Toast.LENGTH_SHORT).show();
		}
	}
	public String getSerialSp() {
		// Reads the serial that onCreate saved under "serialSp".
		SharedPreferences preferences = activity.getSharedPreferences("myepay", Context.MODE_PRIVATE);
		return preferences.getString("serialSp", "");
	}

}
