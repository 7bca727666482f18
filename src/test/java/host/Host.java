package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Does what a phone does for the game, and nothing more: starts an activity, shows its surfaces, lets time
 * pass (the main looper runs, the game's own threads run), delivers taps and the back key, and shows what
 * the screen, the dialogs and the toasts show. Runs inside a Robolectric test with BitmapSurface as
 * shadow (robolectric.properties) and the test classpath's EGLContext (a device without GL).
 */
public final class Host {
	public final ActivityController<? extends Activity> controller;
	public final Activity activity;
	private final PrintStream out;
	private int dialogsSeen;
	private int toastsSeen;
	/**
	 * These are static, so services set up by runServices serve every Host started afterwards.
	 */
	private static final java.util.Map<String, android.app.Service> services = new java.util.HashMap<>();
	private static int serviceStarts;

	private Host(ActivityController<? extends Activity> controller, PrintStream out) {
		this.controller = controller;
		this.activity = controller.get();
		this.out = out;
	}

	/** Sets the screen's size in pixels (before start). */
	public static void screen(int w, int h) {
		BitmapSurface.width = w;
		BitmapSurface.height = h;
		RuntimeEnvironment.setQualifiers("w" + w + "dp-h" + h + "dp-" + (w >= h ? "land" : "port") + "-mdpi");
	}

	/**
	 * Runs the app's own services as the phone does: one instance each, whose binder a bind request gets
	 * and which is handed each start request (call before start). Robolectric lists bind requests among the
	 * started ones, so a bound service is also handed its bind request as a start.
	 */
	public static void runServices() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		android.content.pm.PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
				android.content.pm.PackageManager.GET_SERVICES);
		for (android.content.pm.ServiceInfo s : info.services) {
			Class<? extends android.app.Service> cls = Class.forName(s.name).asSubclass(android.app.Service.class);
			// Each service is created once here, and every later start request goes to this same
			// instance.
			android.app.Service service = Robolectric.buildService(cls).create().get();
			android.content.Intent intent = new android.content.Intent(app, cls);
			android.os.IBinder binder = service.onBind(intent);
			if (binder != null) {
				// This is registered so that a bindService call for this intent receives the
				// service's binder.
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
			}
			services.put(s.name, service);
		}
	}

	private static void startServices() {
		// Without runServices, started services stay queued in Robolectric and are never handed
		// over.
		if (services.isEmpty()) {
			return;
		}
		android.content.Intent next;
		// This drains the queue. Each start gets a new start id beginning at 1, and intents with
		// no component or for an unknown service are dropped.
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			android.app.Service service = next.getComponent() == null ? null : services.get(next.getComponent().getClassName());
			if (service != null) {
				service.onStartCommand(next, 0, ++serviceStarts);
			}
		}
	}

	/** Launches the activity as the system does when it is started, on a new screen. */
	public static Host start(Class<? extends Activity> activity, PrintStream out) {
		synchronized (BitmapSurface.holders) {
			// Holders from an earlier activity are dropped so frame() and posted() see only the
			// new screen.
			BitmapSurface.holders.clear();
		}
		// windowFocusChanged(true) is sent as a shown window would receive it.
		Host host = new Host(Robolectric.buildActivity(activity).setup().windowFocusChanged(true), out);
		host.run(0.1);
		return host;
	}

	/** The activity now in front: the one started last, if any was started from the current one. */
	public Class<?> nextStarted() {
		android.content.Intent next = shadowOf(activity).peekNextStartedActivity();
		return next == null || next.getComponent() == null ? null : classOf(next.getComponent().getClassName());
	}

	private static Class<?> classOf(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/** Lets the given time pass, in 20 ms steps. */
	public void run(double seconds) {
		// This is 50 steps per second: run(0.3) is 15 steps, and any time under 10 ms still runs
		// one step.
		long steps = Math.max(1, Math.round(seconds * 50));
		for (long i = 0; i < steps; i++) {
			synchronized (BitmapSurface.holders) {
				for (BitmapSurface.Holder h : BitmapSurface.holders) {
					// Calling show on every step also creates surfaces for views made after the
					// start.
					h.show();
				}
			}
			startServices();
			// The main looper's clock moves 20 ms, and the real sleep gives the game's own threads
			// the same 20 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// The interrupt flag is kept and the remaining steps are skipped.
				Thread.currentThread().interrupt();
				return;
			}
			report();
		}
	}

	/** A finger down and up at a screen point. */
	public void tap(float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
		activity.dispatchTouchEvent(down);
		down.recycle();
		// The finger stays down for 0.1 s of run time; the up event is stamped 100 ms after the
		// down.
		run(0.1);
		MotionEvent up = MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0);
		activity.dispatchTouchEvent(up);
		up.recycle();
		run(0.1);
	}

	/** The back key, pressed and released. */
	public void back() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		run(0.1);
	}

	/** The screen: the game's surface as last posted, else the activity's window drawn as it is laid out. */
	public Bitmap frame() {
		synchronized (BitmapSurface.holders) {
			for (BitmapSurface.Holder h : BitmapSurface.holders) {
				// The first holder that has posted wins, in creation order; a later surface is not
				// shown while an earlier one has frames.
				if (h.posted() > 0) {
					return h.snapshot();
				}
			}
		}
		android.view.View window = activity.getWindow().getDecorView();
		// Before layout the window has no size, so nothing can be drawn; save reports this as
		// false.
		if (window.getWidth() <= 0 || window.getHeight() <= 0) {
			return null;
		}
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new android.graphics.Canvas(screen));
		return screen;
	}

	/** Frames posted to the screen so far. */
	public int posted() {
		int n = 0;
		synchronized (BitmapSurface.holders) {
			for (BitmapSurface.Holder h : BitmapSurface.holders) {
				n += h.posted();
			}
		}
		return n;
	}

	/** Writes the current frame as a PNG; false when nothing has drawn yet. */
	public boolean save(File file) throws IOException {
		Bitmap frame = frame();
		if (frame == null) {
			return false;
		}
		// The file must name a parent folder, which is created if missing.
		file.getParentFile().mkdirs();
		try (FileOutputStream os = new FileOutputStream(file)) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		return true;
	}

	/** Prints the dialogs and toasts shown since the last call. */
	public void report() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// dialogsSeen and toastsSeen count what has been printed, so each dialog and toast is
		// reported once.
		for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
			out.println("dialog: " + describe(dialogs.get(dialogsSeen)));
		}
		List<android.widget.Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toastsSeen < toasts.size(); toastsSeen++) {
			out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	/** A dialog's title and message, as its window shows them. */
	public static String describe(Dialog dialog) {
		StringBuilder s = new StringBuilder();
		if (dialog instanceof android.app.AlertDialog) {
			ShadowAlertDialog a = shadowOf((android.app.AlertDialog) dialog);
			s.append(a.getTitle()).append(" | ").append(a.getMessage());
		} else {
			s.append(shadowOf(dialog).getTitle());
		}
		return s.toString();
	}
}
