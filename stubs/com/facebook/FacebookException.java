// Stand-in for the Facebook SDK 3.x (sign-in and Graph): a failed Facebook operation.
package com.facebook;

public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}
}
