/*
 * Renders a text string into a texture-backed sprite through a TextBox layout and a TintedRect
 * node. setFont creates the node and points the layout at it; it must run first, because most
 * other methods call into the node. measureText measures and pads the text, then applies the fixed
 * and max sizes to get the texture size and a shrink scale. build creates the node's drawable at
 * that size, applies scaling, blend and render mode, positions it and draws the text. Blend mode,
 * render mode and layer are stored and also written to SpritePool at once when the node has a draw
 * id; opacity is written only then.
 */
package game.engine;

import android.graphics.Point;

public class Label {

    private void refreshContent() {
        node.bind();
        textLayout.draw();
    }

    private float originX = 0;
    private float originY = 0;

    /**
     * The origin marks the text baseline vertically. Horizontally it marks the left edge, centre
     * or right edge, which is set as the pivot.
     */
    private void updatePosition() {

        int h = node.getDrawId();

        // Without a draw id nothing has been built yet, so there is no sprite to place.
        if (h == -1)
            return;

        int baseline = textLayout.padding + this.baseline;

        textLayout.y = baseline;

        // Placing the sprite at originY minus padding and baseline puts the text baseline at
        // originY.
        SpritePool.posY[h] = originY - baseline;

        SpritePool.setParent(h, layer);

        // The texture width times scaleX gives the full width before any shrink to maxWidth.
        int w = (int)(texWidth * scaleX);

        // horizontal placement of the text inside the texture
        int align = textLayout.getAlign();

        // The x anchor follows the value passed as align to setTextStyle(); values other than 0, 1
        // and 2 leave textLayout.x unchanged.
        switch (align) {
            // Example for align 2, right: w 200 and padding 4 give x 196.
            case 0:
                textLayout.x = textLayout.padding;
                break;

            case 1:
                textLayout.x = w/2;
                break;

            case 2:
                textLayout.x = w - textLayout.padding;
                break;
        }
        textLayout.refresh();

        SpritePool.posX[h] = originX;
        SpritePool.pivotX[h] = textLayout.x;
    }

    private TintedRect node = null;

    public void setFont(String fontPath) {

        if (this.node == null)
            this.node = new TintedRect();

        this.textLayout.setFontPath(fontPath);

        this.textLayout.setTarget(this.node);
    }

    private TextBox textLayout = new TextBox();

    private int baseline = 0;

    private int contentWidth = 0;
    private int contentHeight = 0;

    private int fixedWidth = 0;
    private int fixedHeight = 0;

    private int texWidth = 0;
    private int texHeight = 0;

    private int maxWidth = 0;
    private int maxHeight = 0;

    /**
     * Measures the text and builds it right away.
     */
    public void setTextMeasured(String text) {
        this.measureText(text, true);
    }

    public float getTextHeight() {
        return this.textLayout.getTextSize();
    }

    public int measure(Point out, boolean padded) {
        if (this.textLayout != null)
            return this.textLayout.measureWithPadding(out, padded);

        return -1;
    }

    public void measureText(String text, boolean updateBounds) {

        Point point = new Point(0,0);

        this.textLayout.setContent(text);

        // Empty text releases the node and returns before measuring. The earlier size fields and
        // built flag stay as they were.
        if (text.length() == 0) {
            this.node.release();
            return;
        }

        this.baseline = this.textLayout.measure(point);

        // Padding is added on both sides of each dimension.
        point.x += this.textLayout.padding * 2;
        point.y += this.textLayout.padding * 2;

        this.contentWidth = point.x;
        this.contentHeight = point.y;

        // Cleared so that build redraws after the content changes.
        this.built = false;

        int w = contentWidth;
        int h = contentHeight;

        this.scaleX = 1;
        this.scaleY = 1;

        if (fixedWidth > 0)
            w = fixedWidth;

        if (fixedHeight > 0)
            h = this.fixedHeight;

        // scaleX becomes the requested width over the clamped width, so it stays at 1 unless the
        // text is shrunk. Example: w 300 and maxWidth 200 give w 200 and scaleX 1.5.
        if (maxWidth > 0) {
            this.scaleX = w;
            w = MathUtil.minInt(w, maxWidth);
            this.scaleX /= w;
        }

        if (maxHeight > 0) {
            this.scaleY = h;
            h = MathUtil.minInt(h, this.maxHeight);
            this.scaleY /= h;
        }

        // At least one pixel, so a zero size never reaches the texture.
        this.texWidth = MathUtil.maxInt(1, w);
        this.texHeight = MathUtil.maxInt(1, h);

        // With updateBounds false, the caller must call build itself.
        if (updateBounds)
            this.build();
    }

