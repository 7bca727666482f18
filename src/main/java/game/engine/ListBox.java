/*
 * Scrolling list that draws only a small window of rows, reusing a fixed set of cloned sprites and
 * labels while all item data lives in flat arrays. Callers register image columns with addColumn
 * and text fields with addText, set the vertical bounds, call resetItems to size the data arrays,
 * add and fill items, then call prepare to build the on-screen rows. Touch input feeds a
 * FlingScroller, and update turns its position into scrollBy calls, which rotate the row ring and
 * refresh only the rows that came into view. With autoScroll on, slow motion is snapped to a row
 * boundary and the row under a probe point is reported through selectedIndex.
 */
package game.engine;

import app.core.FileHandles;

public class ListBox {
    /**
     * Horizontal offset added to every column and text template position in layoutItems; it is
     * also the left edge of the touch rectangle in onTouch.
     */
    public int originX;
    /**
     * Top edge of the view; together with bottom it sets visibleRows and the scroll range in
     * prepare and bounds touches in onTouch.
     */
    public int top;
    /**
     * True while update is easing toward a snap target, which keeps update running even when the
     * scroller has no velocity left.
     */
    private boolean autoScrolling;
    /**
     * Snap anchor: snap targets are whole multiples of itemHeight away from this value.
     */
    private int autoScrollOffset;
    /**
     * Bottom edge of the view, set with top by setVerticalBounds.
     */
    private int bottom;
    /**
     * Template sprite handles for up to 16 columns, -1 when unassigned; cells clone these, and
     * column 0 also supplies row height and width.
     */
    private int[] columnIds;
    private int columnCount;
    /**
     * Labels for the on-screen rows, textCount per ring slot, indexed as textCount * slot + text.
     */
    private Label[] cells;
    /**
     * Cloned column sprites for the on-screen rows, columnCount per ring slot, indexed as
     * columnCount * slot + column.
     */
    private int[] cellIds;
    /**
     * Fling physics; update feeds its y into setScrollPosition on every frame in which it moves.
     */
    FlingScroller scroller;
    /**
     * Item index shown in the top screen row, kept equal to scrollOffset / itemHeight by scrollBy.
     */
    private int firstRow;
    /**
     * Content offset in pixels, after scrollBy has clamped or wrapped it.
     */
    private float scrollOffset;
    /**
     * Zero or negative shift that moves every row up by the part of scrollOffset that falls inside
     * the top row.
     */
    private int subPixelOffset;
    /**
     * Ring slot that holds screen row 0; scrolling rotates it so that only newly exposed slots
     * need new content.
     */
    private int ringStart;
    /**
     * Number of ring slots, fixed by prepare as the count of full rows in the view plus two.
     */
    private int visibleRows;
    /**
     * Set by setAutoScrollSpeed; on a scroll stop, update adds it to top to place the probe point
     * used for selection.
     */
    private float speed;
    private boolean loop;
    private boolean autoScroll;
    /**
     * width and itemHeight are both taken from column 0's template sprite in prepare.
     */
    private int width;
    private int itemHeight;
    /**
     * Maps list position to the storage index used in itemStates and itemTexts; addItem always
     * stores the identity.
     */
    private int[] itemIds;
    // four ints per item cell: color, visible flag, frame, tag
    private int[] itemStates;
    /**
     * Strings for each item, textCount per item, read by refreshRow.
     */
    private String[] itemTexts;
    /**
     * One caller-defined int per item; the list itself only stores and returns it.
     */
    private int[] itemFlags;
    private int itemCount;
    /**
     * Text templates from addText, up to 16, whose settings buildRow copies into each row's
     * labels.
     */
    private TextBox[] items;
    /**
     * Six ints per text template: scaled x, y, max width and max height, then the unscaled
     * max-size width and height.
     */
    private int[] itemBounds;
    private int textCount;
    /**
     * Font name for each text template, applied to every row label built from it.
     */
    private String[] textStrings;
    /**
     * State entries per item, with columns first and texts after; addColumn and addText recompute
     * it.
     */
    private int rowStride;
    /**
     * Touch outputs: dragging and touchAction report the latest event or an auto-scroll stop
     * (action 1000), selectedIndex holds the item hit, hitType is 0 for a column or 1 for a text,
     * and hitIndex says which one.
     */
    public boolean dragging = false;
    public int touchAction = 0;
    public int selectedIndex = 0;
    public int hitType = 0;
    public int hitIndex = 0;
    /**
     * Velocity captured when snapping begins; its sign chooses the rounding bias for the snap
     * target.
     */
    private float lastVelocity = 0.0f;

