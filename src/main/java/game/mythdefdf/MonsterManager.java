/*
 * Runs every monster from spawn to removal. spawnMonster claims the first free slot, fills it from
 * UnitTable.stats and clones its sprites from monsterSpriteTable, which loadMonsterSprites builds.
 * Each frame updateAll moves the slot toward targetCell along GameMap's path directions, ticks its
 * timers and effects, and calls onDeath when health runs out; freeSlot then releases its handles.
 * Hits arrive through damageArea and damageMonster, which apply resistances, bonuses, effects,
 * stun, enrage and knock-back. applyRadialForce sets velocities that updateKnockback consumes.
 * count rises on spawn and drops by one only when the topmost slot is freed, so every loop bounded
 * by it still tests monsterIds.
 */
package game.mythdefdf;

import app.core.FileHandles;
import game.engine.BillingUtils;
import game.engine.Engine;
import game.engine.MathUtil;
import game.engine.SceneLoader;
import game.engine.SpritePool;
import game.engine.TreeCodec;

/**
 * Owns every monster as parallel arrays indexed by slot (0..159). A slot is free when monsterIds
 * holds -1. Grouped arrays use fixed strides: 9 effect slots, 4 facings in the walk and death
 * sprite and shadow arrays, 2 components in offset and moveDirection, and 3 in velocity.
 * Positions are pixels on a 23-column grid of 52-pixel cells (345 cells, 15 rows).
 */
public class MonsterManager {

	/**
	 * The shared manager. initialize creates it and resets it.
	 */
	public static MonsterManager instance;

	/**
	 * Monster type per slot. It selects a 36-value row of UnitTable.stats and a 17-entry block of
	 * monsterSpriteTable.
	 */
	public int[] monsterIds = new int[160];
	public float[] posX = new float[160];
	public float[] posY = new float[160];
	/**
	 * Height above the ground in pixels. Sprites are drawn raised by half of it, and flyers are
	 * set to 80.
	 */
	public float[] height = new float[160];
	/**
	 * Starts at 1 on spawn and can shrink to 0.4 in damageBonus. Each update it multiplies both
	 * the base speed and the sprite scale.
	 */
	public float[] scale = new float[160];
	/**
	 * Set at spawn to twice the negated stats[15]. applyRadialForce adds it to height when
	 * measuring vertical distance.
	 */
	public float[] altitude = new float[160];

	public float[] health = new float[160];
	public float[] maxHealth = new float[160];
	/**
	 * Set to 1 by onDeath. Once the death animation ends it falls at 1.5 per second, fades the
	 * sprite, and the slot is freed when it reaches 0.
	 */
	public float[] deathTimer = new float[160];
	/**
	 * Per-effect arrays are indexed slot * 9 + effect. slotDamage is damage per second and
	 * slotTimers is the time left, so an effect drains slotDamage * dt each frame while its timer
	 * is positive.
	 */
	public float[] slotDamage = new float[1440];
	public float[] slotTimers = new float[1440];
	/**
	 * While positive, speed is forced to 0 and the sprite alternates between frames 1 and 2.
	 */
	public float[] stunTimer = new float[160];
	/**
	 * damageMonster only ever raises it to the incoming slow. updateAll lowers it by 1 per second.
	 */
	public float[] slowAmount = new float[160];

	/**
	 * Spawn delay. While it is positive the monster is neither moved, drawn, damaged nor saved
	 * with a running trail.
	 */
	public float[] delayTimer = new float[160];

	/**
	 * Filled by computeReward.
	 */
	public int[] reward = new int[160];

	/**
	 * Path index into GameMap's starts, drains, pathDirs and pathCost. It is set to the spawn
	 * index.
	 */
	public int[] pathIds = new int[160];
	/**
	 * Set on spawn. updateAll, damageMonster, applyRadialForce and updateKnockback skip slots
	 * where it is false.
	 */
	public boolean[] active = new boolean[160];

	/**
	 * Set to 2.5 seconds by a tower-type-20 push. While positive, speed is multiplied by 1.5 and
	 * ground monsters pick exits with findNextDirection.
	 */
	public float[] pushTimer = new float[160];
	/**
	 * Unit push direction, pointing away from the striking tower. It also orders the facings that
	 * findNextDirection tries.
	 */
	public float[] moveDirection = new float[320];
	/**
	 * True while jumping over a tower. damageMonster ignores the slot, and drawMonster uses the
	 * ring effect.
	 */
	public boolean[] leaping = new boolean[160];
	/**
	 * Dash time for flyers, started by an enrage. While positive the flyer weaves sideways.
	 */
	public float[] dashTimer = new float[160];
	/**
	 * Bit 0 means a push can still be taken and bit 1 means a leap is available. Each bit is
	 * cleared by subtraction when it is used.
	 */
	public int[] abilityFlags = new int[160];
	/**
	 * Rebuilt every update from the base stat, scale, stun, tile flags, slow and push.
	 */
	public float[] speed = new float[160];
	/**
	 * Extra draw offset for each slot. decayOffsets multiplies it by 0.7 on every update.
	 */
	public float[] offset = new float[320];

	/**
	 * Per-slot draw offsets x, y, z added by positionSprites. The bob is written into them:
	 * sideways for ground monsters, vertical for flyers.
	 */
	public float[] velocity = new float[480];

	/**
	 * True when the position lies within the map bounds widened by 40 pixels.
	 */
	public boolean[] onScreen = new boolean[160];
	/**
	 * Reset to -1 on spawn. damageMonster writes 1000 through the alias when a critical hit fires.
	 */
	public int[] lastTrapCell = new int[160];
	/**
	 * Refers to the same array object as lastTrapCell, so a write through either name is seen by
	 * both.
	 */
	public int[] lastTrapCellAlias = lastTrapCell;
	/**
	 * Per-facing clones of table entries 1 to 4. Death sprites use entries 5 to 8, walk shadows 9
	 * to 12 and death shadows 13 to 16.
	 */
	public int[] walkSprites = new int[640];
	public int[] deathSprites = new int[640];
	public int[] walkShadows = new int[640];
	public int[] deathShadows = new int[640];
	/**
	 * The clone currently drawn, either the walk or the death sprite for the current facing.
	 */
	public int[] spriteHandle = new int[160];

	public int[] shadowHandle = new int[160];
	/**
	 * Accumulates the animation rate times dt. Its integer part picks the frame.
	 */
	public float[] animTime = new float[160];

	/**
	 * Icon sprite for each effect slot, or -1 when there is none.
	 */
	public int[] effectHandles = new int[1440];

	/**
	 * Aura clone shown while stunned (from sfxIds[0]) or pushed (from sfxIds[1]), or -1.
	 */
	public int[] auraHandle = new int[160];

	/**
	 * Cell the monster is heading to. updateAll re-aims when distanceToGoal runs out or a mobile
	 * tower occupies this cell.
	 */
	private int[] targetCell = new int[160];
	/**
	 * Index into pathOffsetsRow: 0 is the next column, 1 the next row, 2 the previous column and 3
	 * the previous row.
	 */
	private int[] facing = new int[160];
	/**
	 * Pixels left to the aimed point. aimTowards sets it, and updateAll subtracts speed times dt.
	 */
	private float[] distanceToGoal = new float[160];
	/**
	 * Unit direction from aimTowards. It is reused by the movement step, the bob and the dash.
	 */
	private float[] dirX = new float[160];
	private float[] dirY = new float[160];

	/**
	 * Tile under the monster, refreshed from its position each update.
	 */
	public int[] cell = new int[160];

	/**
	 * Progress key, 10000 at spawn. Ground monsters store pathCost times 52 plus distanceToGoal,
	 * and flyers store distanceToGoal alone.
	 */
	public float[] remainingCost = new float[160];
	/**
	 * Set to 1.5 by a hit and to 0.5 by hazard rooms, and counted down each update. drawHealthBars
	 * shows the bar only while it is not negative.
	 */
	public float[] attackCooldown = new float[160];
	/**
	 * Particle emitter that follows the monster, or -1. An enrage replaces it with a type-7
	 * emitter.
	 */
	public int[] trailEmitter = new int[160];
	/**
	 * Enrage time left. When it expires the enrage emitter is told to stop.
	 */
	public float[] enrageTimer = new float[160];

	/**
	 * Set by applyRadialForce or by a flyer's survival roll. While set, updateKnockback moves the
	 * monster instead of the path code, and death is postponed.
	 */
	public boolean[] knockedBack = new boolean[160];

	/**
	 * Velocity in pixels per second. It is the walk velocity while walking and the flight velocity
	 * during knock-back.
	 */
	public float[] velX = new float[160];
	public float[] velY = new float[160];

	public float[] velZ = new float[160];
	/**
	 * One past the highest slot ever claimed since the last drop. Loops run up to it.
	 */
	public int count = 0;
	/**
	 * Incremented per spawn and decremented per freeSlot, so it counts occupied slots, dying ones
	 * included.
	 */
	public int liveCount = 0;

	/**
	 * Column of stats that holds the animation rate: 10 normally and 12 in hard mode.
	 */
	private int walkFpsColumn = 10;
	private int frameCounter = 0;
	// cell offsets for the four facings on the 23-column grid
	private static final int[] pathOffsetsRow = new int[] { 1, 23, -1, -23 };
	// pairs of (cell to jump over, landing cell) for each facing
	private static final int[] pathOffsetsAll = new int[] { 1, 2, 23, 46, -1, -2, -23, -46 };
	/**
	 * Scratch order of the four facings. sortDirections rewrites it in place on every
	 * findNextDirection call.
	 */
	private static int[] turnOrder = new int[] { 0, 1, 2, 3 };
	/**
	 * 1 + 0.1 × (level − 1), computed by clearAll. It scales the armour threshold stats[6].
	 */
	private static float difficultyScale = 1.0F;
	/**
	 * Health bar sprites: [0] is drawn whole and [1] is cropped to the fill width.
	 */
	private int[] healthBarHandles = new int[] { -1, -1 };
	/**
	 * Template sprites for the nine effect icons, taken from loaded ids 2 to 10.
	 */
	private int[] effectIds = new int[9];
	/**
	 * Aura templates: [0] is cloned for stun and [1] for push.
	 */
	private int[] sfxIds = new int[2];
	private int[] extraSpriteIds = new int[4];
	/**
	 * One sprite id per 15-int table row, grouped 17 per monster type. It stays null until
	 * loadMonsterSprites runs.
	 */
	private int[] monsterSpriteTable = null;
	/**
	 * Seconds since the last wrap. It returns to 0 past 10000 and drives the bob and ring phases.
	 */
	public float time = 0.0F;
	/**
	 * Limits the room-bonus popup to one every 0.6 seconds.
	 */
	private float hitCooldown = 0.0F;
	/**
	 * Receives the push-out offset from GameMap.computePush.
	 */
	private float[] tmpOffset = new float[4];

	/**
	 * For ground monsters (move type 1), eases one of four side entries of the tile's trail value
	 * toward 1.2, scaled by the tile's speedFactor. This only runs while sound is on. The side is
	 * picked from where the monster sits in its cell: left or right half when facing is 0 or 2,
	 * top or bottom half when facing is 1 or 3.
	 */
	private void updateTrails(float dt) {
		for(int index = 0; index < this.count; ++index) {
			if(this.monsterIds[index] != -1) {
				int moveType = UnitTable.stats[this.monsterIds[index] * 36 + 8];
				int tile = this.cell[index];
				if(Config.soundOn) {
					// Side 1 stays for facing 1 or 3 when the monster is in the top half of the
					// cell.
					int side = 1;
					if(moveType == 1) {
						switch(this.facing[index]) {
						case 0:
						case 2:
							// Example: a tile in column 4 starts at x 208. With posX 220 the
							// offset is 12, below 26, so side 2 is chosen.
							if(this.posX[index] - tile % 23 * 52 < 26.0F) {
								side = 2;
							} else {
								side = 0;
							}
							break;
						case 1:
						case 3:
							if(!(this.posY[index] - tile / 23 * 52 < 26.0F)) {
								side = 3;
							}
							break;
						default:
							side = 0;
							break;
						}

						GameMap map = GameMap.instance;
						float[] trail = map.trailField;
						int trailIndex = tile * 4 + side;
						// Example: trail 0, dt 0.016 and speedFactor 1 add 1.2 × 0.065 × 0.016,
						// which is 0.001248.
						trail[trailIndex] += (1.2F - trail[trailIndex]) * 0.065F * dt * map.speedFactor[tile];
					}
				}
			}
		}
	}

