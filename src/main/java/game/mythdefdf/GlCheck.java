package game.mythdefdf;

import android.opengl.GLES20;

import app.core.FileHandles;

/**
 * GL error check. (The save-data part once filed under this name is Economy.)
 */
public class GlCheck {
	/**
	 * Reads and logs every pending GL error, so the next check sees only errors raised after this
	 * one.
	 */
	public static void checkError() {
		int error = GLES20.glGetError();
		// Each call returns one pending error, so the loop runs until all are read.
		while (error != GLES20.GL_NO_ERROR) {
			FileHandles.log(1, "GlCheck", "GL error 0x" + Integer.toHexString(error));
			error = GLES20.glGetError();
		}
	}
}
