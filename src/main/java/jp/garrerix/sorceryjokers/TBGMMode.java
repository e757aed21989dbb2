package jp.garrerix.sorceryjokers;

/**
 * The title's music player.
 */
public class TBGMMode {
	public void show() {
	}

	public boolean tick(TKey key) {
		return false;
	}
}
