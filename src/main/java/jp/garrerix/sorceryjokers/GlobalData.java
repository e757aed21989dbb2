package jp.garrerix.sorceryjokers;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What outlives a play: flags and environment, kept in storage by TStorage.saveGlobalData.
 */
public class GlobalData implements Serializable {
	public final Flags flags = new Flags();
	public Environment environment = new Environment();

	/**
	 * The named flags and their first values come from raw/globalflags, a "name=value" a line.
	 */
	GlobalData(List<String> globalflags) {
		for (String line : globalflags) {
			int pos = line.indexOf('=');
			// A line with no '=' or with '=' first is skipped; a later line of the same name wins,
			// and values are kept as trimmed text, possibly empty.
			if (pos > 0)
				flags.named.put(line.substring(0, pos).trim(), line.substring(pos + 1).trim());
		}
	}

	public static class Flags implements Serializable {
		private final Map<String, String> named = new HashMap<String, String>();
		/**
		 * Fixed sizes: an index outside 0 to 999 (0 to 31 for titleMenu) throws
		 * ArrayIndexOutOfBoundsException.
		 */
		private final int[] global = new int[1000];
		private final boolean[] titleMenu = new boolean[32];
		private final boolean[] album = new boolean[1000];
		private final boolean[] memory = new boolean[1000];
		private final Map<String, boolean[]> kidoku = new HashMap<String, boolean[]>();
		private final Map<Integer, Integer> select = new HashMap<Integer, Integer>();

		public String getGlobalFlag(String name) {
			return named.get(name);
		}

		public int getGlobalFlagInt(String name) {
			return TF.strToInt(named.get(name));
		}

		public void setGlobalFlag(String name, String value) {
			named.put(name, value);
		}

		public int getGlobalFlag(int index) {
			return global[index];
		}

		public void setGlobalFlag(int index, int value) {
			global[index] = value;
		}

		public boolean getTitleMenuFlag(int index) {
			return titleMenu[index];
		}

		public void setTitleMenuFlag(int index, boolean flag) {
			titleMenu[index] = flag;
		}

		public boolean getAlbumFlag(int index) {
			return album[index];
		}

		public void setAlbumFlag(int index, boolean flag) {
			album[index] = flag;
		}

		public boolean getMemoryFlag(int index) {
			return memory[index];
		}

		public void setMemoryFlag(int index, boolean flag) {
			memory[index] = flag;
		}

		/**
		 * Keeps the read marks of a script while its count of marked lines stays the same.
		 */
		public void makeKidokuFlag(String script, int count) {
			boolean[] marks = kidoku.get(script);
			// A changed count drops every read mark of that script; the same count keeps them.
			if (marks == null || marks.length != count)
				kidoku.put(script, new boolean[count]);
		}

		public boolean getKidokuFlag(String script, int index) {
			// Throws NullPointerException for a script that makeKidokuFlag hasn't made.
			return kidoku.get(script)[index];
		}

		public void setKidokuFlag(String script, int index) {
			kidoku.get(script)[index] = true;
		}

		/**
		 * Records that option index of choice number selectNo was taken, a bit an option.
		 */
		public void addSelectFlag(int selectNo, int index) {
			Integer bits = select.get(selectNo);
			// Options 0 and 2 of a choice give binary 101, that is 5. Java masks the shift to 5
			// bits, so option 32 sets the same bit as option 0.
			select.put(selectNo, (bits == null ? 0 : bits) | (1 << index));
		}
	}

	/**
	 * The player's settings, which TConfig changes. downloadedFiles: 0 nothing marked, 1 the
	 * trial's files, 2 all. Volumes and speeds run from 0 to 100.
	 */
	public static class Environment implements Serializable {
		int downloadedFiles;
		boolean effectMode = true;
		boolean skipMode;
		boolean vibrationMode = true;
		boolean voiceCut = true;
		boolean voiceMode = true;
		int voiceVolume = 100;
		int bgmVolume = 80;
		int seVolume = 80;
		int messageSpeed = 60;
		int autoSpeed = 50;

		public int getDownloadedFiles() {
			return downloadedFiles;
		}

		public void setDownloadedFiles(int files) {
			downloadedFiles = files;
		}

		public boolean getEffectMode() {
			return effectMode;
		}

		public boolean getSkipMode() {
			return skipMode;
		}

		public boolean getVibrationMode() {
			return vibrationMode;
		}

		public boolean getVoiceCut() {
			return voiceCut;
		}

		public boolean getVoiceMode() {
			return voiceMode;
		}

		public int getVoiceVolume() {
			return voiceVolume;
		}
	}
}
