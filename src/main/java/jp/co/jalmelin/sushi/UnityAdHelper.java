/*
 * Shows Unity rewarded video ads and reports the outcome to native code. show saves the caller's
 * event id and plays an ad from the rewardedVideoZone zone when the SDK can show one. The
 * listener's onVideoCompleted then sends result "1" for a watched video or "0" for a skipped one
 * to that id. The constructor registers this object at init, and onResume points the SDK at the
 * current activity and listener.
 */
package jp.co.jalmelin.sushi;

import android.app.Activity;

import com.easyndk.classes.AndroidNDKHelper;
import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityAdHelper implements IUnityAdsListener {

    /**
     * Static, so only the id from the latest show call receives the completion.
     */
    private static Long eventCategoryId = 0l;

    UnityAdHelper(Activity activity) {
        UnityAds.init(activity, "YOUR_UNITY_GAME_ID", this);
    }

    public void onResume(Activity activity) {
        UnityAds.changeActivity(activity);
        UnityAds.setListener(this);
    }

    public static void show(final Long categoryId) {
        eventCategoryId = categoryId;
        UnityAds.setZone("rewardedVideoZone");
        MainActivity.DebugLog("UnityAdHelper::show");
        // When no ad can be shown, nothing plays and no result is sent, so the caller gets no
        // reply.
        if( UnityAds.canShow() && UnityAds.canShowAds() ){
            MainActivity.DebugLog("UnityAdHelper::show -> show");
            Map<String, Object> optionsMap = new HashMap<String, Object>();
            optionsMap.put("noOfferScreen", true);
            optionsMap.put("openAnimated", false);
            optionsMap.put("muteVideoSounds", false);
            optionsMap.put("useDeviceOrientationForVideo", false);
            UnityAds.show(optionsMap);
        }
    }

    public static void hide() {
        UnityAds.hide();
    }

    @Override
    public void onHide() {
        MainActivity.DebugLog("UnityAdHelper::onHide");
    }

    @Override
    public void onFetchCompleted() {
        MainActivity.DebugLog("UnityAdHelper::onFetchCompleted");
    }

    @Override
    public void onFetchFailed() {
        MainActivity.DebugLog("UnityAdHelper::onFetchFailed");
    }

    @Override
    public void onShow() {
        MainActivity.DebugLog("UnityAdHelper::onShow");
    }

    @Override
    public void onVideoStarted() {
        MainActivity.DebugLog("UnityAdHelper::onVideoStarted");
    }

    @Override
    public void onVideoCompleted(String itemKey, boolean skipped) {
        MainActivity.DebugLog("UnityAdHelper::onVideoCompleted : " + itemKey + " : " + skipped);

        // Notify Completion
        JSONObject prmsToSend = null;
        try {
            prmsToSend = new JSONObject();
            if(skipped){
                prmsToSend.put("result", "0");
            }else{
                prmsToSend.put("result", "1");
            }
            // Sent inside the try, so a JSON failure sends no result at all.
            AndroidNDKHelper.SendMessageWithParameters(eventCategoryId, prmsToSend);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
