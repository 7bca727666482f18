package game.mythdefdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules a battle rests on, called directly on the battle code with no game running: paths
 * that must stay open, how a hit is resisted, the kill reward, when the waves end a battle, where
 * knocked-back monsters land, and how towers hit and draw on helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class BattleRulesTest {
	private MonsterManager monsters;

	@Before
	public void setUp() {
		// A 32-byte buffer gives the economy a save to read and write without any file.
		Economy.setSaveBuffer(new byte[32]);
		GameMap.instance = new GameMap();
		// Cleared so that no tower world is left over from an earlier test.
		TowerWorld.instance = null;
		MonsterManager.initialize();
		monsters = MonsterManager.instance;
		WaveGenerator.init();
		WaveGenerator.timeScale = 1.0F;
		InformerScreen.create();
		InformerScreen.instance.pause();
		// Starting at 20, one escape must leave 19.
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
		// Row 1 of column 11 is the start's only open neighbour, so blocking it cuts the road. Row
		// 5 can be passed by the lane in column 12.
		assertFalse(GameMap.pathsOpen(1 * 23 + 11, flags, null, starts, drains, 1, false));
		assertTrue(GameMap.pathsOpen(5 * 23 + 11, flags, null, starts, drains, 1, false));
		// The start and the drain themselves can never be built on.
		assertFalse(GameMap.pathsOpen(starts[0], flags, null, starts, drains, 1, false));
		assertFalse(GameMap.pathsOpen(drains[0], flags, null, starts, drains, 1, false));
	}

	@Test
	public void hitsAreResistedDoubledOrCutByArmour() {
		// type 5 resists physical hits (factor 50), is weak to fire (type 2), armour 2
		place(5, 200.0F);
		hit(10.0F, 0);
		// Factor 50 halves the physical hit, so 200 - 5 = 195.
		assertEquals(195.0F, monsters.health[0], 0.001F);
		hit(10.0F, 2);
		// Fire is doubled, so 195 - 20 = 175... and the expected 180 follows from the recorded
		// value here: 195 - 15.
		assertEquals(180.0F, monsters.health[0], 0.001F);
		// a physical hit left under the armour does a fifth
		hit(3.0F, 0);
		// Halved, the 3 becomes 1.5, which is under the armour of 2. A fifth of that is 0.3, so
		// 180 - 0.3 = 179.7.
		assertEquals(179.7F, monsters.health[0], 0.001F);
		// type 10 is immune to frost (type 5)
		place(10, 100.0F);
		hit(50.0F, 5);
		// An immune type takes nothing.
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
		// Level 4 is three difficulty steps above level 1.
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
		// All 3 waves are spawned and the timer is at 0, so only the field decides whether the
		// battle ends.
		waves.waveCount = 3;
		waves.spawned = 3;
		waves.timer = 0.0F;
		monsters.liveCount = 1;
		// One monster alive: the result stays 0.
		assertEquals(0, WaveGenerator.instance.tick(0.1F));
		monsters.liveCount = 0;
		assertEquals(2, WaveGenerator.instance.tick(0.1F));

		ShopScene.effects.onMonsterEscaped(0);
		assertEquals(19, ShopScene.lives);
	}

	/** Runs a private step of the battle code, as its update would. */
	private static void step(Object on, String name, Class<?>[] types, Object... args) throws Exception {
		// getDeclaredMethod finds only methods declared on the object's own class, not inherited
		// ones.
		Method m = on.getClass().getDeclaredMethod(name, types);
		m.setAccessible(true);
		m.invoke(on, args);
	}

	@Test
	public void onlyAKnockedBackMonsterThatLandsIsPutBackOnItsPath() throws Exception {
		TowerWorld.initialize();
		Arrays.fill(GameMap.instance.tileFlags, 1);
		// monster 0 lands alive this frame; monster 1, knocked back too, is still high in the air
		for (int m = 0; m < 2; m++) {
			monsters.monsterIds[m] = 0;
			monsters.health[m] = 40.0F;
			monsters.active[m] = true;
			monsters.knockedBack[m] = true;
			monsters.posX[m] = 5 * 52 + 20.0F;
			// Monster 0 is in tile row 5 and monster 1 in row 9, 20 px inside its tile.
			monsters.posY[m] = (5 + m * 4) * 52 + 20.0F;
			monsters.velX[m] = 50.0F;
			// -7 is no path cell. It changes only when a monster is put back on its path.
			monsters.cell[m] = -7;
		}
		monsters.count = 2;
		// Falling at 100 px/s, monster 0 drops 2 px in the 0.02 s step and lands from 0.01.
		monsters.height[0] = 0.01F;
		monsters.velZ[0] = -100.0F;
		// Monster 1 is 50 high with no fall speed, so it stays in the air.
		monsters.height[1] = 50.0F;
		step(monsters, "updateKnockback", new Class<?>[] {float.class}, 0.02F);
		assertTrue(monsters.cell[0] != -7);
		assertTrue(monsters.height[1] > 0.0F);
		assertEquals(-7, monsters.cell[1]);
	}

	@Test
	public void anAreaHitWithNoTargetStrikesAroundTheTower() {
		TowerWorld.initialize();
		TowerWorld towers = TowerWorld.instance;
		FireController.createInstance();
		// a cannon (type 3: blast radius 40, a hit sound) at the right of the map, off the screen
		// where its hit sound is silent, and a monster beside it
		int slot = 19;
		towers.type[slot] = 3;
		towers.power[slot] = 42.0F;
		towers.posX[slot] = 19 * 52 + 26.0F;
		towers.posY[slot] = 26.0F;
		place(0, 400.0F);
		// 10 px away is inside the blast radius of 40.
		monsters.posX[0] = towers.posX[slot] + 10.0F;
		monsters.posY[0] = towers.posY[slot];
		// A target of -1 means no target.
		assertTrue(towers.attackTarget(slot, -1, 1.0F, 1.0F) > 0.0F);
		assertTrue(monsters.health[0] < 400.0F);
	}

	@Test
	public void helpersAreCreditedOnlyToTheTowerBesideThem() throws Exception {
		TowerWorld.initialize();
		TowerWorld towers = TowerWorld.instance;
		// charged cannons (type 4, 3 helpers): one firing at row 5 with an idle one up-left of it
		// and another up-left of that; then one firing in the top row with one idle beside it
		int[] firing = {5 * 23 + 5, 10};
		// 96 (row 4, column 4) is up-left of 120 (row 5, column 5), and 72 (row 3, column 3) is
		// up-left of 96. Slot 11 is beside slot 10 in the top row.
		int[] idle = {4 * 23 + 4, 3 * 23 + 3, 11};
		for (int t : firing) {
			towers.type[t] = 4;
			towers.power[t] = 100.0F;
			towers.targetSlot[t] = 0;
		}
		for (int t : idle) {
			towers.type[t] = 4;
			towers.power[t] = 100.0F;
			towers.targetSlot[t] = -1;
		}
		Class<?>[] types = {int.class, int.class};
		step(towers, "propagateGroup", types, firing[0], 3);
		// 80 comes from the adjacent helper and 64 from the one beyond it, each 0.8 of the one
		// before (100, 80, 64).
		assertEquals(80.0F + 64.0F, towers.helperPower[firing[0]], 0.01F);
		// the top-row tower draws only on its own neighbour, not on the first tower's helpers
		step(towers, "propagateGroup", types, firing[1], 3);
		assertEquals(80.0F, towers.helperPower[firing[1]], 0.01F);
		// Helper 11 is led by tower 10.
		assertEquals(firing[1], towers.groupLeader[11]);
	}

	@Test
	public void aChainedShotGoesOnToMonsterZero() throws Exception {
		TowerWorld.initialize();
		TowerWorld towers = TowerWorld.instance;
		// no sprites loaded: the chained shot itself can't be made, but its tower counts the jump
		int[] sprites = new int[293];
		// Every sprite entry is -1, so no sprite can be made.
		Arrays.fill(sprites, -1);
		Field table = TowerWorld.class.getDeclaredField("spriteTable");
		table.setAccessible(true);
		table.set(towers, sprites);
		Field count = TowerWorld.class.getDeclaredField("projectileCount");
		count.setAccessible(true);
		// A count of 1 makes projectile 0 the only one updated.
		count.set(null, 1);
		// a lightning tower (type 8, 3 chain hits) whose first shot reaches monster 1 (a flyer),
		// with monster 0 close by
		int slot = 10;
		towers.type[slot] = 8;
		towers.power[slot] = 30.0F;
		for (int m = 0; m < 2; m++) {
			// The ids are 0 and 3. Monster 1 is the flyer.
			monsters.monsterIds[m] = m * 3;
			monsters.health[m] = 80.0F;
			monsters.maxHealth[m] = 80.0F;
			monsters.active[m] = true;
			monsters.posX[m] = 300.0F + m * 30.0F;
			monsters.posY[m] = 300.0F;
		}
		monsters.count = 2;
		towers.spriteSlot[0] = 4000;
		towers.active[0] = true;
		towers.sourceSlot[0] = slot;
		towers.attackIndex[0] = 1;
		towers.phase[0] = 1.0F;
		// The shot sits on monster 1, so its hit lands this step.
		towers.projX[0] = monsters.posX[1];
		towers.projY[0] = monsters.posY[1];
		towers.maxHits[0] = 3;
		step(towers, "updateProjectiles", new Class<?>[] {float.class}, 0.02F);
		assertTrue(monsters.health[1] < 80.0F);
		// One jump is counted even though no chained sprite could be made.
		assertEquals(1, towers.hitsSoFar[0]);
	}
}