    public ListBox() {
        this.originX = 0;
        this.top = 0;
        this.itemIds = new int[64];
        this.itemStates = null;
        this.itemTexts = null;
        this.itemFlags = null;
        this.itemCount = 0;
        this.width = 0;
        this.itemHeight = 0;
        this.scroller = new FlingScroller();
        this.items = new TextBox[16];
        this.itemBounds = new int[96];
        this.textCount = 0;
        this.textStrings = new String[16];
        this.rowStride = 0;
        this.bottom = 0;
        this.loop = false;
        this.autoScroll = false;
        this.autoScrollOffset = 0;
        this.speed = 0.0f;
        this.visibleRows = 0;
        this.cells = null;
        this.cellIds = null;
        this.firstRow = 0;
        this.scrollOffset = 0.0f;
        this.subPixelOffset = 0;
        this.ringStart = 0;
        this.autoScrolling = false;
        this.columnIds = new int[16];
        this.columnCount = 0;
        // Every column slot starts unassigned as -1.
        for (int i = 0; i < this.columnIds.length; i++) {
            this.columnIds[i] = -1;
        }
        // Default fling speed cap, which setSpeedLimit replaces.
        this.scroller.setMaxSpeed(900.0f);
    }

    /**
     * Grows by 64 items at a time.
     */
    private void growArrays() {
        // Called from addItem once itemCount passes capacity; the per-item widths mirror
        // allocArrays, so rowStride and textCount must not change once items exist.
        this.itemIds = ArrayUtils.extend(this.itemIds, 64);
        this.itemFlags = ArrayUtils.extend(this.itemFlags, 64);
        this.itemStates = ArrayUtils.extend(this.itemStates, this.rowStride * 64 * 4);
        this.itemTexts = ArrayUtils.extend(this.itemTexts, this.textCount * 64);
    }

    private void allocArrays() {
        // Sizes the data arrays to the current item capacity: with 2 columns and 1 text, rowStride
        // is 3 and 64 items give 768 state ints, 64 strings and 64 flags. It must follow every
        // addColumn and addText call, because rowStride and textCount are built into these sizes.
        this.itemStates = new int[this.itemIds.length * 4 * this.rowStride];
        this.itemTexts = new String[this.itemIds.length * this.textCount];
        this.itemFlags = new int[this.itemIds.length];
    }

    // Rows are kept in a ring buffer starting at ringStart.
    private void layoutItems() {
        // Row height comes from column 0's template, so every row has the same height.
        int itemH = (int) SpritePool.getHeight(this.columnIds[0]);
        for (int r = 0; r < this.visibleRows; r++) {
            // Screen row r draws from ring slot (ringStart + r) % visibleRows; with 5 slots and
            // ringStart 3, screen row 2 uses slot 0.
            int ringRow = (this.ringStart + r) % this.visibleRows;
            for (int c = 0; c < this.columnCount; c++) {
                int entity = this.cellIds[(this.columnCount * ringRow) + c];
                SpritePool.posX[entity] = SpritePool.posX[this.columnIds[c]] + this.originX;
                // Example: template y 10, itemH 50, top 100 and subPixelOffset -20 put screen row
                // 1 at 10 + 50 + 100 - 20 = 140.
                SpritePool.posY[entity] = SpritePool.posY[this.columnIds[c]] + (r * itemH) + this.top + this.subPixelOffset;
                SpritePool.onChanged(entity);
            }
            for (int c = 0; c < this.textCount; c++) {
                Label label = this.cells[(this.textCount * ringRow) + c];
                label.setOrigin(this.itemBounds[(c * 6) + 0] + this.originX, (this.itemBounds[(c * 6) + 1] + this.top) + (r * itemH) + this.subPixelOffset);
            }
        }
    }

