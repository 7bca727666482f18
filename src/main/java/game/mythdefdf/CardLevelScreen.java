/*
 * Runs a modal overlay with five states: idle (0), a column of up to three cards that fly out from
 * a TowerWorld entry (1), gem slot picking through GemPanel (2), a tower details panel (3) and a
 * unit or monster details panel (4). Callers enter a state through a begin method or openGemSlots,
 * then call onUpdate, onDraw and onTouch each frame. onTouch records an outcome with setResult,
 * and takeResult reads and clears it. Card data comes from RenderTables rows 35 ints wide per type
 * and from TowerWorld, whose entry 0 is borrowed as scratch when a card has no placed tower. Card
 * labels come in rows of five, starting at index slot*5+5.
 */
package game.mythdefdf;

import app.i18n.LanguageTable;
import app.core.InputHandler.QueuedEvent;
import game.engine.BitmapFont;
import game.engine.Engine;
import game.engine.Label;
import game.engine.MathUtil;
import game.engine.SceneLoader;
import game.engine.SpritePool;

/**
 * Singleton. createInstance builds it and runs onResume, which loads the scene tree before
 * setupBoardSlots and arrangeLayout index spriteIds, rasterTexts and texts, so that order is
 * needed.
 */
public class CardLevelScreen extends SceneLoader {

    public static CardLevelScreen instance;
    /**
     * Icon sprites drawn in a card's trailing row by layoutCardRow, paired index for index with
     * cardRowIndexes.
     */
    private static final int[] cardSlotIndexes = new int[] { 6, 5, 4, 7 };
    /**
     * RenderTables column that gates each icon in cardSlotIndexes; -1 marks the icon whose frame
     * comes from column 8 instead of a flag column.
     */
    private static final int[] cardRowIndexes = new int[] { 3, 18, 20, -1 };
    /**
     * Offsets of the five labels in a card row, before scaling by Engine.scaleX and the row scale;
     * label 0 sits at (188, 13) and the other four share y 74.
     */
    private static final int[] rowOffsetsX = new int[] { 188, 138, 238, 188, 164 };
    private static final int[] rowOffsetsY = new int[] { 13, 74, 74, 74, 74 };
    /**
     * Scratch index list that every addCardAt call overwrites; being static, it is shared by all
     * instances.
     */
    private static final int[] tempIndexes = new int[] { 0, 1, 2, 3, 4 };
    /**
     * Three shadow gradients: 0 plain, 1 for boosted values, 2 for type 4 with experience. Each
     * row pairs with the same row of statusColorStops.
     */
    private static final int[][] statusColors = new int[][] { { -786509, -4849856, -1, -5308672 }, { -29125, -52187, -11429, -48640 }, { -1019137, -783375, -280327, -3060749 } };
    private static final float[][] statusColorStops = new float[][] { { 0.0F, 0.34F, 0.63F, 1.0F }, { 0.0F, 0.32F, 0.6F, 1.0F }, { 0.0F, 0.34F, 0.63F, 1.0F } };
    /**
     * Labels placed by applyLayout; entry j takes its x and y from elements 2j and 2j+1 of the
     * chosen layout array.
     */
    private static final int[] levelRowIndexes = new int[] { 20, 21, 22, 23, 24, 25, 26, 27 };
    /**
     * Holds x,y pairs, eight pairs for the eight levelRowIndexes, in unscaled units.
     */
    private static final int[] wideLayoutX = new int[] { 204, 36, 267, 136, 142, 230, 142, 264, 254, 216, 254, 240, 254, 264, 160, 294 };
    private static final int[] narrowLayoutX = new int[] { 204, 36, 231, 112, 118, 134, 118, 134, 231, 134, 231, 134, 231, 134, 160, 174 };
    /**
     * Pairs of label index and LanguageTable text id, applied in arrangeLayout.
     */
    private static final int[] buttonLayout = new int[] { 21, 45, 22, 47, 23, 46, 24, 61, 25, 63, 26, 62, 30, 42, 31, 43, 32, 44, 37, 51 };
    /**
     * Tower panel labels in the order fillCardSlots writes them: name, damage, range, speed, rate.
     */
    private static final int[] panelIndexes = new int[] { 20, 33, 35, 34, 36 };
    /**
     * 0 idle, 1 card choice, 2 gem slots, 3 tower panel, 4 unit panel; onDraw, onTouch and advance
     * branch on it.
     */
    private int state = 0;
    /**
     * Set by onTouch and cleared by takeResult; reset leaves it alone, so an outcome outlives the
     * return to state 0.
     */
    private int pendingResult = 0;
    private int resultCode = 0;
    private int selectedIndex = -1;
    private int selectedType = -1;
    /**
     * Gold compared with card prices; setPriceLabel never marks a price as short when this is -1.
     */
    private int availableGold = 0;
    /**
     * Card under the point on action 1; a card is taken only when action 2 lands on this same
     * card.
     */
    private int pressedIndex = -1;
    private int cardCount = 0;
    /**
     * Per-slot clones of the card and slot templates made in setupBoardSlots; the index matches
     * cardIds and the label rows.
     */
    private int[] cardSprites = new int[3];
    private int[] slotSprites = new int[3];
    /**
     * Counts down to 0 while cards fly out; while it is above 0, onTouch swallows input and
     * drawCard skips labels.
     */
    private float flyOutTimer = 0.0F;
    private float animPhase = 0.0F;
    /**
     * Blink level from advance, clamped to 0..1, used to cross-fade paired labels and sprite
     * frames.
     */
    private float fadeAlpha = 0.0F;
    /**
     * Forced to 0 on each frame of the fly-out, then rises to 1 over half a second.
     */
    private float slotAlpha = 0.0F;
    private int[] cardIds = new int[3];
    private float flyOutX = 0.0F;
    private float flyOutY = 0.0F;
    /**
     * Rest x,y pairs for up to three cards, filled by setFlyOutOrigin.
     */
    private float[] cardRestPositions = new float[6];
    /**
     * Portrait clone; fillMonsterPanel releases it and makes a new one on every call.
     */
    private int portraitId = -1;

