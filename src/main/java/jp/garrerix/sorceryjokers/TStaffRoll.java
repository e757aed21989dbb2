package jp.garrerix.sorceryjokers;

/**
 * The staff roll.
 */
public class TStaffRoll {
	public void start(int color, int time) {
	}
}
