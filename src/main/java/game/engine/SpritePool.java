package game.engine;

import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES11;
import android.opengl.GLES11Ext;

/**
 * Sprite storage exposed through several public arrays indexed by sprite id.
 *
 * Sprites have position, size, pivot, scale, rotation and color, a texture region split into frames,
 * frame animations and effect tweens. A sprite can be attached to a parent sprite.
 *
 * Render modes: OpenGL ES 1.1 (mode 1) and canvas (mode 2).
 */
public class SpritePool 
{
	/** OpenGL ES 1.1 batched unit quad */
	static SpriteBatch quadBatch;
	
	/** Maximum number of sprites */
	static final int MAX_SPRITES = 4096;
	private static int
		usedCount, /*Number of sprites in use*/
		reallyUsed; /*Highest used sprite id + 1*/
	
	public static float[]
		posX = new float[MAX_SPRITES], /*Position X in px*/
		posY = new float[MAX_SPRITES], /*Position Y in px*/
		width = new float[MAX_SPRITES], /*Width [px]*/
		height = new float[MAX_SPRITES], /*Height [px]*/
		pivotX = new float[MAX_SPRITES], /*Pivot point X in px*/
		pivotY = new float[MAX_SPRITES], /*Pivot point Y in px*/
		scaleX = new float[MAX_SPRITES], /*Scale factor X*/
		scaleY = new float[MAX_SPRITES], /*Scale factor Y*/
		rotation = new float[MAX_SPRITES], /*Rotation*/
		red = new float[MAX_SPRITES], /*Red component*/
		green = new float[MAX_SPRITES], /*Green component*/
		blue = new float[MAX_SPRITES], /*Blue component*/
		alpha = new float[MAX_SPRITES]; /*Opacity*/
	/** Whether the sprite is drawn */
	public static boolean[] visible = new boolean[MAX_SPRITES];
	/** Selects the transform that also takes the sprite size in GL mode */
	public static boolean[] flipped = new boolean[MAX_SPRITES];
	public static int[]
		/** Blend mode; 1 and 2 premultiply the color, 5 needs GL version 2 */
		blendMode = new int[MAX_SPRITES],layer = new int[MAX_SPRITES];
	private static int[] renderMode = new int[MAX_SPRITES];
	public static int[] blendFactor = new int[MAX_SPRITES];
	public static boolean[] pickable = new boolean[MAX_SPRITES];/* Pick flag set by setPickable */
	public static boolean[] dirty = new boolean[MAX_SPRITES]; /* Whether effect tweens or a frame animation are running */
	public static int[] animMode = new int[MAX_SPRITES];
	private static boolean[] inUse = new boolean[ MAX_SPRITES ];
	private static float[] modelMatrices = new float[MAX_SPRITES*16]; /*Model matrix, 16 per sprite*/
	private static float[] texRects = new float[4*MAX_SPRITES]; /*Texture rect of the current frame: u, v, width, height*/
	private static int[] frameIndex = new int[MAX_SPRITES]; /*Current texture frame*/
	private static int[] parentIndex = new int[MAX_SPRITES];/*Parent sprite or -1*/
	private static int[] effectTweens = new int[MAX_SPRITES*4]; /*Effect tweens: 0 move, 1 scale, 2 rotate, 3 color*/ 
	private static int[] cropRects = new int[MAX_SPRITES*4]; /*Crop inside the frame: x, y, width, height; x == -1 means no crop*/
	private static int[] textureInfo = new int[MAX_SPRITES*7];/*0:texture ID, 1:Frame rect X, 2: Y, 3:width, 4:height, 5:Number of frames, 6:Number of columns*/
	private static float[] uvRects = new float[MAX_SPRITES*6]; /*0,1: UV origin, 2,3: UV frame size, 4,5: frame size in px*/
	private static int[] animState = new int[MAX_SPRITES*5]; /*0:start frame, 1:end frame, 2:anim mode, 3:repeat count, 4:frame step*/
	private static float[] animTime = new float[MAX_SPRITES*2]; /*0:frame rate, 1:progress to the next frame*/
	private static int[] queuedAnim = new int[MAX_SPRITES];/*Queued animation slot or -1*/
	private static int[] queuedParams = new int[MAX_SPRITES*5]; /*Queued animation: 0:start frame, 1:end frame, 2:anim mode, 3:repeat count, 4:next queued slot*/
	private static float[] queuedValues = new float[MAX_SPRITES*2]; /*Queued animation frame rate*/
	private static int[] tempRect = new int[4]; /*Crop rect for glDrawTexfOES*/
	private static Rect srcRect = new Rect();
	private static RectF destRect = new RectF();
	private static float[] matrix = new float[16];
	
	/**
	 * If the sprite is within the visible drawing area
	 */
	public static boolean isOnScreen(int spriteId)
	{
		float x1, x2, y1, y2;
		
		x1 = (posX[spriteId] - pivotX[spriteId]*scaleX[spriteId])*Engine.renderer.scaleX + Engine.renderer.x;
		x2 = x1 + width[spriteId]*scaleX[spriteId]*Engine.renderer.scaleX;
		y1 = (posY[spriteId] - pivotY[spriteId]*scaleY[spriteId])*Engine.renderer.scaleY + Engine.renderer.y;
		y2 = (posY[spriteId] + (height[spriteId]-pivotY[spriteId])*scaleY[spriteId])*Engine.renderer.scaleY + Engine.renderer.y;

		// X is always swapped when x1 <= x2, so after this x1 is the larger edge; y is ordered
		// normally.
		if(!(x1>x2)){
			float temp = x2;
			x2 = x1;
			x1 = temp;
		}
		if(y1>y2) {
			float temp = y1;
			y1 = y2;
			y2 = temp;
		}
		// True only when the whole rectangle is on screen; a partly visible sprite counts as off
		// screen.
		return !(x1<0 || x2>Engine.screenWidth || y2<0 || y1>Engine.screenHeight);
	}
	/**
	 * Allocate Sprite
	 * Also checks for pool overloading
	 */
	public static int allocate()
	{
		// The GL quad batch is created lazily on the first allocation.
		if(quadBatch == null)
			initRenderer();
		int spriteId;
		
		/*Allocate first unused*/
		for(spriteId=0; spriteId<MAX_SPRITES && inUse[spriteId]; ++spriteId){}
		
		// When the pool is full, the slot keys are rebuilt and -1 is returned; callers must check
		// for -1.
		if(spriteId >= MAX_SPRITES) {
			rebuildHashMap();
			return -1;
		}
		if(spriteId+1 > reallyUsed)
			reallyUsed = spriteId+1;
		++usedCount;
		inUse[spriteId] = true;
		
		posX[spriteId] = 0;
		posY[spriteId] = 0;
		width[spriteId] = 0;
		height[spriteId] = 0;
		pivotX[spriteId] = 0;
		pivotY[spriteId] = 0;
		scaleX[spriteId] = 1;
		scaleY[spriteId] = 1;
		SpritePool.rotation[spriteId] = 0;
		red[spriteId] = 1;
		green[spriteId] = 1;
		blue[spriteId] = 1;
		alpha[spriteId] = 1;
		/*No crop*/
		cropRects[spriteId*4 + 0] = -1;
		visible[spriteId] = true;
		flipped[spriteId] = false;
		renderMode[spriteId] = 1;
		blendFactor[spriteId] = 0;
		animMode[spriteId] = 0;
		parentIndex[spriteId] = -1;
		dirty[spriteId] = false;
		blendMode[spriteId] = 0;
		layer[spriteId] = 0;
		// -1 texture means drawSprite skips this sprite until a region is set.
		textureInfo[spriteId*7+0] =-1;
		
		for(int effect=0 ; effect<4; ++effect){
			// Four tweens are allocated per sprite and freed again in release; allocate and release
			// must stay paired.
			effectTweens[spriteId*4+effect] = Engine.tweens.allocate();
		}
		onChanged(spriteId);
		
		return spriteId;
	}
	/**
	 * Creates the unit quad batch in GL mode
	 */
	public static void initRenderer()
	{
		if(	Engine.mode == 1 ) {
			quadBatch = new SpriteBatch();
			quadBatch.init(4, 34, -1);
			float[] quad = {0, 0, 1, 0, 0, 1, 1, 1};
			quadBatch.setPositions(quad, 0, 4);
			quadBatch.setTexCoords(quad, 0, 4);
		}
	}
	
