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
		dir.set(mFrame, PluginLoaderTest.makePlugin(mTemp.getRoot()));
		mFrame.actionPerformed(new ActionEvent(mFrame, ActionEvent.ACTION_PERFORMED, "Reload"));
	}

	/*
	 * パネルを画像に描く
	 */
	private BufferedImage paint()
	{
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
	 * Reload でプラグインを読み込み描画する
	 */
	@Test
	public void reloadLoadsAndPaintsThePlugin() throws Exception
	{
		open();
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
		SwingUtilities.invokeAndWait(() -> { dialog.setSelectedFile(dir); dialog.approveSelection(); });
		select.join();
		assertEquals(new Rectangle(0, 0, 200, 400), box(paint(), BODY));
	}
}
