// Stand-in for the Facebook SDK 3.x: a Graph answer that lists objects under "data".
package com.facebook.model;

public interface GraphMultiResult extends GraphObject {
	GraphObjectList<GraphObject> getData();
}
