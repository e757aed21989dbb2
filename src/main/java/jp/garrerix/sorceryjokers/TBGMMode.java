package jp.garrerix.sorceryjokers;

import android.view.View;

/**
 * The title's music room: the tracks of raw/listbgm ("name,caption" a line, the file
 * bgm/NAME.snd); a tap plays one.
 */
public class TBGMMode extends TScreen {
	TBGMMode(Avg avg) {
		super(avg);
	}

	void fill() {
		for (String line : avg.tstorage.loadText("listbgm")) {
			// A line without a comma throws at track[1].
			final String[] track = line.split(",");
			addButton(track[1], true, new View.OnClickListener() {
				public void onClick(View v) {
					// BGM goes on channel 0, the one Avg's SE wait doesn't look at.
					avg.tmediaplayer.play(0, TScript.BGMPath + track[0] + TScript.BGMExt, false, 0);
				}
			});
		}
	}
}
