/*
 * Wraps the in-app billing helper so that purchase, restore, consume and product-detail requests
 * from the native side are answered as JSON messages sent through AndroidNDKHelper under an event
 * category id. The constructor creates the helper and starts setup. When setup succeeds, an
 * inventory query runs and reports the purchases already owned. Each public request stores its
 * category id in currentEventCategoryId, the asynchronous listeners read that field when they
 * answer, and SendMessage resets it to 0 after every send. A second request started before the
 * first is answered therefore overwrites the id the first listener will use. Failures become
 * numeric "status" values, and 0 means success.
 */
package jp.co.jalmelin.sushi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.android.vending.billing.util.IabException;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.easyndk.classes.AndroidNDKHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppBilling {
  private static final String TAG = "SUSHI_BILLING";
  /**
   * Category id used by mGotInventoryListener when no request has set currentEventCategoryId, as
   * with the inventory query started right after setup.
   */
  private static final long PurchaseListEventId = 608695143;
  /**
   * Static, so every instance shares it; each constructor call overwrites it, and DebugLog reads
   * it.
   */
  private static boolean isDebuggable = false;

  private final Activity mMainActivity;

  /**
   * Created in Initialize; every listener returns early when it is null.
   */
  IabHelper mHelper = null;
  /**
   * Last purchase reported by the purchase listener or the verify listener.
   */
  Purchase currentPurchase = null;
  /**
   * Category id of the request waiting for an answer; 0 means none. Each public request except
   * RetryTransactions sets it, and SendMessage clears it.
   */
  Long currentEventCategoryId = 0L;

  /**
   * Passed to launchPurchaseFlow; the helper only handles an activity result whose request code
   * matches it.
   */
  static final int RC_REQUEST = 10607;

  /**
   * The activity and the debug flag are set before Initialize, because Initialize builds the
   * helper with the activity and logs through DebugLog.
   */
  public InAppBilling(Activity context) {
    mMainActivity = context;
    isDebuggable = isDebuggable(context);
    Initialize();
  }

  public void Dispose() {
    if (mHelper != null) mHelper.dispose();
  }

  /**
   * Setup is asynchronous; its listener chains an inventory query, so owned purchases are reported
   * on start with currentEventCategoryId still 0, which sends them to PurchaseListEventId.
   */
  private void Initialize() {
    String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    DebugLog(TAG, "Creating IAB helper.");
    mHelper = new IabHelper(mMainActivity, base64EncodedPublicKey);
    mHelper.enableDebugLogging(MainActivity.isDebuggable());

    DebugLog(TAG, "Starting setup.");
    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
      public void onIabSetupFinished(IabResult result) {
        DebugLog(TAG, "Setup finished.");
        // On failure a dialog is shown through complain, and no inventory query follows, so
        // nothing is sent to the native side.
        if (!result.isSuccess()) {
          complain("ご利用の端末ではアプリ内課金がご利用いただけません。" + result);
          return;
        }

        // The helper may have been cleared while setup was running.
        if (mHelper == null) return;
        DebugLog(TAG, "Setup successful. Query inventory");
        mHelper.queryInventoryAsync(mGotInventoryListener);
      }
    });
  }

  /**
   * The payload goes in as developer payload and comes back as "payload" in the success message
   * from mPurchaseFinishedListener.
   */
  public void PurchaseRequest(Long eventCategoryId, String productId, String payload) {
    currentEventCategoryId = eventCategoryId;
    DebugLog(TAG, "PurcharseRequest:" + productId);

    mHelper.launchPurchaseFlow(mMainActivity, productId, RC_REQUEST,
      mPurchaseFinishedListener, payload);
  }

  /**
   * The answer is the list of purchased items built by mGotInventoryListener, sent to
   * eventCategoryId.
   */
  public void RestorePurchaseRequest(Long eventCategoryId) {
    currentEventCategoryId = eventCategoryId;
    mHelper.queryInventoryAsync(mGotInventoryListener);
  }

  /**
   * Uses the blocking queryInventory, so the calling thread waits for the result. Every failure
   * path answers {"status":100}. A sku containing "equip" is answered at once without consuming;
   * for example "sword_equip" gives status 0 here, while "coin_10" is consumed and answered later
   * by mConsumeFinishedListener.
   */
  public void CompleteTransaction(Long eventCategoryId, String productId, String identifier) {
    currentEventCategoryId = eventCategoryId;
    DebugLog(TAG, "CompleteTransaction:" + productId);
    List<String> productIds = new ArrayList<String>();
    JSONObject failedResponse = new JSONObject();
    try {
      failedResponse.put("status", 100);
    } catch (JSONException e){
      e.printStackTrace();
    }

    try {
      Inventory inventory = mHelper.queryInventory(true, productIds);
      Purchase purchase = inventory.getPurchase(productId);
      if (purchase == null) {
        DebugLog(TAG, "CompleteTransaction : Product not exists : " + productId);
        SendMessage(eventCategoryId, failedResponse);
        return;
      }
      // An order id that differs from identifier is treated like a missing purchase. A null
      // identifier throws here and ends in the generic catch, which also sends status 100.
      if (!identifier.equals(purchase.getOrderId())) {
        SendMessage(eventCategoryId, failedResponse);
        return;
      }
      if (purchase.getSku().contains("equip")) {
        JSONObject response = new JSONObject();
        try {
          response.put("status", 0);
          response.put("product_id", purchase.getSku());
          response.put("identifire", purchase.getOrderId());
        } catch (JSONException e) {
          e.printStackTrace();
        }
        SendMessage(eventCategoryId, response);
      } else {
        DebugLog(TAG, "CompleteTransaction : consumeAsync !!!!");
        // No message is sent yet, so currentEventCategoryId still holds eventCategoryId when the
        // consume listener answers.
        mHelper.consumeAsync(purchase, mConsumeFinishedListener);
      }
   } catch (IabException e) {
     DebugLog(TAG, "CompleteTransaction: IabException : " + e.getMessage());
     SendMessage(eventCategoryId, failedResponse);
     return;
   } catch (Exception e) {
     DebugLog(TAG, "CompleteTransaction: Exception : " + e.getMessage());
     SendMessage(eventCategoryId, failedResponse);
     return;
   }
  }

  /**
   * The listener captures eventCategoryId, so its answer goes to that id whatever
   * currentEventCategoryId holds by then. Ids without details are left out; if none have details,
   * the message is status 0 with an empty "products" array.
   */
  public void GetProductDetail(final Long eventCategoryId, final List<String> ProductIds) {
    currentEventCategoryId = eventCategoryId;
    mHelper.queryInventoryAsync(true, ProductIds, new IabHelper.QueryInventoryFinishedListener() {
      @Override
      public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        DebugLog(TAG, "Query inventory finished.");
        JSONObject response = new JSONObject();
        JSONArray list = new JSONArray();

        // Have we been disposed of in the meantime? If so, quit.
        if (mHelper == null) {
          return;
        }

        // Is it a failure?
        if (result.isFailure()) {
          DebugLog(TAG, "Query inventory failed.");
          CreateFailureMessage(result, response);
          SendMessage(eventCategoryId, response);
        } else {
          try {
            // The array is added before it is filled. Entries put into it afterwards still appear,
            // because the response holds that same array object.
            response.put("products", list);
            response.put("status", 0);
          } catch (JSONException e) {
            e.printStackTrace();
          }
          DebugLog(TAG, "Query inventory was successful.");
          try {
            // A JSONException stops the loop, but the response is still sent with the entries
            // added so far.
            for (String key : ProductIds) {
              if (inventory.hasDetails(key)) {
                SkuDetails detail = inventory.getSkuDetails(key);
                if (detail != null) {
                  JSONObject json = new JSONObject();
                  json.put("product_id",    detail.getSku());
                  json.put("title",         detail.getTitle());
                  json.put("price",         detail.getPrice());
                  json.put("description",   detail.getDescription());
                  json.put("currency_code", detail.getCurrencyCode());
                  list.put(json);
                }
              }
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
          SendMessage(eventCategoryId, response);
        }
      }
    });
  }

  /**
   * Does not set a category id, so the answer goes to whatever id is pending, or to
   * PurchaseListEventId when none is.
   */
  public void RetryTransactions() {
    mHelper.queryInventoryAsync(mGotInventoryListener);
  }

  IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
      DebugLog(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
      if (mHelper == null) return;

      JSONObject response = new JSONObject();

      // Already-owned is the only failure that sends nothing here; the verify listener answers it
      // once its inventory query finishes.
      if (result.isFailure()) {
        // Item already owned: look up the pending purchase so it can be verified
        if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
          mHelper.queryInventoryAsync(mGotInventoryForVerifyListener);
        } else {
          CreateFailureMessage(result, response);
          SendMessage(currentEventCategoryId, response);
        }
        return;
      }
      currentPurchase = purchase;
      try {
        response.put("status", 0);
        response.put("product_id", purchase.getSku());
        response.put("identifier", purchase.getOrderId());
        response.put("signature", purchase.getSignature());
        // The time is sent as a string rather than a JSON number.
        response.put("purchase_time", String.valueOf(purchase.getPurchaseTime()));
        response.put("receipt", purchase.getOriginalJson());
        response.put("payload", purchase.getDeveloperPayload());
      } catch (JSONException e) {
        e.printStackTrace();
      }

      SendMessage(currentEventCategoryId, response);
    }
  };

  /**
   * Collects every purchase whose state is 0 into a "purchases" array under status 0; an empty
   * inventory gives an empty array.
   */
  IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
      DebugLog(TAG, "Query inventory finished.");

      if (mHelper == null) {
        DebugLog(TAG, "mHelper not exists");
        return;
      }

      if (result.isFailure()) {
        JSONObject response = new JSONObject();
        CreateFailureMessage(result, response);
        SendMessage(currentEventCategoryId, response);
        return;
      }

      DebugLog(TAG, "Query inventory was successful.");
      List<Purchase> inventoryList = inventory.getAllPurchases();
      DebugLog(TAG, "Inventory size : " + inventoryList.size());
      JSONObject response = new JSONObject();
      try {
        JSONArray purchases = new JSONArray();
        for(Purchase purchase : inventoryList) {
          // Only send items in the purchased state.
          if(purchase.getPurchaseState() != 0) continue;

          JSONObject responseItem = new JSONObject();
          responseItem.put("product_id", purchase.getSku());
          responseItem.put("identifire", purchase.getOrderId());
          responseItem.put("signature", purchase.getSignature());
          responseItem.put("purchase_time", String.valueOf(purchase.getPurchaseTime()));
          responseItem.put("receipt", purchase.getOriginalJson());
          purchases.put(responseItem);
        }
        response.put("status", 0);
        response.put("purchases", purchases);
        DebugLog(TAG, "Purchased Item : " + response.toString());
      } catch (JSONException e) {
        e.printStackTrace();
        DebugLog(TAG, "Inventory query finished");
        return;
      }

      // Example: after RestorePurchaseRequest(42) the list goes to 42; after the setup query, with
      // the field at 0, it goes to 608695143.
      Long CategoryId = currentEventCategoryId;
      if (CategoryId == 0) CategoryId = PurchaseListEventId;
      SendMessage(CategoryId, response);
    }
  };

  /**
   * Answers a purchase attempt that failed as already owned, by sending one owned item in the same
   * shape as a successful purchase.
   */
  IabHelper.QueryInventoryFinishedListener mGotInventoryForVerifyListener = new IabHelper.QueryInventoryFinishedListener() {
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
      DebugLog(TAG, "mGotInventoryForVerifyListener");

      if (mHelper == null) {
        DebugLog(TAG, "mGotInventoryForVerifyListener : mHelper not exists");
        return;
      }

      if (result.isFailure()) {
        JSONObject response = new JSONObject();
        CreateFailureMessage(result, response);
        SendMessage(currentEventCategoryId, response);
        return;
      }

      DebugLog(TAG, "mGotInventoryForVerifyListener : Query inventory was successful.");
      List<Purchase> inventoryList = inventory.getAllPurchases();
      DebugLog(TAG, "mGotInventoryForVerifyListener : Inventory size : " + inventoryList.size());
      JSONObject response = new JSONObject();
      try {
        // The first state-0 purchase in inventory order is sent, whichever product it is, and the
        // method returns at once.
        for(Purchase purchase : inventoryList) {
          // Only send items in the purchased state.
          if(purchase.getPurchaseState() != 0) continue;

          currentPurchase = purchase;
          response.put("status", 0);
          response.put("product_id", purchase.getSku());
          response.put("identifier", purchase.getOrderId());
          response.put("signature", purchase.getSignature());
          response.put("purchase_time", String.valueOf(purchase.getPurchaseTime()));
          response.put("receipt", purchase.getOriginalJson());
          response.put("payload", purchase.getDeveloperPayload());
          DebugLog(TAG, "mGotInventoryForVerifyListener : send purchase for verify : " + response.toString());
          SendMessage(currentEventCategoryId, response);
          return;
        }
        DebugLog(TAG, "Purchased Item : " + response.toString());
      } catch (JSONException e) {
        e.printStackTrace();
      }
      // Reached when no purchase is in state 0 or a JSON error occurred. Status 5 is put into the
      // same object, so after a JSON error it can still hold fields written before the failure.
      DebugLog(TAG, "mGotInventoryForVerifyListener : error");
      try {
        response.put("status", 5);
        SendMessage(currentEventCategoryId, response);
      } catch (Exception e ) {
      }
    }
  };

  /**
   * On success, sends status 0 with the sku and order id to the pending category id. On failure it
   * only shows a dialog, so no message is sent and the pending id stays set.
   */
  IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
    public void onConsumeFinished(Purchase purchase, IabResult result) {
      DebugLog(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

      if (mHelper == null) {
        DebugLog(TAG, "helper not exists");
        return;
      }
      if (result.isSuccess()) {
        DebugLog(TAG, "Consumption successful. Provisioning.");
        JSONObject response = new JSONObject();
        try {
          response.put("status", 0);
          response.put("product_id", purchase.getSku());
          response.put("identifire", purchase.getOrderId());
        } catch (JSONException e) {
          e.printStackTrace();
          }
        SendMessage(currentEventCategoryId, response);
      }
      else {
        DebugLog(TAG, "Error while consuming!!");
        complain("Error while consuming: " + result);
      }
      DebugLog(TAG, "End consumption flow.");
    }
  };

  /**
   * The result of launchPurchaseFlow arrives here. The return value is the helper's answer, true
   * when it handled a result carrying RC_REQUEST.
   */
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
     return mHelper.handleActivityResult(requestCode, resultCode, data);
  }

  /**
   * Fills response only when result is a failure. Mapping: user cancel gives 2, code 4 gives 3,
   * code 3 gives 5, already owned gives 7, and any other code gives 5 with the helper's message
   * appended to error_description.
   */
  private void CreateFailureMessage(IabResult result, JSONObject response) {
    if (result.isFailure()) {
      try {
        switch(result.getResponse()) {
          case IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED:
            response.put("status", 2);
            response.put("error_description", "キャンセルされました。");
          break;
          case 4:
            response.put("status", 3);
            response.put("error_description", "ご購入いただけないアイテムです。");
            break;
          case 3:
            response.put("status", 5);
            response.put("error_description", "ご利用の端末ではアプリ内課金がご利用いただけません。");
            break;
          case IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
            response.put("status", 7);
            response.put("error_description", "前回購入したアイテムを処理中です。\nしばらくお待ちください。");
            break;
          default:
            response.put("status", 5);
            response.put("error_description", "Google Playへの問い合わせでエラーが発生しました。" + result.getMessage());
            break;
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
      DebugLog(TAG, "PurchaseResponseCallBack :: " + response.toString());
      DebugLog(TAG, "Error purchasing: " + result);
      return;
    }
  }

  public static boolean isDebuggable(Context ctx)
  {
      boolean debuggable = false;

      PackageManager pm = ctx.getPackageManager();
      try
      {
          ApplicationInfo appinfo = pm.getApplicationInfo(ctx.getPackageName(), 0);
          // A nonzero AND with FLAG_DEBUGGABLE means the app was built debuggable; if the package
          // lookup fails, the value stays false.
          debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
      }
      catch(PackageManager.NameNotFoundException e)
      {
          /*debuggable variable will remain false*/
      }

      return debuggable;
  }

  /**
   * Logs only when the static flag is set, adding a "[Billing]" prefix to each message.
   */
  private void DebugLog(String tag, String msg) {
    if (isDebuggable)
      Log.d(tag, "[Billing] " + msg);

  }

  /**
   * Always logs at error level, even in non-debuggable builds, and then shows the message in a
   * dialog.
   */
  void complain(String message) {
    Log.e(TAG, "**** Billing Error: " + message);
    alert("Error: " + message);
  }

  void alert(String message) {
AlertDialog.Builder bld = new AlertDialog.Builder(mMainActivity);
bld.setMessage(message);
bld.setNeutralButton("OK", null);
bld.create().show();
  }

  /**
   * Clears the pending id after every send, so a later answer that reads currentEventCategoryId
   * sees 0 unless a new request has set it.
   */
  public void SendMessage(Long eventCategoryId, JSONObject message)
{
    AndroidNDKHelper.SendMessageWithParameters(eventCategoryId, message);
    currentEventCategoryId = 0L;
  }

}
