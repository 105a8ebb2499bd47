/*
 * Loads a character plugin from a directory: a properties file names a body image, numbered layer
 * images with optional conditions, numbered expression images and a face offset, all read relative
 * to that directory. The setters record the day of week, hour, command, Wi-Fi and R18 flags,
 * battery level and frame interval. updateBody composes the body, every layer whose conditions
 * match those settings, and one expression into a new ARGB image. drawExpression advances an
 * animation clock by the interval on each frame and recomposes only when the chosen expression
 * changes or a redraw is forced. The finished image is published through a volatile field, so
 * getBitmap reads it without locking.
 */
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Random;

import javax.imageio.ImageIO;

/*
 * プラグインローダー
 * （plugin.properties と画像を読み込み、設定に合わせてキャラクターを合成する）
 */
public class PluginLoader
{
	/**
	 * The random expression changes when the animation time crosses a multiple of this value, so
	 * with a 100 ms interval it changes on every 50th frame.
	 */
	private static final long RANDOM_TIME = 5000;			// ランダム表情の切替間隔（ミリ秒）

	/**
	 * File names are appended directly, so the directory must already end with a separator, as
	 * makePlugin's return value does.
	 */
	private String mDir = "";								// プラグインのディレクトリ（区切り文字付き）
	/**
	 * Set only after the body, every layer and expression key, and both face offsets have been
	 * processed.
	 */
	private boolean mStatus = false;						// 読み込み成功フラグ
	private Properties mProps = new Properties();			// 定義ファイル
	private BufferedImage mBody = null;						// 体画像
	private ArrayList<BufferedImage> mLayers = new ArrayList<BufferedImage>();		// レイヤー画像
	/**
	 * Kept parallel to mLayers, so a layer keeps its own condition keys even when an earlier
	 * unreadable layer was skipped.
	 */
	private ArrayList<String> mLayerKeys = new ArrayList<String>();				// レイヤーの定義キー（layer.N）
	/**
	 * Unreadable expressions are dropped, so later ones shift down and index 0 is the first
	 * readable one.
	 */
	private ArrayList<BufferedImage> mExpressions = new ArrayList<BufferedImage>();	// 表情画像
	private int mFaceX = 0;									// 表情の表示位置X座標
	private int mFaceY = 0;									// 表情の表示位置Y座標
	/**
	 * Written only as a fully drawn image, so a thread calling the unsynchronized getBitmap sees
	 * either the old or the new picture.
	 */
	private volatile BufferedImage mBitmap = null;			// 合成済みキャラクター

	// 設定値
	private boolean mExpressionFlag = true;					// ランダム表情（リミッター）
	/**
	 * Used only when random expressions are off: 100 selects the first expression and 0 the last.
	 */
	private int mBattery = 100;								// バッテリ残量
	private int mWeek = 0;									// 曜日（0 = 日曜）
	private int mHour = 0;									// 時間
	private int mCommand = 0;								// 特殊コマンド
	private boolean mWifiFlag = false;						// Wi-Fiフラグ
	private boolean mR18Flag = false;						// R18フラグ
	/**
	 * Added to mTime on each drawExpression call; with zero the clock never moves and the random
	 * expression never changes.
	 */
	private int mInterval = 0;								// 画面更新間隔（ミリ秒）

	// アニメーション
	private long mTime = 0;									// アニメーション時間（ミリ秒）
	private int mRandomIndex = 0;							// ランダム表情の番号
	/**
	 * The value -1 after Start makes the first drawExpression recompose; with no expressions
	 * currentExpression also gives -1, so then only a forced call recomposes.
	 */
	private int mShownIndex = -1;							// 表示中の表情の番号
	private Random mRandom = new Random();

