/*
 * Callback for a pay's end; ResultHandler passes 0 when paid and 1 otherwise, with the order
 * serial.
 */
package com.welmeto.iyoupay;

public interface IYouPayPayListener {
	void onPayFinished(int resultCode, String cpserial);
}
