package game.mythdefdf;

/**
 * Tower table: 29 types of 35 columns. intValues holds the table; floatValues holds the same
 * entries divided by 100, read where a column is a fraction (seconds, chances, shares).
 * spriteOffsets holds each type's sprite offsets (8 floats), filled by TowerWorld.loadResources.
 */
public class RenderTables {
    /**
     * These are resource ids placed in columns 30 and 31 of the rows of intValues.
     */
    private static final int A = R.raw.s100;
    private static final int B = R.raw.s101;
    private static final int C = R.raw.s102;
    private static final int D = R.raw.s103;
    private static final int E = R.raw.s104;
    private static final int F = R.raw.s105;
    private static final int G = R.raw.s106;
    private static final int H = R.raw.s107;
    private static final int I = R.raw.s108;
    private static final int J = R.raw.s110;
    private static final int K = R.raw.s111;
    private static final int L = R.raw.s112;
    private static final int M = R.raw.s113;
    private static final int N = R.raw.s116;
    private static final int O = R.raw.s117;
    private static final int P = R.raw.s119;
    private static final int Q = R.raw.s120;
    private static final int T = R.raw.s121;
    private static final int U = R.raw.s126;
    private static final int X1 = R.raw.s400;
    private static final int X2 = R.raw.s401;
    private static final int X3 = R.raw.s402;
    private static final int X4 = R.raw.s403;

