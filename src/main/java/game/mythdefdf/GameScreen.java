package game.mythdefdf;

import app.core.InputHandler.QueuedEvent;
import app.i18n.LanguageTable;
import game.engine.Engine;
import game.engine.HitArea;
import game.engine.Label;
import game.engine.ProgressSlot;
import game.engine.SceneLoader;
import game.engine.SpritePool;

/**
 * The menu, scene 1, built by LevelManager from xml/levels/menu.tree. The back key opens and
 * closes popup 1 (Game.popup); a confirmed popup 1 comes back as event type 12 with data 1 and
 * ends the app. A level picked here is kept in currentStage for the battle scene.
 * <p>
 * The menu shows, ten to a page, the stages the save has opened: a world (a StageTable row whose
 * stage codes name that row, so rows 3 to 5, copies of row 1, are left out) opens once the normal
 * round of the world before it is done, and its stages are open up to the one after the last
 * completed (PackedValues). The shop panel lists the Economy.unitStats rows shown in the shop
 * (field 4 set), five to a page, each bought with the save's currency (value 2).
 */
public class GameScreen extends SceneLoader {
	/** Control indices, in menu.tree order; the word of button i is raster text i. */
	private static final int BTN_PREV = 0;
	private static final int BTN_NEXT = 1;
	private static final int BTN_SHOP = 2;
	private static final int BTN_HELP = 3;
	private static final int BTN_NEWS = 4;
	/**
	 * Stage buttons are 5 to 14, one per page slot. The five buy buttons follow at 15 to 19, so
	 * BUTTON_COUNT is 15 + 5.
	 */
	private static final int BTN_STAGE = 5;
	private static final int BTN_BUY = 15;
	private static final int BUTTON_COUNT = 20;
	/** Raster texts after the button words: shop row lines, currency, page title, popup question. */
	private static final int TXT_ROW = 20;
	/**
	 * The shop lines take texts 20 to 24, one per ROWS_PER_PAGE row.
	 */
	private static final int TXT_GOLD = 25;
	private static final int TXT_TITLE = 26;
	private static final int TXT_POPUP = 27;
	/**
	 * Must match the ten stage buttons and the five-by-two grid placed in onLoaded.
	 */
	private static final int STAGES_PER_PAGE = 10;
	/**
	 * Must match the five buy buttons and the five shop lines.
	 */
	private static final int ROWS_PER_PAGE = 5;
	/** LanguageTable ids of the menu words. */
	private static final int TEXT_SHOP = 16;
	private static final int TEXT_HELP = 17;
	private static final int TEXT_NEWS = 18;
	private static final int TEXT_BUY = 19;
	private static final int TEXT_GOLD = 20;
	private static final int TEXT_WORLD = 21;
	private static final int TEXT_UPGRADE = 22;
	private static final int TEXT_NO_GOLD = 24;
	private static final int TEXT_EXIT = 25;
	private static final int TEXT_OK = 335;
	/** Shop rows 0 and 1 free the Advanced and Elite tower sets. */
	private static final int TEXT_ADVANCED = 49;

	public static GameScreen instance;
	/**
	 * Level the battle scene starts; -1 while none is picked.
	 */
	public static int currentStage = -1;
	/**
	 * Set by the help screen when its popup 4 is confirmed, just before it switches back here.
	 */
	public static boolean isLoaded = false;
	/** Pages of opened stages: StageTable row, first stage index on the page, stages open in the row. */
	private int[][] pages = new int[0][];
	private int page = 0;
	/** The Economy.unitStats rows offered in the shop, in row order. */
	private int[] shopRows = null;
	private int shopPage = 0;
	private boolean shopOpen = false;
	/** Set once a scene switch is asked for, so further taps start nothing else. */
	private boolean leaving = false;

	public GameScreen() {
		instance = this;
	}

	/**
	 * Anchors number the menu buttons in tree order; out gets the centre of that button. Without
	 * such a button out gets -1, -1, which InformerScreen centres on the screen.
	 */
	public void getAnchorPosition(int id, float[] out) {
		// Ids outside the controls give -1, -1. out needs room for two values.
		if (id >= 0 && id < this.controls.length) {
			HitArea button = this.controls[id];
			// Subtracting the offset gives the left edge, and half the width is added to reach the
			// centre.
			out[0] = button.getX() - button.getOffsetX() + button.getWidth() / 2.0F;
			out[1] = button.getY() - button.getOffsetY() + button.getHeight() / 2.0F;
		} else {
			out[0] = -1.0F;
			out[1] = -1.0F;
		}
	}

