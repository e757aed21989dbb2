package jp.garrerix.sorceryjokers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The game's files: downloaded data under storagePath, loose or in packs, the raw resources
 * shipped with the app, the in-memory cache of answers that THttp keeps, and the saved global data.
 * A pack is NAME.mkh, a text header ("version V", then "path,offset,size" a file), and NAME.mkp,
 * the files' bytes one after another; its files are read once its data is whole.
 */
public class TStorage {
	private static final String GlobalDataFile = "global.dat";
	private final Context context;
	private final Map<String, byte[]> cache = new HashMap<String, byte[]>();
	private final Map<String, Pack> packs = new HashMap<String, Pack>();
	public final String storagePath;

	static class Pack {
		String version;
		final Map<String, long[]> files = new HashMap<String, long[]>();
		boolean imported;
	}

	TStorage(Context context) {
		this.context = context;
		// Ends with "/" so names can be appended directly.
		storagePath = context.getFilesDir().getPath() + "/";
		// Every header already in storage is registered at start.
		for (String name : new File(storagePath).list())
			if (name.endsWith(".mkh"))
				initializePack(newPack(), name.substring(0, name.length() - 4));
	}

	/**
	 * The bytes of a file in storage, loose or in a pack whose data is whole; null if absent.
	 */
	private byte[] read(String name) throws IOException {
		// A loose file takes precedence over any pack copy.
		if (new File(storagePath + name).isFile())
			return Files.readAllBytes(new File(storagePath + name).toPath());
		// HashMap order: where two packs hold the same name, which one is read is unspecified.
		for (Map.Entry<String, Pack> pack : packs.entrySet()) {
			long[] at = pack.getValue().files.get(name);
			if (at != null && pack.getValue().imported) {
				try (RandomAccessFile data = new RandomAccessFile(storagePath + pack.getKey() + ".mkp", "r")) {
					// at[0] is the offset and at[1] the size in the data file.
					byte[] bytes = new byte[(int)at[1]];
					data.seek(at[0]);
					data.readFully(bytes);
					return bytes;
				}
			}
		}
		return null;
	}

	/**
	 * Lines of a file in storage, loose or in a pack, else of the raw resource of the same base
	 * name; null if neither exists.
	 */
	public List<String> loadText(String name) {
		try {
			byte[] data = read(name);
			if (data != null)
				return readLines(new ByteArrayInputStream(data));
			// Directory and extension are dropped: script/a.src falls back to raw resource a.
			String base = name.substring(name.lastIndexOf('/') + 1);
			int dot = base.indexOf('.');
			int id = context.getResources().getIdentifier(dot < 0 ? base : base.substring(0, dot), "raw", context.getPackageName());
			return id == 0 ? null : readLines(context.getResources().openRawResource(id));
		} catch (IOException e) {
			return null;
		}
	}

	public List<String> loadScript(String file) {
		return loadText(file);
	}

	/**
	 * A bare name such as "trial" is the image img/trial.img; null if absent.
	 */
	public Bitmap loadImage(String name) {
		// A name with any dot is taken as a path as given.
		if (name.indexOf('.') < 0)
			name = "img/" + name + ".img";
		try {
			byte[] data = read(name);
			return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (IOException e) {
			return null;
		}
	}

	public boolean checkFile(String name) {
		if (new File(storagePath + name).isFile())
			return true;
		for (Pack pack : packs.values())
			if (pack.imported && pack.files.containsKey(name))
				return true;
		return false;
	}

	public void rm(String name) {
		// Like other names, relative to storagePath.
		new File(storagePath + name).delete();
	}

	public void mkdir(String path) {
		// Takes a full path, not one under storagePath.
		new File(path).mkdirs();
	}

	public void putStorage(String name, byte[] data) {
		File file = new File(storagePath + name);
		// Parent directories are made, so nested names such as save/slot1.dat can be written.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		} catch (IOException e) {
			LogUtil.log("putStorage:" + e);
		}
	}

