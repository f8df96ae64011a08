// Stand-in for the Facebook SDK 3.x: a Graph request's method.
package com.facebook;

public enum HttpMethod {
	GET, POST, DELETE
}
