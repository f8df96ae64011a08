/*
 * Bridges native game code to the Twitter API through twitter4j: each public method does its
 * network work on an AsyncTask or thread and replies by sending a JSON object through
 * AndroidNDKHelper to the caller's event category id, with "0" under the result key when it fails.
 * Authorisation runs in two steps: askOAuth stores the pending event id and opens the browser,
 * then processOAuth is handed the callback URI and swaps the verifier for an access token kept in
 * shared preferences. Before each API call, checkTwitter rebuilds the shared static client from
 * those saved tokens, so the constructor must run first to set the preferences. Shares go out as a
 * tweet intent, and their result comes back through handleActivityResult.
 */
package jp.co.jalmelin.sushi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.easyndk.classes.AndroidNDKHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Friendship;
import twitter4j.IDs;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterHelper {
    /**
     * Shared by every instance. askOAuth replaces it with a client holding only the consumer key,
     * and checkTwitter replaces it with one that also carries the stored access token.
     */
    private static Twitter twitter = null;
    private static SharedPreferences mSharedPreferences;
    /**
     * Set by askOAuth's thread and read by processOAuth to swap the verifier for an access token.
     */
    private static RequestToken requestToken = null;
    /**
     * Cached authenticated user. processOAuth fills it, and requestMyUserDetail calls
     * verifyCredentials only while it is null.
     */
    private static User twitterUser = null;
    /**
     * Event id of the login in progress. askOAuth also copies it into preferences before the
     * browser opens.
     */
    private static Long processingEventId;
    /**
     * Set by shareTwitter and read by handleActivityResult, so only the latest share's id receives
     * a result.
     */
    private static Long shareEventCategoryId;

    public TwitterHelper() {
        // Mode 0 is MODE_PRIVATE. The preferences field is static, so each new instance replaces
        // it for all of them.
        mSharedPreferences = MainActivity.getActivity().getSharedPreferences(TwitterSettings.PREFERENCE_NAME, 0);
        processingEventId = 0l;
    }

    public void login(final Long eventCategoryId) {
        processingEventId = eventCategoryId;
        // The stored tokens are removed first, so checkTwitter finds no token and starts askOAuth.
        // The user detail then reaches the caller through processOAuth, using the id saved in
        // preferences.
        disconnectTwitter();
        if (checkTwitter()) {
            // already connected
            requestMyUserDetail(eventCategoryId);
        }
    }

    public void logout(final Long eventCategoryId) {
        // Only clears the stored tokens. The in-memory client and cached user are kept, and
        // nothing is sent to eventCategoryId.
        disconnectTwitter();
    }

    public void getFriendIds(final Long eventCategoryId, final Long userId){

        MainActivity.DebugLog("[TW] TwitterHelper::getFriendIds : " + userId);

        // checkTwitter also rebuilds the client from the saved tokens. When none exist it starts
        // askOAuth instead, and this call sends nothing back.
        if (!checkTwitter()) {
            MainActivity.DebugLog("[TW] TwitterHelper::getFriendIds -> token not exists");
            return;
        }

        new AsyncTask<Long, Void, Void>() {
            @Override
            protected Void doInBackground(Long... params) {
                // A cursor of -1 asks for the first page, and a next cursor of 0 marks the last
                // page and ends the loop. All pages are collected before one message is sent, so a
                // failure on a later page drops the earlier ids and sends "0".
                long cursor = -1L;
                IDs ids;
                try {
                    JSONArray idArray = new JSONArray();
                    do {
                        ids = twitter.getFriendsIDs(params[0], cursor);
                        for (long id : ids.getIDs()) {
                            idArray.put(String.valueOf(id));
                        }
                        cursor = ids.getNextCursor();
                    } while (cursor != 0);

                    JSONObject prmsToSend = new JSONObject();
                    prmsToSend.put("twitter_friend_ids_result", idArray);
                    AndroidNDKHelper.SendMessageWithParameters(eventCategoryId, prmsToSend);

                } catch (TwitterException te) {
                    MainActivity.DebugLog(te.getErrorMessage());
                    sendErrorResponse(eventCategoryId, "twitter_friend_ids_result", "0");
                } catch (JSONException je) {
                    MainActivity.DebugLog(je.getLocalizedMessage());
                    sendErrorResponse(eventCategoryId, "twitter_friend_ids_result", "0");
                } catch (Exception e) {
                    MainActivity.DebugLog(e.getLocalizedMessage());
                    sendErrorResponse(eventCategoryId, "twitter_friend_ids_result", "0");
                }
                return null;
            }
        }.execute(userId);
    }


    public void getNotPlayingFriendInfo(final Long eventCategoryId, final JSONArray userIds) {
        MainActivity.DebugLog("[TW] TwitterHelper::getNotPlayingFriendInfo");
        if (!checkTwitter()) {
            MainActivity.DebugLog("[TW] TwitterHelper::getNotPlayingFriendInfo -> token not exists");
            return;
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                List<String> friendIdList = new ArrayList<String>();
                JSONArray userArray = new JSONArray();

                try{
                    // userIds holds ids as strings. A non-numeric entry makes Long.valueOf throw
                    // NumberFormatException, which the final catch turns into "0".
                    long[] ids = new long[userIds.length()];
                    for(int i=0; i<userIds.length(); i++){
                        ids[i] = Long.valueOf(userIds.getString(i));
                    }

                    // Each lookupFriendships call gets at most batchSize ids. For 250 ids the
                    // slices are 0-99, 100-199 and 200-249, the last one cut off by Math.min.
                    int batchSize = 100;

                    // Look up friendships in batches of batchSize ids
                    for( int j=0; j<userIds.length(); j += batchSize ){

                        long[] targetIds = Arrays.copyOfRange( ids, j, Math.min(j + batchSize, ids.length) );

                        ResponseList<Friendship> users = twitter.lookupFriendships(targetIds);
                        if (users.size() >= 1) {
                            for (Friendship user : users) {
                                // Keeps only the looked-up users who follow the current account;
                                // the rest are dropped.
                                if (user.isFollowedBy()) {
                                    friendIdList.add(String.valueOf(user.getId()));
                                }
                            }
                        }
                    }

                    for(String friendId : friendIdList) {
                        userArray.put(friendId);
                    }
                    // getFriendInfo starts its own task and sends twitter_friend_info_result. It
                    // is called even when no follower was found.
                    getFriendInfo(eventCategoryId, userArray);

                } catch (TwitterException e) {
                    for(String friendId : friendIdList) {
                        userArray.put(friendId);
                    }
                    getFriendInfo(eventCategoryId, userArray);
                } catch (JSONException e) {
                    sendErrorResponse(eventCategoryId, "twitter_friend_info_result", "0");
                } catch (Exception e){
                    sendErrorResponse(eventCategoryId, "twitter_friend_info_result", "0");
                }

                return null;
            }
        }.execute();
    }

    public void getFriendInfo(final Long eventCategoryId, final JSONArray userIds) {
        MainActivity.DebugLog("[TW] TwitterHelper::getFriendInfo");
        if (!checkTwitter()) {
            MainActivity.DebugLog("[TW] TwitterHelper::getFriendInfo -> token not exists");
            return;
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    long[] ids = new long[userIds.length()];
                    for(int i=0; i<userIds.length(); i++){
                        ids[i] = Long.valueOf(userIds.getString(i));
                    }

                    // All ids go to lookupUsers in one call, with no batching here. An empty
                    // response counts as a failure.
                    ResponseList<User> users = twitter.lookupUsers(ids);
                    if(users.size() < 1) {
                        // Failed to load user info
                        sendErrorResponse(eventCategoryId, "twitter_friend_info_result", "0");
                        return null;
                    }

                    JSONObject prmsToSend = new JSONObject();
                    JSONArray userArray = new JSONArray();
                    for(User user :  users){
                        JSONObject userObject = new JSONObject();
                        // These keys differ from requestMyUserDetail's: user_id and username here,
                        // id_str and screen_name there.
                        userObject.put("user_id", String.valueOf(user.getId()));
                        userObject.put("name", user.getName());
                        userObject.put("username", user.getScreenName());
                        userObject.put("profile_image_url", user.getProfileImageURL());
                        userObject.put("lang" , user.getLang());

                        userArray.put(userObject);
                    }

                    prmsToSend.put("twitter_friend_info_result", userArray);
                    AndroidNDKHelper.SendMessageWithParameters(eventCategoryId, prmsToSend);

                } catch (TwitterException | JSONException e) {
                    // Failed to load user info
                    sendErrorResponse(eventCategoryId, "twitter_friend_info_result", "0");
                }
                // Only Twitter and JSON errors send "0" above. Other exceptions, such as a
                // non-numeric id, leave the task without sending a reply.
                return null;
            }
        }.execute();
    }

    public void sendRequest(final Long eventCategoryId, final JSONArray requests) {
        MainActivity.DebugLog("[TW] TwitterHelper::sendRequest");
        if (!checkTwitter()) {
            MainActivity.DebugLog("[TW] TwitterHelper::sendRequest -> token not exists");
            return;
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Messages are sent one at a time. A failure stops the loop, so messages
                    // already sent stay sent while the reply is "0".
                    for(int i=0; i<requests.length(); i++) {
                        JSONObject request = requests.getJSONObject(i);

                        long userId = Long.valueOf(request.getString("friend_id"));
                        String text = request.getString("message");
                        twitter.sendDirectMessage(userId, text);
                    }

                    JSONObject prmsToSend = new JSONObject();
                    // "1" is sent only after every direct message went out.
                    prmsToSend.put("twitter_send_request_result", "1");
                    AndroidNDKHelper.SendMessageWithParameters(eventCategoryId, prmsToSend);

                } catch (TwitterException te) {
                    MainActivity.DebugLog("[TW] TwitterHelper::sendRequest::Twitter Error : " + te.getMessage());
                    sendErrorResponse(eventCategoryId, "twitter_send_request_result", "0");
                } catch (JSONException je) {
                    MainActivity.DebugLog("[TW] TwitterHelper::sendRequest::Json error : " + je.getMessage());
                    sendErrorResponse(eventCategoryId, "twitter_send_request_result", "0");
                }
                return null;
            }
        }.execute();
    }


    public void processOAuth(final Uri uri) {
        MainActivity.DebugLog("[TW] TwitterHelper::processOAuth");
        // A plain thread is used because getOAuthAccessToken does network work, which Android does
        // not allow on the main thread.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    // OAuth 1.0a adds oauth_verifier to the callback URL that askOAuth passed with
                    // the request token.
                    String verifier = uri.getQueryParameter("oauth_verifier");
                    try {
                        AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);

                        // Saving the token and secret lets later checkTwitter calls rebuild the
                        // client. commit writes synchronously, before the user lookup starts.
                        SharedPreferences.Editor e = mSharedPreferences.edit();
                        e.putString("oauth_token", accessToken.getToken());
                        e.putString("oauth_token_secret", accessToken.getTokenSecret());
                        e.commit();

                        twitter.setOAuthAccessToken(accessToken);
                        // Caching the user here means requestMyUserDetail does not call
                        // verifyCredentials again.
                        twitterUser = twitter.verifyCredentials();

                        // The event id comes from preferences, written by askOAuth, and a fixed id
                        // is used when none was stored. A failure here, such as a refused
                        // authorisation, sends twitter_user_result "0" to the same id.
                        requestMyUserDetail(
                                mSharedPreferences.getLong("pending_event_category_id", 348275208));
                    } catch (Exception e) {
                        MainActivity.DebugLog("[TW] TwitterHelper::processOAuth : " + e.getMessage());
                        sendErrorResponse(mSharedPreferences.getLong("pending_event_category_id", 348275208), "twitter_user_result", "0");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Sends the authorised user's id_str, name, screen_name and profile_image_url under
     * twitter_user_result, with the id as a string.
     */
    private void requestMyUserDetail(final Long eventCategoryId) {
        MainActivity.DebugLog("[TW] TwitterHelper::requestMyUserDetail");

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try{
                    // Uses the user cached by processOAuth when there is one; otherwise it asks
                    // the API with the current client.
                    if(twitterUser == null)
                        twitterUser = twitter.verifyCredentials();

                    JSONObject userObject = new JSONObject();
                    userObject.put("id_str", String.valueOf(twitterUser.getId()));
                    userObject.put("name", twitterUser.getName());
                    userObject.put("screen_name", twitterUser.getScreenName());
                    userObject.put("profile_image_url", twitterUser.getProfileImageURL());

                    JSONObject prmsToSend = new JSONObject();
                    prmsToSend.put("twitter_user_result", userObject);
                    AndroidNDKHelper.SendMessageWithParameters(eventCategoryId, prmsToSend);

                } catch (JSONException e) {
                    e.printStackTrace();
                    sendErrorResponse(eventCategoryId, "twitter_user_result", "0");
                } catch (TwitterException e) {
                    e.printStackTrace();
                    sendErrorResponse(eventCategoryId, "twitter_user_result", "0");
                }
                return null;
            }
        }.execute();
    }


    private void askOAuth() {
        MainActivity.DebugLog("[TW] TwitterHelper::askOAuth");
        ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
        configurationBuilder.setOAuthConsumerKey(TwitterSettings.CONSUMER_KEY);
        configurationBuilder.setOAuthConsumerSecret(TwitterSettings.CONSUMER_SECRET);
        Configuration configuration = configurationBuilder.build();
        twitter = (new TwitterFactory(configuration)).getInstance();

        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    // Written before the browser opens so that processOAuth can read the id back
                    // from preferences rather than from the static field.
                    SharedPreferences.Editor e = mSharedPreferences.edit();
                    e.putLong("pending_event_category_id", processingEventId);
                    e.commit();

                    requestToken = twitter.getOAuthRequestToken("oauth://sushitama");
                    MainActivity.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(requestToken.getAuthenticationURL())));
                } catch (Exception e) {
                    e.printStackTrace();
                    // Failing to get the request token or to open the browser sends
                    // twitter_user_result "0" to the login's id.
                    sendErrorResponse(processingEventId, "twitter_user_result", "0");
                }
            }
        });
        thread.start();
    }

    /**
     * Downloads to a temporary file, rounds the corners with radius 5, and writes a PNG named tw_
     * plus userId under the cache's pictures folder, overwriting any earlier copy. Success sends
     * status 200 with the file path; any failure sends status 0.
     */
    public void downloadProfilePicture(final Long eventCategoryId, final String url, final String userId) {
        MainActivity.DebugLog("[TW] start to download : " + url);
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new FileAsyncHttpResponseHandler(MainActivity.getActivity()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, File downloadedFile) {
                String fileName = "tw_" + userId + ".png";
                String filePath = FileHelper.getCacheDirectory() + "/pictures/";
                // mkdir creates only the last folder, and its result is ignored. If the folder is
                // missing, the FileOutputStream throws and the catch sends status 0.
                new File(filePath).mkdir();
                File file = new File(filePath, fileName);
                try {
                    Bitmap bm = ImageHelper.roundCorner(BitmapFactory.decodeFile(downloadedFile.getAbsolutePath()), 5.0f);
                    FileOutputStream out = new FileOutputStream(file);
                    // PNG is lossless, so the quality value of 100 has no effect.
                    bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                    MainActivity.DebugLog("[TW] download picture write ok : " + file.getAbsolutePath());

                    // Notify Completion
                    JSONObject prmsToSend = null;
                    try {
                        prmsToSend = new JSONObject();
                        prmsToSend.put("user_id", userId + "");
                        prmsToSend.put("status", 200);
                        prmsToSend.put("filePath", file.getAbsolutePath());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    AndroidNDKHelper.SendMessageWithParameters(eventCategoryId, prmsToSend);

                } catch (Exception e) {
                    MainActivity.DebugLog("[TW] download picture download error");
                    sendDownloadPictureError(eventCategoryId, userId, 0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                // The HTTP status is not passed on; a failed download reports 0.
                sendDownloadPictureError(eventCategoryId, userId, 0);
            }
        });
    }

    /**
     * Reports share_result "1" only for RESULT_OK and "0" otherwise, to the id saved by
     * shareTwitter. requestCode and data are not checked, and it returns false.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        JSONObject prmsToSend = null;
        try {
            prmsToSend = new JSONObject();
            if(resultCode != android.app.Activity.RESULT_OK)
                prmsToSend.put("share_result", "0");
            else
                prmsToSend.put("share_result", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AndroidNDKHelper.SendMessageWithParameters(shareEventCategoryId, prmsToSend);

        return false;
    }

    public void shareTwitter(final Long eventCategoryId, final String content, final String filename, final String url){
        shareEventCategoryId = eventCategoryId;
        Intent intent = null;
        String view = "https://twitter.com/intent/tweet?text=%s&url=%s";
        String text = content.replace(url, "");
        view = String.format(view, TwitterHelper.urlEncode(text), TwitterHelper.urlEncode(url));
        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(view));
        List<ResolveInfo> matches = MainActivity.getActivity().getPackageManager().queryIntentActivities(intent, 0);
        // When a com.twitter package can handle the URL, the intent is pinned to it, and the last
        // such match wins. Otherwise any app that handles the web URL can open it.
        for (ResolveInfo info : matches) {
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
                intent.setPackage(info.activityInfo.packageName);
            }
        }

        // The result comes back through handleActivityResult.
        MainActivity.getActivity().startActivityForResult(intent, NDKReciever.TWITTER_RESULT_ID);
    }


    /**
     * URLEncoder turns spaces into '+' rather than %20. UTF-8 is required on every Java platform,
     * so the catch is not reached in practice.
     */
    public static String urlEncode(String s) {
        String enc = "";
        try {
            enc = URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException ignore) {
            MainActivity.DebugLog("UTF-8 should always be supported");
        }
        return enc;
    }

    /**
     * The status is sent as a number here, unlike the string values that sendErrorResponse sends.
     */
    private final void sendDownloadPictureError(final Long eventCategoryId, final String userId, final int statusCode) {
        JSONObject prmsToSend = null;
        try {
            prmsToSend = new JSONObject();
            prmsToSend.put("user_id", userId);
            prmsToSend.put("status", statusCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AndroidNDKHelper.SendMessageWithParameters(eventCategoryId, prmsToSend);
    }

    /**
     * When a token is stored, replaces the shared client with one built from the saved token and
     * secret and returns true. Otherwise it starts askOAuth and returns false, and callers then
     * return without replying.
     */
    private boolean checkTwitter() {
        boolean result = false;
        if (isConnected()) {
            MainActivity.DebugLog("[TW] TwitterHelper::checkTwitter : has token");
            String oauthAccessToken = mSharedPreferences.getString("oauth_token", "");
            String oAuthAccessTokenSecret = mSharedPreferences.getString("oauth_token_secret", "");

            ConfigurationBuilder confbuilder = new ConfigurationBuilder();
            Configuration conf = confbuilder
                    .setOAuthConsumerKey(TwitterSettings.CONSUMER_KEY)
                    .setOAuthConsumerSecret(TwitterSettings.CONSUMER_SECRET)
                    .setOAuthAccessToken(oauthAccessToken)
                    .setOAuthAccessTokenSecret(oAuthAccessTokenSecret)
                    .build();
            twitter = (new TwitterFactory(conf)).getInstance();
            result = true;
        } else {
            askOAuth();
        }
        return result;
    }

    private boolean isConnected() {
        // Checks only the token key. processOAuth writes the token and secret together, and
        // disconnectTwitter removes them together.
        return mSharedPreferences.getString("oauth_token", null) != null;
    }

    private void disconnectTwitter() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.remove("oauth_token");
        editor.remove("oauth_token_secret");
        // commit writes synchronously, so an isConnected call right after this sees no token.
        editor.commit();
    }

    /**
     * Posts a single key with a string value. If building the object fails, null is sent.
     */
    private final void sendErrorResponse(final Long eventCategoryId, final String key, final String value) {
        JSONObject prmsToSend = null;
        try {
            prmsToSend = new JSONObject();
            prmsToSend.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AndroidNDKHelper.SendMessageWithParameters(eventCategoryId, prmsToSend);
    }
}
