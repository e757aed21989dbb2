package jp.garrerix.sorceryjokers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One instance holds the state of the script being run: its lines, the read position, the wait
 * flags and the expression stacks. The class is not synchronized, so tick, tickDelay and the
 * public setters are expected to run on the same thread.
 */
public class TScript {

	/**
	 * loadScript joins ScriptPath, the script name and ScriptExt, so the name "initial" becomes
	 * the file "script/initial.src".
	 */
	private static final String InitialScriptFileName = "initial";
	private static final String ScriptPath = "script/";
	private static final String ScriptExt = ".src";
	private static final String BGPath = "bg/";
	public static final String BGMPath = "bgm/";
	public static final String BGMExt = ".snd";
	public static final String SEPath = "se/";
	public static final String SEExt = ".snd";
	private static final String CGPath = "cg/";
	private static final String EVPath = "ev/";
	public static final String VoicePath = "voice";
	public static final String VoiceExt = ".snd";
	/**
	 * Type codes that analysisFlag puts into a FlagParam. setFlag writes only the global,
	 * title-menu and local types; the key and value types can only be read, through getFlag.
	 */
	private static final int FlagTypeGlobal = 0;
	private static final int FlagTypeTitleMenu = 1;
	private static final int FlagTypeLocal = 2;
	private static final int FlagTypeKey = 4;
	private static final int FlagTypeValue = 5;

	//analysis return code
	private static final int ScNone = 0;
	/**
	 * Results of analysis. tick treats ScNone and ScComment alike and simply loops on to the next
	 * line.
	 */
	private static final int ScComment = 1;
	private static final int ScCommand = 2;
	private static final int ScMessage = 3;
	private static final int ScMessageNoWait = 4;

	private static final int MessageEndCodeNormal = 0;
	private static final int MessageEndCodeContinue = 1;
	/**
	 * The "Add" results come from a message ended by "**" or "++". tick then appends the text to
	 * the window instead of replacing it.
	 */
	private static final int ScMessageAdd = 5;
	private static final int ScMessageAddNoWait = 6;
	/**
	 * Vibration length in milliseconds for #select, #fselect and "#map start". vibrate only uses
	 * it when the vibration setting is on.
	 */
	private static final int VibrateCount = 500;
	private static final int SaveTitleLength = 18;
	private static final String[] ColorNameTable = { "black", "blue", "gray", "green", "red", "white", "yellow", "purple","aqua" };
	private static final int ColorValueTable[] = { -16777216, -16776961, -8355712, -16711936, -65536, -1, -256, -65281, -16711681 };
	private static final String[] WipeNameTable = { "flash", "fade", "htblind", "hbblind", "vlblind", "vrblind", "ttob","btot", "ltor", "rtol", "hin", "hout", "vin", "vout", "hshutter", "vshutter", "boxin","boxout", "rrotate", "lrotate", "scrollup", "scrolldown", "scrollleft", "scrollright", "shake","shakev", "shakeh" };
	private static final int[] WipeValueTable = { 1, 2, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21,22, 23, 24, 25, 26, 29, 30, 31 };
	private static final int excgvx[] = { 0, -200, 200, 0, 0, -30, 30, 0, 0, 0 };
	private static final int excgvy[] = { 0, 0, 0, -150, 150, 0, 0, -20, 20, -300 };

	private static final String[] RandomWipe = { "rule_blind", "rule_y_blind", "rule_center", "rule_y_center",
			"rule_top", "rule_bottom",
			"rule_right", "rule_right2", "rule_right3",
			"rule_left", "rule_left2", "rule_left3",
			"rule_circle", "rule_circle2", "rule_circle3",
			"rule_clock", "rule_clock2", "rule_fractal",
			"rule_kousi", "rule_kousi2",
			"rule_light", "rule_light2", "rule_rotate"};
	/**
	 * Capacity of both expression stacks. An expression tree with more than 64 nodes makes
	 * pushStackTree throw ArrayIndexOutOfBoundsException.
	 */
	private static final int StackSize = 64;

	/**
	 * The host activity, cast from the constructor's Context. Every subsystem (canvas, message
	 * window, media player, flags, save/load) is reached through it.
	 */
	private Avg avg;
	/**
	 * Set by #setselect. decidedSelectMenu records the chosen choice under this number.
	 */
	public int selectNo;
	/**
	 * Visible choices built by setSelectMenu. decidedSelectMenu reads them by the index the player
	 * picked.
	 */
	private Select[] select;

	//script
	public String analysedScript;
	/**
	 * Index of the next line that analysis will read. analysis, the jump helpers and the load
	 * helpers all move it, and tick stops working once it reaches the source size.
	 */
	private int scriptCounter;
	/**
	 * Tokens of the last command, lower-cased, with the command name in element 0. The array is
	 * replaced on every command, which is why tick copies the ones it buffers.
	 */
	private String[] scriptCommand;
	private String scriptMessage;
	private List<String> scriptSource;
	private String scriptName;
	private boolean scriptLoadingFlag;
	private int loadErrorCounter;
	/**
	 * Position of the line about to be analysed, captured at the top of each loop pass so that
	 * saving commands can record the line that issued them.
	 */
	private int scriptCounterSave;
	private String scriptNameSave;
	private boolean animationSet = false;
	/**
	 * When set, tick returns at once while any layer action is running. "#layer sync" with no
	 * layer name and the "hide all/allchar ... sync" commands set it.
	 */
	private boolean syncWait;
	/**
	 * Set by "#movie2 wait2". tick polls the movie until it stops playing.
	 */
	private boolean movieWait;
	/**
	 * Set after each message and by "#keywaitex" or a window show/hide that returns true. tick
	 * waits until the message window is no longer busy.
	 */
	boolean mesWait;
	/**
	 * Set for the no-wait message kinds. The next confirm key press then leaves the playing voice
	 * alone, and the flag clears after that one press.
	 */
	private boolean voiceNoCut;
	/**
	 * Set by "#mes shake wait". tick waits until the message-window shake ends.
	 */
	private boolean mesShakeWait;
	/**
	 * When true, message lines do not update the saved script position. loadScript clears it.
	 */
	private boolean delayFlag;
	private int delayTime;
	/**
	 * Replaced by ".img" in the constructor when settings.fileExtIsImg is on.
	 */
	private String BGExt = ".jpg";
	private String CGExt = ".png";
	private int messageEndCode;
	/**
	 * Text set by "#savemessage"; any other number of arguments resets it to null.
	 */
	public String saveMessage = null;
	/**
	 * Millisecond time of the last "#timer reset", or 0 when no timer runs. flashDelay does
	 * nothing while it is non-zero.
	 */
	private long timerwait = 0L;

	/**
	 * Tokens of the flattened expression tree. The evaluation loop pops them in reverse push
	 * order.
	 */
	private String[] stackTree = new String[StackSize];
	private int stackTreePointer;
	/**
	 * Operand stack of the evaluator. Each operator pops its operands here and pushes its result.
	 */
	private int[] stackPolish = new int[StackSize];
	private int stackPolishPointer;

	/**
	 * Absolute System.currentTimeMillis deadline set by "#wait", "#wait2" and "#timer wait" before
	 * they switch phase.
	 */
	public long scriptWaitTimer;//self timer

	private final Map<String, TPoint> ShowLayerMap = new HashMap<String, TPoint>() {
		{
			put("notime", new TPoint(0, 0));
			put("fade", new TPoint(0, 0));
			put("\u2192", new TPoint(-200, 0));
			put("\u2190", new TPoint(200, 0));
			put("\u2193", new TPoint(0, -150));
			put("\u2191", new TPoint(0, 150));
			put("\u2192\u2192", new TPoint(-30, 0));
			put("\u2190\u2190", new TPoint(30, 0));
			put("\u2193\u2193", new TPoint(0, -20));
			put("\u2191\u2191", new TPoint(0, 20));
			put("fall", new TPoint(0, 0));
		}
	};

	/**
	 * Throws ClassCastException if the context is not an Avg. The settings flag switches both
	 * background and CG extensions at once.
	 */
	public TScript(Context context) {
		avg = (Avg)context;
		if(avg.settings.fileExtIsImg) {
			BGExt = ".img";
			CGExt = ".img";
		}
	}

	private void initialize(){
	}

