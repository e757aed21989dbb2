package jp.garrerix.sorceryjokers;

/**
 * A movie played behind the script.
 */
public class TMovie2 {
	public boolean isPlaying() {
		return false;
	}

	public String getPlayingFilename() {
		return null;
	}

	public void load(String file, boolean loop) {
	}

	public void stop() {
	}

	public void hide() {
	}

	public void destroy() {
	}
}