    public void setLoop(boolean enabled) {
        // The scroller is left unclamped when looping because scrollBy wraps the offset itself.
        this.scroller.setUnclamped(enabled);
        this.loop = enabled;
    }

    public void releaseCells() {
        // Releases every cloned column sprite and recycles every label; prepare must run again
        // before drawing or scrolling, because cellIds becomes null.
        for (int i = 0; i < this.cellIds.length; i++) {
            SpritePool.release(this.cellIds[i]);
        }
        for (int r = 0; r < this.visibleRows; r++) {
            for (int c = 0; c < this.textCount; c++) {
                this.cells[(this.textCount * r) + c].recycle();
                this.cells[(this.textCount * r) + c] = null;
            }
        }
        // The item data arrays stay allocated and only the count is reset, so new items overwrite
        // the old storage from index 0.
        this.cellIds = null;
        this.itemCount = 0;
    }

    public void setAutoScrollSpeed(float pixelsPerSec) {
        this.speed = pixelsPerSec;
    }

    public void setSpeedLimit(float maxSpeed) {
        this.scroller.setMaxSpeed(maxSpeed);
    }

    public void destroy() {
        // releaseCells must run before clearItems, which zeroes the textCount that releaseCells
        // needs in order to reach every label.
        releaseCells();
        clearItems();
        this.itemStates = null;
        this.itemTexts = null;
    }

    public void drawItems() {
        // Rows are walked in screen order from the top; without looping, drawing stops at the
        // first row past the last item. Each row dispatches its column sprites before showing its
        // labels.
        for (int r = 0; r < this.visibleRows; r++) {
            if (!this.loop && this.firstRow + r >= this.itemCount) {
                return;
            }
            int ringRow = (this.ringStart + r) % this.visibleRows;
            for (int c = 0; c < this.columnCount; c++) {
                SpritePool.drawDispatch(this.cellIds[(this.columnCount * ringRow) + c]);
            }
            for (int c = 0; c < this.textCount; c++) {
                this.cells[(this.textCount * ringRow) + c].show();
            }
        }
    }

    public int getViewBottom() {
        return this.bottom;
    }

    public int getItemCount() {
        return this.itemCount;
    }

    public void clearItems() {
        // Releases the column template sprites and drops the text templates; item data and
        // on-screen cells are left as they are.
        SpritePool.releaseAll(this.columnIds);
        for (int i = 0; i < this.items.length; i++) {
            this.items[i] = null;
        }
        this.textCount = 0;
        this.columnCount = 0;
    }

    public void resetItems() {
        // Reallocates, and so discards, all item data at the current capacity; itemCount is not
        // reset here.
        allocArrays();
    }

    private void setItemData(int row, int colIndex, int fieldIdx, int value) {
        // Entry for column or text colIndex of the item; a text's entry sits at columnCount + its
        // text index.
        this.itemStates[(((this.rowStride * this.itemIds[row]) + colIndex) * 4) + fieldIdx] = value;
        // Without looping, only rows inside the on-screen window are refreshed; with looping,
        // refreshRow itself wraps and filters the row.
        if (!this.loop && row >= this.firstRow && row < this.firstRow + this.visibleRows) {
            refreshRow(row, false);
        } else if (this.loop) {
            refreshRow(row, false);
        }
    }

