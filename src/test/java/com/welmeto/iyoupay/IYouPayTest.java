/*
 * Robolectric tests that drive IYouPay against the stub plugin and the stub sign-in SDK. They
 * cover init and its broadcast answer, the third-party pay page and its redirect, result queries,
 * the background service, prop fees and the carrier sign-in chain. Stub statics and
 * IYouPay.APP_CONTEXT outlive a test, so clearPlugin resets them before each one. Plugin work
 * finishes off the test thread, so tests poll with waitFor, which idles the main looper between
 * sleeps so that posted callbacks and broadcasts are delivered.
 */
package com.welmeto.iyoupay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welmeto.iyoupay.support.TokenResultHandler;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.R;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class IYouPayTest {

	private final List<String> results = new ArrayList<String>();
	/**
	 * Each result is recorded as "code:serial", so 0 for A1 becomes "0:A1", and one list compare
	 * checks both order and content.
	 */
	private final IYouPayPayListener listener = (code, serial) -> results.add(code + ":" + serial);

	/** runs the main looper until done holds, while worker threads go on */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 2000 rounds of 10 ms, about 20 s, before the final assert fails.
		for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			// Idling delivers whatever other threads posted to the main looper, such as listener
			// calls and broadcast receivers.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** waits until AppActivity's pay SDK init has been answered with success */
	public static void waitForAppInit() throws InterruptedException {
		// Success is seen only through AppActivity's log line, because its listener does nothing
		// else; 0 is the code the stub plugin's init broadcasts.
		waitFor(() -> ShadowLog.getLogsForTag("AppActivity").stream()
				.anyMatch(log -> log.msg.equals("pay SDK init finished: 0")));
	}

	/** the app started, with the pay SDK's init answered */
	static Activity startedApp() throws InterruptedException {
		Activity app = Robolectric.setupActivity(AppActivity.class);
		waitForAppInit();
		return app;
	}

	@Before
	public void clearPlugin() {
		ShadowView.setUseRealViewAnimations(true); // the pay page's loading icon spins for ever
		IYouPayInterface.orders.clear();
		IYouPayInterface.tyrzData = null;
		IYouPayInterface.pushContext = null;
		// The stub's startPay starts its page from this static context, so a value left by an
		// earlier test must not carry over.
		IYouPay.APP_CONTEXT = null;
		IYouPay.getInstance().unregisterDefrayReceiver(RuntimeEnvironment.getApplication()); // a failed test's pay
	}

	@Test
	public void initReachesListenerAndRecordsVersion() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		// Before any init the first-load check is true, and waitFor needs both the listener's
		// answer and this flag flipping, because the version is recorded only after init returns.
		assertTrue(IYouPay.isfristUpdateLoad(activity));
		// 99 marks "no answer yet", so waitFor can tell when the listener ran.
		int[] code = { 99 };
		IYouPay.getInstance().init(activity, resultCode -> code[0] = resultCode);
		waitFor(() -> code[0] != 99 && !IYouPay.isfristUpdateLoad(activity));
		assertEquals(0, code[0]);
	}

	/**
	 * Starts a pay and checks that ThreePayAcivity was requested with the serial in both the extra
	 * and the URL. Robolectric only records that start, so the page is built here from that very
	 * intent.
	 */
	private ActivityController<ThreePayAcivity> pay(Activity app, String serial) {
		IYouPay.getInstance().startPay(app, Collections.singletonMap("serial", serial), listener);
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(ThreePayAcivity.class.getName(), page.getComponent().getClassName());
		assertEquals(serial, page.getStringExtra("serial"));
		assertTrue(page.getStringExtra("url").contains(serial));
		return Robolectric.buildActivity(ThreePayAcivity.class, page).setup();
	}

	private void leave(ActivityController<ThreePayAcivity> page) {
		assertTrue(page.get().isFinishing());
		// Runs the page through to destroy, then idles so that whatever its teardown posts is
		// delivered.
		page.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pageRedirectEndsPayAndSecondPayWhilePendingGets204() throws Exception {
		Activity app = startedApp();
		// Each case is a serial and the result the redirect carries; that result becomes the
		// listener code, 0 for A1 and 1 for B2.
		String[][] cases = { { "A1", "0" }, { "B2", "1" } };
		for (String[] order : cases) {
			ActivityController<ThreePayAcivity> page = pay(app, order[0]);
			WebView web = page.get().findViewById(R.id.wv_wy);
			// The WebViewClient sees the iyoupayThreePay redirect with result, orderId and money,
			// which ends the pay and finishes the page.
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
					"http://localhost/iyoupayThreePay?result=" + order[1]
							+ "&mchAppId=m&orderId=" + order[0] + "&money=1");
			leave(page);
		}
		assertEquals(List.of("0:A1", "1:B2"), results);

		ActivityController<ThreePayAcivity> page = pay(app, "C3");
		// C3's page is still open, so D4 is answered at once with 204 on the pending pay's
		// listener, and the listener passed here is never called.
		IYouPay.getInstance().startPay(app, Collections.singletonMap("serial", "D4"),
				(code, serial) -> results.add("second listener"));
		assertEquals("204:D4", results.get(2));
		page.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(page.get().isFinishing()); // only the back key asks for the result
		// The back key ends the pay without a redirect, so C3 is reported as 1.
		page.get().onKeyDown(KeyEvent.KEYCODE_BACK,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		leave(page);
		assertEquals(List.of("0:A1", "1:B2", "204:D4", "1:C3"), results);
	}

	@Test
	public void payPageLinksThatNoAppOpensLeaveThePageUsable() throws Exception {
		// checkActivities(true) makes startActivity throw for intents that nothing resolves, as on
		// a device with none of the apps these schemes open.
		ActivityController<ThreePayAcivity> page = pay(startedApp(), "F6");
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		WebView web = page.get().findViewById(R.id.wv_wy);
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageFinished(web, "http://localhost/iyoupayThreePay?serial=F6");
		// Six unresolvable links over two rounds must give only two toasts and two open dialogs in
		// total, and none of them may finish the page.
		for (int i = 0; i < 2; i++) {
			client.shouldOverrideUrlLoading(web, "alipays://platformapi/startapp?appId=1");
			client.shouldOverrideUrlLoading(web, "weixin://wap/pay?prepayid=1");
			assertTrue(client.shouldOverrideUrlLoading(web, "mqqapi://forward/url?x=1"));
		}
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(2, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
		assertFalse(page.get().isFinishing());
		// Nothing ends the pay here, so the test finishes the page itself before leave checks
		// isFinishing.
		page.get().finish();
		leave(page);
	}

	@Test
	public void resultQueryToastsThenAnswers() throws Exception {
		Activity app = startedApp();
		IYouPay pay = IYouPay.getInstance();
		// A query before any pay only shows a toast and never calls the listener.
		pay.getThreePayResult(app, listener);
		assertEquals("您还没有进行支付", ShadowToast.getTextOfLatestToast());

		ActivityController<ThreePayAcivity> page = pay(app, "E5");
		page.get().finish();
		leave(page);
		// Two queries back to back: the second only shows the "querying" toast, and the first is
		// answered once the looper idles.
		pay.getThreePayResult(app, listener);
		pay.getThreePayResult(app, listener);
		assertEquals("正在查询请等待", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idle();

		// Marks E5 paid in the stub, whose getResult then answers result "2", which ResultHandler
		// turns into 0. The expected list has -1 first, after the page closed without a redirect,
		// then 1 from the unpaid answer, then 0.
		IYouPayInterface.orders.put("E5", true);
		pay.getThreePayResult(app, listener);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("-1:E5", "1:E5", "0:E5"), results);
	}

	@Test
	public void startServiceActivityStartsServiceThatLoadsPluginAndStartsPush() throws Exception {
		ActivityController<StartServiceActivity> start = Robolectric
				.buildActivity(StartServiceActivity.class).setup();
		assertTrue(start.get().isFinishing());
		Intent service = shadowOf(start.get()).getNextStartedService();
		assertEquals(BackgroundService.class.getName(), service.getComponent().getClassName());
		// create sets the running flag and startCommand reaches IYouPay.serviceInit; the test then
		// polls until the stub's startPush has recorded a context.
		Robolectric.buildService(BackgroundService.class, service).create().startCommand(0, 1);
		assertTrue(BackgroundService.checkServiceStatus(start.get()));
		waitFor(() -> IYouPayInterface.pushContext != null);
	}

	@Test
	public void propItemGivesFeeForCodeSoldAndNullForOthers() throws Exception {
		startedApp();
		// The stub sells "001" at fee 100 but has no "999", and getPropItem hands back its null.
		assertEquals(100, new JSONObject(IYouPay.getInstance().getPropItem("001")).getInt("fee"));
		assertNull(IYouPay.getInstance().getPropItem("999"));
	}

	@Test
	public void signInAfterInitHandsPluginNumberProvinceAndStatus() throws Exception {
		TelephonyManager telephony = RuntimeEnvironment.getApplication()
				.getSystemService(TelephonyManager.class);
		// A line number lets the stub sign-in succeed; the stub reports the SIM country as the
		// province and a ready SIM as 正常, which reaches the plugin as status "0".
		shadowOf(telephony).setLine1Number("13800000000");
		shadowOf(telephony).setSimCountryIso("cn");
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
		startedApp();
		waitFor(() -> IYouPayInterface.tyrzData != null);
		assertEquals("13800000000", IYouPayInterface.tyrzData.get("phone"));
		assertEquals("cn", IYouPayInterface.tyrzData.get("province"));
		assertEquals("0", IYouPayInterface.tyrzData.get("phoneStatus"));
	}

	@Test
	public void noLineNumberNoSignIn() throws Exception {
		startedApp();
		shadowOf(Looper.getMainLooper()).idle();
		// With no line number the stub refuses the login, so no sign-in data ever reaches the
		// plugin.
		assertNull(IYouPayInterface.tyrzData);
	}

	@Test
	public void lineStatusTextsMapToCodes() throws Exception {
		startedApp();
		String[][] cases = { { "正常", "0" }, { "停机", "1" }, { "预销号", "2" }, { "销号", "3" } };
		for (String[] status : cases) {
			// Feeds status answers straight to TokenResultHandler with 103280, the code the stub's
			// status query answers with, and checks each text's digit; for example, 停机 gives "1".
			new TokenResultHandler(IYouPay.getInstance()).onGetTokenComplete(
					new JSONObject().put("resultcode", "103280").put("status", status[0]));
			assertEquals(status[1], IYouPayInterface.tyrzData.get("phoneStatus"));
		}
	}
}
