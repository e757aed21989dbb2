package jp.garrerix.sorceryjokers;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The debug overlay of a debuggable build: the script's last label, its delayed commands and the
 * line it last ran.
 */
public class TDebug extends TextView {
	public String debugDelayText = "";
	public String debugScriptLabel = "";
	private final Avg avg;

	TDebug(Avg avg) {
		super(avg);
		this.avg = avg;
		setTextColor(Color.GREEN);
		setBackgroundColor(Color.argb(128, 0, 0, 0));
		avg.frameLayout.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.BOTTOM));
	}

	void tick() {
		// Shows the label on the first line. The delay text runs straight into the analysed line
		// with no separator.
		setText(debugScriptLabel + "\n" + debugDelayText + avg.tScript.analysedScript);
	}
}
