package jp.garrerix.sorceryjokers;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * A map of items over a background: the script builds it, start shows it and the script waits
 * until the player picks an enabled item. The pick goes into local flag 0, and the script jumps
 * to the item's label where it has one.
 */
public class TGeneralMap {
	private final Avg avg;
	private FrameLayout frame;
	private String bg;
	private String se;
	private final List<Item> items = new ArrayList<Item>();

	static class Item {
		int index;
		String file;
		int x;
		int y;
		String label;
		boolean disabled;
		int opacity = 255;
	}

	TGeneralMap(Avg avg) {
		this.avg = avg;
	}

	public void initialize() {
		hide();
		items.clear();
		bg = null;
		se = null;
	}

	public void hide() {
		// Safe to call when nothing is shown. start() calls it first so that two maps never stack.
		if (frame != null)
			avg.frameLayout.removeView(frame);
		frame = null;
	}

	public boolean isShown() {
		return frame != null;
	}

	public void setBG(String file) {
		bg = file;
	}

	/**
	 * Finds the item by index and creates it on first use, so any setter can add an item. List
	 * order is creation order, which is also drawing order: later items draw on top. Items that
	 * never get a file are skipped in start().
	 */
	private Item item(int index) {
		for (Item i : items)
			if (i.index == index)
				return i;
		Item i = new Item();
		i.index = index;
		items.add(i);
		return i;
	}

	public void setItem(int index, String file, int x, int y, String label) {
		Item i = item(index);
		i.file = file;
		i.x = x;
		i.y = y;
		i.label = label;
	}

	/**
	 * The sound a pick plays, se/NAME.snd.
	 */
	public void setSe(String name) {
		se = TScript.SEPath + name + TScript.SEExt;
	}

	public void setDisabled(int index) {
		item(index).disabled = true;
	}

	public void setEnabled(int index) {
		item(index).disabled = false;
	}

	/**
	 * Moves item index to x, y.
	 */
	public void setWindow(int index, int x, int y) {
		item(index).x = x;
		item(index).y = y;
	}

	public void setTrans(int index, int opacity) {
		item(index).opacity = opacity;
	}

	/**
	 * Shows the map, fading in over time milliseconds.
	 */
	public void start(int time, int mode) {
		hide();
		float mag = avg.tScreenStatus.magnification;
		frame = new FrameLayout(avg);
		// The frame takes the taps that miss every item, so they do not reach the views
		// underneath.
		frame.setClickable(true);
		ImageView back = new ImageView(avg);
		back.setImageBitmap(bg == null ? null : avg.tstorage.loadImage(bg));
		back.setScaleType(ImageView.ScaleType.FIT_XY);
		frame.addView(back);
		for (final Item i : items) {
			Bitmap image = i.file == null ? null : avg.tstorage.loadImage(i.file);
			if (image == null)
				continue;
			ImageView view = new ImageView(avg);
			view.setImageBitmap(image);
			view.setScaleType(ImageView.ScaleType.FIT_XY);
			// Disabled items are drawn at a third of their opacity, for example 255 becomes 85.
			view.setImageAlpha(i.disabled ? i.opacity / 3 : i.opacity);
			// Disabling the view blocks clicks, and pick() checks disabled again.
			view.setEnabled(!i.disabled);
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					pick(i);
				}
			});
			// Size and margins are in script pixels scaled by magnification. At 1.5, a 100-pixel
			// image at x=40 becomes 150 wide at a 60-pixel margin.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(image.getWidth() * mag), (int)(image.getHeight() * mag));
			params.leftMargin = (int)(i.x * mag);
			params.topMargin = (int)(i.y * mag);
			frame.addView(view, params);
		}
		// The fade starts fully transparent and reaches opaque after time milliseconds.
		frame.setAlpha(0);
		frame.animate().alpha(1).setDuration(time);
		avg.frameLayout.addView(frame, avg.tScreenStatus.surfaceParams());
	}

	private void pick(Item i) {
		if (i.disabled)
			return;
		if (se != null)
			avg.tmediaplayer.play(1, se, false, 1);
		// The map is hidden before the flag is set and the jump is made, so isShown is already
		// false when the script goes on.
		hide();
		avg.localdata.flags.setLocalFlag(0, i.index);
		if (i.label != null)
			avg.tScript.gotoLabelorFile(i.label);
	}
}
