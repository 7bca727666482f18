/*
 * Loads a scene description from an XML file or a binary tree file, and turns it into sprite
 * handles, bitmap texts, raster-text labels and hit-area controls, which subclasses then drive.
 * Both loaders work the same way. A first pass counts each kind of item and sizes the arrays and
 * resets the counters. A second pass builds each item and records a kind-tagged id in itemIds.
 * loadScene picks the loader by extension, holds the resources mutex while it loads, and calls
 * onLoaded. Each frame, update ticks progress controls and queues commands, replays them through
 * onEvent, then calls onUpdate. The sprite helpers take a position in spriteIds and forward it to
 * SpritePool.
 */
package game.engine;

import app.i18n.LanguageTable;
import app.core.FileHandles;
import app.core.InputHandler;
import app.core.Mutex;
import app.core.XmlTree;
import game.mythdefdf.Game;
import java.util.Arrays;

public abstract class SceneLoader {
    /**
     * The position of a name in this array is the blend value that loadSpriteNode passes to
     * createSprite. A blend_mode attribute that matches no name gives -1, and createSprite then
     * picks a mode from the texture format.
     */
    public static final String[] blendModeNames = {"BM_COPY", "BM_ADD", "BM_MODULATE", "BM_ALPHA", "BM_MODULATE2X", "BM_DISPLACE_ABLEND"};
    /**
     * parseFilter turns a name into its index here. The search starts at 1, so FLT_POINT, an empty
     * name and any unknown name all give 0.
     */
    public static final String[] filterNames = {"FLT_POINT", "FLT_LINEAR", "FLT_LINEAR_FORCED"};
    protected boolean loaded = false;
    /**
     * A fixed pool of eight reusable event objects. Only the first commandCount entries are
     * pending, and addCommand drops new commands once all eight are in use.
     */
    private InputHandler.QueuedEvent[] commands = new InputHandler.QueuedEvent[8];
    private int commandCount = 0;
    protected float elapsedTime = 0.0f;
    public boolean visible = true;
    /**
     * Starts empty so that update and handleEvent loop zero times before a load. After a load it
     * is trimmed to the controls that were actually created.
     */
    public HitArea[] controls = new HitArea[0];
    /**
     * Stays null until countAndAllocate or initArrays runs. updateSprites and unload read its
     * length, so they need a load first. An entry is -1 for a sprite node whose path is empty.
     */
    public int[] spriteIds = null;
    public BitmapFont[] texts = null;
    public Label[] rasterTexts = null;
    /**
     * Holds the kind-tagged id of each built item in file order. Items whose build returns 0 are
     * not stored, so only the first itemCount entries are used.
     */
    private int[] itemIds = null;
    private long lastFrameTime = 0;
    /**
     * Held by loadScene from before the loader starts until after onLoaded returns.
     */
    private Mutex resources = new Mutex();
    /**
     * These counters give the next free slot in their arrays. Both allocation methods reset them
     * to 0, and the add and build methods advance them.
     */
    private int spriteCount = 0;
    private int controlCount = 0;
    private int textCount = 0;
    private int rasterTextCount = 0;
    private int itemCount = 0;

    /**
     * Creates every event object up front, so addCommand only overwrites fields and never
     * allocates.
     */
    public SceneLoader() {
        for (int i = 0; i < this.commands.length; i++) {
            this.commands[i] = new InputHandler.QueuedEvent();
        }
    }

    /**
     * Multiplies, then rounds the product with MathUtil.round. For example, 10 and 1.5 give 15.
     */
    public static float scaleRounded(float value, float factor) {
        return MathUtil.round(value * factor);
    }

    /**
     * Reads a text node's attributes. Position and pivot default to 0 and scale defaults to 1.
     * text_align CENTER gives 1, RIGHT gives 2 and anything else gives 0. The result is the slot
     * in texts returned by addText.
     */
    private int loadText(XmlTree tree, int nodeId) {
        int x = BillingUtils.parseInt(tree.getAttribute(nodeId, "pos_x"), 0);
        int y = BillingUtils.parseInt(tree.getAttribute(nodeId, "pos_y"), 0);
        int pivotX = BillingUtils.parseInt(tree.getAttribute(nodeId, "pivot_x"), 0);
        int pivotY = BillingUtils.parseInt(tree.getAttribute(nodeId, "pivot_y"), 0);
        float scaleX = BillingUtils.parseFloat(tree.getAttribute(nodeId, "scale_x"), 1.0f);
        float scaleY = BillingUtils.parseFloat(tree.getAttribute(nodeId, "scale_y"), 1.0f);
        float resample = parseResample(tree.getAttribute(nodeId, "resample"));
        // Only the exact value DM_FULL selects mode 1; any other value selects 0.
        int drawMode = tree.getAttribute(nodeId, "draw_mode").equals("DM_FULL") ? 1 : 0;
        int filter = parseFilter(tree.getAttribute(nodeId, "filter"));
        String textAlign = tree.getAttribute(nodeId, "text_align");
        int align = 0;
        if (textAlign.equals("CENTER")) {
            align = 1;
        }
        if (textAlign.equals("RIGHT")) {
            align = 2;
        }
        return addText(x, y, pivotX, pivotY, scaleX, scaleY, drawMode, align, tree.getAttribute(nodeId, "path"), filter, resample);
    }

