package game.mythdefdf;

/**
 * Code checks of the game modes: which of the four signed code files ReceiptManager.fetchCodes
 * reads for a mode, and whether a map's codes belong to the codes in force.
 */
public class Difficulty {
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
		return current != null && codes != null && current.length > 0 && codes.length > 0
				&& current[0] == codes[0];
	}
}
