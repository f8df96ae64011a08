// Stand-in for the Facebook SDK 3.x dialogs: the requests dialog sends to the ids in `to` (comma-separated), else to every friend not excluded; the feed dialog posts.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.FacebookGraph;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.HttpMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class WebDialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class Builder {
		private final boolean requests;
		private final Session session;
		private final Bundle params;
		private OnCompleteListener listener;

		Builder(boolean requests, Session session, Bundle params) {
			this.requests = requests;
			this.session = session;
			this.params = params;
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(this);
		}
	}

	public static class RequestsDialogBuilder extends Builder {
		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			super(true, session, parameters);
		}
	}

	public static class FeedDialogBuilder extends Builder {
		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			super(false, session, parameters);
		}
	}

	private final Builder builder;

	WebDialog(Builder builder) {
		this.builder = builder;
	}

	/**
	 * No dialog is displayed. On the main thread the stub sends the requests or posts to me/feed
	 * straight away, where the SDK shows a web view and waits for the user. Without "to", every
	 * friend not listed in exclude_ids gets a request, with no choice by the user.
	 */
	public void show() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (builder.requests) {
					sendRequests();
				} else {
					new Request(builder.session, "me/feed", builder.params, HttpMethod.POST, new Request.Callback() {
						public void onCompleted(Response response) {
							if (response.getError() != null) {
								complete(null, new FacebookException(response.getError().getErrorMessage()));
								return;
							}
							Bundle values = new Bundle();
							values.putString("post_id", (String) response.getGraphObject().getProperty("id"));
							complete(values, null);
						}
					}).executeAsync();
				}
			}
		});
	}

	private void sendRequests() {
		Session session = builder.session;
		if (session == null || !session.isOpened()) {
			complete(null, new FacebookException("No open session"));
			return;
		}
		String me = FacebookGraph.signedInUser;
		List<String> to = new ArrayList<String>();
		try {
			String toIds = builder.params.getString("to");
			if (toIds != null && !toIds.isEmpty()) {
				to.addAll(Arrays.asList(toIds.split(",")));
			} else {
				String exclude = builder.params.getString("exclude_ids");
				JSONArray excluded = exclude == null ? new JSONArray() : new JSONArray(exclude);
				List<String> excludedIds = new ArrayList<String>();
				for (int i = 0; i < excluded.length(); i++) {
					excludedIds.add(excluded.getString(i));
				}
				for (String friend : FacebookGraph.friendsOf(me)) {
					if (!excludedIds.contains(friend)) {
						to.add(friend);
					}
				}
			}
			if (to.isEmpty()) {
				complete(null, new FacebookOperationCanceledException("User canceled"));
				return;
			}
			Bundle values = new Bundle();
			for (int i = 0; i < to.size(); i++) {
				String id = FacebookGraph.sendRequest(me, to.get(i), builder.params.getString("message"), builder.params.getString("data"));
				values.putString("request", id);
				values.putString("to[" + i + "]", to.get(i));
			}
			complete(values, null);
		} catch (JSONException e) {
			complete(null, new FacebookException(e.getMessage()));
		}
	}

	private void complete(Bundle values, FacebookException error) {
		if (builder.listener != null) {
			builder.listener.onComplete(values, error);
		}
	}
}
