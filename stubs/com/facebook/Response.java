// Stand-in for the Facebook SDK 3.x: a Graph request's answer, a graph object or an error.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
	private final GraphObject graphObject;
	private final FacebookRequestError error;

	Response(GraphObject graphObject, FacebookRequestError error) {
		this.graphObject = graphObject;
		this.error = error;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}

	public <T extends GraphObject> T getGraphObjectAs(Class<T> graphObjectClass) {
		return graphObject == null ? null : graphObject.cast(graphObjectClass);
	}

	public FacebookRequestError getError() {
		return error;
	}

	public String toString() {
		return "{Response: graphObject: " + graphObject + ", error: " + error + "}";
	}
}
