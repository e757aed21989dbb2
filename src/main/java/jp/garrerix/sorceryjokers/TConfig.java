package jp.garrerix.sorceryjokers;

/**
 * The settings screen.
 */
public class TConfig {
	public void show() {
	}
}
