/*
 * Keeps cloned sprites as depth layers, in arrays sized 256, and moves them against a parallax
 * view offset. Each layer stores its own coordinate and a depth. On every update the offset eases
 * along a sine drift, the layers animate by their mode bits, and every layer is projected into the
 * sprite pool's position arrays. init must run before addSprite, and prepare sorts the layers once
 * they are all added so that render can draw them in depth order. The offset range is held in
 * static fields, so all instances share it.
 */
package game.mythdefdf;

import game.engine.ArrayUtils;
import game.engine.Engine;
import game.engine.MathUtil;
import game.engine.SpritePool;
import game.engine.Transform2D;

public class ParallaxBackground {
    /**
     * Bounds that scroll clamps the offset to, and the amplitude of the drift; init replaces both
     * for every instance.
     */
    public static float maxOffsetX = 20.0f;
    public static float maxOffsetY = 10.0f;
    private int count = 0;
    private int[] spriteIds = null;
    /**
     * Layer indices in ascending depth as built by sortByDepth; only the first count entries are
     * set.
     */
    private int[] sortedOrder = null;
    /**
     * Layer coordinates before projection, indexed by layer and not by sprite id.
     */
    private float[] posX = null;
    private float[] posY = null;
    private float[] depths = null;
    private float time = 0f;
    private float viewWidth = 480.0f;
    private float viewHeight = 360.0f;
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    private float offsetX = 0.0f;
    private float offsetY = 0.0f;
    /**
     * Projection distance shared by update and addSprite; a layer's depth must differ from it,
     * since update divides by depth minus zoom.
     */
    private float zoom = 480.0f;
    private float driftTime = 0.0f;
    private boolean enabled = true;
    /**
     * Weight of the current offset against the drift target: 1 keeps the offset, 0 follows the
     * sine path.
     */
    private float blend = 0.0f;

    /**
     * Stable insertion sort of layer indices by depth; for depths [5, 2, 5] the result is [1, 0,
     * 2].
     */
    private void sortByDepth() {
        int sorted = 0;
        for (int i = 0; i < count; i++) {
            // insertion point = first entry deeper than this one
            int insertAt = sorted;
            for (int j = 0; j < sorted; j++) {
                // The strict comparison places an equal depth after the existing ones, so ties
                // keep their add order.
                if (depths[sortedOrder[j]] > depths[i]) {
                    insertAt = j;
                    break;
                }
            }
            // open gap before insertAt and drop sprite index in
            for (int j = sorted; j > insertAt; j--) {
                sortedOrder[j] = sortedOrder[j - 1];
            }
            sortedOrder[insertAt] = i;
            sorted++;
        }
    }

    // Allocates arrays and picks a parallax range scaled by the engine scale.
    public void init(float viewWidth, float viewHeight) {
        spriteIds = ArrayUtils.filled(256, -1);
        sortedOrder = ArrayUtils.filled(256, -1);
        posX = new float[256];
        posY = new float[256];
        depths = new float[256];
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        maxOffsetX = 15.0f * Engine.scaleX;
        maxOffsetY = 7.0f * Engine.scaleX;
    }

