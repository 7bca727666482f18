package game.mythdefdf;

/**
 * Code checks of the game modes: which of the four signed code files ReceiptManager.fetchCodes
 * reads for a mode, and whether a map's codes belong to the codes in force.
 */
public class Difficulty {
	/** The save value whose bit n is set once special battle 1000 + n is won (ShopScene.win). */
	public static final int BATTLES_WON = 12;

	/** The mode whose codes decide the licence (ReceiptManager.refreshLicense). */
	public static final int LICENSED_MODE = 2;

	/** The signed code file of a mode: modes 0-3 have one each, others none (-1). */
	public static int lookupIndex(int mode) {
		return mode >= 0 && mode < 4 ? mode : -1;
	}

	/** The file read when a mode has none of its own: the first. */
	public static int defaultIndex(int mode) {
		return 0;
	}

	/** The codes in force: those of the licensed mode. */
	public static int[] currentCodes() {
		return ReceiptManager.fetchCodes(LICENSED_MODE);
	}

	/** A map's codes match when both sets exist and start with the same code. */
	public static boolean matches(int[] current, int[] codes) {
		// Only the first codes are compared. A null or empty set never matches.
		return current != null && codes != null && current.length > 0 && codes.length > 0
				&& current[0] == codes[0];
	}

	/**
	 * The StageTable row of a stage code such as 203: the hundreds digit less one, or -1 when the
	 * code names no row.
	 */
	public static int levelOf(int code) {
		// Java division truncates toward zero: 203 gives 2 - 1 = row 1, and any code under 100
		// gives -1.
		int row = code / 100 - 1;
		return code >= 0 && row >= 0 && row < StageTable.stageTable.length ? row : -1;
	}

	/** The number of stages in a StageTable row (eight ints per stage). */
	public static int maxAllowed(int row) {
		// There is no bounds check, so row must come from levelOf or be known to be valid.
		return StageTable.stageTable[row].length / 8;
	}

	/** The stage count a row must reach for its unlock (UnlockChecker condition 23). */
	public static int getThreshold(int row) {
		return maxAllowed(row);
	}

	/**
	 * The number of waves of a battle from the wave budget WaveGenerator.computeWaveCount passes in
	 * (five units per wave, nine of them a base every battle has): the base and one more unit are
	 * left out, so the first stage (difficulty 4) fights 3 waves and each difficulty step adds one;
	 * the bonus row 6 fights half as many waves.
	 */
	public static int scaledHp(int row, int budget) {
		// Example: a budget of 65 gives 13 - 10 = 3 waves. Budgets under 60 give the minimum of 1,
		// which row 6 halves to 0.
		int waves = Math.max(1, budget / 5 - 10);
		return row == 6 ? waves / 2 : waves;
	}

	/**
	 * Special battles 1001 and 1002 open with the first two shop unlocks (save values 0 and 1),
	 * the same ones that free the tower types gated by table column 21.
	 */
	public static boolean isUnlocked(int battleId) {
		if (battleId == 1001) {
			return Economy.getSaveValue(0) != 0;
		}
		if (battleId == 1002) {
			return Economy.getSaveValue(1) != 0;
		}
		return false;
	}

	/** Whether the current save has won special battle 1001 or 1002. */
	public static boolean isBattleCompleted(int battleId) {
		// Precedence reads this as value & (1 << (battleId % 100)), so 1001 tests bit 1 and 1002
		// tests bit 2.
		return (Game.saveManager.currentData().get(BATTLES_WON) & 1 << battleId % 100) != 0;
	}
}
