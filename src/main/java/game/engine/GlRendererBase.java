package game.engine;

import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.util.ArrayList;

import game.mythdefdf.Game;
import game.mythdefdf.GlCheck;

/**
 * Base of the OpenGL renderers (GlRenderer for ES 1, ShaderRenderer for ES 2). Callers use the
 * public calls; each one hands over to the hook its subclass overrides.
 */
public abstract class GlRendererBase extends Transform2D {
    /** True picks 16-bit (r5g6b5) configs and surfaces, false 8-bit ones. */
    public static boolean prefer16Bit = false;
    /** Index of the chosen EGL config in configNames, or -1 while unset. */
    public static int glConfig = -1;
    /** One summary line per EGL config candidate, filled by GLSurfaceView.chooseConfig. */
    public static String[] configNames = new String[0];
    /** Projection (with the view transform), shared by both renderers. */
    public static float[] mvpMatrix = new float[16];
    public static boolean lowApiLevel = false;

    /**
     * Every batch passed to addBatch. Nothing in this class removes one, so each is re-uploaded on
     * every context restore.
     */
    private ArrayList<SpriteBatch> batches = new ArrayList<SpriteBatch>();
    private boolean screenTarget = true;
    private int viewWidth = 0;
    private int viewHeight = 0;

    public static boolean isGles2Supported() {
        return Engine.glVersion == 2;
    }

    protected abstract void clearScreen(float red, float green, float blue);

    protected abstract void applyGlDefaults();

    public abstract void updateScreenSize();

    public abstract void applyBlend(int blend, int filterMode, boolean premultAlpha, boolean opaque);

    public abstract int getVersion();

    /**
     * These hooks do nothing by default, so a subclass that does not override one ignores the
     * matching public call.
     */
    protected void setWrapMode(int wrapMode) {
    }

    public void selectProgram(int mode) {
    }

    public void setColorUniform(float red, float green, float blue, float alpha) {
    }

    public void setMvpUniform(float[] mat, int offset) {
    }

    public void setMat2Uniform(float[] mat, int offset) {
    }

    public void setColor(float red, float green, float blue, float alpha) {
        this.setColorUniform(red, green, blue, alpha);
    }

    public void setModelMatrix(float[] mat, int offset) {
        this.setMvpUniform(mat, offset);
    }

    public void setTextureMatrix(float[] mat, int offset) {
        this.setMat2Uniform(mat, offset);
    }

    public void setTextureMode(int mode) {
        this.selectProgram(mode);
    }

    public void setWrap(int wrapMode) {
        this.setWrapMode(wrapMode);
    }

    public void setBlend(int blend, int filterMode, boolean premultAlpha, boolean opaque) {
        this.applyBlend(blend, filterMode, premultAlpha, opaque);
    }

    /**
     * Builds the orthographic projection for a width x height screen (y down; a texture target is
     * drawn the other way up) with the view offset and scale applied first.
     */
    public void setViewport(float width, float height) {
        if (this.screenTarget) {
            Matrix.orthoM(mvpMatrix, 0, 0, width, height, 0, -1, 1);
        } else {
            Matrix.orthoM(mvpMatrix, 0, 0, width, 0, height, -1, 1);
        }
        // translateM and scaleM multiply onto the right, so a point is scaled first and then
        // offset. With x 5 and scaleX 2, the point 10 lands at 25.
        Matrix.translateM(mvpMatrix, 0, this.x, this.y, 0);
        Matrix.scaleM(mvpMatrix, 0, this.scaleX, this.scaleY, 1);
    }

    /**
     * Surface size from the render thread: sets the GL viewport, marks the renderer ready and
     * rebuilds the projection.
     */
    public void setViewport(int width, int height) {
        // The surface size is kept so applyState can restore the surface viewport after a render
        // target has changed it.
        this.viewWidth = width;
        this.viewHeight = height;
        this.setOffset(width, height);
        this.updateScreenSize();
    }

    public void setScreenTarget(boolean screenTarget) {
        this.screenTarget = screenTarget;
    }

    /** Reapplies the surface viewport and the projection, e.g. after a render target ends. */
    public void applyState() {
        this.onOffsetChanged(this.viewWidth, this.viewHeight);
        this.updateScreenSize();
    }

    /** Batches are kept so their GL buffers can be rebuilt when the context is recreated. */
    public void addBatch(SpriteBatch batch) {
        // A batch added twice is still kept once, so it is uploaded once per restore.
        if (!this.batches.contains(batch)) {
            this.batches.add(batch);
        }
    }

    /** Called on every new EGL context: GL state and buffer objects do not survive the old one. */
    public void restoreContext() {
        // Defaults go first, so the uploads below run on a context that is already set up.
        this.applyGlDefaults();
        for (int i = 0; i < this.batches.size(); i++) {
            // Old buffer ids belong to the lost context, so they are cleared before upload makes
            // new ones.
            this.batches.get(i).clearBufferIds();
            this.batches.get(i).upload();
        }
    }

    /** Draws the frame before the buffers are swapped, once the surface has a size. */
    public void present() {
        // The frame is redrawn only when isDirty reports a change.
        if (!this.isDirty()) {
            return;
        }
        Game.gameView.getRenderer().redraw();
    }

    /** Called once when the GL loop ends, before the context is destroyed. */
    public void endFrame() {
        // glFinish blocks until every queued GL command has run, so nothing is still pending when
        // the context is destroyed.
        GLES20.glFinish();
    }

    /** Drains pending GL errors. */
    protected void clearFrame() {
        GlCheck.checkError();
    }

    /** Fills the screen with the given ARGB colour. */
    @Override
    public void fillScreen(int color) {
        // Alpha is dropped. Each channel is scaled from 0..255 to 0..1, so 0xFF808080 clears to
        // about 0.502 in each channel.
        this.clearScreen(Color.red(color) / 255.0F, Color.green(color) / 255.0F, Color.blue(color) / 255.0F);
    }

    /** The view transform lives in the projection, so a change rebuilds it. */
    @Override
    public void onChanged() {
        this.updateScreenSize();
    }
}
