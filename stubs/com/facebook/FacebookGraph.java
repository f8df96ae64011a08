// Stand-in for Facebook's Graph servers: a small in-memory Graph whose content a test or the start example gives.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookGraph {
	/** The user signed in to Facebook on the device; null when nobody is. */
	public static String signedInUser = null;
	/** Permissions the user refuses when asked. */
	public static final Set<String> declinedPermissions = new HashSet<String>();
	/** Users by id: id, name, first_name, last_name, username. */
	public static final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	/** PNG pictures by user id, served at /<id>/picture. */
	public static final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
	public static final Map<String, Set<String>> friends = new HashMap<String, Set<String>>();
	/** App requests by id: id, from, to, message, data. */
	public static final Map<String, JSONObject> requests = new LinkedHashMap<String, JSONObject>();
	public static final List<JSONObject> posts = new ArrayList<JSONObject>();
	private static long nextId = 1000;

	public static synchronized void reset() {
		signedInUser = null;
		declinedPermissions.clear();
		users.clear();
		pictures.clear();
		friends.clear();
		requests.clear();
		posts.clear();
	}

	public static synchronized void addFriends(String a, String b) {
		friendsOf(a).add(b);
		friendsOf(b).add(a);
	}

	public static synchronized Set<String> friendsOf(String id) {
		if (!friends.containsKey(id)) {
			friends.put(id, new HashSet<String>());
		}
		return friends.get(id);
	}

	/** Sends an app request from one user to another and answers its id. */
	public static synchronized String sendRequest(String from, String to, String message, String data) throws JSONException {
		String id = String.valueOf(nextId++);
		JSONObject request = new JSONObject().put("id", id).put("message", message).put("data", data)
				.put("from", users.get(from)).put("to", users.get(to));
		requests.put(id, request);
		return id;
	}

	static synchronized String post(String user, Bundle params) throws JSONException {
		String id = user + "_" + nextId++;
		JSONObject post = new JSONObject().put("id", id).put("from", user);
		for (String key : params.keySet()) {
			post.put(key, params.getString(key));
		}
		posts.add(post);
		return id;
	}

	static synchronized Response answer(Session session, String graphPath, Bundle params, HttpMethod method) {
		if (session == null || !session.isOpened()) {
			return error("An active access token must be used to query information about the current user.");
		}
		String me = session.userId;
		String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
		try {
			// A session user missing from users falls through to the unsupported-request error,
			// whereas Graph answers me for any valid token.
			if (method == HttpMethod.GET && path.equals("me") && users.containsKey(me)) {
				return object(users.get(me));
			}
			if (method == HttpMethod.GET && path.equals("me/friends")) {
				JSONArray data = new JSONArray();
				for (String id : friendsOf(me)) {
					// Each friend comes back with every stored field, whereas Graph's friends edge
					// gives only id and name unless fields are asked for.
					data.put(users.get(id));
				}
				return object(new JSONObject().put("data", data));
			}
			if (method == HttpMethod.GET && path.equals("me/apprequests")) {
				JSONArray data = new JSONArray();
				for (JSONObject request : requests.values()) {
					if (me.equals(request.getJSONObject("to").getString("id"))) {
						data.put(request);
					}
				}
				return object(new JSONObject().put("data", data));
			}
			if (method == HttpMethod.POST && path.equals("me/feed")) {
				if (!session.getPermissions().contains("publish_actions")) {
					return error("(#200) The user hasn't authorized the application to perform this action");
				}
				return object(new JSONObject().put("id", post(me, params)));
			}
			if (method == HttpMethod.GET && requests.containsKey(path)) {
				return object(requests.get(path));
			}
			if (method == HttpMethod.GET && users.containsKey(path)) {
				return object(users.get(path));
			}
			if (method == HttpMethod.DELETE && requests.containsKey(path)) {
				requests.remove(path);
				return object(new JSONObject().put("success", true));
			}
		} catch (JSONException e) {
			return error(e.getMessage());
		}
		return error("Unsupported " + method + " request: " + graphPath);
	}

	private static Response object(JSONObject json) {
		return new Response(GraphObject.Factory.create(json), null);
	}

	private static Response error(String message) {
		return new Response(null, new FacebookRequestError(message));
	}
}
