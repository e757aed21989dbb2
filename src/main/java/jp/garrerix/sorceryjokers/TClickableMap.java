package jp.garrerix.sorceryjokers;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * An image the player taps: start shows it and the script waits until a tap, whose pixel's colour
 * (0xRRGGBB) goes into local flag 0, so that a script tells the image's regions by colour.
 */
public class TClickableMap {
	private final Avg avg;
	private Bitmap bitmap;
	private ImageView view;

	TClickableMap(Avg avg) {
		this.avg = avg;
	}

	public void setBitmap(String file) {
		bitmap = avg.tstorage.loadImage(file);
	}

	public boolean isShown() {
		return view != null;
	}

	public void start() {
		view = new ImageView(avg);
		view.setImageBitmap(bitmap);
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Maps the tap from view pixels to bitmap pixels. For example, a tap at x=540
					// on a 1080-wide view over an 800-wide bitmap reads pixel 400.
					int x = (int)(event.getX() * bitmap.getWidth() / v.getWidth());
					int y = (int)(event.getY() * bitmap.getHeight() / v.getHeight());
					// A release on the far right or bottom edge can land exactly on width or
					// height, so it is clamped to the last pixel. The mask drops alpha so the flag
					// holds only 0xRRGGBB.
					avg.localdata.flags.setLocalFlag(0, bitmap.getPixel(Math.min(x, bitmap.getWidth() - 1), Math.min(y, bitmap.getHeight() - 1)) & 0xffffff);
					// Removes the image after the first release, and isShown then turns false.
					avg.frameLayout.removeView(view);
					view = null;
				}
				return true;
			}
		});
		avg.frameLayout.addView(view, avg.tScreenStatus.surfaceParams());
	}
}
