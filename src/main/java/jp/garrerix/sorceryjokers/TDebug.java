package jp.garrerix.sorceryjokers;

/**
 * The debug overlay.
 */
public class TDebug {
	public String debugDelayText = "";
	public String debugScriptLabel = "";
}