	/**
	 * ResetPool
	 */
	public static void resetPool()
	{
		for(int i=0; i<MAX_SPRITES; i++) {
			inUse[i] = false;
			parentIndex[i] = -1;
		}
		for(int i=0; i<MAX_SPRITES; i++){
			queuedAnim[i] = -1;
			queuedParams[i*5 + 0] = -1;
		}
	}
	
	/**
	 * Builds a key for every sprite slot (-1 when free) from its texture and frame position
	 * and passes the keys to ByteUtils.logPoolUsage
	 */
	private static void rebuildHashMap()
	{
		int keys[] = new int[ MAX_SPRITES ];

		for( int i = 0; i < MAX_SPRITES; i++ )
		{
			int key = -1;
			if( inUse[i] )
			{
				// The key packs the texture name hash, frame x and frame y in base 2048; values at or
				// above 2048 overlap neighbouring fields.
				int framePos = textureInfo[i*7+1]*2048+textureInfo[i*7+2];
				key = TextureManager.hashName(Engine.buffers.getName(textureInfo[i*7+0]))*2048*2048 + framePos;
			}
			keys[i] = key;
		}
		ByteUtils.logPoolUsage( keys );
	}
	/**
	 * Required
	 * @param childId
	 * @param parentId
	 */
	public static void setParent( final int childId, final int parentId )
	{
		parentIndex[ childId ] = parentId;
	}
	/**
	 * Draws the sprite with the canvas renderer
	 */
	private static void drawSprite(final int spriteId)
	{
		if( !visible[ spriteId ] ){
			return;
		}
		int textureId = textureInfo[ spriteId*7+0 ];
		if( textureId == -1 ) 
			return;
		float alpha = SpritePool.alpha[ spriteId ];
		// Alpha above 1 is clamped for the paint, but the opaque test below uses the unclamped
		// value.
		if( alpha > 1 ) alpha = 1;

		if( blendMode[ spriteId ] == 1 )
			Engine.softRenderer.getPaint().setColorRgba( ((red[ spriteId ] + green[ spriteId ] + blue[ spriteId ])*alpha/3f), 1, 1, 1);
		else if( blendMode[ spriteId ] == 2 ){ 
			Engine.softRenderer.getPaint().setColor( -1 );
		}
		else 
			Engine.softRenderer.getPaint().setColorRgba( alpha, red[ spriteId ], green[ spriteId ], blue[ spriteId ] );
		Engine.softRenderer.setStyle( blendMode[ spriteId ], SpritePool.alpha[ spriteId ] > 0.995f, blendFactor[ spriteId ] );

		// Frame size is the region divided by columns and by rows, where rows = ceil(frames/cols):
		// 5 frames in 2 columns gives 3 rows.
		int frameWidth = textureInfo[ spriteId*7+3 ]/textureInfo[ spriteId*7+6 ];
		int frameHeight = (textureInfo[ spriteId*7+5 ]-1)/textureInfo[ spriteId*7+6 ]+1;
		frameHeight = textureInfo[ spriteId*7+4 ]/frameHeight;
		// Frames are laid out row by row: with 4 columns, frame 6 is at column 2, row 1.
		int frameColumns = frameIndex[ spriteId ]% textureInfo[ spriteId*7+6 ];
		int frameRows = frameIndex[ spriteId ]/ textureInfo[ spriteId*7+6 ];
		float scaleWidth = width[ spriteId ];
		float scaleHeight = height[ spriteId ];
		srcRect.left=textureInfo[ spriteId*7+1 ]+frameColumns*frameWidth;
		srcRect.top=textureInfo[ spriteId*7+2 ]+frameRows*frameHeight; 
		// Right and bottom hold width and height for now; they become edges after the crop below.
		srcRect.right=frameWidth;
		srcRect.bottom=frameHeight; 

		if(cropRects[ spriteId*4+0 ]!=-1){

			srcRect.left+=cropRects[ spriteId*4+0];
			srcRect.top+=cropRects[ spriteId*4+1];
			// The crop size is limited to the frame, and the destination size shrinks in the same
			// ratio so the pixel scale stays the same.
			srcRect.right=Math.min( frameWidth, cropRects[ spriteId*4+2]);
			srcRect.bottom=Math.min( frameHeight, cropRects[ spriteId*4+3] );

			scaleWidth=width[ spriteId ]*srcRect.right/frameWidth;
			scaleHeight=height[ spriteId ]*srcRect.bottom/frameHeight;
		}

		// Convert width and height to right and bottom edges, as Rect expects.
		srcRect.right+=srcRect.left;
		srcRect.bottom+=srcRect.top;

		float X = posX[ spriteId ], Y = posY[ spriteId ];
		
		// Only one level of parent offset is added; a parent's own parent is ignored.
		if( parentIndex[ spriteId ] != -1 ) 
		{
			X += posX[ parentIndex[spriteId] ];
			Y += posY[ parentIndex[spriteId] ];
		}

		// The fast path uses an axis-aligned rect; rotation or negative scale need the matrix
		// path.
		if( SpritePool.rotation[ spriteId ] == 0 && !(scaleX[spriteId]<0) && !(scaleY[spriteId]<0))
		{			

			destRect.left = X -  pivotX[spriteId]*scaleX[spriteId];
			destRect.left = destRect.left*Engine.softRenderer.scaleX + Engine.softRenderer.x;
			destRect.left += Engine.offsetX;

			destRect.top = Y -  SpritePool.pivotY[spriteId]*scaleY[spriteId]; 
			destRect.top = destRect.top*Engine.softRenderer.scaleY + Engine.softRenderer.y;
			destRect.top += Engine.offsetY;

			destRect.right = destRect.left + scaleWidth*SpritePool.scaleX[spriteId]*Engine.softRenderer.scaleX;
			destRect.bottom = destRect.top + scaleHeight*scaleY[spriteId]*Engine.softRenderer.scaleY;

			Engine.softRenderer.drawBitmap( textureId, srcRect, destRect, Engine.softRenderer.getPaint() );
		}
		else 
		{

			MathUtil.setTransform2D(matrix, 0, -pivotX[spriteId], -pivotY[spriteId], SpritePool.scaleX[spriteId]*Engine.softRenderer.scaleX, 
					scaleY[spriteId]*Engine.softRenderer.scaleY, SpritePool.rotation[spriteId], 
					X*Engine.softRenderer.scaleX + Engine.offsetX + Engine.softRenderer.x,
					Y*Engine.softRenderer.scaleY + Engine.offsetY + Engine.softRenderer.y);

			Engine.softRenderer.setMatrixValues( matrix, 0 );

			destRect.left = 0;
			destRect.top = 0;
			destRect.right = destRect.left + scaleWidth;
			destRect.bottom = destRect.top + scaleHeight;

			Engine.softRenderer.drawBitmap(textureId, srcRect, destRect, Engine.softRenderer.getPaint() );
			// The canvas matrix is reset so the next sprite does not inherit this transform.
			Engine.softRenderer.resetCanvas();
		}
	}
	
