/*
 * Keeps each level's budget for six gem types and draws the pop-up column of gem slots used to
 * place gems on tower links. loadLevel takes the level's allowances, resets the placed counts and
 * loads the sprite tree once. createSlots builds the slot sprites, panels and shared labels from
 * that tree, so it must run after loading. layoutSlots positions the visible slots and refreshes
 * their labels, and pickSlot and hitSlot hit-test them. placeGem and removeGem adjust the counts
 * and write the link in TowerWorld, while one cursor sprite either follows a dragged slot or plays
 * a short fly-to-link animation that updateDrag advances.
 */
package game.mythdefdf;

import app.i18n.LanguageTable;
import game.engine.Engine;
import game.engine.MathUtil;
import game.engine.SceneLoader;
import game.engine.SpritePool;
import game.engine.TextBox;
import game.engine.TintedRect;

/**
 * Gem picker: six gem slots plus an extra sprite at index 6. allowances holds each type's
 * allowance as a char count, and gemCounts holds how many are placed.
 */
public class GemPanel {

    /**
     * Set by createInstance; other code reaches the panel through this field.
     */
    public static GemPanel instance;

    /**
     * Six rows of seven ints, one row per gem type.
     */
    final public static int[] gemDefs = new int[]{
            10105, 1000, 0, 0, 0, 0, 0,
            10501, 1000, 0, 0, 0, 0, 0,
            50101, 1000, 0, 0, 0, 0, 0,
            60003, 2000, 30, 0, 0, 5, 0,
            40804, 3000, 0, 0, 40, 0, 0,
            1101010, 5000, 600, 0, 0, 0, 0};

    /**
     * ARGB text colours, indexed by slot index for the count label in setupSlotLabels.
     */
    private static final int[] gemColors = new int[]{
            0xFFFF4425, 0xFFF54EFF, 0xFFFFBF15, 0xFF40A0FF, 0xFF63FF25, 0xFFFFFFFF, 0xFFFFFFFF};

    /**
     * x,y pairs in base units for label 0 and label 1, scaled by Engine.scaleX when drawn; with
     * scaleX 1.5, label 1 lands at (197, 36) inside its panel.
     */
    private static final int[] textOffsets = new int[] {
            33,27,
            131,24
    };

    /**
     * Base text sizes for the count label (26) and the name label (20), also multiplied by scaleX.
     */
    private static final float fontSizes[] = new float[] {26, 20};

    /**
     * Replaced in loadLevel by the level's counters array, so the initial four-element array is
     * only a placeholder.
     */
    public int[] gemsWon = new int[4];
    /**
     * Replaced in loadLevel by the level data's letters array; each char is compared and summed as
     * a number.
     */
    public char[] allowances = new char[6];
    public int[] gemCounts = new int[6];

    /**
     * Sum of all six allowances, recomputed by resetCounts.
     */
    public int totalGems = 0;

    /**
     * Scene ids from the gem tree: entry 0 is cloned for the cursor and icons, entry 1 for slot
     * backgrounds, entry 2 for the extra slot. It stays null until a load succeeds.
     */
    private int[] gemLevelIds = null;
    /**
     * Entries 0 to 5 are the gem slots and entry 6 is the extra slot.
     */
    private int[] slotIds = new int[6 + 1];
    private int[] iconIds = new int[6];
    /**
     * Recomputed in layoutSlots from TowerWorld.isLinkAllowed; pickSlot ignores disabled slots.
     */
    private boolean[] slotEnabled = new boolean[6];
    private int cursorId = -1;
    /**
     * Sprite the cursor copies position and scale from while dragging; -1 means no drag.
     */
    private int dragSprite = -1;

    private TintedRect[] slotPanels = new TintedRect[6];
    /**
     * Only two text boxes exist, and setupSlotLabels redraws them into each slot's panel in turn.
     */
    private TextBox[] slotTexts = new TextBox[2];
    /**
     * The slot last hit by pickSlot; hitSlot tests only this slot.
     */
    private int selectedSlot = -1;

    public static void createInstance() {
        // The instance is stored before loadLevel runs, so instance is already set while the level
        // loads.
        instance = new GemPanel();
        // Needs Game.saveManager and its current level data to be ready.
        instance.loadLevel();
    }

