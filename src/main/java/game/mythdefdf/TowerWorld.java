/*
 * Runs the towers placed on a 23-column tile grid and the projectiles they fire. All per-tower and
 * per-projectile values live in parallel arrays, indexed by tile slot (345) or by projectile slot
 * (320). Per-type constants come from RenderTables rows of 35 values, and sprite templates from
 * spriteTable rows of 10; spawnAt clones the templates into SpritePool and removeEntity releases
 * them. Each frame, update(float) moves zone-bound towers, picks targets and runs the special
 * tower types. It then starts attacks through spawnProjectile or attackTarget, and finally
 * advances projectiles, which hit monsters through MonsterManager. Most tower scans are bounded by
 * the static firstSlot and maxSlot, and writeState and readState save towers as 18-byte records
 * after a 4-byte size.
 */
package game.mythdefdf;

import game.engine.Engine;
import game.engine.MathUtil;
import game.engine.SceneLoader;
import game.engine.SpritePool;
import game.engine.TreeCodec;

public class TowerWorld {
    /**
     * Lowest slot, and one past the highest slot, spawned since the last reset; most tower loops
     * scan only [firstSlot, maxSlot). Both are static, so every TowerWorld instance shares them.
     * spawnAt only widens them, so removed towers leave gaps, which loops skip by testing type ==
     * -1.
     */
    private static int firstSlot = 345;
    private static int maxSlot = 0;
    /**
     * One past the highest projectile slot used so far. spawnProjectile raises it, and update(),
     * updateProjectiles and updateProjectileSprites loop up to it. Freed slots below it are
     * skipped because their spriteSlot is -1.
     */
    private static int projectileCount = 0;
    /**
     * Four unit vectors, one x,y pair per quadrant index: +x, +y, -x, -y. spawnProjectile snaps
     * straight-line shots to one of them, and updateProjectileSprites turns a glow by (quadrant +
     * 2) * 90 degrees.
     */
    static final float[] DIRECTIONS = new float[]{1.0F, 0.0F, 0.0F, 1.0F, -1.0F, 0.0F, 0.0F, -1.0F};
    /**
     * Slot deltas to the eight surrounding tiles on a grid 23 wide: the row above (-24, -23, -22),
     * the same row (-1, +1) and the row below (22, 23, 24).
     */
    private static final int[] NEIGHBOR_OFFSETS = new int[]{-24, -23, -22, -1, 1, 22, 23, 24};

    public static TowerWorld instance;
    /**
     * Frame counter advanced by update(); it wraps to 0 after 10,000,000. Beam frames and alpha
     * pulses use it as tick + slot, so neighbouring sprites are out of step.
     */
    public static int tick;
    /**
     * When false, spawnProjectile returns -1 and update(float) skips updateProjectiles, so
     * projectiles neither start nor move.
     */
    public static boolean updatesEnabled = true;
    /**
     * Sum of every delta passed to update(float), in seconds; it is the clock for sine-driven
     * flicker, glow frames and spin.
     */
    public static float elapsed;

    /**
     * Number of placed towers. spawnAt adds one, and removeEntity subtracts one only when the slot
     * is occupied. getSaveSize sizes the save from it, so it must match the records writeState
     * emits.
     */
    public int activeCount = 0;

    /**
     * Tower state, one entry per tile slot. slot % 23 is the column and slot / 23 the row, so the
     * 345 slots form 15 rows. A type of -1 marks an empty slot.
     */
    public int[] type = new int[345];
    public int[] linkId = new int[345];
    /**
     * Charges left. They are loaded from offset 18 of the type row, raised by applyUpgrades for
     * types 27 and 28, and counted down by the type 28 trap until it removes itself.
     */
    public int[] uses = new int[345];
    public int[] maxUses = new int[345];
    /**
     * Stored charge that attackTarget spends for bonus damage. tryLevelUp adds 0.125 per call;
     * updateProjectileSprites reads it for scale and animateTurret for the frame.
     */
    public float[] level = new float[345];
    /**
     * Grows in attackTarget with the damage dealt. updateIndicators keeps it in 0..1 for type 4,
     * and drawTowerBodies sizes shadows by it.
     */
    public float[] experience = new float[345];
    /**
     * Index of the GameMap zone the tower rides on, or -1 for a tower fixed to its tile.
     * moveFollowers positions zone towers instead of using their tile centre.
     */
    public int[] ownerId = new int[345];
    public float[] range = new float[345];
    /**
     * Damage per hit. For type 27, pickBestPosition overwrites it with the x coordinate of the
     * drop point, which advanceAttack reads back.
     */
    public float[] power = new float[345];
    /**
     * Copy of power taken at the end of loadStats; type 4 scales it by its charge. For type 27 it
     * holds the y coordinate of the drop point instead.
     */
    public float[] homeX = new float[345];
    /**
     * Seconds between attacks, copied into timer after each attack. Zero marks towers that deal
     * damage continuously, scaled by delta.
     */
    public float[] cooldown = new float[345];
    public float[] attackSpeed = new float[345];
    public float[] attackDamage = new float[345];
    public int[] targetMask = new int[345];
    public float[] timer = new float[345];
    public float[] angle = new float[345];
    public float[] refundValue = new float[345];
    public int[] targetSlot = new int[345];
    public float[] turnAngle = new float[345];
    /**
     * Distance to the current target after updateTargets. For type 27 it is instead the 0..1
     * progress of carrying the grabbed monster.
     */
    public float[] progress = new float[345];
    /**
     * Closest eligible monster. Zone towers look at any distance; tile towers look only inside
     * their reach box. moveFollowers steers zones toward it.
     */
    public int[] nearestTarget = new int[345];
    /**
     * Projectiles in flight from this tower. spawnProjectile raises it and it drops when one ends.
     * A type with render kind 3 fires only while it is zero.
     */
    public int[] attackerCount = new int[345];
    /**
     * Slot of the tower this one lends power to this frame, set by propagateGroup and cleared at
     * the start of update(float). While it is set, healthBarSprite is drawn as a link beam to that
     * tower.
     */
    public int[] groupLeader = new int[345];
    public float[] helperPower = new float[345];
    /**
     * Positive while a spent trap fades out; renderEntity hides the tower then, and update(float)
     * removes it when the value reaches zero. -1 means no countdown.
     */
    public float[] lifeTimer = new float[345];
    public float[] jitter = new float[345];
    public float[] animTime = new float[345];
    public int[] frame = new int[345];

    /**
     * SpritePool handles cloned from spriteTable for this tower, or -1 when the type has no such
     * sprite.
     */
    public int[] bodySprite = new int[345];
    public int[] turretSprite = new int[345];
    public int[] barrelSprite = new int[345];
    public int[] detailSprite = new int[345];
    public int[] healthBarSprite = new int[345];
    public int[] shadowSprite = new int[345];
    public int[] effectHandle = new int[345];
    public float[] posX = new float[345];
    public float[] posY = new float[345];
    /**
     * Vertical offset in world units. On screen it counts half, so sprites sit at posY - height *
     * 0.5. setPosition makes it negative for the table's raised offset.
     */
    public float[] height = new float[345];
    public float[] bounce = new float[345];
    public int[] immobile = new int[345];

    /**
     * Projectile state, one entry per projectile slot; a slot is in use while its spriteSlot is
     * not -1.
     */
    public boolean[] active = new boolean[320];
    public int[] spriteSlot = new int[320];
    public int[] auxSlot = new int[320];
    public int[] glowSlot = new int[320];
    public int[] sourceSlot = new int[320];
    /**
     * Index of the target monster. For render kind 8, spawnProjectile replaces it with the
     * quadrant of travel.
     */
    public int[] attackIndex = new int[320];
    public int[] effectSlot = new int[320];
    /**
     * Seconds since launch, or a negative launch delay. For render kind 4 it is the 0..1 progress
     * of the ring.
     */
    public float[] flightTime = new float[320];
    public int[] hitsSoFar = new int[320];
    public int[] maxHits = new int[320];
    /**
     * For chaining shots, earlier targets packed one byte each (stored plus 1). For render kind 8,
     * the last monster hit (-1 at the start).
     */
    public int[] hitHistory = new int[320];
    public float[] arcHeight = new float[320];
    /**
     * Speed factor easing toward 1 for bullets, 0..1 flight progress for mortars, and the
     * remaining piercing budget for render kind 8.
     */
    public float[] phase = new float[320];
    public float[] projX = new float[320];
    public float[] projY = new float[320];
    public float[] projZ = new float[320];
    public float[] projScaleX = new float[320];
    public float[] projScaleY = new float[320];
    public float[] dirX = new float[320];
    public float[] dirY = new float[320];
    public float[] homingWeight = new float[320];

    /**
     * Counters rebuilt by update(float) from type 16 towers each frame: how many exist, how many
     * have run out their timer, and the lowest timer truncated to an int. getDisabledReason
     * compares countThisFrame with a save value.
     */
    public int countThisFrame = 0;
    public int deadCount = 0;
    public int minTimer = 0;

    /**
     * Template handles from the tower scene tree: 10 per type for 29 types. By use, the offsets
     * are 0 body, 1 turret, 2 barrel, 3 detail, 4 shadow, 5 projectile, 6 hit effect, 7 the sprite
     * kept in healthBarSprite, 8 projectile aux and 9 glow. After them come shared entries 290,
     * 291 and 292, used by spawnDeathEffect, showHighlight and playImpactEffect.
     */
    private int[] spriteTable = null;
    private int[] portraitTable = null;
    /**
     * Holds the slot of the tower that last ran attackTarget.
     */
    public int lastTarget = -1;

    private int frameParity = 0;
    /**
     * Scratch list of first-ring helpers found by propagateGroup; its second ring walks the
     * neighbours of these cells.
     */
    private int[] neighborSlots = new int[8];
    /**
     * Chance per hit of spawning the extra sprite for a monster's drop type, indexed by that type
     * and compared with MathUtil.random().
     */
    private float[] dropChances = new float[]{1.2F, 0.6F, 0.4F, 0.5F};
    /**
     * Effect sprite handles from addEffect, with -1 for a free slot. maxEffectIndex is the highest
     * used index and is scanned inclusively.
     */
    private int[] effectSlots = new int[128];
    private int maxEffectIndex = 0;

    /**
     * Only shots from a type 9 tower do anything here: a radial push on monsters around the impact
     * and an impact flash of size 9. Shots orphaned by removeEntity (sourceSlot -1) are skipped.
     */
    private void playHitFlash(int i) {
        if (sourceSlot[i] == -1) {
            return;
        }
        if (type[sourceSlot[i]] == 9) {
            MonsterManager.instance.applyRadialForce(projX[i], projY[i], -7.0F, 55.0F, 70.0F, 0.6F);
            playImpactEffect(projX[i], projY[i], 9.0F);
        }
    }

    // Sums the stat at offset 11 along the chain of linked tower types.
    private int chainSum(int i) {
        // Each type row holds 35 ints, and offset 23 names the next type in the chain, ending at
        // -1. For a chain 3 -> 7 -> -1, the result is the offset-11 values of types 3 and 7 added
        // together.
        int total = RenderTables.intValues[i * 35 + 11];
        for (int next = RenderTables.intValues[i * 35 + 23]; next != -1; next = RenderTables.intValues[next * 35 + 23]) {
            total += RenderTables.intValues[next * 35 + 11];
        }
        return total;
    }

    /**
     * Creates the shared instance and empties all slots through reset, which also restores the
     * static slot bounds.
     */
    public static void initialize() {
        instance = new TowerWorld();
        instance.reset();
    }

    /**
     * Picks two monsters for each tower: nearestTarget is the closest candidate at any distance,
     * and targetSlot is the candidate in range with the lowest remainingCost. Types 16, 26, 27 and
     * 28 select their own targets elsewhere.
     */
    private void updateTargets() {
        for (int slot = firstSlot; slot < maxSlot; ++slot) {
            int kind = type[slot];
            // Type 16 is fired by fireMortar, and types 26 to 28 pick targets through findTarget,
            // so their targetSlot keeps whatever those paths set.
            if (kind == -1 || kind == 16 || kind == 26 || kind == 27 || kind == 28) {
                continue;
            }
            float reach = range[slot];
            // Tile towers first reject monsters outside an axis box of side 2 * reach, a cheap
            // test before the squared distance. Zone towers skip it, so nearestTarget can be found
            // at any distance for moveFollowers. With reach 100, a monster 150 units to the side
            // is dropped here.
            float negReach = -reach;
            float reachSq = reach * reach;
            float x = posX[slot];
            float y = posY[slot];
            int column = slot % 23;
            int row = slot / 23;
            nearestTarget[slot] = -1;
            float nearestDist = 1.0E8F;
            targetSlot[slot] = -1;
            float bestProgress = 1.0E7F;

            for (int monster = 0; monster < MonsterManager.instance.count; ++monster) {
                MonsterManager monsters = MonsterManager.instance;
                if (!monsters.active[monster] || !canTarget(slot, monster)) {
                    continue;
                }
                float dx;
                float dy;
                if (ownerId[slot] == -1) {
                    dx = x - monsters.posX[monster];
                    if (dx > reach || dx < negReach) {
                        continue;
                    }
                    dy = y - monsters.posY[monster];
                    if (dy > reach || dy < negReach) {
                        continue;
                    }
                } else {
                    dx = x - monsters.posX[monster];
                    dy = y - monsters.posY[monster];
                }

                // Render kind 8 (straight-line shots) uses the row and column test below; every
                // other kind compares squared distances.
                if (RenderTables.intValues[type[slot] * 35 + 14] != 8) {
                    // Type 20 skips monsters with bit 8 set in stat 25, and monsters without bit 1
                    // in abilityFlags.
                    if (type[slot] == 20) {
                        if ((UnitTable.stats[monsters.monsterIds[monster] * 36 + 25] & 8) != 0
                                || (monsters.abilityFlags[monster] & 1) == 0) {
                            continue;
                        }
                    }
                    float distSq = dx * dx + dy * dy;
                    if (nearestDist > distSq) {
                        nearestTarget[slot] = monster;
                        nearestDist = distSq;
                    }
                    // Among monsters within reach, the smallest remainingCost wins, and progress
                    // keeps that monster's squared distance until the sqrt below. Example: with
                    // reach 120, candidates at 100 (cost 30) and 50 (cost 45) make the first the
                    // target, at distance 100.
                    if (!(distSq > reachSq)) {
                        if (monsters.remainingCost[monster] < bestProgress) {
                            bestProgress = monsters.remainingCost[monster];
                            targetSlot[slot] = monster;
                            progress[slot] = distSq;
                        }
                    }
                } else {
                    // line towers only hit monsters in the same row or column
                    int cell = monsters.cell[monster];
                    int cellColumn = cell % 23;
                    int cellRow = cell / 23;
                    // A monster in the tower's row or column and within reach along it; the first
                    // match wins, and the loop is ended by pushing monster past count.
                    if (column == cellColumn && (dy <= reach && dy >= negReach)
                            || row == cellRow && (dx <= reach && dx >= negReach)) {
                        nearestTarget[slot] = monster;
                        targetSlot[slot] = monster;
                        monster = MonsterManager.instance.count;
                    }
                }
            }

            // The sqrt runs once per tower, on the chosen target only, rather than once per
            // candidate.
            if (targetSlot[slot] != -1) {
                progress[slot] = MathUtil.sqrt(progress[slot]);
            }
        }
    }