	/**
	 * (null, null) empties the cache.
	 */
	public void putCache(String name, byte[] data) {
		// A null name empties the whole cache and data is ignored.
		if (name == null)
			cache.clear();
		else
			cache.put(name, data);
	}

	public List<String> loadTextCache(String name) {
		try {
			return readLines(new ByteArrayInputStream(cache.get(name)));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Lines of the raw resource name; null where the build ships none.
	 */
	public List<String> getResourceEncText(String name) {
		int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
		try {
			return id == 0 ? null : readLines(context.getResources().openRawResource(id));
		} catch (IOException e) {
			return null;
		}
	}

	public GlobalData loadGlobalData() {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(storagePath + GlobalDataFile))) {
			return (GlobalData)in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			// Without readable global data a new one is built from globalflags.
			return new GlobalData(loadText("globalflags"));
		}
	}

	public void saveGlobalData() {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(storagePath + GlobalDataFile))) {
			// The context is the Avg that built this storage.
			out.writeObject(((Avg)context).globaldata);
		} catch (IOException e) {
			LogUtil.log("saveGlobalData:" + e);
		}
	}

	public Pack newPack() {
		return new Pack();
	}

	/**
	 * Registers pack NAME from its header in storage; its files are read once NAME.mkp is as long
	 * as the header says.
	 */
	public void initializePack(Pack pack, String name) {
		List<String> header;
		try {
			header = readLines(new FileInputStream(storagePath + name + ".mkh"));
			// The first line must start with "version ".
			pack.version = header.get(0).substring("version ".length());
			long end = 0;
			for (String line : header.subList(1, header.size())) {
				String[] f = line.split(",");
				pack.files.put(f[0], new long[] { Long.parseLong(f[1]), Long.parseLong(f[2]) });
				// end is the furthest byte any file reaches: entries 0,100 and 100,50 give 150, so
				// NAME.mkp must be exactly 150 bytes.
				end = Math.max(end, Long.parseLong(f[1]) + Long.parseLong(f[2]));
			}
			pack.imported = new File(storagePath + name + ".mkp").length() == end;
		} catch (IOException | RuntimeException e) {
			LogUtil.log("initializePack:" + name + ":" + e);
			return;
		}
		// A pack of the same name is replaced.
		packs.put(name, pack);
	}

	/**
	 * The pack data file, emptied, for THttp to write into.
	 */
	public RandomAccessFile openPack(String file) throws IOException {
		RandomAccessFile data = new RandomAccessFile(storagePath + file, "rw");
		// Truncated to empty so no old bytes remain beyond what is written.
		data.setLength(0);
		return data;
	}

	public void deleteFilePack(String file) {
		rm(file);
		setImportedFlag(file, false);
	}

	public void setImportedFlagPack(String file) {
		setImportedFlag(file, true);
	}

	private void setImportedFlag(String file, boolean imported) {
		// The pack is the name up to its last dot, so a.mkp and a.mkh both name pack a; the name
		// must contain a dot.
		Pack pack = packs.get(file.substring(0, file.lastIndexOf('.')));
		if (pack != null)
			pack.imported = imported;
	}

	/**
	 * The version of the pack whose header is file (NAME.mkh); null if none is registered.
	 */
	public String getVersionPack(String file) {
		Pack pack = packs.get(file.substring(0, file.lastIndexOf('.')));
		return pack == null ? null : pack.version;
	}

	public String getVersionPack2(String name) {
		return getVersionPack(name);
	}

	private static List<String> readLines(InputStream in) throws IOException {
		List<String> lines = new ArrayList<String>();
		// Read as UTF-8 with line endings dropped; the stream is closed afterwards.
		try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(in, "UTF-8"))) {
			for (String line; (line = reader.readLine()) != null; )
				lines.add(line);
		}
		return lines;
	}
}
