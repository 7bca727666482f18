package game.mythdefdf;

import android.app.ProgressDialog;

import app.core.FileHandles;
import game.engine.GameSurfaceView;
import game.engine.IndexedTree;
import game.engine.LevelManager;
import game.engine.TaskScheduler;
import game.engine.Updatable;

/**
 * Game-wide state: the activity and the objects main wires up at start (worker thread, save
 * manager, sound, level manager, bootstrap, scheduler, view), the frame clock and the run flags.
 */
public class Game {
	/**
	 * TextBox.setFontPath loads assets through this, so init must run before any font is loaded.
	 */
	public static main activity = null;
	public static ServerSyncThread workerThread = null;
	public static SaveManager saveManager = null;
	/** The sound manager. */
	public static Updatable soundManager = null;
	public static LevelManager world = null;
	public static GameBootstrap bootstrap = null;
	public static TaskScheduler scheduler = null;
	public static GameSurfaceView gameView = null;
	public static ProgressDialog progressDialog = null;
	public static ModalPopup popup = null;
	/** Tree the save files are built in and read into. */
	public static IndexedTree saveTree = null;
	public static Thread.UncaughtExceptionHandler defaultHandler = null;
	public static Thread.UncaughtExceptionHandler previousHandler = null;

	public static String userName = "";
	public static byte[] token = null;
	public static String message = "";

	/** Render and worker loops run while this is set. */
	public static boolean running = false;
	/** Set while a dialog waits for the player; input is ignored meanwhile. */
	public static boolean dialogWaiting = false;
	public static boolean restarting = false;
	/** Lets the EGL setup accept slow configs. */
	public static boolean allowSlowConfig = false;
	/** Set once the first size change has fixed the screen metrics. */
	public static boolean metricsFixed = false;
	/** Centres a 480x320 screen in the view. */
	public static boolean centerSmallScreen = false;
	public static boolean muted = false;
	public static boolean resumed = false;
	public static boolean active = false;
	/** Starts straight into the battle scene. */
	public static boolean startInBattle = false;
	/** Starts into the help scene with preset progress. */
	public static boolean startInHelp = false;
	/** Shows the fps overlay. */
	public static boolean debugOverlay = false;
	public static boolean inMenu = false;
	public static boolean serverBlocked = false;
	public static int stage = 0;

	/** Seconds covered by the current frame. */
	public static float elapsed = 0.0F;
	/** Frames per second measured over the last second. */
	public static float fps = 0.0F;
	/** Weight of the previous frame time when smoothing elapsed. */
	public static float frameSmoothing = 0.0F;
	public static long startTime = 0L;
	public static long lastTime = 0L;
	/** Milliseconds each touch event is held back. */
	public static long touchDelayMs = 16L;

	public static void init(main activity) {
		Game.activity = activity;
	}

	/**
	 * Creates the save tree and the popup before any game data is loaded.
	 */
	public static void setupTools() {
		// The null checks keep an existing tree and popup when this runs again.
		if (saveTree == null) {
			saveTree = new IndexedTree(64, 1024, 64, 16, 16, 64);
		}
		if (popup == null) {
			popup = new ModalPopup();
		}
	}

	/**
	 * Closes the progress dialog, if one is shown. Runs on the main thread.
	 */
	public static void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Cleared so that a second call does nothing.
			progressDialog = null;
		}
	}

	public static void setWorkerThread(ServerSyncThread thread) {
		workerThread = thread;
	}

	public static void setSoundManager(Updatable manager) {
		soundManager = manager;
	}

	public static void setSaveManager(SaveManager manager) {
		saveManager = manager;
	}

	public static void setWorld(LevelManager manager) {
		world = manager;
	}

	public static void setBootstrap(GameBootstrap bootstrap) {
		Game.bootstrap = bootstrap;
	}

	public static void setScheduler(TaskScheduler scheduler) {
		Game.scheduler = scheduler;
	}

	public static void setGameView(GameSurfaceView view) {
		gameView = view;
	}

	/**
	 * True when the full game is unlocked by a valid licence.
	 */
	public static boolean isReady() {
		return ReceiptManager.isLicensed();
	}

	/**
	 * Save format version of the current slot, sent with the receipt requests.
	 */
	public static int loadSave() {
		// Reads value 0 of the current slot. Without a save manager it reports 0.
		return saveManager == null ? 0 : saveManager.currentData().get(0);
	}

	public static String getProfileName() {
		return "profile";
	}

	public static String getSlotName() {
		return "save";
	}

	public static String getSaveFileName() {
		return "battle.dat";
	}

	/**
	 * Restarts the frame clock, so time spent loading is not counted as a frame.
	 */
	public static void resetClock() {
		startTime = FileHandles.getTimeMillis();
		// With lastTime equal to startTime, the next frame is measured from now rather than from
		// before loading.
		lastTime = startTime;
		elapsed = 0.0F;
	}

	/**
	 * Lays the screen overlay out again after the view changed.
	 */
	public static void refreshView() {
		// Calls made before the view or its renderer exist are dropped, here and in pause, resume
		// and onKeyCode.
		if (gameView != null && gameView.getRenderer() != null) {
			gameView.getRenderer().refreshLayout();
		}
	}

	public static void pause() {
		if (gameView != null && gameView.getRenderer() != null) {
			gameView.getRenderer().pauseGame();
		}
	}

	public static void resume() {
		if (gameView != null && gameView.getRenderer() != null) {
			gameView.getRenderer().resumeGame();
		}
	}

	/**
	 * Passes a key code from the main thread to the game as an input event.
	 */
	public static void onKeyCode(int code) {
		if (gameView != null && gameView.getRenderer() != null) {
			gameView.getRenderer().postEvent(code);
		}
	}

	/**
	 * Waits for the worker thread to leave its loop, which it does once running is cleared.
	 */
	public static void waitForWorker() {
		ServerSyncThread worker = workerThread;
		// A thread joining itself would only wait out the timeout, so when the worker calls this
		// it returns at once.
		if (worker == null || worker == Thread.currentThread()) {
			return;
		}
		try {
			// Bounded so that shutdown cannot hang: after 2 seconds it returns even if the worker
			// is still running.
			worker.join(2000L);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching the exception cleared, so callers still
			// see it.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Finishes the activity; onDestroy then stops rendering, waits for the worker and exits.
	 */
	public static void shutdown() {
		// Without an activity, nothing is finished.
		if (activity != null) {
			activity.finish();
		}
	}

	public static void exitApp() {
		FileHandles.exitGame();
	}

	/** Frees memory after large objects were released. */
	public static void freeMemory() {
		FileHandles.collectGarbage();
	}

	/** Frees memory after an allocation ran out of it. */
	public static void recoverMemory() {
		FileHandles.collectGarbage();
	}

	public static void logText(String text) {
		FileHandles.logInfo(text);
	}

	public static void logMessage(String text) {
		FileHandles.logError(text);
	}

	public static void printError(Exception e) {
		// The trace goes to standard error and the exception's text goes to the error log.
		e.printStackTrace();
		logMessage(String.valueOf(e));
	}
}
