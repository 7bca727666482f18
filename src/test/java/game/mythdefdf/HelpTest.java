package game.mythdefdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.i18n.LanguageTable;
import game.engine.Label;
import game.engine.SpritePool;
import host.Host;

/**
 * The help scene (scene 3, LevelScreen) reached from the menu's help button on an 800x480 screen,
 * with a new save. Its sprites: 0 the back-to-menu button, 1 previous and 2 next page, 13-28 the
 * monster cells of page 7, 36-59 the tower nodes of page 6.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpTest {
	/** The menu's help button (menu.tree order). */
	private static final int MENU_HELP = 3;
	/**
	 * Sprite indexes into help.spriteIds, as listed in the class comment.
	 */
	private static final int ACTION = 0, PREV = 1, NEXT = 2;
	private Host host;
	private LevelScreen help;

	@Before
	public void startToHelp() {
		Host.screen(800, 480);
		host = Host.start(main.class, System.out);
		SaveResumeTest.toMenu(host);
		float[] at = new float[2];
		GameScreen.instance.getAnchorPosition(MENU_HELP, at);
		host.tap(at[0], at[1]);
		help = (LevelScreen) Game.world.getLevel((byte) 3);
		// Up to 20 steps of 0.2 s (4 s) for scene 3 to be current and loaded; the assert below
		// reports a timeout.
		for (int i = 0; i < 20 && !(Game.world.getCurrent() == 3 && help.isLoaded()); i++) {
			host.run(0.2);
		}
		assertEquals(3, Game.world.getCurrent());
		// the fade in ends
		host.run(0.6);
	}

	@After
	public void stopGame() {
		// Stops the game loop, then runs 0.2 s so the stop is processed before the next test
		// starts.
		Game.running = false;
		host.run(0.2);
	}

	/** Taps the centre of a sprite of the help scene and lets the tap's animation and delay pass. */
	private void tap(int sprite) {
		// A sprite index maps through spriteIds to a SpritePool handle, whose position is the
		// tapped point.
		int id = help.spriteIds[sprite];
		host.tap(SpritePool.posX[id], SpritePool.posY[id]);
		host.run(0.6);
	}

	private int page() throws Exception {
		// Read by reflection: the page is kept in LevelScreen's private state field.
		Field state = LevelScreen.class.getDeclaredField("state");
		state.setAccessible(true);
		return (Integer) state.get(help);
	}

	/** The text a label of the card overlay shows. */
	private static String text(int label) throws Exception {
		Field layout = Label.class.getDeclaredField("textLayout");
		layout.setAccessible(true);
		Object box = layout.get(CardLevelScreen.instance.rasterTexts[label]);
		Field content = box.getClass().getDeclaredField("content");
		content.setAccessible(true);
		return (String) content.get(box);
	}

	@Test
	public void nextAndPreviousPageThroughEightPagesAndWrap() throws Exception {
		assertEquals(0, page());
		for (int p = 1; p <= 8; p++) {
			tap(NEXT);
			// Eight pages, so the eighth next tap wraps back to page 0.
			assertEquals(p % 8, page());
			if (p == 2) {
				// the page's stacked texts (297 over 298, labels 1 and 2) stand apart
				int upper = help.rasterTexts[1].getHandle();
				int lower = help.rasterTexts[2].getHandle();
				// The upper label's bottom edge must not pass the lower label's top.
				assertTrue(SpritePool.posY[upper] + SpritePool.height[upper] <= SpritePool.posY[lower]);
			}
		}
		// From page 0, previous wraps to 7.
		tap(PREV);
		assertEquals(7, page());
		tap(PREV);
		assertEquals(6, page());
	}

	@Test
	public void towerTapOnPageSixShowsItsCard() throws Exception {
		// Two previous taps from page 0 reach page 6 by wrapping.
		tap(PREV);
		tap(PREV);
		assertEquals(6, page());
		assertEquals(0, CardLevelScreen.instance.getState());
		// tower type 1 (node sprite 37)
		tap(36 + 1);
		assertEquals(3, CardLevelScreen.instance.getState());
		// Type 1 gives text 64 + 2 = 66; labels 33 and 35 read RenderTables values 35 and 36, 35
		// per type, the second divided by 5.
		assertEquals(LanguageTable.getText(64 + 1 * 2), text(20));
		assertEquals(String.valueOf(RenderTables.intValues[1 * 35 + 0]), text(33));
		assertEquals(String.valueOf(RenderTables.intValues[1 * 35 + 1] / 5), text(35));
		// a second tap closes it
		tap(36 + 1);
		assertEquals(0, CardLevelScreen.instance.getState());
	}

	@Test
	public void monsterTapOnPageSevenShowsItsCard() throws Exception {
		tap(PREV);
		assertEquals(7, page());
		// monster 2 (cell sprite 15)
		tap(13 + 2);
		assertEquals(4, CardLevelScreen.instance.getState());
		// Monster 2 gives text 122 + 6 = 128 and UnitTable value 2 * 36 + 1 = 73, 36 per monster.
		assertEquals(LanguageTable.getText(122 + 2 * 3), text(20));
		assertEquals(String.valueOf(UnitTable.stats[2 * 36 + 1]), text(38));
	}

	@Test
	public void actionButtonReturnsToMenu() {
		tap(ACTION);
		host.run(1.0);
		assertEquals(1, Game.world.getCurrent());
	}

	@Test
	public void backKeyTogglesThePopup() {
		// The first back opens the popup; the second closes it and the scene stays 3.
		host.back();
		host.run(0.3);
		assertTrue(Game.popup.isPlaying());
		host.back();
		host.run(0.3);
		assertFalse(Game.popup.isPlaying());
		assertEquals(3, Game.world.getCurrent());
	}

	@Test
	public void hintChainSkipsEntriesAlreadyShown() {
		InformerScreen informer = InformerScreen.instance;
		// entries 8 to 11 chain; only 8 is still to be shown
		informer.setAllFlags((byte) 1);
		informer.clearShown(8);
		informer.showHint(7);
		assertTrue(informer.isAnimating());
		// Past 8, entries 9 to 11 are already shown, so the chain ends instead of showing them
		// again.
		informer.tryAdvance(true);
		assertFalse(informer.isAnimating());
	}
}
