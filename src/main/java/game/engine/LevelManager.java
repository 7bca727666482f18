/*
 * Runs one of four registered levels at a time, indexed to match LEVEL_NAMES, and forwards
 * per-frame update, draw, input and pause calls to it once it is loaded. switchTo() unloads the
 * current level, frees memory and loads the new one from its tree file. transitionTo() wraps that
 * switch in a tween on handle, whose value draw() passes to GameState.setZoom(). Every forwarding
 * method does nothing while currentLevel is still -1, before the first switchTo().
 */
package game.engine;

import app.core.FileHandles;
import app.core.InputHandler;
import game.mythdefdf.Game;
import game.mythdefdf.NewsFeed;

public class LevelManager {
	private static final String[] LEVEL_NAMES = {"loading", "menu", "cardinal", "help"};
	private NewsFeed newsFeed;
	private byte currentLevel;
	private float timer;
	private boolean tracking;
	private boolean loading;
	private int handle;
	private SceneLoader[] levels;

	public LevelManager() {
		this.newsFeed = new NewsFeed();
		this.currentLevel = -1;
		this.timer = 0.0f;
		this.tracking = false;
		this.loading = false;
		this.handle = -1;
		this.levels = new SceneLoader[4];
		// draw() adds 0.05 per call and calls BillingUtils.onFinish() once the timer passes 5 with
		// an activity present; with an offset of 10 the timer starts at -25 and needs about 600
		// draws.
		this.timer = -15 - BillingUtils.randomOffset(40);
		this.handle = Engine.tweens.allocate();
	}

	private void loadLevel() {
		this.loading = false;
		long startMs = FileHandles.getTimeMillis();
		ensureLoaded(this.currentLevel);
		InputHandler.instance.clear();
		this.levels[this.currentLevel].onResume();
		FileHandles.logInfo(
			LEVEL_NAMES[this.currentLevel] +
				" is loaded in " +
				(FileHandles.getTimeMillis() - startMs) +
				"ms"
		);
		Game.resetClock();
	}

	public void setTimeOffset(float value) {
		// This also re-arms the countdown after onFinish() has pinned the timer at 1000: a value
		// of 0 gives about 100 more draws.
		this.timer = -value;
	}

	public byte getCurrent() {
		return this.currentLevel;
	}

	public NewsFeed getNewsFeed() {
		return this.newsFeed;
	}

	public void update(float delta) {
		if (this.currentLevel < 0) {
			return;
		}
		if (this.loading) {
			loadLevel();
		}
		if (
			this.levels[this.currentLevel] != null &&
			this.levels[this.currentLevel].isLoaded()
		) {
			this.levels[this.currentLevel].update(delta);
		}
		if (
			this.handle != -1 && Engine.tweens.isRunning(this.handle)
		) {
			Engine.tweens.advance(this.handle, delta);
		}
		this.newsFeed.tick(delta);
		Game.soundManager.tick(delta);
		int finishedTweenIndex = Game.popup.advance(delta);
		// A finished popup tween's index is queued as an input event of code 12.
		if (finishedTweenIndex != -1) {
			InputHandler.instance.enqueueCode(12, finishedTweenIndex);
		}
	}

	public void draw() {
		if (this.currentLevel < 0) {
			return;
		}
		if (
			this.levels[this.currentLevel] != null &&
			this.levels[this.currentLevel].isLoaded()
		) {
			this.levels[this.currentLevel].onDraw();
		} else {
			Engine.renderer.fillScreen(0);
		}
		// Tweens hold four floats per handle, and the first is read as the zoom. The zoom is
		// applied while the tween was running at the last draw or its value is non-negative.
		if (
			this.handle != -1 &&
			(this.tracking ||
				Engine.tweens.values[this.handle * 4] >= 0.0f)
		) {
			GameState.setZoom(Engine.tweens.values[this.handle * 4]);
			Game.refreshView();
			this.tracking = Engine.tweens.isRunning(this.handle);
		}
		Game.popup.flush();
		if (this.timer < 1000.0f) {
			this.timer += 0.05f;
			if (this.timer > 5.0f && Game.activity != null) {
				this.timer = 1000.0f;
				BillingUtils.onFinish();
			}
		}
	}