    /**
     * Fills the tower panel (sprite 10 and the labels in panelIndexes) for the placed tower in
     * slot, or for the bare type when slot is -1. A negative type returns before anything changes.
     * applyLayout(true) centers the panel before the labels are filled.
     */
    private void populateCardPanel(int slot, int type) {
        if (slot != -1) {
            // A given slot overrides the type argument.
            type = TowerWorld.instance.type[slot];
        }

        int base = type * 35;
        if (type < 0) {
            return;
        }

        this.applyLayout(true);
        this.fillCardSlots(panelIndexes, this.spriteIds[10], type, slot);
        int frameA = RenderTables.intValues[base + 7];
        int frameB = RenderTables.intValues[base + 21];
        int flagsA = RenderTables.intValues[base + 2];
        int flagsB = RenderTables.intValues[base + 8];
        this.rasterTexts[28].setTextMeasured(LanguageTable.getText(52 + frameA));
        this.rasterTexts[29].setTextMeasured(LanguageTable.getText(48 + frameB));
        this.rasterTexts[27].setTextMeasured(LanguageTable.getText(64 + type * 2 + 1));
        // fillCardSlots has just reset animMode on sprite 10 and added 10000 only when the type
        // shows no damage, so frame 1 of sprite 17 marks those types; drawTowerPanel then blinks
        // it.
        if ((SpritePool.animMode[this.spriteIds[10]] & 10000) != 0) {
            this.setSpriteFrame(17, 1);
        } else {
            this.setSpriteFrame(17, 0);
        }

        this.setSpriteFrame(14, frameB);
        this.setSpriteFrame(18, frameA);
        // Column 2 flag bits pick frames, with frame 1 when the bit is clear; flags 1 gives sprite
        // 15 frame 1 and sprite 16 frame 0.
        int frame15 = (flagsA & 2) == 0 ? 1 : 0;
        this.setSpriteEnabled(15, true);
        this.setSpriteFrame(15, frame15);
        int frame16 = (flagsA & 1) == 0 ? 1 : 0;
        this.setSpriteEnabled(16, true);
        this.setSpriteFrame(16, frame16);
        this.rasterTexts[22].visible = true;
        this.rasterTexts[23].visible = true;
        // Column 8 bits hide sprites: bit 1 hides 19, bit 4 hides 20, bit 2 hides 21.
        this.setSpriteEnabled(19, (flagsB & 1) == 0);
        this.setSpriteEnabled(20, (flagsB & 4) == 0);
        this.setSpriteEnabled(21, (flagsB & 2) == 0);

        for (int i = 24; i <= 26; ++i) {
            this.rasterTexts[i].visible = true;
        }

        // The price goes to texts[3], which arrangeLayout anchored to panel 10.
        this.setPriceLabel(type, this.texts[3]);
    }

    /**
     * Codes set in onTouch: 1 card taken, 2 gem slot, 3 dismissed, 4 slot sprite tapped; code
     * carries the card id, slot or closed state.
     */
    private void setResult(int result, int code) {
        this.pendingResult = result;
        this.resultCode = code;
    }

    /**
     * Redraws the slot's price in its own font, colored from availableGold at call time.
     */
    private void refreshCardLabel(int index) {
        this.setPriceLabel(this.cardIds[index], this.texts[index]);
    }

    public static void createInstance() {
        instance = new CardLevelScreen();
        instance.onResume();
    }

    /**
     * Draws the narrow panel built by fillMonsterPanel: background 24, panel 11, labels 20–27 and
     * 38, sprites 22–23, and the portrait last so it sits on top.
     */
    private void drawMonsterPanel() {
        SpritePool.drawDispatch(this.spriteIds[24]);
        SpritePool.drawDispatch(this.spriteIds[11]);

        for (int i = 20; i <= 27; ++i) {
            this.rasterTexts[i].show();
        }

        for (int i = 38; i <= 38; ++i) {
            this.rasterTexts[i].show();
        }

        for (int i = 22; i <= 23; ++i) {
            SpritePool.drawDispatch(this.spriteIds[i]);
        }

        SpritePool.drawDispatch(this.portraitId);
    }

    /**
     * Draws the panel built by populateCardPanel. The tower sprite and icon row are placed on
     * every frame from the panel position, and layoutCardRow gets false so the column 8 icon is
     * skipped.
     */
    private void drawTowerPanel() {
        int panel = this.spriteIds[10];
        int sprite = this.spriteIds[24];
        SpritePool.drawDispatch(sprite);
        SpritePool.drawDispatch(panel);
        float posX = MathUtil.round(SpritePool.posX[panel] + Engine.scaleX * 21.0F);
        float posY = MathUtil.round(SpritePool.posY[panel] + Engine.scaleX * 9.0F);
        TowerWorld.instance.setSpritePosition(this.selectedType, posX, posY);
        this.layoutCardRow(this.selectedType, MathUtil.round(Engine.scaleX * 202.0F + SpritePool.posX[panel]), MathUtil.round(Engine.scaleX * 80.0F + SpritePool.posY[panel]), false);
        this.texts[3].draw();

        int i;
        for (i = 20; i <= 27; ++i) {
            this.rasterTexts[i].show();
        }

        for (i = 28; i <= 37; ++i) {
            this.rasterTexts[i].show();
        }

        for (i = 14; i <= 21; ++i) {
            if (i != 17) {
                SpritePool.drawDispatch(this.spriteIds[i]);
            }
        }

        // Sprite 17 cross-fades its chosen frame at fadeAlpha over frame 0 at 1 - fadeAlpha. With
        // frame 0 chosen, frame 0 draws at full opacity. The frame is restored afterwards so the
        // choice holds for the next draw.
        sprite = this.spriteIds[17];
        int frame = SpritePool.getFrameIndex(sprite);
        float alpha = 0.0F;
        if (frame != 0) {
            alpha = this.fadeAlpha;
            SpritePool.alpha[sprite] = alpha;
            SpritePool.setFrame(sprite, frame);
            SpritePool.drawDispatch(sprite);
        }

        SpritePool.alpha[sprite] = 1.0F - alpha;
        SpritePool.setFrame(sprite, 0);
        SpritePool.drawDispatch(sprite);
        SpritePool.setFrame(sprite, frame);
    }

