/*
 * Builds every part of the game once in onCreate and then drives it with a frame loop that a
 * main-looper Handler posts again 16 ms after each tick, while the activity is resumed. Each tick
 * first advances the two HTTP channels, the file download and the media player, and then acts on
 * the current phase: it starts the title, loads or fetches a script, runs it, or waits on a timer,
 * a key or a movie. At the end of the tick it clears that frame's key and redraws the view. Other
 * parts steer the loop through setPhase and setPhaseStack. startKeyWait and the other start
 * methods set a wait that holds the script until waiting() lets it go.
 */
package jp.garrerix.sorceryjokers;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * The game's activity: it makes every part, hands each what it needs and runs the frame loop,
 * which ticks the transfers and the current phase. Phases: 1 to the title, 5 the title back into
 * the memory mode last left, 6 the title, 30 a choice is up, 40 a new game, 44 a memory scene,
 * 45 and 46 the script runs, 43 and 47 a script is fetched, 51 and 52 a script wait, 65 a movie.
 */
public class Avg extends Activity {
	/**
	 * The delay after each tick ends, so one frame lasts 16 ms plus the time the tick itself
	 * takes.
	 */
	private static final int FrameMillis = 16;
	/**
	 * Values of waitMode; 0 means no wait is holding the script.
	 */
	private static final int WaitKey = 1;
	private static final int WaitSE = 2;
	private static final int WaitVoice = 3;

	public TScreenStatus tScreenStatus;
	public FrameLayout frameLayout;
	public Settings settings;
	public TStorage tstorage;
	public GlobalData globaldata;
	public LocalData localdata;
	public Authentication authentication;
	public AlbumData albumdata;
	public TKey tKey;
	public TCanvasDelta tCanvasDelta;
	public TMessageBeta tMessageBeta;
	public TScript tScript;
	public TMediaPlayer tmediaplayer;
	public TFace tFace;
	public TSelect tSelect;
	public TSaveLoad tSaveLoad;
	public TLog tlog;
	public TTitleMenu ttitlemenu;
	public TCGMode tcgmode;
	public TBGMMode tbgmmode;
	public TMemoryMode tmemorymode;
	public TMemoryMode tmemorymode2;
	public TConfig tconfig;
	public TFlowChart tFlowChart;
	public TGeneralMap tGeneralMap;
	public TClickableMap tClickableMap;
	public TStaffRoll tStaffRoll;
	public TMovie tmovie;
	public TMovie2 tmovie2;
	public TDebug tDebug;
	public THttp tHttp;
	public THttp tHttp2;
	public TDownloadFiles2 tDownloadFiles2;
	public TAuthentication tAuthentication;
	public TAnalyticsBase analytics;
	public boolean debugFlag;
	public String memoryScriptFile;
	public String memoryLabelName;

