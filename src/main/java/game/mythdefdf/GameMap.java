/*
 * Holds one battle map of 23 by 15 tiles of 52 pixels, plus the per-tile data and the drawing
 * built on it. loadLevel clears the previous map and hands the packed int array to one of two
 * loaders. Each loader decodes the header, then sprite, zone, effect, level-data and tile sections
 * in that order. It then bakes the static sprites into one texture and builds the render surfaces.
 * During play, update advances animations, trail decay and the visible bounds; computeRepaintList
 * sorts monsters, towers and props by depth, and draw paints them in that order around the
 * foreground. computePaths and pathsOpen flood the grid from each drain, to give units a direction
 * on every tile and to test whether a tile may be blocked; offsets, zoom, bounds and header rates
 * are static fields shared with the rest of the game.
 */
package game.mythdefdf;

import app.core.FileHandles;
import app.core.PaintState;
import game.engine.BillingUtils;
import game.engine.CanvasRenderer;
import game.engine.Engine;
import game.engine.MathUtil;
import game.engine.SceneLoader;
import game.engine.SpritePool;
import game.engine.TintedRect;
import game.engine.Transform2D;

/**
 * Battle map: a grid of 23 x 15 tiles, 52 pixels each (1196 x 780).
 */
public class GameMap {
    public static float gridAspect = 0.65217394F;
    /**
     * Set by create, which also runs init; drawBuildGrid reads tile data through this field rather
     * than through the current object.
     */
    public static GameMap instance;
    /**
     * Screen position of map pixel (0, 0); toMapCoords inverts screen = map × zoomScale + offset,
     * and centerView resets both offsets.
     */
    public static float offsetX;
    public static float offsetY;
    /**
     * Map-to-screen scale; centerView restores 1, and update divides the screen size by it to get
     * the visible bounds.
     */
    public static float zoomScale = 1.0F;
    /**
     * Visible map rectangle in map pixels, rewritten on every update call and tested by isVisible.
     */
    public static float boundX1;
    public static float boundY1;
    public static float boundX2;
    public static float boundY2;
    /**
     * Header percentage divided by 100; when it is exactly 1.0, applyLevelData locks every unit of
     * kind 2 that has its own level-data entry.
     */
    public static float flyerLimit;
    /**
     * Header value × 0.5, so an entry of 80 gives 40.
     */
    public static float speedBase;
    public static float waveStrength = 1.0F;
    public static float rewardRate;
    // Tile index offsets for right, down, left, up.
    private static final int[] dirDx = {1, 23, -1, -23};
    // Opposite direction of each entry in dirDx.
    private static final int[] opPos = {2, 3, 0, 1};
    /**
     * Scratch weights for sortDirections, shared by every caller.
     */
    private static float[] dirWeights = new float[4];
    /**
     * Flood step per tile for pathsOpen; -1 marks a tile not yet reached.
     */
    private static int[] reachStep = new int[345];
    /**
     * Six surface tiles, indexed i: width and x come from i % 2, height and y from i / 2. Surface
     * 3 is 256 by 256 at (1024, 512), and together the tiles cover 1280 by 784, which holds the
     * 1196 by 780 map.
     */
    private static final int[] SURFACE_WIDTHS = {1024, 256};
    private static final int[] SURFACE_HEIGHTS = {512, 256, 16};
    private static final int[] SURFACE_X = {0, 1024};
    private static final int[] SURFACE_Y = {0, 512, 768};
    /**
     * slideSprite reads only entries 0 and 2: the left edge and the span of the slide, giving the
     * range 285 to 1285.
     */
    private static final float[] SLIDE_RANGE = {285.0F, 0.0F, 1000.0F, 88.0F};
    /**
     * When set, renderSurface paints the danger field over the tiles.
     */
    public boolean showHeat = false;
    /**
     * Flat (key, value) pairs read by applyLevelData; null there means the single default pair
     * (1000, 0).
     */
    public int[] levelData = null;
    private MapZone[] zones = null;
    /**
     * Map format from the first int of the map data; 1 and 2 choose both the loader and the
     * per-frame animation in update.
     */
    public int mode = 0;
    /**
     * Non-zero means walkable; computePaths also adds the value to the route cost, so a larger
     * flag makes a tile costlier to cross.
     */
    public int[] tileFlags = new int[345];
    /**
     * Index of the last zone in the list that covers each tile, or -1.
     */
    public int[] zoneOfTile = new int[345];
    /**
     * Start and drain tile per path index, -1 when unset; a path without its own drain reuses the
     * previous path's drain.
     */
    public int[] starts = new int[8];
    public int[] drains = new int[8];
    /**
     * When false for a path, drawPathArrows also draws the start marker on that path's start tile.
     */
    public boolean[] spawnHidden = new boolean[8];
    public int pathCount = 0;
    public int drainCount = 0;
    /**
     * Tower type to spawn on each tile at load, or -1; placePresetTowers reads it.
     */
    private int[] presetTower = new int[345];
    /**
     * Tower threat per tile from computeHeat, added to the route cost and shown by drawHeat.
     */
    public float[] danger = new float[345];
    /**
     * Four values per tile, one per direction in dirDx order; decayTrail caps them at 1, and
     * saveTrail stores each one as a 4-bit nibble.
     */
    public float[] trailField = new float[1380];
    /**
     * Per-tile speed multiplier; in format 2, starts and drains get 0.
     */
    public float[] speedFactor = new float[345];
    public int[] roomType = new int[345];
    public int[] tileLayer = new int[345];
    /**
     * Bit d set means a wall on side d of the tile, with d in dirDx order.
     */
    public int[] walls = new int[345];
    public boolean[] hidden = new boolean[345];
    public float markerX = 0.0F;
    public float markerY = 0.0F;
    private boolean markerVisible = false;
    /**
     * Particle emitter of the placement marker; setMarker creates it when the marker turns visible
     * and destroys it when the marker turns hidden.
     */
    private int markerEmitter = -1;
    /**
     * Format-2 texture that bakeSprites paints the base and group-0 sprites into; -1 when none
     * exists.
     */
    private int mapTexture = -1;
    private int baseSprite = -1;
    /**
     * Map sprites in load order, split into groups by groupStart. Group 0 is baked and released,
     * leaving -1 in its slots; group 1 is background, group 2 is depth-sorted with units, and
     * group 3 onward is foreground.
     */
    private int[] sprites = null;
    private float[] keyframeInitData = null;
    private int[] keyFrameMode = null;
    private int[] groupStart = new int[4];
    /**
     * Index of the first emitter of each effect group 1 to 3 within effects.
     */
    private int[] effectStart = new int[4];
    /**
     * Sprites from the maps scene tree: 0 to 2 are build-grid tiles, 3 the trail mark, 4 the
     * full-map overlay, 5 the marker ring, 6 the path arrow and 7 the start marker.
     */
    private int[] uiSprites = new int[8];
    /**
     * 0 is plain; 1 enables the scrolling overlay at quality 2; 2 runs the highlight emitter.
     */
    private int screenType = 0;
    private boolean enabled = true;
    private int[] effects = null;
    /**
     * Render targets holding the baked map plus trail marks, heat and tower bodies. Engine mode 2
     * uses one full-size surface and other modes use six tiles; the array is empty if allocation
     * failed.
     */
    TintedRect[] surfaces = null;
    /**
     * Per monster type: -1 means locked, -2 available at once, and any other value the first wave
     * in which the type may appear.
     */
    private int[] monsterUnlock = null;
    /**
     * Per-path highlight time; update lowers it by deltaTime, and drawForeground draws arrows
     * while it is positive.
     */
    private float[] pathHighlight = new float[8];
    /**
     * Scratch rectangle passed to SceneLoader.createSprite.
     */
    private int[] frameRect = new int[4];
    /**
     * Set by resolveSpriteName when it fell back to the name with a trailing underscore;
     * loadMapSprite passes it on to createSprite.
     */
    private boolean altName = false;
    /**
     * ARGB tints for path arrows, chosen by path index modulo 4.
     */
    final int[] pathColors = {-80, -20225, -6225921, -8347393};
    /**
     * Per path, the direction index (dirDx order) that leads each tile one step closer to the
     * drain, or -1 if the tile was not reached; the drain itself holds 0.
     */
    public int[][] pathDirs = new int[8][345];
    /**
     * Accumulated route cost per tile, from computePaths.
     */
    public float[][] pathCost = new float[8][345];
    /**
     * Wavefront layer of each tile during computePaths.
     */
    private int[] pathStep = new int[345];
    private PaintState heatPaint = new PaintState();
    /**
     * Last point converted by toMapCoords, clamped into the map; highlightNearestPath reads it.
     */
    public float cursorX = 0.0F;
    public float cursorY = 0.0F;
    private float waterPhase = 0.0F;
    private float animTime = 0.0F;
    private float scrollPhase = 0.0F;
    private float pulsePhase = 0.0F;
    private int highlightEmitter = -1;
    /**
     * Which quarter of trailField decayTrail fades next.
     */
    private int decayRow = 0;
    /**
     * Number of items collected by computeRepaintList. drawOrder holds their indices sorted by
     * orderKey; orderTile and orderKind hold each item's id and kind (1 tower, 2 monster, 3 map
     * sprite).
     */
    public int drawCount = 0;
    public int[] drawOrder = null;
    public int[] orderTile = null;
    public int[] orderKind = null;
    private int[] orderKey = null;
    /**
     * Marker animation phase in [0, 1), advanced only while the marker is visible.
     */
    private float blinkPhase = 0.0F;