	/*
	 * スクリプトファイルを読み込む
	 */
	public boolean loadScript(String scriptName){

		// Loads a script by name and, on success, resets the read position, the read-flag map,
		// every wait flag and the synced-layer list. The pending delayList is kept. On failure a
		// toast is shown and the previous lines and counter stay as they were.
		String fileName = ScriptPath + scriptName + ScriptExt;
		// The status name is set before loading, so after a failure it names the missing file. The
		// nextScript variants, callScript and returnScript put the previous name back.
		avg.localdata.script.getStatus().setName(fileName);

		List<String> l = avg.tstorage.loadScript(fileName);
		if(l!=null){

			scriptSource = l;
			scriptCounter = 0;
			scriptLoadingFlag = false;
			this.scriptName = scriptName;
			// Must come after scriptSource and scriptName are assigned, because it scans the new
			// lines and keys the read flags by that name.
			initializeKidoku();
			syncWait = false;
			movieWait = false;
			mesWait = false;
			voiceNoCut = false;
			syncList.clear();
			mesShakeWait = false;
			delayFlag = false;
			return true;
		}else{
			Toast.makeText(avg, "file not found:" + fileName, Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	/*
	 * initial.srcをロード
	 */
	public void loadInitialScript() {
		// The load result is dropped; a missing file only shows the toast.
		loadScript(InitialScriptFileName);
	}

	/*
	 * スクリプトをロード中か？
	 */
	public boolean isLoading() {
		return scriptLoadingFlag;
	}

	/*
	 * カウンタを指定
	 */
	public void setScriptCounter(int scriptCounter) {
		// No range check. tick returns immediately while the counter is at or past the last line.
		this.scriptCounter = scriptCounter;
	}

	/*
	 * カウンタを取得
	 */
	public int getScriptCounter(){
		return scriptCounter;
	}

	/*
	 * スクリプトのサイズを返す
	 */
	public int getScriptSourceSize(){
		// Reports 0 before any script has loaded.
		if(scriptSource != null)
			return scriptSource.size();
		else
			return 0;
	}

	/*
	 * KP:シナリオを１行解析
	 */
	private int analysis() {
		// Reads the line at scriptCounter and advances past what it consumed. Precondition:
		// scriptCounter is below the source size, which tick checks. A blank line returns ScNone,
		// a ';' or '.' line returns ScComment, a '#' line is tokenized into scriptCommand, and any
		// other line starts a multi-line message.
		int i = 0;
		int strLen = scriptSource.get(scriptCounter).length();
		char c = (char) 0;
		//ignore head blank
		for (; strLen > i; ++i) {
			c = scriptSource.get(scriptCounter).charAt(i);
			if (c != ' ' && c != '\t') {
				break;
			}
		}
		// Only blanks on this line: consume it and report nothing.
		if(i == strLen) {
			++scriptCounter;
			return ScNone;
		}
		//comment
		if (';' == c || '.' == c) {
			++scriptCounter;
			return ScComment;
		}
		//command
		if ('#' == c) {
			scriptCommand = null;
			String com =  scriptSource.get(scriptCounter);
			// Recorded before the ';' cut, so it always shows the full source line.
			analysedScript = scriptCounter + "\n" + com;
			//index(';') and truncate
			int j = com.indexOf(';');
			if(j > 0) {
				com = com.substring(0, j);
			}
			// First pass counts tokens: n starts at 1 and grows at every switch from a space to a
			// non-space. Only ' ' separates tokens; tabs stay inside them.
			int n = 1;
			int k = ++i;	//ignore '#'
			boolean blank = false;
			for(;k<com.length();++k){
				if(blank) {
					if(' '!=com.charAt(k)) {
						blank = false;
						++n;
					}
				} else {
					if(' '==com.charAt(k)) {
						blank = true;
					}
				}
			}
			// Second pass cuts the tokens. Example: "#layer set bg  town " gives layer, set, bg,
			// town; the doubled space makes no empty token, and the trailing space means no final
			// token is added.
			scriptCommand = new String[n];
			k = i;
			int m = 0;
			for (blank = false; i < com.length(); ++i) {
				if(blank) {
					if(' '!=com.charAt(i)) {
						k = i;
						blank = false;
					}
				} else {
					if(' '==com.charAt(i)) {
						scriptCommand[m++] = com.substring(k, i).toLowerCase();
						blank = true;
					}
				}
			}
			// A command ending in a non-space still has its last token open, so it is added here.
			if(!blank){
				scriptCommand[m] = com.substring(k, com.length()).toLowerCase();
			}
			// The command occupies exactly one line.
			++scriptCounter;
			return ScCommand;
		}

		//get message
		scriptMessage = "";
		int retval = ScMessage;
		while (true) {
			// Running past the end closes the message as if a blank line followed.
			if (scriptCounter >= scriptSource.size()) {
				break;
			}
			String mes = scriptSource.get(scriptCounter++);
			strLen = mes.length();
			i = TF.skipSpace(mes, 0);
			if (i == strLen) {
				break;
			}
			c = mes.charAt(i);
			// The command line is handed back, so the next analysis call runs it.
			if (c == '#') {
				--scriptCounter;
				break;
			}
			//comment
			if (c == ';') {
				continue;
			}
			// The terminator line itself is consumed. tick then looks up its read flag at
			// scriptCounter - 1.
			if (c == '*') {
				if (i + 1 < strLen && mes.charAt(i + 1) == '*') {
					retval = ScMessageAdd;
				}
				break;
			} else if (c == '+') {
				if (i + 1 < strLen && mes.charAt(i + 1) == '+') {
					retval = ScMessageAddNoWait;
				} else {
					retval = ScMessageNoWait;
				}
				break;
			}
			mes = mes.substring(i);
			// A line wrapped in 【 and 】 gets no "[r]", so the next line's text follows it
			// directly.
			if(0 != mes.length() && '【' == mes.charAt(0) && '】' == mes.charAt(mes.length() - 1)){
				scriptMessage += mes;
			} else {
				scriptMessage += mes + "[r]";
			}
		}
		// A terminator with no text before it, such as a lone "*", produces no message and is just
		// passed over.
		if(0 == scriptMessage.length()) {
			return ScNone;
		}
		// This drops the "[r]" added after an ordinary final line.
		if (scriptMessage.endsWith("[r]"))
			scriptMessage = scriptMessage.substring(0, scriptMessage.length() - 3);
		return retval;

	}

	/*
	 * シナリオを解析して、実際の処理はここで行う。
	 */
	public void tick(long timer) {

		// A frame step. It returns without work when the script has ended, then checks the waits
		// in a fixed order (synced layers, all-layer sync, movie, message, window shake), each
		// returning early while its condition holds. Calling it before any successful load throws,
		// because scriptSource is still null.
		if(scriptCounter >= scriptSource.size()){
			return;
		}

		// Walks syncList in order, dropping layers whose action has finished, until it meets one
		// still acting; that layer and the ones after it are kept. Example: ["a", "b"] with only b
		// acting removes a and returns.
		if(syncList.size() > 0){

			List<String> tmpList = new ArrayList<>();
			boolean flag = false;
			for (String layer : syncList) {
				if(avg.tCanvasDelta.isLayerAction(layer)){
					flag = true;
					break;
				}else{
					tmpList.add(layer);
				}
			}
			// Removal happens after the loop, because removing during the for-each would throw
			// ConcurrentModificationException.
			for (String s : tmpList) {
				syncList.remove(s);
			}
			tmpList.clear();

			if(flag){
				return;
			}
		}

		if(syncWait){
			if(avg.tCanvasDelta.isLayerAction()){
				return;
			}else{
				syncWait = false;
			}
		}

		if(avg.tmovie2 != null && movieWait){
			if(avg.tmovie2.isPlaying()){
				return;
			}else{
				movieWait = false;
			}
		}

		if(mesWait){
			if(avg.tMessageBeta.isBusy()){

				// A confirm-key press while the text is still busy goes to tMessageBeta.flash. The
				// key state is cleared first so the same press is not seen again.
				if(avg.tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER){
					avg.tKey.clear();
					avg.tKey.clearKeyCode();
					avg.tMessageBeta.flash();

					// Only waiting messages cut the voice, and only if the voice-cut setting is
					// on. The stored voice is cleared either way.
					if(!voiceNoCut){

						if(avg.tmediaplayer.isPlayingVoice() && avg.globaldata.environment.getVoiceCut()){
							avg.tmediaplayer.stopVoice(false);
						}

						avg.localdata.script.setVoice(null);
					}
					voiceNoCut = false;
				}

				return;
			}else{
				mesWait = false;
			}
		}

		if(mesShakeWait){
			if(avg.tCanvasDelta.isMessageWindowShake()){
				return;
			}else{
				mesShakeWait = false;
			}
		}

		//pending bgm / se commands, played after the loop
		String[] bgmCommand = null;
		String[] seCommand0 = null;
		String[] seCommand1 = null;
		String[] seCommand2 = null;
		String[] seCommand3 = null;
		// Each pass records the status name and counter of the line about to run, so commands that
		// save store the issuing line. The loop ends on a break from a command, on any message, or
		// when the counter runs past the end.
		while(true){
			scriptNameSave = avg.localdata.script.getStatus().getName();
			scriptCounterSave = scriptCounter;
			int result = analysis();

			if(result == ScCommand){
				if("layer".equals(scriptCommand[0])){
					// comLayer returns true for "wipe" and for sync options, which hands the rest
					// of the frame to the canvas.
					if(comLayer(scriptCommand, timer)) break;
				}else if("face".equals(scriptCommand[0])){
					comFace(scriptCommand, timer);
				}else if("bgm".equals(scriptCommand[0])){
					// A copy is needed, because scriptCommand is replaced by the next command in
					// this same loop.
					bgmCommand = new String[scriptCommand.length];
					System.arraycopy(scriptCommand, 0, bgmCommand, 0, scriptCommand.length);
				}else if("se".equals(scriptCommand[0])){
					// "#se ex n ..." keeps one pending slot for each channel 0 to 3; other channel
					// numbers are ignored here. With "wait" as argument 3, the pending sound for
					// that channel is played first, then comSE starts the SE wait and the frame
					// ends.
					if("ex".equals(scriptCommand[1])){
						int n = TF.strToInt(scriptCommand[2]);
						if(n == 0){
							if("wait".equals(scriptCommand[3])){
								if(seCommand0 != null){
									comSE(seCommand0, 0);
									seCommand0 = null;
								}
								comSE(scriptCommand, 0);
								break;
							}
							seCommand0 = new String[scriptCommand.length];
							System.arraycopy(scriptCommand, 0, seCommand0, 0, scriptCommand.length);
						}else if(n == 1){
							if("wait".equals(scriptCommand[3])){
								if(seCommand1 != null){
									comSE(seCommand1, 0);
									seCommand1 = null;
								}
								comSE(scriptCommand, 0);
								break;
							}
							seCommand1 = new String[scriptCommand.length];
							System.arraycopy(scriptCommand, 0, seCommand1, 0, scriptCommand.length);
						}else if(n == 2){
							if("wait".equals(scriptCommand[3])){
								if(seCommand2 != null){
									comSE(seCommand2, 0);
									seCommand2 = null;
								}
								comSE(scriptCommand, 0);
								break;
							}
							seCommand2 = new String[scriptCommand.length];
							System.arraycopy(scriptCommand, 0, seCommand2, 0, scriptCommand.length);
						}else if(n == 3){
							if("wait".equals(scriptCommand[3])){
								if(seCommand3 != null){
									comSE(seCommand3, 0);
									seCommand3 = null;
								}
								comSE(scriptCommand, 0);
								break;
							}
							seCommand3 = new String[scriptCommand.length];
							System.arraycopy(scriptCommand, 0, seCommand3, 0, scriptCommand.length);
						}
					}else{
						// A plain "#se" plays on player channel 1, the same one "#se ex 0" reaches
						// through channel + 1, so both share seCommand0.
						if("wait".equals(scriptCommand[1])){
							if(seCommand0 != null){
								comSE(seCommand0, 0);
								seCommand0 = null;
							}
							comSE(scriptCommand, 0);
							break;
						}
						seCommand0 = new String[scriptCommand.length];
						System.arraycopy(scriptCommand, 0, seCommand0, 0, scriptCommand.length);
					}
				}else if("se2".equals(scriptCommand[0])){
					// Picks one argument at random: index = floor((length - 1) * random) + 1, so
					// with four tokens it is 1, 2 or 3. The sound plays at once rather than being
					// buffered.
					String com = scriptCommand[(int)((scriptCommand.length - 1) * Math.random()) + 1] + ".resogg";
					avg.tmediaplayer.play(1, com, false, 1);
					break;
				}else if("voice".equals(scriptCommand[0])){
					if("stop".equals(scriptCommand[1])){
						avg.tmediaplayer.stop(TMediaPlayer.VoiceChannel, true);
						break;
					}else if("wait".equals(scriptCommand[1])){
						avg.localdata.script.setVoice(null);
						avg.startVoiceWait();
						break;
					}else{
						String voice;
						// A '$' argument names a local flag that holds the voice name.
						if(scriptCommand[1].charAt(0) == '$'){
							voice = avg.localdata.flags.getLocalFlag(scriptCommand[1]);
						}else{
							voice = scriptCommand[1];
						}
						// The voice is stored even when it is not played, so the history log gets
						// the voice name either way.
						avg.localdata.script.setVoice(voice);
						if(avg.globaldata.environment.getVoiceVolume() > 0 && avg.globaldata.environment.getVoiceMode() && !avg.isSkip()){
							avg.tmediaplayer.playVoice(voice);
						}
						break;
					}
				}else if("if".equals(scriptCommand[0])){
					// Two forms. "#if expr target" jumps to a label or script when expr is true.
					// "#if expr" opens a block: when false, gotoElse moves to the matching branch;
					// when true, the block runs until a "#else" or "#elseif" sends it past
					// "#endif".
					if(checkExpression(scriptCommand[1])){
						if(scriptCommand.length >= 3){
							if(!gotoLabelorFile(scriptCommand[2])) break;
						}
					}else{
						if(scriptCommand.length < 3){
							scriptCounter = gotoElse(scriptCounter);
						}
					}
				}else if("else".equals(scriptCommand[0])){
					// Reached only by running off the end of a taken branch, so the other branches
					// are skipped.
					scriptCounter = gotoEndif(scriptCounter);
				}else if("elseif".equals(scriptCommand[0])){
					scriptCounter = gotoEndif(scriptCounter);
				}else if("endif".equals(scriptCommand[0])){
					//処理を行わない
				}else if("goto".equals(scriptCommand[0])){
					String target = scriptCommand[1];
					// "file:label" loads the file and then jumps to the label there. A bare target
					// is tried as a label first and then as a script name.
					int targetcolon = target.indexOf(':');
					if(targetcolon != -1){
						String file = target.substring(0, targetcolon);
						String label = target.substring(targetcolon + 1);
						if(!nextScript(file, label)) break;
					}else{
						if(!gotoLabelorFile(target)) break;
					}
				}else if("next".equals(scriptCommand[0])){
					// Records the position of this "#next" line and auto-saves to slot 0 before
					// leaving. A failed load ends the script and switches to phase 1.
					avg.localdata.script.getStatus().setName2(scriptNameSave);
					avg.localdata.script.getStatus().setCounter(scriptCounterSave);
					avg.tSaveLoad.save(0);//auto save
					if(!nextScript(scriptCommand[1])){
						avg.cleanScript();
						avg.setPhase(1);
						break;
					}
				}else if("next2".equals(scriptCommand[0])){//next2はセーブせずに次のシナリオへ
					avg.localdata.script.getStatus().setName2(scriptNameSave);
					avg.localdata.script.getStatus().setCounter(scriptCounterSave);
					if(!nextScript(scriptCommand[1])){
						avg.cleanScript();
						avg.setPhase(1);
						break;
					}
				}else if("call".equals(scriptCommand[0])){
					avg.localdata.script.getStatus().setName2(scriptNameSave);
					avg.localdata.script.getStatus().setCounter(scriptCounterSave);
					avg.tSaveLoad.save(0);//auto save

					// The argument is "file[:label]". Each part of two or more characters starting
					// with '$' is replaced by that local flag's value when the flag exists.
					// Example: "$dest:start" with $dest = "ch2" calls ch2 and jumps to its "start"
					// label.
					String[] args = scriptCommand[1].split(":");
					for(int i=0;i<args.length;++i){
						if(args[i].length()>=2 && args[i].charAt(0) == '$'){
							String sub = avg.localdata.flags.getLocalFlag(args[i]);
							if(sub != null){
								args[i] = sub;
							}
						}
					}

					// callScript saves the counter, already past this line, so returning resumes
					// after the call.
					if(!callScript(args[0])){
						avg.cleanScript();
						avg.setPhase(1);
						break;
					}

					if(args.length >= 2 && !gotoLabelorFile(args[1])){
						avg.cleanScript();
						avg.setPhase(1);
						break;
					}
				}else if("call2".equals(scriptCommand[0])){//call2はセーブせずに次のシナリオへ
					avg.localdata.script.getStatus().setName2(scriptNameSave);
					avg.localdata.script.getStatus().setCounter(scriptCounterSave);

					String[] args = scriptCommand[1].split(":");
					for(int i=0;i<args.length;++i){
						if(args[i].length()>=2 && args[i].charAt(0) == '$'){
							String sub = avg.localdata.flags.getLocalFlag(args[i]);
							if(sub != null){
								args[i] = sub;
							}
						}
					}

					if(!callScript(args[0])){
						avg.cleanScript();
						avg.setPhase(1);
						break;
					}

					if(args.length >= 2 && !gotoLabelorFile(args[1])){
						avg.cleanScript();
						avg.setPhase(1);
						break;
					}
				}else if("return".equals(scriptCommand[0])){
					avg.localdata.script.getStatus().setName2(scriptNameSave);
					avg.localdata.script.getStatus().setCounter(scriptCounterSave);
					avg.tSaveLoad.save(0);//auto save
					// returnScript reloads the caller and restores its counter. A failure, for
					// example with nothing to return to, ends at phase 1.
					if(!returnScript()){
						avg.cleanScript();
						avg.setPhase(1);
						break;
					}
				}else if("return2".equals(scriptCommand[0])){//return2はセーブせずに前のシナリオへ
					avg.localdata.script.getStatus().setName2(scriptNameSave);
					avg.localdata.script.getStatus().setCounter(scriptCounterSave);
					if(!returnScript()){
						avg.cleanScript();
						avg.setPhase(1);
						break;
					}
				}else if("select".equals(scriptCommand[0])){
					// Outside debug mode, skip and auto mode are switched off so the player must
					// choose.
					if(!avg.debugFlag){
						avg.setSkipFlag(false);
						avg.setAutoFlag(false);
						avg.tCanvasDelta.setIconMode(0);
					}
					vibrate(VibrateCount);
					// With flag -1 every bit is set, so each of the (length - 1) caption lines
					// after the command becomes an enabled choice. Labels come from argument 1
					// onward. When true, control passes to the select phase 30 until
					// decidedSelectMenu.
					if(setSelectMenu(scriptCommand.length - 1, -1, -1, 1)){
						avg.tSelect.makeSelect(select);
						avg.setPhase(30);
						break;
					}
				}else if("fselect".equals(scriptCommand[0])){
					if(!avg.debugFlag){
						avg.setSkipFlag(false);
						avg.setAutoFlag(false);
						avg.tCanvasDelta.setIconMode(0);
					}
					vibrate(VibrateCount);
					// Arguments 1 and 2 are flag operands used as bit masks: the first chooses the
					// visible choices, the second the enabled ones, and labels start at argument
					// 3.
					if(setSelectMenu(scriptCommand.length - 3, getFlag(analysisFlag(scriptCommand[1])),
							getFlag(analysisFlag(scriptCommand[2])), 3)){
						avg.tSelect.makeSelect(select);
						avg.setPhase(30);
						break;
					}
				}else if("setselect".equals(scriptCommand[0])){
					selectNo = TF.strToInt(scriptCommand[1]);
				}else if("map".equals(scriptCommand[0])){
					if("clean".equals(scriptCommand[1])){
						avg.setSkipFlag(false);
						avg.setAutoFlag(false);
						avg.tCanvasDelta.setIconMode(0);
						avg.localdata.script.getStatus().setName2(scriptNameSave);
						avg.localdata.script.getStatus().setCounter(scriptCounterSave);
						avg.tSaveLoad.save(0);//auto save
						avg.tGeneralMap.initialize();
						System.gc();
					}else if("hide".equals(scriptCommand[1])){
						avg.tGeneralMap.hide();
					}else if("bg".equals(scriptCommand[1])){
						String bg = "img/" + scriptCommand[2] + ".img";
						avg.tGeneralMap.setBG(bg);
					}else if("set".equals(scriptCommand[1])){

						// The item is placed only when the condition in argument 6 holds. Argument
						// 3 names the image like in "#layer set": "fmt,var" formats a flag, e.g.
						// "icon%02d,f3" with f3 = 7 gives "img/icon07.img". Coordinates are
						// expression values multiplied by canvasScale, and argument 7 is optional.
						if(checkExpression(scriptCommand[6])){
							String s;
							int i = scriptCommand[3].indexOf(',');
							if(i >= 0){
								String format = scriptCommand[3].substring(0, i);
								String varName = scriptCommand[3].substring(i + 1);
								FlagParam flag = analysisFlag(varName);
								int varInt = (flag.type == FlagTypeGlobal) ? avg.globaldata.flags.getGlobalFlag(flag.index)
								:(flag.type == FlagTypeLocal) ? avg.localdata.flags.getLocalFlag(flag.index): 0;
								s = String.format(format, varInt);
							}else{
								if(scriptCommand[3].charAt(0) == '$'){
									s = avg.localdata.flags.getLocalFlag(scriptCommand[3]);
								}else{
									s = scriptCommand[3];
								}
							}
							String fileName = "img/" + s + ".img";
							avg.tGeneralMap.setItem(TF.strToInt(scriptCommand[2]), fileName,
									(int)(getExpression(scriptCommand[4]) * avg.tScreenStatus.canvasScale),
									(int)(getExpression(scriptCommand[5]) * avg.tScreenStatus.canvasScale),
									(scriptCommand.length < 8) ? null: scriptCommand[7]);
						}
					}else if("se".equals(scriptCommand[1])){
						avg.tGeneralMap.setSe(scriptCommand[2]);
					}else if("disabled".equals(scriptCommand[1])){
						avg.tGeneralMap.setDisabled(TF.strToInt(scriptCommand[2]));
					}else if("enabled".equals(scriptCommand[1])){
						avg.tGeneralMap.setEnabled(TF.strToInt(scriptCommand[2]));
					}else if("window".equals(scriptCommand[1])){
						avg.tGeneralMap.setWindow(TF.strToInt(scriptCommand[2]),
								TF.strToInt(scriptCommand[3]), TF.strToInt(scriptCommand[4]));
					}else if("trans".equals(scriptCommand[1])){
						avg.tGeneralMap.setTrans(TF.strToInt(scriptCommand[2]), TF.strToInt(scriptCommand[3]));
					}else if("start".equals(scriptCommand[1])){
						vibrate(VibrateCount);
						// Defaults are 1000 and 0 when the arguments are left out.
						avg.tGeneralMap.start((scriptCommand.length > 2) ? TF.strToInt(scriptCommand[2]): 1000,
								(scriptCommand.length > 3) ? TF.strToInt(scriptCommand[3]): 0);
						break;
					}
				}else if("cmap".equals(scriptCommand[0])){
					if("bitmap".equals(scriptCommand[1])){
						String s = scriptCommand[2];
						if(s.charAt(0) == '$'){
							s = avg.localdata.flags.getLocalFlag(s);
						}
						String fileName = "img/" + s + ".img";
						avg.tClickableMap.setBitmap(fileName);
					}else if("start".equals(scriptCommand[1])){
						avg.tClickableMap.start();
						break;
					}
				}else if("set".equals(scriptCommand[0])){
					// Operands go through analysisFlag, so "#set f3 5" stores 5 in local flag 3
					// and "#set s1 f3" copies it to global flag 1. The arithmetic commands below
					// follow the same target-first pattern.
					setFlag(analysisFlag(scriptCommand[1]), getFlag(analysisFlag(scriptCommand[2])));
				}else if("add".equals(scriptCommand[0])){
					FlagParam sh = analysisFlag(scriptCommand[1]);
					FlagParam ad = analysisFlag(scriptCommand[2]);
					setFlag(sh, getFlag(sh) + getFlag(ad));
				}else if("sub".equals(scriptCommand[0])){
					FlagParam sh = analysisFlag(scriptCommand[1]);
					FlagParam sb = analysisFlag(scriptCommand[2]);
					setFlag(sh, getFlag(sh) - getFlag(sb));
				}else if("mul".equals(scriptCommand[0])){
					FlagParam sh = analysisFlag(scriptCommand[1]);
					FlagParam sb = analysisFlag(scriptCommand[2]);
					setFlag(sh, getFlag(sh) * getFlag(sb));
				}else if("div".equals(scriptCommand[0])){
					FlagParam sh = analysisFlag(scriptCommand[1]);
					FlagParam sb = analysisFlag(scriptCommand[2]);
					int dv = 0;
					try{
						// A zero divisor throws ArithmeticException, which is caught, so the
						// target is set to 0.
						dv = getFlag(sh) / getFlag(sb);
					}catch(Exception e){}
					setFlag(sh, dv);
				}else if("and".equals(scriptCommand[0])){
					FlagParam sh = analysisFlag(scriptCommand[1]);
					FlagParam sb = analysisFlag(scriptCommand[2]);
					setFlag(sh, getFlag(sh) & getFlag(sb));
				}else if("or".equals(scriptCommand[0])){
					FlagParam sh = analysisFlag(scriptCommand[1]);
					FlagParam sb = analysisFlag(scriptCommand[2]);
					setFlag(sh, getFlag(sh) | getFlag(sb));
				}else if("xor".equals(scriptCommand[0])){
					FlagParam sh = analysisFlag(scriptCommand[1]);
					FlagParam sb = analysisFlag(scriptCommand[2]);
					setFlag(sh, getFlag(sh) ^ getFlag(sb));
				}else if("rnd".equals(scriptCommand[0])){
					FlagParam sh = analysisFlag(scriptCommand[1]);
					FlagParam sb = analysisFlag(scriptCommand[2]);
					// Gives 0 to n - 1 for a positive operand n, and 0 when n is 0.
					setFlag(sh, (int)(Math.random() * getFlag(sb)));
				}else if("eval".equals(scriptCommand[0])){
					String name = scriptCommand[1];
					String value;
					// "random n" always writes a local flag. Otherwise the value is evaluated as
					// an expression and stored in the global flag when one of that name exists,
					// else in a local flag.
					if("random".equals(scriptCommand[2])){
						int num = getExpression(scriptCommand[3]);
						avg.localdata.flags.setLocalFlag(name, String.valueOf((int)(Math.random() * num)));
					}else{
						value = Integer.toString(getExpression(scriptCommand[2]));
						/* WARNING この括弧の場合、同じ変数名のflagが、両方あると、差し替わってしまう */
						if(avg.globaldata.flags.getGlobalFlag(name) != null)
							avg.globaldata.flags.setGlobalFlag(name, value);
						else
							avg.localdata.flags.setLocalFlag(name, value);
					}
				}else if("string".equals(scriptCommand[0])){
					String flagName = scriptCommand[1];
					String st = scriptCommand[2];

					// Rejoins arguments the tokenizer split, with single spaces; they stay
					// lower-cased.
					for(int i=3;i<scriptCommand.length;++i){
						st += ' ' + scriptCommand[i];
					}
					// Each '+'-separated part is resolved in turn: a global flag by name, then
					// "&$x" (read $x and, if that value starts with '$', read that flag too), then
					// a local flag, else the literal text. Example: "$a+x" with $a = "ab" gives
					// "abx".
					String[] com = st.split("\\+");
					String value = "";
					for(String command: com){
						command = command.trim();
						String getFlag = avg.globaldata.flags.getGlobalFlag(command);
						if(getFlag !=null){
							value += getFlag;
						}else if(command.length() >= 2 && command.charAt(0) == '&' && command.charAt(1) == '$'){
							getFlag = avg.localdata.flags.getLocalFlag(command.substring(1));
							if(getFlag.charAt(0) == '$'){
								getFlag = avg.localdata.flags.getLocalFlag(getFlag);
							}
							value += getFlag;
						}else {
							getFlag = avg.localdata.flags.getLocalFlag(command);
							if(getFlag!=null){
								value += getFlag;
							}else{
								value += command;
							}
						}
					}
					// The result goes to the global flag if one of that name exists, otherwise to
					// a local flag.
					if(avg.globaldata.flags.getGlobalFlag(flagName)!=null){
						avg.globaldata.flags.setGlobalFlag(flagName, value);
					}else{
						avg.localdata.flags.setLocalFlag(flagName, value);
					}
					LogUtil.log(flagName + ':' + st + ':' + value);
				}else if("string2".equals(scriptCommand[0])){
					String flagName = scriptCommand[1];
					String st = scriptCommand[2];
					for(int i=3;i<scriptCommand.length;++i){
						st += ' ' + scriptCommand[i];
					}
					// Unlike "#string", the joined text is stored without resolving any flags.
					String value = st;
					if(avg.globaldata.flags.getGlobalFlag(flagName)!=null){
						avg.globaldata.flags.setGlobalFlag(flagName, value);
					}else{
						avg.localdata.flags.setLocalFlag(flagName, value);
					}
					LogUtil.log(flagName + ':' + value);
				}else if("arrayof".equals(scriptCommand[0])){
					String target = scriptCommand[1];
					String srcData = scriptCommand[2];
					int offset = getExpression(scriptCommand[3]);
					// The source is a local flag's value when such a flag exists, otherwise the
					// literal argument. It is split on commas and indexed, so "a,b,c" with offset
					// 1 gives "b".
					String str = avg.localdata.flags.getLocalFlag(srcData);
					if(str != null)	srcData = str;
					String[] sb = srcData.split(",");
					avg.localdata.flags.setLocalFlag(target, sb[offset]);
					LogUtil.log(target + ':' + sb[offset]);
				}else if("setmemory".equals(scriptCommand[0])){
					avg.globaldata.flags.setMemoryFlag(TF.strToInt(scriptCommand[1]), true);
				}else if("endmemory".equals(scriptCommand[0])){
					// Outside memory mode the command is passed over and the script continues.
					if(avg.isMemorymodeFlag()){
						avg.cleanScript();
						avg.setPhase(5);//title2memory
						break;
					}
				}else if("wait".equals(scriptCommand[0])){
					// The frame ends and phase 51 waits for scriptWaitTimer.
					scriptWaitTimer = System.currentTimeMillis() + TF.strToInt(scriptCommand[1]);
					avg.setPhase(51);
					break;
				}else if("wait2".equals(scriptCommand[0])){
					scriptWaitTimer = System.currentTimeMillis() + TF.strToInt(scriptCommand[1]);
					avg.setPhase(52);
					break;
				}else if("keywait".equals(scriptCommand[0])){
					avg.tKey.clear();
					avg.tKey.clearKeyCode();
					// The "#keywait" line's own position is stored before control goes to the
					// key-wait handler.
					avg.localdata.script.getStatus().setName2(scriptNameSave);
					avg.localdata.script.getStatus().setCounter(scriptCounterSave);
					avg.startKeyWait();
					break;
				}else if("keywaitex".equals(scriptCommand[0])){
					avg.tKey.clear();
					avg.tKey.clearKeyCode();
					// Reuses the message wait, so the mesWait gate holds the script until
					// tMessageBeta reports not busy.
					avg.tMessageBeta.setWait();
					mesWait = true;
					break;
				}else if("timer".equals(scriptCommand[0])){
					if("reset".equals(scriptCommand[1])){
						timerwait = System.currentTimeMillis();
					}else if("wait".equals(scriptCommand[1])){
						long ctime = System.currentTimeMillis();
						// Remaining = n - elapsed since the reset. Example: reset at 10000 and
						// "#timer wait 3000" at 11200 gives 1800, so the deadline is 13000; once
						// the time has passed, the script just continues.
						long tmptimer = TF.strToInt(scriptCommand[2]) - (ctime - timerwait);
						if(tmptimer > 0){
							scriptWaitTimer = ctime + tmptimer;
							avg.setPhase(51);
							break;
						}
					}else if("end".equals(scriptCommand[1])){
						// Back to 0, which lets flashDelay run again.
						timerwait = 0L;
					}
				}else if("vibration".equals(scriptCommand[0])){
					if(avg.globaldata.environment.getVibrationMode()){
						vibrate(TF.strToInt(scriptCommand[1]));
					}
				}else if("staff".equals(scriptCommand[0])){
					avg.setSkipFlag(false);
					avg.setAutoFlag(false);
					avg.tCanvasDelta.setIconMode(0);
					// When left out, the colour defaults to settings.staffRollColor and the time
					// to 180000.
					int color = (scriptCommand.length >= 2) ?
							TF.strToInt(scriptCommand[1]): avg.settings.staffRollColor;
					int time = (scriptCommand.length >= 3) ?
							TF.strToInt(scriptCommand[2]): 180 * 1000;
					avg.tStaffRoll.start(color, time);
					break;
				}else if("movie2".equals(scriptCommand[0])){
					if(avg.tmovie2 != null){
						if(scriptCommand.length > 2 && "load".equals(scriptCommand[1])){
							break;
						}else if(scriptCommand.length > 1 && "start".equals(scriptCommand[1])){
							avg.localdata.script.getStatus().setName2(scriptNameSave);
							avg.localdata.script.getStatus().setCounter(scriptCounterSave);
							// Starting the file already playing does not reload it. Argument 3
							// "loop" asks for looping.
							if(!scriptCommand[2].equals(avg.tmovie2.getPlayingFilename())){
								avg.tmovie2.load(scriptCommand[2], (scriptCommand.length > 3) ?
										"loop".equals(scriptCommand[3]):false);
							}
							break;
						}else if(scriptCommand.length > 1 && "wait".equals(scriptCommand[1])){
							avg.setPhase(65);
							break;
						}else if(scriptCommand.length > 1 && "wait2".equals(scriptCommand[1])){
							// Unlike "wait", which switches phase, this keeps the phase and lets
							// tick's movieWait gate poll isPlaying.
							movieWait = true;
							break;
						}else if(scriptCommand.length > 1 && "stop".equals(scriptCommand[1])){
							avg.tmovie2.stop();
							break;
						}else if(scriptCommand.length > 1 && "hide".equals(scriptCommand[1])){
							avg.tmovie2.hide();
							break;
						}else if(scriptCommand.length > 1 && "destroy".equals(scriptCommand[1])){
							avg.tmovie2.destroy();
							break;
						}
					}
				}else if("movie".equals(scriptCommand[0])){
					// BGM channel 0 is stopped and forgotten unless argument 2 is "1".
					if(scriptCommand.length <=2 || !scriptCommand[2].equals("1")){
						avg.tmediaplayer.stop(0, false);
						avg.localdata.script.setBGM(null, 0);
					}
					avg.tmovie.play(scriptCommand[1]);
					break;
				}else if("title".equals(scriptCommand[0])){
					avg.cleanScript();
					avg.setPhase(1);//title
					break;
				}else if("menu".equals(scriptCommand[0])){
					if("enabled".equals(scriptCommand[1]) || "on".equals(scriptCommand[1])){
						avg.setGameMenuEnabled(true);
					}else if("disabled".equals(scriptCommand[1]) || "off".equals(scriptCommand[1])){
						avg.setGameMenuEnabled(false);
					}
				}else if("savedisabled".equals(scriptCommand[0])){
					if("disabled".equals(scriptCommand[1]) || "on".equals(scriptCommand[1])){
						avg.setSaveDisabled(true);
					}else if("enabled".equals(scriptCommand[1]) || "off".equals(scriptCommand[1])){
						avg.setSaveDisabled(false);
					}
				}else if("autosave".equals(scriptCommand[0])){
					if("enabled".equals(scriptCommand[1]) || "on".equals(scriptCommand[1])){
						avg.localdata.script.setAutoSave(true);
					}else if("disabled".equals(scriptCommand[1]) || "off".equals(scriptCommand[1])){
						avg.localdata.script.setAutoSave(false);
					}
				}else if("mes".equals(scriptCommand[0])){
					String com = scriptCommand[1];
					if("mode".equals(com)){
						// Hides every window with time 0 and builds a new one from two expression
						// arguments.
						avg.tMessageBeta.hideWindowAll(0);
						avg.tMessageBeta.createWindow(getExpression(scriptCommand[2]),
								getExpression(scriptCommand[3]));
					}else if("on".equals(com)){
						// The show time defaults to 250 and is 0 while skipping, and the window
						// index defaults to -1. When showWindow returns true, mesWait holds the
						// script until it settles.
						int time = (scriptCommand.length > 2)?
								getExpression(scriptCommand[2]): 250;
						if(avg.isSkip()){
							time = 0;
						}
						int index = (scriptCommand.length > 3)?
								getExpression(scriptCommand[3]): -1;
						avg.tFace.showFace(time);
						if(avg.tMessageBeta.showWindow(index, time)){
							mesWait = true;
							break;
						}
					}else if("off".equals(com)){
						if(avg.tMessageBeta.isShow()){
							int time = (scriptCommand.length > 2)?
									getExpression(scriptCommand[2]): 250;
							if(avg.isSkip())
								time = 0;
							int index = (scriptCommand.length > 3)?
									getExpression(scriptCommand[3]): -1;
							avg.tFace.hideFace(time);
							if(avg.tMessageBeta.hideWindow(index, time)){
								mesWait = true;
								break;
							}
						}
					}else if("clear".equals(com)){
						int index = (scriptCommand.length > 2)?
								getExpression(scriptCommand[2]): -1;
						avg.tMessageBeta.setText(index, null, false);
					}else if("locate".equals(com)){
						// "x" or "y" adjusts one axis; any other position is evaluated as an
						// expression.
						String pos = scriptCommand[2];
						int size = getExpression(scriptCommand[3]);
						int index;
						if(scriptCommand.length > 4){
							index = getExpression(scriptCommand[4]);
						}
						else{
							index = -1;
						}
						if("x".equals(pos))
							avg.tMessageBeta.locatex(index, size);
						else if("y".equals(pos))
							avg.tMessageBeta.locatey(index, size);
						else
							avg.tMessageBeta.locate(index, getExpression(pos), size);
					}else if("history".equals(com)){
						// Message logging checks $historydisabled == 0, so "true" keeps history on
						// and "false" turns it off.
						if("true".equals(scriptCommand[2])){
							avg.localdata.flags.setLocalFlag("$historydisabled", "0");
						}else if("false".equals(scriptCommand[2])){
							avg.localdata.flags.setLocalFlag("$historydisabled", "1");
						}
					}else if("shake".equals(scriptCommand[1])){
						if("wait".equals(scriptCommand[2])){
							mesShakeWait = true;
							break;
						}else if("stop".equals(scriptCommand[2])){
							avg.tCanvasDelta.stopMessageWindowShake();
						}else if(avg.globaldata.environment.getEffectMode()){
							// The arguments are read as rand, speed, angle, tension and component,
							// and passed to startMessageWindowShake in the order speed, rand,
							// tension, angle, component. While skipping, only component 0 starts.
							int rand = TF.strToInt(scriptCommand[2]);
							int speed = TF.strToInt(scriptCommand[3]);
							int angle = TF.strToInt(scriptCommand[4]);
							int tension = TF.strToInt(scriptCommand[5]);
							int component = TF.strToInt(scriptCommand[6]);
							if(!avg.isSkip() || component == 0)
								avg.tCanvasDelta.startMessageWindowShake
										(speed, rand, tension, angle, component, timer);
						}
					}
				}else if("fontsize".equals(scriptCommand[0])){
					// "default" passes 0. This command also ends the frame.
					if("default".equals(scriptCommand[1])){
						avg.tMessageBeta.setTextSize(0);
					}else{
						avg.tMessageBeta.setTextSize(TF.strToInt(scriptCommand[1]));
					}
					break;
				}else if("savetitle".equals(scriptCommand[0])){
					avg.localdata.script.setSaveTitle(scriptCommand[1]);
				}else if("savemessage".equals(scriptCommand[0])){
					// Exactly one argument sets the text; any other count clears it.
					if(scriptCommand.length == 2){
						saveMessage = scriptCommand[1];
					}else{
						saveMessage = null;
					}
				}else if("offskip".equals(scriptCommand[0])){
					avg.setSkipFlag(false);
					avg.setAutoFlag(false);
					avg.tCanvasDelta.setIconMode(0);
				}else if("album".equals(scriptCommand[0])){
					int index = avg.albumdata.getAlbumGlobalIndex(scriptCommand[1]);
					if(index != -1)
						avg.globaldata.flags.setAlbumFlag(index, true);
				}else if("savepoint".equals(scriptCommand[0])){//auto save
					avg.localdata.script.getStatus().setName2(scriptNameSave);
					avg.localdata.script.getStatus().setCounter(scriptCounterSave);
					avg.tSaveLoad.save(0);
				}else if("clearboughtflag".equals(scriptCommand[0])){
					avg.authentication.bought = false;
					avg.authentication.save();
				}else if("buycheck".equals(scriptCommand[0])){
					// The frame ends whatever argument 2 is.
					if("android".equals(scriptCommand[2])){
						avg.avgAuthentication();
					}
					break;
				}else if("downloadfiles".equals(scriptCommand[0])){
					avg.tDownloadFiles2.start(true);
					break;
				}else if("storedialog".equals(scriptCommand[0])){
					avg.ttitlemenu.showPurchaseDialog();
					break;
				}else if("log".equals(scriptCommand[0])){
					String str = scriptCommand[1];
					// The regex matches a backslash followed by 'n', so a literal "\n" in the
					// argument becomes a line break.
					str = str.replaceAll("\\\\n","\n");
					avg.tlog.add(str, null);
				}else if("delay".equals(scriptCommand[0])){
					// "#delay flash" runs every queued command now. "#delay ms command..." queues
					// the tokens after the delay to run at timer + ms; for example "#delay 500 bgm
					// town" at timer 2000 runs "bgm town" at 2500.
					if("flash".equals(scriptCommand[1])){
						flashDelay();
					}else{
						String[] newCommand = new String[scriptCommand.length - 2];
						System.arraycopy(scriptCommand, 2, newCommand, 0, newCommand.length);
						int sleep = TF.strToInt(scriptCommand[1]);
						delayList.add(new delayClass(newCommand, sleep + timer));
					}
				}else if("label".equals(scriptCommand[0])){
					if(avg.tDebug != null){
						// Only debug text is set here. Jumps find labels by scanning the source in
						// gotoLabel.
						avg.tDebug.debugScriptLabel = " #label " + scriptCommand[1];
					}
				}else if("flowchart".equals(scriptCommand[0])){
					String arg = avg.localdata.flags.getLocalFlag(scriptCommand[2]);
					avg.tFlowChart.showFlowChart(TFlowChart.PATTERN02, arg);
				}

			}else if(result == ScMessage || result == ScMessageNoWait
					|| result == ScMessageAdd || result == ScMessageAddNoWait){

				// Messages store the counter after their terminator, while commands store the line
				// that issued them.
				if(!delayFlag){
					avg.localdata.script.getStatus().setName2(scriptNameSave);
					avg.localdata.script.getStatus().setCounter(scriptCounter);
				}
				// A message arriving while the window is hidden opens it, together with the face
				// window, over 250.
				if(!avg.tMessageBeta.isShow()){
						avg.tMessageBeta.showWindow(250);
						avg.tFace.showFace(250);
				}
				// The four kinds differ in replace versus append and in waiting (ScMessage,
				// ScMessageAdd) versus not (NoWait kinds set voiceNoCut). Each one holds the
				// script with mesWait.
				switch(result){
					case ScMessage:
						avg.tMessageBeta.setText(scriptMessage, true);
						if(avg.localdata.flags.getLocalFlagInt("$historydisabled") == 0){
							avg.tlog.add("#", avg.localdata.script.getVoice());
						}
						mesWait = true;
						break;
					case ScMessageNoWait:
						avg.tMessageBeta.setText(scriptMessage, false);
						if(avg.localdata.flags.getLocalFlagInt("$historydisabled") == 0){
							avg.tlog.add("#", avg.localdata.script.getVoice());
						}
						mesWait = true;
						voiceNoCut = true;
						break;
					case ScMessageAdd:
						avg.tMessageBeta.addText(scriptMessage, true);
						if(avg.localdata.flags.getLocalFlagInt("$historydisabled") == 0){
							avg.tlog.add("", avg.localdata.script.getVoice());
						}
						mesWait = true;
						break;
					case ScMessageAddNoWait:
						avg.tMessageBeta.addText(scriptMessage, false);
						if(avg.localdata.flags.getLocalFlagInt("$historydisabled") == 0){
							avg.tlog.add("", avg.localdata.script.getVoice());
						}
						mesWait = true;
						voiceNoCut = true;
						break;
				}

				// Drops any key already pressed so it cannot skip the new message.
				avg.tKey.clearKeyCode();
				// The terminator line just consumed is scriptCounter - 1, and initializeKidoku
				// mapped it to a read-flag index. Skipping stops at an unread message unless the
				// skip-mode setting is on, and the message is then marked read.
				Integer pointer = kidokuPointerList.get(scriptCounter - 1);
				if (pointer != null){
					if(avg.getSkipFlag() && !avg.globaldata.environment.getSkipMode()
						&& !avg.globaldata.flags.getKidokuFlag(scriptName, pointer)){
						avg.setSkipFlag(false);
						avg.tCanvasDelta.setIconMode(0);
					}
					avg.globaldata.flags.setKidokuFlag(scriptName, pointer);
				}
				break;
			}
			// Ends the frame once the counter runs past the last line, for example after a skipped
			// block at the end of the file.
			if(scriptSource == null || scriptCounter >= scriptSource.size()){
				break;
			}
		}

		// Buffered sounds run after the loop in a fixed order: BGM, then SE channels 0 to 3.
		if(bgmCommand != null){
			comBGM(bgmCommand, 0);
		}
		if(seCommand0 != null){
			comSE(seCommand0, 0);
		}
		if(seCommand1 != null){
			comSE(seCommand1, 0);
		}
		if(seCommand2 != null){
			comSE(seCommand2, 0);
		}
		if(seCommand3 != null){
			comSE(seCommand3, 0);
		}
	}

	/**
	 * Start and end values of a layer transition: x/y offset, x/y scale, opacity, plus a time. The
	 * table below indexes them by name.
	 */
	public class TTransParams{
		int startx, endx, starty, endy;
		float startscalex, endscalex, startscaley, endscaley;
		int startopacity, endopacity, time;

		TTransParams(int startx, int endx, int starty, int endy,
				float startscalex, float endscalex, float startscaley, float endscaley,
				int startopacity, int endopacity, int time){
			this.startx = startx;
			this.endx = endx;
			this.starty = starty;
			this.endy = endy;
			this.startscalex = startscalex;
			this.endscalex = endscalex;
			this.startscaley = startscaley;
			this.endscaley = endscaley;
			this.startopacity = startopacity;
			this.endopacity = endopacity;
			this.time = time;
		}
	}

	/**
	 * Keys starting with 出 fade in from opacity 0 to 255, and keys starting with 消 fade out from
	 * 255 to 0. Example: "出右" moves x from 100 to 0 at unchanged scale with time 300. "#layer set"
	 * also picks up option tokens starting with 出 as its appear mode.
	 */
	public Map<String, TTransParams> tTransParams = new HashMap<String, TTransParams> (){
		{
			put("出右", new TTransParams(100, 0, 0, 0, 1, 1, 1, 1, 0, 255, 300));
			put("出右速", new TTransParams(100, 0, 0, 0, 1, 1, 1, 1, 0, 255, 150));
			put("出右遅", new TTransParams(100, 0, 0, 0, 1, 1, 1, 1, 0, 255, 800));
			put("出右下", new TTransParams(100, 0, 100, 0, 1, 1, 1, 1, 0, 255, 1000));
			put("出左", new TTransParams(-100, 0, 0, 0, 1, 1, 1, 1, 0, 255, 300));
			put("出左速", new TTransParams(-100, 0, 0, 0, 1, 1, 1, 1, 0, 255, 150));
			put("出左遅", new TTransParams(-100, 0, 0, 0, 1, 1, 1, 1, 0, 255, 800));
			put("出左長", new TTransParams(-300, 0, 0, 0, 1, 1, 1, 1, 0, 255, 300));
			put("出左下", new TTransParams(-100, 0, 100, 0, 1, 1, 1, 1, 0, 255, 1000));
			put("出上", new TTransParams(0, 0, -100, 0, 1, 1, 1, 1, 0, 255, 300));
			put("出上速", new TTransParams(0, 0, -100, 0, 1, 1, 1, 1, 0, 255, 150));
			put("出下", new TTransParams(0, 0, 100, 0, 1, 1, 1, 1, 0, 255, 300));
			put("出下速", new TTransParams(0, 0, 100, 0, 1, 1, 1, 1, 0, 255, 150));
			put("出下遅", new TTransParams(0, 0, 100, 0, 1, 1, 1, 1, 0, 255, 800));
			put("出前", new TTransParams(0, 0, 0, 0, 1.1f, 1.0f, 1.1f, 1.0f, 0, 255, 500));
			put("出前右", new TTransParams(100, 0, 0, 0, 1.1f, 1.0f, 1.1f, 1.0f, 0, 255, 500));
			put("出前左", new TTransParams(-100, 0, 0, 0, 1.1f, 1.0f, 1.1f, 1.0f, 0, 255, 750));
			put("出奥", new TTransParams(0, 0, 0, 0, 0.9f, 1.0f, 0.9f, 1.0f, 0, 255, 500));
			put("出奥遅", new TTransParams(0, 0, 0, 0, 0.9f, 1.0f, 0.9f, 1.0f, 0, 255, 500));
			put("出奥右", new TTransParams(100, 0, 0, 0, 0.9f, 1.0f, 0.9f, 1.0f, 0, 255, 750));
			put("出奥右速", new TTransParams(100, 0, 0, 0, 0.9f, 1.0f, 0.9f, 1.0f, 0, 255, 500));
			put("出奥左", new TTransParams(-100, 0, 0, 0, 0.9f, 1.0f, 0.9f, 1.0f, 0, 255, 750));
			put("消右", new TTransParams(0, 100, 0, 0, 1, 1, 1, 1, 255, 0, 300));
			put("消右速", new TTransParams(0, 100, 0, 0, 1, 1, 1, 1, 255, 0, 150));
			put("消右遅", new TTransParams(0, 100, 0, 0, 1, 1, 1, 1, 255, 0, 800));
			put("消右長", new TTransParams(0, 300, 0, 0, 1, 1, 1, 1, 255, 0, 300));
			put("消右下", new TTransParams(0, 100, 0, 100, 1, 1, 1, 1, 255, 0, 1000));
			put("消左", new TTransParams(0, -100, 0, 0, 1, 1, 1, 1, 255, 0, 300));
			put("消左速", new TTransParams(0, -100, 0, 0, 1, 1, 1, 1, 255, 0, 150));
			put("消左下", new TTransParams(0, -100, 0, 100, 1, 1, 1, 1, 255, 0, 1000));
			put("消下", new TTransParams(0, 0, 0, 100, 1, 1, 1, 1, 255, 0, 300));
			put("消下遅", new TTransParams(0, 0, 0, 100, 1, 1, 1, 1, 255, 0, 800));
			put("消前", new TTransParams(0, 0, 0, 0, 1, 1.1f, 1, 1.1f, 255, 0, 500));
			put("消前速", new TTransParams(0, 0, 0, 0, 1, 1.1f, 1, 1.1f, 255, 0, 500));
			put("消前遅", new TTransParams(0, 0, 0, 0, 1, 1.1f, 1, 1.1f, 255, 0, 750));
			put("消前右", new TTransParams(0, 100, 0, 0, 1, 1.1f, 1, 1.1f, 255, 0, 750));
			put("消前左", new TTransParams(0, -100, 0, 0, 1, 1.1f, 1, 1.1f, 255, 0, 750));
			put("消奥", new TTransParams(0, 0, 0, 0, 1, 0.9f, 1, 0.9f, 255, 0, 500));
			put("消奥遅", new TTransParams(0, 0, 0, 0, 1, 0.9f, 1, 0.9f, 255, 0, 750));
			put("消奥右", new TTransParams(0, 100, 0, 0, 1, 0.9f, 1, 0.9f, 255, 0, 750));
		}
	};

	/*
	 * timeにしたがって遅延実行を行う
	 *　処理をしたら。ArrayListから削除
	 *
	 */
	public void tickDelay(long timer) {
		// Runs queued delay commands whose time has come and removes them through the iterator. It
		// stops after the first handler that returns true; BGM and SE handlers always return true,
		// so at most one of them runs per call and later ones wait for the next call.
		Iterator<delayClass> it = delayList.iterator();
		String debugDelay = "";
		if (avg.tDebug != null) {
			if (delayList.size() > 0) {
				for (delayClass dc : delayList) {
					// Remaining time is shown in seconds to one decimal: (2500 - 1260) / 100 = 12,
					// then / 10.0 = 1.2.
					debugDelay += ((int)((dc.time - timer)/100))/10.0f + ":" + dc.str + '\n';
				}
				avg.tDebug.debugDelayText = "delay\n" + debugDelay + '\n';
			} else {
				avg.tDebug.debugDelayText = "";
			}
		}

		while (it.hasNext()) {
			delayClass dc = it.next();
			if (timer >= dc.time) {
				boolean stopflag = false;
				String command = dc.com[0];
				if ("layer".equals(command)) {
					stopflag = comLayer(dc.com, timer);
				} else if ("face".equals(command)) {
					stopflag = comFace(dc.com, timer);
				} else if ("bgm".equals(command)) {
					stopflag = comBGM(dc.com, timer);
				} else if ("se".equals(command)) {
					stopflag = comSE(dc.com, timer);
				} else {//あってはいけない場合だけど
					AlertDialog.Builder dlg = new AlertDialog.Builder(avg);
					dlg.setMessage("delay error:" + dc.com[0]);
					dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					dlg.setOnCancelListener(new DialogInterface.OnCancelListener(){
						public void onCancel(DialogInterface dialog){
						}
					});
					dlg.setCancelable(false);
					dlg.create().show();
				}

				it.remove();
				if(stopflag){
					break;
				}
			}
		}
	}

	/*
	 * 実行中のdelayコードを実行する
	 */
	public void flashDelay() {
		// Runs every queued command at once with timer 0, which makes the layer handlers apply
		// their end state without animating. Only the last BGM and the last SE are played, after
		// the loop. Nothing runs while a "#timer" is active.
		if (timerwait != 0) return;
		Iterator<delayClass> it = delayList.iterator();
		String[] bgmcom = null;
		String[] secom = null;
		while (it.hasNext()) {
			delayClass dc = it.next();
			String command = dc.com[0];
			if ("layer".equals(command)) {
				comLayer(dc.com, 0L);
			} else if ("face".equals(command)) {
				comFace(dc.com, 0L);
			} else if ("bgm".equals(command)) {
				bgmcom = dc.com;
			} else if ("se".equals(command)) {
				secom = dc.com;
			} else {//あってはいけない場合だけど
				AlertDialog.Builder dlg = new AlertDialog.Builder(avg);
				dlg.setMessage("delay error:" + dc.com[0]);
				dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface dialog){
					}
				});
				dlg.setCancelable(false);
				dlg.create().show();
			}
			it.remove();
		}
		if (bgmcom != null) {
			comBGM(bgmcom, 0L);
		}
		if (secom != null) {
			comSE(secom, 0L);
		}
	}