    /**
     * Grows projectile sprites in after launch and animates their glows, keyed by the source
     * tower's type; hidden and orphaned projectiles are skipped. Types 17 and 18 reach full scale
     * at flightTime 0.25, so 0.1 s gives 0.4.
     */
    private void updateProjectileSprites() {
        for (int i = 0; i < projectileCount; ++i) {
            if (spriteSlot[i] != -1 && SpritePool.visible[spriteSlot[i]] && sourceSlot[i] != -1) {
                int sprite = spriteSlot[i];
                int glow = glowSlot[i];
                int sourceType = type[sourceSlot[i]];
                if (sourceType != 5) {
                    if (sourceType == 17 || sourceType == 18) {
                        SpritePool.scaleX[sprite] = SpritePool.scaleY[sprite] = Math.min(flightTime[i] * 4.0F, 1.0F);
                        // The aux sprite copies the main sprite's scale so the two stay matched.
                        SpritePool.scaleX[auxSlot[i]] = SpritePool.scaleY[auxSlot[i]] = SpritePool.scaleX[spriteSlot[i]];
                    }
                } else {
                    // Type 5 starts at 0.2 and grows 5 per second, up to a cap set by the tower's
                    // level: level 0 caps at 0.5, and level 2 or more caps at 1.0.
                    SpritePool.scaleX[sprite] = SpritePool.scaleY[sprite] = Math.min(flightTime[i] * 5.0F + 0.2F,
                            (MathUtil.clamp(level[sourceSlot[i]], 0.0F, 2.0F) * 0.5F + 1.0F) * 0.5F);
                    SpritePool.scaleX[auxSlot[i]] = SpritePool.scaleY[auxSlot[i]] = SpritePool.scaleX[spriteSlot[i]];
                }

                if (glow != -1) {
                    SpritePool.posX[glow] = SpritePool.posX[sprite];
                    SpritePool.posY[glow] = SpritePool.posY[sprite];
                    // Glow frames advance 25 per second of elapsed.
                    SpritePool.setFrame(glow, (int) (elapsed * 25.0F));
                    int glowType = type[sourceSlot[i]];
                    if (glowType != 10) {
                        if (glowType == 12) {
                            // Type 12 glows pulse between 1.05 and 1.55, offset by projectile
                            // index so they do not pulse in step.
                            SpritePool.scaleX[glow] = SpritePool.scaleY[glow] = MathUtil.sin(i + elapsed * 36.0F) * 0.25F + 1.3F;
                        }
                    } else {
                        // Type 10 glows stretch in on x and turn to face the quadrant of travel;
                        // quadrant 0 (+x) gives 180 degrees.
                        SpritePool.scaleX[glow] = Math.min(flightTime[i] * 4.0F + 0.2F, 1.0F);
                        SpritePool.rotation[glow] = (MathUtil.quadrant(dirX[i], dirY[i]) + 2) * 90.0F;
                    }
                }
            }
        }
    }

    /**
     * Multiplies one stat, chosen by type, by 1 + saveValue(statIndex) * unitStats[statIndex * 5 +
     * 1] / 100. Example: a save value of 3 with a stored 10 gives a factor of 1.3, so power 40
     * becomes 52. loadStats calls it after the base values load and before maxUses is copied.
     */
    private void applyUpgrades(int i) {
        float[] upgradeArray;
        float[] secondArray = null;
        // Index 11 applies to the types that leave the switch without setting another index.
        int statIndex = 11;
        switch (type[i]) {
            case 0:
            case 1:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                upgradeArray = power;
                statIndex = 7;
                break;
            case 2:
                upgradeArray = power;
                statIndex = 8;
                break;
            case 3:
            case 4:
            case 5:
            case 11:
            case 12:
            case 13:
                upgradeArray = power;
                statIndex = 9;
                break;
            case 14:
            case 15:
            case 16:
                upgradeArray = power;
                statIndex = 10;
                break;
            case 17:
            case 19:
            case 22:
                upgradeArray = attackSpeed;
                break;
            // Type 18 applies the same factor to both attackSpeed and power.
            case 18:
                secondArray = power;
                upgradeArray = attackSpeed;
                break;
            case 21:
            case 28:
                upgradeArray = power;
                statIndex = 6;
                // Type 28 also gains extra uses before its power is multiplied.
                if (type[i] == 28) {
                    uses[i] += Economy.getSaveValue(14) * Economy.unitStats[71];
                }
                break;
            case 26:
                upgradeArray = range;
                statIndex = 12;
                break;
            case 27:
                // Type 27 gains extra uses and then falls through to default, so none of its stats
                // is multiplied.
                uses[i] += Economy.getSaveValue(13) * Economy.unitStats[66];
            default:
                statIndex = -1;
                upgradeArray = null;
                break;
        }

        // Types that reach default get no multiplier.
        if (upgradeArray != null) {
            float percent = Economy.unitStats[statIndex * 5 + 1] * 0.01F;
            upgradeArray[i] = upgradeArray[i] * (Economy.getSaveValue(statIndex) * percent + 1.0F);
            if (secondArray != null) {
                secondArray[i] *= Economy.getSaveValue(statIndex) * percent + 1.0F;
            }
        }
    }

    /**
     * Chooses where a type 27 tower drops the monster it grabbed, and stores that tile centre in
     * power (x) and homeX (y) for advanceAttack. The victim is set inactive for the carry, and
     * advanceAttack reactivates it. progress is set nonzero so that updateSpecial moves on to
     * carrying next frame.
     */
    private void pickBestPosition(int i) {
        int victim = targetSlot[i];
        int path = MonsterManager.instance.pathIds[victim];
        progress[i] = 0.01F;
        MonsterManager.instance.active[victim] = false;
        int moveLayer = UnitTable.stats[MonsterManager.instance.monsterIds[victim] * 36 + 8];
        float ownCost = GameMap.instance.pathCost[path][i];
        float centerX = GameMap.tileCenterX(i);
        float centerY = GameMap.tileCenterY(i);
        int statBase = MonsterManager.instance.monsterIds[victim] * 36;
        // The search radius grows 52 per charge and shrinks as monster stat 24 rises. Uses 2 with
        // stat 100 give (104 + 600) / 1.0 = 704; stat 0 doubles that to 1408.
        float maxDistance = (uses[i] * 52 + 600.0F) / (UnitTable.stats[statBase + 24] * 0.01F * 0.5F + 0.5F);
        int best = i;
        float bestScore = 0.0F;

        for (int cell = 0; cell < 345; ++cell) {
            float score;
            float distance;
            // Monsters on layer 1 go to the tile in range whose pathCost exceeds that of the
            // current tile by the most; tiles with cost 0 or a lower cost are skipped.
            if (moveLayer == 1) {
                float cost = GameMap.instance.pathCost[path][cell];
                if (cost == 0.0F) {
                    continue;
                }
                score = cost - ownCost;
                if (score < 0.0F) {
                    continue;
                }
                distance = MathUtil.distance2D(GameMap.tileCenterX(cell), GameMap.tileCenterY(cell), centerX, centerY);
            } else {
                if (GameMap.tileColumn(cell) == 0 || GameMap.tileColumn(cell) == 22 || GameMap.tileRow(cell) == 0) {
                    continue;
                }
                distance = MathUtil.distance2D(GameMap.tileCenterX(cell), GameMap.tileCenterY(cell), centerX, centerY);
                score = distance;
            }

            // A score must beat the starting 0, so when no tile qualifies, best stays at the
            // tower's own tile.
            if (distance < maxDistance && score > bestScore) {
                best = cell;
                bestScore = score;
            }
        }

        power[i] = GameMap.tileCenterX(best);
        homeX[i] = GameMap.tileCenterY(best);
    }

    /**
     * Places a tower of the given kind in the slot, replacing any tower already there. Stats are
     * loaded before sprites, and refundValue is set from the type chain. Returns the slot.
     */
    public int spawnAt(int kind, int slot) {
        // Clears any occupant first, so its sprites, gem and zone link are released and
        // activeCount stays exact.
        if (type[slot] != -1) {
            removeEntity(slot);
        }

        // Widens the static scan bounds to include this slot.
        if (slot < firstSlot) {
            firstSlot = slot;
        }

        if (slot >= maxSlot) {
            maxSlot = slot + 1;
        }

        type[slot] = kind;
        int base = kind * 35;
        targetMask[slot] = RenderTables.intValues[base + 2];
        // linkId is cleared before loadStats so no gem percentage applies; changeType and
        // readState reattach gems afterwards.
        linkId[slot] = -1;
        targetSlot[slot] = -1;
        timer[slot] = 0.0F;
        progress[slot] = 0.0F;
        level[slot] = 0.0F;
        experience[slot] = 0.0F;
        // zoneOfTile gives the zone this tile belongs to. The zone records the tower so that
        // removeEntity can detach it.
        ownerId[slot] = GameMap.instance.zoneOfTile[slot];
        if (ownerId[slot] != -1) {
            GameMap.instance.getZone(ownerId[slot]).towerSlot = slot;
        }

        // A random starting angle, so aiming turrets do not all face the same way.
        angle[slot] = MathUtil.random() * 360.0F;
        // Stats load before sprites. setPosition below also needs the type set above to read
        // offset 33 and spriteOffsets.
        loadStats(slot);
        bodySprite[slot] = SpritePool.clone(spriteTable[kind * 10 + 0]);
        turretSprite[slot] = SpritePool.clone(spriteTable[kind * 10 + 1]);
        barrelSprite[slot] = SpritePool.clone(spriteTable[kind * 10 + 2]);
        detailSprite[slot] = SpritePool.clone(spriteTable[kind * 10 + 3]);
        healthBarSprite[slot] = SpritePool.clone(spriteTable[kind * 10 + 7]);
        shadowSprite[slot] = SpritePool.clone(spriteTable[kind * 10 + 4]);
        // The barrel starts hidden; update(float) shows it during the first half of each cooldown.
        if (barrelSprite[slot] != -1) {
            SpritePool.visible[barrelSprite[slot]] = false;
        }

        if (ownerId[slot] == -1) {
            // Tile towers sit at the tile centre: slot 47 is column 1, row 2, giving (78, 130).
            setPosition(slot, slot % 23 * 52 + 26, slot / 23 * 52 + 26, 0.0F);
        } else {
            GameMap.MapZone zone = GameMap.instance.getZone(ownerId[slot]);
            setPosition(slot, zone.posX, zone.posY, 0.0F);
        }

        // Mode 1 shows a random turret frame, and mode 3 starts a looping animation from offsets
        // 25 and 26.
        int animMode = RenderTables.intValues[base + 24];
        if (animMode != 1) {
            if (animMode == 3) {
                SpritePool.playAnim(turretSprite[slot], RenderTables.intValues[base + 25], 0, RenderTables.intValues[base + 26], 0, -1);
            }
        } else if (turretSprite[slot] != -1) {
            int frames = SpritePool.getFrameCount(turretSprite[slot]);
            SpritePool.setFrame(turretSprite[slot], MathUtil.randomInt(frames));
        }

        // Example: a chain summing to 100, save value 18 at 2 and unitStats[91] at 10 give 100 *
        // 0.7 = 70.
        refundValue[slot] = chainSum(kind);
        // The refund value starts at half the chain total and grows by the percent in
        // unitStats[91] per purchase of save value 18.
        refundValue[slot] *= Economy.getSaveValue(18) * Economy.unitStats[91] * 0.01F + 0.5F;
        lifeTimer[slot] = -1.0F;
        // animTime 1 and frame 16 give the shot-sound counters in update(float) a head start.
        animTime[slot] = 1.0F;
        frame[slot] = 16;
        immobile[slot] = RenderTables.intValues[base + 34];
        bounce[slot] = 0.0F;
        // Types flagged immobile always have a zero refund value.
        if (immobile[slot] == 1) {
            refundValue[slot] = 0.0F;
        }

        activeCount++;
        // Called with zero delta so zone towers are placed at their zone without moving. It runs
        // over every zone tower, not only this one.
        moveFollowers(0.0F);
        return slot;
    }

    /**
     * Releases the template sprites. loadResources must load spriteTable again before towers are
     * spawned or drawn, since both index it.
     */
    public void releaseTables() {
        SpritePool.releaseAll(spriteTable);
        SpritePool.releaseAll(portraitTable);
        spriteTable = null;
        portraitTable = null;
    }

    public int[] getSpriteTable() {
        return spriteTable;
    }

    /**
     * Marks every tower and projectile slot empty without calling SpritePool.release; clearLevel
     * does the releasing.
     */
    public void reset() {
        for (int i = 0; i < 345; ++i) {
            type[i] = -1;
            ownerId[i] = -1;
            linkId[i] = -1;
            range[i] = 0.0F;
            attackerCount[i] = 0;
            groupLeader[i] = -1;
            helperPower[i] = 0.0F;
            effectHandle[i] = -1;
            refundValue[i] = 0.0F;
            immobile[i] = 0;
            bounce[i] = 0.0F;
        }

        for (int i = 0; i < 320; ++i) {
            spriteSlot[i] = -1;
            auxSlot[i] = -1;
            glowSlot[i] = -1;
            effectSlot[i] = -1;
            homingWeight[i] = 0.0F;
            dirY[i] = 0.0F;
            dirX[i] = 0.0F;
        }

        for (int i = 0; i < effectSlots.length; ++i) {
            effectSlots[i] = -1;
        }

        firstSlot = 345;
        maxSlot = 0;
    }

    /**
     * Returns a nonzero code when tower type i cannot be placed: bit 1 of offset 21 needs save
     * value 0, bit 2 needs save value 1, and type 16 is limited to save value 19 plus one towers,
     * as counted by the last update. 0 means allowed.
     */
    public int getDisabledReason(int i) {
        if ((RenderTables.intValues[i * 35 + 21] & 1) != 0 && Economy.getSaveValue(0) == 0) {
            return 312;
        } else if ((RenderTables.intValues[i * 35 + 21] & 2) != 0 && Economy.getSaveValue(1) == 0) {
            return 313;
        } else {
            return i == 16 && countThisFrame >= Economy.getSaveValue(19) + 1 ? 314 : 0;
        }
    }

    /**
     * removeEntity releases each tower, then every projectile sprite, projectile emitter and
     * effect sprite is freed and the slot bounds are reset.
     */
    public void clearLevel() {
        for (int i = 0; i < 345; ++i) {
            removeEntity(i);
        }

        for (int i = 0; i < 320; ++i) {
            if (effectSlot[i] != -1) {
                ParticleSystem.instance.deactivate(effectSlot[i]);
            }

            active[i] = false;
            effectSlot[i] = -1;
            SpritePool.release(spriteSlot[i]);
            SpritePool.release(auxSlot[i]);
            SpritePool.release(glowSlot[i]);
            spriteSlot[i] = -1;
            auxSlot[i] = -1;
            glowSlot[i] = -1;
        }

        SpritePool.releaseAll(effectSlots);
        firstSlot = 345;
        maxSlot = 0;
        projectileCount = 1;
    }

    /**
     * Rebuilds the tower's stats from its type row in three steps: base values, then upgrades,
     * then the gem's percentages. Because it always starts from the row, repeated calls do not
     * compound.
     */
    public void loadStats(int i) {
        int base = type[i] * 35;
        power[i] = RenderTables.intValues[base + 0];
        range[i] = RenderTables.intValues[base + 1];
        cooldown[i] = RenderTables.floatValues[base + 13];
        attackDamage[i] = RenderTables.floatValues[base + 3];
        // A nonzero cooldown multiplies attackDamage: 2.0 with cooldown 0.5 becomes 1.0.
        if (cooldown[i] != 0.0F) {
            attackDamage[i] *= cooldown[i];
        }

        attackSpeed[i] = RenderTables.floatValues[base + 4];
        uses[i] = RenderTables.intValues[base + 18];
        applyUpgrades(i);
        // maxUses is copied after applyUpgrades so that upgrade charges count toward it.
        maxUses[i] = uses[i];
        if (linkId[i] != -1) {
            // Gem rows have 7 ints, and offsets 2 to 6 are percentages for power, cooldown, range,
            // attackDamage and attackSpeed. Cooldown is divided, so +25 turns 1.0 s into 0.8 s.
            int link = linkId[i] * 7;
            int[] table = GemPanel.gemDefs;
            power[i] = power[i] * (table[link + 2] * 0.01F + 1.0F);
            cooldown[i] /= table[link + 3] * 0.01F + 1.0F;
            range[i] *= table[link + 4] * 0.01F + 1.0F;
            attackDamage[i] *= table[link + 5] * 0.01F + 1.0F;
            attackSpeed[i] *= table[link + 6] * 0.01F + 1.0F;
        }

        // The snapshot of final power that type 4 later scales by its charge.
        homeX[i] = power[i];
    }

