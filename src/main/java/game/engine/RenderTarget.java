/*
 * Manages an offscreen GLES2 render target: a texture the size of the screen, shown through a
 * SpritePool slot, plus a framebuffer object. init checks GLES2 support, flags the engine's
 * framebuffer request, marks the target valid and creates it. begin attaches the texture to the
 * framebuffer and sets the viewport to its size, and end goes back to the default framebuffer and
 * the screen target. begin and end do nothing while valid is false, which happens when there is no
 * GLES2, when the texture cannot be allocated, or when the framebuffer is incomplete.
 */
package game.engine;

import android.annotation.TargetApi;
import android.opengl.GLES20;

public class RenderTarget {

    private boolean valid = false;

    @TargetApi(8)
    private void attach() {

        // The renderer is moved off the screen target and its state applied before the framebuffer
        // is bound.
        Engine.glRenderer.setScreenTarget(false);
        Engine.glRenderer.applyState();

        Engine.buffers.getGlId(this.texture);

        GLES20.glViewport(0,0,this.width, this.height);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebuffer[0]);

        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, Engine.buffers.getGlId(this.texture), 0);

        // An incomplete framebuffer is detached again, so drawing goes back to the screen, and
        // valid is cleared, so begin() and end() do nothing from then on.
        if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) == GLES20.GL_FRAMEBUFFER_COMPLETE) {


        }
        else {
            this.detach();
            this.valid = false;
        }
    }

    private int texture = -1;
    private int handle = -1;

    private int width = 0;
    private int height = 0;

    @TargetApi(8)
    private void create() {

        int width = Engine.screenWidth;
        int height = Engine.screenHeight;

        // The framebuffer id stays -1 until glGenFramebuffers writes a generated name at the end
        // of create.
        this.framebuffer[0] = -1;

        // The size is taken once from the screen size at creation time and used for the viewport
        // in attach.
        this.width = width;
        this.height = height;

        this.texture = Engine.buffers.createTexture(width, height, GlRendererBase.prefer16Bit ? 0 : 1, false, 1);

        // If the texture fails, create returns before it takes a sprite slot or a framebuffer.
        if (this.texture == -1) {
            this.valid = false;
            return;
        }

        this.handle = SpritePool.allocate();

        // The slot shows the whole texture at the origin, so the result can be drawn as a sprite.
        SpritePool.setFrameRegion(this.handle, this.texture, 0, 0, width, height, 1, 1, 1);

        SpritePool.posY[this.handle] = 0;
        SpritePool.posX[this.handle] = 0;

        SpritePool.onChanged(this.handle);

        GLES20.glGenFramebuffers(1, this.framebuffer, 0);
    }

    private int[] framebuffer = new int[1];

    @TargetApi(8)
    private void detach() {

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        Engine.glRenderer.setScreenTarget(true);
        Engine.glRenderer.applyState();
    }

    public void begin() {

        if (this.valid == false)
            return;

        this.attach();
    }

    public int getSlot() {
        return this.handle;
    }

    public int getTexture() {
        return this.texture;
    }

    public void init() {

        if (GlRendererBase.isGles2Supported() == false) {
            this.valid = false;
            return;
        }

        Engine.frameBufferRequested = true;

        // valid is set before create, so create's failure path can clear it.
        this.valid = true;
        this.create();
    }

    public boolean isValid() {
        return valid;
    }

    public void end() {
        if (this.valid == false)
            return;

        this.detach();
    }
}
