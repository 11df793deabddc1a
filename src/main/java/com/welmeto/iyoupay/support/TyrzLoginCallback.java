/*
 * Handles the login answer of the carrier sign-in SDK. On result code 103000 it stores the token
 * and msisdn on IYouPay and asks for user info. Any other code is dropped, so the sign-in chain
 * stops there.
 */
package com.welmeto.iyoupay.support;

import cm.pass.sdk.auth.TokenListener;

import com.welmeto.iyoupay.IYouPay;

import org.json.JSONObject;

public final class TyrzLoginCallback implements TokenListener {
    final IYouPay pay;

    public TyrzLoginCallback(IYouPay pay) {
        this.pay = pay;
    }

    @Override
    public final void onGetTokenComplete(JSONObject jsonObj) {
        if (jsonObj.optString("resultcode").equals("103000")) {
            IYouPay.setToken(pay, jsonObj.optString("token"));
            IYouPay.setMobileNumber(pay, jsonObj.optString("msisdn"));
            IYouPay.queryUserInfo(pay);
        }
    }
}
