package me.gall.totalpay.android;

import org.json.JSONObject;

/**
 * One billing point of a payment, as the charges config (totalpay.conf) lists it:
 * {"id", "price" (fen), "carrier", "type", "remark", "repeatable", other params}.
 */
public class PaymentDetail {

	private final JSONObject json;
	private final int mode;

	public PaymentDetail(JSONObject json, int mode) {
		this.json = json;
		this.mode = mode;
	}

	public String getParam(String key) {
		return json.optString(key);
	}

	/** 0: carrier billing (charges); other modes are escrow payments. */
	public int getMode() {
		return mode;
	}

	/** A billing point that is not repeatable is bought once (a one-time unlock). */
	public boolean isRepeatable() {
		return json.optBoolean("repeatable", true);
	}

	public String getId() {
		return json.optString("id");
	}

	public int getCarrier() {
		return json.optInt("carrier");
	}

	public int getPrice() {
		return json.optInt("price");
	}

	public String getType() {
		return json.optString("type");
	}

	public String getRemark() {
		return json.optString("remark");
	}
}
