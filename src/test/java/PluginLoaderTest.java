/*
 * Writes a small plugin whose images are solid colours at known places, then checks PluginLoader
 * by reading single pixels of the composed bitmap. Layers cover separate 10x10 squares and every
 * expression lands on the same square at the face offset, so a pixel's colour tells which image
 * was drawn there. The colours and makePlugin are package-visible so AppMainTest reuses the same
 * plugin.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginLoaderTest
{
	static final int BODY = 0xFF336699;												// 体の色
	/**
	 * Index 0 is unused so LAYER[n] and FACE[n] match layer.n and expression.n.
	 */
	static final int[] LAYER = { 0, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00 };	// レイヤー1〜4の色
	static final int[] FACE = { 0, 0xFF00FFFF, 0xFFFF00FF, 0xFFFFFFFF };				// 表情1〜3の色

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	/*
	 * テスト用プラグイン作成
	 * （体 200x400、レイヤーN は (20N, 0) の 10x10、表情は (100, 200) の 10x10。既定の設定ではどのレイヤーも出ない）
	 */
	static String makePlugin(File dir) throws Exception
	{
		png(dir, "body.png", 200, 400, 0, BODY);
		for (int i = 1; i <= 4; i++)
			png(dir, "l" + i + ".png", 20 * i + 10, 10, 20 * i, LAYER[i]);
		for (int i = 1; i <= 3; i++)
			png(dir, "e" + i + ".png", 10, 10, 0, FACE[i]);
		// With the defaults week 0, command 0 and both flags false, no layer condition holds; hour
		// 0 alone lies inside 22-5, but week 0 is outside 1-5.
		Files.write(new File(dir, "plugin.properties").toPath(), String.join("\n", "body=body.png",
				"layer.1=l1.png", "layer.1.week=1-5", "layer.1.hour=22-5", "layer.2=l2.png", "layer.2.command=1",
				"layer.3=l3.png", "layer.3.wifi=true", "layer.4=l4.png", "layer.4.r18=true", "face.x=100", "face.y=200",
				"expression.1=e1.png", "expression.2=e2.png", "expression.3=e3.png").getBytes(StandardCharsets.UTF_8));
		return dir.getPath() + File.separator;
	}

	/*
	 * 透明な w x h の画像の x 列から右を塗って保存
	 */
	static void png(File dir, String name, int w, int h, int x, int argb) throws Exception
	{
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(argb, true));
		g.fillRect(x, 0, w - x, h);
		ImageIO.write(image, "png", new File(dir, name));
	}

	/*
	 * 再合成してレイヤーNの位置の色を返す
	 */
	private static int layer(PluginLoader loader, int n)
	{
		loader.updateBody();
		// Samples the middle of layer n's square; BODY there means the layer was not drawn, since
		// the body is opaque everywhere.
		return loader.getBitmap().getRGB(20 * n + 5, 5);
	}

	/*
	 * 表情の位置の色
	 */
	private static int face(PluginLoader loader)
	{
		// The middle of the 10x10 face square drawn at (100, 200).
		return loader.getBitmap().getRGB(105, 205);
	}

	/*
	 * 読み込みと合成（体・レイヤー・表情）
	 */
	@Test
	public void loadsAndComposesBodyLayerAndExpression() throws Exception
	{
		PluginLoader loader = new PluginLoader(makePlugin(mTemp.getRoot()));
		assertTrue(loader.getStatus());
		assertEquals(200, loader.getCharWidth());
		assertEquals(400, loader.getCharHeight());
		loader.Start();
		loader.setWifiFlag(true);
		assertEquals(LAYER[3], layer(loader, 3));
		assertEquals(BODY, loader.getBitmap().getRGB(5, 300));
		// Random expressions are on by default and Start resets the choice to index 0, giving
		// FACE[1].
		assertEquals(FACE[1], face(loader));
	}

	/*
	 * 読めないファイルのエラー記録（定義ファイル・レイヤー・体）
	 */
	@Test
	public void unreadableFilesAreLogged() throws Exception
	{
		String empty = mTemp.newFolder().getPath() + File.separator;
		PluginLoader loader = new PluginLoader(empty);
		assertFalse(loader.getStatus());
		assertTrue(AppMain.error.contains("  ERROR: Can't read " + empty + "plugin.properties"));
		// A loader that failed to load must still accept settings, and updateBody returns early
		// without a body.
		loader.setWifiFlag(true);									// 読込失敗時も設定は受け付ける
		loader.updateBody();

		File dir = mTemp.newFolder();
		String good = makePlugin(dir);
		// Without l3.png, layer 3 is skipped but layer.4 still loads under its own key, and
		// castOff(1) still shows layer 2.
		new File(dir, "l3.png").delete();
		loader = new PluginLoader(good);
		assertTrue(loader.getStatus());
		assertTrue(AppMain.error.contains("  ERROR: Can't read " + good + "l3.png"));
		loader.Start();
		loader.setWifiFlag(true);
		loader.castOff(1);
		assertEquals(BODY, layer(loader, 3));
		assertEquals(LAYER[2], layer(loader, 2));
		assertEquals(FACE[1], face(loader));

		// Without the body image the load fails even though the properties file is intact.
		new File(dir, "body.png").delete();
		assertFalse(new PluginLoader(good).getStatus());
		assertTrue(AppMain.error.contains("  ERROR: Can't read " + good + "body.png"));
	}

	/*
	 * レイヤー条件（曜日と時間の範囲、コマンド、Wi-Fi、R18）
	 */
	@Test
	public void layerConditions() throws Exception
	{
		PluginLoader loader = new PluginLoader(makePlugin(mTemp.getRoot()));
		loader.Start();
		// 曜日 1-5 かつ 時間 22-5（日付をまたぐ）: { 曜日, 時間, 表示 }
		int[][] cases = { { 3, 23, 1 }, { 1, 0, 1 }, { 5, 5, 1 }, { 3, 6, 0 }, { 3, 21, 0 }, { 0, 23, 0 }, { 6, 2, 0 } };
		for (int[] c : cases)
		{
			loader.setWeek(c[0]);
			loader.setHour(c[1]);
			assertEquals(c[0] + " " + c[1], (c[2] == 1) ? LAYER[1] : BODY, layer(loader, 1));
		}
		loader.castOff(1);
		assertEquals(LAYER[2], layer(loader, 2));
		loader.castOff(2);
		assertEquals(BODY, layer(loader, 2));
		loader.setWifiFlag(true);
		assertEquals(LAYER[3], layer(loader, 3));
		loader.setWifiFlag(false);
		assertEquals(BODY, layer(loader, 3));
		loader.setR18ModeFlag(true);
		assertEquals(LAYER[4], layer(loader, 4));
		loader.setR18ModeFlag(false);
		assertEquals(BODY, layer(loader, 4));
	}

	/*
	 * 表情（バッテリ残量とランダム切替）
	 */
	@Test
	public void expressionsFollowBatteryOrChangeAtRandom() throws Exception
	{
		PluginLoader loader = new PluginLoader(makePlugin(mTemp.getRoot()));
		loader.Start();
		loader.setExpressionFlag(false);
		// Battery 100, 50 and 0 map to expression indexes 0, 1 and 2.
		int[] battery = { 100, 50, 0 };
		for (int i = 0; i < 3; i++)
		{
			loader.setBatteryInfo(battery[i]);
			loader.updateBody();
			assertEquals(FACE[i + 1], face(loader));
		}

		loader.setExpressionFlag(true);
		loader.setInterval(100);
		loader.Start();
		// After Start nothing has been drawn, so the first call recomposes.
		assertTrue(loader.drawExpression(false));					// 開始直後は表情1を描く
		assertEquals(FACE[1], face(loader));
		// Calls 2 to 49 move the clock to 4900 without crossing 5000.
		for (int frame = 2; frame < 50; frame++)
			assertFalse(loader.drawExpression(false));			// 4.9秒までは変化なし
		// The 50th call reaches 5000; the new index must differ from the previous one.
		assertTrue(loader.drawExpression(false));					// 5秒で別の表情へ
		assertNotEquals(FACE[1], face(loader));
		// A forced call recomposes even when the expression is unchanged.
		assertTrue(loader.drawExpression(true));
	}
}