    /**
     * Format 1: ints 0 to 14 are the header, then an element list and an overlay list of five ints
     * each, then one decimal-packed int per tile. Elements become group 0 and are baked away;
     * overlays become the foreground group.
     */
    private void loadMapV1(int[] mapData) {
        loadHeader(mapData);
        // Room for at most 256 elements and overlays together.
        int[] loaded = new int[256];
        String baseName = resolveSpriteName(mapData[2], "mapbase_%04d");
        int tile = 0;
        baseSprite = SpritePool.loadSprite(baseName, 2, false, 1.0F);
        int baseTexture = SpritePool.getTextureId(baseSprite);
        Engine.buffers.acquire(baseTexture);
        FileHandles.collectGarbage();
        int mapType = mapData[3];
        // The element list starts right after the 15-int header.
        int pos = 15;
        int count = 0;
        int path = 1;
        // Each list ends with the sentinel 99999.
        while (mapData[pos] != 99999) {
            // Element record: sprite id, x, y, flags (bit 1 mirrors the sprite), alpha in percent.
            int sprite = SpritePool.loadSprite(resolveSpriteName(mapData[pos + 0], "mapelem_%04d"), 2, false, 1.0F);
            SpritePool.posX[sprite] = mapData[pos + 1];
            SpritePool.posY[sprite] = mapData[pos + 2];
            if ((mapData[pos + 3] & 1) != 0) {
                SpritePool.scaleX[sprite] = -1.0F;
            }
            SpritePool.alpha[sprite] = mapData[pos + 4] * 0.01F;
            SpritePool.blendMode[sprite] = 3;
            SpritePool.blendFactor[sprite] = 1;
            loaded[count] = sprite;
            count++;
            pos += 5;
        }
        // Format 1 has no background or depth-sorted group, so groups 1 and 2 are empty and
        // everything after the elements is foreground.
        groupStart[3] = count;
        groupStart[1] = groupStart[2] = groupStart[3];
        int overlay;
        // pos + 1 skips the element list's sentinel.
        for (overlay = pos + 1; mapData[overlay] != 99999; overlay += 5) {
            int sprite = SpritePool.loadSprite(resolveSpriteName(mapData[overlay + 0], "mapovl_%04d"), 1, true, 1.0F);
            SpritePool.posX[sprite] = mapData[overlay + 1];
            SpritePool.posY[sprite] = mapData[overlay + 2];
            SpritePool.setRenderMode(sprite, 0);
            SpritePool.blendMode[sprite] = 3;
            SpritePool.blendFactor[sprite] = 1;
            int flagsAt = overlay + 3;
            if ((mapData[flagsAt] & 1) != 0) {
                SpritePool.scaleX[sprite] = -1.0F;
            }
            if ((mapData[flagsAt] & 2) != 0) {
                // Flag bit 2 marks the overlay for the shimmer in animateSpriteFlags.
                SpritePool.animMode[sprite] |= 2;
            }
            SpritePool.onChanged(sprite);
            loaded[count] = sprite;
            count++;
        }
        // The tile array starts right after the overlay sentinel.
        int dataStart = overlay + 1;
        sprites = new int[count];
        for (int k = 0; k < count; k++) {
            sprites[k] = loaded[k];
        }
        // Returns before tile data, level data and surfaces are set up.
        if (dataStart + 345 > mapData.length) {
            FileHandles.log(2, "MYTHDEF_DF", "Error loading map: unexpectedly small size!");
            return;
        }
        pathCount = 0;
        drainCount = 0;
        // Decimal digits of each tile int, lowest first: flags, owner path + 1, kind (1 start, 2
        // drain), two digits of preset tower + 1, slow level, room type. For example, 4503211
        // gives flags 1, path 0, a drain, preset 2, speed 1 - 5/9 ≈ 0.44 and room 4.
        for (; tile < 345; tile++) {
            int value = mapData[dataStart + tile];
            int owner = value / 10 % 10 - 1;
            int kind = value / 100 % 10;
            if (kind != 1) {
                if (kind == 2) {
                    drains[owner] = tile;
                    drainCount++;
                }
            } else {
                starts[owner] = tile;
                pathCount++;
            }
            int preset = value / 1000 % 100 - 1;
            if (preset >= 0) {
                presetTower[tile] = preset;
            }
            speedFactor[tile] = 1.0F - value / 100000 % 10 / 9.0F;
            roomType[tile] = value / 1000000 % 10;
            tileFlags[tile] = value % 10;
        }
        // Drains still at -1 take the previous path's drain; clear sets every drain to -1 before a
        // load through loadLevel.
        for (; path < pathCount; path++) {
            if (drains[path] == -1) {
                drains[path] = drains[path - 1];
            }
        }
        // Level data, baking and surfaces follow the tile decode; update(0) then computes the
        // visible bounds.
        applyLevelData();
        bakeSprites();
        createSurfaces();
        update(0.0F);
    }

    /**
     * Format 2: a 15-int header, four sentinel-ended groups of 24-int sprite records, then zones,
     * effects, level data and two ints per tile. Each section is read from where the previous one
     * ended.
     */
    private void loadMapV2(int[] mapData) {
        loadHeader(mapData);
        baseSprite = SpritePool.loadSprite(resolveSpriteName(mapData[2], "mapbase_%04d"), 2, false, 1.0F);
        mapTexture = allocateTexture();
        int mapType = mapData[3];
        int screenFlags = mapData[4];
        int pos = 15;
        int total = 0;
        int scan = 15;
        // This first pass only counts records so the arrays can be sized; the second pass loads
        // them.
        for (int group = 0; group <= 3; group++) {
            for (; mapData[scan] != 99999; scan += 24) {
                total++;
            }
            scan++;
        }
        this.sprites = new int[total];
        keyframeInitData = new float[total * 10];
        keyFrameMode = new int[total];
        int k = 0;
        while (true) {
            if (k >= keyframeInitData.length) {
                break;
            }
            keyframeInitData[k] = 0.0F;
            k++;
        }
        int index = 0;
        for (int group = 0; group <= 3; group++) {
            // Group 0 is created with pass 2 and the other groups with pass 1; group 0 is later
            // baked into mapTexture.
            int pass = group != 0 ? 1 : 2;
            groupStart[group] = index;
            for (; mapData[pos] != 99999; pos += 24) {
                this.sprites[index] = loadMapSprite(index, mapData, pos, pass, "mapsp_%04d");
                index++;
            }
            pos++;
        }
        // Zones must be read after the sprites because each zone refers to a sprite by index.
        int dataStart = loadLevelData(mapData, loadEffects(mapData, loadZones(mapData, pos)));
        if (dataStart + 345 > mapData.length) {
            FileHandles.log(2, "MYTHDEF_DF", "Error loading map: unexpectedly small size!");
            return;
        }
        pathCount = 0;
        drainCount = 0;
        // Both tables start at -1 so the drain fill-in below can find the gaps.
        for (int p = 0; p < 8; p++) {
            starts[p] = -1;
            drains[p] = -1;
        }
        // Each tile is stored as two packed ints.
        for (int tile = 0; tile < 345; tile++) {
            // Low int: bits 0-1 flags, 3-4 kind, 5-7 slow level, 8-12 preset + 1, 13-16 room type,
            // 17-23 layer. High int: bits 0-3 walls, bit 4 hidden, bits 8-15 owner path. For
            // example, low 0x2261 gives flags 1, kind 0, speed 1 - 3/7 ≈ 0.57, preset 1 and room
            // 1.
            int entry = tile * 2 + dataStart;
            int low = mapData[entry];
            int high = mapData[entry + 1];
            speedFactor[tile] = 1.0F - (low & 0xe0) / 32 / 7.0F;
            int owner = (0xff00 & high) / 256;
            boolean hide;
            if ((high & 0x10) / 16 == 1) {
                hide = true;
            } else {
                hide = false;
            }
            hidden[tile] = hide;
            // Start and drain kinds count only for owners 0 to 7, and both set the tile's speed to
            // 0.
            if (owner < 8) {
                int kind = (low & 0x18) / 8;
                if (kind != 1) {
                    if (kind == 2) {
                        drains[owner] = tile;
                        drainCount++;
                        speedFactor[tile] = 0.0F;
                    }
                } else {
                    starts[owner] = tile;
                    this.spawnHidden[owner] = hide;
                    pathCount++;
                    speedFactor[tile] = 0.0F;
                }
            }
            int preset = (low & 0x1f00) / 256 - 1;
            presetTower[tile] = preset;
            roomType[tile] = (0x1e000 & low) / 8192;
            tileLayer[tile] = (0xfe0000 & low) / 131072;
            tileFlags[tile] = low & 3;
            walls[tile] = high & 0xf;
        }
        // The drain count is forced to the path count, since missing drains are then filled from
        // the previous path.
        drainCount = pathCount;
        for (int p = 1; p < pathCount; p++) {
            if (drains[p] == -1) {
                drains[p] = drains[p - 1];
            }
        }
        buildZoneMask();
        applyLevelData();
        bakeSprites();
        // After baking, the base sprite draws from mapTexture, so it now shows the base image
        // together with all group-0 sprites.
        SpritePool.setFrameRegion(baseSprite, mapTexture, 0, 0, -1, -1, 1, 1, 1.0F);
        SpritePool.blendFactor[baseSprite] = 1;
        FileHandles.collectGarbage();
        createSurfaces();
        // Flag bit 2 selects screen type 1 and bit 4 selects type 2; when both are set, type 2
        // wins because it is applied last.
        setScreenType(0);
        if ((screenFlags & 2) != 0) {
            setScreenType(1);
        }
        if ((4 & screenFlags) != 0) {
            setScreenType(2);
        }
        update(0.0F);
    }

    /**
     * Puts the surface's draw sprite at the grid corner for its index, matching the translation
     * that renderSurfaces paints it with.
     */
    private void placeSurface(int index) {
        SpritePool.posX[surfaces[index].getDrawId()] = SURFACE_X[index % 2];
        SpritePool.posY[surfaces[index].getDrawId()] = SURFACE_Y[index / 2];
        SpritePool.setRenderMode(surfaces[index].getDrawId(), 0);
        SpritePool.blendFactor[surfaces[index].getDrawId()] = 1;
        SpritePool.onChanged(surfaces[index].getDrawId());
    }

    public static void create() {
        instance = new GameMap();
        instance.init();
    }

    /**
     * In engine mode 2, one 1196 by 780 surface is tried up to five times, with garbage collection
     * and a 500 ms sleep after every attempt. If all attempts fail, Game.recoverMemory runs and
     * surfaces becomes empty. Other modes build the six tiles in one pass.
     */
    private void createSurfaces() {
        Runtime.getRuntime().gc();
        if (Engine.mode == 2) {
            surfaces = new TintedRect[1];
            surfaces[0] = new TintedRect();
            int surfaceReady = 0;
            for (int tryCount = 0; tryCount < 5 && surfaceReady == 0; tryCount++) {
                try {
                    surfaces[0].draw(1196, 780, false, 1.0F);
                    surfaceReady = 1;
                } catch (OutOfMemoryError e) {
                    FileHandles.log(2, "Myth Defense DF", BillingUtils.stackTrace(e));
                    surfaces[0].release();
                    surfaceReady = 0;
                }
                Runtime.getRuntime().gc();
                BillingUtils.sleep(500);
            }
            if (surfaceReady == 0) {
                Game.recoverMemory();
                surfaces = new TintedRect[0];
                return;
            }
            placeSurface(0);
            return;
        }
        surfaces = new TintedRect[6];
        int i = 0;
        while (true) {
            if (i >= surfaces.length) {
                return;
            }
            surfaces[i] = new TintedRect();
            surfaces[i].draw(SURFACE_WIDTHS[i % 2], SURFACE_HEIGHTS[i / 2], false, 1.0F);
            placeSurface(i);
            i++;
        }
    }

    /**
     * Full-map-size texture that serves as bakeSprites' target.
     */
    private int allocateTexture() {
        return Engine.buffers.createTexture(1196, 780, 0, true, 2);
    }

    /**
     * Fills each tile that has danger with a rectangle whose alpha is danger × 12, capped at 255,
     * shifted by the renderer's current translation. Danger 10 gives alpha 120; values of 21.25
     * and above saturate.
     */
    private void drawHeat() {
        for (int tile = 0; tile < 345; tile++) {
            if (danger[tile] != 0.0F) {
                heatPaint.setColor(-65536);
                int alpha = (int) (danger[tile] * 12.0F);
                if (alpha > 255) {
                    alpha = 255;
                }
                heatPaint.setAlpha(alpha);
                CanvasRenderer renderer = Engine.softRenderer;
                int col = tile % 23;
                Transform2D view = Engine.softRenderer;
                float viewX = view.x;
                int row = tile / 23;
                float viewY = view.y;
                renderer.drawRect(col * 52 + viewX, row * 52 + viewY, (col + 1) * 52 + viewX, (row + 1) * 52 + viewY, heatPaint);
            }
        }
    }

