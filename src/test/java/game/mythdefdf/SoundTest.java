package game.mythdefdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

import game.engine.SoundManager;
import host.Host;

/**
 * The menu's music plays on a MediaPlayer and a button's click on the SoundPool, from res/raw;
 * with effects switched off in the profile the click is not played.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundTest {
	/** The shop button of the menu (menu.tree order). */
	private static final int SHOP = 2;

	@Test
	public void musicAndClicksPlayUnlessSwitchedOff() throws Exception {
		// the phone can play every sound: a minute long, ready at once
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		final List<ShadowMediaPlayer> players = new ArrayList<>();
		// Each MediaPlayer's shadow is recorded as it is made, so the music player can be checked
		// without reaching into the game.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		Host.screen(800, 480);
		Host host = Host.start(main.class, System.out);
		SaveResumeTest.toMenu(host);

		assertTrue(Game.soundManager instanceof SoundManager);
		boolean playing = false;
		for (ShadowMediaPlayer p : players) {
			playing |= p.getState() == ShadowMediaPlayer.State.STARTED;
		}
		assertTrue("the menu's music plays", playing);

		// soundPool is a private field of SoundManager read by reflection; renaming the field
		// breaks this test.
		ShadowSoundPool pool = shadowOf(soundPool());
		tap(host, SHOP);
		assertTrue(pool.wasResourcePlayed(R.raw.btn_press));

		// The played record is cleared so the check below sees only the tap made with effects off.
		pool.clearPlayed();
		Game.saveManager.getProfile().sfxOn = false;
		tap(host, SHOP);
		assertFalse(pool.wasResourcePlayed(R.raw.btn_press));
		assertEquals(1, Game.world.getCurrent());
		// The game's threads are stopped before the test ends, and the short run gives them time
		// to see it.
		Game.running = false;
		host.run(0.2);
	}

	private static void tap(Host host, int control) {
		float[] at = new float[2];
		GameScreen.instance.getAnchorPosition(control, at);
		host.tap(at[0], at[1]);
		// This 0.6 s lets the tap's effect and its click reach the pool before anything is
		// checked.
		host.run(0.6);
	}

	private static SoundPool soundPool() throws ReflectiveOperationException {
		Field f = SoundManager.class.getDeclaredField("soundPool");
		f.setAccessible(true);
		return (SoundPool) f.get(Game.soundManager);
	}
}
