package jp.garrerix.sorceryjokers;

/**
 * Whether this copy is bought, as the billing activity last answered; kept in storage.
 */
public class Authentication {
	private static final String FileName = "bought.dat";
	private final TStorage storage;
	public boolean bought;

	Authentication(TStorage storage) {
		this.storage = storage;
		bought = storage.checkFile(FileName);
	}

	public void save() {
		// The file's presence is what the constructor reads back as bought, so writing or removing
		// it is the whole record.
		if (bought)
			storage.putStorage(FileName, new byte[] { 1 });
		else
			storage.rm(FileName);
	}
}