	/**
	 * Returns the first of the four facings, tried in the order GameMap.sortDirections gives for
	 * moveDirection, whose neighbour is on the grid, not walled off by the current tile's bit for
	 * that facing, and has nonzero tileFlags. The neighbour must also have no tower or an immobile
	 * one. Returns -1 when every facing is rejected.
	 */
	private int findNextDirection(int index) {
		// turnOrder is static, so every call replaces the order left by the previous call.
		GameMap.sortDirections(turnOrder, this.moveDirection[index * 2 + 0], this.moveDirection[index * 2 + 1]);

		for(int step = 0; step < 4; ++step) {
			int next = this.cell[index] + pathOffsetsRow[turnOrder[step]];
			// The bit for facing d in walls blocks the exit that way. The next > 0 test
			// also rejects cell 0.
			if(next < 345 && next > 0 && (GameMap.instance.walls[this.cell[index]] >> turnOrder[step] & 1) != 1 && GameMap.instance.tileFlags[next] != 0) {
				TowerWorld world = TowerWorld.instance;
				int[] types = world.type;
				// A tile with a tower is accepted only when its immobile flag is 1.
				if(types[next] == -1 || types[next] != -1 && world.immobile[next] == 1) {
					return turnOrder[step];
				}
			}
		}

		return -1;
	}

	/**
	 * Called at the end of onDeath.
	 */
	private void triggerEvent() {
		// Issues at most one command 21 per call, for the first visible living monster, and only
		// while the fifth wave is out.
		if(WaveGenerator.instance.progress.spawned == 5 && this.liveCount > 0) {
			for(int index = 0; index < this.count; ++index) {
				if(this.monsterIds[index] != -1 && this.health[index] > 0.0F && this.onScreen[index]) {
					// Hint 21, anchored to that monster.
					InformerScreen.instance.showHintAt(21, index);
					return;
				}
			}
		}
	}

	/**
	 * Must run before spawnMonster. Its reset marks every slot free by setting monsterIds to -1.
	 */
	public static void initialize() {
		instance = new MonsterManager();
		instance.reset();
	}

	/**
	 * Called from updateAll when the monster's cell equals its path's drain. The escape is
	 * reported before the slot's handles are released.
	 */
	private void reachExit(int index) {
		ShopScene.effects.onMonsterEscaped(index);
		this.freeSlot(index);
	}

	/**
	 * Half the time the leap is refused. Otherwise it looks for a leap over an adjacent mobile
	 * tower onto a cell that is cheaper on this monster's path, and returns true when one is
	 * stored in targetCell.
	 */
	private boolean tryLeapToCell(int index) {
		if(MathUtil.random() > 0.5F) {
			return false;
		}

		int current = this.cell[index];
		// The landing must be strictly cheaper than the current cell, so a leap never goes
		// backwards along the path cost.
		float bestCost = GameMap.instance.pathCost[this.pathIds[index]][current];
		int column = this.cell[index] % 23;
		int row = this.cell[index] / 23;
		// The cell must be at least two cells from every edge, so both the jumped cell and the
		// landing cell stay inside the grid. For example, cell 48 (column 2, row 2) can land on
		// cell 46 in column 0.
		if(column >= 2 && column < 21 && row >= 2 && row < 13) {
			int target = -1;

			for(int step = 0; step < 4; ++step) {
				int blocker = pathOffsetsAll[step * 2] + current;
				if(blocker >= 0 && blocker < 345) {
					TowerWorld world = TowerWorld.instance;
					// Only a tower whose immobile flag is 0 can be jumped.
					if(world.type[blocker] != -1 && world.immobile[blocker] == 0) {
						int landing = pathOffsetsAll[step * 2 + 1] + current;
						GameMap map = GameMap.instance;
						int[] directions = map.pathDirs[this.pathIds[index]];
						// The landing must be buildable and have a path direction of at least 0 on
						// this path.
						if(landing >= 0 && landing < 345 && map.isBuildable(landing) && directions[landing] >= 0) {
							float[][] costs = GameMap.instance.pathCost;
							if(costs[this.pathIds[index]][landing] < bestCost) {
								bestCost = costs[this.pathIds[index]][landing];
								target = landing;
							}
						}
					}
				}
			}

			if(target == -1) {
				return false;
			}

			this.targetCell[index] = target;
			// Clears bit 1, so each monster leaps at most once. updateAll then aims at the landing
			// with setPositionByCell.
			this.abilityFlags[index] -= 2;
			this.leaping[index] = true;

			// While leaping the monster cannot be hit (damageMonster skips leaping
			// slots), so all its status effects are dropped here.
			for(int slot = 0; slot < 9; ++slot) {
				int effectSlot = index * 9 + slot;
				this.slotDamage[effectSlot] = 0.0F;
				this.slotTimers[effectSlot] = 0.0F;
				SpritePool.release(this.effectHandles[effectSlot]);
				this.effectHandles[effectSlot] = -1;
			}

			return true;
		}

		return false;
	}

	/**
	 * Does nothing while BillingUtils reports loading.
	 */
	public void reloadLevel(boolean loadFirstFrames, boolean loadOtherFrames) {
		if(!BillingUtils.isLoading()) {
			this.loadMonsterSprites(loadFirstFrames, loadOtherFrames);
		}
	}

	/**
	 * Releases the shared template sprites, not the per-monster clones.
	 */
	public void releaseHandles() {
		SpritePool.releaseAll(this.monsterSpriteTable);
		SpritePool.releaseAll(this.healthBarHandles);
		SpritePool.releaseAll(this.effectIds);
		SpritePool.releaseAll(this.sfxIds);
		SpritePool.releaseAll(this.extraSpriteIds);
	}

	/**
	 * Always resets UnitTable flags. Only when not loading, it marks all 160 slots free and sets
	 * their sprite handles to -1 without releasing them.
	 */
	public void reset() {
		UnitTable.resetFlags();
		if(!BillingUtils.isLoading()) {
			this.count = 0;

			for(int index = 0; index < 160; ++index) {
				this.monsterIds[index] = -1;

				for(int direction = 0; direction < 4; ++direction) {
					int spriteSlot = index * 4 + direction;
					this.deathShadows[spriteSlot] = -1;
					this.walkShadows[spriteSlot] = -1;
					this.deathSprites[spriteSlot] = -1;
					this.walkSprites[spriteSlot] = -1;
				}
			}
		}
	}

	/**
	 * Frees every occupied slot, releasing its clones, then zeroes both counters and recomputes
	 * difficultyScale from the current level.
	 */
	public void clearAll() {
		for(int index = 0; index < 160; ++index) {
			if(this.monsterIds[index] != -1) {
				this.freeSlot(index);
			}
		}

		this.count = 0;
		this.liveCount = 0;
		computeScale();
	}

	public int getMonsterId(int type) {
		// Entry 0 of the type's 17-entry block.
		return this.monsterSpriteTable[type * 17 + 0];
	}

	/**
	 * Uses the same 40-pixel margin test that positionSprites applies at its end.
	 */
	public void updateInBounds() {
		for(int index = 0; index < this.count; ++index) {
			if(this.monsterIds[index] != -1) {
				this.onScreen[index] = this.posX[index] >= GameMap.boundX1 - 40.0F && this.posY[index] >= GameMap.boundY1 - 40.0F && this.posX[index] <= GameMap.boundX2 + 40.0F && this.posY[index] <= GameMap.boundY2 + 40.0F;
			}
		}
	}

	/**
	 * Runs the death of a slot: an optional split into another type, the death sprite, an optional
	 * blast, the death animation and sound, a burst emitter and the wave-5 hint. A covered tile
	 * skips the last three.
	 */
	private void onDeath(int index) {
		int base = this.monsterIds[index] * 36;
		int[] stats = UnitTable.stats;
		if(stats[base + 7] != -1) {
			// the dying monster splits into another monster type
			int spawned = this.spawnMonster(stats[base + 7], 0, 0.0F);
			if(spawned != -1) {
				// spawnMonster gives raw stats health, so the split child is scaled to the wave
				// here. Its position, path and target are then copied from the parent.
				this.health[spawned] *= WaveGenerator.instance.getHealthScale();
				this.maxHealth[spawned] = this.health[spawned];
				this.posX[spawned] = this.posX[index];
				this.posY[spawned] = this.posY[index];
				this.cell[spawned] = this.cell[index];
				this.pathIds[spawned] = this.pathIds[index];
				this.targetCell[spawned] = this.targetCell[index];
				this.facing[spawned] = this.facing[index];
				// Re-aims the child at the parent's target, so it continues the same step.
				this.setPositionByCell(spawned, this.targetCell[spawned], true);
			}
		}

		// Health is set to 0 before the blast, so damageArea skips this dying monster.
		this.health[index] = 0.0F;
		ShopScene.effects.onMonsterKilled(index);
		// Starts the fade and free countdown that updateAll runs.
		this.deathTimer[index] = 1.0F;
		if(this.facing[index] == -1) {
			this.facing[index] = 0;
		}

		int spriteBase = index * 4;
		this.spriteHandle[index] = this.deathSprites[this.facing[index] + spriteBase];
		if(this.facing[index] != -1) {
			this.shadowHandle[index] = this.deathShadows[this.facing[index] + spriteBase];
		}

		// Types without a death sprite keep showing their walk sprite and shadow.
		if(this.spriteHandle[index] == -1) {
			this.spriteHandle[index] = this.walkSprites[this.facing[index] + spriteBase];
			this.shadowHandle[index] = this.walkShadows[spriteBase + this.facing[index]];
		}

		SpritePool.posX[this.spriteHandle[index]] = this.posX[index];
		// The sprite is raised by half the height. The shadow stays on the ground point.
		SpritePool.posY[this.spriteHandle[index]] = this.posY[index] - this.height[index] * 0.5F;
		if(this.shadowHandle[index] != -1) {
			SpritePool.posX[this.shadowHandle[index]] = this.posX[index];
			SpritePool.posY[this.shadowHandle[index]] = this.posY[index];
		}

		// Flag 64 makes the monster explode. Example: stats[24] 100 and maxHealth 500 give damage
		// 0.002 × 100 × 500 = 100 over radius 40. Above height 10 the blast hits flyers (mask 2),
		// otherwise ground monsters (mask 1). The mask is passed negated, so damageArea uses it
		// directly.
		if((UnitTable.stats[base + 25] & 64) != 0) {
			float blast = UnitTable.stats[base + 24];
			float damage = 0.002F * blast * this.maxHealth[index];
			float radius = blast * 0.4F;
			this.applyRadialForce(this.posX[index], this.posY[index], this.height[index], 70.0F, radius, 0.2F);
			int targetMask = this.height[index] > 10.0F ? 2 : 1;
			TowerWorld.instance.playImpactEffect(this.posX[index], this.posY[index], 12.0F);
			this.damageArea(this.posX[index], this.posY[index], radius, 0.2F, damage, -targetMask, 0, -1, 0.0F, 0.0F, 0.0F, 0.05F, -1, 1.0F);
		}

		// stats[11] is used as the count of the one-shot death animation. The shadow plays the
		// same animation.
		if(UnitTable.stats[base + 11] > 0) {
			SpritePool.playAnim(this.spriteHandle[index], 1, UnitTable.stats[base + 14], UnitTable.stats[base + 11], 0, -1);
			if(this.shadowHandle[index] != -1) {
				SpritePool.playAnim(this.shadowHandle[index], 1, UnitTable.stats[base + 14], UnitTable.stats[base + 11], 0, -1);
			}
		}

		int deathSound = UnitTable.stats[base + 26];
		if(deathSound != -1) {
			FireController.instance.fire(deathSound, this.posX[index], this.posY[index]);
		}

		int tile = this.cell[index];
		// On a tile with layer bit 8 the death ends here: no trail stop, no burst and no hint.
		if(tile != -1 && (GameMap.instance.tileLayer[tile] & 8) != 0) {
			return;
		}

		if(this.trailEmitter[index] != -1) {
			ParticleSystem.instance.markStopping(this.trailEmitter[index]);
		}

		// Burst emitter of type stats[19], placed with burstOffsets and scaled by stats[21]
		// percent.
		int emitterType = UnitTable.stats[base + 19];
		if(emitterType != -1) {
			int emitter = ParticleSystem.instance.startEmitter(emitterType);
			if(emitter != -1) {
				this.placeSprite(index, emitter, UnitTable.burstOffsets, true);
				ParticleSystem.instance.activate(emitter);
				ParticleSystem.instance.setScale(emitter, 0, UnitTable.stats[base + 21] * 0.01F);
			}
		}

		this.triggerEvent();
	}

