package jp.garrerix.sorceryjokers;

/**
 * An image the player taps on.
 */
public class TClickableMap {
	public void setBitmap(String file) {
	}

	public void start() {
	}
}
