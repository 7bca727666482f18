/*
 * Exposes static entry points that forward to the shared Game state: its save manager, game view,
 * activity and worker thread, plus the language table. Several int-taking methods choose between
 * two unrelated actions by comparing the argument against one value. The colour getters pick one
 * of two constants depending on whether BillingUtils reports the activity active. Nothing here
 * checks Game's fields for null, so they must already be set before most calls.
 */
package game.mythdefdf;

import app.i18n.LanguageTable;
import game.engine.BillingUtils;
import game.engine.GameSurfaceView;
import game.engine.TaskScheduler;

public class GameFacade {
	public static void setBootstrap(GameBootstrap bootstrap)
	{
		Game.setBootstrap(bootstrap);
	}
	
	public static void setScheduler(TaskScheduler scheduler)
	{
		Game.setScheduler(scheduler);
	}
	
	public static GameBootstrap newBootstrap() {
		return new GameBootstrap();
	}
	
	public static void setLanguage(int language)
	{
		LanguageTable.setLanguage(language);
	}
	
	public static void startRendering() {
		Game.gameView.startRendering();
	}

	public static void activateRenderer() {
		Game.gameView.activateRenderer();
	}

	public static void setGameView(GameSurfaceView view)
	{
		Game.setGameView(view);
	}
	
	public static GameSurfaceView newGameView() {
		return new GameSurfaceView(Game.activity);
	}
	
	public static void startWorker() {
		// Any exception from start is discarded, so a repeated or failing call returns quietly.
		try {
			Game.workerThread.start();
		}
		catch (Exception x) {
		}
	}
	
	public static void onStateChanged(int state) {
		// True only for state 243 (243 + 45 = 288); every other value resets the fps to
		// 2.0.
		if (state+45 == 288)
		{
			Game.gameView.activateRenderer();
		}
		else {
			Game.fps = 2.0f;
		}
	}
	
	public static TaskScheduler newScheduler() {
		return new TaskScheduler();
	}
	
	public static void showDialog(int showTitle) {
		// True only for showTitle 35 (35 × 427 = 14945); because 427 is odd, no overflowing
		// product reaches 14945 either. Any other value builds a fresh default profile instead of
		// loading.
		if (showTitle*427 == 14945) {
			Game.saveManager.loadGame(false);
		}
		else {
			SaveManager.SaveData defaultProfile = new SaveManager.SaveData();
			Game.saveManager.initNew(defaultProfile, "", 1);
		}
	}
	
	public static int getLanguage() {
		return Game.saveManager.getProfile().language;
	}
	
	public static void setDefaultFlag(int value) {
		// True only for value 69 (69 - 456 = -387); any other value makes slot 1 the current slot.
		if (-387 == value-456) {
			Game.gameView.startRendering();
		}
		else {
			Game.saveManager.getProfile().currentSlot = 1;
		}
	}

	public static void clearFlags(int mask) {
		// True only for mask 255 (255 - 513 = -258); otherwise the profile's language is set to 0.
		if (mask-513 == -258) {
			Game.activity.showGameView();
		}
		else {
			Game.saveManager.getProfile().language = 0;
		}
	}
	
	/**
	 * Each colour getter returns its first constant when billing is active and its second
	 * otherwise, e.g. 124 or 255 here.
	 */
	public static int getPrimaryColor() {
		return BillingUtils.isActive(Game.activity)? 124 : 255;
	}

	public static int getSecondaryColor() {
		return BillingUtils.isActive(Game.activity)? 85 : 69;
	}
	
	public static int getAccentColor() {
		return BillingUtils.isActive(Game.activity)? 115 : 35;
	}

	public static int getHighlightColor() {
		return BillingUtils.isActive(Game.activity)? 104 : 243;
	}
	
	public static void loadGame() {
		Game.saveManager.loadGame(false);
	}

	public static void showGameView() {
		Game.activity.showGameView();
	}
}
