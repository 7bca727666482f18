package app.core;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A resized picture keeps drawing through its canvas, into its new bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureTest
{
	@Test
	public void resizeMovesCanvasToNewBitmap()
	{
		// 1 = TEX_RGBA8; a mutable picture has a canvas.
		Picture picture = Picture.createBlank(4, 4, 1, true);
		// Scaling by 2 turns 4x4 into 8x8, and 0 means the resize succeeded.
		assertEquals(0, picture.resize(2.0f, false));
		assertEquals(8, picture.getCanvas().getWidth());
		picture.getCanvas().drawColor(Color.RED);
		// The pixel (7, 7) exists only in the new 8x8 bitmap. Red there shows the canvas now draws
		// into it.
		assertEquals(Color.RED, picture.getPixel(7, 7));
	}
}
