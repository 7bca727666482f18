package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

/**
 * The host's device has no GL. This stands in for the platform's EGLContext on the test classpath (the real
 * one binds a native EGL library that the JVM lacks): EGL answers as a driver without any config does (no
 * config matches, every call fails), so the game takes its own fallback to the Canvas renderer.
 */
public abstract class EGLContext {
	private static final EGL10 EGL = (EGL10) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
			new Class<?>[] {EGL10.class}, (proxy, method, args) -> {
				Class<?> r = method.getReturnType();
				if (method.getName().equals("eglChooseConfig") && args[4] instanceof int[]) {
					((int[]) args[4])[0] = 0;
					return true;
				}
				if (r == boolean.class) {
					return false;
				}
				if (r == int.class) {
					return method.getName().equals("eglGetError") ? 0x3001 : 0; // EGL_NOT_INITIALIZED
				}
				return null;
			});

	public static EGL getEGL() {
		return EGL;
	}

	public abstract GL getGL();
}
