/*
 * Builds and runs the title screen from the sections of listtitle.txt: sets of menu buttons,
 * background images, BGM names and SE names. initialize picks one entry of each by global flags,
 * loads the button and background bitmaps and plays the SE. tick is a phase state machine: an
 * optional download check, then an optional help screen, then starting the BGM, then button input
 * that hands control to sub-screens or starts a script. keyAction turns touch status into a button
 * index, and render draws the background, the trial logo and the buttons on the current page.
 */
package jp.garrerix.sorceryjokers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.KeyEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TTitleMenu
{	
	/**
	 * Values for mode. start(1) turns into ModeMemoryMode or ModeMemoryMode2 from memoryType, and
	 * ModeStart1 is set whenever a script is started from here.
	 */
	public static final int ModeNormal = 0;
	public static final int ModeMemoryMode = 1;
	public static final int ModeMemoryMode2 = 2;
	public static final int ModeStart1 = 3;
	
	/**
	 * Phases for tick. PNone, PTitleErrCloseWait and the -1 set while the cancel dialog is open
	 * all fall to the default case, so tick waits until a dialog callback sets PEnd.
	 */
	private static final int PNone = 0;
	private static final int PInitialize = 1;
	private static final int PCheckDownLoad = 2;
	private static final int PCheckDownLoadWait = 3;
	private static final int PLoadBGM = 4;
	private static final int PTick = 5;
	private static final int PTick2 = 6;
	private static final int PTickCGMode = 7;
	private static final int PTickBGMMode = 8;
	private static final int PTickMemoryMode = 9;
	private static final int PTickMemoryMode2 = 10;
	private static final int PEnd = 11;
	
	private static final int PTitleHelpMode = 100;
	
	private static final int PTitleErrClose = 101;
	private static final int PTitleErrCloseWait = 102;
	
	/**
	 * Set true after the first PInitialize pass, so later initialize calls skip the download check
	 * and go straight to help and BGM.
	 */
	private boolean checkDownLoad = false;
	
	/**
	 * One MenuStatus array per [menu] section, indexed by the Menu* constants; listOffset holds
	 * the matching offset at the same list index.
	 */
	private List<MenuStatus[]> listMenu;
	private List<TPoint> listOffset;
	private List<String> listImage;
	private List<String> listBGM;
	private List<String> listSE;
	
	private Bitmap bg = null;
	private Bitmap trial = null;
	private String bgm = null;
	private String se = null;
	private Avg avg;
	private int phase;
	private int selected;
	/**
	 * Button page shown: 0 is main, Extra and Return1 give 1, Gallery gives 2. Back on page 1
	 * returns to page 0; back on any other page finishes the app.
	 */
	private int page;
	private boolean playVoice;
	private int mode;
	/**
	 * 0 after leaving tmemorymode, 1 after tmemorymode2, so start(1) reopens the same memory list.
	 */
	private int memoryType;
	private TView tview;
	private TMenu[] items;
	private TTitleHelp tthelp;
	
	/**
	 * Menu indices shared by MenuStatus arrays, items and the title menu flags; MenuBufferCount
	 * sizes the arrays.
	 */
	public static final int MenuStart = 0;
	public static final int MenuContinue = 1;
	public static final int MenuCGMode = 2;
	public static final int MenuBGMMode = 3;
	public static final int MenuMemoryMode = 4;
	public static final int MenuMemoryMode2 = 5;
	public static final int MenuConfig = 6;
	public static final int MenuSite = 7;
	public static final int MenuEnd = 8;
	public static final int MenuExtra = 9;
	public static final int MenuGallery = 10;
	public static final int MenuReturn = 11;
	public static final int MenuReturn1 = 12;
	public static final int MenuStart1 = 13;
	public static final int MenuStart2 = 14;
	public static final int MenuStart3 = 15;
	public static final int MenuStart4 = 16;
	public static final int MenuStart5 = 17;
	public static final int MenuBufferCount = 18;
	
	/**
	 * One button line: image file, page it belongs to, position before offset, a flag that turns
	 * its title menu flag on in initialize, and the disabled look.
	 */
	class MenuStatus
	{
		String file;
		int page;
		int x;
		int y;
		boolean flag;
		boolean disabled;
		
		MenuStatus(String _file, int _page, int _x, int _y, boolean _flag, boolean _disable)
		{
			file = _file;
			page = _page;
			x = _x;
			y = _y;
			flag = _flag;
			disabled = _disable;
		}
	}

	/**
	 * Names follow the Menu* order, 18 entries; an index of 18 or more gives null.
	 */
	public String getFlagName(int index)
	{
		String[] menu_flag = {"Start", "Continue", "CGMode", "BGMMode", "MemoryMode", "MemoryMode2", "Config", "Site", "End", "Extra", "Gallery", "Return", "Return1", "Start1", "Start2", "Start3", "Start4", "Start5"};
		if (index < menu_flag.length)
		{
			return menu_flag[index];
		}
		else
		{
			return null;
		}
	}
	
	TTitleMenu(Context context)
	{
		avg = (Avg)context;
		phase = PNone;
		playVoice = true;
		tview = new TView();
		listMenu = new ArrayList<MenuStatus[]>();
		listOffset = new ArrayList<TPoint>();
		listImage = new ArrayList<String>();
		listBGM = new ArrayList<String>();
		listSE = new ArrayList<String>();
		
		List<String> lines = avg.tstorage.loadText("listtitle.txt");
		
		// Current section: 0 [flag] (its lines are ignored), 1 [menu], 2 [image], 3 [bgm], 4 [se].
		// Starting at 0 means lines before any header are ignored.
		int y = 0;
		for (int i = 0; i < lines.size(); i++)
		{
			String s = lines.get(i).trim();

			if (s.length() == 0) { continue; }
			if (';' == s.charAt(0)) { continue; }
			
			if ("[flag]".equals(s))
				y = 0;
			else if ("[menu]".equals(s))
			{
				// Each [menu] header opens a new set, and the following menu lines write into the
				// newest set (size - 1).
				listMenu.add(new MenuStatus[MenuBufferCount]);
				listOffset.add(new TPoint());
				y = 1;
			}
			else if ("[image]".equals(s))
			{
				y = 2;
			}
			else if ("[bgm]".equals(s))
			{
				y = 3;
			}
			else if ("[se]".equals(s))
			{
				y = 4;
			}
			else
			{
				// Splits at the first colon, e.g. "start: btn,0,40,300" gives cmd "start" and parm
				// "btn,0,40,300". cmd is not trimmed, so "start :" matches no command.
				int pos = s.indexOf(':');
				String cmd = s.substring(0, pos);
				String parm = s.substring(pos + 1).trim();
				
				switch(y)
				{
				case 0:
					break;
					
				case 1:
					// Unknown commands are ignored; a repeated command overwrites the earlier
					// entry in the same slot.
					if ("start".equals(cmd))
						setTMenu(listMenu.size() - 1, MenuStart, parm);
					else if ("continue".equals(cmd))
						setTMenu(listMenu.size() - 1, MenuContinue, parm);
					else if ("cgmode".equals(cmd))
						setTMenu(listMenu.size() - 1, MenuCGMode, parm);
					else if ("bgmmode".equals(cmd))
						setTMenu(listMenu.size() - 1, MenuBGMMode, parm);
					else if ("memorymode".equals(cmd))
						setTMenu(listMenu.size() - 1, MenuMemoryMode, parm);
					else if ("memorymode2".equals(cmd))
						setTMenu(listMenu.size() - 1, MenuMemoryMode2, parm);
					else if ("config".equals(cmd))
						setTMenu(listMenu.size() - 1, MenuConfig, parm);
					else if ("site".equals(cmd))
						setTMenu(listMenu.size() - 1, MenuSite, parm);
					else if ("end".equals(cmd))
						setTMenu(listMenu.size() - 1, MenuEnd, parm);
					else if ("extra".equals(cmd))
						setTMenu(listMenu.size() - 1, MenuExtra, parm);
					else if ("gallery".equals(cmd))
						setTMenu(listMenu.size() - 1, MenuGallery, parm);
					else if ("return".equals(cmd))
						setTMenu(listMenu.size() - 1, MenuReturn, parm);
					else if ("return1".equals(cmd))
						setTMenu(listMenu.size() - 1, MenuReturn1, parm);
					else if ("start1".equals(cmd))
						setTMenu(listMenu.size() - 1, MenuStart1, parm);
					else if ("start2".equals(cmd))
						setTMenu(listMenu.size() - 1, MenuStart2, parm);
					else if ("start3".equals(cmd))
						setTMenu(listMenu.size() - 1, MenuStart3, parm);
					else if ("start4".equals(cmd))
						setTMenu(listMenu.size() - 1, MenuStart4, parm);
					else if ("start5".equals(cmd))
						setTMenu(listMenu.size() - 1, MenuStart5, parm);
					else if ("offset".equals(cmd))
					{
						// "offset: x,y" replaces the set's offset; with fewer than two fields the
						// offset created at the header stays.
						String sp[] = parm.split(",");
						if (sp.length >= 2)
							listOffset.set(
								listOffset.size() - 1,
								new TPoint(Integer.parseInt(sp[0]), Integer.parseInt(sp[1]))
								);
					}
					break;
					
				case 2:
					listImage.add(parm);
					break;
					
				case 3:
					listBGM.add(parm);
					break;
					
				case 4:
					listSE.add(parm);
					break;
				}
			}
		}
	}
	
	/**
	 * parm fields are file, page, x, y, then an optional "true" flag and an optional "disabled".
	 * E.g. "btn_cg,1,40,300,true,disabled" gives page 1 at (40,300) with flag and disabled both
	 * true. At least four fields are needed.
	 */
	private void setTMenu(int index, int pos, String parm)
	{
		String[] sp = parm.split(",");
	
		boolean flag = (sp.length >= 5) ? (sp[4].trim().equals("true")) : false;
		boolean disabled = (sp.length >= 6) ? (sp[5].trim().equals("disabled")) : false;
		
		listMenu.get(index)[pos] = new MenuStatus(sp[0].trim(), Integer.parseInt(sp[1].trim()), Integer.parseInt(sp[2].trim()), Integer.parseInt(sp[3].trim()), flag, disabled);
	}
	
	/**
	 * Mode 1 keeps page and cursor as they were; every other mode resets paging to page 0 and
	 * stores the mode. Both paths reinitialize.
	 */
	public void start(int _mode) {
		if (_mode == 1) {
			if (this.memoryType == 0)
				mode = ModeMemoryMode;
			else
				mode = ModeMemoryMode2;
		}
		else {
			tview.cursor = 0;
			tview.page = 0;
			selected = -1;
			page = 0;
			mode = _mode;
		}
		
		initialize();
	}
	
	public void restart()
	{
		initialize();
	}
	
	/**
	 * Must run before tick, render or keyAction, since it fills items and sets phase PInitialize.
	 * Rebuilding also clears the local script, local flags and log, so the title always starts
	 * from a clean game state.
	 */
	public void initialize()
	{

		avg.tMessageBeta.initialize();
		avg.tCanvasDelta.setLayer(
			"bg",
			"black",
			0,
			0,
			1.0f,
			0,
			255,
			0
			);
		
		if (bg != null)
			bg.recycle();
		
		items = null;
		System.gc();
		
		// A fresh array on each call; slots with no entry in the set stay null and are skipped
		// everywhere.
		items = new TMenu[MenuBufferCount];

		int menu = avg.globaldata.flags.getGlobalFlagInt("$title_menu");
		MenuStatus[] st = listMenu.get(menu);

		TPoint offset = listOffset.get(menu);
		for (int i = 0; i < MenuBufferCount; i++)
		{
			if (st[i] != null)
			{
				// A true flag enables the button in the global flags; a false flag never turns it
				// off.
				if (st[i].flag)
				{
					avg.globaldata.flags.setTitleMenuFlag(i, true);
				}
				boolean dis = st[i].disabled;
				// Position is entry plus set offset, e.g. x 40 with offset (10,20) is drawn at x
				// 50.
				items[i] = new TMenu(avg.tstorage.loadImage(st[i].file), st[i].x + offset.x, st[i].y + offset.y, dis);
			}
		}
		
		if (bg != null)
		{
			bg.recycle();
			bg = null;
		}
		bg = avg.tstorage.loadImage(listImage.get(avg.globaldata.flags.getGlobalFlagInt("$title_image")));
		avg.tmediaplayer.stopall(true);
		// The BGM name is chosen here but only played in PLoadBGM, after the download and help
		// steps.
		bgm = listBGM.get(avg.globaldata.flags.getGlobalFlagInt("$title_bgm")) + ".snd";
		if (listSE.size() > 0)
		{
			String temp = listSE.get(avg.globaldata.flags.getGlobalFlagInt("$title_se"));
			// A comma list picks one name at random: "se_a,se_b" gives each a 1/2 chance.
			// Math.random is below 1, so the index stays below sp.length.
			if (temp.indexOf(",") != -1)
			{
				String sp[] = temp.split(",");
				se = sp[(int)(Math.random() * sp.length)] + ".resogg";
			}
			else
			{
				se = temp + ".resogg";
			}
			avg.tmediaplayer.play(1, se, false, 1);
		}
		
		// The trial logo is loaded once and kept across reinitializations.
		if (trial == null && !avg.settings.trialDisabled)
			trial = avg.tstorage.loadImage("trial");
		
		// The site button is shown only while not bought; saveGlobalData then stores the flags set
		// above.
		avg.globaldata.flags.setTitleMenuFlag(MenuSite, !avg.authentication.bought);
		avg.tstorage.saveGlobalData();
		
		tview.visible = true;
		avg.setGameMenuEnabled(false);
		avg.memoryScriptFile = null;
		avg.memoryLabelName = null;
		avg.localdata.script.initialize();
		avg.localdata.flags.initialize();
		
		avg.tlog.clear();
		
		phase = PInitialize;
	}
	
	public void hide()
	{
		if (tview != null)
			tview.visible = false;
	}
	
	public void tick(TKey key)
	{
		// While the save/load screen is visible, title input is not processed at all.
		if (avg.tSaveLoad.getVisible())
			return;
		
		switch (phase)
		{
		case PInitialize:
			
			avg.tCanvasDelta.setWipe("fade", 0);
			avg.tCanvasDelta.invalidate();
	
			// Trial play disabled and not bought leads to the error dialog and then app finish.
			if (avg.settings.trialDisabled && !avg.authentication.bought)
			{
				phase = PTitleErrClose;
				return;
			}
			
			if (checkDownLoad)
			{
				phase = PLoadBGM;
				initTitleHelp();
				break;
			}
			
			phase = PLoadBGM;
			boolean bought = avg.authentication.bought;
			// Scans the XML for "file" tags if bought, else "trial" tags. The first file checkFile
			// rejects sets the downloaded state to 0 and stops the scan; parse errors end the scan
			// without a message.
			if (!avg.settings.downloadDisabled)
			{
				XmlResourceParser xp = avg.getResources().getXml(R.xml.xml_downloadfiles2);
				try{
					for (int event = xp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xp.next())
					{
						if (event == XmlPullParser.START_TAG)
						{
							if (xp.getName().equals(bought ? "file" : "trial"))
							{
								if (!avg.tstorage.checkFile(xp.nextText()))
								{
									avg.globaldata.environment.setDownloadedFiles(0);
									break;
								}
							}
						}
					}
				} catch(IOException e) {
				} catch(XmlPullParserException e) {
				}
				xp.close();
			}
			else
			{
				// With downloads disabled, the state is marked 2 and the user treated as bought,
				// so no download starts below.
				avg.globaldata.environment.setDownloadedFiles(2);
				bought = true;
			}
			
			// Bought users download unless the state is 2; others only when it is 0. E.g. state 1
			// starts a download for a bought user but not for a trial user.
			int anum = avg.globaldata.environment.getDownloadedFiles();
			if (bought)
			{
				if (anum != 2)
				{
					avg.tDownloadFiles2.start(true);
					phase = PCheckDownLoad;
				}
			}
			else
			{
				if (anum == 0)
				{
					avg.tDownloadFiles2.start(false);
					phase = PCheckDownLoad;
				}
			}
			// Help is shown now only if no download started; otherwise it follows a finished
			// download.
			if (phase == PLoadBGM)
				initTitleHelp();
			checkDownLoad = true;
			break;
			
		case PCheckDownLoad:
			// When the downloader is done, a cancel shows an exit dialog and parks the phase at
			// -1; any other result goes on to help and BGM.
			if (!avg.tDownloadFiles2.isBusy())
			{
				if (avg.tDownloadFiles2.getResult() == TDownloadFiles2.ResultCancel)
				{
					AlertDialog.Builder m_alertDlg = new AlertDialog.Builder(avg);
					m_alertDlg.setMessage("処理を中断しました\nゲームを終了します");
		            m_alertDlg.setPositiveButton("確認", new DialogInterface.OnClickListener(){
		                public void onClick(DialogInterface dialog, int whichButton){
		                	phase = PEnd;
		                }
		            });
		            
		            m_alertDlg.setOnCancelListener(new DialogInterface.OnCancelListener(){
						public void onCancel(DialogInterface dialog)
		            	{
		                	phase = PEnd;
		            	}
		            });
		            m_alertDlg.setCancelable(true);
		            m_alertDlg.create().show();
		            phase = -1;
		            break;
				}
				else
				{
					phase = PLoadBGM;	
					initTitleHelp();
				}
			}
			break;
			
		case PLoadBGM:
			// Loops the title BGM on channel 0. Returning from the BGM and memory screens comes
			// back here so the title music restarts.
			avg.tmediaplayer.play(0, bgm, true, 0);
			phase = PTick;
			break;
			
		case PTick:
			
			// A pending memory mode from start(1) reopens that screen on the first input tick.
			if (mode == ModeMemoryMode) {
				mode = ModeNormal;
				avg.tmemorymode.show();
				phase = PTickMemoryMode;
				break;
			}
			else if (mode == ModeMemoryMode2) {
				mode = ModeNormal;
				avg.tmemorymode2.show();
				phase = PTickMemoryMode2;
				break;
			}
			else if (mode == ModeStart1)
			{
				mode = ModeNormal;
			}
			// Back is handled before buttons so it never reaches keyAction.
			if (key.getKeyCode() == KeyEvent.KEYCODE_BACK)
			{
				if (page == 1)
				{
					page = 0;
					avg.tCanvasDelta.setWipe("fade", 0);
				}
				else
				{
					avg.avgFinish();
				}
				break;
			}
			
			// keyAction returns a button index only on release over a focused button; -1 matches
			// no case.
			switch (keyAction(key))
			{
			case MenuStart:
				avg.tmediaplayer.stop(0, true);
				bg = null;
				tview.visible = false;
				avg.tMessageBeta.initialize();
				avg.cleanScript();
				avg.tCanvasDelta.setLayer("bg", "black", 0, 0, 1.0f, 0, 255, 0);
				avg.tCanvasDelta.setWipe("fade", 1000);
				avg.setPhase(40);
				break;
				
			// Unlike MenuStart, this does not reset the bg layer to black before the fade.
			case MenuStart1:
				avg.tmediaplayer.stop(0, true);
				bg = null;
				tview.visible = false;
				avg.tCanvasDelta.setWipe("fade", 1000);
				avg.tMessageBeta.initialize();
				avg.cleanScript();
				avg.setPhase(40);
				break;

			case MenuStart2:
				avg.tmediaplayer.stop(0, true);
				bg = null;
				tview.visible = false;
				avg.tCanvasDelta.setLayer("bg", "black", 0, 0, 1.0f, 0, 255, 0);
				avg.tCanvasDelta.setWipe("fade", 1000);
				avg.tMessageBeta.initialize();
				avg.cleanScript();
				// Start2 to Start5 load their startup script and set ModeStart1, which getMode
				// reports.
				avg.tScript.loadScript(avg.settings.startupScript01);
				avg.setPhase(45);
				mode = ModeStart1;
				break;

			case MenuStart3:
				avg.tmediaplayer.stop(0, true);
				bg = null;
				tview.visible = false;
				avg.tCanvasDelta.setLayer("bg", "black", 0, 0, 1.0f, 0, 255, 0);
				avg.tCanvasDelta.setWipe("fade", 1000);
				avg.tMessageBeta.initialize();
				avg.cleanScript();
				avg.tScript.loadScript(avg.settings.startupScript02);
				avg.setPhase(45);
				mode = ModeStart1;
				break;

			case MenuStart4:
				avg.tmediaplayer.stop(0, true);
				bg = null;
				tview.visible = false;
				avg.tCanvasDelta.setWipe("fade", 1000);
				avg.tMessageBeta.initialize();
				avg.cleanScript();
				avg.tScript.loadScript(avg.settings.startupScript03);
				avg.setPhase(45);
				mode = ModeStart1;
				break;

			case MenuStart5:
				avg.tmediaplayer.stop(0, true);
				bg = null;
				tview.visible = false;
				avg.tCanvasDelta.setWipe("fade", 1000);
				avg.tMessageBeta.initialize();
				avg.cleanScript();
				avg.tScript.loadScript(avg.settings.startupScript04);
				avg.setPhase(45);
				mode = ModeStart1;
				break;

			case MenuContinue:
				avg.tSaveLoad.showLoad(6);
				break;
				
			case MenuCGMode:
				avg.tcgmode.show();
				phase = PTickCGMode;
				break;
				
			case MenuBGMMode:
				avg.tbgmmode.show();
				phase = PTickBGMMode;
				break;
				
			case MenuMemoryMode:
				avg.tmemorymode.show();
				phase = PTickMemoryMode;
				break;
				
			case MenuMemoryMode2:
				avg.tmemorymode2.show();
				phase = PTickMemoryMode2;
				break;

			case MenuConfig:
				avg.tconfig.show();
				break;
				
			case MenuSite:
				showPurchaseDialog();
				break;
				
			case MenuEnd:
				avg.avgFinish();
				break;
				
			case MenuExtra:
				page = 1;
				break;
				
			case MenuGallery:
				page = 2;
				break;
				
			case MenuReturn:
				page = 0;
				break;
				
			case MenuReturn1:
				page = 1;
				break;
			}
			break;
		case PTickCGMode:
			// Sub-screen tick returns false once it closes; control then returns here.
			if (!avg.tcgmode.tick(key))
			{
				phase = PTick;
			}
			break;
		case PTickBGMMode:
			if (!avg.tbgmmode.tick(key))
			{
				phase = PLoadBGM;
				playVoice = false;
			}
			break;
		case PTickMemoryMode:
			if (!avg.tmemorymode.tick(key))
			{
				// A non-null memoryScriptFile means a scene was picked; the scene starts and
				// memoryType records which list to reopen.
				if (avg.memoryScriptFile != null)
				{
					avg.tCanvasDelta.setLayer("bg", "black", 0, 0, 1.0f, 0, 255, 0);
					avg.tCanvasDelta.setWipe("fade", 1000);
					avg.setPhase(44);
					bg = null;
					tview.visible = false;
					playVoice = false;
					mode = ModeStart1;
					memoryType = 0;
				}
				else
				{
					phase = PLoadBGM;
					playVoice = false;
				}
			}
			break;
		case PTickMemoryMode2:
			if (!avg.tmemorymode2.tick(key))
			{
				if (avg.memoryScriptFile != null)
				{
					avg.tCanvasDelta.setLayer("bg", "black", 0, 0, 1.0f, 0, 255, 0);
					avg.tCanvasDelta.setWipe("fade", 1000);
					avg.setPhase(44);
					bg = null;
					tview.visible = false;
					playVoice = false;
					mode = ModeStart1;
					memoryType = 1;
				}
				else
				{
					phase = PLoadBGM;
					playVoice = false;
				}
			}
			break;
		case PTick2:
			break;
		case PEnd:
			avg.avgFinish();
			break;
		case PTitleErrClose:
			phase = PTitleErrCloseWait;
			showErrorDialog("購入認証が行われておりません。");
			break;
		case PTitleHelpMode:
			if(!tthelp.tick(key))
			{
				phase = PLoadBGM;
			}
			break;
		default:
			break;
		}
		
		// Back is consumed after every phase so later handlers do not act on it again.
		if (key.getKeyCode() == KeyEvent.KEYCODE_BACK)
			key.setKeyCode(KeyEvent.KEYCODE_UNKNOWN);
	}
	
	/**
	 * True while a sub-screen or the help screen owns input.
	 */
	public boolean isBusy()
	{
		return
		phase == PTickCGMode
		|| phase == PTickBGMMode
		|| phase == PTickMemoryMode
		|| phase == PTickMemoryMode2
		|| phase == PTitleHelpMode ;
	}

	/**
	 * Status 1 focuses the button under the down point. 4, 5 and 6 clear focus, consume the key
	 * and return the focused button. 8 and 9 keep focus only while both down and current points
	 * lie in the same button. 7 clears focus and consumes the key if it went down on a button.
	 * Only non-null, flag-enabled buttons on the current page take part.
	 */
	private int keyAction(TKey key)
	{
		int ACT_NONE = -1;
		TPoint pos;
		
		int status = key.getStatus();
		
		if (status == 1)
		{
			pos = key.getDownPoint();
			for (int i = 0; i < items.length; i++)
			{
				if (items[i] != null && avg.globaldata.flags.getTitleMenuFlag(i) && checkButton(i))
				{
					if(pos != null && items[i].checkPos(pos.x, pos.y))
					{
						items[i].setFocused(true);
						break;
					}
				}
			}
		}
		else if (status == 4 || status == 5 || status == 6)
		{
			int obj = ACT_NONE;
			for (int i = 0; i < items.length; i++)
			{
				if (items[i] != null && avg.globaldata.flags.getTitleMenuFlag(i) && checkButton(i))
				{
					// getFocused is false for disabled buttons, so they are never returned; if
					// several were focused, the highest index wins.
					if (items[i].getFocused())
					{
						obj = i;
					}
					items[i].setFocused(false);
				}
			}
			
			key.clear();
			key.clearKeyCode();
			
			if (obj != -1)
			{
				return obj;
			}
		}
		else if(status == 8 || status == 9)
		{
			pos = key.getDownPoint();
			TPoint current = key.getCurrentPoint();
			for (int i = 0; i < items.length; i++)
			{
				if (items[i] != null && avg.globaldata.flags.getTitleMenuFlag(i) && checkButton(i))
				{
					if (pos == null || current == null)
						items[i].setFocused(false);
					else if(items[i].checkPos(pos.x, pos.y) && items[i].checkPos(current.x, current.y))
					{
						items[i].setFocused(true);
					}
					else
					{
						items[i].setFocused(false);
					}
				}
			}
		}
		else if (status == 7)
		{
			pos = key.getDownPoint();
			for (int i = 0; i < items.length; i++)
			{
				if (items[i] != null && avg.globaldata.flags.getTitleMenuFlag(i) && checkButton(i))
				{
					if (pos != null && items[i].checkPos(pos.x, pos.y))
					{
						key.clear();
						key.clearKeyCode();
					}
					items[i].setFocused(false);
				}
			}
		}
		return ACT_NONE;
	}
	
	/**
	 * Compares the entry's page with the shown page in the current $title_menu set. Callers test
	 * items[i] first, which is non-null only where the set has an entry.
	 */
	private boolean checkButton(int button)
	{
		int menu = avg.globaldata.flags.getGlobalFlagInt("$title_menu");
		return listMenu.get(menu)[button].page == page;
	}
	
	
	/**
	 * Buttons use the same filter as keyAction, so only drawn buttons can be touched.
	 */
	public void render(Canvas canvas)
	{
		if (tview.visible)
		{
			
			
			if (bg != null)
			{
				TF.DrawBitmap(canvas, bg, 0, 0);
			}
			else
			{
				canvas.drawRGB(0, 0, 0);
			}
			
			if (trial != null && !avg.authentication.bought)
				TF.DrawBitmap(canvas, trial, avg.settings.trialLogoX, avg.settings.trialLogoY);
			
			for (int i = 0; i < items.length; i++)
			{
				if (items[i] != null && avg.globaldata.flags.getTitleMenuFlag(i) && checkButton(i))
				{
					items[i].render(canvas);
				}
			}
		}
	}
	
	/**
	 * The image holds three equal rows stacked vertically: normal, focused, disabled.
	 */
	class TMenu
	{
		private int x;
		private int y;
		private boolean visible;
		private boolean focus;
		private Bitmap image;
		private boolean disabled;
		
		TMenu(Bitmap _image, int _x, int _y, boolean flag)
		{
			image = _image;
			x = _x;
			y = _y;
			visible = true;
			focus = false;
			disabled = flag;
		}
		
		public void render(Canvas canvas)
		{
			if (image != null && visible == true)
			{
				int sx = 0;
				int sw = image.getWidth();
				int sh, sy;
				// E.g. a 90 pixel tall image gives rows of 30: normal from 0, focused from 30,
				// disabled from 60. Integer division drops any remainder.
				sh = image.getHeight() / 3;
				
				if(disabled)
				{
					sy = sh * 2;
					canvas.drawBitmap(
						image,
						new Rect(sx, sy, sx + sw, sy + sh),
						new Rect(x, y, x + sw, y + sh),
						null
						);
				}
				else if (focus)
				{
					sy = sh;
					canvas.drawBitmap(
						image,
						new Rect(sx, sy, sx + sw, sy + sh),
						new Rect(x, y, x + sw, y + sh),
						null
						);
				}
				else
				{
					sy = 0;
					canvas.drawBitmap(
						image,
						new Rect(sx, sy, sx + sw, sy + sh),
						new Rect(x, y, x + sw, y + sh),
						null
						);
				}
			}
		}
		
		public void setPos(int _x, int _y)
		{
			x = _x;
			y = _y;
		}
		
		public int getX()
		{
			return x;
		}
		
		public int getY()
		{
			return y;
		}
		
		/**
		 * Hit test over one row's area, left and top inclusive, right and bottom exclusive.
		 */
		public boolean checkPos(int _x, int _y)
		{
			return (getVisible()
				&& x <= _x && _x < x + image.getWidth()
				&& y <= _y && _y < y + image.getHeight() / 3
				);
		}
		
		public void setVisible(boolean _visible)
		{
			visible = _visible;
		}
		
		public boolean getVisible()
		{
			return (visible == true && image != null);
		}
		
		/**
		 * A change of focus forces an immediate redraw with no fade.
		 */
		public void setFocused(boolean _focus)
		{
			if (focus != _focus)
			{
				avg.tCanvasDelta.setWipe("fade", 0);
				avg.tCanvasDelta.invalidate();
			}
			
			focus = _focus;
		}
		
		public boolean getFocused()
		{
			return (disabled == false) && (focus == true) && (image != null); 

		}
	}
	
	class TView
	{
		boolean visible;
		int page;
		int cursor;
	}
	
	public void showPurchaseDialog()
	{
		avg.tAuthentication.showPurchaseDialog();
	}
	
	/**
	 * Re-evaluates the site button after the purchase state changes and redraws at once.
	 */
	public void siteButtonhide()
	{
		avg.globaldata.flags.setTitleMenuFlag(MenuSite, !avg.authentication.bought);
		avg.tCanvasDelta.setWipe("fade", 0);
		avg.tCanvasDelta.invalidate();
	}
	
	/**
	 * The help screen is created once; if it is available the phase becomes PTitleHelpMode until
	 * it closes, which leads to PLoadBGM. Otherwise the phase stays as the caller set it.
	 */
	private void initTitleHelp()
	{
		if (tthelp == null)
			tthelp = new TTitleHelp(avg);
		if (tthelp.checkAvailable())
		{
			phase = PTitleHelpMode;
			tthelp.createFrame();
		}
	}
	
	public int getMode()
	{
		return mode;
	}
	
	/**
	 * The wait phase does nothing in tick; closing or cancelling the dialog sets PEnd, and the
	 * next tick finishes the app.
	 */
	private void showErrorDialog(String message)
	{
		phase = PTitleErrCloseWait;
		AlertDialog.Builder m_alertDlg = new AlertDialog.Builder(avg);
		m_alertDlg.setIcon(R.drawable.icon);
		m_alertDlg.setMessage(message);
		m_alertDlg.setPositiveButton("閉じる", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton){
				phase = PEnd;
			}
		});
		
		m_alertDlg.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog)
			{
				phase = PEnd;
			}
		});
		m_alertDlg.setCancelable(true);
		m_alertDlg.create().show();
	}
}
