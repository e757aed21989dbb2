package jp.garrerix.sorceryjokers;

import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.FrameLayout;

/**
 * Where the game's 960x540 base area lies on the display: the largest surface of that aspect that
 * fits, centred. magnification maps base pixels to screen pixels; canvasScale is the further
 * scale of positions on the canvas, 1 here.
 */
public class TScreenStatus {
	public static final int BaseWidth = 960;
	public static final int BaseHeight = 540;
	public int surfaceWidth;
	public int surfaceHeight;
	public int left;
	public int top;
	public float canvasScale = 1.0f;
	public float magnification;

	TScreenStatus(DisplayMetrics metrics) {
		// On 1920x1200, min(2.0, 2.22) is 2: a surface of 1920x1080 at left 0, top 60.
		magnification = Math.min((float)metrics.widthPixels / BaseWidth, (float)metrics.heightPixels / BaseHeight);
		surfaceWidth = (int)(BaseWidth * magnification);
		surfaceHeight = (int)(BaseHeight * magnification);
		left = (metrics.widthPixels - surfaceWidth) / 2;
		top = (metrics.heightPixels - surfaceHeight) / 2;
	}

	/**
	 * Layout parameters that lay a view over the surface.
	 */
	FrameLayout.LayoutParams surfaceParams() {
		// The margins place the view at the surface's offset within the frame layout.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(surfaceWidth, surfaceHeight, Gravity.LEFT | Gravity.TOP);
		params.leftMargin = left;
		params.topMargin = top;
		return params;
	}
}