	public static float getDifficultyScale() {
		return difficultyScale;
	}

	/**
	 * Returns the claimed slot, or -1 when all 160 are in use. Health is the unscaled stats[1], so
	 * callers apply wave scaling.
	 */
	public int spawnMonster(int type, int spawnIndex, float delay) {
		int slot;
		for(slot = 0; slot < 160 && this.monsterIds[slot] != -1; ++slot) {
		}

		if(slot >= 160) {
			return -1;
		}

		// count grows to cover the new slot.
		if(slot + 1 > this.count) {
			this.count = slot + 1;
		}

		++this.liveCount;
		this.active[slot] = true;
		int base = type * 36;
		this.monsterIds[slot] = type;
		int[] stats = UnitTable.stats;
		this.maxHealth[slot] = this.health[slot] = stats[base + 1];
		this.speed[slot] = stats[base + 2];
		this.scale[slot] = 1.0F;
		int tile = GameMap.instance.starts[spawnIndex];
		// Cell centre. Example: tile 50 is column 4, row 2, giving (234, 130).
		this.posX[slot] = tile % 23 * 52 + 26;
		this.posY[slot] = tile / 23 * 52 + 26;
		if(this.posY[slot] > 780.0F) {
			this.posY[slot] = this.posY[slot];
		}

		this.height[slot] = 0.0F;
		// Example: stats[15] of -20 gives altitude 40.
		this.altitude[slot] = -UnitTable.stats[base + 15] / 0.5F;
		this.deathTimer[slot] = 0.0F;
		this.delayTimer[slot] = delay;
		this.stunTimer[slot] = 0.0F;
		this.slowAmount[slot] = 0.0F;
		this.pushTimer[slot] = 0.0F;
		this.dashTimer[slot] = 0.0F;
		this.offset[slot * 2 + 1] = 0.0F;
		this.offset[slot * 2] = 0.0F;
		this.velocity[slot * 3 + 2] = 0.0F;
		this.velocity[slot * 3 + 1] = 0.0F;
		this.velocity[slot * 3 + 0] = 0.0F;

		// Clears all nine effect slots. The handles are set to -1 without a release.
		for(int effect = 0; effect < 9; ++effect) {
			int effectSlot = slot * 9 + effect;
			this.slotDamage[effectSlot] = 0.0F;
			this.slotTimers[effectSlot] = 0.0F;
			this.effectHandles[effectSlot] = -1;
		}

		this.auraHandle[slot] = -1;

		for(int direction = 0; direction < 4; ++direction) {
			int spriteSlot = slot * 4 + direction;
			int tableBase = type * 17;
			// Each facing gets its own clone from entries 1 to 16 of the type's block, so
			// per-monster frames and positions do not collide.
			this.walkSprites[spriteSlot] = SpritePool.clone(this.monsterSpriteTable[tableBase + 1 + direction]);
			this.deathSprites[spriteSlot] = SpritePool.clone(this.monsterSpriteTable[tableBase + 5 + direction]);
			this.walkShadows[spriteSlot] = SpritePool.clone(this.monsterSpriteTable[tableBase + 9 + direction]);
			this.deathShadows[spriteSlot] = SpritePool.clone(this.monsterSpriteTable[tableBase + 13 + direction]);
		}

		// Facing 0 sprites are shown until positionSprites picks the real facing.
		this.spriteHandle[slot] = this.walkSprites[slot * 4];
		this.shadowHandle[slot] = this.walkShadows[slot * 4];
		SpritePool.posX[this.spriteHandle[slot]] = this.posX[slot];
		SpritePool.posY[this.spriteHandle[slot]] = this.posY[slot];
		this.animTime[slot] = 0.0F;
		this.distanceToGoal[slot] = 0.0F;
		this.cell[slot] = tile;
		this.targetCell[slot] = tile;
		// Large starting value for the progress key, replaced on the first movement update.
		this.remainingCost[slot] = 10000.0F;
		this.pathIds[slot] = spawnIndex;
		// The start tile's path direction, with -1 replaced by 0.
		this.facing[slot] = GameMap.instance.pathDirs[spawnIndex][tile];
		if(this.facing[slot] == -1) {
			this.facing[slot] = 0;
		}

		// Flyers (move type 2) aim straight at the path's drain and fly at height 80.
		if(UnitTable.stats[base + 8] == 2) {
			this.targetCell[slot] = GameMap.instance.drains[this.pathIds[slot]];
			this.setPositionByCell(slot, this.targetCell[slot], true);
			this.height[slot] = 80.0F;
		}

		this.lastTrapCell[slot] = -1;
		// Trail emitter of type stats[16], scaled by stats[18] percent. It starts emitting only
		// when there is no spawn delay; updateAll switches it on when the delay ends.
		int emitterType = UnitTable.stats[base + 16];
		if(emitterType != -1) {
			int emitter = ParticleSystem.instance.startEmitter(emitterType);
			if(emitter != -1) {
				this.placeSprite(slot, emitter, UnitTable.trailOffsets, true);
				ParticleSystem.instance.activate(emitter);
				ParticleSystem.instance.setScale(emitter, 0, UnitTable.stats[base + 18] * 0.01F);
				ParticleSystem.instance.setEmitting(emitter, delay <= 0.0F);
			}

			this.trailEmitter[slot] = emitter;
			this.enrageTimer[slot] = 0.0F;
		} else {
			this.trailEmitter[slot] = -1;
		}

		// Flag 8 removes the push ability (bit 0), and flag 2 grants the leap (bit 1).
		if((UnitTable.stats[base + 25] & 8) != 0) {
			this.abilityFlags[slot] = 0;
		} else {
			this.abilityFlags[slot] = 1;
		}

		if((UnitTable.stats[base + 25] & 2) != 0) {
			this.abilityFlags[slot] += 2;
		}

		this.leaping[slot] = false;
		this.knockedBack[slot] = false;
		return slot;
	}

	/**
	 * Draws the leaping sprite as three expanding rings with additive blend, then restores the
	 * sprite's scale, blend and alpha.
	 */
	private void animateSprite(int index) {
		float oldScale = SpritePool.scaleX[this.spriteHandle[index]];
		int oldBlend = SpritePool.blendMode[this.spriteHandle[index]];
		float oldAlpha = SpritePool.alpha[this.spriteHandle[index]];
		SpritePool.blendMode[this.spriteHandle[index]] = 1;

		// three fading rings drawn at staggered phases
		for(int ring = 0; ring < 3; ++ring) {
			// fraction cycles from 0 to 1 twice per second. The rings are a third of a cycle
			// apart, and the slot index shifts each monster's phase.
			float phase = this.time * 2.0F + index + ring * 0.33333334F;
			float fraction = phase - (float)Math.floor(phase);
			float inverse = 1.0F - fraction;
			// Scale shrinks from 1.5 to 0.5 over a cycle.
			SpritePool.scaleX[this.spriteHandle[index]] = SpritePool.scaleY[this.spriteHandle[index]] = 0.5F + inverse;
			// Alpha peaks at 0.875 halfway through, where fraction is 0.5, and is 0 at both ends.
			SpritePool.alpha[this.spriteHandle[index]] = fraction * inverse * 3.5F;
			SpritePool.drawDispatch(this.spriteHandle[index]);
		}

		SpritePool.alpha[this.spriteHandle[index]] = oldAlpha;
		SpritePool.blendMode[this.spriteHandle[index]] = oldBlend;
		// Both scale axes are restored from the saved x scale.
		SpritePool.scaleY[this.spriteHandle[index]] = oldScale;
		SpritePool.scaleX[this.spriteHandle[index]] = oldScale;
	}

	/**
	 * Colours the sprite by effect slot 5 (red and green reduced by slowAmount) and slot 2 (blue
	 * and green reduced by its time left). Layer 4 is used only on GL 2 or later.
	 */
	private void updateShading(float dt) {
		for(int index = 0; index < this.count; ++index) {
			if(this.monsterIds[index] != -1 && this.health[index] > 0.0F) {
				boolean tinted = false;
				float strength;
				// The tint is stronger on GL 2 or later.
				if(Engine.glVersion >= 2) {
					strength = 1.5F;
				} else {
					strength = 1.0F;
				}

				int effectBase = index * 9;
				float slowTime = this.slotTimers[effectBase + 5];
				boolean highlight = true;
				float red;
				float green;
				if(slowTime > 0.0F) {
					// Example: slowAmount 1 at strength 1 gives red 1/1.8 ≈ 0.56 and green 1/1.25
					// = 0.8.
					red = 1.0F / (0.8F * strength * this.slowAmount[index] + 1.0F);
					green = 1.0F / (0.25F * strength * this.slowAmount[index] + 1.0F);
					tinted = true;
				} else {
					red = 1.0F;
					green = 1.0F;
				}

				float frozenTime = this.slotTimers[effectBase + 2];
				float blue;
				if(frozenTime > 0.0F) {
					// Example: 1 second left at strength 1 gives blue 1/1.9 and green 1/1.35. This
					// green replaces any green from the slow tint.
					blue = 1.0F / (0.9F * strength * frozenTime + 1.0F);
					green = 1.0F / (strength * 0.35F * frozenTime + 1.0F);
				} else {
					// Without slot 2, the highlight layer follows whether the slow tint applied.
					highlight = tinted;
					blue = 1.0F;
				}

				int handle = this.spriteHandle[index];
				SpritePool.red[handle] = red;
				SpritePool.green[handle] = green;
				SpritePool.blue[handle] = blue;
				if(Engine.glVersion >= 2) {
					if(highlight) {
						SpritePool.layer[handle] = 4;
					} else {
						SpritePool.layer[handle] = 0;
					}
				}

				tinted = highlight;
			}
		}
	}

	/**
	 * Runs over every slot below count, free ones included. The 0.7 factor is applied once per
	 * call, whatever dt is.
	 */
	private void decayOffsets(float dt) {
		for(int index = 0; index < this.count; ++index) {
			for(int axis = 0; axis < 2; ++axis) {
				this.offset[index * 2 + axis] *= 0.7F;
			}
		}
	}

