/*
 * Drives the application window through its own event handlers: each test builds an AppMain,
 * writes PluginLoaderTest's sample plugin into a temporary folder, points the private mPluginDir
 * field at it by reflection and sends a "Reload" action. Private widgets are fetched by field
 * name, and the panel is painted into an off-screen image whose pixels are searched for the sample
 * colours to locate the body, layers and face. Mouse and wheel events are dispatched to the frame,
 * and click results are read back as the newest line of AppMain.error. The @After method disposes
 * mFrame, so each test assigns it first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppMainTest
{
	private static final int BODY = PluginLoaderTest.BODY;
	/**
	 * The exact opaque colour the grid pixels are expected to have.
	 */
	private static final int GRID = 0xFF406080;					// グリッドの色

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();
	private AppMain mFrame = null;

	@After
	public void close()
	{
		mFrame.dispose();
	}

	/*
	 * 画面を開き、プラグインディレクトリを設定して Reload で読み込む
	 */
	private void open() throws Exception
	{
		mFrame = new AppMain();
		mFrame.setVisible(true);
		Field dir = AppMain.class.getDeclaredField("mPluginDir");
		dir.setAccessible(true);
		// makePlugin returns the folder path with a trailing separator, as the loader requires.
		dir.set(mFrame, PluginLoaderTest.makePlugin(mTemp.getRoot()));
		mFrame.actionPerformed(new ActionEvent(mFrame, ActionEvent.ACTION_PERFORMED, "Reload"));
	}

	/*
	 * 画面部品の取得
	 */
	@SuppressWarnings("unchecked")
	private <T> T get(String name) throws Exception
	{
		Field field = AppMain.class.getDeclaredField(name);
		field.setAccessible(true);
		// The unchecked cast means a wrong T fails only where the caller uses the result, with a
		// ClassCastException.
		return (T)field.get(mFrame);
	}

	/*
	 * パネルを画像に描く
	 */
	private BufferedImage paint()
	{
		// Paints synchronously into an image the size of the panel, so pixels can be checked
		// without capturing the screen.
		BufferedImage image = new BufferedImage(mFrame.mPanel.getWidth(), mFrame.mPanel.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics g = image.getGraphics();
		mFrame.mPanel.paint(g);
		g.dispose();
		return image;
	}

	/*
	 * 指定色の外接矩形（なければ null）
	 */
	private static Rectangle box(BufferedImage image, int argb)
	{
		// Scans every pixel and returns the smallest rectangle holding all exact matches, so a
		// stray pixel of the same colour anywhere widens the box.
		Rectangle found = null;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if (image.getRGB(x, y) == argb)
				{
					if (found == null)
						found = new Rectangle(x, y, 1, 1);
					else
						found.add(new Rectangle(x, y, 1, 1));
				}
		return found;
	}

	/*
	 * 窓へのマウスイベント送信
	 */
	private void mouse(int id, int button, int x, int y)
	{
		// Modifiers 0, one click, not a popup trigger, with the given button; coordinates are
		// relative to the frame, the event source.
		mFrame.dispatchEvent(new MouseEvent(mFrame, id, 0, 0, x, y, 1, false, button));
	}

	/*
	 * 左クリックして追加されたログ行を取り出す
	 */
	private String click(int x, int y)
	{
		mouse(MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON1, x, y);
		// Assumes the click appends a log line and removes it, so lines do not pile up between
		// assertions.
		return AppMain.error.remove(AppMain.error.size() - 1);
	}

	/*
	 * ホイール操作後の表示倍率
	 */
	private int wheel(int rotation) throws Exception
	{
		// One scroll unit per notch with the given rotation; the result is the slider value after
		// the event.
		mFrame.dispatchEvent(new MouseWheelEvent(mFrame, MouseEvent.MOUSE_WHEEL, 0, 0, 10, 10, 0, false,
				MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rotation));
		return this.<JSlider>get("mSliderSize").getValue();
	}

	/*
	 * Reload でプラグインを読み込み描画する
	 */
	@Test
	public void reloadLoadsAndPaintsThePlugin() throws Exception
	{
		open();
		// At the default zoom and offset the 200x400 body sits at the panel's top-left corner.
		assertEquals(new Rectangle(0, 0, 200, 400), box(paint(), BODY));
	}

	/*
	 * Select Folder のダイアログで選んだプラグインを読み込む
	 */
	@Test(timeout = 30000)
	public void selectFolderLoadsTheChosenPlugin() throws Exception
	{
		mFrame = new AppMain();
		mFrame.setVisible(true);
		File dir = mTemp.getRoot();
		PluginLoaderTest.makePlugin(dir);
		// The action runs on its own thread because it returns only after the dialog closes; this
		// thread polls every 100 ms for a showing JDialog and takes its first content component as
		// the chooser, with the test timeout ending the loop if none appears.
		Thread select = new Thread(() -> mFrame.actionPerformed(new ActionEvent(mFrame, ActionEvent.ACTION_PERFORMED, "PluginDir")));
		select.start();
		JFileChooser chooser = null;
		while (chooser == null)
		{
			Thread.sleep(100);
			for (Window window : Window.getWindows())
				if (window.isShowing() && (window instanceof JDialog))
					chooser = (JFileChooser)((JDialog)window).getContentPane().getComponent(0);
		}
		JFileChooser dialog = chooser;
		// Selection and approval run on the event thread; the join waits for the action to finish
		// before painting.
		SwingUtilities.invokeAndWait(() -> { dialog.setSelectedFile(dir); dialog.approveSelection(); });
		select.join();
		assertEquals(new Rectangle(0, 0, 200, 400), box(paint(), BODY));
	}

	/*
	 * 拡大縮小（中心維持、ホイール、中クリック）
	 */
	@Test
	public void zoomKeepsTheCentreAndFollowsWheelAndMiddleClick() throws Exception
	{
		open();
		int x = mFrame.mPanel.getWidth() / 2;
		int y = mFrame.mPanel.getHeight() / 2;
		// Centring first fixes which picture point lies under the panel centre: (100, 200), the
		// body's middle.
		mouse(MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON3, x, y);		// 中央寄せ
		assertEquals("  INFO: Click Position( X: 100 Y: 200 )", click(x, y));
		this.<JSlider>get("mSliderSize").setValue(200);
		assertEquals(400, box(paint(), BODY).width);
		// At 200 percent the body is 400 wide yet the centre still maps to the same picture point,
		// so zooming keeps the centre.
		assertEquals("  INFO: Click Position( X: 100 Y: 200 )", click(x, y));
		// One notch from 200 gives 205, a step of 5; -100 notches stop at the minimum 20, +100 at
		// the maximum 400, and a middle click resets to 100, which wheel(0) just reads back.
		assertEquals(205, wheel(1));
		assertEquals(20, wheel(-100));
		assertEquals(400, wheel(100));
		mouse(MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON2, x, y);
		assertEquals(100, wheel(0));
	}

	/*
	 * ドラッグ移動とはみ出し制限、右クリックで中央寄せ
	 */
	@Test
	public void dragMovesWithinTheMarginsAndRightClickCentres() throws Exception
	{
		open();
		int width = mFrame.mPanel.getWidth();
		int height = mFrame.mPanel.getHeight();
		mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, 50, 50);
		mouse(MouseEvent.MOUSE_DRAGGED, MouseEvent.BUTTON1, 100, 80);
		mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, 150, 100);
		// The body moves by release minus press, (100, 50); the drag event between does not change
		// the end position.
		assertEquals(new Rectangle(100, 50, 200, 400), box(paint(), BODY));
		mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, 150, 100);
		// A far drag up-left is clamped so the body's right and bottom edges stay at a fifth of
		// the panel width and height.
		mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, -1000, -1000);
		Rectangle left = box(paint(), BODY);
		assertEquals(width / 5, left.x + left.width);					// 幅と高さの5分の1は残る
		assertEquals(height / 5, left.y + left.height);
		mouse(MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON3, 10, 10);
		// A right click anywhere centres the body, at ((width - 200) / 2, (height - 400) / 2).
		assertEquals(new Rectangle((width - 200) / 2, (height - 400) / 2, 200, 400), box(paint(), BODY));
	}

	/*
	 * クリック位置のログ（画像座標）
	 */
	@Test
	public void clickLogsThePictureCoordinates() throws Exception
	{
		open();
		this.<JComboBox<?>>get("mComboExp").setSelectedIndex(1);		// 電池残量：大 = 表情1
		// At 50 percent the face square appears scaled on screen; clicking its top-left pixel must
		// still log the picture point (100, 200), so the scale is undone.
		this.<JSlider>get("mSliderSize").setValue(50);
		Rectangle face = box(paint(), PluginLoaderTest.FACE[1]);
		assertEquals("  INFO: Click Position( X: 100 Y: 200 )", click(face.x, face.y));
	}

	/*
	 * キャラクター設定がプラグインに届く
	 */
	@Test
	public void settingsReachThePlugin() throws Exception
	{
		open();
		BufferedImage before = paint();
		for (int i = 1; i <= 4; i++)
			assertNull(box(before, PluginLoaderTest.LAYER[i]));
		// Week 3 and hour 23 fall inside layer 1's ranges 1-5 and 22-5, command 1 shows layer 2,
		// and the two check boxes show layers 3 and 4.
		this.<JComboBox<?>>get("mComboWeek").setSelectedIndex(3);
		this.<JComboBox<?>>get("mComboHour").setSelectedIndex(23);
		this.<JComboBox<?>>get("mComboCommand").setSelectedIndex(1);
		this.<JComboBox<?>>get("mComboExp").setSelectedIndex(3);		// 電池残量：小 = 表情3
		this.<JCheckBox>get("mCheckboxWifi").setSelected(true);
		this.<JCheckBox>get("mCheckboxR18").setSelected(true);
		BufferedImage after = paint();
		for (int i = 1; i <= 4; i++)
			assertNotNull(box(after, PluginLoaderTest.LAYER[i]));
		assertNotNull(box(after, PluginLoaderTest.FACE[3]));
	}

	/*
	 * グリッド（前景・背景）と微動
	 */
	@Test
	public void gridsAndTremor() throws Exception
	{
		open();
		JComboBox<?> grid = get("mComboGrid");
		// The foreground grid is drawn over body pixel (99, 380); the background grid leaves that
		// pixel as body colour and shows only below the body, at (99, 500).
		grid.setSelectedIndex(1);										// 前景グリッド
		assertEquals(GRID, paint().getRGB(99, 380));
		grid.setSelectedIndex(2);										// 背景グリッド
		BufferedImage image = paint();
		assertEquals(BODY, image.getRGB(99, 380));
		assertEquals(GRID, image.getRGB(99, 500));
		grid.setSelectedIndex(0);
		mouse(MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON3, 10, 10);		// 中央寄せ
		this.<JCheckBox>get("mCheckboxTremor").setSelected(true);
		// Ten paints collect the body's top edge; more than one distinct value shows that the
		// picture moves between paints.
		Set<Integer> tops = new HashSet<Integer>();
		for (int i = 0; i < 10; i++)
			tops.add(box(paint(), BODY).y);
		assertTrue(tops.size() > 1);
	}

	/*
	 * ログ表示の切替
	 */
	@Test
	public void logViewerDrawsTheLog() throws Exception
	{
		open();
		// The click appends a log line so the shown log has text to draw.
		click(10, 10);													// ログ追加と情報画面の描き直し
		BufferedImage shown = paint();
		this.<JCheckBox>get("mCheckboxLogviewer").setSelected(false);
		BufferedImage hidden = paint();
		int lit = 0;
		// Pixels right of the body in the first 40 rows must be opaque black with the log hidden,
		// and at least one must differ with it shown.
		for (int y = 0; y < 40; y++)
			for (int x = 200; x < 320; x++)								// キャラクターの右、ログの1行目
			{
				assertEquals(0xFF000000, hidden.getRGB(x, y));
				lit += (shown.getRGB(x, y) != 0xFF000000) ? 1 : 0;
			}
		assertTrue(lit > 0);
	}
}