    /**
     * Parents tower panel sprites 14–21 and labels 28–37 to panel 10, and unit panel sprites 22–23
     * and label 38 to panel 11, so centering a panel in applyLayout carries them along. Also
     * writes the fixed button captions.
     */
    private void arrangeLayout() {
        int i = this.spriteIds[10];

        int id;
        for (id = 14; id <= 21; ++id) {
            SpritePool.setParent(this.spriteIds[id], i);
        }

        for (id = 28; id <= 37; ++id) {
            this.rasterTexts[id].setLayer(i);
        }

        for (id = 0; id < buttonLayout.length / 2; ++id) {
            this.rasterTexts[buttonLayout[id * 2 + 0]].setTextMeasured(LanguageTable.getText(buttonLayout[id * 2 + 1]));
        }

        this.texts[3].setOffsetIndex(i);
        // Scene offsets of the price font are converted by scaleX here; the font then draws
        // relative to panel 10.
        this.texts[3].offsetX = Math.round(this.texts[3].offsetX * Engine.scaleX);
        this.texts[3].offsetY = Math.round(this.texts[3].offsetY * Engine.scaleX);
        this.texts[3].scaleX = this.texts[3].scaleY = Engine.scaleX;
        id = this.spriteIds[11];

        for (i = 22; i <= 23; ++i) {
            SpritePool.setParent(this.spriteIds[i], id);
        }

        for (i = 38; i <= 38; ++i) {
            this.rasterTexts[i].setLayer(id);
        }

    }

    /**
     * Row -1 (labels 0–4) serves the selected-card strip and only has its labels sized. Rows 0–2
     * also get card and slot clones from templates 8 and 13. Label 0 of a row is 198x24, labels
     * 1–3 are 32x16 and label 4 is 96x16, all times scaleX; for i = 1, j = 4 the index is 1*5+4+5
     * = 14.
     */
    private void setupBoardSlots() {
        for (int i = -1; i < 3; ++i) {
            if (i != -1) {
                this.cardSprites[i] = SpritePool.clone(this.spriteIds[8]);
                this.slotSprites[i] = SpritePool.clone(this.spriteIds[13]);
                // Clones start at 0.8 alpha; the template itself is hidden below with alpha 0.
                SpritePool.alpha[this.cardSprites[i]] = 0.8F;
            }

            for (int j = 0; j < 5; ++j) {
                int index = i * 5 + j + 5;
                if (j == 0) {
                    this.rasterTexts[index].setFixedSize((int) (198.0F * Engine.scaleX), (int) (24.0F * Engine.scaleX));
                } else if (j != 1 && j != 2 && j != 3) {
                    if (j == 4) {
                        this.rasterTexts[index].setFixedSize((int) (96.0F * Engine.scaleX), (int) (16.0F * Engine.scaleX));
                        this.rasterTexts[index].setWrapWidth((int) (96.0F * Engine.scaleX));
                    }
                } else {
                    this.rasterTexts[index].setFixedSize((int) (32.0F * Engine.scaleX), (int) (16.0F * Engine.scaleX));
                    this.rasterTexts[index].setWrapWidth((int) (32.0F * Engine.scaleX));
                }
            }
        }

        // Sprite 9, the selected-card strip, is pinned to the bottom right corner of the screen.
        SpritePool.posX[this.spriteIds[9]] = Engine.screenWidth - SpritePool.width[this.spriteIds[9]];
        SpritePool.posY[this.spriteIds[9]] = Engine.screenHeight - SpritePool.height[this.spriteIds[9]];
        SpritePool.alpha[this.spriteIds[8]] = 0.0F;
    }

    @Override
    public void onUpdate(float elapsed) {
        this.advance(elapsed);
    }

    /**
     * Opens the card choice for the tower in slot. It returns 1 and stays out of state 1 when no
     * card qualifies. Otherwise it returns 0 and starts the fly-out from the tower's screen
     * position.
     */
    public int beginPlay(int slot, boolean immediate) {
        this.reset();
        this.setSelected(slot);
        int type = TowerWorld.instance.type[slot];
        // Up to three card ids packed as two decimal digits each, lowest first: 50312 yields 12,
        // then 3, then 5. Id 0 marks an empty place.
        int cards = RenderTables.intValues[type * 35 + 22];

        for (int i = 0; i < 3; ++i) {
            int id = cards % 100;
            cards /= 100;
            // When waveStrength is exactly 1, only cards with bit 1 of their column 2 set are
            // offered.
            if (id != 0 && (GameMap.waveStrength != 1.0F || (1 & RenderTables.intValues[id * 35 + 2]) != 0)) {
                this.addCard(id, -1);
                SpritePool.alpha[this.cardSprites[i]] = 0.8F;
            }
        }

        if (this.cardCount == 0) {
            return 1;
        } else {
            this.state = 1;
            // Column 33 of the tower type shifts the origin in world y before zoom is applied.
            float offset = RenderTables.intValues[TowerWorld.instance.type[slot] * 35 + 33];
            this.setFlyOutOrigin(TowerWorld.instance.posX[slot] * GameMap.zoomScale + GameMap.offsetX, (TowerWorld.instance.posY[slot] + offset) * GameMap.zoomScale + GameMap.offsetY, immediate);
            return 0;
        }
    }

    @Override
    public void onResume() {
        this.loadTree();
        this.setupBoardSlots();
        this.arrangeLayout();
    }

    /**
     * Caches the tower's type in selectedType; -1 hides the strip and keeps the previous
     * selectedType.
     */
    public void setSelected(int selected) {
        this.selectedIndex = selected;
        if (this.selectedIndex != -1) {
            this.selectedType = TowerWorld.instance.type[this.selectedIndex];
        } else {
            this.hideSelectedCard();
        }

    }

    /**
     * Unit panel for a live monster, with current/max health and a difficulty-scaled stat.
     */
    public void beginPreview(int monsterId) {
        this.reset();
        this.fillMonsterPanel(monsterId, -1);
        this.state = 4;
    }

    public int getResultCode() {
        return this.resultCode;
    }

    public int getState() {
        return this.state;
    }

    /**
     * Drops the card list and returns to idle; pendingResult, resultCode and sprite state are
     * kept.
     */
    public void reset() {
        this.cardCount = 0;
        this.state = 0;
    }

