package game.engine;

import android.opengl.GLES11;

public class GlRenderer extends GlRendererBase {

    public void setColor(float red, float green, float blue, float alpha) {
        GLES11.glColor4f(red, green, blue, alpha);
    }

    public void setSlot(int texture, int index) {
        super.setSlot(texture, index);
        GLES11.glEnable(3553);
        GLES11.glActiveTexture(33984);
        GLES11.glBindTexture(3553, Engine.buffers.getGlId(texture));
    }

    protected void onOffsetChanged(int width, int height) {
        GLES11.glViewport(0, 0, width, height);
    }

    public void updateScreenSize() {
        this.setViewport((float) Engine.densityDpi, (float) Engine.frameCount);
        GLES11.glMatrixMode(5889);
        GLES11.glLoadMatrixf(mvpMatrix, 0);
    }

    protected void applyGlDefaults() {
        GLES11.glDisable(3024);
        GLES11.glHint(3152, 4353);
        GLES11.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        GLES11.glShadeModel(7425);
        GLES11.glDisable(2929);
        GLES11.glDisable(2960);
        GLES11.glDisable(2896);
        GLES11.glDisable(2884);
        GLES11.glDisable(3058);
        GLES11.glDisable(3008);
        GLES11.glEnable(3042);
        GLES11.glDisable(3553);
        GLES11.glTexParameteri(3553, 10241, 9728);
        GLES11.glTexParameteri(3553, 10240, 9729);
        GLES11.glTexParameteri(3553, 10242, 33071);
        GLES11.glTexParameteri(3553, 10243, 33071);
        GLES11.glEnableClientState(32884);
        GLES11.glEnableClientState(32888);
        GLES11.glDisableClientState(32886);
        GLES11.glTexEnvf(8960, 8704, 7681.0F);
        GLES11.glTexEnvx(8960, 8704, 8448);
        GLES11.glAlphaFunc(516, 0.0F);
    }

    protected void clearScreen(float red, float green, float blue) {
        GLES11.glClearColor(red, green, blue, 1.0F);
        GLES11.glClear(16384);
    }

    static private float[] matrixBuf = new float[16];

    public void setTextureMatrix(float[] transform, int offset) {
        GLES11.glMatrixMode(5890);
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

    public void setModelMatrix(float[] matrix, int offset) {
        GLES11.glMatrixMode(5888);
        if(Flags.enabled)
            GLES11.glLoadMatrixf(matrix, offset);
        else
            GLES11.glLoadIdentity();
    }

    public void applyBlend(int blendMode, int filterMode, boolean premultiplied, boolean opaque) {
        if (!Engine.vsync) {
            filterMode = 0;
        }

        if (filterMode != 0) {
            if (filterMode == 1 || filterMode == 2) {
                GLES11.glTexParameterf(3553, 10241, 9729.0F);
                GLES11.glTexParameterf(3553, 10240, 9729.0F);
            }
        } else {
            GLES11.glTexParameterf(3553, 10241, 9728.0F);
            GLES11.glTexParameterf(3553, 10240, 9728.0F);
        }

        if (blendMode != 0) {
            if (blendMode != 1) {
                if (blendMode != 2) {
                    if (blendMode != 3) {
                        if (blendMode == 4) {
                            GLES11.glEnable(3042);
                            GLES11.glBlendFunc(774, 768);
                        }
                    } else {
                        GLES11.glEnable(3042);
                        if (premultiplied) {
                            GLES11.glBlendFunc(1, 771);
                        } else {
                            GLES11.glBlendFunc(770, 771);
                        }
                    }
                } else {
                    GLES11.glEnable(3042);
                    GLES11.glBlendFunc('\u0306', 771);
                }
            } else {
                GLES11.glEnable(3042);
                GLES11.glBlendFunc(770, 1);
            }
        } else if (opaque) {
            GLES11.glDisable(3042);
            GLES11.glBlendFunc(1, 0);
        } else {
            GLES11.glEnable(3042);
            GLES11.glBlendFunc(770, 771);
        }

        GLES11.glTexEnvf(8960, 8704, 8448.0F);

    }

    public int getVersion() {
        return 1;
    }
}
