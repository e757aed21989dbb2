package jp.garrerix.sorceryjokers;

import android.media.MediaPlayer;
import android.os.SystemClock;

import java.io.IOException;

/**
 * Sound on six channels: 0 BGM, 1 to 4 SE, 5 voice, each at its volume setting. Files come from
 * storage; a loop count of 0 plays endlessly, n plays n times. A sound fades in or out over its
 * time as the frame loop ticks, and follows a change of its volume setting at once.
 */
public class TMediaPlayer {
	public static final int VoiceChannel = 5;
	private static final int FadeMillis = 500;
	private final Avg avg;
	final MediaPlayer[] players = new MediaPlayer[6];
	final String[] files = new String[6];
	private final long[] fadeStart = new long[6];
	private final int[] fadeTime = new int[6];
	private final boolean[] fadeOut = new boolean[6];

	TMediaPlayer(Avg avg) {
		this.avg = avg;
	}

	public void play(final int channel, String file, boolean fade, final int loop) {
		// Any sound on the channel is released first, so a file that is missing or fails to
		// prepare leaves the channel silent.
		stop(channel, true);
		if (!avg.tstorage.checkFile(file)) {
			LogUtil.log("no sound:" + file);
			return;
		}
		final MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(avg.tstorage.storagePath + file);
			// With loop 0 the player loops by itself and completion never fires; other counts
			// restart in the listener.
			player.setLooping(loop == 0);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				// The first play counts as 1: with loop 3 the sound restarts after plays 1 and 2
				// and stops after play 3.
				private int count = 1;

				public void onCompletion(MediaPlayer mp) {
					if (count++ < loop)
						mp.start();
					else
						stop(channel, true);
				}
			});
			// A fade-in starts at zero volume and tick raises it.
			float volume = fade ? 0 : volume(channel) / 100f;
			player.setVolume(volume, volume);
			player.prepare();
			player.start();
			// The channel is taken only once the player has started; after an IOException it stays
			// empty.
			players[channel] = player;
			files[channel] = file;
			fadeStart[channel] = SystemClock.uptimeMillis();
			// A fade time of 0 makes tick use the full volume setting at once.
			fadeTime[channel] = fade ? FadeMillis : 0;
		} catch (IOException e) {
			LogUtil.log("play:" + file + ":" + e);
			player.release();
		}
	}

	/**
	 * Settings are divided by 100 for the player, so 80 plays at 0.8.
	 */
	private int volume(int channel) {
		return channel == 0 ? avg.globaldata.environment.bgmVolume
			: channel == VoiceChannel ? avg.globaldata.environment.getVoiceVolume() : avg.globaldata.environment.seVolume;
	}

	/**
	 * Each frame: every sound at its volume setting as far as its fade has come; a sound that has
	 * faded out stops.
	 */
	void tick() {
		for (int i = 0; i < players.length; i++) {
			if (players[i] == null)
				continue;
			// f is the fade's progress from 0 to 1; 250 ms into a 500 ms fade gives 0.5, half the
			// setting whether fading in or out.
			float f = fadeTime[i] == 0 ? 1 : Math.min(1, (SystemClock.uptimeMillis() - fadeStart[i]) / (float)fadeTime[i]);
			if (fadeOut[i] && f >= 1) {
				stop(i, 0);
			} else {
				// The setting is read on every tick, so a change applies on the next frame.
				float volume = volume(i) / 100f * (fadeOut[i] ? 1 - f : f);
				players[i].setVolume(volume, volume);
			}
		}
	}

	/**
	 * Stops at once, or fades out briefly first.
	 */
	public void stop(int channel, boolean now) {
		stop(channel, now ? 0 : FadeMillis);
	}

	/**
	 * Fades out over time milliseconds, then stops; 0 stops at once.
	 */
	public void stop(int channel, int time) {
		if (players[channel] == null)
			return;
		// A time of 0 or less releases at once, even while a fade-out is under way.
		if (time <= 0) {
			players[channel].release();
			players[channel] = null;
			files[channel] = null;
			fadeOut[channel] = false;
		} else if (!fadeOut[channel]) {
			fadeOut[channel] = true;
			fadeStart[channel] = SystemClock.uptimeMillis();
			fadeTime[channel] = time;
		}
	}

	public void stopall(boolean now) {
		for (int i = 0; i < players.length; i++)
			stop(i, now);
	}

	public void playVoice(String voice) {
		play(VoiceChannel, TScript.VoicePath + "/" + voice + TScript.VoiceExt, false, 1);
	}

	public boolean isPlayingVoice() {
		return players[VoiceChannel] != null;
	}

	public void stopVoice(boolean now) {
		stop(VoiceChannel, now);
	}
}
