package jp.garrerix.sorceryjokers;

import android.app.AlertDialog;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The backlog: each message shown and each log line, in order, shown from the game menu.
 */
public class TLog {
	private final Avg avg;
	final List<String> entries = new ArrayList<String>();

	TLog(Avg avg) {
		this.avg = avg;
	}

	/**
	 * "#" keeps the message now on screen as a new entry; "" the message that grew by "**" or "++"
	 * in place of the last entry; any other text is an entry of its own.
	 */
	public void add(String text, String voice) {
		// An empty text with no entries yet falls through to add, so the message on screen still
		// becomes the first entry.
		if ("".equals(text) && !entries.isEmpty())
			entries.set(entries.size() - 1, avg.tMessageBeta.text);
		else
			entries.add("#".equals(text) || "".equals(text) ? avg.tMessageBeta.text : text);
	}

	public void clear() {
		entries.clear();
	}

	void show() {
		new AlertDialog.Builder(avg).setMessage(TextUtils.join("\n\n", entries)).setPositiveButton("閉じる", null).show();
	}
}
