package game.mythdefdf;

import app.core.InputHandler.QueuedEvent;
import app.i18n.LanguageTable;
import game.engine.Engine;
import game.engine.HitArea;
import game.engine.Label;
import game.engine.SceneLoader;
import game.engine.SpritePool;

/**
 * The battle, scene 2, built by LevelManager from xml/levels/cardinal.tree. The map, towers and
 * monsters are drawn by GameMap; panel, effects and progress hold the battle state the towers and
 * monsters report to. The back key opens and closes popup 0 (Game.pool); a confirmed popup 0
 * comes back as event type 12 with data 0 and returns to the menu, as on the help screen.
 */
public class ShopScene extends SceneLoader {
	public static ShopScene instance;
	public static Panel panel = new Panel();
	public static Effects effects = new Effects();
	public static WaveCounter progress = new WaveCounter();
	/**
	 * Switches for the particle and tower passes of GameMap.draw.
	 */
	public static boolean particlesEnabled = true;
	public static boolean towersEnabled = true;

	public ShopScene() {
		instance = this;
	}

	/**
	 * Anchor 6 is the map marker, in map coordinates (transformPoint turns it into a screen
	 * point). Other anchors number the battle buttons in tree order and give the centre of that
	 * button; without one out gets -1, -1, which InformerScreen centres on the screen.
	 */
	public void getAnchorPosition(int id, float[] out) {
		if (id == 6) {
			out[0] = GameMap.instance.markerX;
			out[1] = GameMap.instance.markerY;
		} else if (id >= 0 && id < this.controls.length) {
			HitArea button = this.controls[id];
			out[0] = button.getX() - button.getOffsetX() + button.getWidth() / 2.0F;
			out[1] = button.getY() - button.getOffsetY() + button.getHeight() / 2.0F;
		} else {
			out[0] = -1.0F;
			out[1] = -1.0F;
		}
	}

	/**
	 * Map point to screen point with the map zoom and pan, into out[0] and out[1].
	 */
	public void transformPoint(float x, float y, float[] out) {
		out[0] = x * GameMap.zoomScale + GameMap.offsetX;
		out[1] = y * GameMap.zoomScale + GameMap.offsetY;
	}

	/**
	 * Called by SaveManager.saveAll: while the battle is loaded its save slot is written.
	 */
	public void flush() {
		if (this.isLoaded()) {
			Game.listener.loadActive();
		}
	}

	@Override
	public void onLoaded() {
		// The gem allowances can have changed since the last battle.
		GemPanel.instance.loadLevel();
		GemPanel.instance.createSlots();
		UnlockChecker.resetScores();
	}

	@Override
	public void onResume() {
		FireController.instance.setCurrentSlot(R.raw.smus_t1, true);
	}

	@Override
	public void unload() {
		effects.clear();
		panel.reset();
		GemPanel.instance.releaseViews();
		super.unload();
	}

	@Override
	public void onDraw() {
		Engine.renderer.onModeSet(0);
		// The shake moves only the map; the panel sprites stay in place.
		int baseX = Engine.offsetX;
		int baseY = Engine.offsetY;
		Engine.offsetX = baseX + (int) panel.shakeX;
		Engine.offsetY = baseY + (int) panel.shakeY;
		GameMap.instance.draw(0);
		GameMap.instance.draw(1);
		Engine.offsetX = baseX;
		Engine.offsetY = baseY;
		for (int i = 0; i < this.spriteIds.length; i++) {
			if (this.spriteIds[i] >= 0) {
				SpritePool.drawDispatch(this.spriteIds[i]);
			}
		}
		for (int i = 0; i < this.texts.length; i++) {
			this.texts[i].draw();
		}
		for (int i = 0; i < this.rasterTexts.length; i++) {
			this.rasterTexts[i].show();
		}
		effects.draw();
		GemPanel.instance.hideEffect();
		CardLevelScreen.instance.onDraw();
		InformerScreen.instance.onDraw();
		this.limitFrameRate(34);
	}

	@Override
	public void onUpdate(float delta) {
		updateSprites(delta);
		panel.update(delta);
		effects.update(delta);
		GemPanel.instance.updateDrag(delta);
		CardLevelScreen.instance.update(delta);
		InformerScreen.instance.update(delta);
	}

	@Override
	public boolean onEvent(QueuedEvent event) {
		InformerScreen.instance.onEvent(event);
		// Key up of the back key (code 4).
		if (event.type == 8 && event.data == 4) {
			FireController.instance.playSound(R.raw.btn_press);
			if (!Game.pool.isPlaying()) {
				Game.pool.play(0);
			} else {
				Game.pool.stop();
			}
		}
		if (event.type == 12 && event.data == 0) {
			GameScreen.currentStage = -1;
			Game.currentScreen.sendState((byte) 1);
		}
		// A tap on a monster opens its card until the monster dies or leaves.
		if (event.type == 2) {
			GameMap.instance.toMapCoords(event.x, event.y);
			int monster = MonsterManager.instance.findMonsterAt(GameMap.instance.cursorX, GameMap.instance.cursorY);
			if (monster != -1) {
				effects.watch(monster);
			}
		}
		return false;
	}

	/**
	 * The battle panel state the towers read and drive: the tower picked in the panel and the
	 * shake of the map view.
	 */
	public static class Panel {
		private int selectedSlot = -1;
		private float shakeStrength = 0.0F;
		private float shakeTime = 0.0F;
		/**
		 * Current shake offset in screen pixels, 0 while the view is still.
		 */
		public float shakeX = 0.0F;
		public float shakeY = 0.0F;

		public int getSelectedSlot() {
			return this.selectedSlot;
		}

		/**
		 * Dropping the selection (-1) also closes the tower card.
		 */
		public void setSelectedSlot(int slot) {
			this.selectedSlot = slot;
			if (slot == -1) {
				CardLevelScreen.instance.reset();
			}
		}

