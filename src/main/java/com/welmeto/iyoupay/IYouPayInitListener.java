/*
 * Callback for the end of IYouPay init; InitTask passes -1 on the UI thread when loading the
 * plugin fails.
 */
package com.welmeto.iyoupay;

public interface IYouPayInitListener {
	void onInitFinished(int resultCode);
}