	/**
	 * Drops queued commands without running them.
	 */
	public void clearDelay() {
		delayList.clear();
	}

	public boolean isDelay() {
		return (delayList.size() != 0);
	}

	/**
	 * A queued command. The token array is copied so later changes to scriptCommand cannot alter
	 * it.
	 */
	private class delayClass {
		private String[] com;
		private long time;
		private String str;

		delayClass(String[] com, long time) {
			this.com = new String[com.length];
			System.arraycopy(com, 0, this.com, 0, com.length);
			this.time = time;
			// Builds the debug label: a layer command shows the first three letters of its
			// sub-command and the layer, e.g. "mov:bg"; bgm and se show their first argument.
			if ("layer".equals(this.com[0])) {
				str = this.com[1].substring(0, 3) + ":" + this.com[2];
			} else if ("bgm".equals(this.com[0])) {
				str = this.com[0] + ':' + this.com[1];
			} else if ("se".equals(this.com[0])) {
				str = this.com[0] + ':' + this.com[1];
			} else {
				str = this.com[0];
			}
		}
	}

	private List<delayClass> delayList = new ArrayList<>();

	/*
	 * レイヤー関係のコマンドを実行する
	 */
	private boolean comLayer(String[] scriptCommand, long timer){
		// Runs "#layer sub layer args..." from tick or the delay queue. Returns true when the
		// caller should end its frame: after a wipe, and whenever a sync option was given (the
		// layer is added to syncList or syncWait is set). A timer of 0, as flashDelay passes, or
		// skip mode collapses the animation times to 0.
		String com = scriptCommand[1];
		String layer = null;
		if(scriptCommand.length > 2){
			layer = scriptCommand[2];
		}
		if("initialize".equals(com)){
			avg.tCanvasDelta.clearLayers();
		}
		else if("wipe".equals(com)){
			// Argument 2 is passed as the wipe name and argument 3 as the time. The caller always
			// ends its frame here.
			int time = TF.strToInt(scriptCommand[3]);
			avg.tCanvasDelta.setWipe(layer, time);
			return true;
		}
		else if("set".equals(com)){//レイヤーをセット
			// Fixed arguments 3 to 10 are image, index, page, x/y scale, interval and x/y offset.
			// Tokens from 11 on are options in any order.
			int index = getExpression(scriptCommand[4]);
			int page = getExpression(scriptCommand[5]);
			float scalex = TF.strToFloat(scriptCommand[6]);
			float scaley = TF.strToFloat(scriptCommand[7]);
			int interval = TF.strToInt(scriptCommand[8]);
			int layeroffsetx = TF.strToInt(scriptCommand[9]);
			int layeroffsety = TF.strToInt(scriptCommand[10]);

			boolean syncFlag = false;
			boolean noshift = false;
			String appearMode = null;
			boolean back = false;
			boolean front = false;
			boolean nocamera = false;
			boolean chr = false;
			boolean tl = false;

			for(int i = 11; i < scriptCommand.length; ++i){
				String mode = scriptCommand[i];
				if("sync".equals(mode)){
					syncFlag = true;
				}else if("front".equals(mode)){
					front = true;
				}else if("back".equals(mode)){
					back = true;
				}else if("nocamera".equals(mode)){
					nocamera = true;
				}else if("noshift".equals(mode)){
					noshift = true;
				}else if("chr".equals(mode) || "char".equals(mode)){
					chr = true;
				}else if("tl".equals(mode)){
					tl = true;
				}else if(mode.charAt(0) == '出'){
					appearMode = mode;
				}
			}

			avg.tCanvasDelta.stopAnim(layer);

			String s;
			// The image is named in one of three forms: "fmt,var" formats a global or local flag
			// (e.g. "bg%03d,s5" with global 5 = 12 gives "bg012"), a '$' name reads a local flag,
			// and anything else is taken literally.
			int i = scriptCommand[3].indexOf(',');
			if(i >= 0){
				String format = scriptCommand[3].substring(0, i);
				String varName = scriptCommand[3].substring(i + 1);
				FlagParam flag = analysisFlag(varName);
				int varInt = (flag.type == FlagTypeGlobal) ? avg.globaldata.flags.getGlobalFlag(flag.index)
				:(flag.type == FlagTypeLocal) ? avg.localdata.flags.getLocalFlag(flag.index): 0;
				s = String.format(format, varInt);
			}else{
				if(scriptCommand[3].charAt(0) == '$'){
					s = avg.localdata.flags.getLocalFlag(scriptCommand[3]);
				}else{
					s = scriptCommand[3];
				}
			}
			String fileName;

			// Non-character images load from img/ and mark their album entry as seen; character
			// images load from chr/.
			if(!chr){
				fileName = "img/" + s + ".img";
				int albumIndex = avg.albumdata.getAlbumGlobalIndex(s);
				if(albumIndex != -1)
					avg.globaldata.flags.setAlbumFlag(albumIndex, true);
			}else{
				fileName = "chr/" + s + ".img";
			}
			avg.tCanvasDelta.setLayer(layer, fileName, index, page, scalex, scaley,
					interval, layeroffsetx, layeroffsety, chr);

			if(appearMode != null)
				avg.tCanvasDelta.setLayerShow(layer, appearMode, -1, timer);
			if(front)
				avg.tCanvasDelta.frontLayerOrder(layer);
			if(back)
				avg.tCanvasDelta.backLayerOrder(layer);
			avg.tCanvasDelta.setLayerNocamera(layer, nocamera);
			avg.tCanvasDelta.setLayerNoshift(layer, noshift);
			if(tl)
				avg.tCanvasDelta.setLayerTopLeft(layer);

			if(syncFlag){
				syncList.add(layer);
				return true;
			}
		}
		else if("capture".equals(com)){
			avg.tCanvasDelta.captureLayer(layer);
		}
		else if("show".equals(com)){
			boolean chr = false;
			// Layers named in this fixed list take their images from chr/; all others use img/.
			if("ai".equals(layer) || "ena".equals(layer) || "garuda".equals(layer) || "garuda2".equals(layer)
					|| "hyougo".equals(layer) || "kotetsu".equals(layer) || "kotora".equals(layer)
					|| "mao".equals(layer) || "miki".equals(layer) || "mimi".equals(layer)
					|| "natsume".equals(layer) || "reo".equals(layer) || "ryo".equals(layer)  || "sumi".equals(layer)
					|| "umi".equals(layer)){
				chr = true;
			}

			String fileName = (chr ? "chr/":"img/") + scriptCommand[3] + ".img";
			int x = TF.strToInt(scriptCommand[4]);
			int y = TF.strToInt(scriptCommand[5]);
			float scalex = TF.strToFloat(scriptCommand[6]);
			float scaley = TF.strToFloat(scriptCommand[7]);
			int behindLayerOffsetX = TF.strToInt(scriptCommand[8]);
			int opacity = TF.strToInt(scriptCommand[9]);
			int order = TF.strToInt(scriptCommand[10]);
			String transType = scriptCommand[11];
			boolean sync;
			if(scriptCommand.length > 12 && "sync".equals(scriptCommand[12])){
				sync = true;
			}else{
				sync = false;
			}

			int moveTime;
			// Unknown types fall back to "fade". Every type other than "notime" moves over 300.
			if(!ShowLayerMap.containsKey(transType)) transType = "fade";
			if("notime".equals(transType)){
				moveTime = 0;
			}else{
				moveTime = 300;
			}

			TPoint p = ShowLayerMap.get(transType);
			// "fade" sets the layer straight at full opacity and, when synced and animating, adds
			// a wipe of 100. The other types place it at the offset with opacity 0 and animate
			// both position and opacity to their targets.
			if("fade".equals(transType)){
				int endOpacity = 255;
				avg.tCanvasDelta.setLayer(layer, fileName, x, y, scalex, scaley, endOpacity, behindLayerOffsetX, order, chr);
				if(!avg.isSkip() && timer != 0 && sync)
					avg.tCanvasDelta.setWipe("fade", 100);
			}else{
				if(avg.isSkip() || timer == 0)
					moveTime = 0;
				avg.tCanvasDelta.setLayer(layer, fileName, x + p.x, y + p.y, scalex, scaley, 0, behindLayerOffsetX, order, chr);
				avg.tCanvasDelta.setLayerAnimationMove(layer, x, y, moveTime, 1, timer, true);
				avg.tCanvasDelta.setLayerAnimationOpacity(layer, opacity, moveTime, 1, timer, true);
			}

			// Image names starting with "ev" are marked in the album.
			if(("ev").equals(scriptCommand[3].substring(0, 2))){
				int albumIndex = avg.albumdata.getAlbumGlobalIndex(scriptCommand[3]);
				if(albumIndex != -1)
					avg.globaldata.flags.setAlbumFlag(albumIndex, true);
			}

			if(sync){
				syncList.add(layer);
				return true;
			}
		}
		else if("hide".equals(com)){
			if("allchar".equals(layer) || "allchr".equals(layer)){
				boolean sync;
				if(scriptCommand.length > 3 && "sync".equals(scriptCommand[3])){
					sync = true;
				}else{
					sync = false;
				}
				// The hide takes 300 only when synced and animating, otherwise 0. A sync waits for
				// all layer actions through syncWait rather than syncList.
				avg.tCanvasDelta.hideLayerAllChar((sync && !avg.isSkip() && timer != 0)? 300: 0, timer);
				if(sync){
					syncWait = true;
					return true;
				}
			}else if("all".equals(layer)){
				boolean sync;
				if(scriptCommand.length > 3 && "sync".equals(scriptCommand[3])){
					sync = true;
				}else{
					sync = false;
				}
				avg.tCanvasDelta.hideLayerAll((sync && !avg.isSkip() && timer != 0) ? 300: 0, timer);
				if(sync){
					syncWait = true;
					return true;
				}
			}else{
				String transType = scriptCommand[3];
				int time = TF.strToInt(scriptCommand[4]);
				boolean sync;
				if(scriptCommand.length > 5 && "sync".equals(scriptCommand[5])){
					sync = true;
				}else{
					sync = false;
				}
				if(!ShowLayerMap.containsKey(transType)) transType = "fade";
				// A hide with "notime", while skipping or with timer 0 is instant. Otherwise the
				// layer slides by the negated show offset while fading to 0 over the given time.
				if("notime".equals(transType) || avg.isSkip() || timer == 0){
					avg.tCanvasDelta.setLayerVisible(layer, false);
				}else{
					TPoint p = ShowLayerMap.get(transType);
					avg.tCanvasDelta.setLayerAnimationMoveOffset(layer, -p.x, -p.y, time, 1, timer, true);
					avg.tCanvasDelta.setLayerAnimationMoveLoop(layer, false);
					avg.tCanvasDelta.setLayerAnimationOpacity(layer, 0, time, 1, timer, true);
					avg.tCanvasDelta.hideLayer(layer);
				}

				if(sync){
					syncList.add(layer);
					return true;
				}
			}
		}
		else if("exshow".equals(com)){
			if(!avg.isSkip()){
				// The time is -1 when argument 4 is left out. While skipping, exshow does nothing
				// and exhide hides at once.
				int time = (scriptCommand.length > 4) ? TF.strToInt(scriptCommand[4]) : -1;
				avg.tCanvasDelta.setLayerShow(layer, scriptCommand[3], time, timer);
			}
		}
		else if("exhide".equals(com)){
			if(!avg.isSkip()){
				int time = (scriptCommand.length > 4) ? TF.strToInt(scriptCommand[4]) : -1;
				avg.tCanvasDelta.setLayerShow(layer, scriptCommand[3], time, timer);
			}else{
				avg.tCanvasDelta.hideLayer(layer);
			}
		}
		else if("delete".equals(com)){
			avg.tCanvasDelta.deleteLayer(layer);
		}
		else if("afterdelete".equals(com)){
			// Deferred deletion only while animating; otherwise the layer is deleted now.
			if(!(avg.isSkip() || timer == 0))
				avg.tCanvasDelta.setAfterDelete(layer);
			else
				avg.tCanvasDelta.deleteLayer(layer);
		}
		else if("noshift".equals(com)){
			// Turns noshift on unless argument 3 is "off".
			boolean flag = true;
			if(scriptCommand.length > 3 && scriptCommand[3].equals("off"))
				flag = false;
			avg.tCanvasDelta.setLayerNoshift(layer, flag);
		}
		else if("mask".equals(com)){
			String mask = "img/" + scriptCommand[3] + ".img";
			avg.tCanvasDelta.setLayerMask(layer, mask);
		}
		else if("blur".equals(com)){
		}
		else if("file".equals(com)){
			boolean chr = false;
			if(scriptCommand.length > 4 && ("chr".equals(scriptCommand[4]) || "char".equals(scriptCommand[4]))){
				chr = true;
			}
			String fileName = (chr ? "chr/":"img/") + scriptCommand[3] + ".img";
			avg.tCanvasDelta.setFilename(layer, fileName);
			if(!chr){
				int albumIndex = avg.albumdata.getAlbumGlobalIndex(scriptCommand[3]);
				if(albumIndex != -1)
					avg.globaldata.flags.setAlbumFlag(albumIndex, true);
			}
		}
		else if("move".equals(com)){
			int x = getExpression(scriptCommand[3]);
			int y = getExpression(scriptCommand[4]);
			int time = TF.strToInt(scriptCommand[5]);
			int count = (scriptCommand.length > 6) ? TF.strToInt(scriptCommand[6]): 1;
			boolean flag = false;
			boolean sync = false;
			// Options start at argument 6, the same slot that also gives the count; "offset" makes
			// the x/y move relative.
			for(int i = 6; i < scriptCommand.length; ++i){
				String option = scriptCommand[i];
				if("offset".equals(option))
					flag = true;
				else if("sync".equals(option))
					sync = true;
				else if("nosync".equals(option))
					sync = false;
			}

			if(avg.isSkip() || timer == 0)
				time = 0;
			avg.tCanvasDelta.setLayerAnimationMove(layer, x, y, time, count, timer, true, flag);
			avg.tCanvasDelta.setLayerAnimationMoveLoop(layer, false);
			if(sync){
				syncList.add(layer);
				return true;
			}
		}
		else if("moveaction".equals(com)){
			String action = scriptCommand[3];
			boolean offSetFlag = false;
			boolean change = true;
			boolean sync = false;
			boolean loop = false;
			for(int i = 4; i < scriptCommand.length; ++i){
				String option = scriptCommand[i];
				if("offset".equals(option))
					offSetFlag = true;
				else if("change".equals(option))
					change = true;
				else if("nochange".equals(option))
					change = false;
				else if("sync".equals(option))
					sync = true;
				else if("nosync".equals(option))
					sync = false;
				else if("loop".equals(option))
					loop = true;
			}

			avg.tCanvasDelta.stopLayerAnimationMove(layer);
			// The action is "x,y,time[,count]" segments joined by ':'. Each one is queued as an
			// animation step. While skipping, only the end state is applied: with "offset" the
			// summed offsets, e.g. "10,0,200:0,20,200" gives (10, 20); without it, the last
			// segment's x and y.
			String[] sb = action.split(":");
			int x2 = 0;
			int y2 = 0;
			int x = 0;
			int y = 0;
			for(int i = 0; i < sb.length; ++i){
				String st = sb[i];
				String[] dt = st.split(",");
				x = TF.strToInt(dt[0]);
				x2 += x;
				y = TF.strToInt(dt[1]);
				y2 += y;
				int time = TF.strToInt(dt[2]);
				int count = (dt.length > 3) ? TF.strToInt(dt[3]): 1;
				if(!avg.isSkip() && timer != 0){
					avg.tCanvasDelta.setLayerAnimationMove2(layer, x, y, time, count, timer, change, offSetFlag);
				}
			}

			if(avg.isSkip() || timer == 0){
				if(offSetFlag){
					if(change && (x2 != 0 || y2 != 0)){
						avg.tCanvasDelta.setLayerXY(layer, x2, y2, offSetFlag);
					}
				}else
					if(change){
						avg.tCanvasDelta.setLayerXY(layer, x, y, offSetFlag);
					}

			}else{
				// A looping action never finishes, so it is not put in syncList, yet the frame
				// still ends when sync was asked for.
				avg.tCanvasDelta.setLayerAnimationMoveLoop(layer, loop);
				if(sync){
					if(!loop)
						syncList.add(layer);
					return true;
				}
			}
		}
		else if("amove".equals(com)){
			List<String> action = new ArrayList<>();
			boolean sync = false;
			boolean loop = false;
			for(int i = 3; i < scriptCommand.length; ++i){
				String option = scriptCommand[i];
				if("loop".equals(option)){
					loop = true;
				}else if("sync".equals(option)){
					sync = true;
				}else if("nosync".equals(option)){
					sync = false;
				}else{
					// Tokens that are not options become the action list. A looping action starts
					// even while skipping.
					action.add(option);
				}
			}
			if(action.size() > 0 && (loop || (!avg.isSkip() && timer != 0))){
				avg.tCanvasDelta.setLayerActionMove(layer, action, loop, timer);
			}

			if(sync){
				if(!loop)
					syncList.add(layer);
				return true;
			}
		}
		else if("scale".equals(com)){
			float scaleX = TF.strToFloat(scriptCommand[3]);
			float scaleY = TF.strToFloat(scriptCommand[4]);
			int time = TF.strToInt(scriptCommand[5]);
			int count = (scriptCommand.length > 6) ? TF.strToInt(scriptCommand[6]): 1;
			// "sync" is accepted in argument 6 or 7, so it can take the place of the count.
			boolean sync = ((scriptCommand.length > 6 && "sync".equals(scriptCommand[6])) || (scriptCommand.length > 7 && "sync".equals(scriptCommand[7])));
			if(avg.isSkip() || timer == 0)
				time = 0;
			avg.tCanvasDelta.setLayerAnimationScale(layer, scaleX, scaleY, time, count, timer, true);
			avg.tCanvasDelta.setLayerAnimationScaleLoop(layer, false);
			if(sync){
				syncList.add(layer);
				return true;
			}
		}
		else if("scaleaction".equals(com)){
			String action = scriptCommand[3];
			boolean change = true;
			boolean sync = false;
			boolean loop = false;
			for(int i = 4; i < scriptCommand.length; ++i){
				String option = scriptCommand[i];
				if("change".equals(option))
					change = true;
				else if("nochange".equals(option))
					change = false;
				else if("sync".equals(option))
					sync = true;
				else if("nosync".equals(option))
					sync = false;
				else if("loop".equals(option))
					loop = true;
			}

			avg.tCanvasDelta.stopLayerAnimationScale(layer);
			// Segments are "sx,sy,time[,count]". While skipping, the last segment's scale is
			// applied directly.
			String[] sb = action.split(":");
			float scaleX = 1.0f;
			float scaleY = 1.0f;
			for(int i = 0; i < sb.length; ++i){
				String st = sb[i];
				String[] dt = st.split(",");
				scaleX = TF.strToFloat(dt[0]);
				scaleY = TF.strToFloat(dt[1]);
				int time = TF.strToInt(dt[2]);
				int count = (dt.length > 3) ? TF.strToInt(dt[3]): 1;
				if(!avg.isSkip() && timer != 0){
					avg.tCanvasDelta.setLayerAnimationScale2(layer, scaleX, scaleY, time, count, timer, change);
				}
			}

			if(avg.isSkip() || timer == 0){
				if(change){
					avg.tCanvasDelta.setLayerScale(layer, scaleX, scaleY);
				}
			}else{
				avg.tCanvasDelta.setLayerAnimationScaleLoop(layer, loop);
				if(sync){
					if(!loop)
						syncList.add(layer);
					return true;
				}
			}
		}
		else if("rotate".equals(com)){
			int angle = TF.strToInt(scriptCommand[3]);
			int time = TF.strToInt(scriptCommand[4]);
			int count = (scriptCommand.length > 5) ? TF.strToInt(scriptCommand[5]): 1;
			// As with scale, "sync" can sit in the count slot or the one after it.
			boolean sync = ((scriptCommand.length > 5 && "sync".equals(scriptCommand[5])) || (scriptCommand.length > 6 && "sync".equals(scriptCommand[6])));
			if(avg.isSkip() || timer == 0)
				time = 0;
			avg.tCanvasDelta.setLayerAnimationRotate(layer, angle, time, count, timer, true);
			avg.tCanvasDelta.setLayerAnimationRotateLoop(layer, false);
			if(sync){
				syncList.add(layer);
				return true;
			}
		}
		else if("rotateaction".equals(com)){
			String action = scriptCommand[3];
			boolean change = true;
			boolean sync = false;
			boolean loop = false;
			for(int i = 4; i < scriptCommand.length; ++i){
				String option = scriptCommand[i];
				if("change".equals(option))
					change = true;
				else if("nochange".equals(option))
					change = false;
				else if("sync".equals(option))
					sync = true;
				else if("nosync".equals(option))
					sync = false;
				else if("loop".equals(option))
					loop = true;
			}

			avg.tCanvasDelta.stopLayerAnimationRotate(layer);
			// Segments are "angle,time[,count]"; while skipping, the last angle is applied.
			String[] sb = action.split(":");
			int angle = 0;
			for(int i = 0; i < sb.length; ++i){
				String st = sb[i];
				String[] dt = st.split(",");
				angle = TF.strToInt(dt[0]);
				int time = TF.strToInt(dt[1]);
				int count = (dt.length > 2) ? TF.strToInt(dt[2]): 1;
				if(!avg.isSkip() && timer != 0){
					avg.tCanvasDelta.setLayerAnimationRotate2(layer, angle, time, count, timer, change);
				}
			}

			if(avg.isSkip() || timer == 0){
				if(change){
					avg.tCanvasDelta.setLayerRotate(layer, angle);
				}
			}else{
				avg.tCanvasDelta.setLayerAnimationRotateLoop(layer, loop);
				if(sync){
					if(!loop)
						syncList.add(layer);
					return true;
				}
			}
		}
		else if("opacity".equals(com)){
			int opacity = TF.strToInt(scriptCommand[3]);
			int time = TF.strToInt(scriptCommand[4]);
			int count = (scriptCommand.length > 5) ? TF.strToInt(scriptCommand[5]): 1;
			boolean sync = ((scriptCommand.length > 5 && "sync".equals(scriptCommand[5])) || (scriptCommand.length > 6 && "sync".equals(scriptCommand[6])));
			if(avg.isSkip() || timer == 0)
				time = 0;
			avg.tCanvasDelta.setLayerAnimationOpacity(layer, opacity, time, count, timer, true);
			avg.tCanvasDelta.setLayerAnimationOpacityLoop(layer, false);
			if(sync){
				syncList.add(layer);
				return true;
			}
		}
		else if("opacity2".equals(com)){
			int opacity = TF.strToInt(scriptCommand[3]);
			int time = TF.strToInt(scriptCommand[4]);
			int count = (scriptCommand.length > 5) ? TF.strToInt(scriptCommand[5]): 1;
			boolean sync = ((scriptCommand.length > 5 && "sync".equals(scriptCommand[5])) || (scriptCommand.length > 6 && "sync".equals(scriptCommand[6])));
			// Unlike "opacity", skip mode does not shorten the time; only timer 0 does.
			if(timer == 0)
				time = 0;
			avg.tCanvasDelta.setLayerAnimationOpacity(layer, opacity, time, count, timer, true);
			avg.tCanvasDelta.setLayerAnimationOpacityLoop(layer, false);
			if(sync){
				syncList.add(layer);
				return true;
			}
		}
		else if("opacityaction".equals(com)){
			String action = scriptCommand[3];
			boolean change = true;
			boolean sync = false;
			boolean loop = false;
			boolean skip = true;
			for(int i = 4; i < scriptCommand.length; ++i){
				String option = scriptCommand[i];
				if("change".equals(option))
					change = true;
				else if("nochange".equals(option))
					change = false;
				else if("sync".equals(option))
					sync = true;
				else if("nosync".equals(option))
					sync = false;
				else if("loop".equals(option))
					loop = true;
				else if("noskip".equals(option))
					skip = false;
			}

			avg.tCanvasDelta.stopLayerAnimationOpacity(layer);
			String[] sb = action.split(":");
			int opacity = 0;
			// "noskip" keeps the fade animating even in skip mode.
			boolean realskip = avg.isSkip() & skip;
			for(int i = 0; i < sb.length; ++i){
				String st = sb[i];
				String[] dt = st.split(",");
				opacity = TF.strToInt(dt[0]);
				int time = TF.strToInt(dt[1]);
				int count = (dt.length > 2) ? TF.strToInt(dt[2]): 1;
				if(!realskip && timer != 0){
					avg.tCanvasDelta.setLayerAnimationOpacity2(layer, opacity, time, count, timer, change);
				}
			}

			if(realskip || timer == 0){
				if(change){
					avg.tCanvasDelta.setLayerOpacity(layer, opacity);
				}
			}else{
				avg.tCanvasDelta.setLayerAnimationOpacityLoop(layer, loop);
				if(sync){
					if(!loop)
						syncList.add(layer);
					return true;
				}
			}
		}
		else if("anim".equals(com)){
			avg.tCanvasDelta.setAnim(layer, scriptCommand[3],
					TF.strToInt(scriptCommand[4]), scriptCommand[5]);
		}
		else if("center".equals(com)){
			int x = TF.strToInt(scriptCommand[3]);
			int y = TF.strToInt(scriptCommand[4]);
			avg.tCanvasDelta.setLayerCenter(layer, x, y);
		}
		else if("order".equals(com)){
			int order = TF.strToInt(scriptCommand[3]);
			avg.tCanvasDelta.changeLayerOrder(layer, order);
		}
		else if("front".equals(com)){
			avg.tCanvasDelta.frontLayerOrder(layer);
		}
		else if("back".equals(com)){
			avg.tCanvasDelta.backLayerOrder(layer);
		}
		else if("owner".equals(com)){
			avg.tCanvasDelta.setLayerOwnerId(layer, scriptCommand[3]);
		}
		else if("sync".equals(com)){
			// Without a layer name it waits for all layer actions; with one it waits only for that
			// layer.
			if(layer == null){
				syncWait = true;
			}
			else{
				syncList.add(layer);
			}
			return true;
		}
		else if("stopaction".equals(com)){
			boolean sync = (scriptCommand.length > 3 && "sync".equals(scriptCommand[3]));
			avg.tCanvasDelta.stopLayerAnimationAll(layer);
			if(sync){
				syncList.add(layer);
				return true;
			}
		}
		else if("stopaction2".equals(com)){
			boolean sync = (scriptCommand.length > 3 && "sync".equals(scriptCommand[3]));
			avg.tCanvasDelta.stopLayerAnimationAll(layer, true);
			if(sync){
				syncList.add(layer);
				return true;
			}
		}
		else if("shake".equals(com)){
			if(avg.globaldata.environment.getEffectMode()){
				int rand = TF.strToInt(scriptCommand[3]);
				int speed = TF.strToInt(scriptCommand[4]);
				int angle = TF.strToInt(scriptCommand[5]);
				int tension = TF.strToInt(scriptCommand[6]);
				int component = TF.strToInt(scriptCommand[7]);
				boolean sync = (scriptCommand.length > 8 && "sync".equals(scriptCommand[8]));
				// Component 0 shakes even while skipping; otherwise skipping stops all of the
				// layer's animations instead.
				if((!avg.isSkip() && timer != 0) || component == 0){
					avg.tCanvasDelta.setLayerShake(layer, rand, speed, angle, tension, component, timer);
				}else{
					avg.tCanvasDelta.stopLayerAnimationAll(layer);
				}
				if(sync){
					syncList.add(layer);
					return true;
				}
			}
		}
		else if("quake".equals(com)){
			if(avg.globaldata.environment.getEffectMode()){
				int rand = TF.strToInt(scriptCommand[3]);
				int speed = TF.strToInt(scriptCommand[4]);
				int size = TF.strToInt(scriptCommand[5]);
				int component = TF.strToInt(scriptCommand[6]);
				if((!avg.isSkip() && timer != 0) || component == 0){
					avg.tCanvasDelta.setLayerQuake(layer, rand, speed, size, component, timer);
				}else{
					avg.tCanvasDelta.stopLayerAnimationAll(layer);
				}
			}
		}
		else if("negative".equals(com)){
			boolean sync = (scriptCommand.length > 3 && "sync".equals(scriptCommand[3]));
			// Argument 2 is "true" to switch on and anything else to switch off. "sync" ends the
			// frame but adds nothing to syncList.
			avg.tCanvasDelta.setNegative("true".equals(layer));
			avg.tCanvasDelta.invalidate();
			if(sync) return true;
		}
		else if("camera".equals(com)){
			// Camera arguments start at index 2 because there is no layer name. A sync puts the
			// name "camera" in syncList, so isLayerAction("camera") decides when it ends.
			int x = TF.strToInt(scriptCommand[2]);
			int y = TF.strToInt(scriptCommand[3]);
			float zoom = TF.strToFloat(scriptCommand[4]);
			int move = TF.strToInt(scriptCommand[5]);
			boolean sync = (scriptCommand.length > 6 && "sync".equals(scriptCommand[6]));

			if(!avg.isSkip() && timer != 0)
				avg.tCanvasDelta.setCamera(x, y, zoom, move, timer);
			else
				avg.tCanvasDelta.setCamera(x, y, zoom, 0, timer);
			if(sync){
				syncList.add(com);
				return true;
			}
		}
		else if("snow".equals(com)){
			// The image name may come from a '$' local flag. The layer is rebuilt at origin with
			// the given order before the snow count is set.
			String s = scriptCommand[3];
			if(s.charAt(0) == '$'){
				s = avg.localdata.flags.getLocalFlag(s);
			}
			int snow = TF.strToInt(scriptCommand[4]);
			int order = TF.strToInt(scriptCommand[5]);
			String fileName = "img/" + s + ".img";
			avg.tCanvasDelta.stopAnim(layer);
			avg.tCanvasDelta.setLayer(layer, fileName, 0, 0, 1, 1, 0, 255, order, false);
			avg.tCanvasDelta.setLayerSnow(layer, snow);
		}

		return false;
	}

