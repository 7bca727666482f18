/*
 * Generates monster waves from UnitTable.stats, read as 36 ints per type for 17 types, with stat 1
 * used as health and stat 2 as speed. init builds the instance and the type order; startWave then
 * sets the static scaling factors and fills progress for a level. tick counts the timer down only
 * while no monster is alive and calls spawnWave, which sets the HP scales and a raw HP budget
 * before distribute weights the available types, keeps a random subset, turns the budget into
 * per-type counts and spawns them. computeReward runs the same path without spawning to estimate a
 * level's reward.
 */
package game.mythdefdf;

import app.core.FileHandles;
import game.engine.ArrayUtils;
import game.engine.MathUtil;

// Wave generation: computes each wave's HP budget, splits it among the
// unlocked monster types and hands the spawns to the monster manager.
public class WaveGenerator {
    public static WaveGenerator instance;
    public static boolean hardMode;
    /**
     * These static factors are set by startWave and read by every later spawnWave, and all
     * instances share them.
     */
    private static float hpScale = 1.0f;
    private static float rateScale = 1.0f;
    private static float sizeScale = 1.0f;
    private static float difficultyScale = 1.0f;
    public static float timeScale = 1f;
    /**
     * Fraction of weight that the smoothing pass in distribute moves from one kept type to the
     * next.
     */
    private static float dampFactor = 0.12f;
    /**
     * Type ids in ascending stat 1 times stat 2; distribute walks it from the end.
     */
    private static int[] spawnOrder;
    private static WaveInfo currentWave = new WaveInfo();
    public WaveProgress progress;
    public float shadowAlpha;
    public float glowAlpha;
    private float healthScale;
    /**
     * A type that made up a wave on its own, skipped in the next distribute once another type has
     * been accepted; -1 for none.
     */
    private int lastSpawnIndex;
    private int[] spawnIds;
    private int[] spawnCounts;
    /**
     * Indexed by type id, while spawnIds lists the candidate ids in the order they were found.
     */
    private float[] spawnWeights;
    private int totalSpawned;

    /**
     * The column read per stage is stage * 8 plus 3, or plus 4 when the row's packed flag is set,
     * so each stage occupies eight entries of the row.
     */
    public static int lookupDifficulty(int row, int stage) {
        int offset = PackedValues.isFlagSet(row) ? 4 : 3;
        return StageTable.stageTable[row][stage * 8 + offset];
    }

    public WaveGenerator() {
        progress = new WaveProgress();
        shadowAlpha = 1.0f;
        glowAlpha = 1.0f;
        healthScale = 1.0f;
        lastSpawnIndex = -1;
        spawnIds = null;
        spawnCounts = null;
        spawnWeights = null;
        totalSpawned = 0;
    }

    public static void init() {
        // Must run before startWave or spawnWave, which use the arrays built here.
        instance = new WaveGenerator();
        instance.initArrays();
    }

    private void initArrays() {
        buildSpawnOrder();
        spawnIds = new int[17];
        spawnCounts = new int[17];
        spawnWeights = new float[17];
    }

    /**
     * Repeated selection of the lowest score; scores [40, 0, 40, 10] give the order [3, 0, 2],
     * since type 1 scores 0 and is left out, and the tie goes to the lower id.
     */
    private static void buildSpawnOrder() {
        spawnOrder = null;
        int[] tmpOrder = new int[17];
        int[] outOrder = new int[17];
        for (int i = 0; i < 17; i++) {
            tmpOrder[i] = i;
            outOrder[i] = -1;
        }
        boolean done = false;
        int writeIdx = 0;
        while (!done) {
            int bestIdx = -1;
            int bestScore = 100000;
            for (int j = 0; j < tmpOrder.length; j++) {
                if (tmpOrder[j] != -1) {
                    int[] stats = UnitTable.stats;
                    int off = j * 36;
                    // Only scores from 1 to 99999 can be selected; other types never enter
                    // spawnOrder.
                    int score = stats[off + 1] * stats[off + 2];
                    if (score > 0 && score < bestScore) {
                        bestIdx = j;
                        bestScore = score;
                    }
                }
            }
            if (bestIdx != -1) {
                outOrder[writeIdx++] = bestIdx;
                tmpOrder[bestIdx] = -1;
            } else {
                done = true;
            }
        }
        spawnOrder = ArrayUtils.truncate(outOrder, writeIdx);
    }

