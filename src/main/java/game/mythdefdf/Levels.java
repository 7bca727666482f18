package game.mythdefdf;

/**
 * Map data of the battles, kept as eight 23 x 15 layouts that MapGenerator turns into the format 2
 * arrays GameMap.loadLevel reads. Layout characters: '#' blocked, '.' open ground, ':' rough
 * ground (slower, dearer for paths), 'h' open ground that wears monsters down, 'x' open ground
 * where hits count double, 'S' 'T' 'U' starts of paths 0-2 open to the sky, 's' 't' 'u' the same
 * inside caves (no flyers come out of them), 'D' 'E' 'F' the drains of paths 0-2 (a path without
 * one uses the drain of the path before it).
 */
public class Levels {
    /**
     * Each layout is fifteen strings of 23 characters, and layout n starts at index n * 15.
     * MapGenerator reads exactly 345 tiles per layout.
     */
    public static final String[] LAYOUTS = {
        // 0 open valley, one road from the top edge down to the bottom edge
        "###########S###########",
        "#.....................#",
        "#..#......#.......#...#",
        "#.....................#",
        "#......#.......#......#",
        "#.....................#",
        "#..#......#.......#...#",
        "#.....................#",
        "#...#.......#......#..#",
        "#.....................#",
        "#......#.......#......#",
        "#.....................#",
        "#..#......#.......#...#",
        "#.....................#",
        "###########D###########",
        // 1 two gates, one exit
        "#######################",
        "#.....................#",
        "#.....................#",
        "S.........:::.........#",
        "#.........:::.........#",
        "#....##.........##....#",
        "#....##.........##....#",
        "#.....................D",
        "#....##.........##....#",
        "#....##.........##....#",
        "#.........:::.........#",
        "T.........:::.........#",
        "#.....................#",
        "#.....................#",
        "#######################",
        // 2 river with three fords
        "#######################",
        "#.........#...........#",
        "#.........#...........#",
        "#.........#...........#",
        "#.........:...........#",
        "#.........#...........#",
        "#.........#...........#",
        "S.........:...........D",
        "#.........#...........#",
        "#.........#...........#",
        "#.........:...........#",
        "#.........#...........#",
        "#.........#...........#",
        "#.........#...........#",
        "#######################",
        // 3 cave mouth and open gate
        "#######################",
        "###...................#",
        "##s...................#",
        "###......#............#",
        "#........#.....hh.....#",
        "#........#.....hh.....#",
        "#.....................#",
        "#.....................D",
        "#.....................#",
        "#........#............#",
        "#........#.....xx.....#",
        "#........#.....xx.....#",
        "T.....................#",
        "#.....................#",
        "#######################",
        // 4 U-turn round a wall
        "#######################",
        "S.....................#",
        "#.....................#",
        "#.....................#",
        "#.....................#",
        "#.....................#",
        "###################...#",
        "###################...#",
        "###################...#",
        "#.....................#",
        "#.....................#",
        "#.....................#",
        "#.....................#",
        "D.....................#",
        "#######################",
        // 5 marsh
        "#######################",
        "#::::.........::::....#",
        "#::::.........::::....#",
        "#.....:::::...........#",
        "#.....:::::......:::..#",
        "#................:::..#",
        "#...::.......::.......#",
        "S...::.......::.......D",
        "#...::.......::.......#",
        "#................:::..#",
        "#.....:::::......:::..#",
        "#.....:::::...........#",
        "#::::.........::::....#",
        "#::::.........::::....#",
        "#######################",
        // 6 two crossing roads
        "#######################",
        "S.....................#",
        "#.....................#",
        "#....#.........#......#",
        "#....#.........#......#",
        "#.....................#",
        "#.........###.........#",
        "#.........###.........E",
        "#.........###.........#",
        "#.....................#",
        "#....#.........#......#",
        "#....#.........#......#",
        "#.....................#",
        "T.....................D",
        "#######################",
        // 7 three lanes
        "#######################",
        "#.....................#",
        "S.....................#",
        "#.....................#",
        "#######.......#######.#",
        "#.....................#",
        "#.....................#",
        "T.....................D",
        "#.....................#",
        "#.....................#",
        "#######.......#######.#",
        "#.....................#",
        "U.....................#",
        "#.....................#",
        "#######################"
    };

    /** Ids of the special battles; every other id is a StageTable stage number. */
    public static final int SPECIAL_A = 1001;
    public static final int SPECIAL_B = 1002;

    /**
     * Which layout a battle uses: a stage walks through the layouts from its world's own starting
     * point, and each special battle has a fixed one.
     */
    public static int layoutOf(int id) {
        if (id == SPECIAL_A) {
            return 3;
        }
        if (id == SPECIAL_B) {
            return 7;
        }
        // Each world starts three layouts further on. Id 101 uses layout (0 + 1) % 8 = 1, and id
        // 205 uses (3 + 5) % 8 = 0.
        return ((id / 100 - 1) * 3 + id % 100) % 8;
    }

    /**
     * Share of flyers held back, in percent (100 keeps them out): none early in the first
     * world, fewer held back as its stages go on, and a fixed share elsewhere.
     */
    public static int flyerHoldOf(int id) {
        // The special battles have id / 100 = 10, so they get the 40 below.
        if (id / 100 == 1) {
            int stage = id % 100;
            // Stage 6 gives 54. From stage 30 on, the share stays at 30.
            return stage < 6 ? 100 : 60 - Math.min(stage, 30);
        }
        return id / 100 == 7 ? 30 : 40;
    }

    /**
     * Level data pairs (monster type or 1000 for all common ones, first wave or -2 for the
     * type's own): the special battles bring in their own monster early.
     */
    public static int[] monsterRulesOf(int id) {
        if (id == SPECIAL_A) {
            // All common types from wave 0, plus type 14 from wave 2.
            return new int[]{1000, 0, 14, 2};
        }
        if (id == SPECIAL_B) {
            // All common types from wave 0, plus type 15 from wave 1.
            return new int[]{1000, 0, 15, 1};
        }
        return new int[]{1000, 0};
    }

    /**
     * Screen flags of the map header: the third world gets the overlay (type 1), the bonus world
     * the falling snow (type 2).
     */
    public static int screenFlagsOf(int id) {
        // Type n is bit 1 << n: 2 sets type 1 and 4 sets type 2. The special battles get 0.
        if (id / 100 == 3) {
            return 2;
        }
        return id / 100 == 7 ? 4 : 0;
    }

    /** The map of a battle, or null when the id names none. */
    public static int[] getMap(int id) {
        return MapGenerator.get(id);
    }
}