    /**
     * Draws trail marks. Values under 0.01 are skipped; the rest accumulate across directions and
     * tiles until they reach 0.04. One mark is then drawn at the current tile and direction with
     * alpha 0.65 × the sum (capped at 1), and the sum restarts.
     */
    private void layoutDecor() {
        int sprite = uiSprites[3];
        float sum = 0.0F;
        int frame = 0;
        for (int tile = 0; tile < 345; tile++) {
            float x = tile % 23 * 52;
            float y = tile / 23 * 52;
            for (int dir = 0; dir < 4; dir++) {
                float value = trailField[tile * 4 + dir];
                if (!(value < 0.01F)) {
                    sum += value;
                    if (!(sum < 0.04F)) {
                        if (sum > 1.0F) {
                            sum = 1.0F;
                        }
                        SpritePool.alpha[sprite] = sum * 0.65F;
                        // Directions 0 and 2 use frames 0 and 1, placed 13 px right or left of the
                        // tile corner with a vertical jitter of -2 to 1 px. Directions 1 and 3 use
                        // frames 2 and 3, placed 13 px up or down with the same kind of horizontal
                        // jitter.
                        if (dir == 0 || dir == 2) {
                            SpritePool.posX[sprite] = (1 - dir) * 52 * 0.25F + x;
                            SpritePool.posY[sprite] = (dir * 7 + tile) % 4 + y - 2.0F;
                            frame = (tile + dir) % 2;
                        } else {
                            int shifted = tile * 3;
                            SpritePool.posX[sprite] = (dir * 5 + shifted) % 4 + x - 2.0F;
                            SpritePool.posY[sprite] = (dir - 2) * 52 * 0.25F + y;
                            frame = (shifted + dir * 2) % 2 + 2;
                        }
                        SpritePool.setFrame(uiSprites[3], frame);
                        SpritePool.drawNow(uiSprites[3]);
                        sum = 0.0F;
                    }
                }
            }
        }
    }

    /**
     * Marks the tiles covered by each zone, with later zones overwriting earlier ones. Type 2 is a
     * rectangle and type 1 a circle of radius around (x1, y1), both tested at tile centres; type 0
     * is a line.
     */
    private void buildZoneMask() {
        for (int tile = 0; tile < 345; tile++) {
            this.zoneOfTile[tile] = -1;
        }
        int i = 0;
        while (true) {
            if (i >= this.zones.length) {
                return;
            }
            MapZone zone = this.zones[i];
            int type = zone.type;
            if (type != 0) {
                if (type != 1) {
                    if (type == 2) {
                        for (int tile = 0; tile < 345; tile++) {
                            float x = tile % 23 * 52 + 26.0F;
                            float y = tile / 23 * 52 + 26.0F;
                            if (x >= zone.x1 && x <= zone.x2 && y >= zone.y1 && y <= zone.y2) {
                                this.zoneOfTile[tile] = i;
                            }
                        }
                    }
                } else {
                    for (int tile = 0; tile < 345; tile++) {
                        float x = tile % 23 * 52 + 26;
                        float y = tile / 23 * 52 + 26;
                        if (MathUtil.distance2D(zone.x1, zone.y1, x, y) < zone.radius) {
                            this.zoneOfTile[tile] = i;
                        }
                    }
                }
            } else {
                // Walk along the line and mark every tile it crosses.
                float count = (int) (MathUtil.distance2D(zone.x1, zone.y1, zone.x2, zone.y2) * 2.0F / 52.0F) + 1;
                // About two samples per tile length: a 130 px line gives count 6 and seven
                // samples, moving t by 1/6 from (x2, y2) to (x1, y1).
                float t = 0.0F;
                for (int step = 0; step <= count; step++) {
                    float x = zone.x1 * t + zone.x2 * (1.0F - t);
                    float y = zone.y1 * t + zone.y2 * (1.0F - t);
                    t += 1.0F / count;
                    int tile = (int) (x / 52.0F) + (int) (y / 52.0F) * 23;
                    if (tile >= 0 && tile < 345) {
                        this.zoneOfTile[tile] = i;
                    }
                }
            }
            i++;
        }
    }

    /**
     * Draws the base sprite and every group-0 sprite once into mapTexture under an identity
     * transform, then releases those sprites and sets their slots to -1. The renderer state is
     * saved before and restored after.
     */
    private void bakeSprites() {
        Engine.softRenderer.save();
        Transform2D view = Engine.softRenderer;
        view.x = 0.0F;
        view.y = 0.0F;
        Engine.softRenderer.scaleY = 1.0F;
        view.scaleX = 1.0F;
        Engine.softRenderer.onChanged();
        Engine.softRenderer.setLayer(mapTexture);
        SpritePool.drawNow(baseSprite);
        for (int i = 0; i < groupStart[1]; i++) {
            SpritePool.drawNow(sprites[i]);
            try {
                // Keeps the map uid and the sprite index of the latest bake in
                // BillingUtils.debugInfo.
                BillingUtils.debugInfo = "mapUid:" + Game.saveManager.currentData().get(3) + " i=" + i;
                BillingUtils.debugInfo = BillingUtils.debugInfo + " spriteTex:" + Engine.buffers.getName(SpritePool.getTextureId(sprites[i]));
            } catch (Exception e) {
                // The debug info is optional.
            }
            SpritePool.release(sprites[i]);
            sprites[i] = -1;
        }
        Engine.softRenderer.restore();
        Engine.softRenderer.setLayer(-1);
    }

