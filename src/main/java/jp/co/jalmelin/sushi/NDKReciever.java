/*
 * Connects native game code to Android services: most public handlers take a JSONObject of
 * parameters, read the fields they need, and pass them to a helper for billing, Facebook, Twitter,
 * alarms, location, HTTP, QR reading, tracking or ads, or act on them directly with dialogs and
 * intents. Replies go back through AndroidNDKHelper.SendMessageWithParameters, keyed by the
 * "ndkhelper_event_category" value the caller supplied, or by a fixed event id for messages the
 * native side did not request. The activity must forward its lifecycle calls and activity results
 * here so the QR reader, billing, ads, Twitter, mail and location flows can finish. State kept
 * between calls is limited to the helpers built in the constructor, the pending mail category, the
 * lazily created QR reader and the loading-indicator flag.
 */
package jp.co.jalmelin.sushi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.easyndk.classes.AndroidNDKHelper;
import com.facebook.Session;
import com.facebook.SessionState;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one instance of each helper, created when the object is constructed, so every handler
 * below reuses the same billing, social, alarm and location objects for the life of the activity.
 */
public class NDKReciever {
    private static final String TAG = "SUSHI";
    /**
     * Request codes for startActivityForResult; handleActivityResult matches TWITTER_RESULT_ID and
     * MAIL_RESULT_ID, and SendMail starts the mail chooser with MAIL_RESULT_ID so its result comes
     * back here.
     */
    static final int TWITTER_RESULT_ID = 100;
    static final int MAIL_RESULT_ID = 101;
    static final int LINE_RESULT_ID = 102;
    static final int LOAD_PICTURE_RESULT_ID = 103;
    static final int EXPORT_RESULT_ID = 104;
    private FacebookHelper fbHelper;
    private TwitterHelper twHelper;
    private InAppBilling billingHelper;
    private ApplicationAlarmManager alarmManager;
    private LocationHelper locationHelper;
    /**
     * True between a ShowLoadingIndicator call and the next HideLoadingIndicator, so repeated show
     * or hide requests from native reach the activity only once each.
     */
    private boolean nativeLoadingIndicatorDisplayed = false;
    private final Handler handler = new Handler();
    /**
     * Event category of the most recent SendMail, held until the mail activity returns; a second
     * SendMail before that result overwrites it, so only the latest caller gets the reply.
     */
    private Long pendingEventCategoryId;
    /**
     * Created on the first ReadQrcode and then kept, so later reads reuse it along with the event
     * category it was built with.
     */
    private QRReaderController qrReader = null;
    private final MainActivity context;
    private ProgressBar nativeLoadingIndicator;
    private UnityAdHelper unityAdHelper = null;
    
    /**
     * Builds every helper up front; billing and ads are given MainActivity.getActivity() rather
     * than the passed context, which the dialogs and intents below use instead.
     */
    public NDKReciever(MainActivity context) {
        this.context = context;
        fbHelper = new FacebookHelper();
        twHelper = new TwitterHelper();
        billingHelper = new InAppBilling(MainActivity.getActivity());
        alarmManager = new ApplicationAlarmManager();
        locationHelper = new LocationHelper();
        unityAdHelper = new UnityAdHelper(MainActivity.getActivity());
    }
    
    /**
     * The QR reader only exists after ReadQrcode, so pause and resume are forwarded only when it
     * has been created.
     */
    public void onPause(){
        if(qrReader != null){
            qrReader.pause();
        }
    }
    public void onResume(){
        if(qrReader != null){
            qrReader.resume();
        }
        // The ad helper is resumed on every resume, whether or not an ad has been shown.
        unityAdHelper.onResume(MainActivity.getActivity());
    }
    public void onDestroy(){
        // Releases the billing connection when the activity is destroyed.
        if(billingHelper != null) billingHelper.Dispose();
    }
    /**
     * Routes a result by request code: billing first, then Twitter, then mail; any other code is
     * given to the location helper, and for that branch the method still reports false because
     * handled is never set.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        if(InAppBilling.RC_REQUEST == requestCode) {
            //--- ActivityResult for product purchase
            handled = billingHelper.handleActivityResult(requestCode, resultCode, data);
        }else if(requestCode == TWITTER_RESULT_ID){
            handled = twHelper.handleActivityResult(requestCode, resultCode, data);
        }else if(requestCode == MAIL_RESULT_ID){
            handled = onMailResult(resultCode);
        }else{
            locationHelper.OnActivityResult(requestCode, resultCode, data);
        }
        return handled;
    }
    
    /**
     * Shows a two-button confirm dialog and replies "1" for the positive button and "0" for any
     * other button. The fields are read in order, so if "ok_title" is missing the getString throws
     * there, cancel_title stays null and event_category stays 0, yet the dialog is still shown and
     * the reply goes to category 0.
     */
    public void NativeConfirmHandler(JSONObject prms){
        String title = null;
        String message = null;
        String ok_title = null;
        String cancel_title = null;
        long event_category = 0;
        try {
            title = prms.getString("title");
            message = prms.getString("message");
            ok_title = prms.getString("ok_title");
            cancel_title = prms.getString("cancel_title");
            event_category = prms.getLong("ndkhelper_event_category");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Copied into a final local so the anonymous listener can read it when the button is
        // pressed.
        final long called_event_category = event_category;
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons share this listener; only BUTTON_POSITIVE (-1) changes the result,
                // so BUTTON_NEGATIVE (-2) leaves it at "0".
                String result = "0";
                switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    result = "1";
                    break;
                }
                JSONObject prmsToSend = null;
                try {
                    prmsToSend = new JSONObject();
                    prmsToSend.put("confirm_result", result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                AndroidNDKHelper.SendMessageWithParameters(called_event_category, prmsToSend);
            }
        };
        // Built on the activity passed to the constructor, so the dialog appears over that
        // activity's window.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title).setMessage(message).setPositiveButton(ok_title, dialogClickListener)
            .setNegativeButton(cancel_title, dialogClickListener).show();
    }
    
