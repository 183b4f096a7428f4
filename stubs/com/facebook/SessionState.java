// Stand-in for the Facebook SDK 3.x sign-in (see Session): the states a session goes through.
package com.facebook;

/**
 * The real enum has more states, such as OPENING and CLOSED_LOGIN_FAILED.
 */
public enum SessionState {
	CREATED,
	OPENED,
	OPENED_TOKEN_UPDATED,
	CLOSED;

	public boolean isOpened() {
		return this == OPENED || this == OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return this == CLOSED;
	}
}
