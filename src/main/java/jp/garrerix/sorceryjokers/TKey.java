package jp.garrerix.sorceryjokers;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * The player's input as the frame loop reads it: the last key code, and the touch status with its
 * points in base coordinates. Status: 1 pressed, 4 released, 8 moved, 7 cancelled. A release also
 * gives KEYCODE_DPAD_CENTER, the tap that advances text.
 */
public class TKey {
	private int keyCode;
	private int status;
	private TPoint downPoint;
	private TPoint currentPoint;

	public void touch(MotionEvent event, TScreenStatus screen) {
		// Touch points are divided into base coordinates; at magnification 2, a touch at (400,
		// 300) reads as (200, 150).
		TPoint point = new TPoint((int)(event.getX() / screen.magnification), (int)(event.getY() / screen.magnification));
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downPoint = point;
			status = 1;
			break;
		case MotionEvent.ACTION_MOVE:
			status = 8;
			break;
		case MotionEvent.ACTION_UP:
			status = 4;
			// Only a release sets a key code, and it stays until setKeyCode or clearKeyCode
			// replaces it.
			keyCode = KeyEvent.KEYCODE_DPAD_CENTER;
			break;
		case MotionEvent.ACTION_CANCEL:
			status = 7;
			break;
		}
		// The current point follows every event, a cancel included.
		currentPoint = point;
	}

	public int getKeyCode() {
		return keyCode;
	}

	public void setKeyCode(int keyCode) {
		this.keyCode = keyCode;
	}

	public void clearKeyCode() {
		keyCode = KeyEvent.KEYCODE_UNKNOWN;
	}

	/**
	 * This leaves the key code as it is; clearKeyCode resets that.
	 */
	public void clear() {
		status = 0;
		downPoint = null;
		currentPoint = null;
	}

	public int getStatus() {
		return status;
	}

	public TPoint getDownPoint() {
		return downPoint;
	}

	public TPoint getCurrentPoint() {
		return currentPoint;
	}
}
