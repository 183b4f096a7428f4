// Stand-in for the MultiTouchController library (org.metalev.multitouch), which no registry serves:
// a small working replacement written from its callers (CropImageActivity, PhotoNoteActivity).
// It turns touch events into moves of one object of a MultiTouchObjectCanvas: one finger drags the
// object; two fingers also scale it by the ratio of the finger distances and rotate it by the
// change of the angle between the fingers (radians), both around the fingers' midpoint.
package org.metalev.multitouch.controller;

import android.view.MotionEvent;

import java.util.Arrays;

public class MultiTouchController<T> {

	/** The surface whose objects are moved. */
	public interface MultiTouchObjectCanvas<T> {
		/** The object under the touch point (PointInfo.getX/getY), or null. */
		T getDraggableObjectAtPoint(PointInfo touchPoint);

		/** Fills objPosAndScaleOut with the object's centre, scale and angle. */
		void getPositionAndScale(T obj, PositionAndScale objPosAndScaleOut);

		/** Moves the object; returns whether it took the new position. */
		boolean setPositionAndScale(T obj, PositionAndScale newObjPosAndScale, PointInfo touchPoint);

		/** Called with the object when a touch picks it, and with null when the fingers leave. */
		void selectObject(T obj, PointInfo touchPoint);
	}

	/** An object's centre (xOff, yOff), scale and angle (radians). */
	public static class PositionAndScale {
		private float xOff, yOff, scale = 1f, angle;

		/**
		 * This takes only position, scale and angle, unlike the library's set, which also takes
		 * flags for whether to update scale, separate x and y scales, and angle.
		 */
		public void set(float xOff, float yOff, float scale, float angle) {
			this.xOff = xOff;
			this.yOff = yOff;
			this.scale = scale;
			this.angle = angle;
		}

		public float getXOff() {
			return xOff;
		}

		public float getYOff() {
			return yOff;
		}

		public float getScale() {
			return scale;
		}

		public float getAngle() {
			return angle;
		}
	}

	/** The fingers of one touch event. */
	public static class PointInfo {
		private int numPoints;
		private float[] xs = new float[0], ys = new float[0], pressures = new float[0];
		private int[] pointerIds = new int[0];
		private int action;
		private boolean isDown;
		private long eventTime;

		public void set(PointInfo other) {
			set(other.numPoints, other.xs, other.ys, other.pressures, other.pointerIds, other.action,
					other.isDown, other.eventTime);
		}

		public void set(int numPoints, float[] xs, float[] ys, float[] pressures, int[] pointerIds,
				int action, boolean isDown, long eventTime) {
			this.numPoints = numPoints;
			this.xs = Arrays.copyOf(xs, numPoints);
			this.ys = Arrays.copyOf(ys, numPoints);
			this.pressures = Arrays.copyOf(pressures, numPoints);
			this.pointerIds = Arrays.copyOf(pointerIds, numPoints);
			this.action = action;
			this.isDown = isDown;
			this.eventTime = eventTime;
		}

		/** The x of the single finger, or of the midpoint of the first two. */
		public float getX() {
			return numPoints == 0 ? 0f : numPoints == 1 ? xs[0] : (xs[0] + xs[1]) / 2;
		}

		/** The y of the single finger, or of the midpoint of the first two. */
		public float getY() {
			return numPoints == 0 ? 0f : numPoints == 1 ? ys[0] : (ys[0] + ys[1]) / 2;
		}

		public float[] getXs() {
			return xs;
		}

		public float[] getYs() {
			return ys;
		}

		public int getNumTouchPoints() {
			return numPoints;
		}

		/** Whether fingers are on the screen (false once the last one is lifted). */
		public boolean isDown() {
			return isDown;
		}

		float distance() {
			return numPoints < 2 ? 0f : (float)Math.hypot(xs[1] - xs[0], ys[1] - ys[0]);
		}

		float fingerAngle() {
			return numPoints < 2 ? 0f : (float)Math.atan2(ys[1] - ys[0], xs[1] - xs[0]);
		}
	}

