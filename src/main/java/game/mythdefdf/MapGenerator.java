package game.mythdefdf;

import java.util.HashMap;

/**
 * Turns the Levels layouts into the format 2 map arrays GameMap.loadMap reads: a 15-int header,
 * empty sprite groups and zones, the ambient emitters, the level data and two ints per tile.
 */
public class MapGenerator {
    /**
     * Ends each section of the map array.
     */
    private static final int END = 99999;
    private static final String STARTS = "STU";
    private static final String CAVES = "stu";
    private static final String DRAINS = "DEF";
    /**
     * Filled lazily by get on first use. It is never cleared except by init.
     */
    private static HashMap<Integer, int[]> maps = new HashMap<Integer, int[]>();

    /** Builds the maps of every StageTable stage and of the special battles. */
    public static void init() {
        maps.clear();
        for (int[] row : StageTable.stageTable) {
            // Eight ints per stage with the code first. A code met twice is built once.
            for (int at = 0; at < row.length; at += 8) {
                if (!maps.containsKey(row[at])) {
                    maps.put(row[at], build(row[at]));
                }
            }
        }
        maps.put(Levels.SPECIAL_A, build(Levels.SPECIAL_A));
        maps.put(Levels.SPECIAL_B, build(Levels.SPECIAL_B));
    }

    /** The built map of a battle, or null for an id init did not build. */
    public static int[] get(int id) {
        if (maps.isEmpty()) {
            init();
        }
        return maps.get(id);
    }

    private static int[] build(int id) {
        int layout = Levels.layoutOf(id);
        int[] rules = Levels.monsterRulesOf(id);
        // Layout 5 (the marsh) gets two swarms of fireflies.
        int[] effects = layout == 5 ? new int[]{14, 300, 200, 30, 0, 100, 100, 14, 900, 600, 30, 0, 100, 100} : new int[0];
        // Layout 0 with two rule ints needs 15 + 5 + 0 + 3 + 2 + 1 + 690 = 716 ints.
        int[] map = new int[15 + 5 + effects.length + 3 + rules.length + 1 + 345 * 2];
        map[0] = 2;
        // Id 101 on layout 1 gives 101.
        map[2] = id / 100 * 100 + layout;
        // Percentages: wave strength, then the flyers held back.
        map[3] = 100;
        map[4] = Levels.screenFlagsOf(id);
        map[8] = Levels.flyerHoldOf(id);
        int pos = 15;
        // Four sprite groups and the zones, all empty.
        for (int k = 0; k < 5; k++) {
            map[pos++] = END;
        }
        for (int k = 0; k < effects.length; k++) {
            map[pos++] = effects[k];
        }
        for (int k = 0; k < 3; k++) {
            map[pos++] = END;
        }
        for (int k = 0; k < rules.length; k++) {
            map[pos++] = rules[k];
        }
        map[pos++] = END;
        for (int tile = 0; tile < 345; tile++) {
            // Tile 24 is row 1, column 1.
            char c = Levels.LAYOUTS[layout * 15 + tile / 23].charAt(tile % 23);
            int flag = c == '#' ? 0 : c == ':' ? 2 : 1;
            int slow = c == ':' ? 2 : 0;
            int room = c == 'h' ? 3 : c == 'x' ? 2 : 0;
            int kind = 0;
            int owner = 255;
            int hidden = 0;
            if (STARTS.indexOf(c) >= 0 || CAVES.indexOf(c) >= 0) {
                kind = 1;
                // The string that lacks c gives -1, so max picks the index from the other.
                owner = Math.max(STARTS.indexOf(c), CAVES.indexOf(c));
                hidden = CAVES.indexOf(c) >= 0 ? 1 : 0;
            } else if (DRAINS.indexOf(c) >= 0) {
                kind = 2;
                owner = DRAINS.indexOf(c);
            }
            // 'S' packs to 1 | 1 << 3 = 9. ':' packs to 2 | 2 << 5 = 66. 'h' packs to 1 | 3 << 13
            // = 24577.
            map[pos + tile * 2] = flag | kind << 3 | slow << 5 | room << 13;
            // Owner 255 means none, so a plain tile gets 65280 here.
            map[pos + tile * 2 + 1] = hidden << 4 | owner << 8;
        }
        return map;
    }
}
