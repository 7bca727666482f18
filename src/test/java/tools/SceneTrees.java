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
	 * number them the same way): previous and next page, shop, help, news, ten stage buttons, five
	 * shop buy buttons. Raster texts: one word per button in
	 * the same order, then five shop row lines, the currency, the page title and the exit popup
	 * question. GameScreen lays them all out for the screen and sets the words.
	 */
	static Object[][] menu() {
		List<Object[]> rows = new ArrayList<>();
		rows.add(new Object[] {SPRITE, "img/menu/back.png", BLEND, BM_ALPHA});
		rows.add(new Object[] {SPRITE, "img/menu/panel.png", BLEND, BM_ALPHA});
		String[] buttons = {"arrow", "arrow", "button", "button", "button"};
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

	/** A row {kind, path, tag, value, ...} from its parts. */
	static Object[] row(byte kind, String path, Object... fields) {
		Object[] row = new Object[fields.length + 2];
		row[0] = kind;
		row[1] = path;
		System.arraycopy(fields, 0, row, 2, fields.length);
		return row;
	}

	/** A sprite row placed by its centre and scaled with the screen. */
	static Object[] centred(String path) {
		return row(SPRITE, path, CENTER_PIVOT, true, RESAMPLE, true, BLEND, BM_ALPHA);
	}

	/** A sprite row of a sheet of n frames in one line, scaled with the screen. */
	static Object[] frames(String path, int n, Object... fields) {
		Object[] head = {FRAMES_PER_LINE, n, FRAMES_TOTAL, n, RESAMPLE, true, BLEND, BM_ALPHA};
		Object[] all = new Object[head.length + fields.length];
		System.arraycopy(head, 0, all, 0, head.length);
		System.arraycopy(fields, 0, all, head.length, fields.length);
		return row(SPRITE, path, all);
	}

	/**
	 * informer (InformerScreen, the hint panel over menu and battle; its code places every sprite):
	 * 0 the hint icons (2 frames), 1 the panel (sized by the code), 2-5 its top, right, left and
	 * bottom edges (the code stands 3 and 4 upright; 5 runs leftwards from the bottom-right corner),
	 * 6-9 the corners, 10 the award plate (at y 80, moved to the right edge), 11-12 the shine bars
	 * sliding over it.
	 */
	static Object[][] informer() {
		Object[] edge = row(SPRITE, "img/informer/edge.png", RESAMPLE, true, BLEND, BM_ALPHA);
		Object[] corner = centred("img/informer/corner.png");
		Object[] shine = row(SPRITE, "img/informer/shine.png", RESAMPLE, true, BLEND, BM_ALPHA);
		return new Object[][] {
			row(SPRITE, "img/informer/icons.png", FRAMES_PER_LINE, 2, FRAMES_TOTAL, 2, CENTER_PIVOT, true, RESAMPLE, true, BLEND, BM_ALPHA),
			row(SPRITE, "img/informer/panel.png", BLEND, BM_ALPHA),
			edge, edge, edge,
			row(SPRITE, "img/informer/edge.png", SCALE_X, -1, PIVOT_Y, 4, RESAMPLE, true, BLEND, BM_ALPHA),
			corner, corner, corner, corner,
			row(SPRITE, "img/informer/plate.png", POS_Y, 80, RESAMPLE, true, BLEND, BM_ALPHA),
			shine, shine,
		};
	}

	/**
	 * gems (GemPanel, loaded with SceneLoader.loadTree): 0 the six gem icons (one frame per gem
	 * type, centred on their slot), 1 a slot row (rows stack by its height), 2 the remove-gem button.
	 */
	static Object[][] gems() {
		return new Object[][] {
			row(SPRITE, "img/gems/gems.png", FRAMES_PER_LINE, 6, FRAMES_TOTAL, 6, CENTER_PIVOT, true, RESAMPLE, true, BLEND, BM_ALPHA),
			row(SPRITE, "img/gems/slot.png", RESAMPLE, true, BLEND, BM_ALPHA),
			row(SPRITE, "img/gems/remove.png", RESAMPLE, true, BLEND, BM_ALPHA),
		};
	}

	/**
	 * maps (GameMap.init, map space, 52 px tiles): 0 and 1 the build grid tiles (0 also marks a
	 * path), 2 a refused tile, 3 the monster trail marks (2 lying, 2 upright), 4 the overlay of
	 * screen type 1, 5 the target marker, 6 the path arrow (frame 0) and its shadow (frame 1), tinted
	 * per path, 7 the spawn marker.
	 */
	static Object[][] maps() {
		return new Object[][] {
			row(SPRITE, "img/maps/grid_a.png", BLEND, BM_ALPHA),
			row(SPRITE, "img/maps/grid_b.png", BLEND, BM_ALPHA),
			row(SPRITE, "img/maps/grid_no.png", BLEND, BM_ALPHA),
			row(SPRITE, "img/maps/trail.png", FRAMES_PER_LINE, 4, FRAMES_TOTAL, 4, BLEND, BM_ALPHA),
			row(SPRITE, "img/maps/overlay.png", BLEND, BM_ALPHA),
			row(SPRITE, "img/maps/marker.png", CENTER_PIVOT, true, BLEND, BM_ALPHA),
			row(SPRITE, "img/maps/arrow.png", FRAMES_PER_LINE, 2, FRAMES_TOTAL, 2, CENTER_PIVOT, true, BLEND, BM_ALPHA),
			row(SPRITE, "img/maps/spawn.png", CENTER_PIVOT, true, BLEND, BM_ALPHA),
		};
	}

	/**
	 * twrsprites and twrsprites_simple (TowerWorld.loadResources, map space): ten sprites per tower
	 * type: 0 body, 1 turret, 2 muzzle flash, 3 detail, 4 shadow, 5 shot, 6 impact, 7 health bar, 8
	 * shot shadow, 9 shot glow; then 290 the removal burst, 291 the gem link mark (a frame per gem)
	 * and 292 the shared hit. Body, turret, flash and detail are authored on the tile from (52, 52),
	 * so their offsets from the tile centre (78, 78) are kept; the rest are placed by their centre.
	 */
	static Object[][] twrSprites() {
		List<Object[]> rows = new ArrayList<>();
		String[] parts = {"shadow", "shot", "impact", "twr_hp", "shot_shadow", "glow"};
		for (int kind = 0; kind < 29; kind++) {
			rows.add(row(SPRITE, String.format("img/cardinal/twr_%02d.png", kind), POS_X, 78, POS_Y, 78, PIVOT_X, 20, PIVOT_Y, 20, BLEND, BM_ALPHA));
			rows.add(row(SPRITE, "img/cardinal/turret.png", POS_X, 78, POS_Y, 72, PIVOT_X, 10, PIVOT_Y, 10, BLEND, BM_ALPHA));
			rows.add(row(SPRITE, "img/cardinal/flash.png", POS_X, 78, POS_Y, 62, PIVOT_X, 6, PIVOT_Y, 6, BLEND, BM_ALPHA));
			rows.add(row(SPRITE, "img/cardinal/detail.png", POS_X, 78, POS_Y, 78, PIVOT_X, 8, PIVOT_Y, 8, BLEND, BM_ALPHA));
			for (String part : parts) {
				rows.add(row(SPRITE, "img/cardinal/" + part + ".png", CENTER_PIVOT, true, BLEND, BM_ALPHA));
			}
		}
		rows.add(row(SPRITE, "img/cardinal/burst.png", CENTER_PIVOT, true, BLEND, BM_ALPHA));
		rows.add(row(SPRITE, "img/cardinal/link.png", FRAMES_PER_LINE, 6, FRAMES_TOTAL, 6, CENTER_PIVOT, true, BLEND, BM_ALPHA));
		rows.add(row(SPRITE, "img/cardinal/hit.png", CENTER_PIVOT, true, BLEND, BM_ALPHA));
		return rows.toArray(new Object[0][]);
	}

	/**
	 * twr_portraits (TowerWorld.getPortraitId, shown on the cards and the help page): one per tower
	 * type, its body colour at portrait size (92 x 126 at screen scale 1.5).
	 */
	static Object[][] twrPortraits() {
		Object[][] rows = new Object[29][];
		for (int kind = 0; kind < 29; kind++) {
			rows[kind] = row(SPRITE, String.format("img/cardinal/twr_%02d.png", kind), W, 92, H, 126, RESAMPLE, 150, BLEND, BM_ALPHA);
		}
		return rows;
	}

	/**
	 * monsters (MonsterManager, map space): 0 and 1 the health bar back and fill (cropped to the
	 * health), 2-10 the status icons, 11 the stun aura, 12 the knock-back aura, 13-16 the drop
	 * splashes. The monsters themselves are the img/cardinal/msp%04d sheets UnitTable names.
	 */
	static Object[][] monsters() {
		List<Object[]> rows = new ArrayList<>();
		rows.add(row(SPRITE, "img/cardinal/hpbar_back.png", BLEND, BM_ALPHA));
		rows.add(row(SPRITE, "img/cardinal/hpbar.png", PIVOT_X, -1, PIVOT_Y, -1, BLEND, BM_ALPHA));
		for (int i = 0; i < 9; i++) {
			rows.add(row(SPRITE, "img/cardinal/status_" + i + ".png", CENTER_PIVOT, true, BLEND, BM_ALPHA));
		}
		rows.add(row(SPRITE, "img/cardinal/aura_stun.png", CENTER_PIVOT, true, BLEND, BM_ALPHA));
		rows.add(row(SPRITE, "img/cardinal/aura_push.png", CENTER_PIVOT, true, BLEND, BM_ALPHA));
		for (int i = 0; i < 4; i++) {
			rows.add(row(SPRITE, "img/cardinal/splash_" + i + ".png", CENTER_PIVOT, true, BLEND, BM_ALPHA));
		}
		return rows.toArray(new Object[0][]);
	}

	/**
	 * cguicards (CardLevelScreen, the tower cards and the tower and monster panels). Sprites: 0 air
	 * and 1 ground target icons (frame 1 greyed), 2 damage or speed, 3 damage type (a frame per
	 * type), 4 chain, 5 helpers, 6 stun, 7 monster kind (3 frames), 8 the card (cloned three times),
	 * 9 the card of the picked tower, 10 the tower panel, 11 the monster panel, 12 the unlock group
	 * (3 frames), 13 the use button beside a card, 14-21 the tower panel's icons (unlock group, air,
	 * ground, damage or speed, damage type, the three kinds), 22-23 the monster panel's flyer and
	 * walker icons, 24 the backdrop. Texts (system font): the three card levels and the panel's.
	 * Raster texts: 0-4 the picked card's rows, 5-19 five rows per card, 20-27 the panel rows (the
	 * code places them), 28-37 the tower panel's values, 38 the monster's health.
	 */
	static Object[][] cguicards() {
		List<Object[]> rows = new ArrayList<>();
		rows.add(frames("img/cards/air.png", 2));
		rows.add(frames("img/cards/ground.png", 2));
		rows.add(frames("img/cards/dmg_speed.png", 2));
		rows.add(frames("img/cards/dmg_type.png", 21));
		rows.add(frames("img/cards/chain.png", 1));
		rows.add(frames("img/cards/helpers.png", 1));
		rows.add(frames("img/cards/stun.png", 1));
		rows.add(frames("img/cards/kinds.png", 3));
		rows.add(frames("img/cards/card.png", 1));
		rows.add(frames("img/cards/card.png", 1));
		rows.add(frames("img/cards/panel_wide.png", 1));
		rows.add(frames("img/cards/panel_narrow.png", 1));
		rows.add(frames("img/cards/unlock.png", 3));
		rows.add(frames("img/cards/use.png", 1, PIVOT_Y, 20));
		rows.add(frames("img/cards/unlock.png", 3, POS_X, 20, POS_Y, 150));
		rows.add(frames("img/cards/air.png", 2, POS_X, 50, POS_Y, 150));
		rows.add(frames("img/cards/ground.png", 2, POS_X, 80, POS_Y, 150));
		rows.add(frames("img/cards/dmg_speed.png", 2, POS_X, 110, POS_Y, 150));
		rows.add(frames("img/cards/dmg_type.png", 21, POS_X, 140, POS_Y, 150));
		rows.add(frames("img/cards/kind_beast.png", 1, POS_X, 20, POS_Y, 180));
		rows.add(frames("img/cards/kind_magic.png", 1, POS_X, 50, POS_Y, 180));
		rows.add(frames("img/cards/kind_winged.png", 1, POS_X, 80, POS_Y, 180));
		rows.add(frames("img/cards/flyer.png", 1, POS_X, 20, POS_Y, 160));
		rows.add(frames("img/cards/walker.png", 1, POS_X, 20, POS_Y, 160));
		rows.add(frames("img/cards/backdrop.png", 1));
		for (int i = 0; i < 4; i++) {
			rows.add(row(TEXT, "xml/fonts/fontsys.xml", POS_X, i == 3 ? 30 : 0, POS_Y, i == 3 ? 100 : 0));
		}
		for (int i = 0; i < 39; i++) {
			int size = i < 20 ? (i % 5 == 0 ? 16 : 13) : i == 20 || i == 38 ? 20 : 14;
			int x = i >= 28 && i < 38 ? 20 + (i - 28) / 5 * 160 : i == 38 ? 120 : 0;
			int y = i >= 28 && i < 38 ? 200 + (i - 28) % 5 * 22 : i == 38 ? 40 : 0;
			rows.add(row(RASTER_TEXT, "fonts/mainfont.ttf", POS_X, x, POS_Y, y, FONT_SIZE, size, FONT_COLOR, 0xFFFFFFFF,
					SHADOW_COLOR, 0xA0000000, SHADOW_SIZE, 2, MAX_WIDTH, i == 27 ? 300 : 0, RESAMPLE, true));
		}
		return rows.toArray(new Object[0][]);
	}

	/**
	 * help (scene 3, LevelScreen; its code places nearly everything). Sprites: 0 the back button, 1
	 * previous and 2 next page (the code mirrors 1, so both images point right), 3 the link line
	 * of the bonus map (cropped to each link), 4-12 the
	 * page pictures (opaque, so they get the highlight behind), 13-28 monster cells and 36-59 tower
	 * nodes (replaced by clones of the monsters and portraits), 29 the cell frame, 30-32 the
	 * highlights, 33-35 the three extra buttons, 60-62 the node frames (kinds 0, 2, 1), 63-66 the
	 * top, bottom, left and right bars, 67-78 three pieces per corner (top-left, top-right,
	 * bottom-right, bottom-left, each pivoted on its corner), 79 the background tile, 80 the
	 * drifting backdrop. Raster texts: the page's three texts (styled by the code).
	 */
	static Object[][] help() {
		List<Object[]> rows = new ArrayList<>();
		rows.add(centred("img/help/back.png"));
		rows.add(centred("img/help/prev.png"));
		rows.add(centred("img/help/next.png"));
		rows.add(row(SPRITE, "img/help/line.png", PIVOT_Y, 3, BLEND, BM_ALPHA));
		for (int i = 0; i < 9; i++) {
			rows.add(row(SPRITE, "img/help/page_" + i + ".png", BLEND, 0));
		}
		for (int i = 13; i <= 28; i++) {
			rows.add(row(SPRITE, "img/help/dot.png", BLEND, BM_ALPHA));
		}
		rows.add(row(SPRITE, "img/help/cell.png", CENTER_PIVOT, true, RESAMPLE, 150, BLEND, BM_ALPHA));
		for (int i = 30; i <= 32; i++) {
			rows.add(row(SPRITE, "img/help/light.png", BLEND, BM_ALPHA));
		}
		for (int i = 33; i <= 35; i++) {
			rows.add(row(SPRITE, "img/help/extra.png", CENTER_PIVOT, true, RESAMPLE, 150, BLEND, BM_ALPHA));
		}
		for (int i = 36; i <= 59; i++) {
			rows.add(row(SPRITE, "img/help/dot.png", BLEND, BM_ALPHA));
		}
		for (int i = 0; i < 3; i++) {
			rows.add(row(SPRITE, "img/help/node_" + i + ".png", CENTER_PIVOT, true, RESAMPLE, 150, BLEND, BM_ALPHA));
		}
		rows.add(row(SPRITE, "img/help/bar_h.png", RESAMPLE, true, BLEND, BM_ALPHA));
		rows.add(row(SPRITE, "img/help/bar_h.png", PIVOT_Y, 10, RESAMPLE, true, BLEND, BM_ALPHA));
		rows.add(row(SPRITE, "img/help/bar_v.png", RESAMPLE, true, BLEND, BM_ALPHA));
		rows.add(row(SPRITE, "img/help/bar_v.png", PIVOT_X, 10, RESAMPLE, true, BLEND, BM_ALPHA));
		// corner piece sizes and which of their edges sit on the screen corner (right, bottom)
		String[] pieces = {"corner", "stub_h", "stub_v"};
		int[][] sizes = {{40, 40}, {80, 16}, {16, 80}};
		boolean[][] sides = {{false, false}, {true, false}, {true, true}, {false, true}};
		for (boolean[] side : sides) {
			for (int p = 0; p < 3; p++) {
				rows.add(row(SPRITE, "img/help/" + pieces[p] + ".png", PIVOT_X, side[0] ? sizes[p][0] : 0,
						PIVOT_Y, side[1] ? sizes[p][1] : 0, RESAMPLE, true, BLEND, BM_ALPHA));
			}
		}
		rows.add(row(SPRITE, "img/help/tile.png", BLEND, BM_ALPHA));
		rows.add(row(SPRITE, "img/help/drift.png", BLEND, BM_ALPHA));
		for (int i = 0; i < 3; i++) {
			rows.add(row(RASTER_TEXT, "fonts/mainfont.ttf", FONT_SIZE, 33, FONT_COLOR, 0xFFFDFD87, SHADOW_COLOR, 0xA0000000,
					SHADOW_SIZE, 2, RESAMPLE, true));
		}
		return rows.toArray(new Object[0][]);
	}

	/** The tower types of the battle's build buttons, in button order (ShopScene.BUILD_TYPES). */
	static final int[] BUILD_TYPES = {0, 3, 5, 11, 14, 24, 25, 26, 27, 28, 23};

	/**
	 * cardinal (scene 2, ShopScene, the battle; the map, towers and monsters are drawn by GameMap,
	 * and ShopScene lays the control column out). Sprites: 0 the column backdrop (sized by the code),
	 * 1 the frame behind the picked build button. Buttons: 0 next wave, 1 sell, 2 gems, then one
	 * build button per BUILD_TYPES entry, showing that tower's body. Raster texts: 0 gold, 1 lives,
	 * 2 wave, 3 the popup line, then one price per build button.
	 */
	static Object[][] cardinal() {
		List<Object[]> rows = new ArrayList<>();
		rows.add(row(SPRITE, "img/battle/panel.png", BLEND, BM_ALPHA));
		rows.add(centred("img/battle/pick.png"));
		String[] buttons = {"btn_wave", "btn_sell", "btn_gems"};
		for (String b : buttons) {
			rows.add(row(BUTTON, "img/battle/" + b + ".png", CENTER_PIVOT, true, RESAMPLE, true, BLEND, BM_ALPHA));
		}
		for (int type : BUILD_TYPES) {
			rows.add(row(BUTTON, String.format("img/cardinal/twr_%02d.png", type), CENTER_PIVOT, true, RESAMPLE, true, BLEND, BM_ALPHA));
		}
		for (int i = 0; i < 3; i++) {
			rows.add(row(RASTER_TEXT, "fonts/mainfont.ttf", FONT_SIZE, 16, FONT_COLOR, i == 0 ? 0xFFFFE060 : 0xFFFFFFFF,
					SHADOW_COLOR, 0xA0000000, SHADOW_SIZE, 2, ALIGN, 1, RESAMPLE, true));
		}
		rows.add(row(RASTER_TEXT, "fonts/mainfont.ttf", FONT_SIZE, 28, FONT_COLOR, 0xFFFFFFFF,
				SHADOW_COLOR, 0xC0000000, SHADOW_SIZE, 3, ALIGN, 1, MAX_WIDTH, 600, RESAMPLE, true));
		for (int i = 0; i < BUILD_TYPES.length; i++) {
			rows.add(row(RASTER_TEXT, "fonts/mainfont.ttf", FONT_SIZE, 12, FONT_COLOR, 0xFFFFE060,
					SHADOW_COLOR, 0xA0000000, SHADOW_SIZE, 1, ALIGN, 1, RESAMPLE, true));
		}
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
		writeTree(assets, "informer", informer());
		writeTree(assets, "gems", gems());
		writeTree(assets, "maps", maps());
		writeTree(assets, "twrsprites", twrSprites());
		writeTree(assets, "twrsprites_simple", twrSprites());
		writeTree(assets, "twr_portraits", twrPortraits());
		writeTree(assets, "monsters", monsters());
		writeTree(assets, "cguicards", cguicards());
		writeTree(assets, "help", help());
		writeTree(assets, "cardinal", cardinal());
		writeFont(assets, "xml/fonts/fontsys.xml", "img/fonts/fontsys.png");
	}

	/**
	 * Each row is {kind, path, tag, value, tag, value, ...}; a value is an Integer, a Boolean or an
	 * int[] (a list node of that tag). The tree is written to external storage, read back the way
	 * SceneLoader.loadBinary reads it, and copied into the assets.
	 */
	static void writeTree(File assets, String name, Object[][] rows) throws Exception {
		IndexTable t = new IndexTable(8192, 64, 2048, 64, 256, 16384);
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
			int node = t.reserveChild((Byte) row[0], root, 0);
			t.addIntValue(PATH, strings.indexOf(row[1]), node);
			for (int i = 2; i < row.length; i += 2) {
				byte tag = (Byte) row[i];
				Object v = row[i + 1];
				if (v instanceof Boolean) {
					t.addBoolean(tag, (Boolean) v, node);
				} else if (v instanceof int[]) {
					int list = t.reserveChild(tag, node, 0);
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
		int readRoot = TreeCodec.readFile(path, read, 2);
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
			char row = read.childAt(readRoot, slot);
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