	/**
	 * Add to batch 
	 */
	@SuppressWarnings("unused")
	public static void drawQuad(final int spriteId)
	{
		if(!visible[spriteId]) return;
		// As in setRenderMode, a mode other than 1 is kept only while useDrawTexture is set.
		if(!Engine.useDrawTexture) renderMode[spriteId]=1;
		
		final int textureId=textureInfo[spriteId*7+0];
		int textureType=Engine.buffers.getType(textureId);
		if (blendMode[spriteId]!=5)
		Engine.glRenderer.setTextureMode(layer[spriteId]);
		else {
		// Blend mode 5 needs GL version 2 or later; on older versions the sprite is not drawn.
		if (Engine.glVersion<2)
		return;
		Engine.glRenderer.setTextureMode(2);
		textureType=2;
		}
		Engine.glRenderer.setSlot(textureId,0);
		Engine.glRenderer.setWrap( layer[spriteId]);
		
		if( blendMode[spriteId] == 1 || textureType == 1 )
		Engine.glRenderer.setColor(red[spriteId]*alpha[spriteId],(green[spriteId]*alpha[spriteId]),(blue[spriteId]*alpha[spriteId]),alpha[spriteId]);
		else if(blendMode[spriteId] == 2 )
		Engine.glRenderer.setColor(red[spriteId]*alpha[spriteId],(green[spriteId]*alpha[spriteId]),(blue[spriteId]*alpha[spriteId]),alpha[spriteId]);
		else
		Engine.glRenderer.setColor( red[ spriteId ], green[ spriteId ], blue[ spriteId ], alpha[ spriteId ] );
		
		Engine.glRenderer.setBlend( blendMode[spriteId], blendFactor[spriteId], textureType == 1, alpha[spriteId] > 0.995f );
		
		// Render mode 0 with useDrawTexture uses the draw-texture path; buildModelMatrix and computeTexRect
		// skip this case too.
		if( SpritePool.renderMode[spriteId] == 0 && Engine.useDrawTexture ){
			drawTexture( spriteId );
			return;
		}else
		buildModelMatrix(spriteId);

		Engine.glRenderer.setModelMatrix(modelMatrices,spriteId*16);
		Engine.glRenderer.setTextureMatrix(texRects,spriteId*4);
		
		// The shared unit quad is drawn with this sprite's model and texture matrices, which were
		// set just above.
		quadBatch.draw(0,0,2);
	}
	/**
	 * Draws the sprite with the GL_OES_draw_texture extension
	 */
	private static void drawTexture(final int spriteId)
	{
		float flipX, flipY;
		float tempX,tempY;
		
		float frameRealX = frameIndex[spriteId]% textureInfo[spriteId*7+6];
		float frameRealY = frameIndex[spriteId]/ textureInfo[spriteId*7+6];
		float textureMultiplyX, textureMultiplyY;
		// A negative scale mirrors by starting at the far edge of the frame and giving the crop
		// rect a negative size.
		if( scaleX[spriteId] < 0 ) 
		{ 
			flipX = 1; 
			textureMultiplyX = -1f; 
		}
		else
		{
			flipX = 0;
			textureMultiplyX = 1f;
		}
		if( scaleY[spriteId] < 0 ) 
		{
			flipY = 0;
			textureMultiplyY = -1f;
		}
		else
		{ flipY = 1; textureMultiplyY = 1f;}
			
		float frameX = posX[spriteId];						
		float frameY = posY[spriteId];
			
		tempX = uvRects[spriteId*6+4];
		tempY = uvRects[spriteId*6+5];
		
		/*Frame rect in texture pixels*/
		tempRect[0] = (int)(textureInfo[spriteId*7+1]+(frameRealX + flipX)* tempX);
		// The crop rect origin is at the bottom edge of the frame and its height is negative (see
		// below), as the draw-texture extension counts texture rows upward.
		tempRect[1] = (int)(textureInfo[spriteId*7+2]+(frameRealY + flipY)*tempY);
	
		if(cropRects[spriteId*4+0]!=-1){
			tempRect[0]+=cropRects[spriteId*4+0];
			tempRect[1] = (int)(tempRect[1]-(cropRects[spriteId*4+1] + (tempY-cropRects[spriteId*4+3])));
			tempX = cropRects[spriteId*4+2];
			// When cropped, the drawn height shrinks from the top, so the destination y is moved
			// down by the cut-off amount.
			frameY -= (tempY-cropRects[spriteId*4+3]);
			tempY = cropRects[spriteId*4+3];
		}
	
		tempRect[2] = (int)(tempX*textureMultiplyX);
		tempRect[3] = (int)(-tempY*textureMultiplyY);
	
		if( parentIndex[spriteId] != -1 ) 
		{
			frameX += posX[parentIndex[spriteId]];
			frameY += posY[parentIndex[spriteId]];
		}
		
		float desiredX = (frameX + (flipX * width[spriteId] - pivotX[spriteId])*scaleX[spriteId]) + Engine.offsetX;
		float desiredY = (frameY + (flipY * height[spriteId] - pivotY[spriteId])*scaleY[spriteId]) + Engine.offsetY;
		if( cropRects[spriteId*4+0]==-1 ){
			tempX = width[spriteId];
			tempY = height[spriteId];
		}
		float drawWidth = tempX*scaleX[spriteId]*textureMultiplyX*Engine.glRenderer.scaleX;
		float drawHeight = tempY*scaleY[spriteId]*textureMultiplyY*Engine.glRenderer.scaleY;
		desiredX = (desiredX*Engine.glRenderer.scaleX)+Engine.glRenderer.x;
		desiredY = (desiredY*Engine.glRenderer.scaleY)+Engine.glRenderer.y;
		
		// A zero size would make an empty draw call, so it is skipped.
		if(!(drawWidth==0||drawHeight==0))
		{
			try
			{
				GLES11.glTexParameteriv(GLES11.GL_TEXTURE_2D, GLES11Ext.GL_TEXTURE_CROP_RECT_OES, tempRect, 0);

				// glDrawTexfOES uses window coordinates with y going up, hence the flip against
				// the surface height.
				GLES11Ext.glDrawTexfOES( desiredX,(Engine.surfaceHeight - desiredY), 0, drawWidth, drawHeight); 
			}
			catch(Exception e)
			{ 
				e.printStackTrace();
				// If the extension call fails, useDrawTexture is turned off, which moves render-mode-0
				// sprites back to the quad path.
				Engine.useDrawTexture = false;
			} 
		}
	}
	/**
	 * Draw Now!
	 */
	public static void drawNow(final int spriteId)
	{
		drawSprite( spriteId );
	}
	/**
	 * When anim is done
	 */
	public static boolean isAnimFinished(final int spriteId)
	{
		return animState[spriteId*5+2]==0;
	}
	/**
	 * startNextOnQueue
	 */
	private static void startNextQueued(final int spriteId)
	{
		// The queue is a linked list of slots: field 4 holds the next slot, and a start frame of
		// -1 marks a consumed slot.
		if(queuedAnim[spriteId] != -1) {
		final int animQueued = queuedAnim[spriteId];
		if(queuedParams[animQueued*5+0] != -1) {
	playAnim( spriteId,
	queuedParams[ animQueued*5+2],
	queuedParams[ animQueued*5+3],
	queuedValues[ animQueued*2+0],
	queuedParams[ animQueued*5+0],
	queuedParams[ animQueued*5+1]
	);
	// Advance the queue head before marking the slot consumed, so the link is read while it is
	// still valid.
	queuedAnim[spriteId] = queuedParams[animQueued*5+4];
	queuedParams[animQueued*5+0] = -1;
	}
	}
	}
	/**
	 * Stop anim on that sprite
	 */
	public static void stopAnim(final int spriteId)
{
	animState[spriteId*5+2] = 0;
	}
	/**
	 * Get current frame on the sprite
	 */
	public static int getFrameIndex(final int spriteId)
	{
		return frameIndex[spriteId];
	}
	public static int getFrameCount(final int spriteId)
	{
		return textureInfo[spriteId*7+5];
	}
	/**
	 * Sprite height in px
	 */
	public static float getHeight(final int spriteId)
	{
		return height[spriteId];
	}
	/**
	 * ParentIndex
	 */
	public static int getParentIndex(final int spriteId)
	{
		return parentIndex[spriteId];
	}
	/**
	 * Get the sprite's parent Id
	 */
	public static int getParentId(final int spriteId)
	{
		return parentIndex[spriteId];
	}
	/**
	 * Get the sprite's texture ID
	 */
	public static int getTextureId(final int spriteId)
	{
		if(spriteId < 0) return -1;
		return textureInfo[spriteId*7+0];
	}
	/**
	 * Get width
	 */
	public static float getWidth(final int spriteId)
	{
		return width[spriteId];
	}
	/**
	 * Releases the sprite with its effect tweens and texture
	 */
	public static void release(final int spriteId)
	{
		if(spriteId < 0) return;
		if(!inUse[spriteId]) return;
		inUse[spriteId] = false;
		// reallyUsed shrinks only when the top id is freed; freeing a lower id leaves it
		// unchanged.
		if(reallyUsed == spriteId+1)
			--reallyUsed;
		--usedCount;
		animState[spriteId*5+2] = 0;
		for(int effectId=0; effectId<4; ++effectId){
			Engine.tweens.release(effectTweens[spriteId*4+effectId]);
		}
		// Drops this sprite's reference to its texture, matching the acquire in setFrameRegion and
		// clone.
		Engine.buffers.release(textureInfo[spriteId*7+0]);
	}

