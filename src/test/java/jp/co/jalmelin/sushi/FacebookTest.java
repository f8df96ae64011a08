/*
 * Drives the Facebook calls of MainActivity's bridge against the in-memory FacebookGraph, mostly
 * one test per bridge category. Before each test a fresh device is prepared, three users are
 * added, user 100 is signed in with friends 200 and 300, and the activity is launched. Each test
 * sends a JSON call with GameHost.call; the ndkhelper_event_category it carries is the category
 * its reply is read under with GameHost.reply. The test then checks both the reply and what the
 * call left in FacebookGraph. Several tests change the graph's static state partway through
 * (declined permissions, friends, requests) to reach the failure branches.
 */
package jp.co.jalmelin.sushi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.facebook.FacebookGraph;
import com.facebook.Session;
import com.facebook.SessionState;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	/**
	 * Kept so tests can reach the running activity: the logout test passes it as a Context, and
	 * the request-link test delivers new intents through it.
	 */
	private ActivityController<MainActivity> controller;

	@Before
	public void graph() throws Exception {
		// Must come first, because it resets FacebookGraph, the active session and
		// FacebookHelper's static flags that an earlier test may have left set.
		GameHost.prepareDevice(true, true);
		user("100", "Taro", "Yamada");
		user("200", "Hanako", "Sato");
		user("300", "Jiro", "Ito");
		// Gives user 100 exactly two friends, which the friend-list test counts and the invite
		// test draws from.
		FacebookGraph.addFriends("100", "200");
		FacebookGraph.addFriends("100", "300");
		// The graph user that a login opens its session as; setting it to null makes login fail.
		FacebookGraph.signedInUser = "100";
		controller = GameHost.launch(new Intent(Intent.ACTION_MAIN));
	}

	/**
	 * Builds the user JSON with five fields; username is the lowercased first name, so "Taro"
	 * gives "taro", as the login test expects.
	 */
	private static void user(String id, String first, String last) throws Exception {
		FacebookGraph.users.put(id, new JSONObject().put("id", id).put("first_name", first).put("last_name", last)
				.put("name", first + " " + last).put("username", first.toLowerCase()));
	}

	/**
	 * Logs in under category 29 and returns the first unread reply for it, or null if none arrives
	 * within GameHost.reply's wait.
	 */
	private static JSONObject login() throws Exception {
		GameHost.call("FacebookLogin", "{\"ndkhelper_event_category\":29}");
		return GameHost.reply(29);
	}

	@Test
	public void J29_loginRepliesTheUser() throws Exception {
		JSONObject user = login().getJSONObject("facebook_user_result");
		// Compares the whole string, so the key order of the reply's JSON matters, not only the
		// values.
		assertEquals("{\"id\":\"100\",\"username\":\"taro\",\"last_name\":\"Yamada\",\"first_name\":\"Taro\",\"name\":\"Taro Yamada\"}", user.toString());
		assertTrue(Session.getActiveSession().getPermissions().contains("user_friends"));
	}

	@Test
	public void J29_loginFailsWithoutSignInOrUserFriends() throws Exception {
		// Two failure paths, both replying "0" under 29: no signed-in user, then a signed-in user
		// who declines user_friends.
		FacebookGraph.signedInUser = null;
		assertEquals("0", login().getString("facebook_login_result"));
		FacebookGraph.signedInUser = "100";
		FacebookGraph.declinedPermissions.add("user_friends");
		assertEquals("0", login().getString("facebook_login_result"));
	}

	@Test
	public void J30_initialLoginSharesThenRepliesTheUser() throws Exception {
		// Initial login both shares and logs in, giving two replies under 30 in no fixed order.
		// They are told apart by whether a reply carries share_result.
		GameHost.call("FacebookInitialLogin", "{\"ndkhelper_event_category\":30,\"title\":\"Sushi\",\"content\":\"I play\",\"filename\":\"\",\"url\":\"http://example.com/\"}");
		JSONObject first = GameHost.reply(30);
		JSONObject second = GameHost.reply(30);
		JSONObject share = first.has("share_result") ? first : second;
		JSONObject user = first.has("share_result") ? second : first;
		assertEquals("1", share.getString("share_result"));
		assertEquals("100", user.getJSONObject("facebook_user_result").getString("id"));
		// The share must be the graph's first post, with content as its message and url as its
		// link.
		assertEquals("I play", FacebookGraph.posts.get(0).getString("message"));
		assertEquals("http://example.com/", FacebookGraph.posts.get(0).getString("link"));
	}

	@Test
	public void J31_logoutClosesTheSession() throws Exception {
		login();
		GameHost.call("FacebookLogout", "{\"ndkhelper_event_category\":31}");
		assertEquals(SessionState.CLOSED, Session.getActiveSession().getState());
		// After logout nothing can be reopened from the cache either.
		assertNull(Session.openActiveSessionFromCache(controller.get()));
	}

	@Test
	public void J32_friendListOrEmptyWithoutPermission() throws Exception {
		login();
		GameHost.call("FacebookFriendList", "{\"ndkhelper_event_category\":32}");
		JSONArray friends = GameHost.reply(32).getJSONArray("facebook_friend_result");
		// Two, the friends 200 and 300 from setup.
		assertEquals(2, friends.length());
		assertTrue(friends.toString().contains("\"first_name\":\"Hanako\""));

		// With user_friends declined and the session logged out, the call still replies under 32,
		// but with an empty array rather than a failure code.
		FacebookGraph.declinedPermissions.add("user_friends");
		GameHost.call("FacebookLogout", "{\"ndkhelper_event_category\":31}");
		GameHost.call("FacebookFriendList", "{\"ndkhelper_event_category\":32}");
		assertEquals(0, GameHost.reply(32).getJSONArray("facebook_friend_result").length());
	}

	@Test
	public void J33_sendRequestOrCancelled() throws Exception {
		user("400", "Saburo", "Kato");
		FacebookGraph.addFriends("100", "400");
		login();
		GameHost.call("FacebookSendRequest", "{\"ndkhelper_event_category\":33,\"friend_id_list\":[\"300\",\"400\"],\"title\":\"t\",\"message\":\"m\",\"data\":\"{}\"}");
		assertEquals("1", GameHost.reply(33).getString("facebook_send_request_result"));
		// Each id in friend_id_list gets its own request whose "to" id is that friend, expected in
		// list order.
		assertEquals("[300, 400]", FacebookGraph.requests.values().stream().map(r -> r.optJSONObject("to").optString("id")).toList().toString());
		// Cleared so that the next call's request is the only entry in the map.
		FacebookGraph.requests.clear();

		GameHost.call("FacebookSendRequest", "{\"ndkhelper_event_category\":33,\"friend_id_list\":[\"200\"],\"title\":\"t\",\"message\":\"Help!\",\"data\":\"{\\\"gift\\\":1}\"}");
		assertEquals("1", GameHost.reply(33).getString("facebook_send_request_result"));
		JSONObject sent = FacebookGraph.requests.values().iterator().next();
		assertEquals("200", sent.getJSONObject("to").getString("id"));
		// The data string is stored as given, so "data" reads back as the text {"gift":1}.
		assertEquals("{\"gift\":1}", sent.getString("data"));

		// With no friends left and an empty list, the call replies "0".
		FacebookGraph.friends.clear();
		GameHost.call("FacebookSendRequest", "{\"ndkhelper_event_category\":33,\"friend_id_list\":[],\"title\":\"t\",\"message\":\"m\",\"data\":\"{}\"}");
		assertEquals("0", GameHost.reply(33).getString("facebook_send_request_result"));
	}

	@Test
	public void J34_inviteRequestSkipsExcludedFriends() throws Exception {
		login();
		GameHost.call("FacebookSendInviteRequest", "{\"ndkhelper_event_category\":34,\"friend_id_list\":[\"200\"],\"title\":\"t\",\"message\":\"Join\",\"data\":\"{}\"}");
		// Invites go to every friend not in friend_id_list. Of friends 200 and 300, excluding 200
		// leaves 300, and the reply is the array of invited ids.
		assertEquals("[\"300\"]", GameHost.reply(34).getJSONArray("facebook_send_request_result").toString());
	}

	@Test
	public void J35_J36_readAndDeleteRequests() throws Exception {
		// sendRequest returns the new request's id. The first two requests are read back as user
		// 100's requests, while the third is not counted, so the read returns two.
		String first = FacebookGraph.sendRequest("200", "100", "a", "{}");
		String second = FacebookGraph.sendRequest("300", "100", "b", "{}");
		FacebookGraph.sendRequest("100", "200", "c", "{}");
		login();
		GameHost.call("FacebookReadAllRequest", "{\"ndkhelper_event_category\":35}");
		JSONArray list = GameHost.reply(35).getJSONArray("facebook_request_list_result");
		assertEquals(2, list.length());
		// The first entry is the request from Hanako, the first one sent.
		assertEquals("Hanako Sato", list.getJSONObject(0).getJSONObject("from").getString("name"));

		// 999 matches no request, so the reply lists only the two ids actually deleted, in the
		// order given. The third request stays, leaving size 1.
		GameHost.call("FacebookDeleteRequests", "{\"ndkhelper_event_category\":36,\"request_ids\":[\"" + first + "\",\"999\",\"" + second + "\"]}");
		assertEquals("[\"" + first + "\",\"" + second + "\"]", GameHost.reply(36).getJSONArray("facebook_request_list_result").toString());
		assertEquals(1, FacebookGraph.requests.size());
	}

	@Test
	public void J06_requestLinkIsHandledAndDeleted() throws Exception {
		String gift = FacebookGraph.sendRequest("200", "100", "gift", "{\"gift\":\"tuna\"}");
		String signedOut = FacebookGraph.sendRequest("300", "100", "gift", "{\"gift\":\"egg\"}");
		// Sent before any login; the unknown id 12345 is listed first, and the reply under
		// 3131658560 still names the real request.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.facebook.com/sushitama/?request_ids=12345," + signedOut)));
		assertEquals(signedOut, GameHost.reply(3131658560L).getString("id"));
		login();
		// After login the link is handled: result "1", the request's own data, and the request
		// removed from the graph. The unknown 12345 yields no second reply.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.facebook.com/sushitama/?request_ids=" + gift + ",12345")));
		JSONObject handled = GameHost.reply(3131658560L);
		assertEquals("1", handled.getString("facebook_handle_request_result"));
		assertEquals(gift, handled.getString("id"));
		assertEquals("{\"gift\":\"tuna\"}", handled.getString("data"));
		assertFalse(FacebookGraph.requests.containsKey(gift));
		assertNull(GameHost.reply(3131658560L));
	}

	@Test
	public void J37_shareNeedsPublishActions() throws Exception {
		String share = "{\"ndkhelper_event_category\":37,\"title\":\"Sushi\",\"content\":\"Great\",\"filename\":\"\",\"url\":\"\"}";
		GameHost.call("ShareFacebook", share);
		JSONObject posted = GameHost.reply(37);
		assertEquals("1", posted.getString("share_result"));
		// post_id must be the id the graph assigned to the new post.
		assertEquals(FacebookGraph.posts.get(0).getString("id"), posted.getString("post_id"));
		// The dialog share is called directly on the FacebookHelper read by reflection from
		// ndkReciever's fbHelper field. Its reply goes under the category passed in, 37.
		FacebookHelper helper = ReflectionHelpers.getField(controller.get().ndkReciever, "fbHelper");
		helper.shareFacebookDialog(37L, "Sushi", "Again", "", "");
		JSONObject dialog = GameHost.reply(37);
		assertEquals("1", dialog.getString("share_result"));
		assertEquals(FacebookGraph.posts.get(1).getString("id"), dialog.getString("post_id"));

		// Logout leaves no reply under 37. With publish_actions then declined, sharing replies
		// "0".
		GameHost.call("FacebookLogout", "{\"ndkhelper_event_category\":31}");
		assertNull(GameHost.reply(37));
		FacebookGraph.declinedPermissions.add("publish_actions");
		GameHost.call("ShareFacebook", share);
		assertEquals("0", GameHost.reply(37).getString("share_result"));
	}

	@Test
	public void J38_pictureIsSavedOrStatusZero() throws Exception {
		FacebookGraph.pictures.put("200", java.util.Base64.getDecoder().decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAYAAABytg0kAAAAFElEQVR42mP8z8Dwn4GBgYGJAQoAHxcCAnSkWaUAAAAASUVORK5CYII="));
		GameHost.call("FacebookDownloadPicture", "{\"ndkhelper_event_category\":38,\"user_id\":\"200\",\"username\":\"hanako\"}");
		JSONObject saved = GameHost.reply(38);
		assertEquals(200, saved.getInt("status"));
		assertEquals("200", saved.getString("user_id"));
		// Saved as pictures/fb_<user_id>.png, here fb_200.png, and the file must not be empty.
		assertTrue(saved.getString("filePath").endsWith("/pictures/fb_200.png"));
		assertTrue(new File(saved.getString("filePath")).length() > 0);

		GameHost.call("FacebookDownloadPicture", "{\"ndkhelper_event_category\":38,\"user_id\":\"300\",\"username\":\"jiro\"}");
		// No picture for user 300 gives status 0.
		assertEquals(0, GameHost.reply(38).getInt("status"));
	}
}
