/*
 * Stand-in for the carrier's sign-in SDK (cm.pass.sdk.auth), which no registry serves.
 * It answers from this device: the line number and SIM state that TelephonyManager reports,
 * and the token it issued at login. No line number: the login is refused; a number or token
 * other than the ones it issued: the query is refused. The device knows no province, so the
 * SIM's country code stands for it. Answers come at once, on the caller's thread.
 */
package cm.pass.sdk.auth;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AuthnHelper {

	private static final String SUCCESS = "103000";
	private static final String REFUSED = "103101";

	private final TelephonyManager telephony;
	private String issuedNumber;
	private String issuedToken;

	private AuthnHelper(Context context) {
		telephony = (TelephonyManager) context.getApplicationContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public static AuthnHelper getInstance(Context context) {
		return new AuthnHelper(context);
	}

	public void umcLoginByType(String appId, String appKey, int loginType, TokenListener listener) {
		String number;
		try {
			number = telephony.getLine1Number();
		} catch (SecurityException e) {
			number = null;
		}
		Map<String, Object> answer = new HashMap<String, Object>();
		if (TextUtils.isEmpty(number)) {
			answer.put("resultcode", REFUSED);
		} else {
			issuedNumber = number;
			issuedToken = UUID.randomUUID().toString();
			answer.put("resultcode", SUCCESS);
			answer.put("token", issuedToken);
			answer.put("msisdn", number);
		}
		listener.onGetTokenComplete(new JSONObject(answer));
	}

	public void getUserInfo(String appId, String mobileNumber, String token, TokenListener listener) {
		Map<String, Object> answer = new HashMap<String, Object>();
		if (issued(mobileNumber, token)) {
			answer.put("resultcode", SUCCESS);
			answer.put("msisdn", mobileNumber);
			answer.put("province", telephony.getSimCountryIso());
		} else {
			answer.put("resultcode", REFUSED);
		}
		listener.onGetTokenComplete(new JSONObject(answer));
	}

	public void getStatusByMobileNumber(String appId, String mobileNumber, String token,
			TokenListener listener) {
		Map<String, Object> answer = new HashMap<String, Object>();
		if (issued(mobileNumber, token)) {
			answer.put("resultcode", "103280");
			answer.put("status",
					telephony.getSimState() == TelephonyManager.SIM_STATE_READY ? "正常" : "停机");
		} else {
			answer.put("resultcode", REFUSED);
		}
		listener.onGetTokenComplete(new JSONObject(answer));
	}

	private boolean issued(String mobileNumber, String token) {
		return issuedToken != null && issuedToken.equals(token) && issuedNumber.equals(mobileNumber);
	}
}
