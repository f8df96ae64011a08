// Stand-in for the Facebook SDK 3.x: a Graph request, answered by the in-memory Graph (FacebookGraph).
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphUser;

import java.util.List;

public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters == null ? new Bundle() : parameters;
		this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			public void onCompleted(Response response) {
				callback.onCompleted(response.getGraphObjectAs(GraphUser.class), response);
			}
		});
	}

	public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
		return new Request(session, "me/friends", null, HttpMethod.GET, new Callback() {
			public void onCompleted(Response response) {
				GraphMultiResult result = response.getGraphObjectAs(GraphMultiResult.class);
				callback.onCompleted(result == null ? null : result.getData().castToListOf(GraphUser.class), response);
			}
		});
	}

	public RequestAsyncTask executeAsync() {
		return executeBatchAsync(this);
	}

	/**
	 * The requests are not sent as one batch call: each is answered on its own, in order, once the
	 * posted runnable runs on the main thread.
	 */
	public static RequestAsyncTask executeBatchAsync(Request... requests) {
		return new RequestAsyncTask(requests).execute();
	}

	void complete() {
		Response response = FacebookGraph.answer(session, graphPath, parameters, httpMethod);
		if (callback != null) {
			callback.onCompleted(response);
		}
	}
}
