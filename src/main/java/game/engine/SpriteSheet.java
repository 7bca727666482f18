/*
 * Keeps a fixed number of sprite slots that all draw frames from one texture laid out as a grid,
 * and renders them through OpenGL or through Engine.softRenderer depending on Engine.mode. Callers
 * fill the public per-slot arrays after allocate, describe the grid with configure, then call
 * update with flags saying what changed so the batched buffers are rebuilt, and call draw each
 * frame. Slots are visited in the order given by indices and skipped when their visibleFlags entry
 * is false, so quad n in the batch is the n-th visible slot in that order. Offset, scale and
 * rotation of the whole sheet can be animated through tween ids driven by applyTween.
 */
package game.engine;

import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES11;
import android.opengl.GLES11Ext;

public class SpriteSheet
{
    public boolean visible=true;
    public float scaleX=1.0F,scaleY=1.0F;
    public float rotation=0;
    public float offsetX=0,offsetY=0;
    /**
     * Per-slot arrays sized by allocate and indexed by slot number; xs and ys place each sprite
     * before the sheet-wide scale and offsets are applied, and rowHeights times heightScale is
     * subtracted from ys.
     */
    public float[] xs=null,ys=null,rowHeights=null;
    /**
     * Per-slot multipliers of the frame size, starting at 1; a negative value mirrors the sprite,
     * which drawTextures handles by moving the crop rectangle.
     */
    public float widths[]=null,heights[]=null;
    /**
     * Per-slot rotation in degrees, converted to radians in buildVertices.
     */
    public float angles[]=null;
    /**
     * Four floats per slot in r, g, b, a order, so slot k starts at k*4; the canvas and
     * draw-texture paths skip a slot whose alpha is zero or less.
     */
    public float colors[]=null;
    public boolean visibleFlags[]=null;
    /**
     * Draw order: entry i names the slot drawn i-th; allocate sets it to the identity, and every
     * entry must stay below capacity.
     */
    public int indices[]=null;
    /**
     * Cell number of each slot's frame, counted row by row, so with 4 columns cell 5 is column 1
     * of row 1.
     */
    public int frameIndices[]=null;

    /* frameCount 表示该纹理中子帧的数量 */
    protected int frameCount=1;
    private int columnCount=1;
    /**
     * Size of one grid cell in texture pixels, set by configure.
     */
    protected float frameWidth =0.0F,frameHeight =0.0F;

    /**
     * Anchor in frame pixels; each slot's pivot offset is pivotX*widths[k] and pivotY*heights[k].
     */
    protected float pivotX=0.0F, pivotY=0.0F;
    protected int capacity=0;
    protected int textureId=0;
    /**
     * textureMode 1 changes how colours are applied in each draw path; renderMode 0 selects
     * per-sprite draw-texture calls when Engine.useDrawTexture is set.
     */
    protected int textureMode=3,blendMode=1,renderMode=1,wrapMode=1;
    /**
     * Fraction of the texture width and height that the grid covers, from configure.
     */
    protected float scaleFactorX=1.0f,scaleFactorY=1.0f;
    /**
     * Scratch arrays of 8 floats (four vertices) per slot for positions or texture coordinates,
     * and 16 floats per slot for gathered colours.
     */
    private float texCoordBuffer[]=null,colorBuffer[]=null;
    private int visibleCount=0;
    /**
     * Tween ids indexed by property: 0 offset, 1 scale, 2 rotation, as read by applyTween.
     */
    private int tweenSlots[]=new int[4];
    /**
     * Index into SpritePool.posX and posY added to the sheet offset in every draw path; -1 turns
     * it off.
     */
    private int offsetIndex=-1;
    protected SpriteBatch renderer;
    /**
     * Set at construction and by release; while set, ensureCapacity reinitialises the batch.
     */
    private boolean dirty;
    /**
     * Floor on the batch size, in quads, used by ensureCapacity.
     */
    private int allocated;
    private float heightScale;
    /**
     * Crop rectangle x, y, width, height handed to GL_TEXTURE_CROP_RECT_OES.
     */
    private int glCrop[];
    private Rect srcRect;
    private RectF dstRect;
    /**
     * Model matrix for the batched path, rebuilt by drawSelf only when renderMode is 1.
     */
    protected float matrix[]=new float[16];

