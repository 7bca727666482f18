package game.mythdefdf;

import static org.junit.Assert.assertEquals;

import game.engine.SpritePool;
import host.Host;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The battle (scene 2) reached from the menu of main's start on an 800x480 screen: the first
 * stage's map is a road straight down column 11 from its start (row 0) to its drain (row 14), so
 * the one tile below the start is the only way out of it. The helpers are shared with the other
 * battle tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BattleBuildTest {
	/** Controls in cardinal.tree order (ShopScene). */
	static final int WAVE = 0, SELL = 1, ARROW = 3;
	/** Tower type 0 (arrow): price, table column 11. */
	static final int ARROW_PRICE = 30;
	private Host host;

	/** Starts main, taps the menu's first stage and waits until its battle has begun. */
	static Host startStageOne() {
		Host.screen(800, 480);
		Host host = Host.start(main.class, System.out);
		SaveResumeTest.toMenu(host);
		float[] stage = new float[2];
		// Anchor 5 is the first stage's button on the menu.
		GameScreen.instance.getAnchorPosition(5, stage);
		host.tap(stage[0], stage[1]);
		toBattle(host);
		assertEquals(100, GameScreen.currentStage);
		return host;
	}

	/** Lets time pass until the battle scene is up and its battle has begun. */
	static void toBattle(Host host) {
		// This waits at most 150 steps of 0.2 s (30 s of game time). Lives above 0 mark that the
		// battle has begun.
		for (int i = 0; i < 150 && !(Game.world.getCurrent() == 2 && ShopScene.lives > 0); i++) {
			host.run(0.2);
		}
		host.run(0.3);
		assertEquals(2, Game.world.getCurrent());
	}

	/** Taps the centre of a map tile. */
	static void tapTile(Host host, int row, int col) {
		// Tiles are 52 px, so +26 is a tile's centre, which is then zoomed and offset. Column 10
		// gives 546 before the zoom.
		host.tap((col * 52 + 26) * GameMap.zoomScale + GameMap.offsetX, (row * 52 + 26) * GameMap.zoomScale + GameMap.offsetY);
		host.run(0.1);
	}

	/** Taps a battle control and waits for its press to play out. */
	static void tapControl(Host host, int control) {
		float[] at = new float[2];
		ShopScene.instance.getAnchorPosition(control, at);
		host.tap(at[0], at[1]);
		host.run(0.4);
	}

	static int tower(int row, int col) {
		// The map is 23 tiles wide, and -1 means no tower stands on the tile.
		return TowerWorld.instance.type[row * 23 + col];
	}

	@After
	public void stopGame() {
		// This stops the game after each test, and the 0.2 s run lets its loop end.
		Game.running = false;
		host.run(0.2);
	}

	@Test
	public void buildingCostsItsPriceKeepsThePathOpenAndSellingRefunds() {
		host = startStageOne();
		int gold = ShopScene.gold;
		assertEquals(Economy.startGold, gold);

		// the arrow tower (the first build button) beside the road
		tapControl(host, ARROW);
		tapTile(host, 1, 10);
		// Type 0 is the arrow tower.
		assertEquals(0, tower(1, 10));
		assertEquals(gold - ARROW_PRICE, ShopScene.gold);

		// the tile below the start would shut the road: refused, nothing paid
		tapTile(host, 1, 11);
		// The refused tile stays empty, and the gold is unchanged.
		assertEquals(-1, tower(1, 11));
		assertEquals(gold - ARROW_PRICE, ShopScene.gold);

		// the tower's card, then sell: half the price comes back
		tapTile(host, 1, 10);
		// The card's slot is row * 23 + col = 33.
		assertEquals(1 * 23 + 10, ShopScene.panel.getSelectedSlot());
		tapControl(host, SELL);
		assertEquals(-1, tower(1, 10));
		// The refund is 30 / 2 = 15, by integer division.
		assertEquals(gold - ARROW_PRICE + ARROW_PRICE / 2, ShopScene.gold);
	}

	@Test
	public void gemCursorFollowsTheDraggedSlot() throws Exception {
		host = startStageOne();
		GemPanel gems = GemPanel.instance;
		Field slots = GemPanel.class.getDeclaredField("slotIds");
		Field cursorId = GemPanel.class.getDeclaredField("cursorId");
		slots.setAccessible(true);
		cursorId.setAccessible(true);
		int slot = ((int[]) slots.get(gems))[1];
		int cursor = (Integer) cursorId.get(gems);
		// The slot sprite is moved before the drag, so the cursor has a new place to follow.
		SpritePool.posX[slot] = SpritePool.posX[1] + 50;
		SpritePool.posY[slot] = SpritePool.posY[1] + 50;

		gems.selectSlot(1, 1);
		// Even with no time passing, the drag step puts the cursor on the slot.
		gems.updateDrag(0);
		assertEquals(SpritePool.posX[slot], SpritePool.posX[cursor], 0);
		assertEquals(SpritePool.posY[slot], SpritePool.posY[cursor], 0);
	}
}
