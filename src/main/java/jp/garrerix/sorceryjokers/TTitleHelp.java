package jp.garrerix.sorceryjokers;

/**
 * The help frame over the title.
 */
public class TTitleHelp {
	TTitleHelp(Avg avg) {
	}

	public boolean checkAvailable() {
		return false;
	}

	public void createFrame() {
	}

	public boolean tick(TKey key) {
		return false;
	}
}
