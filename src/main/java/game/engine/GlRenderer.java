/*
 * Implements the base renderer's drawing hooks with OpenGL ES 1.1 fixed-function calls. These
 * cover one-time state defaults, the viewport and projection, screen clearing, texture binding,
 * texture and model-view matrices, and per-draw blending and filtering. When Flags.enabled is
 * false, both matrix setters load identity instead of the supplied transform.
 */
package game.engine;

import android.opengl.GLES11;

public class GlRenderer extends GlRendererBase {

    public void setColor(float red, float green, float blue, float alpha) {
        GLES11.glColor4f(red, green, blue, alpha);
    }

    /**
     * Records the slot in the base class, then enables 2D texturing and binds, on texture unit 0,
     * the GL texture that Engine.buffers maps to this texture id; index does not select the unit
     * here.
     */
    public void setSlot(int texture, int index) {
        super.setSlot(texture, index);
        GLES11.glEnable(GLES11.GL_TEXTURE_2D);
        GLES11.glActiveTexture(GLES11.GL_TEXTURE0);
        GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, Engine.buffers.getGlId(texture));
    }

    /**
     * The viewport always starts at 0,0 and covers the given size.
     */
    protected void onOffsetChanged(int width, int height) {
        GLES11.glViewport(0, 0, width, height);
    }

    /**
     * Leaves the matrix mode set to projection; setTextureMatrix and setModelMatrix each select
     * their own mode before loading a matrix.
     */
    public void updateScreenSize() {
        this.setViewport((float) Engine.viewportWidth, (float) Engine.viewportHeight);
        GLES11.glMatrixMode(GLES11.GL_PROJECTION);
        GLES11.glLoadMatrixf(mvpMatrix, 0);
    }

    /**
     * Defaults for 2D drawing: depth, stencil, lighting, culling, logic op and alpha test are off,
     * blending is on, and vertex and texture-coordinate arrays are enabled while per-vertex
     * colours are not. Textures start with nearest minification, linear magnification and edge
     * clamping, and applyBlend may change the filters for each draw.
     */
    protected void applyGlDefaults() {
        GLES11.glDisable(GLES11.GL_DITHER);
        GLES11.glHint(GLES11.GL_PERSPECTIVE_CORRECTION_HINT, GLES11.GL_FASTEST);
        GLES11.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        GLES11.glShadeModel(GLES11.GL_SMOOTH);
        GLES11.glDisable(GLES11.GL_DEPTH_TEST);
        GLES11.glDisable(GLES11.GL_STENCIL_TEST);
        GLES11.glDisable(GLES11.GL_LIGHTING);
        GLES11.glDisable(GLES11.GL_CULL_FACE);
        GLES11.glDisable(GLES11.GL_COLOR_LOGIC_OP);
        GLES11.glDisable(GLES11.GL_ALPHA_TEST);
        GLES11.glEnable(GLES11.GL_BLEND);
        GLES11.glDisable(GLES11.GL_TEXTURE_2D);
        GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_NEAREST);
        GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
        GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_CLAMP_TO_EDGE);
        GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_CLAMP_TO_EDGE);
        GLES11.glEnableClientState(GLES11.GL_VERTEX_ARRAY);
        GLES11.glEnableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
        GLES11.glDisableClientState(GLES11.GL_COLOR_ARRAY);
        GLES11.glTexEnvf(GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_MODE, GLES11.GL_REPLACE);
        GLES11.glTexEnvx(GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_MODE, GLES11.GL_MODULATE);
        GLES11.glAlphaFunc(GLES11.GL_GREATER, 0.0F);
    }

    /**
     * Alpha is fixed at 1, and only the colour buffer is cleared, since depth and stencil tests
     * are disabled.
     */
    protected void clearScreen(float red, float green, float blue) {
        GLES11.glClearColor(red, green, blue, 1.0F);
        GLES11.glClear(GLES11.GL_COLOR_BUFFER_BIT);
    }

    /**
     * Static scratch matrix reused by every setTextureMatrix call on every instance.
     */
    static private float[] matrixBuf = new float[16];

    /**
     * With Flags.enabled, builds a translate-and-scale texture matrix. transform holds [offset x,
     * offset y, scale x, scale y] from offset onward, written to the column-major translation
     * slots 12 and 13 and the diagonal slots 0 and 5. Example: {0.5, 0.25, 0.5, 0.5} maps texture
     * coordinate (1, 1) to (1.0, 0.75). A null transform gives identity.
     */
    public void setTextureMatrix(float[] transform, int offset) {
        GLES11.glMatrixMode(GLES11.GL_TEXTURE);
        if (Flags.enabled) {

            MathUtil.setIdentity(matrixBuf, 0);
            if (transform != null) {
                matrixBuf[12] = transform[offset + 0];
                matrixBuf[13] = transform[offset + 1];
                matrixBuf[0] = transform[offset + 2];
                matrixBuf[5] = transform[offset + 3];
            }
            GLES11.glLoadMatrixf(matrixBuf, 0);
        } else {
            GLES11.glLoadIdentity();
        }

    }

    /**
     * matrix is read from offset as a column-major 4x4 model-view matrix.
     */
    public void setModelMatrix(float[] matrix, int offset) {
        GLES11.glMatrixMode(GLES11.GL_MODELVIEW);
        if(Flags.enabled)
            GLES11.glLoadMatrixf(matrix, offset);
        else
            GLES11.glLoadIdentity();
    }

    /**
     * With Engine.filtering off, every draw uses nearest filtering. Filter modes 1 and 2 switch to
     * linear, and other non-zero modes keep the current filters.
     */
    public void applyBlend(int blendMode, int filterMode, boolean premultiplied, boolean opaque) {
        if (!Engine.filtering) {
            filterMode = 0;
        }

        if (filterMode != 0) {
            if (filterMode == 1 || filterMode == 2) {
                GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
                GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
            }
        } else {
            GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_NEAREST);
            GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_NEAREST);
        }

        // Blend modes: 0 is standard alpha blending, or blending off when opaque; 1 is additive; 2
        // uses destination colour against one minus source alpha; 3 is alpha blending with ONE as
        // the source factor for premultiplied alpha; 4 multiplies destination colour by source
        // colour. Any other value leaves the blend state unchanged.
        if (blendMode != 0) {
            if (blendMode != 1) {
                if (blendMode != 2) {
                    if (blendMode != 3) {
                        if (blendMode == 4) {
                            GLES11.glEnable(GLES11.GL_BLEND);
                            GLES11.glBlendFunc(GLES11.GL_DST_COLOR, GLES11.GL_SRC_COLOR);
                        }
                    } else {
                        GLES11.glEnable(GLES11.GL_BLEND);
                        if (premultiplied) {
                            GLES11.glBlendFunc(GLES11.GL_ONE, GLES11.GL_ONE_MINUS_SRC_ALPHA);
                        } else {
                            GLES11.glBlendFunc(GLES11.GL_SRC_ALPHA, GLES11.GL_ONE_MINUS_SRC_ALPHA);
                        }
                    }
                } else {
                    GLES11.glEnable(GLES11.GL_BLEND);
                    GLES11.glBlendFunc(GLES11.GL_DST_COLOR, GLES11.GL_ONE_MINUS_SRC_ALPHA);
                }
            } else {
                GLES11.glEnable(GLES11.GL_BLEND);
                GLES11.glBlendFunc(GLES11.GL_SRC_ALPHA, GLES11.GL_ONE);
            }
        } else if (opaque) {
            GLES11.glDisable(GLES11.GL_BLEND);
            GLES11.glBlendFunc(GLES11.GL_ONE, GLES11.GL_ZERO);
        } else {
            GLES11.glEnable(GLES11.GL_BLEND);
            GLES11.glBlendFunc(GLES11.GL_SRC_ALPHA, GLES11.GL_ONE_MINUS_SRC_ALPHA);
        }

        // Texture environment is set to modulate on every call, so the colour from setColor tints
        // the texture.
        GLES11.glTexEnvf(GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_MODE, GLES11.GL_MODULATE);

    }

    public int getVersion() {
        return 1;
    }
}
