package jp.garrerix.sorceryjokers;

/**
 * A full-screen movie.
 */
public class TMovie {
	public void play(String file) {
	}
}