    SpriteSheet()
    {
        renderer=new SpriteBatch();
        dirty=true;
        allocated=8;
        heightScale=0;
        glCrop=new int[4];
        srcRect=new Rect();
        dstRect=new RectF();

        // Each sheet takes four tween ids from Engine.tweens once, here, and keeps them.
        for(int i=0;i<4;i++)
            tweenSlots[i]=Engine.tweens.allocate();
    }

    public void setScaleFactor(float f)
    {
        // The value scales rowHeights, lifting each slot by rowHeights[k]*heightScale in every
        // draw path.
        heightScale=f;
    }

    public void setRenderMode(int mode)
    {
        // Without draw-texture support only mode 1, the batched path, is stored, so a requested 0
        // becomes 1.
        if(!Engine.useDrawTexture)
            mode=1;
        renderMode=mode;
    }

    public int getCount()
    {
        // Number of slots, visible or not; the visible count is visibleCount.
        return capacity;
    }

    public int getRenderMode()
    {
        return renderMode;
    }

    public float getFrameWidth()
    {
        return frameWidth;
    }

    public void setTextureMode(int mode)
    {
        textureMode = mode;
    }

    public void setWrapMode(int mode)
    {
        wrapMode=mode;
    }

    public void setOffsetIndex(int index)
    {
        offsetIndex=index;
    }

    public void setBlendMode(int mode)
    {
        blendMode=mode;
    }

    public void release()
    {
        // dirty makes the next allocate reinitialise the batch before use.
        Engine.buffers.release(textureId);
        dirty=true;
    }

    protected void allocate(int cap)
    {
        // Replaces every per-slot array, so earlier data is lost; widths and heights start at 1,
        // colours at zero and visibleFlags all false, so nothing draws until slots are made
        // visible.
        this.capacity=cap;
        this.xs = new float[capacity];
        this.ys = new float[capacity];
        this.rowHeights = new float[capacity];
        this.widths = new float[capacity];
        this.heights = new float[capacity];
        this.angles = new float[capacity];
        this.colors = new float[capacity * 4];
        this.frameIndices = new int[capacity];
        this.visibleFlags = new boolean[capacity];
        this.indices= new int[capacity];

        for(int i=0;i<capacity;i++)
        {
            this.angles[i]=0f;
            this.rowHeights[i]=0f;
            this.ys[i]=0f;this.xs[i]=0f;
            this.heights[i]=1f;this.widths[i]=1f;
            this.indices[i]=i;
        }
        // Four vertices per slot, two floats each for positions or texture coordinates, four for
        // colours.
        this.texCoordBuffer=new float[capacity*4*2];
        this.colorBuffer=new float[capacity*4*4];
        ensureCapacity();
    }

    private void ensureCapacity()
    {
        if(Engine.mode==1)
        {
            // Only the GL mode owns a batch; a capacity below 8 still reserves 8 quads of four
            // vertices, so capacity 3 gives 32 vertices.
            int cap=Math.max(allocated,capacity);
            if(dirty || cap>allocated)
                renderer.init(cap * 4, 50, -1);
        }
    }

    public void draw()
    {
        // visibleCount is refreshed only by update, so update must run after visibleFlags change
        // or draw may skip or overdraw.
        if (!this.visible)
            return;
        if(visibleCount==0)
            return;

        // Mode 1 goes through OpenGL, mode 2 through Engine.softRenderer; any other mode draws
        // nothing.
        switch (Engine.mode)
        {
            case 1:
                drawWithMode();break;
            case 2:
                drawCanvas();break;
        }
    }

    public void setPivot(float pivotX, float pivotY)
    {
        this.pivotX=pivotX;this.pivotY=pivotY;
    }

