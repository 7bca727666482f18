package game.mythdefdf;

/**
 * Monster table: 17 types of 36 ints (stats), with the per-type sprite rows, emitter offsets and
 * knock-back weights derived from it.
 */
public class UnitTable {
    /**
     * Death sounds for column 26. Several types share each one, and type 16 has -1 instead.
     */
    private static final int S1 = R.raw.s205;
    private static final int S2 = R.raw.s208;
    private static final int S3 = R.raw.s209;
    private static final int S4 = R.raw.s216;
    private static final int S5 = R.raw.s222;

    /**
     * 36 ints per type. 0 type id, 1 health, 2 speed (px/s), 3 resisted damage type (-1 none), 4
     * weak damage type, 5 resist factor in percent (weakness deals 2 - factor), 6 armour (weaker
     * physical hits do 20%), 7 type it splits into on death (-1), 8 move type (1 ground, 2 air),
     * 9 unused, 10 walk fps, 11 death fps (0 none), 12 walk fps in hard mode, 13 anim mode (1
     * loop, 3 ping-pong), 14 death anim repeats, 15 sprite lift (negative is up), 16 trail
     * emitter (-1), 17 unused, 18 trail size %, 19 death emitter (-1), 20 unused, 21 death
     * emitter size %, 22 kind bit (1 beast, 2 winged, 4 magic), 23 drop splash (-1, 0..3), 24
     * weight in percent (blast size with flag 64), 25 flags (1 bonus reward, 2 leaps, 4 no stun,
     * 8 no knock-back, 16 enrages, 32 survives falls, 64 explodes, 128 hurt by frost, 256 frost
     * immune, 512 shrinks when burnt), 26 death sound (-1), 27 bob height, 28-29 unused, 30 lowest
     * stage difficulty it comes at, 31 first wave, 32 waves to reach full share, 33 share at its
     * difficulty (0 or 1), 34 ramp sharpness %, 35 share growth per difficulty step in 1/1000.
     */
    public static final int[] stats = {
        0, 40, 80, -1, -1, 100, 0, -1, 1, 0, 8, 10, 8, 1, 1, -12, -1, 0, 100, 9, 0, 100, 1, 0, 100, 0, S1, 0, 0, 0, 0, 0, 4, 1, 50, 0,
        1, 88, 70, -1, 2, 50, 0, -1, 1, 0, 12, 10, 12, 1, 1, -10, -1, 0, 100, 9, 0, 100, 1, 0, 80, 2, S2, 0, 0, 0, 5, 2, 5, 1, 50, 0,
        2, 320, 32, 0, -1, 70, 3, -1, 1, 0, 7, 10, 7, 1, 1, -14, -1, 0, 100, 9, 0, 100, 1, 0, 150, 0, S3, 0, 0, 0, 7, 3, 6, 1, 50, 0,
        3, 80, 55, -1, -1, 100, 0, -1, 2, 0, 14, 10, 14, 1, 1, -20, -1, 0, 100, 9, 0, 80, 2, -1, 60, 0, S4, 6, 0, 0, 6, 3, 5, 1, 50, 0,
        4, 240, 30, 2, -1, 50, 0, 16, 1, 0, 6, 10, 6, 3, 1, -10, -1, 0, 100, 10, 0, 100, 4, 1, 120, 512, S5, 0, 0, 0, 8, 4, 6, 1, 50, 0,
        5, 200, 38, 0, 2, 50, 2, -1, 1, 0, 8, 10, 8, 1, 1, -12, -1, 0, 100, 9, 0, 100, 4, 2, 100, 0, S1, 0, 0, 0, 10, 5, 6, 1, 50, 0,
        6, 160, 50, 2, 5, 0, 0, -1, 2, 0, 12, 10, 12, 1, 1, -20, 11, 0, 80, 10, 0, 100, 2, -1, 60, 0, S4, 5, 0, 0, 11, 4, 6, 0, 50, 50,
        7, 800, 25, -1, -1, 100, 8, -1, 1, 0, 6, 8, 6, 1, 1, -18, -1, 0, 100, 9, 0, 120, 1, 0, 200, 16, S3, 0, 0, 0, 13, 8, 7, 0, 50, 60,
        8, 280, 60, -1, 6, 50, 0, -1, 2, 0, 12, 10, 12, 1, 1, -22, -1, 0, 100, 9, 0, 100, 2, 3, 80, 0, S4, 5, 0, 0, 14, 6, 6, 0, 50, 60,
        9, 1600, 20, 0, -1, 40, 15, -1, 1, 0, 5, 8, 5, 1, 1, -22, 12, 0, 100, 9, 0, 150, 4, -1, 300, 12, S5, 0, 0, 0, 16, 10, 8, 0, 50, 50,
        10, 360, 45, 0, 6, 20, 0, -1, 2, 0, 10, 10, 10, 3, 1, -22, -1, 0, 100, 10, 0, 100, 4, -1, 50, 256, S1, 8, 0, 0, 17, 7, 6, 0, 50, 50,
        11, 400, 35, -1, -1, 100, 2, -1, 1, 0, 9, 10, 9, 1, 1, -12, -1, 0, 100, 10, 0, 120, 1, 1, 50, 64, S5, 0, 0, 0, 18, 6, 6, 0, 50, 50,
        12, 1200, 40, 2, 5, 30, 0, -1, 2, 0, 10, 10, 10, 1, 1, -28, 11, 0, 120, 10, 0, 150, 2, -1, 150, 16, S4, 6, 0, 0, 20, 12, 8, 0, 50, 40,
        13, 4800, 18, -1, -1, 100, 10, -1, 1, 0, 5, 8, 5, 1, 1, -28, 12, 0, 150, 9, 0, 200, 1, 0, 400, 12, S3, 0, 0, 0, 24, 14, 10, 0, 50, 30,
        14, 2400, 30, 5, 2, 30, 5, -1, 1, 0, 7, 10, 7, 3, 1, -20, -1, 0, 100, 10, 0, 150, 4, 2, 150, 20, S1, 0, 0, 0, 0, 3, 6, 1, 50, 0,
        15, 600, 80, -1, -1, 100, 0, -1, 1, 0, 14, 10, 14, 1, 1, -12, -1, 0, 100, 9, 0, 100, 1, -1, 80, 9, S2, 0, 0, 0, 0, 5, 6, 1, 50, 0,
        16, 60, 45, 2, -1, 50, 0, -1, 1, 0, 10, 10, 10, 3, 1, -8, -1, 0, 100, 9, 0, 60, 4, 1, 60, 0, -1, 0, 0, 0, 99, 99, 4, 0, 50, 0
    };