	public void confirmExit() {
		Game.popup.play(1);
	}

	/**
	 * Keeps the level (1001 and 1002 are the special battles) and switches to the battle scene.
	 */
	public void selectLevel(int level) {
		currentStage = level;
		// From here, further taps start nothing until onResume clears the flag.
		this.leaving = true;
		Game.world.transitionTo((byte) 2);
	}

	/**
	 * Starts a stage of the current page: the save's value 3 keeps its code, which the battle reads.
	 */
	private void selectStage(int slot) {
		int row = this.pages[this.page][0];
		// A row keeps eight ints per stage with the code first. On a page starting at stage 10,
		// slot 3 reads stageTable[row][104].
		int code = StageTable.stageTable[row][(this.pages[this.page][1] + slot) * 8];
		// Written before the switch, so refreshStages turns back to this stage's page on return.
		Game.saveManager.currentData().set(3, code);
		this.selectLevel(code);
	}

	/**
	 * Buys one more of a shop row when it is under its cap and the currency covers the price: the
	 * count goes to the save's bytes, the price comes off value 2, and the slot is written.
	 */
	private void buy(int row) {
		SaveManager.SaveData data = Game.saveManager.currentData();
		int count = Economy.getSaveValue(row);
		// At the cap nothing happens. The buy button is hidden there anyway.
		if (count >= Economy.getUnitLimit(row)) {
			return;
		}
		// The price is that of the next unit, count + 1.
		int price = Economy.calcPrice(row, count + 1);
		// Short of currency, nothing changes and the message shows at the screen centre.
		if (data.get(2) < price) {
			InformerScreen.instance.showMessage(TEXT_NO_GOLD, Engine.screenWidth / 2, Engine.screenHeight / 2, 1);
			return;
		}
		data.set(2, data.get(2) - price);
		Economy.setSaveByte(row, count + 1);
		// Stats take the new count before the slot is written and the lines are redrawn.
		Economy.recomputeStats();
		Game.saveManager.saveActive();
		this.refreshShop();
	}

	/** A StageTable row is a world when its stage codes name that row. */
	private static boolean isWorld(int row) {
		return Difficulty.levelOf(StageTable.stageTable[row][0]) == row;
	}

	/** The first world is always open; each other opens when the one before has its flag set. */
	private static boolean isWorldOpen(int row) {
		// Rows that are not worlds are passed over, so a world after rows 3 to 5 waits on the
		// world before them.
		for (int before = row - 1; before >= 0; before--) {
			if (isWorld(before)) {
				return PackedValues.isFlagSet(before);
			}
		}
		// With no world before it, the row is the first world.
		return true;
	}

	/** The stages open in a world: one past those completed in its current round. */
	private static int openedStages(int row) {
		boolean flag = PackedValues.isFlagSet(row);
		// With 4 completed and a maximum of 20, 5 are open. Once 20 are completed, 20 stay open.
		return Math.min(PackedValues.getHalfValue(flag, row) + 1, Difficulty.maxAllowed(row));
	}

	/**
	 * Pages the opened stages, and turns to the page of the stage in the save's value 3 (the one
	 * played last), else to the last page.
	 */
	private void refreshStages() {
		// At most 64 pages. The count check below drops any further ones.
		int[][] list = new int[64][];
		int count = 0;
		int last = Game.saveManager.currentData().get(3);
		int lastRow = Difficulty.levelOf(last);
		// -1 marks that the last played stage's page is not found yet.
		this.page = -1;
		for (int row = 0; row < StageTable.stageTable.length; row++) {
			if (!isWorld(row) || !isWorldOpen(row)) {
				continue;
			}
			int opened = openedStages(row);
			// One page per ten opened stages: 23 opened gives pages starting at 0, 10 and 20.
			for (int first = 0; first < opened && count < list.length; first += STAGES_PER_PAGE) {
				// last % 100 = 14 selects the page starting at 10, but only when at least 15
				// stages are open.
				if (row == lastRow && last % 100 >= first && last % 100 < first + STAGES_PER_PAGE && last % 100 < opened) {
					this.page = count;
				}
				list[count++] = new int[] {row, first, opened};
			}
		}
		this.pages = new int[count][];
		System.arraycopy(list, 0, this.pages, 0, count);
		if (this.page == -1) {
			this.page = count - 1;
		}
	}