	/*
	 * コンストラクタ（定義ファイルと画像の読み込み）
	 */
	public PluginLoader(String dir)
	{
		mDir = dir;
		// A UTF-8 reader lets non-ASCII values load correctly, which Properties.load on a byte
		// stream would read as ISO-8859-1.
		try (Reader reader = Files.newBufferedReader(Paths.get(dir + "plugin.properties"), StandardCharsets.UTF_8))
		{
			mProps.load(reader);
		}
		catch (IOException e)
		{
			// Only this failure returns before any image is read; mStatus stays false.
			AppMain.error.add("  ERROR: Can't read " + dir + "plugin.properties");
			return;
		}
		// Without a readable body the load stops here with mStatus false; readImage has already
		// logged the file.
		mBody = readImage(mProps.getProperty("body", ""));
		if (mBody == null)
			return;
		// レイヤーと表情は1から最初の欠番まで
		for (int i = 1; mProps.getProperty("layer." + i) != null; i++)
		{
			// A key whose file cannot be read is skipped without ending the loop; only an absent
			// key ends it, so layer.1, layer.2 and layer.4 loads just two.
			BufferedImage layer = readImage(mProps.getProperty("layer." + i));
			if (layer != null)
			{
				mLayers.add(layer);
				mLayerKeys.add("layer." + i);
			}
		}
		for (int i = 1; mProps.getProperty("expression." + i) != null; i++)
		{
			BufferedImage expression = readImage(mProps.getProperty("expression." + i));
			if (expression != null)
				mExpressions.add(expression);
		}
		// A non-numeric offset throws NumberFormatException out of the constructor, since only
		// IOException is caught.
		mFaceX = Integer.parseInt(mProps.getProperty("face.x", "0").trim());
		mFaceY = Integer.parseInt(mProps.getProperty("face.y", "0").trim());
		mStatus = true;
		AppMain.error.add("  INFO: Plugin " + dir + " ( " + getCharWidth() + " x " + getCharHeight() + " )");
	}

	/*
	 * 画像ファイル読込処理（読めなければログに残して null）
	 */
	private BufferedImage readImage(String name)
	{
		String file = mDir + name.trim();
		BufferedImage image = null;
		try
		{
			// ImageIO.read returns null for a format it cannot decode and throws for an unreadable
			// file; both leave null and give one log line.
			image = ImageIO.read(new File(file));
		}
		catch (IOException e)
		{
			// 読めない画像は null のまま
		}
		if (image == null)
			AppMain.error.add("  ERROR: Can't read " + file);
		return image;
	}

	/*
	 * 読み込み状態取得
	 */
	public boolean getStatus()
	{
		return mStatus;
	}

	/*
	 * アニメーション開始処理
	 */
	public synchronized void Start()
	{
		// Resets the clock and the random choice to the first expression, and clears mShownIndex
		// so the next drawExpression recomposes.
		mTime = 0;
		mRandomIndex = 0;
		mShownIndex = -1;
	}

	/*
	 * 画像破棄処理
	 */
	public synchronized void Clear()
	{
		// Afterwards updateBody does nothing, getBitmap returns null and the size getters return
		// 0, while getStatus still reports the earlier load result.
		mBody = null;
		mLayers.clear();
		mLayerKeys.clear();
		mExpressions.clear();
		mBitmap = null;
	}

	/*
	 * 1フレーム分の表情更新処理（再合成したら true）
	 */
	public synchronized boolean drawExpression(boolean force)
	{
		long oldTime = mTime;
		// Comparing whole multiples of RANDOM_TIME before and after the step detects a crossing:
		// with interval 100, the step from 4900 to 5000 gives quotients 0 and 1.
		mTime += mInterval;
		int count = mExpressions.size();
		// ランダム表情は5秒毎に今と違う表情へ
		if (mExpressionFlag && (count > 1) && (mTime / RANDOM_TIME != oldTime / RANDOM_TIME))
			mRandomIndex = (mRandomIndex + 1 + mRandom.nextInt(count - 1)) % count;
		// Unforced calls skip recomposition when the expression is unchanged, so changed week,
		// hour or flag settings show only after a forced call or a direct updateBody.
		if (!force && (currentExpression() == mShownIndex))
			return false;
		updateBody();
		return true;
	}

	/*
	 * 表示すべき表情の番号（表情がなければ -1）
	 */
	private int currentExpression()
	{
		int count = mExpressions.size();
		if (count == 0)
			return -1;
		// With random off, battery maps linearly onto the list, assuming a level of 0..100: with 3
		// expressions, battery 50 gives round(50 * 2 / 100.0) = 1, the middle image.
		if (mExpressionFlag)
			return mRandomIndex;
		// バッテリ残量 100 で最初、0 で最後の表情
		return Math.round((100 - mBattery) * (count - 1) / 100.0f);
	}

