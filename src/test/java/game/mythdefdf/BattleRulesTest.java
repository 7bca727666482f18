package game.mythdefdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules a battle rests on, called directly on the battle code with no game running: paths
 * that must stay open, how a hit is resisted, the kill reward, and when the waves end a battle.
 */
@RunWith(RobolectricTestRunner.class)
public class BattleRulesTest {
	private MonsterManager monsters;

	@Before
	public void setUp() {
		Economy.setSaveBuffer(new byte[32]);
		GameMap.instance = new GameMap();
		TowerWorld.instance = null;
		MonsterManager.initialize();
		monsters = MonsterManager.instance;
		WaveGenerator.init();
		WaveGenerator.timeScale = 1.0F;
		InformerScreen.create();
		InformerScreen.instance.pause();
		ShopScene.lives = 20;
	}

	/** A monster of the type in slot 0, at full health, on tile 0. */
	private void place(int type, float health) {
		monsters.monsterIds[0] = type;
		monsters.health[0] = health;
		monsters.maxHealth[0] = health;
		monsters.active[0] = true;
		monsters.cell[0] = 0;
		monsters.count = 1;
	}

	private void hit(float damage, int damageType) {
		monsters.damageMonster(0, damage, -1, damageType, -1, 0.0F, 0.0F, 0.0F, 0.0F, -1, false, 1.0F);
	}

	@Test
	public void aTileThatWouldCutTheOnlyWayIsRefused() {
		// a road down column 11 from its start (row 0) to its drain (row 14), with a lane beside it
		// in column 12 for rows 1 to 13
		int[] flags = new int[345];
		for (int row = 0; row < 15; row++) {
			flags[row * 23 + 11] = 1;
			if (row > 0 && row < 14) {
				flags[row * 23 + 12] = 1;
			}
		}
		int[] starts = {11};
		int[] drains = {14 * 23 + 11};
		assertFalse(GameMap.pathsOpen(1 * 23 + 11, flags, null, starts, drains, 1, false));
		assertTrue(GameMap.pathsOpen(5 * 23 + 11, flags, null, starts, drains, 1, false));
		assertFalse(GameMap.pathsOpen(starts[0], flags, null, starts, drains, 1, false));
		assertFalse(GameMap.pathsOpen(drains[0], flags, null, starts, drains, 1, false));
	}

	@Test
	public void hitsAreResistedDoubledOrCutByArmour() {
		// type 5 resists physical hits (factor 50), is weak to fire (type 2), armour 2
		place(5, 200.0F);
		hit(10.0F, 0);
		assertEquals(195.0F, monsters.health[0], 0.001F);
		hit(10.0F, 2);
		assertEquals(180.0F, monsters.health[0], 0.001F);
		// a physical hit left under the armour does a fifth
		hit(3.0F, 0);
		assertEquals(179.7F, monsters.health[0], 0.001F);
		// type 10 is immune to frost (type 5)
		place(10, 100.0F);
		hit(50.0F, 5);
		assertEquals(100.0F, monsters.health[0], 0.001F);
	}

	@Test
	public void theKillRewardGrowsWithTheStageDifficulty() {
		// type 0: 40 health and speed 80 give (int) 1.5 + 1 = 2 gold, and 21% more per difficulty step
		place(0, 40.0F);
		WaveGenerator.instance.progress.level = 1;
		monsters.computeReward(0, 0);
		assertEquals(2, monsters.reward[0]);
		WaveGenerator.instance.progress.level = 4;
		monsters.computeReward(0, 0);
		assertEquals(3, monsters.reward[0]);
		// type 15 carries the bonus flag
		place(15, 600.0F);
		monsters.computeReward(0, 0);
		assertTrue(monsters.reward[0] > 1000);
	}

	@Test
	public void theLastWaveWinsOnlyOnAnEmptyFieldAndEscapesCostLives() {
		WaveProgress waves = WaveGenerator.instance.progress;
		waves.kills = 3;
		waves.spawned = 3;
		waves.timer = 0.0F;
		monsters.liveCount = 1;
		assertEquals(0, WaveGenerator.instance.tick(0.1F));
		monsters.liveCount = 0;
		assertEquals(2, WaveGenerator.instance.tick(0.1F));

		ShopScene.effects.releaseEffect(0);
		assertEquals(19, ShopScene.lives);
	}
}