	/** Shows the current page: the stage numbers and the world title. */
	private void showStages() {
		int[] current = this.pages[this.page];
		for (int i = 0; i < STAGES_PER_PAGE; i++) {
			int stage = current[1] + i;
			// Stage buttons stay hidden while the shop is open, and past the opened count.
			this.setButton(BTN_STAGE + i, !this.shopOpen && stage < current[2]);
			if (stage < current[2]) {
				// Index 0 shows as 1.
				this.rasterTexts[BTN_STAGE + i].setTextMeasured(String.valueOf(stage + 1));
			}
		}
		int world = 0;
		// Only world rows are counted, so the skipped copies do not shift the number. The count is
		// 1-based.
		for (int row = 0; row <= current[0]; row++) {
			world += isWorld(row) ? 1 : 0;
		}
		// The arrows turn shop pages while the shop is open, stage pages otherwise.
		this.setButton(BTN_PREV, this.shopOpen ? this.shopPage > 0 : this.page > 0);
		// With 12 shop rows on page 1, (1 + 1) * 5 = 10 < 12, so next stays shown.
		this.setButton(BTN_NEXT, this.shopOpen ? (this.shopPage + 1) * ROWS_PER_PAGE < this.shopRows.length : this.page < this.pages.length - 1);
		this.rasterTexts[TXT_TITLE].setTextMeasured(this.shopOpen ? LanguageTable.getText(TEXT_SHOP) : String.format(LanguageTable.getText(TEXT_WORLD), world));
		this.rasterTexts[BTN_SHOP].setTextMeasured(LanguageTable.getText(this.shopOpen ? TEXT_OK : TEXT_SHOP));
	}

	/** Fills the shop lines of the current shop page and the currency. */
	private void refreshShop() {
		for (int i = 0; i < ROWS_PER_PAGE; i++) {
			int index = this.shopPage * ROWS_PER_PAGE + i;
			Label line = this.rasterTexts[TXT_ROW + i];
			// A closed shop hides every line, so this also runs when the shop closes.
			line.visible = this.shopOpen && index < this.shopRows.length;
			// Hidden first, and shown again only for a row under its cap.
			this.setButton(BTN_BUY + i, false);
			if (!line.visible) {
				continue;
			}
			int row = this.shopRows[index];
			int count = Economy.getSaveValue(row);
			int cap = Economy.getUnitLimit(row);
			// Rows 0 and 1 take texts 49 and 50. Other rows are numbered row + 1.
			String name = row < 2 ? LanguageTable.getText(TEXT_ADVANCED + row) : String.format(LanguageTable.getText(TEXT_UPGRADE), row + 1);
			String text = name + "   " + count + "/" + cap;
			if (count < cap) {
				text = text + "   " + Economy.calcPrice(row, count + 1);
				this.setButton(BTN_BUY + i, true);
			}
			line.setTextMeasured(text);
		}
		this.rasterTexts[TXT_GOLD].setTextMeasured(String.format(LanguageTable.getText(TEXT_GOLD), Game.saveManager.currentData().get(2)));
	}

	/** Shows the news button while NewsFeed has an item to show, with its headline as the word. */
	private void refreshNews() {
		NewsFeed feed = Game.world.getNewsFeed();
		this.setButton(BTN_NEWS, feed.canShow());
		String headline = feed.getHeadline();
		// An empty headline falls back to the plain news word.
		this.rasterTexts[BTN_NEWS].setTextMeasured(headline.length() > 0 ? headline : LanguageTable.getText(TEXT_NEWS));
		int image = feed.getImageId();
		if (image != -1) {
			int sprite = this.buttonSprite(BTN_NEWS);
			// The button's centre minus half its width is its left edge. The image sits 80 scaled
			// pixels left of that.
			SpritePool.posX[image] = SpritePool.posX[sprite] - SpritePool.width[sprite] / 2.0F - 80.0F * Engine.scaleX;
			SpritePool.posY[image] = SpritePool.posY[sprite] - SpritePool.height[sprite] / 2.0F;
			SpritePool.onChanged(image);
		}
	}

	private int buttonSprite(int button) {
		// Every button control is a ProgressSlot; any other control here makes this cast throw.
		return ((ProgressSlot) this.controls[button]).getSlotIndex();
	}

	private void setButton(int button, boolean shown) {
		this.controls[button].visible = shown;
		// The control and its word are always hidden or shown together.
		this.rasterTexts[button].visible = shown;
	}

	/** Puts a button's centre (its pivot is centred) and its word at x, y. */
	private void placeButton(int button, float x, float y) {
		int sprite = this.buttonSprite(button);
		// Sprites sit on whole pixels.
		SpritePool.setPosition(sprite, Math.round(x), Math.round(y));
		SpritePool.onChanged(sprite);
		this.placeText(button, x, y);
	}