    public void prepare() {
        // Needs at least one column and setVerticalBounds first; itemHeight must be nonzero
        // because it divides here and in scrollBy.
        this.itemHeight = (int) SpritePool.getHeight(this.columnIds[0]);
        this.width = (int) SpritePool.getWidth(this.columnIds[0]);
        // Two extra slots cover the partly visible rows at both edges: a 300-pixel view with
        // 80-pixel rows gives 3 + 2 = 5 slots.
        this.visibleRows = ((this.bottom - this.top) / this.itemHeight) + 2;
        this.cells = new Label[this.visibleRows * this.textCount];
        this.cellIds = new int[this.visibleRows * this.columnCount];
        // Each slot is built and filled from items 0 onward; refreshRow skips rows at or past
        // itemCount, leaving those slots unfilled.
        for (int r = 0; r < this.visibleRows; r++) {
            buildRow(r);
            refreshRow(r, true);
        }
        layoutItems();
        if (!this.loop) {
            // The scroll range is content height minus view height: 10 rows of 80 in a 300-pixel
            // view allow 0 to 500. Items added after this call do not change the range.
            this.scroller.setBounds(0.0f, (this.itemHeight * this.itemCount) + (this.top - this.bottom));
        } else {
            // Looping uses a fixed pair of large bounds, together with the unclamped scroller set
            // up by setLoop.
            this.scroller.setBounds(1000000.0f, 1000000.0f);
        }
    }

    public void setAutoScroll(boolean enabled, int anchorY) {
        this.autoScroll = enabled;
        this.autoScrollOffset = anchorY;
    }

    public int addItem() {
        // A new item takes the next index and gets default state from initItem; resetItems must
        // already have run so that the data arrays exist.
        int index = this.itemCount;
        this.itemCount++;
        if (this.itemCount > this.itemIds.length) {
            growArrays();
        }
        this.itemIds[index] = index;
        initItem(index);
        return index;
    }

    public void update(float dt) {
        // The previous velocity lets update detect a fling that has just come to rest as a stop
        // event.
        float prevDy = this.scroller.dy;
        this.scroller.update(dt);
        boolean eventAutoScrollStop = false;
        // A fling that ends on its own, outside a snap, counts as a stop.
        if (this.scroller.dy == 0.0f && prevDy != 0.0f && !this.autoScrolling) {
            eventAutoScrollStop = true;
        }
        // Work happens while the scroller moves or while a snap is still easing toward its target.
        if (this.scroller.dy != 0.0f || (this.autoScroll && this.autoScrolling)) {
            float posY = this.scroller.y;
            if (this.autoScroll) {
                this.autoScrolling = true;
                // Snapping starts once speed drops below 42 units scaled by Engine.scaleX.
                float nearLimit = Engine.scaleX * 42.0f;
                if (this.scroller.getSpeed() < nearLimit) {
                    // The first slow frame records the velocity and halts the scroller, so later
                    // frames ease toward the target without fling input.
                    if (this.scroller.getVelocityY() != 0.0f) {
                        this.lastVelocity = this.scroller.getVelocityY();
                        this.scroller.stop();
                    }
                    // off biases rounding by direction of travel. With dir 1 and forward motion
                    // off is 7/8 of a row, so the target rounds up once past 1/8 of a row;
                    // backward motion gives 3/8, rounding up only past 5/8. dir -1 swaps the two
                    // offsets.
                    int dir = posY < 0.0f ? -1 : 1;
                    int off = (((dir * 2) + 5) * this.itemHeight) / 8;
                    if (this.lastVelocity < 0.0f) {
                        off = ((5 - (dir * 2)) * this.itemHeight) / 8;
                    }
                    // snap to a row boundary measured from the anchor
                    float target = ((((int) ((posY - this.autoScrollOffset) + (dir * off))) / this.itemHeight) * this.itemHeight) + this.autoScrollOffset;
                    // Example with itemHeight 80, anchor 0 and posY 100: forward motion gives (100
                    // + 70) / 80 = 2, so the target is 160; backward motion gives (100 + 30) / 80
                    // = 1, so the target is 80.
                    float diff = target - posY;
                    // Each frame moves five times the remaining gap per second, an exponential
                    // approach that slows near the target.
                    posY += (diff * 5.0f) * dt;
                    // The snap finishes when within 3 scaled units, or when this step crosses the
                    // target from either side; the target then becomes exact and a stop event is
                    // raised.
                    if (Math.abs(diff) < Engine.scaleX * 3.0f || (this.scroller.y < target && posY >= target)) {
                        posY = target;
                        this.autoScrolling = false;
                        this.lastVelocity = 0.0f;
                        eventAutoScrollStop = true;
                    } else if (this.scroller.y > target && posY <= target) {
                        posY = target;
                        this.autoScrolling = false;
                        this.lastVelocity = 0.0f;
                        eventAutoScrollStop = true;
                    }
                    // Writes the eased position back so the scroller continues from it.
                    this.scroller.y = posY;
                }
            }
            // Every moving frame goes through scrollBy for clamping or wrapping and relayout.
            setScrollPosition(posY);
            if (eventAutoScrollStop) {
                // A stop reports action 1000 and the item under the probe point, or -1 if no row
                // contains that point.
                this.dragging = true;
                this.touchAction = 1000;
                this.selectedIndex = hitTestItem(this.originX + 3, this.top + this.speed);
                FileHandles.log(0, "ListBox", "EVENT_AUTOSCROLL_STOP, eventNod\u0435Id = " + this.selectedIndex);
            }
        }
        // The anchor is saved on every frame, whether or not the list moved.
        this.scroller.saveAnchor();
    }