	public void transitionTo(final byte toLevel) {
		if (toLevel >= 4) {
			return;
		}
		if (this.levels[toLevel] == null) {
			return;
		}
		// fade out, switch the level, then fade back in
		Engine.tweens.start(
			this.handle, 0.0f, 0.0f, 0.0f,
			0.0f, 0.0f
		);
		Engine.tweens.start(
			this.handle, 0.35f, 1.0f, 0.0f,
			0.0f, 0.0f
		);
		// The callback runs 0.45 after scheduling, past the 0.35 fade segment, and Game.restarting
		// is true only while the switch runs.
		Game.scheduler.schedule(
			this,
			new Runnable() {
				@Override
				public void run() {
					Game.restarting = true;
					LevelManager.this.switchTo(toLevel);
					Engine.tweens.start(
						LevelManager.this.handle, 0.0f, 1.0f, 0.0f,
						0.0f, 0.0f
					);
					Engine.tweens.start(
						LevelManager.this.handle, 0.35f, 0.0f,
						0.0f, 0.0f, 0.0f
					);
					Game.restarting = false;
				}
			},
			0.45f
		);
	}

	public void switchTo(byte toLevel) {
		if (toLevel >= 4) {
			return;
		}
		if (this.levels[toLevel] == null) {
			return;
		}
		Game.scheduler.clear();
		if (this.currentLevel >= 0 && this.levels[this.currentLevel] != null) {
			this.levels[this.currentLevel].unload();
		}
		Game.freeMemory();
		this.currentLevel = toLevel;
		loadLevel();
	}

	public void handleInput(InputHandler.QueuedEvent event) {
		if (this.currentLevel < 0) {
			return;
		}
		// While the popup captures input it receives every event, and only an event of type 8 or 9
		// with data 4 also goes on to the level.
		if (Game.popup.isCaptured()) {
			Game.popup.accept(event);
			if (event.type != 8 && event.type != 9) {
				return;
			} else if (event.data != 4) {
				return;
			}
		}
		if (
			this.levels[this.currentLevel] != null &&
			this.levels[this.currentLevel].isLoaded() &&
			this.levels[this.currentLevel].visible
		) {
			this.levels[this.currentLevel].handleEvent(event);
		}
	}

	public void ensureLoaded(byte levelId) {
		if (levelId >= 4) {
			return;
		}
		if (this.levels[levelId] == null) {
			return;
		}
		if (!this.levels[levelId].isLoaded()) {
			this.levels[levelId].loadScene(
				"xml/levels/" + LEVEL_NAMES[levelId] + ".tree"
			);
		}
	}

	public void pause() {
		if (this.currentLevel < 0) {
			return;
		}
		if (
			this.levels[this.currentLevel] != null &&
			this.levels[this.currentLevel].isLoaded()
		) {
			this.levels[this.currentLevel].processCommands();
		}
	}

	public void registerLevel(byte index, SceneLoader level) {
		if (index >= 4) {
			return;
		}
		// The first registration wins: an occupied index is kept, and a loader already held at
		// another index is not added again.
		if (this.levels[index] != null) {
			return;
		}
		for (int i = 0; i < 4; i++) {
			if (this.levels[i] == level) {
				return;
			}
		}
		this.levels[index] = level;
	}

	public SceneLoader getLevel(byte index) {
		return this.levels[index];
	}

	public void setPaused(boolean paused) {
		if (this.currentLevel < 0) {
			return;
		}
		if (
			this.levels[this.currentLevel] != null &&
			this.levels[this.currentLevel].isLoaded()
		) {
			this.levels[this.currentLevel].onPauseChanged(paused);
		}
	}

	public void onPurchaseResult(int offset) {
		int z = offset + 34;
	}

	public int getStatus() {
		return 0;
	}
}
