// Stand-in for the Facebook SDK 3.x sign-in session: signs in the user FacebookGraph says is signed in on the device.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		final List<String> permissions = new ArrayList<String>();

		/**
		 * The activity is ignored and no login screen is shown, unlike the SDK, which starts its
		 * login activity from it; signing in depends only on FacebookGraph.signedInUser.
		 */
		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions.addAll(permissions);
			return this;
		}
	}

	public static class NewPermissionsRequest {
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, String... permissions) {
			this.permissions = Arrays.asList(permissions);
		}
	}

	private static Session activeSession = null;
	private static final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private static final Handler handler = new Handler(Looper.getMainLooper());

	private final Context context;
	private SessionState state = SessionState.CREATED;
	private final List<String> permissions = new ArrayList<String>();
	String userId = null;

	public Session(Context context) {
		this.context = context.getApplicationContext();
	}

	static void addStatusCallback(StatusCallback callback) {
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	static void removeStatusCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/** The session opened earlier and not closed since (its token kept in the app's preferences), or null. */
	public static Session openActiveSessionFromCache(Context context) {
		SharedPreferences prefs = prefs(context);
		String user = prefs.getString("user_id", null);
		if (user == null) {
			return null;
		}
		Session session = new Session(context);
		session.userId = user;
		session.permissions.addAll(Arrays.asList(prefs.getString("permissions", "").split(",")));
		session.state = SessionState.OPENED;
		setActiveSession(session);
		return session;
	}

	public void openForRead(OpenRequest request) {
		open(request);
	}

	/**
	 * This does the same as openForRead and never checks that the permissions are publish
	 * permissions, whereas the SDK throws when a read permission is passed here.
	 */
	public void openForPublish(OpenRequest request) {
		open(request);
	}

	private void open(final OpenRequest request) {
		setState(SessionState.OPENING, null);
		handler.post(new Runnable() {
			public void run() {
				String user = FacebookGraph.signedInUser;
				if (user == null) {
					setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("Log in attempt failed."));
					return;
				}
				userId = user;
				grant(request.permissions);
				setState(SessionState.OPENED, null);
			}
		});
	}

	/**
	 * The permissions are granted at once, with no dialog, unlike the SDK, which asks the user
	 * first; the OPENED_TOKEN_UPDATED notice is still posted to the main thread.
	 */
	public void requestNewReadPermissions(NewPermissionsRequest request) {
		grant(request.permissions);
		setState(SessionState.OPENED_TOKEN_UPDATED, null);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		grant(request.permissions);
		setState(SessionState.OPENED_TOKEN_UPDATED, null);
	}

	/** Grants each requested permission, by its exact name, that the signed-in user does not decline. */
	private void grant(List<String> requested) {
		for (String permission : requested) {
			if (!permissions.contains(permission) && !FacebookGraph.declinedPermissions.contains(permission)) {
				permissions.add(permission);
			}
		}
		prefs(context).edit().putString("user_id", userId).putString("permissions", String.join(",", permissions)).commit();
	}

	public void close() {
		prefs(context).edit().clear().commit();
		setState(SessionState.CLOSED, null);
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public SessionState getState() {
		return state;
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(permissions);
	}

	private void setState(final SessionState newState, final Exception exception) {
		state = newState;
		handler.post(new Runnable() {
			public void run() {
				if (Session.this != activeSession) {
					return;
				}
				for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
					callback.call(Session.this, newState, exception);
				}
			}
		});
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.facebook.SessionCache", Context.MODE_PRIVATE);
	}
}