    /**
     * Fills labels 0–4 and sprite 9 for the tower at index without touching cardCount or cardIds,
     * places them at sprite 9's pinned corner and shows it; -1 hides it.
     */
    public void selectTarget(int index) {
        if (index == -1) {
            this.hideSelectedCard();
        } else {
            this.addCardAt(-1, TowerWorld.instance.type[index], index);
            this.placeCardSprites(-1, SpritePool.posX[this.spriteIds[9]], SpritePool.posY[this.spriteIds[9]], 1.0F);
            SpritePool.visible[this.spriteIds[9]] = true;
        }
    }

    public void loadTree() {
        loadScene("xml/levels/cguicards.tree");
    }

    /**
     * Read-once: a second call returns 0 until onTouch sets a new result. resultCode is not
     * cleared.
     */
    public int takeResult() {
        int result = this.pendingResult;
        this.pendingResult = 0;
        return result;
    }

    public void drawAllCards() {
        for (int i = 0; i < this.cardCount; ++i) {
            drawCard(i);
        }

    }

    /**
     * Below 10000 this gives the plain number. From 10000 up it gives thousands with one truncated
     * decimal: 12345 gives 12.3k and 10099 gives 10.0k.
     */
    private static String formatCount(int count) {
        return count < 10000 ? String.valueOf(count) : String.valueOf(count / 1000) + "." + String.valueOf(count % 1000 / 100) + "k";
    }

    /**
     * Returns false only in state 0, so input passes through when idle. Every other state consumes
     * it. Only actions 1 and 2 have effects.
     */
    public boolean onTouch(float x, float y, int action) {
        if (this.state == 0) {
            return false;
        } else if (this.flyOutTimer > 0.0F) {
            return true;
        } else {
            int j;
            float extra;
            switch (this.state) {
            case 1:
                // j ends as the last card that contains the point, or -1.
                j = -1;

                int i;
                for (i = 0; i < this.cardCount; ++i) {
                    if (SpritePool.containsPoint(this.cardSprites[i], x, y)) {
                        j = i;
                    }
                }

                // Slot hit tests widen each side by 6 units times scaleX.
                extra = Engine.scaleX * 6.0F;
                if (action == 1) {
                    // pressedIndex is stored before a slot hit can return early.
                    this.pressedIndex = j;

                    for (j = 0; j < this.cardCount; ++j) {
                        // Slot hits only count once the slots have fully faded in, at slotAlpha
                        // 1.
                        if (this.slotAlpha >= 1.0F && SpritePool.overlaps(this.slotSprites[j], x, y, extra, extra, extra, extra)) {
                            return true;
                        }
                    }
                } else if (action == 2) {
                    // A slot hit reports 4 with the card id and, unlike the paths below, keeps
                    // state 1 open.
                    for (i = 0; i < this.cardCount; ++i) {
                        if (this.slotAlpha >= 1.0F && SpritePool.overlaps(this.slotSprites[i], x, y, extra, extra, extra, extra)) {
                            this.setResult(4, this.cardIds[i]);
                            return true;
                        }
                    }

                    // A card is chosen only when both actions hit the same card.
                    if (j == this.pressedIndex && j != -1) {
                        int cardType = this.cardIds[j];
                        int price = RenderTables.intValues[cardType * 35 + 11];
                        // A card whose price is above availableGold is refused with text 311.
                        boolean allowed = this.availableGold >= price;
                        int id = allowed ? -1 : 311;
                        // The low four digits of animMode hold a text id for why the card is
                        // blocked; any nonzero value overrides the price check and becomes the
                        // message shown.
                        int value = SpritePool.animMode[this.cardSprites[this.pressedIndex]] % 10000;
                        if (value != 0) {
                            id = value;
                            allowed = false;
                        }

                        if (allowed) {
                            this.setResult(1, cardType);
                        } else {
                            InformerScreen.instance.showMessageAt(LanguageTable.getText(id), x, y, 1);
                            // Dims the refused card's sprite.
                            SpritePool.alpha[this.cardSprites[this.pressedIndex]] = 0.4F;
                        }
                    }

                    // Action 2 on empty space dismisses with result 3, code 0.
                    if (j == -1) {
                        this.setResult(3, 0);
                    }

                    // Every other action 2 ends the choice, including refused cards and mismatched
                    // press and release.
                    this.reset();
                    this.pressedIndex = -1;
                }
                break;
            case 2:
                if (action == 1) {
                    // Action 1 outside every gem slot dismisses; action 1 on a slot waits for
                    // action 2.
                    j = GemPanel.instance.pickSlot(x, y);
                    if (j == -1) {
                        this.setResult(3, 0);
                        this.reset();
                    }
                } else if (action == 2) {
                    // Action 2 reports whatever hitSlot returns for the point as the code.
                    this.setResult(2, GemPanel.instance.hitSlot(x, y));
                    this.reset();
                }
                break;
            case 3:
            case 4:
                if (action == 2) {
                    // The code is the state being closed, 3 or 4, read before reset zeroes it.
                    this.setResult(3, this.state);
                    this.reset();
                }
            }

            return true;
        }
    }

    /**
     * Unit panel for a unit table row rather than a live monster. Health is the table's base value
     * and the stat is not difficulty-scaled.
     */
    public void beginSelection(int monsterId) {
        this.reset();
        this.fillMonsterPanel(-1, monsterId);
        this.state = 4;
    }

    /**
     * Tower panel for the placed tower at unitIndex, with its level and gem boosts applied by
     * fillCardSlots.
     */
    public void beginPlacement(int unitIndex) {
        this.reset();
        this.populateCardPanel(unitIndex, -1);
        this.setSelected(unitIndex);
        this.state = 3;
    }

    /**
     * drawCard(-1) reads the type from selectedIndex, so it must hold a valid tower index while
     * the strip is visible.
     */
    public void drawSelectedCard() {
        if (SpritePool.visible[this.spriteIds[9]]) {
            this.drawCard(-1);
        }

    }

    public void hideSelectedCard() {
        SpritePool.visible[this.spriteIds[9]] = false;
    }

    /**
     * Tower panel for a bare type with no placed tower; fillCardSlots borrows TowerWorld entry 0
     * for its stats.
     */
    public void beginTargeting(int index) {
        this.reset();
        this.populateCardPanel(-1, index);
        this.selectedType = index;
        this.state = 3;
    }

    public void drawGemSlots() {
        GemPanel.instance.drawSlots();
    }

