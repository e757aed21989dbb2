/*
 * Keeps at most one movie view: load destroys any earlier one, inserts the new view, starts it and
 * sets playing. At its end the movie either restarts or clears playing, and an error also clears
 * it. stop halts playback but leaves the view in the layout, hide only makes it gone, and destroy
 * stops it and removes it.
 */
package jp.garrerix.sorceryjokers;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.VideoView;

/**
 * A movie, movie/NAME.mp4 from storage, played over the game's view while the script goes on;
 * with loop it starts again at its end.
 */
public class TMovie2 {
	private final Avg avg;
	private VideoView view;
	private String file;
	private boolean playing;

	TMovie2(Avg avg) {
		this.avg = avg;
	}

	public boolean isPlaying() {
		return playing;
	}

	public String getPlayingFilename() {
		return playing ? file : null;
	}

	public void load(String name, final boolean loop) {
		destroy();
		file = name;
		view = new VideoView(avg);
		view.setVideoPath(avg.tstorage.storagePath + "movie/" + name + ".mp4");
		view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				if (loop)
					view.start();
				else
					playing = false;
			}
		});
		view.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				playing = false;
				return true;
			}
		});
		// Inserted right after the canvas view, so the movie draws over the game canvas but under
		// views that come later in the frame layout.
		avg.frameLayout.addView(view, avg.frameLayout.indexOfChild(avg.tCanvasDelta) + 1, avg.tScreenStatus.surfaceParams());
		view.start();
		playing = true;
	}

	public void stop() {
		if (view != null)
			view.stopPlayback();
		playing = false;
	}

	public void hide() {
		if (view != null)
			view.setVisibility(View.GONE);
	}

	public void destroy() {
		stop();
		if (view != null)
			avg.frameLayout.removeView(view);
		view = null;
	}
}