    public void scroll(float dx, float dy) {
        offsetX = MathUtil.clamp(offsetX + dx, -maxOffsetX, maxOffsetX);
        offsetY = MathUtil.clamp(offsetY + dy, -maxOffsetY, maxOffsetY);
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    /**
     * Sorts only the layers added so far, then runs one short update so the pool positions are set
     * before the first render.
     */
    public void prepare() {
        sortByDepth();
        update(0.1f);
    }

    public void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    private void updateLayers(float dt) {
        for (int i = 0; i < count; i++) {
            int sprite = spriteIds[i];
            // Mode bits: 1 drifts the layer and wraps it, 2 and 4 pulse its alpha; 0 leaves it
            // static.
            int mode = SpritePool.animMode[sprite];
            if (mode != 0) {
                if ((mode & 1) != 0) {
                    // wrap back once the sprite leaves twice the view size
                    float w = viewWidth * 2.0f;
                    float h = viewHeight * 2.0f;
                    // The projected pool position is tested, but the reset is written to the layer
                    // coordinate, which update then projects again.
                    if (SpritePool.posX[sprite] > w) {
                        posX[i] = (-(w / 2f)) + (depths[i] * (offsetX + (w / 2f))) / zoom;
                    }
                    if (SpritePool.posY[sprite] > h) {
                        posY[i] = (-(h / 2f)) + (depths[i] * (offsetY + (h / 2f))) / zoom;
                    }
                    // The horizontal speed varies slightly by sprite id; sprite 7 gives (1 - 3) *
                    // 0.1 + 20 = 19.8 units per second.
                    posX[i] += (((sprite % 6) - 3.0f) * 0.1f + 20.0f) * dt;
                    posY[i] += 10.0f * dt;
                }
                if ((mode & 2) != 0) {
                    // (sin + 1) lies in 0..2 and the cos term in 0..0.5, so the product already
                    // spans 0..1 before the clamp.
                    float t = (time * 8f) + i;
                    SpritePool.alpha[sprite] = MathUtil
                            .clamp((MathUtil.sin(t) + 1f) * ((MathUtil.cos(t * 0.7f) + 1f) * 0.25f), 0f, 1f);
                }
                if ((mode & 4) != 0) {
                    float t = (time * 15f) + i;
                    // With the 0.5 lift the value spans 0.5..1.5 and clamps to 0.5..1; if bits 2
                    // and 4 are both set, this value overwrites the bit-2 one.
                    SpritePool.alpha[sprite] = MathUtil.clamp(
                            ((MathUtil.sin(t) + 1f) * ((MathUtil.cos(t * 0.7f) + 1f) * 0.25f)) + 0.5f, 0f, 1f);
                }
            }
        }
    }

    private void updateDrift(float dt) {
        // At 0.3 per second a blend of 1 reaches 0 after about 3.3 seconds, after which the offset
        // follows the sine path exactly.
        blend -= 0.3f * dt;
        if (blend < 0f) {
            blend = 0f;
        }
        driftTime += dt * 0.8f;
        offsetX = (offsetX * blend)
                + (1f - blend) * MathUtil.sin(driftTime * 0.4f) * maxOffsetX;
        offsetY = (offsetY * blend) + (1f - blend) * MathUtil.cos(driftTime * 0.3f) * maxOffsetY * 0.9f;
    }

    public boolean isEnabled() {
        return enabled;
    }

    // Draws all layers in sorted back-to-front order using the current view.
    public void render() {
        // The save and restore pair keeps the scale and translation set here from leaking into
        // later drawing.
        Engine.renderer.save();
        Transform2D t = Engine.renderer;
        t.scaleX = scaleX;
        t.scaleY = scaleY;
        t.x = viewWidth;
        t.y = viewHeight;
        t.onChanged();
        for (int i = 0; i < count; i++) {
            SpritePool.drawDispatch(spriteIds[sortedOrder[i]]);
        }
        Engine.renderer.restore();
    }

    // Clones a sprite as the next background layer and returns its id.
    public int addSprite(int src, float x, float y, float depth, float alpha, int animMode) {
        int i = count;
        spriteIds[i] = SpritePool.clone(src);
        // Inverse of the projection in update, so the sprite appears at x with the current offset;
        // x 100, offset 0, depth 240, zoom 480 gives 50, and update projects (0 - 50 * 480) / (240
        // - 480) = 100.
        posX[i] = x + (((offsetX - x) * depth) / zoom);
        posY[i] = y + (((offsetY - y) * depth) / zoom);
        depths[i] = depth;
        SpritePool.animMode[spriteIds[i]] = animMode;
        count++;
        return spriteIds[i];
    }

    public void releaseSprites() {
        // Passes the whole id array, including the slots init filled with -1.
        SpritePool.releaseAll(spriteIds);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void update(float dt) {
        time += dt;
        if (enabled) {
            updateDrift(dt);
        } else {
            // Holding blend at 1 while disabled freezes the offset, and re-enabling eases it from
            // there toward the drift instead of jumping.
            blend = 1.0f;
        }
        updateLayers(dt);
        for (int i = 0; i < count; i++) {
            int sprite = spriteIds[i];
            // Projection: pool position = (offset * depth - coordinate * zoom) / (depth - zoom).
            float xScale = (offsetX * depths[i]) - (posX[i] * zoom);
            float yScale = (offsetY * depths[i]) - (posY[i] * zoom);
            SpritePool.posX[sprite] = xScale / (depths[i] - zoom);
            SpritePool.posY[sprite] = yScale / (depths[i] - zoom);
        }
    }
}