    private void loadGemData() {
        // Loads at most once; when loadTree returns null, cursorId stays -1 and the next call
        // tries again.
        if (gemLevelIds == null) {
            gemLevelIds = SceneLoader.loadTree("xml/levels/gems");
            if (gemLevelIds != null) {
                cursorId = SpritePool.clone(gemLevelIds[0]);
            }
        }
    }

    /**
     * Returns true and records the gem when that type still has a free unit, otherwise false with
     * nothing changed. The free-unit check runs before the link's old gem is released, so putting
     * the same type back on its own link still needs one spare unit of that type.
     */
    public boolean placeGem(int linkId, int gemType, boolean addEffect) {
        if (gemType < 6
                && gemCounts[gemType] < allowances[gemType]) {
            // When the link already holds a gem, that type gives its unit back before the new one
            // is counted, so swapping types keeps the totals consistent.
            if (TowerWorld.instance.linkId[linkId] != -1) {
                gemCounts[TowerWorld.instance.linkId[linkId]]--;
            }
            gemCounts[gemType]++;
            TowerWorld.instance.setLink(linkId, gemType);

            // Without an effect the cursor is hidden right away.
            SpritePool.visible[cursorId] = addEffect;
            if (addEffect) {
                SpritePool.setFrame(cursorId, gemType);
                // Effect channel 0 starts at the type's icon and moves over 0.3 s to the link's
                // screen position, which is the world position times zoomScale plus the map
                // offset. Channel 3 goes from (1,1,1,1) to (1,1,1,0) over the same 0.3 s.
                SpritePool.setEffect(cursorId, 0, 0f, 0,
                        SpritePool.posX[iconIds[gemType]], SpritePool.posY[iconIds[gemType]], 0, 0, false);
                float x = TowerWorld.instance.posX[linkId] * GameMap.zoomScale + GameMap.offsetX;
                float y = TowerWorld.instance.posY[linkId] * GameMap.zoomScale + GameMap.offsetY;

                SpritePool.setEffect(cursorId, 0, 0.3f, 1, x, y, 0, 0, false);
                SpritePool.setEffect(cursorId, 3, 0, 0, 1, 1, 1, 1, false);
                SpritePool.setEffect(cursorId, 3, 0.3f, 2, 1, 1, 1, 0, false);

                TowerWorld.instance.spawnDeathEffect(linkId);
            }
            return true;
        }
        return false;
    }

    /**
     * Does nothing when the link holds no gem.
     */
    public void removeGem(int linkId) {
        if (TowerWorld.instance.linkId[linkId] != -1) {
            gemCounts[TowerWorld.instance.linkId[linkId]]--;
            TowerWorld.instance.setLink(linkId, -1);
        }
    }

    public void drawSlots() {
        for (int i = 0; i < 6; i++) {
            // Only types with units left are drawn; each panel is flushed after its slot and icon
            // sprites.
            if (allowances[i] - gemCounts[i] > 0) {
                SpritePool.drawDispatch(slotIds[i]);
                SpritePool.drawDispatch(iconIds[i]);
                slotPanels[i].flush();
            }
        }

        // The extra slot is always dispatched; layoutSlots sets whether it is visible.
        SpritePool.drawDispatch(slotIds[6]);

    }

    public void loadLevel() {
        // Allowances must be in place before resetCounts, because resetCounts sums them into
        // totalGems.
        allowances = Game.saveManager.getCurrentLevelData().letters;
        gemsWon = Game.saveManager.getCurrentLevelData().counters;
        resetCounts();
        loadGemData();
    }

    /**
     * After this the panels are null, so createSlots must run again before drawing or layout.
     * slotIds includes the extra slot; cursorId is not released here.
     */
    public void releaseViews() {
        SpritePool.releaseAll(slotIds);
        SpritePool.releaseAll(iconIds);
        for (int i = 0; i < 6; i++) {
            slotPanels[i].release();
            slotPanels[i] = null;
        }
        for (int i = 0; i < 2; i++) {
            slotTexts[i] = null;
        }
    }

    public void resetCounts() {
        // With allowances {2,0,1,0,0,3}, totalGems becomes 6 and every placed count is 0.
        totalGems = 0;
        for (int i = 0; i < 6; i++) {
            gemCounts[i] = 0;
            totalGems += allowances[i];
        }
    }

