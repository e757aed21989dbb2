package jp.garrerix.sorceryjokers;

import java.util.List;

/**
 * The CG list of raw/listcg, a CG name a line; its line is the CG's index in the album flags.
 */
public class AlbumData {
	private final List<String> names;

	AlbumData(TStorage storage) {
		names = storage.loadText("listcg");
	}

	public int getAlbumGlobalIndex(String name) {
		// Gives -1 for a name not in the list, and the first line when a name repeats.
		return names.indexOf(name);
	}
}
