package game.mythdefdf;

import app.core.InputHandler.QueuedEvent;
import app.i18n.LanguageTable;
import game.engine.Engine;
import game.engine.HitArea;
import game.engine.Label;
import game.engine.ProgressSlot;
import game.engine.SceneLoader;
import game.engine.SpritePool;
import game.engine.Transform2D;

/**
 * The battle, scene 2, built by LevelManager from xml/levels/cardinal.tree. The map, towers and
 * monsters are drawn by GameMap; panel, effects and progress hold the battle state the towers and
 * monsters report to. The back key opens and closes popup 0 (Game.popup); a confirmed popup 0
 * comes back as event type 12 with data 0 and returns to the menu, as on the help screen.
 * <p>
 * A battle plays the stage GameScreen picked (a StageTable code, or a special battle 1001/1002)
 * on the whole map, fitted left of a column of controls: the wave button starts the next wave at
 * once, the build buttons pick the tower a tap on a free tile builds, sell and gems act on the
 * tower whose card is open. Gold pays for towers and upgrade cards and comes from kills; every
 * monster that reaches a drain costs a life. The battle is won when WaveGenerator has sent every
 * wave and the field is empty (gems, prize and stage progress go to the save, popup 2) and lost
 * when the lives run out (popup 3); either popup leads back to the menu.
 */
public class ShopScene extends SceneLoader {
	/** Control indices, in cardinal.tree order. */
	private static final int BTN_WAVE = 0;
	private static final int BTN_SELL = 1;
	private static final int BTN_GEMS = 2;
	/**
	 * Build button i is control BTN_BUILD + i, so controls 3 to 13 follow BUILD_TYPES order.
	 */
	private static final int BTN_BUILD = 3;
	/** Tower types the build buttons offer, in button order: the types nothing is upgraded from. */
	private static final int[] BUILD_TYPES = {0, 3, 5, 11, 14, 24, 25, 26, 27, 28, 23};
	/** Sprites: the control column backdrop and the frame behind the picked build button. */
	private static final int SPR_PANEL = 0;
	private static final int SPR_PICK = 1;
	/** Raster texts: gold, lives, wave, the popup line, then one price per build button. */
	private static final int TXT_GOLD = 0;
	private static final int TXT_LIVES = 1;
	private static final int TXT_WAVE = 2;
	private static final int TXT_POPUP = 3;
	/**
	 * The price of build button i is raster text TXT_PRICE + i, texts 4 to 14.
	 */
	private static final int TXT_PRICE = 4;
	/** LanguageTable ids. */
	private static final int TEXT_GOLD = 20;
	private static final int TEXT_NO_GOLD = 24;
	private static final int TEXT_LIVES = 26;
	private static final int TEXT_WAVE = 27;
	private static final int TEXT_WON = 28;
	private static final int TEXT_LOST = 29;
	private static final int TEXT_LEAVE = 30;
	/** Popup ids (Game.popup): leave the battle, battle won, battle lost. */
	private static final int POPUP_LEAVE = 0;
	/**
	 * Confirming any of these three popups leaves the battle for the menu, in onEvent.
	 */
	private static final int POPUP_WON = 2;
	private static final int POPUP_LOST = 3;
	/** Difficulty (StageTable column 3) of the special battles 1001 and 1002. */
	private static final int[] SPECIAL_DIFFICULTY = {10, 14};
	/** Width of the control column in scaled pixels. */
	private static final float PANEL_WIDTH = 100.0F;

	public static ShopScene instance;
	/**
	 * These are static and outlive the scene. startBattle and unload clear them.
	 */
	public static Panel panel = new Panel();
	public static Effects effects = new Effects();
	public static WaveCounter progress = new WaveCounter();
	/**
	 * Switches for the particle and tower passes of GameMap.draw.
	 */
	public static boolean particlesEnabled = true;
	public static boolean towersEnabled = true;
	/**
	 * Gold of the running battle, lives left, and the outcome: 0 while it runs, 1 won, 2 lost.
	 */
	public static int gold = 0;
	/**
	 * Several escapes in one step can push lives below 0. refreshHud shows it as 0.
	 */
	public static int lives = 0;
	/**
	 * A non-zero outcome stops updateBattle and makes onEvent ignore everything but popup events.
	 */
	public static int outcome = 0;
	/** The battle played: its StageTable row (-1 for a special battle) and stage index. */
	private int row = -1;
	private int stageIndex = 0;
	/** The difficulty passed to WaveGenerator.startWave and computeReward. */
	private int difficulty = 1;
	/** The build button picked, as an index into BUILD_TYPES. */
	private int buildIndex = 0;
	/**
	 * These are reset to -1 in startBattle so the first refreshHud writes every line.
	 */
	private int shownGold = -1;
	private int shownLives = -1;
	private int shownWave = -1;

