package jp.garrerix.sorceryjokers;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The help frame over the title, until the player has closed it once ($title_help): two pages,
 * a tap on a page turns it, the close button or back closes the frame.
 */
public class TTitleHelp {
	private final Avg avg;
	private FrameLayout frame;
	private ImageView page;

	TTitleHelp(Avg avg) {
		this.avg = avg;
	}

	/**
	 * The help shows only while the global flag is 0; close() sets it to "1", so once closed it
	 * stays away on later starts.
	 */
	public boolean checkAvailable() {
		return avg.globaldata.flags.getGlobalFlagInt("$title_help") == 0;
	}

	public void createFrame() {
		frame = new FrameLayout(avg);
		// A clickable frame takes the taps itself, so they never reach the title beneath it.
		frame.setClickable(true);
		page = new ImageView(avg);
		page.setImageResource(R.drawable.menu_help_image1);
		page.setScaleType(ImageView.ScaleType.FIT_XY);
		page.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Any later tap keeps the second page showing. Only the close button or back ends
				// the help.
				page.setImageResource(R.drawable.menu_help_image2);
			}
		});
		frame.addView(page);
		ImageView close = new ImageView(avg);
		close.setImageResource(R.drawable.menu_help_close);
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});
		float mag = avg.tScreenStatus.magnification;
		// The close button is 160 by 50 scaled by magnification, anchored bottom right.
		frame.addView(close, new FrameLayout.LayoutParams((int)(160 * mag), (int)(50 * mag), Gravity.RIGHT | Gravity.BOTTOM));
		avg.frameLayout.addView(frame, avg.tScreenStatus.surfaceParams());
	}

	private void close() {
		avg.frameLayout.removeView(frame);
		// A null frame makes tick() return false and stops a second back from closing again.
		frame = null;
		avg.globaldata.flags.setGlobalFlag("$title_help", "1");
	}

	/**
	 * False once the frame is closed.
	 */
	public boolean tick(TKey key) {
		if (frame != null && key.getKeyCode() == KeyEvent.KEYCODE_BACK)
			close();
		return frame != null;
	}
}
