/*
 * Handler on the given looper that turns payment messages into the activity's pay result and then
 * closes the activity. A message with what 1 always ends as failure. A message with what 0 carries
 * JSON text; its result is stored on the activity and then mapped: 2 means success with a toast, 1
 * or -1 means failure, and any other value leaves the activity open.
 */
package com.welmeto.iyoupay.support;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.welmeto.iyoupay.ThreePayAcivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class PayHandler extends Handler {
    final ThreePayAcivity activity;

    public PayHandler(ThreePayAcivity activity, Looper looper) {
        super(looper);
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
        case 1:
            ThreePayAcivity.getLoadingDialog(activity).dismiss();
            ThreePayAcivity.setPayResultCode(activity, 1);
            activity.finish();
            break;
        case 0:
            ThreePayAcivity.getLoadingDialog(activity).dismiss();
            try {
                // The string form of msg.obj is parsed; a parse error counts as failure, the same
                // as a non-zero ret_code.
                JSONObject object = new JSONObject(msg.obj.toString());
                if (object.optString("ret_code").equalsIgnoreCase("0")) {
                    ThreePayAcivity.setResultCode(activity, object.optString("result"));
                } else {
                    ThreePayAcivity.setPayResultCode(activity, 1);
                    activity.finish();
                }
            } catch (JSONException e) {
                ThreePayAcivity.setPayResultCode(activity, 1);
                activity.finish();
            }

            // This check runs for every what 0 message, also after the failure branches above, and
            // it reads whatever result code the activity holds at that point.
            if (ThreePayAcivity.getResultCode(activity).equals("2")) {
                Toast.makeText(ThreePayAcivity.getActivity(activity), "支付成功", Toast.LENGTH_SHORT).show();

                // Pay result 0 marks success; every failure path in this handler sets 1.
                ThreePayAcivity.setPayResultCode(activity, 0);
                activity.finish();
            } else if (ThreePayAcivity.getResultCode(activity).equals("1")) {
                ThreePayAcivity.setPayResultCode(activity, 1);
                activity.finish();
            } else if (ThreePayAcivity.getResultCode(activity).equals("-1")) {
                ThreePayAcivity.setPayResultCode(activity, 1);
                activity.finish();
            }
            break;
        default:
            break;
        }
    }
}
