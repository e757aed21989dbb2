package jp.garrerix.sorceryjokers;

/**
 * The title's scene replay; a chosen scene sets avg.memoryScriptFile and memoryLabelName.
 */
public class TMemoryMode {
	public void show() {
	}

	public boolean tick(TKey key) {
		return false;
	}
}
