package game.mythdefdf;

import static game.mythdefdf.BattleBuildTest.ARROW;
import static game.mythdefdf.BattleBuildTest.ARROW_PRICE;
import static game.mythdefdf.BattleBuildTest.WAVE;
import static game.mythdefdf.BattleBuildTest.tapControl;
import static game.mythdefdf.BattleBuildTest.tapTile;
import static game.mythdefdf.BattleBuildTest.tower;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.engine.Engine;
import game.engine.SpritePool;

import host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The first stage played to a win: arrow towers by its start, built as the kills pay for them, and
 * one upgraded through its card. The stage's progress, gems and prize go to the save, and the menu
 * then opens the second stage.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BattleWinTest {
	/** Tiles beside the road's first tiles, built in this order (the third after the upgrade). */
	private static final int[][] SPOTS = {{1, 10}, {1, 12}, {2, 12}};
	/** The arrow tower's first card: fire archers (type 1), price 45. */
	private static final int UPGRADE = 1, UPGRADE_PRICE = 45;
	private Host host;

	@After
	public void stopGame() {
		Game.running = false;
		host.run(0.2);
	}

	@Test
	public void killsPayForTowersAndAWonStageIsSaved() {
		host = BattleBuildTest.startStageOne();
		SaveManager.SaveData save = Game.saveManager.currentData();
		int gems = 0;
		for (int i = 0; i < 6; i++) {
			// Gem counts are kept in six letters.
			gems += save.letters[i];
		}
		int currency = save.get(2);
		tapControl(host, ARROW);
		tapTile(host, 1, 10);
		// The first spot is built before the waves start.
		int built = 1;
		tapControl(host, WAVE);
		boolean credited = false;
		boolean upgraded = false;
		for (int i = 0; i < 200 && ShopScene.outcome == 0; i++) {
			int gold = ShopScene.gold;
			host.run(0.3);
			// no gold is spent while the test waits, so a rise is a kill's reward
			credited |= ShopScene.gold > gold;
			// The second tower is built as soon as it can be paid for. The third waits until the
			// upgrade is done.
			if (built < SPOTS.length && (built < 2 || upgraded) && ShopScene.gold >= ARROW_PRICE) {
				tapTile(host, SPOTS[built][0], SPOTS[built][1]);
				// A spot counts only once an arrow tower (type 0) stands on it, so a refused tap
				// is tried again.
				built += tower(SPOTS[built][0], SPOTS[built][1]) == 0 ? 1 : 0;
			} else if (built == 2 && !upgraded && ShopScene.gold >= UPGRADE_PRICE) {
				// the tower's card, then its first upgrade card
				tapTile(host, 1, 10);
				host.run(0.4);
				gold = ShopScene.gold;
				tapCard(host, 0);
				assertEquals(UPGRADE, tower(1, 10));
				// kills may pay in while the card is tapped
				assertTrue(ShopScene.gold - (gold - UPGRADE_PRICE) < UPGRADE_PRICE);
				upgraded = true;
			}
		}
		assertTrue("a kill paid its reward", credited);
		assertTrue(upgraded);
		assertEquals(1, ShopScene.outcome);
		assertTrue(ShopScene.lives > 0);

		// the first stage of row 0 is done, which opens the second; gems and the prize were added
		assertEquals(1, save.get(5) & 0xFFFF);
		int gemsNow = 0;
		for (int i = 0; i < 6; i++) {
			gemsNow += save.letters[i];
		}
		assertTrue(gemsNow > gems);
		assertTrue(save.get(2) > currency);

		// a tap closes the popup and the menu shows the second stage
		host.run(0.5);
		host.tap(350, 240);
		SaveResumeTest.toMenu(host);
		// Control 6 is the second stage, which is now shown.
		assertTrue(GameScreen.instance.controls[6].visible);
	}

	/** Taps the middle of upgrade card i: the cards stand in a column centred on the screen. */
	static void tapCard(Host host, int i) {
		int card = CardLevelScreen.instance.spriteIds[8];
		float w = SpritePool.width[card];
		float h = SpritePool.height[card];
		// Three cards stand centred, so the first one's top sits 1.5 card heights above the
		// middle. The cards are 126 px apart, scaled.
		float top = Math.round(Engine.screenHeight / 2 - h / 2.0F * 3) + i * 126 * Engine.scaleX;
		host.tap(Engine.screenWidth / 2, top + h / 2.0F);
		host.run(0.2);
	}
}
