package game.mythdefdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;

import game.engine.BillingUtils;
import game.server.GameServer;
import host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** News: the item the server sends at start is saved to news.dat, then shown and opened from the menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsTest {
	/**
	 * The news button's index in GameScreen.controls.
	 */
	private static final int NEWS = 4;
	private GameServer server;

	@After
	public void stop() {
		Game.running = false;
		// Runs even when the test fails, so the server's port is freed.
		server.stop();
	}

	@Test
	public void newsFromTheServerIsSavedThenShownAndOpenedOnTheMenu() throws Exception {
		// Port 0 takes a free port; the game finds it through the server property, set before
		// start.
		server = GameServer.start(0);
		System.setProperty(BillingUtils.SERVER_PROPERTY, "127.0.0.1:" + server.port());
		Host.screen(800, 480);
		Host host = Host.start(main.class, System.out);
		File news = new File(host.activity.getFilesDir(), "news.dat");
		// Up to 2.5 s (50 x 0.05) for the start-up request to write news.dat.
		for (int i = 0; i < 50 && !news.exists(); i++) {
			host.run(0.05);
		}
		assertTrue("news.dat saved", news.exists());
		// The file is saved before the menu comes up, so its age can be set back first.
		assertNotEquals("the menu is not up yet", 1, Game.world.getCurrent());
		// The menu reads news.dat once it is 10 minutes old: its time is set back as if they had passed.
		assertTrue(news.setLastModified(System.currentTimeMillis() - 11 * 60000L));
		SaveResumeTest.toMenu(host);
		NewsFeed feed = Game.world.getNewsFeed();
		assertEquals("News 1", feed.getHeadline());
		assertNotEquals(-1, feed.getImageId());
		assertTrue("news button shown", GameScreen.instance.controls[NEWS].visible);

		float[] at = new float[2];
		GameScreen.instance.getAnchorPosition(NEWS, at);
		host.tap(at[0], at[1]);
		host.run(0.6);
		Intent opened = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://localhost:" + server.port() + "/news/1?lang=0&ctrl=108", opened.getDataString());
		assertFalse("an item is used once", news.exists());
		assertFalse("news button hidden", GameScreen.instance.controls[NEWS].visible);
	}
}