    /**
     * Portraits load once and are kept; with portraitsOnly, the tower sprites are left as they
     * are. Otherwise the sprite tree is loaded in simple or full form, per the settings, and the
     * per-type offsets are derived from it.
     */
    public void loadResources(boolean portraitsOnly) {
        if (portraitTable == null) {
            portraitTable = SceneLoader.loadTree("xml/levels/twr_portraits");
        }

        if (portraitsOnly) {
            return;
        }

        String path = Game.saveManager.getSettings().simpleGraphics ? "xml/levels/twrsprites_simple" : "xml/levels/twrsprites";

        try {
            spriteTable = SceneLoader.loadTree(path);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Stores each sprite's offset from its authored position (52, 52) in spriteOffsets, 8
        // floats per type, so setPosition can place it relative to the tile's corner.
        for (int kind = 0; kind < 29; ++kind) {
            // Example: a body template placed at (60, 40) stores (8, -12).
            if (spriteTable[kind * 10 + 0] != -1) {
                RenderTables.spriteOffsets[kind * 8 + 0] = SpritePool.posX[spriteTable[kind * 10 + 0]] - 52.0F;
                RenderTables.spriteOffsets[kind * 8 + 1] = SpritePool.posY[spriteTable[kind * 10 + 0]] - 52.0F;
            }

            if (spriteTable[kind * 10 + 1] != -1) {
                RenderTables.spriteOffsets[kind * 8 + 2] = SpritePool.posX[spriteTable[kind * 10 + 1]] - 52.0F;
                RenderTables.spriteOffsets[kind * 8 + 3] = SpritePool.posY[spriteTable[kind * 10 + 1]] - 52.0F;
            }

            if (spriteTable[kind * 10 + 2] != -1) {
                RenderTables.spriteOffsets[kind * 8 + 4] = SpritePool.posX[spriteTable[kind * 10 + 2]] - 52.0F;
                RenderTables.spriteOffsets[kind * 8 + 5] = SpritePool.posY[spriteTable[kind * 10 + 2]] - 52.0F;
            }

            if (spriteTable[kind * 10 + 3] != -1) {
                RenderTables.spriteOffsets[kind * 8 + 6] = SpritePool.posX[spriteTable[kind * 10 + 3]] - 52.0F;
                RenderTables.spriteOffsets[kind * 8 + 7] = SpritePool.posY[spriteTable[kind * 10 + 3]] - 52.0F;
            }
        }

        // The shared impact template (292) gets blend mode 5, which playImpactEffect and the layer
        // split in drawEffects test.
        SpritePool.blendMode[spriteTable[292]] = 5;
    }

    /**
     * The gem id is read before removeEntity, which clears linkId and removes the gem; the gem is
     * then placed again on the new tower.
     */
    public void changeType(int i, int newType) {
        int oldLink = linkId[i];
        removeEntity(i);
        spawnAt(newType, i);
        if (oldLink != -1) {
            GemPanel.instance.placeGem(i, oldLink, false);
        }
    }

    /**
     * Extra drawing each frame for types 14 and 15 (the detail sprite) and type 28 (the trap
     * beam); other types draw nothing here.
     */
    private void updateVisualState(int slot) {
        int kind = type[slot];
        if (kind != 14 && kind != 15) {
            if (kind == 28) {
                if (!(timer[slot] <= 0.0F)) {
                    int beam = spriteTable[type[slot] * 10 + 5];
                    int beamBack = spriteTable[type[slot] * 10 + 8];
                    int impact = spriteTable[type[slot] * 10 + 6];
                    // t falls from 1 to 0 over the 0.4 s that the trap set when it triggered.
                    float t = timer[slot] / 0.4F;
                    int target = targetSlot[slot];
                    if (target != -1 && MonsterManager.instance.monsterIds[target] != -1) {
                        MonsterManager monsters = MonsterManager.instance;
                        SpritePool.posY[impact] = monsters.posY[target] - (monsters.height[target] + monsters.altitude[target]) * 0.5F;
                    } else {
                        SpritePool.posY[impact] = posY[slot];
                    }

                    float x = posX[slot];
                    SpritePool.posX[beamBack] = x;
                    SpritePool.posX[beam] = x;
                    SpritePool.posX[impact] = x;
                    SpritePool.posY[beam] = SpritePool.posY[beamBack] = posY[slot];
                    // The impact size -2t² + t + 1 is 0 at t = 1, peaks near 1.125 at t = 0.25 and
                    // is 1 at t = 0. The fade stays at full alpha except in the final third, where
                    // it falls to 0.
                    float size = -2.0F * t * t + t + 1.0F;
                    if (size < 0.0F) {
                        size = 0.0F;
                    }

                    SpritePool.scaleY[impact] = size;
                    SpritePool.scaleX[impact] = size;
                    float fade = 3.0F * t;
                    if (fade > 1.0F) {
                        fade = 1.0F;
                    }

                    SpritePool.alpha[impact] = fade;
                    // The two passes get complementary pulses, so their alphas always sum to 1.5 *
                    // fade while each beam flickers.
                    float pulse = MathUtil.sin(t * 10.0F) * 0.5F + 0.5F;
                    SpritePool.scaleY[beam] = 1.0F;
                    SpritePool.scaleX[beam] = 1.0F;
                    SpritePool.scaleY[beamBack] = 1.0F;
                    SpritePool.scaleX[beamBack] = 1.0F;
                    SpritePool.alpha[beam] = (pulse * 0.5F + 0.5F) * fade;
                    SpritePool.alpha[beamBack] = SpritePool.alpha[beam];
                    SpritePool.drawDispatch(beamBack);
                    SpritePool.drawDispatch(beam);
                    // second pass, mirrored horizontally
                    SpritePool.scaleX[beam] = -1.0F;
                    SpritePool.scaleX[beamBack] = -1.0F;
                    SpritePool.scaleY[beamBack] = SpritePool.scaleY[beam] = jitter[slot] * 0.5F + 0.8F;
                    SpritePool.alpha[beam] = ((1.0F - pulse) * 0.5F + 0.5F) * fade;
                    SpritePool.alpha[beamBack] = SpritePool.alpha[beam];
                    SpritePool.drawDispatch(beamBack);
                    SpritePool.drawDispatch(beam);
                    SpritePool.drawDispatch(impact);
                }
            }
        } else {
            SpritePool.alpha[detailSprite[slot]] = MathUtil.sin(elapsed * 13.0F) * 0.2F + 0.3F;
            // Each call maps rotation r to 600 - r, so the detail flips between two angles on
            // alternate calls.
            SpritePool.rotation[detailSprite[slot]] = 600.0F - SpritePool.rotation[detailSprite[slot]];
            SpritePool.drawDispatch(detailSprite[slot]);
        }
    }

    /**
     * Immediate drawing pass for tile towers: all shadows first, then all bodies, so no shadow
     * covers a neighbouring body. Towers on zones, or on tiles with flag 2, are drawn by
     * renderEntity instead.
     */
    public void drawTowerBodies() {
        for (int i = 0; i < 345; ++i) {
            if (type[i] != -1 && bodySprite[i] != -1 && ownerId[i] == -1 && shadowSprite[i] != -1) {
                // Types with bit 1 in offset 17 size the shadow by experience: 0 gives alpha 0.1
                // and scale 0.6, and 1 gives alpha 1 and scale 1.
                if ((RenderTables.intValues[type[i] * 35 + 17] & 1) != 0) {
                    SpritePool.alpha[shadowSprite[i]] = Math.min(experience[i] + 0.1F, 1.0F);
                    SpritePool.scaleX[shadowSprite[i]] = SpritePool.scaleY[shadowSprite[i]] = Math.min(experience[i], 1.0F) * 0.4F + 0.6F;
                }

                SpritePool.drawNow(shadowSprite[i]);
            }
        }

        for (int i = 0; i < 345; ++i) {
            if (type[i] != -1 && bodySprite[i] != -1 && ownerId[i] == -1 && (GameMap.instance.tileFlags[i] & 2) == 0) {
                SpritePool.drawNow(bodySprite[i]);
                showHighlight(i, true);
            }
        }
    }

    /**
     * Reloading from the type row means a new gem replaces the percentages of the previous gem.
     */
    public void setLink(int i, int link) {
        linkId[i] = link;
        loadStats(i);
    }

    /**
     * Fires from the first type 16 tower, at or after firstSlot, whose timer has run out; at most
     * one fires per call. The shell aims at the map marker that updateMortar reads, so its target
     * is -1.
     */
    public void fireMortar() {
        int slot = firstSlot;
        while (slot < maxSlot) {
            if (type[slot] != 16 || timer[slot] > 0.0F) {
                slot++;
                continue;
            }

            int projectile = spawnProjectile(slot, -1, 0, posX[slot], posY[slot], height[slot], 0);
            int sound = RenderTables.intValues[type[slot] * 35 + 30];
            if (sound != -1) {
                FireController.instance.fire(sound, posX[slot], posY[slot]);
            }

            timer[slot] = cooldown[slot];
            if (projectile != -1) {
                // Phase 0 starts the shell at the tower; spawnProjectile had set 0.1 for render
                // kind 2.
                phase[projectile] = 0.0F;
            }
            break;
        }
    }

    /**
     * Copies stored projectile positions into their sprites, lifting each sprite by half of z plus
     * arc. updateProjectiles only changes the stored values.
     */
    public void update() {
        for (int i = 0; i < projectileCount; ++i) {
            if (spriteSlot[i] != -1) {
                boolean visible = SpritePool.visible[spriteSlot[i]];
                int aux = auxSlot[i];
                if (aux != -1) {
                    SpritePool.visible[aux] = visible;
                }

                if (visible) {
                    SpritePool.posX[spriteSlot[i]] = projX[i];
                    SpritePool.posY[spriteSlot[i]] = projY[i] - (projZ[i] + arcHeight[i]) * 0.5F;
                    SpritePool.scaleX[spriteSlot[i]] = projScaleX[i];
                    SpritePool.scaleY[spriteSlot[i]] = projScaleY[i];
                    if (aux != -1) {
                        SpritePool.posX[aux] = projX[i];
                        // The aux sprite sits on the ground below the projectile, shifted by
                        // towerFalloff.
                        SpritePool.posY[aux] = projY[i] + GameMap.instance.towerFalloff(projX[i], projY[i]);
                        SpritePool.visible[aux] = true;
                        if (SpritePool.blendMode[aux] == 1) {
                            // shadow shrinks and fades with altitude
                            float shadowScale = projZ[i] * 0.012F + 1.0F;
                            // At z 50 the scale is 1.6 (1.386 on y), and the alpha is 1 / 2.56,
                            // about 0.39.
                            SpritePool.scaleX[aux] = shadowScale;
                            SpritePool.scaleY[aux] = 0.866F * shadowScale;
                            SpritePool.alpha[aux] = 1.0F / (shadowScale * shadowScale);
                        }
                    }
                }
            }
        }

        updateProjectileSprites();
        ++tick;
        if (tick > 10000000) {
            tick = 0;
        }
    }

    /**
     * Moves each zone tower's zone toward that tower's nearestTarget, then places the tower and
     * the zone sprite at the zone position; the tower selected in the shop is left alone. Mode 0
     * slides along a track, mode 1 stays in a circle and mode 2 stays in a rectangle.
     */
    private void moveFollowers(float delta) {
        for (int slot = firstSlot; slot < maxSlot; ++slot) {
            if (type[slot] != -1 && ownerId[slot] != -1 && ShopScene.panel.getSelectedSlot() != slot) {
                GameMap.MapZone zone = GameMap.instance.getZone(ownerId[slot]);
                int target = nearestTarget[slot];
                if (target == -1) {
                    continue;
                }

                float dx = MonsterManager.instance.posX[target] - zone.posX;
                float dy = MonsterManager.instance.posY[target] - zone.posY;
                float length = MathUtil.sqrt(dx * dx + dy * dy);
                // A monster closer than 1 unit leaves this zone where it is.
                if (length < 1.0F) {
                    continue;
                }

                float nx = dx / length;
                float ny = dy / length;
                int mode = zone.type;
                if (mode == 0) {
                    // pull is twice the cosine between the monster direction and the track,
                    // clamped to ±1. A monster straight along the track gives 1; one at right
                    // angles gives 0, which clamps velocity to 0 and stops the zone.
                    float pull = MathUtil.clamp((nx * zone.dirX + ny * zone.dirY) * 2.0F, -1.0F, 1.0F);
                    zone.velocity += pull * delta * 10.0F;
                    if (pull < 0.0F) {
                        pull = -pull;
                    }

                    zone.velocity = MathUtil.clamp(zone.velocity, -zone.rate * pull, zone.rate * pull);
                    // Progress along the track is held in 0..1 before updatePosition turns it into
                    // a position.
                    zone.progress += zone.velocity * delta;
                    if (zone.progress < 0.0F) {
                        zone.progress = 0.0F;
                    }

                    if (zone.progress > 1.0F) {
                        zone.progress = 1.0F;
                    }

                    zone.updatePosition();
                } else if (mode == 1) {
                    float nextX = zone.posX + nx * zone.rate * delta;
                    float nextY = zone.posY + zone.rate * ny * delta;
                    // normalize2D returns the offset's length, and normX/normY, read afterwards,
                    // give its direction. A step that would leave the circle is put on its edge
                    // instead.
                    float distance = MathUtil.normalize2D(nextX - zone.x1, nextY - zone.y1);
                    if (distance <= zone.radius) {
                        zone.posX = nextX;
                        zone.posY = nextY;
                    } else {
                        zone.posX = zone.x1 + MathUtil.normX * zone.radius;
                        zone.posY = zone.y1 + MathUtil.normY * zone.radius;
                    }
                } else if (mode == 2) {
                    zone.posX = zone.posX + nx * zone.rate * delta;
                    zone.posY += zone.rate * ny * delta;
                    if (zone.posX < zone.x1) {
                        zone.posX = zone.x1;
                    } else if (zone.posX > zone.x2) {
                        zone.posX = zone.x2;
                    }

                    if (zone.posY < zone.y1) {
                        zone.posY = zone.y1;
                    } else if (zone.posY > zone.y2) {
                        zone.posY = zone.y2;
                    }
                }

                zone.bobTime += delta;
                float bob;
                // A sine bob of amplitude 2 applies only when zone.time is 1.
                if (zone.time != 1) {
                    bob = 0.0F;
                } else {
                    bob = MathUtil.sin(zone.bobTime) * 2.0F;
                }

                if (zone.sprite != -1) {
                    SpritePool.posX[zone.sprite] = zone.posX;
                    SpritePool.posY[zone.sprite] = zone.posY + bob;
                    SpritePool.onChanged(zone.sprite);
                }

                setPosition(slot, zone.posX, zone.posY + bob, 0.0F);
            }
        }
    }

    /**
     * Advances every projectile one step according to the render kind of its source type (offset
     * 14): 2 mortar shells, 4 expanding rings, 8 straight piercing shots, 0, 1 and 5 homing
     * bullets, and 3 beams. A projectile ends when done is set, which releases its sprites and
     * emitter and lowers attackerCount. The step variables are declared outside the loop.
     */
    private void updateProjectiles(float delta) {
        float distance = 0.0F;
        float stepX = 0.0F;
        float stepY = 0.0F;
        float stepZ = 0.0F;
        float targetX = 0.0F;
        float targetY = 0.0F;
        float targetZ = 0.0F;
        float beamLength = 0.0F;

        for (int i = 0; i < projectileCount; ++i) {
            if (spriteSlot[i] == -1) {
                continue;
            }

            // a negative flight time delays the launch
            if (flightTime[i] < 0.0F) {
                flightTime[i] += delta;
                if (flightTime[i] < 0.0F) {
                    continue;
                }
                flightTime[i] = 0.0F;
            }

            // An orphaned projectile, whose sourceSlot removeEntity set to -1, ends here.
            boolean done = sourceSlot[i] == -1;
            if (!done) {
                int base = type[sourceSlot[i]] * 35;
                int kind = RenderTables.intValues[base + 14];
                if (kind == 2) {
                    done = updateMortar(i, delta);
                    targetX = GameMap.instance.markerX;
                    targetY = GameMap.instance.markerY;
                    targetZ = 0.0F;
                }

                int target = attackIndex[i];
                int source = sourceSlot[i];
                if (instance.type[source] == -1) {
                    done = true;
                }

                // Kinds 8 and 2 do not track a monster (kind 8 keeps a quadrant in attackIndex),
                // so only the other kinds end when their target's id is -1.
                if (kind != 8 && kind != 2) {
                    done = MonsterManager.instance.monsterIds[target] == -1 | done;
                }

                if (!done && active[i]) {
                    // Homing steers toward the target, height included, blended with the stored
                    // dirX/dirY by homingWeight, which falls by speed * delta * 0.015 each step.
                    // With speed 200 at 60 fps it drops about 0.05 per frame and reaches 0 after
                    // about 20 frames.
                    if (target != -1 && kind != 8 && kind != 4 && kind != 7) {
                        MonsterManager monsters = MonsterManager.instance;
                        targetX = monsters.posX[target];
                        targetY = monsters.posY[target];
                        targetZ = monsters.height[target] + monsters.altitude[target];
                        stepX = targetX - projX[i];
                        stepY = targetY - projY[i];
                        stepZ = targetZ - projZ[i];
                        float homing = homingWeight[i];
                        if (homing > 0.0F) {
                            float keep = 1.0F - homing;
                            stepX = stepX * keep + dirX[i] * homing;
                            stepY = keep * stepY + dirY[i] * homing;
                            float nextHoming = homing - RenderTables.intValues[base + 12] * delta * 0.015F;
                            if (nextHoming < 0.0F) {
                                nextHoming = 0.0F;
                            }
                            homingWeight[i] = nextHoming;
                        }

                        distance = MathUtil.sqrt(stepX * stepX + stepY * stepY + stepZ * stepZ);
                        if (distance > 0.0F) {
                            stepX /= distance;
                            stepY /= distance;
                            stepZ /= distance;
                        }
                    }

                    // Ring: flightTime goes from 0 to 1 at speed / range per second, while the
                    // diameter grows to 2.1 * range and alpha follows 4t(1 - t), clamped to 1.
                    // After 1, the tower deals one untargeted hit through attackTarget.
                    if (kind == 4) {
                        if (flightTime[i] > 1.0F && source != -1) {
                            attackTarget(source, -1, 1.0F, 1.0F);
                            done = true;
                        } else {
                            float size = flightTime[i] * 2.1F * instance.range[source];
                            projScaleX[i] = size / SpritePool.width[spriteSlot[i]];
                            projScaleY[i] = projScaleX[i] * 0.866F;
                            SpritePool.alpha[spriteSlot[i]] = flightTime[i] * 4.0F * (1.0F - flightTime[i]);
                            if (SpritePool.alpha[spriteSlot[i]] > 1.0F) {
                                SpritePool.alpha[spriteSlot[i]] = 1.0F;
                            }

                            SpritePool.flipped[spriteSlot[i]] = true;
                            flightTime[i] += RenderTables.intValues[base + 12] * delta / instance.range[source];
                        }
                    } else if (kind == 8) {
                        if (!done && active[i]) {
                            float step = RenderTables.intValues[base + 12] * delta;
                            float startX = projX[i];
                            float startY = projY[i];
                            float endX = dirX[i] * step + startX;
                            float endY = step * dirY[i] + startY;
                            int cell = GameMap.instance.tileAt(endX, endY);
                            projX[i] = endX;
                            projY[i] = endY;
                            int owner = sourceSlot[i];
                            projZ[i] = height[owner] * (0.5F / (flightTime[i] + 1.0F - 0.2F) + 0.5F);
                            if (cell == -1) {
                                done = true;
                            }

                            for (int monster = 0; monster < MonsterManager.instance.count; ++monster) {
                                // hitHistory holds the last monster hit, so that monster is not
                                // struck again on the next steps. A candidate must pass the axis
                                // box and then lie within reach of the segment just travelled.
                                if (!done && hitHistory[i] != monster && canTarget(source, monster)) {
                                    float reach = RenderTables.intValues[base + 9];
                                    MonsterManager monsters = MonsterManager.instance;
                                    float offX = endX - monsters.posX[monster];
                                    if (!(offX > reach)) {
                                        float negReach = -reach;
                                        if (!(offX < negReach)) {
                                            float offY = endY - monsters.posY[monster];
                                            if (!(offY > reach) && !(offY < negReach)
                                                    && !(MathUtil.distanceToSegment(monsters.posX[monster], monsters.posY[monster],
                                                    startX, startY, endX, endY, false) > reach)) {
                                                MonsterManager.instance.offset[monster * 2 + 0] = dirX[i] * 4.0F
                                                        + (MathUtil.random() - 0.5F) * 6.0F;
                                                MonsterManager.instance.offset[monster * 2 + 1] = dirY[i] * 4.0F
                                                        + (MathUtil.random() - 0.5F) * 6.0F;
                                                // phase is the remaining budget. Each hit asks for
                                                // max(0.35 * phase, 0.25) and spends what was dealt,
                                                // as a fraction of power. From phase 1, a full hit
                                                // leaves 0.65. The shot ends once phase reaches 0,
                                                // and its sprite shrinks to (phase + 1) / 2.
                                                float share = Math.max(phase[i] * 0.35F, 0.25F);
                                                if (share > 0.0F) {
                                                    hitHistory[i] = monster;
                                                    projScaleY[i] = projScaleX[i] = (phase[i] + 1.0F) * 0.5F;
                                                    share = attackTarget(source, monster, 1.0F, share) / power[source];
                                                }

                                                phase[i] -= share;
                                                if (phase[i] <= 0.0F) {
                                                    done = true;
                                                } else {
                                                    done = false;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            stepX = dirX[i];
                            stepY = dirY[i];
                            flightTime[i] += delta;
                            SpritePool.setFrame(spriteSlot[i], (int) (flightTime[i] * 25.0F));
                        }
                    } else if (kind == 0 || kind == 1 || kind == 5) {
                        int speedIndex = base + 12;
                        // Speed is scaled by phase, which moves toward 1 by delta per second. A
                        // kind 1 shot (phase 0.5) at speed 300 starts at 150 units per second and
                        // reaches full speed after 0.5 s.
                        float speedNow = phase[i] * RenderTables.intValues[speedIndex] * delta;
                        if (phase[i] != 1.0F) {
                            if (phase[i] > 1.0F) {
                                phase[i] -= delta;
                            }

                            if (phase[i] < 1.0F) {
                                phase[i] += delta;
                            }

                            if (Math.abs(phase[i] - 1.0F) <= delta) {
                                phase[i] = 1.0F;
                            }
                        }

                        // A hit happens when the remaining distance fits within this frame's step.
                        // Chained shots get share 1 / (hitsSoFar + 1): 1, then 1/2, then 1/3.
                        if (distance <= speedNow && !done && active[i]) {
                            playHitFlash(i);
                            float dealt = attackTarget(source, target, 1.0F, 1.0F / (hitsSoFar[i] + 1.0F));
                            // Knockback grows slowly with power: power 100 gives about 2.0, and it
                            // is capped at 3.
                            float push = (float) Math.pow(power[source], 0.18) * 1.1F - 0.5F;
                            if (push > 3.0F) {
                                push = 3.0F;
                            }

                            MonsterManager.instance.offset[target * 2 + 0] = stepX * push;
                            MonsterManager.instance.offset[target * 2 + 1] = push * stepY;
                            if (effectSlot[i] != -1) {
                                ParticleSystem.instance.markStopping(effectSlot[i]);
                                effectSlot[i] = -1;
                            }

                            if (maxHits[i] > hitsSoFar[i]) {
                                // chain to the nearest monster not hit yet
                                float bestDist = 1.0E7F;
                                int next = -1;
                                for (int monster = 0; monster < MonsterManager.instance.count; ++monster) {
                                    MonsterManager monsters = MonsterManager.instance;
                                    if (monsters.monsterIds[monster] != -1 && !(monsters.health[monster] <= 0.0F) && monster != target) {
                                        boolean alreadyHit = false;
                                        // hitHistory packs up to three earlier target indices, one
                                        // per byte, each stored plus 1 so that 0 marks an empty
                                        // byte. Indices above 254 cannot be stored and may be hit
                                        // again.
                                        for (int k = 0; k < 3; ++k) {
                                            if ((hitHistory[i] >> k * 8 & 0xff) == monster + 1) {
                                                alreadyHit = true;
                                                break;
                                            }
                                        }

                                        if (!alreadyHit) {
                                            stepX = projX[i] - monsters.posX[monster];
                                            stepY = projY[i] - monsters.posY[monster];
                                            float distSq = stepX * stepX + stepY * stepY;
                                            // 8100 is 90 squared, so a chain only jumps to
                                            // monsters within 90 units.
                                            if (distSq <= 8100.0F && distSq < bestDist) {
                                                next = monster;
                                                bestDist = distSq;
                                            }
                                        }
                                    }
                                }

                                if (next != -1) {
                                    hitsSoFar[i]++;
                                    // The current target goes into byte hitsSoFar - 1 after the
                                    // increment. Hitting monster 7 first stores 8 in byte 0; a
                                    // chained hit on monster 12 then adds 13 in byte 1.
                                    int history = hitHistory[i] | (target + 1 & 0xff) << (hitsSoFar[i] - 1) * 8;
                                    int chained = spawnProjectile(source, next, hitsSoFar[i], projX[i], projY[i], projZ[i], history);
                                    if (chained != -1) {
                                        phase[chained] = 0.4F;
                                    }
                                }
                            }

                            // The hit effect spawns only when damage actually landed.
                            if (dealt > 0.0F) {
                                trySpawnEffect(target, source, cooldown[source]);
                            }

                            done = true;
                        }

                        if (!done) {
                            flightTime[i] += delta;
                            projX[i] += stepX * speedNow;
                            projY[i] += stepY * speedNow;
                            projZ[i] += stepZ * speedNow;
                            // Kind 1 shots arc. With a tower-to-target path of 300 and 150 left,
                            // ratio 0.5 gives arcHeight 4 * 150 * 0.25 = 150.
                            if (kind == 1) {
                                float fromX = posX[source] - targetX;
                                float fromY = posY[source] - targetY;
                                float fromZ = height[source] - targetZ;
                                float total = MathUtil.sqrt(fromX * fromX + fromY * fromY + fromZ * fromZ);
                                distance -= speedNow;
                                float ratio = distance / total;
                                arcHeight[i] = 4.0F * distance * (1.0F - ratio) * ratio;
                                if (arcHeight[i] < 0.0F) {
                                    arcHeight[i] = 0.0F;
                                }
                            }

                            // The sprite stays hidden until the shot has travelled offset 15
                            // units, with vertical travel counted at 0.866. At speed 400 with
                            // offset 20, moving sideways, it shows after 0.05 s.
                            float absY = Math.abs(stepY);
                            SpritePool.visible[spriteSlot[i]] = RenderTables.intValues[speedIndex] * flightTime[i]
                                    * (1.0F - absY + absY * 0.866F) >= RenderTables.intValues[base + 15];
                            SpritePool.setFrame(spriteSlot[i], (int) (flightTime[i] * 25.0F));
                        }
                    }

                    if (effectSlot[i] != -1) {
                        // The trailing emitter is placed offset 29 units ahead along the step
                        // direction.
                        float lead = RenderTables.intValues[base + 29];
                        ParticleSystem.instance.setOrigin(effectSlot[i], projX[i] + stepX * lead, projY[i] + stepY * lead, projZ[i] + lead * stepZ);
                    }

                    // Beams from zone towers are re-anchored to the tower every frame because the
                    // zone moves.
                    if (kind == 3 && ownerId[source] != -1) {
                        projX[i] = posX[source];
                        projY[i] = posY[source];
                        projZ[i] = height[source];
                    }

                    // Sprites flagged by bit 2 of offset 17, and beams, are turned to face the
                    // target in screen space, where height counts half. acos gives 0 to 180
                    // degrees, and ry < 0 mirrors that into 180 to 360.
                    if ((RenderTables.intValues[base + 17] & 2) != 0 || RenderTables.intValues[base + 14] == 3) {
                        float rx = targetX - projX[i];
                        float ry = targetY - projY[i] - (targetZ - projZ[i]) * 0.5F;
                        beamLength = MathUtil.sqrt(rx * rx + ry * ry);
                        SpritePool.rotation[spriteSlot[i]] = (float) Math.acos(rx / beamLength) * 57.295776F;
                        if (ry < 0.0F) {
                            SpritePool.rotation[spriteSlot[i]] = 360.0F - SpritePool.rotation[spriteSlot[i]];
                        }
                    }

                    // A beam ends when its target dies, when the tower switches target, or, for
                    // towers with a cooldown, after 0.3 s. Those towers deal one hit on the first
                    // frame; beams with cooldown 0 deal damage scaled by delta on every frame.
                    if (kind == 3) {
                        done |= MonsterManager.instance.health[target] <= 0.0F;
                        if (!done) {
                            int sprite = spriteSlot[i];
                            // This reduces to scaleX = beamLength / (width - 2 * pivotX), so the
                            // span between the pivot margins covers the beam length.
                            float stretch = SpritePool.width[sprite] / (SpritePool.width[sprite] - SpritePool.pivotX[sprite] * 2.0F)
                                    * (beamLength / SpritePool.width[sprite]);
                            projScaleX[i] = stretch;
                            done = instance.targetSlot[source] != target | done;
                            SpritePool.visible[spriteSlot[i]] = true;
                            SpritePool.setFrame(spriteSlot[i], tick + i);
                            if (cooldown[source] != 0.0F) {
                                done |= flightTime[i] > 0.3F;
                            }

                            if (!done) {
                                if (cooldown[source] != 0.0F) {
                                    if (flightTime[i] == 0.0F) {
                                        attackTarget(source, target, 1.0F, 1.0F);
                                    }
                                } else {
                                    attackTarget(source, target, delta, 1.0F);
                                }
                            }

                            flightTime[i] += delta;
                        }
                    }
                }
            }

            // Ending a projectile frees its slot for spawnProjectile by resetting spriteSlot to
            // -1.
            if (done) {
                active[i] = false;
                SpritePool.release(spriteSlot[i]);
                SpritePool.release(auxSlot[i]);
                SpritePool.release(glowSlot[i]);
                if (effectSlot[i] != -1) {
                    ParticleSystem.instance.markStopping(effectSlot[i]);
                }

                spriteSlot[i] = -1;
                auxSlot[i] = -1;
                glowSlot[i] = -1;
                effectSlot[i] = -1;
                maxHits[i] = 0;
                if (sourceSlot[i] != -1) {
                    // Pairs with the increment in spawnProjectile. Orphans skip it, because
                    // removeEntity already zeroed their tower's counter.
                    attackerCount[sourceSlot[i]]--;
                    sourceSlot[i] = -1;
                }
            }
        }
    }

    /**
     * Schedules a death flourish on the shared sprite 290, to run 0.3 s later; it reads the slot's
     * position when it runs. Its keyframes span 0.7 s: channel 2 goes from 0 to 360, channel 1
     * from 0 to 2.2 on both axes, and channel 3 drops its fourth value from 1 to 0. update(float)
     * ticks sprite 290 every frame.
     */
    public void spawnDeathEffect(final int slot) {
        Game.scheduler.schedule(this, new Runnable() {
            @Override
            public void run() {
                int sprite = spriteTable[290];
                SpritePool.posX[sprite] = posX[slot];
                SpritePool.posY[sprite] = posY[slot] + height[slot] * 0.5F;
                SpritePool.setEffect(sprite, 2, 0.0F, 0, 0.0F, 0.0F, 0.0F, 0.0F, false);
                SpritePool.setEffect(sprite, 2, 0.7F, 0, 360.0F, 0.0F, 0.0F, 0.0F, false);
                SpritePool.setEffect(sprite, 1, 0.0F, 3, 0.0F, 0.0F, 0.0F, 0.0F, false);
                SpritePool.setEffect(sprite, 1, 0.7F, 3, 2.2F, 2.2F, 0.0F, 0.0F, false);
                SpritePool.setEffect(sprite, 3, 0.0F, 0, 1.0F, 1.0F, 1.0F, 1.0F, false);
                SpritePool.setEffect(sprite, 3, 0.7F, 2, 1.0F, 1.0F, 1.0F, 0.0F, false);
                SpritePool.onChanged(sprite);
            }
        }, 0.3F);
    }

    // Lets idle neighbours of the same type lend their power to the firing tower.
    private void propagateGroup(int slot, int count) {
        // count is the type's offset 18 value, which caps how many helpers are gathered.
        if (count == 0) {
            return;
        }

        boolean found = false;
        for (int n = 0; n < 8; ++n) {
            int cell = NEIGHBOR_OFFSETS[n] + slot;
            neighborSlots[n] = -1;
            if (cell >= 0 && cell < 345) {
                // First ring: an idle neighbour of the same type (one with no target) joins with
                // 80% of its power. Example: a leader of power 50 with two such neighbours of 50
                // gets helperPower 80; attackTarget counts that at 0.8, for a total of 114.
                if (type[cell] == type[slot] && targetSlot[cell] == -1) {
                    --count;
                    groupLeader[cell] = slot;
                    helperPower[cell] = power[cell] * 0.8F;
                    helperPower[slot] += helperPower[cell];
                    neighborSlots[n] = cell;
                    found = true;
                }

                if (count == 0) {
                    break;
                }
            }
        }

        // The second ring runs only when the first ring found a helper and the cap is not yet
        // reached. Neighbours of those helpers join at 64% (0.8 squared), each linked to the
        // helper it touches.
        if (found && count > 0) {
            for (int n = 0; n < 8; ++n) {
                if (neighborSlots[n] != -1) {
                    int cell = neighborSlots[n];
                    for (int m = 0; m < 8; ++m) {
                        int next = NEIGHBOR_OFFSETS[m] + cell;
                        if (next >= 0 && next < 345) {
                            if (type[next] == type[cell] && targetSlot[next] == -1) {
                                --count;
                                groupLeader[next] = cell;
                                helperPower[next] = power[next] * 0.64000005F;
                                helperPower[slot] += helperPower[next];
                            }

                            if (count == 0) {
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds a monster standing on this very tile, within the type's base range and moving away
     * from the tower's centre. Monsters whose lastTrapCell already equals this cell are skipped, so
     * each trap hits a monster only once per visit.
     */
    private int findTarget(int slot) {
        // Uses the type row's base range, not the upgraded range array.
        float reach = RenderTables.intValues[type[slot] * 35 + 1];
        float reachSq = reach * reach;

        for (int monster = 0; monster < MonsterManager.instance.count; ++monster) {
            MonsterManager monsters = MonsterManager.instance;
            if (monsters.monsterIds[monster] != -1 && canTarget(slot, monster)) {
                if (monsters.cell[monster] == slot && monsters.cell[monster] != monsters.lastTrapCell[monster]) {
                    float dx = monsters.posX[monster] - posX[slot];
                    float dy = monsters.posY[monster] - posY[slot];
                    // The dot product of velocity with the offset from the tile centre is positive
                    // only while the monster moves away from the centre.
                    if (dx * dx + dy * dy <= reachSq && monsters.velX[monster] * dx + monsters.velY[monster] * dy > 0.0F) {
                        targetSlot[slot] = monster;
                        return monster;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Places the tower and its sprites at (x, y). The sprite offsets from loadResources are added
     * to the tile corner (x - 26, y - 26), while the bar and the shadow sit on the tower position
     * itself.
     */
    private void setPosition(int i, float x, float y, float offset) {
        int idx = type[i] * 35;
        int off = type[i] * 8;
        posX[i] = x;
        posY[i] = y;
        // Height is -2 times offset 33, plus the offset argument. With offset 33 at 10 it is -20,
        // so the bar at posY - height * 0.5 lands 10 units past posY.
        height[i] = -RenderTables.intValues[idx + 33] / 0.5F + offset;
        float left = x - 26.0F;
        float top = y - 26.0F;
        if (bodySprite[i] != -1) {
            SpritePool.posX[bodySprite[i]] = RenderTables.spriteOffsets[off + 0] + left;
            SpritePool.posY[bodySprite[i]] = RenderTables.spriteOffsets[off + 1] + top;
            SpritePool.onChanged(bodySprite[i]);
        }
        if (turretSprite[i] != -1) {
            SpritePool.posX[turretSprite[i]] = RenderTables.spriteOffsets[off + 2] + left;
            SpritePool.posY[turretSprite[i]] = RenderTables.spriteOffsets[off + 3] + top;
            SpritePool.onChanged(turretSprite[i]);
        }
        if (barrelSprite[i] != -1) {
            SpritePool.posX[barrelSprite[i]] = RenderTables.spriteOffsets[off + 4] + left;
            SpritePool.posY[barrelSprite[i]] = RenderTables.spriteOffsets[off + 5] + top;
            SpritePool.onChanged(barrelSprite[i]);
        }
        if (detailSprite[i] != -1) {
            SpritePool.posX[detailSprite[i]] = left + RenderTables.spriteOffsets[off + 6];
            SpritePool.posY[detailSprite[i]] = top + RenderTables.spriteOffsets[off + 7];
            SpritePool.onChanged(detailSprite[i]);
        }
        if (healthBarSprite[i] != -1) {
            SpritePool.posX[healthBarSprite[i]] = posX[i];
            SpritePool.posY[healthBarSprite[i]] = posY[i] - height[i] * 0.5F;
            SpritePool.onChanged(healthBarSprite[i]);
        }
        if (shadowSprite[i] != -1) {
            SpritePool.posX[shadowSprite[i]] = posX[i];
            SpritePool.posY[shadowSprite[i]] = posY[i];
            SpritePool.onChanged(shadowSprite[i]);
        }
    }

    public int getSaveSize() {
        // A 4-byte size header plus 18 bytes per tower (six single bytes and three floats),
        // matching writeState.
        return activeCount * 18 + 4;
    }

    public int getPortraitId(int i) {
        if (i >= 0 && i < portraitTable.length) {
            return portraitTable[i];
        } else {
            return -1;
        }
    }

    /**
     * Every test must pass: the type bitmask at offset 8 overlaps monster stat 22, and a layer-1
     * monster is not on a tile with flag 4. The monster must be alive with its delayTimer run out,
     * targetMask must overlap its layer value (stat 8), and it must not be leaping. A layer-2
     * monster needs bit 2 in targetMask.
     */
    private boolean canTarget(int i, int monster) {
        if (MonsterManager.instance.monsterIds[monster] == -1) {
            return false;
        } else {
            int statBase = MonsterManager.instance.monsterIds[monster] * 36;
            boolean allowed = (RenderTables.intValues[type[i] * 35 + 8] & UnitTable.stats[statBase + 22]) != 0;
            int cell = MonsterManager.instance.cell[monster];
            if (cell != -1 && UnitTable.stats[statBase + 8] == 1) {
                allowed &= (GameMap.instance.tileFlags[cell] & 4) == 0;
            }

            allowed &= !(MonsterManager.instance.health[monster] <= 0.0F) && !(MonsterManager.instance.delayTimer[monster] > 0.0F);
            allowed &= (targetMask[i] & UnitTable.stats[statBase + 8]) != 0;
            return allowed & !MonsterManager.instance.leaping[monster];
        }
    }

    // Cross-fades between the two turret frames nearest to the current level.
    private void animateTurret(int slot) {
        float value = level[slot];
        // Example with 5 frames: level 0.6 gives position 2.4, so frame 2 is drawn opaque with
        // frame 3 over it at alpha 0.4. Level 0.675 gives 2.7, so frame 3 is opaque and frame 2 is
        // drawn at 0.3. At level 1 or more, only the last frame shows.
        float position = (value > 1.0F ? 1.0F : value) * (SpritePool.getFrameCount(turretSprite[slot]) - 1);
        int lower = (int) position;
        int upper = (int) (position + 1.0F);
        float fraction = position - lower;
        float rest = upper - position;
        int sprite = turretSprite[slot];

        if (fraction < 0.5F) {
            SpritePool.alpha[sprite] = 1.0F;
            SpritePool.setFrame(sprite, lower);
            SpritePool.drawDispatch(turretSprite[slot]);
            SpritePool.alpha[sprite] = fraction;
            if (fraction > 0.01F) {
                SpritePool.setFrame(sprite, upper);
                SpritePool.drawDispatch(turretSprite[slot]);
            }
        } else {
            SpritePool.alpha[sprite] = 1.0F;
            SpritePool.setFrame(sprite, upper);
            SpritePool.drawDispatch(turretSprite[slot]);
            SpritePool.alpha[sprite] = rest;
            if (fraction > 0.01F) {
                SpritePool.setFrame(sprite, lower);
                SpritePool.drawDispatch(turretSprite[slot]);
            }
        }
    }

    /**
     * Indicator sprites, updated each frame: types 12 and 13 show the remaining cooldown in the
     * detail alpha, types 14 and 15 flicker and spin it, and type 4 turns experience into charge.
     */
    private void updateIndicators(float delta, int i) {
        int idx = type[i] * 35;
        int kind = type[i];
        if (kind != 4) {
            switch (kind) {
                case 12:
                case 13: {
                    if (detailSprite[i] == -1) {
                        break;
                    }

                    // timer / cooldown runs from 1 just after an attack down to 0, and is clamped
                    // below at 0.
                    float ratio = timer[i] / cooldown[i];
                    float clamped = ratio < 0.0F ? 0.0F : ratio;
                    SpritePool.alpha[detailSprite[i]] = clamped;
                    break;
                }
                case 14:
                case 15:
                    SpritePool.alpha[detailSprite[i]] = MathUtil.sin(elapsed * 11.0F) * MathUtil.cos(elapsed * 7.0F) * 0.4F + 0.6F;
                    SpritePool.rotation[detailSprite[i]] = elapsed * 10.0F;
                    break;
                default:
                    break;
            }
        } else {
            int off = type[i] * 8;
            float offY = RenderTables.spriteOffsets[off + 3] - 26.0F;
            // Lent power builds charge, and idle decay is 0.01 per second. A type 4 helper whose
            // helperPower is 0.8 of its power gains 0.04 per second, so it nets 0.03.
            if (helperPower[i] > 0.0F) {
                experience[i] += helperPower[i] / power[i] * delta * 0.05F;
            }

            experience[i] -= delta * 0.01F;
            experience[i] = MathUtil.clamp(experience[i], 0.0F, 1.0F);
            // Charge is 1.25 * experience, capped at 1, so it is full at experience 0.8.
            // Uncharged, the turret sits 20 lower, and power runs from 0.75 to 1.5 times homeX. At
            // experience 0.4: charge 0.5, drop 10, power 1.125 times homeX.
            float charge = experience[i] * 1.25F;
            if (charge > 1.0F) {
                charge = 1.0F;
            }

            float drop = (1.0F - charge) * 20.0F;
            SpritePool.posY[turretSprite[i]] = posY[i] + offY + drop;
            // Height is rebuilt with the drop, and then divided by 0.5 to keep the same doubled
            // form that setPosition uses.
            height[i] = -(RenderTables.intValues[idx + 33] + drop);
            SpritePool.posY[healthBarSprite[i]] = posY[i] - height[i];
            height[i] /= 0.5F;
            power[i] = homeX[i] * (charge * 0.75F + 0.75F);
        }
    }

    /**
     * With slot -1, scans all used slots for the first tower whose 52-unit square around its
     * position contains (x, y). With a slot given, it tests only that slot. Returns the slot, or
     * -1.
     */
    public int findEntityAt(float x, float y, int slot) {
        int first = firstSlot;
        int last = maxSlot - 1;
        if (slot != -1) {
            last = slot;
        } else {
            slot = first;
        }

        for (; slot <= last; ++slot) {
            if (type[slot] != -1) {
                float dx = instance.posX[slot] - x;
                float dy = instance.posY[slot] - y;
                if (dx < 26.0F && dx > -26.0F && dy < 26.0F && dy > -26.0F) {
                    return slot;
                }
            }
        }

        return -1;
    }

    /**
     * Draws one tower in dispatch order, hidden while lifeTimer counts down. The bodies drawn here
     * are the ones drawTowerBodies skips.
     */
    public void renderEntity(int i) {
        if (type[i] != -1 && !(lifeTimer[i] > 0.0F)) {
            if (bodySprite[i] != -1 && (ownerId[i] != -1 || (GameMap.instance.tileFlags[i] & 2) != 0)) {
                SpritePool.drawDispatch(bodySprite[i]);
                showHighlight(i, false);
            }

            // Immobile types draw their turret as it is; anim mode 4 cross-fades turret frames by
            // level instead.
            if (immobile[i] == 0) {
                if (RenderTables.intValues[type[i] * 35 + 24] != 4) {
                    SpritePool.drawDispatch(turretSprite[i]);
                    if (barrelSprite[i] != -1) {
                        SpritePool.drawDispatch(barrelSprite[i]);
                    }
                } else {
                    animateTurret(i);
                }
            } else {
                SpritePool.drawDispatch(turretSprite[i]);
            }

            if (detailSprite[i] != -1) {
                SpritePool.drawDispatch(detailSprite[i]);
            }

            // The link beam is drawn only while the tower lends power to a leader.
            if (groupLeader[i] != -1 && healthBarSprite[i] != -1) {
                SpritePool.drawDispatch(healthBarSprite[i]);
            }
        }
    }

    /**
     * Empties a slot and detaches everything tied to it. It does nothing on an empty slot, which
     * keeps activeCount exact. The gem goes first, while linkId still names it.
     */
    public void removeEntity(int slot) {
        if (type[slot] == -1) {
            return;
        }

        if (linkId[slot] != -1) {
            GemPanel.instance.removeGem(slot);
            linkId[slot] = -1;
        }

        type[slot] = -1;
        SpritePool.release(bodySprite[slot]);
        SpritePool.release(turretSprite[slot]);
        SpritePool.release(barrelSprite[slot]);
        SpritePool.release(detailSprite[slot]);
        SpritePool.release(healthBarSprite[slot]);
        SpritePool.release(shadowSprite[slot]);
        // Zone towers free their zone and reset it.
        if (ownerId[slot] != -1 && GameMap.instance.getZone(ownerId[slot]) != null) {
            GameMap.instance.getZone(ownerId[slot]).towerSlot = -1;
            GameMap.instance.getZone(ownerId[slot]).reset();
            ownerId[slot] = -1;
        }

        if (effectHandle[slot] != -1) {
            ParticleSystem.instance.deactivate(effectHandle[slot]);
            effectHandle[slot] = -1;
        }

        // This tower's projectiles are orphaned, so updateProjectiles ends them once they are past
        // any launch delay.
        for (int i = 0; i < 320; ++i) {
            if (spriteSlot[i] != -1 && sourceSlot[i] == slot) {
                sourceSlot[i] = -1;
            }
        }

        attackerCount[slot] = 0;
        groupLeader[slot] = 0;
        --activeCount;
        if (ShopScene.panel.getSelectedSlot() == slot) {
            ShopScene.panel.setSelectedSlot(-1);
        }
    }

    // Carries the grabbed monster along an arc to the chosen tile.
    private void advanceAttack(int i, float delta) {
        float t = progress[i];
        int victim = targetSlot[i];
        // At t >= 1 the tower is spent: it is removed, and the monster is placed at its carried
        // position through moveMonsterTo and made active again.
        if (t >= 1.0F) {
            ParticleSystem.instance.markStopping(effectHandle[i]);
            removeEntity(i);
            MonsterManager monsters = MonsterManager.instance;
            monsters.moveMonsterTo(victim, monsters.posX[victim], monsters.posY[victim]);
            MonsterManager.instance.active[victim] = true;
            return;
        }

        int moveLayer = UnitTable.stats[MonsterManager.instance.monsterIds[victim] * 36 + 8];
        if (turretSprite[i] != -1) {
            // The turret fades out over the first third of the carry.
            float fade = 1.0F - 3.0F * t;
            float clamped = fade < 0.0F ? 0.0F : fade;
            SpritePool.alpha[turretSprite[i]] = clamped;
        }

        // The ease (1 - cos(pi t)) / 2 starts and ends slowly. The height (1 - t) * t * 120 peaks
        // at 30 at t = 0.5. progress advances 1.5 per second, so a carry takes about 0.66 s.
        float ease = 0.5F - MathUtil.cos(3.1415927F * t) * 0.5F;
        MonsterManager monsters = MonsterManager.instance;
        float keep = 1.0F - ease;
        monsters.posX[victim] = posX[i] * keep + power[i] * ease;
        monsters.posY[victim] = posY[i] * keep + homeX[i] * ease;
        monsters.height[victim] = (1.0F - t) * t * 120.0F;
        ParticleSystem.instance.setOrigin(effectHandle[i], MonsterManager.instance.posX[victim], MonsterManager.instance.posY[victim], MonsterManager.instance.height[victim]);
        // 8t(t - 1) + 1 is 1 at both ends and clamps to 0 between about t = 0.15 and t = 0.85,
        // while the effect scale, 2 - scale, grows to 2.
        float scale = t * (t - 1.0F) * 8.0F + 1.0F;
        if (scale < 0.0F) {
            scale = 0.0F;
        }

        ParticleSystem.instance.setScale(effectHandle[i], 0, 2.0F - scale);
        MonsterManager.instance.positionSprites(victim, 0.0F, moveLayer, false, scale);
        progress[i] += delta * 1.5F;
    }

    /**
     * Deals one hit from attacker to target, or an area hit when the type has a radius.
     * helperPower is added and then cleared, and experience grows with damage. Returns the damage
     * dealt.
     */
    public float attackTarget(int attacker, int target, float scale, float share) {
        // A dead target takes no hit and returns 0.
        if (target != -1 && MonsterManager.instance.health[target] <= 0.0F) {
            return 0.0F;
        }

        lastTarget = attacker;
        int sound = RenderTables.intValues[type[attacker] * 35 + 31];
        if (sound != -1) {
            FireController.instance.fire(sound, target != -1 ? MonsterManager.instance.posX[target] : posX[attacker], target != -1 ? MonsterManager.instance.posY[target] : posY[attacker]);
        }

        // helperPower counts at 0.8. ownShare is the tower's own part of the total and scales its
        // experience gain.
        float total = power[attacker] + helperPower[attacker] * 0.8F;
        float ownShare = power[attacker] / total;
        float damage = total * share;
        float boosted;
        float bonus;
        // With offset 19 positive and some level stored, a targeted hit is multiplied by 1 + 8 *
        // level, so level 0.25 triples it.
        if (RenderTables.floatValues[instance.type[attacker] * 35 + 19] > 0.0F && level[attacker] > 0.0F && target != -1) {
            boosted = (level[attacker] * 8.0F + 1.0F) * damage;
            bonus = boosted;
        } else {
            boosted = damage;
            bonus = 0.0F;
        }

        int link = instance.linkId[attacker];
        int base = type[attacker] * 35;
        int areaIndex = base + 9;
        float dealt;
        // Offset 9 at zero means single-target, and an untargeted call then deals nothing.
        // Otherwise the hit is an area around the target, or around the tower when target is -1.
        // Its radius is offset 9, or the tower's range for render kind 7, and the area call
        // receives the unboosted damage.
        if (RenderTables.intValues[areaIndex] == 0) {
            if (target != -1 && !MonsterManager.instance.leaping[target]) {
                dealt = MonsterManager.instance.damageMonster(target, boosted, type[attacker], RenderTables.intValues[base + 7], -1,
                        RenderTables.floatValues[base + 5], RenderTables.floatValues[base + 6],
                        attackSpeed[attacker] * share, attackDamage[attacker] * share, link, true, scale);
            } else {
                dealt = 0.0F;
            }
        } else {
            float x = posX[attacker];
            float y = posY[attacker];
            if (target != -1) {
                x = MonsterManager.instance.posX[target];
                y = MonsterManager.instance.posY[target];
            }

            float radius = RenderTables.intValues[areaIndex];
            float effectRadius = RenderTables.intValues[base + 14] == 7 ? instance.range[attacker] : radius;
            dealt = MonsterManager.instance.damageArea(x, y, effectRadius, RenderTables.floatValues[base + 10], damage, type[attacker],
                    RenderTables.intValues[base + 7], -1, RenderTables.floatValues[base + 5], RenderTables.floatValues[base + 6],
                    attackSpeed[attacker], attackDamage[attacker], link, scale);
        }

        helperPower[attacker] = 0.0F;
        if (bonus != 0.0F) {
            // spend the level charge that produced extra damage
            float used = (dealt / damage - 1.0F) / 8.0F;
            // Example: level 0.25 with damage 100 boosts the hit to 300; if only 200 is dealt,
            // used is 0.125, leaving level 0.125.
            if (used < 0.0F) {
                used = 0.0F;
            } else if (used > level[attacker]) {
                used = level[attacker];
            }

            level[attacker] -= used;
        }

        // Experience gain is the tower's share of the dealt damage over its power, times 0.05:
        // power 50 acting alone and dealing 50 adds 0.05.
        if (damage != 0.0F) {
            experience[attacker] += ownShare * dealt / power[attacker] * 0.05F;
        } else {
            experience[attacker] += 0.02F * scale;
        }

        return dealt;
    }

    /**
     * Per-tower record: column, row, type, ownerId, linkId and uses as single bytes, then
     * experience, level and timer as floats. Byte casts keep only the low 8 bits; -1 round-trips
     * because readState reads signed bytes. Returns the size written, header included.
     */
    public int writeState(byte[] array, int offset) {
        int size = getSaveSize();
        TreeCodec.writeInt(size, array, offset);
        int pos = offset + 4;

        for (int slot = 0; slot < 345; ++slot) {
            if (type[slot] != -1) {
                array[pos] = (byte) (slot % 23);
                pos++;
                array[pos] = (byte) (slot / 23);
                pos++;
                array[pos] = (byte) type[slot];
                pos++;
                array[pos] = (byte) ownerId[slot];
                pos++;
                array[pos] = (byte) linkId[slot];
                pos++;
                array[pos] = (byte) uses[slot];
                pos++;
                TreeCodec.writeFloat(experience[slot], array, pos);
                pos += 4;
                TreeCodec.writeFloat(level[slot], array, pos);
                pos += 4;
                TreeCodec.writeFloat(timer[slot], array, pos);
                pos += 4;
            }
        }

        return size;
    }

    /**
     * A separate drawing pass for the aux sprites of live projectiles.
     */
    public void drawAuxSprites() {
        for (int i = 0; i < 320; ++i) {
            if (spriteSlot[i] != -1 && auxSlot[i] != -1) {
                SpritePool.drawDispatch(auxSlot[i]);
            }
        }
    }

    /**
     * Frees an effect sprite once it has no channel-1 effect and its animation has finished;
     * otherwise it advances the sprite. maxEffectIndex drops by one only when the freed slot is
     * the top one.
     */
    public void updateEffects(float delta) {
        for (int i = 0; i <= maxEffectIndex; ++i) {
            if (effectSlots[i] != -1) {
                if (!SpritePool.hasEffect(effectSlots[i], 1) && SpritePool.isAnimFinished(effectSlots[i])) {
                    SpritePool.release(effectSlots[i]);
                    effectSlots[i] = -1;
                    if (i == maxEffectIndex) {
                        maxEffectIndex = i - 1;
                    }
                } else {
                    SpritePool.tick(effectSlots[i], delta);
                }
            }
        }
    }

    /**
     * Order each frame: move zone towers, pick targets, clear lending and count down dying traps,
     * run each tower, draw link beams, then advance projectiles and effects. Lending is cleared
     * before the tower loop because propagateGroup rebuilds it inside that loop.
     */
    public void update(float delta) {
        countThisFrame = 0;
        deadCount = 0;
        minTimer = 1000;
        elapsed += delta;
        moveFollowers(delta);
        updateTargets();
        frameParity = (frameParity + 1) % 2;

        for (int slot = firstSlot; slot < maxSlot; ++slot) {
            if (type[slot] != -1) {
                groupLeader[slot] = -1;
                helperPower[slot] = 0.0F;
                if (lifeTimer[slot] > 0.0F) {
                    lifeTimer[slot] -= delta;
                    if (lifeTimer[slot] <= 0.0F) {
                        // A trap whose fade has finished is removed here, before the tower loop
                        // runs.
                        removeEntity(slot);
                    }
                }
            }
        }

        for (int slot = firstSlot; slot < maxSlot; ++slot) {
            if (type[slot] == -1) {
                continue;
            }

            timer[slot] -= delta;
            // animTime accumulates Game.elapsed; once past 1.5, frame is set to 10.
            animTime[slot] += Game.elapsed;
            if (animTime[slot] > 1.5F) {
                frame[slot] = 10;
            }

            int base = type[slot] * 35;
            // Types 26 to 28 return true and skip the rest of the loop; type 16 only updates the
            // counters and goes on.
            if (updateSpecial(delta, slot)) {
                continue;
            }

            if (targetSlot[slot] != -1) {
                propagateGroup(slot, RenderTables.intValues[base + 18]);
                boolean ready = false;
                int aimMode = RenderTables.intValues[base + 24];
                float aimX = -2.0F;
                float aimY = -2.0F;
                float delay = 0.0F;
                // Turns at 540 degrees per second, the short way round. The tower is ready only
                // once the turn overshoots and snaps onto the aim, and its timer has run out.
                if (aimMode == 1) {
                    // rotate the turret toward the target
                    float dx = MonsterManager.instance.posX[targetSlot[slot]] - posX[slot];
                    float dy = MonsterManager.instance.posY[targetSlot[slot]] - posY[slot];
                    float length = MathUtil.sqrt(dx * dx + dy * dy);
                    aimX = dx / length;
                    turnAngle[slot] = (float) Math.acos(aimX) * 57.295776F;
                    aimY = dy / length;
                    if (dy < 0.0F) {
                        turnAngle[slot] = 360.0F - turnAngle[slot];
                    }

                    float diff = turnAngle[slot] - angle[slot];
                    float direction;
                    if (diff < 0.0F) {
                        direction = -1.0F;
                    } else {
                        direction = 1.0F;
                    }

                    float absDiff = Math.abs(diff);
                    float turn = direction * 540.0F * delta;
                    if (absDiff <= 180.0F) {
                        angle[slot] += turn;
                    } else {
                        angle[slot] -= turn;
                    }

                    if ((turnAngle[slot] - angle[slot]) * direction < 0.0F) {
                        angle[slot] = turnAngle[slot];
                        ready = timer[slot] <= 0.0F;
                    } else {
                        ready = false;
                    }

                    if (angle[slot] < 0.0F) {
                        angle[slot] += 360.0F;
                    }

                    if (angle[slot] > 360.0F) {
                        angle[slot] -= 360.0F;
                    }

                    int frames = SpritePool.getFrameCount(turretSprite[slot]);
                    // The frame index rounds to the nearest frame: with 16 frames, 90 degrees
                    // gives (1440 + 180) / 360 = 4.
                    int frameIndex = (int) ((angle[slot] * frames + 180.0F) / 360.0F);
                    SpritePool.setFrame(turretSprite[slot], frameIndex);
                } else if (aimMode == 2) {
                    if (RenderTables.intValues[base + 14] != 3) {
                        if (timer[slot] <= 0.0F) {
                            // Mode 2 plays the fire animation with offset 26 as its speed, and
                            // delays the projectile by offset 27 / offset 26 seconds, stored as a
                            // negative flightTime. Beams (render kind 3) restart the animation
                            // once it finishes and are always ready.
                            float lead = -(float) RenderTables.intValues[base + 27];
                            delay = lead / RenderTables.intValues[base + 26];
                            SpritePool.playAnim(turretSprite[slot], RenderTables.intValues[base + 25], 1, RenderTables.intValues[base + 26], 0, -1);
                            ready = true;
                        }
                    } else {
                        if (SpritePool.isAnimFinished(turretSprite[slot])) {
                            SpritePool.playAnim(turretSprite[slot], RenderTables.intValues[base + 25], 1, RenderTables.intValues[base + 26], 0, -1);
                        }
                        ready = true;
                    }
                } else if (aimMode == 0 || aimMode == 3 || aimMode == 4) {
                    ready = timer[slot] <= 0.0F;
                }

                // mode 0 waits, mode 1 launches a projectile, and mode 2 attacks directly each
                // frame (render kinds 6 and 7). Beams launch only while none of theirs is in
                // flight.
                int kind = RenderTables.intValues[base + 14];
                int mode;
                float chance;
                if (kind != 3) {
                    if (kind != 6) {
                        if (kind != 7) {
                            mode = ready ? 1 : 0;
                            chance = 1.0F;
                        } else if (!ready) {
                            mode = 0;
                            chance = 1.0F;
                        } else {
                            attackTarget(slot, -1, delta, 1.0F);
                            chance = delta;
                            mode = 2;
                        }
                    } else if (!ready) {
                        mode = 0;
                        chance = 1.0F;
                    } else {
                        // Kind 6 towers with a cooldown deal one hit and spawn the hit effect at
                        // 0.7 times the cooldown; the others deal damage scaled by delta.
                        if (cooldown[slot] > 0.0F) {
                            attackTarget(slot, targetSlot[slot], 1.0F, 1.0F);
                            trySpawnEffect(targetSlot[slot], slot, cooldown[slot] * 0.7F);
                        } else {
                            attackTarget(slot, targetSlot[slot], delta, 1.0F);
                        }
                        chance = delta;
                        mode = 2;
                    }
                } else {
                    mode = attackerCount[slot] == 0 & ready ? 1 : 0;
                    if (cooldown[slot] == 0.0F) {
                        chance = delta;
                    } else {
                        chance = 1.0F;
                    }
                }

                int projectile;
                if (mode == 1) {
                    timer[slot] = cooldown[slot];
                    projectile = spawnProjectile(slot, targetSlot[slot], 0, posX[slot], posY[slot], height[slot], 0);
                    if (projectile != -1) {
                        flightTime[projectile] = delay;
                    }
                } else {
                    projectile = -1;
                }

                if (mode == 2) {
                    // The emitter from offset 28 starts only when the tower has none yet.
                    int emitterIndex = base + 28;
                    if (RenderTables.intValues[emitterIndex] != -1 && effectHandle[slot] == -1) {
                        effectHandle[slot] = ParticleSystem.instance.startEmitter(RenderTables.intValues[emitterIndex]);
                    }

                    timer[slot] = cooldown[slot];
                    if (effectHandle[slot] != -1) {
                        if (!ParticleSystem.instance.isActive(effectHandle[slot])) {
                            ParticleSystem.instance.setScale(effectHandle[slot], 0, 1.0F);
                            ParticleSystem.instance.activate(effectHandle[slot]);
                        }

                        int reach = RenderTables.intValues[base + 15];
                        // The emitter is placed offset 15 units along the aim direction.
                        ParticleSystem.instance.setOrigin(effectHandle[slot], posX[slot] + reach * aimX, posY[slot] + reach * aimY, height[slot]);
                        ParticleSystem.instance.setDirection(effectHandle[slot], aimY, aimX);
                    }
                }

                if (mode != 0) {
                    int sound = RenderTables.intValues[base + 30];
                    if (sound != -1) {
                        frame[slot]++;
                        float soundCooldown = RenderTables.floatValues[base + 13];
                        // Shot sound: cooldown towers play it every offset-32 attacks (int row);
                        // continuous towers play it once animTime passes offset 32 (float row).
                        if (soundCooldown != 0.0F && frame[slot] >= RenderTables.intValues[base + 32]
                                || soundCooldown == 0.0F && animTime[slot] > RenderTables.floatValues[base + 32]) {
                            FireController.instance.fire(sound, posX[slot], posY[slot]);
                            frame[slot] = 0;
                            animTime[slot] = 0.0F;
                        }
                    }

                    tryFire(slot, projectile, mode, targetSlot[slot], chance);
                }
            } else if (effectHandle[slot] != -1 && ParticleSystem.instance.isActive(effectHandle[slot])) {
                ParticleSystem.instance.markStopping(effectHandle[slot]);
                effectHandle[slot] = -1;
            }

            // The barrel shows during the first half of each cooldown with the turret hidden, and
            // the two swap back after that.
            if (barrelSprite[slot] != -1) {
                SpritePool.setFrame(barrelSprite[slot], SpritePool.getFrameIndex(turretSprite[slot]));
                SpritePool.visible[barrelSprite[slot]] = timer[slot] > cooldown[slot] * 0.5F;
                SpritePool.visible[turretSprite[slot]] = !SpritePool.visible[barrelSprite[slot]];
            }

            // Anim mode 2 plays once and returns to frame 0; mode 3 loops.
            int animMode = RenderTables.intValues[base + 24];
            if (animMode != 2) {
                if (animMode == 3) {
                    SpritePool.tick(turretSprite[slot], delta);
                }
            } else if (SpritePool.isAnimFinished(turretSprite[slot])) {
                SpritePool.setFrame(turretSprite[slot], 0);
            } else {
                SpritePool.tick(turretSprite[slot], delta);
            }

            updateIndicators(delta, slot);
        }

        // link beams from helper towers to their group leader
        for (int slot = firstSlot; slot < maxSlot; slot++) {
            // The helper's beam is turned toward its leader and stretched by the same pivot rule
            // as beams in updateProjectiles.
            if (type[slot] != -1 && groupLeader[slot] != -1 && healthBarSprite[slot] != -1) {
                int leader = groupLeader[slot];
                float dx = posX[leader] - posX[slot];
                float dy = posY[leader] - height[leader] * 0.5F - (posY[slot] - height[slot] * 0.5F);
                float length = MathUtil.sqrt(dx * dx + dy * dy);
                int beam = healthBarSprite[slot];
                SpritePool.rotation[beam] = (float) Math.acos(dx / length) * 57.295776F;
                if (dy < 0.0F) {
                    SpritePool.rotation[beam] = 360.0F - SpritePool.rotation[beam];
                }

                float stretch = SpritePool.width[beam] / (SpritePool.width[beam] - SpritePool.pivotX[beam] * 2.0F)
                        * (length / SpritePool.width[beam]);
                SpritePool.scaleX[beam] = stretch;
                SpritePool.setFrame(beam, tick + slot);
                // Beam alpha pulses between 0.7 and 0.9.
                SpritePool.alpha[healthBarSprite[slot]] = MathUtil.sinLookup((tick + slot) * 30) * 0.1F + 0.8F;
                SpritePool.onChanged(healthBarSprite[slot]);
            }
        }

        if (updatesEnabled) {
            updateProjectiles(delta);
        }

        updateEffects(delta);
        // Ticks the shared death sprite that spawnDeathEffect animates.
        SpritePool.tick(spriteTable[290], delta);
    }

    /**
     * Layer 1 draws only blend-mode-5 effects, and any other layer draws the rest, so layer 1 and
     * one other layer split them between them.
     */
    public void drawEffects(int layer) {
        for (int i = 0; i <= maxEffectIndex; ++i) {
            if (effectSlots[i] != -1 && (layer != 1 ? SpritePool.blendMode[effectSlots[i]] != 5 : SpritePool.blendMode[effectSlots[i]] == 5)) {
                SpritePool.drawDispatch(effectSlots[i]);
            }
        }
    }

    /**
     * Uses the same blend-mode split as drawEffects and skips projectiles still in their launch
     * delay; it ends by drawing the effects for the layer.
     */
    public void drawProjectiles(int layer) {
        for (int i = 0; i < 320; ++i) {
            if (spriteSlot[i] != -1 && !(flightTime[i] < 0.0F)
                    && (layer != 1 ? SpritePool.blendMode[spriteSlot[i]] != 5 : SpritePool.blendMode[spriteSlot[i]] == 5)) {
                if (sourceSlot[i] != -1) {
                    // Two-frame ring sprites also draw frame 1 as an inner ring that shrinks as
                    // flightTime grows (1.5 * range / width + 0.4 at launch). Scale, rotation and
                    // frame are then restored.
                    if (type[sourceSlot[i]] != -1 && RenderTables.intValues[type[sourceSlot[i]] * 35 + 14] == 4
                            && SpritePool.getFrameCount(spriteSlot[i]) == 2) {
                        float oldScaleX = SpritePool.scaleX[spriteSlot[i]];
                        float oldScaleY = SpritePool.scaleY[spriteSlot[i]];
                        SpritePool.scaleX[spriteSlot[i]] = (1.0F - flightTime[i]) * 1.5F * instance.range[sourceSlot[i]] / SpritePool.width[spriteSlot[i]] + 0.4F;
                        SpritePool.scaleY[spriteSlot[i]] = SpritePool.scaleX[spriteSlot[i]] * 0.866F;
                        SpritePool.rotation[spriteSlot[i]] = SpritePool.scaleX[spriteSlot[i]] * 30.0F;
                        SpritePool.setFrame(spriteSlot[i], 1);
                        SpritePool.drawDispatch(spriteSlot[i]);
                        SpritePool.setFrame(spriteSlot[i], 0);
                        SpritePool.rotation[spriteSlot[i]] = 0.0F;
                        SpritePool.scaleX[spriteSlot[i]] = oldScaleX;
                        SpritePool.scaleY[spriteSlot[i]] = oldScaleY;
                    }
                }

                SpritePool.drawDispatch(spriteSlot[i]);
                if (glowSlot[i] != -1) {
                    SpritePool.drawDispatch(glowSlot[i]);
                }
            }
        }

        drawEffects(layer);
    }

    private void tryFire(int slot, int projectile, int mode, int target, float chance) {
        float damage = power[slot];
        if (mode == 2 && Math.random() > chance) {
            return;
        }

        int link = linkId[slot];
    }

    // Handles towers with their own behaviour; returns true when the regular update must be skipped.
    private boolean updateSpecial(float delta, int slot) {
        int base = type[slot] * 35;
        int kind = type[slot];
        boolean triggered = false;
        if (kind != 16) {
            switch (kind) {
                // Type 26 is a single-use mine. When findTarget finds a monster, it deals area
                // damage scaled by Engine.bombDamageFactor, starts an emitter at height 20,
                // notifies the shop and removes itself.
                case 26: {
                    findTarget(slot);
                    if (targetSlot[slot] == -1) {
                        break;
                    }

                    float damage = power[slot] * Engine.bombDamageFactor;
                    MonsterManager.instance.damageArea(posX[slot], posY[slot], RenderTables.intValues[base + 9],
                            RenderTables.floatValues[base + 10], damage, type[slot], RenderTables.intValues[base + 7], -1,
                            RenderTables.floatValues[base + 5], RenderTables.floatValues[base + 6], 0.0F, attackDamage[slot], -1, 1.0F);
                    int effect = ParticleSystem.instance.startEmitter(RenderTables.intValues[base + 28]);
                    ParticleSystem.instance.setOrigin(effect, posX[slot], posY[slot], 20.0F);
                    ParticleSystem.instance.setScale(effect, 0, 1.0F);
                    ParticleSystem.instance.activate(effect);
                    ShopScene.panel.onTowerConsumed(slot);
                    removeEntity(slot);
                    triggered = true;
                    break;
                }
                // Type 27 starts its emitter once. While progress is 0 it looks for a victim and,
                // on finding one, picks the drop point; after that it carries the victim each
                // frame.
                case 27: {
                    if (effectHandle[slot] == -1) {
                        effectHandle[slot] = ParticleSystem.instance.startEmitter(RenderTables.intValues[base + 28]);
                        ParticleSystem.instance.setScale(effectHandle[slot], 0, 1.0F);
                        ParticleSystem.instance.activate(effectHandle[slot]);
                        ParticleSystem.instance.setOrigin(effectHandle[slot], posX[slot], posY[slot], height[slot]);
                    }

                    if (progress[slot] == 0.0F) {
                        if (findTarget(slot) == -1) {
                            break;
                        }
                        pickBestPosition(slot);
                        break;
                    }

                    if (targetSlot[slot] != -1) {
                        advanceAttack(slot, delta);
                    }
                    break;
                }
                // Type 28 is a trap and does nothing else while fading (lifeTimer > 0). Its timer
                // is held at 0, so the beam that updateVisualState draws shows only after a
                // trigger.
                case 28: {
                    SpritePool.tick(turretSprite[slot], delta);
                    if (lifeTimer[slot] > 0.0F) {
                        break;
                    }

                    if (timer[slot] < 0.0F) {
                        timer[slot] = 0.0F;
                    }

                    int victim = findTarget(slot);
                    if (victim == -1) {
                        break;
                    }

                    float damage = power[slot] * Engine.trapDamageFactor;
                    MonsterManager.instance.damageMonster(victim, damage, type[slot], RenderTables.intValues[base + 7], -1,
                            RenderTables.floatValues[base + 5], RenderTables.floatValues[base + 6], 0.0F, 0.0F, -1, false, 1.0F);
                    MonsterManager monsters = MonsterManager.instance;
                    // Each trigger adds 0.2 s of stun and marks the cell so the same monster is
                    // not hit again until it moves.
                    monsters.stunTimer[victim] += 0.2F;
                    monsters.lastTrapCell[victim] = monsters.cell[victim];
                    // Each trigger uses one charge. The last charge starts a 0.5 s fade, after
                    // which update(float) removes the tower, and paths are recomputed at once.
                    uses[slot]--;
                    timer[slot] = 0.4F;
                    jitter[slot] = MathUtil.random();
                    if (uses[slot] <= 0) {
                        lifeTimer[slot] = 0.5F;
                        GameMap.instance.computePaths();
                    }

                    triggered = true;
                    break;
                }
                default:
                    return false;
            }

            int sound = RenderTables.intValues[base + 30];
            if (sound != -1 && triggered) {
                FireController.instance.fire(sound, posX[slot], posY[slot]);
            }

            return true;
        }

        // Type 16 feeds the counters and then continues to the regular update. updateTargets skips
        // it, so its targetSlot stays -1 and it fires only through fireMortar.
        countThisFrame++;
        if (timer[slot] <= 0.0F) {
            deadCount++;
        }

        if (timer[slot] < 0.0F) {
            timer[slot] = 0.0F;
        }

        // minTimer keeps the lowest timer truncated to an int, starting from the 1000 set in
        // update(float).
        float lowest = minTimer;
        if (lowest > timer[slot]) {
            minTimer = (int) timer[slot];
        }

        return false;
    }

    /**
     * Takes the first free projectile slot, clones the type's projectile (offset 5), aux (8) and
     * glow (9) templates, and sets the starting state by render kind. Returns -1 when updates are
     * off, when all 320 slots are in use, or when the clone fails. attackerCount is raised only
     * after the clone succeeds.
     */
    private int spawnProjectile(int source, int target, int hits, float x, float y, float z, int history) {
        if (!updatesEnabled) {
            return -1;
        }

        int base = type[source] * 35;
        int slot;
        for (slot = 0; slot < 320 && spriteSlot[slot] != -1; ++slot) {
        }

        if (slot == 320) {
            return -1;
        }

        spriteSlot[slot] = SpritePool.clone(spriteTable[type[source] * 10 + 5]);
        if (spriteSlot[slot] == -1) {
            return -1;
        }

        SpritePool.visible[spriteSlot[slot]] = true;
        // Raises the high-water mark that the projectile loops scan up to.
        if (slot + 1 > projectileCount) {
            projectileCount = slot + 1;
        }

        auxSlot[slot] = SpritePool.clone(spriteTable[type[source] * 10 + 8]);
        glowSlot[slot] = SpritePool.clone(spriteTable[type[source] * 10 + 9]);
        projX[slot] = x;
        projY[slot] = y;
        projZ[slot] = z;
        projScaleY[slot] = 1.0F;
        projScaleX[slot] = 1.0F;
        sourceSlot[slot] = source;
        attackIndex[slot] = target;
        attackerCount[source]++;
        flightTime[slot] = 0.0F;
        active[slot] = true;
        hitsSoFar[slot] = hits;
        maxHits[slot] = RenderTables.intValues[base + 20];
        hitHistory[slot] = history;
        phase[slot] = 1.0F;
        arcHeight[slot] = 0.0F;
        // Blend-mode-5 sprites have red and green scaled by 64 over the screen size, as
        // playImpactEffect does with 16.
        if (SpritePool.blendMode[spriteSlot[slot]] == 5) {
            SpritePool.red[spriteSlot[slot]] *= 64.0F / Engine.screenWidth;
            SpritePool.green[spriteSlot[slot]] *= 64.0F / Engine.screenHeight;
        }

        // Starting phase per kind: 0.5 for arcs (1), 0.1 for mortars (2) and 0.35 for curving
        // shots (5); 1 for the others.
        switch (RenderTables.intValues[base + 14]) {
            case 1:
                phase[slot] = 0.5F;
                break;
            case 2:
                phase[slot] = 0.1F;
                break;
            case 5: {
                // curve sideways around the target at a random distance
                phase[slot] = 0.35F;
                MonsterManager monsters = MonsterManager.instance;
                float dx = monsters.posX[attackIndex[slot]] - projX[slot];
                float dy = monsters.posY[attackIndex[slot]] - projY[slot];
                double spread = Math.random() * 0.5 + 0.5;
                double length = MathUtil.sqrt(dx * dx + dy * dy);
                // side gives the perpendicular (-dy, dx) a length of spread * 2.8, between 1.4 and
                // 2.8. Its sign follows the dirX value left in this slot.
                float side = (float) (spread / length) * 2.8F;
                if (dirX[slot] < 0.0F) {
                    side *= -1.0F;
                }

                dirX[slot] = -dy * side;
                dirY[slot] = dx * side;
                homingWeight[slot] = 1.0F;
                break;
            }
            case 8: {
                // The offset to the target is snapped by MathUtil.quadrant to one of the four
                // DIRECTIONS. attackIndex then holds that quadrant, not a monster.
                MonsterManager monsters = MonsterManager.instance;
                dirX[slot] = monsters.posX[attackIndex[slot]] - projX[slot];
                dirY[slot] = monsters.posY[attackIndex[slot]] - projY[slot];
                attackIndex[slot] = MathUtil.quadrant(dirX[slot], dirY[slot]);
                dirX[slot] = DIRECTIONS[attackIndex[slot] * 2 + 0];
                dirY[slot] = DIRECTIONS[attackIndex[slot] * 2 + 1];
                phase[slot] = 1.0F;
                hitHistory[slot] = -1;
                break;
            }
            default:
                break;
        }

        // Each projectile gets its own emitter when the type names one at offset 28.
        int emitter = RenderTables.intValues[type[source] * 35 + 28];
        if (emitter != -1) {
            effectSlot[slot] = ParticleSystem.instance.startEmitter(emitter);
            if (effectSlot[slot] != -1) {
                ParticleSystem.instance.activate(effectSlot[slot]);
            }
        } else {
            effectSlot[slot] = -1;
        }

        return slot;
    }

    // Moves a mortar shell along its arc toward the view target; returns true once it lands.
    private boolean updateMortar(int i, float delta) {
        float oldX = projX[i];
        float oldY = projY[i];
        float oldZ = projZ[i];
        float startX = posX[sourceSlot[i]];
        float startY = posY[sourceSlot[i]];
        float spanX = startX - GameMap.instance.markerX;
        float spanY = startY - GameMap.instance.markerY;
        // A horizontal ease of (1 - cos(pi t)) / 2 and a height of sin(pi t) * 364 run from the
        // tower to the marker. phase grows 0.4 per second at the start and 0.8 at the end, so a
        // shell starting at 0 lands after about 1.7 s.
        float t = phase[i];
        float arc = 3.1415927F * t;
        float ease = (1.0F - MathUtil.cos(arc)) * 0.5F;
        projX[i] = startX - spanX * ease;
        projY[i] = startY - spanY * ease;
        projZ[i] = MathUtil.sin(arc) * 364.0F;
        arcHeight[i] = 0.0F;
        phase[i] += 0.8F * delta * (t * 0.5F + 0.5F);
        float moveX = projX[i] - oldX;
        float moveY = projY[i] - oldY - (projZ[i] - oldZ) * 0.5F;
        float length = MathUtil.sqrt(moveX * moveX + moveY * moveY);
        // The shell turns to its on-screen motion this frame, with height counted at half.
        SpritePool.rotation[spriteSlot[i]] = (float) Math.acos(moveX / length) * 57.295776F;
        if (moveY < 0.0F) {
            SpritePool.rotation[spriteSlot[i]] = 360.0F - SpritePool.rotation[spriteSlot[i]];
        }

        // On landing, type 16 adds a push, emitter 6 at the marker, a sound and a screen shake.
        // Every shell then deals area damage with the offset-9 radius and clears the marker.
        if (phase[i] >= 1.0F) {
            int source = sourceSlot[i];
            int base = type[source] * 35;
            if (type[source] == 16) {
                MonsterManager.instance.applyRadialForce(projX[i], projY[i], -41.600002F, 280.0F, RenderTables.intValues[base + 9], 0.2F);
                int effect = ParticleSystem.instance.startEmitter(6);
                ParticleSystem.instance.setOrigin(effect, GameMap.instance.markerX, GameMap.instance.markerY, 0.0F);
                ParticleSystem.instance.activate(effect);
                int sound = RenderTables.intValues[type[source] * 35 + 31];
                if (sound != -1) {
                    FireController.instance.fire(sound, projX[i], projY[i]);
                }

                ShopScene.panel.shake(2.5F, 0.2F);
            }

            MonsterManager.instance.damageArea(projX[i], projY[i], RenderTables.intValues[base + 9],
                    RenderTables.floatValues[base + 10], power[source], type[source], RenderTables.intValues[base + 7], -1,
                    RenderTables.floatValues[base + 5], RenderTables.floatValues[base + 6],
                    attackSpeed[source], attackDamage[source], instance.linkId[source], 1.0F);
            GameMap.instance.setMarker(false, 0.0F, 0.0F);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Spends the offset-19 points (int row) for a 0.125 level step. It shows the level as level *
     * 8 + 1.1, truncated (0.125 shows 2), at the tower's screen position. Returns the points
     * spent, or 0 when too few are offered.
     */
    public int tryLevelUp(int slot, int points) {
        float needed = RenderTables.intValues[instance.type[slot] * 35 + 19];
        if (points < needed) {
            return 0;
        }

        level[slot] += 0.125F;
        float screenX = posX[slot] * GameMap.zoomScale + GameMap.offsetX;
        float screenY = posY[slot] * GameMap.zoomScale + GameMap.offsetY;
        ShopScene.panel.showLevelUp((int) (level[slot] * 8.0F + 1.1F), screenX, screenY);
        CardLevelScreen.instance.selectTarget(slot);
        return (int) needed;
    }

    /**
     * Reads records written by writeState. Each tower is spawned first and then has its owner,
     * uses, experience, level and timer overwritten with the saved values. An unknown type returns
     * -1, with earlier records already spawned; exceptions also give -1.
     */
    public int readState(byte[] array, int offset) {
        try {
            int size = TreeCodec.readInt(array, offset);
            int count = (size - 4) / 18;
            int pos = offset + 4;

            for (int k = 0; k < count; ++k) {
                byte column = array[pos];
                pos++;
                byte row = array[pos];
                pos++;
                // Rebuilds the slot from the saved row and column, the reverse of writeState.
                int slot = row * 23 + column;
                byte kind = array[pos];
                pos++;
                if (kind < 0 || kind >= 29) {
                    return -1;
                }

                spawnAt(kind, slot);
                ownerId[slot] = array[pos];
                pos++;
                byte link = array[pos];
                pos++;
                // The gem is placed only when link is not -1, is below 6, and GemPanel still has
                // an allowance for it.
                if (link != -1 && link < 6 && GemPanel.instance.allowances[link] > 0) {
                    GemPanel.instance.placeGem(slot, link, false);
                } else {
                    linkId[slot] = -1;
                }

                uses[slot] = array[pos];
                pos++;
                experience[slot] = TreeCodec.readFloat(array, pos);
                pos += 4;
                level[slot] = TreeCodec.readFloat(array, pos);
                pos += 4;
                timer[slot] = TreeCodec.readFloat(array, pos);
                pos += 4;
            }

            return size;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Draws a type's template body, turret and detail at (x, y) with the given scale and tint.
     * These templates are the shared originals that spawnAt clones, so scale and colour are set
     * back to 1 after each draw.
     */
    public void setSpriteTransform(int kind, float x, float y, float scale, float red, float green, float blue) {
        int body = spriteTable[kind * 10 + 0];
        int turret = spriteTable[kind * 10 + 1];
        int detail = spriteTable[kind * 10 + 3];
        int off = kind * 8;
        if (body != -1) {
            SpritePool.posX[body] = RenderTables.spriteOffsets[off + 0] * scale + x;
            SpritePool.posY[body] = RenderTables.spriteOffsets[off + 1] * scale + y;
            SpritePool.scaleY[body] = scale;
            SpritePool.scaleX[body] = scale;
            SpritePool.red[body] = red;
            SpritePool.green[body] = green;
            SpritePool.blue[body] = blue;
            SpritePool.drawDispatch(body);
            SpritePool.scaleY[body] = 1.0F;
            SpritePool.scaleX[body] = 1.0F;
            SpritePool.red[body] = 1.0F;
            SpritePool.green[body] = 1.0F;
            SpritePool.blue[body] = 1.0F;
        }

        if (turret != -1) {
            SpritePool.posX[turret] = RenderTables.spriteOffsets[off + 2] * scale + x;
            SpritePool.posY[turret] = RenderTables.spriteOffsets[off + 3] * scale + y;
            SpritePool.scaleY[turret] = scale;
            SpritePool.scaleX[turret] = scale;
            SpritePool.red[turret] = red;
            SpritePool.green[turret] = green;
            SpritePool.blue[turret] = blue;
            SpritePool.setFrame(turret, 0);
            SpritePool.drawDispatch(turret);
            SpritePool.scaleY[turret] = 1.0F;
            SpritePool.scaleX[turret] = 1.0F;
            SpritePool.red[turret] = 1.0F;
            SpritePool.green[turret] = 1.0F;
            SpritePool.blue[turret] = 1.0F;
        }

        if (detail != -1) {
            SpritePool.posX[detail] = RenderTables.spriteOffsets[off + 6] * scale + x;
            SpritePool.posY[detail] = RenderTables.spriteOffsets[off + 7] * scale + y;
            SpritePool.scaleY[detail] = scale;
            SpritePool.scaleX[detail] = scale;
            SpritePool.red[detail] = red;
            SpritePool.green[detail] = green;
            SpritePool.blue[detail] = blue;
            SpritePool.setFrame(detail, 0);
            SpritePool.drawDispatch(detail);
            SpritePool.scaleY[detail] = 1.0F;
            SpritePool.scaleX[detail] = 1.0F;
            SpritePool.red[detail] = 1.0F;
            SpritePool.green[detail] = 1.0F;
            SpritePool.blue[detail] = 1.0F;
        }

        setSpriteScale(kind, x, y, scale, red, green, blue);
    }

    /**
     * Draws portrait i at (x, y) when getPortraitId finds one.
     */
    public void setSpritePosition(int i, float x, float y) {
        int portrait = getPortraitId(i);
        if (portrait != -1) {
            SpritePool.setPosition(portrait, x, y);
            SpritePool.drawDispatch(portrait);
        }
    }

    /**
     * Runs updateVisualState for each placed tower; only types 14, 15 and 28 draw anything there.
     */
    public void refreshVisuals() {
        for (int slot = firstSlot; slot < maxSlot; ++slot) {
            if (type[slot] != -1) {
                updateVisualState(slot);
            }
        }
    }

    /**
     * Moves the shared sprite 291 to 13 right of and 9 below the tower, using the gem id as its
     * frame. drawNow serves the immediate pass and drawDispatch the other; towers without a gem
     * draw nothing.
     */
    private void showHighlight(int slot, boolean immediate) {
        int sprite = spriteTable[291];
        if (linkId[slot] != -1) {
            SpritePool.posX[sprite] = posX[slot] + 13.0F;
            SpritePool.posY[sprite] = posY[slot] + 9.0F;
            SpritePool.setFrame(sprite, linkId[slot]);
            if (immediate) {
                SpritePool.drawNow(sprite);
            } else {
                SpritePool.drawDispatch(sprite);
            }
        }
    }

    /**
     * Uses the source type's hit sprite (offset 6) when there is one. Without one, the victim's
     * drop type (stat 23) picks a sprite, with chance dropChances[dropType]. The effect is
     * jittered by ±4 on x and ±3 on y, sized 0.9 to 1.1, and given a random rotation.
     */
    public void trySpawnEffect(int victim, int source, float strength) {
        int sprite;
        if (source != -1) {
            sprite = spriteTable[type[source] * 10 + 6];
        } else {
            sprite = -1;
        }

        if (sprite == -1) {
            int dropType = UnitTable.stats[MonsterManager.instance.monsterIds[victim] * 36 + 23];
            if (dropType == -1 || MathUtil.random() >= dropChances[dropType]) {
                return;
            }
            sprite = MonsterManager.instance.getExtraSprite(dropType);
        }

        if (sprite == -1) {
            return;
        }

        float size = MathUtil.random() * 0.2F + 0.9F;
        float offX = MathUtil.random() * 8.0F - 4.0F;
        float offY = MathUtil.random() * 6.0F - 3.0F;
        MonsterManager monsters = MonsterManager.instance;
        int effect = addEffect(sprite, monsters.posX[victim] + offX,
                monsters.posY[victim] - (monsters.height[victim] + monsters.altitude[victim]) * 0.5F + offY, size, 1, 24.0F);
        if (effect != -1) {
            SpritePool.rotation[effect] = MathUtil.random() * 360.0F;
        }
    }

    /**
     * A flash from sprite 292 that scales from 1 to size over 0.11 + 0.01 * size seconds: size 9
     * gives 0.2 s.
     */
    public void playImpactEffect(float x, float y, float size) {
        int effect = addEffect(spriteTable[292], x, y, 1.0F, 0, 1.0F);
        if (effect == -1) {
            return;
        }

        float duration = 0.11F + 0.01F * size;
        if (SpritePool.blendMode[effect] == 5) {
            float colorX = 16.0F / Engine.screenWidth;
            float colorY = 16.0F / Engine.screenHeight;
            SpritePool.setEffect(effect, 3, 0.0F, 0, colorX, colorY, 1.0F, 1.0F, false);
            SpritePool.setEffect(effect, 3, duration, 2, colorX, colorY, 0.0F, 0.0F, true);
        }

        SpritePool.setEffect(effect, 1, 0.0F, 0, 1.0F, 1.0F, 0.0F, 0.0F, false);
        SpritePool.setEffect(effect, 1, duration, 0, size, size, 0.0F, 0.0F, true);
    }

    /**
     * Takes the first free slot of the 128 effect slots and returns -1 when all are in use.
     * Otherwise it returns the cloned sprite handle, not the slot index. updateEffects frees it
     * once its animation ends.
     */
    public int addEffect(int spriteId, float x, float y, float size, int anim, float speed) {
        int slot = 0;
        while (slot < effectSlots.length && effectSlots[slot] != -1) {
            ++slot;
        }

        if (effectSlots.length == slot) {
            return -1;
        }

        if (slot > maxEffectIndex) {
            maxEffectIndex = slot;
        }

        int sprite = SpritePool.clone(spriteId);
        effectSlots[slot] = sprite;
        SpritePool.posX[sprite] = x;
        SpritePool.posY[sprite] = y;
        SpritePool.scaleY[sprite] = size;
        SpritePool.scaleX[sprite] = size;
        SpritePool.playAnim(sprite, anim, 1, speed, 0, -1);
        return sprite;
    }

    private void setSpriteScale(int kind, float x, float y, float scale, float red, float green, float blue) {
    }

    /**
     * Types 3 and 4 refuse links 1 and 2. Types 17, 19 and 20 accept only links other than 0, 1, 2
     * and 5, and all other types accept any link. So type 17 with link 3 is allowed, and type 4
     * with link 2 is not.
     */
    public static boolean isLinkAllowed(int towerType, int link) {
        return towerType != 3 && towerType != 4
                ? towerType != 17 && towerType != 19 && towerType != 20 || link != 0 && link != 1 && link != 2 && link != 5
                : link != 1 && link != 2;
    }
}