    public void configure(int texid, int framecount, int cols, int sw, int sh)
    {
        this.textureId=texid;
        this.frameCount=framecount;
        this.columnCount=cols;
        // A zero sw or sh means the whole texture. Example: a 256x128 texture, sw and sh zero, 6
        // frames and 4 columns gives (6-1)/4+1 = 2 rows, 64x64 cells and both scale factors 1; sw
        // 128 would give scaleFactorX 0.5 and 32-pixel cells.
        sw=sw==0?Engine.buffers.getWidth(texid):sw;
        sh=sh==0?Engine.buffers.getHeight(texid):sh;
        this.scaleFactorX=(float)sw/Engine.buffers.getWidth(texid);
        this.scaleFactorY=(float)sh/Engine.buffers.getHeight(texid);
        this.frameWidth=(float)sw/columnCount;
        // Rows are frameCount over columns rounded up; cols must not be zero, since the row count
        // uses integer division.
        this.frameHeight =(float)sh/((this.frameCount-1)/columnCount+1);
    }

    public void drawSelf()
    {
        // In any other renderMode the matrix keeps the values from its last refresh, and drawGl
        // uses them as they are.
        if (renderMode == 1)
        {
            float mx = this.offsetX + Engine.offsetX,
                  my = this.offsetY + Engine.offsetY;
            // The SpritePool entry adds a second offset on top of the sheet and engine offsets.
            if(offsetIndex!=-1)
            {
                mx+=SpritePool.posX[offsetIndex];
                my+=SpritePool.posY[offsetIndex];
            }
            MathUtil.setTransform2D(matrix,0, 0, 0, this.scaleX, this.scaleY, this.rotation, mx, my);
        }
    }

    public void update(boolean isPositionChanged, boolean isColorChanged, boolean isTexCoordChanged)
    {
        // Visible slots are counted first; the buffer builders size what they hand to renderer by
        // this count, and draw uses it to skip.
        visibleCount=0;
        for(int i=0;i<capacity;i++)
            if(visibleFlags[i])
                visibleCount++;
        if(visibleCount==0)
            return;

        if(Engine.mode==1)
        {
            // The draw-texture path reads the per-slot arrays directly each frame, so no buffers
            // are built.
            if(renderMode==0 && Engine.useDrawTexture)
                return;
            // Positions are written to texCoordBuffer and handed over before buildTexCoords reuses
            // the same array, so this order must be kept.
            if(isPositionChanged)
                buildVertices();
            if(isColorChanged)
                copyVisibleColors();
            if(isTexCoordChanged)
                buildTexCoords();
            renderer.flush();
        }
    }

    private void buildVertices()
    {
        if(renderMode==0 &&Engine.useDrawTexture)
            return;
        float rad, cos,sin;
        float left,top,right,y;
        int vIdx=0;
        int index;

        for(int i=0;i<capacity;i++)
        {
            index=indices[i];
            if(!visibleFlags[index])
                continue;

            // Corners are the frame rectangle around the pivot, scaled by widths and heights,
            // rotated by the slot angle and moved to (xs, y). Example: frameWidth 64, pivotX 32,
            // widths 1, angle 0 gives left -32 and right 32 around xs.
            rad=angles[index]*3.1415927F/180.0F;
            sin=(float)Math.sin(rad);
            cos=(float)Math.cos(rad);
            left=-pivotX*widths[index];
            top =-pivotY*heights[index];
            y=ys[index]-rowHeights[index]*heightScale;

            // Corner order is top-left, top-right, bottom-left, bottom-right at offsets 0, 2, 4
            // and 6, matching buildTexCoords; the bottom pair is written after top is reassigned
            // to the lower edge.
            texCoordBuffer[vIdx+0]=xs[index]+left*cos+top*sin; // x
            texCoordBuffer[vIdx+1]=                   y-left*sin+top*cos; //y
            right  =(frameWidth-pivotX)*   widths[index];
            texCoordBuffer[vIdx+2]=xs[index]+right *cos+top*sin; //x
            texCoordBuffer[vIdx+3]=                   y-right *sin+top*cos; //y
            top  =(frameHeight -pivotY)*heights[index];
            texCoordBuffer[vIdx+6]=xs[index]+right *cos+top *sin; //x
            texCoordBuffer[vIdx+7]=                   y-right *sin+top *cos; //y
            left   =-pivotX*widths[index];
            texCoordBuffer[vIdx+4]=xs[index]+left*cos+top *sin; //x
            texCoordBuffer[vIdx+5]=                   y-left*sin+top *cos; //y

            // Quads are packed in visible order, so vIdx ends at visibleCount*8.
            vIdx+=8;
        }
        // Four vertices per visible slot.
        renderer.setPositions(texCoordBuffer,0,visibleCount*4);
    }