    public void startWave(int row, int difficulty, boolean isBossWave) {
        hpScale = 1.0f;
        // Difficulty 1 gives 0.8, 2 gives 0.9, and every other value keeps 1.0.
        switch (difficulty) {
            case 2:
                hpScale = 0.9f;
                break;
            case 1:
                hpScale = 0.8f;
                break;
        }
        difficultyScale = 1.0f;
        rateScale = 1.0f;
        dampFactor = 0.12f;
        timeScale = 1.0f;
        // Settings mode 1 eases the wave further; difficulty 1 then ends with hpScale 0.8 * 0.75 =
        // 0.6.
        if (Game.saveManager.getSettings().mode == 1) {
            hpScale *= 0.75f;
            rateScale = 0.95f;
            difficultyScale = 0.8f;
            dampFactor *= 0.95f;
            timeScale = 1.1f;
        }
        if (isBossWave) {
            sizeScale = 1.1f;
        } else {
            sizeScale = 1.0f;
        }
        float strength = MathUtil.min(GameMap.waveStrength, 1.0f);
        // With strength 0.5 the factor is 0.95; strength above 1 is capped, so the factor never
        // exceeds 1.
        rateScale *= (0.1f * strength) + 0.9f;
        progress.spawned = 0;
        progress.level = difficulty;
        progress.waveCount = computeWaveCount(row, difficulty);
        // With 100 starting gold and 2 paths the first timer is 3 + 3.5 + 3 = 9.5 seconds.
        progress.timer = ((Economy.startGold * 0.03f) + 3.5f);
        GameMap map = GameMap.instance;
        if (map != null) {
            progress.timer = (float) (progress.timer + (1.5d * map.pathCount));
        }
        progress.ratio = GameMap.speedBase;
        if (difficulty >= 5) {
            // From difficulty 5 on sensitivity grows with (difficulty - 5)^0.85; with strength 1
            // and difficulty 6, 0.01 * (1 + 0.25) = 0.0125.
            float e = MathUtil.pow(difficulty - 5, 0.85f);
            Config.sensitivity = 0.01f * ((0.25f * (strength * e)) + 1.0f);
        } else {
            Config.sensitivity = 0.0f;
        }
        // When every path is hidden, raising flyerLimit to 1 zeroes the shadow-type weights, so
        // the search for an open column in distribute is never needed.
        if (GameMap.flyerLimit < 1.0f) {
            boolean blocked = false;
            int i = 0;
            while (true) {
                if (i >= map.pathCount) {
                    break;
                }
                blocked |= !map.spawnHidden[i];
                i++;
            }
            if (!blocked) {
                GameMap.flyerLimit = 1.0f;
            }
        }
    }

    /**
     * Picks the gem tier with the fewest wins, taking the first on a tie, and a monster count from
     * the save's slot 1.
     */
    public static WaveInfo chooseWave() {
        float bestCount = 1000000.0f;
        int bestTier = 0;
        for (int i = 0; i <= 2; i++) {
            int[] gemTypes = GemPanel.instance.gemsWon;
            if (bestCount > gemTypes[i]) {
                bestCount = gemTypes[i];
                bestTier = i;
            }
        }
        // A 15% roll replaces the tier with a uniform pick from 0..2.
        if (MathUtil.random() < 0.15f) {
            bestTier = MathUtil.randomInt(3);
        }
        int level = Game.saveManager.currentData().get(1);
        currentWave.count = randomCount(level);
        int progressCode = Game.saveManager.currentData().get(3);
        int stageLevel = Difficulty.levelOf(progressCode);
        if (stageLevel != -1) {
            boolean flag = PackedValues.isFlagSet(stageLevel);
            // The last two decimal digits of the progress code give the stage.
            int stage = progressCode % 100;
            int limit = Difficulty.maxAllowed(stageLevel);
            int completed = PackedValues.getHalfValue(flag, stageLevel);
            if (completed < limit && stage == limit - 1) {
                // last stage not yet completed; level 6 only when flagged
                if (stageLevel != 6 || flag) {
                    bestTier = 3;
                    currentWave.count = 1;
                }
            }
        }
        currentWave.index = bestTier;
        // Returns the same static object on every call, so each call overwrites what earlier
        // callers hold.
        return currentWave;
    }

