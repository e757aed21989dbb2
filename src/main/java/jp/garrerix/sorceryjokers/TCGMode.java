/*
 * Builds the gallery in fill: entry i of listcg goes with album flag i, and an open entry loads
 * its image and shows it when tapped. showWhole swaps the grid for that one image. back leaves the
 * whole image first and closes the screen on the next call.
 */
package jp.garrerix.sorceryjokers;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The title's CG gallery: the CGs of raw/listcg as thumbnails, four a row. A CG whose album flag
 * is set shows whole when tapped, until a tap or back; the others are locked.
 */
public class TCGMode extends TScreen {
	/**
	 * True while one CG fills the screen instead of the grid.
	 */
	private boolean whole;

	TCGMode(Avg avg) {
		super(avg);
	}

	void fill() {
		List<String> names = avg.tstorage.loadText("listcg");
		float mag = avg.tScreenStatus.magnification;
		LinearLayout row = null;
		for (int i = 0; i < names.size(); i++) {
			// A new row at every fourth CG: entries 0 to 3 go in the first row and 4 to 7 in the
			// second.
			if (i % 4 == 0) {
				row = new LinearLayout(avg);
				list.addView(row);
			}
			// A CG whose flag is clear is never loaded; a null from loadImage also leaves the cell
			// locked.
			final Bitmap image = avg.globaldata.flags.getAlbumFlag(i) ? avg.tstorage.loadImage(names.get(i)) : null;
			View cell;
			if (image != null) {
				ImageView thumbnail = new ImageView(avg);
				thumbnail.setImageBitmap(image);
				thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
				thumbnail.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showWhole(image);
					}
				});
				cell = thumbnail;
			} else {
				TextView locked = new TextView(avg);
				locked.setText("LOCKED");
				locked.setGravity(Gravity.CENTER);
				locked.setBackgroundColor(Color.GRAY);
				cell = locked;
			}
			// Cells are 192 by 108 base units, scaled to the screen; with magnification 2 a cell
			// is 384 by 216 with 24-pixel margins.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(192 * mag), (int)(108 * mag));
			params.setMargins((int)(12 * mag), (int)(12 * mag), (int)(12 * mag), (int)(12 * mag));
			row.addView(cell, params);
		}
	}

	private void showWhole(Bitmap image) {
		// Only the grid goes here; back() calls show() to bring it back.
		list.removeAllViews();
		ImageView view = new ImageView(avg);
		view.setImageBitmap(image);
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				back();
			}
		});
		list.addView(view, new LinearLayout.LayoutParams(avg.tScreenStatus.surfaceWidth, avg.tScreenStatus.surfaceHeight));
		whole = true;
	}

	void back() {
		// The first back leaves the whole image, and the next one closes the gallery.
		if (whole) {
			whole = false;
			show();
		} else {
			close();
		}
	}
}