	/** Puts a raster text's anchor at x with its baseline set so the text is centred on y. */
	private void placeText(int text, float x, float y) {
		Label label = this.rasterTexts[text];
		// With a text height of 40, the origin lands 14 below y.
		label.setOrigin(Math.round(x), Math.round(y + label.getTextHeight() * 0.35F));
	}

	/**
	 * Applies the current save again half a second later, for a slot that was just replaced (a
	 * restored profile whose current slot has no name yet).
	 */
	public void scheduleDelayedSetup() {
		Game.scheduler.schedule(this, new Runnable() {
			public void run() {
				GameScreen.this.applySave();
			}
		}, 0.5F);
	}

	/**
	 * Reads the upgrades, gem allowances and seen hints of the current save slot.
	 */
	private void applySave() {
		// Counts are loaded before the stats derived from them are recomputed.
		Economy.loadSave();
		Economy.recomputeStats();
		GemPanel.instance.loadLevel();
		InformerScreen.instance.applyProgress();
	}

	/**
	 * Lays the menu out for the screen: backdrop over all of it, page arrows at the sides, the
	 * stage grid (five by two) in the middle, help, news and shop
	 * along the bottom, and the shop panel over the middle.
	 */
	@Override
	public void onLoaded() {
		float s = Engine.scaleX;
		float w = Engine.screenWidth;
		float h = Engine.screenHeight;
		SpritePool.setSize(this.spriteIds[0], w, h);
		SpritePool.setPosition(this.spriteIds[0], 0.0F, 0.0F);
		// The panel leaves 80 scaled pixels at each side, 70 at the top and 80 at the bottom.
		SpritePool.setSize(this.spriteIds[1], w - 160.0F * s, h - 150.0F * s);
		SpritePool.setPosition(this.spriteIds[1], 80.0F * s, 70.0F * s);
		SpritePool.onChanged(this.spriteIds[0]);
		SpritePool.onChanged(this.spriteIds[1]);
		this.placeButton(BTN_PREV, 40.0F * s, h / 2.0F);
		this.placeButton(BTN_NEXT, w - 40.0F * s, h / 2.0F);
		this.placeButton(BTN_HELP, 100.0F * s, h - 36.0F * s);
		this.placeButton(BTN_NEWS, w / 2.0F, h - 36.0F * s);
		this.placeButton(BTN_SHOP, w - 100.0F * s, h - 36.0F * s);
		for (int i = 0; i < STAGES_PER_PAGE; i++) {
			// Columns run -2 to 2 times 100 around the centre. The two rows sit at h/2 - 70 and
			// h/2 + 26, scaled.
			this.placeButton(BTN_STAGE + i, w / 2.0F + (i % 5 - 2) * 100.0F * s, h / 2.0F - 70.0F * s + (i / 5) * 96.0F * s);
		}
		for (int i = 0; i < ROWS_PER_PAGE; i++) {
			// At scale 1 the lines sit at y 110, 166, 222, 278 and 334.
			float y = 110.0F * s + i * 56.0F * s;
			this.placeButton(BTN_BUY + i, w - 150.0F * s, y);
			this.placeText(TXT_ROW + i, 100.0F * s, y);
		}
		this.placeText(TXT_GOLD, w - 20.0F * s, 30.0F * s);
		this.placeText(TXT_TITLE, w / 2.0F, 30.0F * s);
		this.placeText(TXT_POPUP, w / 2.0F, h / 2.0F);
		this.rasterTexts[BTN_PREV].setTextMeasured("<");
		this.rasterTexts[BTN_NEXT].setTextMeasured(">");
		this.rasterTexts[BTN_HELP].setTextMeasured(LanguageTable.getText(TEXT_HELP));
		for (int i = 0; i < ROWS_PER_PAGE; i++) {
			this.rasterTexts[BTN_BUY + i].setTextMeasured(LanguageTable.getText(TEXT_BUY));
		}
		this.rasterTexts[TXT_POPUP].setTextMeasured(LanguageTable.getText(TEXT_EXIT));
		// Built once. unitStats holds five ints per row, and the fifth set to 1 puts the row in
		// the shop.
		if (this.shopRows == null) {
			int count = 0;
			int[] rows = new int[Economy.unitStats.length / 5];
			for (int row = 0; row < rows.length; row++) {
				if (Economy.unitStats[row * 5 + 4] == 1) {
					rows[count++] = row;
				}
			}
			this.shopRows = new int[count];
			System.arraycopy(rows, 0, this.shopRows, 0, count);
		}
	}

