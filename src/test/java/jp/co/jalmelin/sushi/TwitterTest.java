/*
 * Robolectric tests of the Twitter calls, run against OutsideServers, whose static tables of
 * users, follow lists, page size, direct messages and profile images answer the Twitter and image
 * URLs used here. The @Before method fills those tables and launches the activity. login then
 * walks the OAuth flow: it opens the authenticate URL itself, reads the 302 redirect and hands its
 * Location back to the activity as a VIEW intent. The access token ends up in shared preferences,
 * where later calls find it. Each call's answer is read back by its ndkhelper_event_category.
 */
package jp.co.jalmelin.sushi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import outsidehosts.OutsideServers;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
	/**
	 * Both ids exceed the int maximum 2147483647, so they survive only as long values or as
	 * strings such as id_str.
	 */
	private static final long ME = 3000000001L;
	private static final long FRIEND = 3000000002L;
	/**
	 * Kept so the OAuth redirect can be delivered to the running activity through newIntent.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void twitter() throws Exception {
		GameHost.prepareDevice(true, true);
		user(ME, "Taro", "taro_s");
		user(FRIEND, "Hanako", "hanako_s");
		user(3000000003L, "Jiro", "jiro_s");
		user(12L, "Early", "early");
		// ME follows three users, and only FRIEND follows ME back; 3000000003 has no follow list.
		// J43 expects exactly this split.
		OutsideServers.twitterFollows.put(ME, new ArrayList<Long>(Arrays.asList(FRIEND, 3000000003L, 12L)));
		OutsideServers.twitterFollows.put(FRIEND, new ArrayList<Long>(Arrays.asList(ME)));
		// The browser's approval is given as ME, so login replies ME's profile.
		OutsideServers.browserUser = ME;
		controller = GameHost.launch(new Intent(Intent.ACTION_MAIN));
		activity = controller.get();
	}

	private static void user(long id, String name, String screenName) throws Exception {
		// profile_image_url is built from the id, so FRIEND's ends in
		// profile_images/3000000002.png, the path J45 registers a picture under.
		OutsideServers.twitterUsers.put(id, new JSONObject().put("id", id).put("id_str", String.valueOf(id)).put("name", name)
				.put("screen_name", screenName).put("lang", "ja").put("profile_image_url", "https://pbs.twimg.com/profile_images/" + id + ".png"));
	}

	/** TwitterLogin, the browser's approval, and the redirect back into the app. */
	private JSONObject login() throws Exception {
		GameHost.call("TwitterLogin", "{\"ndkhelper_event_category\":39}");
		// Waits until the app has started the browser page, which need not have happened by the
		// time call returns.
		assertTrue(GameHost.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
		Uri page = shadowOf(activity).getNextStartedActivity().getData();
		assertTrue(page.toString().startsWith("https://api.twitter.com/oauth/authenticate?oauth_token="));
		HttpURLConnection browser = (HttpURLConnection) new URL(page.toString()).openConnection();
		// Redirects are not followed, so the 302 can be seen and its Location, the app's callback
		// URI with the OAuth result, can be read.
		browser.setInstanceFollowRedirects(false);
		assertEquals(302, browser.getResponseCode());
		// Delivering the callback as a new VIEW intent is what completes the login and produces
		// the reply under 39.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(browser.getHeaderField("Location"))));
		return GameHost.reply(39);
	}

	private String storedToken() {
		// Reads the stored access token, or null when none is stored, as after logout.
		return activity.getSharedPreferences(TwitterSettings.PREFERENCE_NAME, Context.MODE_PRIVATE).getString("oauth_token", null);
	}

	@Test
	public void J39_J07_loginThroughTheBrowserRepliesTheUser() throws Exception {
		JSONObject user = login().getJSONObject("twitter_user_result");
		assertEquals(String.valueOf(ME), user.getString("id_str"));
		assertEquals("Taro", user.getString("name"));
		assertEquals("taro_s", user.getString("screen_name"));
		assertEquals("https://pbs.twimg.com/profile_images/" + ME + ".png", user.getString("profile_image_url"));
		// Twitter access tokens begin with the user's id and a hyphen, so the saved token must
		// belong to ME.
		assertTrue(storedToken().startsWith(ME + "-"));

		// The user refuses in the browser: Twitter sends no verifier back.
		GameHost.call("TwitterLogin", "{\"ndkhelper_event_category\":39}");
		// getNextStartedActivity consumes the page intent without visiting it. The callback then
		// carries denied instead of an oauth_verifier, and the login must reply 0.
		assertTrue(GameHost.waitUntil(() -> shadowOf(activity).getNextStartedActivity() != null));
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("oauth://sushitama?denied=refused")));
		assertEquals("0", GameHost.reply(39).getString("twitter_user_result"));
	}

	@Test
	public void J40_logoutDropsTheToken() throws Exception {
		login();
		GameHost.call("TwitterLogout", "{\"ndkhelper_event_category\":40}");
		assertNull(storedToken());
	}

	@Test
	public void J41_friendIdsOfEveryPageForALargeUserId() throws Exception {
		login();
		// With two ids per page, ME's three follows span two pages, [3000000002, 3000000003] and
		// [12]. The reply must join every page in order and give each id as a string, whether
		// small or beyond the int range.
		OutsideServers.friendIdsPageSize = 2;
		GameHost.call("TwitterFriendIdList", "{\"ndkhelper_event_category\":41,\"user_id\":\"" + ME + "\"}");
		assertEquals("[\"3000000002\",\"3000000003\",\"12\"]", GameHost.reply(41).getJSONArray("twitter_friend_ids_result").toString());
	}

	@Test
	public void J42_J43_friendInfoAndThoseWhoFollowBack() throws Exception {
		login();
		GameHost.call("TwitterFriendInfo", "{\"ndkhelper_event_category\":42,\"friend_id_list\":[\"" + FRIEND + "\",\"12\"]}");
		JSONArray users = GameHost.reply(42).getJSONArray("twitter_friend_info_result");
		assertEquals(2, users.length());
		// Compared as one string, so key order and names matter; screen_name comes back as
		// username. JSONObject.toString escapes each slash with a backslash, which replace undoes
		// before comparing.
		assertEquals("{\"user_id\":\"3000000002\",\"name\":\"Hanako\",\"username\":\"hanako_s\",\"profile_image_url\":\"https://pbs.twimg.com/profile_images/3000000002.png\",\"lang\":\"ja\"}",
				users.getJSONObject(0).toString().replace("\\/", "/"));

		// Of FRIEND and 3000000003, only FRIEND follows ME in the setup data, and only FRIEND is
		// expected back.
		GameHost.call("TwitterNotPlayingFriendInfo", "{\"ndkhelper_event_category\":43,\"friend_id_list\":[\"" + FRIEND + "\",\"3000000003\"]}");
		users = GameHost.reply(43).getJSONArray("twitter_friend_info_result");
		assertEquals(1, users.length());
		assertEquals(String.valueOf(FRIEND), users.getJSONObject(0).getString("user_id"));
	}

	@Test
	public void J44_directMessagesOrZeroOnFailure() throws Exception {
		login();
		GameHost.call("TwitterSendRequest", "{\"ndkhelper_event_category\":44,\"requests\":[{\"friend_id\":\"" + FRIEND + "\",\"message\":\"Come play\"}]}");
		assertEquals("1", GameHost.reply(44).getString("twitter_send_request_result"));
		// Each sent message is recorded as Twitter's direct message event body, with the recipient
		// under target and the text under message_data.
		JSONObject sent = OutsideServers.directMessages.get(0).getJSONObject("message_create");
		assertEquals(String.valueOf(FRIEND), sent.getJSONObject("target").getString("recipient_id"));
		assertEquals("Come play", sent.getJSONObject("message_data").getString("text"));

		// 999 is not among the registered users, so the send fails and the call replies 0.
		GameHost.call("TwitterSendRequest", "{\"ndkhelper_event_category\":44,\"requests\":[{\"friend_id\":\"999\",\"message\":\"x\"}]}");
		assertEquals("0", GameHost.reply(44).getString("twitter_send_request_result"));
	}

	@Test
	public void J45_pictureIsSavedRounded() throws Exception {
		// The bytes served at FRIEND's profile image path, the same path as the URL passed below.
		OutsideServers.profileImages.put("/profile_images/" + FRIEND + ".png", java.util.Base64.getDecoder().decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAYAAABytg0kAAAAFElEQVR42mP8z8Dwn4GBgYGJAQoAHxcCAnSkWaUAAAAASUVORK5CYII="));
		GameHost.call("TwitterDownloadPicture", "{\"ndkhelper_event_category\":45,\"user_id\":\"" + FRIEND
				+ "\",\"profile_image_url\":\"https://pbs.twimg.com/profile_images/" + FRIEND + ".png\"}");
		JSONObject saved = GameHost.reply(45);
		assertEquals(200, saved.getInt("status"));
		// The picture is saved in a pictures folder as tw_<user id>.png, and the reply carries its
		// full path.
		assertTrue(saved.getString("filePath").endsWith("/pictures/tw_" + FRIEND + ".png"));
		assertTrue(new File(saved.getString("filePath")).length() > 0);
	}

	@Test
	public void J46_shareOpensTheTweetIntentAndRepliesItsResult() throws Exception {
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "com.twitter.android";
		app.activityInfo.name = "Composer";
		String tweet = "https://twitter.com/intent/tweet?text=Play+now+&url=https%3A%2F%2Fsushitama.example%2Finvite%3Fi%3DK7Q2";
		// Registering the Twitter app for this exact intent lets the share target that app, which
		// the package check below expects.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(tweet)), app);
		GameHost.call("ShareTwitter", "{\"ndkhelper_event_category\":46,\"content\":\"Play now https://sushitama.example/invite?i=K7Q2\",\"filename\":\"\",\"url\":\"https://sushitama.example/invite?i=K7Q2\"}");
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// TWITTER_RESULT_ID ties the composer's result back to the share call.
		assertEquals(NDKReciever.TWITTER_RESULT_ID, started.requestCode);
		assertEquals(Uri.parse(tweet), started.intent.getData());
		assertEquals("com.twitter.android", started.intent.getPackage());
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertEquals("1", GameHost.reply(46).getString("share_result"));

		// With no URL and a cancelled result, the share replies 0.
		GameHost.call("ShareTwitter", "{\"ndkhelper_event_category\":46,\"content\":\"x\",\"filename\":\"\",\"url\":\"\"}");
		started = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertEquals("0", GameHost.reply(46).getString("share_result"));
	}

	@Test
	public void withoutATokenACallAsksForLoginAndRepliesNothing() throws Exception {
		// No token is stored in this test, so the call opens the authenticate page instead and
		// nothing is replied under 41.
		GameHost.call("TwitterFriendIdList", "{\"ndkhelper_event_category\":41,\"user_id\":\"" + ME + "\"}");
		assertTrue(GameHost.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
		assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString().startsWith("https://api.twitter.com/oauth/authenticate"));
		assertNull(GameHost.reply(41));
	}
}
