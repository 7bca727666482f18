/*
 * Wraps one android Paint and keeps blend mode, filtering quality, color and text size beside it.
 * Most setters store their value and push it to the Paint at once, so the Paint from getPaint
 * carries the settings as they are made. Integer codes from the caller select transfer mode,
 * style, alignment and filtering.
 */
package app.core;

import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Xfermode;

public class PaintState {
	
	/**
	 * Indexed by mode in applyState; only entries 1, 2 and 4 are read.
	 */
	private static Xfermode[] modes = new Xfermode[]
	{
		new PorterDuffXfermode(PorterDuff.Mode.DST_OVER),
		new PorterDuffXfermode(PorterDuff.Mode.SCREEN),
		new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY),
		null,
		new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)
	};

	private int mode = -1;
	private int quality = 0;
	Paint paint;
	private int color;
	private float textSize;
	
	public PaintState()
	{
		mode = -1;
		quality = 0;
		paint = new Paint();
		color = 0xFFFFFFFF;
		textSize = 1.0f;
	}
	
	/**
	 * Quality 2 turns bitmap filtering on and any other value turns it off. Modes 0 and 3 clear
	 * the transfer mode, 1, 2 and 4 take it from modes, and other values leave the Paint's current
	 * one.
	 */
	private void applyState()
	{
		if (quality == 2)
		{
			paint.setFilterBitmap(true);
		}
		else
		{
			paint.setFilterBitmap(false);
		}

		switch (mode)
		{
			case 0:
			case 3: paint.setXfermode(null);
			break;
			case 1:
			case 2:
			case 4:
				paint.setXfermode(modes[mode]);
			break;
		}
	}
	
	private void applyColor()
	{
		paint.setColor(color);
	}
	
	public void setMode(int m, int q)
	{
		mode = m;
		quality = q;
		applyState();
	}
	
	public void setColor(int c)
	{
		color = c;
		applyColor();
	}
	
	/**
	 * Each channel in 0..1 is scaled by 255 and truncated, r going into the top byte and a into
	 * the lowest; e.g. (1, 0.5, 0, 1) packs to 0xFF7F00FF.
	 */
	public void setColorRgba(float r, float g, float b, float a)
	{
		color = (int)(r * 0xFF) << 24;
		color += (int)(g * 0xFF) << 16;
		color += (int)(b * 0xFF) << 8;
		color += (int)(a * 0xFF);
		applyColor();
	}
	
	public void setStyleFlag(int flag)
	{
		applyStyle(flag);
	}
	public void setAlign(int align)
	{
		applyAlign(align);
	}
	
	public float getTextSize()
	{
		return textSize;
	}
	
	public void setAntiAlias(boolean aa)
	{
		applyAntiAlias(aa);
	}
	
	public void resetShader()
	{
		clearShader();
	}
	public void setGradient(float x1, float y1, float x2, float y2, int[] colors, float[] pos)
	{
		applyGradient(x1,y1,x2,y2,colors,pos);
	}
	public void setTextScaleX(float scale)
	{
		applyTextScaleX(scale);
	}

	public void setXfermode(int mode) {
		this.mode = mode;
		applyState();
	}

	public Paint getPaint() {
		return paint;
	}
	public float getTextSpacing()
	{
		return getFontSpacing();
	}

	public void setTextSize (float size)
	{
		textSize = size;
		applyTextSize(size);
	}

	public int getTextWidths(String text, float[] dst)
	{
		return paint.getTextWidths(text,dst);
	}
	
	public void getTextBounds (String text, int start,int end, Rect rect)
	{
		measureBounds(text,start,end,rect);
	}

	/**
	 * Replaces the top byte and keeps the low 24 bits, e.g. a=0x80 on 0xFFFFFFFF gives 0x80FFFFFF;
	 * only the stored value changes, and the Paint is not updated here.
	 */
	public void setAlpha(int a)
	{
		color = a << 24 | color & 0xFFFFFF;
	}

	private float getFontSpacing()
	{
		return paint.getFontSpacing();
	}
	/**
	 * Codes: 0 fill, 1 stroke, 2 fill and stroke; any other code leaves the style as it is.
	 */
	private void applyStyle(int style)
	{
		switch(style)
		{
			case 0 : paint.setStyle(Paint.Style.FILL);
			break;
			case 2 : paint.setStyle(Paint.Style.FILL_AND_STROKE);
			break;
			case 1 : paint.setStyle(Paint.Style.STROKE);
			break;
		}
	}
	
	private void applyAntiAlias(boolean aa)
	{
		paint.setAntiAlias(aa);
	}
	/**
	 * CLAMP repeats the end colors beyond the two points.
	 */
	private void applyGradient(float x1, float y1, float x2, float y2, int[] colors, float[] pos)
	{
		Shader shader = new LinearGradient(x1, y1, x2, y2, colors, pos, Shader.TileMode.CLAMP);
		paint.setShader(shader);
	}
	
	private void clearShader()
	{
		paint.setShader(null);
	}
	
	private void applyTextScaleX(float scale)
	{
		paint.setTextScaleX(scale);
	}

	private void measureBounds(String txt, int start, int end, Rect bounds)
	{
		paint.getTextBounds(txt, start, end, bounds);
	}
	
	/**
	 * Linear and subpixel text are switched on again with every size change.
	 */
	private void applyTextSize(float size)
	{
		paint.setTextSize(size);
		paint.setLinearText(true);
		paint.setSubpixelText(true);
	}
	
	/**
	 * Codes: 0 left, 1 center, 2 right; other codes keep the current alignment.
	 */
	public void applyAlign(int alignment)
	{
		switch (alignment)
		{
			case 0: paint.setTextAlign(Paint.Align.LEFT);
			break;
			case 2: paint.setTextAlign(Paint.Align.RIGHT);
			break;
			case 1: paint.setTextAlign(Paint.Align.CENTER);
			break;
		}
	}
}