	/**
	 * In rooms of type 3 health drains at shadowAlpha × 8 per second but never below 1. Monsters
	 * already at 1 or less are skipped.
	 */
	private void applyHazardDamage(float dt) {
		for(int index = 0; index < this.count; ++index) {
			if(this.monsterIds[index] != -1 && this.cell[index] >= 0 && this.cell[index] <= 345 && GameMap.instance.roomType[this.cell[index]] == 3) {
				if(this.health[index] <= 1.0F) {
					continue;
				}

				this.health[index] -= WaveGenerator.instance.shadowAlpha * 8.0F * dt;
				if(this.health[index] < 1.0F) {
					this.health[index] = 1.0F;
				}

				// Keeps the health bar visible while the drain lasts.
				this.attackCooldown[index] = 0.5F;
			}
		}
	}

	private static void computeScale() {
		// Example: level 3 gives 1.2.
		difficultyScale = (WaveGenerator.instance.progress.level - 1) * 0.1F + 1.0F;
	}

	/**
	 * Returns the resist factor stats[5] / 100 when the damage type is the monster's resist type
	 * stats[3], and 1 otherwise. damageBonus treats 0 as immune.
	 */
	private float getModifier(int index, int damageType) {
		int base = this.monsterIds[index] * 36;
		int[] stats = UnitTable.stats;
		if(stats[base + 3] == damageType) {
			return stats[base + 5] * 0.01F;
		} else {
			return 1.0F;
		}
	}

	public int getTargetCell(int index) {
		return this.targetCell[index];
	}

	/**
	 * Draws the shadows of the monsters whose move type equals layer. On layer 1, shadows on tiles
	 * with layer bit 8 are hidden, matching drawMonster.
	 */
	public void drawShadows(int layer) {
		for(int index = 0; index < this.count; ++index) {
			if(this.monsterIds[index] != -1 && this.onScreen[index] && !(this.delayTimer[index] > 0.0F)) {
				boolean hidden;
				if((GameMap.instance.tileLayer[this.cell[index]] & 8) != 0 && layer == 1) {
					hidden = true;
				} else {
					hidden = false;
				}

				if(this.shadowHandle[index] != -1 && !hidden && UnitTable.stats[this.monsterIds[index] * 36 + 8] == layer) {
					SpritePool.drawDispatch(this.shadowHandle[index]);
				}
			}
		}
	}

	/**
	 * Bytes needed by writeState: a 4-byte header plus 34 per living monster. Example: 3 living
	 * monsters need 106 bytes.
	 */
	public int getSaveSize() {
		int alive = 0;

		for(int index = 0; index < this.count; ++index) {
			if(this.monsterIds[index] != -1 && !(this.health[index] <= 0.0F)) {
				++alive;
			}
		}

		return alive * 34 + 4;
	}

	public int getExtraSprite(int index) {
		return index >= 0 && index < this.extraSpriteIds.length ? this.extraSpriteIds[index] : -1;
	}

	/**
	 * Loads the shared sprites. Loaded ids 0-1 are the health bars, 2-10 the effect templates,
	 * 11-12 the auras and 13-16 the extras. One monster sprite is then built per 15-int table row,
	 * in blocks of 17 per type.
	 */
	private void loadMonsterSprites(boolean loadFirstFrames, boolean loadOtherFrames) {
		boolean hardMode = WaveGenerator.hardMode;
		this.walkFpsColumn = 10;
		int[] table = UnitTable.spriteRows;
		if(hardMode) {
			// Hard mode uses its own row table and animation-rate column.
			this.walkFpsColumn = 12;
			table = UnitTable.hardSpriteRows;
		}

		int[] ids = SceneLoader.loadTree("xml/levels/monsters");
		this.healthBarHandles[0] = ids[0];
		this.healthBarHandles[1] = ids[1];

		for(int k = 0; k < 9; ++k) {
			this.effectIds[k] = ids[k + 2];
		}

		for(int k = 0; k < 2; ++k) {
			this.sfxIds[k] = ids[k + 11];
		}

		for(int k = 0; k < 4; ++k) {
			this.extraSpriteIds[k] = ids[k + 13];
		}

		// One slot per table row, preset to -1 so unloaded or skipped rows stay -1.
		this.monsterSpriteTable = new int[table.length / 15];

		for(int k = 0; k < this.monsterSpriteTable.length; ++k) {
			this.monsterSpriteTable[k] = -1;
		}

		int[] frameSizes = new int[4];
		int entry = 0;

		while(entry < this.monsterSpriteTable.length) {
			int uid = table[entry * 15 + 0];
			// A row with uid -1 is logged and skipped on its own, advancing by one row.
			if(uid == -1) {
				FileHandles.logInfo("loadMonsterSprites(): illegal uid = " + uid);
				++entry;
				continue;
			}

			int first = uid * 17;

			// Walks the 17 rows of one type's block. entry advances with each row, and
			// monsterSpriteTable is indexed by entry.
			for(int spriteIndex = first; spriteIndex < first + 17; ++spriteIndex) {
				int row = entry * 15;
				// The block's first row loads only with loadFirstFrames, and the other rows only
				// with loadOtherFrames.
				boolean skip = spriteIndex - first == 0 && !loadFirstFrames || spriteIndex > first && !loadOtherFrames;
				int frameCountIndex = row + 5;
				// Rows with a frame count of 0 in column 5 are left at -1.
				if(table[frameCountIndex] != 0 && !skip) {
					int divisor;
					// Outside hard mode, rows at position 9 or later within 17 load frames at half
					// size. Their size is scaled back up by the divisor below.
					if(entry % 17 >= 9 && !hardMode) {
						divisor = 2;
					} else {
						divisor = 1;
					}

					for(int k = 0; k < frameSizes.length; ++k) {
						frameSizes[k] = table[row + 7 + k] / divisor;
					}

					// Column 14 is formatted as a four-digit zero-padded number in the file name
					// under img/cardinal/.
					String path = BillingUtils.buildPath(String.format("msp%04d", Integer.valueOf(table[row + 14])), "img/cardinal/", "");
					this.monsterSpriteTable[entry] = SceneLoader.createSprite(0, 0, table[row + 1], table[row + 2], 1.0F, 1.0F, table[row + 6], table[frameCountIndex], 0, 0, 0, false, SceneLoader.scaleFromPercent(table[row + 13]), frameSizes, false, 1, -1, table[row + 11], table[row + 12], path);
					int sprite = this.monsterSpriteTable[entry];
					// Columns 3 and 4 are percent scales for x and y. Example: 100 percent with
					// divisor 2 doubles the width back to full size.
					SpritePool.pivotX[sprite] *= table[row + 3] * 0.01F;
					SpritePool.pivotY[sprite] *= table[row + 4] * 0.01F;
					SpritePool.width[sprite] *= table[row + 3] * divisor * 0.01F;
					SpritePool.height[sprite] *= table[row + 4] * divisor * 0.01F;
				}

				++entry;
			}
		}
	}

	/**
	 * Damage type 5 is refused by flag 256, type 7 is accepted only when stats[22] is 1, and type
	 * 20 is refused by flag 8. Every other type is accepted.
	 */
	public static boolean acceptsAttack(int damageType, int monsterType) {
		int base = monsterType * 36;
		if(damageType == 5) {
			return (UnitTable.stats[base + 25] & 256) == 0;
		}

		if(damageType == 7) {
			return UnitTable.stats[base + 22] == 1;
		}

		if(damageType == 20 && (UnitTable.stats[base + 25] & 8) != 0) {
			return false;
		}

		return true;
	}

	/**
	 * Draws the body, then its effect icons and aura while alive. Nothing is drawn off screen or
	 * during the spawn delay.
	 */
	public void drawMonster(int index) {
		if(this.onScreen[index] && !(this.delayTimer[index] > 0.0F)) {
			int tile = this.cell[index];
			int moveType = UnitTable.stats[this.monsterIds[index] * 36 + 8];
			int covered = GameMap.instance.tileLayer[tile] & 8;
			// Ground monsters on a covered tile are not drawn. drawShadows hides their shadows
			// the same way.
			if(tile != -1 && covered != 0 && moveType == 1) {
				return;
			}

			// A leaping monster is drawn as rings instead of its plain sprite.
			if(this.leaping[index]) {
				this.animateSprite(index);
			} else {
				SpritePool.drawDispatch(this.spriteHandle[index]);
			}

			for(int effect = 0; effect < 9; ++effect) {
				if(this.health[index] > 0.0F && this.effectHandles[index * 9 + effect] != -1) {
					SpritePool.drawDispatch(this.effectHandles[index * 9 + effect]);
				}
			}

			if(this.health[index] > 0.0F && this.auraHandle[index] != -1) {
				SpritePool.drawDispatch(this.auraHandle[index]);
			}
		}
	}

	/**
	 * Reward = (int(stats[1] × 0.047 × timeScale × (1 + 0.05 × wave^0.73) × stats[2] / 100) + 1) ×
	 * (1 + 0.21 × (level − 1)). Example: health 100, timeScale 1, wave 1, speed 50 and level 1
	 * give int(2.47) + 1 = 3.
	 */
	public void computeReward(int index, int wave) {
		int base = this.monsterIds[index] * 36;
		double healthPart = UnitTable.stats[base + 1] * 0.047F * WaveGenerator.timeScale;
		double waveFactor = Math.pow(wave, 0.73) * 0.05000000074505806 + 1.0;
		double speedPart = UnitTable.stats[base + 2];
		float value = ((int)(healthPart * waveFactor * speedPart / 100.0) + 1) * ((WaveGenerator.instance.progress.level - 1) * 0.21F + 1.0F);
		this.reward[index] = (int)value;
		// Flag 1 adds a bonus of 1000.
		if((UnitTable.stats[base + 25] & 1) != 0) {
			this.reward[index] += 1000;
		}
	}

	/**
	 * Does nothing for a free slot. Otherwise it marks the slot free and releases every clone,
	 * icon, aura and trail emitter it owns.
	 */
	public void freeSlot(int index) {
		if(this.monsterIds[index] == -1) {
			return;
		}

		// count drops by one only when the topmost slot is freed.
		if(index + 1 == this.count) {
			--this.count;
		}

		this.monsterIds[index] = -1;
		--this.liveCount;

		for(int direction = 0; direction < 4; ++direction) {
			int spriteSlot = index * 4 + direction;
			SpritePool.release(this.walkSprites[spriteSlot]);
			SpritePool.release(this.deathSprites[spriteSlot]);
			SpritePool.release(this.walkShadows[spriteSlot]);
			SpritePool.release(this.deathShadows[spriteSlot]);
		}

		for(int effect = 0; effect < 9; ++effect) {
			int effectSlot = index * 9 + effect;
			SpritePool.release(this.effectHandles[effectSlot]);
			this.effectHandles[effectSlot] = -1;
		}

		if(this.auraHandle[index] != -1) {
			SpritePool.release(this.auraHandle[index]);
		}

		if(this.trailEmitter[index] != -1) {
			ParticleSystem.instance.destroyEmitter(this.trailEmitter[index]);
		}
	}

