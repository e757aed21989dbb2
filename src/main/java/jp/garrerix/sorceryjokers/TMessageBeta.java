package jp.garrerix.sorceryjokers;

import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * The message windows of res/xml/xml_meswin.xml, drawn by TCanvasDelta. The text prints a
 * character at a time; a message that waits stays busy until a tap (flash) once it is whole.
 * Under skip nothing waits; under auto a whole message goes on by itself. The message and auto
 * speed settings set the pace. The window fades in and out over the time that shows or hides it.
 */
public class TMessageBeta {
	private static final int DefaultTextSize = 26;
	private final Avg avg;
	private final List<Rect> windows = new ArrayList<Rect>();
	private int current;
	private boolean show;
	String text = "";
	private int textSize = DefaultTextSize;
	private int printFrom;
	private long printStart;
	private boolean waiting;
	private long fadeStart;
	private int fadeTime;

	TMessageBeta(Avg avg) {
		this.avg = avg;
		XmlResourceParser xp = avg.getResources().getXml(R.xml.xml_meswin);
		try {
			for (int event = xp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xp.next()) {
				if (event == XmlPullParser.START_TAG && "window".equals(xp.getName())) {
					int x = xp.getAttributeIntValue(null, "x", 0);
					int y = xp.getAttributeIntValue(null, "y", 0);
					windows.add(new Rect(x, y, x + xp.getAttributeIntValue(null, "width", 0), y + xp.getAttributeIntValue(null, "height", 0)));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("xml_meswin", e);
		}
	}

	public void initialize() {
		show = false;
		text = "";
		printFrom = 0;
		waiting = false;
		current = 0;
		textSize = DefaultTextSize;
	}

	/**
	 * Milliseconds a character takes to print, from the message speed setting: 40 at 60.
	 */
	private int charMillis() {
		// A speed of 100 gives 0 ms, so the text is whole at once; render guards the division with
		// at least 1.
		return 100 - avg.globaldata.environment.messageSpeed;
	}

	private long printEnd() {
		// Only characters after printFrom take time: 30 new characters at 40 ms end 1200 ms after
		// printStart.
		return printStart + (long)(text.length() - printFrom) * charMillis();
	}

	public boolean isBusy() {
		long now = SystemClock.uptimeMillis();
		// Under skip nothing is busy, not even a fade.
		if (avg.isSkip())
			return false;
		// While fading or printing the window is busy whether or not it waits.
		if (now < fadeStart + fadeTime || now < printEnd())
			return true;
		// Auto ends a wait (100 - autoSpeed) * 40 ms after the print ends: autoSpeed 50 gives 2000
		// ms.
		return waiting && !(avg.autoFlag && now >= printEnd() + (100 - avg.globaldata.environment.autoSpeed) * 40);
	}

	/**
	 * A tap: shows a printing text whole, else ends the wait.
	 */
	public void flash() {
		if (SystemClock.uptimeMillis() < printEnd()) {
			// The text shows whole but waiting stays set, so a second tap is needed to go on.
			printFrom = text.length();
			printStart = SystemClock.uptimeMillis();
		} else {
			waiting = false;
		}
	}

	public boolean isShow() {
		return show;
	}

	public void showWindow(int time) {
		fade(true, time);
	}

	/**
	 * Shows window index, or the current one for -1, over time; true while it fades in.
	 */
	public boolean showWindow(int index, int time) {
		if (index >= 0)
			current = index;
		return fade(true, time);
	}

	public boolean hideWindow(int index, int time) {
		// There is one window state, so this hides whichever window is current.
		return fade(false, time);
	}

	public void hideWindowAll(int time) {
		fade(false, time);
	}

	/**
	 * Shows or hides the window over time milliseconds, unless it already is so; true while it
	 * fades.
	 */
	private boolean fade(boolean on, int time) {
		// A call in the state already set keeps the running fade, so repeated calls return true
		// only until it ends.
		if (show != on) {
			show = on;
			fadeStart = SystemClock.uptimeMillis();
			fadeTime = time;
		}
		// A time of 0 returns false at once.
		return SystemClock.uptimeMillis() < fadeStart + fadeTime;
	}

	/**
	 * Makes window index of xml_meswin the current one.
	 */
	public void createWindow(int index, int mode) {
		current = index;
	}

	public void setText(String message, boolean wait) {
		// The text starts empty, so printFrom becomes 0 and the whole message prints.
		text = "";
		addText(message, wait);
	}

	public void setText(int index, String message, boolean wait) {
		// A null message empties the text but leaves print and wait state as they are.
		if (message == null)
			text = "";
		else
			setText(message, wait);
	}

	public void addText(String message, boolean wait) {
		// Earlier text stays whole; only the added part prints, starting now.
		printFrom = text.length();
		printStart = SystemClock.uptimeMillis();
		for (int p = 0; p < message.length(); p++) {
			char c = message.charAt(p);
			if (c == '[') {
				Pair<Integer, Pair<String, Map<String, String>>> tag = TF.parseCommand(message, p + 1);
				if ("r".equals(tag.second.first))
					text += '\n';
				// The scan resumes at index tag.first; the loop's p++ makes up the -1. Tags other
				// than r add nothing.
				p = tag.first - 1;
			} else {
				text += c;
			}
		}
		waiting = wait;
	}

	public void locate(int index, int x, int y) {
		window(index).offsetTo(x, y);
	}

	public void locatex(int index, int x) {
		window(index).offsetTo(x, window(index).top);
	}

	public void locatey(int index, int y) {
		window(index).offsetTo(window(index).left, y);
	}

	private Rect window(int index) {
		return windows.get(index < 0 ? current : index);
	}

	public void setTextSize(int size) {
		// Size 0 restores the default of 26.
		textSize = (size == 0) ? DefaultTextSize : size;
	}

	/**
	 * Waits for a tap with the text as it is.
	 */
	public void setWait() {
		// The text shows whole at once, with no printing.
		printFrom = text.length();
		waiting = true;
	}

	void render(Canvas canvas) {
		float alpha = fadeTime == 0 ? 1 : Math.min(1, (SystemClock.uptimeMillis() - fadeStart) / (float)fadeTime);
		// On hide the progress is reversed, so a window that has faded out returns before drawing.
		if (!show)
			alpha = 1 - alpha;
		if (alpha <= 0)
			return;
		Rect w = windows.get(current);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.argb((int)(170 * alpha), 0, 0, 0));
		canvas.drawRect(w, paint);
		paint.setColor(Color.argb((int)(255 * alpha), 255, 255, 255));
		paint.setTextSize(textSize);
		// printFrom 10 and 400 ms elapsed at 40 ms a character show 20 characters.
		int shown = avg.isSkip() ? text.length()
			: (int)Math.min(text.length(), printFrom + (SystemClock.uptimeMillis() - printStart) / Math.max(1, charMillis()));
		float x = w.left + textSize / 2;
		float y = w.top + textSize * 3 / 2;
		for (int i = 0; i < shown; i++) {
			String c = text.substring(i, i + 1);
			float width = paint.measureText(c);
			// Wraps before any character that would cross the right margin; a newline only moves
			// down.
			if (c.equals("\n") || x + width > w.right - textSize / 2) {
				x = w.left + textSize / 2;
				y += textSize * 5 / 4;
			}
			if (!c.equals("\n")) {
				canvas.drawText(c, x, y, paint);
				x += width;
			}
		}
	}
}