    private void copyVisibleColors()
    {
        // When every slot is visible and indices is still in slot order, the colour array is
        // already packed and is passed as is. Otherwise only the visible slots are gathered, in
        // indices order, so they line up with the quads.
        boolean inOrder = visibleCount == this.capacity;
        for(int i=0;inOrder && i<this.capacity;i++)
            inOrder = indices[i]==i;
        if (inOrder)
        {
            renderer.setColors(this.colors, 0, visibleCount);
            return;
        }

        int index,dstIdx=0;
        for(int i=0;i<this.capacity;i++)
        {
            index=indices[i];
            if(!visibleFlags[index])
                continue;
            colorBuffer[dstIdx*4+0]=colors[index*4+0];
            colorBuffer[dstIdx*4+1]=colors[index*4+1];
            colorBuffer[dstIdx*4+2]=colors[index*4+2];
            colorBuffer[dstIdx*4+3]=colors[index*4+3];
            dstIdx++;
        }
        renderer.setColors(this.colorBuffer,0,visibleCount);
    }

    private void buildTexCoords()
    {
        if(renderMode==0 &&Engine.useDrawTexture)
            return;

        float left,top;
        int dstIdx=0,index;
        // u and v are one cell's size in texture coordinates. Example: 4 columns, 2 rows and
        // full-texture scale factors give u 0.25 and v 0.5, so frame 5 (column 1, row 1) spans u
        // 0.25 to 0.5 and v 0.5 to 1.
        float u=1.0F/columnCount * scaleFactorX,
              v=1.0F/((this.frameCount-1)/columnCount+1) * scaleFactorY;

        for(int i=0;i<capacity;i++)
        {
            index=indices[i];
            if(!visibleFlags[index])
                continue;
            left=this.frameIndices[index] % columnCount;
            top =this.frameIndices[index] / columnCount;

            this.texCoordBuffer[dstIdx+0]=left*u;     //u
            this.texCoordBuffer[dstIdx+1]=top *v;     //v
            // Bottom-right is set first and the other two corners are copied from it and the
            // top-left, keeping the corner order of buildVertices.
            this.texCoordBuffer[dstIdx+6]=this.texCoordBuffer[dstIdx+0]+u;   //u
            this.texCoordBuffer[dstIdx+7]=this.texCoordBuffer[dstIdx+1]+v;   //v
            this.texCoordBuffer[dstIdx+2]=this.texCoordBuffer[dstIdx+6]; //u
            this.texCoordBuffer[dstIdx+3]=this.texCoordBuffer[dstIdx+1]; //v
            this.texCoordBuffer[dstIdx+4]=this.texCoordBuffer[dstIdx+0]; //u
            this.texCoordBuffer[dstIdx+5]=this.texCoordBuffer[dstIdx+7]; //v

            dstIdx+=8;
        }
        renderer.setTexCoords(texCoordBuffer,0,visibleCount*4);
    }

    /**
     * Mode 0 with Engine.useDrawTexture draws each sprite separately through the crop-rect texture path.
     * Every other case uses one batched draw of visibleCount*2 triangles.
     */
    private void drawWithMode()
    {
        if (renderMode == 0 && Engine.useDrawTexture)
            drawTextures();
        else
            drawGl();
    }

