/*
 * Fills the public fields by reflection in the constructor, walking the XML events once. Each
 * start tag other than the root setting names a field, and its text is converted by the field's
 * type.
 */
package jp.garrerix.sorceryjokers;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

/**
 * The game's fixed settings, read from res/xml/xml_setting.xml: each element names a field and
 * holds its value.
 */
public class Settings {
	public String serverURL;
	public String serverCgi;
	public boolean trialDisabled;
	public boolean downloadDisabled;
	public boolean fileExtIsImg;
	public boolean adultMode;
	public String startupScript01;
	public String startupScript02;
	public String startupScript03;
	public String startupScript04;
	public int staffRollColor;
	public int trialLogoX;
	public int trialLogoY;

	Settings(Context context) {
		XmlResourceParser xp = context.getResources().getXml(R.xml.xml_setting);
		try {
			for (int event = xp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xp.next()) {
				// The root element setting holds the others and is no field itself.
				if (event == XmlPullParser.START_TAG && !"setting".equals(xp.getName())) {
					// getField finds public fields only; an unknown tag throws
					// NoSuchFieldException, which stops the activity's onCreate.
					java.lang.reflect.Field field = Settings.class.getField(xp.getName());
					// nextText reads the element's text and moves to its end tag.
					String value = xp.nextText().trim();
					// "true" in any case gives true and every other text false; e.g.
					// <trialLogoX>12</trialLogoX> sets the int 12, and a String field takes the
					// text as it is.
					if (field.getType() == boolean.class)
						field.setBoolean(this, Boolean.parseBoolean(value));
					else if (field.getType() == int.class)
						field.setInt(this, TF.strToInt(value));
					else
						field.set(this, value);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("xml_setting", e);
		}
	}
}
