/*
 * Each subclass supplies fill. show empties the button list, calls fill and makes the screen
 * visible, so the buttons reflect the state at each opening. The frame is built hidden and added
 * to the frame layout once, in the constructor. tick reads the key each frame and returns whether
 * the screen is still open. close, reached through back or a subclass's button, ends it.
 */
package jp.garrerix.sorceryjokers;

import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A screen over the title: a list on a dark back that show fills and opens, and that the title
 * ticks until the back key closes it.
 */
abstract class TScreen {
	protected final Avg avg;
	protected final LinearLayout list;
	private final FrameLayout frame;
	private boolean visible;

	TScreen(Avg avg) {
		this.avg = avg;
		frame = new FrameLayout(avg);
		frame.setBackgroundColor(Color.rgb(16, 24, 48));
		// Clickable, so taps on the dark back are taken here and don't reach the views beneath.
		frame.setClickable(true);
		ScrollView scroll = new ScrollView(avg);
		list = new LinearLayout(avg);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setGravity(Gravity.CENTER_HORIZONTAL);
		scroll.addView(list);
		frame.addView(scroll);
		frame.setVisibility(View.GONE);
		avg.frameLayout.addView(frame, avg.tScreenStatus.surfaceParams());
	}

	public void show() {
		list.removeAllViews();
		fill();
		frame.setVisibility(View.VISIBLE);
		visible = true;
	}

	abstract void fill();

	void close() {
		frame.setVisibility(View.GONE);
		visible = false;
	}

	void back() {
		close();
	}

	/**
	 * False once the screen is closed.
	 */
	public boolean tick(TKey key) {
		if (key.getKeyCode() == KeyEvent.KEYCODE_BACK)
			back();
		return visible;
	}

	Button addButton(String caption, boolean enabled, View.OnClickListener listener) {
		Button button = new Button(avg);
		button.setText(caption);
		button.setEnabled(enabled);
		button.setOnClickListener(listener);
		// 480 base pixels is half the 960 base width, scaled to the screen: at magnification 2 a
		// button is 960 pixels wide.
		list.addView(button, new LinearLayout.LayoutParams((int)(480 * avg.tScreenStatus.magnification), LinearLayout.LayoutParams.WRAP_CONTENT));
		return button;
	}
}