    /**
     * Sprite rows, 15 ints each and 17 per type in type order: 0 head, 1-4 walk by facing, 5-8
     * death by facing, 9-16 their shadows. Fields: 0 type, 1-2 pivot, 3-4 size %, 5 frames, 6
     * frames per line, 7-10 region (0 = whole image), 11 blend (-1 auto), 12 filter, 13 scale %,
     * 14 image number (msp%04d, one sheet per kind of row). Hard mode uses the same rows.
     */
    public static final int[] spriteRows = new int[17 * 17 * 15];
    /**
     * This is the same array, not a copy, so a write through either name changes both.
     */
    public static final int[] hardSpriteRows = spriteRows;
    /** Emitter offsets (x, forward, z) per type, for trails and for death bursts. */
    public static final float[] trailOffsets = new float[17 * 3];
    /**
     * The burst sits at half the trail's height: type 0, with a lift of -12, gets a trail z of 12
     * and a burst z of 6.
     */
    public static final float[] burstOffsets = new float[17 * 3];
    /** Knock-back weight per type from column 24; force / weight under 30 does not move it. */
    public static final float[] knockbackWeights = new float[17];
    /**
     * Indexed by type, so only types 0 to 16 are valid.
     */
    private static boolean[] disabled = new boolean[17];

    static {
        for (int type = 0; type < 17; type++) {
            // Each type starts 36 ints into stats; type 2 starts at 72.
            int base = type * 36;
            for (int k = 0; k < 17; k++) {
                // Each type has 17 rows of 15 ints. Type 2, row 3 starts at (2 * 17 + 3) * 15 =
                // 555.
                int row = (type * 17 + k) * 15;
                // Frame counts: the head row has 1. Walk rows 1-4 and their shadows 9-12 have 8.
                // Death rows 5-8 and their shadows 13-16 have 6.
                int frames = k == 0 ? 1 : (k - 1) % 8 < 4 ? 8 : 6;
                spriteRows[row + 0] = type;
                spriteRows[row + 1] = 32;
                spriteRows[row + 2] = 56;
                spriteRows[row + 3] = 100;
                spriteRows[row + 4] = 100;
                spriteRows[row + 5] = frames;
                spriteRows[row + 6] = frames;
                spriteRows[row + 11] = -1;
                spriteRows[row + 12] = 1;
                // Only weights over 250 draw at 150%. That means type 9 (300) and type 13 (400),
                // but not type 7 (200).
                spriteRows[row + 13] = stats[base + 24] > 250 ? 150 : 100;
                // Rows of one kind share a sheet: head 0, walk 1, death 5, their shadows 9 and 13.
                spriteRows[row + 14] = type * 20 + (k == 0 ? 0 : (k - 1) / 4 * 4 + 1);
            }
            // Lift is negative for up, so negating it gives a positive z above the ground.
            trailOffsets[type * 3 + 2] = -stats[base + 15];
            burstOffsets[type * 3 + 2] = -stats[base + 15] * 0.5F;
            // Percent becomes a factor: 150 gives 1.5 and 60 gives 0.6.
            knockbackWeights[type] = stats[base + 24] * 0.01F;
        }
    }

    /** Clears the per-battle disabled marks. */
    public static void resetFlags() {
        // Only clears the marks; the marks keep their length of 17.
        for (int i = 0; i < disabled.length; i++) {
            disabled[i] = false;
        }
    }

    /**
     * A type outside 0 to 16 throws ArrayIndexOutOfBoundsException.
     */
    public static boolean isDisabled(int type) {
        return disabled[type];
    }
}
