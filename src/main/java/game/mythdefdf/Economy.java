/*
 * Holds the unlock and unit tables and the save-byte buffer behind upgrades and starting
 * resources. loadSave binds the buffer and unlock flags from the current save and upgrades old
 * layouts. recomputeStats then turns unlocked conditions into a point total and derives starting
 * lives and gold from save bytes 4 and 3. While Game is not ready, getSaveValue clamps values with
 * getUnitLimit, and calcPrice prices a unit purchase from that unit's stride-5 entry in unitStats.
 */
package game.mythdefdf;

import game.engine.MathUtil;

public class Economy {
    /**
     * Triples of threshold, weight and reward id, one triple per unlock condition. recomputeStats
     * reads the second field of each triple for the first 26 conditions.
     */
    public static final int[] unlockConditions = {
        1, 1, 0, 5, 1, 0, 10, 2, 0, 25, 3, 0, 10000, 1, 1, 100000, 2, 1, 1000000, 3, 1, 1, 3, 0, 
        5, 1, 0, 10, 1, 0, 30, 2, 0, 90, 2, 0, 90, 2, 0, 90, 2, 0, 
        30, 1, 1, 30, 1, 0, 50, 1, 0, 200, 2, 0, 500, 3, 0, 500, 1, 1, 
        5000, 1, 1, 20000, 2, 1, 50000, 3, 1, 1, 4, 0, 1, 5, 0, 1, 5, 0
    };
    /**
     * Five ints per unit: field 0 is the purchase cap read by getUnitLimit and calcPrice, and
     * field 2 is the base price.
     */
    public static final int[] unitStats = {
        1, 0, 10000, 0, 1, 1, 0, 
        15000, 1, 1, 1, 0, 35000, 2, 1, 30, 10, 5000, 3, 1, 20, 1, 
        7000, 3, 1, 30, 20, 4500, 3, 0, 30, 20, 6000, 3, 1, 30, 
        20, 10000, 3, 1, 25, 25, 9000, 3, 1, 30, 20, 13000, 3, 1, 30, 20, 
        12000, 3, 1, 5, 10, 9000, 3, 1, 3, 20, 30000, 3, 1, 5, 10, 
        5000, 3, 1, 5, 1, 30000, 3, 1, 1, 0, 7500, 4, 1, 1, 0, 
        5000, 4, 1, 3, 1, 20000, 3, 1, 5, 5, 30000, 3, 1, 3, 1, 
        50000, 3, 1, 1, 500, 1000000, 3, 1
    };
    public static byte[] unlockFlags = null;
    private static byte[] saveBuffer = null;
    public static int startLives = 20;
    public static int startGold = 50;

    /**
     * The bytes must be loaded before migrateSave, which rewrites them in place.
     */
    public static void loadSave() {
        saveBuffer = Game.saveManager.currentData().bytes;
        unlockFlags = Game.saveManager.currentData().flags;
        migrateSave();
    }

    public static void setSaveByte(int index, int value) {
        saveBuffer[index] = (byte) value;
    }

    /**
     * Version 0 keeps only the highest of bytes 5 to 7 and moves it to byte 7. Version 1 then
     * copies byte 7 into byte 6. Any version other than 2, including unknown ones, ends up marked
     * as 2 and is saved.
     */
    private static void migrateSave() {
        SaveManager.SaveData data = Game.saveManager.currentData();
        int version = data.version;
        if (version == 2) return;
        if (version == 0) {
            int best = MathUtil.maxInt(saveBuffer[7],
                    MathUtil.maxInt(saveBuffer[5], saveBuffer[6]));
            saveBuffer[7] = 0;
            saveBuffer[6] = 0;
            saveBuffer[5] = 0;
            saveBuffer[7] = (byte) best;
            data.version = 1;
        }
        if (data.version == 1) {
            saveBuffer[6] = saveBuffer[7];
            data.version = 2;
        }
        data.version = 2;
        Game.saveManager.saveActive();
    }

    /**
     * Sums the weight field of each set flag among the first 26 conditions and stores the total in
     * slot 4 of the current save data. startLives and startGold then read bytes 4 and 3, so byte 3
     * at 2 gives 50 + 20 = 70 gold.
     */
    public static void recomputeStats() {
        int total = 0;
        for (int i = 0; i < 26; i++) {
            if (unlockFlags[i] != 0) {
                total += unlockConditions[i * 3 + 1];
            }
        }
        Game.saveManager.currentData().set(4, total);
        startLives = 20 + saveBuffer[4];
        startGold = 50 + saveBuffer[3] * 10;
    }

    public static int getUnitLimit(int index) {
        // Before the game is ready, indices 0, 3, 7, 8 and 9 get fixed limits and every other
        // index gets 0.
        if (!Game.isReady()) {
            switch (index) {
                case 0:
                    return 1;
                case 3:
                case 7:
                case 8:
                case 9:
                    return 2;
                default:
                    return 0;
            }
        }
        return unitStats[index * 5 + 0];
    }

    public static int getSaveValue(int index) {
        if (!Game.isReady()) {
            return MathUtil.minInt(saveBuffer[index], getUnitLimit(index));
        }
        return saveBuffer[index];
    }

    public static boolean hasSaveData() {
        int i = 0;
        while (i < saveBuffer.length) {
            // Bytes are signed, so only values 1 to 127 count as data.
            if (saveBuffer[i] > 0) {
                return true;
            }
            i++;
        }
        return false;
    }

    public static void setSaveBuffer(byte[] data) {
        saveBuffer = data;
    }

    public static int calcPrice(int index, int count) {
        if (count > unitStats[index * 5 + 0]) {
            count = unitStats[index * 5 + 0];
        }
        // For index 0 (cap 1, base 10000), count 0 gives 10000 × 1 / 2 = 5000 and count 1 gives
        // 10000 × 2 / 2 = 10000. Counts above the cap price as the cap, and the integer divide and
        // multiply by 100 round down to whole hundreds.
        return (int) (unitStats[index * 5 + 2] * (1.0 + Math.pow(count, 1.2)) / 2.0) / 100 * 100;
    }
}