    public void drawCursor() {
        SpritePool.drawDispatch(cursorId);
    }

    /**
     * Returns the previously picked slot if the point is still inside it, otherwise -1; a miss
     * dims that slot back to 0.75, and -1 comes back when nothing has been picked yet.
     */
    public int hitSlot(float x, float y) {
        if (selectedSlot == -1) {
            return -1;
        }
        if (SpritePool.containsPoint(slotIds[selectedSlot], x, y)) {
            return selectedSlot;
        }
        SpritePool.alpha[slotIds[selectedSlot]] = 0.75f;
        return -1;
    }

    /**
     * Needs gemLevelIds to be loaded, which loadLevel does.
     */
    public void createSlots() {

        for (int i = 0; i < 6; i++) {
            slotPanels[i] = new TintedRect();
            // Panel textures are rounded up to powers of two; with scaleX 1.5, 288 by 48 becomes
            // 512 by 64.
            slotPanels[i].draw(
                    MathUtil.nextPowerOfTwo(Engine.scaleX * 192),
                    MathUtil.nextPowerOfTwo(Engine.scaleX * 32), true, 1.0f);
            SpritePool.setRenderMode(slotPanels[i].getDrawId(), 0);

            slotIds[i] = SpritePool.clone(gemLevelIds[1]);
            iconIds[i] = SpritePool.clone(gemLevelIds[0]);
            slotEnabled[i] = true;
        }

        for (int i = 0; i < 2; i++) {
            slotTexts[i] = new TextBox();
            // The value returned by translate is discarded.
            LanguageTable.translate("fonts/mainfont.ttf");
            slotTexts[i].setFontPath("fonts/mainfont.ttf");
            slotTexts[i].setShadow(0xA0000000, (int)(Engine.scaleX * 3), 0);
            slotTexts[i].setTextSize(fontSizes[i] * Engine.scaleX);
            slotTexts[i].setMaxWidth((int) (Engine.scaleX * 118));
            slotTexts[i].setAlign(1);
        }
        slotIds[6] = SpritePool.clone(gemLevelIds[2]);
    }

    public void updateDrag(float delta) {
        // While a slot is dragged, the cursor mirrors that slot sprite every frame and onChanged
        // tells the pool it moved.
        if (dragSprite != -1) {
            SpritePool.posX[cursorId] = SpritePool.posX[dragSprite];
            SpritePool.posY[cursorId] = SpritePool.posY[dragSprite];
            SpritePool.scaleX[cursorId] = SpritePool.scaleX[dragSprite];
            SpritePool.scaleY[cursorId] = SpritePool.scaleY[dragSprite];
            SpritePool.onChanged(cursorId);
        } else if (SpritePool.visible[cursorId]) {
            SpritePool.tick(cursorId, delta);
            if (!SpritePool.hasEffect(cursorId, 0)) {
                SpritePool.visible[cursorId] = false;
            }
        }
    }

    /**
     * Index -1 ends any drag and hides the cursor; otherwise the cursor follows that slot and
     * shows the frame for gemType. Stopping the effects first cuts off a placement animation that
     * is still running.
     */
    public void selectSlot(int index, int gemType) {
        dragSprite = index != -1 ? slotIds[index] : -1;
        SpritePool.stopEffects(cursorId);

        SpritePool.alpha[cursorId] = 1;
        SpritePool.visible[cursorId] = index != -1;

        SpritePool.setFrame(cursorId, gemType);
    }

    public void setupSlotLabels(int slotIndex) {
        slotTexts[0].setTextColor(gemColors[slotIndex]);
        // The count label shows the units left with a leading '*', for example "*2" when the
        // allowance is 3 and 1 is placed.
        slotTexts[0].setContent("*" + (allowances[slotIndex] - gemCounts[slotIndex]));
        slotTexts[1].setTextColor(0xFFE0E0E0);
        // Name text ids run from 187 for slot 0 to 192 for slot 5.
        slotTexts[1].setContent(LanguageTable.getText(187 + slotIndex));

        // The panel is bound before both labels draw into it and reloaded after, so the new text
        // shows on the slot.
        slotPanels[slotIndex].bind();
        for (int i = 0; i < 2; i++) {
            slotTexts[i].setTarget(slotPanels[slotIndex]);
            slotTexts[i].x = Math.round(textOffsets[i * 2 + 0] * Engine.scaleX);
            slotTexts[i].y = Math.round(textOffsets[i * 2 + 1] * Engine.scaleX);
            slotTexts[i].draw();
        }

        // The icon frame equals the slot index and sits (34, 36) scaled units from the slot's
        // top-left corner.
        SpritePool.setFrame(iconIds[slotIndex], slotIndex);
        SpritePool.posX[iconIds[slotIndex]] = Math.round(SpritePool.posX[slotIds[slotIndex]] + Engine.scaleX * 34);
        SpritePool.posY[iconIds[slotIndex]] = Math.round(SpritePool.posY[slotIds[slotIndex]] + Engine.scaleX * 36);

        slotPanels[slotIndex].reload();
    }