    /**
     * Reads a binary tree and builds only its sprite rows, without touching any instance array. It
     * returns null when TreeCodec gives a negative root or the root tag is not 0. An entry is -1
     * when the row's path index is missing or outside the string table.
     */
    public static int[] parseTree(String path) {
        IndexTable tempTable = new IndexTable(0, 0, 0, 0, 0, 0);
        int rootNode = TreeCodec.readFile(path, tempTable, 4);
        if (rootNode >= 0) {
            if (tempTable.tags[rootNode] == 0) {
                // The string table is read by pointing cursor 0 at the root's tag-4 entries and
                // walking it with firstAt/nextAt. The position of each string in strings is the
                // index that path references use later.
                tempTable.setSlot(rootNode, (byte) 4, 0);
                String[] strings = new String[tempTable.getCountAt(0)];
                char key = tempTable.firstAt(0);
                int i = 0;
                // 65535, the char value 0xFFFF, marks the end of a walk.
                while (key != 65535) {
                    strings[i] = tempTable.getString(key);
                    key = tempTable.nextAt(0);
                    i++;
                }
                // The sprite rows (tag 1) are walked on cursor 3, while loadTreeSprite points
                // cursor 1 at each row's region values.
                tempTable.setSlot(rootNode, (byte) 1, 3);
                int[] spriteIds = new int[tempTable.getCountAt(3)];
                int index = 0;
                char row = tempTable.firstAt(3);
                while (row != 65535) {
                    // Tag 4 of the row holds the index of its path in strings; if the tag is
                    // missing, getIntOr gives -1.
                    int nodeRef = tempTable.getIntOr(tempTable.findIndex(row, (byte) 4), -1);
                    if (nodeRef < 0 || nodeRef >= strings.length) {
                        spriteIds[index] = -1;
                    } else {
                        String spritePath = strings[nodeRef];
                        if (index < spriteIds.length) {
                            spriteIds[index] = loadTreeSprite(tempTable, spritePath, row);
                        }
                    }
                    index++;
                    row = tempTable.nextAt(3);
                }
                return spriteIds;
            }
            return null;
        }
        return null;
    }

