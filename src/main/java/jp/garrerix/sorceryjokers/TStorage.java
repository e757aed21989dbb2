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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The game's files: downloaded data under storagePath, the raw resources shipped with the app,
 * the in-memory cache of answers that THttp keeps, and the saved global data.
 */
public class TStorage {
	private static final String GlobalDataFile = "global.dat";
	private final Context context;
	private final Map<String, byte[]> cache = new HashMap<String, byte[]>();
	public final String storagePath;

	TStorage(Context context) {
		this.context = context;
		storagePath = context.getFilesDir().getPath() + "/";
	}

	/**
	 * Lines of a file in storage, else of the raw resource of the same base name; null if
	 * neither exists.
	 */
	public List<String> loadText(String name) {
		try {
			if (checkFile(name))
				return readLines(new FileInputStream(storagePath + name));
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
		if (name.indexOf('.') < 0)
			name = "img/" + name + ".img";
		return checkFile(name) ? BitmapFactory.decodeFile(storagePath + name) : null;
	}

	public boolean checkFile(String name) {
		return new File(storagePath + name).isFile();
	}

	public void rm(String name) {
		new File(storagePath + name).delete();
	}

	public void mkdir(String path) {
		new File(path).mkdirs();
	}

	public void putStorage(String name, byte[] data) {
		File file = new File(storagePath + name);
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
			return new GlobalData(loadText("globalflags"));
		}
	}

	public void saveGlobalData() {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(storagePath + GlobalDataFile))) {
			out.writeObject(((Avg)context).globaldata);
		} catch (IOException e) {
			LogUtil.log("saveGlobalData:" + e);
		}
	}

	public Object newPack() {
		return null;
	}

	public void initializePack(Object pack, String name) {
	}

	public RandomAccessFile openPack(String file) throws IOException {
		return new RandomAccessFile(storagePath + file, "rw");
	}

	public void deleteFilePack(String file) {
		rm(file);
	}

	public void setImportedFalgPack(String file) {
	}

	public String getVersionPack(String file) {
		return null;
	}

	public String getVersionPack2(String name) {
		return null;
	}

	private static List<String> readLines(InputStream in) throws IOException {
		List<String> lines = new ArrayList<String>();
		try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(in, "UTF-8"))) {
			for (String line; (line = reader.readLine()) != null; )
				lines.add(line);
		}
		return lines;
	}
}