	/**
	 * Runs in this order: knock-back, then per-monster death, delay, movement, effect ticks and
	 * death checks, then shading, hazards, offset decay and trails.
	 */
	public void updateAll(float dt, boolean animate) {
		// Global timers run first, so this frame's hits see the updated popup cooldown.
		this.hitCooldown -= dt;
		this.time += dt;
		if(this.time > 10000.0F) {
			this.time = 0.0F;
		}

		// Knock-back moves run before path movement, so a landing re-aim takes effect this frame.
		this.updateKnockback(dt);
		boolean stunned = false;

		for(int index = 0; index < this.count; ++index) {
			if(this.monsterIds[index] != -1 && this.active[index]) {
				int base = this.monsterIds[index] * 36;
				int moveType = UnitTable.stats[base + 8];
				// The scale is pushed to the sprites each frame, so shrinking from damageBonus
				// shows at once.
				SpritePool.setScale(this.spriteHandle[index], this.scale[index]);
				if(this.shadowHandle[index] != -1) {
					SpritePool.setScale(this.shadowHandle[index], this.scale[index]);
				}

				if(this.deathTimer[index] > 0.0F) {
					// The countdown waits for the death animation and pauses while knocked back.
					// From 1 at 1.5 per second it takes about 0.67 seconds.
					if(!this.knockedBack[index] && SpritePool.isAnimFinished(this.spriteHandle[index])) {
						this.deathTimer[index] -= dt * 1.5F;
					}

					if(this.deathTimer[index] <= 0.0F) {
						this.freeSlot(index);
						this.deathTimer[index] = 0.0F;
					} else {
						SpritePool.tick(this.spriteHandle[index], dt);
						if(this.shadowHandle[index] != -1) {
							SpritePool.tick(this.shadowHandle[index], dt);
						}

						if(animate) {
							this.positionSprites(index, dt, moveType, stunned, 1.0F);
						}
					}

					// A dying monster that is still knocked back falls through to the rest of the
					// update. Others stop here.
					if(!this.knockedBack[index]) {
						continue;
					}
				}

				if(this.delayTimer[index] > 0.0F) {
					this.delayTimer[index] -= dt;
					// When the delay runs out, the monster starts moving in this same update.
					if(!(this.delayTimer[index] < 0.0F)) {
						continue;
					}

					this.delayTimer[index] = 0.0F;
					if(this.trailEmitter[index] != -1) {
						ParticleSystem.instance.setEmitting(this.trailEmitter[index], true);
					}
				}

				if(this.trailEmitter[index] != -1) {
					// The trail follows the monster. Offsets are rotated by facing only while not
					// enraged.
					this.placeSprite(index, this.trailEmitter[index], UnitTable.trailOffsets, this.enrageTimer[index] == 0.0F);
				}

				this.attackCooldown[index] -= dt;
				stunned = this.stunTimer[index] > 0.0F;
				if(!stunned) {
					// Base speed comes from stats[2] times scale, or 0 while stunned.
					this.speed[index] = UnitTable.stats[base + 2] * this.scale[index];
				} else {
					this.speed[index] = 0.0F;
				}

				// Leaving the grid kills the monster. The last known cell is then kept.
				int tile = GameMap.instance.tileAt(this.posX[index], this.posY[index]);
				if(tile != -1) {
					this.cell[index] = tile;
					if(moveType == 1) {
						int[] flags = GameMap.instance.tileFlags;
						// Example: tile flag 3 divides speed by 2.2.
						if(flags[tile] > 1) {
							this.speed[index] /= flags[tile] * 0.6F + 0.4F;
						}

						// A ground monster on a tile with flag 0 dies unless it is leaping.
						if(GameMap.instance.tileFlags[tile] == 0 && !this.leaping[index]) {
							this.health[index] = 0.0F;
						}
					}
				} else {
					tile = this.cell[index];
					this.health[index] = 0.0F;
				}

				// Slowed by slowAmount, which decays by 1 per second. For example, slow 1 gives
				// speed / 1.8.
				this.speed[index] = this.speed[index] * (1.0F / (this.slowAmount[index] * 0.8F + 1.0F));
				this.slowAmount[index] -= dt;
				if(this.slowAmount[index] < 0.0F) {
					this.slowAmount[index] = 0.0F;
				}

				boolean wasPushed = this.pushTimer[index] > 0.0F;
				this.pushTimer[index] -= dt;
				// True only in the update where the push timer crosses 0.
				boolean pushEnded = wasPushed && this.pushTimer[index] <= 0.0F;
				if(this.pushTimer[index] > 0.0F) {
					this.speed[index] *= 1.5F;
				}

				this.distanceToGoal[index] -= this.speed[index] * dt;
				TowerWorld world = TowerWorld.instance;
				// A mobile tower built on the target cell forces a re-route now, even mid-step.
				boolean blocked = world.type[this.targetCell[index]] != -1 && world.immobile[this.targetCell[index]] == 0;
				if(this.distanceToGoal[index] <= 0.0F || blocked) {
					GameMap map = GameMap.instance;
					if(tile == map.drains[this.pathIds[index]]) {
						this.reachExit(index);
						continue;
					}

					this.distanceToGoal[index] = 0.0F;
					int[] directions = map.pathDirs[this.pathIds[index]];
					// Flyers keep heading for the drain set at spawn. They re-aim along the push
					// direction while pushed and back to their target once the push ends.
					if(moveType != 1) {
						if(moveType == 2) {
							if(this.pushTimer[index] > 0.0F) {
								this.dirX[index] = this.moveDirection[index * 2 + 0];
								this.dirY[index] = this.moveDirection[index * 2 + 1];
								// Speed is weighted by the squared push direction, with the y part
								// scaled by GameMap.gridAspect.
								this.speed[index] *= this.dirX[index] * this.dirX[index] + this.dirY[index] * this.dirY[index] * GameMap.gridAspect;
								this.facing[index] = MathUtil.quadrant(this.moveDirection[index * 2 + 0], this.moveDirection[index * 2 + 1]);
							} else if(pushEnded) {
								this.setPositionByCell(index, this.targetCell[index], true);
							}
						}
					} else {
						// Ground monsters take the path direction of their tile. While pushed,
						// findNextDirection may pick another open exit.
						if(directions[tile] != -1) {
							this.facing[index] = directions[tile];
						} else {
							this.facing[index] = 0;
						}

						if(this.pushTimer[index] > 0.0F) {
							int direction = this.findNextDirection(index);
							if(direction != -1) {
								this.facing[index] = direction;
							}
						}

						// The leap is tried only when not knocked back, not pushed and holding bit
						// 1. If it succeeds, targetCell stays at the landing and leaping stays
						// true. Otherwise the monster steps to the neighbour in its facing, and a
						// target of 345 or more becomes cell 0.
						if(!this.knockedBack[index] && this.pushTimer[index] <= 0.0F && (this.abilityFlags[index] & 2) != 0 ? !this.tryLeapToCell(index) : true) {
							this.leaping[index] = false;
							this.targetCell[index] = pathOffsetsRow[this.facing[index]] + tile;
							if(this.targetCell[index] >= 345) {
								this.targetCell[index] = 0;
							}
						}

						// Facing is re-derived from the aim only for a leap, since a normal step
						// already has its facing.
						this.setPositionByCell(index, this.targetCell[index], this.leaping[index]);
					}
				}

				// Knocked-back monsters are moved by updateKnockback, so path movement is skipped.
				if(!this.knockedBack[index]) {
					float bob;
					if(this.stunTimer[index] <= 0.0F) {
						// Bob amplitude is stats[27]. Each slot index shifts the phase.
						bob = UnitTable.stats[base + 27] * MathUtil.sin(this.time * 2.0F + index);
					} else {
						bob = 0.0F;
					}

					float moveX;
					float moveY;
					// Move types other than 1 and 2 do not move.
					if(moveType != 1) {
						if(moveType != 2) {
							moveX = 0.0F;
							moveY = 0.0F;
						} else {
							if(this.dashTimer[index] > 0.0F) {
								// weave sideways while dashing, alternating by slot parity
								float swerve = this.dashTimer[index] * 8.0F;
								float directionX = this.dirX[index];
								float directionY = this.dirY[index];
								switch(this.facing[index]) {
								case 0:
								case 2:
									if(this.posY[index] > 52.0F && this.posY[index] < 728.0F) {
										directionY += swerve * dt * (1.0F - index % 2 * 2.0F);
									}
									break;
								case 1:
								case 3:
									if(this.posX[index] > 52.0F && this.posX[index] < 1144.0F) {
										directionX += swerve * dt * (1.0F - index % 2 * 2.0F);
									}
									break;
								default:
									break;
								}

								// normalize2D leaves the unit vector in MathUtil.normX and normY.
								MathUtil.normalize2D(directionX, directionY);
								moveX = MathUtil.normX * this.speed[index];
								moveY = MathUtil.normY * this.speed[index];
								this.dashTimer[index] -= dt;
								// The dash stops within 52 pixels of the goal. The monster then
								// re-aims straight at its target.
								if(this.distanceToGoal[index] <= 52.0F) {
									this.dashTimer[index] = 0.0F;
								}

								if(this.dashTimer[index] <= 0.0F) {
									this.setPositionByCell(index, this.targetCell[index], true);
								}
							} else {
								moveX = this.dirX[index] * this.speed[index];
								moveY = this.dirY[index] * this.speed[index];
							}

							this.remainingCost[index] = this.distanceToGoal[index];
							this.velocity[index * 3 + 2] = bob;
						}
					} else {
						// Example: path cost 3 and 20 pixels to go give 3 × 52 + 20 = 176.
						this.remainingCost[index] = GameMap.instance.pathCost[this.pathIds[index]][tile] * 52.0F + this.distanceToGoal[index];
						// Ground monsters bob sideways, across their direction.
						this.velocity[index * 3 + 0] = this.dirY[index] * bob;
						this.velocity[index * 3 + 1] = bob * this.dirX[index];
						moveX = this.dirX[index] * this.speed[index];
						moveY = this.speed[index] * this.dirY[index];
					}

					this.posX[index] += moveX * dt;
					this.posY[index] += moveY * dt;
					this.velX[index] = moveX;
					this.velY[index] = moveY;
				}

				if(animate) {
					this.positionSprites(index, dt, moveType, stunned, 1.0F);
				}

				// Each active effect drains health, counts down and updates its icon. An icon is
				// released when its timer ends.
				for(int effect = 0; effect < 9; ++effect) {
					int effectSlot = index * 9 + effect;
					if(this.slotTimers[effectSlot] > 0.0F) {
						this.health[index] -= this.slotDamage[effectSlot] * dt;
						this.slotTimers[effectSlot] -= dt;
						if(this.effectHandles[effectSlot] != -1) {
							if(this.slotTimers[effectSlot] <= 0.0F && this.effectHandles[effectSlot] != -1) {
								SpritePool.release(this.effectHandles[effectSlot]);
								this.effectHandles[effectSlot] = -1;
							} else {
								int effectHandle = this.effectHandles[effectSlot];
								// Icons grow to scale 1 at 2 per second, or shrink back to it at
								// 2.8 per second after damageBonus enlarges them.
								if(SpritePool.scaleX[effectHandle] < 1.0F) {
									SpritePool.scaleX[effectHandle] += dt * 2.0F;
									if(SpritePool.scaleX[effectHandle] > 1.0F) {
										SpritePool.scaleX[effectHandle] = 1.0F;
									}
								} else if(SpritePool.scaleX[effectHandle] > 1.0F) {
									SpritePool.scaleX[effectHandle] -= 2.8F * dt;
								}

								SpritePool.scaleY[effectHandle] = SpritePool.scaleX[effectHandle];
								SpritePool.posX[effectHandle] = SpritePool.posX[this.spriteHandle[index]];
								SpritePool.posY[effectHandle] = SpritePool.posY[this.spriteHandle[index]] + UnitTable.stats[base + 15];
								// The icon fades over its last half second and flickers. Example:
								// 0.25 seconds left gives 0.5 × (0.8 + 0.2 × sin 4).
								SpritePool.alpha[effectHandle] = Math.min(1.0F, this.slotTimers[effectSlot] * 2.0F) * (MathUtil.sin(this.slotTimers[effectSlot] * 16.0F) * 0.2F + 0.8F);
								SpritePool.setFrame(this.effectHandles[effectSlot], TowerWorld.tick + index);
							}
						}
					}
				}

				// A knocked-back monster dies on the first update after updateKnockback clears
				// knockedBack.
				if(this.health[index] <= 0.0F && !this.knockedBack[index]) {
					this.onDeath(index);
				} else {
					if(this.stunTimer[index] > 0.0F) {
						this.stunTimer[index] -= dt;
						// A stunned monster shows frames 1 and 2 in turn, and positionSprites
						// leaves its frame alone.
						SpritePool.setFrame(this.spriteHandle[index], TowerWorld.tick % 2 + 1);
					}

					if(this.enrageTimer[index] > 0.0F) {
						this.enrageTimer[index] -= dt;
						if(this.enrageTimer[index] <= 0.0F) {
							this.enrageTimer[index] = 0.0F;
							// The trail here is the enrage emitter that damageMonster installed.
							if(this.trailEmitter[index] != -1) {
								ParticleSystem.instance.markStopping(this.trailEmitter[index]);
							}
						}
					}

					if(this.auraHandle[index] != -1) {
						// The aura is released once both the stun and the push are over. Otherwise
						// it follows the sprite and fades in its last half second, with the push
						// fade taking precedence.
						if(this.stunTimer[index] <= 0.0F && this.pushTimer[index] <= 0.0F) {
							SpritePool.release(this.auraHandle[index]);
							this.auraHandle[index] = -1;
						} else {
							SpritePool.posX[this.auraHandle[index]] = SpritePool.posX[this.spriteHandle[index]];
							SpritePool.posY[this.auraHandle[index]] = SpritePool.posY[this.spriteHandle[index]] + UnitTable.stats[base + 15];
							if(this.stunTimer[index] > 0.0F) {
								SpritePool.alpha[this.auraHandle[index]] = Math.min(1.0F, this.stunTimer[index] * 2.0F);
							}

							if(this.pushTimer[index] > 0.0F) {
								SpritePool.alpha[this.auraHandle[index]] = Math.min(1.0F, this.pushTimer[index] * 2.0F);
							}

							SpritePool.setFrame(this.auraHandle[index], TowerWorld.tick / 2 + index);
						}
					}
				}
			}
		}

		this.updateShading(dt);
		this.applyHazardDamage(dt);
		this.decayOffsets(dt);
		this.updateTrails(dt);
		++this.frameCounter;
	}

