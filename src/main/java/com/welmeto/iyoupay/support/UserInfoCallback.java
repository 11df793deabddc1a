/*
 * Handles the user-info answer of the carrier sign-in SDK. On result code 103000 it stores the
 * province and the msisdn as the phone on IYouPay, then asks for the line status. Any other code
 * ends the chain with nothing stored.
 */
package com.welmeto.iyoupay.support;

import cm.pass.sdk.auth.TokenListener;

import com.welmeto.iyoupay.IYouPay;

import org.json.JSONObject;

public final class UserInfoCallback implements TokenListener {
    final IYouPay pay;

    public UserInfoCallback(IYouPay pay) {
        this.pay = pay;
    }

    @Override
    public final void onGetTokenComplete(JSONObject jsonObj) {
        if (jsonObj.optString("resultcode").equals("103000")) {
            IYouPay.setProvince(pay, jsonObj.optString("province"));
            IYouPay.setPhone(pay, jsonObj.optString("msisdn"));
            IYouPay.queryMobileStatus(pay);
        }
    }
}
