/*
 * Owns one texture and one SpritePool instance used as a solid drawing surface. draw recreates
 * both when the texture is missing or its size or format no longer match, then points the instance
 * at the texture region and clears the texture to colour 0 through the software renderer. flush
 * dispatches the instance, and release frees both.
 */
package game.engine;

import android.graphics.Paint;

public class TintedRect {
	private int width = 0;
	private int height = 0;
	private Paint paint = null;
	private int textureId = -1;
	private int instId = -1;
	
	public void draw(int width, int height, boolean blend, float scale) {
		this.width = width;
		this.height = height;
		
		// In mode 1 the texture is rounded up to powers of two while the sprite region keeps the
		// requested size: 300x100 gives a 512x128 texture showing a 300x100 region.
		if (Engine.mode == 1) {
			width = MathUtil.nextPowerOfTwo(width);
			height = MathUtil.nextPowerOfTwo(height);
		}
		
		// Format 1 marks a blending texture and 0 a plain one, so toggling blend forces a new
		// texture.
		if (textureId == -1 || Engine.buffers.getWidth(textureId) != width || Engine.buffers.getHeight(textureId) != height ||
				Engine.buffers.getFormat(textureId) != (blend? 1: 0)) {
			// Freeing first keeps the old texture and instance from being held alongside the new
			// ones.
			release();
        	
    		int format = (Engine.mode == 1)? 3: 2;

			textureId = Engine.buffers.createTexture(width, height, (blend? 1: 0), true, format);
			instId = SpritePool.allocate();
        	paint = new Paint();
        	paint.setXfermode(null);
        	paint.setAntiAlias(true);
        	paint.setStyle(Paint.Style.FILL);
		}
		
		SpritePool.setFrameRegion(instId, textureId, 0, 0, this.width, this.height, 1, 1, scale);
	    Engine.softRenderer.setLayer(textureId);
	    Engine.softRenderer.drawColor(0);
		Engine.softRenderer.setLayer(-1);

		if (blend) {
			// Blending surfaces use blend mode 3; others use 0.
			SpritePool.blendMode[instId] = 3;
		} else {			
			SpritePool.blendMode[instId] = 0;
		}
	}
	
	public void release() {
		SpritePool.release(instId);
		instId = -1;
		
		if (textureId != -1) {
			Engine.buffers.release(textureId);
			textureId = -1;
		}
		
		paint = null;
	}
	
	public void flush() {
		SpritePool.drawDispatch(instId);
	}
	
	public int getDrawId() {
		return instId;
	}

	public int getTextureId() {
		return textureId;
	}

	public void reload() {
		
		// A grayscale texture is switched to type 2 for the refresh and then set back to type 1.
		if (Engine.buffers.isGrayscale(textureId)) {
			Engine.buffers.setType(textureId, 2);
			Engine.buffers.refresh(textureId);
			Engine.buffers.setType(textureId, 1);
		} else {
			Engine.buffers.refresh(textureId);
		}
	}

	/**
	 * Clears the texture to colour 0 without touching its size or the sprite instance.
	 */
	public void bind() {
	    Engine.softRenderer.setLayer(textureId);
	    Engine.softRenderer.drawColor(0);
		Engine.softRenderer.setLayer(-1);
	}

}