    public TextBox getItem(int idx) {
        // Returns the text template for an index below textCount, and null otherwise.
        if (idx < this.textCount) {
            return this.items[idx];
        }
        return null;
    }

    public void setCellData(int i, int j, int fieldIdx, int value) {
        // j is a text index; columnCount is added so the write lands on that text's state, where
        // refreshRow reads only field 0, as the text color.
        setItemData(i, this.columnCount + j, fieldIdx, value);
    }

    public void setItemFlag(int idx, int value) {
        this.itemFlags[idx] = value;
    }

    public void setItemText(int idx, int colIndex, String text) {
        // refreshRow reads text by list position, which matches this storage index only because
        // itemIds maps each index to itself.
        this.itemTexts[(this.itemIds[idx] * this.textCount) + colIndex] = text;
        if (!this.loop && idx >= this.firstRow && idx < this.firstRow + this.visibleRows) {
            refreshRow(idx, true);
        } else if (this.loop) {
            refreshRow(idx, true);
        }
    }

    public int addColumn(int imageId) {
        // Each column owns a clone of the given image as its template; columnIds holds at most 16
        // columns.
        this.columnIds[this.columnCount] = SpritePool.clone(imageId);
        this.columnCount++;
        // Columns must be added before resetItems, since the array sizes depend on rowStride.
        this.rowStride = this.textCount + this.columnCount;
        return this.columnCount - 1;
    }

    private void buildRow(int rowIndex) {
        // slot is relative to firstRow, and negative slots are skipped.
        int slot = rowIndex - this.firstRow;
        if (slot < 0) {
            return;
        }
        for (int c = 0; c < this.columnCount; c++) {
            // Each slot gets its own sprite clone for every column.
            this.cellIds[(this.columnCount * slot) + c] = SpritePool.clone(this.columnIds[c]);
        }
        for (int c = 0; c < this.textCount; c++) {
            this.cells[(this.textCount * slot) + c] = new Label();
            // Each label copies font, shadow, style, wrap width and origin from text template c,
            // and its fixed and max sizes from that template's itemBounds entry.
            TextBox template = this.items[c];
            this.cells[(this.textCount * slot) + c].setFont(this.textStrings[c]);
            this.cells[(this.textCount * slot) + c].setShadow(template.shadowColor, template.padding, template.shadowOffset, template.gradientColors, template.gradientStops);
            this.cells[(this.textCount * slot) + c].setTextStyle(template.getTextSize(), template.getTextColor(), template.getAlign());
            this.cells[(this.textCount * slot) + c].setWrapWidth(template.getMaxWidth());
            this.cells[(this.textCount * slot) + c].setOrigin(template.x, template.y);
            this.cells[(this.textCount * slot) + c].setFixedSize(this.itemBounds[(c * 6) + 2], this.itemBounds[(c * 6) + 3]);
            this.cells[(this.textCount * slot) + c].setMaxSize(this.itemBounds[(c * 6) + 4], this.itemBounds[(c * 6) + 5]);
        }
    }

