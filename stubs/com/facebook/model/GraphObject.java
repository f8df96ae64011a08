// Stand-in for the Facebook SDK 3.x: a Graph object, read from its JSON.
package com.facebook.model;

import org.json.JSONArray;
import org.json.JSONObject;

public interface GraphObject {
	Object getProperty(String propertyName);

	JSONObject getInnerJSONObject();

	<T extends GraphObject> T cast(Class<T> graphObjectClass);

	final class Factory implements GraphUser, GraphMultiResult {
		private final JSONObject json;

		private Factory(JSONObject json) {
			this.json = json;
		}

		public static GraphObject create(JSONObject json) {
			return new Factory(json);
		}

		public Object getProperty(String propertyName) {
			return json.opt(propertyName);
		}

		public JSONObject getInnerJSONObject() {
			return json;
		}

		/**
		 * Only GraphObject, GraphUser and GraphMultiResult succeed, and any other class throws
		 * ClassCastException, unlike the SDK, which builds a proxy for any GraphObject interface.
		 */
		public <T extends GraphObject> T cast(Class<T> graphObjectClass) {
			return graphObjectClass.cast(this);
		}

		public String getId() {
			return json.optString("id", null);
		}

		public String getName() {
			return json.optString("name", null);
		}

		public String getFirstName() {
			return json.optString("first_name", null);
		}

		public String getLastName() {
			return json.optString("last_name", null);
		}

		public String getUsername() {
			return json.optString("username", null);
		}

		public GraphObjectList<GraphObject> getData() {
			GraphObjectList<GraphObject> list = new GraphObjectList.Impl<GraphObject>();
			JSONArray data = json.optJSONArray("data");
			for (int i = 0; data != null && i < data.length(); i++) {
				list.add(create(data.optJSONObject(i)));
			}
			return list;
		}

		public String toString() {
			return "GraphObject" + json;
		}
	}
}
