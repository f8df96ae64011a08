// Stand-in for Google's in-app billing helper and the Play Store: unpaid unless a test delivers a purchase result.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	/** What the store's purchase screen is started with. */
	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

	/** The store's catalogue (sku to its listing) and this user's owned purchases (sku to purchase). */
	public static final Map<String, SkuDetails> storeCatalogue = new LinkedHashMap<String, SkuDetails>();
	public static final Map<String, Purchase> ownedPurchases = new LinkedHashMap<String, Purchase>();

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean debugLog = false;
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener = null;

	/**
	 * Both arguments are ignored in this stub; Google's helper keeps the context and public key,
	 * binds the billing service in startSetup and checks purchase signatures with the key.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		debugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void dispose() {
		mPurchaseListener = null;
	}

	/**
	 * The stub starts a plain intent with startActivityForResult, whereas Google's helper asks the
	 * billing service for a buy intent and starts its IntentSender.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		synchronized (ownedPurchases) {
			if (ownedPurchases.containsKey(sku)) {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item Already Owned"), null);
				return;
			}
		}
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		Intent intent = new Intent(ACTION_PURCHASE);
		intent.setPackage("com.android.vending");
		intent.putExtra("ITEM_ID", sku);
		intent.putExtra("DEVELOPER_PAYLOAD", extraData);
		act.startActivityForResult(intent, requestCode);
	}

	/**
	 * No signature check is made here, unlike Google's helper, which verifies the purchase data
	 * against the public key before reporting success.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		if (resultCode != Activity.RESULT_OK || data == null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
			return true;
		}
		int responseCode = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		if (responseCode != BILLING_RESPONSE_RESULT_OK || purchaseData == null) {
			listener.onIabPurchaseFinished(new IabResult(purchaseData == null ? BILLING_RESPONSE_RESULT_USER_CANCELED : responseCode, "Problem purchasing item."), null);
			return true;
		}
		Purchase purchase;
		try {
			purchase = new Purchase(purchaseData, data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(-1002, "Failed to parse purchase data."), null);
			return true;
		}
		synchronized (ownedPurchases) {
			ownedPurchases.put(purchase.getSku(), purchase);
		}
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		return true;
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		Inventory inv = new Inventory();
		synchronized (ownedPurchases) {
			for (Purchase purchase : ownedPurchases.values()) {
				inv.mPurchaseMap.put(purchase.getSku(), purchase);
			}
		}
		if (querySkuDetails && moreSkus != null) {
			synchronized (storeCatalogue) {
				for (String sku : moreSkus) {
					if (storeCatalogue.containsKey(sku)) {
						inv.mSkuMap.put(sku, storeCatalogue.get(sku));
					}
				}
			}
		}
		logDebug("queryInventory : " + inv.mPurchaseMap.keySet() + " " + inv.mSkuMap.keySet());
		return inv;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(true, null, listener);
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		final List<String> skus = moreSkus == null ? null : new ArrayList<String>(moreSkus);
		post(new Runnable() {
			public void run() {
				try {
					listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), queryInventory(querySkuDetails, skus));
				} catch (IabException e) {
					listener.onQueryInventoryFinished(e.getResult(), null);
				}
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				Purchase owned;
				synchronized (ownedPurchases) {
					owned = ownedPurchases.remove(purchase.getSku());
				}
				listener.onConsumeFinished(purchase, owned != null
						? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
						: new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned"));
			}
		});
	}

	private void post(Runnable r) {
		handler.post(r);
	}

	private void logDebug(String msg) {
		if (debugLog) {
			Log.d("IabHelper", msg);
		}
	}
}