    public void setItemState(int i, int j, int fieldIdx, int value) {
        setItemData(i, j, fieldIdx, value);
    }

    public void setScrollPosition(float pos) {
        // Sets an absolute position; scrollBy(0) then applies clamping or wrapping and the row
        // refresh.
        this.scrollOffset = pos;
        scrollBy(0.0f);
    }

    public int getItemFlag(int i) {
        // Indexes beyond the allocated capacity read as 0.
        if (i < this.itemFlags.length) {
            return this.itemFlags[i];
        }
        return 0;
    }

    public int addText(String fontName, float textSize, int x, int y, int maxWidth, int maxHeight, int align, int shadowColor, int shadowSize, float shadowOffset, float scaleX, int maxSizeWidth, int maxSizeHeight) {
        // Position, size, shadow size and shadow offset are scaled by scaleX. maxSizeWidth and
        // maxSizeHeight are stored unscaled.
        float scaledTextSize = textSize * scaleX;
        // Example: with scaleX 1.5, x 20 becomes 30 and textSize 12 becomes 18.
        int scaledX = (int) (x * scaleX);
        int scaledY = (int) (y * scaleX);
        int scaledMaxWidth = (int) (maxWidth * scaleX);
        int scaledMaxHeight = (int) (maxHeight * scaleX);
        // Index of the new text; at most 16 fit in items, textStrings and itemBounds.
        int idx = this.textCount;
        this.items[idx] = new TextBox();
        this.textStrings[idx] = fontName;
        this.items[idx].setFontPath(fontName);
        this.items[idx].x = scaledX;
        this.items[idx].y = scaledY;
        this.items[idx].setShadow(shadowColor, (int) (shadowSize * scaleX), shadowOffset * scaleX);
        this.items[idx].setTextSize(scaledTextSize);
        this.items[idx].setMaxWidth(scaledMaxWidth);
        this.items[idx].setAlign(align);
        this.itemBounds[(idx * 6) + 0] = scaledX;
        this.itemBounds[(idx * 6) + 1] = scaledY;
        this.itemBounds[(idx * 6) + 2] = scaledMaxWidth;
        this.itemBounds[(idx * 6) + 3] = scaledMaxHeight;
        this.itemBounds[(idx * 6) + 4] = maxSizeWidth;
        this.itemBounds[(idx * 6) + 5] = maxSizeHeight;
        this.textCount++;
        // Texts, like columns, must be added before resetItems.
        this.rowStride = this.textCount + this.columnCount;
        return idx;
    }

    private void initItem(int idx) {
        // Defaults for every column and text entry: color -1 (all bits set), visible, frame 0, tag
        // 0.
        for (int c = 0; c < this.rowStride; c++) {
            int base = ((this.rowStride * this.itemIds[idx]) + c) * 4;
            this.itemStates[base + 0] = -1;
            this.itemStates[base + 2] = 0;
            this.itemStates[base + 1] = 1;
            this.itemStates[base + 3] = 0;
        }
        for (int c = 0; c < this.textCount; c++) {
            // Default text names the item and the text, for example Itemtxt 3#1 for item 3, text
            // 1.
            this.itemTexts[(this.textCount * this.itemIds[idx]) + c] = "Itemtxt " + idx + "#" + c;
        }
    }