    private void drawCanvas()
    {
        Engine.softRenderer.setStyle(this.textureMode, false, this.wrapMode);
        // Cell size is truncated to whole pixels for the source Rect.
        int swidth =(int)frameWidth,
            sheight=(int)frameHeight;
        float rwidth =scaleX*frameWidth,
              rheight=scaleY*frameHeight,
              cx=offsetX,
              cy=offsetY;
        if(offsetIndex!=-1)
        {
            cx+=SpritePool.posX[offsetIndex];
            cy+=SpritePool.posY[offsetIndex];
        }

        for(int i=0;i<capacity;i++)
        {
            int index=indices[i];
            if(!visibleFlags[index])
                continue;
            if(colors[index*4+3]<=0)
                continue;
            // The first argument carries alpha, followed by r, g, b, as the else branch passes
            // them; textureMode 1 puts the mean of r, g, b times alpha there and zeroes the
            // colour.
            if(textureMode==1)
                Engine.softRenderer.getPaint().setColorRgba((colors[index*4+0]+colors[index*4+1]+colors[index*4+2])*colors[index*4+3]/3,0f,0f,0f);
            else
                Engine.softRenderer.getPaint().setColorRgba(colors[index*4+3],colors[index*4+0],colors[index*4+1],colors[index*4+2]);

            int sx=frameIndices[index] % columnCount,
                sy=frameIndices[index] / columnCount;
            // Source is the frame's grid cell; frame 5 with 4 columns and 64x64 cells covers 64,64
            // to 128,128.
            srcRect.left=sx*swidth;
            srcRect.top=sy*sheight;
            srcRect.right=srcRect.left+swidth;
            srcRect.bottom=srcRect.top+sheight;
            float y=ys[index]-rowHeights[index]*heightScale;

            // Destination is laid out in sheet space with the sheet scale and offsets, then mapped
            // to the screen by softRenderer's x, y and scale.
            dstRect.left=((xs[index]-pivotX*widths[index])*scaleX + Engine.offsetX + cx);
            dstRect.top =((y - pivotY*heights[index])*scaleY + Engine.offsetY + cy);
            dstRect.right=dstRect.left+widths[index]*rwidth;
            dstRect.bottom=dstRect.top+heights[index]*rheight;

            dstRect.left  =Engine.softRenderer.x+dstRect.left*Engine.softRenderer.scaleX;
            dstRect.right =Engine.softRenderer.x+dstRect.right*Engine.softRenderer.scaleX;
            dstRect.top   =Engine.softRenderer.y+dstRect.top*Engine.softRenderer.scaleY;
            dstRect.bottom=Engine.softRenderer.y+dstRect.bottom*Engine.softRenderer.scaleY;
            Engine.softRenderer.drawBitmap(textureId, srcRect, dstRect, Engine.softRenderer.getPaint());
        }
    }

    private void drawGl()
    {
        // drawSelf refreshes matrix before it goes to setModelMatrix.
        drawSelf();
        Engine.glRenderer.setColor(1,1,1,1);
        Engine.glRenderer.setTextureMode(this.blendMode);
        Engine.glRenderer.setSlot(this.textureId,0);

        Engine.glRenderer.setBlend(this.textureMode,this.wrapMode,false,true);
        Engine.glRenderer.setModelMatrix(this.matrix,0);
        Engine.glRenderer.setTextureMatrix(null, 0);
        // Two triangles per visible quad.
        renderer.draw(0,0,visibleCount*2);
    }

