package jp.garrerix.sorceryjokers;

import android.content.res.XmlResourceParser;
import android.view.View;

import org.xmlpull.v1.XmlPullParser;

/**
 * The title's scene replay: the scenes of an xml list (scene elements with index, file and label,
 * their text the caption). A scene whose memory flag is set can be picked: it sets
 * avg.memoryScriptFile and memoryLabelName, and the title starts it.
 */
public class TMemoryMode extends TScreen {
	private final int xml;

	TMemoryMode(Avg avg, int xml) {
		super(avg);
		this.xml = xml;
	}

	void fill() {
		XmlResourceParser xp = avg.getResources().getXml(xml);
		try {
			// nextText moves the parser past the scene's end tag, so the loop goes on from there.
			for (int event = xp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xp.next()) {
				if (event == XmlPullParser.START_TAG && "scene".equals(xp.getName())) {
					final String file = xp.getAttributeValue(null, "file");
					final String label = xp.getAttributeValue(null, "label");
					// A scene without an index reads memory flag 0.
					boolean open = avg.globaldata.flags.getMemoryFlag(xp.getAttributeIntValue(null, "index", 0));
					// Every scene gets a button; only scenes whose flag is set are enabled.
					addButton(xp.nextText(), open, new View.OnClickListener() {
						public void onClick(View v) {
							avg.memoryScriptFile = file;
							avg.memoryLabelName = label;
							close();
						}
					});
				}
			}
		} catch (Exception e) {
			// Any parse error fails the whole screen rather than showing part of the list.
			throw new IllegalStateException("memory list", e);
		}
	}
}