    public void setVerticalBounds(int topY, int bottomY) {
        // Must be set before prepare, which derives visibleRows and the scroll range from these
        // edges.
        this.top = topY;
        this.bottom = bottomY;
    }

    private void refreshRow(int row, boolean withText) {
        // Rows at or past itemCount have no item.
        if (row >= this.itemCount) {
            return;
        }
        // modded is the screen row; with looping it wraps into 0..itemCount-1, so with 10 items,
        // firstRow 8 and row 1 it becomes 3.
        int itemId = this.itemIds[row];
        int modded = row - this.firstRow;
        if (this.loop) {
            modded = ((modded % this.itemCount) + this.itemCount) % this.itemCount;
        }
        // Rows off screen are skipped; their data is applied when scrolling brings them into view.
        if (modded >= 0 && modded < this.visibleRows) {
            int ringSlot = (this.ringStart + modded) % this.visibleRows;
            for (int c = 0; c < this.columnCount; c++) {
                int entity = this.cellIds[(this.columnCount * ringSlot) + c];
                int base = ((this.rowStride * itemId) + c) * 4;
                // The four column state fields become the color, frame, visibility and animation
                // mode of the slot's sprite.
                SpritePool.setColorArgb(entity, this.itemStates[base + 0]);
                SpritePool.setFrame(entity, this.itemStates[base + 2]);
                SpritePool.visible[entity] = this.itemStates[base + 1] == 1;
                SpritePool.animMode[entity] = this.itemStates[base + 3];
            }
            // A text's state contributes only its color; the string itself comes from itemTexts.
            if (withText) {
                for (int c = 0; c < this.textCount; c++) {
                    int cellIdx = (this.textCount * ringSlot) + c;
                    int base = (((this.rowStride * itemId) + c + this.columnCount) * 4) + 0;
                    this.cells[cellIdx].setTextColor(this.itemStates[base + 0]);
                    this.cells[cellIdx].setTextMeasured(this.itemTexts[(this.textCount * row) + c]);
                }
            }
        }
    }

    public void scrollBy(float dy) {
        this.scrollOffset += dy;
        // totalH is the full content height.
        int totalH = this.itemHeight * this.itemCount;
        if (this.loop) {
            // Looping wraps the offset into 0..totalH: with totalH 800, -30 becomes 770.
            this.scrollOffset = ((this.scrollOffset % totalH) + totalH) % totalH;
        } else {
            if (this.scrollOffset < 0.0f) {
                this.scrollOffset = 0.0f;
            }
            // Clamps the offset to 0 first, then to the maximum. When the content is shorter than
            // the view, the maximum is 0.
            int maxScroll = Math.max(0, totalH - (this.bottom - this.top));
            if (this.scrollOffset > maxScroll) {
                this.scrollOffset = maxScroll;
            }
        }
        // Example: offset 130 and itemHeight 50 give firstRow 2 and subPixelOffset -30.
        int nextFirstRow = ((int) this.scrollOffset) / this.itemHeight;
        this.subPixelOffset = -(((int) this.scrollOffset) % this.itemHeight);
        // When the top row is unchanged, only positions move and no content is refreshed.
        if (nextFirstRow == this.firstRow) {
            layoutItems();
            return;
        }
        if (this.firstRow > nextFirstRow) {
            // Scrolling up rotates the ring back by shift so the top slots receive the new rows;
            // with 5 slots, ringStart 1 and shift 2, ringStart becomes 4. A jump of a full screen
            // or more refills every slot starting from ringStart 0.
            int shift = this.firstRow - nextFirstRow;
            this.firstRow = nextFirstRow;
            if (shift < this.visibleRows) {
                this.ringStart = ((this.ringStart + this.visibleRows) - shift) % this.visibleRows;
            } else {
                shift = this.visibleRows;
                this.ringStart = 0;
            }
            // Refills the first shift screen rows with items firstRow onward.
            for (int r = 0; r < shift; r++) {
                if (this.firstRow + r < this.itemCount) {
                    refreshRow(this.firstRow + r, true);
                }
            }
            layoutItems();
        } else {
            // Scrolling down rotates forward and refills the last shift screen rows. With
            // looping, the row indices wrap modulo itemCount.
            int shift = nextFirstRow - this.firstRow;
            this.firstRow = nextFirstRow;
            if (shift < this.visibleRows) {
                this.ringStart = (this.ringStart + shift) % this.visibleRows;
            } else {
                shift = this.visibleRows;
                this.ringStart = 0;
            }
            if (!this.loop) {
                for (int r = this.visibleRows - shift; r < this.visibleRows; r++) {
                    if (this.firstRow + r < this.itemCount) {
                        refreshRow(this.firstRow + r, true);
                    }
                }
            } else {
                for (int r = this.visibleRows - shift; r < this.visibleRows; r++) {
                    refreshRow((this.firstRow + r) % this.itemCount, true);
                }
            }
            layoutItems();
        }
    }