	/*
	 * 顔ウィンドウのコマンドを実行する
	 */
	private boolean comFace(String[] scriptCommand, long timer){
		// Three forms: "clear", a name alone when there are fewer than 4 tokens, or a name with
		// two integers. It always returns false, so a queued face never holds the delay queue.
		if("clear".equals(scriptCommand[1])){
			avg.tFace.setFaceWindow("clear");
		}else if(scriptCommand.length < 4){
			avg.tFace.setFaceWindow(scriptCommand[1]);
		}else{
			avg.tFace.setFaceWindow(scriptCommand[1], TF.strToInt(scriptCommand[2]), TF.strToInt(scriptCommand[3]));
		}
		return false;
	}

	/*
	 * BGMのコマンドを実行する
	 */
	private boolean comBGM(String[] scriptCommand, long timer){
		// "stop" with an argument uses Integer.valueOf, which throws NumberFormatException on
		// non-numeric text. Otherwise the file plays on channel 0 with a loop value that defaults
		// to 0, and localdata records the BGM or clears it on stop.
		if("stop".equals(scriptCommand[1])){
			if(scriptCommand.length >= 3){
				avg.tmediaplayer.stop(0, Integer.valueOf(scriptCommand[2]).intValue());
			}else{
				avg.tmediaplayer.stop(0, true);
			}
			avg.localdata.script.setBGM(null, 0);
		}else{
			int loop;
			if(scriptCommand.length >= 3){
				loop = TF.strToInt(scriptCommand[2]);
			}else{
				loop = 0;
			}
			String fileName = BGMPath + scriptCommand[1] + BGMExt;
			avg.tmediaplayer.play(0, fileName, false, loop);
			avg.localdata.script.setBGM(fileName, loop);
		}
		// Always true, so tickDelay runs at most one BGM per call.
		return true;
	}

