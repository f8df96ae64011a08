/*
 * Each method fetches the tracker from the app's SushiApplication and sends one hit, or two for a
 * purchase. The cast requires the application class to be SushiApplication.
 */
package jp.co.jalmelin.sushi;

import android.app.Activity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Sends the game's analytics hits through the application's shared tracker.
 */
public class TrackingHelper {

	public static void setScreen(Activity activity, String screenName) {
		Tracker tracker = getTracker(activity);
		// The screen name stays set on the shared tracker, so later hits from any caller carry it
		// too.
		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	public static void sendEvent(Activity activity, String category, String action, String label) {
		getTracker(activity).send(new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label)
				.build());
	}

	public static void sendEvent(Activity activity, String category, String action, String label, Long value) {
		getTracker(activity).send(new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label)
				.setValue(value)
				.build());
	}

	/**
	 * A purchase goes as a transaction and its one item.
	 */
	public static void sendPurchase(Activity activity, String orderId, String name, String productId, Double price, String currencyCode) {
		Tracker tracker = getTracker(activity);
		// Both hits share orderId, which links the item to its transaction. The price is used as
		// the revenue and as the item's price, with quantity 1.
		tracker.send(new HitBuilders.TransactionBuilder()
				.setTransactionId(orderId)
				.setRevenue(price)
				.setCurrencyCode(currencyCode)
				.build());
		tracker.send(new HitBuilders.ItemBuilder()
				.setTransactionId(orderId)
				.setName(name)
				.setSku(productId)
				.setPrice(price)
				.setQuantity(1)
				.setCurrencyCode(currencyCode)
				.build());
	}

	private static Tracker getTracker(Activity activity) {
		return ((SushiApplication) activity.getApplication()).getTracker();
	}
}
