package host;

import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs the app as a phone would, from a taps file, writing the frames it shows
 * to PNG files and its dialogs and toasts to the output. Not part of the test suite; run it with
 * -Dtest=GameRunner. Settings (system properties):
 * game.activity (launcher, main or downloader; default launcher, as the icon starts the app),
 * game.taps (file of "SECONDS X Y" or "SECONDS back" lines), game.size (WxH, default 800x480),
 * game.seconds (how long to run after the last tap, default 3), game.out (frame folder, default
 * target/frames), game.every (seconds between frames, default 0.5), game.server (on: starts the
 * game-server stand-in, stubs/game/server, on loopback at the port of mythdefdf.sync, default 8081),
 * game.data (a folder that keeps the app's files between runs: its internal files in DIR/files and
 * its shared storage in DIR/storage, put in place before the start and written back at the end with
 * their file times), game.locale (the device's language, such as fr or pt-BR).
 */
@RunWith(RobolectricTestRunner.class)

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameRunner {

	@Test
	public void play() throws Exception {
		String[] size = System.getProperty("game.size", "800x480").split("x");
		Host.screen(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
		String tag = System.getProperty("game.locale", "");
		if (!tag.isEmpty()) {
			Locale locale = Locale.forLanguageTag(tag);
			// A tag such as pt-BR becomes the resource qualifier "+pt-rBR", and fr becomes "+fr";
			// the JVM default locale follows it.
			RuntimeEnvironment.setQualifiers("+" + locale.getLanguage() + (locale.getCountry().isEmpty() ? "" : "-r" + locale.getCountry()));
			Locale.setDefault(locale);
		}
		String data = System.getProperty("game.data", "");
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		File storage = Environment.getExternalStorageDirectory();
		if (!data.isEmpty()) {
			// The saved files are put in place before the app starts, so it finds them as left by
			// the previous run.
			copy(new File(data, "files"), files);
			copy(new File(data, "storage"), storage);
		}
		List<String[]> taps = new ArrayList<>();
		String tapFile = System.getProperty("game.taps", "");
		if (!tapFile.isEmpty()) {
			for (String line : Files.readAllLines(new File(tapFile).toPath())) {
				// Blank lines and lines starting with # are skipped; fields are split on any run
				// of whitespace.
				if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
					taps.add(line.trim().split("\\s+"));
				}
			}
		}
		File out = new File(System.getProperty("game.out", "target/frames"));
		double every = Double.parseDouble(System.getProperty("game.every", "0.5"));
		// The run ends game.seconds after the time on the last line. For example, a last tap at 5
		// with the default 3 runs to 8 s, so the file must be in time order.
		double end = Double.parseDouble(System.getProperty("game.seconds", "3"))
				+ (taps.isEmpty() ? 0 : Double.parseDouble(taps.get(taps.size() - 1)[0]));

		if (System.getProperty("game.server", "").equals("on")) {
			game.server.GameServer.start(game.server.GameServer.configuredPort());
		}
		Host.runServices();
		Host host = Host.start(activity(System.getProperty("game.activity", "launcher")), System.out);
		double t = 0;
		double nextFrame = 0;
		int frame = 0;
		int tap = 0;
		while (t < end && !host.activity.isFinishing()) {
			// Every tap that is due is delivered before the next step; an out-of-order line is
			// held back until the clock passes it.
			while (tap < taps.size() && Double.parseDouble(taps.get(tap)[0]) <= t) {
				String[] a = taps.get(tap++);
				System.out.println(String.format("%.2f s: %s", t, String.join(" ", a)));
				if (a[1].equals("back")) {
					host.back();
				} else {
					host.tap(Float.parseFloat(a[1]), Float.parseFloat(a[2]));
				}
				// The clock moves 0.2 s per tap, the length of the two runs inside Host.tap,
				// although back runs only 0.1 s.
				t += 0.2;
			}
			if (t >= nextFrame) {
				File f = new File(out, String.format("frame%04d.png", frame));
				// The frame number rises only when a file was written, so the names stay
				// consecutive; nextFrame advances either way.
				if (host.save(f)) {
					System.out.println(String.format("%.2f s: %s", t, f));
					frame++;
				}
				nextFrame += every;
			}
			host.run(0.1);
			t += 0.1;
		}
		Class<?> next = host.nextStarted();
		if (next != null) {
			System.out.println("started: " + next.getName());
		}
		System.out.println(host.activity.isFinishing() ? "the app finished" : "the app is still running");
		if (!data.isEmpty()) {
			copy(files, new File(data, "files"));
			copy(storage, new File(data, "storage"));
		}
	}

	/** Makes folder to a copy of folder from, with the file times; nothing when from is missing. */
	private static void copy(File from, File to) throws IOException {
		if (!from.isDirectory()) {
			return;
		}
		// Deleting in reverse path order removes each folder's contents before the folder itself;
		// files found only in the target do not survive.
		if (to.exists()) {
			try (Stream<Path> old = Files.walk(to.toPath())) {
				old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		try (Stream<Path> all = Files.walk(from.toPath())) {
			for (Path p : (Iterable<Path>) all::iterator) {
				Path target = to.toPath().resolve(from.toPath().relativize(p));
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					// COPY_ATTRIBUTES keeps the modification times. The copy cannot hit an
					// existing file, because the target was emptied above.
					Files.copy(p, target, StandardCopyOption.COPY_ATTRIBUTES);
				}
			}
		}
	}

	private static Class<? extends Activity> activity(String name) throws ClassNotFoundException {
		// The three short names map to fixed classes; any other value is used as a class name.
		String cls = name.equals("main") ? "game.mythdefdf.main"
				: name.equals("launcher") ? "jp.co.evrerio.licensecheck.LicenseCheckActivity"
				: name.equals("downloader") ? "alrorio.tools.XAPKDownloaderActivity" : name;
		return Class.forName(cls).asSubclass(Activity.class);
	}
}
