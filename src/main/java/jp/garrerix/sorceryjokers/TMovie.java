/*
 * Builds a new VideoView for each play and lays it on top of the frame layout over the game
 * surface. Completion, an error and a tap all go to end, which stops playback and removes the
 * view; isShown stays true from play until then.
 */
package jp.garrerix.sorceryjokers;

import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

/**
 * A movie over the whole screen, movie/NAME.mp4 from storage, while the script waits; it ends
 * when the movie does, fails or is tapped.
 */
public class TMovie {
	private final Avg avg;
	private VideoView view;

	TMovie(Avg avg) {
		this.avg = avg;
	}

	public void play(String name) {
		view = new VideoView(avg);
		view.setVideoPath(avg.tstorage.storagePath + "movie/" + name + ".mp4");
		view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				end();
			}
		});
		view.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				end();
				return true;
			}
		});
		// Returning true takes every touch, so none reach the views below; only the release ends
		// the movie.
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP)
					end();
				return true;
			}
		});
		avg.frameLayout.addView(view, avg.tScreenStatus.surfaceParams());
		view.start();
	}

	private void end() {
		// The null check lets completion, error and tap each call end, with only the first of them
		// acting.
		if (view != null) {
			view.stopPlayback();
			avg.frameLayout.removeView(view);
			view = null;
		}
	}

	public boolean isShown() {
		return view != null;
	}
}
