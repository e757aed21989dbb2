package jp.garrerix.sorceryjokers;

/**
 * The title's CG gallery.
 */
public class TCGMode {
	public void show() {
	}

	/**
	 * False once the screen is closed.
	 */
	public boolean tick(TKey key) {
		return false;
	}
}