    public static int computeWaveCount(int row, int difficulty) {
        // (difficulty + difficulty/30 + 9) rounded down, times 5
        float used = ((difficulty + difficulty / 30.0f) * 5.0f + 45.0f) / 5.0f;
        return Difficulty.scaledHp(row, (int) used * 5);
    }

    /**
     * Worked case at level 1 with ratio 0, rewardRate 0, waveStrength 1 and unit scales: spawnRate
     * 0.8 * 0.75 = 0.6, base healthScale 0.45, glowAlpha 0.56, shadowAlpha 0.2 + 0.27 * 0.8 =
     * 0.416, and healthScale 0.27 times hpScale.
     */
    public void updateRates(int wave) {
        float levelProgress = (this.progress.ratio * 0.03f) + 1.0f;
        float dampened = levelProgress / ((GameMap.rewardRate * 0.5f) + 1.0f);
        // dampened = min(dampened, 1)
        if (dampened > 1.0f) {
            dampened = 1.0f;
        }
        // pastLevels is zero on level 1, so the per-level terms below only start counting from
        // level 2.
        float pastLevels = this.progress.level - 1;
        float spawnMult;
        if (this.progress.level <= 5) {
            spawnMult = 1.0f;
        } else {
            // spawnMult = 1 / (1 + 0.012*(level-5))
            spawnMult = 1.0f / ((0.012f * (this.progress.level - 5)) + 1.0f);
        }
        // spawnRate = 0.172*pastLevels*spawnMult*difficultyScale + 0.8
        float spawnRate = (0.172f * pastLevels * (spawnMult * difficultyScale)) + 0.8f;
        // spawnRate *= waveStrength*dampened*0.75
        spawnRate = spawnRate * GameMap.waveStrength * dampened * 0.75f;
        // ratioExponent = rateScale*(1.055 + 0.0007*pastLevels)
        float ratioExponent = rateScale * ((0.0007f * pastLevels) + 1.055f);
        // healthScale = 0.45 + 0.08*pastLevels + 0.014*ratio^ratioExponent
        this.healthScale = (0.08f * pastLevels) + 0.45f + (0.014f * ((float) Math.pow(this.progress.ratio, ratioExponent)));
        // glowAlpha is taken from the base scale, before spawnRate and hpScale are applied;
        // shadowAlpha is taken after spawnRate only.
        this.glowAlpha = (this.healthScale * 0.8f) + 0.2f;
        this.healthScale = this.healthScale * spawnRate;
        this.shadowAlpha = (this.healthScale * 0.8f) + 0.2f;
        this.healthScale = this.healthScale * hpScale;
    }

    private static int randomCount(int stat) {
        // floor(stat^0.64 plus a random 0..0.6) + 1; stat 10 gives 4.365 plus the roll, which
        // stays below 5, so the count is always 5.
        return ((int) (((0.6f * MathUtil.random()) + MathUtil.pow(stat, 0.64f)))) + 1;
    }

    /**
     * Wave 0 at level 1 with unit scales: waveScale 1890, and 1 - 1.07^-1 is about 0.065, giving
     * about 124 HP; the last factor climbs toward 1 in later waves.
     */
    private float calcRawHp(int i) {
        int level = progress.level;
        // rawHp = 2.1*sizeScale*(1+diff)/2 * 900 * (1+0.045*(i+0.05*(level-1)))
        //        ^0.3 * (1 - (1.07+0.05*(level-1)/25)^-(i+1))
        float envScale = difficultyScale + 1.0f;
        float waveScale = 900.0f * (envScale / 2.0f * sizeScale * 2.1f);
        float bonus = 0.05f * (level - 1);
        float dmg = waveScale * ((float) Math.pow((0.045f * (i + bonus)) + 1.0f, 0.3f));
        float hpGain = 0.05f * ((level - 1) / 25.0f);
        return dmg * (1.0f - ((float) Math.pow(1.07f + hpGain, (-i) - 1)));
    }

    public void addProgress(int monsterType) {
        float currentRatio = this.progress.ratio;
        int[] stats = UnitTable.stats;
        int off = monsterType * 36;
        // ratio += 0.01 * stat1 * stat2 / 100
        this.progress.ratio = currentRatio + stats[off + 1] * 0.01f * stats[off + 2] / 100.0f;
    }

