package alrorio.tools;

import android.content.Context;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts every main expansion file of the app that may be left over: finished ones
 * ("main.<version>.<package>.obb") and unfinished downloads (the same name + ".tmp").
 */
public class OldExpansionFilter implements FileFilter {
	private final String suffix;

	public OldExpansionFilter(Context context) {
		suffix = "." + context.getPackageName() + ".obb";
	}

	@Override
	public boolean accept(File f) {
		String name = f.getName();
		// For version 3, both "main.3.<package>.obb" and "main.3.<package>.obb.tmp" pass. Names
		// starting "patch." never do.
		return f.isFile() && name.startsWith("main.") && (name.endsWith(suffix) || name.endsWith(suffix + ".tmp"));
	}
}
