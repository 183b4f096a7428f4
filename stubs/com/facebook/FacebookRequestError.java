// Stand-in for the Facebook SDK 3.x: why a Request failed (see Response.getError()).
package com.facebook;

/**
 * Only the message is kept here, while the real class also carries error codes and types.
 */
public final class FacebookRequestError {

	private final String errorMessage;

	FacebookRequestError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String toString() {
		return "FacebookRequestError: " + errorMessage;
	}
}
