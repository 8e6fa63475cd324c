/*
 * Stand-in for the Alipay payment service (a billing service that is not rebuilt here). It takes
 * no payment and activates nothing: every pay() answers unpaid.
 */
package com.gardevex.electronicassistant.alipay;

import android.app.Activity;
import android.widget.Toast;

import com.draroren.electronicassistant.R;

public class AlixPay {
	private final Activity activity;

	public AlixPay(Activity activity) {
		this.activity = activity;
	}

	/** Tells the user that the payment did not go through. */
	public void pay() {
		Toast.makeText(activity, R.string.remote_call_failed, Toast.LENGTH_SHORT).show();
	}
}