    /**
     * Price labels are refreshed only while cards are up; other states pick up the new gold on
     * their next fill.
     */
    public void setGold(int gold) {
        this.availableGold = gold;
        if (this.state == 1) {
            for (int i = 0; i < this.cardCount; ++i) {
                this.refreshCardLabel(i);
            }
        }

    }

    /**
     * Appends at cardCount. The arrays hold three entries, and beginPlay adds at most three.
     */
    private void addCard(int type, int index) {
        this.addCardAt(this.cardCount, type, index);
        ++this.cardCount;
    }

    /**
     * Runs the fly-out and slot fade in state 1, then the shared blink used by the other states.
     */
    public void advance(float dt) {
        int i;
        float blink;
        if (this.state == 1) {
            // flyOutTimer counts down from 1 (or 0.1 when immediate) at 3 per second and blends
            // each card from the fly-out origin to its resting spot while scaling it up from 0.
            if (this.flyOutTimer > 0.0F) {
                // At 3 per second, a full fly-out from 1 takes about a third of a second, and the
                // immediate one from 0.1 about 0.03 s.
                this.flyOutTimer -= dt * 3.0F;
                if (this.flyOutTimer < 0.0F) {
                    this.flyOutTimer = 0.0F;
                }

                float t = this.flyOutTimer;

                for (i = 0; i < this.cardCount; ++i) {
                    int sprite = this.cardSprites[i];
                    SpritePool.posX[sprite] = this.flyOutX * t + this.cardRestPositions[i * 2 + 0] * (1.0F - t);
                    SpritePool.posY[this.cardSprites[i]] = this.flyOutY * t + this.cardRestPositions[i * 2 + 1] * (1.0F - t);
                    sprite = this.cardSprites[i];
                    SpritePool.scaleY[this.cardSprites[i]] = 1.0F - t;
                    SpritePool.scaleX[sprite] = 1.0F - t;
                    // Labels and slots are positioned once, on the frame the timer reaches 0.
                    if (this.flyOutTimer == 0.0F) {
                        this.placeCardSprites(i, SpritePool.posX[this.cardSprites[i]], SpritePool.posY[this.cardSprites[i]], 1.0F);
                    }
                }

                this.slotAlpha = 0.0F;
            } else {
                // Slots fade in at 2 per second and are full after half a second.
                this.slotAlpha += dt * 2.0F;
                if (this.slotAlpha > 1.0F) {
                    this.slotAlpha = 1.0F;
                }
            }

            for (i = 0; i < this.cardCount; ++i) {
                SpritePool.alpha[this.slotSprites[i]] = this.slotAlpha;
            }
        }

        // The sine is shifted, tripled and clamped to 0..1. It stays at 1 while sin is at least
        // -0.17, reaches 0 once sin is -0.5 or less, and sin -0.25 gives 0.75. The phase advances
        // 2 radians per second, so one cycle takes about 3.14 s.
        blink = (MathUtil.sin(this.animPhase) + 0.5F) * 3.0F;
        if (blink > 1.0F) {
            blink = 1.0F;
        }

        if (blink < 0.0F) {
            blink = 0.0F;
        }

        this.fadeAlpha = blink;
        if (this.state == 1 || SpritePool.visible[this.spriteIds[9]]) {
            // Row -1 is always included, so the strip blinks too. Labels 1 and 3 fade out as label
            // 4 fades in.
            for (i = -1; i < this.cardCount; ++i) {
                int base = i * 5 + 5;
                this.rasterTexts[base + 1].setOpacity(blink);
                this.rasterTexts[base + 3].setOpacity(blink);
                this.rasterTexts[base + 4].setOpacity(1.0F - blink);
            }
        }

        // In the tower panel the same swap runs on damage and speed (labels 33 and 34) against
        // rate (label 36).
        if (this.state == 3) {
            this.rasterTexts[33].setOpacity(blink);
            this.rasterTexts[34].setOpacity(blink);
            this.rasterTexts[36].setOpacity(1.0F - blink);
        }

        this.animPhase += dt * 2.0F;
    }

    /**
     * For a slot, the slot sprite goes to the card's right edge and vertical middle, and the price
     * font is drawn relative to (startX, startY). Row -1 has no slot or font and shifts its labels
     * 84 units left, matching drawCard's offset for the strip.
     */
    private void placeCardSprites(int position, float startX, float startY, float scale) {
        float offset;
        if (position == -1) {
            offset = Engine.scaleX * -84.0F;
        } else {
            int slotSprite = this.slotSprites[position];
            int cardSprite = this.cardSprites[position];
            SpritePool.posX[slotSprite] = SpritePool.posX[cardSprite] + SpritePool.width[cardSprite];
            SpritePool.posY[slotSprite] = SpritePool.posY[cardSprite] + SpritePool.height[cardSprite] / 2.0F;
            this.texts[position].offsetX = Math.round(startX + 54.0F * Engine.scaleX);
            this.texts[position].offsetY = Math.round(startY + 105.0F * Engine.scaleX);
            this.texts[position].scaleX = this.texts[position].scaleY = Engine.scaleX;
            this.texts[position].drawSelf();
            offset = 0.0F;
        }

        int base = position * 5 + 5;

        for (int i = 0; i < 5; ++i) {
            int handle = this.rasterTexts[base + i].getHandle();
            // At scaleX 2 and scale 1, label 1 of a slot card lands at startX + 276.
            SpritePool.posX[handle] = Math.round(startX + offset + rowOffsetsX[i] * Engine.scaleX * scale);
            SpritePool.posY[handle] = Math.round(startY + rowOffsetsY[i] * Engine.scaleX * scale);
            SpritePool.scaleY[handle] = SpritePool.scaleX[handle] = scale;
            // Position fields are written directly, so each handle is flagged with onChanged.
            SpritePool.onChanged(handle);
        }

    }