    public void setMaxSize(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    public void setFixedSize(int fixedWidth, int fixedHeight) {
        this.fixedWidth = fixedWidth;
        this.fixedHeight = fixedHeight;
    }

    public void setTextStyle(float size, int color, int align) {

        this.textLayout.setAlign(align);
        this.textLayout.setTextColor(color);
        this.textLayout.setTextSize(size);
    }

    public void setShadow(int color, int size, float offset, int[] colors, float[] params) {
        this.textLayout.setShadow(color, size, offset);
        this.textLayout.setGradient(colors, params);
    }

    public void setWrapWidth(int width) {
        this.textLayout.setMaxWidth(width);
    }

    public void setLineSpacing(float spacing) {
        if (this.textLayout != null)
            this.textLayout.setLineSpacing(spacing);
    }

    public void setTextColor(int color) {
        this.textLayout.setTextColor(color);
    }

    /**
     * The value is stored for build and is written to the sprite now only if it exists.
     */
    public void setBlendMode(int blend) {

        this.blendMode = blend;

        if (this.node.getDrawId() != -1)
            SpritePool.blendFactor[this.node.getDrawId()] = this.blendMode;
    }

    public int getHandle() {
        return this.node.getDrawId();
    }

    /**
     * Opacity is not stored, so a value set before build is lost.
     */
    public void setOpacity(float opacity) {

        if (this.node.getDrawId() != -1)
            SpritePool.alpha[this.node.getDrawId()] = opacity;
    }

    public void tick(float delta) {

        int handle = this.node.getDrawId();

        if (handle != -1) {
            SpritePool.tick(handle, delta);
            SpritePool.onChanged(handle);
        }
    }

    public boolean visible = true;

    public void show() {

        int id = this.node.getDrawId();

        // visible only controls whether show draws; it does not release anything.
        if (id != -1 && visible) {
            SpritePool.drawDispatch(id);
        }
    }

    public void recycle() {
        this.node.release();
    }

    public void release() {
        this.node.release();
    }

    private int renderMode = 0;

    public void setRenderMode(int mode) {
        this.renderMode = mode;

        if (this.node.getDrawId() != -1)
            SpritePool.setRenderMode(this.node.getDrawId(), this.renderMode);
    }

    private float scaleX = 1;
    private float scaleY = 1;

    private int blendMode = 0;

    private float[] matrix = new float[16];

    private boolean built = false;

    public void build() {

        // Runs again only after measureText has cleared built.
        if (this.built)
            return;

        this.node.draw(this.texWidth, this.texHeight, true, 1.0F);

        SpritePool.setRenderMode(this.node.getDrawId(), this.renderMode);
        SpritePool.blendFactor[this.node.getDrawId()] = this.blendMode;

        // When the text was shrunk, the sprite gets the full size and the layout a 1/scale matrix.
        // Example: scaleX 1.5 gives a 200-wide texture and a 300-wide sprite, with text drawn at
        // 2/3 scale. The blend factor is then set to 2 instead of the stored blend mode.
        if (this.scaleX > 1 || this.scaleY > 1) {

            SpritePool.blendFactor[this.node.getDrawId()] = 2;

            SpritePool.setSize(this.node.getDrawId(), this.texWidth * this.scaleX, this.texHeight * this.scaleY);

            MathUtil.setScale(this.matrix, 0, 1/this.scaleX, 1/scaleY);
            this.textLayout.setMatrix(this.matrix);
        }
        else {

            MathUtil.setIdentity(this.matrix, 0);
        }

        // updatePosition sets the layout's x and y before the text is drawn into the node.
        this.updatePosition();

        this.refreshContent();

        this.node.reload();

        this.built = true;
    }

    public float getOriginX() {
        return originX;
    }

    public float getOriginY() {
        return originY;
    }

    /**
     * Moves an existing sprite at once; before build, the stored origin is used there.
     */
    public void setOrigin(float x, float y) {
        this.originX = x;
        this.originY = y;

        this.updatePosition();
    }

    private int layer = -1;

    public void setLayer(int layer) {
        this.layer = layer;

        if (this.node.getDrawId() != -1) {
            SpritePool.setParent(this.node.getDrawId(), this.layer);
        }
    }
}
