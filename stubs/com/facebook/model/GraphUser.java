// Stand-in for the Facebook SDK 3.x: a Graph user.
package com.facebook.model;

public interface GraphUser extends GraphObject {
	String getId();

	String getName();

	String getFirstName();

	String getLastName();

	String getUsername();
}
