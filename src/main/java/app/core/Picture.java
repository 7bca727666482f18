/*
 * Wraps an android Bitmap together with its size, a format code (0 for RGB_565, 1 for ARGB_8888)
 * and a Canvas that exists only once the picture has been made mutable. Pictures come from
 * decoding a byte range, decoding an open FileHandles slot, or allocating a blank bitmap.
 * makeMutable supplies the canvas for drawing, resize swaps in a rescaled bitmap, and dispose
 * recycles the bitmap.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import game.engine.BillingUtils;
import game.engine.MathUtil;
import game.mythdefdf.Game;

public class Picture {
	
	/**
	 * Quality 0 asks for RGB_565, anything else ARGB_8888; the result is null when the bytes can't
	 * be decoded.
	 */
	public static Picture decodeBytes(byte[] data, int offset, int length, int quality)
	{
		return decodeBytesImpl(data, quality, offset,length);
	}
	
	public int getPixel(int x, int y)
	{
		return getPixelImpl(x, y);
	}
	
	public static Picture decodeAsset(int slot, int quality)
	{
		return decodeResource(slot, quality);
	}
	
	public void setPixel(int x, int y, int c)
	{
		setPixelImpl(x, y, c);
	}
	
	public int makeMutable()
	{
		return ensureMutable();
	}
	
	private void release()
	{
		recycle();
	}
	
	/**
	 * Returns null in every case so a caller can clear its reference in one step, as in p =
	 * Picture.dispose(p); a null picture is ignored.
	 */
	public static Picture dispose(Picture picture)
	{
		if (picture == null)
		{
			return null;
		}
		
		picture.release();
		return null;
	}
	
	public int resize(float scaling, boolean pow2)
	{
		return resizeImpl(scaling, pow2);
	}

	/**
	 * Config 1 gets ARGB_8888 and alpha, any other value RGB_565 without alpha. A freshly created
	 * bitmap is already mutable, so mutable only adds the canvas.
	 */
	public static Picture createBlank(int width, int height, int config, boolean mutable)
	{
		Picture result = new Picture();
		result.width = width;
		result.height = height;
		result.config = config;
		result.hasAlpha = result.config == TEX_RGBA8;
		allocate(result);
		if (mutable)
		{
			result.makeMutable();
		}
		
		return result;
	}
	
	public final int getConfig()
	{
		return config;
	}
	
	public final int getHeight()
	{
		return height;
	}
	
	public final int getWidth()
	{
		return width;
	}
	public final boolean hasAlphaState()
	{
		return hasAlpha;
	}
	public Canvas getCanvas()
	{
		return canvas;
	}
	
	public Bitmap getBitmap()
	{
		return bitmap;
	}
	
	Bitmap bitmap;
	Canvas canvas;
	
	private static final int TEX_RGBA8 = 0x1;
	
	private int width = 0;
	private int height = 0;
	private int config = -1;
	private boolean hasAlpha = false;
	
	private static Picture wrap(Bitmap bitmap)
	{
		if (bitmap == null)
		{
			return null;
		}
		
		Picture result = new Picture();
		result.bitmap = bitmap;
		result.width = bitmap.getWidth();
		result.height = bitmap.getHeight();
		result.hasAlpha = bitmap.hasAlpha();
		// The code comes from the decoded bitmap's actual format, not the requested quality, so
		// any format other than RGB_565 is reported as 1.
		result.config = bitmap.getConfig() == Bitmap.Config.RGB_565 ? 0 : TEX_RGBA8;
		
		return result;
	}
	
	private void setPixelImpl(int x, int y, int c)
	{
		bitmap.setPixel(x, y, c);
	}
	
	private int getPixelImpl(int x, int y)
	{
		return bitmap.getPixel(x,y);
	}
	
	private static Picture decodeBytesImpl (byte[] data, int quality, int offset, int length)
	{
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inPreferredConfig = quality == 0 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
		Bitmap bitmap = null;

		try
		{
			bitmap = BitmapFactory.decodeByteArray(data, offset, length, o);
		}
		catch (Exception e)
		{
			FileHandles.logError("BitmapFactory.decodeStream exception!");
		}

		return wrap(bitmap);
	}

	private static Picture decodeResource(int slot, int quality)
	{
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inPreferredConfig = quality == 0 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
		// The slot is a FileHandles slot and must be open for reading.
		Bitmap result = BitmapFactory.decodeStream(FileHandles.getInputStream(slot), null, o);
		return wrap(result);
	}

	private void recycle()
	{
		bitmap.recycle();
		bitmap = null;
	}
	
	/**
	 * Scales each side with rounding, e.g. a 100x60 bitmap at 0.5 is drawn at 50x30. With pow2 the
	 * new bitmap is enlarged to MathUtil.nextPowerOfTwo of each side, and the image sits in its
	 * top-left corner. Returns 0, or -1 after an out-of-memory error, in which case the old bitmap
	 * is kept.
	 */
	private int resizeImpl(float scaling, boolean pow2)
	{
		Bitmap bitmap = this.bitmap;

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		int resizedW = Math.round(w * scaling);
		int resizedH = Math.round(h * scaling);

		int neededW = resizedW;
		int neededH = resizedH;

		if(pow2)
		{
			neededW = MathUtil.nextPowerOfTwo(neededW);
			neededH = MathUtil.nextPowerOfTwo(neededH);
		}

		Paint p = new Paint();
		p.setFilterBitmap(true);
		// SRC copies source pixels including alpha instead of blending them over the new bitmap.
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

		Bitmap b = null;
		Canvas c = null;
		try
		{
			b = Bitmap.createBitmap(neededW, neededH, bitmap.getConfig());
		}
		catch (OutOfMemoryError e)
		{
			FileHandles.log(1, "TEXMNGR", "resizeBitmap() OutOfMemoryError!");
			e.printStackTrace();
			BillingUtils.reportError("TEXMNGR resizeBitmap() error:\n" + BillingUtils.stackTraceToString(e));
			Game.recoverMemory();
			BillingUtils.sleep(300);
			return -1;
		}

		c = new Canvas(b);
		Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		Rect dst = new Rect(0, 0, resizedW, resizedH);
		c.drawBitmap(bitmap, src, dst, p);

		// Repeat the last column and row into the padding area
		if (neededW > resizedW || neededH > resizedH)
		{
			// Only a one-pixel column at x=resizedW and a one-pixel row at y=resizedH are filled,
			// unfiltered, so sampling just past the image edge picks up edge colors; the rest of
			// the padding is left as created.
			p.setFilterBitmap(false);

			src = new Rect(bitmap.getWidth()-1, 0, bitmap.getWidth(), bitmap.getHeight());
			dst = new Rect(resizedW, 0, resizedW+1, resizedH);
			c.drawBitmap(bitmap, src, dst, p);

			src = new Rect(0, bitmap.getHeight()-1, bitmap.getWidth(), bitmap.getHeight());
			dst = new Rect(0, resizedH, resizedW, resizedH+1);
			c.drawBitmap(bitmap, src, dst, p);
		}

		bitmap.recycle();
		this.bitmap = b;
		// A canvas is replaced only if one existed, so a picture that was never made mutable stays
		// without one.
		if (canvas != null)
		{
			canvas = c;
		}

		// Width and height become the padded size, not resizedW and resizedH.
		width = this.bitmap.getWidth();
		height = this.bitmap.getHeight();

		return 0;
	}
	
	private static void allocate(Picture t)
	{
		Bitmap.Config c = Bitmap.Config.RGB_565;
		
		if (t.getConfig() == TEX_RGBA8)
		{
			c = Bitmap.Config.ARGB_8888;
		}
		
		t.bitmap = Bitmap.createBitmap(t.width, t.height, c);
	}
	
	/**
	 * Returns 0 once the bitmap is mutable and has a canvas. An immutable bitmap is copied into a
	 * mutable one and the original is recycled; if the copy fails, the picture is left with no
	 * bitmap and -1 is returned.
	 */
	private int ensureMutable()
	{
		if (bitmap == null)
		{
			return -1;
		}
		if (bitmap.isMutable())
		{
			if (canvas == null)
			{
				canvas = new Canvas(bitmap);
			}
			
			return 0;
		}
		
		Bitmap newBitmap = bitmap.copy(bitmap.getConfig(), true);
		bitmap.recycle();
		bitmap = newBitmap;
		
		if (bitmap == null)
		{
			canvas = null;
			return -1;
		}
		
		canvas = new Canvas(bitmap);
		
		return 0;
	}
}
