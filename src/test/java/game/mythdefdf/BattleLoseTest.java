package game.mythdefdf;

import static game.mythdefdf.BattleBuildTest.WAVE;
import static game.mythdefdf.BattleBuildTest.tapControl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The first stage with no tower built: the waves walk its road (column 11, from the start at the
 * top to the drain at the bottom), every monster that gets through costs a life, and with the last
 * life the battle is lost; nothing is saved and the menu still offers only the first stage.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BattleLoseTest {
	private Host host;

	@After
	public void stopGame() {
		Game.running = false;
		host.run(0.2);
	}

	@Test
	public void monstersWalkTheRoadAndEscapesCostTheBattle() {
		host = BattleBuildTest.startStageOne();
		int gold = ShopScene.gold;
		int lives = ShopScene.lives;
		tapControl(host, WAVE);
		int lowest = 0;
		boolean offRoad = false;
		// This runs at most 400 steps of 0.2 s (80 s) and stops once the outcome leaves 0.
		for (int i = 0; i < 400 && ShopScene.outcome == 0; i++) {
			host.run(0.2);
			MonsterManager monsters = MonsterManager.instance;
			for (int m = 0; m < monsters.count; m++) {
				int cell = monsters.cell[m];
				// An id of -1 marks an empty entry and a negative cell marks a monster off the
				// grid. Both are skipped.
				if (monsters.monsterIds[m] != -1 && cell >= 0) {
					// The column is cell % 23 and the row is cell / 23. The road is column 11.
					offRoad |= cell % 23 != 11;
					lowest = Math.max(lowest, cell / 23);
				}
			}
			// nothing is killed, so the gold stays and every life lost is a monster that got through
			assertEquals(gold, ShopScene.gold);
			assertTrue(ShopScene.lives <= lives);
			lives = ShopScene.lives;
		}
		assertFalse("monsters keep to the road", offRoad);
		// Row 13 is the tile just above the drain row 14.
		assertTrue("monsters reach the drain row", lowest >= 13);
		// Outcome 2 is a lost battle.
		assertEquals(2, ShopScene.outcome);
		assertTrue(ShopScene.lives <= 0);

		host.run(0.5);
		// The tap closes the result popup.
		host.tap(350, 240);
		SaveResumeTest.toMenu(host);
		assertEquals(0, Game.saveManager.currentData().get(5));
		// Control 6 is the second stage, which stays hidden after a loss.
		assertFalse(GameScreen.instance.controls[6].visible);
	}
}
