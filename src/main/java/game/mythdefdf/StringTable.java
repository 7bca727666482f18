package game.mythdefdf;

/**
 * The game's table of hidden constant strings (names of files, keys, server fields, algorithm and
 * charset names, product ids), looked up by number.
 *
 * The real values are hidden and are not part of this source. The values given here are
 * placeholders derived from the id only ("s" + id): each id always gives the same value, two ids
 * never give the same value, and the value is safe to use as a file name or a map key. Callers
 * that need the real value (charset, cipher and digest names, server URLs, asset paths) fail
 * where they would with an unknown name.
 */
public class StringTable {

	/**
	 * Distinct ids give distinct strings: 205 gives "s205", and a negative id keeps its sign, so
	 * -5 gives "s-5".
	 */
	public static String lookup(int id) {
		return "s" + id;
	}
}
