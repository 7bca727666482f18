package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's display, as a phone's screen would be: every SurfaceView's holder draws into a Bitmap of the
 * screen's size. The game's render thread locks and posts its canvas; the host reads the pixels in between.
 */
@Implements(SurfaceView.class)
public class BitmapSurface extends ShadowSurfaceView {
	public static int width = 800;
	public static int height = 480;
	/**
	 * Holds every holder made; Host clears it on start. Access goes through its monitor because
	 * the render thread and the host thread both reach it.
	 */
	public static final List<Holder> holders = new ArrayList<>();

	private Holder holder;

	@Implementation
	protected SurfaceHolder getHolder() {
		// There is one holder per view, made on first call at the size set at that moment;
		// changing width or height later does not resize it.
		if (holder == null) {
			holder = new Holder(width, height);
			synchronized (holders) {
				holders.add(holder);
			}
		}
		return holder;
	}

	/** A SurfaceHolder whose canvas is a Bitmap. */
	public static class Holder implements SurfaceHolder {
		private final Bitmap screen;
		private final ReentrantLock lock = new ReentrantLock();
		private final CopyOnWriteArraySet<Callback> callbacks = new CopyOnWriteArraySet<>();
		/**
		 * Volatile because the render thread writes it and the host reads it without taking the
		 * lock.
		 */
		private volatile int posted;
		private boolean created;

		Holder(int w, int h) {
			screen = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		}

		/** What the system does once the window is shown: the surface exists and has the screen's size. */
		public void show() {
			// Host.run calls show on every step, so this guard keeps the callbacks from repeating.
			if (created) {
				return;
			}
			created = true;
			// All surfaceCreated calls finish before any surfaceChanged, as the system orders
			// them.
			for (Callback c : callbacks) {
				c.surfaceCreated(this);
			}
			for (Callback c : callbacks) {
				c.surfaceChanged(this, PixelFormat.RGBA_8888, screen.getWidth(), screen.getHeight());
			}
		}

		/** Frames posted so far. */
		public int posted() {
			return posted;
		}

		/** A copy of the last posted frame. */
		public Bitmap snapshot() {
			lock.lock();
			try {
				return screen.copy(Bitmap.Config.ARGB_8888, false);
			} finally {
				lock.unlock();
			}
		}

		@Override public void addCallback(Callback callback) { callbacks.add(callback); }
		@Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
		@Override public boolean isCreating() { return false; }
		@Override public void setType(int type) { }
		@Override public void setFixedSize(int w, int h) { }
		@Override public void setSizeFromLayout() { }
		@Override public void setFormat(int format) { }
		@Override public void setKeepScreenOn(boolean screenOn) { }

		@Override
		public Canvas lockCanvas() {
			// The lock is held from here until unlockCanvasAndPost, so snapshot never copies a
			// half-drawn frame.
			lock.lock();
			return new Canvas(screen);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			// A post from a thread that does not hold the lock is ignored and not counted;
			// ReentrantLock.unlock would throw otherwise.
			if (lock.isHeldByCurrentThread()) {
				posted++;
				lock.unlock();
			}
		}

		@Override
		public Rect getSurfaceFrame() {
			return new Rect(0, 0, screen.getWidth(), screen.getHeight());
		}

		@Override
		public Surface getSurface() {
			// No Surface object exists here; callers that ask for one get null.
			return null;
		}
	}
}