    /**
     * Returns 0 while waiting, 1 after spawning a wave, and 2 once all waves are out and the field
     * is clear again.
     */
    public int tick(float dt) {
        if (MonsterManager.instance.liveCount != 0) {
            return 0;
        }
        progress.timer -= dt;
        if (progress.timer <= 0.0f) {
            int s = progress.spawned;
            if (s == progress.waveCount) {
                return 2;
            }
            spawnWave(s, true);
            progress.spawned++;
            // Overrides the 0.5 s that spawnWave sets, so the finishing check runs as soon as the
            // field is clear.
            if (progress.spawned == progress.waveCount) {
                progress.timer = 0.0f;
            }
            return 1;
        }
        return 0;
    }

    /**
     * With real false this only fills spawnCounts; computeWaveReward relies on that for its
     * estimates.
     */
    public void spawnWave(int wave, boolean real) {
        updateRates(wave);
        float rawHp = calcRawHp(wave);
        if (hardMode) {
            rawHp *= 2.0f;
        }
        distribute(rawHp, wave, real);
    }

    /**
     * Ramp from 0 to mult: at power - floor + 1 = width * (sharp + 1) the result is half of mult;
     * with width 10, sharp 0 and power equal to floor it is about 0.067 * mult.
     */
    private float curve(float power, float floor, float width, float mult,
                        float sharp) {
        if (power < floor) {
            return 0.0f;
        }
        float exponent = sharp + 1.0f;
        return mult * (1.0f - (float) Math.pow(2.0f,
                -Math.pow((1.0f / (width * exponent)) * (power - floor + 1.0f), exponent)));
    }

