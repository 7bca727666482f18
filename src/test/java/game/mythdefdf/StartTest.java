package game.mythdefdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void mainShowsTheSplashThenTheMenu() {
		Host.screen(800, 480);
		Host host = Host.start(main.class, System.out);
		// This waits up to 15 s for the world to exist and reach state 0, the splash.
		for (int i = 0; i < 150 && (Game.world == null || Game.world.getCurrent() != 0); i++) {
			host.run(0.1);
		}
		assertEquals(0, Game.world.getCurrent());
		host.run(0.3);
		// Both checks are needed: a posted frame alone could be a cleared screen of one colour.
		assertTrue("the splash drew", host.posted() > 0 && !plain(host.frame()));
		for (int i = 0; i < 100 && Game.world.getCurrent() != 1; i++) {
			host.run(0.2);
		}
		assertEquals(1, Game.world.getCurrent());
	}

	/** True when every pixel of the frame has one colour. */
	static boolean plain(Bitmap frame) {
		int first = frame.getPixel(0, 0);
		// Only every fourth pixel in each direction is read, so a detail smaller than 4 pixels can
		// be missed.
		for (int y = 0; y < frame.getHeight(); y += 4) {
			for (int x = 0; x < frame.getWidth(); x += 4) {
				if (frame.getPixel(x, y) != first) {
					return false;
				}
			}
		}
		return true;
	}
}
