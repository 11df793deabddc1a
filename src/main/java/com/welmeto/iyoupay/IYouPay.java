/*
 * Forwards SDK calls to a class loaded at runtime through a static DexClassLoader, invoking its
 * methods by reflection and packing arguments into string-keyed maps. init stores the activity,
 * builds package-specific broadcast actions, registers a receiver for the init result and starts a
 * background task and a UI-thread task. startPay registers a receiver for the pay result before
 * forwarding the request. Each receiver hands its result code to the listener once, clears the
 * listener and unregisters itself. Helper classes read and write the phone, province, token and
 * serial fields through static accessors, and every reflective failure is only printed and
 * swallowed, so the class loader must be set first.
 */
package com.welmeto.iyoupay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cm.pass.sdk.auth.AuthnHelper;

import dalvik.system.DexClassLoader;

import com.welmeto.iyoupay.support.AppVersionUtil;
import com.welmeto.iyoupay.support.InitTask;
import com.welmeto.iyoupay.support.UiInitTask;
import com.welmeto.iyoupay.support.ReceiverHelper;
import com.welmeto.iyoupay.support.ResultHandler;
import com.welmeto.iyoupay.support.TyrzLoginCallback;
import com.welmeto.iyoupay.support.UserInfoCallback;
import com.welmeto.iyoupay.support.TokenResultHandler;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class IYouPay {

	/**
	 * Read by serviceInit to choose between running the init thread and starting push; changed
	 * only through setServiceStarted.
	 */
	private static Boolean serviceStarted = false;
	/**
	 * Created lazily by getInstance; the constructor is private, so init and startPay can reach
	 * this one object through the static field.
	 */
	private static IYouPay instance = null;
	/**
	 * Used directly by queryUserInfo, queryMobileStatus and startTyrz, so setAuthnHelper must run
	 * before any of them.
	 */
	private static AuthnHelper authnHelper = null;

	/**
	 * Set by startPay on every call; they hold only its most recent lookup.
	 */
	private Constructor constructor = null;
	/**
	 * Loaded on first need by most reflective methods, but startPay uses it without loading, so
	 * some earlier call must have set it.
	 */
	private static Class interfaceClass = null;
	private Method method = null;

	private static DexClassLoader classLoader = null;

	/**
	 * Non-null exactly while registered; startPay treats a non-null defrayReceiver as a payment
	 * still waiting for its result.
	 */
	private IYouPayInitReceiver initReceiver = null;
	private IYouPayDefrayReceiver defrayReceiver = null;
	/**
	 * Prefixes only; init appends the upper-cased package name, so package "com.example.game"
	 * gives "com.ACTION_IYOUPAY_INIT_RESULTCOM.EXAMPLE.GAME".
	 */
	private String initAction = "com.ACTION_IYOUPAY_INIT_RESULT";
	private String defrayAction = "com.ACTION_IYOUPAY_DEFRAY_RESULT";
	/**
	 * Assigned by init and compared case-insensitively by the receivers, so both stay null until
	 * init runs.
	 */
	String defrayResultAction;
	String reloadAction;
	String initResultAction;
	IYouPayPayListener payListener;
	IYouPayInitListener initListener;
	/**
	 * Written by init and by StartServiceActivity, and used by serviceInit in place of the context
	 * it is given.
	 */
	public static Activity APP_CONTEXT;
	private Boolean firstLoad = false;
	private String mobileNumber;
	private String token;
	private String province = "";
	private String phone = "";
	private String phoneStatus = "";

	/**
	 * Lets getThreePayResult run only one query at a time; only resetQueryFlag clears it.
	 */
	private boolean queryInProgress = false;
	private String serial = "";

	private IYouPay() {

	}

	/**
	 * 是否允许调用 Tyrz 登录，由动态加载的接口类决定
	 * 
	 * @return 调用失败时返回 false
	 */
	@SuppressLint("NewApi")
	public boolean IsAllowCallTyrz() {
		// Stays false on any failure, including a class loader that was never set.
		boolean flag = false;
		try {
			if (interfaceClass == null) {
				interfaceClass = classLoader
						.loadClass("com.welmeto.iyoupay.IYouPayInterface");
			}
			// If the loaded method returns null, unboxing into flag throws NullPointerException,
			// which the catch absorbs, leaving false.
			flag = (Boolean) interfaceClass.getMethod("IsAllowCallTyrz")
					.invoke(interfaceClass.getConstructor().newInstance());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	public static void SetVerSionCode(Context context) {
		String newVersion = AppVersionUtil.getVersionCode(context);

		// Stores the literal "VersionCode" when no version is available, so that isfristUpdateLoad
		// stops reporting a first load once something has been recorded.
		SharedPreferences.Editor editor = context.getSharedPreferences("myepay",
				Context.MODE_PRIVATE).edit();
		if (TextUtils.isEmpty(newVersion)) {
			editor.putString("VersionCode", "VersionCode");
		} else {
			editor.putString("VersionCode", newVersion);
		}
		editor.commit();
	}

	/**
	 * 版本号与记录的不同，或两者都为空时返回 true
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isfristUpdateLoad(Context context) {
		String newVersion = AppVersionUtil.getVersionCode(context);
		SharedPreferences mPref = context.getSharedPreferences("myepay",
				Context.MODE_PRIVATE);
		String thisVersion = mPref.getString("VersionCode", "");

		// Traces: new "12" and stored "11" give true; both "12" give false; both empty give true;
		// new empty and stored "VersionCode" give false.
		if ((!TextUtils.isEmpty(newVersion) && !newVersion.equalsIgnoreCase(thisVersion))
				|| (TextUtils.isEmpty(newVersion) && TextUtils
						.isEmpty(thisVersion))) {
			return true;
		} else {
			return false;
		}
	}

	@SuppressLint("NewApi")
	public String getPropItem(String code) {
		String json = null;
		try {
			
			// Unlike the other methods, this loads the class anew on each call instead of using
			// interfaceClass; it returns null on any failure.
			Class<?> newClass = classLoader
					.loadClass("com.welmeto.iyoupay.IYouPayInterface");
			Object object = newClass.newInstance();
			Method method = newClass.getMethod("getPropItemFee",String.class);
			json = (String) method.invoke(object,code);
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		return json;
	}

	public static DexClassLoader getClassLoader() {
		return classLoader;
	}

	public static void setAuthnHelper(AuthnHelper auth) {
		authnHelper = auth;
	}

	/**
	 * These static accessors take the instance explicitly so helper classes can reach its private
	 * fields.
	 */
	public static void setSerial(IYouPay pay, String serial) {
		pay.serial = serial;
	}

	public static void setClassLoader(DexClassLoader loader) {
		classLoader = loader;
	}

	public static void setServiceStarted(Boolean started) {
		serviceStarted = started;
	}

	public static void setInterfaceClass(Class cls) {
		interfaceClass = cls;
	}

	public static Class getInterfaceClass() {
		return interfaceClass;
	}

	public static void setToken(IYouPay pay, String token) {
		pay.token = token;
	}

	public static void setMobileNumber(IYouPay pay, String mobileNumber) {
		pay.mobileNumber = mobileNumber;
	}

	@SuppressLint("HandlerLeak")
	private void startInitThread(Context context) {
		// ReceiverHelper runs off the UI thread, on a new thread for every call.
		new Thread(new ReceiverHelper(this, context)).start();
	}
	@SuppressLint("NewApi")
	public static String getChannelID() {
		// Returns null when loading or invoking fails.
		String channelid =null;
		try {
			if (interfaceClass == null) {
				interfaceClass = classLoader
						.loadClass("com.welmeto.iyoupay.IYouPayInterface");
			}
			channelid = (String) interfaceClass.getMethod(
					"getChannelId").invoke(
					interfaceClass.getConstructor().newInstance());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return channelid;

	}
	@SuppressLint("NewApi")
	public static void getResult(Activity activity, String serial, Handler handler) {
		try {
			// The reflective getResult takes a single Map, so activity, serial and handler travel
			// under the keys "Activity", "serialId" and "mHandler".
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("Activity", activity);
			data.put("serialId", serial);
			data.put("mHandler", handler);

			if (interfaceClass == null) {
				interfaceClass = classLoader
						.loadClass("com.welmeto.iyoupay.IYouPayInterface");
			}
			interfaceClass.getMethod("getResult", Map.class).invoke(
					interfaceClass.getConstructor().newInstance(),
					data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Called from ThreePayAcivity.onDestroy with its final result code and serial.
	 */
	@SuppressLint("NewApi")
	public static void onDefrayFinished(Activity activity, int resultCode,
			String cpserial) {
		try {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("Activity", activity);
			data.put("payResultCode", resultCode);
			data.put("Serial", cpserial);

			if (interfaceClass == null) {
				interfaceClass = classLoader
						.loadClass("com.welmeto.iyoupay.IYouPayInterface");
			}
			interfaceClass.getMethod("onDefrayFinished", Map.class).invoke(
					interfaceClass.getConstructor().newInstance(),
					data);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	@SuppressLint("NewApi")
	public static void StartPush(Context context){
		try {
			if (interfaceClass == null) {
				interfaceClass = classLoader
						.loadClass("com.welmeto.iyoupay.IYouPayInterface");
			}
			Log.v("push", "true");
			// The target passed to invoke is null, so this succeeds only if startPush is static;
			// otherwise the exception is caught and printed.
			interfaceClass.getMethod(
					"startPush",Context.class).invoke(null,context);
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	@SuppressLint("NewApi")
	public static void destroyFlow() {
		try {
			if (interfaceClass == null) {
				interfaceClass = classLoader
						.loadClass("com.welmeto.iyoupay.IYouPayInterface");
			}
			interfaceClass
					.getMethod("destroyFlow")
					.invoke(interfaceClass.getConstructor().newInstance());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setProvince(IYouPay pay, String province) {
		pay.province = province;
	}

	public static void setPhoneStatus(IYouPay pay, String phoneStatus) {
		pay.phoneStatus = phoneStatus;
	}

	public static void setPhone(IYouPay pay, String phone) {
		pay.phone = phone;
	}

	public static IYouPay getInstance() {

		if (instance == null) {
			instance = new IYouPay();

		}
		return instance;
	}

	public static Boolean getFirstLoad(IYouPay pay) {
		return pay.firstLoad;
	}

	public static String getSerial(IYouPay pay) {
		return pay.serial;
	}

	/**
	 * Must run once a query ends, otherwise getThreePayResult keeps showing the wait message.
	 */
	public static void resetQueryFlag(IYouPay pay) {
		pay.queryInProgress = false;
	}

	/**
	 * 通过 token 获取用户信息
	 */
	public static void queryUserInfo(IYouPay pay) {
		// Uses the mobile number and token stored by the setters; the result goes to a
		// UserInfoCallback bound to this instance.
		authnHelper.getUserInfo("YOUR_APP_ID", pay.mobileNumber,
				pay.token, new UserInfoCallback(pay));
	}
	
	/**
	 * 查询手机号码状态
	 * 
	 * @param pay
	 */
	public static void queryMobileStatus(IYouPay pay) {
		authnHelper.getStatusByMobileNumber("YOUR_APP_ID",
				pay.mobileNumber, pay.token,
				new TokenResultHandler(pay));
	}

	public static String getPhoneStatus(IYouPay pay) {
		return pay.phoneStatus;
	}

	public static String getProvince(IYouPay pay) {
		return pay.province;
	}

	public static String getPhone(IYouPay pay) {
		return pay.phone;
	}

	public void initExit() {

	}

	/**
	 * 未启动时用服务线程初始化，否则启动推送
	 * @param context
	 */
	public void serviceInit(Context context) {
		// Not started and no stored activity: use the given context. Not started but an activity
		// is stored: use that activity. Already started: start push with the stored activity.
		if (serviceStarted == false && APP_CONTEXT == null) {
			startInitThread(context);
		} else if (serviceStarted == false && APP_CONTEXT != null) {
			startInitThread(APP_CONTEXT);
		}else{
			
			IYouPay.StartPush(APP_CONTEXT);
		}
	}

	/**
	 * <p> 接口 ：登陆返回数据设置接口
	 * <p>phone:返回的电话
	 * <p>province：返回的省份
	 * <p>phoneStatus:返回的号码状态
	 * 
	 */
	@SuppressLint("NewApi")
	public void setTyrzData(String phone, String province,String phoneStatus) {

		try {
			// The three login values go to the loaded class in one map under "phone", "province"
			// and "phoneStatus".
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("phone", phone);
			data.put("province",province);
			data.put("phoneStatus", phoneStatus);
			if (interfaceClass == null) {
				interfaceClass = classLoader
						.loadClass("com.welmeto.iyoupay.IYouPayInterface");
			}
			interfaceClass.getMethod("setTyrzData", Map.class).invoke(
					interfaceClass.getConstructor().newInstance(),
					data);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	class IYouPayInitReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equalsIgnoreCase(initResultAction)) {
				if (null != initListener) {
					// -1 is reported when the broadcast carries no result code.
					int resultCode = intent.getIntExtra(
							"iyoupay_init_result_code", -1);
					initListener.onInitFinished(resultCode);
					// The listener is cleared so a repeated broadcast cannot notify it twice.
					initListener = null;
					// Tyrz login is attempted after any result code, not only after success.
					if (IsAllowCallTyrz()) {
						startTyrz();
					}
				}
				// Unregisters even if no listener was waiting, so this receiver handles at most
				// one matching broadcast.
				unregisterInitReceiver(context);
			}
		}

	}

	class IYouPayDefrayReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equalsIgnoreCase(defrayResultAction)) {

				if (null != payListener) {

					int resultCode = intent.getIntExtra(
							"iyoupay_defray_result_code", -1);

					String cpserial = intent
							.getStringExtra("iyoupay_defray_result_cpserial");

					payListener.onPayFinished(resultCode, cpserial);
					payListener = null;
				}

				// Unregistering also nulls defrayReceiver, which lets the next startPay go ahead
				// instead of answering 204.
				unregisterDefrayReceiver(context);

			}
		}

	}

	class IYouPayReloadReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equalsIgnoreCase(reloadAction)) {

			}

		}

	}

	/**
	 * 初始化接口
	 * 
	 * @param activity
	 * @param initListener
	 */
	@SuppressLint("NewApi")
	public void init(Activity activity, IYouPayInitListener initListener) {
		APP_CONTEXT=activity;
		this.initListener = initListener;
		// Computed before anything in this method records the version, so it reflects the state
		// left by the previous run.
		firstLoad = isfristUpdateLoad(activity);

		// Actions are built before the receiver is registered because registerInitReceiver reads
		// initResultAction.
		defrayResultAction = defrayAction + activity.getPackageName().toUpperCase();
		initResultAction = initAction + activity.getPackageName().toUpperCase();

		// Registered before the tasks start so that a result broadcast sent quickly by them is not
		// missed.
		instance.registerInitReceiver(activity);
		
		new Thread(new InitTask(this, activity, initListener)).start();
		activity.runOnUiThread(new UiInitTask(this, activity));
	}

	/**
	 * 开始购买计费点接口，上一次支付未返回结果时以 204 回调原来的监听器
	 * 
	 * @param activity
	 * @param data
	 * @param payListener
	 */
	public void startPay(Activity activity, Map data,
			IYouPayPayListener payListener) {
		// A registered defray receiver means an earlier payment has not reported back yet.
		if (defrayReceiver == null) {
			
			// The listener is stored before the receiver is registered, because the receiver only
			// delivers to a stored listener.
			this.payListener = payListener;
			instance.registerDefrayReceiver(activity);
			try {
				constructor = interfaceClass.getConstructor();
				method = interfaceClass.getMethod("startPay", Map.class);
				method.invoke(constructor.newInstance(), data);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {

			// Answers 204 to the listener still waiting, not to the new one, which is dropped; a
			// map without "serial" gives the text "null".
			this.payListener.onPayFinished(204, String.valueOf(data.get("serial")));
		}
	}
	

	public void unregisterDefrayReceiver(Context context) {
		if (defrayReceiver != null) {
			try {
				// unregisterReceiver throws if the receiver is not registered; that is ignored and
				// the field is cleared anyway.
				context.unregisterReceiver(defrayReceiver);
			} catch (Exception e) {

			}
			defrayReceiver = null;
		}
	}

	public void unregisterInitReceiver(Context context) {
		if (initReceiver != null) {
			try {
				context.unregisterReceiver(initReceiver);
			} catch (Exception e) {

			}
			initReceiver = null;
		}

	}

	public void registerDefrayReceiver(Context context) {
		if (defrayReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(defrayResultAction);
			// The maximum priority orders this receiver first among receivers for the same action.
			intentFilter.setPriority(Integer.MAX_VALUE);
			defrayReceiver = new IYouPayDefrayReceiver();
			registerAppReceiver(context, defrayReceiver, intentFilter);
		}
	}

	@SuppressLint("NewApi")
	private static void registerAppReceiver(Context context,
			BroadcastReceiver receiver, IntentFilter intentFilter) {
		// On API 33 and above, RECEIVER_NOT_EXPORTED keeps other apps from sending to this
		// receiver; older versions register without flags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, intentFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, intentFilter);
		}
	}

	public void registerInitReceiver(Context context) {
		if (initReceiver == null) {
			try {
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(initResultAction);
				initReceiver = new IYouPayInitReceiver();
				intentFilter.setPriority(Integer.MAX_VALUE);
				registerAppReceiver(context, initReceiver, intentFilter);
			} catch (Exception e) {
			}
		}

	}

	public void startTyrz() {
		// Login type 2; the result goes to a TyrzLoginCallback bound to this instance.
		authnHelper.umcLoginByType("YOUR_APP_ID", "YOUR_APP_KEY", 2,
				new TyrzLoginCallback(this));
	}

	/**
	 * 判定当前是否正在查询状态 弹出dialog使用此状态
	 * @param waiting
	 */
	@SuppressLint("NewApi")
	public void startWaitDilog(Boolean waiting) {
		try {
			Map<String, Object> data = new HashMap<String, Object>();
			// The waiting state goes to the loaded class under the key "startWaitDilog".
			data.put("startWaitDilog", waiting);
			if (interfaceClass == null) {
				interfaceClass = classLoader
						.loadClass("com.welmeto.iyoupay.IYouPayInterface");
			}
			interfaceClass.getMethod("startWaitDilog", Map.class).invoke(
					interfaceClass.getConstructor().newInstance(),
					data);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * 第三方充值界面的接口
	 * @param activity
	 * @param poResultListener
	 */

	public void getThreePayResult(Activity activity,
			IYouPayPayListener poResultListener) {
		// 在回调时直接更新UI线程，MainLooper很方便
		final ResultHandler mHandler = new ResultHandler(this,
				Looper.getMainLooper(), poResultListener);
		// "serialSp" is written by ThreePayAcivity.onCreate, so an empty value means no
		// third-party payment has been opened.
		SharedPreferences preferences = activity.getSharedPreferences("myepay",
				Context.MODE_PRIVATE);
		if (TextUtils.isEmpty(preferences.getString("serialSp", ""))) {
			Toast.makeText(activity, "您还没有进行支付", Toast.LENGTH_SHORT).show();
		} else if (queryInProgress) {
			// 同一时间只允许一个查询
			Toast.makeText(activity, "正在查询请等待", Toast.LENGTH_SHORT).show();
		} else {
			// Set before the asynchronous query starts, so a second tap is refused until
			// resetQueryFlag runs.
			queryInProgress = true;
			serial = preferences.getString("serialSp", "");
			IYouPay.getResult(activity, serial, mHandler);
		}
	}
}
