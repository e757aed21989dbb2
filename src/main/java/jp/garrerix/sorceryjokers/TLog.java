package jp.garrerix.sorceryjokers;

/**
 * The backlog of messages.
 */
public class TLog {
	public void add(String text, String voice) {
	}

	public void clear() {
	}
}