	/**
	 * Places and animates the sprite and shadow, sets their alpha from covering tiles and the
	 * death fade, and refreshes onScreen. Walk sprites are re-selected only while alive.
	 */
	public void positionSprites(int index, float dt, int moveType, boolean stunned, float alphaScale) {
		boolean alive = this.deathTimer[index] <= 0.0F;
		if(alive) {
			this.spriteHandle[index] = this.walkSprites[this.facing[index] + index * 4];
			this.shadowHandle[index] = this.walkShadows[index * 4 + this.facing[index]];
		}

		int handle = this.spriteHandle[index];
		int frames = SpritePool.getFrameCount(handle);
		int tile = this.cell[index];
		float visibility;
		// On tiles with layer bit 8 set, alpha grows with distance from the tile centre. Example:
		// 26 pixels from the centre gives 26 × 0.0385 ≈ 1, fully visible; at the centre alpha is
		// 0.
		if((GameMap.instance.tileLayer[tile] & 16) != 0) {
			// fade out while passing under covering tiles
			if(moveType == 2 && !GameMap.instance.hidden[tile]) {
				visibility = 1.0F;
			} else {
				visibility = MathUtil.clamp(MathUtil.length2D(this.posX[index] - (tile % 23 + 0.5F) * 52.0F, this.posY[index] - (tile / 23 + 0.5F) * 52.0F) * 0.03846154F, 0.0F, 1.0F);
			}

			// A non-flyer heading into a covered tile turns invisible.
			if(this.targetCell[index] != -1 && this.cell[index] != this.targetCell[index] && moveType != 2) {
				int targetLayer = GameMap.instance.tileLayer[this.targetCell[index]];
				if((targetLayer & 16) != 0 || (targetLayer & 8) != 0) {
					visibility = 0.0F;
				}
			}
		} else {
			visibility = 1.0F;
		}

		// During death, alpha also fades with deathTimer.
		float alpha = (this.deathTimer[index] > 0.0F ? visibility * Math.min(1.0F, this.deathTimer[index]) : visibility) * alphaScale;
		SpritePool.alpha[handle] = alpha;
		if(this.shadowHandle[index] != -1) {
			SpritePool.alpha[this.shadowHandle[index]] = alpha;
		}

		if(alive) {
			int[] stats = UnitTable.stats;
			float animSpeed = stats[this.monsterIds[index] * 36 + this.walkFpsColumn];
			this.animTime[index] += animSpeed * dt;
			int animMode = stats[this.monsterIds[index] * 36 + 13];
			int frame;
			// Mode 1 loops the frames, mode 3 ping-pongs through them, and any other mode holds
			// frame 0.
			if(animMode != 1) {
				if(animMode != 3 || frames < 2) {
					frame = 0;
				} else {
					// ping-pong through the frames
					int period = (frames - 1) * 2;
					int position = (int)this.animTime[index] % period;
					int reversed = position / frames;
					// Example: 4 frames give a period of 6, and positions 0 to 5 map to frames 0,
					// 1, 2, 3, 2, 1.
					frame = (1 - reversed * 2) * position + reversed * period;
				}
			} else {
				frame = (int)this.animTime[index] % frames;
			}

			float groundY = this.posY[index] + this.offset[index * 2 + 1] + this.velocity[index * 3 + 1];
			SpritePool.posX[handle] = this.posX[index] + this.offset[index * 2 + 0] + this.velocity[index * 3 + 0];
			SpritePool.posY[handle] = groundY - (this.height[index] + this.velocity[index * 3 + 2]) * 0.5F;
			// At zoom 1 the sprite is snapped to whole pixels.
			if(GameMap.zoomScale == 1.0F) {
				SpritePool.posX[handle] = Math.round(SpritePool.posX[handle]);
				SpritePool.posY[handle] = Math.round(SpritePool.posY[handle]);
			}

			if(!stunned) {
				SpritePool.setFrame(handle, frame);
				if(this.shadowHandle[index] != -1) {
					SpritePool.setFrame(this.shadowHandle[index], frame);
				}
			}

			if(this.shadowHandle[index] != -1) {
				SpritePool.posX[this.shadowHandle[index]] = SpritePool.posX[handle];
				// The shadow stays on the ground point, ignoring height and vertical bob.
				SpritePool.posY[this.shadowHandle[index]] = Math.round(groundY);
			}
		}

		this.onScreen[index] = this.posX[index] >= GameMap.boundX1 - 40.0F && this.posY[index] >= GameMap.boundY1 - 40.0F && this.posX[index] <= GameMap.boundX2 + 40.0F && this.posY[index] <= GameMap.boundY2 + 40.0F;
	}

	/**
	 * Aims at (x, y) without moving: it stores the distance and unit direction, and optionally the
	 * facing quadrant.
	 */
	private void aimTowards(int index, float x, float y, boolean updateFacing) {
		this.distanceToGoal[index] = MathUtil.normalize2D(x - this.posX[index], y - this.posY[index]);
		this.dirX[index] = MathUtil.normX;
		this.dirY[index] = MathUtil.normY;
		if(updateFacing) {
			this.facing[index] = MathUtil.quadrant(this.dirX[index], this.dirY[index]);
		}
	}

	/**
	 * Aims at the cell's centre without moving. Example: tile 50 is aimed at (234, 130).
	 */
	private void setPositionByCell(int index, int tile, boolean updateFacing) {
		this.aimTowards(index, (tile % 23 + 0.5F) * 52.0F, (tile / 23 + 0.5F) * 52.0F, updateFacing);
	}

	/**
	 * Damages every living, undelayed monster whose move type shares a bit with the target mask
	 * and that lies within the radius. It returns the sum of the damage applied.
	 */
	public float damageArea(float x, float y, float radius, float minFalloff, float damage, int towerType, int damageType, int effectId, float effectDuration, float effectShare, float slowAmount, float stunChance, int element, float multiplier) {
		float radiusSquared = radius * radius;
		float negativeRadius = -radius;
		int targetMask;
		// a negative tower type passes the target mask directly
		if(towerType >= 0) {
			targetMask = RenderTables.intValues[towerType * 35 + 2];
		} else {
			targetMask = -towerType;
			towerType = -1;
		}

		float total = 0.0F;

		for(int index = 0; index < this.count; ++index) {
			if(this.monsterIds[index] != -1 && !(this.health[index] <= 0.0F) && !(this.delayTimer[index] > 0.0F) && (UnitTable.stats[this.monsterIds[index] * 36 + 8] & targetMask) != 0) {
				float dx = this.posX[index] - x;
				// A cheap box test runs before the exact distance check.
				if(!(dx > radius) && !(dx < negativeRadius)) {
					float dy = this.posY[index] - y;
					if(!(dy > radius) && !(dy < negativeRadius)) {
						float distanceSquared = dx * dx + dy * dy;
						if(distanceSquared <= radiusSquared) {
							// Falloff runs from 1 at the centre to minFalloff at the edge.
							// Example: radius 40, minFalloff 0.2 and distance 20 give 0.6. Slow
							// and stun chance fall off the same way.
							float falloff = minFalloff + (1.0F - minFalloff) * (1.0F - MathUtil.sqrt(distanceSquared) / radius);
							total += this.damageMonster(index, damage * falloff, towerType, damageType, effectId, effectDuration, effectShare, slowAmount * falloff, stunChance * falloff, element, true, multiplier);
						}
					}
				}
			}
		}

		return total;
	}

	/**
	 * Returns 2 when the element matches the terrain stat (element 0 with 1, 1 with 4, 2 with 2)
	 * and 1 otherwise. Element 3 also adds a separate half-damage hit of type 4 with a 1.5-second
	 * effect.
	 */
	private float checkTerrainBonus(float damage, int element, int index, float multiplier) {
		int base = this.monsterIds[index] * 36;
		int terrain = UnitTable.stats[base + 22];
		if(element == 0 && terrain == 1 || element == 1 && terrain == 4 || element == 2 && terrain == 2) {
			return 2.0F;
		}

		if(element == 3 && index != -1) {
			this.damageMonster(index, damage * 0.5F, -1, 4, -1, 1.5F, 1.0F, 0.0F, 0.0F, -1, false, multiplier);
		}

		return 1.0F;
	}

