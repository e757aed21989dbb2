/*
 * Draws a route chart over the game's FrameLayout and lets the player jump back to an earlier
 * script from it. showFlowChart parses the chart entries once from the flowchart XML resource,
 * then builds a background image, a scrolling layer of nodes, lines and dates whose global flags
 * are set, and a fixed layer of buttons, and scrolls to the node of the current script. One shared
 * click listener acts by phase: a node click fills the popup and records nextscript and nextlabel,
 * a popup click opens a confirm dialog, and confirming loads the root file at that label and
 * closes the chart. back slides the view out and then clearView releases it, while tick and
 * getVisible report the state to the caller.
 */
package jp.garrerix.sorceryjokers;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TFlowChart {

	/**
	 * The Context given to the constructor, cast to Avg; every image load, flag lookup, sound and
	 * script call goes through it.
	 */
	private Avg avg;
	FrameLayout layout;
	RelativeLayout popuplayout;				//ポップアップ表示用の背景
	RelativeLayout mainlayout;
	ImageView mapswitchButton;
	float imageScale;
	int flowchart_width;
	int flowchart_height;
	/**
	 * Each of the three shape arrays holds three images loaded in reverse name order, so index 0
	 * holds the image whose name ends in 3; scrollview_Create picks the index from the node's flag
	 * value.
	 */
	Bitmap[] maru;
	Bitmap[] hishigata;
	Bitmap[] shikaku;
	/**
	 * Index 0 is shown on the date button while timestamp_switch is true, index 1 while it is
	 * false.
	 */
	Bitmap[] timeswitch;
	/**
	 * Raw text of each file element in the XML, one comma-separated chart entry per string, parsed
	 * into flowchart_objects in the same order.
	 */
	ArrayList<String> flowData;
	FlowObject[] flowchart_objects;
	ScrollView scrollView;
	RelativeLayout fixationView;		//固定表示用のVIew
	RelativeLayout timestamplayout;		//スクロールする日付だけのVIew
	/**
	 * Holds a ypos already multiplied by canvasScale; the scroll step multiplies it again by
	 * imageScale.
	 */
	int scrollY;						//現在のスクリプト位置までスクロールする為の場所
	ImageView timestampButton;			//日付表示の切り替えの為のボタン
	ImageView flowchartfrontimage;
	boolean createflg;
	RelativeLayout dialoglayout;		//ダイアログ表示用の背景
	String rootfile;					//ルートチャートのファイル名
	String nowScript;					//現在のスクリプト位置
	/**
	 * Jump target set by the last node click; while nextscript is empty a popup click opens no
	 * dialog, and back empties it.
	 */
	String nextscript;
	String nextlabel;
	String mapid;						//現在表示しているマップ（ルートチャートは２種）
	int ybuffer;
	int xbuffer;

	int pattern;						//呼び出しパターン（PATTERN01/PATTERN02）
	
	boolean timestamp_switch;			//日付表示の切り替え用　（true:表示  false:非表示）

	//GridView関連
	GridView gridView;
	private ArrayList<String> gridItems;
	private ArrayAdapter<String> gridAdapter;

	private static final int MemoryModeBackgroundColor = -536405452;	//メモリーリストの背景色設定
	private static final int MemoryModeSelectCursorColor = -2147018188;	//カーソル・フォーカス位置の色設定（青色）
	private static final int MemoryModeEnabledColor = 0xFFFFFFFF;	//選択可能シーンの色（白)
	private static final int MemoryModeDisabledColor = 0xFF808080;	//選択出来ないシーンの色（グレー）
	private static final int FontSize = 24;								//フロンチャートのフォントサイズ

	public static final int STATUSNONE = 0;					//状態なし
	public static final int SHOWWAIT = 1;					//ポップアップ表示待ち
	public static final int DIALOGWAIT = 2;					//ダイアログ表示待ち
	public static final int BACKWAIT = 3;					//クローズ処理中（タッチ操作を受け付けない）
	public static final int BACKEND = 4;					//終了処理
	public static final int CLOSEVIEWWAIT = 5;				//クローズ待ち

	public static final int PATTERN01 = 10;			//通常の呼び出し
	public static final int PATTERN02 = 11;			//back()で閉じない呼び出し

	public final static int MAP_CHANGE = 12;	//マップ切り替え
	public final static int MAP_KEEP = 13;		//マップ維持

	// 日付スイッチのスイッチON/OFF
	public final static int TIMESWITCH = 24;

	/**
	 * One of the status constants; it gates the click listener and back while closing and drives
	 * tick.
	 */
	private int phase;
	private final int FP = FrameLayout.LayoutParams.FILL_PARENT;
	private final int WC = FrameLayout.LayoutParams.WRAP_CONTENT;

	/**
	 * Only stores the chart size and starting state, map01 with dates shown; images and chart
	 * entries load on the first showFlowChart.
	 */
	public TFlowChart(Context context, FrameLayout layout_arg, TScreenStatus tScreenStatus) {
		super();
		avg = (Avg) context;
		flowchart_width = tScreenStatus.surfaceWidth;
		flowchart_height = tScreenStatus.surfaceHeight;
		layout = layout_arg;
		scrollY = 0;
		flowData = new ArrayList<String>();
		nowScript = "";
		nextscript = "";
		nextlabel = "";
		mapid = "map01";
		timestamp_switch = true;
	}

	//メモリ開放
	public void clearView() {
		popuplayout = null;
		flowchartfrontimage = null;
		dialoglayout = null;
		// scrollView and mainlayout are dereferenced here, so this may only run after
		// showFlowChart has built them; removing mainlayout from the host layout is what takes the
		// chart off screen and makes getVisible false.
		scrollView.removeAllViews();
		scrollView = null;
		fixationView = null;
		timestamplayout = null;
		timestampButton =null;
		mapswitchButton = null;
		mainlayout.removeAllViews();
		layout.removeView(mainlayout);
		mainlayout = null;
		
	}
	
	/**
	 * With PATTERN01 the delegate overwrites nowScript with the running script's status name, so
	 * the argument only takes effect with other patterns.
	 */
	public void showFlowChart(int pattern_arg, String nowScript_arg) {
		nowScript = nowScript_arg;
		showFlowChart(pattern_arg);
	}
	/**
	 * initItems must finish before scrollview_Create, which reads flowchart_objects and the
	 * timeswitch images.
	 */
	public void showFlowChart(int pattern_arg) {
		if(pattern_arg == PATTERN01) {
			nowScript = avg.localdata.script.getStatus().getName();
		}

		Log.v("scroll view","showFlowChart");
		pattern = pattern_arg;
		// Parsing and image loading happen once per instance; later opens reuse them, while every
		// view below is created anew on each open.
		if (!createflg) {
			initItems(); //要素の読み込み
			createflg = true;
		}
		phase = SHOWWAIT;
		mainlayout = new RelativeLayout(avg);
		int displayWidth = avg.tCanvasDelta.getWidth();
		int displayHeight = avg.tCanvasDelta.getHeight();
		imageScale = avg.tScreenStatus.magnification;
		Matrix matrix = new Matrix();
		matrix.setScale(imageScale, imageScale);
		Bitmap bitmap = loadImage("routejump_main");
		// The background bitmap scaled by the screen magnification sets mainlayout's size; for
		// example a 960x540 image at 1.5 gives 1440x810.
		int bitmapScrollWidth = (int)(bitmap.getWidth() * imageScale);
		int bitmapScrollHeight = (int)(bitmap.getHeight() * imageScale);
		 RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bitmapScrollWidth,bitmapScrollHeight);
		params.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
		layout.addView(mainlayout,params);
		
		ViewGroup.MarginLayoutParams mlpframe = (ViewGroup.MarginLayoutParams)mainlayout.getLayoutParams();
		// This cast only works after addView, because getLayoutParams is null until the view has a
		// parent; every imageSetMargin call relies on the same order.
		mlpframe.setMargins(avg.tScreenStatus.left, avg.tScreenStatus.top,0, 0);
		flowchartfrontimage = new ImageView(avg);
		flowchartfrontimage.setImageBitmap(bitmap);
		// MATRIX makes the bitmap draw through the scale matrix instead of being fitted to the
		// view bounds.
		flowchartfrontimage.setScaleType(ImageView.ScaleType.MATRIX);
		flowchartfrontimage.setImageMatrix(matrix);
		mainlayout.addView(flowchartfrontimage,params);
		android.view.ViewGroup.MarginLayoutParams mlp = (android.view.ViewGroup.MarginLayoutParams)flowchartfrontimage.getLayoutParams();
		mlp.width = bitmapScrollWidth;
		mlp.height = bitmapScrollHeight;
		flowchartfrontimage.setLayoutParams(mlp);
		// MAP_KEEP lets scrollview_Create take scrollY and mapid from the current script's node,
		// so the chart opens on that node's map.
		scrollview_Create(MAP_KEEP);

		// Each child starts one own height below its place and slides up to it over 300 ms,
		// speeding up as it goes.
		TranslateAnimation animation = new TranslateAnimation(
		         Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
		         Animation.RELATIVE_TO_SELF, 1.0f,  Animation.RELATIVE_TO_SELF, 0.0f
		         );
		animation.setDuration(300);
		animation.setInterpolator(new AccelerateInterpolator()); 
		LayoutAnimationController synchroAnimer = new LayoutAnimationController(animation);
		mainlayout.setLayoutAnimation(synchroAnimer);
		
		// Added after the chart layers so it draws above them; its unscaled area at 605,115 sized
		// 340x147 receives the label and thumbnail of a clicked node.
		popuplayout = new RelativeLayout(avg);
		mainlayout.addView(popuplayout);
		popuplayout.setOnClickListener(clicked);
		imageSetMargin(popuplayout, 605, 115, 340, 147, imageScale);
		//scrollYの位置が画面中央に来るようにスクロール
		scrollView.post(new Runnable() {
			public void run() {
				// Runs in a posted Runnable so the ScrollView has been laid out and has a height;
				// e.g. scrollY 800, imageScale 1.5 and height 600 scroll to 1200 - 300 = 900,
				// centring the node.
				int scrollPos = (int)(scrollY * imageScale  - scrollView.getHeight() / 2);
				Log.v("scrollY=",String.valueOf(scrollPos));
				scrollView.smoothScrollTo(0, scrollPos);
			}
		});
	}

	/**
	 * Rebuilds the fixed layer and the scrolling chart for the current mapid; mapstatus decides
	 * whether the current script's node may reset scrollY and mapid.
	 */
	private void scrollview_Create(int mapstatus) {
		// Removing the old layers first keeps a map change from stacking a second chart over the
		// first.
		mainlayout.removeView(fixationView);
		mainlayout.removeView(scrollView);
		
		scrollView = new ScrollView(avg);
		scrollView.setVerticalFadingEdgeEnabled(false);
		fixationView = new RelativeLayout(avg);
		
		timestampButton = new ImageView(avg);
		timestampButton.setImageBitmap(timeswitch[timestamp_switch ? 0 : 1]);
		timestampButton.setOnClickListener(clicked);
		timestampButton.setId(TIMESWITCH);
		fixationView.addView(timestampButton);
		imageSetMargin(timestampButton, 450, 500, timeswitch[0].getWidth(), timeswitch[0].getHeight(),imageScale);

		// This local layout shadows the field of the same name; it holds the node images and is
		// the ScrollView's only child.
		RelativeLayout layout = new RelativeLayout(avg);
		timestamplayout = new RelativeLayout(avg);
		timestamplayout.setVisibility(timestamp_switch ? View.VISIBLE : View.INVISIBLE);
		// スクロールの場所を設定
		int x = -1;
		// x ends as the index of the first entry listing nowScript, or -1 if none does; setting j
		// and i to their lengths leaves both loops at once.
		for (int i = 0; i < flowchart_objects.length; i++) {
			// script holds colon-separated script names, any of which counts as this node.
			String[] word = flowchart_objects[i].script.split(":");
			for (int j = 0; j < word.length; j++) {
				if (nowScript.equals(word[j])) {
					// On MAP_CHANGE scrollY and mapid are kept, so switching maps does not snap
					// back to the map of the current node.
					if(mapstatus == MAP_KEEP) {
						scrollY = flowchart_objects[i].ypos;
						mapid = flowchart_objects[i].mapid;
					}
					x = i;
					j = word.length;
					i = flowchart_objects.length;
				}
			}
		}
		for (int i = 0; i < flowchart_objects.length; i++) {
			if(mapid.equals((flowchart_objects[i].mapid))){
				// An entry is drawn only when it is on the shown map and its global flag exists
				// with a nonzero value.
				if(avg.globaldata.flags.getGlobalFlag(flowchart_objects[i].flag) != null) {

					int flagvalue = avg.globaldata.flags.getGlobalFlagInt(flowchart_objects[i].flag);
		
					if (flagvalue != 0) {
			
						ImageView imageview = new ImageView(avg);
						imageview.setScaleType(ImageView.ScaleType.FIT_XY);
						Bitmap bitmap2 = null;
			
						if ("maru".equals(flowchart_objects[i].attribute)
								|| "hishigata".equals(flowchart_objects[i].attribute)
								|| "shikaku".equals(flowchart_objects[i].attribute)) {
				
							// Only the three node shapes get the listener and an id equal to idx,
							// which the listener matches against the entries.
							imageview.setOnClickListener(clicked);
							imageview.setId(flowchart_objects[i].idx);
							// Flag values 3, 2 and 1 become image index 2, 1 and 0; e.g. flag 3 on
							// a maru entry uses maru[2], loaded from routejump_maru1. Any other
							// value reaches continue, which skips this entry in the outer loop.
							switch (flagvalue) { 
								case 3: 
									flagvalue = 2;
									break;
								case 2: 
									flagvalue = 1;
									break;
								case 1: 
									flagvalue = 0;
									break;
								default:
									continue;
							}
							if("maru".equals(flowchart_objects[i].attribute)) {
								bitmap2 = maru[flagvalue];
							}
							else if("hishigata".equals(flowchart_objects[i].attribute)) {
								bitmap2 = hishigata[flagvalue];
							}
							else if("shikaku".equals(flowchart_objects[i].attribute)) {
								bitmap2 = shikaku[flagvalue];
							}
						} else if ("line".equals(flowchart_objects[i].attribute)) {
							if(flagvalue != 0) {
								bitmap2 = loadImage(flowchart_objects[i].filename);
							}
						} else if("date".equals(flowchart_objects[i].attribute)) {
							// Date images go into timestamplayout so the date switch hides them
							// together while they still scroll with the chart.
							bitmap2 = loadImage(flowchart_objects[i].filename);
							imageview.setImageBitmap(bitmap2);
							timestamplayout.addView(imageview);
							imageSetMargin(imageview, flowchart_objects[i].xpos,
									flowchart_objects[i].ypos, bitmap2.getWidth(),
									bitmap2.getHeight(), imageScale);
							continue;
						} else if("kotei".equals(flowchart_objects[i].attribute)) {
							// Images in fixationView stay in place while the chart scrolls.
							bitmap2 = loadImage(flowchart_objects[i].filename);
							imageview.setImageBitmap(bitmap2);
							fixationView.addView(imageview);
							imageSetMargin(imageview, flowchart_objects[i].xpos,
									flowchart_objects[i].ypos, bitmap2.getWidth(),
									bitmap2.getHeight(), imageScale);
							continue;
						} else if("map_switch".equals(flowchart_objects[i].attribute)) {
							// The id lets the listener find this entry and call map_change.
							mapswitchButton = new ImageView(avg);
							bitmap2 = loadImage(flowchart_objects[i].filename);
							mapswitchButton.setImageBitmap(bitmap2);
							mapswitchButton.setOnClickListener(clicked);
							mapswitchButton.setId(flowchart_objects[i].idx);
							ViewGroup vg = (ViewGroup)mapswitchButton.getParent();
							if (vg != null) vg.removeView(mapswitchButton);
							fixationView.addView(mapswitchButton);
							imageSetMargin(mapswitchButton, flowchart_objects[i].xpos,
									flowchart_objects[i].ypos, bitmap2.getWidth(),
									bitmap2.getHeight(), imageScale);
							continue;
						} else {
							// Other attributes, such as label and thum, are not drawn on the
							// chart; the listener shows them in the popup.
							continue;
						}
						// Shapes and lines scroll with the chart, placed at the entry position
						// with the bitmap size, both times imageScale.
						imageview.setImageBitmap(bitmap2);
						layout.addView(imageview);
						imageSetMargin(imageview, flowchart_objects[i].xpos,
								flowchart_objects[i].ypos, bitmap2.getWidth(),
								bitmap2.getHeight(), imageScale);
					}
				}
			}
		}

		// 現在位置のマーカーを表示
		if (x != -1 && mapid.equals((flowchart_objects[x].mapid))) {
			// The marker appears only when the current script's node is on the shown map.
			String[] word = flowchart_objects[x].script.split(":");
			for (int j = 0; j < word.length; j++) {
				if (nowScript.equals(word[j])) {
					ImageView imageview = new ImageView(avg);
					Rect rect = new Rect();
					Bitmap bitmap =loadImage("routejump_0110");
					imageview.setImageBitmap(bitmap);
					// The Rect only carries x, y, width and height: left and top sit 5 right of
					// and 15 above the node, and right and bottom hold the bitmap size, which the
					// Rect overload passes on as width and height.
					rect.set(flowchart_objects[x].xpos + 5,
							flowchart_objects[x].ypos - 15, bitmap.getWidth(), bitmap.getHeight());
					layout.addView(imageview);
					imageSetMargin(imageview, rect, imageScale);
					break;
				}
			}
		}
		//日付だけ調整できる用に別のレイアウトに追加
		layout.addView(timestamplayout);
		scrollView.addView(layout);
		// timestamplayout was added last so dates draw above nodes. fixationView covers the
		// unscaled 960x540 area, and the ScrollView window at 13,52 sized 593x438 is added after
		// it, so it draws above the fixed layer.
		mainlayout.addView(fixationView);
		imageSetMargin(fixationView, 0, 0, 960, 540, imageScale);
		mainlayout.addView(scrollView);
		imageSetMargin(scrollView, 13, 52, 593, 438, imageScale);
	}

	/**
	 * Flips the switch and keeps the button image and date layer in step; both views come from the
	 * latest scrollview_Create.
	 */
	private void setTimestamp_change() {
		timestamp_switch = !timestamp_switch;
		Log.v("timestamp_switch", String.valueOf(timestamp_switch));
		if(timestamp_switch) {
			timestampButton.setImageBitmap(timeswitch[0]);
			timestamplayout.setVisibility(View.VISIBLE);
		} else {
			timestampButton.setImageBitmap(timeswitch[1]);
			timestamplayout.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Toggles between the two maps, and any other mapid goes back to map01, then rebuilds without
	 * resetting the position.
	 */
	private void map_change() {
		if ("map01".equals(mapid)) {
			mapid = "map02";
		} else {
			mapid = "map01";
		}
		scrollview_Create(MAP_CHANGE);
	}

	/**
	 * Called by the Yes button: clears the current script and message, pops the script stack,
	 * starts rootfile at nextlabel with a 1000 ms fade and sets Avg's phase to 45. Forcing
	 * PATTERN01 lets back close the chart even when it was opened with PATTERN02.
	 */
	private void scriptLoad(){
		if(nextscript != "") {
			avg.cleanScript();
			avg.tMessageBeta.initialize();
			avg.localdata.script.popStack();
			avg.tScript.nextScript(rootfile, nextlabel);
			avg.tCanvasDelta.setWipe("fade", 1000);
			avg.setPhase(45);
			pattern = PATTERN01;
			back();
		}
	}
	
	/**
	 * Shared by nodes, popup, date switch and map switch; the view id tells which was clicked.
	 */
	private View.OnClickListener clicked = new View.OnClickListener()  {
		public void onClick(View v) {
			Log.v("onclick", String.valueOf(v.getId()));

			// The sound plays before the phase check, so ignored clicks still make it.
			avg.tmediaplayer.play(4, "se/" + "seclick" + ".snd", false, 1);
			
			//フローチャートからの復帰フェード待ち中にはクリック操作を受け付けないように。
			if(phase == BACKWAIT) {
				return;
			}
			
			
			// Only SHOWWAIT acts on clicks; while the dialog is open only its own Yes and No
			// listeners respond.
			if (phase == SHOWWAIT) {
				if(v.getId()==popuplayout.getId()) {
					// The unscaled dialog is 565x180 at 200,150, with Yes at 100,125 and No at
					// 320,125 inside it.
					if (!"".equals(nextscript)) {
						dialoglayout = new RelativeLayout(avg);
						mainlayout.addView(dialoglayout);
						imageSetMargin(dialoglayout,200, 150, 565, 180, imageScale);
						ImageView imageview = new ImageView(avg);
						imageview.setImageBitmap(loadImage("routejump_confirm"));
						dialoglayout.addView(imageview);
						imageSetMargin(imageview,0, 0, 565, 180, imageScale);
						ImageView yes = new ImageView(avg);
						yes.setImageBitmap(loadImage("routejump_yes"));
						dialoglayout.addView(yes);
						yes.setOnClickListener(new View.OnClickListener()  {
							public void onClick(View v) {
								scriptLoad();
							}
						});
						imageSetMargin(yes,100,125,140,46, imageScale);
						ImageView no = new ImageView(avg);
						no.setImageBitmap(loadImage("routejump_no"));
						dialoglayout.addView(no);
						no.setOnClickListener(new View.OnClickListener()  {
							public void onClick(View v) {
								// No keeps nextscript, so another popup click reopens the dialog
								// for the same target.
								phase =SHOWWAIT;
								mainlayout.removeView(dialoglayout);
							}
						});
						imageSetMargin(no,320,125,140,46, imageScale);
						// Set last, so chart clicks are ignored until Yes or No is pressed.
						phase = DIALOGWAIT;
						}
				}else if(v.getId() == TIMESWITCH) {
					setTimestamp_change();
				}
				// クリックされた項目のジャンプ情報をポップアップに表示
				for (int i = 0; i < flowchart_objects.length; i++) {
					// This scan runs for every handled click, popup and date switch included.
					if(flowchart_objects[i].idx == v.getId()) {
						if("map_switch".equals(flowchart_objects[i].attribute)) {
							map_change();
							return;
						}
						// Cleared so only the clicked node's label and thumbnail remain.
						popuplayout.removeAllViews();
						String[] word = flowchart_objects[i].script.split(":");
						// Already lowercased when the entry was parsed.
						String labelhenkan = flowchart_objects[i].label;
						for(int j = 0 ; j < flowchart_objects.length; j++) {
							// Label and thum entries are matched by the clicked node's first
							// script name, not by id.
							if("label".equals(flowchart_objects[j].attribute) && word[0].equals(flowchart_objects[j].script)) {
								ImageView imageview = new ImageView(avg);
								Bitmap bitmap = loadImage(flowchart_objects[j].filename);
								imageview.setImageBitmap(bitmap);
								popuplayout.addView(imageview);
								imageSetMargin(imageview,flowchart_objects[j].xpos, flowchart_objects[j].ypos, bitmap.getWidth(), bitmap.getHeight(), imageScale);
							}else {
								if("thum".equals(flowchart_objects[j].attribute) && word[0].equals(flowchart_objects[j].script)) {
									ImageView imageview = new ImageView(avg);
									Bitmap bitmap = loadImage(flowchart_objects[j].filename);
									imageview.setImageBitmap(bitmap);
									popuplayout.addView(imageview);
									Log.v("xpos=","filename:"+flowchart_objects[j].filename +" xpos=" + flowchart_objects[j].xpos + " ypos=" + flowchart_objects[i].ypos );
									imageSetMargin(imageview,flowchart_objects[j].xpos, flowchart_objects[j].ypos, bitmap.getWidth(), bitmap.getHeight(), imageScale);
								}
								// Assigned in the else branch, so every scanned entry that is not
								// a matching label sets the target to the clicked node's first
								// script name and its label.
								nextscript = word[0];
								nextlabel = labelhenkan;
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Sets a view's top-left margin and size, each times the scale and truncated; e.g. x 605 at
	 * 1.5 gives 907. The view must already have a parent with margin layout params, or this call
	 * fails.
	 */
	private void imageSetMargin(View view_arg, int x, int y, int bitmapWidth,
			int bitmapHeight, float imageScale2) {
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)view_arg.getLayoutParams();

		mlp.setMargins((int)(x * imageScale2), (int)(y * imageScale2), 0, 0);
		// lp is the same object as mlp, so setLayoutParams applies both the margins and the size.
		ViewGroup.LayoutParams lp = view_arg.getLayoutParams();
		lp.width = (int) (bitmapWidth * imageScale2);
		lp.height = (int) (bitmapHeight * imageScale2);
		view_arg.setLayoutParams(lp);
	}

	/**
	 * Reads left and top as position and right and bottom as width and height, not as edges.
	 */
	private void imageSetMargin(View view_arg, Rect rect, float imageScale2) {
		imageSetMargin(view_arg, rect.left, rect.top, rect.right, rect.bottom, imageScale2);
	}

	/**
	 * Loads the node and switch images, then parses the chart entries and root file name from the
	 * flowchart XML.
	 */
	private void initItems() {
		maru = new Bitmap[3];
		maru[0] = loadImage("routejump_maru3");
		maru[1] = loadImage("routejump_maru2");
		maru[2] = loadImage("routejump_maru1");
		hishigata = new Bitmap[3];
		hishigata[0] = loadImage("routejump_hishigata3");
		hishigata[1] = loadImage("routejump_hishigata2");
		hishigata[2] = loadImage("routejump_hishigata1");
		shikaku = new Bitmap[3];
		shikaku[0] = loadImage("routejump_shikaku3");
		shikaku[1] = loadImage("routejump_shikaku2");
		shikaku[2] = loadImage("routejump_shikaku1");
		timeswitch = new Bitmap[2];
		timeswitch[0] = loadImage("routejump_timeswitch02");
		timeswitch[1] = loadImage("routejump_timeswitch01");
		
		XmlResourceParser parser;
		int eventType;

		parser = avg.getResources().getXml(R.xml.flowchart);

		try {
			eventType = parser.getEventType();

			// Walks the whole document; file, xbuffer, ybuffer and root tags are read through
			// nextText and any other tag is passed over.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("file")) {
						flowData.add(parser.nextText());
					}
					if (parser.getName().equals("xbuffer")) {
						xbuffer = Integer.parseInt(parser.nextText());
					}
					if (parser.getName().equals("ybuffer")) {
						ybuffer = Integer.parseInt(parser.nextText());
					}
					if (parser.getName().equals("root")) {
						rootfile = parser.nextText();
					}
				}
				eventType = parser.next();
			}
		} catch (IOException e) {
		} catch (XmlPullParserException e) {
		}
		
		// Parse errors end the loop silently, so any entries read before the error are still used.
		flowchart_objects = new FlowObject[flowData.size()];
		

		// Each entry needs at least nine comma-separated fields with numbers in the first, fourth
		// and fifth, or this throws; e.g. an x field of 100 with canvasScale 0.5 gives xpos 50.
		for (int i = 0; i < flowData.size(); i++) {
			flowchart_objects[i] = new FlowObject();
			String word[];
			word = flowData.get(i).split(",");
			flowchart_objects[i].idx = Integer.valueOf(word[0]);
			flowchart_objects[i].mapid = word[1];
			flowchart_objects[i].filename = word[2];
			flowchart_objects[i].xpos = (int)(Integer.valueOf(word[3]) * avg.tScreenStatus.canvasScale);
			flowchart_objects[i].ypos = (int)(Integer.valueOf(word[4]) * avg.tScreenStatus.canvasScale);
			flowchart_objects[i].attribute = word[5];
			flowchart_objects[i].flag = word[6];
			flowchart_objects[i].script = word[7];
			flowchart_objects[i].label = word[8].toLowerCase();
		}

	}
   
    /**
     * Builds the path as img/ plus name plus .img; when nothing loads it sets the face file name
     * to clear and still returns null.
     */
    private Bitmap loadImage(String name)
    {
    	Bitmap b;
    	
    	b = avg.tstorage.loadImage("img/" + name + ".img");
        if (b == null)
        	avg.localdata.script.setFaceFileName("clear");
        return b;
    }

	/**
	 * The target is cleared even under PATTERN02, which leaves the chart open; otherwise the phase
	 * check makes repeated calls start the close animation only once.
	 */
	public void back() {
		nextscript = "";
    	if (pattern == PATTERN02) {
    		return;
    	}
    	if (phase != BACKWAIT) {
			phase = BACKWAIT;
			closeViewAnimation();
		}
	}

	/**
	 * Slides the view down by its own height over 300 ms; when it ends, the view is cleared and
	 * phase becomes STATUSNONE, so tick and getVisible then both return false.
	 */
	private void closeViewAnimation() {

		TranslateAnimation translateAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,  Animation.RELATIVE_TO_SELF, 1.0f
				);
				translateAnimation.setDuration(300);
				translateAnimation.setInterpolator(new AccelerateInterpolator()); 
				translateAnimation.setAnimationListener(new TFlowChart.AnimationListenerAdapter() {
					public void onAnimationStart(Animation animation) {
						Log.v("animation", "start");
						// Sets BACKWAIT only when it is already BACKWAIT, so the phase does not
						// change.
						if (phase == TFlowChart.BACKWAIT) {
							phase = BACKWAIT;
						}
					}
					public void onAnimationEnd(Animation animation) {
						Log.v("animation", "end");
						// clearView is posted rather than run inside the listener, so mainlayout
						// is not removed while its animation callback is still running.
						new Handler().post(new Runnable() {
							public void run() {
							clearView();
							phase = STATUSNONE;
						}
			    });
			}
		});
		mainlayout.startAnimation(translateAnimation);
	}
	


	/**
	 * Returns false only in STATUSNONE; BACKEND returns true one last time and resets to
	 * STATUSNONE, and every other phase, open or closing, returns true.
	 */
	public boolean tick() {
		switch (phase) {
		case BACKEND:
			phase = STATUSNONE;
			return (true);
		case STATUSNONE:
			return (false);
		}
		return (true);
	}

	public boolean getVisible() {
		// Visibility is tracked by mainlayout, which clearView sets to null.
		return mainlayout != null;
	}



	//Adapters
	
	
	public class AnimationListenerAdapter implements Animation.AnimationListener {
		/**
		 * All three callbacks are empty so an anonymous subclass overrides only the ones it needs,
		 * as closeViewAnimation does.
		 */
		public void onAnimationStart(Animation animation) {}
		public void onAnimationEnd(Animation animation) {}
		public void onAnimationRepeat(Animation animation) {}
	}
	
	/**
	 * One parsed chart entry; attribute selects how it is used: maru, hishigata, shikaku, line,
	 * date, kotei, map_switch, label or thum.
	 */
	private class FlowObject {
		/**
		 * Also used as the view id of clickable entries.
		 */
		int idx;
		String mapid;
		String filename;
		/**
		 * Position already multiplied by canvasScale at parse time.
		 */
		int xpos;
		int ypos;
		String attribute;
		/**
		 * Name of the global flag whose value decides whether the entry is drawn and which node
		 * image it uses.
		 */
		String flag;
		Bitmap img;
		/**
		 * Colon-separated script names; the first is the jump target and the key for label and
		 * thum entries.
		 */
		String script;
		String label;
	}

}