	public ShopScene() {
		instance = this;
	}

	/**
	 * Anchor 6 is the map marker, in map coordinates (transformPoint turns it into a screen
	 * point). Other anchors number the battle buttons in tree order and give the centre of that
	 * button; without one out gets -1, -1, which InformerScreen centres on the screen.
	 */
	public void getAnchorPosition(int id, float[] out) {
		// Id 6 is tested first, so it always means the marker even though control 6, a build
		// button, exists.
		if (id == 6) {
			out[0] = GameMap.instance.markerX;
			out[1] = GameMap.instance.markerY;
		} else if (id >= 0 && id < this.controls.length) {
			HitArea button = this.controls[id];
			// The position minus the offset gives the left and top edge, and half the size is
			// added to reach the centre.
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
		// For example, zoom 0.5 and offset 20 turn map x 100 into screen x 70.
		out[0] = x * GameMap.zoomScale + GameMap.offsetX;
		out[1] = y * GameMap.zoomScale + GameMap.offsetY;
	}

	/**
	 * Called by SaveManager.saveAll: while the battle is loaded its save slot is written.
	 */
	public void flush() {
		if (this.isLoaded()) {
			Game.saveManager.saveActive();
		}
	}

	@Override
	public void onLoaded() {
		// The gem allowances can have changed since the last battle.
		GemPanel.instance.loadLevel();
		GemPanel.instance.createSlots();
		UnlockChecker.resetScores();
		this.layout();
	}

	/**
	 * Fits the map left of the control column and lays the column out: gold, lives and wave at
	 * the top, the build buttons two to a row with their prices, gems beside the last one, and
	 * sell and wave at the bottom.
	 */
	private void layout() {
		float s = Engine.scaleX;
		float w = Engine.screenWidth;
		float h = Engine.screenHeight;
		float panel = PANEL_WIDTH * s;
		// This fits the 1196 x 780 map into the space left of the panel. A 1280 x 720 screen at
		// scale 1 gives min(1180/1196, 720/780) = 0.923.
		GameMap.zoomScale = Math.min((w - panel) / 1196.0F, h / 780.0F);
		// The leftover space is centred and rounded to whole pixels. In that example offsetX is 38
		// and offsetY is 0.
		GameMap.offsetX = Math.round((w - panel - 1196.0F * GameMap.zoomScale) / 2.0F);
		GameMap.offsetY = Math.round((h - 780.0F * GameMap.zoomScale) / 2.0F);
		SpritePool.setSize(this.spriteIds[SPR_PANEL], panel, h);
		SpritePool.setPosition(this.spriteIds[SPR_PANEL], w - panel, 0.0F);
		SpritePool.onChanged(this.spriteIds[SPR_PANEL]);
		// The two button columns sit at a quarter and three quarters of the panel width.
		float left = w - panel * 0.75F;
		float right = w - panel * 0.25F;
		this.placeText(TXT_GOLD, w - panel / 2.0F, 18.0F * s);
		this.placeText(TXT_LIVES, w - panel / 2.0F, 40.0F * s);
		this.placeText(TXT_WAVE, w - panel / 2.0F, 62.0F * s);
		this.placeText(TXT_POPUP, (w - panel) / 2.0F, h / 2.0F);
		for (int i = 0; i < BUILD_TYPES.length; i++) {
			// Buttons go two to a row, 56 scaled pixels apart, starting 100 down. Eleven types
			// fill six rows.
			float y = 100.0F * s + (i / 2) * 56.0F * s;
			float x = i % 2 == 0 ? left : right;
			this.placeButton(BTN_BUILD + i, x, y);
			this.placeText(TXT_PRICE + i, x, y + 26.0F * s);
			this.rasterTexts[TXT_PRICE + i].setTextMeasured(String.valueOf(RenderTables.intValues[BUILD_TYPES[i] * 35 + 11]));
		}
		// With an odd number of build types, row length / 2 is the last row, whose right spot is
		// free. An even number would put gems alone on a new row.
		this.placeButton(BTN_GEMS, right, 100.0F * s + (BUILD_TYPES.length / 2) * 56.0F * s);
		this.placeButton(BTN_SELL, left, h - 30.0F * s);
		this.placeButton(BTN_WAVE, right, h - 30.0F * s);
	}

	/** Puts a button's centre (its pivot is centred) at x, y. */
	private void placeButton(int button, float x, float y) {
		int sprite = ((ProgressSlot) this.controls[button]).getSlotIndex();
		SpritePool.setPosition(sprite, Math.round(x), Math.round(y));
		SpritePool.onChanged(sprite);
	}

	/** Puts a raster text's anchor at x with its baseline set so the text is centred on y. */
	private void placeText(int text, float x, float y) {
		Label label = this.rasterTexts[text];
		label.setOrigin(Math.round(x), Math.round(y + label.getTextHeight() * 0.35F));
	}

	@Override
	public void onResume() {
		// Every resume starts the battle afresh.
		FireController.instance.setCurrentSlot(R.raw.smus_t1, true);
		this.startBattle();
	}

	/**
	 * Sets up the battle of the stage GameScreen picked (else the one in save value 3, else the
	 * first): the map and its paths, empty towers and monsters, the gem allowances, the waves of
	 * the stage's difficulty, the starting gold and lives.
	 */
	private void startBattle() {
		int stage = GameScreen.currentStage != -1 ? GameScreen.currentStage : Game.saveManager.currentData().get(3);
		// An unknown stage falls back to the first stage of the table.
		if (Levels.getMap(stage) == null) {
			stage = StageTable.stageTable[0][0];
		}
		// levelOf gives -1 for a special battle, which has no row.
		this.row = Difficulty.levelOf(stage);
		// For example, special battle 1002 gives index 2, later used as its bit in BATTLES_WON.
		this.stageIndex = stage % 100;
		boolean boss = false;
		if (this.row != -1) {
			this.difficulty = WaveGenerator.lookupDifficulty(this.row, this.stageIndex);
			// Each stage takes 8 columns of its row. Column 5 not being -1 marks a boss stage.
			boss = StageTable.stageTable[this.row][this.stageIndex * 8 + 5] != -1;
		} else {
			// Any special battle other than SPECIAL_A gets the second difficulty.
			this.difficulty = SPECIAL_DIFFICULTY[stage == Levels.SPECIAL_A ? 0 : 1];
		}
		effects.clear();
		panel.reset();
		MonsterManager.instance.clearAll();
		TowerWorld.instance.clearLevel();
		GameMap.instance.setMarker(false, 0.0F, 0.0F);
		// Towers and monsters are cleared before the new map loads. computePaths runs only after
		// preset towers are placed, since they block tiles.
		GameMap.instance.loadLevel(stage);
		TowerWorld.instance.loadResources(false);
		MonsterManager.instance.reloadLevel(true, true);
		GameMap.instance.placePresetTowers();
		GameMap.instance.computePaths();
		// Loading resets the view; the battle shows the whole map.
		this.layout();
		GameMap.instance.update(0.0F);
		GemPanel.instance.loadLevel();
		UnlockChecker.resetScores();
		WaveGenerator.instance.startWave(this.row, this.difficulty, boss);
		gold = Economy.startGold;
		lives = Economy.startLives;
		outcome = 0;
		this.shownGold = -1;
		this.shownLives = -1;
		this.shownWave = -1;
		// This runs after layout, so the frame lands on the button's new position.
		this.pickBuild(this.buildIndex);
		this.refreshHud();
		// The draw list is built once before the first frame draws it.
		GameMap.instance.computeRepaintList();
	}

	@Override
	public void unload() {
		effects.clear();
		panel.reset();
		// Views and handles are released only after entities are cleared. super.unload comes last.
		GemPanel.instance.releaseViews();
		MonsterManager.instance.clearAll();
		TowerWorld.instance.clearLevel();
		GameMap.instance.setMarker(false, 0.0F, 0.0F);
		GameMap.instance.clear();
		TowerWorld.instance.releaseTables();
		MonsterManager.instance.releaseHandles();
		super.unload();
	}

	@Override
	public void onDraw() {
		Engine.renderer.fillScreen(0);
		// The map is drawn in map pixels through the view's zoom and pan; the shake moves only
		// the map, the panel sprites stay in place.
		Transform2D view = Engine.renderer;
		view.save();
		// The shake is added only inside save/restore, so it never moves the panel.
		view.x = GameMap.offsetX + panel.shakeX;
		view.y = GameMap.offsetY + panel.shakeY;
		view.scaleX = GameMap.zoomScale;
		view.scaleY = GameMap.zoomScale;
		view.onChanged();
		GameMap.instance.drawSurfaces();
		GameMap.instance.drawBackgroundSprites();
		for (int path = 0; path < GameMap.instance.pathCount; path++) {
			GameMap.instance.drawPath(GameMap.instance.starts[path], path);
		}
		// Layer 0, then health bars and layer 0 effects, then layer 1, so health bars sit between
		// the two layers.
		GameMap.instance.draw(0);
		MonsterManager.instance.drawHealthBars();
		TowerWorld.instance.drawEffects(0);
		GameMap.instance.draw(1);
		TowerWorld.instance.drawEffects(1);
		GameMap.instance.drawOverlay();
		// The view is restored before the panel sprites, which are placed in screen pixels.
		view.restore();
		for (int i = 0; i < this.spriteIds.length; i++) {
			if (this.spriteIds[i] >= 0) {
				SpritePool.drawDispatch(this.spriteIds[i]);
			}
		}
		for (int i = 0; i < this.controls.length; i++) {
			if (this.controls[i].visible) {
				SpritePool.drawDispatch(((ProgressSlot) this.controls[i]).getSlotIndex());
			}
		}
		for (int i = 0; i < this.texts.length; i++) {
			this.texts[i].draw();
		}
		// The popup line shows only while a popup holds the input.
		this.rasterTexts[TXT_POPUP].visible = Game.popup.isCaptured();
		for (int i = 0; i < this.rasterTexts.length; i++) {
			this.rasterTexts[i].show();
		}
		effects.draw();
		GemPanel.instance.drawCursor();
		CardLevelScreen.instance.onDraw();
		InformerScreen.instance.onDraw();
		this.limitFrameRate(34);
	}

	@Override
	public void onUpdate(float delta) {
		updateSprites(delta);
		// The battle stands still while a popup is open and once it is decided.
		if (outcome == 0 && !Game.popup.isCaptured()) {
			this.updateBattle(delta);
		}
		panel.update(delta);
		effects.update(delta);
		GemPanel.instance.updateDrag(delta);
		CardLevelScreen.instance.update(delta);
		InformerScreen.instance.update(delta);
		// This runs even while the battle is paused, so a sale or a card purchase shows at once.
		this.refreshHud();
	}

	/**
	 * One step of the battle: the map, towers (a visible marker calls the mortars), monsters,
	 * then the waves; 1 from WaveGenerator.tick is a wave sent, 2 every wave done and the field
	 * empty.
	 */
	private void updateBattle(float delta) {
		GameMap.instance.update(delta);
		if (GameMap.instance.isMarkerVisible()) {
			// The mortars are told to fire before the tower update that acts on it.
			TowerWorld.instance.fireMortar();
		}
		TowerWorld.instance.update(delta);
		MonsterManager.instance.updateAll(delta, true);
		MonsterManager.instance.updateInBounds();
		ParticleSystem.instance.update(delta);
		FireController.instance.update(delta);
		// The draw list is rebuilt before anything else can end the battle, so it never holds a
		// monster freed this step.
		GameMap.instance.computeRepaintList();
		// Lives are checked before the waves. A step that loses the last life and ends the last
		// wave counts as lost.
		if (lives <= 0) {
			this.lose();
			return;
		}
		int wave = WaveGenerator.instance.tick(delta);
		if (wave == 1) {
			UnlockChecker.checkUnlock(1, true);
		} else if (wave == 2) {
			this.win();
		}
	}

	/**
	 * The stage is won: gems (WaveGenerator.chooseWave, a count of one gem colour), the prize in
	 * the save's currency, the stage's completion in its row's progress value (a special battle's
	 * in Difficulty.BATTLES_WON), the won battle count (save value 16) and the achievements it
	 * meets; the save is written.
	 */
	private void win() {
		outcome = 1;
		SaveManager.SaveData data = Game.saveManager.currentData();
		WaveInfo gems = WaveGenerator.chooseWave();
		// Only gem indices below 6 also count in letters.
		data.counters[gems.index] += gems.count;
		if (gems.index < 6) {
			data.letters[gems.index] += (char) gems.count;
		}
		int prize = WaveGenerator.instance.computeReward(this.difficulty);
		// Save value 2 holds the currency.
		data.set(2, data.get(2) + prize);
		if (this.row != -1) {
			// The flag is read before writing. The win that completes the normal round lands in
			// the low half, and later wins go to the high half.
			boolean flag = PackedValues.isFlagSet(this.row);
			// Progress only rises. With 4 done, winning index 2 changes nothing, while winning
			// index 4 makes it 5.
			if (PackedValues.getHalfValue(flag, this.row) < this.stageIndex + 1) {
				int packed = data.get(5 + this.row);
				// The other half is kept. For example, 0x00020007 after a flagged win of index 2
				// becomes 0x00030007.
				packed = flag ? (packed & 0xFFFF) | (this.stageIndex + 1) << 16 : (packed & 0xFFFF0000) | (this.stageIndex + 1);
				data.set(5 + this.row, packed);
			}
		} else {
			// This sets bit stageIndex: 1001 sets 2 and 1002 sets 4.
			data.set(Difficulty.BATTLES_WON, data.get(Difficulty.BATTLES_WON) | 1 << this.stageIndex);
		}
		data.set(16, data.get(16) + 1);
		// Allowances are reloaded from the changed save values before the achievement check reads
		// them.
		GemPanel.instance.loadLevel();
		UnlockChecker.checkUnlock(0, true);
		// The save is written only after every value has been set.
		Game.saveManager.saveActive();
		InformerScreen.instance.showTitleMessage();
		// The prize text is centred over the map, 50 scaled pixels above the middle.
		effects.spawnText("+" + prize, (Engine.screenWidth - PANEL_WIDTH * Engine.scaleX) / 2.0F, Engine.screenHeight / 2.0F - 50.0F * Engine.scaleX, 0xFFFFE060);
		this.showPopup(POPUP_WON, TEXT_WON);
	}

	/** The lives ran out: the battle is lost and nothing is saved. */
	private void lose() {
		// Gold, gems and progress from a lost battle are never written.
		outcome = 2;
		this.showPopup(POPUP_LOST, TEXT_LOST);
	}

	private void showPopup(int id, int text) {
		this.rasterTexts[TXT_POPUP].setTextMeasured(LanguageTable.getText(text));
		Game.popup.play(id);
	}

	/** Rewrites the gold, lives and wave lines when they change. */
	private void refreshHud() {
		if (gold != this.shownGold) {
			this.shownGold = gold;
			this.rasterTexts[TXT_GOLD].setTextMeasured(String.format(LanguageTable.getText(TEXT_GOLD), gold));
			CardLevelScreen.instance.setGold(gold);
		}
		if (lives != this.shownLives) {
			this.shownLives = lives;
			this.rasterTexts[TXT_LIVES].setTextMeasured(String.format(LanguageTable.getText(TEXT_LIVES), Math.max(lives, 0)));
		}
		WaveProgress waves = WaveGenerator.instance.progress;
		if (waves.spawned != this.shownWave) {
			this.shownWave = waves.spawned;
			this.rasterTexts[TXT_WAVE].setTextMeasured(String.format(LanguageTable.getText(TEXT_WAVE), waves.spawned, waves.waveCount));
		}
		for (int i = 0; i < BUILD_TYPES.length; i++) {
			// Reason 0 means the tower can be built. Closed types are dimmed but still selectable,
			// and build shows the reason.
			boolean open = TowerWorld.instance.getDisabledReason(BUILD_TYPES[i]) == 0;
			SpritePool.alpha[((ProgressSlot) this.controls[BTN_BUILD + i]).getSlotIndex()] = open ? 1.0F : 0.4F;
		}
		boolean picked = panel.getSelectedSlot() != -1;
		// Hidden controls are skipped by onControl, so taps on those spots reach the card or the
		// map.
		this.controls[BTN_SELL].visible = picked;
		this.controls[BTN_GEMS].visible = picked;
	}

	/** Picks a build button: the frame moves behind it. */
	private void pickBuild(int index) {
		this.buildIndex = index;
		int button = ((ProgressSlot) this.controls[BTN_BUILD + index]).getSlotIndex();
		int frame = this.spriteIds[SPR_PICK];
		SpritePool.setPosition(frame, SpritePool.posX[button], SpritePool.posY[button]);
		SpritePool.onChanged(frame);
	}

	/**
	 * Builds the picked tower on a tile: the tile must be free ground, the tower's set open, the
	 * price paid from the gold, and (for anything but a trap, which monsters walk over) every path
	 * must stay open; a refused tile shows the paths. Returns the slot, or -1.
	 */
	public int build(int tile) {
		int type = BUILD_TYPES[this.buildIndex];
		GameMap map = GameMap.instance;
		// A negative tile means the tap missed the map. An occupied tile or one that cannot be
		// built on is refused silently.
		if (tile < 0 || TowerWorld.instance.type[tile] != -1 || !map.isBuildable(tile)) {
			return -1;
		}
		int reason = TowerWorld.instance.getDisabledReason(type);
		// This is the tile centre in map pixels, 23 columns of 52 (23 * 52 = 1196), turned into
		// screen pixels. Tile 47 gives (78, 130).
		float x = (tile % 23 * 52 + 26) * GameMap.zoomScale + GameMap.offsetX;
		float y = (tile / 23 * 52 + 26) * GameMap.zoomScale + GameMap.offsetY;
		if (reason != 0) {
			InformerScreen.instance.showMessage(reason, x, y, 1);
			return -1;
		}
		int price = RenderTables.intValues[type * 35 + 11];
		if (gold < price) {
			InformerScreen.instance.showMessage(TEXT_NO_GOLD, x, y, 1);
			return -1;
		}
		boolean trap = RenderTables.intValues[type * 35 + 34] == 1;
		// A trap may sit on a path but not on a start or a drain. Any other tower must leave every
		// path open.
		if (trap ? map.isStart(tile) || map.isDrain(tile) : !map.keepsPathsOpen(tile)) {
			for (int path = 0; path < map.pathCount; path++) {
				map.setPathHighlight(path, 1.5F);
			}
			return -1;
		}
		// Gold is taken only after every check has passed.
		gold -= price;
		TowerWorld.instance.spawnAt(type, tile);
		// Paths are recomputed because the new tower may block tiles.
		map.computePaths();
		map.renderSurfaces();
		FireController.instance.playSound(R.raw.btn_press);
		return tile;
	}

	/** Sells the tower whose card is open; its sale value (TowerWorld.refundValue) comes back as gold. */
	private void sell() {
		int slot = panel.getSelectedSlot();
		if (slot == -1 || TowerWorld.instance.type[slot] == -1) {
			return;
		}
		// The refund is truncated to whole gold.
		int refund = (int) TowerWorld.instance.refundValue[slot];
		gold += refund;
		effects.spawnPopup(refund, Math.round(TowerWorld.instance.posX[slot]), TowerWorld.instance.posY[slot]);
		// The tower is removed before computePaths, so its tile counts as open. Clearing the
		// selection also closes the card.
		TowerWorld.instance.removeEntity(slot);
		panel.setSelectedSlot(-1);
		GameMap.instance.computePaths();
		GameMap.instance.renderSurfaces();
	}

	/** Opens the card of a tower: its upgrade cards, if any; sell and gems act on it. */
	private void selectTower(int slot) {
		panel.setSelectedSlot(slot);
		CardLevelScreen.instance.setGold(gold);
		CardLevelScreen.instance.beginPlay(slot, false);
	}

	/**
	 * Acts on what the tower card returned: 1 an upgrade card picked (its price is paid and the
	 * tower becomes that type), 2 a gem socket picked (6 takes the gem back), 4 the button beside
	 * a card (the card type's panel opens).
	 */
	private void takeCardResult() {
		CardLevelScreen card = CardLevelScreen.instance;
		int result = card.takeResult();
		int code = card.getResultCode();
		int slot = panel.getSelectedSlot();
		if (result == 1 && slot != -1) {
			// code is the type the tower becomes, priced by that type's column 11. Without enough
			// gold, nothing changes and the card stays open.
			int price = RenderTables.intValues[code * 35 + 11];
			if (gold >= price) {
				gold -= price;
				TowerWorld.instance.changeType(slot, code);
				TowerWorld.instance.spawnDeathEffect(slot);
				GameMap.instance.computePaths();
				GameMap.instance.renderSurfaces();
				panel.setSelectedSlot(-1);
			}
		} else if (result == 2 && slot != -1 && code != -1) {
			// Code 6 takes the gem back. Any other code is the gem placed.
			if (code == 6) {
				GemPanel.instance.removeGem(slot);
			} else {
				GemPanel.instance.placeGem(slot, code, true);
			}
			GameMap.instance.renderSurfaces();
		} else if (result == 4) {
			card.beginTargeting(code);
		}
	}

	/**
	 * A tap on the map: a tower opens its card, a monster its card; with a mortar's card open the
	 * tap sets the mortar's marker; with any other card open the tap closes it; else the picked
	 * tower is built on the tile.
	 */
	private void tapMap(float x, float y) {
		GameMap map = GameMap.instance;
		int tile = map.tileAtScreen(x, y);
		float mapX = map.cursorX;
		float mapY = map.cursorY;
		// Towers are tested before monsters, so a tap on both opens the tower.
		int tower = TowerWorld.instance.findEntityAt(mapX, mapY, -1);
		if (tower != -1) {
			this.selectTower(tower);
			return;
		}
		int monster = MonsterManager.instance.findMonsterAt(mapX, mapY);
		if (monster != -1) {
			effects.watch(monster);
			return;
		}
		int picked = panel.getSelectedSlot();
		if (picked != -1) {
			// Type 16 is the mortar. Its card stays open while the marker moves.
			if (TowerWorld.instance.type[picked] == 16) {
				map.setMarker(true, mapX, mapY);
			} else {
				panel.setSelectedSlot(-1);
			}
			return;
		}
		// A tap off the map gives a negative tile, which build refuses.
		this.build(tile);
	}

	/** True when the screen point is on the map rather than the control column. */
	private boolean onMap(float x, float y) {
		return x < Engine.screenWidth - PANEL_WIDTH * Engine.scaleX;
	}

	/**
	 * True when the screen point is on a shown control (the bounds HitArea.hitTest uses, without
	 * the press it starts).
	 */
	private boolean onControl(float x, float y) {
		for (int i = 0; i < this.controls.length; i++) {
			HitArea area = this.controls[i];
			float left = (int) area.getX() - (int) area.getOffsetX();
			float top = (int) area.getY() - (int) area.getOffsetY();
			if (area.visible && left <= x && left + (int) area.getWidth() > x && top <= y && top + (int) area.getHeight() > y) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onEvent(QueuedEvent event) {
		// InformerScreen sees every event, even after the battle is decided.
		InformerScreen.instance.onEvent(event);
		// Key up of the back key (code 4).
		if (event.type == 8 && event.data == 4) {
			FireController.instance.playSound(R.raw.btn_press);
			// With a popup playing, the back key closes it only while the battle runs. The won and
			// lost popups stay.
			if (!Game.popup.isPlaying()) {
				this.showPopup(POPUP_LEAVE, TEXT_LEAVE);
			} else if (outcome == 0) {
				Game.popup.stop();
			}
		}
		// This is handled before the outcome check, so the won and lost popups can still leave.
		// currentStage -1 makes the next battle read save value 3.
		if (event.type == 12 && (event.data == POPUP_LEAVE || event.data == POPUP_WON || event.data == POPUP_LOST)) {
			GameScreen.currentStage = -1;
			Game.bootstrap.sendState((byte) 1);
			return false;
		}
		if (outcome != 0) {
			return false;
		}
		// A button's press has played out (SceneLoader command 10 with the control index).
		if (event.type == 10) {
			int button = event.data;
			FireController.instance.playSound(R.raw.btn_press);
			if (button == BTN_WAVE) {
				// The wait before the next wave ends; WaveGenerator still sends it only onto an
				// empty field.
				WaveGenerator.instance.progress.timer = 0.0F;
			} else if (button == BTN_SELL) {
				this.sell();
			} else if (button == BTN_GEMS) {
				int slot = panel.getSelectedSlot();
				if (slot != -1) {
					float x = TowerWorld.instance.posX[slot] * GameMap.zoomScale + GameMap.offsetX;
					float y = TowerWorld.instance.posY[slot] * GameMap.zoomScale + GameMap.offsetY;
					CardLevelScreen.instance.openGemSlots(true, false, slot, x, y);
				}
			} else if (button >= BTN_BUILD && button < BTN_BUILD + BUILD_TYPES.length) {
				this.pickBuild(button - BTN_BUILD);
			}
			return false;
		}
		// Both event types reach an open card, but only type 2 reaches the map.
		if ((event.type == 1 || event.type == 2) && !this.onControl(event.x, event.y)) {
			CardLevelScreen card = CardLevelScreen.instance;
			// Card state 0 means no card is open.
			if (card.getState() != 0) {
				card.onTouch(event.x, event.y, event.type);
				this.takeCardResult();
			} else if (event.type == 2 && this.onMap(event.x, event.y)) {
				this.tapMap(event.x, event.y);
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
			// A running 3 px, 0.2 s shake hit by a 2 px, 0.5 s one becomes 3 px for 0.5 s.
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
				// Each update picks a new random offset between -range and range on both axes.
				float range = this.shakeStrength * Engine.scaleX;
				this.shakeX = ((float) Math.random() * 2.0F - 1.0F) * range;
				this.shakeY = ((float) Math.random() * 2.0F - 1.0F) * range;
			}
			// This is a separate test so the offset is zeroed in the same update the time runs
			// out.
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
			// With no shake time left, this update zeroes the offset and strength.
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
		 * The monster is dying: its reward is credited to the battle's gold, and its card closes
		 * if it is still the one shown (card state 4).
		 */
		public void onMonsterKilled(int monster) {
			int reward = MonsterManager.instance.reward[monster];
			gold += reward;
			this.spawnPopup(reward, Math.round(MonsterManager.instance.posX[monster]), MonsterManager.instance.posY[monster]);
			this.closeCard(monster);
		}

		private void closeCard(int monster) {
			if (monster == this.watched) {
				this.watched = -1;
				if (CardLevelScreen.instance.getState() == 4) {
					CardLevelScreen.instance.reset();
				}
			}
		}

		/**
		 * The monster's slot is being freed: it reached the exit, which costs a life.
		 */
		public void onMonsterEscaped(int monster) {
			// Lives may fall below 0 here. updateBattle treats 0 or less as lost.
			lives--;
			this.closeCard(monster);
		}

		/**
		 * A popup at a map point. A kind of 0 or more shows "+kind"; a negative kind shows a damage
		 * multiplier, -(m + 1) for "xm", so -3 is "x2".
		 */
		public void spawnPopup(int kind, int x, float y) {
			// This is the same map-to-screen step as transformPoint.
			float sx = x * GameMap.zoomScale + GameMap.offsetX;
			float sy = y * GameMap.zoomScale + GameMap.offsetY;
			if (kind < 0) {
				this.spawnText("x" + (-kind - 1), sx, sy, 0xFFFF8040);
			} else {
				this.spawnText("+" + kind, sx, sy, 0xFFFFE060);
			}
		}

		public void addDamageStat(float damage) {
			UnlockChecker.totalDamage += damage;
		}

		/**
		 * Shows text at a screen point; it rises and fades out over a second. With all eight
		 * popups in use the one closest to its end is replaced.
		 */
		public void spawnText(String text, float x, float y, int color) {
			int slot = 0;
			// The first empty slot wins. With none empty, the slot with the least time left is
			// taken.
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
				// The replaced label is recycled before its slot is reused.
				this.popups[slot].recycle();
			}
			Label label = new Label();
			LanguageTable.translate("fonts/mainfont.ttf");
			label.setFont("fonts/mainfont.ttf");
			label.setTextStyle(26.0F * Engine.scaleX, color, 1);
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
				// Opacity stays 1 until 0.3 s are left. With 0.15 s left it is 0.5.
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
			// Only the watched index is forgotten here. The card itself is not reset.
			this.watched = -1;
		}
	}

	/**
	 * Wave progress of the battle, read by UnlockChecker's wave condition.
	 */
	public static class WaveCounter {
		/**
		 * The waves sent so far in this battle, so the wave now running counted from 1.
		 */
		public int getCount() {
			return WaveGenerator.instance.progress.spawned;
		}
	}
}
