/*
 * Builds a vertical list of captioned controls, wraps it in a scroll view and shows it in an alert
 * dialog. Each seek bar and toggle writes straight into the shared environment object as it
 * changes, so there is no separate apply step. Dismissing the dialog, by the close button or
 * otherwise, saves the global data. The section, caption, seek and toggle helpers all append to
 * the list field, so show must create that list before it calls any of them.
 */
package jp.garrerix.sorceryjokers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.function.IntConsumer;

/**
 * The settings screen: the volumes, speeds and switches of the environment that the game reads,
 * kept with the global data when it closes. Reset asks first, then puts back the defaults.
 */
public class TConfig {
	private final Avg avg;
	private AlertDialog dialog;
	LinearLayout list;

	TConfig(Avg avg) {
		this.avg = avg;
	}

	public void show() {
		// The environment is read once here, and every setter lambda below writes into this
		// object. After a reset replaces it, the controls must be rebuilt, or they would keep
		// writing to the old object.
		final GlobalData.Environment env = avg.globaldata.environment;
		list = new LinearLayout(avg);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setBackgroundResource(R.drawable.config_back);
		section(R.drawable.config_caption_sound);
		seek(R.string.config_caption_bgm_volume, R.string.config_help_bgm_volume, env.bgmVolume, v -> env.bgmVolume = v);
		seek(R.string.config_caption_se_volume, R.string.config_help_se_volume, env.seVolume, v -> env.seVolume = v);
		seek(R.string.config_caption_voice_volume, R.string.config_help_voice_volume, env.voiceVolume, v -> env.voiceVolume = v);
		// Toggles pass 1 or 0 to the shared IntConsumer, and these lambdas turn it back into a
		// boolean with v != 0.
		toggle(R.string.config_caption_voice_mode, R.string.config_help_voice_mode, R.string.config_enabled, R.string.config_disabled, env.voiceMode, v -> env.voiceMode = v != 0);
		toggle(R.string.config_caption_voice_cut, R.string.config_help_voice_cut, R.string.config_enabled, R.string.config_disabled, env.voiceCut, v -> env.voiceCut = v != 0);
		section(R.drawable.config_caption_text);
		seek(R.string.config_caption_message_speed, R.string.config_help_message_speed, env.messageSpeed, v -> env.messageSpeed = v);
		seek(R.string.config_caption_auto_speed, R.string.config_help_auto_speed, env.autoSpeed, v -> env.autoSpeed = v);
		toggle(R.string.config_caption_skip_mode, R.string.config_help_skip_mode, R.string.config_skip_midoku, R.string.config_skip_kidoku, env.skipMode, v -> env.skipMode = v != 0);
		section(R.drawable.config_caption_system);
		toggle(R.string.config_caption_vibration, R.string.config_help_vibration, R.string.config_enabled, R.string.config_disabled, env.vibrationMode, v -> env.vibrationMode = v != 0);
		toggle(R.string.config_caption_screen_effect, R.string.config_help_screen_effect, R.string.config_enabled, R.string.config_disabled, env.effectMode, v -> env.effectMode = v != 0);
		section(R.drawable.config_caption_other);
		caption(R.string.config_caption_reset, R.string.config_help_reset);
		Button reset = new Button(avg);
		reset.setText(R.string.config_caption_reset);
		reset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				askReset();
			}
		});
		list.addView(reset);
		ScrollView scroll = new ScrollView(avg);
		scroll.addView(list);
		// The close button has no listener of its own and only closes the dialog. Saving happens
		// in onDismiss, so it runs on every way the dialog can close.
		dialog = new AlertDialog.Builder(avg).setView(scroll).setPositiveButton(R.string.infomation_dialog_close, null)
			.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface d) {
					avg.tstorage.saveGlobalData();
				}
			}).show();
	}

	private void askReset() {
		new AlertDialog.Builder(avg).setMessage(R.string.config_reset_dialog_message)
			.setPositiveButton(R.string.config_reset_dialog_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					// A fresh Environment gives the defaults, but downloadedFiles is carried over
					// so the reset keeps it.
					GlobalData.Environment defaults = new GlobalData.Environment();
					defaults.downloadedFiles = avg.globaldata.environment.downloadedFiles;
					avg.globaldata.environment = defaults;
					// Dismissing fires onDismiss, which saves the defaults. Then show builds a new
					// dialog whose controls read and write the new environment.
					dialog.dismiss();
					show();
				}
			}).setNegativeButton(R.string.config_reset_dialog_no, null).show();
	}

	private void section(int image) {
		ImageView view = new ImageView(avg);
		view.setImageResource(image);
		view.setAdjustViewBounds(true);
		list.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	private void caption(int caption, int help) {
		TextView text = new TextView(avg);
		// Caption and help share one TextView, with the caption on the first line and the help
		// text below it.
		text.setText(avg.getString(caption) + "\n" + avg.getString(help));
		text.setTextColor(Color.WHITE);
		list.addView(text);
	}

	private void seek(int caption, int help, int value, final IntConsumer set) {
		caption(caption, help);
		SeekBar bar = new SeekBar(avg);
		// Progress runs from 0 to 100 and is stored unscaled; for example, dragging to 40 sets the
		// field to 40.
		bar.setMax(100);
		// The progress is set before the listener is attached, so building the dialog does not
		// write back into the environment.
		bar.setProgress(value);
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				set.accept(progress);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		list.addView(bar);
	}

	/**
	 * The boolean is sent as 1 or 0, so toggles can use the same IntConsumer type as seek bars.
	 */
	private void toggle(int caption, int help, int on, int off, boolean value, final IntConsumer set) {
		caption(caption, help);
		ToggleButton button = new ToggleButton(avg);
		button.setTextOn(avg.getString(on));
		button.setTextOff(avg.getString(off));
		button.setChecked(value);
		button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton b, boolean checked) {
				set.accept(checked ? 1 : 0);
			}
		});
		list.addView(button);
	}
}
