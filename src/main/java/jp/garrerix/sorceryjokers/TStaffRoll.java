package jp.garrerix.sorceryjokers;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.List;

/**
 * The staff roll: the lines of raw/staff rise over the screen in a colour, from below it to above
 * it over the time given, while the script waits.
 */
public class TStaffRoll extends View {
	private static final int LineHeight = 48;
	private final Avg avg;
	private List<String> lines;
	private int color;
	private int time;
	private long start;

	TStaffRoll(Avg avg) {
		super(avg);
		this.avg = avg;
	}

	public void start(int color, int time) {
		// From storage, else the raw resource staff.
		lines = avg.tstorage.loadText("staff");
		this.color = color;
		this.time = time;
		start = System.currentTimeMillis();
		avg.frameLayout.addView(this, avg.tScreenStatus.surfaceParams());
	}

	/**
	 * False once the roll is over.
	 */
	boolean tick() {
		// The view is removed once time has passed; later ticks return false.
		if (getParent() != null && System.currentTimeMillis() - start >= time)
			avg.frameLayout.removeView(this);
		invalidate();
		return getParent() != null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float mag = avg.tScreenStatus.magnification;
		// The roll travels the screen height plus all lines, so the last line reaches the top at
		// the end: 20 lines travel (540 + 960) × mag.
		float height = (TScreenStatus.BaseHeight + lines.size() * LineHeight) * mag;
		// max guards a time of 0.
		float top = getHeight() - height * (System.currentTimeMillis() - start) / Math.max(1, time);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The colour is taken as RGB; alpha is forced opaque.
		paint.setColor(0xff000000 | color);
		paint.setTextSize(28 * mag);
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < lines.size(); i++)
			canvas.drawText(lines.get(i), getWidth() / 2, top + (i + 1) * LineHeight * mag, paint);
	}
}
