package alrorio.tools;

import android.content.Context;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the app's main expansion files, "main.<version>.<package>.obb", of any version.
 */
public class ExpansionFileFilter implements FileFilter {
	private final String suffix;

	public ExpansionFileFilter(Context context) {
		suffix = "." + context.getPackageName() + ".obb";
	}

	@Override
	public boolean accept(File f) {
		String name = f.getName();
		// Names ending in ".obb.tmp" fail endsWith, so unfinished downloads are not accepted.
		// Directories are never accepted.
		return f.isFile() && name.startsWith("main.") && name.endsWith(suffix);
	}
}
