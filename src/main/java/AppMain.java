/*
 * Shows a character image supplied by a PluginLoader built from a user-chosen folder, and lets the
 * user pan, zoom and change the settings passed to that loader. A background thread started by the
 * constructor loops forever: it checks the clock, steps the loader through drawExpression,
 * repaints the panel when something changed, then sleeps for the rest of the chosen interval.
 * Swing event handlers push combo, checkbox and slider values to the loader, move mCharLeft and
 * mCharTop, and set mRedraw so the next loop pass repaints. Painting goes only through draw, which
 * reads the same offsets and scale, while the static error list is the shared log shown in the
 * information overlay.
 */
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The frame registers itself as its own mouse, action, change and item listener and as the
 * Runnable of the update thread, so all handlers share the fields below.
 */
public class AppMain extends JFrame
implements Runnable, MouseMotionListener, MouseWheelListener, MouseListener, ActionListener, ChangeListener, ItemListener 
{
	// 共通項目
	private static final long serialVersionUID = 1L;
	/**
	 * Shared log text; checkClock trims it and drawInformation renders its tail, both while
	 * holding the list's monitor, as does the click handler when it appends.
	 */
	public static ArrayList<String> error = new ArrayList<String>();
	/**
	 * Runs run(); started once in the constructor, and its loop never exits.
	 */
	private Thread mThread = null;
	/**
	 * Replaced by loadPlugin and set to null by unloadPlugin; run copies it to a local before use.
	 */
	private PluginLoader mPluginLoader = null;					// プラグインローダー
	
	// 画面フォーム部品
	private JButton mButtonDir = null;						// プラグインディレクトリ変更ボタン
	private JSlider mSliderSize = null;						// 拡大縮刷スライダー
	private JComboBox mComboExp = null;						// 表情設定コンボボタン
	private JComboBox mComboWeek = null;					// 曜日設定コンボボタン
	private JComboBox mComboHour = null;					// 時間設定コンボボタン
	private JComboBox mComboCommand = null;					// 特殊コマンド設定コンボボタン
	/**
	 * Its selected index picks the entry of mIntervalTime, so both must keep the same seven
	 * entries in the same order.
	 */
	private JComboBox mComboRate = null;					// 画面更新間隔コンボボタン
	private JComboBox mComboGrid = null;					// グリッド表示設定コンボボタン
	/**
	 * The high-quality, tremor and log-view checkboxes have no listeners; draw and run read their
	 * state directly on every pass.
	 */
	private JCheckBox mCheckboxHiquality = null;			// 高品質描画チェックボックス
	private JCheckBox mCheckboxWifi = null;					// Wi-Fiチェックボックス
	private JCheckBox mCheckboxR18 = null;					// R18チェックボックス
	private JCheckBox mCheckboxLogviewer = null;			// ログ表示チェックボックス
	private JCheckBox mCheckboxTremor = null;				// 微動チェックボックス
	private JLabel mLabelSizeValue = null;					// 拡大縮小情報表示
	/**
	 * Graphics of mInfoImage; drawInformation writes the overlay into it and draw copies the
	 * buffer onto the panel when log view is ticked.
	 */
	private Graphics mInfoScrean = null;					// 情報画面描画キャンバス
	/**
	 * 320 pixels wide and mHeight tall with an alpha channel, so clearImage can make it fully
	 * transparent before each rebuild.
	 */
	private BufferedImage mInfoImage = null;				// 情報表示用イメージバッファ
	// 画面フォーム部品ここまで
	
	// フラグ関連
	private boolean mPluginStatus = false;					// 既にプラグインが読み込まれているか？
	/**
	 * Event handlers set this flag, and the update loop clears it before requesting a repaint.
	 */
	private volatile boolean mRedraw = false;				// 画面書き直し要求
	/**
	 * Row index for drawText, reset to 0 at each drawInformation call.
	 */
	private int mTextLine = 0;								// 描画テキスト位置情報
	// フラグ関連ここまで
	
	// プラグイン描画関連
	private String mVersion = "0.1.6";						// バージョン情報
	/**
	 * Set from the folder chooser with a trailing separator, so loadImage can append a bare file
	 * name; Reload reuses it as is.
	 */
	private String mPluginDir = "";							// 最後に読み込んだプラグインのディレクトリ
	/**
	 * Zoom in percent, kept equal to the slider value (20 to 400) by stateChanged.
	 */
	private int mCharScale = 100;							// 拡大縮刷率
	/**
	 * Character size in unscaled pixels, read from the loader after a successful load and reset to
	 * 0 by unloadPlugin.
	 */
	private int mCharWidth = 0;								// キャラクターバックバッファ幅情報
	private int mCharHeight = 0;							// キャラクターバックバッファ高さ情報
	/**
	 * mCharTop and mCharLeft are the scaled-space coordinates shown at the panel's top-left
	 * corner; when the image is smaller than the panel it is drawn at their negation, so negative
	 * values move it right and down.
	 */
	private int mCharTop = 0;								// キャラクター表示位置Y座標
	private int mCharLeft = 0;								// キャラクター表示位置X座標
	// プラグイン描画関連ここまで
	
	// デバッグ描画関連
	private String mFps = "0.0 FPS";						// 画面更新間隔情報（FPS）
	/**
	 * Loop passes counted since mStartTime; checkFPS turns them into mFps every five seconds.
	 */
	private int mFrameCount = 0;							// 画面更新間隔計測カウンタ
	/**
	 * 0 means measuring has not started yet.
	 */
	private long mStartTime = 0;							// 画面更新間隔計測時間
	// デバッグ描画関連ここまで
	
	// その他設定
	private boolean mWifiFlag = false;						// Wi-Fiフラグ
	private boolean mR18Flag = false;						// R18フラグ
	/**
	 * 9999 is outside 0 to 59, so the first checkClock call always sees a new second.
	 */
	private int mOldSecond = 9999;							// 時間表示更新に使用するバッファ（秒）
	private int mOldHour = 9999;							// 時間表示更新に使用するバッファ（時）
	private int mWidth = 800;								// 画面の幅
	private int mHeight = 600;								// 画面の高さ
	/**
	 * Milliseconds per loop pass, indexed by mComboRate; index 4 (66 ms) is the default and also
	 * the base the tremor step is scaled against.
	 */
	private long[] mIntervalTime = {8, 16, 33, 50, 66, 100, 200};	// 画面の更新間隔時間（単位：ミリ秒）
	/**
	 * Frame insets, set in main once the frame is shown; mouse coordinates arrive relative to the
	 * frame, and subtracting these gives content pane positions, where the drawing panel starts at
	 * the top-left.
	 */
	private static int mWinLeft = 0;						// 窓枠の横幅
	private static int mWinTop = 0;							// 窓枠の縦幅
	/**
	 * True only between a left press inside the panel, with a plugin loaded, and the matching
	 * release.
	 */
	private boolean mMousePress = false;					// キャラクタークリック情報
	/**
	 * Holds mCharLeft plus the press x, so a drag can set mCharLeft to this minus the current x
	 * and keep the grabbed point under the cursor.
	 */
	private int mMouseX = 0;								// キャラクタークリック時のX座標
	private int mMouseY = 0;								// キャラクタークリック時のY座標
	/**
	 * Current vertical tremor displacement in unscaled pixels; draw moves it by mTremorStep each
	 * paint and flips the step's sign near plus or minus 0.5% of the character height.
	 */
	private float mTremorCount = 0.0f;						// 微動計測カウンタ
	private float mTremorStep = 0.5f;						// 微動加速情報
	
	// Renderer関連
	private static final BasicStroke STROKE_DOTTED = new BasicStroke(1.0f, BasicStroke.CAP_BUTT,
			BasicStroke.JOIN_MITER, 3.0f, new float [] { 2, 2 }, 0 );
	private static final BasicStroke STROKE_NORMAL = new BasicStroke(1.0f);
	/**
	 * Grid line color; the same RGB is the label background in windowRayout.
	 */
	private static final Color LINE_COLOR = new Color(0x40, 0x60, 0x80);
	// Renderer関連ここまで
	
	// その他設定ここまで
	
	JPanel mPanel = new JPanel()
	{
		private static final long serialVersionUID = 1L;

		/*
		 * お絵かきメソッド
		 */
        public void paint(Graphics g)
		{
			// Every Swing paint of this panel goes through draw, which fills the whole panel
			// itself.
			draw(g);	// お絵かき処理に丸投げ
		}

        /*
         * 画面更新処理
         */
		public void update(Graphics g)
		{
			paint(g);	// お絵かき処理に丸投げ
		}
	};
	
	/*
	 * メインエントリー
	 */
	public static void main( String[] args )
		throws Exception
	{
		// Constructing the frame lays out the widgets and already starts the update thread before
		// the window is visible.
		AppMain frame = new AppMain();
		frame.setVisible( true );
		// Insets are read after setVisible, when the frame has its native border; until then both
		// stay 0 and mouse positions include the border.
		mWinLeft = frame.getInsets().left;
		mWinTop = frame.getInsets().top;
	}

	/*
	 * コンストラクタ
	 */
	AppMain()
	{
		// メイン画面レイアウト設定
		windowRayout();

		// 画面情報表示用イメージバッファ
		mInfoImage = new BufferedImage(320, mHeight, BufferedImage.TYPE_4BYTE_ABGR);
		// Kept for the frame's lifetime; drawInformation draws into this same Graphics each time.
		mInfoScrean = mInfoImage.getGraphics();
		
		// 画面更新スレッドの開始
		mThread = new Thread(this);
		// Started after windowRayout because run reads mComboRate and mCheckboxTremor on its first
		// pass; starting it earlier would meet null fields.
		mThread.start();
		
		// マウス操作
		addMouseListener(this);					// マウスボタン
		addMouseMotionListener(this);			// マウス移動
		addMouseWheelListener(this);			// マウスホイール
	}
	
	/*
	 * 画面更新| プラグイン制御 スレッド
	 */
	public void run()
	{
		// One pass per frame: clock check, loader step, optional repaint, sleep, FPS count.
		while (true)
		{
			// 画面更新スレッドの開始時間
			long execTime = System.currentTimeMillis();
			
			// 時刻情報の確認・更新
			boolean clockUpdate = checkClock();
			boolean update = false;
			
			// プラグインが読み込まれていれば颯爽と重い腰を上げる
			PluginLoader loader = mPluginLoader;		// 読み込み直しで消されても使えるよう退避
			// The local copy is used for both the null check and the call, so a reload nulling
			// mPluginLoader mid-pass does not affect this pass.
			if (mPluginStatus && (loader != null))
			{
				// A true result from the loader's step requests a repaint below.
				update = loader.drawExpression(false);
			}

			// 再描画要求
			if (mRedraw || update || clockUpdate || mCheckboxTremor.isSelected())
			{
				// Cleared before the repaint is queued so a handler setting it again meanwhile
				// still causes a repaint next pass; a ticked tremor box forces a repaint on every
				// pass.
				mRedraw = false;
				mPanel.repaint();
			}
			
			try
			{
				// Time spent on this pass is subtracted from the chosen interval; with 66 ms
				// selected and 10 ms spent the sleep is 56 ms.
				long runningTime = (System.currentTimeMillis() - execTime);
				// Used when the pass took at least the full interval, so the loop still sleeps 1
				// ms.
				long interval = 1;
				
				// 画面更新スレッドの終了時間 - 画面更新スレッドの開始時間を選択項目の待ち時間から引いて画面更新までの待機時間を取得
				if (runningTime < mIntervalTime[mComboRate.getSelectedIndex()])
					interval = mIntervalTime[mComboRate.getSelectedIndex()] - runningTime;
				// 画面更新スレッド待機
				Thread.sleep(interval);
			}
			catch(Exception e)
			{
				// Any exception from the index lookup or sleep is printed and the loop continues.
				e.printStackTrace();
			}
			
			// FPS計測処理
			checkFPS();
		}
	}
	
	/*
	 * お絵かきメソッド
	 */
	private void draw(Graphics g)
	{
		// 画面背景初期化
		g.setColor(Color.black);
		// The whole panel is painted black first, so nothing from an earlier frame remains; grid
		// index 2 then draws beneath the character and index 1 above it.
		g.fillRect(0, 0, mPanel.getWidth(), mPanel.getHeight());
		
		// お絵かき処理
		Graphics2D g2d = (Graphics2D) g;
		
		// 背景グリッド描画
		if (mComboGrid.getSelectedIndex() == 2)
			drawGrid(g2d);
		
		// Only a loaded plugin draws a character; otherwise the panel shows just black, grid and
		// overlay.
		if (mPluginStatus)
		{
			int vW = mPanel.getWidth();
			int vH = mPanel.getHeight();
			
			// Checked on each paint, so toggling the box takes effect on the next repaint.
			if (mCheckboxHiquality.isSelected())
			{
				// 高品質描画の場合、AA効かしてあれこれ
				g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY );
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
				g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY );
				g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE );
				g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
				g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
				g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE );
			}
			
			// 倍率取得
			float scale = mCharScale / 100.0f;
			
			// 引数の設定
			int tremorOffs = 0;
			// Tremor advances once per paint, and the displacement is multiplied by the zoom to
			// get screen pixels before use.
			if (mCheckboxTremor.isSelected())
			{
				// Scales the reversed step by the interval relative to 66 ms so the real-time
				// speed stays about the same: at 33 ms the step is 0.125 per frame with twice as
				// many frames.
				float timeScale = mIntervalTime[mComboRate.getSelectedIndex()] / 66.0f; 
				// 1フレーム毎のカウンタ加算およびステップ反転
				mTremorCount += mTremorStep;
				// The turn-back bound is (int)(mCharHeight * 0.005): a 1000-pixel-tall character
				// turns at 5 and -5; below 200 pixels the bound is 0 and the count only wobbles
				// around zero.
				if (mTremorStep > 0)
				{
					// プラス値なら最大値（キャラクターの高さの0.5%）を下回っているか判定
					if (mTremorCount >= (int)(mCharHeight * 0.005f))
						mTremorStep = -0.25f * timeScale;
				}
				else
				{
					// マイナス値なら最少値（キャラクターの高さの0.5%）を上回っているか判定
					if (mTremorCount <= ((int)(mCharHeight * 0.005f) * -1))
						mTremorStep = 0.25f * timeScale;
				}
				// キャラごとの微動数値決定
				tremorOffs = (int)(mTremorCount * scale);
			}
			else
				mTremorCount = 0;
			
			// キャラクター描画
			if ((mCharWidth * scale >= vW) || (mCharHeight * scale >= vH))
			{
				// Runs when the scaled character reaches or exceeds the panel in either dimension:
				// the panel is filled from a source rectangle of vW/scale by vH/scale pixels
				// starting at mCharLeft/scale, mCharTop/scale; at scale 2, panel width 600 and
				// mCharLeft 200 it shows source columns 100 to 400.
				int destL, destT;
				// 拡大 ?
				destL = destT = 0;
				// Tremor makes the source taller by one and a half times the offset and starts it
				// higher by the offset, both converted to source pixels; integer division makes an
				// offset of 3 add 4, not 4.5.
				int tremorH = (int)((tremorOffs / 2 + tremorOffs) / scale);
				int tremorT = (int)(tremorOffs / scale);
				int srcW = (int)(vW / scale);
				int srcH = (int)(vH / scale) + tremorH;
				int srcL = (int)(mCharLeft / scale);
				int srcT = (int)(mCharTop / scale) - tremorT;
				g2d.drawImage(mPluginLoader.getBitmap(), destL, destT, destL + vW, destT + vH, srcL, srcT, srcL + srcW, srcT + srcH, this);
			}
			else
			{
				// Otherwise the whole image is drawn at its scaled size at the negated offsets;
				// tremor moves it up by tremorOffs and stretches it vertically by 1.5 times
				// tremorOffs.
				int destW = (int)(mCharWidth * scale);
				int destH = (int)(mCharHeight * scale) + (tremorOffs / 2 + tremorOffs);
				int destL = mCharLeft * -1;
				int destT = (mCharTop * -1) - tremorOffs;
				// 縮小 ?
				g2d.drawImage(mPluginLoader.getBitmap(), destL, destT, destW, destH, this);
			}
		}
		
		// 前景グリッド描画
		if (mComboGrid.getSelectedIndex() == 1)
			drawGrid(g2d);
		
		// 情報画面描画
		if (mCheckboxLogviewer.isSelected())
			g2d.drawImage(mInfoImage, 0, 0, this);
	}
	
	/*
	 * グリッド描画処理
	 */
	private void drawGrid(Graphics2D g2d)
	{
		// Lines sit 10 pixels apart at 9, 19, 29 and so on; every tenth one (each 100 pixels) is
		// solid, the rest dotted.
		int vW = mPanel.getWidth();
		int vH = mPanel.getHeight();
		
		g2d.setColor(LINE_COLOR);
		// タテグリッド
		for (int x = 1; x <= vW / 10; x++)
		{
			// The stroke changes only at remainders 0 and 1 and stays set for the lines in
			// between; the first line (x = 1) always starts dotted, and the last color and stroke
			// stay set on g2d afterwards.
			if ((x % 10) == 0)
				g2d.setStroke(STROKE_NORMAL);
			else if ((x % 10) == 1)
				g2d.setStroke(STROKE_DOTTED);
			g2d.drawLine(x * 10 - 1,  0, x * 10 - 1, vH);
		}
		// ヨコグリッド
		for (int y = 1; y <= vH / 10; y++)
		{
			if ((y % 10) == 0)
				g2d.setStroke(STROKE_NORMAL);
			else if ((y % 10) == 1)
				g2d.setStroke(STROKE_DOTTED);
			g2d.drawLine(0, y * 10 - 1,  vW, y * 10 - 1);
		}

	}
	
	/*
	 * 情報画面描画処理
	 */
	private void drawInformation()
	{
		// 行カウンタリセット
		mTextLine = 0;
		// Cleared to full transparency so only the text covers the character when draw composites
		// the buffer.
		clearImage(mInfoImage);
		mInfoScrean.setColor(new Color(128, 196, 255));
		// 各種情報描画
		drawText(mInfoScrean, mFps + " [Panel Size " + mPanel.getWidth() + " x " + mPanel.getHeight() + "]" 
				+ " [Char Size " + mCharWidth + " x " + mCharHeight + "]");
		// Callers hold the error monitor, so the size and entries read here come from one
		// consistent list.
		drawText(mInfoScrean, "LogViewer :: " + error.size() + " line(s)");
		
		// ログ表示
		int len = error.size();
		// Shown log lines are capped by the initial window height, not the panel's: with mHeight
		// 600 that is 500 / 18 - 1 = 26 lines.
		if (len > (((mHeight - 100) / 18) - 1))
			len = ((mHeight - 100) / 18) - 1;
		// Starting at size minus len shows the newest entries, oldest first.
		for (int i = error.size() - len; i < error.size(); i++)
			drawText(mInfoScrean, error.get(i));
	}

	/*
	 * ログ描画処理
	 */
	private void drawText(Graphics g, String text)
	{
		// 左端からちょっと下に離れたところに描画
		g.drawString(text, 10, mTextLine * 12 + 20);
		// drawString places row n at y = 12n + 20, so rows are 12 pixels apart.
		mTextLine++;
	}
	
	/*
	 * アルファチャンネル付きバッファ初期化メソッド
	 */
	private void clearImage(BufferedImage img)
	{
		// 透過色クリア用Java独自処理(引数のバッファを初期化)
		Graphics2D g2D = img.createGraphics();
		// CLEAR writes zero color and zero alpha, so filling the area erases it.
		g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR, 0.0F));
		// The square uses the image height for both sides; for the 320 by 600 buffer that covers
		// every pixel.
		Rectangle2D.Double rect = new Rectangle2D.Double(0,0, img.getHeight(), img.getHeight());
		g2D.fill(rect);
		// Restores normal painting on this temporary Graphics.
		g2D.setPaintMode();
	}
	
	/*
	 * 画像ファイル読込処理
	 */
	private BufferedImage loadImage(String name)
	{
		try
		{
			// Resolves name against mPluginDir, which already ends with a separator.
			return ImageIO.read(new File(mPluginDir + name));
		}
		catch (IOException e)
		{
			// On a read error the trace is printed and a 1 by 1 empty image is returned instead;
			// ImageIO.read itself returns null, without throwing, when no reader recognises the
			// file.
			e.printStackTrace();
		}
		return new BufferedImage(1, 1, BufferedImage.TYPE_4BYTE_ABGR);
	}
	
	/*
	 * 画面表示情報更新の確認処理
	 */
	private boolean checkClock()
	{
		// 時刻情報取得用
		Calendar calendar = Calendar.getInstance();
		// Hour and second come from a calendar in the default time zone.
		calendar.setTimeInMillis(System.currentTimeMillis());
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int second = calendar.get(Calendar.SECOND);
		boolean clockUpdate = false;
		
		// ログを15秒毎に画面に収まる行数まで減らす
		if ((second != mOldSecond) && (second % 15) == 10)
		synchronized(error)
		{
			// Runs once in each second where second % 15 == 10 (10, 25, 40, 55), the mOldSecond
			// test stopping the many passes within that second from repeating it; keeps the newest
			// (600 - 200) / 18 = 22 entries with the default height.
			int alive = (mHeight - 200) / 18;
			if (error.size()> alive)
			{
				// Copies the tail to an array, clears the list, then re-adds the tail in the same
				// order.
				String[] logTemp = new String[alive];
				for (int i = 0; i < alive; i++)
					logTemp[i] = error.get(error.size() - alive + i);
				error.clear();
				for (int i = 0; i < alive; i++)
					error.add(logTemp[i]);
			}
		}
		
		// 情報表示を5秒毎に更新
		if ((second != mOldSecond) && (second % 5) == 0)
		synchronized(error)
		{
			// Every fifth second (0, 5, 10 ...) the overlay is rebuilt under the log's lock and
			// true is returned so run repaints; between those seconds the overlay changes only
			// after a click.
			drawInformation();
			clockUpdate = true;
		}
		
		// 現在の時間・秒を退避
		mOldHour = hour;
		// Stored after both checks so each second triggers each action at most once.
		mOldSecond = second;
		return clockUpdate;
	}
	
	/*
	 * FPS計算処理
	 */
	private void checkFPS()
	{
		// 計測開始（基準値として記録）
		long time = System.currentTimeMillis();
		// The first call only records the start time; this pass is not counted.
		if (mStartTime == 0)
		{
			mStartTime = time;
			mFrameCount = 0;
		}
		else if (time - mStartTime >= 5000)
		{
			// 5秒経過、5で割って一秒あたりのFPS値を取得
			mFps = String.valueOf(mFrameCount / 5.0f) + " FPS";
			// After five seconds the count is divided by 5, so 75 passes give "15.0 FPS"; the pass
			// that crosses the limit is not counted.
			mStartTime = time;
			mFrameCount = 0;
		}
		else
		{
			// カウンタインクリメント
			mFrameCount++;
		}
		
	}
	
	/*
	 * プラグイン読み込み解除処理
	 */
	private void unloadPlugin()
	{
		// Does nothing unless the last load succeeded.
		if (mPluginStatus)
		{
			// プラグインの読み込みが完了していれば、解読して設定初期化
			mPluginStatus = false;
			// Clear runs before the reference is dropped; the update thread may still hold the old
			// loader in its local copy until its pass ends.
			mPluginLoader.Clear();
			mPluginLoader = null;
			// Zero size makes draw and checkPosition treat the character as empty until the next
			// successful load.
			mCharWidth = 0;
			mCharHeight = 0;
		}
	}

	/*
	 * プラグイン読み込み処理
	 */
	private void loadPlugin()
	{
		// A new loader is built from mPluginDir even when it is empty; getStatus decides whether
		// anything is drawn.
		mPluginLoader = new PluginLoader(mPluginDir);
		mPluginStatus = mPluginLoader.getStatus();
		// On success Start runs first, then every widget value and stored flag is sent, then
		// updateBody, and only then is the size read, so choices made before loading apply;
		// expression index 1, 2, 3 sends battery 100, 50, 0, and index 0 sends only the limiter
		// flag.
		if (mPluginStatus)
		{
			// プラグイン読み込み解読が成功した場合初動
			mPluginLoader.Start();
			// 主に設定値を読み込んだ設定値に反映（解読後でなければ意味がない）
			if (mComboExp.getSelectedIndex() > 0)
			{
				// リミッター解除
				mPluginLoader.setExpressionFlag(false);
				// バッテリ数値を反映（大100、中50、小0）
				mPluginLoader.setBatteryInfo(100 - ((mComboExp.getSelectedIndex() - 1) * 50));
			}
			else
				mPluginLoader.setExpressionFlag(true);			// リミッター設定
			mPluginLoader.setWeek(mComboWeek.getSelectedIndex());						// 曜日
			mPluginLoader.setHour(mComboHour.getSelectedIndex());						// 時間
			mPluginLoader.castOff(mComboCommand.getSelectedIndex());					// コマンド
			mPluginLoader.setR18ModeFlag(mR18Flag);										// R18フラグ
			mPluginLoader.setWifiFlag(mWifiFlag);										// Wi-Fiフラグ
			// The loader gets the same interval in milliseconds that run sleeps for.
			mPluginLoader.setInterval((int)mIntervalTime[mComboRate.getSelectedIndex()]);	// 画面更新間隔
			mPluginLoader.updateBody();													// 更新を促す
			mCharWidth = mPluginLoader.getCharWidth();									// キャラクター幅
			mCharHeight =  mPluginLoader.getCharHeight();								// キャラクター高さ
		}
	}
	
	/*
	 * ウィンドウレイアウト設定処理
	 */
	private void windowRayout()
	{
		Color foreColor = Color.WHITE;
		Color backColor = new Color(0x40, 0x60, 0x80);
		// タイトルとフレームのクローズ処理
		setTitle("LiveWallpaper Viewer (Ver " + mVersion + ")");
		// Closing the window ends the JVM, which also stops the never-ending update thread.
		setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
		
		// Initial size 800 by 600; mWidth and mHeight are never updated on resize, so
		// drawInformation and checkClock keep using 600.
		setBounds(10, 10, mWidth, mHeight);
		setResizable(true);
		Container contentPane = getContentPane();
		
		// The drawing panel takes the center and the controls the east side, so the panel begins
		// at the content pane's top-left corner.
		contentPane.add(mPanel, BorderLayout.CENTER);
		
		// JPanelにBoxLayout設定
		JPanel controlPanel = new JPanel();
		// Controls stack vertically; each gets a 120 by 20 maximum size so BoxLayout does not
		// stretch it to the column width.
		controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.Y_AXIS));

		// プラグイン | プラグイン表示
		JLabel labelDir = new JLabel("プラグイン", JLabel.CENTER);
		labelDir.setMaximumSize(new Dimension(120, 20));
		labelDir.setAlignmentX(Component.CENTER_ALIGNMENT);
		labelDir.setForeground(foreColor);
		labelDir.setBackground(backColor);
		labelDir.setOpaque(true);
		controlPanel.add(labelDir);

		// プラグイン | ディレクトリ変更ボタン
		mButtonDir = new JButton("Select Folder");
		mButtonDir.setMaximumSize(new Dimension(120, 20));
		mButtonDir.setAlignmentX(Component.CENTER_ALIGNMENT);
		mButtonDir.addActionListener(this);
		// actionPerformed dispatches on these command strings.
		mButtonDir.setActionCommand("PluginDir");
		controlPanel.add(mButtonDir);

		// データ再読込 | データ再読込表示
		JLabel labelReload = new JLabel("データ再読込", JLabel.CENTER);
		labelReload.setMaximumSize(new Dimension(120, 20));
		labelReload.setAlignmentX(Component.CENTER_ALIGNMENT);
		labelReload.setForeground(foreColor);
		labelReload.setBackground(backColor);
		labelReload.setOpaque(true);
		controlPanel.add(labelReload);

		// データ再読込 | 再読込ボタン
		JButton buttonReload = new JButton("Reload");
		buttonReload.setMaximumSize(new Dimension(120, 20));
		buttonReload.setAlignmentX(Component.CENTER_ALIGNMENT);
		buttonReload.addActionListener(this);
		buttonReload.setActionCommand("Reload");
		controlPanel.add(buttonReload);

		// 余白スペーサー
		controlPanel.add(Box.createVerticalGlue());
		
		// 表示サイズ（表示倍率の変更）
		JLabel labelSize = new JLabel("表示サイズ", JLabel.CENTER);
		labelSize.setMaximumSize(new Dimension(120, 20));
		labelSize.setAlignmentX(Component.CENTER_ALIGNMENT);
		labelSize.setForeground(foreColor);
		labelSize.setBackground(backColor);
		labelSize.setOpaque(true);
		controlPanel.add(labelSize);
		// Text labels only at the listed values; ticks every 10 percent.
		Hashtable<Integer, JComponent> labelTable = new Hashtable<Integer, JComponent>();
		labelTable.put(20, new JLabel("20%"));
		labelTable.put(50, new JLabel("50%"));
		labelTable.put(100, new JLabel("100%"));
		labelTable.put(150, new JLabel("150%"));
		labelTable.put(200, new JLabel("200%"));
		labelTable.put(250, new JLabel("250%"));
		labelTable.put(300, new JLabel("300%"));
		labelTable.put(350, new JLabel("350%"));
		labelTable.put(400, new JLabel("400%"));
		// Starts at 100, equal to mCharScale's initial value, so stateChanged sees no zoom change
		// at startup.
		mSliderSize = new JSlider(20, 400, 100);
		mSliderSize.setMajorTickSpacing(10);
		mSliderSize.setPaintTicks(true);
		mSliderSize.setOrientation(JSlider.VERTICAL);
		mSliderSize.setLabelTable(labelTable);
		mSliderSize.setPaintLabels(true);
		mSliderSize.addChangeListener(this);
		mSliderSize.setMaximumSize(new Dimension(120, 300));
		controlPanel.add(mSliderSize);
		mLabelSizeValue = new JLabel("表示倍率：100%", JLabel.CENTER);
		mLabelSizeValue.setMaximumSize(new Dimension(120, 20));
		mLabelSizeValue.setAlignmentX(Component.CENTER_ALIGNMENT);
		mLabelSizeValue.setOpaque(true);
		controlPanel.add(mLabelSizeValue);
		
		// 余白スペーサー
		controlPanel.add(Box.createVerticalGlue());

		// 表情設定（特殊コマンドを使わない表情設定）
		JLabel labelExp = new JLabel("表 情 設 定", JLabel.CENTER);
		labelExp.setMaximumSize(new Dimension(120, 20));
		labelExp.setAlignmentX(Component.CENTER_ALIGNMENT);
		labelExp.setForeground(foreColor);
		labelExp.setBackground(backColor);
		labelExp.setOpaque(true);
		controlPanel.add(labelExp);

		// 表情設定 | コンボボタン
		String[] ExpTable = { "ランダム", "電池残量：大", "電池残量：中", "電池残量：小" };
		// Index 0 leaves expressions to the loader; 1 to 3 map to battery levels in loadPlugin and
		// itemStateChanged.
		mComboExp = new JComboBox(ExpTable);
		mComboExp.setSelectedIndex(0);
		mComboExp.setMaximumSize(new Dimension(120, 20));
		mComboExp.setAlignmentX(Component.CENTER_ALIGNMENT);
		mComboExp.addItemListener(this);
		controlPanel.add(mComboExp);

		// 曜日 | ラベル
		JLabel labelWeek = new JLabel("曜 日 設 定", JLabel.CENTER);
		labelWeek.setMaximumSize(new Dimension(120, 20));
		labelWeek.setAlignmentX(Component.CENTER_ALIGNMENT);
		labelWeek.setForeground(foreColor);
		labelWeek.setBackground(backColor);
		labelWeek.setOpaque(true);
		controlPanel.add(labelWeek);		
		
		// 曜日 | コンボボタン（日曜始まり）
		String[] weekTable = { "日曜日", "月曜日", "火曜日", "水曜日", "木曜日", "金曜日", "土曜日" };
		// Index 0 is Sunday; the index is passed straight to setWeek.
		mComboWeek = new JComboBox(weekTable);
		mComboWeek.setSelectedIndex(0);
		mComboWeek.setMaximumSize(new Dimension(120, 20));
		mComboWeek.setAlignmentX(Component.CENTER_ALIGNMENT);
		mComboWeek.addItemListener(this);
		controlPanel.add(mComboWeek);
		
		// 時間設定 | ラベル
		JLabel labelTime = new JLabel("時 間 設 定", JLabel.CENTER);
		labelTime.setMaximumSize(new Dimension(120, 20));
		labelTime.setAlignmentX(Component.CENTER_ALIGNMENT);
		labelTime.setForeground(foreColor);
		labelTime.setBackground(backColor);
		labelTime.setOpaque(true);
		controlPanel.add(labelTime);		

		// 時間 | コンボボタン
		String[] timeTable = 
			{ "00:00", "01:00", "02:00", "03:00", "04:00", "05:00", "06:00", "07:00",
			  "08:00", "09:00", "10:00", "11:00", "12:00", "13:00", "14:00", "15:00",
			  "16:00", "17:00", "18:00", "19:00", "20:00", "21:00", "22:00", "23:00" 
			};
		mComboHour = new JComboBox(timeTable);
		// Index equals the hour and is passed to setHour.
		mComboHour.setSelectedIndex(12);
		mComboHour.setMaximumSize(new Dimension(120, 20));
		mComboHour.addItemListener(this);
		controlPanel.add(mComboHour);
		
		// 特殊コマンド | ラベル
		JLabel labelCommand = new JLabel("特殊コマンド", JLabel.CENTER);
		labelCommand.setMaximumSize(new Dimension(120, 20));
		labelCommand.setAlignmentX(Component.CENTER_ALIGNMENT);
		labelCommand.setForeground(foreColor);
		labelCommand.setBackground(backColor);
		labelCommand.setOpaque(true);
		controlPanel.add(labelCommand);		

		// 特殊コマンド | コンボボタン
		String[] CommandTable = 
			{ "無効", "コマンド１", "コマンド２" };
		// Index passed straight to castOff.
		mComboCommand = new JComboBox(CommandTable);
		mComboCommand.setSelectedIndex(0);
		mComboCommand.setMaximumSize(new Dimension(120, 20));
		mComboCommand.addItemListener(this);
		controlPanel.add(mComboCommand);
		
		// 画面更新間隔 | ラベル
		JLabel labelRate = new JLabel("画面更新間隔", JLabel.CENTER);
		labelRate.setMaximumSize(new Dimension(120, 20));
		labelRate.setAlignmentX(Component.CENTER_ALIGNMENT);
		labelRate.setForeground(foreColor);
		labelRate.setBackground(backColor);
		labelRate.setOpaque(true);
		controlPanel.add(labelRate);		

		// 画面更新間隔 | コンボボタン
		String[] RateTable = 
			{ "8msec (120FPS)", "16msec (60FPS)", "33msec (30FPS)", "50msec (20FPS)", "66msec (15FPS)", "100msec (10FPS)", "200msec (5FPS)" };
		mComboRate = new JComboBox(RateTable);
		// Default index 4, 66 ms.
		mComboRate.setSelectedIndex(4);
		mComboRate.setMaximumSize(new Dimension(120, 20));
		mComboRate.addItemListener(this);
		controlPanel.add(mComboRate);
		
		// グリッド表示 | ラベル
		JLabel labelGrid = new JLabel("グリッド表示", JLabel.CENTER);
		labelGrid.setMaximumSize(new Dimension(120, 20));
		labelGrid.setAlignmentX(Component.CENTER_ALIGNMENT);
		labelGrid.setForeground(foreColor);
		labelGrid.setBackground(backColor);
		labelGrid.setOpaque(true);
		controlPanel.add(labelGrid);		

		// グリッド表示 | コンボボタン
		String[] GridTable = 
			{ "非表示", "前景グリッド", "背景グリッド" };
		// 0 hides the grid, 1 draws it over the character, 2 under it.
		mComboGrid = new JComboBox(GridTable);
		mComboGrid.setSelectedIndex(0);
		mComboGrid.setMaximumSize(new Dimension(120, 20));
		mComboGrid.addItemListener(this);
		controlPanel.add(mComboGrid);
		
		// 余白スペーサー
		controlPanel.add(Box.createVerticalGlue());
		
		// その他設定
		JLabel labelOther = new JLabel("そ の 他 設 定", JLabel.CENTER);
		labelOther.setMaximumSize(new Dimension(120, 20));
		labelOther.setAlignmentX(Component.CENTER_ALIGNMENT);
		labelOther.setForeground(foreColor);
		labelOther.setBackground(backColor);
		labelOther.setOpaque(true);
		controlPanel.add(labelOther);		
		
		// Wi-Fiフラグ
		mCheckboxWifi = new JCheckBox("Wi-Fi");
		mCheckboxWifi.setMaximumSize(new Dimension(120, 20));
		mCheckboxWifi.setAlignmentX(Component.CENTER_ALIGNMENT);
		// Wi-Fi and R18 report to stateChanged, which forwards them only when they differ from the
		// stored flags.
		mCheckboxWifi.addChangeListener(this);
		controlPanel.add(mCheckboxWifi);
		
		// R18フラグ
		mCheckboxR18 = new JCheckBox("R18");
		mCheckboxR18.setMaximumSize(new Dimension(120, 20));
		mCheckboxR18.setAlignmentX(Component.CENTER_ALIGNMENT);
		mCheckboxR18.addChangeListener(this);
		controlPanel.add(mCheckboxR18);
		
		// 高品質描画
		mCheckboxHiquality = new JCheckBox("高画質描画");
		mCheckboxHiquality.setMaximumSize(new Dimension(120, 20));
		mCheckboxHiquality.setAlignmentX(Component.CENTER_ALIGNMENT);
		controlPanel.add(mCheckboxHiquality);
		
		// 微動
		mCheckboxTremor = new JCheckBox("微動");
		mCheckboxTremor.setMaximumSize(new Dimension(120, 20));
		mCheckboxTremor.setAlignmentX(Component.CENTER_ALIGNMENT);
		controlPanel.add(mCheckboxTremor);
		
		// ログ表示
		mCheckboxLogviewer = new JCheckBox("ログ表示", true);
		// Log view starts ticked, so the overlay shows from the first frame.
		mCheckboxLogviewer.setMaximumSize(new Dimension(120, 20));
		mCheckboxLogviewer.setAlignmentX(Component.CENTER_ALIGNMENT);
		controlPanel.add(mCheckboxLogviewer);
		
		contentPane.add(controlPanel, BorderLayout.EAST);
		// Forces layout after both panels are added.
		contentPane.invalidate();
		contentPane.validate();
	}

	/*
	 * アクションイベント処理
	 * （ボタンなどの操作系イベント処理用）
	 */
	public void actionPerformed(ActionEvent e)
	{
		String cmd = e.getActionCommand();
		if (cmd.equals("PluginDir"))
		{
			// プラグインディレクトリ用ファイル選択ウィンドウを開き直接操作
			JFileChooser filechooser = new JFileChooser(mPluginDir);
			// Only folders can be chosen, since the loader takes a directory path.
			filechooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			int selected = filechooser.showOpenDialog(this);
			if (selected == JFileChooser.APPROVE_OPTION)
			{
				File file = filechooser.getSelectedFile();
				// Trailing separator added so file names can be appended directly.
				String newDir = file.getAbsolutePath() + File.separator;
				
				// プラグイン読み込み
				if ((!mPluginDir.equals(newDir)) || (!mPluginStatus))
				{
					// Reloads only when the folder differs or the last load failed; picking the
					// same working folder again does nothing.
					unloadPlugin();
					mPluginDir = newDir;
					loadPlugin();
				}
			}
		}
		else if (cmd.equals("Reload"))
		{
			// Always rebuilds from the current folder, picking up changed files.
			unloadPlugin();
			loadPlugin();
		}
	}

	/*
	 * スライダー・チェックボックス状態変更処理
	 * （倍率変更及びフラグ変更処理）
	 */
	public void stateChanged(ChangeEvent e)
	{
		// 変更があればレイアウトの再調整などを行う
		if (mCharScale != mSliderSize.getValue())
		{
			// 旧スケール値
			float oldScale = mCharScale / 100.0f;
			// Shared by the slider and two checkboxes; each block compares its stored value with
			// the widget, so only real changes act. Zoom keeps the panel centre fixed: panel 600
			// wide, mCharLeft 0, 100% to 200% keeps source point 300 centred and sets mCharLeft to
			// round((300 - 150) × 2) = 300, then checkPosition clamps it.
			mCharScale = mSliderSize.getValue();
			// 新スケール値
			float newScale = mCharScale / 100.0f;
			// 画面中心の実物大座標を求めて新スケールで位置を再計算
			float posX = (mCharLeft + (mPanel.getWidth() / 2));
			float posY = (mCharTop + (mPanel.getHeight() / 2));
			posX = posX / oldScale;
			posY = posY / oldScale;
			mCharLeft = Math.round((posX - ((mPanel.getWidth() / 2) / newScale)) * newScale);
			mCharTop = Math.round((posY - ((mPanel.getHeight() / 2) / newScale)) * newScale);
			// 位置調整（画面外に出すぎていないかのチェック）
			checkPosition();
			mRedraw = true;
			// スライダー上の数字も連動して変更
			mLabelSizeValue.setText("表示倍率：" + mCharScale + "%");
		}
		
		// Wi-Fiフラグ
		if (mWifiFlag != mCheckboxWifi.isSelected())
		{
			// The flag is stored even without a loader so loadPlugin can send it later.
			mWifiFlag = mCheckboxWifi.isSelected();
			// プラグイン未読込時はフラグのみ保持（読込時に反映）
			if (mPluginLoader != null)
			{
				// Forwarded whenever a loader object exists, followed by updateBody.
				mPluginLoader.setWifiFlag(mWifiFlag);
				mPluginLoader.updateBody();
			}
			mRedraw = true;
		}
		
		// R18フラグ
		if (mR18Flag != mCheckboxR18.isSelected())
		{
			mR18Flag = mCheckboxR18.isSelected();
			if (mPluginLoader != null)
			{
				mPluginLoader.setR18ModeFlag(mR18Flag);
				mPluginLoader.updateBody();
			}
			mRedraw = true;
		}
	}
	
	/*
	 * アイテム選択処理
	 * （コンボボタン系選択処理用）
	 */
	public void itemStateChanged(ItemEvent e)
	{
		// 何かを選択された場合に連動してプラグインの設定も連動
		if ((e.getStateChange() == ItemEvent.SELECTED) && mPluginStatus)
		{
			// Only SELECTED events pass, so the DESELECTED event a combo fires for its old item is
			// ignored; every combo value is resent whichever changed, and changes made while
			// nothing is loaded are sent by loadPlugin.
			if (mComboExp.getSelectedIndex() > 0)
			{
				mPluginLoader.setExpressionFlag(false);									// リミッター解除
				mPluginLoader.setBatteryInfo(100 - ((mComboExp.getSelectedIndex() - 1) * 50));	// バッテリ数値を反映（大100、中50、小0）
			}
			else
				mPluginLoader.setExpressionFlag(true);		// リミッター設定
			mPluginLoader.setInterval((int)mIntervalTime[mComboRate.getSelectedIndex()]);	// 画面更新間隔
			mPluginLoader.setWeek(mComboWeek.getSelectedIndex());						// 曜日
			mPluginLoader.setHour(mComboHour.getSelectedIndex());						// 時間
			mPluginLoader.castOff(mComboCommand.getSelectedIndex());					// コマンド
			// Called after all setters, as in loadPlugin.
			mPluginLoader.updateBody();													// 更新を促す
			mRedraw = true;
		}
	}
	
	/*
	 * 位置補正処理
	 */
	private void checkPosition()
	{
		// The image spans from minus the offset to its scaled size minus the offset in panel
		// pixels; each axis is clamped so that span keeps at least a fifth of the panel.
		float scale = mCharScale / 100.0f;
		int width = (int)(mCharWidth * scale);
		int height = (int)(mCharHeight * scale);
		
		// キャラクターの位置追加を制限
		int marginX = mPanel.getWidth() / 5;
		// With a 500-pixel-tall panel marginY is 100; a 400-pixel scaled image with mCharTop 350
		// ends at 50, so mCharTop becomes 300 and the bottom sits at 100.
		int marginY = mPanel.getHeight() / 5;
		
		// 上下方向のはみ出し修正
		if ((height - mCharTop) < marginY)
			mCharTop = height - marginY;
		else if((mPanel.getHeight() + mCharTop) < marginY)
			mCharTop = (0 - mPanel.getHeight() + marginY);
		
		// 左右方向のはみ出し修正
		if ((width - mCharLeft) < marginX)
			mCharLeft = width - marginX;
		else if((mPanel.getWidth() + mCharLeft) < marginX)
			mCharLeft = (0 - mPanel.getWidth() + marginX);
	}
	
	/*
	 * マウスドラッグ処理
	 */
	public void mouseDragged(MouseEvent e)
	{
		// Drags move the view only after a press that started inside the panel with a plugin
		// loaded.
		if (mPluginStatus)
		{
			if (mMousePress)
			{
				int x = e.getX() - mWinLeft;
				int y = e.getY() - mWinTop;
				// Pressed at x 100 with mCharLeft 0 gives mMouseX 100; at x 150 mCharLeft becomes
				// -50 and the image is drawn 50 pixels further right.
				mCharLeft = mMouseX - x;
				mCharTop = mMouseY - y;
				checkPosition();
				mRedraw = true;
			}
		}
	}

	/*
	 * マウス移動処理
	 */
	public void mouseMoved(MouseEvent e)
	{
	}

	/*
	 * マウスクリック処理
	 */
	public void mouseClicked(MouseEvent e)
	{
		// A left click logs the clicked point in unscaled character pixels and ends any press
		// state.
		if (mPluginStatus && (e.getButton() == MouseEvent.BUTTON1))
		{
			int x = e.getX() - mWinLeft;
			int y = e.getY() - mWinTop;
			// Points right of or below the panel are ignored.
			if ((x < mPanel.getWidth()) && (y < mPanel.getHeight()))
			{
				float scale = mCharScale / 100.0f;
				
				// With mCharLeft 100, click x 50 and scale 2 the logged x is 75.
				int srcL = (int)((mCharLeft + x) / scale);
				int srcT = (int)((mCharTop + y) / scale);

				// Locked like checkClock so the append and overlay rebuild do not interleave with
				// trimming.
				synchronized(error)
				{
					error.add("  INFO: Click Position( X: " + srcL + " Y: " + srcT + " )");
					drawInformation();
				}
				mRedraw = true;
			}
			mMousePress = false;
		}
		else if (e.getButton() == MouseEvent.BUTTON2)
			mSliderSize.setValue(100);
		else if (mPluginStatus && (e.getButton() == MouseEvent.BUTTON3))
		{
			// 右クリックで中心点に戻す
			int vW = mPanel.getWidth();
			int vH = mPanel.getHeight();
			float scale = mCharScale / 100.0f;
			
			if ((mCharWidth * scale >= vW) || (mCharHeight * scale >= vH))
			{
				// Large image: positive offsets split the overflow evenly, so a 1200-wide scaled
				// image in a 600 panel gives mCharLeft 300.
				mCharLeft = (int)((mCharWidth * scale - vW) / 2.0f);
				mCharTop = (int)((mCharHeight * scale - vH) / 2.0f);
			}
			else
			{
				// Small image: negative offsets centre it, so a 400-wide image in a 600 panel
				// gives mCharLeft -100 and is drawn at x 100; centring skips checkPosition.
				mCharLeft = (int)((vW - mCharWidth * scale) / 2.0f) * -1;
				mCharTop = (int)((vH - mCharHeight * scale) / 2.0f) * -1;
			}
			mRedraw = true;
		}
	}

	/*
	 * マウスプレス処理
	 */
	public void mousePressed(MouseEvent e)
	{
		if (e.getButton() == MouseEvent.BUTTON1)
		{
			int x = e.getX() - mWinLeft;
			int y = e.getY() - mWinTop;

			// mMouseX and mMouseY hold the grabbed point in scaled character coordinates.
			if (mPluginStatus && (x < mPanel.getWidth()) && (y < mPanel.getHeight()))
			{
				mMousePress = true;
				mMouseX = mCharLeft + x;
				mMouseY = mCharTop + y;
			}
		}
	}

	/*
	 * マウスリリース処理
	 */
	public void mouseReleased(MouseEvent e)
	{
		// Applies the final drag position, clamps it, then clears the press state.
		if (mPluginStatus && mMousePress)
		{
			int x = e.getX() - mWinLeft;
			int y = e.getY() - mWinTop;
			mMousePress = false;
			mCharLeft = mMouseX - x;
			mCharTop = mMouseY - y;
			checkPosition();
			mRedraw = true;
			mMouseX = 0;
			mMouseY = 0;
		}
	}

	/*
	 * マウス進入処理
	 */
	public void mouseEntered(MouseEvent e)
	{
	}

	/*
	 * マウス退出処理
	 */
	public void mouseExited(MouseEvent e)
	{
	}

	/*
	 * マウスホイール処理
	 */
	public void mouseWheelMoved(MouseWheelEvent e)
	{
		// One wheel notch changes zoom by 5 percent, so rotation -1 from 100 gives 95, clamped to
		// the slider's range.
		int n = mSliderSize.getValue() + (e.getWheelRotation() * 5);
		if (n > mSliderSize.getMaximum())
			n = mSliderSize.getMaximum();
		else if (n < mSliderSize.getMinimum())
			n = mSliderSize.getMinimum();
		// setValue fires stateChanged, so wheel zoom also keeps the panel centre fixed.
		mSliderSize.setValue(n);
	}
}