    private void drawTextures()
    {
        Engine.glRenderer.setSlot(this.textureId,0);
        Engine.glRenderer.setBlend(this.textureMode,this.wrapMode,false,false);

        float rx=offsetX,ry=offsetY;
        if(offsetIndex!=-1)
        {
            rx+=SpritePool.posX[offsetIndex];
            ry+=SpritePool.posY[offsetIndex];
        }

        float rwidth=frameWidth *scaleX,
              rheight=frameHeight*scaleY;

        for(int i=0;i<capacity;i++)
        {
            int index=indices[i];
            if(!visibleFlags[index])
                continue;

            if(colors[index*4+3]<=0)
                continue;

            // A negative widths or heights entry moves the crop origin to the opposite edge of the
            // cell and reverses that crop size's sign, while dw or dh turn the on-screen width and
            // height positive again.
            float flip_x=0.0F,flip_y=1.0F;
            float dw=1,dh=1;
            if(widths[index]<0)
            {
                flip_x=1.0F;
                dw=-1.0F;
            }
            if(heights[index]<0)
            {
                flip_y=0.0F;
                dh=-1.0F;
            }

            // crop rectangle of the frame in texture pixels, flipped as needed
            float offset_x =this.frameIndices[index] % columnCount,
                  offset_y =this.frameIndices[index] / columnCount;
            this.glCrop[0] =(int)((offset_x+flip_x)*this.frameWidth);
            this.glCrop[1] =(int)((offset_y+flip_y)*this.frameHeight);
            this.glCrop[2] =(int)(frameWidth*dw);
            // Example: frame 5, 4 columns, 64x64 cells and no mirroring give a crop of 64, 128,
            // 64, -64.
            this.glCrop[3] =(int)(-frameHeight*dh);

            // textureMode 1 multiplies r, g, b by alpha and sends an alpha of 1.
            if(textureMode==1)
                Engine.glRenderer.setColor(colors[index*4+0]*colors[index*4+3],colors[index*4+1]*colors[index*4+3],colors[index*4+2]*colors[index*4+3],1);
            else
                Engine.glRenderer.setColor(colors[index*4+0],colors[index*4+1],colors[index*4+2],colors[index*4+3]);

            // x becomes the cell's left edge and y its bottom edge before mapping, and mirrored
            // sprites land on the same spot. Example: xs 100, frameWidth 64, pivotX 32 gives x 68
            // both for widths 1 and, through flip_x 1, for widths -1.
            float x=xs[index]+(flip_x*frameWidth-pivotX)*widths[index];
            x=x*scaleX+Engine.offsetX+rx;

            float y=ys[index]-rowHeights[index]*heightScale+(flip_y*frameHeight-pivotY)*heights[index];
            y=y*scaleY+Engine.offsetY+ry;

            // dw and dh cancel a negative widths or heights so w and h stay positive; widths -1
            // gives w = -1*64*scaleX*-1.
            float w=widths[index] * rwidth*dw;
            float h=heights[index]*rheight*dh;
            w   =w *Engine.glRenderer.scaleX;
            h  =h*Engine.glRenderer.scaleY;
            x=x*Engine.glRenderer.scaleX+Engine.glRenderer.x;
            y=y*Engine.glRenderer.scaleY+Engine.glRenderer.y;

            try
            {
                GLES11.glTexParameteriv(GLES11.GL_TEXTURE_2D,GLES11Ext.GL_TEXTURE_CROP_RECT_OES,this.glCrop,0);
                // glDrawTexfOES takes window coordinates measured from the bottom, so the top-down
                // bottom edge is converted with screenHeight - y.
                GLES11Ext.glDrawTexfOES(x,Engine.screenHeight-y,0,w,h);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // A failed draw clears Engine.useDrawTexture, so the next frame falls back to the
                // batched path.
                Engine.useDrawTexture=false;
            }
        }
    }

    public void setTween(int tweenIndex, float time, int easeType, float startX, float startY, float endX, float endY)
    {
        // tweenIndex picks the property as applyTween reads it: 0 offset, 1 scale, 2 rotation;
        // values outside 0 to 3 throw.
        int tweenId=tweenSlots[tweenIndex];
        Engine.tweens.setEase(tweenId,easeType);
        Engine.tweens.start(tweenId,time,startX,startY,endX,endY);
        // A zero duration is applied at once instead of waiting for the next applyTween.
        if(time==0)
            applyTween(0);
    }

    public void applyTween(float progress)
    {
        int tweenId;

        for (int i=0;i<4;i++)
        {
            tweenId=tweenSlots[i];
            // A tween that is not running leaves its property unchanged.
            if (!Engine.tweens.isRunning(tweenId))
                continue;
            // values holds four floats per tween id; the first two are copied out, and rotation
            // takes only the first.
            Engine.tweens.advance(tweenId, progress);
            switch (i)
            {
                case 0:
                    this.offsetX=Engine.tweens.values[tweenId*4+0];
                    this.offsetY=Engine.tweens.values[tweenId*4+1];break;
                case 1:
                    this.scaleX =Engine.tweens.values[tweenId*4+0];
                    this.scaleY =Engine.tweens.values[tweenId*4+1];break;
                case 2:
                    this.rotation=Engine.tweens.values[tweenId*4+0];break;
            }
        }
    }

}