    private void distribute(float totalHp, int wave, boolean real) {
        // the last wave of the level gets extra HP
        boolean bossWave = wave == progress.waveCount - 1;
        if (bossWave) {
            healthScale *= 1.15f;
            totalHp *= 1.4f;
        }
        int tot = 0;
        // stays true while every picked type has stat 8 == 2
        boolean allShadow = true;
        float totalWeight = 0.0f;
        for (int i = 0; i < 17; i++) {
            spawnWeights[i] = 0.0f;
            int[] stats = UnitTable.stats;
            int off = i * 36;
            int unlockLevel = stats[off + 30];
            // The last solo type is only skipped after another type has been accepted, so it can
            // still lead the list.
            if (GameMap.instance.isMonsterAvailable(i, wave) && unlockLevel <= progress.level
                    && ((lastSpawnIndex != i) || tot <= 0)) {
                int firstWave = GameMap.instance.getMonsterUnlock(i);
                if (firstWave == -2) {
                    // -2 falls back to the unit's default
                    firstWave = stats[off + 31];
                }
                // curve parameters from stats 32..35
                float rampWaves = stats[off + 32];
                float share = stats[off + 33]
                        + (0.001f * stats[off + 35]) * (progress.level - unlockLevel);
                if (share > 1.0f) {
                    share = 1.0f;
                }
                float sharpness = 0.01f * stats[off + 34];
                int health = stats[off + 1];
                float weight = curve(wave, firstWave, rampWaves, share, sharpness);
                boolean shadowType = stats[off + 8] == 2;
                // shadow-type units are scaled down by the map's shadow factor
                if (shadowType) {
                    weight *= 1.0f - GameMap.flyerLimit;
                }
                if (weight <= 0.0f) {
                    continue;
                }
                spawnIds[tot++] = i;
                totalWeight += weight;
                // Each type stores the running total of weights up to it, not its own weight, so
                // later types in id order carry larger values.
                spawnWeights[i] = totalWeight;
                allShadow &= shadowType;
            }
        }
        lastSpawnIndex = -1;
        if (tot == 0) {
            int k = 0;
            // Walks spawnOrder until a type is allowed at this wave; if none is, the index runs
            // past the array end.
            while (!GameMap.instance.isMonsterAvailable(spawnOrder[k], wave)) {
                k++;
            }
            spawnIds[0] = spawnOrder[k];
            FileHandles.log(1, "MythDef",
                    "Empty wave skipped: totHp = " + totalHp);
            tot = 1;
        }
        // rand: roll for a hard sub-wave
        if ((wave > 16 || bossWave) && !allShadow && tot > 1) {
            // At level 5 with strength 1 a boosted wave has 1.1 * 1.5 = 1.65 times the HP; a roll
            // above 0.93 cuts it to 0.75.
            float waveStrength = (1.0f + (0.5f * GameMap.waveStrength));
            float roll = MathUtil.random();
            if (roll < 0.07f || bossWave) {
                float s = (1.0f + (0.02f * progress.level)) * waveStrength;
                totalHp *= s;
            } else {
                if (roll > 0.93f) {
                    totalHp *= 0.75f;
                }

            }
        }
        int subWaveSize;
        // For 1 to 7 candidates the stride equals the count, and 8 wraps back to 1; the size is
        // then a random value from 1 to the stride.
        int pickStride = (tot - 1) % 7 + 1;
        int randomPick = (int) (4096.0d * Math.random());
        subWaveSize = randomPick % pickStride + 1;
        if (subWaveSize > 5) {
            subWaveSize = 5;
        }
        // A budget of 1000 HP or more is never left to a single type, outside hard mode.
        if (subWaveSize == 1 && totalHp / 100.0f >= 10.0f) {
            subWaveSize = 2;
        }
        if (hardMode) {
            // hard mode uses every available type, up to five
            if (tot > 5) {
                subWaveSize = 5;
            } else {
                subWaveSize = tot;
            }
        }
        // Each candidate is kept with this chance, and forced once the remaining slots equal the
        // remaining candidates, so exactly min(subWaveSize, tot) types are kept.
        double pickRate = subWaveSize * 1.0 / tot;
        int stockLeft = subWaveSize;
        float chosenWeight = 0.0f;
        for (int j = 0; j < tot; j++) {
            boolean keep;
            if (Math.random() < pickRate) {
                keep = true;
            } else {
                keep = false;
            }
            if (stockLeft >= tot - j) {
                keep = true;
            }
            if (keep && stockLeft > 0) {
                if (spawnIds[j] >= 17) {
                    Game.logMessage("Ggen: MonType exceeds limit");
                }
                chosenWeight += spawnWeights[spawnIds[j]];
                stockLeft--;
                // Only a solo pick with id above 2 is remembered for exclusion.
                if (subWaveSize == 1 && spawnIds[j] > 2) {
                    lastSpawnIndex = spawnIds[j];
                }
            } else {
                // Zeroing the weight removes the type from both passes below.
                spawnWeights[spawnIds[j]] = 0.0f;
            }
        }
        int k = 0;
        while (k < spawnCounts.length) {
            spawnCounts[k] = 0;
            k++;
        }
        int idx = spawnOrder.length - 1;
        int pickedMonster = -1;
        int prevPicked = -1;
        // Walks from the highest score down, moving dampFactor of each kept weight onto the next
        // kept one; weights 10 and 5 become 8.8 and 6.2. prevPicked ends as the kept type with the
        // lowest score.
        while (idx >= 0) {
            int m = spawnOrder[idx];
            if (!(spawnWeights[m] <= 0.0f)) {
                if (pickedMonster != -1) {
                    // smooth a fraction of weight from the higher-priority
                    // monster to the current one
                    float step = spawnWeights[pickedMonster] * dampFactor;
                    spawnWeights[pickedMonster] -= step;
                    spawnWeights[m] += step;
                }
                pickedMonster = m;
                prevPicked = pickedMonster;
            }
            idx--;
        }
        // wMult converts weights to HP shares for this wave
        float wMult = 1.0f / chosenWeight;
        if (allShadow) {
            wMult *= 1.0f - GameMap.flyerLimit;
        }
        int orderIdx = spawnOrder.length - 1;
        int spawnTotal = 0;
        float carry = 0.0f;
        float hpMult = 1.0f;
        while (orderIdx >= 0) {
            int type = spawnOrder[orderIdx];
            if (spawnWeights[type] != 0.0f) {
                spawnWeights[type] = spawnWeights[type] * wMult;
                int[] stats = UnitTable.stats;
                int off = type * 36;
                // count = 100/stat[2] adjusted by stat[8]==2 halving
                float scale = 100.0f / stats[off + 2];
                if (stats[off + 8] == 2) {
                    scale *= 0.5f;
                }
                // carry passes each type's rounding remainder on to the next type; share 500, stat
                // 2 50 and health 30 give scale 2, count 33 and carry 5.
                float hpShare = (spawnWeights[type] * totalHp) + carry;
                int health = stats[off + 1];
                int count = (int) (hpShare * scale) / health;
                carry = hpShare - health * count / scale;
                spawnCounts[type] = count;
                if (count != 0) {
                    spawnTotal += count;
                }
                // If no type got a count by the last one visited, that type spawns once and hpMult
                // stretches its health to the whole budget.
                if (prevPicked == type && spawnTotal == 0) {
                    spawnCounts[type] = 1;
                    hpMult = totalHp / health;
                    spawnTotal = 1;
                }
            }
            orderIdx--;
        }
        if (spawnTotal == 0) {
            FileHandles.log(1, "MythDef", "Empty wave! totHp = " + totalHp);
        } else if (!real) {
            return;
        } else {
            boolean didSpawn = true;
            int pathCount = GameMap.instance.pathCount;
            MonsterManager mons = MonsterManager.instance;
            float columnCursor = 0.0f;
            // Round-robin: each pass spawns at most one monster of each type until the counts run
            // out.
            while (didSpawn) {
                didSpawn = false;
                for (int type = 0; type < 17; type++) {
                    if (spawnCounts[type] != 0) {
                        float moveType = UnitTable.stats[type * 36 + 8];
                        int roll = (int) (Math.random() * 4096.0d);
                        // Shadow types step cyclically to the next path whose spawnHidden flag is
                        // false.
                        int picked = (roll) % pathCount;
                        if (moveType == 2.0f) {
                            // shadow-type units need a spawnable column
                            while (GameMap.instance.spawnHidden[picked]) {
                                picked++;
                                picked %= pathCount;
                            }
                        }
                        int id = mons.spawnMonster(type, picked, columnCursor);
                        if (id != -1) {
                            float speed = UnitTable.stats[type * 36 + 2];
                            // Spawn spacing grows with health and shrinks with speed; health 100
                            // and speed 40 advance the cursor by about 1.27.
                            columnCursor += ((0.1f * ((float) Math.pow(mons.health[id], 0.4f))) + 1.0f)
                                    * 0.6f * 52.0f / speed;
                            // Health is scaled before computeReward runs, and maxHealth is set to
                            // match.
                            mons.health[id] *= this.healthScale * hpMult;
                            mons.maxHealth[id] = mons.health[id];
                            mons.computeReward(id, wave);
                            spawnCounts[type]--;
                            didSpawn |= spawnCounts[type] > 0;
                        }
                    }
                }
            }
            // A short pause before tick may spawn the next wave.
            progress.timer = 0.5f;
        }
    }

