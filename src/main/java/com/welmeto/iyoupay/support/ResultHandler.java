/*
 * Turns the plugin's reply to a result query into a pay result. It runs on the given looper, reads
 * the JSON text in msg.obj, and tells the listener 0 or 1 with the serial that IYouPay keeps. It
 * then resets IYouPay's query flag.
 */
package com.welmeto.iyoupay.support;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welmeto.iyoupay.IYouPay;
import com.welmeto.iyoupay.IYouPayPayListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResultHandler extends Handler {
    final IYouPay pay;
    final IYouPayPayListener listener;

    public ResultHandler(IYouPay pay, Looper looper, IYouPayPayListener listener) {
        super(looper);
        this.pay = pay;
        this.listener = listener;
    }

    @Override
    public final void handleMessage(Message msg) {
        // Every case other than what == 0 with ret_code "0" and result "2" gives 1, including text
        // that fails to parse; for example, {"ret_code":"0","result":"1"} gives 1.
        int code = 1;
        if (msg.what == 0) {
            try {
                JSONObject object = new JSONObject(msg.obj.toString());
                if (object.optString("ret_code").equals("0")
                        && object.optString("result").equals("2")) {
                    code = 0;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The listener is called before the reset, so a query started from inside the callback
        // still sees the old flag.
        listener.onPayFinished(code, IYouPay.getSerial(pay));
        IYouPay.resetQueryFlag(pay);
    }
}
