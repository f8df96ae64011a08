/*
 * Serves native-side HTTP calls through the loopj AsyncHttpClient, creating a new client for each
 * call. A plain request is sent as a GET when the body text is empty, or else as a UTF-8 JSON
 * POST. A download saves the body to a temporary file and returns it as one-line Base64. Each
 * callback packs request_id, response_status_code, response and the headers into JSON and passes
 * it to AndroidNDKHelper under the caller's event category. Setup failures are reported with
 * status 0 and an empty response.
 */
package jp.co.jalmelin.sushi;

import android.content.Context;
import android.util.Base64;

import com.easyndk.classes.AndroidNDKHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpClient {
    private static Long eventCategory;
    private static Long downloadEventCategory;

    /**
     * Returns immediately; the response arrives later through responseHandler; timeout goes
     * straight to setTimeout.
     */
    public void startRequest(Context context, final Long eventCategory, final Long requestId, String url, String requestJson, int timeout, JSONObject headers){

        HttpClient.eventCategory = eventCategory;

        // Http request handler
        AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                logMessage("onStart : "+String.valueOf(requestId));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] data) {
                try {
                    String response = "";
                    if (data != null){
                        // Bytes are decoded with the platform default charset.
                        response = new String(data);
                    }

                    logMessage("onSuccess : "+String.valueOf(requestId)+ " : "+response);
                    sendNative(eventCategory, requestId, statusCode, headers, response);
                }
                catch(Exception e){
                    // Even if building the text fails, native still receives a reply for this
                    // requestId, with an empty body.
                    sendNative(eventCategory, requestId, statusCode, headers, "");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable error) {
                try {
                    String response = "";
                    if (data != null){
                        response = new String(data);
                    }

                    logMessage("onFailure : "+String.valueOf(requestId)+ " : "+statusCode+" : "+response);
                    sendNative(eventCategory, requestId, statusCode, headers, response);
                }
                catch(Exception e){
                    sendNative(eventCategory, requestId, statusCode, headers, "");
                }
            }

            @Override
            public void onRetry(int retryNo) {
                logMessage("onRetry : "+String.valueOf(requestId));
            }
        };

        // Http client
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(timeout);
        try {
            logMessage("headers : "+headers);
            if (headers!=null) {
                for (Iterator<String> iterator = headers.keys(); iterator.hasNext();) {
                    String key = iterator.next();
                    // Only string-valued entries become headers; numbers, booleans and nested
                    // objects are skipped.
                    if (headers.get(key) instanceof String) {
                        client.addHeader(key, headers.getString(key));
                    }
                }
            }
        } catch (JSONException e) {
            // The request is still sent after this, so native can get this status 0 and then the
            // real response for the same requestId.
            sendNative(eventCategory, requestId, 0, null, "");
        }
        try {
            // A null requestJson throws here and is reported as status 0 by the catch below.
            if (requestJson.isEmpty()) {
                logMessage("GET request : "+url);
                client.get(url, responseHandler);
            } else {
                logMessage("POST request : "+url+ " : "+requestJson);
                client.post(context, url, new StringEntity(requestJson, "UTF-8"),"application/json", responseHandler);
            }

        } catch (Exception e) {
            sendNative(eventCategory, requestId, 0, null, "");
        }
    }
    /***
     * PNG画像をダウンロードします
     * 完了したイベントで、URLとbase64文字列がNativeに返されます
     */
    public void startDownloadPNGRequest(Context context, final Long eventCategory, final Long requestId, final String url){
        // The download callbacks use the eventCategory parameter captured here, not this static
        // field, so overlapping downloads each report to their own category.
        downloadEventCategory = eventCategory;

        // Http Client
        AsyncHttpClient downloadClient = new AsyncHttpClient();
        logMessage("startDownloadPNGRequest : "+url);
        downloadClient.get(url, new FileAsyncHttpResponseHandler(context){

            //onSuccessのFileオブジェクトは、一時的なもの
            @Override
            public void onSuccess(int statusCode, Header[] headers, File response){

                logMessage("onDownloadSuccess : "+String.valueOf(requestId)+ " : "+statusCode);
                // Base64.DEFAULT inserts line breaks, so they are stripped to give one continuous
                // string; a failed read yields "".
                sendNative(eventCategory, requestId, statusCode, url, headers, toBase64String(response).replace("\n",""));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, File response){

                logMessage("onDownloadFailure : "+String.valueOf(requestId)+ " : "+statusCode);
                sendNative(eventCategory, requestId, statusCode, url, headers, "");
            }
        });
    }//startDownloadPNGRequestメソッド 終わり

    /**
     * Http responseをNativeに帰します。通常リクエスト用
     */
    private static void sendNative(Long eventCategory, Long requestId, int statusCode, Header[] headers, String response){
        // Any exception is swallowed and nothing is sent; null headers give an empty object, and a
        // repeated header name keeps its last value.
        try {
            JSONObject prmsToSend = new JSONObject();
            prmsToSend.put("request_id", requestId);
            prmsToSend.put("response_status_code", statusCode);
            prmsToSend.put("response", response);
            JSONObject headerObj = new JSONObject();
            if (headers!=null){
                for (Header h:headers){
                    headerObj.put(h.getName(), h.getValue());
                }
            }
            prmsToSend.put("headers", headerObj);
            AndroidNDKHelper.SendMessageWithParameters(eventCategory, prmsToSend);
        } catch (Exception e) {
        }
    }

    /**
     * Http responseをNativeに帰します。ダウンロードリクエスト専用
     */
    private static void sendNative(Long eventCategory, Long requestId, int statusCode, String url, Header[] headers, String response){
        try {
            JSONObject prmsToSend = new JSONObject();
            prmsToSend.put("request_id", requestId);
            prmsToSend.put("response_status_code", statusCode);
            // The url is included so native code can match the download to the image it asked for.
            prmsToSend.put("url", url);
            prmsToSend.put("response", response);
            JSONObject headerObj = new JSONObject();
            if (headers!=null){
                for (Header h:headers){
                    headerObj.put(h.getName(), h.getValue());
                }
            }
            prmsToSend.put("headers", headerObj);
            AndroidNDKHelper.SendMessageWithParameters(eventCategory, prmsToSend);
        } catch (Exception e) {
        }
    }

    /***
     * テンポラリのファイルをbase64文字列に変換します
     */
    private static String toBase64String(File tempFile){
        // Returns an empty string when the file cannot be read or encoded.
        String base64String = "";

        try{
            byte[] bytes;
            bytes = FileUtils.readFileToByteArray(tempFile);
            base64String = Base64.encodeToString(bytes, Base64.DEFAULT);
        }
        catch(Exception e){
        }

        return base64String;
    }

    private static void logMessage(String message) {
        // Adds an "[HTTP]" prefix before handing off to the activity's debug logger.
        MainActivity.DebugLog("[HTTP] " +message);
    }
}
