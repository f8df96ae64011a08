// Stand-in for the Facebook SDK 3.x: a list of Graph objects.
package com.facebook.model;

import java.util.ArrayList;
import java.util.List;

public interface GraphObjectList<T> extends List<T> {
	<U extends GraphObject> GraphObjectList<U> castToListOf(Class<U> graphObjectClass);

	class Impl<T> extends ArrayList<T> implements GraphObjectList<T> {
		public <U extends GraphObject> GraphObjectList<U> castToListOf(Class<U> graphObjectClass) {
			GraphObjectList<U> list = new Impl<U>();
			for (T item : this) {
				list.add(((GraphObject) item).cast(graphObjectClass));
			}
			return list;
		}
	}
}
