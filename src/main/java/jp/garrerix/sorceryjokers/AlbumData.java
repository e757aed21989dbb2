package jp.garrerix.sorceryjokers;

/**
 * The CG list's indexes into the album flags.
 */
public class AlbumData {
	public int getAlbumGlobalIndex(String name) {
		return -1;
	}
}
