/*
 * Keeps a height map taken from the green channel of a picture and answers point queries in world
 * units. load (directly or via loadFromId) must run before sample returns anything but 0; clear
 * drops the map and zeroes the world size.
 */
package game.engine;

import android.graphics.Color;
import app.core.Picture;

public class CollisionMask {
	private byte[] map = null;
	private int width = 0;
	private int height = 0;
	private float worldWidth = 0;
	private float worldHeight = 0;
	
	public void load(Picture pixels, float worldWidth, float worldHeight) {
		this.width = pixels.getWidth();
		this.height = pixels.getHeight();

		map = new byte[width * height];

		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				int pixel = pixels.getPixel(x, y);
				// Halving maps green 0..255 to 0..127, which fits a signed byte without going
				// negative.
				this.map[(y * width) + x] = (byte) (Color.green(pixel) / 2);
			}
		}
		
		this.worldHeight = worldHeight;
		this.worldWidth = worldWidth;
	}

	public void loadFromId(int texId) {
		int texture = SpritePool.getTextureId(texId);

		Picture pixels = Engine.buffers.getBitmap(texture);
		
		// Without a bitmap the method returns and any previously loaded mask stays in place.
		if (pixels == null) {
			return;
		}

		load(pixels, SpritePool.getWidth(texId), SpritePool.getHeight(texId));
	}

	public void clear() {
		map = null;
		// A zero world size makes sample return 0 until the next load.
		worldWidth = 0;
		worldHeight = 0;
	}
	
	public float sample(float x, float y) {
		if ((x < 0) || (x > worldWidth) || (y < 0) || (y > worldHeight) || 
				(worldWidth == 0) || (worldHeight == 0)) {
			return 0;
		}

		// Example: world 200x100 with a 101x51 map, sampling (100, 50) gives row 25 and column 50,
		// index 25*101+50 = 2575. The bounds test is inclusive, so x == worldWidth maps to the
		// last column.
		int index = (int) ((y / worldHeight) * (height - 1)) * width + (int) ((x / worldWidth) * (width -1));
		// Result ranges from 0 to 127/128, so green 255 reads as 0.9921875.
		return map[index] / 128f;
	}
}
