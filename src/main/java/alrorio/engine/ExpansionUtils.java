package alrorio.engine;

/**
 * Small helpers of the expansion-file screen.
 */
public class ExpansionUtils {

	/** The decimal number in s, or def when s is not one. */
	public static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** The file name part of a path (after the last '/'). */
	public static String getFileName(String path) {
		// When path has no '/', lastIndexOf gives -1 and the whole path is returned.
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
