/*
 * Drives OpenGL ES 2.0 drawing for the engine. It compiles and links six shader programs from
 * asset file pairs, and stores eight named uniform locations per program in one flat table. It
 * then applies textures, blend modes, filtering, wrap mode and uniform values for whichever
 * program is current. restoreContext builds the programs, so it must run once a GL context exists;
 * selectProgram or useProgram then sets currentProgram, which every uniform setter and setSlot use
 * to index the table. setSlot and setWrapMode share a wrap-mode cache, and setMvpUniform combines
 * the shared base matrix with each caller's matrix before upload.
 */
package game.engine;

import android.annotation.TargetApi;
import android.opengl.GLES20;

import app.core.FileHandles;

@TargetApi(9)
public class ShaderRenderer extends GlRendererBase {

    /**
     * Vertex and fragment shader paths in pairs: program slot i is built from entries 2i and 2i+1.
     * So slot 3 uses p2uv2dsp2m1.vsh with p2dsp2m1.fsh, and slot 4 uses p2uv.vsh with
     * p2uv_tone.fsh; some files are shared between slots.
     */
    final String[] shaderFiles = new String[] { "shaders/p2uv.vsh", "shaders/p2uv.fsh", "shaders/p2c4uv.vsh", "shaders/p2c4uv.fsh", "shaders/p2dsp2m1.vsh", "shaders/p2dsp2m1.fsh", "shaders/p2uv2dsp2m1.vsh", "shaders/p2dsp2m1.fsh", "shaders/p2uv.vsh", "shaders/p2uv_tone.fsh", "shaders/p2uv_selfmix.vsh", "shaders/p2uv_selfmix.fsh" };
    /**
     * GL program names by slot; createProgram stores -1 here for a slot whose shaders failed to
     * compile or link.
     */
    int[] programIds = new int[6];

    /**
     * Slot of the program in use, -1 until useProgram runs; the uniform setters use it to pick
     * their row of uniformLocations.
     */
    int currentProgram = -1;
    /**
     * Six rows of eight uniform locations, one row per program slot and one column per
     * uniformNames entry, so the color of slot 3 sits at 3 * 8 + 3 = 27. A -1 marks a uniform the
     * program lacks, and the setters skip those.
     */
    int[] uniformLocations = new int[48];
    private int wrapMode = GLES20.GL_CLAMP_TO_EDGE;
    private float[] colorVec = new float[4];
    private float[] productMatrix = new float[16];

    /**
     * Column order of each uniformLocations row: 0 is the MVP matrix, 2 the 2x2 UV matrix, 3 the
     * color, 4 the screen UV scale, and 6 and 7 the samplers for texture units 0 and 1.
     */
    final static String[] uniformNames = { "matMVP", "matNormal", "matUV22", "color4f", "uvscreen", "dispFactor", "s_texture", "s_texture1" };

    public ShaderRenderer() {
        int i;
        for(i = 0; i < 8; ++i) {
            this.uniformLocations[i] = -1;
        }

        // Returns at once here, because no program is selected yet.
        this.setColorUniform(1F, 1F, 1F, 1F);
        MathUtil.setIdentity(GlRendererBase.mvpMatrix, 0);
        MathUtil.setIdentity(this.productMatrix, 0);

        for(i = 0; i < 48; ++i) {
            this.uniformLocations[i] = -1;
        }

        // Sets the shared lowApiLevel flag from the device API level: true below 12, false
        // otherwise.
        if(ByteUtils.getApiLevel() < 12) {
            GlRendererBase.lowApiLevel = true;
        } else {
            GlRendererBase.lowApiLevel = false;
        }

    }

