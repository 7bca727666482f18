package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * The host's device has no GL: this stands in for the platform's EGL context handle on the test classpath
 * (the real one loads a native GL library when EGL10's constants are made). It holds no GL.
 */
public class EGLContextImpl extends EGLContext {
	/**
	 * The handle is ignored, and no native context lies behind it.
	 */
	public EGLContextImpl(long context) {
	}

	@Override
	public GL getGL() {
		// There is no GL to hand out.
		return null;
	}
}