	/*
	 * キャラクター合成処理（体＋条件に合うレイヤー＋表情）
	 */
	public synchronized void updateBody()
	{
		if (mBody == null)
			return;												// 未読込なら何もしない
		// Recorded before drawing so drawExpression compares against what this composition shows.
		mShownIndex = currentExpression();
		BufferedImage bitmap = new BufferedImage(mBody.getWidth(), mBody.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bitmap.createGraphics();
		g.drawImage(mBody, 0, 0, null);
		for (int i = 0; i < mLayers.size(); i++)
		{
			String key = mLayerKeys.get(i);
			// All five conditions must hold; an absent condition key counts as matching. Layers
			// are drawn at the origin in ascending layer number, each over the previous ones.
			if (inRange(key + ".week", mWeek) && inRange(key + ".hour", mHour) && inRange(key + ".command", mCommand)
					&& flagIs(key + ".wifi", mWifiFlag) && flagIs(key + ".r18", mR18Flag))
				g.drawImage(mLayers.get(i), 0, 0, null);
		}
		// The expression is drawn last, above every layer, at the face offset.
		if (mShownIndex >= 0)
			g.drawImage(mExpressions.get(mShownIndex), mFaceX, mFaceY, null);
		g.dispose();
		mBitmap = bitmap;										// 描画スレッドには完成品だけを渡す
	}

	/*
	 * 数値条件判定（"a" か "a-b"、a > b なら折り返し）
	 */
	private boolean inRange(String key, int value)
	{
		String range = mProps.getProperty(key);
		if (range == null)
			return true;										// 条件なし
		// Splitting on '-' allows "a" or "a-b" only; "3" gives from = to = 3, while "22-5" takes
		// the wrap branch below.
		String[] bounds = range.split("-");
		int from = Integer.parseInt(bounds[0].trim());
		int to = (bounds.length > 1) ? Integer.parseInt(bounds[1].trim()) : from;
		if (from <= to)
			return (from <= value) && (value <= to);
		return (from <= value) || (value <= to);				// 例：22-5 は 22..23 と 0..5
	}

	/*
	 * フラグ条件判定（true / false）
	 */
	private boolean flagIs(String key, boolean value)
	{
		String flag = mProps.getProperty(key);
		// Boolean.parseBoolean gives false for anything but "true" in any case, so a value such as
		// "yes" matches only when the flag is false.
		return (flag == null) || (Boolean.parseBoolean(flag.trim()) == value);
	}

	/*
	 * 合成済みキャラクター取得
	 */
	public BufferedImage getBitmap()
	{
		// Null before the first updateBody, after Clear, or when the body never loaded.
		return mBitmap;
	}

	/*
	 * ランダム表情フラグ設定
	 */
	public void setExpressionFlag(boolean flag)
	{
		mExpressionFlag = flag;
	}

	/*
	 * バッテリ残量設定
	 */
	public void setBatteryInfo(int level)
	{
		mBattery = level;
	}

	/*
	 * 曜日設定
	 */
	public void setWeek(int week)
	{
		mWeek = week;
	}

	/*
	 * 時間設定
	 */
	public void setHour(int hour)
	{
		mHour = hour;
	}

	/*
	 * 特殊コマンド設定
	 */
	public void castOff(int command)
	{
		// Compared against the layer.N.command ranges on the next composition.
		mCommand = command;
	}

	/*
	 * R18フラグ設定
	 */
	public void setR18ModeFlag(boolean flag)
	{
		mR18Flag = flag;
	}

	/*
	 * Wi-Fiフラグ設定
	 */
	public void setWifiFlag(boolean flag)
	{
		mWifiFlag = flag;
	}

	/*
	 * 画面更新間隔設定
	 */
	public void setInterval(int interval)
	{
		// Sets how far each drawExpression call advances the animation clock.
		mInterval = interval;
	}

	/*
	 * キャラクター幅取得
	 */
	public int getCharWidth()
	{
		// Returns 0 when the body was not loaded or after Clear.
		return (mBody == null) ? 0 : mBody.getWidth();
	}

	/*
	 * キャラクター高さ取得
	 */
	public int getCharHeight()
	{
		return (mBody == null) ? 0 : mBody.getHeight();
	}
}
