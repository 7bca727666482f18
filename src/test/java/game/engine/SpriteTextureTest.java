package game.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import game.mythdefdf.Game;
import game.mythdefdf.SaveResumeTest;
import game.mythdefdf.main;
import host.Host;

/**
 * Textures, sprites and bitmap fonts of the Canvas renderer (Engine.mode 2), used once the game has
 * started to its menu and its render thread has stopped, so nothing draws or loads meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpriteTextureTest {
	private Host host;

	@Before
	public void startToMenuAndStop() {
		Host.screen(800, 480);
		host = Host.start(main.class, System.out);
		SaveResumeTest.toMenu(host);
		// This stops the game loop, and the 0.2 s run lets it wind down, so nothing draws or loads
		// while the test runs.
		Game.running = false;
		host.run(0.2);
	}

	@Test
	public void texturesKeepTheirSlotsAndReferences() {
		// slot 0 still holds the 16x16 fallback, which a texture that can't be loaded gets
		assertEquals("_void_", Engine.buffers.getName(0));
		// The file is missing, so the texture falls back to slot 0, which is 16 px wide.
		assertEquals(16, Engine.buffers.getWidth(Engine.buffers.loadTexture("img/help/none.png", false, 2, 1.0f)));

		// a new region on the same texture keeps the sprite's only reference
		int sprite = SpritePool.loadSprite("img/help/drift.png", 2, false, 1.0f);
		int texture = SpritePool.getTextureId(sprite);
		SpritePool.setRegion(sprite, 0, 0, 8, 8);
		// Changing the region must not drop the texture's bitmap.
		assertNotNull(Engine.buffers.getBitmap(texture));

		// a grid asked for with the pool full gets no sprites
		int[] clones = new int[SpritePool.MAX_SPRITES];
		int count = 0;
		// Clones are taken until -1 says the pool is full. The array is sized to the pool, so it
		// holds every clone.
		while ((clones[count] = SpritePool.clone(sprite)) != -1) {
			count++;
		}
		int[] grid = SpritePool.createGrid(sprite, 0, 0, 16, 8, false);
		// The grid keeps its full length even with no room, and every entry is -1.
		assertEquals(6, grid.length);
		for (int i = 0; i < grid.length; i++) {
			assertEquals(-1, grid[i]);
		}
		for (int i = 0; i < count; i++) {
			SpritePool.release(clones[i]);
		}
		SpritePool.release(sprite);
		// Once the last sprite on the texture is released, its bitmap goes.
		assertNull(Engine.buffers.getBitmap(texture));
	}

	@Test
	public void fontDrawsANumber() {
		BitmapFont font = new BitmapFont();
		font.load("xml/fonts/fontsys.xml", 3, false, 1.0f);
		// -205 is four glyphs, a minus and three digits. Each frame index is the character less
		// the space, so '-' (45) gives 13.
		font.drawNumber(-205);
		// glyphs in the font's code table, which starts at the space
		assertEquals(4, font.getCount());
		assertEquals('-' - ' ', font.frameIndices[0]);
		assertEquals('2' - ' ', font.frameIndices[1]);
		assertEquals('0' - ' ', font.frameIndices[2]);
		assertEquals('5' - ' ', font.frameIndices[3]);
	}

	@Test
	public void storedBytesIgnoreAnIndexPastTheTen() {
		VideoCache.getInstance().setStoredByte(10, (byte) 1);
		// Index 10 is past the ten stored bytes (0 to 9). The write is dropped and the read gives
		// 0.
		assertEquals(0, VideoCache.getInstance().getStoredByte(10));
	}
}