    /**
     * Centers the tower panel (10, wide) or the unit panel (11, narrow) and moves labels 20–27
     * onto it, so those labels serve both panels.
     */
    private void applyLayout(boolean wide) {
        int[] layout = narrowLayoutX;
        int i = this.spriteIds[24];
        int panel = this.spriteIds[11];
        if (wide) {
            layout = wideLayoutX;
            panel = this.spriteIds[10];
        }

        SpritePool.posX[panel] = (Engine.screenWidth - SpritePool.width[panel]) / 2.0F;
        SpritePool.posY[panel] = (Engine.screenHeight - SpritePool.height[panel]) / 2.0F;

        for (int j = 0; j < levelRowIndexes.length; ++j) {
            Label text = this.rasterTexts[levelRowIndexes[j]];
            text.setOrigin(layout[j * 2 + 0] * Engine.scaleX, layout[j * 2 + 1] * Engine.scaleX);
            text.setLayer(panel);
        }

        // Background 24 is 1.14 times the panel and shifted back by 7% of the panel size, which
        // keeps it centered: a 200-wide panel gets a 228-wide background starting 14 to the left.
        SpritePool.width[i] = SpritePool.width[panel] * 1.14F;
        SpritePool.height[i] = SpritePool.height[panel] * 1.14F;
        SpritePool.posX[i] = SpritePool.posX[panel] + SpritePool.width[panel] * -0.13999999F / 2.0F;
        SpritePool.posY[i] = SpritePool.posY[panel] + SpritePool.height[panel] * -0.13999999F / 2.0F;
    }

    /**
     * Not confirmed: idle, return 1. No gem kind short of its allowance and bypass off: text 41
     * shown, idle, return 2. Otherwise it enters state 2 with slots laid out at (x, y) and returns
     * 0.
     */
    public int openGemSlots(boolean confirmed, boolean bypass, int slot, float x, float y) {
        if (!confirmed) {
            this.state = 0;
            return 1;
        } else {
            boolean missing = false;

            for (int i = 0; i < 6; ++i) {
                // A kind counts only with a nonzero allowance and fewer gems than that allowance,
                // e.g. allowance 3 with 2 gems.
                missing |= GemPanel.instance.allowances[i] != 0 && GemPanel.instance.gemCounts[i] < GemPanel.instance.allowances[i];
            }

            if (!missing && !bypass) {
                InformerScreen.instance.showPanel(LanguageTable.getText(41), x, y, 1, 1.5F);
                this.state = 0;
                return 2;
            } else {
                this.state = 2;
                GemPanel.instance.layoutSlots(x, y, TowerWorld.instance.linkId[slot] != -1, TowerWorld.instance.type[slot]);
                return 0;
            }
        }
    }

    /**
     * Cards rest in a column centered horizontally and spaced 126 units apart. The column's top
     * sits half a card height per card above the screen middle.
     */
    private void setFlyOutOrigin(float x, float y, boolean immediate) {
        this.flyOutX = x;
        this.flyOutY = y;
        float cardX = Math.round(Engine.screenWidth / 2 - SpritePool.width[this.spriteIds[8]] / 2.0F);
        float cardY = Math.round(Engine.screenHeight / 2 - SpritePool.height[this.spriteIds[8]] / 2.0F * this.cardCount);
        // 0.1 skips most of the flight so the cards appear almost at once.
        this.flyOutTimer = immediate ? 0.1F : 1.0F;

        for (int i = 0; i < this.cardCount; ++i) {
            this.cardRestPositions[i * 2 + 0] = cardX;
            this.cardRestPositions[i * 2 + 1] = cardY + i * 126.0F * Engine.scaleX;
            SpritePool.alpha[this.cardSprites[i]] = 1.0F;
        }

    }

    /**
     * With monsterId -1 the panel shows unit table row targetIndex. Otherwise targetIndex is
     * replaced by the live monster's row, and health shows as current/max, current clamped at 0,
     * each through formatCount.
     */
    private void fillMonsterPanel(int monsterId, int targetIndex) {
        SpritePool.release(this.portraitId);
        this.portraitId = -1;
        String hpText;
        if (monsterId == -1) {
            hpText = String.valueOf(UnitTable.stats[targetIndex * 36 + 1]);
        } else {
            targetIndex = MonsterManager.instance.monsterIds[monsterId];
            hpText = formatCount(MathUtil.maxInt(0, (int) MonsterManager.instance.health[monsterId])) + "/" + formatCount((int) MonsterManager.instance.maxHealth[monsterId]);
        }

        this.portraitId = SpritePool.clone(MonsterManager.instance.getMonsterId(targetIndex));
        SpritePool.posX[this.portraitId] = MathUtil.round(Engine.scaleX * 14.0F);
        SpritePool.posY[this.portraitId] = MathUtil.round(Engine.scaleX * 14.0F);
        SpritePool.setParent(this.portraitId, this.spriteIds[11]);
        this.applyLayout(false);
        // Column 22 picks which of labels 24, 26 and 25 shows, for kinds 1, 2 and 4; other kinds
        // show none.
        int kind = UnitTable.stats[targetIndex * 36 + 22];
        this.rasterTexts[38].setTextMeasured(hpText);
        // Three texts per row from 122: +0 is the name and +2 a format string for the column 6
        // stat.
        int textBase = 122 + targetIndex * 3;
        this.rasterTexts[20].setTextMeasured(LanguageTable.getText(textBase + 0));
        this.rasterTexts[24].visible = kind == 1;
        this.rasterTexts[26].visible = kind == 2;
        this.rasterTexts[25].visible = kind == 4;
        LanguageTable.getText(textBase + 2);
        int value = UnitTable.stats[targetIndex * 36 + 6];
        int shownValue = value;
        // Only live monsters with a positive stat get the difficulty scale.
        if (value > 0 && monsterId != -1) {
            shownValue = (int) ((float) value * MonsterManager.getDifficultyScale());
        }

        String str = String.format(LanguageTable.getText(textBase + 2), shownValue);
        this.rasterTexts[27].setTextMeasured(str);
        // Column 8 value 2 shows sprite 22 with label 23; value 1 shows sprite 23 with label 22.
        this.setSpriteEnabled(22, UnitTable.stats[8 + targetIndex * 36] == 2);
        this.setSpriteEnabled(23, UnitTable.stats[8 + targetIndex * 36] == 1);
        this.rasterTexts[23].visible = UnitTable.stats[8 + targetIndex * 36] == 2;
        this.rasterTexts[22].visible = UnitTable.stats[8 + targetIndex * 36] == 1;
    }

