package game.mythdefdf;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.i18n.LanguageTable;
import host.Host;

/**
 * A damaged profile.dat is passed over at start for profile.bk0, the copy each save keeps of the
 * profile before it is rewritten: the player's language comes back from it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveRecoveryTest {
	/** The help button of the menu (menu.tree order). */
	private static final int HELP = 3;

	@Test
	public void damagedProfileIsRecoveredFromBackup() throws Exception {
		Host.screen(800, 480);
		Host first = Host.start(main.class, System.out);
		SaveResumeTest.toMenu(first);
		// the profile keeps the language (its lives field); German in place of the device's English
		Game.saveManager.getProfile().language = LanguageTable.LANGUAGE_GER;
		// Two saves: the second keeps the first's German profile in profile.bk0.
		first.controller.saveInstanceState(new Bundle());
		first.controller.saveInstanceState(new Bundle());
		File profile = new File(first.activity.getFilesDir(), "profile.dat");
		try (RandomAccessFile f = new RandomAccessFile(profile, "rw")) {
			// One byte in the middle is XORed with 0x55 so profile.dat fails its checks.
			f.seek(f.length() / 2);
			int b = f.read();
			f.seek(f.length() / 2);
			f.write(b ^ 0x55);
		}
		Game.running = false;
		first.run(0.5);

		// a new process (see SaveResumeTest)
		Game.saveManager = null;
		Host second = Host.start(main.class, System.out);
		SaveResumeTest.toMenu(second);
		assertEquals(LanguageTable.LANGUAGE_GER, Game.saveManager.getProfile().language);
		// "Hilfe" shows the German table was loaded from the backup.
		assertEquals("Hilfe", LanguageTest.shown(GameScreen.instance.rasterTexts[HELP]));
	}
}