	/** Refresh the texture coords in GL mode */
	public static void refreshTexRect(final int spriteId)
	{
		if(Engine.mode==1)
			computeTexRect(spriteId);
	}
	/**
	 * Computes the texture rect of the current frame, cropped if a crop is set
	 */
	public static void computeTexRect(final int spriteId)
	{
		if(SpritePool.renderMode[spriteId] == 0 && Engine.useDrawTexture) return; 
		final float frameRealX = frameIndex[spriteId]%textureInfo[spriteId*7+6];
		final float frameRealY = frameIndex[spriteId]/textureInfo[spriteId*7+6];
		final float frameWidthReal = uvRects[spriteId*6+2];
		final float frameHeightReal = uvRects[spriteId*6+3];

		texRects[spriteId*4+0] = uvRects[spriteId*6+0]+(frameRealX* frameWidthReal);
		texRects[spriteId*4+1] = uvRects[spriteId*6+1]+(frameRealY*frameHeightReal);
		if(cropRects[spriteId*4+0]!=-1){
			/*x,y*/
			texRects[spriteId*4+0] = texRects[spriteId*4+0] + cropRects[spriteId*4+0]/width[spriteId]*frameWidthReal;
			texRects[spriteId*4+1] = texRects[spriteId*4+1] + cropRects[spriteId*4+1]/height[spriteId]*frameHeightReal;
			/*width, height  scaled from the real size*/
			texRects[spriteId*4+2] = cropRects[spriteId*4+2]/width[spriteId]*frameWidthReal;
			texRects[spriteId*4+3] = cropRects[spriteId*4+3]/height[spriteId]*frameHeightReal;
		}else{
			texRects[spriteId*4+2] = uvRects[spriteId*6+2];
			texRects[spriteId*4+3] = uvRects[spriteId*6+3];
		}
	}

	/* Stops the effect tweens of this sprite */
	public static void stopEffects(int spriteId)
	{
		for(int fxId = 0; fxId < 4; ++fxId){
			Engine.tweens.setInactive(effectTweens[spriteId*4+fxId]);
			}
	}