	/**
	 * Applies one hit to a slot and returns the damage removed, measured before resistance.
	 * Leaping or inactive slots take nothing.
	 */
	public float damageMonster(int index, float damage, int towerType, int damageType, int effectId, float effectDuration, float effectShare, float slowAmount, float stunChance, int element, boolean applyBonuses, float multiplier) {
		if(!this.leaping[index] && this.active[index]) {
			int base = this.monsterIds[index] * 36;
			boolean accepted = acceptsAttack(damageType, this.monsterIds[index]);
			if(!accepted) {
				// A refused attack still applies its slow, with the damage zeroed.
				if(slowAmount == 0.0F) {
					return 0.0F;
				}

				damage = 0.0F;
			}

			int[] stats = UnitTable.stats;
			int resistType = stats[base + 3];
			int weakType = stats[base + 4];
			float resistFactor = stats[base + 5] * 0.01F;
			// A full resistance of 0 against a pure damage hit shows hint 13.
			if(resistType == damageType && slowAmount == 0.0F && resistFactor == 0.0F && this.onScreen[index]) {
				InformerScreen.instance.showHintAt(13, index);
			}

			float divisor;
			float dealt;
			// Example: a resist factor of 0.5 halves damage, slow and stun chance. The factor is
			// kept to scale the reported damage back up. A matching weak type multiplies damage by
			// 2 minus the factor.
			if(resistType == damageType) {
				divisor = resistFactor;
				slowAmount *= resistFactor;
				stunChance *= resistFactor;
				dealt = damage * resistFactor;
			} else {
				dealt = weakType == damageType ? damage * (2.0F - resistFactor) : damage;
				divisor = 1.0F;
			}

			if(applyBonuses) {
				dealt = this.damageBonus(index, dealt, slowAmount, towerType, damageType, multiplier);
				if(element != -1) {
					dealt *= this.checkTerrainBonus(dealt, element, index, multiplier);
				}
			}

			// A hit with no damage, slow or stun ends here, with no cooldown or effect.
			if(dealt == 0.0F && slowAmount == 0.0F && stunChance == 0.0F) {
				return 0.0F;
			}

			float effectDamage;
			if(effectDuration > 0.0F && effectShare > 0.0F) {
				// Example: share 0.25 of 100 sends 25 to the effect slot over time and deals 75
				// now.
				effectDamage = effectShare * dealt;
				dealt -= effectDamage;
			} else {
				effectDamage = 0.0F;
			}

			// Type-0 hits below the armour threshold stats[6] × difficultyScale are cut to 20% and
			// show hint 15.
			if(damageType == 0 && dealt < UnitTable.stats[base + 6] * difficultyScale) {
				dealt *= 0.2F;
				InformerScreen.instance.showHintAt(15, index);
			}

			float scaledDamage = dealt * multiplier;
			float scaledEffect = effectDamage * multiplier;
			float scaledStun = stunChance * multiplier;
			// Negative damage heals, capped at maxHealth.
			if(scaledDamage < 0.0F) {
				// negative damage heals
				this.health[index] -= scaledDamage;
				if(this.health[index] > this.maxHealth[index]) {
					this.health[index] = this.maxHealth[index];
				}

				if(this.onScreen[index]) {
					InformerScreen.instance.showHintAt(17, index);
				}

				return 0.0F;
			}

			// Rooms of type 2 double the damage.
			if(GameMap.instance.roomType[this.cell[index]] == 2) {
				scaledDamage *= 2.0F;
				if(this.hitCooldown <= 0.0F) {
					ShopScene.effects.spawnPopup(-3, Math.round(this.posX[index]), this.posY[index]);
					this.hitCooldown = 0.6F;
				}
			}

			// With a 2% chance, a hit that does at least health / (skill level + 2) of its damage
			// becomes (level + 2) times as large, enough to kill. The mark 1000 is written to
			// lastTrapCell.
			float critical = (Economy.getSaveValue(17) + 2) * scaledDamage;
			if(this.health[index] <= critical && Math.random() < 0.019999999552965164) {
				this.lastTrapCellAlias[index] = 1000;
			} else {
				critical = scaledDamage;
			}

			this.health[index] -= critical;
			float applied;
			if(this.health[index] <= 0.0F) {
				// The reported damage is capped at the health that was left. Example: 30 health
				// and a 50 hit report 30.
				applied = this.health[index] + critical;
			} else {
				applied = critical;
			}

			// From level 10 on, the damage is added to the tower's score column and to the damage
			// statistic.
			if(towerType != -1 && WaveGenerator.instance.progress.level >= 10) {
				int statIndex = RenderTables.intValues[towerType * 35 + 21];
				UnlockChecker.scores[statIndex] += critical;
				ShopScene.effects.addDamageStat(critical);
			}

			if(divisor > 0.0F) {
				applied /= divisor;
			}

			if(this.health[index] <= 0.0F && !this.knockedBack[index]) {
				this.health[index] = 0.0F;
				// A flyer above height 10 with flag 32 has a half chance to be knocked back
				// instead of dying now. It then dies when the knock-back ends.
				if(!(this.height[index] > 10.0F) || (UnitTable.stats[base + 25] & 32) == 0 || !(MathUtil.random() < 0.5F)) {
					this.onDeath(index);
					return applied;
				}

				this.knockedBack[index] = true;
			}

			// The effect goes into the slot numbered by the damage type.
			if(scaledEffect > 0.0F || slowAmount > 0.0F && accepted) {
				this.addEffect(index, damageType, scaledEffect, effectDuration);
			}

			if(this.slowAmount[index] < slowAmount) {
				this.slowAmount[index] = slowAmount;
			}

			// Monsters with flag 4 cannot be stunned. The stun lasts the effect duration, or 1.5
			// seconds when that is 0.
			if(scaledStun > 0.0F && (UnitTable.stats[base + 25] & 4) == 0 && MathUtil.random() < scaledStun) {
				if(effectDuration == 0.0F) {
					this.stunTimer[index] = 1.5F;
				} else {
					this.stunTimer[index] = effectDuration;
				}

				if(this.auraHandle[index] == -1) {
					this.auraHandle[index] = SpritePool.clone(this.sfxIds[0]);
				}
			}

			boolean knockedOut = this.knockedBack[index] && this.health[index] <= 0.0F;
			if(this.enrageTimer[index] <= 0.0F) {
				// With flag 16, an enrage starts on knock-out, or with 5% chance per hit below
				// half health. It swaps the trail for emitter type 7, makes flyers dash and puts
				// 10% of current health per second into slot 2 for 1.5 seconds.
				if((UnitTable.stats[base + 25] & 16) != 0 && (knockedOut || this.health[index] < this.maxHealth[index] * 0.5F && MathUtil.random() < 0.05F)) {
					int emitter = ParticleSystem.instance.startEmitter(7);
					if(this.trailEmitter[index] != -1) {
						ParticleSystem.instance.markStopping(this.trailEmitter[index]);
					}

					ParticleSystem.instance.setScale(emitter, 0, 1.0F);
					ParticleSystem.instance.activate(emitter);
					this.trailEmitter[index] = emitter;
					this.enrageTimer[index] = 2.5F;
					if(UnitTable.stats[this.monsterIds[index] * 36 + 8] == 2) {
						this.dashTimer[index] = 2.5F;
					}

					int effectSlot = index * 9 + 2;
					this.slotTimers[effectSlot] = 1.5F;
					this.slotDamage[effectSlot] = this.health[index] * 0.1F;
				}
			}

			// Keeps the health bar visible for 1.5 seconds after the hit.
			this.attackCooldown[index] = 1.5F;
			return applied;
		}

		return 0.0F;
	}

	/**
	 * Applies interactions between damage types and active effects, and tower-specific extras. It
	 * returns the adjusted damage.
	 */
	private float damageBonus(int index, float damage, float slowAmount, int towerType, int damageType, float multiplier) {
		int effectBase = index * 9;
		boolean refreshed = false;
		if(damageType == 2) {
			float keptSlow;
			// Type 2 against an active slot-1 effect deals 1.5 times and enlarges the slot-2 icon.
			// It also ends a slot-5 effect, keeping the slow only in that case.
			if(this.slotTimers[effectBase + 1] > 0.0F) {
				damage = 1.5F * damage;
				int effectHandle = this.effectHandles[damageType + effectBase];
				if(effectHandle != -1) {
					SpritePool.scaleY[effectHandle] = 1.8F;
					SpritePool.scaleX[effectHandle] = 1.8F;
				}

				keptSlow = this.slowAmount[index];
				refreshed = true;
			} else {
				keptSlow = 0.0F;
			}

			if(this.slotTimers[effectBase + 5] > 0.0F) {
				this.slotTimers[effectBase + 5] = 0.01F;
				this.slowAmount[index] = keptSlow;
				refreshed = true;
			}

			if((UnitTable.stats[this.monsterIds[index] * 36 + 25] & 512) != 0) {
				// Flag 512 shrinks the monster. Example: 50 damage against maxHealth 500 at
				// multiplier 1 lowers scale by 0.04, down to at least 0.4.
				this.scale[index] -= damage * 0.4F * multiplier / this.maxHealth[index];
				if(this.scale[index] < 0.4F) {
					this.scale[index] = 0.4F;
				}
			}
		} else if(damageType == 5) {
			// Type 5 ends an active slot-2 effect. Flag 128 replaces the damage with 15 times the
			// slow.
			if(this.slotTimers[effectBase + 2] > 0.0F) {
				this.slotTimers[effectBase + 2] = 0.01F;
				refreshed = true;
			}

			if((UnitTable.stats[this.monsterIds[index] * 36 + 25] & 128) != 0) {
				damage = 15.0F * slowAmount;
				if(this.onScreen[index]) {
					InformerScreen.instance.showHintAt(16, index);
				}
			}
		} else if(damageType == 6) {
			if(this.slotTimers[effectBase + 7] > 0.0F) {
				damage *= 1.5F;
			}
		}

		if(refreshed && this.onScreen[index]) {
			InformerScreen.instance.showHintAt(14, index);
		}

		if(towerType == 1) {
			// Extra half-damage type-2 hits use applyBonuses false, so they cannot recurse into
			// this method. Type 14 and monsters immune to type 2 are excluded.
			if(MathUtil.random() < 0.2F && this.getModifier(index, 2) > 0.0F && this.monsterIds[index] != 14) {
				this.damageMonster(index, damage * 0.5F, -1, 2, -1, 2.0F, 1.0F, 0.0F, 0.0F, -1, false, 1.0F);
			}
		} else if(towerType == 15) {
			if(MathUtil.random() < multiplier * 0.2F && this.getModifier(index, 2) > 0.0F) {
				this.damageMonster(index, damage * 0.5F, -1, 2, -1, 2.0F, 1.0F, 0.0F, 0.0F, -1, false, 1.0F);
			}
		} else if(towerType == 20) {
			TowerWorld world = TowerWorld.instance;
			int target = world.lastTarget;
			// The push uses bit 0, so it happens at most once. Zeroing distanceToGoal makes
			// updateAll re-route on the next update.
			if(target != -1 && (this.abilityFlags[index] & 1) != 0) {
				// push the monster away from the striking tower
				--this.abilityFlags[index];
				this.pushTimer[index] = 2.5F;
				this.distanceToGoal[index] = 0.0F;
				float towerX = world.posX[target];
				float towerY = world.posY[target];
				float dx = this.posX[index] - towerX;
				float dy = this.posY[index] - towerY;
				float length = MathUtil.sqrt(dx * dx + dy * dy);
				// A monster on the tower's own point gets a zero push direction.
				if(length > 0.0F) {
					dx /= length;
					dy /= length;
				}

				this.moveDirection[index * 2 + 0] = dx;
				this.moveDirection[index * 2 + 1] = dy;
				if(this.auraHandle[index] == -1) {
					this.auraHandle[index] = SpritePool.clone(this.sfxIds[1]);
				}
			}
		}

		return damage;
	}

	/**
	 * Draws bars only for damaged, living, visible monsters that are not delayed and were hit
	 * within the cooldown. The two shared bar sprites are moved for each monster.
	 */
	public void drawHealthBars() {
		for(int index = 0; index < this.count; ++index) {
			if(this.monsterIds[index] != -1 && !(this.health[index] <= 0.0F) && this.health[index] != this.maxHealth[index] && !(this.delayTimer[index] > 0.0F) && this.onScreen[index] && !(this.attackCooldown[index] < 0.0F)) {
				SpritePool.posX[this.healthBarHandles[1]] = SpritePool.posX[this.healthBarHandles[0]] = this.posX[index] + -12.0F;
				SpritePool.posY[this.healthBarHandles[1]] = SpritePool.posY[this.healthBarHandles[0]] = this.posY[index] + -16.0F + UnitTable.stats[this.monsterIds[index] * 36 + 15];
				// Example: 25 of 100 health gives a 5-pixel fill out of 20. A living monster
				// always shows at least 1 pixel.
				int barWidth = (int)(this.health[index] * 20.0F / this.maxHealth[index]);
				if(this.health[index] > 0.0F && barWidth == 0) {
					barWidth = 1;
				}

				SpritePool.setCrop(this.healthBarHandles[1], 0, 0, barWidth, 3);
				SpritePool.refreshTexRect(this.healthBarHandles[1]);
				SpritePool.drawDispatch(this.healthBarHandles[0]);
				SpritePool.drawDispatch(this.healthBarHandles[1]);
			}
		}
	}

