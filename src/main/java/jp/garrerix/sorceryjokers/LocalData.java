/*
 * Holds the state of one play that a save keeps: Script has the running script's status, its call
 * stack and what it has on screen and in play, and Flags has the numbered and named local flags.
 * Each part has its own initialize, and the two are reset separately.
 */
package jp.garrerix.sorceryjokers;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * What a save holds: the script's state and the local flags of the play in progress.
 */
public class LocalData {
	public final Script script = new Script();
	public final Flags flags = new Flags();

	public static class Script {
		ScriptStatus status = new ScriptStatus();
		/**
		 * Calls push the caller's status here and returns pop it, last in, first out. Being an
		 * ArrayDeque, it throws NullPointerException if null is pushed.
		 */
		Deque<ScriptStatus> stack = new ArrayDeque<ScriptStatus>();
		String faceFileName;
		int faceX;
		int faceY;
		String voice;
		String bgm;
		int bgmLoop;
		String[] se = new String[4];
		boolean autoSave = true;
		String saveTitle;

		/**
		 * faceX, faceY and bgmLoop keep their values, since nothing reads them while their file is
		 * null.
		 */
		public void initialize() {
			status = new ScriptStatus();
			stack.clear();
			faceFileName = null;
			voice = null;
			bgm = null;
			// A new array of four slots, one for each SE channel.
			se = new String[4];
			autoSave = true;
			saveTitle = null;
		}

		public ScriptStatus getStatus() {
			return status;
		}

		public void pushStack(ScriptStatus caller) {
			stack.push(caller);
		}

		/**
		 * Throws NoSuchElementException when no call is open.
		 */
		public ScriptStatus popStack() {
			return stack.pop();
		}

		public String getFaceFileName() {
			return faceFileName;
		}

		public void setFaceFileName(String name) {
			faceFileName = name;
		}

		public int getFaceX() {
			return faceX;
		}

		public void setFaceX(int x) {
			faceX = x;
		}

		public int getFaceY() {
			return faceY;
		}

		public void setFaceY(int y) {
			faceY = y;
		}

		public String getVoice() {
			return voice;
		}

		public void setVoice(String voice) {
			this.voice = voice;
		}

		public void setBGM(String file, int loop) {
			bgm = file;
			bgmLoop = loop;
		}

		public void setSE(String file, int loop) {
			setSE(0, file, loop);
		}

		/**
		 * Only endless SE (the script passes its file where loop is 0) are kept, to play again on
		 * load.
		 */
		public void setSE(int channel, String file, int loop) {
			// The channel must be 0 to 3, else the array throws ArrayIndexOutOfBoundsException;
			// loop is not stored.
			se[channel] = file;
		}

		public void setAutoSave(boolean flag) {
			autoSave = flag;
		}

		public void setSaveTitle(String title) {
			saveTitle = title;
		}
	}

	public static class Flags {
		/**
		 * Indexes 0 to 999; initialize zeroes them all.
		 */
		final int[] local = new int[1000];
		final Map<String, String> named = new HashMap<String, String>();

		public void initialize() {
			java.util.Arrays.fill(local, 0);
			named.clear();
		}

		public int getLocalFlag(int index) {
			return local[index];
		}

		public void setLocalFlag(int index, int value) {
			local[index] = value;
		}

		public String getLocalFlag(String name) {
			return named.get(name);
		}

		public int getLocalFlagInt(String name) {
			return TF.strToInt(named.get(name));
		}

		public void setLocalFlag(String name, String value) {
			named.put(name, value);
		}
	}
}