    /**
     * A linear search from index 1. For example, FLT_LINEAR_FORCED gives 2, and FLT_POINT or an
     * unknown name gives 0.
     */
    private static int parseFilter(String filterStr) {
        for (int i = 1; i < filterNames.length; i++) {
            if (filterStr.equals(filterNames[i])) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Only the count is reset; the event objects stay in place and are overwritten by later
     * commands.
     */
    private void clearCommands() {
        this.commandCount = 0;
    }

    /**
     * Advances only handles of 0 or more, so the -1 entries for path-less sprites are skipped.
     */
    public void updateSprites(float dt) {
        for (int i = 0; i < this.spriteIds.length; i++) {
            if (this.spriteIds[i] >= 0) {
                SpritePool.tick(this.spriteIds[i], dt);
            }
        }
    }

    /**
     * Turns a resample setting into a factor relative to Engine.scaleX. An empty string or "false"
     * gives 1.0. "true" gives Engine.scaleX. A number is read as a percent, with 100 as the
     * fallback. For example, "50" with Engine.scaleX 2 gives 2 / 0.5 = 4.
     */
    public static float parseResample(String settings) {
        int length = settings.length();
        float resample = 1.0f;
        if (length > 0 && !settings.equals("false")) {
            if (!settings.equals("true")) {
                resample = BillingUtils.parseInt(settings, 100) / 100.0f;
            }
            resample = Engine.scaleX / resample;
        }
        return resample;
    }

    /**
     * Sleeps for the part of frameMillis not yet used since the previous call. For example, with
     * frameMillis 33 and 20 ms elapsed, it sleeps 13 ms. On the first call lastFrameTime is 0, so
     * elapsed is large and there is no sleep. An interrupted sleep just ends early.
     */
    public void limitFrameRate(int frameMillis) {
        long currentTime = FileHandles.getTimeMillis();
        long elapsed = currentTime - this.lastFrameTime;
        this.lastFrameTime = currentTime;
        if (elapsed > 0 && elapsed < frameMillis) {
            try {
                Thread.sleep(((long) frameMillis) - elapsed);
            } catch (InterruptedException e) {
            }
        }
        // Read again after the sleep, so the next call does not count the time spent sleeping.
        this.lastFrameTime = FileHandles.getTimeMillis();
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    /**
     * Builds a bitmap text from tree fields and passes them to addText by position. Tags 7 and 8
     * give x and y. Tags 5 and 6 give the pivot. Tags 26 and 27 (default 1) give the horizontal
     * and vertical scale. Tag 14 gives the draw mode, tag 18 the alignment and tag 3 the filter.
     * The tag-9 scale becomes the resample factor.
     */
    private int loadTreeText(IndexTable tree, String tag, int rowId) {
        int x = tree.getIntOr(tree.findIndex(rowId, (byte) 7), 0);
        int y = tree.getIntOr(tree.findIndex(rowId, (byte) 8), 0);
        int scaleX = tree.getIntOr(tree.findIndex(rowId, (byte) 5), 0);
        int scaleY = tree.getIntOr(tree.findIndex(rowId, (byte) 6), 0);
        int align = tree.getIntOr(tree.findIndex(rowId, (byte) 26), 1);
        int rotation = tree.getIntOr(tree.findIndex(rowId, (byte) 27), 1);
        int spacing = tree.getIntOr(tree.findIndex(rowId, (byte) 14), 0);
        int color = tree.getIntOr(tree.findIndex(rowId, (byte) 3), 0);
        int flags = tree.getIntOr(tree.findIndex(rowId, (byte) 18), 0);
        float scale = readScale(tree, rowId);
        return addText(x, y, scaleX, scaleY, align, rotation, spacing, flags, tag, color, scale);
    }

    /**
     * For event type 1, each control whose hitTest accepts the event queues command 11 carrying
     * that control's index. The raw event then goes to onEvent, and its result is returned. The
     * queued commands reach onEvent only when processCommands runs.
     */
    public boolean handleEvent(InputHandler.QueuedEvent event) {
        for (int i = 0; i < this.controls.length; i++) {
            if (this.controls[i].hitTest(event) && event.type == 1) {
                addCommand(11, i);
            }
        }
        return onEvent(event);
    }

    /**
     * The counting pass for XML. It counts sprite, button, text and rastertext children of the
     * root and sizes every array to match, with itemIds large enough for all four kinds. Other
     * tags are not counted, and buildNode returns 0 for them. This must run before buildNode,
     * which writes at the counters it resets.
     */
    private void countAndAllocate(XmlTree tree) {
        int count = tree.getChildCount(tree.getRoot());
        int node = tree.getFirstChild(tree.getRoot());
        int spriteTotal = 0;
        int textTotal = 0;
        int rasterTextTotal = 0;
        int buttonCount = 0;
        for (int i = 0; i < count; i++) {
            String tag = tree.getTagName(node);
            if (tag.equals("sprite")) {
                spriteTotal++;
            }
            if (tag.equals("button")) {
                buttonCount++;
            }
            if (tag.equals("text")) {
                textTotal++;
            }
            if (tag.equals("rastertext")) {
                rasterTextTotal++;
            }
            node = tree.getNextSibling(node);
        }
        this.spriteIds = new int[spriteTotal];
        this.texts = new BitmapFont[textTotal];
        this.rasterTexts = new Label[rasterTextTotal];
        this.controls = new HitArea[buttonCount];
        this.itemIds = new int[spriteTotal + textTotal + buttonCount + rasterTextTotal];
        this.spriteCount = 0;
        this.controlCount = 0;
        this.textCount = 0;
        this.rasterTextCount = 0;
        this.itemCount = 0;
    }

    /**
     * Replays the pending commands through onEvent in the order they were queued, then empties the
     * queue.
     */
    public void processCommands() {
        for (int i = 0; i < this.commandCount; i++) {
            onEvent(this.commands[i]);
        }
        clearCommands();
    }

    /**
     * Adds dt to elapsedTime. Each ProgressSlot control is ticked, and one that reports ready
     * queues command 10 with its index. The queued commands are dispatched before onUpdate, so the
     * subclass sees them in the same frame.
     */
    public void update(float dt) {
        this.elapsedTime += dt;
        if (this.controls.length > 0) {
            for (int i = 0; i < this.controls.length; i++) {
                HitArea control = this.controls[i];
                if (control instanceof ProgressSlot) {
                    ProgressSlot progressSlot = (ProgressSlot) control;
                    progressSlot.tick(dt);
                    if (progressSlot.consumeReady()) {
                        addCommand(10, i);
                    }
                }
            }
            // Runs only inside this branch. Commands are queued only while looping over controls,
            // so with no controls nothing can be pending.
            processCommands();
        }
        onUpdate(dt);
    }

    /**
     * Appends the extension, so "ui/menu" is read from "ui/menu.tree".
     */
    public static int[] loadTree(String basePath) {
        return parseTree(basePath + ".tree");
    }

    /**
     * Returns false only when the XML cannot be loaded. Otherwise it counts first, then builds the
     * root's children in the same order. The counted sizes therefore bound every write, and the
     * buttons that are skipped only leave controls shorter.
     */
    public boolean loadXml(String path) {
        XmlTree tree = new XmlTree();
        if (!tree.load(path, 0)) {
            return false;
        }
        countAndAllocate(tree);
        int count = tree.getChildCount(tree.getRoot());
        int node = tree.getFirstChild(tree.getRoot());
        for (int i = 0; i < count; i++) {
            int id = buildNode(tree, node);
            if (id != 0) {
                this.itemIds[this.itemCount++] = id;
            }
            node = tree.getNextSibling(node);
        }
        // Buttons with an empty path are not registered, so the controls end at controlCount.
        this.controls = Arrays.copyOf(this.controls, this.controlCount);
        return true;
    }

    /**
     * 0 means the setting is absent and gives 1.0. Otherwise the result is Engine.scaleX divided
     * by percent/100. For example, 50 with Engine.scaleX 2 gives 4.
     */
    public static float scaleFromPercent(int percent) {
        if (percent == 0) {
            return 1.0f;
        }
        return Engine.scaleX / (percent / 100.0f);
    }

    /**
     * index is a position in spriteIds, not a pool handle; the same holds for every sprite helper
     * below.
     */
    public void drawSprite(int index) {
        SpritePool.drawDispatch(this.spriteIds[index]);
    }

    /**
     * The counting pass for binary scenes. It counts the root's tag-1 (sprite), tag-39 (button),
     * tag-17 (text) and tag-40 (raster text) entries, reusing cursor 0 for each count. It then
     * sizes and resets everything in the same way as countAndAllocate.
     */
    private void initArrays(IndexTable tree, int rootId) {
        tree.setSlot(rootId, (byte) 1, 0);
        int spriteTotal = tree.getCountAt(0);
        tree.setSlot(rootId, (byte) 39, 0);
        int buttonCount = tree.getCountAt(0);
        tree.setSlot(rootId, (byte) 17, 0);
        int textTotal = tree.getCountAt(0);
        tree.setSlot(rootId, (byte) 40, 0);
        int rasterCount = tree.getCountAt(0);
        this.spriteIds = new int[spriteTotal];
        this.texts = new BitmapFont[textTotal];
        this.rasterTexts = new Label[rasterCount];
        this.controls = new HitArea[buttonCount];
        this.itemIds = new int[spriteTotal + textTotal + buttonCount + rasterCount];
        this.spriteCount = 0;
        this.controlCount = 0;
        this.textCount = 0;
        this.rasterTextCount = 0;
        this.itemCount = 0;
    }

    /**
     * Returns -1 without allocating a handle when the path is missing or empty. Otherwise it reads
     * the node's attributes with their defaults: frames 1, size -1 (meaning the texture size) and
     * scale 1.
     */
    public static int loadSpriteNode(XmlTree tree, int nodeId) {
        String path = tree.getAttribute(nodeId, "path");
        if (path == null || path.length() == 0) {
            return -1;
        }
        int x = BillingUtils.parseInt(tree.getAttribute(nodeId, "pos_x"), 0);
        int y = BillingUtils.parseInt(tree.getAttribute(nodeId, "pos_y"), 0);
        int pivotX = BillingUtils.parseInt(tree.getAttribute(nodeId, "pivot_x"), 0);
        int pivotY = BillingUtils.parseInt(tree.getAttribute(nodeId, "pivot_y"), 0);
        float scaleX = BillingUtils.parseFloat(tree.getAttribute(nodeId, "scale_x"), 1.0f);
        float scaleY = BillingUtils.parseFloat(tree.getAttribute(nodeId, "scale_y"), 1.0f);
        int framesPerLine = BillingUtils.parseInt(tree.getAttribute(nodeId, "frames_per_line"), 1);
        int framesTotal = BillingUtils.parseInt(tree.getAttribute(nodeId, "frames_total"), 1);
        int w = BillingUtils.parseInt(tree.getAttribute(nodeId, "w"), -1);
        int h = BillingUtils.parseInt(tree.getAttribute(nodeId, "h"), -1);
        int drawMode = tree.getAttribute(nodeId, "draw_mode").equals("DM_FULL") ? 1 : 0;
        boolean centerPivot = tree.getAttribute(nodeId, "center_pivot").equals("true");
        float resample = parseResample(tree.getAttribute(nodeId, "resample"));
        int[] region = null;
        String textureLocation = tree.getAttribute(nodeId, "texture_location");
        if (textureLocation != null && textureLocation.length() != 0) {
            region = BillingUtils.parseIntArray(tree.getAttribute(nodeId, "texture_location"), false);
        }
        boolean unpremultAlpha = tree.getAttribute(nodeId, "unpremult_alpha").length() != 0 && tree.getAttribute(nodeId, "unpremult_alpha").equals("true");
        // STORAGE_BITMAP gives 2, STORAGE_BOTH gives 3, and any other value gives 1.
        int storage = tree.getAttribute(nodeId, "tex_storage").equals("STORAGE_BITMAP") ? 2 : 1;
        if (tree.getAttribute(nodeId, "tex_storage").equals("STORAGE_BOTH")) {
            storage = 3;
        }
        int tint = -1;
        if (tree.getAttribute(nodeId, "color") != null) {
            // The color is parsed as a long and then narrowed to int, so the upper byte survives
            // and createSprite reads it as alpha. The default -1 has every bit set, which gives
            // 1.0 for all four channels.
            tint = (int) BillingUtils.parseLong(tree.getAttribute(nodeId, "color"), -1L);
        }
        String blendMode = tree.getAttribute(nodeId, "blend_mode");
        int blend = -1;
        int i = 0;
        // Stops at the first matching name; if no name matches, blend stays -1.
        while (true) {
            if (i >= blendModeNames.length) {
                break;
            } else if (blendMode.equals(blendModeNames[i])) {
                blend = i;
                break;
            } else {
                i++;
            }
        }
        // The filter index is passed as blendFactor, and the path as the texture key.
        return createSprite(x, y, pivotX, pivotY, scaleX, scaleY, framesPerLine, framesTotal, w, h, drawMode, centerPivot, resample, region, unpremultAlpha, storage, tint, blend, parseFilter(tree.getAttribute(nodeId, "filter")), path);
    }

    /**
     * The text after the last dot chooses the loader: "xml" in any case goes to loadXml, and
     * anything else goes to loadBinary. A path with no dot uses the whole path as the extension.
     * Exceptions from loadXml are caught, and success then stays false.
     */
    public boolean loadScene(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1);
        String actualPath = RenderState.emptyString() + path;
        this.resources.acquire();
        boolean success = false;
        if (ext.equalsIgnoreCase("xml")) {
            try {
                success = loadXml(actualPath);
            } catch (Exception e) {
            }
        } else {
            success = loadBinary(actualPath);
        }
        // onLoaded runs and loaded becomes true even when loading failed, so callers have to check
        // the returned value.
        onLoaded();
        this.loaded = true;
        this.resources.release();
        FileHandles.collectGarbage();
        return success;
    }

    /**
     * Builds one binary row of type 6 whose tag is 1, 17, 40 or 39. The path is taken from the
     * string index in tag 4, then from tag 32, and is "" otherwise. Sprite and button rows get a
     * sprite from loadTreeSprite. For a button with an empty path, that sprite is -1, key stays 0
     * and nothing is recorded. For example, the third sprite gets 65536 + 2 = 65538.
     */
    public int buildComponent(IndexTable tree, String[] pathTable, int rowId) {
        int result = 0;
        if (tree.types[rowId] == 6 && (tree.tags[rowId] == 1 || tree.tags[rowId] == 17 || tree.tags[rowId] == 40 || tree.tags[rowId] == 39)) {
            String path;
            int nodeRef = tree.getIntOr(tree.findIndex(rowId, (byte) 4), -1);
            if (nodeRef >= 0 && nodeRef < pathTable.length) {
                path = pathTable[nodeRef];
            } else {
                nodeRef = tree.getIntOr(tree.findIndex(rowId, (byte) 32), -1);
                if (nodeRef >= 0 && nodeRef < pathTable.length) {
                    path = pathTable[nodeRef];
                } else {
                    path = "";
                }
            }
            int spriteId = (tree.tags[rowId] == 1 || tree.tags[rowId] == 39) ? loadTreeSprite(tree, path, rowId) : -1;
            // The returned id carries the item kind: 0x10000 sprite, 0x20000 text, 0x40000 raster text, 0x50000 button.
            int key = 0;
            if (tree.tags[rowId] == 1) {
                this.spriteIds[this.spriteCount] = spriteId;
                key = 65536 + this.spriteCount;
                this.spriteCount++;
            }
            if (tree.tags[rowId] == 39 && path.length() > 0) {
                ProgressSlot ctrl = new ProgressSlot(spriteId);
                this.controls[this.controlCount] = ctrl;
                key = 327680 + this.controlCount;
                this.controlCount++;
            }
            // A text row gets 131072 plus its slot in texts; other rows keep key.
            result = tree.tags[rowId] == 17 ? loadTreeText(tree, path, rowId) + 131072 : key;
            if (tree.tags[rowId] == 40) {
                result = loadTreeRasterText(tree, path, rowId) + 262144;
            }
        }
        return result;
    }

    /**
     * Rejects an unreadable file or a root tag other than 0 before anything is allocated. Then it
     * sizes the arrays with initArrays, reads the string table from tag 4 into cursor 0, and
     * builds each child row of type 6.
     */
    public boolean loadBinary(String path) {
        IndexTable tree = new IndexTable(0, 0, 0, 0, 0, 0);
        int rootNode = TreeCodec.readFile(path, tree, 4);
        if (rootNode < 0) {
            return false;
        }
        if (tree.tags[rootNode] != 0) {
            return false;
        }
        initArrays(tree, rootNode);
        tree.setSlot(rootNode, (byte) 4, 0);
        String[] strings = new String[tree.getCountAt(0)];
        char key = tree.firstAt(0);
        int i = 0;
        while (key != 65535) {
            strings[i] = tree.getString(key);
            key = tree.nextAt(0);
            i++;
        }
        // The slot walk ends at 65535. A child index of 65535 is skipped.
        int slot = tree.lookupIndex(rootNode);
        while (slot != 65535) {
            char rowId = tree.childAt(rootNode, slot);
            if (rowId != 65535 && tree.types[rowId] == 6) {
                int id = buildComponent(tree, strings, rowId);
                if (id != 0) {
                    this.itemIds[this.itemCount++] = id;
                }
            }
            slot = tree.findSlot(rootNode, slot);
        }
        // Trims controls to the buttons that were actually created, as loadXml does.
        this.controls = Arrays.copyOf(this.controls, this.controlCount);
        return true;
    }

    /**
     * Releases every control, text, sprite and raster text, and removes the scene from Game.scheduler.
     * The arrays must already be allocated, because their lengths are read directly.
     */
    public void unload() {
        for (int i = 0; i < this.controls.length; i++) {
            this.controls[i].reset();
        }
        for (int i = 0; i < this.texts.length; i++) {
            this.texts[i].release();
        }
        for (int i = 0; i < this.spriteIds.length; i++) {
            SpritePool.release(this.spriteIds[i]);
        }
        for (int i = 0; i < this.rasterTexts.length; i++) {
            this.rasterTexts[i].recycle();
        }
        Game.scheduler.cancel(this);
        // After this, isLoaded reports false until loadScene runs again.
        this.loaded = false;
    }

    /**
     * Builds a raster text from tree fields, passed to addRasterText by position. Tags 7 and 8
     * give the position and tag 19 the font size. Tag 14 gives the draw mode. Tags 20, 21, 22 and
     * 23 give the font color, shadow color, shadow size and shadow bias. Tag 24 gives the
     * alignment, tag 3 the filter and tag 41 the wrap width.
     */
    private int loadTreeRasterText(IndexTable tree, String fontName, int rowId) {
        int x = tree.getIntOr(tree.findIndex(rowId, (byte) 7), 0);
        int y = tree.getIntOr(tree.findIndex(rowId, (byte) 8), 0);
        float scale = readScale(tree, rowId);
        int flags = tree.getIntOr(tree.findIndex(rowId, (byte) 14), 0);
        int maxWidth = tree.getIntOr(tree.findIndex(rowId, (byte) 3), 0);
        int font = tree.getIntOr(tree.findIndex(rowId, (byte) 19), 0);
        int shadow = tree.getIntOr(tree.findIndex(rowId, (byte) 20), 0);
        int shadowOffX = tree.getIntOr(tree.findIndex(rowId, (byte) 21), 0);
        int shadowOffY = tree.getIntOr(tree.findIndex(rowId, (byte) 22), 0);
        int charSpacing = tree.getIntOr(tree.findIndex(rowId, (byte) 23), 0);
        int shadowSpread = tree.getIntOr(tree.findIndex(rowId, (byte) 24), 0);
        int weight = tree.getIntOr(tree.findIndex(rowId, (byte) 41), 0);
        // Tag 25's values are read into the gradient as alternating position and color values, the
        // layout that createRasterText expects.
        tree.setSlot(rowId, (byte) 25, 0);
        int gradientColors = tree.getCountAt(0);
        int[] gradient = new int[gradientColors];
        if (gradientColors > 0) {
            char child = tree.firstAt(0);
            int i = 0;
            while (child != 65535) {
                gradient[i] = tree.getInt(child);
                child = tree.nextAt(0);
                i++;
            }
        }
        return addRasterText(x, y, scale, font, flags, shadow, shadowOffX, shadowOffY, charSpacing, shadowSpread, fontName, gradient, maxWidth, weight);
    }

    /**
     * Returns -1 without allocating for a missing or empty path. Fields go to createSprite by
     * position. Tags 7 and 8 give the position and tags 5 and 6 the pivot. Tags 26 and 27 give the
     * scale, tags 11 and 12 the frame layout, and tags 16 and 15 the explicit width and height (-1
     * keeps the texture size). Tag 14 gives the draw mode and tag 28 centers the pivot.
     */
    public static int loadTreeSprite(IndexTable tree, String path, int rowId) {
        if (path == null || path.length() == 0) {
            return -1;
        }
        int x = tree.getIntOr(tree.findIndex(rowId, (byte) 7), 0);
        int y = tree.getIntOr(tree.findIndex(rowId, (byte) 8), 0);
        int scaleX = tree.getIntOr(tree.findIndex(rowId, (byte) 5), 0);
        int scaleY = tree.getIntOr(tree.findIndex(rowId, (byte) 6), 0);
        int framesPerLine = tree.getIntOr(tree.findIndex(rowId, (byte) 26), 1);
        int framesTotal = tree.getIntOr(tree.findIndex(rowId, (byte) 27), 1);
        int frameRate = tree.getIntOr(tree.findIndex(rowId, (byte) 11), 1);
        int loopMode = tree.getIntOr(tree.findIndex(rowId, (byte) 12), 1);
        int end = tree.getIntOr(tree.findIndex(rowId, (byte) 16), -1);
        int start = tree.getIntOr(tree.findIndex(rowId, (byte) 15), -1);
        int color = tree.getIntOr(tree.findIndex(rowId, (byte) 14), 0);
        boolean center = tree.getBoolOr(tree.findIndex(rowId, (byte) 28), false);
        float scale = readScale(tree, rowId);
        tree.setSlot(rowId, (byte) 10, 1);
        int region = tree.getCountAt(1);
        int[] regionArr = {0, 0, 0, 0};
        // Exactly four tag-10 values fill the region; any other count leaves {0,0,0,0}. Because
        // this array is never null, createSprite scales it and never falls back to the full
        // texture size.
        if (region == 4) {
            char child = tree.firstAt(1);
            int i = 0;
            while (child != 65535) {
                regionArr[i] = tree.getInt(child);
                child = tree.nextAt(1);
                i++;
            }
        }
        // Tag 29 gives unpremultAlpha, tag 13 (default 1) the storage and tag 30 (default -1) the
        // tint. Tag 2 (default -1) gives the blend mode, and tag 3 the blend factor.
        return createSprite(x, y, scaleX, scaleY, framesPerLine, framesTotal, frameRate, loopMode, end, start, color, center, scale, regionArr, tree.getBoolOr(tree.findIndex(rowId, (byte) 29), false), tree.getIntOr(tree.findIndex(rowId, (byte) 13), 1), tree.getIntOr(tree.findIndex(rowId, (byte) 30), -1), tree.getIntOr(tree.findIndex(rowId, (byte) 2), -1), tree.getIntOr(tree.findIndex(rowId, (byte) 3), 0), path);
    }

    public boolean isSpriteEnabled(int index) {
        return SpritePool.visible[this.spriteIds[index]];
    }

    /**
     * Builds one XML child, the counterpart of buildComponent, with the same kind offsets. A
     * sprite node always takes a spriteIds slot, even with an empty path where it stores -1, so
     * the slots line up with the count. A button with an empty path creates no control and returns
     * 0.
     */
    public int buildNode(XmlTree tree, int nodeId) {
        String tag = tree.getTagName(nodeId);
        boolean spriteOrButton = tag.equals("sprite") || tag.equals("button");
        boolean textOrRaster = tag.equals("text") || tag.equals("rastertext");
        int result = 0;
        if (spriteOrButton || textOrRaster) {
            String path = tree.getAttribute(nodeId, "path");
            int spriteId = -1;
            if (tag.equals("sprite") || tag.equals("button")) {
                spriteId = loadSpriteNode(tree, nodeId);
            }
            // The returned id carries the item kind: 0x10000 sprite, 0x20000 text, 0x40000 raster text, 0x50000 button.
            int key = 0;
            if (tag.equals("sprite")) {
                this.spriteIds[this.spriteCount] = spriteId;
                key = 65536 + this.spriteCount;
                this.spriteCount++;
            }
            if (tag.equals("button") && path.length() > 0) {
                ProgressSlot ctrl = new ProgressSlot(spriteId);
                this.controls[this.controlCount] = ctrl;
                key = 327680 + this.controlCount;
                this.controlCount++;
            }
            // A text node gets 131072 plus its slot in texts; other nodes keep key.
            result = tag.equals("text") ? loadText(tree, nodeId) + 131072 : key;
            if (tag.equals("rastertext")) {
                result = loadRasterText(tree, nodeId) + 262144;
            }
        }
        return result;
    }

    /**
     * Reads a rastertext node. Colors are parsed as longs and narrowed to int, so a value with a
     * high alpha byte keeps it. align CENTER gives 1, RIGHT gives 2 and anything else gives 0.
     * Arguments reach addRasterText in the order of its parameters.
     */
    private int loadRasterText(XmlTree tree, int nodeId) {
        int x = BillingUtils.parseInt(tree.getAttribute(nodeId, "pos_x"), 0);
        int y = BillingUtils.parseInt(tree.getAttribute(nodeId, "pos_y"), 0);
        float scale = parseResample(tree.getAttribute(nodeId, "resample"));
        int flags = tree.getAttribute(nodeId, "draw_mode").equals("DM_FULL") ? 1 : 0;
        float fontSize = BillingUtils.parseInt(tree.getAttribute(nodeId, "font_size"), 0);
        int fontColor = (int) BillingUtils.parseLong(tree.getAttribute(nodeId, "font_color"), 0L);
        int shadowColor = (int) BillingUtils.parseLong(tree.getAttribute(nodeId, "shadow_color"), 0L);
        int shadowSize = BillingUtils.parseInt(tree.getAttribute(nodeId, "shadow_size"), 0);
        int shadowOffset = BillingUtils.parseInt(tree.getAttribute(nodeId, "shadow_bias"), 0);
        String align = tree.getAttribute(nodeId, "align");
        int textAlign = 0;
        if (align.equals("CENTER")) {
            textAlign = 1;
        }
        if (align.equals("RIGHT")) {
            textAlign = 2;
        }
        int[] gradient = BillingUtils.parseIntArray(tree.getAttribute(nodeId, "gradient"), true);
        return addRasterText(x, y, scale, fontSize, flags, fontColor, shadowColor, shadowSize, shadowOffset, textAlign, tree.getAttribute(nodeId, "font"), gradient, parseFilter(tree.getAttribute(nodeId, "filter")), BillingUtils.parseInt(tree.getAttribute(nodeId, "max_width"), 0));
    }

    /**
     * Returns the 0-based slot in rasterTexts, which buildNode and buildComponent offset by
     * 262144.
     */
    private int addRasterText(int x, int y, float scale, float fontSize, int drawMode, int fontColor, int shadowColor, int shadowSize, int shadowBias, int align, String font, int[] gradient, int filter, int maxWidth) {
        int slot = this.rasterTextCount;
        this.rasterTexts[slot] = createRasterText(x, y, scale, fontSize, drawMode, fontColor, shadowColor, shadowSize, shadowBias, align, font, gradient, filter, maxWidth);
        this.rasterTextCount++;
        return slot;
    }

    /**
     * Loads the font at the resample factor and scales the position and pivot by the same factor,
     * truncating to int. For example, x 10 with resample 2 gives offsetX 20. Returns the 0-based
     * slot in texts.
     */
    private int addText(int x, int y, int pivotX, int pivotY, float scaleX, float scaleY, int drawMode, int align, String path, int filter, float resample) {
        BitmapFont font = new BitmapFont();
        font.load(path, 1, Engine.mode == 1, resample);
        font.offsetX = (int) (x * resample);
        font.offsetY = (int) (y * resample);
        font.scaleX = scaleX;
        font.scaleY = scaleY;
        font.setPivot(pivotX * resample, pivotY * resample);
        font.setAlignment(align);
        int slot = this.textCount;
        this.texts[slot] = font;
        font.setRenderMode(drawMode);
        font.setWrapMode(filter);
        font.drawSelf();
        this.textCount++;
        return slot;
    }

    /**
     * Needs at least two pairs to form a gradient; fewer leave the gradient null. Positions are
     * divided by 255. For example, {0, c0, 255, c1} gives stops 0.0 and 1.0 with colors c0 and c1.
     * An odd trailing value is ignored. Font size, shadow size, wrap width and origin are all
     * multiplied by scale. For example, fontSize 20 at scale 1.5 gives 30.
     */
    public static Label createRasterText(int x, int y, float scale, float fontSize, int drawMode, int fontColor, int shadowColor, int shadowSize, int shadowBias, int align, String font, int[] gradient, int filter, int maxWidth) {
        int[] darkColors;
        float[] stops;
        // The gradient is stored as (position, color) pairs.
        int count = gradient != null ? gradient.length / 2 : 0;
        if (count <= 1) {
            darkColors = null;
            stops = null;
        } else {
            int[] colors = new int[count];
            float[] positions = new float[count];
            for (int i = 0; i < positions.length; i++) {
                int pair = i * 2;
                colors[i] = gradient[pair + 1];
                positions[i] = gradient[pair] / 255.0f;
            }
            darkColors = colors;
            stops = positions;
        }
        Label result = new Label();
        result.setFont(LanguageTable.translate(font));
        result.setTextStyle(fontSize * scale, fontColor, align);
        result.setShadow(shadowColor, (int) (shadowSize * scale), shadowBias, darkColors, stops);
        result.setRenderMode(drawMode);
        result.setBlendMode(filter);
        result.setWrapWidth((int) (maxWidth * scale));
        result.setOrigin(MathUtil.round(x * scale), MathUtil.round(y * scale));
        return result;
    }

    /**
     * Without tag 9 the scale is 1.0. A boolean tag 9 gives 100 when true and 0 when false. An
     * integer tag 9 is used as the percent. Any other type leaves 0, and scaleFromPercent turns 0
     * into 1.0.
     */
    private static float readScale(IndexTable tree, int rowId) {
        if (tree.findIndex(rowId, (byte) 9) != 65535) {
            int percent = 0;
            if (tree.types[tree.findIndex(rowId, (byte) 9)] == 3) {
                percent = tree.getBoolOr(tree.findIndex(rowId, (byte) 9), false) ? 100 : 0;
            }
            if (tree.types[tree.findIndex(rowId, (byte) 9)] == 1) {
                percent = tree.getIntOr(tree.findIndex(rowId, (byte) 9), 0);
            }
            return scaleFromPercent(percent);
        }
        return 1.0f;
    }

    /**
     * A retina request tries attempts 0 to 5; otherwise only attempts 3 to 5 are tried. The first
     * path that exists is returned with its scale. If none exists, the last path tried is
     * returned, which is the default-language non-hd path at scale 1. For example, on retina with
     * only dir/file present, attempts 0 to 2 fail and attempt 3 returns scale 1.
     */
    public static String resolvePath(boolean retina, String path, float[] outScale) {
        String dir = BillingUtils.getParentPath(path);
        String file = BillingUtils.getFileName(path);
        float scale = 1.0f;
        // Tries the hd and language-specific variants in turn until one exists.
        int attempt = retina ? 0 : 3;
        do {
            switch (attempt) {
                case 0:
                    path = dir + "/hd_" + file;
                    scale = 2.0f;
                    break;
                case 1:
                    path = dir + "/" + LanguageTable.getCurrentCode() + "/hd_" + file;
                    scale = 2.0f;
                    break;
                case 2:
                    path = dir + "/" + LanguageTable.getDefaultCode() + "/hd_" + file;
                    scale = 2.0f;
                    break;
                case 3:
                    path = dir + "/" + file;
                    scale = 1.0f;
                    break;
                case 4:
                    path = dir + "/" + LanguageTable.getCurrentCode() + "/" + file;
                    scale = 1.0f;
                    break;
                case 5:
                    path = dir + "/" + LanguageTable.getDefaultCode() + "/" + file;
                    scale = 1.0f;
                    break;
            }
            // Counts this attempt before the existence check, so a match ends the loop through
            // break and not through the loop condition.
            attempt++;
            if (BillingUtils.exists(path)) {
                break;
            }
        } while (attempt < 6);
        outScale[0] = scale;
        return path;
    }

    /**
     * Effect channel 1 is scale, applied over duration with the given ease. The other helpers use
     * channel 0 for position, 2 for rotation and 3 for color.
     */
    public void scaleSpriteEased(int index, float x, float y, float duration, int ease) {
        SpritePool.setEffect(this.spriteIds[index], 1, duration, ease, x, y, 0.0f, 0.0f, true);
    }

    public void setSpriteScale(int index, float x, float y) {
        SpritePool.setEffect(this.spriteIds[index], 1, 0.0f, 0, x, y, 0.0f, 0.0f, true);
    }

    /**
     * Above a targetScale of 1.1, hd files are looked for first.
     */
    public static int createSprite(int posX, int posY, int pivotX, int pivotY, float scaleX, float scaleY, int framesPerLine, int framesTotal, int width, int height, int drawMode, boolean centerPivot, float targetScale, int[] region, boolean unpremultAlpha, int storage, int tint, int blendMode, int blendFactor, String textureKey) {
        int[] regionArr = region;
        // The handle is allocated before anything else, even when the texture does not resolve.
        int handle = SpritePool.allocate();
        boolean isLarge = targetScale > 1.1f;
        float[] scaleOut = new float[1];
        // The path scale resolvePath finds (2 for hd, 1 otherwise) is returned in scaleOut[0].
        String resolved = resolvePath(isLarge, textureKey, scaleOut);
        int effectiveBlend = blendFactor;
        float effectiveScale = targetScale;
        // When the target is larger than the file found, the texture is decoded at its own size.
        // The value from blendFactor (the filter index passed by loadSpriteNode) is then forced to
        // 1. For example, targetScale 3 with an hd file (2) decodes at ratio 1. targetScale 1.5
        // with an hd file decodes at ratio 0.75.
        if (targetScale / scaleOut[0] > 1.0f) {
            effectiveBlend = 1;
            effectiveScale = scaleOut[0];
        }
        int texture = Engine.buffers.loadTexture(resolved, unpremultAlpha, storage, effectiveScale / scaleOut[0]);
        int effectiveMode = blendMode;
        // Without an explicit mode, texture format 1 selects index 3 (BM_ALPHA) and any other
        // format selects 0 (BM_COPY).
        if (blendMode == -1) {
            effectiveMode = Engine.buffers.getFormat(texture) == 1 ? 3 : 0;
        }
        // A null region covers the whole texture. A given region is scaled in place, which also
        // changes the caller's array. For example, {10, 20, 30, 40} at effectiveScale 2 becomes
        // {20, 40, 60, 80}.
        if (region == null) {
            regionArr = ArrayUtils.filled(4, 0);
            regionArr[2] = Engine.buffers.getWidth(texture);
            regionArr[3] = Engine.buffers.getHeight(texture);
        } else {
            for (int i = 0; i < region.length; i++) {
                region[i] = (int) MathUtil.round(region[i] * effectiveScale);
            }
        }
        SpritePool.setFrameRegion(handle, texture, regionArr[0], regionArr[1], regionArr[2], regionArr[3], framesTotal, framesPerLine, 1.0f);
        // Converts the texture size to the target size. For example, 200 px at effectiveScale 2
        // with targetScale 3 gives 300.
        SpritePool.width[handle] = MathUtil.round((SpritePool.width[handle] / effectiveScale) * targetScale);
        SpritePool.height[handle] = MathUtil.round((SpritePool.height[handle] / effectiveScale) * targetScale);
        Engine.buffers.release(texture);
        // The tint is read as ARGB bytes. For example, 0x80FF0000 gives alpha 128/255 ≈ 0.5, red 1
        // and green and blue 0.
        SpritePool.alpha[handle] = ((tint >> 24) & 255) / 255.0f;
        SpritePool.red[handle] = ((tint >> 16) & 255) / 255.0f;
        SpritePool.green[handle] = ((tint >> 8) & 255) / 255.0f;
        SpritePool.blue[handle] = ((tint >> 0) & 255) / 255.0f;
        SpritePool.posX[handle] = posX;
        SpritePool.posY[handle] = posY;
        SpritePool.pivotX[handle] = pivotX;
        SpritePool.pivotY[handle] = pivotY;
        SpritePool.scaleX[handle] = scaleX;
        SpritePool.scaleY[handle] = scaleY;
        SpritePool.setRenderMode(handle, drawMode);
        // An explicit w or h above 0 replaces the texture size and is scaled by targetScale.
        if (width > 0) {
            SpritePool.width[handle] = Math.round(width * targetScale);
        }
        if (height > 0) {
            SpritePool.height[handle] = Math.round(height * targetScale);
        }
        SpritePool.scaleOffset(handle, targetScale);
        SpritePool.blendFactor[handle] = effectiveBlend;
        SpritePool.blendMode[handle] = effectiveMode;
        // Moves the pivot to the middle and shifts the position by the same amount, keeping posX
        // minus pivotX unchanged. For example, width 100 with pivot 10 gives pivot 50 and posX
        // plus 40.
        if (centerPivot) {
            int newPivotX = (int) (SpritePool.width[handle] / 2.0f);
            int newPivotY = (int) (SpritePool.height[handle] / 2.0f);
            int offsetX = (int) SpritePool.pivotX[handle];
            int offsetY = (int) SpritePool.pivotY[handle];
            SpritePool.pivotX[handle] = newPivotX;
            SpritePool.pivotY[handle] = newPivotY;
            SpritePool.posX[handle] = SpritePool.posX[handle] + (newPivotX - offsetX);
            SpritePool.posY[handle] = SpritePool.posY[handle] + (newPivotY - offsetY);
        }
        SpritePool.onChanged(handle);
        return handle;
    }

    public void setSpriteEnabled(int index, boolean visible) {
        SpritePool.visible[this.spriteIds[index]] = visible;
    }

    /**
     * The same position effect as placeSprite, but with a duration and an ease.
     */
    public void moveSprite(int index, float x, float y, float duration, int ease) {
        SpritePool.setEffect(this.spriteIds[index], 0, duration, ease, x, y, 0.0f, 0.0f, true);
    }

    public void placeSprite(int index, float x, float y) {
        SpritePool.setEffect(this.spriteIds[index], 0, 0.0f, 0, x, y, 0.0f, 0.0f, true);
    }

    public void rotateSprite(int index, float angle) {
        SpritePool.setEffect(this.spriteIds[index], 2, 0.0f, 0, angle, 0.0f, 0.0f, 0.0f, true);
    }

    public void scaleSprite(int index, float x, float y, float time) {
        SpritePool.setEffect(this.spriteIds[index], 1, time, 0, x, y, 0.0f, 0.0f, true);
    }

    public void fadeSpriteColor(int index, float red, float green, float blue, float alpha, float time) {
        SpritePool.setEffect(this.spriteIds[index], 3, time, 0, red, green, blue, alpha, true);
    }

    public void setSpriteColor(int index, float red, float green, float blue, float alpha) {
        SpritePool.setEffect(this.spriteIds[index], 3, 0.0f, 0, red, green, blue, alpha, true);
    }

    public void setSpriteFrame(int index, int frame) {
        SpritePool.setFrame(this.spriteIds[index], frame);
    }

    /**
     * Drops the command without notice when all eight slots are pending.
     */
    private void addCommand(int type, int eventData) {
        if (this.commandCount <= this.commands.length - 1) {
            this.commands[this.commandCount].data = eventData;
            this.commands[this.commandCount].type = type;
            this.commandCount++;
        }
    }

    public abstract void onDraw();

    /**
     * Receives the raw input events from handleEvent. It also receives the queued commands from
     * processCommands: type 11 for a control hit and type 10 for a ready progress control, each
     * with the control index in data.
     */
    public abstract boolean onEvent(InputHandler.QueuedEvent queuedEvent);

    /**
     * Called by loadScene while the mutex is held, after either loader finishes, whether or not
     * the load succeeded.
     */
    public abstract void onLoaded();

    public void onResume() {
    }

    /**
     * Called at the end of update, after the queued commands have been dispatched.
     */
    public abstract void onUpdate(float f);

    public void onPauseChanged(boolean paused) {
    }
}
