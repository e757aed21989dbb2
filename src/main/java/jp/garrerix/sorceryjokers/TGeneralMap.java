package jp.garrerix.sorceryjokers;

/**
 * A map of items over a background, from which the player picks one.
 */
public class TGeneralMap {
	public void initialize() {
	}

	public void hide() {
	}

	public void setBG(String file) {
	}

	public void setItem(int index, String file, int x, int y, String caption) {
	}

	public void setSe(String se) {
	}

	public void setDisabled(int index) {
	}

	public void setEnabled(int index) {
	}

	public void setWindow(int index, int x, int y) {
	}

	public void setTrans(int index, int trans) {
	}

	public void start(int time, int mode) {
	}
}
