package me.gall.totalpay.android;

import android.content.Context;

/**
 * Stand-in for carrier billing (a billing point charged to the phone bill by SMS, through the
 * carrier's billing plugins), which is billing and can't be had here. It charges nothing and
 * always answers unpaid.
 */
final class CarrierBilling {

	private CarrierBilling() {
	}

	/** Whether the carrier charged the billing point: never. */
	static boolean charge(Context context, PaymentDetail detail) {
		return false;
	}
}
