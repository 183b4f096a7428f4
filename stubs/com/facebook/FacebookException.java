// Stand-in for the Facebook SDK 3.x: the exception its parts report (e.g. to a picker's
// OnErrorListener).
package com.facebook;

/**
 * The real class has more constructors, such as one taking a cause.
 */
public class FacebookException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookException(String message) {
		super(message);
	}
}