	/**
	 * World space center X
	 */
	public static float getCenterX(final int spriteId)
	{
		return posX[spriteId] +  scaleX[spriteId]*(width[spriteId]*0.5f-pivotX[spriteId]);
	}

	/**
	 * Get the center in y
	 */
	public static float getCenterY(final int spriteId)
	{
		return posY[spriteId] + scaleY[spriteId]*(height[spriteId]*0.5f-pivotY[spriteId]);
	}
	
	/**
	 * Draws the sprite with the renderer of the current mode
	 */
	public static void drawDispatch(final int spriteId)
	{
		if(Engine.mode == 1)
			drawQuad(spriteId);
		else if(Engine.mode == 2)
			drawSprite(spriteId);
	}

	/**
	 * Pivot at the center, rounded to whole pixels
	 */
	public static void snapPivotToCenter(final int spriteId)
	{
		pivotX[spriteId] = Math.round(width[spriteId]/2f);
		pivotY[spriteId] = Math.round(height[spriteId]/2f);
	}
	public static void setPivotToCenter(int spriteId)
	{
		pivotX[spriteId] = width[spriteId]/2f;
		pivotY[spriteId] = height[spriteId]/2f;
	}

	/**
	 * Set custom size to sprite
	 */
	public static void setSize(final int spriteId, final float w, final float h)
	{
		width[spriteId] = w;
		height[spriteId] = h;
	}

	/**
	 * Clones a sprite into a new pool slot
	 */
	@SuppressWarnings("unused")
	public static int clone(int spriteId)
	{
		if( spriteId == -1 ) 
			return -1;
		int newSpriteId = allocate();
		if( newSpriteId == -1 )
			return -1;

		posX[newSpriteId] = posX[spriteId];
		posY[newSpriteId] = posY[spriteId];
		width[newSpriteId] = width[spriteId];
		height[newSpriteId] = height[spriteId];
		pivotX[newSpriteId] = pivotX[spriteId];
		pivotY[newSpriteId] = pivotY[spriteId];
		scaleX[newSpriteId] = scaleX[spriteId];
		scaleY[newSpriteId] = scaleY[spriteId];
		rotation[newSpriteId] = rotation[spriteId];
		red[newSpriteId] = red[spriteId];
		green[newSpriteId] = green[spriteId];
		blue[newSpriteId] = blue[spriteId];
		alpha[newSpriteId] = alpha[spriteId];
		
		for(int i=0;i<4;i++)
		cropRects[newSpriteId*4+i] = cropRects[spriteId*4+i];
		
		visible[newSpriteId] = visible[spriteId];
		renderMode[newSpriteId] = renderMode[spriteId];
		blendMode[newSpriteId] = blendMode[spriteId];
		layer[newSpriteId] = layer[spriteId];
		blendFactor[newSpriteId] = blendFactor[spriteId];
		animMode[newSpriteId] = animMode[spriteId];
		parentIndex[newSpriteId] = parentIndex[spriteId];
		frameIndex[newSpriteId] = frameIndex[spriteId];
		
		for( int i = 0; i < 7; ++i )
		{
			textureInfo[newSpriteId*7+i] = textureInfo[spriteId*7+i];
		}

		// The clone shares the texture, so the texture gets its own reference for this sprite,
		// released when the clone is released.
		Engine.buffers.acquire( textureInfo[newSpriteId*7+0] );
		for( int i=0; i<6; ++i)
		{
			uvRects[newSpriteId*6+i] = uvRects[spriteId*6+i];
		}

		onChanged(newSpriteId);
		refreshTexRect(newSpriteId);
		return newSpriteId;
	}
	
	/**
	 * Set position
	 */
	public static void setPosition(final int spriteId, float x, float y)
	{
		posX[spriteId] = x;
		posY[spriteId] = y;
	}
	/**
	 * Set render mode
	 */
	public static void setRenderMode(final int spriteId, int mode)
	{
		// A mode other than 1 is kept only while useDrawTexture is set; otherwise the sprite always
		// reverts to mode 1.
		if(Engine.useDrawTexture==false)
			renderMode[spriteId] = 1;
		else
		renderMode[spriteId] = mode;
	}
	