    /**
     * Slot -1 writes strip labels 0–4 on sprite 9 and leaves cardIds alone. Other slots write
     * cardIds and labels from slot*5+5, so slot 2 uses 15–19.
     */
    private void addCardAt(int slot, int type, int index) {
        int sprite = this.spriteIds[9];
        if (slot != -1) {
            sprite = this.cardSprites[slot];
            this.cardIds[slot] = type;
        }

        int base = slot * 5 + 5;

        for (int i = 0; i < 5; ++i) {
            tempIndexes[i] = base + i;
        }

        this.fillCardSlots(tempIndexes, sprite, type, index);
        if (slot != -1 && TowerWorld.instance != null) {
            // the low digits of animMode carry the text id of the reason the card can't be used
            int reason = TowerWorld.instance.getDisabledReason(type);
            // Added after fillCardSlots set animMode to 0 or 10000, so the reason lands in the low
            // digits that onTouch and drawCard read with % 10000.
            SpritePool.animMode[sprite] += reason;
            this.refreshCardLabel(slot);
        }

    }

    /**
     * Writes name, damage, range, speed and rate into rowIds[0..4] and sets animMode on
     * cardSprite. unitIndex -1 borrows TowerWorld entry 0: its type is set and its stats loaded,
     * then the type is set back to -1 at the end.
     */
    private void fillCardSlots(int[] rowIds, int cardSprite, int type, int unitIndex) {
        SpritePool.animMode[cardSprite] = 0;
        int nameCode = 64 + type * 2 + 0;
        if (unitIndex == -1) {
            TowerWorld.instance.type[0] = type;
            TowerWorld.instance.loadStats(0);
            unitIndex = 0;
        }

        float damage = TowerWorld.instance.power[unitIndex];
        int status;
        if (TowerWorld.instance.level[unitIndex] > 0.0F) {
            // Level scales damage by level*8+1, so level 0.5 gives five times the power.
            damage *= TowerWorld.instance.level[unitIndex] * 8.0F + 1.0F;
            status = 1;
        } else {
            status = 0;
        }

        boolean speedBoosted = false;
        boolean rangeBoosted = false;
        if (TowerWorld.instance.linkId[unitIndex] != -1) {
            if (GemPanel.gemDefs[TowerWorld.instance.linkId[unitIndex] * 7 + 2] > 0) {
                status = 1;
            }

            speedBoosted = GemPanel.gemDefs[TowerWorld.instance.linkId[unitIndex] * 7 + 3] > 0;
            rangeBoosted = GemPanel.gemDefs[TowerWorld.instance.linkId[unitIndex] * 7 + 4] > 0;
        }

        // Type 4 with experience takes gradient 2 over any earlier status.
        if (type == 4 && TowerWorld.instance.experience[unitIndex] > 0.0F) {
            status = 2;
        }

        this.rasterTexts[rowIds[1]].setShadow(-1610612736, (int) Engine.scaleX, 0.0F, statusColors[status], statusColorStops[status]);
        this.rasterTexts[rowIds[4]].setShadow(-1610612736, (int) Engine.scaleX, 0.0F, statusColors[status], statusColorStops[status]);
        // Range and speed labels get gradient 1 when the linked gem's columns 4 and 3 are
        // positive.
        this.rasterTexts[rowIds[2]].setShadow(-1610612736, (int) Engine.scaleX, 0.0F, statusColors[rangeBoosted ? 1 : 0], statusColorStops[rangeBoosted ? 1 : 0]);
        this.rasterTexts[rowIds[3]].setShadow(-1610612736, (int) Engine.scaleX, 0.0F, statusColors[speedBoosted ? 1 : 0], statusColorStops[speedBoosted ? 1 : 0]);
        float rate = damage;
        String speedText;
        if (TowerWorld.instance.cooldown[unitIndex] != 0.0F) {
            // Speed is 60 divided by the cooldown, truncated, so a 0.5 cooldown shows 120. The
            // rate uses damage from before the type 18 and no-damage overrides below.
            speedText = String.valueOf((int) (60.0F * (1.0F / TowerWorld.instance.cooldown[unitIndex])));
            rate = damage * (1.0F / TowerWorld.instance.cooldown[unitIndex]);
        } else {
            speedText = "--";
        }

        if (type == 18) {
            damage = 0.0F;
        }

        String rateText;
        // Type 18 always takes this path.
        if (damage == 0.0F) {
            // without damage the attack speed is shown and the card is marked with 10000
            damage = TowerWorld.instance.attackSpeed[unitIndex] * 10.0F;
            SpritePool.animMode[cardSprite] += 10000;
        }

        this.rasterTexts[rowIds[0]].setTextMeasured(LanguageTable.getText(nameCode));
        this.rasterTexts[rowIds[1]].setTextMeasured(formatCount((int) damage));
        // The cast applies before the division, so range 127.9 shows 127 / 5 = 25.
        this.rasterTexts[rowIds[2]].setTextMeasured(String.valueOf((int) TowerWorld.instance.range[unitIndex] / 5));
        this.rasterTexts[rowIds[3]].setTextMeasured(speedText);
        // String.format without a locale uses the default locale's decimal mark.
        if (rate < 10000.0F) {
            rateText = String.format("%.1f", rate);
        } else {
            rateText = formatCount((int) rate);
        }

        this.rasterTexts[rowIds[4]].setTextMeasured(rateText + LanguageTable.getText(317));
        // Entry 0 is cleared whenever unitIndex is 0 here, including the borrowed case above.
        if (unitIndex == 0) {
            TowerWorld.instance.type[0] = -1;
        }

    }

    /**
     * Prefix X when gold is short and S otherwise; availableGold -1 always gets S.
     */
    private void setPriceLabel(int type, BitmapFont font) {
        int price = RenderTables.intValues[type * 35 + 11];
        if (this.availableGold < price && this.availableGold != -1) {
            font.drawText("X" + price);
        } else {
            font.drawText("S" + price);
        }

    }