	private int phase;
	/**
	 * The phase that phase 47 goes on to once its fetch succeeds.
	 */
	private int phaseStack;
	private boolean skipFlag;
	boolean autoFlag;
	private int waitMode;
	/**
	 * True from the frame phase 47 sends its request until tHttp is idle again, so each fetch is
	 * sent only once.
	 */
	private boolean fetching;
	private LinearLayout gameMenu;
	boolean saveDisabled;
	/**
	 * Bound to the main looper, so every tick runs on the UI thread, where the views it changes
	 * live.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable frame = new Runnable() {
		public void run() {
			tick(System.currentTimeMillis());
			// The frame posts itself again after each tick; onPause removes it, which ends the
			// chain.
			handler.postDelayed(this, FrameMillis);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The order here matters: later parts read fields set before them, e.g. TCanvasDelta's
		// constructor adds itself to frameLayout with tScreenStatus.surfaceParams().
		settings = new Settings(this);
		tScreenStatus = new TScreenStatus(getResources().getDisplayMetrics());
		tstorage = new TStorage(this);
		globaldata = tstorage.loadGlobalData();
		localdata = new LocalData();
		authentication = new Authentication(tstorage);
		albumdata = new AlbumData(tstorage);
		tKey = new TKey();
		frameLayout = new FrameLayout(this);
		frameLayout.setBackgroundColor(Color.BLACK);
		setContentView(frameLayout);
		tCanvasDelta = new TCanvasDelta(this);
		tFace = new TFace(this);
		tMessageBeta = new TMessageBeta(this);
		tScript = new TScript(this);
		tmediaplayer = new TMediaPlayer(this);
		tSelect = new TSelect(this);
		tSaveLoad = new TSaveLoad(this);
		tlog = new TLog(this);
		ttitlemenu = new TTitleMenu(this);
		tcgmode = new TCGMode(this);
		tbgmmode = new TBGMMode(this);
		tmemorymode = new TMemoryMode(this, R.xml.xml_memorylist);
		tmemorymode2 = new TMemoryMode(this, R.xml.xml_memorylist2);
		tconfig = new TConfig(this);
		tFlowChart = new TFlowChart(this, frameLayout, tScreenStatus);
		tGeneralMap = new TGeneralMap(this);
		tClickableMap = new TClickableMap(this);
		tStaffRoll = new TStaffRoll(this);
		tmovie = new TMovie(this);
		tmovie2 = new TMovie2(this);
		// TDebug is made only in debuggable builds; tick checks it for null.
		debugFlag = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		if (debugFlag)
			tDebug = new TDebug(this);
		tHttp = new THttp(this, frameLayout);
		tHttp2 = new THttp(this, frameLayout);
		tDownloadFiles2 = new TDownloadFiles2(this);
		tAuthentication = new TAuthentication(this);
		analytics = new TAnalyticsFirebase(this);
		// Runs after TCanvasDelta has added its view, so the menu is a later child of frameLayout
		// and lies above the game view.
		createGameMenu();
		// The first tick then starts the title.
		setPhase(1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with removeCallbacks in onPause, so only one chain of frames runs at a time.
		handler.post(frame);
	}

	@Override
	protected void onPause() {
		handler.removeCallbacks(frame);
		// Global flags and settings are written on every pause.
		tstorage.saveGlobalData();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		tmediaplayer.stopall(true);
		tHttp.destroy();
		tHttp2.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key waits for the next tick, which reads it and then clears it. Returning true
		// consumes every key, back included, without Activity's default handling.
		tKey.setKeyCode(keyCode);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to tAuthentication, whatever its requestCode.
		tAuthentication.activityResult(requestCode, resultCode, data);
	}

	/**
	 * One frame: the transfers, then the current phase; timer is the running millisecond clock.
	 */
	void tick(long timer) {
		tHttp.tick(0);
		tHttp2.tick(10);
		// Read before tick() so the frame in which the download finishes can be seen: busy before,
		// idle after.
		boolean downloading = tDownloadFiles2.isBusy();
		tDownloadFiles2.tick();
		tmediaplayer.tick();
		// The title read its images before the download put them in storage.
		if (downloading && !tDownloadFiles2.isBusy() && phase == 6 && tDownloadFiles2.getResult() == TDownloadFiles2.ResultNoError)
			ttitlemenu.restart();
		switch (phase) {
		case 1:
			ttitlemenu.start(0);
			phase = 6;
			break;
		case 5:
			ttitlemenu.start(1);
			phase = 6;
			break;
		case 6:
			ttitlemenu.tick(tKey);
			break;
		case 40:
			// Phase 45 begins on the next frame, running the script just loaded.
			tScript.loadInitialScript();
			phase = 45;
			break;
		case 44:
			// Both steps must succeed, and && skips the label when the file fails; either failure
			// sends the game back to the title.
			if (tScript.loadScript(memoryScriptFile) && tScript.gotoLabelorFile(memoryLabelName))
				phase = 45;
			else
				setPhase(1);
			break;
		case 43:
			// Loads the script file named by the current status; a failed load clears the screen
			// and returns to the title.
			if (tScript.loadScript(localdata.script.getStatus().getName())) {
				phase = 45;
			} else {
				cleanScript();
				setPhase(1);
			}
			break;
		case 47:
			// Fetches the script that the status names, then goes on to the stacked phase.
			if (!fetching) {
				// A status named "ch01" fetches script/ch01.src.
				tHttp.execute("script/" + localdata.script.getStatus().getName() + ".src", "save");
				fetching = true;
			} else if (!tHttp.isBusy()) {
				fetching = false;
				if (tHttp.getErrorStatus() == THttp.StatusNoError) {
					// If setPhaseStack had recorded 43, the next frame loads the fetched script.
					phase = phaseStack;
				} else {
					cleanScript();
					setPhase(1);
				}
			}
			break;
		case 45:
		case 46:
			// Back closes the flow chart; the key is still set for the rest of this frame.
			if (tFlowChart.getVisible() && tKey.getKeyCode() == KeyEvent.KEYCODE_BACK)
				tFlowChart.back();
			// While any overlay is up or busy, neither delays nor the script advance. Because ||
			// stops at the first true value, the tick() calls here run only when the checks before
			// them are false.
			if (tSaveLoad.getVisible() || tDownloadFiles2.isBusy() || tAuthentication.tick() || tFlowChart.tick()
				|| tGeneralMap.isShown() || tClickableMap.isShown() || tStaffRoll.tick() || tmovie.isShown())
				break;
			// Delays advance before the wait check, so they go on while a key, SE or voice wait
			// holds the script.
			tScript.tickDelay(timer);
			if (waiting())
				break;
			tScript.tick(timer);
			break;
		case 30:
			// While a choice is up, only the delays advance; the script waits until another part
			// changes the phase.
			tScript.tickDelay(timer);
			break;
		case 51:
			tScript.tickDelay(timer);
			// scriptWaitTimer is an absolute millisecond time on the same clock as timer.
			if (timer >= tScript.scriptWaitTimer)
				phase = 45;
			break;
		case 52:
			tScript.tickDelay(timer);
			if (timer >= tScript.scriptWaitTimer || tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)
				phase = 45;
			break;
		case 65:
			tScript.tickDelay(timer);
			if (!tmovie2.isPlaying())
				phase = 45;
			break;
		}
		if (tDebug != null)
			tDebug.tick();
		// A key or tap counts in the frame it came in only.
		tKey.clearKeyCode();
		// The view is invalidated every frame so onDraw runs the queued layer changes even when
		// nothing new was set.
		tCanvasDelta.invalidate();
	}

