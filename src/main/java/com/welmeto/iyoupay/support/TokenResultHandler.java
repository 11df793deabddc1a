/*
 * Token callback that, when the result carries one expected code, converts the line's status text
 * into a code stored on the IYouPay object. It then always passes phone, province and status to
 * setTyrzData.
 */
package com.welmeto.iyoupay.support;

import cm.pass.sdk.auth.TokenListener;

import com.welmeto.iyoupay.IYouPay;

import org.json.JSONObject;

public final class TokenResultHandler implements TokenListener {
    final IYouPay pay;

    public TokenResultHandler(IYouPay pay) {
        this.pay = pay;
    }

    @Override
    public final void onGetTokenComplete(JSONObject jsonObj) {
        // Any other resultcode, and any status text other than the four below, leaves the stored
        // phone status unchanged.
        if (jsonObj.optString("resultcode").equals("103280")) {
            String status = jsonObj.optString("status");
            // The status text maps as follows: 正常 (normal) to 0, 停机 (suspended) to 1, 预销号 (pending
            // cancellation) to 2, 销号 (cancelled) to 3.
            if (status.equalsIgnoreCase("正常")) {
                IYouPay.setPhoneStatus(pay, "0");
            } else if (status.equalsIgnoreCase("停机")) {
                IYouPay.setPhoneStatus(pay, "1");
            } else if (status.equalsIgnoreCase("预销号")) {
                IYouPay.setPhoneStatus(pay, "2");
            } else if (status.equalsIgnoreCase("销号")) {
                IYouPay.setPhoneStatus(pay, "3");
            }
        }
        pay.setTyrzData(IYouPay.getPhone(pay), IYouPay.getProvince(pay), IYouPay.getPhoneStatus(pay));
    }

}