    /**
     * Draws each qualifying icon at startX and steps right 30 units per icon drawn, so hidden
     * icons leave no gap. Flag icons need column 34 zero and their own column nonzero. The kind
     * icon needs column 8 other than 7, active true, and kind 1, 2 or 4 (frames 0, 2, 1).
     */
    private void layoutCardRow(int type, float startX, float startY, boolean active) {
        int offset = type * 35;

        for (int i = 0; i < cardSlotIndexes.length; ++i) {
            int column = cardRowIndexes[i];
            boolean hasFlag = column != -1 && RenderTables.intValues[offset + 34] == 0 && RenderTables.intValues[offset + column] != 0;
            boolean hasKind = column == -1 && RenderTables.intValues[offset + 8] != 7;
            if (hasFlag || hasKind) {
                if (hasKind) {
                    if (!active) {
                        continue;
                    }

                    int kind = RenderTables.intValues[offset + 8];
                    switch (kind) {
                        case 1 -> SpritePool.setFrame(this.spriteIds[cardSlotIndexes[i]], 0);
                        case 2 -> SpritePool.setFrame(this.spriteIds[cardSlotIndexes[i]], 2);
                        case 4 -> SpritePool.setFrame(this.spriteIds[cardSlotIndexes[i]], 1);
                        default -> {
                            continue;
                        }
                    }
                }

                SpritePool.posX[this.spriteIds[cardSlotIndexes[i]]] = startX;
                SpritePool.posY[this.spriteIds[cardSlotIndexes[i]]] = startY;
                SpritePool.drawDispatch(this.spriteIds[cardSlotIndexes[i]]);
                startX = Math.round(startX + 30.0F * Engine.scaleX);
            }
        }

    }

    /**
     * Index -1 draws the strip on sprite 9 with content shifted 84 units left; any other index
     * draws that slot's card. Shared sprites 0–3 and 12 are moved and drawn once per card, so each
     * is drawn before the next card moves it.
     */
    private void drawCard(int index) {
        int type;
        int frame;
        float left;
        float top;
        float x;
        int handle;
        if (index == -1) {
            type = TowerWorld.instance.type[this.selectedIndex];
            handle = this.spriteIds[9];
            SpritePool.drawDispatch(this.spriteIds[9]);
            x = -84.0F * Engine.scaleX;
        } else {
            type = this.cardIds[index];
            handle = this.cardSprites[index];
            // Cards with no blocking reason draw their body first. Blocked ones are drawn last at
            // half alpha, over their content.
            if (SpritePool.animMode[handle] % 10000 == 0) {
                SpritePool.drawDispatch(handle);
                SpritePool.drawDispatch(this.slotSprites[index]);
            }

            // During the flight only card bodies draw.
            if (this.flyOutTimer != 0.0F) {
                return;
            }

            x = 0.0F;
        }

        int base = type * 35;
        left = SpritePool.posX[handle] + x;
        top = SpritePool.posY[handle];
        int sprite = this.spriteIds[2];
        SpritePool.posX[sprite] = Math.round(left + 123.0F * Engine.scaleX);
        SpritePool.posY[sprite] = top + 46.0F * Engine.scaleX;
        // The 10000 digit of animMode picks frame 1 of sprite 2, which blinks over frame 0.
        int upgrade = SpritePool.animMode[handle] / 10000 % 2;
        float fade = 0.0F;
        if (upgrade != 0) {
            fade = this.fadeAlpha;
            SpritePool.alpha[sprite] = fade;
            SpritePool.setFrame(sprite, upgrade);
            SpritePool.drawDispatch(sprite);
        }

        SpritePool.alpha[sprite] = 1.0F - fade;
        SpritePool.setFrame(sprite, 0);
        SpritePool.drawDispatch(sprite);
        int rowBase = index * 5 + 5;

        for (frame = 0; frame < 5; ++frame) {
            this.rasterTexts[rowBase + frame].show();
        }

        int flags = RenderTables.intValues[base + 2];
        if (index != -1) {
            TowerWorld.instance.setSpritePosition(this.cardIds[index], Math.round(left + Engine.scaleX * 22.0F), Math.round(top + Engine.scaleX * 9.0F));
            sprite = this.spriteIds[12];
            if (sprite != -1) {
                SpritePool.posX[sprite] = Math.round(SpritePool.posX[handle] + Engine.scaleX * 21.0F);
                SpritePool.posY[sprite] = Math.round(SpritePool.posY[handle] + Engine.scaleX * 70.0F);
                SpritePool.setFrame(sprite, RenderTables.intValues[base + 21]);
                SpritePool.drawDispatch(sprite);
            }

            this.texts[index + 0].draw();
        }

        // x now holds the y of the icon row, 96 units below the card top.
        x = Math.round(top + Engine.scaleX * 96.0F);
        sprite = this.spriteIds[3];
        SpritePool.setFrame(sprite, RenderTables.intValues[base + 7]);
        SpritePool.posX[sprite] = Math.round(left + Engine.scaleX * 100.0F);
        SpritePool.posY[sprite] = x;
        SpritePool.drawDispatch(sprite);
        // Frame 0 when the flag bit is set, matching populateCardPanel's frame 1 when it is clear.
        frame = (flags & 1) != 0 ? 0 : 1;
        sprite = this.spriteIds[1];
        SpritePool.setFrame(sprite, frame);
        SpritePool.posX[sprite] = Math.round(left + Engine.scaleX * 140.0F);
        SpritePool.posY[sprite] = x;
        SpritePool.drawDispatch(sprite);
        frame = (flags & 2) != 0 ? 0 : 1;
        sprite = this.spriteIds[0];
        SpritePool.setFrame(sprite, frame);
        SpritePool.posX[sprite] = Math.round(left + Engine.scaleX * 170.0F);
        SpritePool.posY[sprite] = x;
        SpritePool.drawDispatch(sprite);
        // active true, so cards show the kind icon.
        this.layoutCardRow(type, Math.round(left + Engine.scaleX * 205.0F), x, true);
        if (index != -1 && SpritePool.animMode[handle] % 10000 != 0) {
            SpritePool.alpha[handle] = 0.5F;
            SpritePool.drawDispatch(handle);
            SpritePool.drawDispatch(this.slotSprites[index]);
        }

    }

    /**
     * Draws only the current state's content; the strip is drawn separately, through
     * drawSelectedCard.
     */
    @Override
    public void onDraw() {
        switch (this.state) {
        case 1 -> this.drawAllCards();
        case 2 -> this.drawGemSlots();
        case 3 -> this.drawTowerPanel();
        case 4 -> this.drawMonsterPanel();
        }
    }

    @Override
    public void onLoaded() {
    }

    /**
     * Queued events are never consumed here; touch input is handled in onTouch.
     */
    @Override
    public boolean onEvent(QueuedEvent event) {
        return false;
    }
}