    public float getHealthScale() {
        return healthScale;
    }

    /**
     * Difficulty 10 with wave rewards totalling 5000 gives 5600, then 6720 with a save slot 4 of
     * 20, and adds 6 to slot 21. Each estimated wave also raises progress.ratio through
     * addProgress, which the next wave's updateRates reads.
     */
    public int computeReward(int difficulty) {
        // Writes to the live map before startWave reads pathCount for the timer.
        GameMap.instance.pathCount = 1;
        SaveManager.SaveData data = Game.saveManager.currentData();
        startWave(-1, difficulty, false);
        totalSpawned = 0;
        float scaledReward = 0.0f;
        for (int i = 0; i < progress.waveCount; i++) {
            int waveReward = computeWaveReward(i, difficulty);
            scaledReward = (float) (scaledReward + waveReward * (1.0d + (0.012d * difficulty)));
        }
        double reward = scaledReward * (1.0d + (data.get(4) * 0.01d));
        int stored = data.get(21);
        int intReward = (int) ((float) reward);
        data.set(21, stored + (intReward / 1000));
        return intReward;
    }

    /**
     * Monster slot 0 serves as scratch: it is freed if used, given the type to price, then marked
     * -1 again.
     */
    public int computeWaveReward(int wave, int difficulty) {
        spawnWave(wave, false);
        float totalReward = 0.0f;
        for (int i = 0; i < 17; i++) {
            if (spawnCounts[i] != 0) {
                MonsterManager m = MonsterManager.instance;
                if (m.monsterIds[0] != -1) {
                    m.freeSlot(0);
                }
                m.monsterIds[0] = i;
                m.computeReward(0, wave);
                int reward = MonsterManager.instance.reward[0];
                totalReward += reward * spawnCounts[i];
                totalSpawned += spawnCounts[i];
                addProgress(i);
                MonsterManager.instance.monsterIds[0] = -1;
            }
        }
        return (int) totalReward;
    }
}
