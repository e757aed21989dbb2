package jp.garrerix.sorceryjokers;

/**
 * The save slots and the load screen.
 */
public class TSaveLoad {
	public void save(int slot) {
	}

	public void showLoad(int returnPhase) {
	}

	public boolean getVisible() {
		return false;
	}
}
