/*
 * Dialog button handler that opens one fixed web address through a VIEW intent, started from the
 * activity that ThreePayAcivity.getActivity returns for the stored activity.
 */
package com.welmeto.iyoupay.support;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.welmeto.iyoupay.ThreePayAcivity;

public final class AlipayClickListener implements DialogInterface.OnClickListener {
    final ThreePayAcivity activity;

    public AlipayClickListener(ThreePayAcivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Neither dialog nor which is read, so every button wired to this listener does the same
        // thing.
        Uri uri = Uri.parse("https://d.alipay.com");
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        ThreePayAcivity.getActivity(activity).startActivity(intent);
    }
}