		/**
		 * A spent one-shot tower leaves the panel before TowerWorld frees its slot.
		 */
		public void onTowerConsumed(int slot) {
			if (this.selectedSlot == slot) {
				this.setSelectedSlot(-1);
			}
		}

		/**
		 * Shakes the map by up to strength scaled pixels for time seconds. A running shake keeps
		 * the larger strength and the longer time.
		 */
		public void shake(float strength, float time) {
			this.shakeStrength = Math.max(this.shakeStrength, strength);
			this.shakeTime = Math.max(this.shakeTime, time);
		}

		/**
		 * Shows the tower's new level at the screen point, e.g. level 2 after its first step.
		 */
		public void showLevelUp(int level, float x, float y) {
			effects.spawnText(String.valueOf(level), x, y, 0xFFFFE060);
		}

		public void update(float delta) {
			if (this.shakeTime > 0.0F) {
				this.shakeTime -= delta;
				float range = this.shakeStrength * Engine.scaleX;
				this.shakeX = ((float) Math.random() * 2.0F - 1.0F) * range;
				this.shakeY = ((float) Math.random() * 2.0F - 1.0F) * range;
			}
			if (this.shakeTime <= 0.0F) {
				this.shakeTime = 0.0F;
				this.shakeStrength = 0.0F;
				this.shakeX = 0.0F;
				this.shakeY = 0.0F;
			}
		}

		public void reset() {
			this.selectedSlot = -1;
			this.shakeTime = 0.0F;
			this.update(0.0F);
		}
	}

	/**
	 * Short text popups over the battle, the monster whose card is open, and the damage total
	 * that UnlockChecker's damage share conditions divide by.
	 */
	public static class Effects {
		private static final float POPUP_TIME = 1.0F;
		private Label[] popups = new Label[8];
		private float[] timeLeft = new float[8];
		/**
		 * Monster index whose card is open, -1 for none.
		 */
		private int watched = -1;

		/**
		 * Opens the card of the monster and keeps it open while the monster lives.
		 */
		public void watch(int monster) {
			this.watched = monster;
			CardLevelScreen.instance.beginPreview(monster);
		}

		/**
		 * The monster is dying: its card closes if it is still the one shown (card state 4).
		 */
		public void stopEffect(int monster) {
			if (monster == this.watched) {
				this.watched = -1;
				if (CardLevelScreen.instance.getState() == 4) {
					CardLevelScreen.instance.reset();
				}
			}
		}

		/**
		 * The monster's slot is being freed (it reached the exit).
		 */
		public void releaseEffect(int monster) {
			this.stopEffect(monster);
		}

		/**
		 * A popup at a map point. A kind of 0 or more shows "+kind"; a negative kind shows a damage
		 * multiplier, -(m + 1) for "xm", so -3 is "x2".
		 */
		public void spawnPopup(int kind, int x, float y) {
			float sx = x * GameMap.zoomScale + GameMap.offsetX;
			float sy = y * GameMap.zoomScale + GameMap.offsetY;
			if (kind < 0) {
				this.spawnText("x" + (-kind - 1), sx, sy, 0xFFFF8040);
			} else {
				this.spawnText("+" + kind, sx, sy, 0xFFFFE060);
			}
		}

		public void addDamageStat(float damage) {
			UnlockChecker.totalWeight += damage;
		}

		/**
		 * Shows text at a screen point; it rises and fades out over a second. With all eight
		 * popups in use the one closest to its end is replaced.
		 */
		public void spawnText(String text, float x, float y, int color) {
			int slot = 0;
			for (int i = 0; i < this.popups.length; i++) {
				if (this.popups[i] == null) {
					slot = i;
					break;
				}
				if (this.timeLeft[i] < this.timeLeft[slot]) {
					slot = i;
				}
			}
			if (this.popups[slot] != null) {
				this.popups[slot].recycle();
			}
			Label label = new Label();
			LanguageTable.translate("fonts/mainfont.ttf");
			label.setText("fonts/mainfont.ttf");
			label.setTransform(26.0F * Engine.scaleX, color, 1);
			label.setShadow(0xA0000000, (int) (3.0F * Engine.scaleX), 0.0F, null, null);
			label.setTextMeasured(text);
			label.setOrigin(Math.round(x), Math.round(y));
			this.popups[slot] = label;
			this.timeLeft[slot] = POPUP_TIME;
		}

		public void update(float delta) {
			for (int i = 0; i < this.popups.length; i++) {
				Label label = this.popups[i];
				if (label == null) {
					continue;
				}
				this.timeLeft[i] -= delta;
				if (this.timeLeft[i] <= 0.0F) {
					label.recycle();
					this.popups[i] = null;
					continue;
				}
				// Rises 40 scaled pixels a second and fades over its last 0.3 seconds.
				label.setOrigin(label.getOriginX(), label.getOriginY() - 40.0F * Engine.scaleX * delta);
				label.setOpacity(Math.min(1.0F, this.timeLeft[i] / 0.3F));
			}
		}

		public void draw() {
			for (int i = 0; i < this.popups.length; i++) {
				if (this.popups[i] != null) {
					this.popups[i].show();
				}
			}
		}

		public void clear() {
			for (int i = 0; i < this.popups.length; i++) {
				if (this.popups[i] != null) {
					this.popups[i].recycle();
					this.popups[i] = null;
				}
			}
			this.watched = -1;
		}
	}

	/**
	 * Wave progress of the battle, read by UnlockChecker's wave condition.
	 */
	public static class WaveCounter {
		/**
		 * The wave now running, counted from 1.
		 */
		public int getCount() {
			return WaveGenerator.instance.progress.level;
		}
	}
}
