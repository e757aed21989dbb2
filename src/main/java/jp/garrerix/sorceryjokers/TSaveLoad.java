/*
 * save gathers the script position, call stack, flags, sounds, face, message and canvas state into
 * Properties text and writes it to save/slotN.dat. load reads a slot into a fresh LocalData,
 * checks it, and only then replaces the running game with it. Both dialogs build their lists from
 * captions, which reads every slot each time a dialog opens. dialog is set while a list is up and
 * cleared on a pick or a cancel, which is what getVisible reports.
 */
package jp.garrerix.sorceryjokers;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * The save slots (0 the auto save, 1 to 5 the player's) in storage, each what LocalData holds with
 * the message and the picture on screen and the date, and the screens that save to and load from
 * them.
 */
public class TSaveLoad {
	private static final int Slots = 6;
	private final Avg avg;
	private AlertDialog dialog;

	TSaveLoad(Avg avg) {
		this.avg = avg;
	}

	private static String file(int slot) {
		return "save/slot" + slot + ".dat";
	}

	/**
	 * Writes nothing while saving is disabled, nor an auto save while auto save is off.
	 */
	public void save(int slot) {
		LocalData.Script s = avg.localdata.script;
		if (avg.saveDisabled || (slot == 0 && !s.autoSave))
			return;
		Properties p = new Properties();
		p.setProperty("status", s.status.getSaveString());
		String stack = "";
		// The stack is written bottom first: with A pushed before B the text is "A;B;", and load
		// pushes A then B, so B is on top again.
		for (Iterator<ScriptStatus> it = s.stack.descendingIterator(); it.hasNext(); )
			stack += it.next().getSaveString() + ";";
		p.setProperty("stack", stack);
		String flags = "";
		for (int f : avg.localdata.flags.local)
			flags += f + ",";
		p.setProperty("flags", flags);
		for (Map.Entry<String, String> e : avg.localdata.flags.named.entrySet())
			p.setProperty("local." + e.getKey(), e.getValue());
		put(p, "bgm", s.bgm);
		p.setProperty("bgmLoop", String.valueOf(s.bgmLoop));
		for (int i = 0; i < s.se.length; i++)
			put(p, "se" + i, s.se[i]);
		put(p, "face", s.faceFileName);
		p.setProperty("faceX", String.valueOf(s.faceX));
		p.setProperty("faceY", String.valueOf(s.faceY));
		put(p, "voice", s.voice);
		put(p, "title", s.saveTitle);
		put(p, "message", avg.tMessageBeta.text);
		put(p, "savemessage", avg.tScript.saveMessage);
		// The canvas writes its own keys into the same properties, and tCanvasDelta.load reads
		// them back on load.
		avg.tCanvasDelta.save(p);
		p.setProperty("date", String.valueOf(System.currentTimeMillis()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// If storing fails, no slot file is written and global data is not saved.
			p.store(out, null);
		} catch (IOException e) {
			return;
		}
		avg.tstorage.putStorage(file(slot), out.toByteArray());
		avg.tstorage.saveGlobalData();
	}

	/**
	 * Null values are skipped because Properties, a Hashtable, rejects them; the absent key reads
	 * back as null on load, so a missing bgm or face comes back as missing.
	 */
	private static void put(Properties p, String key, String value) {
		if (value != null)
			p.setProperty(key, value);
	}

	private Properties read(int slot) {
		if (!avg.tstorage.checkFile(file(slot)))
			return null;
		Properties p = new Properties();
		// Reads from the loose file path; a read error or a malformed escape in the text gives
		// null, which callers treat as an empty slot.
		try (FileInputStream in = new FileInputStream(avg.tstorage.storagePath + file(slot))) {
			p.load(in);
		} catch (IOException | IllegalArgumentException e) {
			return null;
		}
		return p;
	}

	/**
	 * Restores the slot and runs its script on from the saved line, the saved message shown until
	 * a tap; false, and nothing changed, where the slot is empty or not whole.
	 */
	private boolean load(int slot) {
		Properties p = read(slot);
		LocalData data = new LocalData();
		LocalData.Script s = data.script;
		try {
			// For an empty slot p is null, so this first getProperty throws a NullPointerException
			// that is caught below as a failed load; a missing key or a bad number fails the same
			// way through split or parseInt.
			s.status.setSaveString(p.getProperty("status"));
			for (String caller : p.getProperty("stack").split(";")) {
				if (caller.length() > 0) {
					ScriptStatus c = new ScriptStatus();
					c.setSaveString(caller);
					s.stack.push(c);
				}
			}
			// split drops the trailing empty string of "1,2,3,"; fewer numbers than local holds
			// throws out of the loop and fails the load, while extra numbers are ignored.
			String[] flags = p.getProperty("flags").split(",");
			for (int i = 0; i < data.flags.local.length; i++)
				data.flags.local[i] = Integer.parseInt(flags[i]);
			s.bgmLoop = Integer.parseInt(p.getProperty("bgmLoop"));
			s.faceX = Integer.parseInt(p.getProperty("faceX"));
			s.faceY = Integer.parseInt(p.getProperty("faceY"));
		} catch (RuntimeException e) {
			return false;
		}
		// The saved script must still load before anything of the running game is touched.
		if (s.status.getName2() == null || avg.tstorage.loadScript("script/" + s.status.getName2() + ".src") == null)
			return false;
		for (String key : p.stringPropertyNames())
			if (key.startsWith("local."))
				data.flags.named.put(key.substring(6), p.getProperty(key));
		s.bgm = p.getProperty("bgm");
		for (int i = 0; i < s.se.length; i++)
			s.se[i] = p.getProperty("se" + i);
		s.faceFileName = p.getProperty("face");
		s.voice = p.getProperty("voice");
		s.saveTitle = p.getProperty("title");

		// From here on the running game is replaced: the old script is cleaned up before the new
		// LocalData takes its place.
		avg.ttitlemenu.hide();
		avg.cleanScript();
		avg.localdata = data;
		avg.tCanvasDelta.load(p);
		avg.tScript.loadScript(s.status.getName2());
		avg.tScript.setScriptCounter(s.status.getCounter());
		// All sounds stop at once; then the BGM resumes with its saved loop count, and each saved
		// SE plays on channel i+1 with endless looping.
		avg.tmediaplayer.stopall(true);
		if (s.bgm != null)
			avg.tmediaplayer.play(0, s.bgm, false, s.bgmLoop);
		for (int i = 0; i < s.se.length; i++)
			if (s.se[i] != null)
				avg.tmediaplayer.play(i + 1, s.se[i], false, 0);
		avg.tFace.getFace();
		avg.tMessageBeta.showWindow(0);
		avg.tMessageBeta.setText(p.getProperty("message", ""), false);
		// setText has just started printing, so for a non-empty message flash shows it whole at
		// once.
		avg.tMessageBeta.flash();
		avg.setGameMenuEnabled(true);
		avg.startKeyWait();
		avg.setPhase(45);
		return true;
	}

	/**
	 * The slots as the screens list them: title, date and message.
	 */
	private String[] captions(int from) {
		// from 0 lists all six slots and from 1 the five player slots, so a list position plus
		// from is the slot number.
		String[] captions = new String[Slots - from];
		for (int i = from; i < Slots; i++) {
			Properties p = read(i);
			String caption = (i == 0) ? "Auto" : "No." + i;
			if (p == null) {
				caption += "  ---";
			} else {
				Calendar c = Calendar.getInstance();
				// A slot without a date shows the epoch in the local time zone.
				c.setTimeInMillis(Long.parseLong(p.getProperty("date", "0")));
				caption += "  " + c.get(Calendar.YEAR) + "/" + TF.toStr0(c.get(Calendar.MONTH) + 1, 2) + "/" + TF.toStr0(c.get(Calendar.DAY_OF_MONTH), 2)
					+ " " + TF.toStr(c.get(Calendar.HOUR_OF_DAY), 2) + ":" + TF.toStr0(c.get(Calendar.MINUTE), 2)
					+ "  " + p.getProperty("title", "") + "\n" + p.getProperty("savemessage", p.getProperty("message", ""));
			}
			captions[i - from] = caption;
		}
		return captions;
	}

	/**
	 * The load screen; back, or a slot that can't be loaded, returns to returnPhase.
	 */
	public void showLoad(final int returnPhase) {
		dialog = new AlertDialog.Builder(avg).setTitle("Load").setItems(captions(0), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				dialog = null;
				// which is the slot number itself, because the load list starts at slot 0.
				if (!load(which))
					avg.setPhase(returnPhase);
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				dialog = null;
				avg.setPhase(returnPhase);
			}
		}).show();
	}

	/**
	 * The save screen of the game menu, over the player's slots.
	 */
	void showSave() {
		dialog = new AlertDialog.Builder(avg).setTitle("Save").setItems(captions(1), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				dialog = null;
				// The save list starts at slot 1, so position 0 is slot 1.
				save(which + 1);
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				dialog = null;
			}
		}).show();
	}

	public boolean getVisible() {
		return dialog != null && dialog.isShowing();
	}
}