    /**
     * Links the program, logs any info log, and reports the link status. Because it performs the
     * link itself, createProgram calls it only after attaching the shaders and binding attribute
     * locations, which GL applies only at link time.
     */
    private boolean isLinked(int program) {
        int[] ret = new int[1];
        int[] logLen = new int[1];
        GLES20.glLinkProgram(program);
        GLES20.glGetProgramiv(program, GLES20.GL_INFO_LOG_LENGTH, logLen, 0);
        if(logLen[0] > 0) {
            FileHandles.logInfo("Shader compile log:\n" + GLES20.glGetProgramInfoLog(program));
        }

        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, ret, 0);
        return ret[0] != 0;
    }

    /**
     * Builds all six slots in order; each result, a program name or -1, replaces the old entry.
     */
    private void createPrograms() {
        for(int i = 0; i < 6; ++i) {
            this.programIds[i] = this.createProgram(i, this.shaderFiles[2 * i + 0], this.shaderFiles[2 * i + 1]);
        }

    }

    @Override
    protected void clearScreen(float red, float green, float blue) {
        GLES20.glClearColor(red, green, blue, 1F);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    /**
     * Binds the GL texture found in Engine.buffers to the given unit and points that unit's
     * sampler uniform (column 6 for unit 0, 7 for unit 1) at it. It reads the current program's
     * row, so a program must be selected first.
     */
    @Override
    public void setSlot(int texture, int texUnit) {
        super.setSlot(texture, texUnit);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + texUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, Engine.buffers.getGlId(texture));
        // The newly bound texture keeps its own wrap mode, so the next setWrapMode sets it again.
        this.wrapMode = 0;
        int idx = this.currentProgram * 8 + 6 + texUnit;
        GLES20.glUniform1i(this.uniformLocations[idx], texUnit);
    }

    @Override
    protected void onOffsetChanged(int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    /**
     * Makes slot num current both in GL and in currentProgram, so the uniform setters then write
     * to this program only.
     */
    public void useProgram(int num) {
        this.currentProgram = num;
        GLES20.glUseProgram(this.programIds[num]);
    }

    @Override
    public void updateScreenSize() {
        this.setViewport((float)Engine.viewportWidth, (float)Engine.viewportHeight);
    }

    /**
     * Runs the base restore, rebuilds every program for the new context, then sets linear
     * filtering on the texture bound to unit 1. That is the unit selectProgram uses for the frame
     * buffer texture in modes 2 and 3.
     */
    @Override
    public void restoreContext() {
        super.restoreContext();
        this.createPrograms();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    }

    @Override
    protected void applyGlDefaults() {
        GLES20.glDisable(GLES20.GL_DITHER);
        GLES20.glClearColor(0F, 0F, 0F, 0F);
        this.clearFrame();
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_STENCIL_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(3008);
        this.clearFrame();
        GLES20.glEnable(GLES20.GL_BLEND);
        this.clearFrame();

        for(int i = 0; i < 2; ++i) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            this.clearFrame();
        }

    }

    @Override
    protected void setWrapMode(int wrapMode) {
        int glWrapMode = GLES20.GL_CLAMP_TO_EDGE;
        if(wrapMode == 5) {
            glWrapMode = GLES20.GL_REPEAT;
        }

        // The GL wrap parameters are set only when the mode changes; the value is cached for the
        // texture last bound by setSlot.
        if(this.wrapMode != glWrapMode) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, glWrapMode);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, glWrapMode);
        }

        this.wrapMode = glWrapMode;
    }

    @Override
    public void setMat2Uniform(float[] mat, int moffset) {
        if(Flags.enabled) {
            int idx = this.currentProgram * 8 + 2;
            if(this.uniformLocations[idx] != -1) {
                GLES20.glUniformMatrix2fv(this.uniformLocations[idx], 1, false, mat, moffset);
            }

        }
    }

    @Override
    public void setMvpUniform(float[] mat, int moffset) {
        if(Flags.enabled) {
            int idx = this.currentProgram * 8 + 0;
            if(this.uniformLocations[idx] != -1) {
                MathUtil.multiplyMatrix4(this.productMatrix, 0, GlRendererBase.mvpMatrix, 0, mat, moffset);
                GLES20.glUniformMatrix4fv(this.uniformLocations[idx], 1, false, this.productMatrix, 0);
            }

        }
    }

    @Override
    public void setColorUniform(float red, float green, float blue, float alpha) {
        if(this.currentProgram == -1) {
            return;
        }

        int idx = this.currentProgram * 8 + 3;
        if(this.uniformLocations[idx] != -1) {
            this.colorVec[0] = red;
            this.colorVec[1] = green;
            this.colorVec[2] = blue;
            this.colorVec[3] = alpha;
            GLES20.glUniform4fv(this.uniformLocations[idx], 1, this.colorVec, 0);
        }

    }

    @Override
    public void applyBlend(int blend, int filterMode, boolean premultAlpha, boolean blendDisabled) {
        if(!Engine.filtering) {
            filterMode = 0;
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        switch(filterMode) {
        case 0:
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            break;
        case 1:
        case 2:
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        }

        switch(blend) {
        case 0:
            if(blendDisabled) {
                GLES20.glDisable(GLES20.GL_BLEND);
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ZERO);
            } else {
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            }
            break;
        case 1:
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
            break;
        case 2:
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_DST_COLOR, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            break;
        case 3:
        case 5:
            GLES20.glEnable(GLES20.GL_BLEND);
            if(premultAlpha) {
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            } else {
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            }
            break;
        case 4:
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_DST_COLOR, GLES20.GL_SRC_COLOR);
        }

    }

    /**
     * Compiles both shaders, binds attribute indices, links, fills row slot of uniformLocations
     * and returns the program name, or -1 on any failure. After a successful link the shaders are
     * detached and deleted, since the linked program keeps its own code.
     */
    private int createProgram(int slot, String vertFile, String fragFile) {
        int[] vertId = new int[1];
        int[] fragId = new int[1];
        int programId = GLES20.glCreateProgram();
        // A failed compile deletes the created program object, and the vertex shader if it was
        // compiled, before returning.
        if(!this.compileShader(vertId, GLES20.GL_VERTEX_SHADER, vertFile)) {
            FileHandles.logInfo("Failed to compile vertex shader: " + vertFile);
            GLES20.glDeleteProgram(programId);
            return -1;
        } else if(!this.compileShader(fragId, GLES20.GL_FRAGMENT_SHADER, fragFile)) {
            FileHandles.logInfo("Failed to compile fragment shader: " + fragFile);
            GLES20.glDeleteShader(vertId[0]);
            GLES20.glDeleteProgram(programId);
            return -1;
        } else {
            GLES20.glAttachShader(programId, vertId[0]);
            GLES20.glAttachShader(programId, fragId[0]);
            // Fixed indices let vertex setup use 0 for position, 1 for normal, 2 for color and 3
            // for UV with every program; they must be bound before the link to take effect.
            GLES20.glBindAttribLocation(programId, 0, "vposition");
            GLES20.glBindAttribLocation(programId, 2, "vcolor");
            GLES20.glBindAttribLocation(programId, 1, "vnormal");
            GLES20.glBindAttribLocation(programId, 3, "vuv");
            // On a link failure the shaders and program are deleted, and this slot's uniform row
            // keeps its earlier values.
            if(!this.isLinked(programId)) {
                FileHandles.logInfo("Failed to link program: " + programId);
                if(vertId[0] != 0) {
                    GLES20.glDeleteShader(vertId[0]);
                    vertId[0] = 0;
                }

                if(fragId[0] != 0) {
                    GLES20.glDeleteShader(fragId[0]);
                    fragId[0] = 0;
                }

                if(programId != 0) {
                    GLES20.glDeleteProgram(programId);
                }

                return -1;
            } else {
                for(int i = 0; i < 8; ++i) {
                    this.uniformLocations[slot * 8 + i] = GLES20.glGetUniformLocation(programId, uniformNames[i]);
                }

                if(vertId[0] != 0) {
                    GLES20.glDetachShader(programId, vertId[0]);
                    GLES20.glDeleteShader(vertId[0]);
                }

                if(fragId[0] != 0) {
                    GLES20.glDetachShader(programId, fragId[0]);
                    GLES20.glDeleteShader(fragId[0]);
                }

                return programId;
            }
        }
    }

    @Override
    public void selectProgram(int mode) {
        switch(mode) {
        case 0:
            this.useProgram(0);
            break;
        case 1:
            this.useProgram(1);
            break;
        case 2:
        case 3:
            if(mode == 2) {
                this.useProgram(2);
            } else {
                this.useProgram(3);
            }

            int tex = Engine.frameBuffer.getTexture();
            this.setSlot(tex, 1);
            int idx = this.currentProgram * 8 + 4;
            if(this.uniformLocations[idx] != -1) {
                float x = (float)Engine.screenWidth / Engine.buffers.getWidth(tex) * 0.5F;
                float y = (float)Engine.screenHeight / Engine.buffers.getHeight(tex) * 0.5F;
                GLES20.glUniform2f(this.uniformLocations[idx], x, y);
            }
            break;
        case 4:
            this.useProgram(4);
            break;
        case 5:
            this.useProgram(5);
        }

    }

    /**
     * Loads the file, compiles it as the given shader type and writes the shader name into
     * shaderId[0], logging any compiler output. It returns false on an empty file or a failed
     * compile, deleting the shader object in the second case.
     */
    boolean compileShader(int[] shaderId, int type, String shaderFile) {
        int[] compileStatus = new int[1];
        byte[] bytes = ByteUtils.loadFile(shaderFile, 0);
        // The bytes are decoded with the platform default charset.
        String shaderCode = new String(bytes);
        // An empty or unreadable file is reported and fails before any shader object is created,
        // so shaderId is left untouched.
        if(shaderCode.length() == 0) {
            FileHandles.logInfo("Failed to load vertex shader: " + shaderFile);
            return false;
        } else {
            shaderId[0] = GLES20.glCreateShader(type);
            GLES20.glShaderSource(shaderId[0], shaderCode);
            GLES20.glCompileShader(shaderId[0]);
            int[] logLen = new int[1];
            GLES20.glGetShaderiv(shaderId[0], GLES20.GL_INFO_LOG_LENGTH, logLen, 0);
            if(logLen[0] > 0) {
                String shaderLog = GLES20.glGetShaderInfoLog(shaderId[0]);
                FileHandles.logInfo("Shader compile log:");
                FileHandles.logInfo(shaderLog);
            }

            GLES20.glGetShaderiv(shaderId[0], GLES20.GL_COMPILE_STATUS, compileStatus, 0);
            if(compileStatus[0] == 0) {
                GLES20.glDeleteShader(shaderId[0]);
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public int getVersion() {
        return 2;
    }
}
