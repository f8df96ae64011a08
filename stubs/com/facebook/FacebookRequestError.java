// Stand-in for the Facebook SDK 3.x: the error a Graph request answered with.
package com.facebook;

public class FacebookRequestError {
	private final String errorMessage;

	FacebookRequestError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String toString() {
		return "{FacebookRequestError: " + errorMessage + "}";
	}
}