	/**
	 * Knocks back ground monsters within the radius, away from (x, y, z). Strength falls off with
	 * distance, and half of any existing velocity is kept.
	 */
	public void applyRadialForce(float x, float y, float z, float force, float radius, float minFalloff) {
		for(int index = 0; index < this.count; ++index) {
			int type = this.monsterIds[index];
			if(type != -1 && this.active[index] && !this.leaping[index]) {
				int moveType = UnitTable.stats[type * 36 + 8];
				// Skips flyers, and targets where force / weight is under 30, so heavy monsters
				// resist weak blasts.
				if(moveType != 2 && !(force / UnitTable.knockbackWeights[type] < 30.0F)) {
					float dx = this.posX[index] - x;
					float dy = this.posY[index] - y;
					float dz = this.altitude[index] + this.height[index] - z;
					float distance = MathUtil.length3D(dx, dy, dz);
					if(!(distance < 0.01F) && !(distance > radius)) {
						// The upward push grows with height difference plus 6% of the force. Only
						// ground monsters receive it, capped at 80.
						float lift = (dz + 0.06F * force) / distance;
						this.knockedBack[index] = true;
						float strength = ((1.0F - distance / radius) * (1.0F - minFalloff) + minFalloff) * force;
						this.velX[index] = this.velX[index] * 0.5F + dx / distance * strength;
						this.velY[index] = this.velY[index] * 0.5F + dy / distance * strength;
						if(moveType == 1) {
							this.velZ[index] = MathUtil.min(this.velZ[index] * 0.5F + lift * strength, 80.0F);
						}
					}
				}
			}
		}
	}

	/**
	 * Moves knocked-back ground monsters and dead flyers. It handles blocking, edge clamps,
	 * gravity, bounce and friction, then rejoins the path on landing.
	 */
	private void updateKnockback(float dt) {
		for(int index = 0; index < this.count; ++index) {
			int type = this.monsterIds[index];
			if(type != -1 && this.knockedBack[index] && this.active[index]) {
				boolean landed = false;
				int moveType = UnitTable.stats[type * 36 + 8];
				// Knock-back time runs 2.2 times faster for ground monsters and 1.1 times faster
				// for others.
				float step = (moveType == 1 ? 2.2F : 1.1F) * dt;
				if(moveType == 1 || moveType == 2 && this.health[index] <= 0.0F) {
					boolean airborne = this.height[index] > 0.0F;
					// Off the grid, horizontal motion stops. A ground monster on its path also
					// stops short of flag-0 tiles and mobile towers.
					int tile = GameMap.instance.tileAt(this.posX[index] + this.velX[index] * step, this.posY[index] + this.velY[index] * step);
					if(tile == -1) {
						this.velY[index] = 0.0F;
						this.velX[index] = 0.0F;
					} else {
						int tower = TowerWorld.instance.type[tile];
						int path = this.pathIds[index];
						if(moveType == 1 && (GameMap.instance.tileFlags[tile] == 0 || tower != -1 && TowerWorld.instance.immobile[tile] == 0) && GameMap.instance.pathDirs[path][tile] != -1) {
							this.velY[index] = 0.0F;
							this.velX[index] = 0.0F;
						}
					}

					this.posX[index] += this.velX[index] * step;
					this.posY[index] += this.velY[index] * step;
					this.height[index] += this.velZ[index] * step;
					// Clamped 13 pixels inside the 23 × 52 by 15 × 52 map: 1196 − 13 = 1183 and
					// 780 − 13 = 767.
					if(this.posX[index] < 13.0F) {
						this.posX[index] = 13.0F;
					}

					if(this.posY[index] < 13.0F) {
						this.posY[index] = 13.0F;
					}

					if(this.posX[index] > 1183.0F) {
						this.posX[index] = 1183.0F;
					}

					if(this.posY[index] > 767.0F) {
						this.posY[index] = 767.0F;
					}

					float previousVelZ = this.velZ[index];
					if(this.height[index] <= 0.0F) {
						this.velZ[index] = 0.0F;
						this.height[index] = 0.0F;
					}

					// normalize3D returns the speed and leaves the unit vector in MathUtil.normX
					// and normY.
					float currentSpeed = MathUtil.normalize3D(this.velX[index], this.velY[index], this.velZ[index]);
					float deceleration;
					if(this.height[index] <= 0.0F) {
						if(airborne && currentSpeed > 0.0F) {
							float damping = 1.0F;
							// The damping is 1.5 + 2v, where v is the vertical share of the speed,
							// limited to the range 0 to 1. Example: v = −0.75 (a steep fall) stops
							// the slide, and v = −0.25 keeps full speed.
							float bounce = 0.5F + (previousVelZ / currentSpeed + 1.0F - 0.5F) * 2.0F;
							if(bounce < 0.0F) {
								bounce = 0.0F;
							}

							if(!(bounce > 1.0F)) {
								damping = bounce;
							}

							this.velX[index] *= damping;
							this.velY[index] *= damping;
							landed = this.health[index] > 0.0F;
						}

						// Friction is 320 per second on the ground and 120 in the air, with
						// gravity 500.
						deceleration = 320.0F;
					} else {
						this.velZ[index] -= 500.0F * step;
						deceleration = 120.0F;
					}

					float remaining = currentSpeed - step * deceleration;
					if(remaining <= 0.0F) {
						// Knock-back ends only when the speed is spent on the ground.
						this.knockedBack[index] = this.height[index] != 0.0F;
						remaining = 0.0F;
					}

					// Only the horizontal velocity is rebuilt. velZ keeps its value.
					this.velX[index] = MathUtil.normX * remaining;
					this.velY[index] = MathUtil.normY * remaining;
					if(moveType == 1) {
						GameMap.instance.computePush(this.tmpOffset, this.posX[index], this.posY[index]);
						this.posX[index] += this.tmpOffset[0];
						this.posY[index] += this.tmpOffset[1];
					}

					if(landed) {
						// Only a monster still alive re-joins its path on landing.
						this.moveMonsterTo(index, this.posX[index], this.posY[index]);
					}
				}
			}
		}
	}

	/**
	 * Moves an emitter to the monster. Its per-type offset (side, forward, height; 3 per type) is
	 * rotated by facing, with y compressed by 0.866.
	 */
	private void placeSprite(int index, int emitter, float[] offsets, boolean rotate) {
		if(!rotate) {
			ParticleSystem.instance.setOrigin(emitter, this.posX[index], this.posY[index], this.height[index]);
			return;
		}

		int base = this.monsterIds[index] * 3;
		float dx = offsets[base + 0];
		float forward = offsets[base + 1];
		int direction = this.facing[index];
		float dy;
		if(direction != 1) {
			if(direction != 2) {
				if(direction != 3) {
					dy = forward * 0.866F;
				} else {
					dy = dx * 0.866F;
					dx = -forward;
				}
			} else {
				dx = -dx;
				dy = -forward * 0.866F;
			}
		} else {
			dy = -dx * 0.866F;
			dx = forward;
		}

		ParticleSystem.instance.setOrigin(emitter, this.posX[index] + dx, this.posY[index] + dy, this.height[index] + offsets[base + 2]);
	}

	/**
	 * Creates the icon only once per effect slot, and never for slot 2 during an enrage. Leftover
	 * damage per second carries over: remaining damage slotDamage * timer is spread over the new
	 * duration and added to the new rate.
	 */
	private void addEffect(int index, int slot, float damage, float duration) {
		int effectSlot = index * 9 + slot;
		if(slot != -1 && duration > 0.0F && this.effectHandles[effectSlot] == -1 && !(slot == 2 && this.enrageTimer[index] > 0.0F)) {
			this.effectHandles[effectSlot] = SpritePool.clone(this.effectIds[slot]);
		}

		if(slot != -1 && duration > 0.0F) {
			// Example: 10 per second with 1 second left, then a new effect of 20 over 2 seconds,
			// gives 20 + 10 × 1 / 2 = 25.
			this.slotDamage[effectSlot] = damage + this.slotDamage[effectSlot] * this.slotTimers[effectSlot] / duration;
			this.slotTimers[effectSlot] = duration;
		}
	}

	/**
	 * Re-attaches a monster to its path at (x, y). Off the grid, or on a non-buildable tile for
	 * ground monsters, the slot is freed.
	 */
	public void moveMonsterTo(int index, float x, float y) {
		int moveType = UnitTable.stats[this.monsterIds[index] * 36 + 8];
		int tile = GameMap.instance.tileAt(x, y);
		if(tile == -1) {
			this.freeSlot(index);
			return;
		}

		this.cell[index] = tile;
		this.posX[index] = x;
		this.posY[index] = y;
		int path = this.pathIds[index];
		int[] directions = GameMap.instance.pathDirs[path];
		this.facing[index] = directions[tile];
		if(this.facing[index] == -1) {
			this.facing[index] = 0;
		}

		// Flyers just aim at the drain again at height 80.
		if(moveType == 2) {
			this.setPositionByCell(index, GameMap.instance.drains[path], true);
			this.height[index] = 80.0F;
			return;
		}

		if(!GameMap.instance.isBuildable(tile)) {
			this.freeSlot(index);
			return;
		}

		int next = pathOffsetsRow[this.facing[index]] + tile;
		// If the next cell on the path is within 52 pixels, the monster aims there. Otherwise it
		// first returns to the centre of its own cell.
		if(MathUtil.length2D(x - (next % 23 + 0.5F) * 52.0F, y - (next / 23 + 0.5F) * 52.0F) < 52.0F) {
			this.setPositionByCell(index, next, false);
			this.targetCell[index] = next;
		} else {
			this.setPositionByCell(index, tile, false);
			this.targetCell[index] = tile;
		}
	}

	/**
	 * Returns the nearest monster within 24 pixels (576 squared) of its body centre, half its
	 * height above the ground, or -1.
	 */
	public int findMonsterAt(float x, float y) {
		float bestDistance = 1.0E6F;
		int best = -1;

		for(int index = 0; index < this.count; ++index) {
			if(this.monsterIds[index] != -1) {
				float dx = this.posX[index] - x;
				float dy = this.posY[index] - this.height[index] * 0.5F - y;
				float distanceSquared = dx * dx + dy * dy;
				if(distanceSquared < 576.0F && bestDistance > distanceSquared) {
					best = index;
					bestDistance = distanceSquared;
				}
			}
		}

		return best;
	}

	/**
	 * Writes living monsters into data and returns the byte count from getSaveSize. data must hold
	 * that many bytes from offset.
	 */
	public int writeState(byte[] data, int offset) {
		// 4-byte size header, then 34 bytes per living monster
		int size = this.getSaveSize();
		TreeCodec.writeInt(size, data, offset);
		int position = offset + 4;

		for(int index = 0; index < this.count; ++index) {
			if(this.monsterIds[index] != -1 && !(this.health[index] <= 0.0F)) {
				// Type and path are stored as single bytes, so only their low 8 bits are kept.
				data[position] = (byte)this.monsterIds[index];
				++position;
				data[position] = (byte)this.pathIds[index];
				++position;
				TreeCodec.writeInt(this.reward[index], data, position);
				position += 4;
				// Then the reward, and float position, health, max health, stun, slow and delay,
				// in that order.
				TreeCodec.writeFloat(this.posX[index], data, position);
				position += 4;
				TreeCodec.writeFloat(this.posY[index], data, position);
				position += 4;
				TreeCodec.writeFloat(this.health[index], data, position);
				position += 4;
				TreeCodec.writeFloat(this.maxHealth[index], data, position);
				position += 4;
				TreeCodec.writeFloat(this.stunTimer[index], data, position);
				position += 4;
				TreeCodec.writeFloat(this.slowAmount[index], data, position);
				position += 4;
				TreeCodec.writeFloat(this.delayTimer[index], data, position);
				position += 4;
			}
		}

		return size;
	}
}
