package tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import app.core.FileHandles;
import game.engine.IndexTable;
import game.engine.TreeCodec;

/**
 * Writes the generated assets the first screens load: the scene trees assets/xml/levels/NAME.tree
 * (TreeCodec binary, built with IndexTable as SceneLoader reads them) and the system font
 * (assets/xml/fonts/fontsys.xml and the glyph image it names). Not part of the test suite; run it with
 * mvn -B test -Dtest=SceneTrees -Dsurefire.failIfNoSpecifiedTests=false
 * (setting: assets.dir, the assets folder, default assets). The placeholder images the rows name are
 * plain files in the assets folder.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneTrees {
	// Row kinds: the root's node children SceneLoader builds.
	static final byte SPRITE = 1, TEXT = 17, BUTTON = 39, RASTER_TEXT = 40;
	// Fields of a sprite or button row (SceneLoader.loadTreeSprite). PATH is the index into the
	// string table, which is the root's string children with the same tag.
	static final byte PATH = 4, POS_X = 7, POS_Y = 8, PIVOT_X = 5, PIVOT_Y = 6, SCALE_X = 26, SCALE_Y = 27,
			FRAMES_PER_LINE = 11, FRAMES_TOTAL = 12, W = 16, H = 15, DRAW_MODE = 14, CENTER_PIVOT = 28,
			RESAMPLE = 9, REGION = 10, UNPREMULT = 29, STORAGE = 13, COLOR = 30, BLEND = 2, FILTER = 3;
	// Fields of a raster text row (loadTreeRasterText; its path is the font file); it also reads
	// POS_X, POS_Y, RESAMPLE, DRAW_MODE and FILTER.
	static final byte FONT_SIZE = 19, FONT_COLOR = 20, SHADOW_COLOR = 21, SHADOW_SIZE = 22, SHADOW_BIAS = 23,
			ALIGN = 24, GRADIENT = 25, MAX_WIDTH = 41;
	/** SceneLoader.blendModeNames index 3. */
	static final int BM_ALPHA = 3;

	/**
	 * loading (scene 0, LoadingScene): sprite 0 is centred and faded in until the splash image
	 * img/loading/noa.jpg (made by the scene itself) shows; sprite 1 is put centred below the image.
	 */
	static Object[][] loading() {
		return new Object[][] {
			{SPRITE, "img/loading/logo.png", CENTER_PIVOT, true, RESAMPLE, true, BLEND, BM_ALPHA},
			{SPRITE, "img/loading/bar.png", CENTER_PIVOT, true, RESAMPLE, true, BLEND, BM_ALPHA},
		};
	}

	/**
	 * common (GameState.load, read by SceneLoader.parseTree: sprites only): sprite 0 is the screen
	 * sized fade between scenes, sprite 1 is centred on it and shrinks into place as it fades in.
	 */
	static Object[][] common() {
		return new Object[][] {
			{SPRITE, "img/common/fade.png", BLEND, BM_ALPHA},
			{SPRITE, "img/common/emblem.png", CENTER_PIVOT, true, RESAMPLE, true, BLEND, BM_ALPHA},
		};
	}

	/**
	 * menu (scene 1, GameScreen): sprite 0 is the backdrop stretched over the screen, sprite 1 the
	 * shop panel. Buttons in control order (GameScreen's BTN_ constants; InformerScreen's anchors
	 * number them the same way): previous and next page, shop, help, news, the special battles
	 * 1001 and 1002, ten stage buttons, five shop buy buttons. Raster texts: one word per button in
	 * the same order, then five shop row lines, the currency, the page title and the exit popup
	 * question. GameScreen lays them all out for the screen and sets the words.
	 */
	static Object[][] menu() {
		List<Object[]> rows = new ArrayList<>();
		rows.add(new Object[] {SPRITE, "img/menu/back.png", BLEND, BM_ALPHA});
		rows.add(new Object[] {SPRITE, "img/menu/panel.png", BLEND, BM_ALPHA});
		String[] buttons = {"arrow", "arrow", "button", "button", "button", "battle", "battle"};
		for (String b : buttons) {
			rows.add(new Object[] {BUTTON, "img/menu/" + b + ".png", CENTER_PIVOT, true, RESAMPLE, true, BLEND, BM_ALPHA});
		}
		for (int i = 0; i < 10; i++) {
			rows.add(new Object[] {BUTTON, "img/menu/stage.png", CENTER_PIVOT, true, RESAMPLE, true, BLEND, BM_ALPHA});
		}
		for (int i = 0; i < 5; i++) {
			rows.add(new Object[] {BUTTON, "img/menu/buy.png", CENTER_PIVOT, true, RESAMPLE, true, BLEND, BM_ALPHA});
		}
		// the button words: white, centred, with a dark shadow
		for (int i = 0; i < buttons.length + 15; i++) {
			rows.add(new Object[] {RASTER_TEXT, "fonts/mainfont.ttf", FONT_SIZE, i < 2 ? 30 : 22, FONT_COLOR, 0xFFFFFFFF,
					SHADOW_COLOR, 0xA0000000, SHADOW_SIZE, 2, ALIGN, 1, MAX_WIDTH, 190, RESAMPLE, true});
		}
		for (int i = 0; i < 5; i++) {
			rows.add(new Object[] {RASTER_TEXT, "fonts/mainfont.ttf", FONT_SIZE, 20, FONT_COLOR, 0xFFFFFFFF,
					SHADOW_COLOR, 0xA0000000, SHADOW_SIZE, 2, ALIGN, 0, RESAMPLE, true});
		}
		rows.add(new Object[] {RASTER_TEXT, "fonts/mainfont.ttf", FONT_SIZE, 22, FONT_COLOR, 0xFFFFE060,
				SHADOW_COLOR, 0xA0000000, SHADOW_SIZE, 2, ALIGN, 2, RESAMPLE, true});
		rows.add(new Object[] {RASTER_TEXT, "fonts/mainfont.ttf", FONT_SIZE, 28, FONT_COLOR, 0xFFFFE080,
				SHADOW_COLOR, 0xA0000000, SHADOW_SIZE, 3, ALIGN, 1, RESAMPLE, true});
		rows.add(new Object[] {RASTER_TEXT, "fonts/mainfont.ttf", FONT_SIZE, 30, FONT_COLOR, 0xFFFFFFFF,
				SHADOW_COLOR, 0xC0000000, SHADOW_SIZE, 3, ALIGN, 1, MAX_WIDTH, 700, RESAMPLE, true});
		return rows.toArray(new Object[0][]);
	}

	/** Printable ASCII in code order, one glyph cell each in the system font image. */
	static final String FONT_CHARS;
	static final int CELL_W = 8, CELL_H = 16, PER_LINE = 16;

	static {
		StringBuilder chars = new StringBuilder();
		for (char c = 32; c < 127; c++) {
			chars.append(c);
		}
		FONT_CHARS = chars.toString();
	}

	@Test
	public void writeAssets() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FileHandles.init();
		File assets = new File(System.getProperty("assets.dir", "assets"));
		writeTree(assets, "loading", loading());
		writeTree(assets, "common", common());
		writeTree(assets, "menu", menu());
		writeFont(assets, "xml/fonts/fontsys.xml", "img/fonts/fontsys.png");
	}

	/**
	 * Each row is {kind, path, tag, value, tag, value, ...}; a value is an Integer, a Boolean or an
	 * int[] (a list node of that tag). The tree is written to external storage, read back the way
	 * SceneLoader.loadBinary reads it, and copied into the assets.
	 */
	static void writeTree(File assets, String name, Object[][] rows) throws Exception {
		IndexTable t = new IndexTable(1024, 64, 256, 64, 64, 2048);
		int root = t.reserve((byte) 0, 0);
		List<String> strings = new ArrayList<>();
		for (Object[] row : rows) {
			if (!strings.contains(row[1])) {
				strings.add((String) row[1]);
			}
		}
		for (String s : strings) {
			byte[] b = s.getBytes(StandardCharsets.US_ASCII);
			t.addArray(PATH, b, 0, (byte) b.length, root);
		}
		for (Object[] row : rows) {
			int node = t.reserveChar((Byte) row[0], root, 0);
			t.addIntValue(PATH, strings.indexOf(row[1]), node);
			for (int i = 2; i < row.length; i += 2) {
				byte tag = (Byte) row[i];
				Object v = row[i + 1];
				if (v instanceof Boolean) {
					t.addBoolean(tag, (Boolean) v, node);
				} else if (v instanceof int[]) {
					int list = t.reserveChar(tag, node, 0);
					for (int x : (int[]) v) {
						t.addIntValue(tag, x, list);
					}
				} else {
					t.addIntValue(tag, (Integer) v, node);
				}
			}
		}
		String path = "xml/levels/" + name + ".tree";
		assertEquals(0, TreeCodec.writeFile(path, 2, t, root));

		IndexTable read = new IndexTable(0, 0, 0, 0, 0, 0);
		int readRoot = TreeCodec.parseKey(path, read, 2);
		assertTrue(path, readRoot >= 0);
		assertEquals(0, read.tags[readRoot]);
		read.setSlot(readRoot, PATH, 0);
		assertEquals(strings.size(), read.getCountAt(0));
		String[] table = new String[strings.size()];
		int n = 0;
		for (char k = read.firstAt(0); k != 65535; k = read.nextAt(0)) {
			table[n++] = read.getString(k);
		}
		n = 0;
		for (int slot = read.lookupIndex(readRoot); slot != 65535; slot = read.findSlot(readRoot, slot)) {
			char row = read.encodeKey(readRoot, slot);
			if (read.types[row] == 6) {
				assertEquals(((Byte) rows[n][0]).byteValue(), read.tags[row]);
				assertEquals(rows[n][1], table[read.getIntOr(read.findIndex(row, PATH), -1)]);
				n++;
			}
		}
		assertEquals(rows.length, n);

		File out = new File(assets, path);
		out.getParentFile().mkdirs();
		Files.copy(new File(Environment.getExternalStorageDirectory(), path).toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
		System.out.println("wrote " + out);
	}

	/**
	 * The system font BitmapFont.load reads (GameState's paused-screen text): FONT_CHARS drawn white
	 * on transparent in the monospaced font, PER_LINE cells of CELL_W by CELL_H per line, and its
	 * description (the image path is the path attribute).
	 */
	static void writeFont(File assets, String xmlPath, String imagePath) throws Exception {
		int lines = (FONT_CHARS.length() - 1) / PER_LINE + 1;
		BufferedImage image = new BufferedImage(CELL_W * PER_LINE, 128, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
		g.setColor(Color.WHITE);
		for (int i = 0; i < FONT_CHARS.length(); i++) {
			g.drawString(FONT_CHARS.substring(i, i + 1), (i % PER_LINE) * CELL_W, (i / PER_LINE) * CELL_H + 12);
		}
		g.dispose();
		File png = new File(assets, imagePath);
		png.getParentFile().mkdirs();
		ImageIO.write(image, "png", png);

		String codes = FONT_CHARS.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<font>\n\t<text path=\"" + imagePath
				+ "\" sizex=\"" + CELL_W * PER_LINE + "\" sizey=\"" + CELL_H * lines + "\" frames_total=\"" + FONT_CHARS.length()
				+ "\" frames_per_line=\"" + PER_LINE + "\" line_height=\"" + CELL_H + "\" codetable=\"" + codes + "\"/>\n</font>\n";
		File out = new File(assets, xmlPath);
		out.getParentFile().mkdirs();
		Files.write(out.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		System.out.println("wrote " + out + ", " + png);
	}
}
