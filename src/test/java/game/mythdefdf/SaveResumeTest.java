package game.mythdefdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import host.Host;

/**
 * Progress saved when the system asks main to save its state (onSaveInstanceState -> saveAll) is
 * there again when the game is started anew.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveResumeTest {
	/** Controls in menu.tree order (GameScreen): the first stage button. */
	private static final int STAGE = 5;
	/**
	 * Pixel colours left of a stage button's centre, open and closed (see MenuTest).
	 */
	private static final int OPEN = 0x3C8C4A, CLOSED = 0x1B2838;

	@Test
	public void stageWonInOneRunIsOpenInTheNext() {
		Host.screen(800, 480);
		Host first = Host.start(main.class, System.out);
		toMenu(first);
		assertEquals(CLOSED, stagePixel(first, 1));
		// The first stage of world 1 won, as the battle's win records it: value 5 + row counts the
		// stages completed in StageTable row 0 (PackedValues).
		Game.saveManager.currentData().set(5, 1);
		first.controller.saveInstanceState(new Bundle());
		// saveAll must have written slot 1 before the first run ends.
		assertTrue(new File(first.activity.getFilesDir(), "savec.dat").exists());
		Game.running = false;
		// Half a second for the loop to stop before the second start.
		first.run(0.5);

		// The next run is a new process, whose statics start empty: main keeps a save manager that
		// is already set, so the one the process would lose is dropped here.
		Game.saveManager = null;
		Host second = Host.start(main.class, System.out);
		toMenu(second);
		assertEquals(1, Game.saveManager.currentData().get(5));
		assertEquals(OPEN, stagePixel(second, 1));
	}

	/** The colour left of the centre of a stage button of the menu's page (see MenuTest). */
	private static int stagePixel(Host host, int stage) {
		float[] at = new float[2];
		GameScreen.instance.getAnchorPosition(STAGE + stage, at);
		// Alpha is masked off; the point is 24 px left of the centre.
		return host.frame().getPixel((int) at[0] - 24, (int) at[1]) & 0xFFFFFF;
	}

	/** Lets time pass until the menu is up and its fade-in is done, as a user waits after the splash. */
	public static void toMenu(Host host) {
		// Up to 200 steps of 0.2 s (40 s of game time) for scene 1 to be current and loaded.
		for (int i = 0; i < 200 && !(Game.world != null && Game.world.getCurrent() == 1 && GameScreen.instance != null && GameScreen.instance.isLoaded()); i++) {
			host.run(0.2);
		}
		// Fails here if the menu never came up.
		assertEquals(1, Game.world.getCurrent());
		// the fade in ends
		host.run(1.0);
	}
}
