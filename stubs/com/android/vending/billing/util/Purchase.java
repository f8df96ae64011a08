// Stand-in for Google's in-app billing helper (Purchase): a purchase as Play's purchase data JSON gives it.
package com.android.vending.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String mOriginalJson;
	private final String mSignature;
	private final JSONObject json;

	/**
	 * Unlike Google's Purchase, no purchase token is read from the JSON.
	 */
	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		json = new JSONObject(jsonPurchaseInfo);
	}

	public String getSku() {
		return json.optString("productId");
	}

	public String getOrderId() {
		return json.optString("orderId");
	}

	public long getPurchaseTime() {
		return json.optLong("purchaseTime");
	}

	public int getPurchaseState() {
		return json.optInt("purchaseState");
	}

	public String getDeveloperPayload() {
		return json.optString("developerPayload");
	}

	public String getSignature() {
		return mSignature;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String toString() {
		return "PurchaseInfo:" + mOriginalJson;
	}
}
