package jp.garrerix.sorceryjokers;

/**
 * The choice buttons of a select.
 */
public class TSelect {
	public void makeSelect(TScript.Select[] select) {
	}
}
