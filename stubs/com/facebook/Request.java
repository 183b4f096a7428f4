// Stand-in for the Facebook SDK 3.x graph requests, only as far as posting goes: a status update
// (newStatusUpdateRequest) or a post with parameters to a graph path, e.g. a photo as the Bitmap
// parameter "picture" with its caption as "message". Nothing leaves the device: each POST made on an
// open session is kept in a list a test can read (postedForTest), and the callback is answered
// with success on the main looper. Without an open session the answer carries an error instead.
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Request {

	/** Told when the request is answered. */
	public interface Callback {
		void onCompleted(Response response);
	}

	/** What one executed POST sent (for tests). */
	public static final class Post {
		private final String graphPath;
		private final String message;
		private final int pictureWidth;
		private final int pictureHeight;

		Post(String graphPath, String message, int pictureWidth, int pictureHeight) {
			this.graphPath = graphPath;
			this.message = message;
			this.pictureWidth = pictureWidth;
			this.pictureHeight = pictureHeight;
		}

		public String getGraphPath() {
			return graphPath;
		}

		/** The "message" parameter (falling back to "caption"); null if neither was given. */
		public String getMessage() {
			return message;
		}

		/** Width of the Bitmap parameter "picture"; -1 without one. */
		public int getPictureWidth() {
			return pictureWidth;
		}

		/** Height of the Bitmap parameter "picture"; -1 without one. */
		public int getPictureHeight() {
			return pictureHeight;
		}

		@Override
		public String toString() {
			return "Post(" + graphPath + ", " + message + ", " + pictureWidth + "x" + pictureHeight + ")";
		}
	}

	private static final List<Post> posted = new ArrayList<Post>();

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
		this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
		this.callback = callback;
	}

	/** Posts the message to the signed-in user's feed ("me/feed"). */
	public static Request newStatusUpdateRequest(Session session, String message, Callback callback) {
		Bundle parameters = new Bundle();
		parameters.putString("message", message);
		return new Request(session, "me/feed", parameters, HttpMethod.POST, callback);
	}

	/** Sends the request; the callback is answered later, on the main looper. */
	public void executeAsync() {
		final Response response;
		if (session == null || !session.isOpened()) {
			response = new Response(new FacebookRequestError("Session is not open"));
		} else {
			if (httpMethod == HttpMethod.POST)
				record();
			response = new Response(null);
		}
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.onCompleted(response);
				}
			});
		}
	}

	/** Sends each request as executeAsync does. */
	public static void executeBatchAsync(Request... requests) {
		for (Request request : requests)
			request.executeAsync();
	}

	/** Test hook: every POST executed so far, oldest first. */
	public static List<Post> postedForTest() {
		synchronized (posted) {
			return Collections.unmodifiableList(new ArrayList<Post>(posted));
		}
	}

	/** Test hook: forgets the executed POSTs. */
	public static void clearPostedForTest() {
		synchronized (posted) {
			posted.clear();
		}
	}

	@SuppressWarnings("deprecation")
	private void record() {
		String message = parameters.getString("message");
		if (message == null)
			message = parameters.getString("caption");
		int width = -1, height = -1;
		Object picture = parameters.get("picture");
		if (picture instanceof Bitmap) {
			width = ((Bitmap)picture).getWidth();
			height = ((Bitmap)picture).getHeight();
		}
		synchronized (posted) {
			posted.add(new Post(graphPath, message, width, height));
		}
	}
}
