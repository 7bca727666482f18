package game.mythdefdf;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.i18n.LanguageTable;
import game.engine.Label;
import host.Host;

/**
 * A new player's language is the device's: on a French phone the menu speaks French, and each
 * device language with a table picks it (English for the others).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LanguageTest {
	/** The help button of the menu (menu.tree order). */
	private static final int HELP = 3;

	@After
	public void restoreLocale() {
		// The default locale is global to the JVM; it is reset so later tests start from US
		// English.
		Locale.setDefault(Locale.US);
	}

	@Test
	public void frenchDeviceGetsTheFrenchMenu() {
		Host.screen(800, 480);
		// Both the resource qualifiers and the JVM default locale are set to French.
		RuntimeEnvironment.setQualifiers("+fr-rFR");
		Locale.setDefault(Locale.FRANCE);
		Host host = Host.start(main.class, System.out);
		SaveResumeTest.toMenu(host);
		// A new save takes the detected language and keeps it in the profile.
		assertEquals("fra", LanguageTable.getCurrentCode());
		assertEquals(LanguageTable.LANGUAGE_FRA, Game.saveManager.getProfile().language);
		assertEquals("Aide", shown(GameScreen.instance.rasterTexts[HELP]));
		Game.running = false;
		host.run(0.2);
	}

	@Test
	public void deviceLocalePicksItsTable() {
		// Each row: device language, expected table code, expected text 17. Ukrainian takes the
		// Russian table; Italian, with no table, falls back to English.
		String[][] cases = {{"de", "ger", "Hilfe"}, {"ja", "jpn", "ヘルプ"}, {"ru", "rus", "Помощь"}, {"uk", "rus", "Помощь"},
				{"es", "spa", "Ayuda"}, {"pt", "por", "Ajuda"}, {"ko", "kor", "도움말"}, {"it", "eng", "Help"}};
		for (String[] c : cases) {
			Locale.setDefault(new Locale(c[0]));
			LanguageTable.setLanguage(LanguageTable.DETECT_LANGUAGE);
			// The device language is the assert message, so a failure names its case.
			assertEquals(c[0], c[1], LanguageTable.getCurrentCode());
			assertEquals(c[0], c[2], LanguageTable.getText(17));
		}
	}

	/** The text a label shows (its TextBox's content). */
	static String shown(Label label) {
		try {
			// Label keeps its text in private fields, so it is read by reflection.
			Field layout = Label.class.getDeclaredField("textLayout");
			layout.setAccessible(true);
			Object box = layout.get(label);
			Field content = box.getClass().getDeclaredField("content");
			content.setAccessible(true);
			return (String) content.get(box);
		} catch (ReflectiveOperationException e) {
			// A missing field fails the test instead of returning null.
			throw new AssertionError(e);
		}
	}
}
