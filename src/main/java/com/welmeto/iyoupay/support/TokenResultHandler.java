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
        if (jsonObj.optString("resultcode").equals("103280")) {
            String status = jsonObj.optString("status");
            if (status.equalsIgnoreCase("正常")) {
                IYouPay.setPhone(pay, "0");
            } else if (status.equalsIgnoreCase("停机")) {
                IYouPay.setPhone(pay, "1");
            } else if (status.equalsIgnoreCase("预销号")) {
                IYouPay.setPhone(pay, "2");
            } else if (status.equalsIgnoreCase("销号")) {
                IYouPay.setPhone(pay, "3");
            }
        }
        pay.setTyrzData(IYouPay.getPhoneStatus(pay), IYouPay.getProvince(pay), IYouPay.getPhone(pay));
    }

}