	/** Below this finger distance (pixels) a pinch neither scales nor rotates. */
	private static final float MIN_PINCH_DISTANCE = 10f;

	private final MultiTouchObjectCanvas<T> objectCanvas;
	private final PointInfo current = new PointInfo();

	/** The object being moved, or null. */
	private T dragged;
	/** How many fingers the running gesture started with; 0 when no gesture runs. */
	private int gestureFingers;
	private final PositionAndScale startPos = new PositionAndScale();
	private final PositionAndScale newPos = new PositionAndScale();
	private float startX, startY, startDistance, startAngle;

	/**
	 * There is no flag for ignoring single-finger events, unlike the library's two-argument
	 * constructor, so one finger always drags.
	 */
	public MultiTouchController(MultiTouchObjectCanvas<T> objectCanvas) {
		this.objectCanvas = objectCanvas;
	}

	/** Handles one touch event; returns true, so the view keeps sending the gesture's events. */
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		boolean ended = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
		// A finger being lifted (while others stay) still appears in its event; it is left out.
		int liftedIndex = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
		int count = event.getPointerCount();
		int n = 0;
		float[] xs = new float[count], ys = new float[count], ps = new float[count];
		int[] ids = new int[count];
		for (int i = 0; i < count; i++) {
			if (i == liftedIndex)
				continue;
			xs[n] = event.getX(i);
			ys[n] = event.getY(i);
			ps[n] = event.getPressure(i);
			ids[n] = event.getPointerId(i);
			n++;
		}
		current.set(n, xs, ys, ps, ids, action, !ended, event.getEventTime());

		if (ended) {
			dragged = null;
			gestureFingers = 0;
			objectCanvas.selectObject(null, current);
			return true;
		}
		if (action == MotionEvent.ACTION_DOWN) {
			dragged = null;
			gestureFingers = 0;
		}
		int fingers = Math.min(n, 2);
		if (fingers != gestureFingers) {
			// A finger came or went: the gesture starts again from here, so nothing jumps.
			if (dragged == null) {
				dragged = objectCanvas.getDraggableObjectAtPoint(current);
				if (dragged != null)
					objectCanvas.selectObject(dragged, current);
			}
			startGesture(fingers);
			return true;
		}
		if (action == MotionEvent.ACTION_MOVE && dragged != null)
			moveObject();
		return true;
	}

	private void startGesture(int fingers) {
		gestureFingers = fingers;
		if (dragged == null)
			return;
		objectCanvas.getPositionAndScale(dragged, startPos);
		startX = current.getX();
		startY = current.getY();
		startDistance = current.distance();
		startAngle = current.fingerAngle();
	}

	private void moveObject() {
		float x = current.getX(), y = current.getY();
		float newX, newY, newScale = startPos.getScale(), newAngle = startPos.getAngle();
		if (gestureFingers >= 2 && startDistance >= MIN_PINCH_DISTANCE && current.distance() >= MIN_PINCH_DISTANCE) {
			float ratio = current.distance() / startDistance;
			double turn = current.fingerAngle() - startAngle;
			// The object's centre turns and stretches around the midpoint along with the fingers.
			double relX = startPos.getXOff() - startX, relY = startPos.getYOff() - startY;
			newX = x + (float)(ratio * (Math.cos(turn) * relX - Math.sin(turn) * relY));
			newY = y + (float)(ratio * (Math.sin(turn) * relX + Math.cos(turn) * relY));
			newScale = startPos.getScale() * ratio;
			newAngle = normalizeAngle(startPos.getAngle() + turn);
		} else {
			newX = startPos.getXOff() + (x - startX);
			newY = startPos.getYOff() + (y - startY);
		}
		newPos.set(newX, newY, newScale, newAngle);
		objectCanvas.setPositionAndScale(dragged, newPos, current);
	}

	/** The same angle within (-PI, PI]. */
	private static float normalizeAngle(double angle) {
		double a = angle % (2 * Math.PI);
		if (a <= -Math.PI)
			a += 2 * Math.PI;
		else if (a > Math.PI)
			a -= 2 * Math.PI;
		return (float)a;
	}
}