	/*
	 * SEのコマンドを実行する
	 */
	private boolean comSE(String[] scriptCommand, long timer){
		// "ex n" addresses player channel n + 1. A plain command uses channel 1, which is why tick
		// shares one slot between plain and "ex 0". The loop defaults to 1, and localdata stores
		// the file name only when the loop value is 0, otherwise null.
		if("ex".equals(scriptCommand[1])){
			int channel = TF.strToInt(scriptCommand[2]);
			if("stop".equals(scriptCommand[3])){
				if(scriptCommand.length >= 5){
					avg.tmediaplayer.stop(channel + 1, Integer.valueOf(scriptCommand[4]).intValue());
				}else{
					avg.tmediaplayer.stop(channel + 1, true);
				}
				avg.localdata.script.setSE(channel, null, 0);
			}else if("wait".equals(scriptCommand[3])){
				avg.startSEWait();
			}else{
				int loop;
				if(scriptCommand.length > 4){
					loop = TF.strToInt(scriptCommand[4]);
				}else{
					loop = 1;
				}
				String fileName = SEPath + scriptCommand[3] + SEExt;
				avg.tmediaplayer.play(channel + 1, fileName, false, loop);
				avg.localdata.script.setSE(channel, (loop != 0) ? null : fileName, 0);
			}
		}else if("stop".equals(scriptCommand[1])){
			if(scriptCommand.length >= 3){
				avg.tmediaplayer.stop(1, Integer.valueOf(scriptCommand[2]).intValue());
			}else{
				avg.tmediaplayer.stop(1, true);
			}
			avg.localdata.script.setSE(null, 0);
		}else if("wait".equals(scriptCommand[1])){
			avg.startSEWait();
		}else{
			int loop;
			if(scriptCommand.length >= 3){
				loop = TF.strToInt(scriptCommand[2]);
			}else{
				loop = 1;
			}
			String fileName = SEPath + scriptCommand[1] + SEExt;
			avg.tmediaplayer.play(1, fileName, false, loop);
			avg.localdata.script.setSE((loop != 0) ? null : fileName, 0);
		}
		return true;
	}