    private int hitTestItem(float touchX, float touchY) {
        // Probes column 0 of each on-screen row and returns that row's item index, wrapped when
        // looping, or -1.
        for (int r = 0; r < this.visibleRows; r++) {
            int rowIdx = this.firstRow + r;
            if (this.loop) {
                rowIdx %= this.itemCount;
            }
            if (rowIdx >= this.itemCount) {
                return -1;
            }
            int ringRow = (this.ringStart + r) % this.visibleRows;
            int entity = this.cellIds[(this.columnCount * ringRow) + 0];
            if (SpritePool.containsPoint(entity, touchX, touchY)) {
                return rowIdx;
            }
        }
        return -1;
    }

    public void onTouch(int action, float x, float y) {
        // Only touches inside the box are passed to the scroller.
        if (x >= this.originX && x <= this.originX + this.width && y >= this.top && y <= this.bottom) {
            this.scroller.onTouch(action, x, y);
        }
        // The outputs are reset on every event, and only actions 1, 2 and 3 can set them again.
        this.dragging = false;
        this.touchAction = 0;
        if (action == 1 || action == 2 || action == 3) {
            this.dragging = true;
            if (x < this.originX || x > this.originX + this.width || y < this.top || y > this.bottom) {
                this.dragging = false;
                return;
            }
            int hit = -1;
            for (int r = 0; r < this.visibleRows; r++) {
                int rowIdx = this.firstRow + r;
                if (this.loop) {
                    rowIdx %= this.itemCount;
                }
                if (rowIdx >= this.itemCount) {
                    break;
                }
                int ringRow = (this.ringStart + r) % this.visibleRows;
                // column 0 is the row background and is not hit-tested here
                for (int c = 1; c < this.columnCount; c++) {
                    int entity = this.cellIds[(this.columnCount * ringRow) + c];
                    // A later match overwrites an earlier one, so the last matching column and
                    // then the last matching text win within a row.
                    if (SpritePool.containsPoint(entity, x, y)) {
                        hit = entity;
                        this.hitType = 0;
                        this.hitIndex = c;
                    }
                }
                for (int c = 0; c < this.textCount; c++) {
                    // Labels reporting a handle of -1 are skipped.
                    int textId = this.cells[(this.textCount * ringRow) + c].getHandle();
                    if (textId != -1 && SpritePool.containsPoint(textId, x, y)) {
                        hit = textId;
                        this.hitType = 1;
                        this.hitIndex = c;
                    }
                }
                // The first on-screen row with any hit ends the search.
                if (hit != -1) {
                    // With looping, selectedIndex is the wrapped row.
                    this.selectedIndex = rowIdx;
                    break;
                }
            }
            if (hit == -1) {
                return;
            }
            // touchAction is set only when something was hit.
            this.touchAction = action;
            float localX = SpritePool.posX[hit];
            float localY = SpritePool.posY[hit];
        }
    }

    public void onAttach() {
    }
}