	/**
	 * The script's keywait, SE wait and voice wait: true while it holds.
	 */
	private boolean waiting() {
		if (waitMode == WaitKey && tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)
			waitMode = 0;
		// An SE wait ends once slots 1 to 4 of tmediaplayer.files are all null; slot 0, which
		// TBGMMode uses for music, is not checked.
		if (waitMode == WaitSE && tmediaplayer.files[1] == null && tmediaplayer.files[2] == null
			&& tmediaplayer.files[3] == null && tmediaplayer.files[4] == null)
			waitMode = 0;
		if (waitMode == WaitVoice && !tmediaplayer.isPlayingVoice())
			waitMode = 0;
		return waitMode != 0;
	}

	/**
	 * The game menu over the script, while a script enables it: skip, auto, the backlog, save
	 * and load.
	 */
	private void createGameMenu() {
		gameMenu = new LinearLayout(this);
		String[] names = { "Skip", "Auto", "Log", "Save", "Load" };
		for (int i = 0; i < names.length; i++) {
			// item is the button's index in names, and onClick branches on it.
			final int item = i;
			Button button = new Button(this);
			button.setText(names[i]);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (item == 0) {
						// Skip and auto each toggle only their own flag, so both can be on at
						// once; the mark shows the one toggled last, e.g. skip on then auto on
						// shows AUTO.
						setSkipFlag(!skipFlag);
						tCanvasDelta.setIconMode(skipFlag ? 1 : 0);
					} else if (item == 1) {
						setAutoFlag(!autoFlag);
						tCanvasDelta.setIconMode(autoFlag ? 2 : 0);
					} else if (item == 2) {
						tlog.show();
					} else if (item == 3) {
						tSaveLoad.showSave();
					} else {
						// The current phase is handed to the load screen.
						tSaveLoad.showLoad(phase);
					}
				}
			});
			gameMenu.addView(button);
		}
		// Hidden until a script calls setGameMenuEnabled(true); GONE also takes no room in the
		// layout.
		gameMenu.setVisibility(View.GONE);
		frameLayout.addView(gameMenu, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP));
	}

	public int getPhase() {
		return phase;
	}

	public void setPhase(int phase) {
		this.phase = phase;
	}

	/**
	 * Keeps the current phase to come back to once a fetched script has arrived.
	 */
	public void setPhaseStack() {
		// Call this before setPhase(47) so the fetch knows where to return.
		phaseStack = phase;
	}

	/**
	 * Clears what a script left on screen and in play, before the title or another start.
	 */
	public void cleanScript() {
		// The phase is left unchanged; the callers in tick call setPhase(1) right after.
		setSkipFlag(false);
		setAutoFlag(false);
		tSelect.layout.removeAllViews();
		tScript.clearDelay();
		tCanvasDelta.clearLayers();
		tMessageBeta.initialize();
		tFace.initialize();
	}

	public void avgFinish() {
		finish();
	}

	public void avgAuthentication() {
		tAuthentication.authentication();
	}

	public static void analytics_event(Avg avg, String eventname, String valueName) {
		avg.analytics.event(avg, eventname, valueName);
	}

	public boolean isSkip() {
		return skipFlag;
	}

	public boolean getSkipFlag() {
		return skipFlag;
	}

	public void setSkipFlag(boolean flag) {
		skipFlag = flag;
	}

	public void setAutoFlag(boolean flag) {
		autoFlag = flag;
	}

	public boolean isMemorymodeFlag() {
		return memoryScriptFile != null;
	}

	/**
	 * Choices are recorded in the global select flags except in a memory scene.
	 */
	public boolean isSelectFlag() {
		// A memory scene is one where memoryScriptFile is non-null.
		return !isMemorymodeFlag();
	}

	public void setGameMenuEnabled(boolean enabled) {
		gameMenu.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	public void setSaveDisabled(boolean disabled) {
		saveDisabled = disabled;
	}

	public void startKeyWait() {
		// A single waitMode means starting any wait replaces the one in progress.
		waitMode = WaitKey;
	}

	public void startSEWait() {
		waitMode = WaitSE;
	}

	public void startVoiceWait() {
		waitMode = WaitVoice;
	}
}
