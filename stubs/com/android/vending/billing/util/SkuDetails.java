// Stand-in for Google's in-app billing helper (SkuDetails): a store listing as Play describes it in JSON.
package com.android.vending.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	private final JSONObject json;

	/** jsonSkuDetails has productId, title, price, description and price_currency_code. */
	public SkuDetails(String jsonSkuDetails) throws JSONException {
		json = new JSONObject(jsonSkuDetails);
	}

	public String getSku() {
		return json.optString("productId");
	}

	public String getTitle() {
		return json.optString("title");
	}

	public String getPrice() {
		return json.optString("price");
	}

	public String getDescription() {
		return json.optString("description");
	}

	public String getCurrencyCode() {
		return json.optString("price_currency_code");
	}
}