	/**
	 * Does nothing unless the vibration setting is on.
	 */
	private void vibrate(long time){
		if(avg.globaldata.environment.getVibrationMode()){
			((Vibrator)avg.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(time);
		}
	}

	/*
	 * f:変数n　の変数を取得
	 */
	private int getFlag(FlagParam sh){
		// Reads an operand by type. Global, title-menu (as 1 or 0) and local types use the numeric
		// index. The key type reads the named global string, else the local one, parsing it as an
		// int and giving 0 when it is missing or not a number. The value type returns the number
		// that analysisFlag stored in index.
		if(sh.type == FlagTypeGlobal){
			return avg.globaldata.flags.getGlobalFlag(sh.index);
		}else if(sh.type == FlagTypeTitleMenu){
			return avg.globaldata.flags.getTitleMenuFlag(sh.index) ? 1 : 0;
		}else if(sh.type == FlagTypeLocal){
			return avg.localdata.flags.getLocalFlag(sh.index);
		}else if(sh.type == FlagTypeKey){

			String getFlag = avg.globaldata.flags.getGlobalFlag(sh.key);
			if(getFlag !=null){
				try{
					return Integer.parseInt(getFlag);
				}catch(Exception e){
					return 0;
				}
			}else{
				getFlag = avg.localdata.flags.getLocalFlag(sh.key);
				if(getFlag !=null){
					try{
						return Integer.parseInt(getFlag);
					}catch(Exception e){
						return 0;
					}
				}
			}
			return 0;
		}else{
			return sh.index;
		}
	}

	/*
	 * f:変数nに値をセット
	 */
	private void setFlag(FlagParam sh, int value){

		// Only the three indexed types can be written; a key or literal target is silently left
		// unchanged. A title-menu flag becomes true for any non-zero value.
		if(sh.type == FlagTypeGlobal){
			avg.globaldata.flags.setGlobalFlag(sh.index, value);

		}else if(sh.type == FlagTypeTitleMenu){
			avg.globaldata.flags.setTitleMenuFlag(sh.index, (value != 0));
		}else if(sh.type == FlagTypeLocal){
			avg.localdata.flags.setLocalFlag(sh.index, value);
		}
	}

	/*
	 * #で選択肢などを選択すると、ラベルにジャンプする。
	 */
	public boolean gotoLabelorFile(String label){

		// A label in the current script wins; failing that, the name is loaded as a script.
		// Returns false only when that load fails.
		int index = gotoLabel(label);
		if(index != -1){
			scriptCounter = index;
		}
		else{
			return nextScript(label);
		}
		return true;
	}

	/*
	 * 現在のスクリプト内のラベルを検索して行番号を返す
	 */
	private int gotoLabel(String label) {

		// Returns the index of the first "#label name" line, matched without regard to case; the
		// found line is then the next one analysis runs. Labels given by scripts are already
		// lower-cased by the tokenizer. Returns -1 when none matches.
		int labelLength;
		for (int i = 0; i < scriptSource.size(); ++i) {
			int strLen = scriptSource.get(i).length();
			int j =  TF.skipSpace(scriptSource.get(i), 0);
			if (j < strLen && '#' == scriptSource.get(i).charAt(j++)) {

				labelLength = 5;				//strlen("Label");
				if (strLen >= j + labelLength
						&& "label".equals(scriptSource.get(i).substring(j, j + labelLength).toLowerCase())) {
					j = TF.skipSpace(scriptSource.get(i), j + labelLength);

					labelLength = TF.skipWord(scriptSource.get(i), j);
					if (label.equals(scriptSource.get(i).substring(j, labelLength).toLowerCase())) {
						return i;
					}
				}
			}
		}
		return -1;
	}

	/*
	 * #EndIfが見つかるまで検索して、その次の行を返す
	 */
	private int gotoEndif(int index) {
		// Scans forward from index and returns the line after the first "#endif" at this level. A
		// nested block "#if expr", which has fewer than 3 tokens once its ';' comment is removed,
		// is skipped by a recursive call, so its own "#endif" is not taken. Returns -1 when none
		// is found.
		int i = index;
		int labelLength;
		while (i < scriptSource.size()) {
			int strLen = scriptSource.get(i).length();
			int j = TF.skipSpace(scriptSource.get(i), 0);
			if (j < strLen && '#' == scriptSource.get(i).charAt(j++)) {
				//endif
				labelLength = 5;	//strlen("EndIf");
				if (strLen >= j + labelLength
						&& "endif".equals(scriptSource.get(i).substring(j, j + labelLength).toLowerCase())) {
					return ++i;
				}

				//if
				labelLength = 2;	//strlen("If");
				// An if that names a label has no endif of its own.
				if (strLen >= j + labelLength && "if".equals(scriptSource.get(i).substring(j, j + labelLength).toLowerCase())
						&& scriptSource.get(i).replaceAll(";.*", "").trim().split(" +").length < 3) {
					i = gotoEndif(++i);
					continue;
				}
			}
			++i;
		}

		return -1;
	}


	/*
	 * #elseまたは#elseif式が正しい場合は、次の行まで検索して往く
	 */
	private int gotoElse(int index) {
		// Used when a block "#if" is false. Returns the line after the first "#elseif" whose
		// condition holds, or after "#else" or "#endif", and skips nested blocks via gotoEndif.
		// "elseif" is tested before "else" because the four-letter test would also match
		// "#elseif".
		int i = index;
		int labelLength;
		while (i < scriptSource.size()) {
			String line = scriptSource.get(i);
			int strLen = line.length();
			int j = TF.skipSpace(line, 0);
			if (j < strLen && '#' == line.charAt(j++)) {
				//elseif
				labelLength = 6;	//strlen("ElseIf");
				if (strLen >= j + labelLength
						&& "elseif".equals(line.substring(j, j + labelLength).toLowerCase())) {
					j += labelLength;
					j = TF.skipSpace(line, j);
					// Only the first space-separated token after "#elseif" is taken as the
					// condition.
					String[] token = line.substring(j).split(" ");
					if (checkExpression(token[0])) {
						return ++i;
					}
				} else {
					//else
					labelLength = 4;	//strlen("Else");
					if (strLen >= j + labelLength
							&& "else".equals(line.substring(j, j + labelLength).toLowerCase())) {
						return ++i;
					}

					//endif
					labelLength = 5;	//strlen("EndIf");
					if (strLen >= j + labelLength
							&& "endif".equals(line.substring(j, j + labelLength).toLowerCase())) {
						return ++i;
					}

					//if
					labelLength = 2;	//strlen("If");
					if (strLen >= j + labelLength
							&& "if".equals(line.substring(j, j + labelLength).toLowerCase()) && line.replaceAll(";.*", "").trim().split(" +").length < 3) {
						i = gotoEndif(++i);
						continue;
					}
				}
			}
			++i;
		}
		return -1;
	}



	public boolean nextScript(String scriptName){

		// On failure the status name is restored and the counter stepped back onto the issuing
		// command, so a later pass runs the same command again.
		String currentScriptName = avg.localdata.script.getStatus().getName();
		if(!loadScript(scriptName)){
			avg.localdata.script.getStatus().setName(currentScriptName);
			--scriptCounter;
			return false;
		}
		avg.localdata.script.getStatus().setName2(scriptName);
		avg.localdata.script.getStatus().setCounter(0);
		return true;
	}

	public boolean nextScript(String scriptName, int scriptCounter){

		// Same failure handling as the one-argument form. On success the new script starts at the
		// given counter instead of 0.
		String currentScriptName = avg.localdata.script.getStatus().getName();
		if(!loadScript(scriptName)){
			avg.localdata.script.getStatus().setName(currentScriptName);
			--this.scriptCounter;
			return false;
		}else{
			this.scriptCounter = scriptCounter;
			avg.localdata.script.getStatus().setName2(scriptName);
			avg.localdata.script.getStatus().setCounter(scriptCounter);
		}
		return true;
	}

	public boolean nextScript(String scriptName, String label){

		String currentScriptName = avg.localdata.script.getStatus().getName();
		if(!loadScript(scriptName)){
			avg.localdata.script.getStatus().setName(currentScriptName);
			--scriptCounter;
			return false;
		}
		//load OK
		int labelIndex = gotoLabel(label);
		if(labelIndex != -1) {
			scriptCounter = labelIndex;
			avg.localdata.script.getStatus().setName2(scriptName);
			avg.localdata.script.getStatus().setCounter(labelIndex);
			return true;
		}
		return false;
	}

	private boolean callScript(String scriptName){

		// Calling the script "bci2" also sends an analytics event with the bought state.
		if(scriptName.equals("bci2")){
			Avg.analytics_event(avg, "bci", avg.authentication.bought? "true": "false");
		}

		// The caller's name and counter are captured before loading, because loadScript overwrites
		// both. They are pushed only once the load succeeds.
		ScriptStatus ss = new ScriptStatus();
		ss.name = avg.localdata.script.getStatus().getName();
		ss.counter = scriptCounter;

		if(!loadScript(scriptName)){
			avg.localdata.script.getStatus().setName(ss.name);
			this.scriptCounter = ss.counter;
			--this.scriptCounter;
			return false;
		}
		avg.localdata.script.pushStack(ss);
		return true;
	}

	private boolean returnScript(){
		try{
			// On a failed reload the frame is pushed back so the stack stays unchanged. Any
			// exception thrown here yields false.
			ScriptStatus ss = avg.localdata.script.popStack();
			String currentScriptName = avg.localdata.script.getStatus().getName();
			if(!loadScript(ss.name)){
				avg.localdata.script.pushStack(ss);
				avg.localdata.script.getStatus().setName(currentScriptName);
				--scriptCounter;
				return false;
			}
			scriptCounter = ss.counter;
			return true;
		}catch(Exception e){
			return false;
		}
	}

	/**
	 * count caption lines follow the select command. Bit i of flag shows choice i, bit i of flag &
	 * which enables it, and start is the index of the first label in scriptCommand. Every caption
	 * line is consumed, hidden ones too. Example: fselect with flag 5, which 4 and labels a b c
	 * gives a (disabled) and c (enabled), and the counter moves 3 lines.
	 */
	private boolean setSelectMenu(int count, int flag, int which, int start){
		int i;
		boolean[] b = new boolean[count];
		int n = 0;
		for(i = 0; i < count;++i){
			if((flag & (1 << i)) != 0){
				b[i] = true;
				++n;
			}else{
				b[i] = false;
			}
		}

		// With nothing visible the caption lines are skipped and false lets tick carry on.
		if(n == 0){
			scriptCounter += count;
			return false;
		}

		select = new Select[n];
		n = 0;
		for(i = 0; i < count; ++i){
			if(b[i]){
				select[n] = new Select();
				select[n].label = scriptCommand[i + start];
				// The caption is the current line with leading blanks removed.
				select[n].caption = scriptSource.get(scriptCounter).substring(
						TF.skipSpace(scriptSource.get(scriptCounter), 0), scriptSource.get(scriptCounter).length());
				select[n].index = (byte)i;
				select[n].enabled = ((flag & which & (1 << i)) != 0);
				++n;
			}
			++scriptCounter;
		}
		return true;
	}

	public void decidedSelectMenu(int i){
		LogUtil.log("--decidedSelectMenu");
		// i indexes the visible choices. When the label jump and the script load both fail, the
		// status name is set to that label's script path and the phases are switched in order (43,
		// then the stack, then 47); otherwise phase 46 follows. An i past the end goes to phase 46
		// with no jump.
		if(i < select.length && !gotoLabelorFile(select[i].label)){
			LogUtil.log("--decidedSelectMenu:http");
			//ua script
			avg.localdata.script.getStatus().setName(TScript.ScriptPath + select[i].label + TScript.ScriptExt);
			avg.setPhase(43);
			avg.setPhaseStack();
			avg.setPhase(47);
		}else{
			avg.setPhase(46);
		}
		// The select log keeps the choice's original index, while local flag 0 receives the
		// position among the visible choices.
		if(avg.isSelectFlag())
			avg.globaldata.flags.addSelectFlag(selectNo, (i < select.length) ? select[i].index: 0);
		avg.localdata.flags.setLocalFlag(0, i);
	}

	/**
	 * One visible choice: jump label, caption text, original index among all captions, and whether
	 * it can be picked.
	 */
	class Select{
		public String label;
		public String caption;
		public byte index;
		public boolean enabled;
	}
	/**
	 * The first character decides the type. 's', 't' and 'f' take the number after the letter as a
	 * global, title-menu or local flag index; 'b', 'd', 'p', 'm' and 'a' return a live value
	 * (bought, downloaded files, skip, memory mode, adult mode) and ignore the rest; '$' keeps the
	 * whole string as a key. Anything else is parsed whole as a literal, e.g. "f12" is local 12
	 * and "42" is the number 42.
	 */
	private FlagParam analysisFlag(String s){
		int i = 0;
		char c = s.charAt(i);
		FlagParam sh = new FlagParam();
		if('s' == c || 'S' == c){
			sh.type = FlagTypeGlobal;
			++i;
		}else if('t' == c || 'T' == c){
			sh.type = FlagTypeTitleMenu;
			++i;
		}else if('f' == c || 'F' == c){
			sh.type = FlagTypeLocal;
			++i;
		}else if('b' == c || 'B' == c){
			sh.type = FlagTypeValue;
			sh.index = avg.authentication.bought ? 1:0;
			return sh;
		}else if('d' == c || 'D' == c){
			sh.type = FlagTypeValue;
			sh.index = avg.globaldata.environment.getDownloadedFiles();
			return sh;
		}else if('p' == c || 'P' == c){
			sh.type = FlagTypeValue;
			sh.index = avg.isSkip() ? 1: 0;
			return sh;
		}else if('m' == c || 'M' == c){
			sh.type = FlagTypeValue;
			sh.index = avg.isMemorymodeFlag() ? 1 : 0;
			return sh;
		}else if('a' == c || 'A' == c){
			sh.type = FlagTypeValue;
			sh.index = avg.settings.adultMode ? 1 : 0;
			return sh;
		}else if('$' == c){
			sh.type = FlagTypeKey;
			sh.key = s;
			return sh;
		}
		else{
			sh.type = FlagTypeValue;
		}
		sh.index = TF.strToInt(s.substring(i, s.length()));
		return sh;
	}

	private void initializeKidoku(){
		kidokuPointerList.clear();
		int index = 0;
		int counter = 0;
		for(String s: scriptSource){
			int len = s.length();
			int i = TF.skipSpace(s, 0);
			if(i < len){
				char c = s.charAt(i);
				if(c == '*' || c == '+'){
					kidokuPointerList.put(counter, index);
					++index;
				}
			}
			++counter;
		}

		if(index > 0){
			avg.globaldata.flags.makeKidokuFlag(scriptName, index);
		}
	}

	/**
	 * Line index of a message terminator mapped to its read-flag index, rebuilt on every load.
	 */
	private SparseArray<Integer> kidokuPointerList = new SparseArray<Integer>();

	/**
	 * Layers whose action must finish before the script goes on; tick drains it at the start of
	 * each frame.
	 */
	private List<String> syncList = new ArrayList<>();

	/**
	 * True when the value, after '$' resolution, is neither all digits nor 'f' or 's' followed by
	 * digits, meaning it should be compared as text. A missing '$' flag returns false, sending the
	 * expression to numeric evaluation.
	 */
	private boolean chkString(String value){

		int len = value.length();
		if(len >= 2 && value.charAt(0) == '$'){
			value = avg.localdata.flags.getLocalFlag(value);
			if(value == null) return false;
		}
		return !value.matches("^[0-9]+$") && !value.matches("^[fs][0-9]+$");
	}

	/**
	 * An expression with one "==" or "!=" whose two sides are both text is compared as strings,
	 * resolving '$' names; e.g. "$color==red" is true when $color holds "red". Anything else goes
	 * through the numeric evaluator and is true when the result is non-zero.
	 */
	public boolean checkExpression(String expression){

		expression = removeExpressionBracket(expression);
		String[] token = expression.split("==");
		if(token.length == 2 && chkString(token[0]) && chkString(token[1])){
			String left, right;

			if(token[0].charAt(0) == '$'){
				left = avg.localdata.flags.getLocalFlag(token[0]);
			}else{
				left = token[0];
			}
			if(token[1].charAt(0) == '$'){
				right = avg.localdata.flags.getLocalFlag(token[1]);
			}else{
				right = token[1];
			}
			return left.equals(right);
		}

		token = expression.split("!=");
		if(token.length == 2 && chkString(token[0]) && chkString(token[1])){
			String left, right;

			if(token[0].charAt(0) == '$'){
				left = avg.localdata.flags.getLocalFlag(token[0]);
			}else{
				left = token[0];
			}
			if(token[1].charAt(0) == '$'){
				right = avg.localdata.flags.getLocalFlag(token[1]);
			}else{
				right = token[1];
			}
			return !left.equals(right);
		}

		// Building the tree and then flattening it: traverseTree pushes each node before its right
		// and then left subtree. For "a-b" stackTree holds "-", "b", "a"; popping pushes a, then
		// b, then "-" computes a - b. Both pointers are reset so each evaluation starts empty.
		Node tree = new Node();
		tree.expression = expression;
		divideExpression(tree);	//式を分解
		stackTreePointer = 0;
		stackPolishPointer = 0;
		traverseTree(tree);	//ポーランド記法の配列を構築
		while (stackTreePointer > 0) {	//式を計算
			String token2 = popStackTree();
			if ("||".equals(token2)) {
				// Both operands are popped first, so none stays on the stack.
				int i = popStackPolish();
				pushStackPolish((popStackPolish() != 0 || i != 0) ? 1 : 0);
			} else if ("&&".equals(token2)) {
				int i = popStackPolish();
				pushStackPolish((popStackPolish() != 0 && i != 0) ? 1 : 0);
			} else if ("|".equals(token2)) {
				pushStackPolish(popStackPolish() | popStackPolish());
			} else if ("^".equals(token2)) {
				pushStackPolish(popStackPolish() ^ popStackPolish());
			} else if ("&".equals(token2)) {
				pushStackPolish(popStackPolish() & popStackPolish());
			} else if ("==".equals(token2)) {
				pushStackPolish((popStackPolish() == popStackPolish()) ? 1 : 0);
			} else if ("!=".equals(token2)) {
				pushStackPolish((popStackPolish() != popStackPolish()) ? 1 : 0);
			} else if ("<".equals(token2)) {
				int i = popStackPolish();
				pushStackPolish((popStackPolish() < i) ? 1 : 0);
			} else if (">".equals(token2)) {
				int i = popStackPolish();
				pushStackPolish((popStackPolish() > i) ? 1 : 0);
			} else if ("<=".equals(token2)) {
				int i = popStackPolish();
				pushStackPolish((popStackPolish() <= i) ? 1 : 0);
			} else if (">=".equals(token2)) {
				int i = popStackPolish();
				pushStackPolish((popStackPolish() >= i) ? 1 : 0);
			} else if ("+".equals(token2)) {
				pushStackPolish(popStackPolish() + popStackPolish());
			} else if ("-".equals(token2)) {
				int i = popStackPolish();
				pushStackPolish(popStackPolish() - i);
			} else if ("*".equals(token2)) {
				pushStackPolish(popStackPolish() * popStackPolish());
			} else if ("/".equals(token2)) {
				int i = popStackPolish();
				pushStackPolish(popStackPolish() / i);
			} else if ("%".equals(token2)) {
				int i = popStackPolish();
				pushStackPolish(popStackPolish() % i);
			} else if ("neg".equals(token2)) {
				pushStackPolish(-popStackPolish());
			} else if ("!".equals(token2)) {
				pushStackPolish((popStackPolish() == 0) ? 1 : 0);
			} else if ("~".equals(token2)) {
				pushStackPolish(~popStackPolish());
			} else {
				pushStackPolish(expressionToInt(token2));
			}
		}

		return (popStackPolish() != 0);
	}

	/*
	 * 変数から式の値を取得
	 * f0*2+1などの計算
	 */
	public int getExpression(String expression){

		// Same evaluation as the numeric path of checkExpression, but returns the raw value; e.g.
		// "f0*2+1" with f0 = 3 gives 7. "/" or "%" by zero throws ArithmeticException.
		expression = removeExpressionBracket(expression);
		Node tree = new Node();
		tree.expression = expression;
		divideExpression(tree);	//式を分解
		stackTreePointer = 0;
		stackPolishPointer = 0;
		traverseTree(tree);	//ポーランド記法の配列を構築
		while (stackTreePointer > 0) {	//式を計算
			String token = popStackTree();
			if ("||".equals(token)) {
				int i = popStackPolish();
				pushStackPolish((popStackPolish() != 0 || i != 0) ? 1 : 0);
			} else if ("&&".equals(token)) {
				int i = popStackPolish();
				pushStackPolish((popStackPolish() != 0 && i != 0) ? 1 : 0);
			} else if ("|".equals(token)) {
				pushStackPolish(popStackPolish() | popStackPolish());
			} else if ("^".equals(token)) {
				pushStackPolish(popStackPolish() ^ popStackPolish());
			} else if ("&".equals(token)) {
				pushStackPolish(popStackPolish() & popStackPolish());
			} else if ("==".equals(token)) {
				pushStackPolish((popStackPolish() == popStackPolish()) ? 1 : 0);
			} else if ("!=".equals(token)) {
				pushStackPolish((popStackPolish() != popStackPolish()) ? 1 : 0);
			} else if ("<".equals(token)) {
				int i = popStackPolish();
				pushStackPolish((popStackPolish() < i) ? 1 : 0);
			} else if (">".equals(token)) {
				int i = popStackPolish();
				pushStackPolish((popStackPolish() > i) ? 1 : 0);
			} else if ("<=".equals(token)) {
				int i = popStackPolish();
				pushStackPolish((popStackPolish() <= i) ? 1 : 0);
			} else if (">=".equals(token)) {
				int i = popStackPolish();
				pushStackPolish((popStackPolish() >= i) ? 1 : 0);
			} else if ("+".equals(token)) {
				pushStackPolish(popStackPolish() + popStackPolish());
			} else if ("-".equals(token)) {
				int i = popStackPolish();
				pushStackPolish(popStackPolish() - i);
			} else if ("*".equals(token)) {
				pushStackPolish(popStackPolish() * popStackPolish());
			} else if ("/".equals(token)) {
				int i = popStackPolish();
				pushStackPolish(popStackPolish() / i);
			} else if ("%".equals(token)) {
				int i = popStackPolish();
				pushStackPolish(popStackPolish() % i);
			} else if ("neg".equals(token)) {
				pushStackPolish(-popStackPolish());
			} else if ("!".equals(token)) {
				pushStackPolish((popStackPolish() == 0) ? 1 : 0);
			} else if ("~".equals(token)) {
				pushStackPolish(~popStackPolish());
			} else {
				pushStackPolish(expressionToInt(token));
			}
		}

		return popStackPolish();
	}

	/**
	 * Replaces the node's text by its lowest-priority operator and recurses into the operand
	 * texts. A binary operator (code 0) keeps the left part; unary minus, '!' and '~' (codes 1, 2,
	 * 3) keep only the right part and become "neg", "!" or "~". A node with no operator stays an
	 * operand leaf, and one-character operands are never split.
	 */
	private void divideExpression(Node tree){

		if(tree == null) return;

		Operator operator = getLowestPriorityOperatorPos(tree.expression);
		if(operator.pos == -1) return;

		Node node1 = null;
		if(operator.operator == 0){
			node1 = new Node();
			node1.expression = tree.expression.substring(0, operator.pos);
			node1.expression = removeExpressionBracket(node1.expression);

			if(1 < node1.expression.length()) divideExpression(node1);
		}

		Node node2 = new Node();
		node2.expression = tree.expression.substring(operator.pos + operator.size, tree.expression.length());
		node2.expression = removeExpressionBracket(node2.expression);

		if(1 < node2.expression.length()) divideExpression(node2);

		if(1 < tree.expression.length()){
			if(operator.operator == 1){
				tree.expression = "neg";
			}else if(operator.operator == 2){
				tree.expression = "!";
			}else if(operator.operator == 3){
				tree.expression = "~";
			}else{
				tree.expression = tree.expression.substring(operator.pos, operator.pos + operator.size);
			}
		}

		tree.left = node1;				//left:f0
		tree.right = node2;				//right:1
		return;
	}

	/**
	 * Scans the whole expression and returns the operator that should be applied last. Each
	 * operator's priority rises by 12 for every open bracket, and "<=" lets the rightmost of equal
	 * priority win, so "a-b-c" splits at the second '-' and evaluates left to right. Operand
	 * characters get 65536, above the starting limit, so they are never chosen.
	 */
	private Operator getLowestPriorityOperatorPos(String expression) {

		Operator operator = new Operator();
		operator.pos = -1;

		if (expression == null) return operator;

		int bracketLevel = 0;
		// Levels from low to high: '=' 1, "||" 2, "&&" 3, '|' and '^' 4, '&' 6, "==" and "!=" 7,
		// comparisons 8, '+' and '-' 9, '*', '/' and '%' 10, unary 12. Example: in "(a+b)*c" the
		// '+' scores 9 + 12 = 21, so the split is at '*'.
		int calculatePriorityMax = 65535;

		int i = 0;
		while (i < expression.length()) {

			char operatorChar = expression.charAt(i);
			int priority = 0;
			int operatorSize = 1;
			int operandNum = 2;

			switch(operatorChar){
				case '|':
					priority = 4;
					if(expression.charAt(i + 1) == '|') {
						priority = 2;
						operatorSize++;
					}
					operandNum = 0;
					break;
				case '&':
					priority = 6;
					if(expression.charAt(i + 1) == '&') {
						priority = 3;
						operatorSize++;
					}
					operandNum = 0;
					break;
				case '^':
					priority = 4;
					operandNum = 0;
					break;
				case '=':
					priority = 1;
					if(expression.charAt(i + 1) == '=') {
						priority = 7;
						operatorSize++;
					}
					operandNum = 0;
					break;
				case '!':
					operandNum = 2;
					priority = 12;
					if(expression.charAt(i + 1) == '='){
						priority = 7;
						operatorSize++;
						operandNum = 0;
					}
					break;
				case '<':
				case '>':
					priority = 8;
					if(expression.charAt(i + 1) == '=') operatorSize++;
					operandNum = 0;
					break;
				case '+':
					priority = 9;
					operandNum = 0;
					break;
				case '-':
					//判定が必要
					priority = 9;
					// A '-' at the start or right after another operator or '(' is unary negation
					// with priority 12; otherwise it is binary subtraction.
					if(i != 0){
						char prevChar = expression.charAt(i - 1);
						if(prevChar != '=' && prevChar != '|' && prevChar != '&' && prevChar != '^' && prevChar != '!'
								&& prevChar != '<' && prevChar != '>' && prevChar != '+' && prevChar != '-'
								&& prevChar != '*' && prevChar != '/' && prevChar != '%' &&  prevChar != '('){
							operandNum = 0;
							break;
						}
					}
					operandNum = 1;
					priority = 12;
					break;
				case '*':
				case '/':
					priority = 10;
					operandNum = 0;
					break;
				case '%':
					priority = 10;
					operandNum = 0;
					break;
				case '~':
					priority = 12;
					operandNum = 3;
					break;
				case '(':
					bracketLevel++;
					i++;
					continue;
				case ')':
					bracketLevel--;
					i++;
					continue;
				default:
					priority = 65536;
					operandNum = 0;
					break;
			}

			priority = priority + (bracketLevel * 12);
			if (priority <= calculatePriorityMax) {
				operator.pos = i;
				operator.size = operatorSize;
				operator.operator = operandNum;
				calculatePriorityMax = priority;
			}
			i = i + operatorSize;
		}

		return operator;
	}

	/**
	 * Strips outer parentheses only when they enclose the whole text. In "(a)+(b)" the level
	 * reaches 0 inside, so the text is returned unchanged, while "((a))" is reduced to "a" by
	 * recursion.
	 */
	private String removeExpressionBracket(String expression){

		if (expression == null) return expression;

		int len = expression.length();

		if (expression.charAt(0) != '(' || expression.charAt(len - 1) != ')')
			return expression;

		int bracketLevel = 1;
		for (int i = 1; i < len - 1; ++i) {
			if (expression.charAt(i) == '(') {
				bracketLevel++;
			}
			if (expression.charAt(i) == ')') {
				bracketLevel--;
			}
			if (bracketLevel == 0) {
				return expression;
			}
		}

		return removeExpressionBracket(expression.substring(1,
				expression.length() - 1));
	}

	/**
	 * Pre-order with the right subtree first. Popping in reverse then gives the left operand, the
	 * right operand and the operator, which is the order the evaluator expects.
	 */
	private void traverseTree(Node tree) {

		if (tree == null) {
			return;
		}
		pushStackTree(tree.expression);
		if (tree.right != null) {
			traverseTree(tree.right);
		}
		if (tree.left != null) {
			traverseTree(tree.left);
		}
	}

	/**
	 * A leaf operand is resolved through analysisFlag and getFlag, with a leading '-' negating the
	 * result; e.g. "-f3" with f3 = 4 gives -4.
	 */
	private int expressionToInt(String expression){

		boolean flag = false;

		if(expression.charAt(0) == '-'){
			flag = true;
			expression = expression.substring(1, expression.length());
		}

		int i = getFlag(analysisFlag(expression));
		if(flag) i = -i;
		return i;
	}

	/**
	 * No bounds check: more than StackSize pushes throw ArrayIndexOutOfBoundsException.
	 */
	private void pushStackTree(String s) {
		stackTree[stackTreePointer++] = s;
	}

	private String popStackTree() {
		return stackTree[--stackTreePointer];
	}

	private void pushStackPolish(int value) {
		stackPolish[stackPolishPointer++] = value;
	}

	/**
	 * Popping an empty stack also throws, so each operator relies on its operands having been
	 * pushed first.
	 */
	private int popStackPolish() {
		return stackPolish[--stackPolishPointer];
	}
}
