package jp.garrerix.sorceryjokers;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Sound on six channels: 0 BGM, 1 to 4 SE, 5 voice, each at its volume setting. Files come from
 * storage; a loop count of 0 plays endlessly, n plays n times.
 */
public class TMediaPlayer {
	public static final int VoiceChannel = 5;
	private final Avg avg;
	private final MediaPlayer[] players = new MediaPlayer[6];
	final String[] files = new String[6];

	TMediaPlayer(Avg avg) {
		this.avg = avg;
	}

	public void play(final int channel, String file, boolean fade, final int loop) {
		stop(channel, true);
		if (!avg.tstorage.checkFile(file)) {
			LogUtil.log("no sound:" + file);
			return;
		}
		final MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(avg.tstorage.storagePath + file);
			player.setLooping(loop == 0);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				private int count = 1;

				public void onCompletion(MediaPlayer mp) {
					if (count++ < loop)
						mp.start();
					else
						stop(channel, true);
				}
			});
			int volume = channel == 0 ? avg.globaldata.environment.bgmVolume
				: channel == VoiceChannel ? avg.globaldata.environment.getVoiceVolume() : avg.globaldata.environment.seVolume;
			player.setVolume(volume / 100f, volume / 100f);
			player.prepare();
			player.start();
			players[channel] = player;
			files[channel] = file;
		} catch (IOException e) {
			LogUtil.log("play:" + file + ":" + e);
			player.release();
		}
	}

	public void stop(int channel, boolean now) {
		if (players[channel] != null) {
			players[channel].release();
			players[channel] = null;
			files[channel] = null;
		}
	}

	public void stop(int channel, int time) {
		stop(channel, true);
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