    /**
     * Turns the "product_ids" array into a list of strings and asks billing for their details; if
     * either key is missing the method returns early and nothing is requested or reported.
     */
    public void QueryItems(JSONObject prms){
        MainActivity.DebugLog("NDKReceiver::QueryItems");
        JSONArray jsonProductIds;
        Long event_category;
        try {
            jsonProductIds = prms.getJSONArray("product_ids");
            event_category = prms.getLong("ndkhelper_event_category");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        try{
            ArrayList<String> productIds = new ArrayList<String>();
            if(jsonProductIds != null){
                for (int i = 0; i < jsonProductIds.length(); i++){
                    // Each element goes through toString, so a numeric id such as 42 becomes "42"
                    // and string ids pass through unchanged.
                    productIds.add(jsonProductIds.get(i).toString());
                }
                billingHelper.GetProductDetail(event_category, productIds);
            }
        }catch(JSONException e){}
    }
    /**
     * All three fields must be present; a missing one stops the purchase before billing is called,
     * and the native side is told nothing.
     */
    public void PurchaseRequest(JSONObject prms){
        try {
            String productId = prms.getString("product_id");
            String payload = prms.getString("payload");
            Long event_category = prms.getLong("ndkhelper_event_category");
            MainActivity.DebugLog("NDKReceiver::PurchaseRequest : product_id : " + productId + " payload : " + payload);
            billingHelper.PurchaseRequest(event_category, productId, payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Hands the product id and transaction identifier to billing so it can finish the purchase and
     * reply under the given category.
     */
    public void CompletePurchaseRequest(JSONObject prms){
        try{
            String productId = prms.getString("product_id");
            String identifier = prms.getString("identifier");
            Long event_category = prms.getLong("ndkhelper_event_category");
            billingHelper.CompleteTransaction(event_category, productId, identifier);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Only writes log lines: on RESULT_OK it reads the SKU from the INAPP_PURCHASE_DATA JSON, on
     * RESULT_CANCELED it logs the cancel, and it sends nothing back to native.
     */
    public void PurchaseResponse(final int requestCode, final int resultCode, final Intent data) {
        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
 
        if (resultCode == Activity.RESULT_OK) {
            try {
                JSONObject jo = new JSONObject(purchaseData);
                String sku = jo.getString("productId");
                MainActivity.DebugLog("[Billing] You have bought the " + sku + ". Excellent choice, adventurer!");
            }
            catch (JSONException e) {
                MainActivity.DebugLog("[Billing] Failed to parse purchase data.");
                e.printStackTrace();
            }
        }else if(resultCode == Activity.RESULT_CANCELED){
            MainActivity.DebugLog("[Billing] canceled");
        }
    }
    
    /**
     * Asks billing to restore earlier purchases; the reply is left to billing and goes under the
     * supplied category.
     */
    public void PurchaseRestoreRequest(JSONObject prms){
        try {
            MainActivity.DebugLog("[Billing] PurchaseRestoreRequest");
            Long event_category = prms.getLong("ndkhelper_event_category");
            billingHelper.RestorePurchaseRequest(event_category);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Needs user_id and username as well as the category; all three go to the Facebook helper,
     * which fetches the picture.
     */
    public void FacebookDownloadPicture(JSONObject prms){
        try {
            MainActivity.DebugLog("[FB] Download picture ndk : "+prms.toString());
            Long eventCategory = prms.getLong("ndkhelper_event_category");
            String facebookId = prms.getString("user_id");
            String facebookUsername = prms.getString("username");
            fbHelper.downloadProfilePicture(eventCategory, facebookId, facebookUsername);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Starts a Facebook login whose outcome the helper reports under the given category.
     */
    public void FacebookLogin(JSONObject prms){
        try {
            MainActivity.DebugLog("[NDK] FacebookLogin"+prms.toString());
            Long eventCategory = prms.getLong("ndkhelper_event_category");
            fbHelper.login(eventCategory);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * The helper takes url before filename here, while shareFacebook takes filename before url;
     * keep the argument order matched to each helper method.
     */
    public void FacebookInitialLogin(JSONObject prms){
        try {
            MainActivity.DebugLog("[NDK] FacebookInitialLogin"+prms.toString());
            Long eventCategory = prms.getLong("ndkhelper_event_category");
            String title = prms.getString("title");
            String content = prms.getString("content");
            String filename = prms.getString("filename");
            String url = prms.getString("url");
            fbHelper.initialLogin(eventCategory, title, content, url, filename);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * The category is read but not passed on; a missing key still throws before logout runs, so
     * the session stays open in that case.
     */
    public void FacebookLogout(JSONObject prms){
        try {
            MainActivity.DebugLog("[NDK] FacebookLogout"+prms.toString());
            Long eventCategory = prms.getLong("ndkhelper_event_category");
            fbHelper.logout();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Session-state callbacks from the Facebook SDK are forwarded unchanged so the helper can
     * finish pending login or share steps.
     */
    public void FacebookSessionChanged(Session session, SessionState state, Exception exception){
        fbHelper.FacebookSessionChanged(session, state, exception);
    }
    public void FacebookFriendList(JSONObject prms){
        try {
            MainActivity.DebugLog("[NDK] FacebookFriendList"+prms.toString());
            Long eventCategory = prms.getLong("ndkhelper_event_category");
            fbHelper.getFriends(eventCategory);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * The friend id array is passed on as a JSONArray without being converted; title, message and
     * data must all be present or nothing is sent.
     */
    public void FacebookSendRequest(JSONObject prms){
        try {
            MainActivity.DebugLog("[NDK] FacebookSendRequest"+prms.toString());
            Long eventCategory = prms.getLong("ndkhelper_event_category");
            JSONArray fbUserIds = prms.getJSONArray("friend_id_list");
            String title = prms.getString("title");
            String message = prms.getString("message");
            String data = prms.getString("data");
            fbHelper.sendRequest(eventCategory, fbUserIds, title, message, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Same fields as FacebookSendRequest, but sent through the helper's invite path.
     */
    public void FacebookSendInviteRequest(JSONObject prms){
        try {
            MainActivity.DebugLog("[NDK] FacebookSendInviteRequest"+prms.toString());
            Long eventCategory = prms.getLong("ndkhelper_event_category");
            JSONArray fbUserIds = prms.getJSONArray("friend_id_list");
            String title = prms.getString("title");
            String message = prms.getString("message");
            String data = prms.getString("data");
            fbHelper.sendInviteRequest(eventCategory, fbUserIds, title, message, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Asks the helper to read every pending request and reply under the category.
     */
    public void FacebookReadAllRequest(JSONObject prms){
        try {
            MainActivity.DebugLog("[NDK] FacebookReadAllRequest"+prms.toString());
            Long eventCategory = prms.getLong("ndkhelper_event_category");
            fbHelper.readAllRequest(eventCategory);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * request_ids is handed to the helper as a JSONArray for deletion.
     */
    public void FacebookDeleteRequests(JSONObject prms){
        try {
            MainActivity.DebugLog("[NDK] FacebookDeleteRequests"+prms.toString());
            Long eventCategory = prms.getLong("ndkhelper_event_category");
            JSONArray requestIds = prms.getJSONArray("request_ids");
            fbHelper.deleteRequest(eventCategory, requestIds);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Any exception from the helper, not only JSON errors, is caught and dropped here, so a bad
     * intent string has no visible effect.
     */
    public void ProcessFacebookRequest(String intentString){
        try {
            fbHelper.processRequest(intentString);
        }catch (Exception e){
            
        }
    }
    /**
     * Passes filename before url, the reverse of initialLogin.
     */
    public void ShareFacebook(JSONObject prms){
        try {
            MainActivity.DebugLog("[NDK] ShareFacebook"+prms.toString());
            Long eventCategory = prms.getLong("ndkhelper_event_category");
            String title = prms.getString("title");
            String content = prms.getString("content");
            String filename = prms.getString("filename");
            String url = prms.getString("url");
            fbHelper.shareFacebook(eventCategory, title, content, filename, url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Starts Twitter login; its activity result comes back through handleActivityResult under
     * TWITTER_RESULT_ID.
     */
    public void TwitterLogin(JSONObject prms){
        try {
            MainActivity.DebugLog("[NDK] TwitterLogin"+prms.toString());
            Long eventCategory = prms.getLong("ndkhelper_event_category");
            twHelper.login(eventCategory);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Unlike FacebookLogout, the category is passed to the helper.
     */
    public void TwitterLogout(JSONObject prms){
        try {
            MainActivity.DebugLog("[NDK] TwitterLogiout"+prms.toString());
            Long eventCategory = prms.getLong("ndkhelper_event_category");
            twHelper.logout(eventCategory);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    public void TwitterFriendIdList(JSONObject prms){
        try {
            MainActivity.DebugLog("[NDK] TwitterFriendIdList"+prms.toString());
            Long eventCategory = prms.getLong("ndkhelper_event_category");
            // user_id arrives as a string and is parsed as base 10, e.g. "12345" gives 12345; a
            // non-numeric string throws NumberFormatException, which this catch does not cover, so
            // it reaches the caller.
            Long userId = Long.parseLong(prms.getString("user_id"), 10);
            twHelper.getFriendIds(eventCategory, userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * The friend id array is handed over as JSON; the helper looks up user details for those ids.
     */
    public void TwitterFriendInfo(JSONObject prms){
        try {
            MainActivity.DebugLog("[NDK] TwitterLogin"+prms.toString());
            Long eventCategory = prms.getLong("ndkhelper_event_category");
            JSONArray userIds = prms.getJSONArray("friend_id_list");
            twHelper.getFriendInfo(eventCategory, userIds);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Same input shape as TwitterFriendInfo, but sent through the helper's not-playing lookup.
     */
    public void TwitterNotPlayingFriendInfo(JSONObject prms){
        try {
            MainActivity.DebugLog("[NDK] TwitterNotPlayingFriendInfo"+prms.toString());
            Long eventCategory = prms.getLong("ndkhelper_event_category");
            JSONArray userIds = prms.getJSONArray("friend_id_list");
            twHelper.getNotPlayingFriendInfo(eventCategory, userIds);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * The "requests" array is passed through untouched for the helper to send.
     */
    public void TwitterSendRequest(JSONObject prms){
        try {
            MainActivity.DebugLog("[NDK] TwitterSendRequest"+prms.toString());
            Long eventCategory = prms.getLong("ndkhelper_event_category");
            JSONArray requests = prms.getJSONArray("requests");
            twHelper.sendRequest(eventCategory, requests);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Both the image URL and the user id are needed; the helper downloads the image and reports
     * under the category.
     */
    public void TwitterDownloadPicture(JSONObject prms){
        try {
            MainActivity.DebugLog("[NDK] TwitterDownloadPicture"+prms.toString());
            Long eventCategory = prms.getLong("ndkhelper_event_category");
            String url = prms.getString("profile_image_url");
            String userId = prms.getString("user_id");
            twHelper.downloadProfilePicture(eventCategory, url, userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Receives the OAuth callback URI from the activity and lets the helper finish authorisation.
     */
    public void ProcessTwitterOAuth(Uri uri){
        twHelper.processOAuth(uri);
    }
    
    
    /**
     * seconds_after and alarm_type must be integers; the category is read but not used, though a
     * missing one still stops the alarm from being set.
     */
    public void SetAlarm(JSONObject prms){
        try {
            MainActivity.DebugLog("[NDK] SetAlarm"+prms.toString());
            Long eventCategory = prms.getLong("ndkhelper_event_category");
            String message = prms.getString("alarm_body");
            int secondsAfter = prms.getInt("seconds_after");
            int alarmType = prms.getInt("alarm_type");
            alarmManager.SetAlarm(MainActivity.getActivity(), alarmType, secondsAfter, message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Cancels only the alarm of the given type; the category key must still be present.
     */
    public void RemoveAlarm(JSONObject prms){
        try {
            MainActivity.DebugLog("[NDK] RemoveAlarm"+prms.toString());
            Long eventCategory = prms.getLong("ndkhelper_event_category");
            int alarmType = prms.getInt("alarm_type");
            alarmManager.CancelAlarm(MainActivity.getActivity(), alarmType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Ignores prms and cancels alarm types 1 and 2 directly.
     */
    public void RemoveAllAlarm(JSONObject prms){
        alarmManager.CancelAlarm(MainActivity.getActivity(), 1);
        alarmManager.CancelAlarm(MainActivity.getActivity(), 2);
    }
    
    /**
     * The Twitter helper receives content, filename and url in that order together with the
     * category.
     */
    public void ShareTwitter(JSONObject prms){
        try {
            MainActivity.DebugLog("[NDK] ShareTwitter"+prms.toString());
            Long eventCategory = prms.getLong("ndkhelper_event_category");
            String content = prms.getString("content");
            String filename = prms.getString("filename");
            String url = prms.getString("url");
            twHelper.shareTwitter(eventCategory, content, filename, url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The category is stored in the field before the other keys are read, so if a later key is
     * missing the field is already overwritten even though no mail screen opens.
     */
    public void SendMail(JSONObject prms){
        try {
            MainActivity.DebugLog("[NDK] SendMail"+prms.toString());
            pendingEventCategoryId = prms.getLong("ndkhelper_event_category");
            String content = prms.getString("mail_content");
            String title = prms.getString("mail_title");
            String send_to = prms.getString("send_to");
            
            Intent intent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type limits the chooser to apps that handle email.
            intent.setType("message/rfc822");
            if (send_to != null) {
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { send_to });
            }
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
            // Newlines become <br /> before Html.fromHtml, which would otherwise fold them into
            // spaces; e.g. "a\nb" becomes "a<br />b" and then a styled text with a line break.
            intent.putExtra(android.content.Intent.EXTRA_TEXT,Html.fromHtml(content.replaceAll("\n", "<br />")));
            // The result returns through handleActivityResult, which calls onMailResult with
            // MAIL_RESULT_ID.
            context.startActivityForResult(intent, MAIL_RESULT_ID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Sends the raw result code as a decimal string, e.g. RESULT_OK gives "-1" and RESULT_CANCELED
     * gives "0", to the category saved by SendMail, and always reports the result as handled.
     */
    private boolean onMailResult(int resultCode) {
        String s = String.valueOf(resultCode);
        try {
            JSONObject prmsToSend = new JSONObject();
            prmsToSend.put("mail_result", s);
            AndroidNDKHelper.SendMessageWithParameters(pendingEventCategoryId, prmsToSend);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }
    
    /**
     * The category is read but unused; url and title go to the activity's web view.
     */
    public void OpenWebView(JSONObject prms){
        try {
            MainActivity.DebugLog("[NDK] OpenWebView"+prms.toString());
            Long eventCategory = prms.getLong("ndkhelper_event_category");
            String url = prms.getString("url");
            String title = prms.getString("title");
            context.ShowWebView(url, title);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Shows an input dialog pre-filled with "text"; Ok replies with the edited text and result
     * "1", Cancel with "" and "0". Only the buttons have listeners, so dismissing the dialog
     * another way sends no reply, and any exception while building it is swallowed with no dialog
     * and no reply.
     */
    public void InputAlert(JSONObject prms){
        try {
            MainActivity.DebugLog("[NDK] InputAlert"+prms.toString());
            final long eventCategory = prms.getLong("ndkhelper_event_category");
            String text = prms.getString("text");
            String title = prms.getString("title");
            String message = prms.getString("message");
    
            // Declared final so the Ok listener reads its contents when pressed, not when the
            // dialog is built.
            final EditText input = new EditText(MainActivity.getActivity());
            input.setText(text);
    
            new AlertDialog.Builder(MainActivity.getActivity())
            .setTitle(title)
            .setMessage(message)
            .setView(input)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Editable value = input.getText();
                    try {
                              JSONObject    prmsToSend = new JSONObject();
                              prmsToSend.put("input_alert_text", value.toString());
                              prmsToSend.put("input_alert_result", "1");
                        AndroidNDKHelper.SendMessageWithParameters(eventCategory, prmsToSend);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                              JSONObject    prmsToSend = new JSONObject();
                              prmsToSend.put("input_alert_text", "");
                              prmsToSend.put("input_alert_result", "0");
                        AndroidNDKHelper.SendMessageWithParameters(eventCategory, prmsToSend);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Canceled.
                }
            }).show();
        } catch (Exception e) {
        }
    }
    
    /**
     * The flag makes repeated show requests harmless; only the first one before a hide reaches the
     * activity.
     */
    public void ShowLoadingIndicator(JSONObject json) {
        if (nativeLoadingIndicatorDisplayed)
            return;
        nativeLoadingIndicatorDisplayed = true;
        context.ShowLoadingIndicator();
    }
    
    /**
     * A hide with no matching show is ignored, so the activity's hide is never called twice in a
     * row.
     */
    public void HideLoadingIndicator(JSONObject json) {
        if (!nativeLoadingIndicatorDisplayed)
            return;
        nativeLoadingIndicatorDisplayed = false;
        context.HideLoadingIndicator();
    }
    
    /**
     * Always replies: "1" once the text is on the clipboard, "0" if a key is missing.
     * eventCategory starts at 0, so if the category key itself is missing the "0" reply goes to
     * category 0.
     */
    public void CopyToClipboard(JSONObject prms){
        Long eventCategory = 0l;
        boolean isSuccess = false;
        try{
            MainActivity.DebugLog("[NDK] CopyToClipboard" + prms.toString());
            eventCategory = prms.getLong("ndkhelper_event_category");
            String content = prms.getString("content");
            // This local shadows the context field and uses the activity from
            // MainActivity.getActivity().
            Context context = MainActivity.getActivity();
            // Below Honeycomb (API 11) only the older text ClipboardManager exists; newer systems
            // use the content ClipboardManager with a ClipData labelled "invite_code".
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(content);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("invite_code", content);
                clipboard.setPrimaryClip(clip);
            }
            isSuccess = true;
        }catch(JSONException e){
            e.printStackTrace();
        }
        try {
            JSONObject prmsToSend = new JSONObject();
            if(isSuccess){
                prmsToSend.put("copy_to_clipboard_result", "1");
            }else{
                prmsToSend.put("copy_to_clipboard_result", "0");
            }
            AndroidNDKHelper.SendMessageWithParameters(eventCategory, prmsToSend);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Opens the store page for this app's own package; prms is not read.
     */
    public void RedirectToAppStore(JSONObject prms){
        // Get application id.
        final String appPackageName = context.getPackageName();
        try {
            // Try direct navigation to application page.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException e) {
            // Access application page through the browser.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }
    /**
     * Shares only "content" as plain text; filename and url must still be present or the share is
     * never started.
     */
    public void ShareOther(JSONObject prms){
        try {
            MainActivity.DebugLog("[NDK] ShareOther"+prms.toString());
            Long eventCategory = prms.getLong("ndkhelper_event_category");
            String content = prms.getString("content");
            String filename = prms.getString("filename");
            String url = prms.getString("url");
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, content);
            MainActivity.getActivity().startActivity(shareIntent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Replies with an object that maps each requested string to "1" if
     * SystemHelper.appInstalledOrNot accepts it and "0" if not, e.g. ["a","b"] with only "a"
     * accepted gives {"a":"1","b":"0"}. Duplicates collapse into one key, and on a JSON error the
     * reply is the plain string "0".
     */
    public void CanOpenApp(JSONObject prms){
        Long eventCategory = 0l;
        try{
            MainActivity.DebugLog("[NDK] CanOpenApp" + prms.toString());
            eventCategory = prms.getLong("ndkhelper_event_category");
            JSONArray urls = prms.getJSONArray("urls");
            JSONObject prmsToSend = new JSONObject();
            JSONObject resultParams = new JSONObject();
            for (int i = 0; i < urls.length(); i++) {
                String url = urls.get(i).toString();
                if(SystemHelper.appInstalledOrNot(url)){
                    resultParams.put(url, "1");
                }else{
                    resultParams.put(url, "0");
                }
            }
            prmsToSend.put("can_open_app_result", resultParams);
            AndroidNDKHelper.SendMessageWithParameters(eventCategory, prmsToSend);
        }catch(JSONException e){
            e.printStackTrace();
            try {
                JSONObject prmsToSend = new JSONObject();
                prmsToSend.put("can_open_app_result", "0");
                AndroidNDKHelper.SendMessageWithParameters(eventCategory, prmsToSend);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }
    /**
     * Chooses how to open the target by "type": 0 parses url as an intent: URI, 1 sends
     * ACTION_SEND with the decoded url as its data, 2 shares content with an explicit component,
     * and any other value opens url in the browser.
     */
    public void OpenApp(JSONObject prms){
        try {
            MainActivity.DebugLog("[NDK] CanOpenApp"+prms.toString());
            Long eventCategory = prms.getLong("ndkhelper_event_category");
            String url = prms.getString("url");
            String content = prms.getString("content");
            int type = prms.getInt("type");
            if(type == 0){
                try{
                    // Parse and launch failures for type 0 are caught and only printed, so an
                    // invalid intent URI does nothing.
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    MainActivity.getActivity().startActivity(intent);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }else if(type == 1){
                // The url is percent-decoded first, e.g. "%3A" becomes ":", before being used as
                // the intent's data URI.
                Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse( URLDecoder.decode(url) ) );
                MainActivity.getActivity().startActivity(intent);
            }else if(type == 2){
                // Targets one fixed component of another package by name, sharing only content as
                // plain text.
                ComponentName component = new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker");
                Intent oShareIntent = new Intent();
                oShareIntent.setComponent(component);
                oShareIntent.setType("text/plain");
                oShareIntent.putExtra(Intent.EXTRA_TEXT, content);
                MainActivity.getActivity().startActivity(oShareIntent);
            }else{
                if(url.contains("http://") || url.contains("https://")){
                    SystemHelper.openBrowser(url);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Picks the link to act on: the intent link by default; when MainActivity.initialURLScheme
     * passes its checks against the empty string and the intent link, both are parsed and the
     * launch link is used if only the intent link fails to parse, or the empty string if both
     * fail.
     */
    private String GetURLScheme(String intentSchemeURL){
        String targetURLScheme = intentSchemeURL;
        if(MainActivity.initialURLScheme != "" && (MainActivity.initialURLScheme != intentSchemeURL)){
            if(intentSchemeURL == "" && MainActivity.initialURLScheme == ""){
                targetURLScheme = "";
            }else{
                List<NameValuePair> initialParams = ParseURL(MainActivity.initialURLScheme);
                List<NameValuePair> intentParams = ParseURL(intentSchemeURL);
                if(initialParams == null && intentParams == null){
                    targetURLScheme = "";
                }else if(intentParams == null){
                    targetURLScheme = MainActivity.initialURLScheme;
                }
            }
        }
        return targetURLScheme;
    }

    /**
     * Both receivers see the same chosen link, so one URL with both an i and an h parameter
     * triggers both messages. initialURLScheme is cleared afterwards, so later calls act on the
     * intent link alone.
     */
    public void OnURLScheme(String intentSchemeURL){    
        MainActivity.DebugLog("[OnURLScheme] initial : "+MainActivity.initialURLScheme);
        MainActivity.DebugLog("[OnURLScheme] intent : "+intentSchemeURL);
        
        String targetURLScheme = GetURLScheme(intentSchemeURL);
        
        MainActivity.DebugLog("[OnURLScheme] target : "+targetURLScheme);
        
        InviteCodeReceived(targetURLScheme);
        HeartLinkReceived(targetURLScheme);
        MainActivity.initialURLScheme = "";
    }
    public void InviteCodeReceived(String urlstring){
        if(urlstring.contains("sushitama://")){
            // Parsed only to check that the string is a valid URI; GetURLValue parses it again to
            // find the value.
            List<NameValuePair> params = ParseURL(urlstring);
            if(params != null){
                String code = GetURLValue(urlstring, "i");
                if(code != ""){
                    MainActivity.DebugLog("[InviteCodeReceived]"+urlstring);
                    // A fixed event id rather than a caller's category, since this message is sent
                    // without any request from native.
                    long InviteCodeReceivedEvent = 304645222;
                    JSONObject prmsToSend = null;
                    try {
                              prmsToSend = new JSONObject();
                              prmsToSend.put("invite_code", code);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    AndroidNDKHelper.SendMessageWithParameters(InviteCodeReceivedEvent, prmsToSend);
                }
            }
        }
    }
    public void HeartLinkReceived(String urlstring){
        if(urlstring.contains("sushitama://")){
            List<NameValuePair> params = ParseURL(urlstring);
            if(params != null){
                String key = GetURLValue(urlstring, "h");
                if(key != ""){
                    long HeartLinkReceivedEvent = 2519358999l;
                    MainActivity.DebugLog("[HeartLinkReceived]"+urlstring);
                    JSONObject prmsToSend = null;
                    try {
                              prmsToSend = new JSONObject();
                              prmsToSend.put("key", key);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    AndroidNDKHelper.SendMessageWithParameters(HeartLinkReceivedEvent, prmsToSend);
                }
            }
        }
    }
    
    /**
     * Pushes shake_result "1" to a fixed event id whenever the activity reports a shake; no
     * request from native is needed.
     */
    public void ShakeGestureDetected(){
        JSONObject prmsToSend = null;
        try {
            prmsToSend = new JSONObject();
            prmsToSend.put("shake_result", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        long ShakeGestureEvent = 1759845146l;
        AndroidNDKHelper.SendMessageWithParameters(ShakeGestureEvent, prmsToSend);
    }

    /**
     * Replies under the caller's category with user_location_result: the string "1" when location
     * services are unavailable or writing the coordinates fails, otherwise an object with latitude
     * and longitude, so native tells the cases apart by the value's type.
     */
    public void GetUserLocation(JSONObject prms){
        MainActivity.DebugLog("NDKReciever::GetUserLocation");
        JSONObject prmsToSend = null;
        Long eventCategory = 0L;
        try{
            MainActivity.DebugLog("[NDK] GetUserLocation" + prms.toString());
            eventCategory = prms.getLong("ndkhelper_event_category");
        }catch(JSONException e){
            e.printStackTrace();
            return;
        }
        if (!locationHelper.servicesConnected()) {
            // Google Play services is not available 
            try {
                prmsToSend = new JSONObject();
                    prmsToSend.put("user_location_result", "1");
                } catch (JSONException e) {
                e.printStackTrace();
            }
            AndroidNDKHelper.SendMessageWithParameters(eventCategory, prmsToSend);
        }else{
            Location location = locationHelper.getLocation();
            MainActivity.DebugLog("NDKReciever::GetUserLocation : " + location.toString());
            try {
                prmsToSend = new JSONObject();
                JSONObject locationPrms = new JSONObject();
                locationPrms.put("latitude", location.getLatitude());
                locationPrms.put("longitude", location.getLongitude());
                prmsToSend.put("user_location_result", locationPrms);
            } catch (JSONException e) {
                MainActivity.DebugLog("NDKReciever::GetUserLocation : write location failed");
                try {
                    prmsToSend = new JSONObject();
                    prmsToSend.put("user_location_result", "1");
                } catch (JSONException e1) {
                    MainActivity.DebugLog("NDKReciever::GetUserLocation : write error data failed");
                    e1.printStackTrace();
                }
                
            }
            AndroidNDKHelper.SendMessageWithParameters(eventCategory, prmsToSend);
    

        }
        
        
    }
    
    
    
    
    /**
     * url, data, timeout and headers are all required; a new client is made for each call and is
     * given the category and request_id. The headers object is read while the call's arguments are
     * built, so a missing "headers" stops the request after the client exists but before it
     * starts.
     */
    public void StartHttpRequest(JSONObject prms){
        Long eventCategory = 0L;
        Long requestId = 0L;
        try{
            MainActivity.DebugLog("[NDK] StartHttpRequest" + prms.toString());
            eventCategory = prms.getLong("ndkhelper_event_category");
            requestId = prms.getLong("request_id");
            String url = prms.getString("url");
            String data = prms.getString("data");
            int timeout = prms.getInt("timeout");
            
            HttpClient client = new HttpClient();
            client.startRequest(MainActivity.getActivity(), eventCategory, requestId, url, data, timeout, prms.getJSONObject("headers"));
            
        }catch(JSONException e){
            e.printStackTrace();
            return;
        }
    }
    
    /**
     * Same pattern as StartHttpRequest but only needs a url; the client downloads a PNG for the
     * given request id.
     */
    public void StartHttpDownloadPNGRequest(JSONObject prms){
        Long eventCategory = 0L;
        Long requestId = 0L;
        try{
            MainActivity.DebugLog("[NDK] StartHttpDownloadPNGRequest" + prms.toString());
            eventCategory = prms.getLong("ndkhelper_event_category");
            requestId = prms.getLong("request_id");
            String url = prms.getString("url");
            HttpClient client = new HttpClient();
            client.startDownloadPNGRequest(MainActivity.getActivity(), eventCategory, requestId, url);
            
        }catch(JSONException e){
            e.printStackTrace();
            return;
        }
    }
    
    
    /**
     * Only the first call's category is stored, because the reader is built once; later calls
     * reuse it and call start again.
     */
    public void ReadQrcode(JSONObject prms){
        Long eventCategory = 0L;
        try{
            MainActivity.DebugLog("[NDK] ReadQrcode" + prms.toString());
            eventCategory = prms.getLong("ndkhelper_event_category");
        }catch(JSONException e){
            e.printStackTrace();
            return;
        }
        if(qrReader == null){
            qrReader = new QRReaderController(eventCategory);
        }
        qrReader.start();
    }
    /**
     * Stopping keeps the reader, so the next ReadQrcode restarts the same instance.
     */
    public void StopReadQrcode(JSONObject prms){
        if(qrReader != null){
            qrReader.stop();
        }
    }
    
    /**
     * Records a screen view with TrackingHelper; no reply is sent.
     */
    public void TrackingScreen(JSONObject prms){
        try{
            MainActivity.DebugLog("[NDK] TrackingScreen" + prms.toString());
            String screen = prms.getString("screen");
            TrackingHelper.setScreen(MainActivity.getActivity(), screen);
        }catch(JSONException e){
            e.printStackTrace();
            return;
        }
    }
    
    /**
     * "value" is optional: when present it is read as a long and the overload with a value is
     * used, e.g. "value": 3 sends 3L; a non-numeric value throws and no event is sent.
     */
    public void TrackingEvent(JSONObject prms){
        try{
            MainActivity.DebugLog("[NDK] TrackingEvent" + prms.toString());
            String category = prms.getString("category");
            String action = prms.getString("action");
            String label = prms.getString("label");
            if(prms.has("value")){
                TrackingHelper.sendEvent(MainActivity.getActivity(), category, action, label, prms.getLong("value"));
            }else{
                TrackingHelper.sendEvent(MainActivity.getActivity(), category, action, label);
            }
        }catch(JSONException e){
            e.printStackTrace();
            return;
        }
    }
    
    /**
     * The price is read as a double and, with the order, product and currency fields, goes to
     * TrackingHelper; any missing field means nothing is recorded.
     */
    public void TrackingPurchase(JSONObject prms){
        try{
            MainActivity.DebugLog("[NDK] TrackingPurchase" + prms.toString());
            String orderId = prms.getString("order_id");
            String name = prms.getString("name");
            String productId = prms.getString("product_id");
            String currencyCode = prms.getString("currency_code");
            Double price = prms.getDouble("price");
            TrackingHelper.sendPurchase(MainActivity.getActivity(), orderId, name, productId, price, currencyCode);
        }catch(JSONException e){
            e.printStackTrace();
            return;
        }
    }
    
    /**
     * Calls the static UnityAdHelper.show with the category, not the instance kept in
     * unityAdHelper.
     */
    public void ShowUnityAd(JSONObject prms){
        Long eventCategory = 0L;
        try{
            MainActivity.DebugLog("[NDK] ShowUnityAd" + prms.toString());
            eventCategory = prms.getLong("ndkhelper_event_category");
        }catch(JSONException e){
            e.printStackTrace();
            return;
        }
        UnityAdHelper.show(eventCategory);
    }
    /**
     * Ignores prms and hides through the static helper.
     */
    public void HideUnityAd(JSONObject prms){
        UnityAdHelper.hide();
    }
    
    
    /**
     * Gives the activity access to the same location helper that GetUserLocation and
     * handleActivityResult use.
     */
    public LocationHelper getLocationHelper(){
        return locationHelper;
    }
    private List<NameValuePair> ParseURL(String urlString){
        List<NameValuePair> params = null;
        try {
            URI uri = new URI(urlString);
            params = URLEncodedUtils.parse(uri, "UTF-8");
        } catch (URISyntaxException e) {
        }
        return params;
    }
    /**
     * Returns the value of the first parameter with a matching name, so "?i=1&i=2" gives "1", and
     * returns "" when the string does not parse or has no such parameter.
     */
    private String GetURLValue(String urlString, String name){
        List<NameValuePair> params = ParseURL(urlString);
        if(params != null){
            for (NameValuePair param : params) {
                if(param.getName().equals(name)){
                    return param.getValue();
                }
            }
        }
        return "";
    }
}
