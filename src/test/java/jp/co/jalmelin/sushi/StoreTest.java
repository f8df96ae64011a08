/*
 * Robolectric tests that drive MainActivity through GameHost.call. Each call sends a named host
 * call with JSON parameters, and the test then reads the reply filed under the
 * ndkhelper_event_category given in those parameters. They cover the QR reader fed with built
 * camera frames, analytics hits, ad results, the store catalogue, and purchasing, completing and
 * restoring. The billing stub's static maps act as the store: tests fill storeCatalogue with what
 * can be bought, and fill or read ownedPurchases, which holds what the user owns. Purchase screens
 * are answered by handing a result intent to the shadow activity.
 */
package jp.co.jalmelin.sushi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.easyndk.classes.AndroidNDKHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	@Test
	public void J22_qrCodeInThePreviewIsReplied() throws Exception {
		GameHost.prepareDevice(true, true);
		ActivityController<MainActivity> controller = GameHost.launch(new Intent());
		MainActivity activity = controller.get();
		GameHost.call("ReadQrcode", "{\"ndkhelper_event_category\":22}");
		// The reader is a private field of the receiver, so ReflectionHelpers reads it by name.
		// Renaming qrReader, mCamera or mPreview in the app breaks this test.
		QRReaderController reader = ReflectionHelpers.getField(activity.ndkReciever, "qrReader");
		QRReaderCameraPreview preview = startPreview(reader);
		assertTrue(preview.isAttachedToWindow());

		Camera camera = ReflectionHelpers.getField(reader, "mCamera");
		// An all-black 640x480 luminance frame carries no code, so the reader must keep scanning
		// and send nothing under category 22.
		shadowOf(camera).invokePreviewCallback(new byte[640 * 480]);
		assertNull(GameHost.reply(22));
		shadowOf(camera).invokePreviewCallback(qrFrame("sushi-table-7"));
		// A readable frame ends the session: the decoded text is replied as qrcode_result, the
		// preview leaves the window and the camera is released.
		assertEquals("sushi-table-7", GameHost.reply(22).getString("qrcode_result"));
		assertFalse(preview.isAttachedToWindow());
		assertTrue(shadowOf(camera).isReleased());

		// A second session checks that pausing the activity takes the preview down and resuming
		// builds a fresh one.
		GameHost.call("ReadQrcode", "{\"ndkhelper_event_category\":22}");
		preview = startPreview(reader);
		controller.pause();
		GameHost.idle();
		assertFalse(preview.isAttachedToWindow());
		controller.resume();
		GameHost.idle();
		// Read again because the resumed reader holds a new preview object, while the old
		// reference stays detached.
		QRReaderCameraPreview reopened = ReflectionHelpers.getField(reader, "mPreview");
		assertTrue(reopened != preview && reopened.isAttachedToWindow());
		// StopReadQrcode needs no parameters and detaches whichever preview is current.
		GameHost.call("StopReadQrcode", "{}");
		assertFalse(reopened.isAttachedToWindow());
	}

	/**
	 * The test calls the SurfaceHolder callbacks itself, created first and then changed to
	 * 640x480, the size qrFrame builds its frames for.
	 */
	private static QRReaderCameraPreview startPreview(QRReaderController reader) {
		QRReaderCameraPreview preview = ReflectionHelpers.getField(reader, "mPreview");
		SurfaceHolder holder = preview.getHolder();
		preview.surfaceCreated(holder);
		preview.surfaceChanged(holder, 0, 640, 480);
		return preview;
	}

	/**
	 * Builds one 640x480 luminance frame, one byte per pixel, white except for a 300x300 QR symbol
	 * of the text placed in its centre.
	 */
	private static byte[] qrFrame(String text) throws Exception {
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		byte[] frame = new byte[640 * 480];
		// 255 is the white background; dark modules are written as 0 below.
		Arrays.fill(frame, (byte) 255);
		for (int y = 0; y < 300; y++) {
			for (int x = 0; x < 300; x++) {
				if (matrix.get(x, y)) {
					// Offsets 170 and 90 centre the symbol, since (640-300)/2 = 170 and
					// (480-300)/2 = 90. Matrix cell (0,0) lands at index 90*640+170 = 57770 and
					// cell (299,299) at 389*640+469 = 249429, inside the 307200-byte frame.
					frame[(y + 90) * 640 + x + 170] = 0;
				}
			}
		}
		return frame;
	}

	@Test
	public void J23_trackingHitsReachTheTracker() throws Exception {
		MainActivity activity = GameHost.start();
		GameHost.call("TrackingScreen", "{\"screen\":\"Title\"}");
		GameHost.call("TrackingEvent", "{\"category\":\"game\",\"action\":\"clear\",\"label\":\"stage1\"}");
		GameHost.call("TrackingEvent", "{\"category\":\"game\",\"action\":\"score\",\"label\":\"stage1\",\"value\":300}");
		GameHost.call("TrackingPurchase", "{\"order_id\":\"GPA.9\",\"name\":\"Gold\",\"product_id\":\"gold\",\"currency_code\":\"JPY\",\"price\":120}");
		// Each hit is a Measurement Protocol parameter map: &t hit type, &cd screen name, &ea
		// event action, &ev event value, &ti transaction id, &tr revenue, &ic item code, &in item
		// name, &cu currency.
		List<Map<String, String>> hits = ((SushiApplication) activity.getApplication()).getTracker().getSentHits();
		// Four calls give five hits because the purchase is tracked as a transaction hit followed
		// by an item hit.
		assertEquals(5, hits.size());
		assertEquals("screenview", hits.get(0).get("&t"));
		assertEquals("Title", hits.get(0).get("&cd"));
		assertEquals("clear", hits.get(1).get("&ea"));
		// An event sent without a value must leave &ev out rather than send a zero.
		assertFalse(hits.get(1).containsKey("&ev"));
		assertEquals("300", hits.get(2).get("&ev"));
		assertEquals("transaction", hits.get(3).get("&t"));
		assertEquals("GPA.9", hits.get(3).get("&ti"));
		// The integer price 120 arrives as the revenue text 120.0.
		assertEquals("120.0", hits.get(3).get("&tr"));
		assertEquals("item", hits.get(4).get("&t"));
		assertEquals("gold", hits.get(4).get("&ic"));
		assertEquals("Gold", hits.get(4).get("&in"));
		assertEquals("JPY", hits.get(4).get("&cu"));
	}

	@Test
	public void J24_watchedAdRepliesOneAndSkippedZero() throws Exception {
		GameHost.start();
		GameHost.call("ShowUnityAd", "{\"ndkhelper_event_category\":24}");
		// The first ad is reported as watched, with result 1.
		assertEquals("1", GameHost.reply(24).getString("result"));
		// These go straight to the bridge stub, which posts each call to the main looper. The ad
		// under 25 is hidden right after it is shown, and it must reply 0.
		AndroidNDKHelper.RecieveCppMessage("ShowUnityAd", new JSONObject("{\"ndkhelper_event_category\":25}"));
		AndroidNDKHelper.RecieveCppMessage("HideUnityAd", new JSONObject());
		assertEquals("0", GameHost.reply(25).getString("result"));
		// Hiding answers only the ad shown under 25; no further reply may appear under 24.
		assertNull(GameHost.reply(24));
	}

	@Test
	public void J25_queryItemsListsWhatTheStoreHas() throws Exception {
		GameHost.start();
		IabHelper.storeCatalogue.put("gold", new SkuDetails("{\"productId\":\"gold\",\"title\":\"Gold\",\"price\":\"¥120\",\"description\":\"A bag\",\"price_currency_code\":\"JPY\"}"));
		// unknown is not in storeCatalogue, so only gold comes back; a missing product is dropped
		// rather than reported as a failure.
		GameHost.call("QueryItems", "{\"ndkhelper_event_category\":25,\"product_ids\":[\"gold\",\"unknown\"]}");
		JSONObject reply = GameHost.reply(25);
		assertEquals(0, reply.getInt("status"));
		JSONArray products = reply.getJSONArray("products");
		assertEquals(1, products.length());
		// Compared as one string, so key order matters. productId becomes product_id,
		// price_currency_code becomes currency_code, and the other listing fields keep their
		// names, in this order.
		assertEquals("{\"product_id\":\"gold\",\"title\":\"Gold\",\"price\":\"¥120\",\"description\":\"A bag\",\"currency_code\":\"JPY\"}", products.getJSONObject(0).toString());
	}

	/**
	 * Builds Play purchase data in the form Purchase parses; purchaseState 0 is purchased and 2 is
	 * refunded, as in Play's values.
	 */
	private static String purchaseJson(String sku, String order, int state) {
		return "{\"orderId\":\"" + order + "\",\"productId\":\"" + sku + "\",\"purchaseTime\":1700000000000,\"purchaseState\":" + state + ",\"developerPayload\":\"pay\"}";
	}

	@Test
	public void J26_purchasePaidCancelledAndOwned() throws Exception {
		MainActivity activity = GameHost.start();
		GameHost.call("PurchaseRequest", "{\"ndkhelper_event_category\":26,\"product_id\":\"gold\",\"payload\":\"pay\"}");
		ShadowActivity.IntentForResult store = shadowOf(activity).getNextStartedActivityForResult();
		// The purchase screen must be started with request code 10607, the code the billing stub
		// matches the result against.
		assertEquals(10607, store.requestCode);
		Intent paid = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchaseJson("gold", "GPA.26", 0))
				.putExtra("INAPP_DATA_SIGNATURE", "c2ln");
		// Handing the result to the shadow activity runs its result path into the billing stub,
		// which also records gold in ownedPurchases on success.
		shadowOf(activity).receiveResult(store.intent, Activity.RESULT_OK, paid);
		JSONObject reply = GameHost.reply(26);
		assertEquals(0, reply.getInt("status"));
		// The reply maps orderId to identifier, the signature extra to signature, purchaseTime to
		// a decimal string and the raw purchase data to receipt.
		assertEquals("GPA.26", reply.getString("identifier"));
		assertEquals("c2ln", reply.getString("signature"));
		assertEquals("1700000000000", reply.getString("purchase_time"));
		assertEquals(purchaseJson("gold", "GPA.26", 0), reply.getString("receipt"));
		assertEquals("pay", reply.getString("payload"));

		GameHost.call("PurchaseRequest", "{\"ndkhelper_event_category\":27,\"product_id\":\"gold\",\"payload\":\"pay\"}");
		// gold is now owned, so the stub answers already owned without opening a screen, and the
		// reply still carries the owned order's identifier.
		assertEquals("GPA.26", GameHost.reply(27).getString("identifier"));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		GameHost.call("PurchaseRequest", "{\"ndkhelper_event_category\":28,\"product_id\":\"silver\",\"payload\":\"pay\"}");
		store = shadowOf(activity).getNextStartedActivityForResult();
		// A cancelled screen with no data must reply status 2.
		shadowOf(activity).receiveResult(store.intent, Activity.RESULT_CANCELED, null);
		assertEquals(2, GameHost.reply(28).getInt("status"));

		// Dropping the gold bought above leaves the refunded purchase as the only owned one. An
		// owned item in purchase state 2 must reply status 5, not success.
		IabHelper.ownedPurchases.clear();
		IabHelper.ownedPurchases.put("refunded", new Purchase(purchaseJson("refunded", "GPA.2", 2), "s"));
		GameHost.call("PurchaseRequest", "{\"ndkhelper_event_category\":29,\"product_id\":\"refunded\",\"payload\":\"pay\"}");
		assertEquals(5, GameHost.reply(29).getInt("status"));
	}

	@Test
	public void J27_completeKeepsEquipAndConsumesOthers() throws Exception {
		GameHost.start();
		IabHelper.ownedPurchases.put("sword_equip", new Purchase(purchaseJson("sword_equip", "GPA.1", 0), "s"));
		IabHelper.ownedPurchases.put("coins", new Purchase(purchaseJson("coins", "GPA.2", 0), "s"));
		// sword_equip must stay owned after completion, while coins below is consumed and removed
		// from ownedPurchases.
		GameHost.call("CompletePurchaseRequest", "{\"ndkhelper_event_category\":30,\"product_id\":\"sword_equip\",\"identifier\":\"GPA.1\"}");
		assertEquals(0, GameHost.reply(30).getInt("status"));
		assertTrue(IabHelper.ownedPurchases.containsKey("sword_equip"));
		GameHost.call("CompletePurchaseRequest", "{\"ndkhelper_event_category\":31,\"product_id\":\"coins\",\"identifier\":\"GPA.2\"}");
		JSONObject consumed = GameHost.reply(31);
		assertEquals(0, consumed.getInt("status"));
		// The consume reply names the product it consumed.
		assertEquals("coins", consumed.getString("product_id"));
		assertFalse(IabHelper.ownedPurchases.containsKey("coins"));

		// Completing again after consumption, or with an identifier that does not match the owned
		// order, must both reply status 100.
		GameHost.call("CompletePurchaseRequest", "{\"ndkhelper_event_category\":32,\"product_id\":\"coins\",\"identifier\":\"GPA.2\"}");
		assertEquals(100, GameHost.reply(32).getInt("status"));
		GameHost.call("CompletePurchaseRequest", "{\"ndkhelper_event_category\":33,\"product_id\":\"sword_equip\",\"identifier\":\"GPA.X\"}");
		assertEquals(100, GameHost.reply(33).getInt("status"));
	}

	@Test
	public void J28_restoreRepliesOwnedPurchases() throws Exception {
		GameHost.start();
		IabHelper.ownedPurchases.put("sword_equip", new Purchase(purchaseJson("sword_equip", "GPA.1", 0), "s"));
		// Restore lists what ownedPurchases holds under purchases, each entry with its product_id.
		GameHost.call("PurchaseRestoreRequest", "{\"ndkhelper_event_category\":34}");
		JSONObject reply = GameHost.reply(34);
		assertEquals(0, reply.getInt("status"));
		assertEquals("sword_equip", reply.getJSONArray("purchases").getJSONObject(0).getString("product_id"));
	}
}