	/**
	 * Sets the crop rect inside the frame
	 */
	public static void setCrop(int spriteId, int x, int y, int width, int height)
	{
		cropRects[spriteId*4+0] = x;
		cropRects[spriteId*4+1] = y;
		cropRects[spriteId*4+2] = width;
		cropRects[spriteId*4+3] = height;
		refreshTexRect(spriteId);
	}
	/**
	 * Scale the pivot and the position, rounded
	 */
	public static void scaleOffset(final int spriteId, final float scale )
	{
		pivotX[spriteId] = Math.round(pivotX[spriteId]*scale);
		pivotY[spriteId] = Math.round(pivotY[spriteId]*scale);
		posX[spriteId] = Math.round(posX[spriteId]*scale);
		posY[spriteId] = Math.round(posY[spriteId]*scale);
	}
	/**
	 * Set Color ARGB (bytecolor)
	 */
	public static void setColorArgb(final int spriteId, final int argb )
	{
		alpha[spriteId] = (argb>>24&0xff)/255f;
		red[spriteId] = (argb>>16&0xff)/255f;
		green[spriteId] = (argb>>8&0xff)/255f;
		blue[spriteId] = (argb&0xff)/255f;
	}
	/**
	 * Convenient on the go call for animations
	 */
	public static void tick(final int spriteId, final float delta)
	{
		if(dirty[spriteId]) update(spriteId, delta, false);
	}
	/**
	 * Load sprite from texture path
	 * Size is taken from the texture manager
	 */
	@SuppressWarnings("unused")
	public static int loadSprite(String texturePath,int loadMode,final boolean alpha,float scale) {
		final int textureId = Engine.buffers.loadTexture(texturePath,alpha,loadMode,scale);

		if(textureId == -1) {
			return -1;
		}
		int spriteId = allocate();
		if(spriteId==-1)
			return -1;
		// Whole texture as a single frame; setFrameRegion acquires its own reference, so the load
		// reference is released just after.
		setFrameRegion(spriteId,textureId,0,0,Engine.buffers.getScaledWidth(textureId),Engine.buffers.getScaledHeight(textureId),1,1,1);
		Engine.buffers.release(textureId);
		return spriteId;
	}
	/**
	 * Set the sprite frame
	 * @param spriteId
	 * @param frame
	 */
	public static void setFrame(final int spriteId, final int frame)
	{
		if( frameIndex[spriteId] == frame ) return;
		// The frame wraps modulo the frame count: with 8 frames, setting 10 gives frame 2.
		frameIndex[spriteId] = frame % textureInfo[spriteId*7+5];
		refreshTexRect(spriteId);
	}
	/**
	 * Set uniform scale
	 */
	public static void setScale(int sp, float scale)
	{
		scaleX[sp] = scale;
		scaleY[sp] = scale;
	}
	/**
	 * Sets the texture region of the sprite; the region is split into frames laid out in columns.
	 * A width or height of 0 or less takes the texture size.
	 @param spriteId Sprite Id
	 @param textureId texture to use
	 @param x,y region offset on the texture
	 @param width,height region size
	 @param frames number of frames
	 @param cols number of columns
	 @param frameScale scale applied to the region
	*/
	public static void setFrameRegion(final int spriteId,final int textureId, final int x, final int y, int width, int height, final int frames, final int cols, float frameScale)
	{

    // A region size of 0 or less takes the full texture size.
    if(	width<=0) width = Engine.buffers.getWidth(textureId);
    if(height<=0) height = Engine.buffers.getHeight(textureId);
    
    int X = (int)(x*frameScale);
    int Y = (int)(y*frameScale);
    int w = (int)(width*frameScale);
    int h = (int)(height*frameScale);  
    
    // Sizes are kept at least 1 so the divisions by size below do not divide by zero.
    if(w==0) w = 1;
    if(h==0) h = 1;

    frameIndex[spriteId] = 0;
			final int oldTextureId = textureInfo[spriteId*7+0];
			textureInfo[spriteId*7+0] = textureId;
			textureInfo[spriteId*7+1] = X;
			textureInfo[spriteId*7+2] = Y;
			textureInfo[spriteId*7+3] = w;
			textureInfo[spriteId*7+4] = h;
			textureInfo[spriteId*7+5] = frames; 
			textureInfo[spriteId*7+6] = cols;
			
			// Rows = ceil(frames/cols): 7 frames in 3 columns give 3 rows.
			int rowCount = (textureInfo[spriteId*7+5]-1)/textureInfo[spriteId*7+6]+1;
			/*Region size relative to the texture*/
			float ixSize = (float)w/Engine.buffers.getWidth(textureId);
			float iySize = (float)h/Engine.buffers.getHeight(textureId);
			uvRects[spriteId*6+2] = ixSize/textureInfo[spriteId*7+6];
			uvRects[spriteId*6+3] = iySize/rowCount;
			uvRects[spriteId*6+0] = (float)X/Engine.buffers.getWidth(textureId);
			uvRects[spriteId*6+1] = (float)Y/Engine.buffers.getHeight(textureId);
			
			// The UV rect must be complete before the vertices are refreshed; the pixel size is
			// set afterwards.
			refreshTexRect(spriteId);
			SpritePool.width[spriteId] = (float)w/cols;
			SpritePool.height[spriteId] = (float)h/rowCount;
			uvRects[spriteId*6+4] = SpritePool.width[spriteId];
			uvRects[spriteId*6+5] = SpritePool.height[spriteId];
			
			/*Acquire the texture and release the previous one*/
			Engine.buffers.acquire(textureId);
			Engine.buffers.release(oldTextureId);
			onChanged(spriteId);
	}
	/**
	 * Sets the sprite's texture window (u, v, width, height, as fractions of the texture).
	 */
	public static void setTexRect(final int spriteId, float u, float v, float w, float h)
	{
		uvRects[spriteId*6+0] = u;
		uvRects[spriteId*6+1] = v;
		uvRects[spriteId*6+2] = w;
		uvRects[spriteId*6+3] = h;
		refreshTexRect(spriteId);
		onChanged(spriteId);
	}
	/**
	 * Point hit test
	 */
	public static boolean containsPoint(final int spriteId, final float x, final float y)
	{
		if(overlaps(spriteId,x,y,0,0,0,0)) return true;
		return false;
	}
	/**
	 * Changes the texture region, keeping texture, frame count and columns
	 */
	public static void setRegion(final int spriteId, final int x, final int y, final int w, final int h){
		
		if(textureInfo[spriteId*7+0]==-1) return;
		final int texId = textureInfo[spriteId*7+0];
		final int frames = textureInfo[spriteId*7+5];
		final int cols = textureInfo[spriteId*7+6];
		
		// setFrameRegion acquires the same texture and releases it as the previous one, so the
		// sprite keeps the one reference it held.
		setFrameRegion(spriteId,texId,x,y,w,h,frames,cols,1);
	}
	public static void setPivot(final int spriteId, float x, float y)
	{
		pivotX[spriteId] = x;
		pivotY[spriteId] = y;
	}
	
	/**
	 * Set color
	 */
	public static void setColor(final int spriteId, float r, float g, float b, float a)
	{
		red[spriteId] = r;
		green[spriteId] = g;
		blue[spriteId] = b;
		alpha[spriteId] = a;
	}
	
	/**
	 * Starts an effect tween on the sprite: 0 move, 1 scale, 2 rotate, 3 color.
	 * With fromCurrent the tween first starts from the current values.
	 */
	public static void setEffect(final int spriteId, int type, float duration, int ease, float ex, float ey, float sx, float sy, boolean fromCurrent)
	{
		// Each sprite owns four tween slots in effectTweens, indexed by type; a type outside 0..3 reads
		// another sprite's slot.
		final int tweenId = effectTweens[spriteId*4+type];
		Engine.tweens.setEase(tweenId, ease);
		
		// Starting with duration 0 first snaps the tween to the current values, so the following
		// start animates from them.
		if(fromCurrent) 
		switch(type)
		{
		case 0:Engine.tweens.start(tweenId, 0, posX[spriteId], posY[spriteId], 0, 0);break;
		case 1:Engine.tweens.start(tweenId, 0, scaleX[spriteId], scaleY[spriteId], 0, 0);break;
		case 2:Engine.tweens.start(tweenId, 0, rotation[spriteId], 0, 0, 0);break;
		case 3:Engine.tweens.start(tweenId, 0, red[spriteId], green[spriteId], blue[spriteId], alpha[spriteId]);break;
		}
		Engine.tweens.start(tweenId, duration, ex, ey, sx, sy);
		dirty[spriteId] = true;
		// A zero-duration effect is applied immediately instead of waiting for the next tick.
		if(duration == 0) update(spriteId, 0, false);
		}
	
	/**
	 * Check if effect is active.
	 */
	public static boolean hasEffect(final int spriteId, final int type)
	{
		final int tweenId = effectTweens[spriteId*4+type];
		return Engine.tweens.isRunning(tweenId);
	}
	