    public void layoutSlots(float x, float y, boolean enabled, int linkId) {
        int slotIndex = 0;
        int slotCount = 0;

        for (int i = 0; i < 6; i++) {
            // A slot is shown only while its type has units left, and only shown slots take space
            // in the stack.
            SpritePool.visible[slotIds[i]] = allowances[i] - gemCounts[i] > 0;
            if (SpritePool.visible[slotIds[i]]) {
                slotCount++;
            }
        }

        float w = SpritePool.getWidth(slotIds[0]);
        // Row height is the sprite height minus twice its vertical pivot, rounded.
        float h = Math.round((SpritePool.getHeight(slotIds[0]) -
                SpritePool.pivotY[slotIds[0]] * 2));

        // Moves the column up when it would overflow the bottom edge: with a screen height of 720,
        // 4 slots of height 100 and y 400, space is -80 and y becomes 320.
        float space = Engine.screenHeight - slotCount * h - y;
        if (space < 0) {
            y += space;
        }

        // When the column would pass the right edge, it moves left by one slot width, but only if
        // some slot is visible.
        if (w + x > Engine.screenWidth) {
            if (slotCount > 0) {
                x -= w;
            }
        }

        // The extra slot sits just left of x at the top of the column and is shown only when
        // enabled is true.
        SpritePool.posX[slotIds[6]] = Math.round(x - SpritePool.width[slotIds[6]]);
        SpritePool.posY[slotIds[6]] = y;

        SpritePool.visible[slotIds[6]] = enabled;

        for (int i = 0; i < 6; i++) {
            if (!SpritePool.visible[slotIds[i]]) {
                continue;
            }
            int slotId = slotIds[i];
            int slotPanelId = slotPanels[i].getDrawId();
            float sx = x;
            // Visible slots stack with no gaps, because slotIndex counts only visible slots.
            float sy = slotIndex++ * h + y;

            SpritePool.posX[slotId] = sx;
            SpritePool.posY[slotId] = sy;

            // The label panel is offset (60, 15) scaled units from its slot.
            SpritePool.posX[slotPanelId] = Math.round(sx + Engine.scaleX * 60);
            SpritePool.posY[slotPanelId] = Math.round(sy + Engine.scaleX * 15);

            setupSlotLabels(i);
            slotEnabled[i] = TowerWorld.isLinkAllowed(linkId, i);
            // Types the link does not allow are drawn at half opacity and cannot be picked.
            float alpha = slotEnabled[i] ? 1.0f : 0.5f;

            SpritePool.alpha[slotId] = alpha;
            SpritePool.alpha[slotPanelId] = alpha;
            SpritePool.alpha[iconIds[i]] = alpha;
        }
    }

    public int pickSlot(float x, float y) {
        // Every gem slot is dimmed first, so only the hit slot ends up at full opacity; the extra
        // slot's opacity is left alone.
        for (int i = 0; i < 6; i++) {
            SpritePool.alpha[slotIds[i]] = 0.75f;
        }
        // the extra slot at index 6 has no enabled flag
        for (int i = 0; i < 6 + 1; i++) {
            // Returns the first visible, enabled slot under the point and records it as
            // selectedSlot; a miss returns -1 and keeps the previous selection.
            if (SpritePool.visible[slotIds[i]] &&
                    (i >= slotEnabled.length || slotEnabled[i]) &&
                    SpritePool.containsPoint(slotIds[i], x, y)) {

                SpritePool.alpha[slotIds[i]] = 1.0f;
                selectedSlot = i;
                return i;
            }
        }
        return -1;
    }

}
