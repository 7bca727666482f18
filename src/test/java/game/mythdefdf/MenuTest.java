package game.mythdefdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import host.Host;

/**
 * The menu (scene 1) reached through main's start on an 800x480 screen, with a new save: its
 * first stage is the only one open.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {
	/** Controls in menu.tree order (GameScreen). */
	private static final int SHOP = 2, HELP = 3, STAGE = 5, BUY = 15;
	private Host host;

	@Before
	public void startToMenu() {
		Host.screen(800, 480);
		host = Host.start(main.class, System.out);
		SaveResumeTest.toMenu(host);
	}

	@After
	public void stopGame() {
		Game.running = false;
		host.run(0.2);
	}

	/**
	 * Screen coordinates of a menu control's anchor.
	 */
	private float[] centre(int control) {
		float[] out = new float[2];
		GameScreen.instance.getAnchorPosition(control, out);
		return out;
	}

	private void tap(int control) {
		float[] at = centre(control);
		host.tap(at[0], at[1]);
		host.run(0.6);
	}

	@Test
	public void openedStageIsShownAndTapStartsBattle() {
		Bitmap frame = host.frame();
		float[] first = centre(STAGE);
		float[] second = centre(STAGE + 1);
		// the first stage's button (img/menu/stage.png) is drawn; the second, not yet open, is not
		assertEquals(0x3C8C4A, frame.getPixel((int) first[0] - 24, (int) first[1]) & 0xFFFFFF);
		assertEquals(0x1B2838, frame.getPixel((int) second[0] - 24, (int) second[1]) & 0xFFFFFF);

		tap(STAGE);
		// The first stage is 100 both in GameScreen and at save value 3; scene 2 follows the tap.
		assertEquals(100, GameScreen.currentStage);
		assertEquals(100, Game.saveManager.currentData().get(3));
		assertEquals(2, Game.world.getCurrent());
	}

	@Test
	public void helpOpensHelpScene() {
		tap(HELP);
		assertEquals(3, Game.world.getCurrent());
	}

	@Test
	public void shopPurchaseNeedsEnoughCurrency() {
		SaveManager.SaveData save = Game.saveManager.currentData();
		// Value 2 is the balance the price is taken from; 100000 covers the first purchase.
		save.set(2, 100000);
		tap(SHOP);
		// shop page 0 lists rows 0 to 4; row 3 is open to buy even in the trial (cap 2)
		tap(BUY + 3);
		// bytes[3] counts row 3's purchases; the charge is calcPrice(3, 1).
		assertEquals(1, save.bytes[3]);
		assertEquals(100000 - Economy.calcPrice(3, 1), save.get(2));

		// With 100 left, the second tap buys nothing: count and balance stay as they were.
		save.set(2, 100);
		tap(BUY + 3);
		assertEquals(1, save.bytes[3]);
		assertEquals(100, save.get(2));
	}

	@Test
	public void backThenPopupAnswerEndsApp() {
		// Back opens the quit popup; a tap at the centre of the 800x480 screen answers it and
		// finishes the activity.
		host.back();
		host.run(0.3);
		assertTrue(Game.popup.isPlaying());
		assertFalse(host.activity.isFinishing());
		host.tap(400, 240);
		host.run(1.0);
		assertTrue(host.activity.isFinishing());
	}
}