	/**
	 * Builds the model matrix of the sprite in GL mode
	 */
	public static void buildModelMatrix( final int spriteId )
	{
		if(Engine.mode!=1) return;
		if(SpritePool.renderMode[spriteId] == 0 && Engine.useDrawTexture) return;

		float x = posX[spriteId]+Engine.offsetX;
		float y = posY[spriteId]+Engine.offsetY;
		float width = SpritePool.width[spriteId];
		float height = SpritePool.height[spriteId];
		if( parentIndex[spriteId] != -1 ) {
			x += posX[parentIndex[spriteId]];
			y += posY[parentIndex[spriteId]];
		}
		// When cropped, the crop offset moves the quad and the crop size replaces the frame size.
		if( cropRects[spriteId*4+0]!=-1 ){
			x+=cropRects[spriteId*4+0];
			y+=cropRects[spriteId*4+1];
			width = cropRects[spriteId*4+2];
			height = cropRects[spriteId*4+3];
		}
		
		// The flipped transform takes the pivot as a fraction of the cropped size but passes the
		// full frame height separately.
		if(flipped[spriteId]){
			MathUtil.setTransformSkew2D(modelMatrices, spriteId*16,
					-pivotX[spriteId]/width,-pivotY[spriteId]/height,
					scaleX[spriteId],scaleY[spriteId],
					width,SpritePool.height[spriteId],
					rotation[spriteId], x, y);
		}else{
			MathUtil.setTransform2D(modelMatrices, spriteId*16,
					-pivotX[spriteId]/width,-pivotY[spriteId]/height,
					scaleX[spriteId]*width,scaleY[spriteId]*height,
					rotation[spriteId], x, y);
		}
	}
	/**
	 * Advances the effect tweens and the frame animation of the sprite
	 */
	public static void update(final int sp, final float dt,final boolean forceSync)
	{
	// A sprite that is not dirty does no tween or frame work; forceSync still signals a change.
	if(!dirty[sp])
	{
	if(forceSync) onChanged(sp);
	return;
	}
	// Cleared first and set again by any running tween or by advanceFrame, so the sprite stays
	// dirty exactly while something is animating.
	dirty[sp] = false;
	int changed = 0;
	for( int i=0; i<4; ++i)
	{
	final int tweenId = effectTweens[sp*4+i];
	if(!Engine.tweens.isRunning(tweenId)) continue;
	dirty[sp] = true;
	Engine.tweens.advance(tweenId,dt);
	switch(i)
	{
	case 0:
	posX[sp] = Engine.tweens.values[tweenId*4+0];
	posY[sp] = Engine.tweens.values[tweenId*4+1];
	break;
	case 1:
	scaleX[sp] = Engine.tweens.values[tweenId*4+0];
	scaleY[sp] = Engine.tweens.values[tweenId*4+1];
	break;
	case 2:
	rotation[sp] = Engine.tweens.values[tweenId*4+0];
	break;
	case 3:
	red[sp] = Engine.tweens.values[tweenId*4+0];
	green[sp] = Engine.tweens.values[tweenId*4+1];
	blue[sp] = Engine.tweens.values[tweenId*4+2];
	alpha[sp] = Engine.tweens.values[tweenId*4+3];
	// Color tweens may overshoot; alpha is clamped to 1, the other components are not.
	if(alpha[sp] > 1) alpha[sp] = 1;
	/*Color changes don't mark the sprite changed*/
	continue;
	}
	// Position, scale and rotation changes set this flag; color changes skip it via the continue
	// above.
	changed |= 1;
	} 
	if( changed != 0 || forceSync ) {
onChanged(sp);
	}
	// The frame animation advances after the tweens, in the same tick and with the same dt.
	advanceFrame( sp, dt );
}
	/**
	 * Play an animation.
	 * @param nextAnimMode 0 stop, 1 loop forward, 2 loop backward, 3 ping pong, 4 forward back to the first frame
	 * @param repeats repeat count, 0 for endless
	 * @param framerate frames per time unit
	 * @param frameStart start frame index
	 * @param frameEnd end frame index or <code>-1</code> for the last frame
	 * */
	public static void playAnim(final int spriteId, int nextAnimMode, int repeats, float framerate, int frameStart, int frameEnd)
	{
		/* Frames */
		if( textureInfo[spriteId*7+5] == 0 || nextAnimMode == 0 )
		{
			animState[spriteId*5+2] = 0;
			return;
		}
		// Marked dirty so tick keeps advancing the animation.
		dirty[spriteId] = true;
		// -1 as end frame means the last frame of the texture region.
		if(frameEnd==-1) frameEnd = textureInfo[spriteId*7+5]-1;
		animState[spriteId*5+2] = nextAnimMode;
		animState[spriteId*5+0] = frameStart;
		animState[spriteId*5+1] = frameEnd;
		animTime[spriteId*2+0] = framerate;
		animTime[spriteId*2+1] = 0;
		// Modes 1, 3 and 4 start at the start frame and step forward; mode 2 starts at the end
		// frame and steps backward.
		if(animState[spriteId*5+2] == 1 || animState[spriteId*5+2] == 3 || animState[spriteId*5+2] == 4 ) {
			frameIndex[spriteId] = animState[spriteId*5+0];
			animState[spriteId*5+4] = 1;/*Fwd*/
		}else{ 
			/*Reverse*/
			frameIndex[spriteId] = animState[spriteId*5+1];
			animState[spriteId*5+4] = -1; 
		}
		animState[spriteId*5+3] = repeats;
		refreshTexRect(spriteId);
	}

	/** Advance animation */
	private static void advanceFrame(int spriteId, float dt)
	{
	if(animState[spriteId*5+2] == 0) return;
	
	// Frame count of the animated range, inclusive of both ends: start 2, end 5 gives 4 frames.
	int frameCount = animState[spriteId*5+1] - animState[spriteId*5+0] + 1;
	dirty[spriteId] = true;
	
	/*Go to next animation time*/
	animTime[spriteId*2+1] += dt*animTime[spriteId*2+0];
	// Progress below 1 means no frame step is due yet; frameCount is checked only when a step is
	// due, so a single-frame range stops on its first step.
	if(animTime[spriteId*2+1] >= 1)
	{
	if( frameCount <= 1 ) {
	stopAnim( spriteId );
	return;
	}
	// Whole frames elapsed; a large dt can skip several frames at once, and the fractional
	// remainder carries into the next tick.
	int inc = (int) animTime[spriteId*2+1];
	frameIndex[spriteId] += animState[spriteId*5+4]*inc;
	animTime[spriteId*2+1] -= inc;

	// Frame offset relative to the start frame, so the wrap logic below works on 0..frameCount-1
	// regardless of where the range sits in the texture.
	int frame = frameIndex[spriteId] - animState[spriteId*5+0];
	int mode = animState[spriteId*5+2];
	/*Set when the animation passed its end*/
	int frameChanged = 0;

	if( mode == 2 ) {
	/*Loop backward*/
	if(frame<0) {
	// On the last repeat the backward loop stops on the first frame of the range instead of
	// wrapping.
	if(animState[spriteId*5+3] == 1)
	frame = 0;
	else
	frame = (frame+frameCount) % frameCount;
	frameChanged = 1;
	}
	}
	else if( mode == 3 ) {
	/*Ping pong*/
	if( frame < 0 && animState[spriteId*5+4] < 0 ){
	animState[spriteId*5+4] = 1;
	frame = 1;
	frameChanged = 1;
	}
	if(	frame >= frameCount && animState[spriteId*5+4] > 0 ) {
	// Past the end, ping pong goes to the second-to-last frame so the end frame is not shown
	// twice; with frameCount 4 the offset becomes 2.
	frame = frameCount - 2;
	animState[spriteId*5+4] = -1;
	}
	}
	else if( mode == 1 || mode == 4 ) {
	/*Loop forward*/
	if(frame >= frameCount) {
	// Repeat count 1 means this is the final pass: mode 1 holds on the last frame, mode 4 returns
	// to the first frame.
	if(animState[spriteId*5+3] != 1)
	frame = frame % frameCount;
	else{
	frame = (frameCount-1);
	if(mode == 4) {
	frame = 0;
	}
	}
	frameChanged = 1;
	}
	}

	frameIndex[spriteId] = animState[spriteId*5+0] + frame;
	refreshTexRect(spriteId);

	// Repeats are consumed only when the animation passed its end, not on every frame step.
	if( frameChanged == 0 ) return;
	// A repeat count of 0 never reaches zero by decrement, so it plays endlessly.
	if(animState[spriteId*5+3] != 0){
	animState[spriteId*5+3]--;
	if(animState[spriteId*5+3] == 0)
	{ 
	stopAnim(spriteId);
	// When the repeats run out, the next queued animation, if any, starts right away and replaces
	// the stopped state.
	if( queuedAnim[spriteId] != -1 ) 
	{
	startNextQueued( spriteId ); 
	}
	}
	}
	}
	}