    /**
     * Rebuilds danger from zero. A tower qualifies when it has a type, non-zero power and range,
     * table entry 34 equal to 0 and bit 1 of entry 2 set. Each qualifying tower spreads 0.9 ×
     * table strength + 0.1 × power, divided by its cooldown when that is non-zero, over the tiles
     * within its range.
     */
    private void computeHeat() {
        for (int tile = 0; tile < 345; tile++) {
            danger[tile] = 0.0F;
        }
        for (int tile = 0; tile < 345; tile++) {
            TowerWorld towers = TowerWorld.instance;
            int[] types = towers.type;
            int base = types[tile] * 35;
            if (types[tile] != -1 && towers.power[tile] != 0.0F && RenderTables.intValues[base + 34] == 0 && TowerWorld.instance.range[tile] != 0.0F) {
                int[] data = RenderTables.intValues;
                if ((data[base + 2] & 1) != 0) {
                    float strength = data[base] * 0.9F;
                    TowerWorld world = TowerWorld.instance;
                    float total = strength + world.power[tile] * 0.1F;
                    float[] intervals = world.cooldown;
                    if (intervals[tile] != 0.0F) {
                        total /= intervals[tile];
                    }
                    // Range in tiles; the scan covers a square of reach tiles around the tower,
                    // clipped to the grid.
                    float radius = TowerWorld.instance.range[tile] / 52.0F;
                    int reach = (int) radius + 1;
                    int col = tile % 23;
                    float centerX = col;
                    int maxCol = col + reach;
                    int minCol = col - reach;
                    if (minCol < 0) {
                        minCol = 0;
                    }
                    if (maxCol >= 23) {
                        maxCol = 22;
                    }
                    int row = tile / 23;
                    float centerY = row;
                    int maxRow = row + reach;
                    int minRow = row - reach;
                    if (minRow < 0) {
                        minRow = 0;
                    }
                    if (maxRow >= 15) {
                        maxRow = 14;
                    }
                    for (; minCol <= maxCol; minCol++) {
                        for (int y = minRow; y <= maxRow; y++) {
                            float dx = centerX - minCol;
                            float dy = centerY - y;
                            // With range 104 px (radius 2), weight is about 1.06 at the tower.
                            // Distance 1 gives falloff 0.55 and weight 0.651, distance 2 gives
                            // 0.241, and distance 3 gives 0.
                            float falloff = (radius - (float) Math.sqrt(dx * dx + dy * dy) + 0.1F) / radius;
                            float weight = 0.82F * falloff + 0.2F;
                            if (falloff < 0.0F) {
                                weight = 0.0F;
                            }
                            danger[y * 23 + minCol] += weight * total * Engine.heatScale;
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns levelData pairs into monsterUnlock. Key 1000 sets every type in the 14-entry unit
     * table: value -1 leaves it locked, and any other value makes it available at once. Keys below
     * 17 set that type's first wave, and other keys are ignored. Disabled types always end at -1,
     * as does a per-type key for a kind-2 unit when flyerLimit is exactly 1.0.
     */
    private void applyLevelData() {
        monsterUnlock = null;
        monsterUnlock = new int[17];
        int i = 0;
        while (true) {
            if (i >= monsterUnlock.length) {
                break;
            }
            monsterUnlock[i] = -1;
            i++;
        }
        // Without level data, the default pair (1000, 0) makes every enabled type available at
        // once.
        if (this.levelData == null) {
            this.levelData = new int[2];
            this.levelData[0] = 1000;
            this.levelData[1] = 0;
        }
        // Pairs apply in order, so a later pair for the same type overrides an earlier one.
        int pair = 0;
        while (true) {
            if (pair >= this.levelData.length / 2) {
                return;
            }
            int at = pair * 2;
            int key = this.levelData[at + 0];
            if (key == 1000) {
                // Applies to every monster type.
                for (int m = 0; m < 14; m++) {
                    int type = UnitTable.stats[m * 36 + 0];
                    monsterUnlock[type] = this.levelData[at + 1];
                    if (monsterUnlock[type] != -1) {
                        monsterUnlock[type] = -2;
                    }
                    if (UnitTable.isDisabled(type)) {
                        monsterUnlock[type] = -1;
                    }
                }
            } else if (key < 17) {
                int flyer = UnitTable.stats[key * 36 + 8] == 2 ? 1 : 0;
                at++;
                monsterUnlock[key] = this.levelData[at];
                if (UnitTable.isDisabled(key) || flyer != 0 && flyerLimit == 1.0F) {
                    monsterUnlock[key] = -1;
                }
            }
            pair++;
        }
    }

    /**
     * Also pauses or resumes the highlight emitter while screen type 2 is active.
     */
    public void setEnabled(boolean value) {
        enabled = value;
        if (screenType == 2) {
            if (highlightEmitter != -1) {
                ParticleSystem.instance.setEmitting(highlightEmitter, enabled);
            }
        }
    }

    /**
     * A type is available when no table exists, or when its entry is neither -1 nor above wave; -2
     * passes for every wave from -2 up, and an entry of 5 allows the type from wave 5 on.
     */
    public boolean isMonsterAvailable(int type, int wave) {
        if (monsterUnlock == null) {
            return true;
        }
        return !(monsterUnlock[type] == -1 || monsterUnlock[type] > wave);
    }

    /**
     * Returns -2 when no table exists, the same value applyLevelData uses for a type that is
     * available at once.
     */
    public int getMonsterUnlock(int type) {
        if (monsterUnlock == null) {
            return -2;
        }
        return monsterUnlock[type];
    }

    /**
     * Null when there is no zone list or the index is past its end.
     */
    public MapZone getZone(int index) {
        if (this.zones != null && index < this.zones.length) {
            return this.zones[index];
        }
        return null;
    }

    /**
     * Draws the group-1 sprites that pass SpritePool's on-screen test; the range is empty in
     * format 1.
     */
    public void drawBackgroundSprites() {
        for (int i = groupStart[1]; i < groupStart[2]; i++) {
            if (SpritePool.isOnScreen(sprites[i])) {
                SpritePool.drawDispatch(sprites[i]);
            }
        }
    }

    /**
     * The current map is cleared first, so a missing map id leaves the map empty and returns
     * false.
     */
    public boolean loadLevel(int id) {
        clear();
        int[] mapData = Levels.getMap(id);
        if (mapData == null) {
            return false;
        }
        loadMap(mapData);
        return true;
    }

    /**
     * Marks the UI slots empty, clears any map and loads the UI sprites from the maps scene tree.
     * At quality 2, overlay sprite 4 is cut to a 598 by 390 region and stretched over the full
     * 1196 by 780 map with blend mode 4.
     */
    public void init() {
        int i = 0;
        while (true) {
            if (i >= uiSprites.length) {
                break;
            }
            uiSprites[i] = -1;
            i++;
        }
        clear();
        uiSprites = SceneLoader.loadTree("xml/levels/maps");
        if (Config.quality == 2) {
            int sprite = uiSprites[4];
            SpritePool.setFrameRegion(sprite, SpritePool.getTextureId(sprite), 0, 0, 598, 390, 1, 1, 1.0F);
            SpritePool.layer[sprite] = 5;
            SpritePool.blendMode[sprite] = 4;
            SpritePool.blendFactor[sprite] = 1;
            SpritePool.width[sprite] = 1196.0F;
            SpritePool.height[sprite] = 780.0F;
        }
    }

    /**
     * Repaints every surface, creating the surfaces first when none exist. Each surface is set as
     * the render layer and drawn with a translation of minus its grid corner, so surface 3
     * receives the map pixels that start at (1024, 512).
     */
    public void renderSurfaces() {
        if (surfaces == null) {
            createSurfaces();
        }
        int i = 0;
        while (true) {
            if (i >= surfaces.length) {
                return;
            }
            Engine.softRenderer.setLayer(surfaces[i].getTextureId());
            renderSurface(-SURFACE_X[i % 2], -SURFACE_Y[i / 2]);
            Engine.softRenderer.setLayer(-1);
            surfaces[i].reload();
            i++;
        }
    }

    /**
     * Spawns each preset tower on its tile, then repaints the surfaces so the new tower bodies
     * appear in them.
     */
    public void placePresetTowers() {
        for (int tile = 0; tile < 345; tile++) {
            if (this.presetTower[tile] >= 0) {
                TowerWorld.instance.spawnAt(this.presetTower[tile], tile);
            }
        }
        renderSurfaces();
    }

    /**
     * Zeroes the trail data, reactivates every map emitter and the highlight emitter, and
     * recentres the view.
     */
    public void resetEffects() {
        int i = 0;
        int k = 0;
        while (true) {
            if (k >= trailField.length) {
                break;
            }
            trailField[k] = 0.0F;
            k++;
        }
        if (effects != null) {
            while (true) {
                if (i >= effects.length) {
                    break;
                }
                ParticleSystem.instance.activate(effects[i]);
                i++;
            }
        }
        int emitter = highlightEmitter;
        if (emitter != -1) {
            ParticleSystem.instance.activate(emitter);
        }
        centerView();
    }

    /**
     * Offsets the view only when the screen is larger than the map on both axes and path 0 has a
     * start; otherwise the map's corner sits at the screen's corner. With a 1280 by 800 screen and
     * start tile 24 (column 1, row 1), offsetX = -52 + 640 + 26 = 614 and offsetY = -52 + 400 + 26
     * = 374.
     */
    public void centerView() {
        if (this.starts[0] != -1 && 1196 < Engine.screenWidth && 780 < Engine.screenHeight) {
            offsetX = -(this.starts[0] % 23 * 52) + Engine.screenWidth / 2 + 26;
            offsetY = -(this.starts[0] / 23 * 52) + Engine.screenHeight / 2 + 26;
        } else {
            offsetY = 0.0F;
            offsetX = 0.0F;
        }
        zoomScale = 1.0F;
    }

    /**
     * Collects live monsters, towers and group-2 map sprites with a depth key, then
     * insertion-sorts their indices into drawOrder by ascending key. The arrays are sized once, on
     * the first call, to the group-2 count + 505 entries.
     */
    public void computeRepaintList() {
        if (this.drawOrder == null) {
            int size = groupStart[2] - groupStart[1] + 505;
            this.drawOrder = new int[size];
            orderKind = new int[size];
            orderKey = new int[size];
            orderTile = new int[size];
        }
        this.drawCount = 0;
        int i = 0;
        while (true) {
            if (i >= this.drawOrder.length) {
                break;
            }
            this.drawOrder[i] = -1;
            i++;
        }
        // Sort keys: screen y, with offsets that push some kinds in front or behind.
        int monster = 0;
        while (true) {
            MonsterManager monsters = MonsterManager.instance;
            if (monster >= monsters.count) {
                break;
            }
            int[] types = monsters.monsterIds;
            if (types[monster] != -1) {
                int slot = this.drawCount;
                int key = (int) monsters.posY[monster];
                int base = types[monster] * 36;
                int kind = UnitTable.stats[base + 8];
                // Unit kind 2 gets +2000 and a knocked-back kind-1 unit +1000, which pushes them
                // past the 1000 split that draw uses to paint them after the foreground. A dead
                // kind-1 unit gets -100, which sorts it behind other items at the same y.
                if (kind != 1) {
                    if (kind == 2) {
                        key += 2000;
                    }
                } else {
                    if (MonsterManager.instance.knockedBack[monster]) {
                        key += 1000;
                    }
                    if (MonsterManager.instance.health[monster] <= 0.0F) {
                        key -= 100;
                    }
                }
                orderKey[slot] = key;
                orderTile[slot] = monster;
                orderKind[slot] = 2;
                this.drawCount++;
            }
            monster++;
        }
        for (int tile = 0; tile < 345; tile++) {
            TowerWorld towers = TowerWorld.instance;
            if (towers.type[tile] != -1) {
                int slot = this.drawCount;
                orderKey[slot] = (int) towers.posY[tile];
                // Immobile towers sort as if they stood 200 px higher.
                if (towers.immobile[tile] == 1) {
                    orderKey[slot] -= 200;
                }
                orderTile[slot] = tile;
                orderKind[slot] = 1;
                this.drawCount++;
            }
        }
        for (int sprite = groupStart[2]; sprite < groupStart[3]; sprite++) {
            int slot = this.drawCount;
            orderKey[slot] = (int) SpritePool.posY[sprites[sprite]];
            orderTile[slot] = sprite;
            orderKind[slot] = 3;
            this.drawCount = slot + 1;
        }
        // Each item goes after every sorted key that is not larger, so equal keys keep their
        // collection order; keys 300, 100, 300 give the order 1, 0, 2.
        int sorted = 0;
        for (int item = 0; item < this.drawCount; item++) {
            int at = 0;
            while (at <= sorted) {
                if (this.drawOrder[at] != -1) {
                    if (orderKey[this.drawOrder[at]] <= orderKey[item]) {
                        at++;
                        continue;
                    }
                }
                for (int k = this.drawCount - 1; k >= at; k--) {
                    this.drawOrder[k + 1] = this.drawOrder[k];
                }
                break;
            }
            this.drawOrder[at] = item;
            sorted++;
        }
    }

    /**
     * Header ints are percentages: entry 8 gives flyerLimit, 5 gives speedBase (× 0.5), 3 gives
     * waveStrength and 9 gives rewardRate.
     */
    private void loadHeader(int[] mapData) {
        flyerLimit = mapData[8] * 0.01F;
        speedBase = mapData[5] * 0.01F * 50.0F;
        waveStrength = mapData[3] * 0.01F;
        rewardRate = mapData[9] * 0.01F;
    }

    /**
     * Draws the full-map overlay only for screen type 1 at quality 2, and only while enabled.
     */
    public void drawOverlay() {
        if (!enabled) {
            return;
        }
        if (screenType == 1 && Config.quality == 2) {
            SpritePool.drawDispatch(uiSprites[4]);
        }
    }

    /**
     * Draws the sprites from group 3 to the end, then the marker, then arrows for each highlighted
     * path. The arrow level is capped at 1, so the 1.5 given to the nearest path draws fully
     * opaque and stays visible longer.
     */
    public void drawForeground() {
        int i = groupStart[3];
        while (true) {
            if (i >= this.sprites.length) {
                break;
            }
            if (SpritePool.isOnScreen(this.sprites[i])) {
                SpritePool.drawDispatch(this.sprites[i]);
            }
            i++;
        }
        drawMarker();
        for (int path = 0; path < pathCount; path++) {
            float level = pathHighlight[path];
            if (level > 0.0F) {
                if (level > 1.0F) {
                    level = 1.0F;
                }
                drawPathArrows(path, level);
            }
        }
    }

    /**
     * Centre y of a tile: tile 50 is in row 2, giving 130; out-of-range tiles give 0.
     */
    public static float tileCenterY(int tile) {
        if (tile >= 0 && tile <= 345) {
            return (tile / 23 + 0.5F) * 52.0F;
        }
        return 0.0F;
    }

    /**
     * True on a walkable tile that holds no tower or only an immobile one.
     */
    public boolean isBuildable(int tile) {
        boolean walkable = tileFlags[tile] != 0;
        TowerWorld towers = TowerWorld.instance;
        return walkable & (towers.type[tile] == -1 || towers.immobile[tile] != 0);
    }

    public boolean isMarkerVisible() {
        return markerVisible;
    }

    /**
     * Any format other than 1 or 2 loads nothing but still stores mode.
     */
    public void loadMap(int[] mapData) {
        this.mode = mapData[0];
        int format = this.mode;
        if (format != 1) {
            if (format == 2) {
                loadMapV2(mapData);
            }
        } else {
            loadMapV1(mapData);
        }
    }

    public static int tileRow(int tile) {
        return tile / 23;
    }

    /**
     * Bytes used by saveTrail and loadTrail: two trail values per byte, so 690 bytes for 1380
     * values.
     */
    public int getTrailSize() {
        return trailField.length / 2;
    }

    /**
     * Copies the ints from offset up to the 99999 sentinel; returns null when the sentinel sits at
     * offset itself.
     */
    private static int[] copyUntilSentinel(int[] data, int offset) {
        int i = 0;
        int end = offset;
        int length = 0;
        while (data[end] != 99999) {
            end++;
            length++;
        }
        if (length > 0) {
            int[] content = new int[length];
            for (; i < length; i++) {
                content[i] = data[offset + i];
            }
            return content;
        }
        return null;
    }

    /**
     * Format-1 shimmer: overlays with animMode bit 2 get alpha 1.3 × (0.5 + 0.5 sin) - 0.4,
     * clamped at 0. Alpha therefore spans 0 to 0.9 and stays 0 for part of each cycle. Adding the
     * index to the phase puts neighbouring overlays out of step.
     */
    private void animateSpriteFlags(float deltaTime) {
        waterPhase += deltaTime * 3.0F;
        int i = groupStart[3];
        while (true) {
            if (i >= this.sprites.length) {
                return;
            }
            if ((SpritePool.animMode[this.sprites[i]] & 2) != 0) {
                float value = ((float) Math.sin(waterPhase + i) * 0.5F + 0.5F) * 1.3F - 0.4F;
                float alpha = 0.0F;
                if (!(value < 0.0F)) {
                    alpha = value;
                }
                SpritePool.alpha[this.sprites[i]] = alpha;
            }
            i++;
        }
    }

    public static float tileCenterX(int tile) {
        if (tile >= 0 && tile <= 345) {
            return (tile % 23 + 0.5F) * 52.0F;
        }
        return 0.0F;
    }

    /**
     * Builds one format-2 sprite from a 24-int record and fills its ten keyframe slots. Ids of the
     * form 10xxxx use the base-image name pattern with their last four digits.
     */
    private int loadMapSprite(int spriteIndex, int[] mapData, int offset, int pass, String pattern) {
        int spriteId = mapData[offset + 0];
        String namePattern;
        if (spriteId / 10000 == 10) {
            spriteId %= 10000;
            namePattern = "mapbase_%04d";
        } else {
            namePattern = pattern;
        }
        String spriteName = resolveSpriteName(spriteId, namePattern);
        if (spriteName.length() == 0) {
            FileHandles.logInfo("not find map sprite: " + namePattern + "(" + spriteId + ")");
        }
        int fplAt = offset + 12;
        if (mapData[fplAt] == 0) {
            FileHandles.logInfo("Sprite Fpl = 0 ");
        }
        int widthAt = offset + 15;
        // Frame width is width / frames per line, and frame height is height / line count. For
        // example, width 512 with 4 frames per line, 10 frames and height 384 gives 3 lines and
        // frames of 128 by 128.
        int frameWidth = mapData[widthAt] / mapData[fplAt];
        int heightAt = offset + 16;
        int totalHeight = mapData[heightAt];
        int frameCountAt = offset + 11;
        int frameHeight = totalHeight / ((mapData[frameCountAt] - 1) / mapData[fplAt] + 1);
        frameRect[0] = mapData[offset + 13];
        frameRect[1] = mapData[offset + 14];
        frameRect[2] = mapData[widthAt];
        frameRect[3] = mapData[heightAt];
        int blend = (mapData[offset + 9] & 2) != 0 ? 2 : 1;
        int spriteUid = SceneLoader.createSprite(mapData[offset + 1], mapData[offset + 2], mapData[offset + 3], mapData[offset + 4], mapData[offset + 5] * 0.001F,
                mapData[offset + 6] * 0.001F, mapData[fplAt], mapData[frameCountAt], frameWidth, frameHeight, 0, false, 1.0F, frameRect, altName, pass, -1, mapData[offset + 7], blend, spriteName);
        SpritePool.alpha[spriteUid] = mapData[offset + 10] * 0.01F;
        float[] rotation = SpritePool.rotation;
        int rotationAt = offset + 8;
        rotation[spriteUid] = mapData[rotationAt];
        int animationAt = offset + 18;
        // Entry 18 names an animation to play, with entry 22 as a starting frame offset; -1 skips
        // both.
        if (mapData[animationAt] != -1) {
            SpritePool.playAnim(spriteUid, mapData[animationAt], 0, mapData[offset + 17], 0, -1);
            SpritePool.setFrame(spriteUid, SpritePool.getFrameIndex(spriteUid) + mapData[offset + 22]);
        }
        // Ten keyframe values per sprite: alpha, rotation and scale, each as base, cycle and strength, then a phase.
        int base = spriteIndex * 10;
        keyframeInitData[base + 0] = SpritePool.alpha[spriteUid];
        // Each key int packs the strength in the digits above 100000 (× 0.001) and the cycle
        // length in the low five digits (× 0.01). For example, 3000200 gives cycle 2.0 and
        // strength 0.03. Rotation strength is further multiplied by 180.
        int alphaKey = offset + 19;
        keyframeInitData[base + 1] = mapData[alphaKey] % 100000 * 0.01F;
        keyframeInitData[base + 2] = Math.round(mapData[alphaKey] / 100000) * 0.001F;
        keyframeInitData[base + 6] = SpritePool.scaleX[spriteUid];
        int scaleKey = offset + 21;
        keyframeInitData[base + 7] = mapData[scaleKey] % 100000 * 0.01F;
        keyframeInitData[base + 8] = Math.round(mapData[scaleKey] / 100000) * 0.001F;
        keyframeInitData[base + 3] = SpritePool.rotation[spriteUid];
        int rotationCycleAt = base + 4;
        int rotationKey = offset + 20;
        keyframeInitData[rotationCycleAt] = mapData[rotationKey] % 100000 * 0.01F;
        keyframeInitData[base + 5] = Math.round(mapData[rotationKey] / 100000) * 0.001F * 180.0F;
        keyframeInitData[base + 9] = mapData[offset + 22];
        keyFrameMode[spriteIndex] = mapData[offset + 23];
        // Render mode 1 is used only for sprites that have a static rotation or a rotation cycle.
        if (mapData[rotationAt] == 0 && keyframeInitData[rotationCycleAt] == 0.0F) {
            SpritePool.setRenderMode(spriteUid, 0);
        } else {
            SpritePool.setRenderMode(spriteUid, 1);
        }
        SpritePool.onChanged(spriteUid);
        return spriteUid;
    }

    public static int tileColumn(int tile) {
        return tile % 23;
    }

    /**
     * Format-2 animation for every sprite from group 1 on, since group 0 has been baked away. Each
     * channel with a non-zero cycle moves as base + wobble(2π × time / cycle + phase) × strength.
     * keyFrameMode bits 1, 2 and 4 make alpha, scale and rotation irregular. Bits 0x70 choose the
     * motion: 16 slides, 32 scrolls with the previous sprite, 48 leaves scaleX untouched.
     */
    private void animateSprites(float deltaTime) {
        animTime += deltaTime;
        int i = groupStart[1];
        while (true) {
            if (i >= this.sprites.length) {
                break;
            }
            int sprite = this.sprites[i];
            int base = i * 10;
            int modeBits = keyFrameMode[i];
            int motion = modeBits & 0x70;
            int alphaCycleAt = base + 1;
            boolean irregularRotation = false;
            boolean changed;
            if (keyframeInitData[alphaCycleAt] != 0.0F) {
                // With cycle 2 and phase 0, time 0.5 gives sin(π/2) = 1, so alpha reaches base +
                // strength before being clamped to 0..1.
                float wave = wobble(animTime * 6.2831855F / keyframeInitData[alphaCycleAt] + keyframeInitData[base + 9], (modeBits & 1) != 0);
                float alpha = wave * keyframeInitData[base + 2] + keyframeInitData[base + 0];
                if (alpha < 0.0F) {
                    alpha = 0.0F;
                }
                if (alpha > 1.0F) {
                    alpha = 1.0F;
                }
                SpritePool.alpha[sprite] = alpha;
                changed = true;
            } else {
                changed = false;
            }
            int scaleCycleAt = base + 7;
            if (keyframeInitData[scaleCycleAt] != 0.0F) {
                float wave = wobble(animTime * 6.2831855F / keyframeInitData[scaleCycleAt] + keyframeInitData[base + 9], (modeBits & 2) != 0);
                float scaleOffset = wave * keyframeInitData[base + 8];
                if (motion != 48) {
                    SpritePool.scaleX[sprite] = keyframeInitData[base + 6] + scaleOffset;
                }
                // scaleY uses the magnitude of the base scaleX, so a mirrored sprite still scales
                // upright.
                SpritePool.scaleY[sprite] = MathUtil.abs(keyframeInitData[base + 6]) + scaleOffset;
                changed = true;
            }
            int rotationCycleAt = base + 4;
            if (keyframeInitData[rotationCycleAt] != 0.0F) {
                float phase = animTime * 6.2831855F / keyframeInitData[rotationCycleAt] + keyframeInitData[base + 9];
                if ((modeBits & 4) != 0) {
                    irregularRotation = true;
                }
                float wave = wobble(phase, irregularRotation);
                float start = keyframeInitData[base + 3];
                SpritePool.rotation[sprite] = start + wave * keyframeInitData[base + 5];
                changed = true;
            }
            if (motion != 16) {
                if (motion == 32) {
                    int previous = i - 1;
                    if (previous >= 0) {
                        scrollPair(sprite, this.sprites[previous], deltaTime);
                    }
                }
            } else {
                slideSprite(sprite, deltaTime);
            }
            // changed tells SpritePool whether alpha, scale or rotation moved this frame.
            SpritePool.update(sprite, deltaTime, changed);
            i++;
        }
        animateOverlay(deltaTime);
    }

    /**
     * Returns the map to an empty state: path ends, tile flags, layers, presets, zone marks and
     * walls are reset, and surfaces, textures, sprites and emitters are released. speedFactor,
     * roomType, hidden and danger keep their old values until a loader or computeHeat writes them.
     */
    public void clear() {
        resetEffects();
        for (int p = 0; p < 8; p++) {
            starts[p] = -1;
            drains[p] = -1;
            this.spawnHidden[p] = true;
            pathHighlight[p] = 0.0F;
        }
        int tile = 0;
        while (true) {
            if (tile >= this.tileFlags.length) {
                break;
            }
            this.tileFlags[tile] = 0;
            tileLayer[tile] = 0;
            presetTower[tile] = -1;
            zoneOfTile[tile] = -1;
            walls[tile] = 0;
            tile++;
        }
        if (surfaces != null) {
            int i = 0;
            while (true) {
                if (i >= surfaces.length) {
                    break;
                }
                surfaces[i].release();
                surfaces[i] = null;
                i++;
            }
            surfaces = null;
        }
        if (mapTexture != -1) {
            Engine.buffers.release(mapTexture);
            mapTexture = -1;
        }
        if (baseSprite != -1) {
            SpritePool.release(baseSprite);
            baseSprite = -1;
        }
        SpritePool.releaseAll(sprites);
        sprites = null;
        keyframeInitData = null;
        keyFrameMode = null;
        if (effects != null) {
            int i = 0;
            while (true) {
                if (i >= effects.length) {
                    break;
                }
                ParticleSystem.instance.destroyEmitter(effects[i]);
                i++;
            }
            effects = null;
        }
        if (highlightEmitter != -1) {
            ParticleSystem.instance.destroyEmitter(highlightEmitter);
            highlightEmitter = -1;
        }
        drainCount = 0;
        pathCount = 0;
    }

    /**
     * Type 2 starts the highlight emitter once, at (0, 780, 100); switching to another type later
     * leaves that emitter in place.
     */
    public void setScreenType(int type) {
        screenType = type;
        if (screenType == 2 && highlightEmitter == -1) {
            highlightEmitter = ParticleSystem.instance.startEmitter(15);
            ParticleSystem.instance.setOrigin(highlightEmitter, 0.0F, 780.0F, 100.0F);
        }
    }

    public boolean isStart(int tile) {
        for (int p = 0; p < pathCount; p++) {
            if (tile == starts[p]) {
                return true;
            }
        }
        return false;
    }

    public void setPathHighlight(int path, float level) {
        pathHighlight[path] = level;
    }

    /**
     * Returns the offset just past the level-data sentinel, whether or not any pairs were present.
     */
    private int loadLevelData(int[] mapData, int offset) {
        this.levelData = copyUntilSentinel(mapData, offset);
        if (this.levelData != null) {
            offset += this.levelData.length;
        }
        offset++;
        return offset;
    }

    /**
     * Draws grid tiles that fade out within 120 px of the given tile's corner. Walkable tiles with
     * layer bit 0 clear, and non-walkable tiles with it set, use the checker variants 0 and 1; t %
     * 2 alternates along each row and flips between rows because 23 is odd. Other tiles, tiles
     * with a tower and the selected tile use variant 2.
     */
    public void drawBuildGrid(int tile, boolean selected) {
        float cornerX = tile % 23 * 52;
        float cornerY = tile / 23 * 52;
        float[] alpha = SpritePool.alpha;
        alpha[uiSprites[0]] = 0.3F;
        alpha[uiSprites[1]] = alpha[uiSprites[0]];
        alpha[uiSprites[2]] = alpha[uiSprites[0]];
        for (int t = 0; t < 345; t++) {
            int lowLayer;
            if ((instance.tileLayer[t] & 1) == 0) {
                lowLayer = 1;
            } else {
                lowLayer = 0;
            }
            int walkable = instance.tileFlags[t] != 0 && lowLayer != 0 ? 1 : 0;
            int blocked = instance.tileFlags[t] == 0 && lowLayer == 0 ? 1 : 0;
            int variant = t % 2;
            if (walkable == 0 && blocked == 0 || TowerWorld.instance.type[t] != -1 || t == tile && selected) {
                variant = 2;
            }
            int sprite = uiSprites[variant];
            SpritePool.posX[sprite] = t % 23 * 52;
            SpritePool.posY[sprite] = t / 23 * 52;
            float dx = SpritePool.posX[sprite] - cornerX;
            float dy = SpritePool.posY[sprite] - cornerY;
            // One tile away (52 px) gives fade 0.567 and alpha 0.497; beyond 120 px, about two
            // tiles, nothing is drawn.
            float fade = 1.0F - (float) Math.sqrt(dx * dx + dy * dy) / 120.0F;
            if (fade > 0.0F) {
                SpritePool.alpha[sprite] = fade * 0.7F + 0.1F;
                SpritePool.drawDispatch(sprite);
            }
        }
    }

    /**
     * Formats id with the pattern (7 with mapsp_%04d gives mapsp_0007) and looks the name up under
     * img/maps/. If that lookup returns nothing, it tries the same name plus an underscore and
     * sets altName.
     */
    private String resolveSpriteName(int id, String pattern) {
        altName = false;
        String fileName = String.format(pattern, Integer.valueOf(id));
        String path = BillingUtils.findAsset(fileName, "img/maps/", "");
        if (path.length() == 0) {
            path = BillingUtils.findAsset(fileName + "_", "img/maps/", "");
            altName = true;
        }
        return path;
    }

    public boolean isDrain(int tile) {
        for (int p = 0; p < pathCount; p++) {
            if (tile == drains[p]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws two rows of arrows, one every 30 px from the drain toward the start; they point toward
     * the drain and slide one step toward it per unit of TowerWorld.elapsed. A 300 px route gives
     * 11 arrows per row.
     */
    public void drawPathArrows(int path, float level) {
        if (pathHighlight[path] == 0.0F) {
            return;
        }
        float time = TowerWorld.elapsed + path;
        // Fractional part of the time, so each arrow moves one step and then jumps back each whole
        // unit.
        float phase = time - (float) Math.floor(time);
        int start = this.starts[path];
        float startX = tileCenterX(start);
        float startY = tileCenterY(start);
        int drain = drains[path];
        float drainX = tileCenterX(drain);
        float drainY = tileCenterY(drain);
        float length = MathUtil.normalize2D(drainX - startX, drainY - startY);
        float dirX = -MathUtil.normX;
        float dirY = -MathUtil.normY;
        int steps = (int) (length / 30.0F);
        int sprite = uiSprites[6];
        SpritePool.setColorArgb(sprite, pathColors[path % pathColors.length]);
        SpritePool.alpha[sprite] = level;
        SpritePool.rotation[sprite] = MathUtil.angle2D(-dirX, -dirY);
        float stepX = dirX * 30.0F;
        float stepY = dirY * 30.0F;
        SpritePool.setFrame(sprite, 1);
        int count = steps + 1;
        for (int s = 0; s < count; s++) {
            float t = s - phase;
            SpritePool.posX[sprite] = drainX + stepX * t + 5.0F;
            SpritePool.posY[sprite] = t * stepY + drainY;
            SpritePool.drawDispatch(sprite);
        }
        SpritePool.setFrame(sprite, 0);
        for (int s = 0; s < count; s++) {
            float t = s - phase;
            SpritePool.posX[sprite] = stepX * t + drainX;
            SpritePool.posY[sprite] = t * stepY + drainY - 20.0F;
            SpritePool.drawDispatch(sprite);
        }
        if (!this.spawnHidden[path]) {
            int marker = uiSprites[7];
            SpritePool.alpha[marker] = level;
            SpritePool.posX[marker] = startX;
            SpritePool.posY[marker] = startY;
            SpritePool.drawDispatch(marker);
        }
    }

    /**
     * Reads three sentinel-ended groups of 7-int effect records: effect id, origin x, y and z,
     * then two scale percentages at positions 5 and 6. Emitters that fail to start are skipped.
     * Returns the offset after the third sentinel.
     */
    private int loadEffects(int[] mapData, int offset) {
        effectStart[0] = 0;
        int end = offset;
        int total = 0;
        for (int group = 1; group <= 3; group++) {
            for (; mapData[end] != 99999; end += 7) {
                total++;
            }
            end++;
        }
        effects = new int[total];
        int count = 0;
        for (int group = 1; group <= 3; group++) {
            effectStart[group] = count;
            for (; mapData[offset] != 99999; offset += 7) {
                int effectId = mapData[offset + 0];
                int emitter = ParticleSystem.instance.startEmitter(effectId);
                if (emitter != -1) {
                    ParticleSystem.instance.setOrigin(emitter, mapData[offset + 1], mapData[offset + 2], mapData[offset + 3]);
                    ParticleSystem.instance.activate(emitter);
                    ParticleSystem.instance.setScale(emitter, 0, mapData[offset + 5] * 0.01F);
                    ParticleSystem.instance.setScale(emitter, 1, mapData[offset + 6] * 0.01F);
                    effects[count] = emitter;
                    count++;
                }
            }
            offset++;
        }
        return end;
    }

    /**
     * Reads 8-int zone records up to the sentinel: type, x1, y1, x2, y2, rate, sprite index, time;
     * x2 also serves as the circle radius. Leftover ints short of a full record are ignored, so 17
     * ints give two zones.
     */
    private int loadZones(int[] mapData, int offset) {
        int index = 0;
        int end = offset;
        int length = 0;
        for (; mapData[end] != 99999; end++) {
            length++;
        }
        end++;
        int zoneCount = length / 8;
        zones = new MapZone[zoneCount];
        for (; index < zoneCount; index++) {
            int at = index * 8 + offset;
            MapZone zone = new MapZone();
            zone.x1 = mapData[at + 1];
            zone.y1 = mapData[at + 2];
            int x2At = at + 3;
            zone.x2 = mapData[x2At];
            zone.y2 = mapData[at + 4];
            zone.rate = mapData[at + 5];
            zone.type = mapData[at + 0];
            if (zone.type == 0) {
                zone.computeDirection();
                // Line zones store their rate per pixel of line length.
                zone.rate /= zone.length;
            }
            zone.sprite = sprites[mapData[at + 6]];
            zone.radius = mapData[x2At];
            zone.time = mapData[at + 7];
            zone.reset();
            zones[index] = zone;
        }
        return end;
    }

    /**
     * Also updates cursorX and cursorY; because those are clamped to 0..1195 and 0..779, the tile
     * always lands in 0..344.
     */
    public int tileAtScreen(float x, float y) {
        toMapCoords(x, y);
        int tile = (int) cursorX / 52 % 23 + (int) cursorY / 52 * 23;
        return tile < 0 || tile >= 345 ? -1 : tile;
    }

    /**
     * Packs each pair of trail values into one byte, the even value in the low nibble and the odd
     * one in the high nibble, each scaled by 15 and truncated; 0.5 and 1.0 give 0xF7. Returns the
     * number of bytes written.
     */
    public int saveTrail(byte[] out, int offset) {
        int length = trailField.length / 2;
        for (int i = 0; i < length; i++) {
            int at = i * 2;
            byte low = (byte) (int) (trailField[at] * 15.0F);
            out[i + offset] = (byte) ((byte) (int) (trailField[at + 1] * 15.0F) << 4 | low);
        }
        return length;
    }

    /**
     * Keeps blinkPhase in [0, 1) by subtracting 1 once it reaches 1.
     */
    public void updateBlink(float deltaTime) {
        if (!markerVisible) {
            return;
        }
        this.blinkPhase += deltaTime;
        float phase = this.blinkPhase;
        if (phase >= 1.0F) {
            this.blinkPhase = phase - 1.0F;
        }
    }

    /**
     * Checks every path with walls and with the unit test that pathsOpen applies.
     */
    public boolean keepsPathsOpen(int tile) {
        return pathsOpen(tile, tileFlags, walls, starts, drains, pathCount, true);
    }

    /**
     * Inverse of screen = map × zoomScale + offset: with offsetX 100 and zoom 2, screen x 300 maps
     * to 100. The results are clamped to the last map pixel.
     */
    public void toMapCoords(float x, float y) {
        cursorX = (x - offsetX) / zoomScale;
        if (cursorX > 1195.0F) {
            cursorX = 1195.0F;
        }
        if (cursorX < 0.0F) {
            cursorX = 0.0F;
        }
        cursorY = (y - offsetY) / zoomScale;
        if (cursorY > 779.0F) {
            cursorY = 779.0F;
        }
        if (cursorY < 0.0F) {
            cursorY = 0.0F;
        }
    }

    /**
     * Draws each surface whose rectangle overlaps the visible bounds; the surfaces must already
     * exist.
     */
    public void drawSurfaces() {
        int i = 0;
        while (true) {
            if (i >= surfaces.length) {
                return;
            }
            int sprite = surfaces[i].getDrawId();
            if (isVisible(SpritePool.posX[sprite], SpritePool.posY[sprite], SpritePool.posX[sprite] + SpritePool.width[sprite],
                    SpritePool.posY[sprite] + SpritePool.height[sprite])) {
                SpritePool.drawDispatch(sprite);
            }
            i++;
        }
    }

    /**
     * Paints one surface: the baked base, optional trail marks and heat, then tower bodies, all
     * shifted by (x, y).
     */
    private void renderSurface(int x, int y) {
        Engine.softRenderer.save();
        Transform2D view = Engine.softRenderer;
        view.x = x;
        view.y = y;
        view.scaleY = 1.0F;
        view.scaleX = 1.0F;
        view.onChanged();
        SpritePool.drawNow(baseSprite);
        if (Engine.decorations) {
            layoutDecor();
        }
        if (showHeat) {
            drawHeat();
        }
        TowerWorld.instance.drawTowerBodies();
        Engine.softRenderer.restore();
    }

    /**
     * Scrolls the overlay's texture window by 0.05 per unit of deltaTime, wrapping after 10. A
     * triangle wave with period 2 resizes the window between 0.3 and 0.7 wide and 0.25 to 0.2875
     * high; at pulse 0.5 it is 0.5 by 0.2875.
     */
    private void animateOverlay(float deltaTime) {
        if (Config.quality < 2) {
            return;
        }
        if (screenType == 1) {
            int sprite = uiSprites[4];
            scrollPhase += 0.05F * deltaTime;
            float scroll = scrollPhase;
            if (scroll > 10.0F) {
                scrollPhase = scroll - 10.0F;
            }
            pulsePhase += deltaTime;
            float pulse = pulsePhase;
            if (pulse > 2.0F) {
                pulsePhase = pulse - 2.0F;
            }
            float wave = pulsePhase;
            if (wave > 1.0F) {
                wave = 2.0F - wave;
            }
            float offset = scrollPhase;
            SpritePool.setTexRect(sprite, 0.6F * offset, offset * 0.2F, 0.4F * wave + 0.3F, wave * (1.0F - wave) * 0.15F + 0.25F);
        }
    }

    /**
     * Uses the cursor from the last toMapCoords call. If the tile is free, the path whose start or
     * drain centre lies closest to the cursor, within a squared distance of 2974.4, gets highlight
     * 1.5 and every other path 1.0. Returns whether such a path was found.
     */
    public boolean highlightNearestPath(int tile, boolean check) {
        int p = 0;
        if (tile >= 0 && tile <= 345) {
            if (TowerWorld.instance.type[tile] != -1) {
                return false;
            }
            int nearest = -1;
            float best = 2974.4001F;
            for (int i = 0; i < pathCount; i++) {
                float distance = MathUtil.min(distanceSq(starts[i], cursorX, cursorY), distanceSq(drains[i], cursorX, cursorY));
                if (distance < best) {
                    nearest = i;
                    best = distance;
                }
            }
            if (nearest == -1) {
                return false;
            }
            for (; p < pathCount; p++) {
                float level = 1.0F;
                if (nearest == p) {
                    level = 1.5F;
                }
                setPathHighlight(p, level);
            }
            return true;
        }
        return false;
    }

    public static float distanceSq(int tile, float x, float y) {
        float dx = x - (tile % 23 + 0.5F) * 52.0F;
        float dy = y - (tile / 23 + 0.5F) * 52.0F;
        return dx * dx + dy * dy;
    }

    /**
     * Draws three rings a third of a cycle apart. At phase p, each ring has scale 1 - p, sits 12p
     * px below markerY and has alpha 6p(1 - p), capped at 1. At p = 0.1 that is scale 0.9, 1.2 px
     * down and alpha 0.54.
     */
    public void drawMarker() {
        if (!markerVisible) {
            return;
        }
        int sprite = uiSprites[5];
        for (int n = 0; n < 3; n++) {
            float phase = blinkPhase + n * 0.333F;
            if (phase > 1.0F) {
                phase -= 1.0F;
            }
            float[] scaleX = SpritePool.scaleX;
            float[] scaleY = SpritePool.scaleY;
            float shrink = 1.0F - phase;
            scaleY[sprite] = shrink;
            scaleX[sprite] = shrink;
            SpritePool.posY[sprite] = markerY + 12.0F * phase;
            float alpha = phase * shrink * 6.0F;
            if (alpha > 1.0F) {
                alpha = 1.0F;
            }
            SpritePool.alpha[sprite] = alpha;
            SpritePool.drawDispatch(sprite);
        }
        ParticleSystem.instance.renderEmitter(markerEmitter);
    }

    /**
     * Returns 0 when no tower stands on the tile. Otherwise the value changes with the squared
     * offset from the tile centre in tile units (at most 0.5 per axis), scaled by render-table
     * float 68, and is clamped at 0.
     */
    public float towerFalloff(float x, float y) {
        int col = (int) x / 52;
        int row = (int) y / 52;
        int tile = col % 23 + row * 23;
        if (tile >= 0 && tile < 345) {
            if (TowerWorld.instance.type[tile] == -1) {
                return 0.0F;
            }
            float dx = x / 52.0F - col - 0.5F;
            float dy = y / 52.0F - row - 0.5F;
            float value = 1.0F - (dx * dx + dy * dy) * 4.0F * RenderTables.floatValues[68] * -200.0F;
            return value < 0.0F ? 0.0F : value;
        }
        return 0.0F;
    }

    /**
     * For each path, grows a wavefront outward from the drain over walkable, unwalled tiles not
     * held by a mobile tower. pathDirs gets the direction back toward the drain and pathCost the
     * route cost. A tile moves to a later layer whenever a cheaper cost reaches it, and the loop
     * ends once a layer holds no tile with a usable neighbour. Always returns false.
     */
    public boolean computePaths() {
        if (Engine.dynamicPaths) {
            computeHeat();
        }
        for (int path = 0; path < pathCount; path++) {
            float[] cost = pathCost[path];
            int[] dirs = pathDirs[path];
            int start = this.starts[path];
            int drain = drains[path];
            for (int tile = 0; tile < 345; tile++) {
                dirs[tile] = -1;
                cost[tile] = 0.0F;
                pathStep[tile] = -1;
            }
            if (drain == -1) {
                FileHandles.logInfo("unexpected drain id");
            }
            // The drain gets direction 0 and layer 0 so it counts as reached.
            dirs[drain] = 0;
            pathStep[drain] = 0;
            int drainCol = drains[path] % 23;
            int drainRow = drains[path] / 23;
            MathUtil.normalize2D(drainCol - start % 23, drainRow - start / 23);
            float mainX = MathUtil.normX;
            float mainY = MathUtil.normY;
            // Grow outwards from the drain; each tile stores the direction towards it.
            int grew = 1;
            int step = 0;
            while (grew != 0) {
                grew = 0;
                for (int tile = 0; tile < 345; tile++) {
                    if (pathStep[tile] == step) {
                        // Step cost is the current tile's flag value plus its cost and danger,
                        // plus 0.2 × how far the direction to the drain turns from the
                        // start-to-drain direction. A tile on that straight line adds 0, and one
                        // at right angles adds 0.2.
                        float here = tileFlags[tile] + cost[tile] + danger[tile];
                        int col = tile % 23;
                        MathUtil.normalize2D(drainCol - col, drainRow - tile / 23);
                        float turn = 1.0F - MathUtil.dot2D(mainX, mainY, MathUtil.normX, MathUtil.normY);
                        if (turn < 0.016F) {
                            turn = 0.0F;
                        }
                        float next = here + turn * 0.2F;
                        for (int d = 0; d < dirDx.length; d++) {
                            // Rejects moves that would wrap across a row edge, such as moving
                            // right from column 22.
                            if (dirDx[d] % 23 + col >= 0 && dirDx[d] % 23 + col < 23) {
                                int neighbor = dirDx[d] + tile;
                                // A wall bit on the neighbour's side that faces back to this tile
                                // blocks the step.
                                if (neighbor >= 0 && neighbor < 345 && tileFlags[neighbor] != 0
                                        && (walls[neighbor] >> opPos[d] & 1) != 1) {
                                    TowerWorld towers = TowerWorld.instance;
                                    if (!(towers.type[neighbor] != -1 && towers.immobile[neighbor] == 0)) {
                                        if (dirs[neighbor] == -1 || cost[neighbor] > next) {
                                            cost[neighbor] = next;
                                            // The neighbour points back toward this tile, which is
                                            // the opposite of d.
                                            dirs[neighbor] = opPos[d];
                                            pathStep[neighbor] = step + 1;
                                        }
                                        grew = 1;
                                    }
                                }
                            }
                        }
                    }
                }
                step++;
            }
        }
        return false;
    }

    /**
     * Moves the sprite left across 285..1285 at 50 × scaleX px per time unit, 0.05 of the span,
     * and restarts at the right end once it passes the left end. Alpha drops to 0 over the last
     * 12.5 px, and the rotation rocks by up to ±5.
     */
    private void slideSprite(int sprite, float deltaTime) {
        float x = SpritePool.posX[sprite];
        float t = (x - SLIDE_RANGE[0]) / SLIDE_RANGE[2] + deltaTime * -0.05F * SpritePool.scaleX[sprite];
        float clamped = 0.0F;
        if (t < 0.0F) {
            clamped = 1.0F;
        } else if (!(t > 1.0F)) {
            clamped = t;
        }
        float fade = 80.0F * clamped;
        float alpha = fade > 1.0F ? 1.0F : fade;
        SpritePool.posX[sprite] = SLIDE_RANGE[0] + SLIDE_RANGE[2] * clamped;
        SpritePool.alpha[sprite] = alpha;
        SpritePool.rotation[sprite] = MathUtil.sin(clamped * 30.0F / SpritePool.scaleX[sprite]) * 5.0F;
    }

    // Fades one quarter of the trail field per call.
    private void decayTrail(float deltaTime) {
        int row = decayRow;
        int end = (row + 1) * 345;
        for (int i = row * 345; i < end; i++) {
            if (trailField[i] > 1.0F) {
                trailField[i] = 1.0F;
            }
            // Each visit removes (1.5v + 1) × deltaTime × 0.007, so v = 1 with deltaTime 1 loses
            // 0.0175. A given quarter is visited only on every fourth call, so its values fade a
            // quarter as fast as this step alone suggests.
            trailField[i] -= (trailField[i] * 1.5F + 1.0F) * deltaTime * 0.007F;
            if (trailField[i] < 0.0F) {
                trailField[i] = 0.0F;
            }
        }
        decayRow = (decayRow + 1) % 4;
    }

    /**
     * Layer 1 draws only particle layer 1 and projectiles. Other layers draw tower updates and
     * extras, shadows, the sorted list up to the first key of 1000, shadows again and the
     * foreground. The monsters among the remaining entries, projectiles and particle layer 0 come
     * last. computeRepaintList must have run first.
     */
    public void draw(int layer) {
        if (this.orderTile == null) {
            return;
        }
        if (layer == 1) {
            if (ShopScene.particlesEnabled) {
                ParticleSystem.instance.render(1);
            }
            if (ShopScene.towersEnabled) {
                TowerWorld.instance.drawProjectiles(layer);
            }
            return;
        }
        if (ShopScene.towersEnabled) {
            TowerWorld.instance.update();
            if (Engine.mode != 2) {
                TowerWorld.instance.drawAuxSprites();
            }
        }
        MonsterManager.instance.drawShadows(1);
        int at;
        for (at = 0; at < drawCount; at++) {
            // Keys from 1000 up (kind-2 units and knocked-back units) are left for the pass after
            // the foreground.
            if (orderKey[drawOrder[at]] >= 1000) {
                break;
            }
            int target = this.orderTile[drawOrder[at]];
            int kind = orderKind[drawOrder[at]];
            if (kind != 1) {
                if (kind != 2) {
                    if (kind == 3) {
                        SpritePool.drawDispatch(sprites[target]);
                    }
                } else {
                    MonsterManager.instance.drawMonster(target);
                }
            } else {
                TowerWorld.instance.renderEntity(target);
            }
        }
        MonsterManager.instance.drawShadows(2);
        TowerWorld.instance.refreshVisuals();
        drawForeground();
        for (; at < drawCount; at++) {
            int target = this.orderTile[drawOrder[at]];
            if (orderKind[drawOrder[at]] == 2) {
                MonsterManager.instance.drawMonster(target);
            }
        }
        if (ShopScene.towersEnabled) {
            TowerWorld.instance.drawProjectiles(layer);
        }
        if (ShopScene.particlesEnabled) {
            ParticleSystem.instance.render(0);
        }
    }

    // Orders the four directions by how far (x, y) points along each of them.
    public static void sortDirections(int[] order, float x, float y) {
        dirWeights[0] = x;
        dirWeights[1] = y;
        dirWeights[2] = -x;
        dirWeights[3] = -y;
        // Insertion sort, highest weight first, with ties keeping the lower direction first. For x
        // = 1, y = -2 the weights are 1, -2, -1, 2 and the order becomes 3, 0, 2, 1.
        for (int i = 0; i < 4; i++) {
            int pos = i;
            for (int j = 0; j < i; j++) {
                if (dirWeights[i] > dirWeights[order[j]]) {
                    pos = j;
                    break;
                }
            }
            for (int k = i - 1; k >= pos; k--) {
                order[k + 1] = order[k];
            }
            order[pos] = i;
        }
    }

    /**
     * Tests whether every path still connects its start to its drain with blockedTile treated as
     * solid. Each path floods from its drain through tiles with non-zero flags, crossing no wall
     * bit on either side when wallBits is given, and no tower whose table entry 34 is 0. A
     * blockedTile on any start or drain fails at once; with no paths the result is true.
     */
    public static boolean pathsOpen(int blockedTile, int[] flags, int[] wallBits, int[] startTiles, int[] drainTiles, int count, boolean checkMonsters) {
        for (int path = 0; path < count; path++) {
            int start = startTiles[path];
            int drain = drainTiles[path];
            if (blockedTile == start || blockedTile == drain) {
                return false;
            }
            for (int tile = 0; tile < 345; tile++) {
                reachStep[tile] = -1;
            }
            reachStep[drain] = 0;
            int grew = 1;
            int reached = 0;
            int step = 0;
            while (grew != 0) {
                grew = 0;
                for (int tile = 0; tile < 345; tile++) {
                    if (reachStep[tile] == step) {
                        int col = tile % 23;
                        for (int d = 0; d < dirDx.length; d++) {
                            int next = dirDx[d] + tile;
                            if (next >= 0 && next < 345 && col + dirDx[d] % 23 >= 0 && dirDx[d] % 23 + col < 23) {
                                int walled = wallBits != null && ((wallBits[next] >> opPos[d] & 1) == 1 || (wallBits[tile] >> d & 1) == 1)
                                        ? 1 : 0;
                                if (flags[next] != 0 && next != blockedTile && walled == 0) {
                                    TowerWorld towers = TowerWorld.instance;
                                    if ((towers != null && towers.type[next] != -1 && RenderTables.intValues[TowerWorld.instance.type[next] * 35 + 34] == 0 ? 1 : 0)
                                            == 0 && reachStep[next] == -1) {
                                        reachStep[next] = step + 1;
                                        if (next == start) {
                                            reached = 1;
                                        }
                                        grew = 1;
                                    }
                                }
                            }
                        }
                    }
                }
                step++;
            }
            // With checkMonsters, a reachable path still fails if one of its ground units stands
            // on an unreached cell (unless knocked back) or heads for one other than blockedTile.
            // A unit standing on blockedTile itself is ignored.
            if (reached != 0 && checkMonsters) {
                int monster = 0;
                while (true) {
                    MonsterManager monsters = MonsterManager.instance;
                    if (monster >= monsters.count) {
                        break;
                    }
                    int[] types = monsters.monsterIds;
                    if (types[monster] != -1) {
                        int base = types[monster] * 36;
                        if (UnitTable.stats[base + 8] != 2) {
                            MonsterManager current = MonsterManager.instance;
                            int at = current.cell[monster];
                            int next = current.getTargetCell(monster);
                            int cut = reachStep[at] == -1 && !MonsterManager.instance.knockedBack[monster] || next >= 0 && reachStep[next] == -1 && next != blockedTile ? 1 : 0;
                            if (MonsterManager.instance.pathIds[monster] == path && at != blockedTile && cut != 0) {
                                reached = 0;
                                break;
                            }
                        }
                    }
                    monster++;
                }
            }
            if (reached == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Follows pathDirs from tile, drawing grid sprite 0 at alpha 0.8 on each tile, until it has
     * drawn the drain or 346 tiles; nothing is drawn from an unreached tile.
     */
    public void drawPath(int tile, int path) {
        float[] alpha = SpritePool.alpha;
        alpha[uiSprites[0]] = 0.8F;
        int[] dirs = pathDirs[path];
        int sprite = uiSprites[0];
        if (dirs[tile] == -1) {
            return;
        }
        int done = 0;
        int steps = 0;
        while (done == 0) {
            SpritePool.posX[sprite] = tile % 23 * 52;
            SpritePool.posY[sprite] = tile / 23 * 52;
            SpritePool.drawDispatch(sprite);
            steps++;
            done = tile != drains[path] && steps <= 345 ? 0 : 1;
            int dir = dirs[tile];
            if (dir != 0) {
                if (dir != 1) {
                    if (dir != 2) {
                        if (dir == 3) {
                            tile -= 23;
                        }
                    } else {
                        tile--;
                    }
                } else {
                    tile += 23;
                }
            } else {
                tile++;
            }
        }
    }

    /**
     * Map pixel to tile, or -1 for points left of, above or right of the map, or below row 14.
     */
    public int tileAt(float x, float y) {
        if (!(x < 0.0F) && !(x > 1196.0F) && !(y < 0.0F)) {
            int tile = (int) x / 52 % 23 + (int) y / 52 * 23;
            return tile < 0 || tile >= 345 ? -1 : tile;
        }
        return -1;
    }

    /**
     * Sums how far (x, y) must move to leave every blocked tile (flag 0, or a mobile tower) whose
     * centre is within 31.2 px on both axes. Each push goes toward the side that MathUtil.quadrant
     * picks; dx = 20 with side 0 adds 11.2 to push[0].
     */
    public void computePush(float[] push, float x, float y) {
        push[1] = 0.0F;
        push[0] = 0.0F;
        for (int tile = 0; tile < 345; tile++) {
            TowerWorld towers = TowerWorld.instance;
            int type = towers.type[tile];
            if (tileFlags[tile] == 0 || type != -1 && towers.immobile[tile] == 0) {
                float centerX = (tile % 23 + 0.5F) * 52.0F;
                float centerY = (tile / 23 + 0.5F) * 52.0F;
                float dx = x - centerX;
                float dy = y - centerY;
                if (!(dx > 31.2F) && !(dx < -31.2F) && !(dy > 31.2F) && !(dy < -31.2F)) {
                    int side = MathUtil.quadrant(dx, dy);
                    if (side != 0) {
                        if (side != 1) {
                            if (side != 2) {
                                if (side == 3) {
                                    push[1] += -31.2F - dy;
                                }
                            } else {
                                push[0] += -31.2F - dx;
                            }
                        } else {
                            push[1] += 31.2F - dy;
                        }
                    } else {
                        push[0] += 31.2F - dx;
                    }
                }
            }
        }
    }

    /**
     * Rectangle overlap with the visible bounds from the last update; touching edges count as
     * visible.
     */
    public static boolean isVisible(float x1, float y1, float x2, float y2) {
        return !(boundX1 > x2) && !(boundY1 > y2) && !(boundX2 < x1) && !(boundY2 < y1);
    }

    /**
     * Per frame: format-specific sprite animation, one quarter of the trail decay and the marker
     * blink. Then the visible bounds are recomputed, and each path highlight is lowered by
     * deltaTime down to 0.
     */
    public void update(float deltaTime) {
        int format = this.mode;
        if (format != 1) {
            if (format == 2) {
                animateSprites(deltaTime);
            }
        } else {
            animateSpriteFlags(deltaTime);
        }
        decayTrail(deltaTime);
        updateBlink(deltaTime);
        // The visible part of the map, in map pixels, for the on-screen tests.
        boundX1 = -offsetX / zoomScale;
        boundY1 = -offsetY / zoomScale;
        boundX2 = boundX1 + Engine.screenWidth / zoomScale;
        boundY2 = boundY1 + Engine.screenHeight / zoomScale;
        for (int p = 0; p < pathCount; p++) {
            pathHighlight[p] -= deltaTime;
            if (pathHighlight[p] < 0.0F) {
                pathHighlight[p] = 0.0F;
            }
        }
    }

    /**
     * Plain sine, or with irregular set, a sine of a product of two cosines with different
     * frequencies; both stay within -1..1, but the second has an uneven rhythm.
     */
    private float wobble(float phase, boolean irregular) {
        return irregular ? MathUtil.sin(MathUtil.cos(phase / 3.1415927F) * MathUtil.cos(phase * 0.84F) * 3.0F)
                : MathUtil.sin(phase);
    }

    // Moves two sprites together and wraps them back once they leave the map.
    private void scrollPair(int sprite, int partner, float deltaTime) {
        // Speed runs from 5.98 to 17.98 px per time unit, depending on the sprite id modulo 7.
        // Past x 1554.8, both sprites move back 1913.6 px, to about -358.8, keeping their spacing.
        float shift = deltaTime * (sprite % 7 * 2.0F + 5.98F);
        float[] posX = SpritePool.posX;
        posX[sprite] += shift;
        posX[partner] += shift;
        if (posX[sprite] > 1554.7999F) {
            posX[sprite] -= 1913.6F;
            posX[partner] -= 1913.6F;
        }
    }

    /**
     * Reverses saveTrail: byte 0xF7 gives 7/15 ≈ 0.47 and 1.0. Returns 0 without reading anything
     * when the data is too short.
     */
    public int loadTrail(byte[] data, int offset) {
        int length = trailField.length / 2;
        int size = data.length;
        int i = 0;
        if (length + offset > size) {
            return 0;
        }
        for (; i < length; i++) {
            int at = i * 2;
            int source = i + offset;
            trailField[at] = (data[source] & 0xf) / 15.0F;
            trailField[at + 1] = (data[source] >> 4 & 0xf) / 15.0F;
        }
        return length;
    }

    /**
     * The emitter starts only on a change to visible and is destroyed on a change to hidden. While
     * the marker is already visible, a new position updates markerX and markerY, and drawMarker
     * uses only the y. The ring's x and the emitter origin keep their first values.
     */
    public void setMarker(boolean visible, float x, float y) {
        if (this.markerVisible != visible) {
            if (visible) {
                markerEmitter = ParticleSystem.instance.startEmitter(1);
                ParticleSystem.instance.setOrigin(markerEmitter, x, y, 0.0F);
                ParticleSystem.instance.activate(markerEmitter);
                int sprite = uiSprites[5];
                SpritePool.posX[sprite] = x;
                SpritePool.posY[sprite] = y;
            } else {
                ParticleSystem.instance.destroyEmitter(markerEmitter);
            }
        }
        this.markerVisible = visible;
        this.markerX = x;
        this.markerY = y;
    }

    /**
     * Zone read from map data: type 0 is a line from (x1, y1) to (x2, y2), type 1 a circle of
     * radius around (x1, y1), and type 2 a rectangle between the two corners.
     */
    public static class MapZone {
        public int type = 0;
        public int x1 = 0;
        public int y1 = 0;
        public int x2 = 0;
        public int y2 = 0;
        public int radius = 0;
        public float rate = 0.0F;
        public int time = 0;
        public int sprite = -1;
        public int towerSlot = -1;
        public float posX = 0.0F;
        public float posY = 0.0F;
        public float velocity = 0.0F;
        public float progress = 0.0F;
        public float dirX = 1.0F;
        public float dirY = 0.0F;
        public float length = 0.0F;
        public float bobTime = 0.0F;

        /**
         * Turns the endpoints into a unit direction and stores the length; a zero-length line
         * leaves the direction at (0, 0).
         */
        public void computeDirection() {
            dirX = x2 - x1;
            this.dirY = y2 - y1;
            float dx = dirX;
            float dy = this.dirY;
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            if (len > 0.0F) {
                dirX /= len;
                this.dirY /= len;
            }
            length = len;
        }

        /**
         * Lines and rectangles start at their integer midpoint with progress 0.5, so (10, 0)-(15,
         * 0) gives x 12; circles start at their centre. The attached sprite, if any, is moved
         * there.
         */
        public void reset() {
            int kind = type;
            if (kind != 0) {
                if (kind == 1) {
                    posX = x1;
                    posY = y1;
                } else if (kind == 2) {
                    progress = 0.5F;
                    posX = (x1 + x2) / 2;
                    posY = (y1 + y2) / 2;
                }
            } else {
                progress = 0.5F;
                posX = (x1 + x2) / 2;
                posY = (y1 + y2) / 2;
            }
            int uid = this.sprite;
            if (uid != -1) {
                SpritePool.posX[uid] = posX;
                SpritePool.posY[uid] = posY;
                SpritePool.onChanged(uid);
            }
        }

        /**
         * Linear interpolation between the two endpoints by progress.
         */
        public void updatePosition() {
            float t = progress;
            posX = (1.0F - t) * x1 + x2 * t;
            posY = (1.0F - t) * y1 + t * y2;
        }
    }
}