    /**
     * Columns: 0 power (per hit, per second when the cooldown is 0), 1 range, 2 target mask (1
     * ground, 2 air), 3 stun chance per second %, 4 slow %, 5 effect seconds %, 6 effect share %,
     * 7 damage type (0 physical, 2 fire, 5 frost, 6 magic, 20 knock-back), 8 monster kinds hit
     * (mask, 7 all), 9 blast radius (0 single target), 10 blast edge falloff %, 11 price, 12 shot
     * speed, 13 cooldown seconds %, 14 attack kind (0 shot, 1 lob, 2 mortar, 3 beam, 4 ring, 5
     * curving shot, 6 direct hit, 7 aura, 8 piercing line), 15 muzzle distance, 16 unused, 17
     * flags (1 shadow grows with experience, 2 shots turn to their target), 18 uses or helpers,
     * 19 level-up price, 20 extra chain hits, 21 shop unlock group (0 free, 1 and 2 need save
     * values 0 and 1), 22 upgrade cards (two digits each, lowest first), 23 type it is upgraded
     * from (-1 base), 24 turret mode (0 fixed, 1 turns, 2 fire animation, 3 idle loop, 4 fades by
     * level), 25 animation mode, 26 animation fps, 27 release frame, 28 emitter (-1), 29 emitter
     * lead, 30 fire sound (-1), 31 hit sound (-1), 32 sound every n shots (seconds % for
     * continuous), 33 lift of the turret (negative is up), 34 trap (1: walked over, no blocking).
     */
    public static int[] intValues = {
        // 0 arrow tower
        30, 130, 3, 0, 0, 0, 0, 0, 7, 0, 0, 30, 420, 60, 0, 12, 0, 2, 0, 20, 0, 0, 80201, -1, 1, 0, 0, 0, -1, 0, A, -1, 1, -20, 0,
        // 1 fire archers
        45, 140, 3, 0, 0, 0, 0, 0, 7, 0, 0, 45, 420, 60, 0, 12, 0, 2, 0, 25, 0, 0, 10, 0, 1, 0, 0, 0, 2, 8, A, -1, 1, -22, 0,
        // 2 crossbow
        84, 220, 3, 0, 0, 0, 0, 0, 7, 0, 0, 60, 700, 150, 0, 14, 0, 2, 0, 30, 0, 0, 6, 0, 1, 0, 0, 0, -1, 0, J, -1, 1, -24, 0,
        // 3 cannon
        42, 140, 1, 0, 0, 0, 0, 0, 7, 40, 30, 45, 260, 150, 1, 10, 0, 0, 0, 25, 0, 0, 160904, -1, 1, 0, 0, 0, 3, 6, B, X1, 1, -18, 0,
        // 4 charged cannon
        60, 150, 1, 0, 0, 0, 0, 0, 7, 45, 30, 75, 260, 150, 1, 10, 0, 0, 3, 30, 0, 0, 0, 3, 1, 0, 0, 0, 3, 6, B, X1, 1, -18, 0,
        // 5 magic orb
        36, 150, 3, 0, 0, 0, 0, 6, 7, 0, 0, 45, 300, 90, 5, 10, 0, 0, 0, 25, 0, 0, 1907, -1, 3, 1, 8, 0, -1, 0, C, -1, 1, -22, 0,
        // 6 ballista
        105, 240, 3, 0, 0, 0, 0, 0, 7, 20, 100, 90, 500, 200, 8, 10, 0, 0, 0, 35, 0, 0, 0, 2, 1, 0, 0, 0, -1, 0, K, -1, 1, -20, 0,
        // 7 ring of force
        54, 120, 3, 0, 0, 0, 0, 6, 7, 120, 50, 75, 120, 250, 4, 0, 0, 0, 0, 30, 0, 0, 22, 5, 0, 0, 0, 0, -1, 0, L, -1, 1, -16, 0,
        // 8 lightning
        30, 150, 3, 0, 0, 0, 0, 6, 7, 0, 0, 60, 900, 90, 0, 10, 0, 2, 0, 30, 3, 0, 20, 0, 1, 0, 0, 0, -1, 0, M, -1, 1, -24, 0,
        // 9 impact cannon
        78, 150, 1, 0, 0, 0, 0, 0, 7, 50, 30, 90, 260, 180, 1, 10, 0, 0, 0, 35, 0, 0, 0, 3, 1, 0, 0, 0, 3, 6, B, X2, 1, -20, 0,
        // 10 fire orb
        48, 160, 3, 0, 0, 200, 30, 2, 7, 0, 0, 75, 350, 70, 0, 12, 0, 2, 0, 35, 0, 0, 0, 1, 1, 0, 0, 0, 2, 8, C, -1, 1, -24, 0,
        // 11 frost tower
        12, 130, 3, 0, 60, 150, 0, 5, 7, 0, 0, 36, 380, 80, 0, 10, 0, 2, 0, 20, 0, 0, 1712, -1, 1, 0, 0, 0, 4, 6, D, -1, 1, -20, 0,
        // 12 frost beam
        36, 140, 3, 0, 80, 150, 0, 5, 7, 0, 0, 60, 0, 50, 3, 12, 0, 2, 0, 30, 0, 0, 13, 11, 2, 4, 12, 0, -1, 0, F, -1, 1, -22, 0,
        // 13 ice lance
        66, 160, 3, 10, 100, 200, 0, 5, 7, 0, 0, 105, 0, 50, 3, 12, 0, 2, 0, 40, 0, 0, 0, 12, 2, 4, 12, 0, -1, 0, F, -1, 1, -24, 0,
        // 14 flamethrower
        60, 100, 1, 0, 0, 200, 20, 2, 7, 0, 0, 60, 0, 0, 6, 20, 0, 0, 0, 30, 0, 0, 15, -1, 1, 0, 0, 0, 5, 0, E, -1, 40, -18, 0,
        // 15 inferno
        108, 110, 3, 0, 0, 250, 30, 2, 7, 0, 0, 90, 0, 0, 6, 22, 0, 0, 0, 40, 0, 0, 0, 14, 1, 0, 0, 0, 5, 0, E, -1, 40, -20, 0,
        // 16 mortar (fires at the player's marker)
        180, 0, 1, 0, 0, 0, 0, 0, 7, 70, 20, 105, 0, 400, 2, 0, 0, 0, 0, 40, 0, 0, 0, 3, 0, 0, 0, 0, -1, 0, G, X3, 1, -20, 0,
        // 17 frost shards
        24, 150, 3, 0, 80, 200, 0, 5, 7, 0, 0, 60, 300, 70, 0, 12, 0, 2, 0, 30, 0, 0, 18, 11, 1, 0, 0, 0, 4, 6, D, -1, 1, -22, 0,
        // 18 blizzard
        42, 170, 3, 0, 100, 250, 0, 5, 7, 30, 50, 105, 300, 90, 0, 12, 0, 2, 0, 40, 0, 0, 0, 17, 1, 0, 0, 0, 4, 6, D, -1, 1, -24, 0,
        // 19 stun tower
        24, 120, 3, 40, 0, 0, 0, 6, 7, 0, 0, 75, 0, 120, 6, 0, 0, 0, 0, 30, 0, 0, 0, 5, 0, 0, 0, 0, -1, 0, H, -1, 1, -18, 0,
        // 20 knock-back tower
        30, 120, 1, 0, 0, 0, 0, 20, 7, 0, 0, 75, 0, 200, 6, 0, 0, 0, 0, 30, 0, 0, 0, 8, 0, 0, 0, 0, -1, 0, I, -1, 1, -18, 0,
        // 21 thorn field (trap)
        75, 40, 1, 0, 30, 100, 0, 0, 7, 40, 100, 60, 0, 0, 7, 0, 0, 0, 0, 30, 0, 0, 0, 28, 0, 0, 0, 0, -1, 0, -1, -1, 1, 0, 1,
        // 22 time warp (shop unlock 1)
        6, 110, 3, 0, 100, 100, 0, 5, 7, 110, 100, 120, 0, 0, 7, 0, 0, 0, 0, 40, 0, 1, 0, 7, 3, 1, 8, 0, -1, 0, -1, -1, 1, -20, 0,
        // 23 dragon tower (shop unlock 2)
        120, 180, 3, 0, 0, 300, 40, 2, 7, 30, 40, 180, 450, 120, 0, 16, 0, 2, 0, 50, 0, 2, 0, -1, 1, 0, 0, 0, 2, 10, U, X4, 1, -28, 0,
        // 24 sky archers
        21, 170, 2, 0, 0, 0, 0, 6, 7, 0, 0, 45, 600, 40, 0, 12, 0, 2, 0, 25, 0, 0, 0, -1, 1, 0, 0, 0, -1, 0, N, -1, 1, -26, 0,
        // 25 storm spire
        36, 160, 3, 10, 0, 0, 0, 6, 7, 0, 0, 105, 900, 110, 0, 14, 0, 2, 0, 40, 4, 0, 0, -1, 3, 1, 10, 0, -1, 0, O, -1, 1, -26, 0,
        // 26 bomb (trap, one shot)
        360, 40, 1, 0, 0, 0, 0, 0, 7, 80, 20, 60, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0, 8, 0, P, -1, 1, 0, 1,
        // 27 grabber (trap)
        0, 40, 1, 0, 0, 0, 0, 0, 7, 0, 0, 75, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, -1, 0, 0, 0, 0, 13, 0, Q, -1, 1, 0, 1,
        // 28 spike trap
        45, 40, 1, 0, 0, 0, 0, 0, 7, 0, 0, 30, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 21, -1, 0, 0, 0, 0, -1, 0, T, -1, 1, 0, 1
    };
    /**
     * These sizes must match the table's 29 rows of 35 columns. loadTables indexes floatValues by
     * each intValues index, and every lookup reads type * 35 + column.
     */
    public static float[] floatValues = new float[29 * 35];
    /**
     * Eight floats per type, read at type * 8.
     */
    public static float[] spriteOffsets = new float[29 * 8];

    static {
        // Running in the static initializer makes floatValues ready before any other class reads
        // it.
        loadTables();
    }

    /** Fills floatValues from intValues. */
    public static void loadTables() {
        // Every column is converted, fraction or not. Call this again after changing intValues, or
        // floatValues keeps the old entries.
        for (int i = 0; i < intValues.length; i++) {
            // For example, a cooldown of 150 in column 13 reads as 1.5 seconds, and a stun chance
            // of 40 in column 3 reads as 0.4.
            floatValues[i] = intValues[i] * 0.01F;
        }
    }
}