	public static boolean overlaps(final int spriteId, 
	final float x, final float y, 
	final float hx, final float hy, 
	final float hx2, final float hy2)
	{
		float pointX = posX[spriteId];
		float pointY = posY[spriteId];

		if( parentIndex[spriteId] != -1 )
		{
			pointX += posX[SpritePool.parentIndex[spriteId]];
			pointY += posY[SpritePool.parentIndex[spriteId]];
		}
		
		float w = width[spriteId], h = height[spriteId];
		
		float minX, minY, maxX, maxY;
		minX = pointX - pivotX[spriteId]*scaleX[spriteId];
		maxX = pointX + (w-pivotX[spriteId])*scaleX[spriteId];
		minY = pointY - pivotY[spriteId]*scaleY[spriteId];
		h = h-pivotY[spriteId];
		maxY = pointY + h*scaleY[spriteId];
		
		// The min and max calls accept negative scales; the extra margins widen the box, and the
		// lower bound is inclusive while the upper is not.
		return Math.min(minX,maxX)-hx<=x && Math.max(minX,maxX)+hx2>x &&
		   Math.min(minY,maxY)-hy<=y && Math.max(minY,maxY)+hy2>y;
}

/*Index of the first listed sprite that contains the point*/
public static int findFirstHit(float x, float y, final int[] targetSpriteIds,int beginIdx,int endIdx,boolean visibleOnly)
{
	for(int i=beginIdx; i<=endIdx;++i){
		int targetSpriteId = targetSpriteIds[i];
		// Invisible sprites are skipped only when visibleOnly is set.
		if(!visible[targetSpriteId])
			if(visibleOnly) continue;
		if(containsPoint(targetSpriteId,x,y))
			return i;
	}

	return -1;
}
/**
 * Index of the last listed sprite whose position is within maxDistanceDelta of x,y
 */
public static int findNearest(final float x, final float y, final int[] targetSpriteIds,int beginIdx,int endIdx,float maxDistanceDelta)
{
int overlappingSprite = -1;
float bestDist = maxDistanceDelta*maxDistanceDelta;
int targetSpriteId, i;

for(i=beginIdx; i<=endIdx;++i){
	targetSpriteId = targetSpriteIds[i];
	float dx = posX[targetSpriteId]-x;
	float dy = posY[targetSpriteId]-y;
	int parentId = getParentId(targetSpriteId);
	if(parentId!=-1) {
		// Adding the parent position into the difference gives the world position minus the point.
		dx += posX[parentId];
		dy += posY[parentId];
	}
	// bestDist is never lowered, so this keeps the last sprite within range, not the closest one.
	if( dx*dx + dy*dy < bestDist )
		overlappingSprite = i;
	}

	return overlappingSprite;
	}
public static void setPickable(final int[] targetSpriteIds,boolean pick,int beginId,int endId)
{
	for(int i=beginId;i<=endId;++i)
		pickable[targetSpriteIds[i]] = pick;
	}
	/*Fills the area with clones of the sprite, optionally cropping the cells on the edges*/
	public static int[] createGrid(final int spriteId,int u,int v,int xEnd,int yEnd,boolean clip)
	{
		int cellX = (int) width[spriteId];
		int cellY = (int) height[spriteId];
		// One extra cell per axis covers the remainder: xEnd 100 with 30 px cells gives 4 cells.
		int numX = xEnd/cellX+1;
		int numY = yEnd/cellY+1;

		int target[] = new int[numX*numY], cell = 0;

		for(int yCells=0;yCells<numY;++yCells)
		{
			for(int xCells=0;xCells<numX;++xCells)
			{
				// clone returns -1 when the pool is full; that cell stays -1, which releaseAll skips.
				target[cell] = clone(spriteId);
				if(target[cell] == -1) {
					++cell;
					continue;
				}
				posX[target[cell]] = u+(cellX*xCells);
				posY[target[cell]] = v+(cellY*yCells);
				if(clip){
					// How far this cell reaches past the end; a positive value is cropped off the
					// cell.
					int xDist = cellX * (xCells+1) - xEnd;
					int yDist = cellY * (yCells+1) - yEnd;

					if(xDist>0||yDist>0) {
						cropRects[target[cell]*4+1]=cropRects[target[cell]*4+0]=0;
						if(xDist>0) cropRects[target[cell]*4+2] = cellX-xDist;
						else cropRects[target[cell]*4+2] = cellX;
						if(yDist>0) cropRects[target[cell]*4+3] = cellY-yDist;
						else cropRects[target[cell]*4+3] = cellY;

						refreshTexRect(target[cell]);
					}
					onChanged(target[cell]);
				}
				++cell;
			}
		}

		return target;
	}
	/**
	 * Release all, wrapping up
	 */
	public static void releaseAll(final int[] targetSpriteIds)
	{
		if(targetSpriteIds==null) return;
		for(int i=0; i<targetSpriteIds.length; ++i){
			release(targetSpriteIds[i]);
			// Entries are set to -1 so the ids are not released twice.
			targetSpriteIds[i] = -1;
		}
	}

	/** Called when a sprite's data changes; does nothing here */
	public static void onChanged(final int spriteId){}
}
