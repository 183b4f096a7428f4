// Stand-in for the Facebook SDK 3.x: the answer to a Request. getError() is null on success.
package com.facebook;

public final class Response {

	private final FacebookRequestError error;

	Response(FacebookRequestError error) {
		this.error = error;
	}

	public FacebookRequestError getError() {
		return error;
	}

	@Override
	public String toString() {
		return error == null ? "Response: OK" : "Response: " + error;
	}
}