	@Override
	public void onResume() {
		// Runs first, so the stages and the shop read the current slot.
		this.applySave();
		FireController.instance.setCurrentSlot(R.raw.smus_t1, true);
		// Cleared so taps work again after coming back from another scene.
		this.leaving = false;
		this.shopOpen = false;
		// This sets page before showStages reads it. showStages also needs the shopRows built in
		// onLoaded.
		this.refreshStages();
		this.showStages();
		this.refreshShop();
		// The feed is loaded before refreshNews reads it.
		Game.world.getNewsFeed().load();
		this.refreshNews();
		// Hint entry 6 points at the shop once the battle has shown entry 5.
		InformerScreen.instance.showHintAt(5, 0);
	}

	@Override
	public void onDraw() {
		Engine.renderer.fillScreen(0);
		SpritePool.drawDispatch(this.spriteIds[0]);
		if (this.shopOpen) {
			// The panel is drawn only while the shop is open.
			SpritePool.drawDispatch(this.spriteIds[1]);
		}
		for (int i = 0; i < this.texts.length; i++) {
			this.texts[i].draw();
		}
		for (int i = 0; i < BUTTON_COUNT; i++) {
			if (this.controls[i].visible) {
				SpritePool.drawDispatch(this.buttonSprite(i));
			}
		}
		int image = Game.world.getNewsFeed().getImageId();
		// The image is drawn only together with the news button.
		if (image != -1 && this.controls[BTN_NEWS].visible) {
			SpritePool.drawDispatch(image);
		}
		// The question stays shown through the closing fade, as long as the popup captures input.
		this.rasterTexts[TXT_POPUP].visible = Game.popup.isCaptured();
		for (int i = 0; i < this.rasterTexts.length; i++) {
			this.rasterTexts[i].show();
		}
		// Hints and award plates are drawn over the menu.
		InformerScreen.instance.onDraw();
		this.limitFrameRate(34);
	}

	@Override
	public void onUpdate(float delta) {
		updateSprites(delta);
		InformerScreen.instance.update(delta);
	}

	@Override
	public boolean onEvent(QueuedEvent event) {
		// The informer sees every event before the menu does.
		InformerScreen.instance.onEvent(event);
		// Key up of the back key (code 4).
		if (event.type == 8 && event.data == 4) {
			FireController.instance.playSound(R.raw.btn_press);
			// Back opens the popup or closes it. Closing by stop reports nothing, so the app does
			// not end.
			if (!Game.popup.isPlaying()) {
				this.confirmExit();
			} else {
				Game.popup.stop();
			}
		}
		// Pauses first, then stops the save manager, then shuts down.
		if (event.type == 12 && event.data == 1) {
			Game.pause();
			Game.saveManager.stop();
			Game.shutdown();
		}
		// A button's press has played out (SceneLoader command 10 with the control index).
		if (event.type == 10 && !this.leaving) {
			int button = event.data;
			FireController.instance.playSound(R.raw.btn_press);
			if (button == BTN_PREV || button == BTN_NEXT) {
				int step = button == BTN_NEXT ? 1 : -1;
				if (this.shopOpen) {
					this.shopPage += step;
					this.refreshShop();
				} else {
					this.page += step;
				}
				// Redraws the arrows and the title for the new page.
				this.showStages();
			} else if (button == BTN_SHOP) {
				this.shopOpen = !this.shopOpen;
				// Toggling always starts at the first shop page.
				this.shopPage = 0;
				this.showStages();
				this.refreshShop();
			} else if (button == BTN_HELP) {
				this.leaving = true;
				Game.world.transitionTo((byte) 3);
			} else if (button == BTN_NEWS) {
				NewsFeed feed = Game.world.getNewsFeed();
				if (feed.tryShow()) {
					feed.markSeen();
				}
				if (!this.leaving) {
					this.refreshNews();
				}
			} else if (button >= BTN_STAGE && button < BTN_BUY) {
				this.selectStage(button - BTN_STAGE);
			} else if (button >= BTN_BUY && button < BUTTON_COUNT) {
				// Shop page 1, button 17 buys shopRows[1 * 5 + 2], that is shopRows[7].
				this.buy(this.shopRows[this.shopPage * ROWS_PER_PAGE + button - BTN_BUY]);
			}
		}
		return false;
	}
}
