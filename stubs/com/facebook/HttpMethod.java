// Stand-in for the Facebook SDK 3.x: the HTTP method of a graph Request.
package com.facebook;

public enum HttpMethod {
	GET,
	POST,
	DELETE
}
