package game.mythdefdf;

/**
 * Stage progress packed into the save values: value 5 + row holds, for StageTable row `row`,
 * the stages completed in normal play in its low 16 bits and those completed in the flagged
 * (second, harder) round in its high 16 bits. UnlockChecker reads the low byte of value 5.
 */
public class PackedValues {
    private static final int FIRST_VALUE = 5;

    /**
     * A row is flagged once every stage of its normal round is done; its stages then use the
     * flagged difficulty column of StageTable.
     */
    public static boolean isFlagSet(int row) {
        return getHalfValue(false, row) >= Difficulty.maxAllowed(row);
    }

    /** The completed-stage count of a row, from the high half when flag is set. */
    public static int getHalfValue(boolean flag, int row) {
        int packed = Game.saveManager.currentData().get(FIRST_VALUE + row);
        // >>> rather than >> keeps the high half non-negative when bit 31 is set. For example,
        // 0x00030005 gives 3 flagged and 5 normal stages.
        return flag ? packed >>> 16 : packed & 0xffff;
    }
}
